import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: MicroEmulator's large device, headless, with record stores in memory. start() runs
 * MIDACT on it; every repaint the game asks for is painted at once into an off-screen image, as a
 * phone's display would.
 */
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Common common;
    private static MIDACT midlet;
    private static J2SEMutableImage screen;
    private static volatile int frames;

    /** The emulator without a MIDlet: enough for images, fonts and record stores. */
    public static synchronized void boot() {
        if (common == null) {
            common = new Common(context());
            init(new ArrayList<String>());
            // Image.createImage(String) finds resources through the current MIDlet only.
            new javax.microedition.midlet.MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            };
        }
    }

    /** Starts MIDACT as the phone does, with frames every 5 ms instead of 55 to keep tests short. */
    public static synchronized MIDACT start() throws Exception {
        if (midlet == null) {
            common = new Common(context());
            List<String> params = new ArrayList<String>();
            params.add("--usesystemclassloader");
            params.add("MIDACT");
            init(params);
            Field delay = GameCanvas.class.getDeclaredField("frameDelay");
            delay.setAccessible(true);
            delay.setLong(null, 5L);
            common.initMIDlet(true);
            midlet = (MIDACT)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    private static void init(List<String> params) {
        System.setProperty("java.awt.headless", "true");
        params.add(0, "--rms");
        params.add(1, "memory");
        common.initParams(params, new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false),
            J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
    }

    /** Starts MIDACT and goes on as a player does: sound off, then past the title scene to the menu. */
    public static MIDACT toTitleMenu() throws Exception {
        MIDACT game = start();
        need(() -> GameCanvas.startScreen != null && GameCanvas.startScreen.ready);
        key(RIGHT_SOFT);
        need(() -> GameCanvas.state == 0 && !GameCanvas.loading);
        key(FIRE);
        need(() -> MenuScreen.state == MenuScreen.STATE_MENU);
        return game;
    }

    /**
     * Starts the game with a zeroed save (nothing collected, no items), takes Continue to stage
     * select and enters page 0, row row (0 = lv1); returns once the level plays.
     */
    public static void toLevel(int row) throws Exception {
        toTitleMenu();
        GameCanvas.saveRecord.setRecordBytes(new byte[200], (byte) 0);
        key(RIGHT);
        key(FIRE);
        need(() -> GameUtil.midiPrefix.equals("gmenu") && GameCanvas.titleScene == null && !GameCanvas.loading);
        key(FIRE);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        need(() -> GameCanvas.loading);
        need(() -> GameUtil.midiPrefix.equals("lv" + (row + 1)) && GameCanvas.state == 1 && !GameCanvas.loading);
    }

    private static void need(Condition condition) throws Exception {
        if (!waitFor(condition)) {
            throw new AssertionError("route step timed out");
        }
    }

    /**
     * Presses and releases a phone key as the emulator's keypad does. Each event is delivered and
     * followed by frames before the next, so a busy machine cannot merge press and release.
     */
    public static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Display events = Display.getDisplay(midlet);
        display.keyPressed(code);
        settle(events);
        display.keyReleased(code);
        settle(events);
    }

    /** Waits, up to a second, until the events sent so far are delivered and two frames painted. */
    private static void settle(Display events) throws InterruptedException {
        final int[] delivered = {-1};
        events.callSerially(() -> delivered[0] = frames);
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end
            && (delivered[0] < 0 || frames < delivered[0] + 2); Thread.sleep(5)) {
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition; false if it never held. */
    public static boolean waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (condition.holds()) {
                return true;
            }
        }
        return false;
    }

    /** The colour of a screen pixel, 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent display = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return screen;
                }

                public synchronized void repaintRequest(int x, int y, int w, int h) {
                    MIDletAccess access = MIDletBridge.getMIDletAccess();
                    DisplayAccess da = access == null ? null : access.getDisplayAccess();
                    if (da != null && da.getCurrent() != null) {
                        if (screen == null) {
                            screen = new J2SEMutableImage(240, 320);
                        }
                        Graphics g = screen.getGraphics();
                        da.paint(g);
                        frames++;
                    }
                }
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
    }
}
