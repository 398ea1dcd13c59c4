/*
 * One language's texts (the i18n/Bundle*.properties files), read through libGDX's I18NBundle.
 * load tries the candidate locales from index on and gives the first that has a file, chained to
 * the parent bundle for missing keys.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public final class MessageBundle {
    public final Locale locale;
    private final I18NBundle bundle;
    private final MessageBundle parent;

    private MessageBundle(Locale locale, I18NBundle bundle, MessageBundle parent) {
        this.locale = locale;
        this.bundle = bundle;
        this.parent = parent;
    }

    public static MessageBundle load(FileHandle base, List<Locale> candidates, int index, MessageBundle parent) {
        for (int i = Math.max(0, index); i < candidates.size(); i++) {
            Locale locale = candidates.get(i);
            String suffix = locale.equals(Locale.ROOT) ? "" : "_" + locale.toString();
            FileHandle file = base.sibling(base.name() + suffix + ".properties");
            if (!file.exists()) continue;
            try {
                return new MessageBundle(locale, I18NBundle.createBundle(base, locale, "UTF-8"), parent);
            } catch (MissingResourceException e) {
                // no file for this locale after all: try the next candidate
            }
        }
        return parent;
    }

    /** The text of key; a key this language lacks comes from the parent bundle. */
    public String get(String key) {
        try {
            return bundle.get(key);
        } catch (MissingResourceException e) {
            if (parent != null) return parent.get(key);
            throw e;
        }
    }

    public String format(String key, Object... args) {
        try {
            return bundle.format(key, args);
        } catch (MissingResourceException e) {
            if (parent != null) return parent.format(key, args);
            throw e;
        }
    }
}
