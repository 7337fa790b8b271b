/*
 * Holds the hero's stats, inventory, equipment and map position, together with the equipment,
 * enemy, region and script tables read from data streams. readItems (which finishes with
 * readScripts) and readRegions fill those tables. reset then builds a fresh hero, or load restores
 * one from SaveStore under the same keys that save writes. The four move methods step the tile
 * position, use matchRegion to find a pending region on the current level and triggerHit to hand
 * it to the menu screen, then step back. hitType, hitIndex and hitArg persist after a hit, so
 * interact and gainRewards can later act on that same hit.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero state: stats, inventory, equipment, save slots, and interaction logic.
 */
public final class PlayerState {
    public GameController game;
    /**
     * Cleared by reset and load through the world's copy of this flag; nothing shown here sets it.
     */
    public boolean figureShown = false;

    /**
     * Pixel position changed one pixel per call by stepFigure, separate from the tile position.
     */
    public int figureX, figureY;

    /**
     * Read only by stepFigure, using the same codes as facing: 0 moves x down, 1 x up, 2 y up, 3 y
     * down.
     */
    public int direction;
    /**
     * Cycles 0..3 through stepFigure.
     */
    public int frame;
    /**
     * Tile coordinates are at twice the map's cell resolution: matchRegion and isWalkable both use
     * tileX >> 1 and tileY >> 1, so tile (7,4) lies in cell (3,2).
     */
    public int tileX, tileY;
    /**
     * Set by each move method (0 left, 1 right, 2 down, 3 up) and kept in saves.
     */
    public int facing;
    /**
     * Counts 0..3 through advanceTick on every move attempt, including blocked ones.
     */
    public int tick;

    public int level;
    public int maxHp, hp;
    public int maxMp, mp;
    public int attack, defense;
    /**
     * The level-up threshold is level * 10; draw shows exp against that number.
     */
    public int gold, exp;

    /**
     * Saved and loaded as single bytes, so only the low 8 bits survive.
     */
    public int spirit, strength, agility;

    public int[] equipSlots = {100, 100}; // 0 = weapon, 1 = armor; 100 = empty
    public int[] itemCounts = {1, 0, 0, 1, 0, 0}; // 0-2 restore hp, 3-5 restore mp
    /**
     * Four skill levels, with a parallel table of four costs below.
     */
    public int[] skillLevels = {0, 0, 0, 0};
    public int[] skillCosts = {5, 10, 15, 20};
    /**
     * The field starts at 0, but reset sets it to 1.
     */
    public int skillCount = 0;
    public int killCount = 0;

    public SaveStore saver;

    /**
     * Eight two-character labels, picked out by draw at offset k * 2.
     */
    private String labels =
            "\u7b49\u7ea7\u751f\u547d\u94f6\u4e24\u5185\u529b\u653b\u51fb\u9632\u5fa1"
            + "\u6b66\u5668\u94e0\u7532";

    /**
     * Parallel enemy tables indexed by enemy number, sized by enemyCount and filled by readItems.
     */
    public int enemyCount;
    public short[] enemyHp;
    public byte[] enemyTypes;
    public byte[] enemyLevels;
    public byte[] enemyAttacks;
    public byte[] enemyPrices;
    public byte[] goldDrops;
    public byte[] expDrops;
    public byte[] enemyDefenses;
    public byte[] enemyWeights;
    /**
     * Equipment entry tables, unpacked by readItems from one short per entry; equip uses the slot
     * and value arrays.
     */
    public int entryCount;
    public byte[] entrySlots;
    public byte[] entryKinds;
    public byte[] entryValues;

    /**
     * Region tables filled by readRegions; regionX and regionY are in map cells, not tiles.
     */
    public int regionCount;
    public byte[] regionIds;
    public byte[] regionX;
    public byte[] regionY;
    public byte[] regionHitType;
    public byte[] regionHitArg;

    /**
     * One image per enemy, taken from the loader at index i * 4.
     */
    public Image[] enemyImages;
    public int commandCount;
    public int scriptCount;
    public short[] scriptStarts;
    public byte[] commands;

    /**
     * Details of the last region that matchRegion found; triggerHit, interact and gainRewards read
     * them afterwards.
     */
    public int hitIndex;
    public int hitType;
    public int hitArg;

    /**
     * Results of the last gainRewards and tryLevelUp calls, kept in fields for other code to read.
     */
    public int goldDrop;
    public int expDrop;
    public int levelsGained;
    public int hpGain;
    public int mpGain;
    public int attackGain;
    public int defenseGain;

    /**
     * Six names of four characters each, the same count as herbPrices.
     */
    public String herbNames =
            "\u836f\u8349  \u91d1\u521b\u836f \u5927\u8fd8\u4e39 \u5b9a\u795e\u4e39"
            + " \u8fd8\u795e\u4e39 \u7075\u829d  ";
    public int[] herbPrices = {4, 8, 30, 15, 30, 60};
    /**
     * One flag per region: 0 means pending and 1 means done. matchRegion skips done regions.
     */
    public byte[] regionDone;

    public PlayerState(GameController g) {
        game = g;
        saver = new SaveStore();
    }

    public final void draw(Graphics gfx) {
        // Layout: labels at x 5 or 83 and values at x 43 or 121. Rows are 20 pixels apart starting
        // at y 5, with the two equipment rows at y 128 and 148.
        GameController.drawFrame(gfx, 0, 0, 176, 204);
        gfx.setColor(0);
        gfx.drawSubstring(labels, 0, 2, 5, 5, 20);
        gfx.drawSubstring(labels, 2, 2, 5, 25, 20);
        gfx.drawString("\u7ecf\u9a8c", 5, 45, 20);
        // Places labels k = 2..5 in two columns. For example, k = 3 gives x = 1 * 78 + 5 = 83 and
        // y = (1 + 2) * 20 + 5 = 65, the row where mp is drawn at x 121.
        for (int k = 2; k < 6; k++) {
            int x = (k % 2) * 78 + 5;
            int y = ((k >> 1) + 2) * 20 + 5;
            gfx.drawSubstring(labels, k * 2, 2, x, y, 20);
        }
        for (int k = 6; k < 8; k++) {
            gfx.drawSubstring(labels, k * 2, 2, 5, 128 + (k - 6) * 20, 20);
        }
        gfx.drawString(level + "", 43, 5, 20);
        gfx.drawString(hp + "/" + maxHp, 43, 25, 20);
        gfx.drawString(exp + "/" + level * 10, 43, 45, 20);
        gfx.drawString(gold + "", 43, 65, 20);
        gfx.drawString(mp + "/" + maxMp, 121, 65, 20);
        gfx.drawString(attack + "", 43, 85, 20);
        gfx.drawString(defense + "", 121, 85, 20);

        for (int k = 0; k < 2; k++) {
            // A slot counts as empty whenever its index is outside the entry table, which covers
            // the marker 100 as long as entryCount is at most 100.
            if (equipSlots[k] < 0 || equipSlots[k] >= entryCount) {
                gfx.drawString("\u672a\u88c5\u5907", 43, 128 + k * 20, 20);
            } else {
                String names =
                        "\u6728\u5251   \u94c1\u5251   \u94a2\u5251   "
                        + "\u7cbe\u94a2\u5251  \u9752\u8679\u5251  \u501a\u5929\u5251 "
                        + " \u5e03\u8863   \u76ae\u7532   \u9501\u5b50\u7532  "
                        + "\u91d1\u4e1d\u7532  \u5929\u8695\u7532  \u8f6f\u732c\u7532  "
                        + "\u94dc\u5251   \u5927\u5200   \u7edd\u4e16\u597d\u5251 "
                        + "\u4e03\u661f\u5251  \u6d41\u661f\u5251  \u5c0f\u674e\u98de\u5200"
                        + " \u65a9\u9f99\u5251  \u4f0f\u9b54\u5251  \u5c60\u9f99\u5200  "
                        + "\u786c\u76ae\u7532  \u94c1\u7532   \u9752\u94dc\u7532  "
                        + "\u53e4\u94dc\u7532  \u7384\u94c1\u7532  \u4e4c\u91d1\u7532  "
                        + "\u4e7e\u5764\u7532  \u9752\u9f99\u7532  \u65a9\u9f99\u7532  ";
                // Each name takes exactly five characters, padded with spaces, so entry i starts
                // at i * 5.
                gfx.drawSubstring(names, equipSlots[k] * 5, 5, 43, 128 + k * 20, 20);
            }
        }
        game.drawOutlinedText(gfx, "\u8fd4\u56de", 0);
    }

    public final boolean equip(int val) {
        if (val < 0) {
            return false;
        }
        if (val >= entryCount) {
            return false;
        }

        // The slot comes from the entry's packed data; only slots 0 and 1 change a stat in the
        // switch below.
        int slot = entrySlots[val];
        // only an empty slot or a higher entry than the current one is accepted
        if (equipSlots[slot] < val || equipSlots[slot] == 100) {
            // Only the difference between the new and old bonus is applied. For example, replacing
            // a weapon worth 10 with one worth 25 adds 15 to attack, so repeated swaps never stack
            // bonuses.
            byte bonus = entryValues[val];
            byte oldBonus = 0;
            if (equipSlots[slot] != 100) {
                oldBonus = entryValues[equipSlots[slot]];
            }
            switch (slot) {
                case 0:
                    attack += bonus - oldBonus;
                    break;
                case 1:
                    defense += bonus - oldBonus;
                    break;
            }
            // A later call with a lower entry index for the same slot returns false without
            // changing anything.
            equipSlots[slot] = val;
            return true;
        }
        return false;
    }

    public final void reset() {
        maxHp = 60;
        hp = 60;
        maxMp = 20;
        mp = 20;
        level = 1;
        attack = 20;
        defense = 5;
        // Also depends on game.menuScreen being built. regionDone must already be allocated
        // through readRegions whenever regionCount is above zero.
        game.menuScreen.scriptRunning = false;
        game.menuScreen.world.figureShown = false;
        gold = 10;
        tick = 0;
        killCount = 0;
        exp = 0;
        spirit = 0;
        strength = 0;
        agility = 0;
        for (int k = 0; k < 6; k++) {
            itemCounts[k] = 0;
        }
        // The new hero starts with one item of kind 0 and one of kind 3.
        itemCounts[0] = 1;
        itemCounts[3] = 1;
        for (int k = 0; k < 2; k++) {
            equipSlots[k] = 100;
        }
        for (int k = 0; k < 4; k++) {
            skillLevels[k] = 0;
        }
        // Starts at 1 here, although the field's initial value is 0.
        skillCount = 1;
        for (int n = 0; n < regionCount; n++) {
            regionDone[n] = 0;
        }
        game.menuScreen.scriptRunning = false;
        // Runs last, after the stats are set, so the camera sees the final state.
        game.menuScreen.centerCamera();
    }

    /**
     * The stream order is entry table, then enemy table, then scripts. Each enemy's image is loaded
     * from index i*4. Read errors are swallowed, leaving later entries zero.
     */
    public final void readItems(DataInputStream ds) {
        try {
            // Counts are signed bytes, so the tables can hold at most 127 entries.
            entryCount = ds.readByte();
            entrySlots = new byte[entryCount];
            entryKinds = new byte[entryCount];
            entryValues = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                // slot in the top bits, kind in the next 5 bits, value in the low 7 bits
                short packed = ds.readShort();
                // The short is promoted to int with its sign kept. For example, 0x1285 gives slot
                // 1, kind (37 & 31) = 5 and value 5.
                entrySlots[i] = (byte) (packed >> 12);
                entryKinds[i] = (byte) ((packed >> 7) & 31);
                entryValues[i] = (byte) (packed & 127);
            }
            enemyCount = ds.readByte();
            enemyImages = new Image[enemyCount];
            enemyHp = new short[enemyCount];
            enemyTypes = new byte[enemyCount];
            enemyLevels = new byte[enemyCount];
            enemyAttacks = new byte[enemyCount];
            enemyPrices = new byte[enemyCount];
            goldDrops = new byte[enemyCount];
            expDrops = new byte[enemyCount];
            enemyWeights = new byte[enemyCount];
            enemyDefenses = new byte[enemyCount];
            // The fields are read in this fixed order, eight bytes after the hp short, so any
            // change must also be made in the data.
            for (int i = 0; i < enemyCount; i++) {
                enemyImages[i] = game.loader.getImage(i * 4);
                enemyHp[i] = ds.readShort();
                enemyTypes[i] = ds.readByte();
                enemyLevels[i] = ds.readByte();
                enemyAttacks[i] = ds.readByte();
                enemyPrices[i] = ds.readByte();
                goldDrops[i] = ds.readByte();
                expDrops[i] = ds.readByte();
                enemyWeights[i] = ds.readByte();
                enemyDefenses[i] = ds.readByte();
            }
            readScripts(ds);
        } catch (Exception e) {
        }
    }

    public final void readRegions(DataInputStream ds) {
        // These arrays are set to null before reading, so a failure before they are reallocated
        // leaves them null rather than holding the previous map's data.
        regionX = null;
        regionY = null;
        regionHitType = null;
        regionHitArg = null;
        regionDone = null;
        try {
            // Read unsigned, so up to 255 regions; regionDone is recreated full of zeros, which
            // makes every region pending again.
            regionCount = ds.readUnsignedByte();
            regionIds = new byte[regionCount];
            regionX = new byte[regionCount];
            regionY = new byte[regionCount];
            regionHitType = new byte[regionCount];
            regionHitArg = new byte[regionCount];
            regionDone = new byte[regionCount];
            for (int k = 0; k < regionCount; k++) {
                regionIds[k] = ds.readByte();
                regionX[k] = ds.readByte();
                regionY[k] = ds.readByte();
                regionHitType[k] = ds.readByte();
                regionHitArg[k] = ds.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each script command holds 6 bytes.
     */
    private void readScripts(DataInputStream ds) {
        try {
            // Both counts are signed shorts. The command bytes are stored flat, so command n
            // occupies commands[n * 6] to commands[n * 6 + 5].
            commandCount = ds.readShort();
            scriptCount = ds.readShort();
            scriptStarts = new short[scriptCount];
            commands = new byte[commandCount * 6];
            for (int k = 0; k < scriptCount; k++) {
                scriptStarts[k] = ds.readShort();
            }
            for (int i = 0; i < commandCount * 6; i++) {
                commands[i] = ds.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans in table order and stops at the first match, so the earliest pending region on the
     * current level in the hero's cell wins.
     */
    private boolean matchRegion() {
        // Converts tiles to cells: tile (9,4) checks cell (4,2).
        int cx = tileX >> 1;
        int cy = tileY >> 1;
        for (int i = 0; i < regionCount; i++) {
            if (regionX[i] == cx
                    && regionY[i] == cy
                    && regionDone[i] == 0
                    && regionIds[i] == IsoMap.currentLevel) {
                hitIndex = i;
                hitType = regionHitType[i];
                hitArg = regionHitArg[i];
                return true;
            }
        }
        return false;
    }

    private void triggerHit() {
        // Region arguments are stored as signed bytes. This maps -128..-1 to 128..255, so -56
        // becomes 200, and the index and amount stay non-negative.
        if (hitArg < 0) {
            hitArg += 256;
        }
        // Only types 5 and 2 mark the region done here. Types 1 and 0 are marked later by
        // interact, while types 3 and 4 are left pending.
        switch (hitType) {
            case 1:
                game.menuScreen.startBattle(hitArg);
                return;
            case 0:
                game.menuScreen.loadChapter(hitArg);
                return;
            case 4:
                game.menuScreen.startScript(hitArg);
                return;
            case 5:
                gold += hitArg;
                String name =
                        "\u5f97\u5230" + hitArg + " \u4e24\u94f6\u5b50";
                game.menuScreen.showMessage(name);
                // Gold pickups are marked done at once so that stepping there again finds nothing.
                regionDone[hitIndex] = 1;
                return;
            case 3:
                game.menuScreen.runEvent();
                return;
            case 2:
                // The entry's five-character name (hitArg * 5 to hitArg * 5 + 5) goes into the
                // message. When equip refuses the entry, a suffix is added to the message instead,
                // and the region is consumed either way.
                if (equip(hitArg)) {
                    name = "\u5f97\u5230" + ("\u6728\u5251   \u94c1\u5251"
                            + "   \u94a2\u5251   \u7cbe\u94a2\u5251  \u9752\u8679"
                            + "\u5251  \u501a\u5929\u5251  \u5e03\u8863   \u76ae\u7532"
                            + "   \u9501\u5b50\u7532  \u91d1\u4e1d\u7532  \u5929\u8695"
                            + "\u7532  \u8f6f\u732c\u7532  \u94dc\u5251   \u5927\u5200  "
                            + " \u7edd\u4e16\u597d\u5251 \u4e03\u661f\u5251  \u6d41\u661f"
                            + "\u5251  \u5c0f\u674e\u98de\u5200 \u65a9\u9f99\u5251  \u4f0f"
                            + "\u9b54\u5251  \u5c60\u9f99\u5200  \u786c\u76ae\u7532  \u94c1"
                            + "\u7532   \u9752\u94dc\u7532  \u53e4\u94dc\u7532  \u7384\u94c1"
                            + "\u7532  \u4e4c\u91d1\u7532  \u4e7e\u5764\u7532  \u9752\u9f99\u7532  \u65a9\u9f99\u7532  ")
                            .substring(hitArg * 5, hitArg * 5 + 5);
                    game.menuScreen.showMessage(name);
                } else {
                    name = "\u5f97\u5230" + ("\u6728\u5251   \u94c1\u5251"
                            + "   \u94a2\u5251   \u7cbe\u94a2\u5251  \u9752\u8679"
                            + "\u5251  \u501a\u5929\u5251  \u5e03\u8863   \u76ae\u7532"
                            + "   \u9501\u5b50\u7532  \u91d1\u4e1d\u7532  \u5929\u8695"
                            + "\u7532  \u8f6f\u732c\u7532  \u94dc\u5251   \u5927\u5200  "
                            + " \u7edd\u4e16\u597d\u5251 \u4e03\u661f\u5251  \u6d41\u661f"
                            + "\u5251  \u5c0f\u674e\u98de\u5200 \u65a9\u9f99\u5251  \u4f0f"
                            + "\u9b54\u5251  \u5c60\u9f99\u5200  \u786c\u76ae\u7532  \u94c1"
                            + "\u7532   \u9752\u94dc\u7532  \u53e4\u94dc\u7532  \u7384\u94c1"
                            + "\u7532  \u4e4c\u91d1\u7532  \u4e7e\u5764\u7532  \u9752\u9f99\u7532  \u65a9\u9f99\u7532  ")
                            .substring(hitArg * 5, hitArg * 5 + 5)
                            + "\u65e0\u7528,\u5df2\u4e22\u5f03\u3002";
                    game.menuScreen.showMessage(name);
                }
                regionDone[hitIndex] = 1;
                return;
        }
    }

    /**
     * While a script runs, every interaction only advances it. Otherwise it acts on the hit still
     * stored from the last matchRegion.
     */
    public final void interact() {
        if (game.menuScreen.scriptRunning) {
            game.menuScreen.advanceScript();
            return;
        }
        switch (hitType) {
            case 1:
                // A battle region is marked done only here, so it stays pending until interact
                // runs after the battle.
                regionDone[hitIndex] = 1;
                game.mapMusic.refresh();
                return;
            case 0:
                game.menuScreen.setState(0);
                regionDone[hitIndex] = 1;
                return;
        }
    }

    /**
     * All four moves follow the same pattern: step, then undo the step if the cell holds a region
     * or cannot be walked. A region therefore fires from the neighbouring tile, and the hero never
     * stands on it.
     */
    public final void moveLeft() {
        facing = 0;
        advanceTick();
        if (tileX > 0) {
            tileX--;
            // The region check comes before walkability, so a region on an unwalkable cell still
            // fires.
            if (matchRegion()) {
                triggerHit();
                tileX++;
            } else if (!game.mapView.isWalkable(tileX >> 1, tileY >> 1)) {
                tileX++;
            }
        }
    }

    public final void moveRight() {
        facing = 1;
        advanceTick();
        // The upper bound is in tiles: a map 10 cells wide allows tileX 0..19.
        if (tileX < (game.mapView.width << 1) - 1) {
            tileX++;
            if (matchRegion()) {
                triggerHit();
                tileX--;
            } else if (!game.mapView.isWalkable(tileX >> 1, tileY >> 1)) {
                tileX--;
            }
        }
    }

    public final void stepFigure() {
        frame++;
        // The frame wraps with modulo, so it stays in 0..3.
        frame %= 4;
        switch (direction) {
            case 0:
                figureX--;
                break;
            case 1:
                figureX++;
                break;
            case 3:
                figureY--;
                break;
            case 2:
                figureY++;
                break;
        }
    }

    public final void moveDown() {
        facing = 2;
        advanceTick();
        if (tileY < (game.mapView.height << 1) - 1) {
            tileY++;
            if (matchRegion()) {
                triggerHit();
                tileY--;
            } else if (!game.mapView.isWalkable(tileX >> 1, tileY >> 1)) {
                tileY--;
            }
        }
    }

    public final void moveUp() {
        facing = 3;
        advanceTick();
        if (tileY > 0) {
            tileY--;
            if (matchRegion()) {
                triggerHit();
                tileY++;
            } else if (!game.mapView.isWalkable(tileX >> 1, tileY >> 1)) {
                tileY++;
            }
        }
    }

    private void advanceTick() {
        tick++;
        tick %= 4;
    }

    /**
     * Isometric projection with 16-pixel tile steps. Example: width 10 and tile (3,1) give 16 +
     * 152 = 168.
     */
    public final int toPixelX(int tx, int ty) {
        // The right-hand term shifts x so that tile (0, 2 * width - 1) lands at 0. Width is used
        // for both axes.
        return ((tx - ty) * 16 / 2)
                + ((game.mapView.width << 1) - 1) * 16 / 2;
    }

    public static int toPixelY(int tx, int ty) {
        // This works out to (tx + ty) * 4 - 22, so tile (3,1) gives 16 - 22 = -6.
        return ((tx + ty) * 8 / 2) - 26 + 4;
    }

    public final void gainRewards() {
        // hitArg is the enemy number from the battle region that triggerHit started, already made
        // non-negative there.
        expDrop = expDrops[hitArg];
        // The exp drop is randomized around the table value, from one below to two above as
        // randomRange defines the range; gold ranges from one below to five above.
        expDrop = GameController.randomRange(expDrop - 1, expDrop + 2);
        goldDrop = goldDrops[hitArg];
        goldDrop = GameController.randomRange(goldDrop - 1, goldDrop + 5);
        gold += goldDrop;
        exp += expDrop;
        killCount++;
        game.mapMusic.refresh();
    }

    public final boolean tryLevelUp() {
        // The threshold uses the current level. At level 2 with 19 exp, nothing happens.
        if (exp < level * 10) {
            return false;
        }
        // Several levels can be gained at once. At level 2 with 45 exp, the threshold is 20, so k
        // = 5, two levels are gained, exp becomes 5 and the level becomes 4.
        int k = exp % (level * 10);
        levelsGained = (exp - k) / (level * 10);
        exp = k;
        level += levelsGained;
        // Each stat is rolled once and multiplied by the number of levels gained, so all those
        // levels share the same per-level gain.
        hpGain = GameController.randomRange(8, 12) * levelsGained;
        mpGain = GameController.randomRange(3, 6) * levelsGained;
        attackGain = GameController.randomRange(1, 3) * levelsGained;
        defenseGain = GameController.randomRange(1, 3) * levelsGained;
        maxHp += hpGain;
        // A level-up also fully restores hp and mp.
        hp = maxHp;
        maxMp += mpGain;
        mp = maxMp;
        attack += attackGain;
        defense += defenseGain;
        return true;
    }

    public final void useItem(int i) {
        // i must be 0..5 to fit itemCounts. A zero count does nothing, and the count drops before
        // the effect is applied.
        if (itemCounts[i] > 0) {
            itemCounts[i]--;
            switch (i) {
                case 0:
                    hp += 40;
                    if (hp > maxHp) {
                        hp = maxHp;
                    }
                    return;
                case 1:
                    hp += 90;
                    if (hp > maxHp) {
                        hp = maxHp;
                    }
                    return;
                case 3:
                    mp += 30;
                    if (mp > maxMp) {
                        mp = maxMp;
                    }
                    return;
                case 4:
                    mp += 80;
                    if (mp > maxMp) {
                        mp = maxMp;
                    }
                    return;
                // Kinds 2 and 5 fill hp or mp completely; the others add a fixed amount capped at
                // the maximum.
                case 2:
                    hp = maxHp;
                    return;
                case 5:
                    mp = maxMp;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The first argument is not used. Load passes the current level there.
     */
    public final void setPosition(int i, int x, int y) {
        tileX = x;
        tileY = y;
        game.menuScreen.centerCamera();
    }

    public final void save() {
        // The first key gets a constant 1; load does not read it back.
        saver.writeByte((byte) 1, 268500992);
        // The byte casts keep only the low 8 bits, so tiles, level and the later byte fields must
        // fit a byte. A kill count of 300 would be stored as 300 & 255 = 44.
        saver.writeByte((byte) tileX, 268500993);
        saver.writeByte((byte) tileY, 268500994);
        saver.writeByte((byte) facing, 268500995);
        saver.writeByte((byte) level, 268500996);
        saver.writeValue(maxHp, 536936453, 0);
        saver.writeValue(hp, 536936455, 0);
        saver.writeValue(maxMp, 536936457, 0);
        saver.writeValue(mp, 536936459, 0);
        saver.writeValue(attack, 536936461, 0);
        saver.writeValue(defense, 536936463, 0);
        saver.writeValue(gold, 536936465, 0);
        saver.writeValue(exp, 536936467, 0);
        // Each loop's length comes from SaveStore.extractSize of the same key, so every array here
        // must have at least that many elements. This includes regionDone, which depends on the
        // loaded regions.
        int size = SaveStore.extractSize(268566549);
        for (int i = 0; i < size; i++) {
            saver.writeValue(equipSlots[i], 268566549, i);
        }
        size = SaveStore.extractSize(268828695);
        for (int k = 0; k < size; k++) {
            saver.writeValue(itemCounts[k], 268828695, k);
        }
        size = SaveStore.extractSize(537133085);
        for (int i = 0; i < size; i++) {
            saver.writeValue(skillLevels[i], 537133085, i);
        }
        size = SaveStore.extractSize(278724645);
        for (int j = 0; j < size; j++) {
            saver.writeValue(regionDone[j], 278724645, j);
        }
        saver.writeByte((byte) skillCount, 268501186);
        saver.writeByte((byte) IsoMap.currentLevel, 268501187);
        saver.writeByte((byte) killCount, 268501188);
        saver.writeByte((byte) spirit, 268501189);
        saver.writeByte((byte) strength, 268501190);
        saver.writeByte((byte) agility, 268501191);
        // Nothing is stored until this final call, after every value has been written.
        saver.save();
    }

    public final void load() {
        // Reads use the same keys as save. The two must stay matched, or values land in the wrong
        // fields.
        tileX = saver.readByte(268500993);
        tileY = saver.readByte(268500994);
        facing = saver.readByte(268500995);
        level = saver.readByte(268500996);
        maxHp = saver.readValue(536936453, 0);
        hp = saver.readValue(536936455, 0);
        maxMp = saver.readValue(536936457, 0);
        mp = saver.readValue(536936459, 0);
        attack = saver.readValue(536936461, 0);
        defense = saver.readValue(536936463, 0);
        gold = saver.readValue(536936465, 0);
        exp = saver.readValue(536936467, 0);
        int size = SaveStore.extractSize(268566549);
        for (int i = 0; i < size; i++) {
            equipSlots[i] = saver.readValue(268566549, i);
        }
        size = SaveStore.extractSize(268828695);
        for (int k = 0; k < size; k++) {
            itemCounts[k] = saver.readValue(268828695, k);
        }
        size = SaveStore.extractSize(537133085);
        for (int i = 0; i < size; i++) {
            skillLevels[i] = saver.readValue(537133085, i);
        }
        // regionDone must already be allocated by readRegions, with enough entries for this size.
        size = SaveStore.extractSize(278724645);
        for (int j = 0; j < size; j++) {
            regionDone[j] = (byte) saver.readValue(278724645, j);
        }
        skillCount = saver.readByte(268501186);
        // The level is restored before setPosition and the music refresh, which both run after it.
        IsoMap.currentLevel = saver.readByte(268501187);
        killCount = saver.readByte(268501188);
        spirit = saver.readByte(268501189);
        strength = saver.readByte(268501190);
        agility = saver.readByte(268501191);
        game.mapView.frameIndex = 0;
        game.menuScreen.scriptRunning = false;
        // Puts the menu screen into state 22 and stops any script before the camera is recentred.
        game.menuScreen.setState(22);
        setPosition(IsoMap.currentLevel, tileX, tileY);
        game.mapMusic.refresh();
        game.menuScreen.world.figureShown = false;
    }

    public final int killRank() {
        // Rank bands: below 20 kills gives 0, 20..29 gives 1, 30..44 gives 2, 45..59 gives 3, and
        // 60 or more gives 4.
        if (killCount < 20) {
            return 0;
        }
        if (killCount < 30) {
            return 1;
        }
        if (killCount < 45) {
            return 2;
        }
        if (killCount < 60) {
            return 3;
        }
        return 4;
    }

    /**
     * tx and ty are cell coordinates, compared directly with the region tables. Unlike
     * matchRegion, this marks every matching entry and ignores done state.
     */
    public final void markRegionDone(int level, int tx, int ty) {
        for (int k = 0; k < regionCount; k++) {
            if (regionX[k] == tx
                    && regionY[k] == ty
                    && regionIds[k] == level) {
                regionDone[k] = 1;
            }
        }
    }

    /**
     * Sets every matching region back to pending, so matchRegion can fire it again.
     */
    public final void resetRegion(int level, int tx, int ty) {
        for (int k = 0; k < regionCount; k++) {
            if (regionX[k] == tx
                    && regionY[k] == ty
                    && regionIds[k] == level) {
                regionDone[k] = 0;
            }
        }
    }
}
