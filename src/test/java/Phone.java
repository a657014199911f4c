import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone for the tests: MicroEmulator without a window, running GameMidlet at 240 x 320 as the
 * player would, with keys sent through the emulator's display. Each start loads the game in a new
 * class loader, as a phone starts a MIDlet afresh, while the record store stays. The game's own
 * state is read through reflection.
 */
final class Phone implements EmulatorContext {
  /**
   * Key codes as the emulator sends them; the game stores them plus 20, so Up is index 19 and Fire
   * 15.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  /** The links the game asked the phone to open. */
  static final List<String> requests = new ArrayList<String>();
  private static Common common;
  /** Whether the last start showed the intro. */
  static boolean introSeen;

  private final DisplayComponent component = new NoUiDisplayComponent();
  private final InputMethod input = new J2SEInputMethod();
  private final DeviceDisplay display = new J2SEDeviceDisplay(this);
  private final FontManager fonts = new J2SEFontManager();

  public DisplayComponent getDisplayComponent() {
    return component;
  }

  public InputMethod getDeviceInputMethod() {
    return input;
  }

  public DeviceDisplay getDeviceDisplay() {
    return display;
  }

  public FontManager getDeviceFontManager() {
    return fonts;
  }

  public InputStream getResourceAsStream(String name) {
    // Resources come through the running MIDlet's class, and so through its class loader.
    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
  }

  public boolean platformRequest(String url) {
    requests.add(url);
    // Only recorded; false tells the MIDlet it need not exit for the request to go ahead.
    return false;
  }

  /** A new phone: an empty record store, and the game started and showing its main menu. */
  static void boot() throws Exception {
    // The old game saves through destroyApp before its store is replaced.
    stop();
    // The emulator is set up once; later boots reuse it.
    if (common == null) {
      common = new Common(new Phone());
      common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "GameMidlet")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
          J2SEDevice.class);
    }
    // A new memory store per boot, so every boot starts with no saved records.
    MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    store.init(common);
    common.setRecordStoreManager(store);
    requests.clear();
    start();
  }

  /** Starts the game again on the same phone, after it was closed or ended. */
  static void start() throws Exception {
    introSeen = false;
    common.initMIDlet(true);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Or-ed in, so an intro shown only between polls is still seen.
        introSeen |= is("overlayShown");
        // Ready once the canvas is up, any intro has gone and the menu has elements.
        return running() && is("canvasReady") && !is("overlayShown") && getInt("itemCount") > 0;
      }
    }, 20000);
    // The menu's elements are added one by one; let the screen finish.
    Thread.sleep(400);
  }

  /** The phone ends the game, as when the user closes it; destroyApp saves its state. */
  static void stop() throws Exception {
    if (running()) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
      waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return !running();
        }
      }, 5000);
    }
  }

  static boolean running() {
    // Compared by name, because each start loads GameMidlet in a new class loader.
    return MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet")
        && MIDletBridge.getMIDletAccess() != null
        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null;
  }

  static void press(int... codes) throws Exception {
    for (int code : codes) {
      down(code);
      // Held for 60 ms before release.
      Thread.sleep(60);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      settle();
    }
  }

  /** Presses a key and leaves it down, once the screen has it. */
  static void down(int code) throws Exception {
    // The game updates lastKeyEventTime when it takes a key, which shows the press arrived.
    final int before = getInt("lastKeyEventTime");
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return getInt("lastKeyEventTime") != before;
      }
    }, 2000);
  }

  /**
   * Waits until the game thread has taken the keys sent so far, and a frame more. The emulator
   * hands keys on from its own event thread, so first everything queued there is let through.
   */
  static void settle() throws Exception {
    final CountDownLatch delivered = new CountDownLatch(1);
    // callSerially runs after the events queued before it, so the latch means earlier keys were
    // handed on.
    MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
      public void run() {
        delivered.countDown();
      }
    });
    delivered.await(3, TimeUnit.SECONDS);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Stops waiting if the game has ended, rather than running the full 3 s.
        return !running() || getInt("keyQueueLength") == 0;
      }
    }, 3000);
    // One frame more, so the keys' effects are drawn.
    Thread.sleep(100);
  }

  static void hold(int code, int millis) throws Exception {
    down(code);
    Thread.sleep(millis);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    settle();
  }

  /** Types a name on the keypad: each character's key as many times as the keypad needs. */
  static void type(String keys) throws Exception {
    for (char c : keys.toCharArray()) {
      if (c == ' ') {
        // A pause longer than the multi-tap cycle, so the next press of a key adds a letter.
        Thread.sleep(1200);
      } else {
        // A keypad character is its own key code: '2' is 50.
        press(c);
      }
    }
  }

  static Class<?> game(String name) throws Exception {
    // Loaded through the MIDlet's loader; the test's own class path would give a different class.
    return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
  }

  static Field field(String name) throws Exception {
    Field f = game("GameScreen").getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String name) throws Exception {
    return field(name).get(null);
  }

  static int getInt(String name) throws Exception {
    return field(name).getInt(null);
  }

  static boolean is(String name) throws Exception {
    return field(name).getBoolean(null);
  }

  static void set(String name, int value) throws Exception {
    field(name).setInt(null, value);
  }

  /** Calls one of the game's own static methods, found by name and argument count. */
  static Object call(String name, Object... args) throws Exception {
    return call(game("GameScreen"), name, args);
  }

  /** The same in a class at hand, which stays usable after the MIDlet has ended. */
  static Object call(Class<?> game, String name, Object... args) throws Exception {
    for (Method m : game.getDeclaredMethods()) {
      // The first method matching name and argument count; overloads of one count are not told
      // apart.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        return invoke(m, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Calls a method (an instance method takes its object first) through a method handle: after
   * some reflective calls of one method the JDK builds an accessor class that the MIDlet's class
   * loader cannot load.
   */
  static Object invoke(Method m, Object... args) throws Exception {
    m.setAccessible(true);
    try {
      return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
    } catch (Exception | Error e) {
      throw e;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  static Object member(Object object, String name) throws Exception {
    Field f = object.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(object);
  }

  /** The id of the menu element that has the focus, or -1. */
  static int selectedId() throws Exception {
    int index = getInt("activeSprite");
    // -1 when no element has the focus.
    return index < 0 ? -1 : (Integer) member(((Object[]) get("sprites"))[index], "id");
  }

  /** The ids of the menu elements on the screen, in order. */
  static List<Integer> ids() throws Exception {
    List<Integer> ids = new ArrayList<Integer>();
    Object[] sprites = (Object[]) get("sprites");
    for (int i = 0; i < getInt("itemCount"); i++) {
      ids.add((Integer) member(sprites[i], "id"));
    }
    return ids;
  }

  static int screen() throws Exception {
    // The screen at the top of the screen stack.
    return ((int[]) get("screenStack"))[getInt("stackTop")];
  }

  /** Moves the focus down to the element with this id and selects it. */
  static void choose(int id) throws Exception {
    // At most twelve presses; an element not reached by then fails.
    for (int i = 0; i < 12 && selectedId() != id; i++) {
      press(DOWN);
    }
    if (selectedId() != id) {
      throw new AssertionError("no element " + id + " in " + ids());
    }
    press(FIRE);
    Thread.sleep(300);
  }

  /** Starts a game from the main menu and leaves the tutorial pages. */
  static void play() throws Exception {
    choose(1);
    skipTutorial();
  }

  /** Waits for play to run, and turns the tutorial's pages. */
  static void skipTutorial() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return is("inGameplay");
      }
    }, 5000);
    Thread.sleep(500);
    // Each Fire turns one tutorial page.
    while (is("resultShown")) {
      press(FIRE);
      Thread.sleep(300);
    }
  }

  /** Ends the game with this score and enters the name at the name dialog. */
  static void finish(int score, String name) throws Exception {
    set("finalScore", score);
    // finalScore is set before the fall, so the game ends with that score.
    fall();
    if (!is("dialogOpen")) {
      throw new AssertionError("the name dialog is not open");
    }
    type(name);
    press(FIRE);
    Thread.sleep(500);
  }

  /**
   * Drops the ball below the bottom of the screen, and waits for the end of the game: the name
   * dialog, or the result's buttons.
   */
  static void fall() throws Exception {
    set("ballY", -400000);
    set("velocityY", -2000000);
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // actionInProgress is set at the end of the game; then either the name dialog or the
        // result's buttons show.
        return is("actionInProgress") && (is("dialogOpen") || getInt("itemCount") > 0);
      }
    }, 8000);
    Thread.sleep(300);
  }

  static boolean waitFor(Callable<Boolean> condition, int millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      try {
        if (condition.call()) {
          return true;
        }
      } catch (Exception e) {
        // not there yet
      }
      Thread.sleep(50);
    }
    // One last check outside the try, so a failure at the deadline throws.
    return condition.call();
  }

  /** What the screen shows now. */
  static BufferedImage shot() {
    J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    return (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
  }

  /** A static field of a class the game loaded, such as a stand-in's. */
  static Object stub(String className, String name) throws Exception {
    // getField finds public fields only.
    return game(className).getField(name).get(null);
  }
}
