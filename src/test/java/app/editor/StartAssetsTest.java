package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.draw.MenuWorldMap;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.PatchNotes;

/**
 * The assets the start screens load (issue 12): through a first run (splash, language choice, age
 * gate, title menu) every image, font, shader and data file is found and loads through the
 * program's own loaders, which log an error for each one they miss.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class StartAssetsTest {

    @Test
    public void theStartScreensFindAndLoadTheirAssets() {
        ShadowLog.clear();
        StartHarness harness = TitleMenu.firstRun();
        LazyTexture logo = ImageManager.getImage(ImageAssets.fullLogoStudio);
        logo.ensureLoaded();
        assertTrue("splash logo is the missing-image square", logo.width != 32 || logo.height != 32);
        harness.frames(200);

        LanguageSelectScreen languages = (LanguageSelectScreen) harness.screen();
        assertNotNull(languages.chineseFontFile);
        assertNotNull(languages.japaneseFontFile);
        assertNotNull(languages.koreanFontFile);
        assertNotNull(languages.arabicFontFile);
        TitleMenu.tap(harness, languages.applyButton.x, languages.applyButton.y, languages.applyButton.width, languages.applyButton.height);
        harness.frames(2);

        AgeScreen age = (AgeScreen) harness.screen();
        for (int i = 0; i < 16; i++) TitleMenu.tap(harness, age.rightButton.x, age.rightButton.y, age.rightButton.width, age.rightButton.height);
        harness.frames(30);
        assertTrue("no silhouette for age 16", age.silhouetteId >= 0);
        TitleMenu.tap(harness, age.confirmButton.x, age.confirmButton.y, age.confirmButton.width, age.confirmButton.height);
        harness.frames(30);
        assertTrue(harness.screen() instanceof MainMenuScreen);
        ArrayList<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN) errors.add(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        assertEquals("errors while starting: " + errors, 0, errors.size());
        assertFalse(PatchNotes.loadPatchNotes().isEmpty());
        assertFalse(MenuWorldMap.regions.isEmpty());
    }
}
