package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host loads: it owns the canvas, the game loop and the help screen.
public final class GameApp extends MIDlet implements Runnable {

    public static Font font;

    public String title = "";
    public int[] menuIcons = new int[2];

    /**
     * The help text of the 游戏说明 screen: helpLineCount lines on helpPageCount pages of 9, page
     * helpPage shown.
     */
    public TextMenu helpText;
    public int helpLineCount, helpPageCount, helpPage;

    private GameController controller;
    private Canvas canvas;
    private Thread loop;
    /**
     * The key that stays down, in the game's codes; 0 when none.
     */
    private int heldKey;

    protected void startApp() {
        if (this.loop == null) {
            start();
        }
    }

    // Builds the controller and the canvas, shows the title screen and starts the loop.
    private void start() {
        this.controller = new GameController(this);
        this.controller.init();
        this.controller.initAudio();
        this.controller.nextState = 0;

        this.canvas = new Canvas() {
            protected void paint(Graphics g) {
                synchronized (controller) {
                    controller.paint(g);
                }
                // The game's screen is 176x204: the rest of the host's screen stays black.
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0);
                g.fillRect(0, 204, getWidth(), getHeight() - 204);
            }

            protected void keyPressed(int keyCode) {
                int key = toGameKey(keyCode);
                heldKey = key;
                synchronized (controller) {
                    controller.onKeyPressed(key);
                }
            }

            protected void keyReleased(int keyCode) {
                heldKey = 0;
            }

            /**
             * Digits keep their codes 48..57 and the soft keys become 22 (left) and 21 (right).
             * Arrows pass as their game actions UP 1, DOWN 6, LEFT 2, RIGHT 5, and FIRE becomes
             * 20.
             */
            private int toGameKey(int keyCode) {
                if (keyCode >= 48 && keyCode <= 57) {
                    return keyCode;
                }
                if (keyCode == -6) {
                    return 22;
                }
                if (keyCode == -7) {
                    return 21;
                }
                int action = getGameAction(keyCode);
                return action == FIRE ? 20 : action;
            }
        };
        this.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.loop = new Thread(this);
        this.loop.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.loop = null;
        AudioPlayer.init();
    }

    // Steps the game and repaints it, 12 times a second.
    public void run() {
        while (this.loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            step();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            long rest = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    // One step: applies a pending state, advances it and hands on the key held down.
    private void step() {
        synchronized (this.controller) {
            this.controller.changeState();
            this.controller.tick();
            if (this.heldKey != 0) {
                this.controller.onKeyHeld(this.heldKey);
            }
        }
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // Sets the font every screen draws with, and frees what the caller has just dropped.
    public static void loadResources() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        System.gc();
    }

    // The left soft-key label, bottom left.
    public static void drawText(Graphics g, String text, int color) {
        g.setColor(color);
        g.drawString(text, 2, 203, Graphics.BOTTOM | Graphics.LEFT);
    }

    // The right soft-key label, bottom right, outlined in the opposite colour.
    public static void drawOutlinedText(Graphics g, String text, int color) {
        g.setColor(~color & 0xFFFFFF);
        g.drawString(text, 173, 203, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(text, 175, 203, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(text, 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(text, 174, 204, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(color);
        g.drawString(text, 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // The 游戏说明 screen: page helpPage, 9 lines 20 px apart.
    public final void drawHelp(Graphics g) {
        GameController.drawFrame(g, 0, 0, 176, 204);
        g.setColor(0);
        for (int i = this.helpPage * 9; i < this.helpLineCount && i < this.helpPage * 9 + 9; i++) {
            g.drawString(this.helpText.getLine(i), 8, 6 + (i % 9) * 20, Graphics.TOP | Graphics.LEFT);
        }
        drawOutlinedText(g, "返回", 0);
    }
}
