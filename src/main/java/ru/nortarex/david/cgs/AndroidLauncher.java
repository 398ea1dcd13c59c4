/*
 * The Android activity that starts the game. onCreate copies the bundled scenarios folder into the
 * app's external files once per app version (in the background, through ScenarioCopier), builds
 * the platform services the game calls (file chooser, frame rate, ads, orientation, consent), hands
 * them to the game object, starts libGDX with it and fills the Gdx holders in Budget.
 * onActivityResult routes the file chooser's picks (9001 image, 9002 export, 9003 import) back to
 * the AndroidFileChooser that asked for them.
 */
package ru.nortarex.david.cgs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.core.Budget;
import app.editor.ActionRunnable;
import app.editor.ActivityBridge;
import app.editor.AdServiceStub;
import app.editor.AndroidFileChooser;
import app.editor.AndroidFrameRateService;
import app.editor.CctUploader;
import app.editor.DispatchTask;
import app.editor.FileChooserTask;
import app.editor.GameContext;
import app.editor.MainThreadTask;
import app.editor.MultiActionTask;
import app.editor.ScenarioCopier;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public class AndroidLauncher extends com.badlogic.gdx.backends.android.b_2 {

    /** Whether the game wants tilt input; set by the tilt service before it asks for updateSystemUi. */
    public boolean tiltWanted;
    public ConsentManager consentManager;
    public AndroidFileChooser fileChooser;
    public AndroidFrameRateService frameRateService;
    public GameContext game;
    private AndroidApplicationConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        copyScenarios();

        fileChooser = new AndroidFileChooser(this);
        frameRateService = new AndroidFrameRateService(this);
        consentManager = new ConsentManager();

        game = new GameContext();
        game.fileChooser = fileChooser;
        game.adService = new AdServiceStub();
        game.orientationController = new OrientationController();
        game.consentInformation = consentManager.consentInformation;
        game.frameRateService = frameRateService;
        // The tilt service (CctUploader with the launcher as owner) sets tiltWanted and asks for updateSystemUi.
        game.tiltService = new CctUploader(0, this);

        config = new AndroidApplicationConfiguration();
        // The accelerometer is read only while the game wants tilt (updateSystemUi).
        config.useAccelerometer = tiltWanted;
        config.useImmersiveMode = true;
        initialize(game, config);

        Budget.platformConfig = Budget.app = Budget.config = Budget.platform = Budget.application = this;
        Budget.logger = Budget.log = Budget.backend = this;
        Budget.graphics = Budget.frameInfo = graphics;
        Budget.audioHandler = (com.badlogic.gdx.backends.android.DefaultAndroidAudio) audio;
        Budget.inputHandler = Budget.input = (com.badlogic.gdx.backends.android.w_2) input;
        Budget.fileHandler = Budget.files = (com.badlogic.gdx.backends.android.t_2) files;
        Budget.preferences = new ActivityBridge(this);
    }

    /**
     * The bundled scenarios go to scenarios/ under the external files directory, which is the root
     * ScenarioFileResolver searches first. A marker named after the app version records a finished
     * copy, so each version copies once; until then the resolver also lists the internal assets.
     */
    private void copyScenarios() {
        File root = getExternalFilesDir(null);
        if (root == null) return;
        ScenarioFileResolver.scenariosRoot = root.getAbsolutePath();
        int version = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = (int) info.getLongVersionCode();
        } catch (Exception ignored) {
        }
        File marker = new File(root, ".scenarios_" + version);
        if (marker.exists()) return;
        ScenarioFileResolver.allowInternalListing = false;
        new Thread(new ScenarioCopier(version, new File(root, "scenarios"), getAssets(), marker), "ScenarioCopier").start();
    }

    /** Copies the asset folder path, with everything under it, into target. */
    public static void copyAssetDir(AssetManager assets, String path, File target, byte[] buf) throws IOException {
        String[] names = assets.list(path);
        if (names == null) return;
        target.mkdirs();
        for (String name : names) {
            String child = path + "/" + name;
            String[] sub = assets.list(child);
            if (sub != null && sub.length > 0) {
                copyAssetDir(assets, child, new File(target, name), buf);
                continue;
            }
            // Some asset managers (Robolectric's) list a folder with every file under it as a
            // relative path ("1936/terrain.json"), so the file's own folder is made first.
            new File(target, name).getParentFile().mkdirs();
            try (InputStream in = assets.open(child); OutputStream out = new FileOutputStream(new File(target, name))) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Puts the window back into immersive full screen and turns the accelerometer on or off as
     * tiltWanted says (the input reads config.useAccelerometer when it registers its sensors).
     */
    public void updateSystemUi() {
        useImmersiveMode(true);
        if (config != null && config.useAccelerometer != tiltWanted && input != null) {
            config.useAccelerometer = tiltWanted;
            input.onPause();
            input.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        AndroidFileChooser chooser = fileChooser;
        if (chooser == null) return;
        switch (requestCode) {
            case 9001:
                // The picked image is read and converted off the UI thread; a cancel ends the pick.
                if (uri != null) {
                    new Thread(new DispatchTask(chooser, 4, uri), "ImagePick").start();
                } else if (chooser.fileChooserCallback != null) {
                    Budget.platformConfig.postRunnable(new FileChooserTask(chooser, 2));
                }
                break;
            case 9002: {
                PlatformFileChooser.ExportCallback callback = chooser.exportCallback;
                FileHandle source = chooser.exportSource;
                chooser.exportCallback = null;
                chooser.exportSource = null;
                if (uri != null && callback != null) {
                    new Thread(new MultiActionTask(chooser, source, uri, callback, 0), "Export").start();
                }
                break;
            }
            case 9003: {
                PlatformFileChooser.ImportCallback callback = chooser.importCallback;
                chooser.importCallback = null;
                if (callback == null) break;
                if (uri != null) {
                    new Thread(new ActionRunnable(chooser, uri, callback, 1), "Import").start();
                } else {
                    Budget.platformConfig.postRunnable(new MainThreadTask(0, callback));
                }
                break;
            }
            default:
        }
    }

    /** Applies the orientation setting: 0 landscape, 1 portrait, 2 follows the sensor. */
    public final class OrientationController {
        public void setOrientation(int mode) {
            final int orientation = mode == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    : mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(orientation);
                }
            });
        }
    }

    /*
     * Stand-in for the ad consent service (no consent SDK here): the privacy options form is
     * offered (as where the law asks for it), shows nothing and reports back at once.
     */
    public static final class ConsentManager {
        public final ConsentInformation consentInformation = new ConsentInformation();

        public void showPrivacyOptionsForm(Runnable onDismissed) {
            android.util.Log.i("ConsentManager", "Privacy options form requested (stand-in: nothing to show)");
            if (onDismissed != null) {
                onDismissed.run();
            }
        }
    }

    /** Stand-in for the consent state: the privacy options form is always offered. */
    public static final class ConsentInformation {
        public boolean isPrivacyOptionsRequired() {
            return true;
        }
    }
}
