/*
 * Draws faction emblems into square boxes and works out faction colours that stay readable on the
 * current theme. drawDefaultEmblem only looks up the war manager's label and passes it to
 * drawEmblem. drawEmblem draws the faction's colour emblem as a centred crop, or else falls back
 * to an icon chosen by emblemTextureFor, scaled to fit and centred. readableFormColor keeps one
 * mutable Color per faction in the static COLOR_CACHE and returns that same instance, so every
 * caller shares it and none may change it.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.editor.WarManager;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.util.MathUtil;

import java.util.HashMap;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;

/**
 * Faction emblem drawing and faction colours adjusted to stay readable on the
 * current theme.
 */
public final class FactionColors {

    /**
     * Draws a faction's emblem into a square box at the given position and size,
     * using the label of the current game's war manager, if there is one.
     *
     * @param govEmblems tint for the icon; the default text colour when null
     */
    public static void drawDefaultEmblem(SpriteBatch batch, GovernmentForm gov, float x, float y, float size,
                                         Color govEmblems) {
        GameState state = GameState.instance;
        // Each step is null-checked, so with no game state or no war manager the label passed on
        // is null.
        WarManager warManager = state != null ? state.warManager : null;
        String traitGov = warManager != null ? warManager.label : null;
        drawEmblem(batch, gov, x, y, size, govEmblems, traitGov);
    }

    /** drawDefaultEmblem(), but with the label passed in. {@code govEmblems} tints the icon;
     *  the default text colour is used when it is null. */
    public static void drawEmblem(SpriteBatch batch, GovernmentForm gov, float x, float y, float size,
                                  Color govEmblems, String label) {
        // A null batch or a zero or negative size draws nothing and returns before any texture is
        // loaded.
        if (batch == null || size <= 0f) return;

        // Prefer the faction's own colour emblem. It is a coloured picture, not a
        // silhouette to recolour, so it is drawn white, from a centred square crop
        // of its full height.
        if (gov != null && gov.hasColourEmblem()) {
            int colorId = gov.getEmblemTextureId();
            LazyTexture colorLazy = colorId >= 0 ? ImageManager.getImage(colorId) : null;
            // ensureLoaded runs before texture is read; if the texture is still null, drawing
            // falls through to the icon path below.
            if (colorId >= 0) colorLazy.ensureLoaded();
            Texture colour = colorId >= 0 ? colorLazy.texture : null;
            if (colour != null) {
                // The crop side is the shorter edge, centred horizontally: a 300x200 emblem gives
                // src 200 and srcX 50.
                int src = Math.min(colour.getWidth(), colour.getHeight());
                int srcX = Math.max(0, (colour.getWidth() - src) / 2);
                batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                batch.draw(colour, x, y, size, size,
                        srcX, 0, src, colour.getHeight(), false, true);
                return;
            }
        }

        // When a colour emblem exists but its texture did not load, emblemTextureFor still returns
        // that emblem's id, so it is drawn here through getResolved with the tint.
        int iconId = emblemTextureFor(label, gov);
        LazyTexture iconLazy = ImageManager.getResolved(iconId);
        iconLazy.ensureLoaded();
        // Natural sizes are held at 1 or more, so the divisions below never divide by zero.
        float natW = Math.max(1, iconLazy.width);
        iconLazy.ensureLoaded();
        float natH = Math.max(1, iconLazy.height);
        // The smaller ratio fits the whole icon inside the box while keeping its aspect: a 48x24
        // icon in a 32 box gives s = 2/3, set by the width.
        float s = Math.min(size / natW, size / natH);
        int w = MathUtil.scaledSize(natW, s, 1);
        int h = MathUtil.scaledSize(natH, s, 1);
        // The leftover space is split evenly; if w and h come out as 32 and 16, cx is x rounded
        // and cy is y + 8 rounded.
        int cx = Math.round(x + (size - w) / 2f);
        int cy = Math.round(y + (size - h) / 2f);

        Color c = govEmblems != null ? govEmblems : UiDraw.textColor;
        batch.setColor(UiDraw.iconTint(c, iconId));
        iconLazy.drawAtSize(batch, cx, cy, w, h);
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }

    /**
     * Which image to draw for a faction: its colour emblem when it has one,
     * otherwise the icon for the given label, except for a player-made faction,
     * which uses its regime icon. Without a faction, the default icon.
     */
    public static int emblemTextureFor(String traitGov, GovernmentForm gov) {
        if (gov == null) return ImageAssets.accountBalanceIcon;
        // A faction's colour emblem comes first, then the label's icon, except that player-made
        // factions skip the label. A negative id from either path falls back to the regime icon,
        // and regimeLabelId also handles a null regime.
        int iconId = gov.hasColourEmblem() ? gov.getEmblemTextureId()
                : gov.playerMade ? -1 : gov.getIconTextureId(traitGov);
        return iconId >= 0 ? iconId : GovernmentText.regimeLabelId(gov.regime);
    }

    /** Pooled per-faction colour, so a colour can be asked for every frame
     *  without allocating. */
    public static final HashMap<GovernmentForm, ColorEntry> COLOR_CACHE =
            new HashMap<>();

    /**
     * The faction's form colour made readable on the current theme: on the dark
     * theme a colour with a luminance under 0.38 is blended toward white, on the
     * light theme one over 0.78 is blended toward black. The result is cached
     * and recomputed only when the faction's colour, its regime key or the theme
     * changes.
     */
    public static Color readableFormColor(GovernmentForm gov) {
        if (gov == null) return UiDraw.textColor;
        boolean dark = UiDraw.isDarkTheme();
        // A faction with its own colorHex keys on 0; otherwise the key is regime ordinal times
        // 4096 plus the faction's ordinal, so regime 2 and faction 5 give 8197, and a regime
        // change invalidates the entry.
        int variantKey = gov.colorHex != null ? 0
                : (gov.regime == null ? 0 : gov.regime.ordinal()) * 4096 + gov.ordinal();
        ColorEntry e = COLOR_CACHE.get(gov);
        // A new entry is always computed; an existing one is reused only when theme, key and
        // colorHex all match, with two nulls counting as equal.
        if (e == null) {
            e = new ColorEntry();
            COLOR_CACHE.put(gov, e);
        } else if (e.darkMode == dark && e.regimeKey == variantKey
                && (gov.colorHex == null ? e.colorHex == null : gov.colorHex.equals(e.colorHex))) {
            return e.color;
        }
        Color g = gov.getFormColor();
        Color out = e.color.set(g);
        out.a = 1f;
        float lum = 0.299f * out.r + 0.587f * out.g + 0.114f * out.b;
        // The blend grows with the distance past the threshold: on the dark theme lum 0.2 blends
        // 0.30 toward white and lum 0 blends 0.50; on the light theme lum 0.9 blends 0.30 toward
        // black and lum 1 blends 0.40.
        if (dark && lum < 0.38f) {
            out.lerp(1f, 1f, 1f, 1f, 0.38f - lum + 0.12f);
        } else if (!dark && lum > 0.78f) {
            out.lerp(0f, 0f, 0f, 1f, lum - 0.78f + 0.18f);
        }
        out.a = 1f;
        e.colorHex = gov.colorHex;
        e.regimeKey = variantKey;
        e.darkMode = dark;
        return out;
    }

    /**
     * One cached result per faction: color is reused in place, and the other fields record the
     * inputs it was computed from. regimeKey starts at Integer.MIN_VALUE, which no computed key
     * equals.
     */
    public static final class ColorEntry {
        public final Color color = new Color();
        public String colorHex;
        public int regimeKey = Integer.MIN_VALUE;
        public boolean darkMode;
    }
}
