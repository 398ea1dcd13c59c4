/*
 * Drives the app from its title menu through a Robolectric harness and checks what reaches the
 * Android platform. It covers an image picked with the system chooser and stored as a menu
 * background, and the orientation and refresh rate set on the launcher activity. It also covers
 * the accelerometer turning on and off as screens change, and the watchdog and crash files written
 * beside the app's other files. Each test opens its own harness into the shared field before any
 * helper runs. The helpers build a PNG in memory, open the background editor and poll frames until
 * a condition holds.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import app.core.AppSupport;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.settings.LabelWidget;

/**
 * Platform jobs (73 to 75): the file chooser picking an image (here a new menu background), the
 * frame rate, orientation and tilt the settings and screens ask of the platform, and the watchdogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlatformJobsTest {

    /**
     * Set by each test before the helpers below use it; every test replaces it with a fresh start
     * or a second start.
     */
    private StartHarness harness;

    /**
     * Fills a width by height ARGB image with one opaque colour and encodes it as PNG bytes
     * through ImageIO; png(40, 30) gives the 40-pixel width that the stored background is later
     * decoded and checked against.
     */
    private static byte[] png(int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, 0xff3366cc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Navigates with a ScreenFactory built with 1 and runs two frames so the switch has happened
     * before the current screen is cast; any other screen showing ends in a ClassCastException.
     */
    private BackgroundEditorScreen backgroundEditor() {
        GameContext game = TitleMenu.game(harness);
        game.navigate(new ScreenFactory(game, 1));
        harness.frames(2);
        return (BackgroundEditorScreen) harness.screen();
    }

    /**
     * Polls at most 200 rounds of a 10 ms sleep plus one frame, so roughly two seconds; on timeout
     * it returns quietly and the caller's next assertions report the failure.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Running a frame in each round lets work handed back to the render loop finish while the
        // test waits.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            harness.frames(1);
        }
    }

    /**
     * Job 73: the add button opens the system picker (request 9001); the picked image comes back
     * through the launcher, is converted and stored as a custom background. A cancelled pick stores
     * nothing; deleting asks first, and only a confirm removes the file.
     */
    @Test
    public void aPickedImageBecomesABackgroundAndItsDeleteIsConfirmed() throws Exception {
        harness = TitleMenu.open();
        BackgroundEditorScreen editor = backgroundEditor();
        // Count before any pick: a new background is appended after the built-ins, so its index
        // equals this count.
        int builtIns = editor.items.size();
        ShadowActivity activity = Shadows.shadowOf(harness.launcher());

        // The first pick is answered with RESULT_CANCELED and no data, which must leave no pending
        // chooser callback and no new item.
        TitleMenu.tap(harness, editor.addButtonX, editor.addButtonY, editor.addButtonWidth, editor.addButtonHeight);
        ShadowActivity.IntentForResult cancelled = activity.getNextStartedActivityForResult();
        assertEquals(9001, cancelled.requestCode);
        activity.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        harness.frames(2);
        assertNull(((AndroidFileChooser) TitleMenu.game(harness).fileChooser).fileChooserCallback);
        assertEquals(builtIns, editor.items.size());

        TitleMenu.tap(harness, editor.addButtonX, editor.addButtonY, editor.addButtonWidth, editor.addButtonHeight);
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(9001, pick.requestCode);
        Intent chooser = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        byte[] image = png(40, 30);
        Uri uri = Uri.parse("content://test.images/photo");
        // The supplier builds a new stream on each open, so the content resolver can read the PNG
        // bytes for the URI however many times it is opened.
        Shadows.shadowOf(harness.launcher().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Conversion and storing finish later than the result delivery, so the test polls until
        // the list grows.
        waitFor(() -> editor.items.size() > builtIns);

        assertEquals(builtIns + 1, editor.items.size());
        FileHandle stored = ((BackgroundEditorScreen.BackgroundItem) editor.items.get(builtIns)).file;
        assertTrue(stored.exists());
        assertTrue(stored.name().endsWith(".png"));
        // The new background becomes the selected one, at index builtIns.
        assertEquals(builtIns, editor.selectedIndex);
        // Decoding the stored file shows the picture kept its 40-pixel width through conversion.
        com.badlogic.gdx.graphics.Pixmap pixels = new com.badlogic.gdx.graphics.Pixmap(stored);
        assertEquals(40, pixels.getWidth());
        pixels.dispose();

        // Delete asks first: cancelling (the back key) keeps the file and gives the input back,
        // a tap on the dialog's OK removes it.
        com.badlogic.gdx.InputProcessor editorInput = Gdx.input.getInputProcessor();
        // Delete opens the confirm dialog, which takes over the input processor until it closes.
        TitleMenu.tap(harness, editor.deleteButtonX, editor.deleteButtonY, editor.deleteButtonWidth, editor.deleteButtonHeight);
        app.editor2.ConfirmDialog dialog = editor.confirmDialog;
        assertTrue(dialog.active);
        assertTrue(Gdx.input.getInputProcessor() == dialog);
        // The back key cancels the dialog: it goes inactive, the editor's own processor is
        // restored, and the file stays.
        harness.run("key ESCAPE");
        assertFalse(dialog.active);
        assertTrue(Gdx.input.getInputProcessor() == editorInput);
        assertTrue(stored.exists());
        TitleMenu.tap(harness, editor.deleteButtonX, editor.deleteButtonY, editor.deleteButtonWidth, editor.deleteButtonHeight);
        harness.frames(10);
        // Only OK removes the file, and the item list drops back to the built-ins.
        TitleMenu.tap(harness, dialog.okX, dialog.okY, dialog.okWidth, dialog.okHeight);
        assertFalse(stored.exists());
        assertEquals(builtIns, editor.items.size());
    }

    /**
     * Finds the settings row whose label text equals the localized text of key and returns the
     * index three past it, the stepper arrow the test taps; a label at index 5 gives item 8. A
     * missing row fails with an AssertionError naming the key.
     */
    private int stepperArrow(GameScreen settings, String key) {
        ArrayList<BaseActor> items = settings.scroller.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof LabelWidget && LanguageManager.get(key).equals(((LabelWidget) items.get(i)).text3)) {
                return i + 3;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Job 74: orientation and frame rate chosen in the settings reach the activity on apply and at
     * the next start; the accelerometer is on while the title menu (which tilts with it) shows, and
     * the window keeps immersive full screen.
     */
    @Test
    public void orientationFrameRateAndTiltReachThePlatform() {
        // The device has an accelerometer.
        android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // Registering an accelerometer before the start makes the peripheral report available
        // while the title menu shows.
        Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        harness = TitleMenu.open();
        Activity launcher = harness.launcher();
        assertTrue(Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer));

        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        BaseActor settingsButton = menu.buttons.get(menu.buttonLabels.indexOf("settings"));
        TitleMenu.tap(harness, settingsButton.x, settingsButton.y, settingsButton.width, settingsButton.height);
        GameScreen settings = (GameScreen) harness.screen();
        // Leaving the title menu for the settings turns the accelerometer off.
        assertFalse(Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer));

        // Tab 1 is the display tab holding the orientation and frame rate rows.
        BaseActor displayTab = settings.layout.tabButtons[1];
        TitleMenu.tap(harness, displayTab.x, displayTab.y, displayTab.width, displayTab.height);
        BaseActor orientation = settings.scroller.items.get(stepperArrow(settings, "settings_orientation"));
        TitleMenu.tap(harness, orientation.x, orientation.y, orientation.width, orientation.height);
        BaseActor fps = settings.scroller.items.get(stepperArrow(settings, "settings_target_fps"));
        TitleMenu.tap(harness, fps.x, fps.y, fps.width, fps.height);
        // The frame rate is read after its tap, so the check needs no knowledge of the stepper's
        // values.
        int targetFps = GameSettings.getInstance().targetFps;
        // One tap on the orientation arrow moves the mode to 1, which apply turns into
        // SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        assertEquals(1, GameSettings.getInstance().orientationMode);
        BaseActor apply = settings.layout.applyButton;
        TitleMenu.tap(harness, apply.x, apply.y, apply.width, apply.height);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launcher.getRequestedOrientation());
        // The refresh rate is a float, compared to the target within 0.01.
        assertEquals(targetFps, launcher.getWindow().getAttributes().preferredRefreshRate, 0.01F);

        // Back to the title menu turns the accelerometer on again.
        harness.run("key BACK");
        assertTrue(harness.screen() instanceof MainMenuScreen);
        assertTrue(Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer));
        // The window stays in immersive full screen.
        assertTrue((launcher.getWindow().getDecorView().getSystemUiVisibility()
                & android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // The next start applies the stored choice before anything is shown.
        harness = TitleMenu.secondStart();
        // On a second start the stored choice is on the activity before any screen is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, harness.launcher().getRequestedOrientation());
        assertEquals(targetFps, harness.launcher().getWindow().getAttributes().preferredRefreshRate, 0.01F);
    }

    /**
     * Job 75: the render watchdog and the heap watch run from the start, each frame marks the main
     * loop alive, and a dump keeps the four newest earlier dumps of its kind beside it.
     */
    @Test
    public void watchdogsRunAndDumpsKeepTheNewest() throws Exception {
        harness = TitleMenu.open();
        // Both watchdog threads are already running right after the start.
        assertTrue(ThreadDumper.renderWatchdogThread.isAlive());
        assertTrue(ThreadDumper.heapWatchThread.isAlive());
        long before = ThreadDumper.lastActivityTime;
        // The 5 ms sleep makes the timestamp taken by the next frame later than the one read
        // before it.
        Thread.sleep(5);
        harness.frames(1);
        assertFalse(ThreadDumper.watchdogRunning);
        assertTrue(ThreadDumper.lastActivityTime > before);

        // Six earlier stall dumps, days 1 to 6, whose names sort in date order.
        for (int day = 1; day <= 6; day++) {
            AppSupport.fileHandler.d("watchdog_stall_2020-01-0" + day + "_00-00-00.txt").writeString("old", false);
        }
        // After the new dump, five files remain: it and the four newest earlier ones, days 3 to 6,
        // so days 1 and 2 are gone.
        ThreadDumper.dumpToFile("watchdog_stall_", "stacks", "[RenderWatchdog] test");
        // The dump directory is found as the parent of a dummy file "x" resolved by the app's file
        // handler.
        File dir = AppSupport.fileHandler.d("x").file().getAbsoluteFile().getParentFile();
        ArrayList<String> left = new ArrayList<>();
        for (String name : dir.list()) {
            if (name.startsWith("watchdog_stall_")) left.add(name);
        }
        java.util.Collections.sort(left);
        assertEquals(5, left.size());
        assertEquals("watchdog_stall_2020-01-03_00-00-00.txt", left.get(0));
        assertFalse(left.contains("watchdog_stall_2020-01-02_00-00-00.txt"));
    }

    /** Job 75: a failure on another thread is written to a crash report beside the dumps and shown on the crash screen. */
    @Test
    public void aFailureOnAnotherThreadIsWrittenAndShown() throws Exception {
        harness = TitleMenu.open();
        // The worker's exception is uncaught; join waits until the thread has ended and its
        // handler has run, and two frames then let the crash screen come up.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        }, "Worker");
        worker.start();
        worker.join();
        harness.frames(2);
        CrashScreen crash = (CrashScreen) harness.screen();
        // The trace names the failing thread, its message and the screen shown when it failed.
        assertTrue(crash.fullTrace.contains("Thread: Worker"));
        assertTrue(crash.fullTrace.contains("Message: worker failed"));
        assertTrue(crash.fullTrace.contains("Context: screen=MainMenuScreen"));
        File dir = AppSupport.fileHandler.d("x").file().getAbsoluteFile().getParentFile();
        boolean written = false;
        // Every file starting with crash_ is read, and the flag is set if any one of them holds
        // the message.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("crash_")) written |= new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("worker failed");
        }
        assertTrue(written);
    }
}
