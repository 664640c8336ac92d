import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * CleoApp started by MicroEmulator's Headless launcher, its records kept in files under one home
 * folder, and its keys pressed through the emulator's display.
 */
class Phone {
    static final File HOME = new File("target/phone").getAbsoluteFile();
    static final int SOFT_KEY = -6;
    static final int SHADE = 0xff111111, SKY = 0xff88eeff;

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    Object app;

    /** Starts the game with no records left from earlier runs. */
    static Phone fresh() {
        delete(new File(HOME, ".microemulator"));
        return new Phone();
    }

    Phone() {
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "CleoApp"});
        waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CleoApp"));
        app = MIDletBridge.getCurrentMIDlet();
        waitFor(5000, () -> border() == 0);
    }

    /** Ends this run through the main menu's EXIT and starts the game again. */
    Phone restart() {
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(3000, () -> !running());
        return new Phone();
    }

    /**
     * Holds the key until the screen starts to close, so that a slow frame can't miss it, and waits
     * for the screen it leads to.
     */
    void choose(int action) {
        holdUntil(action, 3000, () -> border() > 0);
        nextScreen();
    }

    /** Picks START in the main menu. */
    void play() {
        choose(Canvas.FIRE);
    }

    /** Picks START, and from the level select the stage that many places down. */
    void startStage(int stage) {
        play();
        for (int i = 0; i < stage; i++)
            press(Canvas.DOWN);
        choose(Canvas.FIRE);
    }

    /** Holds RIGHT until the screen closes at the level's exit, and waits for the screen it leads to. */
    void walkRightToTheExit() {
        if (!holdUntil(Canvas.RIGHT, 10000, () -> border() == 8))
            throw new AssertionError("no exit reached");
        nextScreen();
    }

    /** What the emulator calls the MIDlet through: startApp, pauseApp. */
    MIDletAccess host() {
        return MIDletBridge.getMIDletAccess((MIDlet) app);
    }

    DisplayAccess display() {
        return host().getDisplayAccess();
    }

    int code(int action) {
        return action < 0 ? action : ((Canvas) display().getCurrent()).getKeyCode(action);
    }

    void hold(int action) {
        display().keyPressed(code(action));
    }

    void release(int action) {
        display().keyReleased(code(action));
    }

    /** Holds the key for a few frames, then lets go. A negative action is a raw key code. */
    void press(int action) {
        hold(action);
        sleep(120);
        release(action);
        sleep(120);
    }

    /** Holds the key until the condition holds, at most ms. */
    boolean holdUntil(int action, long ms, BooleanSupplier condition) {
        hold(action);
        boolean met = waitFor(ms, condition);
        release(action);
        return met;
    }

    boolean running() {
        return ((Thread) get("gameThread")).isAlive();
    }

    /** A field of the MIDlet, or of an object it holds, by a dotted path. */
    Object get(String path) {
        try {
            Object o = app;
            for (String name : path.split("\\.")) {
                Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                o = f.get(o);
            }
            return o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String method, Object... args) {
        try {
            for (Method m : app.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    return m.invoke(app, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int border() {
        return (Byte) get("gameCanvas.borderLevel");
    }

    int scrollX() {
        return (Integer) get("renderer.scrollX");
    }

    int scrollY() {
        return (Integer) get("renderer.scrollY");
    }

    int mapWidth() {
        return (Integer) get("renderer.mapWidth");
    }

    short tile(int x, int y) {
        return ((short[]) get("renderer.tileMap"))[x + y * mapWidth()];
    }

    /** The 96 x 72 picture that the game paints now, as 0xAARRGGBB. */
    int[] screen() {
        Image image = Image.createImage(96, 72);
        display().paint(image.getGraphics());
        int[] rgb = new int[96 * 72];
        image.getRGB(rgb, 0, 96, 0, 0, 96, 72);
        return rgb;
    }

    boolean screenIs(int color) {
        for (int c : screen())
            if (c != color)
                return false;
        return true;
    }

    /** Waits for the screen to close and open again, as every change of screen does. */
    void nextScreen() {
        if (!waitFor(3000, () -> border() == 8) || !waitFor(3000, () -> border() == 0))
            throw new AssertionError("no new screen");
    }

    static int stored(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.hasNextElement() ? re.nextRecord() : null;
            rs.closeRecordStore();
            return data == null ? -1 : (data[0] & 0xff) << 8 | data[1] & 0xff;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void store(String name, int value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(new byte[] {(byte) (value >> 8), (byte) value}, 0, 2);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the game thread of a run that a test left in play. */
    @SuppressWarnings("deprecation")
    void close() {
        if (running())
            ((Thread) get("gameThread")).stop();
    }

    static boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(10);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
