/*
 * Checks single rules of the game by calling its methods by name on one running game, which
 * start() builds once for the whole class. The hero record (world) and the screen behind
 * controller.menuScreen (stage) are shared by every test. So most tests reset the hero first, and
 * those that open a battle set the stage back to sub-state 0 before they end, leaving the map
 * ready for whichever test JUnit runs next.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each group through the classes the running game made. */
public class RulesTest {

    private static Game game;
    private static Object world, stage;

    @BeforeClass
    public static void start() throws Exception {
        game = new Game().newGame();
        world = game.world();
        stage = game.get(game.controller, "menuScreen");
    }

    /**
     * Calls a method by name, statically when owner is a Class, and reads the result as an int.
     */
    private static int num(Object owner, String name, Object... args) throws Exception {
        return ((Number) game.call(owner, name, args)).intValue();
    }

    @Test
    public void saveStoreKeepsLittleEndianFieldsAndTheWholeHero() throws Exception {
        Class<?> store = game.cls("SaveStore");
        // extractSize of this address is expected to give 5.
        assertEquals(5, num(store, "extractSize", 0x20050010));
        Object saver = game.get(world, "saver");
        byte[] data = (byte[]) game.get(saver, "data");
        // The value is stored little-endian: 0x1234 lands as 0x34 then 0x12 at data[16] and
        // data[17], and readValue at the same address and width gives it back.
        game.call(saver, "writeValue", 0x1234, 0x2000000A, 3);
        assertEquals(0x34, data[16]);
        assertEquals(0x12, data[17]);
        assertEquals(0x1234, num(saver, "readValue", 0x2000000A, 3));
        // a width-2 value at 199 keeps its low byte only; reads past 200 give 0
        game.call(saver, "writeValue", 0x5678, 0x200000C7, 0);
        // The value written at 199 reads back as its low byte 0x78, and reads at 200 return 0
        // instead of failing.
        assertEquals(0x78, num(saver, "readValue", 0x200000C7, 0));
        assertEquals(0, num(saver, "readValue", 0x200000C8, 0));
        assertEquals(0, num(saver, "readByte", 0x100000C8));

        // Fields are set away from their defaults, saved, overwritten and loaded again, and every
        // one, down to regionDone[156], must come back.
        game.set(world, "gold", 300);
        game.set(world, "killCount", 21);
        game.set(world, "spirit", 3);
        ((int[]) game.get(world, "equipSlots"))[1] = 7;
        ((byte[]) game.get(world, "regionDone"))[156] = 1;
        game.call(world, "save");
        game.set(world, "gold", 0);
        game.set(world, "killCount", 0);
        game.set(world, "spirit", 0);
        ((int[]) game.get(world, "equipSlots"))[1] = 100;
        ((byte[]) game.get(world, "regionDone"))[156] = 0;
        game.call(world, "load");
        assertEquals(300, game.num(world, "gold"));
        assertEquals(21, game.num(world, "killCount"));
        assertEquals(3, game.num(world, "spirit"));
        assertEquals(7, ((int[]) game.get(world, "equipSlots"))[1]);
        assertEquals(1, ((byte[]) game.get(world, "regionDone"))[156]);
        // settle leaves the map taking keys for the next test.
        game.settle();
    }

    @Test
    public void equipTakesOnlyHigherEntriesAndAddsTheDifference() throws Exception {
        // reset starts the hero fresh, with attack 20 and defense 5, as the sums below read.
        game.call(world, "reset");
        // Entries -1 and 12 are refused.
        assertFalse((Boolean) game.call(world, "equip", -1));
        assertFalse((Boolean) game.call(world, "equip", 12));
        // Entry 1 adds 5. Entry 3 then replaces it and attack becomes 20+14, so only the
        // difference of 9 was added.
        assertTrue((Boolean) game.call(world, "equip", 1));
        assertEquals(20 + 5, game.num(world, "attack"));
        assertTrue((Boolean) game.call(world, "equip", 3));
        assertEquals(20 + 14, game.num(world, "attack"));
        // The same entry, or a lower one, is refused and changes nothing.
        assertFalse((Boolean) game.call(world, "equip", 3));
        assertFalse((Boolean) game.call(world, "equip", 2));
        // Entry 6 goes on the defense side: +6 there, with attack unchanged.
        assertTrue((Boolean) game.call(world, "equip", 6));
        assertEquals(5 + 6, game.num(world, "defense"));
        assertEquals(20 + 14, game.num(world, "attack"));
    }

    @Test
    public void levelUpCarriesSurplusExpAndRestores() throws Exception {
        game.call(world, "reset");
        // 9 exp at level 1 is too little for a level.
        game.set(world, "exp", 9);
        assertFalse((Boolean) game.call(world, "tryLevelUp"));
        // From level 2 with 45 exp the hero rises two levels, to 4, and keeps 5 exp, so the two
        // thresholds together take 40.
        game.set(world, "level", 2);
        game.set(world, "exp", 45);
        game.set(world, "hp", 1);
        assertTrue((Boolean) game.call(world, "tryLevelUp"));
        assertEquals(4, game.num(world, "level"));
        assertEquals(5, game.num(world, "exp"));
        assertEquals(2, game.num(world, "levelsGained"));
        // A level-up also refills hp to the new maxHp, which is at least 60 + 16.
        assertEquals(game.num(world, "maxHp"), game.num(world, "hp"));
        assertTrue(game.num(world, "maxHp") >= 60 + 16);
    }

    @Test
    public void itemsRestoreUpToTheMaximumAndOnlyWhileCounted() throws Exception {
        game.call(world, "reset");
        int[] counts = (int[]) game.get(world, "itemCounts");
        // Item 0 heals 40 but stops at the maximum of 60 (50 + 40, capped) and uses up the only
        // one.
        game.set(world, "hp", 50);
        game.call(world, "useItem", 0);
        assertEquals(60, game.num(world, "hp"));
        assertEquals(0, counts[0]);
        // With its count at 0 the item does nothing, and hp stays 10.
        game.set(world, "hp", 10);
        game.call(world, "useItem", 0);
        assertEquals(10, game.num(world, "hp"));
        // Item 5, once given a count, brings mp from 0 to 20.
        counts[5] = 1;
        game.set(world, "mp", 0);
        game.call(world, "useItem", 5);
        assertEquals(20, game.num(world, "mp"));
    }

    @Test
    public void killRankFollowsItsThresholds() throws Exception {
        // Each pair sits on either side of a threshold: 20, 30, 45 and 60 kills start ranks 1 to
        // 4.
        int[] kills = {19, 20, 29, 30, 44, 45, 59, 60};
        int[] ranks = {0, 1, 1, 2, 2, 3, 3, 4};
        for (int i = 0; i < kills.length; i++) {
            game.set(world, "killCount", kills[i]);
            assertEquals(ranks[i], num(world, "killRank"));
        }
    }

    @Test
    public void triggersReadTheirArgumentUnsignedAndMarkOnlyPickups() throws Exception {
        game.call(world, "reset");
        byte[] done = (byte[]) game.get(world, "regionDone");
        // triggerHit reads hitIndex, hitType and hitArg. -56 as an unsigned byte is 200, so type 5
        // adds 200 to the 10 gold and marks regionDone[0].
        game.set(world, "hitIndex", 0);
        game.set(world, "hitType", 5);
        game.set(world, "hitArg", -56);
        game.call(world, "triggerHit");
        assertEquals(10 + 200, game.num(world, "gold"));
        assertEquals(1, done[0]);
        game.settle();
        // Type 1 starts a battle, sub-state 5, but leaves regionDone[3] clear at the trigger.
        game.set(world, "hitIndex", 3);
        game.set(world, "hitType", 1);
        game.set(world, "hitArg", 0);
        game.call(world, "triggerHit");
        assertEquals(5, game.sub());
        assertEquals(0, done[3]);
        // setState 0 ends the battle for the next test.
        game.call(stage, "setState", 0);
    }

    @Test
    public void damageHasAFloorOfOneAndSkillsMultiplyIt() throws Exception {
        game.call(world, "reset");
        // 31 kills is rank 2, and the enemy's maxHp and defense read 2 above 30 and 3.
        game.set(world, "killCount", 31);
        game.call(stage, "startBattle", 0);
        assertEquals(30 + 2, game.num(stage, "maxHp"));
        assertEquals(3 + 2, game.num(stage, "defense"));
        // State 7 is the hero's hit: 20 less defense 5 takes 15 from 32.
        game.call(stage, "setState", 7);
        game.call(stage, "applyDamage");
        assertEquals(32 - 15, game.num(stage, "hp"));
        // State 10 with skill 3 multiplies the same 15 by 5: 17 - 75.
        game.call(stage, "setState", 10);
        game.set(stage, "selectedSkill", 3);
        game.call(stage, "applyDamage");
        assertEquals(17 - 15 * 5, game.num(stage, "hp"));
        // An enemy attack of 2 against defense 5 would come out negative, yet the hero loses 1,
        // the floor.
        game.set(stage, "attack", 2);
        game.call(stage, "setState", 8);
        game.call(stage, "applyDamage");
        assertEquals(59, game.num(world, "hp"));
        // startCustomBattle keeps the hp it is given, 90, while the attack of 10 reads 12.
        game.call(stage, "startCustomBattle", 0, 90, 10, 10);
        assertEquals(90, game.num(stage, "maxHp"));
        assertEquals(12, game.num(stage, "attack"));
        game.call(stage, "setState", 0);
    }

    @Test
    public void menusWrapOrStopAndTheSkillTabHidesUntilLearned() throws Exception {
        Class<?> controller = game.cls("GameController");
        // With true the cursor wraps past either end of 6 entries; with false it stops at 5 or 0.
        assertEquals(0, num(controller, "wrapIncrement", 5, 6, true));
        assertEquals(5, num(controller, "wrapIncrement", 5, 6, false));
        assertEquals(5, num(controller, "wrapDecrement", 0, 6, true));
        assertEquals(0, num(controller, "wrapDecrement", 0, 6, false));
        game.call(world, "reset");
        // With no skills learned the battle menu skips entry 1: DOWN goes from 0 to 2, and UP goes
        // back to 0.
        game.set(world, "skillCount", 0);
        game.call(stage, "startBattle", 0);
        game.key(Game.DOWN);
        assertEquals(2, game.num(stage, "menuCursor"));
        game.key(Game.UP);
        assertEquals(0, game.num(stage, "menuCursor"));
        game.call(stage, "setState", 0);
    }

    @Test
    public void conditionsSkipTheNextCommandOpcode14SkipsOnlyAfterAPassAndAFullHealGoesOn() throws Exception {
        Class<?> screen = game.cls("StageScreen");
        assertTrue((Boolean) game.call(screen, "compareOp", 2, 0, 1));
        assertFalse((Boolean) game.call(screen, "compareOp", 1, 0, 1));
        assertTrue((Boolean) game.call(screen, "compareOp", 1, 1, 1));
        assertTrue((Boolean) game.call(screen, "compareOp", 0, 2, 1));
        assertTrue((Boolean) game.call(screen, "compareOp", 5, 9, 1));
        game.call(world, "reset");
        // readOperand reads hero values by code: with 30 kills code 2 reads 2, code 5 reads
        // agility 4, code 1 reads 100 and code 9 reads 0.
        game.set(world, "killCount", 30);
        game.set(world, "agility", 4);
        assertEquals(2, num(stage, "readOperand", 2));
        assertEquals(4, num(stage, "readOperand", 5));
        assertEquals(100, num(stage, "readOperand", 1));
        assertEquals(0, num(stage, "readOperand", 9));

        // if spirit == 5: strength + 1, else agility + 1
        game.set(world, "commands", new byte[] {13, 3, 1, 5, 0, 0, 24, 4, 1, 0, 0, 0, 14, 0, 0, 0, 0, 0, 24, 5, 1, 0, 0, 0});
        // One script from command 0, with four commands of six bytes each: opcode 13 tests spirit,
        // 24 adds to a value, and 14 sits between the two branches.
        game.set(world, "scriptStarts", new short[] {0});
        game.set(world, "scriptCount", 1);
        game.set(world, "commandCount", 4);
        // Spirit 5 passes: strength goes up by 1, and opcode 14 skips the else, so agility stays
        // 4.
        game.set(world, "spirit", 5);
        game.call(stage, "startScript", 0);
        assertEquals(1, game.num(world, "strength"));
        assertEquals(4, game.num(world, "agility"));
        // Spirit 0 fails: the condition skips the next command, 14 then does not skip, and agility
        // becomes 5 before the script ends.
        game.set(world, "spirit", 0);
        game.call(stage, "startScript", 0);
        assertEquals(1, game.num(world, "strength"));
        assertEquals(5, game.num(world, "agility"));
        assertFalse((Boolean) game.get(stage, "scriptRunning"));

        // a full heal goes straight on to the next command
        game.set(world, "hp", 1);
        // Opcode 23 heals to maxHp, and the add after it still runs: agility becomes 6 and the
        // script ends.
        game.set(world, "commands", new byte[] {23, 0, 0, 0, 0, 0, 24, 5, 1, 0, 0, 0});
        game.set(world, "commandCount", 2);
        game.call(stage, "startScript", 0);
        assertEquals(game.num(world, "maxHp"), game.num(world, "hp"));
        assertEquals(6, game.num(world, "agility"));
        assertFalse((Boolean) game.get(stage, "scriptRunning"));
    }

    @Test
    public void chaptersPageNineCharactersARowTwoRowsAPage() throws Exception {
        // Each page is painted before FIRE, as the loop would paint it.
        game.call(stage, "loadChapter", 0);
        // Nine characters a row and two rows a page make 18 a page, so 10 is followed by 28; the
        // last page starts at 31.
        int[] offsets = {10, 28, 31};
        for (int offset : offsets) {
            game.paint();
            game.key(Game.FIRE);
            assertEquals(offset, game.num(stage, "textOffset"));
        }
        // The text ends on textLine 2 with lineLengths[3] at 6, and one more FIRE closes it to
        // sub-state 0.
        assertEquals(2, game.num(stage, "textLine"));
        assertEquals(6, ((byte[]) game.get(stage, "lineLengths"))[3]);
        game.key(Game.FIRE);
        assertEquals(0, game.sub());
    }

    @Test
    public void resourceLoaderWalksItemsAfterItsIndexedImages() throws Exception {
        // Pack 'r' with 10 indexed images from 0, so readImage starts at item 10, which is 48 px
        // wide.
        Object loader = game.make("ResourceLoader", 'r', 10, 0);
        assertEquals(48, ((Image) game.call(loader, "readImage")).getWidth());
        // Twelve more reads bring next to 23, which readInt returns.
        for (int i = 0; i < 12; i++) {
            game.call(loader, "readImage");
        }
        assertEquals(23, num(loader, "readInt"));
        // getImage(8) reads item 8 directly and leaves next alone.
        assertEquals(32, ((Image) game.call(loader, "getImage", 8)).getWidth());
        // After load the cache holds each image once: two loadImage(9) calls give the same object,
        // and item 5 gives null.
        game.call(loader, "load");
        assertSame(game.call(loader, "loadImage", 9), game.call(loader, "loadImage", 9));
        assertNull(game.call(loader, "loadImage", 5));
        // Pack 'm' with 88 images can still open item 88 by number, and its first byte reads 32.
        Object maps = game.make("ResourceLoader", 'm', 88, 0);
        assertEquals(32, ((java.io.DataInputStream) game.call(maps, "openStream", 88)).readUnsignedByte());
        game.call(maps, "closeStream");
    }
}
