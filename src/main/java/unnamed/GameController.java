/*
 * Runs the prompt screen, start menu, help pages, scrolling text screen and in-game menu as an
 * integer state machine on a 176 x 204 canvas. Key handlers only request a change by writing
 * nextState. changeState later commits it, resets frameCounter and subState, and runs that state's
 * entry work, so a request takes effect only when changeState is next called. In state 16, key
 * handling, updates and painting are all passed to menuScreen, and state 20 draws the map under
 * the in-game menu. init must run after construction and before painting, because it fills the
 * image fields, text menus and world tables from the resource loader; initAudio creates the
 * players that states 0 and 20 call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents the main game controller state machine.
public final class GameController {

    /**
     * All set in init from the loader. backgroundImage is painted only in state 0 and is set to
     * null on entering state 1.
     */
    public Image heroLeftImage,
                 heroDownImage,
                 heroUpImage,
                 heroRightImage,
                 figureLeftImage,
                 figureDownImage,
                 figureUpImage,
                 figureRightImage,
                 cursorImage, // 指针
                 backgroundImage; // 开始画面

    /**
     * Cursor row shared by the start menu (four rows, wrapping) and the in-game menu (six rows,
     * clamped). changeState resets it to 0 on entering state 1 or 20.
     */
    private int menuIndex;

    private GameApp app;

    /**
     * A nextState of -1 means no change is pending; any value of zero or more is applied by the
     * next changeState. frameCounter drives the blink in state 0 and the scroll position in state
     * 18.
     */
    public int state, nextState = -1, frameCounter, subState;

    private TextMenu creditsText;

    public StageScreen menuScreen;
    public IsoMap mapView;

    /**
     * Static and assigned only in the constructor, so randomRange needs a GameController to have
     * been built first.
     */
    private static Random random;

    public ResourceLoader loader;
    public ResourceLoader mapLoader;

    /**
     * Menu labels are packed four characters per entry and cut out with drawSubstring.
     * mainMenuText holds seven entries, the seventh being the sound-off label shown on row 2.
     * startMenuText holds four, so the start menu has 16 / 4 = 4 rows.
     */
    private String pressAnyKeyText = "按任意键开始", // 开场提示

                   mainMenuText = "继续游戏存储游戏音效 开查看状态查看物品退出游戏音效 关",
                   
		   startMenuText = "开始游戏继续游戏游戏说明退出游戏";

    /**
     * Both players are created only in initAudio, which must run before state 0 is entered or the
     * sound toggle is used, since both call mapMusic.play().
     */
    public AudioPlayer mapMusic, battleMusic;

    public GameController(GameApp app) {
        
        this.app = app;
        
        GameApp.loadResources();
        
        // -1 matches no case in tick, paint or the key handlers, so nothing happens until a
        // nextState is requested and applied.
        this.state = -1;
        random = new Random( System.currentTimeMillis() );
        random.setSeed( System.currentTimeMillis() );
    }

    /**
     * Gives a value in min..max inclusive: randomRange(1, 6) takes the remainder 0..5 and adds 1,
     * giving 1..6. Requires max >= min.
     */
    public static int randomRange(int min, int max) {
        return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
    }

    public final void init() {
        
        // mapView and menuScreen must exist before the reads below, because several loaded assets
        // are stored directly into them.
        this.mapView = new IsoMap(this);
        this.menuScreen = new StageScreen(this);
        this.menuScreen.world.saver = new SaveStore();
        
        this.app.title = "笑傲三国II（武侠RPG）" + this.app.title;
        app.menuIcons[0] = 6;
        app.menuIcons[1] = 7;
        
        this.loader = new ResourceLoader('r', 10, 0);
        
        // readImage takes no index, so the order of these assignments alone decides which image
        // lands in which field; moving one line shifts every image read after it.
        this.figureLeftImage = this.loader.readImage();
        this.figureDownImage = this.loader.readImage();
        this.figureUpImage = this.loader.readImage();
        this.figureRightImage = this.loader.readImage();
        this.heroLeftImage = this.loader.readImage();
        this.heroDownImage = this.loader.readImage();
        this.heroUpImage = this.loader.readImage();
        this.heroRightImage = this.loader.readImage();
        this.menuScreen.skillImage = this.loader.readImage();
        this.cursorImage = this.loader.readImage();
        this.backgroundImage = this.loader.readImage();
        
        IsoMap.tileSheet = this.loader.readImage();
        this.mapView.iconImage = this.loader.readImage();
        
        // Each readInt supplies the number for the next structure. The last three open streams for
        // the sprite table, regions and items, and closeStream is called once after all of them.
        this.creditsText = new TextMenu( this.loader.readInt() );
        this.app.helpText = new TextMenu( this.loader.readInt() );

        this.mapView.readSpriteTable( this.loader.openStream( this.loader.readInt() ) );

        this.menuScreen.world.readRegions( this.loader.openStream( this.loader.readInt() ) );
        this.menuScreen.world.readItems( this.loader.openStream( this.loader.readInt() ) );
        this.loader.closeStream();
        
        // helpPageCount is lineCount / 9 rounded up: 18 lines give 2 pages, 20 lines give 2 + 1 = 3.
        this.app.helpLineCount = this.app.helpText.lineCount;
        this.app.helpPageCount = this.app.helpText.lineCount / 9;
        
        if ( this.app.helpLineCount % 9 != 0 ) {
            this.app.helpPageCount++;
        }
        
        this.loader.load();
    }

    public final void initAudio() {
        
        this.mapLoader = new ResourceLoader('m', 88, 0);
        
        this.mapLoader.load();
        
        this.mapMusic = new AudioPlayer(0);
        this.battleMusic = new AudioPlayer(1);
    }

    /**
     * Copies the w x h region at (tileX, tileY) of img to (destX, destY) by clipping to the
     * destination and shifting the image back by the tile offset. For example, tile (32, 16) drawn
     * at (10, 10) places the image at (-22, -6).
     */
    public static void drawClipped(Graphics g, Image img, int destX, int destY, int tileX, int tileY, int w, int h) {
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - tileX, destY - tileY, Graphics.TOP | Graphics.LEFT);
        
        // Reset the clip to the whole screen
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Moves one step up. Past the last index it wraps to 0 or stays at limit - 1: with limit 6, 5
     * becomes 0 when wrap is true and stays 5 otherwise.
     */
    public static int wrapIncrement(int value, int limit, boolean wrap) {
        if (++value >= limit) {
            value = wrap ? 0 : limit - 1;
        }
        return value;
    }

    /**
     * Mirror of wrapIncrement: below 0 it wraps to limit - 1 or stays at 0. With limit 0 and wrap
     * true it returns -1.
     */
    public static int wrapDecrement(int value, int limit, boolean wrap) {
        if (--value < 0) {
            value = wrap ? limit - 1 : 0;
        }
        return value;
    }

    // 主界面按键函数
    private void handleMainKey(int key) {
        // Canvas UP/DOWN and keypad 2/8 move the cursor over six rows without wrapping. return and
        // break act the same here, since nothing follows the switch. Every row except the sound
        // toggle hands control to menuScreen by setting its state and requesting state 16.
        switch (key) {
            case 1:
            case 50:
                this.menuIndex = wrapDecrement(this.menuIndex, 6, false);
                return;
            case 6:
            case 56:
                this.menuIndex = wrapIncrement(this.menuIndex, 6, false);
                break;
            case 20:
            case 22:
            case 53:
                switch (this.menuIndex) {
                    case 0:
                        this.nextState = 16;
                        this.menuScreen.setState(0);
                        break;
                    case 1: // 存储游戏
                        this.nextState = 16;
                        this.menuScreen.dialogState = 13;
                        this.menuScreen.setState(19);
                        break;
                    case 2:
                        AudioPlayer.init();
                        // Switches between muted and 128, then replays the map music so the new
                        // level is heard. The game stays in this menu.
                        AudioPlayer.volume = AudioPlayer.volume != 0 ? 0 : 128;
                        mapMusic.play();
                        return;
                    case 3:
                        this.nextState = 16;
                        this.menuScreen.setState(3);
                        break;
                    case 4: // 物品菜单
                        this.nextState = 16;
                        this.menuScreen.setState(18);
                        break;
                    case 5: // 退出游戏
                        this.nextState = 16;
                        this.menuScreen.dialogState = 12;
                        this.menuScreen.setState(19);
                        break;
                }
                return;
            // Key 21 does the same as choosing row 0.
            case 21:
                this.nextState = 16;
                this.menuScreen.setState(0);
                return;
        }
    }

    private void handleStartKey(int key) {
        switch (key) {
            case 1:
            case 50:
                // The row count comes from the label length, so the cursor wraps over the four
                // start-menu rows.
                this.menuIndex = wrapDecrement(this.menuIndex, this.startMenuText.length() / 4, true);
                return;
            case 6:
            case 56:
                this.menuIndex = wrapIncrement(this.menuIndex, this.startMenuText.length() / 4, true);
                break;
            case 20:
            case 22:
            case 53:
                switch (this.menuIndex) {
                    case 0: // 开始游戏
                        // New game: reset the world, start script 0 and put menuScreen in state 22
                        // before handing over.
                        this.menuScreen.world.reset();
                        this.nextState = 16;
                        this.menuScreen.startScript(0);
                        this.menuScreen.setState(22);
                        break;
                    case 1: // 继续游戏 存档
                        // readByte uses only the low 16 bits of the descriptor, so this checks
                        // save byte 0. A zero there means nothing has been stored, and the choice
                        // does nothing.
                        if (this.menuScreen.world.saver.readByte(268500992) == 0) {
                            return;
                        }
                        this.menuScreen.world.load();
                        this.nextState = 16;
                        break;
                    case 2: // 游戏说明
                        this.nextState = 4;
                        break;
                    case 3:// 退出游戏
                        this.app.exit();
                        break;
                }
                return;
        }
    }

    /**
     * In state 16 this method and onKeyPressed split the keys. Held keys reach menuScreen only
     * while its state is 0 and the key is not 22, and pressed keys reach it in every other case,
     * so each key goes through only one path.
     */
    public final void onKeyHeld(int key) {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return;
            case 16:
                if (this.menuScreen.state == 0 && key != 22) {
                    this.menuScreen.handleKey(key);
                    return;
                }
        }
    }

    public final void onKeyPressed(int key) {
        switch (this.state) {
            case 0:
                if (key != 268435455) {
                    this.nextState = 1;
                    return;
                }
                return;
            case 1:
                // Handle start menu
                handleStartKey(key);
                return;
            case 2:
            case 3:
                return;
            case 4:
                handleHelpKey(key);
                return;
            case 5:
                return;
            case 16:
                if (this.menuScreen.state == 0 && key != 22) {
                    return;
                }
                this.menuScreen.handleKey(key);
                return;
            case 18:
                if (key == 21) {
                    this.nextState = 1;
                }
                return;
            case 19:
                return;
            case 20:
                handleMainKey(key);
                return;
        }
    }

    public final void tick() {
        switch (this.state) {
            case 0:
                // The mask cycles 0..7. paint shows the prompt while the value is below 4, so the
                // text is on for four ticks and off for four.
                this.frameCounter = this.frameCounter + 1 & 7;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return;
            case 16:
                this.menuScreen.update();
                return;
            default:
                return;
        }
    }

    /**
     * Kept apart from input and tick, so if several requests are made before it runs, only the
     * last one takes effect. The entry actions below run once per change.
     */
    public final void changeState() {
        if (this.nextState < 0) {
            return;
        }
        
        this.state = this.nextState;
        this.nextState = -1;
        
        this.frameCounter = this.subState = 0;
        
        switch (this.state) {
            case 0:
                this.mapMusic.play();
                return;
            case 1:
                this.menuIndex = 0;
                // Entering state 1 drops the background image and reloads shared resources; state
                // 0 is the only state that paints that image.
                this.backgroundImage = null;
                AudioPlayer.init();
                GameApp.loadResources();
                return;
            case 4:
                this.app.helpPage = 0;
                return;
            case 20:
                this.menuIndex = 0;
                return;
            default:
                return;
        }
    }

    public final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 204);
    }

    public final void paint(Graphics g) {
        
        g.setFont(GameApp.font);
        
        switch (this.state) {
            case 0:
                fillScreen(g, 0);
                // x 88 is the centre of the 176-pixel screen.
                g.drawImage(this.backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
                
                if ( this.frameCounter < 4 ) {
                    // Draw the text around the position first to get an outline effect
                    g.setColor(0x0);
                    g.drawString(this.pressAnyKeyText, 87, 144, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(this.pressAnyKeyText, 89, 144, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(this.pressAnyKeyText, 88, 145, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(this.pressAnyKeyText, 88, 143, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xFFFFFF);
                    g.drawString(this.pressAnyKeyText, 88, 144, Graphics.TOP | Graphics.HCENTER);
                }
                
                // Footer lines get a one-pixel shadow: black at (+1, +1) first, then yellow drawn
                // over it.
                g.setColor(0x0);
                g.drawString("星河游戏", 89, 186, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("www.studio.example", 89, 204, Graphics.BOTTOM | Graphics.HCENTER);
                
                g.setColor(0xFFFF00);
                g.drawString("星河游戏", 88, 185, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("www.studio.example", 88, 203, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 1:
                fillScreen(g, 0);
                drawStartMenu(g);
                return;
            case 4:
                app.drawHelp(g);
                return;
            case 16:
                this.menuScreen.paint(g);
                return;
            case 18:
                drawCredits(g, this.creditsText);
                return;
            case 20:
                // The map is drawn first so the menu frame covers it.
                this.mapView.drawMap(g);
                drawMainMenu(g);
                return;
        }
    }

    public final void drawText(Graphics g, String text, int color) {
        GameApp.drawText(g, text, color);
    }

    public final void drawOutlinedText(Graphics g, String text, int color) {
        GameApp.drawOutlinedText(g, text, color);
    }

    private void drawMainMenu(Graphics g) {
        // Six rows 19 pixels apart, starting at y 30 inside a 95 x 134 frame. The cursor image
        // sits at the frame's left edge and the selected label turns blue.
        int yPos = 30;
        drawFrame(g, 40, 22, 95, 134);
        
        for (int i = 0; i < 6; i++) {
            
            g.setColor(0x0);
            
            if (this.menuIndex == i) {
                g.drawImage(this.cursorImage, 40, yPos, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0000FF);
            }
            
            // Entry i starts at character 4 * i. Row 2 reads the sound-on label at offset 8 and
            // switches to the seventh entry, at offset 24, when volume is 0.
            int offset = i << 2;
            
            switch (i) {
                case 2:
                    // Show "音效 关" when the sound is off
                    if (AudioPlayer.volume == 0) {
                        offset = 24;
                    }
                    break;
            }
            
            g.drawSubstring( this.mainMenuText, offset, 4, 88, yPos, Graphics.TOP | Graphics.HCENTER);
            
            yPos += 19;
        }
    }

    private void drawStartMenu(Graphics g) {
        
        // Rows fall at y 48, 67, 86 and 105 inside the frame at (40, 40).
        int yPos = 48;
        
        drawFrame( g, 40, 40, 95, 113 );
        
        for (int i = 0; i < this.startMenuText.length() / 4; i++) {
            g.setColor(0x0);
            if (this.menuIndex == i) {
                g.drawImage(this.cursorImage, 40, yPos, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0000FF);
            }
            // Grey out "继续游戏" when there is no save
            if (i == 1 && this.menuScreen.world.saver.readByte(268500992) == 0) {
                // Set after the highlight colour, so this row stays grey even when the cursor is
                // on it.
                g.setColor(12434106);
            }
            g.drawSubstring( this.startMenuText, i * 4, 4, 88, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += 19;
        }
    }

    private void handleHelpKey(int key) {
        // Keys 2/52 and 5/54 (Canvas LEFT/RIGHT, keypad 4/6) page through 0..helpPageCount-1 without
        // wrapping. Key 21 goes back to the start menu.
        switch (key) {
            case 2:
            case 52:
                app.helpPage = wrapDecrement(app.helpPage, app.helpPageCount, false);
                return;
            case 5:
            case 54:
                app.helpPage = wrapIncrement(app.helpPage, app.helpPageCount, false);
                return;
            case 21:
                this.nextState = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Five nested rounded rectangles, each inset further, build a layered border. The innermost
     * fill starts 5 pixels in, so content should sit at least that far inside x and y.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRoundRect(x, y, width, height, 2, 2);
        g.setColor(8585216);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
        g.setColor(14432049);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
        g.setColor(16760512);
        g.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 2, 2);
        g.setColor(16775668);
        g.fillRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
    }

    /**
     * A thinner three-layer frame whose fill starts 2 pixels in.
     */
    public static void drawInnerFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRoundRect(x, y, width, height, 2, 2);
        g.setColor(8585216);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
        g.setColor(16775668);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
    }

    /**
     * The text scrolls up one pixel per paint, because frameCounter is advanced here rather than
     * in tick. changeState resets the counter to 0 on entry, which restarts the scroll.
     */
    private void drawCredits(Graphics g, TextMenu menu) {
        
        ++this.frameCounter;
        
        fillScreen(g, 0);
        
        int lineY = 176 - this.frameCounter;
        
        for (int index = 0; index < menu.lineCount; index++) {
            
            // Lines already above -8 are skipped but still advance y. The first line below 183
            // ends the loop, since every later line is lower still.
            if (lineY < -8) {
                lineY += 21;
            } else if (lineY > 183) {
                break;
            } else {
                // Fade lines in at the top and out at the bottom
                if (lineY >= 24) {
                    
                    g.setColor(0xFFFFFF);
                    
                    if (183 - lineY < 32) {
                        // Near the bottom, brightness follows the distance to 183: lineY 160 gives
                        // 23 / 2 = 11, that is 0xBBBBBB.
                        g.setColor(0x111111 * ((183 - lineY) / 2));
                    }
                } else {
                    // Near the top, lineY 0 gives (0 + 8) / 2 = 4, that is 0x444444, rising to
                    // 0xFFFFFF at lineY 23.
                    g.setColor(0x111111 * ((lineY + 8) / 2));
                }
                
                g.drawString(menu.getLine(index), 88, lineY, Graphics.TOP | Graphics.HCENTER);
                
                lineY += 21;
            }
        }
        
        g.setColor(0x0);
        // Blanks the bottom 21-pixel strip, so lines partly drawn there stay hidden behind the
        // label below.
        g.fillRect(0, 183, 176, 21);
        
        if ( this.state == 18 ) {
            drawOutlinedText(g, "结束", 0xFFFFFF);
        }
    }
}
