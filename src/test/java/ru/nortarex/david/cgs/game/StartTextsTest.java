package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * The bundled language file as LanguageManager asks for it (English: candidates en, then the root
 * locale): it loads through MessageBundle, and every text that the start screens (language
 * choice, age gate, title menu) look up is there, with the placeholders that their callers fill.
 */
public class StartTextsTest {

    private static MessageBundle english() {
        FileHandle base = new FileHandle(new File("src/main/assets/i18n/Bundle"));
        MessageBundle bundle = MessageBundle.load(base, Arrays.asList(new Locale("en"), Locale.ROOT), 0, null);
        assertNotNull("i18n/Bundle.properties is missing", bundle);
        assertEquals(Locale.ROOT, bundle.locale);
        return bundle;
    }

    @Test
    public void startScreenTextsArePresent() {
        MessageBundle bundle = english();
        String[] keys = {
            "select_language_title", "lang_select_hint", "apply_btn",
            "age_confirm_title", "age_hint", "age_years_label", "age_confirm_btn", "age_back_btn",
            "menu_new_game", "menu_load_game", "menu_tutorial", "menu_editor", "menu_mods", "menu_settings",
            "menu_help", "menu_exit", "menu_statistics", "ach_screen_title", "menu_locked_not_genuine",
            "menu_social_website", "menu_social_follow", "menu_social_cancel", "menu_early_access_note",
        };
        for (String key : keys) {
            String text = bundle.get(key);
            assertFalse(key + " has no text", text.trim().isEmpty());
            assertFalse(key + " shows its key", text.equals(key));
        }
    }

    @Test
    public void startScreenFormatsFillTheirArguments() {
        MessageBundle bundle = english();
        String sweep = bundle.format("menu_map_sweep", "3", "17");
        assertTrue(sweep, sweep.contains("3") && sweep.contains("17") && !sweep.contains("{"));
        String charm = bundle.format("charm_granted", "Heart");
        assertTrue(charm, charm.contains("Heart") && !charm.contains("{"));
    }
}
