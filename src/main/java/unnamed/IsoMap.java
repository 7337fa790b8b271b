/*
 * Loads an isometric tile map with its placed sprites, then paints the tiles as a diamond and
 * draws sprites, region markers and two actors by depth. readSpriteTable sets frameCount and the
 * per-frame anchor tables. loadStep is then called once per step until frameIndex reaches
 * frameCount. Its first call reads the whole map stream, and every call loads at most one
 * normal/flipped image pair. drawMap paints the tiles and, unless game.state is 20, hands off to
 * drawSprites. drawSprites walks the sprite entries in stored order and slots in region markers
 * from the world's region arrays, plus each actor, once they lie behind the current entry.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 等距坐标系地图（Isometric Map）系统。
 * <p>
 * 负责地图瓦片、地图精灵以及 NPC 的分帧加载与按深度顺序绘制。
 */
public final class IsoMap {

    // ==================== 地图数据 ====================

    /** 瓦片地图宽度（格） */
    public int width = 32;
    /** 瓦片地图高度（格） */
    public int height = 32;

    /** 可通行瓦片标志表 — 16 条目 */
    public static byte[] passableTiles = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};

    // ==================== 滚动状态 ====================

    /** 屏幕滚动像素 X */
    public int scrollX;
    /** 屏幕滚动像素 Y */
    public int scrollY;

    // ==================== 图像 ====================

    /** 地形瓦片 atlas — 4 列，每格 32×15px */
    public static Image tileSheet;
    /** NPC 地标图标 */
    public Image iconImage;

    // ==================== 精灵摆放数据 ====================

    private int entryCount;
    /**
     * One byte per sprite frame. A value of 1 makes loadStep load that frame's normal image and
     * its flipped image.
     */
    private byte[] frameFlags;
    /**
     * Tile column of each placed sprite. drawSprites draws entries in the order they are stored,
     * so the depth order comes entirely from the order of the stream.
     */
    private byte[] spriteX;
    private byte[] spriteY;
    /**
     * Frame index of each entry. It indexes the anchor tables and the first half of frameImages.
     */
    private byte[] spriteImageIndex;
    /**
     * A value of 1 selects the mirrored anchor and the image at frameIdx + frameCount. A value of
     * 0 selects the normal image.
     */
    private byte[] spriteFlip;

    // ==================== 角色精灵帧数据 ====================

    /** 精灵帧数 */
    public int frameCount;
    /**
     * Used only for flipped entries, where it is combined with anchorX and a 32px offset.
     */
    private byte[] flipAnchorX;
    private byte[] anchorX;
    private byte[] anchorY;

    // ==================== 关卡 / 文本 ====================

    /** 关卡名 + 区域 + 地名信息字符串（= "涿县 七里坡江南 大青山河北 辽东 大雪山雪山顶"） */
    public String placeNames = "涿县 七里坡江南 大青山河北 辽东 大雪山雪山顶";
    /** 当前关卡 id */
    public static int currentLevel;

    // ==================== 瓦片层 ====================

    /** 瓦片层 — 每字节是 1-based 瓦片 id */
    public byte[] tiles;

    // ==================== 精灵帧图像 ====================

    /** 精灵帧图像（后半部分为翻转帧） */
    public Image[] frameImages;

    // ==================== 状态标志 ====================

    /** X 方向居中（地图宽度 < 屏幕宽度时） */
    public boolean centeredX = false;
    /** Y 方向居中（地图高度 < 屏幕高度时） */
    public boolean centeredY = false;

    // ==================== 内部 ====================

    private GameController game;
    /** 分帧加载用当前帧索引 */
    public int frameIndex = 0;
    /** 绘制 actor[0] 的待办标志 */
    public boolean layer0Pending = true;
    /** 绘制 actor[1] 的待办标志 */
    public boolean layer1Pending = true;
    /** 当前关卡 NPC 起始索引 */
    public int firstSprite = 0;
    /** 当前关卡 NPC 结束索引 */
    public int endSprite = 0;

    // ==================== 构造 / 状态 ====================

    /** 以控制器构造 */
    public IsoMap(GameController game) {
        this.game = game;
    }

    /** 构建一个全填 tile 模式的占位地图 */
    public IsoMap(int tileId, int mapWidth, int mapHeight) {
        this.width = mapWidth;
        this.height = mapHeight;
        this.tiles = null;
        this.tiles = new byte[this.width * this.height];
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                // Tile values are 1-based, so tileId is stored plus one and the drawing code
                // subtracts one.
                this.tiles[row * this.width + col] = (byte) (tileId + 1);
            }
        }
        // toScreenX(width, 0) = (2*width - 1) * 16. For width 4 that is 112, so scrollX = (112 -
        // 176) >> 1 = -32, which centres the map horizontally. Subtraction binds tighter than >>,
        // so the difference is what gets halved.
        int lastScreenX = toScreenX(this.width, 0);
        int lastScreenY = toScreenY(this.width, this.height);
        this.scrollX = lastScreenX - 176 >> 1;
        // For a 4x4 map, lastScreenY = (4 + 4) * 8 = 64, giving (64 - 204) >> 1 = -70, then +20
        // gives -50. The shift rounds toward negative infinity.
        this.scrollY = (lastScreenY - 204 >> 1) + 20;
    }

    // ==================== 绘制 ====================

    /** 全屏瓦片绘制 */
    public final void drawTilesLarge(Graphics gfx) {
        // Clearing the 176x204 area first leaves everything outside the diamond black.
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, 176, 204);
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                // Same projection as toScreenX, minus the scroll offset. 32/2 and 16/2 are the
                // half-tile steps of 16 and 8.
                int dx = (col - row) * 32 / 2 + (this.width - 1) * 32 / 2 - this.scrollX;
                int dy = (col + row) * 16 / 2 - this.scrollY;
                int tileIdx = this.tiles[row * this.width + col] - 1;
                // Culls tiles whose 32x15 cell cannot overlap the drawing area.
                if (dx > -32 && dx < 176 && dy > -16 && dy < 204) {
                    // The atlas has 4 cells per row. Index 6 gives srcX 2 and srcY 1, so the
                    // source rectangle starts at (64, 15).
                    int srcX = tileIdx % 4;
                    int srcY = (tileIdx - srcX) / 4;
                    GameController.drawClipped(gfx, tileSheet, dx, dy, srcX * 32, srcY * 15, 32, 15);
                }
            }
        }
    }

    /** 读取精灵帧数 + 每帧 3 字节 anchor 表 */
    public final void readSpriteTable(DataInputStream in) {
        try {
            // The count is an unsigned byte (0 to 255). Three signed bytes per frame follow, in
            // the order flipAnchorX, anchorX, anchorY.
            this.frameCount = in.readUnsignedByte();
            this.flipAnchorX = new byte[this.frameCount];
            this.anchorX = new byte[this.frameCount];
            this.anchorY = new byte[this.frameCount];
            for (int i = 0; i < this.frameCount; i++) {
                this.flipAnchorX[i] = in.readByte();
                this.anchorX[i] = in.readByte();
                this.anchorY[i] = in.readByte();
            }
        } catch (Exception e) {
            // swallow
        }
    }

    /** 分帧加载关卡：首步读取地图数据，之后每步加载一帧精灵图像 */
    public final void loadStep() {
        // After every frame has been handled, further calls return at once. With frameCount 0 this
        // even skips reading the map.
        if (this.frameIndex == this.frameCount) return;

        if (this.frameIndex == 0) {
            // The first step reads the complete map for currentLevel. Clearing the old arrays
            // first releases the previous level's data before the new ones are allocated.
            DataInputStream in = game.mapLoader.openStream(currentLevel + 88);
            this.tiles = null;
            this.frameFlags = null;
            this.spriteX = null;
            this.spriteY = null;
            this.spriteImageIndex = null;
            this.spriteFlip = null;
            try {
                this.width = in.readUnsignedByte();
                this.height = in.readUnsignedByte();
                int lastScreenX = toScreenX(this.width, 0);
                int lastScreenY = toScreenY(this.width, this.height);
                // Centring happens only when the projected map is narrower than the area. For
                // width 5: lastScreenX = 9 * 16 = 144, so scrollX = (144 - 176) >> 1 = -16.
                // Otherwise scrollX keeps its previous value.
                if (lastScreenX < 176) {
                    this.centeredX = true;
                    this.scrollX = lastScreenX - 176 >> 1;
                } else {
                    this.centeredX = false;
                }
                if (lastScreenY < 204) {
                    this.centeredY = true;
                    this.scrollY = lastScreenY - 204 >> 1;
                } else {
                    this.centeredY = false;
                }

                // Tiles are stored row-major, width bytes per row.
                this.tiles = new byte[this.width * this.height];
                for (int r = 0; r < this.height; r++) {
                    for (int c = 0; c < this.width; c++) {
                        this.tiles[r * this.width + c] = in.readByte();
                    }
                }
                // The stream holds one flag per frame, so frameCount must already match this map's
                // data.
                this.frameFlags = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    this.frameFlags[i] = in.readByte();
                }
                // The entry count is a 4-byte int. Each entry follows as 4 bytes: x, y, image
                // index, flip.
                this.entryCount = in.readInt();
                this.spriteX = new byte[this.entryCount];
                this.spriteY = new byte[this.entryCount];
                this.spriteImageIndex = new byte[this.entryCount];
                this.spriteFlip = new byte[this.entryCount];
                for (int i = 0; i < this.entryCount; i++) {
                    this.spriteX[i] = in.readByte();
                    this.spriteY[i] = in.readByte();
                    this.spriteImageIndex[i] = in.readByte();
                    this.spriteFlip[i] = in.readByte();
                }
                this.frameImages = null;
                // The array is doubled: slot f holds the normal image and slot f + frameCount
                // holds the flipped one.
                this.frameImages = new Image[this.frameCount * 2];

                // 查找当前关卡的 NPC 索引范围
                boolean notFound1 = true;
                boolean notFound2 = true;
                // firstSprite becomes the first region whose id equals currentLevel, and endSprite
                // the first whose id equals currentLevel + 1. For ids [0,0,1,1,2] at level 1 the
                // range is 2..4. If an id is absent, the fallbacks 0 and regionCount apply. If
                // regionCount is 0, the loop never runs and both indices keep their old values.
                for (int i = 0; i < game.menuScreen.world.regionCount; i++) {
                    if (game.menuScreen.world.regionIds[i] == currentLevel && notFound1) {
                        this.firstSprite = i;
                        notFound1 = false;
                    }
                    if (game.menuScreen.world.regionIds[i] == currentLevel + 1 && notFound2) {
                        this.endSprite = i;
                        notFound2 = false;
                    }
                    if (notFound1) this.firstSprite = 0;
                    if (notFound2) this.endSprite = game.menuScreen.world.regionCount;
                }
            } catch (Exception e) {
                // swallow
            }
            // Because exceptions are swallowed above, the stream is closed whether or not reading
            // succeeded.
            game.mapLoader.closeStream();
        }

        // Runs on every call, including the one that read the map, so frame 0 is loaded together
        // with the map.
        if (this.frameFlags[this.frameIndex] == 1) {
            this.frameImages[this.frameIndex] = game.mapLoader.loadImage(this.frameIndex);
            this.frameImages[this.frameIndex + this.frameCount] =
                    game.mapLoader.loadImage(this.frameIndex + this.frameCount);
        }
        this.frameIndex++;
    }

    /** 绘制地图瓦片；state != 20 时再绘制精灵与 NPC */
    public final void drawMap(Graphics gfx) {
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, 176, 204);
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                int dx = (col - row) * 16 + (this.width - 1) * 16 - this.scrollX;
                int dy = (col + row) * 8 - this.scrollY;
                if (dx > -32 && dx < 176 && dy > -16 && dy < 204) {
                    int tileIdx = this.tiles[row * this.width + col] - 1;
                    // Tile indices of 64 and above reuse the first 64 atlas cells. A stored 70
                    // gives index 69, then 5, which is cell (1, 1).
                    if (tileIdx >= 64) {
                        tileIdx -= 64;
                    }
                    // For non-negative indices, & 3 and >> 2 match % 4 and / 4, and << 5
                    // multiplies by 32.
                    int srcX = tileIdx & 3;
                    int srcY = tileIdx - srcX >> 2;
                    GameController.drawClipped(gfx, tileSheet, dx, dy, srcX << 5, srcY * 15, 32, 15);
                }
            }
        }
        if (game.state != 20) {
            drawSprites(gfx);
        }
    }

    /** 按深度顺序绘制地图精灵、NPC 与角色 */
    private void drawSprites(Graphics gfx) {
        // Resetting the flags each frame makes each actor painted exactly once: either in
        // updateLayers or after the loop.
        this.layer0Pending = true;
        this.layer1Pending = true;

        // nextNpcIdx advances through [firstSprite, endSprite) once per frame, merging the regions
        // with the entries by depth.
        int nextNpcIdx = this.firstSprite;
        for (int i = 0; i < this.entryCount; i++) {
            int spX = this.spriteX[i];
            int spY = this.spriteY[i];
            if (nextNpcIdx < this.endSprite) {
                while (nextNpcIdx < this.endSprite) {
                    int npcX = game.menuScreen.world.regionX[nextNpcIdx];
                    int npcY = game.menuScreen.world.regionY[nextNpcIdx];
                    // A region goes before entry i when the entry is in a later row, or in the
                    // same row at a larger column. On the last entry, all remaining regions are
                    // flushed, just before that entry.
                    if (spY > npcY || (spY == npcY && spX > npcX) || i == this.entryCount - 1) {
                        // Regions that are done or belong to another level are skipped, but the
                        // index still advances past them.
                        if (game.menuScreen.world.regionDone[nextNpcIdx] == 0
                                && game.menuScreen.world.regionIds[nextNpcIdx] == currentLevel) {
                            int screenX = toScreenX(npcX, npcY);
                            int screenY = toScreenY(npcX, npcY);
                            int relX = screenX - this.scrollX;
                            int relY = screenY - this.scrollY;
                            if (relX > -30 && relX < 176 && relY > -30 && relY < 204) {
                                // Type 1 draws the enemy image chosen by regionHitArg, centred
                                // (HCENTER|VCENTER = 3). Types 2 and 5 draw iconImage anchored
                                // TOP|LEFT (20). Other types draw nothing.
                                switch (game.menuScreen.world.regionHitType[nextNpcIdx]) {
                                    case 1:
                                        gfx.drawImage(game.menuScreen.world.enemyImages[
                                                game.menuScreen.world.regionHitArg[nextNpcIdx]],
                                                relX + 16, relY - 2, 3);
                                        break;
                                    case 2:
                                    case 5:
                                        gfx.drawImage(this.iconImage, relX + 3, relY - 7, 20);
                                        break;
                                }
                            }
                        }
                        nextNpcIdx++;
                    } else {
                        break;
                    }
                }
            }
            // Actors are tested after the regions for this entry and before the entry itself, so
            // an actor behind the entry is overlapped by it.
            updateLayers(gfx, spX, spY);

            // 绘制地图精灵
            int frameIdx = this.spriteImageIndex[i];
            int flipped = this.spriteFlip[i];
            int baseX;
            if (flipped == 1) {
                // With toScreenX 100, flipAnchorX 10 and anchorX 4, a flipped entry starts at 100
                // - 10 + 4 + 32 = 126. An unflipped entry starts at 100 - 4 = 96.
                baseX = toScreenX(spX, spY) - this.flipAnchorX[frameIdx] + this.anchorX[frameIdx] + 32;
            } else {
                baseX = toScreenX(spX, spY) - this.anchorX[frameIdx];
            }
            int baseY = toScreenY(spX, spY) - this.anchorY[frameIdx] - 1;
            baseX -= this.scrollX;
            baseY -= this.scrollY;
            // The wider 60px margin allows for sprite frames larger than a tile.
            if (baseX > -60 && baseX < 176 && baseY > -60 && baseY < 204) {
                if (flipped == 0) {
                    gfx.drawImage(this.frameImages[frameIdx], baseX, baseY, 20);
                } else {
                    gfx.drawImage(this.frameImages[frameIdx + this.frameCount], baseX, baseY, 20);
                }
            }
        }

        // An actor that no entry lies in front of is drawn after them all, even with no entries.
        if (this.layer0Pending) game.menuScreen.paintActor(gfx, 0);
        if (this.layer1Pending && game.menuScreen.world.figureShown) game.menuScreen.paintActor(gfx, 1);
    }

    /** 角色位于 (nx, ny) 之前时先绘制角色 */
    private void updateLayers(Graphics gfx, int nx, int ny) {
        if (this.layer0Pending) {
            // tileX and tileY are halved with >> 1 before being compared with entry tile
            // coordinates. For example, 9 becomes 4.
            int px0 = game.menuScreen.world.tileX >> 1;
            int py0 = game.menuScreen.world.tileY >> 1;
            // Uses the same row-then-column order as the region test. Clearing the flag stops a
            // second paint, both later in this frame and after the loop.
            if (ny > py0 || (py0 == ny && nx > px0)) {
                game.menuScreen.paintActor(gfx, 0);
                this.layer0Pending = false;
            }
        }
        // Actor 1 takes part only while figureShown; its position comes from figureX/figureY.
        if (this.layer1Pending && game.menuScreen.world.figureShown) {
            int px1 = game.menuScreen.world.figureX >> 1;
            int py1 = game.menuScreen.world.figureY >> 1;
            if (ny > py1 || (py1 == ny && nx > px1)) {
                game.menuScreen.paintActor(gfx, 1);
                this.layer1Pending = false;
            }
        }
    }

    // ==================== 工具 ====================

    /** 等距坐标变换 X：(col - row) × 16 + (width - 1) × 16 */
    public final int toScreenX(int col, int row) {
        // For width 10, tile (3, 1) maps to 2 * 16 + 9 * 16 = 176. The width term puts tile (0,
        // width - 1) at x 0.
        return (col - row) * 16 + (this.width - 1) * 16;
    }

    /** 等距坐标变换 Y：(col + row) × 8 */
    public static int toScreenY(int col, int row) {
        // Independent of map size, so it can be static.
        return (col + row) * 8;
    }

    /** passableTiles 查表 */
    public final boolean isWalkable(int col, int row) {
        // col and row must lie inside the map. Ids above 16 fall outside the 16-entry table and
        // are treated as blocked. Stored id 15 maps to entry 14, which is 0, so it is blocked too.
        int idx = this.tiles[row * this.width + col] - 1;
        if (idx >= 16) {
            return false;
        }
        return passableTiles[idx] != 0;
    }
}
