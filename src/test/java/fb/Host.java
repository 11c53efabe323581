package fb;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the game in MicroEmulator's headless launcher and reaches its objects by
 * reflection (they belong to the emulator's MIDlet class loader), driving it through its canvas.
 */
final class Host
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int MENU = 1, PLAYING = 2, GAME_OVER = 3, LEVEL_CLEAR = 4, SCOREBOARD = 5, FADE_OUT = 6,
      FADE_IN = 7, PAUSED = 8;
  static final int FLIGHT = 3, HOMING = 4, TRAIL = 6;

  final Object midlet, scene, canvas;

  private Host(Object midlet)
  {
    this.midlet = midlet;
    this.scene = get(midlet, "scene");
    this.canvas = get(midlet, "canvas");
  }

  /** Starts the MIDlet with an empty in-memory record store and the built classes. */
  static Host start(String midletClass) throws Exception
  {
    return start(midletClass, "memory", "");
  }

  static Host start(String midletClass, String rms, String extraClasspath) throws Exception
  {
    Object before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--rms", rms, "--appclasspath",
        new File("target/classes").getAbsolutePath() + extraClasspath, midletClass});
    waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
        && MIDletBridge.getCurrentMIDlet() != null && get(MIDletBridge.getCurrentMIDlet(), "scene") != null);
    Host host = new Host(MIDletBridge.getCurrentMIDlet());
    // The network object is the last thing onStart sets, after the first overlay.
    host.waitLocked("the scene to start", () -> get(host.scene, "network") != null);
    return host;
  }

  /** Ends the scene loop, as the host does when it destroys the MIDlet. */
  void stop()
  {
    call(midlet, "destroyApp", true);
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      if (Boolean.TRUE.equals(condition.call()))
        return;
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
  }

  /** Waits, looking only between frames, so what one frame sets is seen whole once the condition holds. */
  void waitLocked(String what, Callable<Boolean> condition) throws Exception
  {
    waitFor(what, () -> {
      synchronized (scene)
      {
        return condition.call();
      }
    });
  }

  void key(int... codes) throws Exception
  {
    for (int code : codes)
    {
      call(canvas, "keyPressed", code);
      call(canvas, "keyReleased", code);
      Thread.sleep(80);
    }
  }

  /** Runs the action with the scene loop held, so it sees no frame in between. */
  void locked(Runnable action)
  {
    synchronized (scene)
    {
      action.run();
    }
  }

  Vector<?> overlays()
  {
    return (Vector<?>) get(scene, "overlays");
  }

  Object top()
  {
    Vector<?> list = overlays();
    return list.isEmpty() ? null : list.lastElement();
  }

  String topName()
  {
    Object top = top();
    return top == null ? "none" : top.getClass().getSimpleName();
  }

  int state()
  {
    return getInt(scene, "state");
  }

  byte[] text(int id)
  {
    return (byte[]) call(get(scene, "text"), "getEncoded", id);
  }

  /** Starts play from the main menu with fire on its first row, New game. */
  void newGame() throws Exception
  {
    key(FIRE);
    waitLocked("play", () -> state() == PLAYING && overlays().isEmpty());
  }

  /** Waits until the top message box has revealed its text, then closes it with fire. */
  void closeBox() throws Exception
  {
    Object box = top();
    waitLocked("the box to reveal its text", () -> getInt(box, "revealed") == getInt(box, "bodyLength")
        && getInt(box, "boxX") == getInt(box, "openX"));
    key(FIRE);
    waitLocked("the box to close", () -> !overlays().contains(box));
  }

  /** Paints the canvas into an image, as the display would, and reads one pixel of it. */
  int paintedPixel(int x, int y)
  {
    Image image = Image.createImage(getInt(scene, "screenWidth"), getInt(scene, "screenHeight"));
    call(canvas, "paint", image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** A field by a dotted path, such as "player.angle". */
  static Object get(Object target, String path)
  {
    Object value = target;
    for (String name : path.split("\\."))
    {
      try
      {
        value = field(value.getClass(), name).get(value);
      }
      catch (ReflectiveOperationException e)
      {
        throw new AssertionError(e);
      }
    }
    return value;
  }

  static int getInt(Object target, String path)
  {
    return ((Number) get(target, path)).intValue();
  }

  static void set(Object target, String path, Object value)
  {
    int dot = path.lastIndexOf('.');
    Object owner = dot < 0 ? target : get(target, path.substring(0, dot));
    try
    {
      Field f = field(owner.getClass(), path.substring(dot + 1));
      if (f.getType() == short.class)
        value = ((Number) value).shortValue();
      f.set(owner, value);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static Object call(Object target, String name, Object... args)
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length)
        {
          try
          {
            m.setAccessible(true);
            return m.invoke(target, args);
          }
          catch (ReflectiveOperationException e)
          {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
          }
        }
    throw new AssertionError("no method " + name);
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException
  {
    for (; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name))
        {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }
}
