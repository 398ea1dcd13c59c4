package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The bundled language file as LanguageManager asks for it (English: candidates en, then the root
 * locale): it loads through MessageBundle, every text that the start screens (language choice, age
 * gate, title menu) look up is there, with the placeholders that their callers fill, and so is
 * every key that the code looks up by name.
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
    public void startScreenFormatsFillTheirArguments() {
        MessageBundle bundle = english();
        String sweep = bundle.format("menu_map_sweep", "3", "17");
        assertTrue(sweep, sweep.contains("3") && sweep.contains("17") && !sweep.contains("{"));
        String charm = bundle.format("charm_granted", "Heart");
        assertTrue(charm, charm.contains("Heart") && !charm.contains("{"));
    }

    /** A call that looks a text up by its key: LanguageManager's, or one of the code's own helpers that hand the key on. */
    private static final String LOOKUP = "(?:LanguageManager\\.(?:translate|format|get|getString|text|tx|fpf|find|translateOrDefault)"
        + "|Texts\\.(?:get|format)|AppText\\.(?:tr|format)|AppTextHelper\\.format|UiUtil\\.(?:format|formatInto)|SaveListScreen\\.translate"
        + "|(?<![\\w.])(?:\\w+\\.)?(?:appendTranslation|appendFormatted|dismissToast|stopFrontCamera|appendLocalized|appendLocalizedOne"
        + "|formatInto|appendTranslated|appendKey|appendKeyWithSuffix|appendKeyed|appendLabel|appendLocalizedPair|appendPair|appendText"
        + "|formatName|localizeCached|cleanLabel|PanelButton|localizedText|createStep|formatTooltip|trimTrailingColons|localize"
        + "|localizeOr|localizedOr|textOrDefault|formatLocalized|MapEditor\\.text))";

    @Test
    public void everyKeyTheCodeLooksUpHasAText() throws IOException {
        MessageBundle bundle = english();
        // a key given as a whole literal (not a prefix that an id completes)
        Pattern call = Pattern.compile(LOOKUP + "\\(\\s*\"([a-z]\\w*[a-z0-9])\"(?!\\s*\\+)");
        // the map editor's and the save list's own text(key, fallback) and translate(key, fallback)
        Pattern local = Pattern.compile("(?<![\\w.])(?:text|translate)\\(\\s*\"([a-z]\\w*)\"\\s*,\\s*\"");
        // an array of keys, such as a menu's labels or a panel's tabs
        Pattern array = Pattern.compile("\\{\\s*(\"[a-z]{2,}(?:_[a-z0-9]+)+\"(?:\\s*,\\s*\"[a-z]{2,}(?:_[a-z0-9]+)+\")+)\\s*,?\\s*\\}");
        TreeSet<String> missing = new TreeSet<>();
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            walk.filter(f -> f.toString().endsWith(".java")).forEach(sources::add);
        }
        for (Path file : sources) {
            String code = new String(Files.readAllBytes(file), "UTF-8");
            List<String> keys = new ArrayList<>();
            for (Pattern p : new Pattern[] {call, local, array}) {
                Matcher m = p.matcher(code);
                while (m.find()) {
                    if (p == local && !file.endsWith("MapEditor.java") && !file.endsWith("SaveListScreen.java")) continue;
                    for (String key : m.group(1).split("\"\\s*,\\s*\"")) keys.add(key.replace("\"", ""));
                }
            }
            for (String key : keys) {
                try {
                    bundle.get(key);
                } catch (MissingResourceException e) {
                    missing.add(key + " (" + file.getFileName() + ")");
                }
            }
        }
        assertTrue("keys with no text: " + missing, missing.isEmpty());
    }
}
