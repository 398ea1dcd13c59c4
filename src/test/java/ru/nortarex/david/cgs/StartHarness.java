/*
 * The start command's harness: Robolectric builds AndroidLauncher as Android would, the renderer
 * stand-in (ShadowAndroidGraphics) takes the GPU's place, and the game loop runs frame by frame.
 * The touch screen's stand-in reads a script (the file named by -Dscript), one command a line:
 *   tap X Y | drag X1 Y1 X2 Y2 | key NAME (a libGDX key name, e.g. ESCAPE) | type TEXT | wait N
 * Taps go through the game view, keys through the activity, as Android delivers them. Each screen
 * the game shows is printed by its class name; the run ends when the script ends or the app exits.
 * Tests that need the running program start it with launch() and drive it with run().
 */
package ru.nortarex.david.cgs;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartHarness {

  public static final int WIDTH = 1280;
  public static final int HEIGHT = 720;

  private final AndroidLauncher launcher;
  private final PrintStream out;
  private Screen shown;

  public StartHarness() {
    this(null, System.out);
  }

  private StartHarness(AndroidLauncher launcher, PrintStream out) {
    this.launcher = launcher;
    this.out = out;
  }

  /** Starts the program: the activity, its surface and the first frame. */
  public static StartHarness launch(PrintStream out) {
    // a started process has no tutorial yet; its singleton would outlive one test's program
    ru.nortarex.david.cgs.game.TutorialManager.instance = null;
    AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    AndroidGraphics graphics = (AndroidGraphics) launcher.getGraphics();
    GL10 gl = (GL10) ShadowAndroidGraphics.NO_OP_GL;
    graphics.onSurfaceCreated(gl, null);
    graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
    StartHarness harness = new StartHarness(launcher, out);
    harness.frames(1);
    return harness;
  }

  public AndroidLauncher launcher() {
    return launcher;
  }

  /** The screen the game shows now. */
  public Screen screen() {
    return ((Game) launcher.getApplicationListener()).getScreen();
  }

  public boolean exited() {
    return launcher.isFinishing();
  }

  /** Runs n frames of the game loop at about 60 a second, the main looper's work in between. */
  public void frames(int n) {
    for (int i = 0; i < n && !exited(); i++) {
      try {
        Thread.sleep(16);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The backend reads Robolectric's clock, the game the real one: both move a frame on.
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
      ((AndroidGraphics) launcher.getGraphics()).onDrawFrame((GL10) ShadowAndroidGraphics.NO_OP_GL);
      Screen now = screen();
      if (now != shown && now != null) {
        out.println("screen: " + now.getClass().getName());
      }
      shown = now;
    }
  }

  /** Runs one script command; false when the line is not a command. */
  public boolean run(String line) {
    String[] w = line.trim().split("\\s+", 2);
    String[] a = w.length > 1 ? w[1].trim().split("\\s+") : new String[0];
    switch (w[0]) {
      case "tap":
        touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
        frames(1);
        touch(MotionEvent.ACTION_UP, f(a[0]), f(a[1]));
        frames(2);
        return true;
      case "drag":
        touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
        frames(a.length > 4 ? Integer.parseInt(a[4]) : 1); // held N frames before it moves
        for (int i = 1; i <= 8; i++) {
          touch(MotionEvent.ACTION_MOVE, f(a[0]) + (f(a[2]) - f(a[0])) * i / 8, f(a[1]) + (f(a[3]) - f(a[1])) * i / 8);
          frames(1);
        }
        touch(MotionEvent.ACTION_UP, f(a[2]), f(a[3]));
        frames(2);
        return true;
      case "key":
        int code = keyCode(w[1].trim());
        key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        key(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(2);
        return true;
      case "type":
        key(new KeyEvent(SystemClock.uptimeMillis(), w.length > 1 ? w[1] : "", 0, 0));
        frames(2);
        return true;
      case "wait":
        frames(a.length > 0 ? Integer.parseInt(a[0]) : 1);
        return true;
      default:
        return false;
    }
  }

  private View view() {
    return ((AndroidGraphics) launcher.getGraphics()).getView();
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view().dispatchTouchEvent(event);
    event.recycle();
  }

  /** A key as Android delivers it: through the activity, which finishes itself on an uncaught BACK. */
  private void key(KeyEvent event) {
    launcher.dispatchKeyEvent(event);
  }

  /** A libGDX key constant's name (ESCAPE, ENTER, BACK, A ...); libGDX and Android share the codes. */
  private static int keyCode(String name) {
    try {
      return Input.Keys.class.getField(name.toUpperCase()).getInt(null);
    } catch (ReflectiveOperationException e) {
      return Input.Keys.valueOf(name);
    }
  }

  private static float f(String s) {
    return Float.parseFloat(s);
  }

  /** The start command: mvn -B -q test -Dtest=StartHarness -Dscript=FILE */
  @Test
  public void start() throws Exception {
    StartHarness harness = launch(System.out);
    String script = System.getProperty("script");
    List<String> lines = script == null ? List.of("wait 300") : Files.readAllLines(Paths.get(script));
    for (String line : lines) {
      if (harness.exited()) break;
      if (line.isBlank() || line.startsWith("#")) continue;
      if (!harness.run(line)) System.out.println("not a command: " + line);
    }
    System.out.println(harness.exited() ? "exited" : "script ended");
  }
}
