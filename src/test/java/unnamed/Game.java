package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator (headless, its own MIDlet class loader) and drives it as
 * GameApp does: device key codes into the canvas, one loop step at a time, paints into an image.
 * The game's classes live in the emulator's loader, so their members are reached by name.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Object app, controller, canvas;
    final Image screen;

    Game() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "unnamed.GameApp"});
        app = MIDletBridge.getCurrentMIDlet();
        controller = get(app, "controller");
        canvas = get(app, "canvas");
        screen = Image.createImage(176, 204);
        // The test takes over the loop: GameApp's thread ends once loop is no longer it.
        Thread loop = (Thread) get(app, "loop");
        set(app, "loop", null);
        loop.join();
        set(null, "AudioPlayer.volume", 0);
        step(1);
    }

    /** n loop steps, each painted as the canvas paints. */
    Game step(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call(app, "step");
            paint();
        }
        return this;
    }

    /** Presses and releases each key, with a step after each. */
    Game key(int... codes) throws Exception {
        for (int code : codes) {
            call(canvas, "keyPressed", code);
            call(canvas, "keyReleased", code);
            step(1);
        }
        return this;
    }

    /** Holds a key down for n steps. */
    Game hold(int code, int n) throws Exception {
        call(canvas, "keyPressed", code);
        step(n);
        call(canvas, "keyReleased", code);
        return this;
    }

    /** Paints the canvas into screen. */
    void paint() throws Exception {
        call(canvas, "paint", screen.getGraphics());
    }

    /** How many pixels of the w x h area at (x, y) have this colour. */
    int count(int color, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb) {
            if ((c & 0xFFFFFF) == color) n++;
        }
        return n;
    }

    /** A new game, run until the map of level 0 is up. */
    Game newGame() throws Exception {
        key(FIRE).key(FIRE);
        step(10);
        return this;
    }

    Object world() throws Exception {
        return get(controller, "menuScreen.world");
    }

    int num(Object owner, String path) throws Exception {
        return ((Number) get(owner, path)).intValue();
    }

    Object get(Object owner, String path) throws Exception {
        for (String name : path.split("\\.")) {
            if (owner == null) {
                return field(null, name).get(null);
            }
            owner = field(owner, name).get(owner);
        }
        return owner;
    }

    void set(Object owner, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        if (owner != null && dot > 0) {
            owner = get(owner, path.substring(0, dot));
        }
        Field f = field(owner, owner == null ? path : path.substring(dot + 1));
        f.set(owner, value);
    }

    /** A field of owner, or with a null owner a static one named "Class.field". */
    private Field field(Object owner, String name) throws Exception {
        Class<?> c;
        if (owner == null) {
            c = cls(name.substring(0, name.indexOf('.')));
            name = name.substring(name.indexOf('.') + 1);
        } else {
            c = owner.getClass();
        }
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Class<?> cls(String name) throws Exception {
        return Class.forName("unnamed." + name, true, app.getClass().getClassLoader());
    }

    Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
