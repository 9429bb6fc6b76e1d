import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Plays GameMidlet in a {@link Phone} as a person would: starts it, presses keys and waits for
 * what the game shows. Screen ids are the offsets of src/data/screens.txt; states are GameScreen's
 * state codes (field currentState).
 */
public class Game {
    public static final int LANGUAGE = 64, SOUND = 16, MAIN_MENU = 452, OPTIONS = 108, HELP_MENU = 304;
    /** States: the first-start questions, the title picture, a menu screen, a round in play. */
    public static final int LANGUAGE_STATE = 0x20000005, SOUND_STATE = 0x20000001, TITLE_STATE = 0x20000004,
            MENU_STATE = 0x20001000, PLAY_STATE = 0x20002001;
    public static final long TIMEOUT_MS = 20000;

    /** A new phone has an empty record store: the game starts as on its first day. */
    public final Phone phone = new Phone();
    private Thread loop;

    /** Starts the game (stopping a running one) with the static fields of a new VM. */
    public Game start() {
        stop();
        freshStatics();
        phone.start("GameMidlet");
        loop = GameMidlet.gameThread;
        return this;
    }

    /**
     * Ends the game as the phone does (the record store is kept) unless it ended itself. A phone
     * ends the VM with the MIDlet; here its main loop is ended: it runs while GameMidlet.gameThread
     * is set (the link page ends the game without clearing it) and may wait for ever in
     * serviceRepaints (MicroEmulator stops a destroyed MIDlet's event thread).
     */
    public void stop() {
        if (phone.midlet() == null) return;
        Thread loader = phone.destroyed ? null : (Thread) field("loaderThread");
        if (!phone.destroyed) phone.stop();
        GameMidlet.gameThread = null;
        try {
            if (loop != null) {
                loop.interrupt();
                loop.join(TIMEOUT_MS);
            }
            if (loader != null) loader.join(TIMEOUT_MS);
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public Game restart() {
        stop();
        return start();
    }

    /**
     * The phone starts each MIDlet in a new VM, but the tests run every start in one JVM with the
     * classes on the system class loader, so GameMidlet's and GameScreen's static fields would
     * outlive a start (GameScreen.gameState, for one, keeps url.dat from being read again, and the
     * new screen's WAP texts stay null). This is the one place that undoes it: each non-final
     * static field gets the value that a new load of the class gives it.
     */
    private static void freshStatics() {
        try {
            URL classes = GameMidlet.class.getProtectionDomain().getCodeSource().getLocation();
            ClassLoader newVm = new URLClassLoader(new URL[] { classes }, Game.class.getClassLoader()) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.equals("GameMidlet") && !name.equals("GameScreen")) return super.loadClass(name, resolve);
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                }
            };
            for (Class<?> used : new Class<?>[] { GameMidlet.class, GameScreen.class }) {
                Class<?> fresh = Class.forName(used.getName(), true, newVm);
                for (Field f : used.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    Field twin = fresh.getDeclaredField(f.getName());
                    f.setAccessible(true);
                    twin.setAccessible(true);
                    f.set(null, twin.get(null));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public GameMidlet midlet() { return (GameMidlet) phone.midlet(); }

    /** The running GameScreen. */
    public Object screenObject() { return Phone.field(GameMidlet.class, "gameScreen"); }

    /** A field of the running GameScreen (or a static one of GameScreen). */
    public Object field(String name) {
        Object s = screenObject();
        return Phone.field(s != null ? s : GameScreen.class, name);
    }

    public void setField(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screenObject(), value);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** Calls a method of the running GameScreen by name (private ones too). */
    public Object call(String method, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            try {
                return m.invoke(screenObject(), args);
            } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    public int screen() { return (Integer) field("currentScreen"); }
    public int state() { return (Integer) field("currentState"); }
    public int cursor() { return (Integer) field("currentSlotCount"); }
    public static int[] gameVars() { return (int[]) Phone.field(GameScreen.class, "gameVars"); }

    /** Logic steps dispatched so far (one every 50 ms while the game runs). */
    public int steps() { return gameVars()[10]; }

    public void await(String what, BooleanSupplier condition) {
        if (Phone.waitFor(condition, TIMEOUT_MS)) return;
        throw new AssertionError("timed out waiting for " + what + (screenObject() == null ? " (the game has ended)"
                : " (screen " + screen() + ", state 0x" + Integer.toHexString(state()) + ")"));
    }

    /**
     * Waits until the screen is shown, drawn, and takes keys (no state change or save pending). The
     * lock that the game's steps and paints hold keeps a screen change from being seen half done.
     */
    public void awaitScreen(int screen) {
        await("screen " + screen, () -> {
            synchronized (screenObject()) {
                return screen() == screen && !(Boolean) field("hasPendingState") && (state() & 0xF0000000) == 0x20000000
                        && (Integer) field("pendingScreen") == -1 && !(Boolean) field("rewrapText");
            }
        });
    }

    public void awaitState(int state) {
        await("state 0x" + Integer.toHexString(state), () -> state() == state && !(Boolean) field("hasPendingState"));
    }

    /** Waits for count more logic steps (the step counter gameVars[10] restarts at 0 now and then in play). */
    private void awaitSteps(int count) {
        int seen = 0, last = steps();
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; seen < count && !phone.destroyed; Phone.sleep(5)) {
            int now = steps();
            if (now != last) seen += now > last ? now - last : 1;
            last = now;
            assertTrue("timed out waiting for " + count + " logic steps", System.currentTimeMillis() < end);
        }
    }

    /** Presses and releases a key, waiting the logic steps that act on it (a soft key's command runs one step later). */
    public void key(int code) {
        phone.press(code);
        awaitSteps(2);
        phone.release(code);
        awaitSteps(2);
    }

    public void keys(int... codes) { for (int code : codes) key(code); }

    /** Types keypad keys, e.g. a cheat code. */
    public void type(String keypad) { for (char c : keypad.toCharArray()) key(c); }

    /** The screen as last painted; paintScreen holds the GameScreen's lock, so no paint is half done. */
    public BufferedImage image() {
        synchronized (screenObject()) {
            return phone.screen();
        }
    }

    /** Screen pixel as 0xRRGGBB. */
    public int pixel(int x, int y) { return image().getRGB(x, y) & 0xffffff; }

    /** A shown text of the current screen: 0 the title, i + 1 item i (the lines joined by spaces). */
    public String text(int line) {
        String[] rows = ((String[][]) field("menuLines"))[line];
        return rows == null ? null : String.join(" ", rows);
    }

    /** The command that a soft key would run now (side 1 = right soft key and 5/fire, 2 = left), or 0 when hidden. */
    public int softKey(int side) {
        int[] keys = (int[]) field("softKeyRecords");
        for (int i = 4; i < 12; i += 4) if (keys[i + 1] == side) return keys[i + 3];
        return 0;
    }

    /** The texts of the data set's language file src/data/strings/LANGUAGE.txt by id, as the game shows them ('~' is a space). */
    public static Map<Integer, String> dataTexts(String language) {
        Map<Integer, String> texts = new TreeMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get("src/data/strings", language + ".txt"), StandardCharsets.UTF_8))
                if (!line.isEmpty() && !line.startsWith("#"))
                    texts.put(Integer.valueOf(line.substring(0, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1).trim().replace('~', ' '));
        } catch (java.io.IOException e) { throw new RuntimeException(e); }
        return texts;
    }

    public static String dataText(String language, int id) { return dataTexts(language).get(id); }

    /** A new start on an empty record store: waits for the language question. */
    public Game bootToLanguage() {
        start();
        awaitScreen(LANGUAGE);
        return this;
    }

    /** Picks language item k (0 English, 1 Deutsch, 2 Français, 3 Español, 4 Italiano) on screen 64. */
    public void chooseLanguage(int k) {
        while (cursor() != k) key(cursor() < k ? Phone.DOWN : Phone.UP);
        key(Phone.FIRE);
    }

    /** Answers the sound question of each start. */
    public void answerSound(boolean on) {
        awaitScreen(SOUND);
        key(on ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
    }

    /** From the sound question on: splash and loading, the title picture, then the main menu. */
    public void toMainMenu(boolean sound) {
        answerSound(sound);
        awaitState(TITLE_STATE);
        await("the title's soft key", () -> softKey(1) != 0);
        key(Phone.FIRE);
        awaitScreen(MAIN_MENU);
    }

    /** First start: English, sound off, main menu. */
    public Game firstStart() {
        bootToLanguage();
        chooseLanguage(0);
        toMainMenu(false);
        return this;
    }

    /** A later start (the language is saved): sound off, main menu. */
    public Game restartToMainMenu() {
        restart();
        toMainMenu(false);
        return this;
    }

    /** Moves the cursor to the item with text id textId on the current screen and runs it with fire. */
    public void select(int textId) {
        int[] menu = (int[]) field("menuDef");
        int item = -1;
        for (int i = 0; i < menu[2]; i++) if (menu[4 + 4 * i] == textId) item = i;
        assertTrue("no item " + textId + " on screen " + screen(), item >= 0);
        for (int moves = 0; cursor() != item && moves < menu[2]; moves++) key(Phone.DOWN);
        assertTrue("item " + textId + " cannot be selected", cursor() == item);
        key(Phone.FIRE);
    }
}
