package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
        this(false);
    }

    /** Starts the game, with the save of an earlier start only if keepSave. */
    Game(boolean keepSave) throws Exception {
        if (!keepSave) {
            new File(System.getProperty("user.home"), ".microemulator/suite-null/jokesango2_v4.rs").delete();
        }
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "unnamed.GameApp"});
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

    /** How many pixels of the w x h area at (x, y) are within 40 of this colour in each channel. */
    int count(int color, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb) {
            boolean near = true;
            for (int shift = 0; shift < 24; shift += 8) {
                near &= Math.abs((c >> shift & 0xFF) - (color >> shift & 0xFF)) <= 40;
            }
            if (near) n++;
        }
        return n;
    }

    /** A new game from the title, run until the map of level 0 is up. */
    Game newGame() throws Exception {
        key(FIRE).key(FIRE);
        return settle();
    }

    /** Steps until the map takes keys again: sub-state 0 with no script running. */
    Game settle() throws Exception {
        for (int i = 0; i < 200 && !(num(controller, "menuScreen.state") == 0
                && !(Boolean) get(controller, "menuScreen.scriptRunning")); i++) {
            step(1);
        }
        return this;
    }

    /** Puts the hero on tile (x, y), then walks one step with a held digit key. */
    Game walk(int x, int y, int digit) throws Exception {
        set(world(), "tileX", x);
        set(world(), "tileY", y);
        return hold(digit, 1);
    }

    /** Steps until the sub-state is s. */
    Game until(int s) throws Exception {
        for (int i = 0; i < 200 && sub() != s; i++) {
            step(1);
        }
        assertEquals(s, sub());
        return this;
    }

    int sub() throws Exception {
        return num(controller, "menuScreen.state");
    }

    Object world() throws Exception {
        return get(controller, "menuScreen.world");
    }

    int num(Object owner, String path) throws Exception {
        return ((Number) get(owner, path)).intValue();
    }

    /** Follows a path of fields from owner, or with a null owner from a static "Class.field". */
    Object get(Object owner, String path) throws Exception {
        String[] names = path.split("\\.");
        int i = 0;
        if (owner == null) {
            owner = field(null, names[0] + "." + names[1]).get(null);
            i = 2;
        }
        for (; i < names.length; i++) {
            owner = field(owner, names[i]).get(owner);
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

    /** A new instance of a game class, by the constructor taking args.length arguments. */
    Object make(String name, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : cls(name).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name);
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
