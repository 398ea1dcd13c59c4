/*
 * Shows a full-screen grid of twelve language cells, each with a flag and a native name, plus an
 * apply button, and lets the player pick the game's language. The constructor finds where certain
 * codes sit in GameSettings.LANGUAGE_CODES and falls back to the device locale when no language
 * was chosen yet. It then builds small FreeType fonts for each non-Latin script and lays out the
 * grid. layoutGrid turns the screen size into a column count, a scale and pixel positions held in
 * fields, which k reads to draw. layoutDialog does the same for the Simplified/Traditional Chinese
 * overlay and must run after layoutGrid, whose sizes it reuses. Choosing a language writes it to
 * GameSettings and reloads LanguageManager, so the title, hint and apply label switch at once.
 */
package app.editor;

import app.core.AppSupport;
import android.content.res.AssetManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Locale;

import app.core.Align;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.game.HapticManager;
import app.game.SoundManager;
import app.ui.Panel;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import com.badlogic.gdx.Files;

/**
 * Layout results live in public fields so the draw methods and the input callbacks created here
 * can read them; every size is recomputed whenever the screen size changes.
 */
public final class LanguageSelectScreen extends com.badlogic.gdx.ScreenAdapter {
    public final GameContext app;
    public final com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
    public Matrix4 projection;

    /**
     * Index into GameSettings.LANGUAGE_CODES of the current choice; the constructor sets it from
     * settings, so -1 lasts only until then.
     */
    public int selectedLanguage = -1;

    /**
     * Stays between 0.45 and 1 once layoutGrid has run; scale() multiplies every layout size by
     * it.
     */
    public float uiScale = 1.0f;
    /**
     * One of 6, 4, 3 or 2 after layoutGrid; the 12 cells are placed row by row with this many per
     * row.
     */
    public int columns = 6;
    public int gridLeft;
    public int gridTop;
    public int gridWidth;
    public int gridHeight;
    public int padding;
    public int gridTitleY;
    public int gridHintY;
    public int dividerY;
    public int cellWidth;
    public int cellHeight;
    public int cellIconWidth;
    public int cellIconHeight;
    public int cellPadding;
    public int cellLabelHeight;
    public int labelGap;
    /**
     * Top-left corner of each of the 12 cells, filled by layoutGrid and read by drawGridCell; the
     * press offset is added only when drawing.
     */
    public final int[] cellXs = new int[12];
    public final int[] cellYs = new int[12];
    public TextButton[] languageButtons;
    public TextButton applyButton;
    public Panel stage;
    public final GameSettings settings;
    /**
     * Cell with keyboard focus, or -1 for none; the first moveSelection call only places focus and
     * does not move it.
     */
    public int focusedIndex = -1;

    // Defaults; the constructor looks the real positions up in LANGUAGE_CODES
    public int chineseIndex = 2; // "ZH" (Simplified Chinese)
    /**
     * Stays -1 if no ZH_TW code is found, which turns off the Chinese cell's variant label and
     * triangle.
     */
    public int traditionalChineseIndex = -1; // "ZH_TW"
    public int japaneseIndex = 9; // "JA"
    public int koreanIndex = 10; // "KO"
    public int arabicIndex = 11; // "AR"

    public FreeTypeFontGenerator chineseFontFile;
    public FreeTypeFontGenerator japaneseFontFile;
    public FreeTypeFontGenerator koreanFontFile;
    public FreeTypeFontGenerator arabicFontFile;

    // Fonts
    public BitmapFont chineseLabelFont;
    public BitmapFont japaneseLabelFont;
    public BitmapFont koreanLabelFont;
    public BitmapFont arabicLabelFont;
    public BitmapFont chineseTitleFont;
    public BitmapFont japaneseTitleFont;
    public BitmapFont koreanTitleFont;
    public BitmapFont arabicTitleFont;
    public BitmapFont chineseHintFont;
    public BitmapFont japaneseHintFont;
    public BitmapFont koreanHintFont;
    public BitmapFont arabicHintFont;

    // Language names in their own scripts, in grid order
    public static final String[] LANGUAGE_NAMES = {
            "Русский", "English", "中文", "Français", "Italiano", "Español",
            "Português", "Türkçe", "Deutsch", "日本語", "한국어", "العربية"
    };

    /**
     * Set by layoutDialog and cleared by chooseLanguage; while true, k draws the overlay and o
     * re-runs layoutDialog.
     */
    public boolean overlayVisible;
    public boolean simplifiedHovered;
    public boolean traditionalHovered;
    public boolean closeHovered;
    public int dialogLeft;
    public int dialogTop;

    public int panelWidth;
    public int panelHeight;
    public int optionIconWidth;
    public int optionIconHeight;
    public int optionWidth;
    public int optionHeight;
    /**
     * 0 when the Simplified option is tapped, 1 for Traditional and -1 for none, as drawOverlay
     * reads it.
     */
    public int tappedOption = -1;
    public int dialogTitleY;
    public int simplifiedX;
    public int simplifiedY;
    public int traditionalX;
    public int traditionalY;
    public int closeButtonSize;
    public int closeButtonX;
    public int closeButtonY;
    /**
     * Time since the screen began drawing, capped at 0.5 by k.
     */
    public float fadeTimer;

    public LanguageSelectScreen(GameContext app) {
        this.app = app;
        this.batch = app.batch;
        this.settings = GameSettings.getInstance();
        int i = 0;
        String[] codes = GameSettings.LANGUAGE_CODES;
        // All 13 codes are scanned so each index follows the settings table rather than the
        // defaults above; a code that is absent leaves its default untouched.
        for (i = 0; i < 13; i++) {
            String code = codes[i];
            if ("ZH".equals(code)) {
                chineseIndex = i;
            } else if ("ZH_TW".equals(code)) {
                traditionalChineseIndex = i;
            } else if ("JA".equals(code)) {
                japaneseIndex = i;
            } else if ("KO".equals(code)) {
                koreanIndex = i;
            } else if ("AR".equals(code)) {
                arabicIndex = i;
            }
        }
        // The saved index is the starting point; the locale check below may replace it.
        selectedLanguage = this.settings.getLanguageIndex();
        // No language saved yet: try the device locale
        if (!settings.languageSet) {
            int detected = -1;
            try {
                Locale loc = Locale.getDefault();
                if (loc != null && loc.getLanguage() != null) {
                    String lang = loc.getLanguage().toLowerCase(Locale.ROOT);
                    String country = loc.getCountry() == null ? "" : loc.getCountry().toUpperCase(Locale.ROOT);
                    // Chinese needs the region as well: zh with TW, HK or MO becomes ZH_TW and any
                    // other zh becomes ZH. Other languages are matched by their upper-cased code,
                    // so en_US gives EN, which only counts if EN is in the table.
                    String detectedCode = "zh".equals(lang)
                            ? ("TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "ZH_TW" : "ZH")
                            : lang.toUpperCase(Locale.ROOT);
                    for (i = 0; i < 13; i++) {
                        if (codes[i].equals(detectedCode)) {
                            detected = i;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Keep the saved language if the locale can't be read.
            }
            // An unmatched locale leaves detected at -1, so the saved index stays as it was.
            if (detected >= 0) {
                selectedLanguage = detected;
                this.settings.setLanguageIndex(detected);
            }
        }
        // Reloading after the index may have changed makes sure strings come from the chosen
        // language before anything is laid out or drawn.
        LanguageManager.getInstance().reload();
        // The previous static value is kept and put back in the finally block, so it is restored
        // even if loading or generating a font throws.
        int savedFreeTypeMaxTextureSize = FreeTypeFontGenerator.getMaxTextureSize();
        FreeTypeFontGenerator.setMaxTextureSize(512); // Temporarily cap the generator's texture size
        try {
            // A missing asset gives null here, and createFont then returns null for every font of
            // that script, leaving drawText to use UiDraw's default text.
            chineseFontFile = loadFontFile("msyh.ttc");
            japaneseFontFile = loadFontFile("msgothic.ttc");
            koreanFontFile = loadFontFile("malgun.ttf");
            arabicFontFile = loadFontFile("arial.ttf");

            // Each font is generated only for the glyphs it has to draw
            chineseLabelFont = createFont(19, chineseFontFile, "中文应用應简体繁體APPLY");
            chineseTitleFont = createFont(26, chineseFontFile, "选择语言選擇語");
            chineseHintFont = createFont(13, chineseFontFile, "中文设置語言");

            japaneseLabelFont = createFont(19, japaneseFontFile, "日本語適用APPLY");
            japaneseTitleFont = createFont(26, japaneseFontFile, "言語を選択");
            japaneseHintFont = createFont(13, japaneseFontFile, "言語設定");

            koreanLabelFont = createFont(19, koreanFontFile, "한국어적용APPLY");
            koreanTitleFont = createFont(26, koreanFontFile, "언어 선택");
            koreanHintFont = createFont(13, koreanFontFile, "언어 설정");

            arabicLabelFont = createFont(19, arabicFontFile, "العربيةتطبيقAPPLY");
            arabicTitleFont = createFont(26, arabicFontFile, "اختر اللغة");
            arabicHintFont = createFont(13, arabicFontFile, "اللغة");
        } finally {
            FreeTypeFontGenerator.setMaxTextureSize(savedFreeTypeMaxTextureSize);
        }

        // Layout runs after the fonts exist because it assigns the apply button's fallbackFont
        // from them.
        updateProjection();
        layoutGrid();
        AppSupport.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 2));

    }

    public final void updateProjection() {
        int w = AppSupport.graphics.getWidth();
        int h = AppSupport.graphics.getHeight();
        projection = new Matrix4();
        float fh = h;
        projection.setToOrtho2D(0, 0, w, fh);
        // Flip the y axis so that y grows downwards
        projection.val[5] = -2f / fh;
        // With -2/h as the y factor and 1 as the y offset, y = 0 lands on the top edge (1) and y =
        // h on the bottom edge (-1), so layout code can measure down from the top of the screen.
        projection.val[13] = 1f;
    }

    /**
     * Must run before layoutDialog and before drawing, since both read the sizes it stores; each
     * call replaces the stage and all 13 buttons.
     */
    public final void layoutGrid() {
        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;

        int availableWidth = MathUtil.available(36, width, UiDraw.dp(160));
        int availableHeight = MathUtil.available(36, height, UiDraw.dp(160));

        // Every candidate divides 12, so each row of cells is full.
        int[] columnOptions = {6, 4, 3, 2};
        int bestColumns = 6;
        float bestScale = 0f;

        // Pick the column count that lets the whole panel fit at the largest scale
        for (int i = 0; i < 4; i++) {
            int cols = columnOptions[i];
            // Rows are 12 divided by cols, rounded up: 6 columns give 17 / 6 = 2 rows, 4 give 3, 3
            // give 4 and 2 give 6.
            int rows = (cols + 11) / cols;
            int baseIconWidth = UiDraw.dp(104);
            // Width and height are measured at the same base dp sizes that scale() uses below, so
            // each ratio is the largest scale at which the panel still fits on that axis.
            float widthScale = (float) availableWidth / MathUtil.addGaps(24, 2,
                    MathUtil.addGaps(14, cols - 1, (UiDraw.dp(9) * 2 + baseIconWidth) * cols));
            int baseCellHeight = UiDraw.dp(9) * 2 + UiDraw.dp(69) + UiDraw.dp(6) + UiDraw.dp(22);
            int baseHeaderHeight = UiDraw.dp(24) * 2 + UiDraw.dp(34) + UiDraw.dp(20) + UiDraw.dp(18);
            int baseGridHeight = MathUtil.addGaps(14, rows - 1, baseCellHeight * rows + baseHeaderHeight);
            baseGridHeight = UiDraw.dp(22) + baseGridHeight;
            float heightScale = (float) availableHeight / (UiDraw.dp(48) + baseGridHeight);
            float fitScale = Math.min(1.0f, Math.min(widthScale, heightScale));
            // A later option must beat the best scale by more than 0.02 to win, so wider layouts
            // keep near-ties: if 6 columns fit at 0.80 and 4 columns at 0.81, six columns stay.
            if (fitScale > bestScale + 0.02f) {
                bestScale = fitScale;
                bestColumns = cols;
            }
        }

        columns = bestColumns;
        // fitScale is already at most 1; the 0.45 floor holds even when bestScale is lower, so on
        // very small screens the panel can end up larger than the space measured above.
        uiScale = Math.max(0.45f, Math.min(1.0f, bestScale));

        cellPadding = scale(9);
        cellIconWidth = scale(104);
        cellIconHeight = scale(69);
        cellLabelHeight = scale(22);
        labelGap = scale(6);
        cellWidth = cellIconWidth + cellPadding * 2;
        // Cell height stacks top padding, flag, gap, label band and bottom padding.
        cellHeight = cellPadding * 2 + cellIconHeight + labelGap + cellLabelHeight;

        int spacing = scale(14);
        padding = scale(24);
        int headerHeight = scale(34);
        int hintHeight = scale(20);
        int dividerHeight = scale(18);
        int applyWidth = scale(240);
        int applyHeight = scale(48);
        int applyMargin = scale(22);

        // Same rounded-up row count as in the search above.
        int rows = (columns + 11) / columns;
        int gridContentWidth = (columns * cellWidth) + ((columns - 1) * spacing);
        int gridContentHeight = (rows * cellHeight) + ((rows - 1) * spacing);
        // The panel takes the wider of the cell grid and the apply button, then adds padding on
        // both sides.
        gridWidth = Math.max(gridContentWidth, applyWidth) + padding * 2;
        gridHeight = headerHeight + hintHeight + dividerHeight
                + gridContentHeight + applyMargin + applyHeight + padding * 2;

        gridLeft = (width - gridWidth) / 2;
        gridTop = MathUtil.centerClamped(height, gridHeight, 2, scale(8));

        // Title, hint and divider bands are stacked from the top; each stored Y is the centre of
        // its band, and currentY ends where the first row of cells begins.
        int currentY = gridTop + padding;
        gridTitleY = currentY + headerHeight / 2;
        currentY += headerHeight;
        gridHintY = currentY + hintHeight / 2;
        currentY += hintHeight;
        dividerY = currentY + dividerHeight / 2;
        currentY += dividerHeight;
        int gridStartX = Align.center(gridWidth, gridContentWidth, 2, gridLeft);

        languageButtons = new TextButton[12];
        ArrayList<BaseActor> children = new ArrayList<BaseActor>();
        for (int i = 0; i < 12; i++) {
            int col = i % columns;
            int row = i / columns;
            // Cell i goes to column i % columns and row i / columns: with 4 columns, cell 9 is in
            // column 1 of row 2.
            int x = MathUtil.cellPosition(cellWidth, spacing, col, gridStartX);
            cellXs[i] = x;
            int y = MathUtil.cellPosition(cellHeight, spacing, row, currentY);
            cellYs[i] = y;
            // The buttons have no text and clear colours, so they only take input and track hover
            // and press, while drawGridCell paints what the cell looks like.
            languageButtons[i] = new TextButton(x, y, cellWidth, cellHeight, "", Color.CLEAR, Color.CLEAR,
                    new Notifier(this, i, 0));
            children.add(languageButtons[i]);
        }

        int applyX = Align.center(gridWidth, applyWidth, 2, gridLeft);
        // The apply button sits applyMargin below the last row of cells, centred in the panel.
        int applyY = currentY + gridContentHeight + applyMargin;
        applyButton = new TextButton(applyX, applyY, applyWidth, applyHeight, LanguageManager.getString("apply_btn"),
                UiDraw.ACCENT, Color.WHITE, new OverlayCallback(2, this));
        applyButton.primary = true;
        backButton = applyButton;
        children.add(applyButton);

        stage = new Panel();
        // The stage covers the whole screen and holds the 12 cell buttons plus the apply button; k
        // draws its visible children after the grid cells.
        stage.open(0, 0, width, height, children);
        stage.setVisible(true);
        menu = stage;
        if (applyButton != null) {
            applyButton.text = LanguageManager.getString("apply_btn");
            // gridFontFor returns null for scripts with no dedicated font, leaving the button with
            // its own font.
            applyButton.fallbackFont = gridFontFor(selectedLanguage);
        }
    }

    /**
     * Converts a base dp size and multiplies it by uiScale, so all layout sizes shrink together;
     * before layoutGrid sets uiScale, the default of 1 applies.
     */
    public final int scale(int base) {
        return MathUtil.scaled(UiDraw.dp(base), uiScale, 1);
    }

    /**
     * Stores the choice through settings and reloads the strings, so the apply label, the title
     * and the hint switch language at once; the apply button's fallback font follows the new
     * index.
     */
    public final void selectLanguage(int index) {
        selectedLanguage = index;
        settings.setLanguageIndex(index);
        LanguageManager.getInstance().reload();
        if (applyButton != null) {
            applyButton.text = LanguageManager.getString("apply_btn");
            applyButton.fallbackFont = gridFontFor(selectedLanguage);
        }
    }

    /**
     * Used for a final pick: it plays click and vibration feedback, applies the language, then
     * closes the Chinese overlay and clears tap and keyboard focus.
     */
    public final void chooseLanguage(int index) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        HapticManager.getInstance().vibrate(4);
        selectLanguage(index);
        overlayVisible = false;
        tappedOption = -1;
        focusedIndex = -1;
    }

    /**
     * Moves keyboard focus through the grid, wrapping around on both axes.
     */
    public final void moveSelection(int dx, int dy) {
        int rows = (columns + 11) / columns;
        if (focusedIndex < 0) {
            int start = selectedLanguage;
            // Traditional Chinese has no cell of its own and is shown on the Chinese cell, so
            // focus starts there; any index outside 0 to 11 starts at the first cell.
            if (start == traditionalChineseIndex) {
                start = chineseIndex;
            } else if (start < 0 || start >= 12) {
                start = 0;
            }
            focusedIndex = start;
        } else {
            int col = focusedIndex % columns;
            int row = focusedIndex / columns;
            // Adding columns before the modulo keeps the result non-negative: in a 6-column grid,
            // moving left from column 0 gives (0 - 1 + 6) % 6 = 5. Rows wrap the same way, so
            // moving down from the last row returns to row 0.
            col = (col + dx + columns) % columns;
            row = (row + dy + rows) % rows;
            // The minimum keeps the index at most 11, the last cell.
            focusedIndex = Math.min(row * columns + col, 11);
        }
        SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
    }

    /**
     * Returns null when the generator is missing or generation throws, logging the failure in the
     * second case; callers treat a null font as a cue to use the default text path.
     */
    public static BitmapFont createFont(int baseSize, FreeTypeFontGenerator fontFile, String characters) {
        if (fontFile == null)
            return null;
        try {
            FreeTypeFontGenerator.FreeTypeFontParameter params = new FreeTypeFontGenerator.FreeTypeFontParameter();
            // The pixel size is the base size times density and text scale, rounded, with 8 as the
            // minimum: base 13 at density 0.5 and text scale 1 gives round(6.5) = 7, which is
            // raised to 8.
            params.size = Math.max(8, Math.round(baseSize * UiDraw.density * UiDraw.textScale));
            params.color = Color.WHITE;
            params.minFilter = Texture.TextureFilter.Linear;
            params.magFilter = Texture.TextureFilter.Linear;
            params.genMipMaps = true;
            params.flip = true;
            params.incremental = true;
            params.characters = characters;

            BitmapFont font = fontFile.generateFont(params);
            font.getData().markupEnabled = true;
            return font;
        } catch (Exception e) {
            AppSupport.platformConfig.error("LanguageSelectScreen", "Failed to generate font", e);
            return null;
        }
    }

    /**
     * Builds an internal asset handle for the name and, only when the check on it returns true,
     * creates a second handle and wraps it in a generator. Otherwise it returns null, logging the
     * asset name if something threw.
     */
    public static FreeTypeFontGenerator loadFontFile(String assetFile) {
        try {
            com.badlogic.gdx.backends.android.t_2 files = AppSupport.fileHandler;
            Files.FileType type = Files.FileType.Internal;
            AssetManager assets = files.c;
            if (new com.badlogic.gdx.backends.android.g_2(assets, assetFile, type).exists()) {
                AssetManager fontAssets = AppSupport.fileHandler.c;
                com.badlogic.gdx.backends.android.g_2 handle =
                        new com.badlogic.gdx.backends.android.g_2(fontAssets, assetFile, type);
                return new FreeTypeFontGenerator(handle);
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("LanguageSelectScreen", "Failed to load font ".concat(assetFile), e);
        }
        return null;
    }

    /**
     * Advances the fade-in, then draws back to front: the background at 0.35, a full-screen layer,
     * the panel with its title, hint and divider, the 12 cells, the stage's visible children, and
     * the Chinese overlay last so it covers everything else.
     */
    @Override
    public final void render(float delta) {
        // fadeTimer stops at 0.5, so fade reaches ease(1) after half a second; at 0.25 the input
        // is 0.5.
        fadeTimer = Math.min(fadeTimer + delta, 0.5f);
        float fade = FadeEffect.ease(fadeTimer / 0.5f);

        BackgroundManager bg = BackgroundManager.getInstance();
        bg.update(delta);
        if (stage != null)
            stage.updateAnimation(delta);

        GlState.clearScreen(0.02f, 0.02f, 0.05f, 1f);
        batch.setProjectionMatrix(projection);
        batch.begin();

        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;
        FadeEffect.begin(batch, fade);
        try {
            bg.draw(batch, 0.35f);

            batch.setColor(0f, 0f, 0.01f, 0.86f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, width, height);
            batch.setColor(Color.WHITE);

            UiDraw.drawPanel(batch, gridLeft, gridTop, gridWidth, gridHeight);

            String title = LanguageManager.getString("select_language_title");
            drawText(titleFontFor(selectedLanguage), title,
                    gridLeft + gridWidth / 2, gridTitleY, UiDraw.TEXT, 2);

            String hint = LanguageManager.getString("lang_select_hint");
            BitmapFont hintFont = null;
            // Hint fonts follow the same script choice as gridFontFor and titleFontFor, and
            // traditional Chinese shares the Chinese hint font; other languages get null and the
            // small default text.
            if (selectedLanguage == chineseIndex || selectedLanguage == traditionalChineseIndex) {
                hintFont = chineseHintFont;
            } else if (selectedLanguage == japaneseIndex) {
                hintFont = japaneseHintFont;
            } else if (selectedLanguage == koreanIndex) {
                hintFont = koreanHintFont;
            } else if (selectedLanguage == arabicIndex) {
                hintFont = arabicHintFont;
            }
            drawText(hintFont, hint,
                    gridLeft + gridWidth / 2, gridHintY, UiDraw.HINT_TEXT, 0);

            UiDraw.drawDivider(gridLeft + padding, dividerY, gridWidth - padding * 2, UiDraw.DIVIDER, batch);

            for (int i = 0; i < 12; i++) {
                drawGridCell(i);
            }

            // Reading the field once means the null check, the active check and the loop all see
            // the same panel.
            Panel s = stage;
            if (s != null && s.isActive()) {
                for (BaseActor child : s.children) {
                    if (child != null && child.visible)
                        child.draw(batch, 0, 0);
                }
            }

            if (overlayVisible)
                drawOverlay(width, height);
        } finally {
            // FadeEffect.end runs in finally, so the fade begun above is closed even if a draw
            // call throws.
            FadeEffect.end(batch);
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    /**
     * Draws one cell at its stored position, using its button's hover progress and press amount to
     * animate it.
     */
    public final void drawGridCell(int index) {
        if (languageButtons == null || languageButtons[index] == null)
            return;

        BaseActor button = languageButtons[index];
        float appear = button.hoverProgress();
        // Pressing shifts the cell down and right by up to dp(3); if dp(3) is 3, a pressAmount of
        // 0.5 gives round(1.5) = 2 pixels.
        int pop = Math.round(UiDraw.dp(3) * button.animValue);

        // The Chinese cell also counts as selected when traditional Chinese is the choice.
        boolean selected = selectedLanguage == index
                || (index == chineseIndex && selectedLanguage == traditionalChineseIndex);
        boolean focused = focusedIndex == index;

        int x = cellXs[index];
        int y = cellYs[index];
        Color cellColor = selected ? UiDraw.ACCENT : UiDraw.CELL;

        // Glow strength is 0.11 for a selected cell and at most 0.6 * 0.11 = 0.066 from hover
        // alone; anything at or below 0.01 is skipped.
        float hoverSelect = Math.max(selected ? 1f : 0f, 0.6f * appear);
        if (hoverSelect > 0.01f)
            UiEffects.glow(hoverSelect * 0.11f, x + pop, y + pop, cellWidth, cellHeight,
                    UiDraw.dp(5), UiDraw.ACCENT, batch);
        UiDraw.drawCell(x, y, cellWidth, cellHeight, pop, cellColor, batch);

        int cellContentX = x + pop;
        int cellContentY = y + pop;
        int iconX = Align.center(cellWidth, cellIconWidth, 2, cellContentX);
        int iconY = cellContentY + cellPadding;
        // Flag keys are looked up by the same index as LANGUAGE_NAMES, so the two tables must stay
        // in the same order.
        int flagTexture = CountryFlagManager.getInstance().getFlag(GameSettings.LANGUAGE_FLAG_KEYS[index], null);
        batch.setColor(Color.WHITE);
        ImageManager.getImage(flagTexture).draw(batch, iconX, iconY,
                cellIconWidth, cellIconHeight);
        UiDraw.drawFrame(iconX - 1, iconY - 1, cellIconWidth + 2, cellIconHeight + 2, 1,
                UiDraw.FLAG_BORDER, batch);
        if (appear > 0.01f) {
            batch.setColor(1f, 1f, 1f, 0.12f * appear);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, iconX, iconY, cellIconWidth, cellIconHeight);
            batch.setColor(Color.WHITE);

            // Bar along the bottom of the cell that grows with the hover progress
            Color barColor = selected ? UiDraw.HIGHLIGHT : UiDraw.ACCENT;
            int barInset = UiDraw.dp(4);
            int barMaxWidth = cellWidth - barInset * 2;
            // The bar is centred and grows outward from the middle: with a 114-pixel track and
            // appear at 0.5 it is 57 pixels wide.
            int barWidth = (int) (barMaxWidth * appear);
            int barHeight = Math.max(2, UiDraw.dp(3));
            batch.setColor(barColor.r, barColor.g, barColor.b, appear);
            int barX = Align.center(barMaxWidth, barWidth, 2, cellContentX + barInset);
            int barY = MathUtil.bottomInset(cellContentY, cellHeight, barInset, barHeight);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, barX, barY, barWidth, barHeight);
            batch.setColor(Color.WHITE);
        }

        Color nameColor = selected ? UiDraw.HIGHLIGHT : UiDraw.TEXT;
        int nameY = cellContentY + cellPadding + cellIconHeight + labelGap + cellLabelHeight / 2;
        String name;
        // When traditional Chinese exists, the Chinese cell names whichever variant is selected;
        // when neither variant is selected it shows the plain name.
        if (index == chineseIndex && traditionalChineseIndex >= 0) {
            if (selectedLanguage == traditionalChineseIndex)
                name = "繁體中文";
            else if (selectedLanguage == chineseIndex)
                name = "简体中文";
            else
                name = LANGUAGE_NAMES[index];
        } else {
            name = LANGUAGE_NAMES[index];
        }
        drawText(gridFontFor(index), name,
                cellContentX + cellWidth / 2, nameY, nameColor, 1);

        // Small triangle on the Chinese cell, which has a Simplified/Traditional choice
        if (index == chineseIndex && traditionalChineseIndex >= 0) {
            int dotCenterX = cellContentX + cellWidth - cellPadding - scale(4);
            int dotDiameter = scale(9);
            int dotCenterY = nameY;
            int radius = Math.max(2, dotDiameter / 2);
            batch.setColor(nameColor.r, nameColor.g, nameColor.b, 0.85f);
            // Each pixel row is two pixels narrower and starts one pixel further right, giving a
            // downward-pointing triangle: a diameter of 9 gives radius 4 and rows 8, 6, 4 and 2
            // wide, the first starting radius / 2 = 2 above the label centre.
            for (int dy = 0; dy < radius; dy++) {
                int rowWidth = radius * 2 - dy * 2;
                if (rowWidth <= 0)
                    break;
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch,
                        dotCenterX - radius + dy, dotCenterY - radius / 2 + dy, rowWidth, 1);
            }
            batch.setColor(Color.WHITE);
        }

        // The focus frame surrounds the resting cell position without the press offset, stroke
        // pixels outside each edge.
        if (focused) {
            int stroke = UiDraw.dp(3);
            int frameWidth = cellWidth + stroke * 2;
            int frameHeight = cellHeight + stroke * 2;
            UiDraw.drawFrame(x - stroke, y - stroke, frameWidth, frameHeight,
                    Math.max(2, UiDraw.dp(2)), UiDraw.TEXT, batch);
        }
    }

    /**
     * Reads the positions set by layoutDialog, so that method must have run since the last resize;
     * it is drawn over the whole grid.
     */
    public final void drawOverlay(int width, int height) {
        batch.setColor(0f, 0f, 0.01f, 0.82f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, width, height);
        batch.setColor(Color.WHITE);

        UiDraw.drawPanel(batch, dialogLeft, dialogTop, panelWidth, panelHeight);
        String title = LanguageManager.getString("select_language_title");
        drawText(titleFontFor(selectedLanguage), title,
                dialogLeft + panelWidth / 2, dialogTitleY, UiDraw.TEXT, 2);

        CountryFlagManager flags = CountryFlagManager.getInstance();
        // The two options use the fixed flag keys ZHSP and ZHTW rather than LANGUAGE_FLAG_KEYS,
        // and each is marked selected by comparing against chineseIndex or
        // traditionalChineseIndex.
        drawLanguageOption(simplifiedX, simplifiedY, flags.getFlag("ZHSP", null),
                "简体中文", selectedLanguage == chineseIndex, simplifiedHovered, tappedOption == 0);
        drawLanguageOption(traditionalX, traditionalY, flags.getFlag("ZHTW", null),
                "繁體中文", selectedLanguage == traditionalChineseIndex, traditionalHovered, tappedOption == 1);

        // The close icon takes the accent tint while hovered.
        batch.setColor(closeHovered ? UiDraw.ACCENT : UiDraw.ICON);
        ImageManager
                .getImage(ImageAssets.closeIcon)
                .draw(batch, closeButtonX, closeButtonY, closeButtonSize,
                        closeButtonSize);
        batch.setColor(Color.WHITE);
    }

    /**
     * Looks like a grid cell but uses the dialog's option sizes and has no press offset; hovering
     * or tapping gives the 0.6 glow, while selection gives the full one.
     */
    public final void drawLanguageOption(int x, int y, int flagTexture, String label,
            boolean selected, boolean hovered, boolean tapped) {
        Color cellColor = selected ? UiDraw.ACCENT : UiDraw.CELL;
        float hoverSelect = Math.max(selected ? 1f : 0f, (hovered || tapped) ? 0.6f : 0f);
        if (hoverSelect > 0.01f)
            UiEffects.glow(hoverSelect * 0.11f, x, y, optionWidth, optionHeight,
                    UiDraw.dp(5), UiDraw.ACCENT, batch);
        UiDraw.drawCell(x, y, optionWidth, optionHeight, 0, cellColor, batch);

        int iconX = Align.center(optionWidth, optionIconWidth, 2, x);
        int iconY = y + cellPadding;
        // A negative flag id skips both the flag and its frame, leaving the cell empty above the
        // label.
        if (flagTexture >= 0) {
            batch.setColor(Color.WHITE);
            ImageManager.getImage(flagTexture).draw(batch, iconX, iconY,
                    optionIconWidth, optionIconHeight);
            UiDraw.drawFrame(iconX - 1, iconY - 1, optionIconWidth + 2, optionIconHeight + 2, 1,
                    UiDraw.FLAG_BORDER, batch);
        }

        // The selected option never gets the icon brightening.
        if (hovered && !selected) {
            batch.setColor(1f, 1f, 1f, 0.12f);
            ImageManager.getImage(ImageAssets.pixelImage)
                    .draw(batch, iconX, iconY, optionIconWidth, optionIconHeight);
            batch.setColor(Color.WHITE);
        }

        Color nameColor = selected ? UiDraw.HIGHLIGHT : UiDraw.TEXT;
        // Both labels are Chinese text, so the Chinese label font is always used; it is null if
        // msyh.ttc did not load, and drawText then falls back.
        BitmapFont font = chineseLabelFont;
        int labelY = y + cellPadding + optionIconHeight + labelGap + cellLabelHeight / 2;
        drawText(font, label,
                x + optionWidth / 2, labelY, nameColor, 1);

        if (tapped) {
            int stroke = UiDraw.dp(3);
            int frameWidth = optionWidth + stroke * 2;
            int frameHeight = optionHeight + stroke * 2;
            UiDraw.drawFrame(x - stroke, y - stroke, frameWidth, frameHeight,
                    Math.max(2, UiDraw.dp(2)), UiDraw.TEXT, batch);
        }
    }

    /**
     * Draws text centred on cx, cy. With a font, half of the two values measured into
     * UiDraw.glyphLayout is subtracted from cx and cy; without one, align picks the default size
     * instead: 2 is large, 0 is small and anything else is medium.
     */
    public final void drawText(BitmapFont font, String text, int cx, int cy, Color color, int align) {
        // Null or empty text draws nothing.
        if (text == null || text.isEmpty())
            return;
        com.badlogic.gdx.graphics.g2d.SpriteBatch b = batch;
        if (font == null) {
            if (align == 2)
                UiDraw.drawLargeText(cx, cy, color, b, text);
            else if (align == 0)
                UiDraw.drawSmallText(cx, cy, color, b, text);
            else
                UiDraw.drawMediumText(cx, cy, color, b, text);
            return;
        }
        com.badlogic.gdx.graphics.g2d.GlyphLayout layout = UiDraw.glyphLayout;
        layout.setText(font, text);
        float tx = cx - layout.width / 2f;
        float ty = cy - layout.height / 2f;
        // The font's colour is saved and restored after drawing, so the tint passed in does not
        // stay on a font that other draws share.
        Color c = font.getColor();
        float or = c.r;
        float og = c.g;
        float ob = c.b;
        float oa = c.a;
        font.setColor(color);
        font.draw(b, text, tx, ty);
        font.setColor(or, og, ob, oa);
    }

    /**
     * Returns the script's label font, or null for languages drawn with the default font or for a
     * script whose font failed to load; both Chinese variants share one font.
     */
    public final BitmapFont gridFontFor(int index) {
        if (index == chineseIndex || index == traditionalChineseIndex)
            return chineseLabelFont;
        if (index == japaneseIndex)
            return japaneseLabelFont;
        if (index == koreanIndex)
            return koreanLabelFont;
        if (index == arabicIndex)
            return arabicLabelFont;
        return null;
    }

    /**
     * Same choice as gridFontFor, but returns the larger title fonts.
     */
    public final BitmapFont titleFontFor(int index) {
        if (index == chineseIndex || index == traditionalChineseIndex)
            return chineseTitleFont;
        if (index == japaneseIndex)
            return japaneseTitleFont;
        if (index == koreanIndex)
            return koreanTitleFont;
        if (index == arabicIndex)
            return arabicTitleFont;
        return null;
    }

    /**
     * Reuses cellPadding, labelGap, cellLabelHeight and padding from layoutGrid, then opens the
     * overlay by setting overlayVisible and clearing hover and tap state.
     */
    public final void layoutDialog() {
        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;

        // The icon width is capped so two options fit side by side: on a 300-pixel screen with
        // scale(24) = 24 it is (300 - 96) / 2 = 102, while wide screens stop at scale(148).
        optionIconWidth = Math.min(scale(148), (width - scale(24) * 4) / 2);
        // Same aspect ratio as the grid icons (69:104)
        optionIconHeight = Math.round(optionIconWidth * 0.66346157f);
        optionWidth = optionIconWidth + cellPadding * 2;
        optionHeight = optionIconHeight + cellPadding * 2 + labelGap + cellLabelHeight;

        int spacing = scale(26);
        int dialogTitleHeight = scale(34);
        int dialogTitleGap = scale(18);
        int optionsWidth = optionWidth * 2 + spacing;
        panelWidth = optionsWidth + padding * 2;
        panelHeight = MathUtil.padded(padding, 2, dialogTitleHeight, dialogTitleGap) + optionHeight;
        dialogLeft = (width - panelWidth) / 2;
        dialogTop = MathUtil.centerClamped(height, panelHeight, 2, scale(8));

        int currentY = dialogTop + padding;
        dialogTitleY = currentY + dialogTitleHeight / 2;
        currentY += dialogTitleHeight + dialogTitleGap;

        int optionsLeft = Align.center(panelWidth, optionsWidth, 2, dialogLeft);
        simplifiedX = optionsLeft;
        simplifiedY = currentY;
        // The traditional option sits one option width plus spacing to the right of the simplified
        // one, on the same row.
        traditionalX = optionsLeft + optionWidth + spacing;
        traditionalY = currentY;

        closeButtonSize = scale(26);
        // The close button sits scale(10) in from the panel's top-right corner.
        closeButtonX = dialogLeft + panelWidth - closeButtonSize - scale(10);
        closeButtonY = dialogTop + scale(10);
        simplifiedHovered = false;
        traditionalHovered = false;
        closeHovered = false;
        tappedOption = -1;
        overlayVisible = true;
    }

    // The names ScreenInputAdapter drives this screen by.
    /** The stage and the apply button (confirm with no language focused presses it). */
    public Panel menu;
    public TextButton backButton;

    public static boolean contains(int x, int y, int w, int h, int px, int py) {
        return inBounds(x, y, w, h, px, py);
    }

    /** A pick in the Chinese variant overlay. */
    public final void applyVariant(int index) {
        chooseLanguage(index);
    }

    public final void applyLanguage(int index) {
        selectLanguage(index);
    }

    public final void moveFocus(int dx, int dy) {
        moveSelection(dx, dy);
    }

    public final void showVariantDialog() {
        layoutDialog();
    }

    // Whether (px, py) lies inside the rectangle x, y, w, h
    public static boolean inBounds(int x, int y, int w, int h, int px, int py) {
        // Left and top edges count as inside, right and bottom edges do not: with x = 10 and w =
        // 5, px from 10 to 14 is accepted.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Ignores zero or negative sizes, so a 0 by 0 call keeps the last layout. Otherwise it stores
     * the size in UiDraw and rebuilds the projection, the grid and, if open, the dialog, in that
     * order, since the dialog needs the grid's sizes.
     */
    @Override
    public final void resize(int width, int height) {
        if (width <= 0 || height <= 0)
            return;
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        layoutGrid();
        if (overlayVisible)
            layoutDialog();
    }

    /**
     * Installs a fresh ScreenInputAdapter for this screen, the same kind the constructor sets up.
     */
    @Override
    public final void show() {
        AppSupport.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 2));
    }

    /**
     * Disposes each generated font and then each font generator, nulling every field, so a second
     * call does nothing.
     */
    @Override
    public final void dispose() {
        if (chineseLabelFont != null) {
            chineseLabelFont.dispose();
            chineseLabelFont = null;
        }
        if (japaneseLabelFont != null) {
            japaneseLabelFont.dispose();
            japaneseLabelFont = null;
        }
        if (koreanLabelFont != null) {
            koreanLabelFont.dispose();
            koreanLabelFont = null;
        }
        if (arabicLabelFont != null) {
            arabicLabelFont.dispose();
            arabicLabelFont = null;
        }
        if (chineseTitleFont != null) {
            chineseTitleFont.dispose();
            chineseTitleFont = null;
        }
        if (japaneseTitleFont != null) {
            japaneseTitleFont.dispose();
            japaneseTitleFont = null;
        }
        if (koreanTitleFont != null) {
            koreanTitleFont.dispose();
            koreanTitleFont = null;
        }
        if (arabicTitleFont != null) {
            arabicTitleFont.dispose();
            arabicTitleFont = null;
        }
        if (chineseHintFont != null) {
            chineseHintFont.dispose();
            chineseHintFont = null;
        }
        if (japaneseHintFont != null) {
            japaneseHintFont.dispose();
            japaneseHintFont = null;
        }
        if (koreanHintFont != null) {
            koreanHintFont.dispose();
            koreanHintFont = null;
        }
        if (arabicHintFont != null) {
            arabicHintFont.dispose();
            arabicHintFont = null;
        }
        if (chineseFontFile != null) {
            chineseFontFile.dispose();
            chineseFontFile = null;
        }
        if (japaneseFontFile != null) {
            japaneseFontFile.dispose();
            japaneseFontFile = null;
        }
        if (koreanFontFile != null) {
            koreanFontFile.dispose();
            koreanFontFile = null;
        }
        if (arabicFontFile != null) {
            arabicFontFile.dispose();
            arabicFontFile = null;
        }
    }
}
