import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs a MIDlet in MicroEmulator without a window: large device, 240x320, RMS in memory. */
public class Phone {
    static { System.setProperty("java.awt.headless", "true"); }
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** JAD properties that override GameMidlet.jad (a null value hides the property). */
    public final Map<String, String> jad = new HashMap<>();
    /** URLs the MIDlet passed to platformRequest, in order. */
    public final List<String> requests = new ArrayList<>();
    /** Set when the MIDlet calls notifyDestroyed. */
    public volatile boolean destroyed;
    private final RecordStoreManager rms = new MemoryRecordStoreManager(); // kept across starts
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private MIDlet midlet;

    /** Starts a new instance of the MIDlet class (stops the running one first); returns it. */
    public MIDlet start(String midletClass) {
        stop();
        destroyed = false;
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        Common emu = new Common(ctx) {
            public String getAppProperty(String key) {
                return Phone.this.jad.containsKey(key) ? Phone.this.jad.get(key) : super.getAppProperty(key);
            }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; super.notifyDestroyed(c); }
        };
        emu.setRecordStoreManager(rms);
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml"));
        if (new File("GameMidlet.jad").exists()) args.addAll(Arrays.asList("--propertiesjad", "GameMidlet.jad"));
        args.add(midletClass);
        emu.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see log)");
        return midlet;
    }

    /** Ends the running MIDlet as the phone would (destroyApp(true)); the RMS is kept. */
    public void stop() {
        MIDletAccess a = access();
        if (a != null) try { a.destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private MIDletAccess access() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess();
    }

    private DisplayAccess display() {
        MIDletAccess a = access();
        if (a == null || a.getDisplayAccess() == null) throw new IllegalStateException("MIDlet not running");
        return a.getDisplayAccess();
    }

    /** Key down, delivered to the current Displayable's keyPressed (and GameCanvas key states). */
    public void press(int keyCode) { display().keyPressed(keyCode); }
    /** Key up; does nothing once the MIDlet has ended (e.g. it exited on the key press). */
    public void release(int keyCode) { if (access() != null) display().keyReleased(keyCode); }
    /** Press, short wait, release, short wait. */
    public void key(int keyCode) { press(keyCode); sleep(60); release(keyCode); sleep(60); }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Polls cond every 20 ms up to ms; returns its last value. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); sleep(20))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    public MIDlet midlet() { return midlet; }
    public Displayable current() { return display().getCurrent(); }

    /** Copy of the 240x320 screen as last painted (repaint/flushGraphics); null before the first paint. */
    public BufferedImage screen() {
        MutableImage img = screen.getDisplayImage();
        if (img == null) return null;
        java.awt.Image src = ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Screen pixel as 0xRRGGBB. */
    public int pixel(int x, int y) { return screen().getRGB(x, y) & 0xffffff; }

    /** Reads a field (static or not, private too, declared in the class or a superclass) by name. */
    public static Object field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (NoSuchFieldException e) { /* look in superclass */ } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        throw new IllegalArgumentException("no field " + name);
    }
}
