package BrateNo;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator, headless, in this JVM, and plays it with the phone's keys.
public final class Phone {
    /**
     * Soft keys and fire are negative MIDP key codes. Number keys use their character codes, so
     * '2' is KEY_NUM2.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = '2', LEFT = '4', CENTRE = '5', RIGHT = '6', DOWN = '8', STAR = '*';

    static MainCanvas start() {
        return start("memory");
    }

    static MainCanvas start(String rms) {
        // The emulator boots only on the first call in a JVM, so the store kind given later is
        // ignored.
        if (MIDP_Main.canvas == null)
            Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "BrateNo.MIDP_Main"});
        // This is set on every call, after the boot, so all tests run at the same frame delay.
        MainCanvas.frameDelay = 20;
        return MIDP_Main.canvas;
    }

    static int screen() {
        return staticInt(MainCanvas.class, "screenId");
    }

    static int frame() {
        return staticInt(MainCanvas.class, "frameCounter");
    }

    static int staticInt(Class<?> c, String name) {
        return ((Integer) field(c, null, name)).intValue();
    }

    // a private field of the game, read as the game holds it
    static Object field(Class<?> c, Object owner, String name) {
        try {
            Field f = c.getDeclaredField(name);
            // Private fields need setAccessible. Any failure becomes an AssertionError, so the
            // test fails instead of erroring.
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // the text box the canvas shows (help, about, best totals, stage texts)
    static Object textBox() {
        return field(MainCanvas.class, MIDP_Main.canvas, "textBox");
    }

    static String[] shownItems() {
        // menuState[1] is the item count and menuState[3 + i] is the label index of row i.
        String[] shown = new String[MenuScreen.menuState[1]];
        for (int i = 0; i < shown.length; i++)
            shown[i] = MenuScreen.labels[MenuScreen.menuState[3 + i]];
        return shown;
    }

    // moves the menu cursor to the item and chooses it
    static void choose(String label) {
        // Only the down key is used, so the item must be reachable moving down. The search fails
        // after 21 presses instead of looping.
        for (int tries = 0; !label.equals(MenuScreen.labels[MenuScreen.menuState[3 + MenuScreen.menuState[2]]]); tries++) {
            if (tries > 20)
                throw new AssertionError("no menu item " + label);
            press(DOWN);
        }
        press(FIRE);
    }

    static void frames(int n) {
        // This counts game frames, not time. After 20 seconds it gives up quietly and leaves the
        // failure to the caller's assertion.
        int end = frame() + n;
        long deadline = System.currentTimeMillis() + 20000;
        while (frame() < end && System.currentTimeMillis() < deadline)
            sleep();
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // a key pressed for a frame or two, then released
    static void press(int key) {
        // Two frames held, so the game's per-frame key check sees the press.
        hold(key, 2);
    }

    static void hold(int key, int n) {
        DisplayAccess phone = keys();
        phone.keyPressed(key);
        frames(n);
        phone.keyReleased(key);
        // One frame after release, so the next press reads as new.
        frames(1);
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(MainCanvas.midlet).getDisplayAccess();
    }

    // waits for a screen, failing after the given seconds
    static void waitScreen(int id, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (screen() != id) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("screen " + id + " expected, still " + screen());
            sleep();
        }
    }

    // the phone key that gives a game action
    static int keyFor(int action) {
        // Game action codes map to phone keys, and any unlisted action falls back to fire.
        switch (action) {
        case 1: return UP;
        case 2: return LEFT;
        case 5: return RIGHT;
        case 6: return DOWN;
        case 9: return '7';
        default: return FIRE;
        }
    }

    // from the menu: a new game, to the stage select
    static void newGame() {
        toMenu();
        choose("Play");
        choose("New game");
        waitScreen(17, 10);
        while (!GameWorld.loaded)
            sleep();
    }

    // from the stage select through the title card and the texts into the stage's play
    static void playStage(int stage) {
        // The stage moves one step per press, with six frames between presses for the select to
        // settle.
        while (GameWorld.stage != stage) {
            press(GameWorld.stage < stage ? RIGHT : LEFT);
            frames(6);
        }
        // Four fire presses pass screens 18, 22 and 23 before play begins on screen 9.
        press(FIRE);
        waitScreen(18, 5);
        press(FIRE);
        waitScreen(22, 5);
        press(FIRE);
        waitScreen(23, 5);
        press(FIRE);
        waitScreen(9, 10);
    }

    // the stage-cleared picture, then fire back to the stage select
    static void clearStage() {
        // The wait is up to 60 seconds, for the stage to be played out.
        waitScreen(11, 60);
        press(FIRE);
        waitScreen(17, 5);
    }

    // the quit dialog's yes, back to the stage select
    static void quitStage() {
        // Right soft opens the quit dialog, and left soft answers it.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        waitScreen(17, 5);
    }

    // from the intro to the main menu, skipping with fire
    static void toMenu() {
        start();
        // Fire is pressed until the menu appears; the two frames afterwards let the menu state
        // settle.
        while (screen() != 1) {
            press(FIRE);
            frames(3);
        }
        frames(2);
    }
}
