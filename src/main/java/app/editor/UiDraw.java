/*
 * The UI kit every screen draws with (also spelled UiKit and Theme, which extend it): the screen
 * size and UI scale, dp scaling, the fonts made from the UI font at the user's text scale, the
 * theme colours (each a light and a dark value; setTheme switches them in place), text
 * measuring, fitting and wrapping, text drawing at a baseline or centred, and filled, framed and
 * round shapes drawn with the solid white image through the batch. Screens draw with a y-down
 * projection (y 0 at the top), so the fonts are made flipped and "below" means a larger y.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Locale;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.game.TouchRouter;
import app.ui.Tooltip;
import ru.nortarex.david.cgs.game.GameSettings;

/**
 * All members are static and the fields are shared by every screen: layout code reads the scale,
 * fonts and theme colours straight from them. Most public methods are one-line forwards to a few
 * core methods (dp, centerTextY, ellipsize, drawText, drawTextCentered, fillRect, drawOutline,
 * drawBox, drawRoundRect, drawButton, drawArc, drawSprite, iconTint), so a change of behaviour
 * belongs in the core method and then reaches every forward at once. Metrics must be read before
 * fonts are made and fonts made before text is measured; prepare does both. Textures and fonts are
 * made lazily with libGDX, so calls need a live graphics context on the render thread.
 */
public class UiDraw {
    /** Every themed colour with its light (theme 0) and dark (theme 1) value. */
    private static final ArrayList<Color> themedColors = new ArrayList<>();
    /**
     * Kept parallel to themedColors: the pair at index i holds the light and dark values for the
     * Color at index i there, and themed appends to both lists under one lock so the indices stay
     * matched. Both lists must stay declared above the themed fields, because static fields
     * initialise top to bottom and the first themed call would otherwise find them null. The theme
     * field is still 0 while the fields initialise, so every themed colour starts with its light
     * value until setTheme runs.
     */
    private static final ArrayList<Color[]> themePairs = new ArrayList<>();
    /** 0 light, 1 dark. */
    public static int theme;

    // Screen size, kept by the screens' resize and by the game object.
    public static int screenWidth, screenHeight, width, height, designWidth, designHeight;
    public static int virtualWidth, virtualHeight, viewportHeight;
    /** Device density, the user's UI scale and text scale; scale = density * uiScale. */
    public static float density = 1.0F, uiScale = 1.0F, fontScale = 1.0F, textScale = 1.0F;
    /**
     * refreshMetrics writes the same product, density * uiScale, into scale, scaleFactor, scaleX
     * and scaleY; dp and the float scaling methods multiply by scale alone. Until refreshMetrics
     * first runs these stay at 1.0, so any length computed before then comes out unscaled and
     * needs computing again.
     */
    public static float scale = 1.0F, scaleFactor = 1.0F, scaleX = 1.0F, scaleY = 1.0F;
    /** Height of the top bar that panels leave free. */
    public static int defaultHeight;
    /**
     * drawCount rises by one for each drawText call, including those made through
     * drawTextCentered, drawTextRight and their forwards, and beginOverlay sets it back to zero.
     * Text drawn through drawWrappedText or drawLayout goes to the font directly and is not
     * counted.
     */
    public static int debugLevel, drawCount;
    /** Input that a pressed cancel key leaves masked. */
    public static int cancelMask;
    /** The icon shown where a row has none. */
    public static int defaultIcon;
    /**
     * Both flags, like cancelMask, are plain public fields that resetState clears; no method in
     * this class reads them.
     */
    public static boolean touchBlocked, touchDisabled;
    /** Routes touches to the open popup layers; set by the map screen. */
    public static TouchRouter touchRouter;
    public static String gainPrefix = "+", lossPrefix = "-", YOU_MARK = "\u2605";

    // Fonts, made by reloadFonts.
    public static BitmapFont badgeFont, baseFont, bigFont, bodyFont, boldFont, buttonFont, captionFont, criticalFont, defaultFont, extraFont, fallbackFont, font, fontBody, fontDefault, fontHeading, fontMain, fontNormal, fontSmall, fontSubtext, fontTitle, fontValue;
    /**
     * Every font field is null until reloadFonts runs. After that all these names point at just
     * six objects, one per size (tiny, small, body, medium, title, large), so anything changed
     * through one name, such as the font's data scale or colour, is seen through every other name
     * for that size.
     */
    public static BitmapFont headerFont, headingFont, inputFont, labelFont, largeFont, mainFont, mediumFont, nameFont, overlayFont, preferredFont, scaledFont, secondaryFont, smallFont, textFont, timerFont, tinyFont, titleFont, traceFont, uiFont, valueFont;

    // Scratch layouts for measuring.
    public static final GlyphLayout glyph = new GlyphLayout(), glyphLayout = new GlyphLayout(), layout = new GlyphLayout(), measure = new GlyphLayout();
    /**
     * These layouts are shared and overwritten by the next call that uses them: textWidth and
     * getKernedWidth fill measure, drawTextCentered and prepareText fill glyph. A width read from
     * one of them is valid only until the next measuring call, and two threads measuring at once
     * would mix each other's results.
     */
    public static final GlyphLayout scratchLayout = new GlyphLayout(), sharedLayout = new GlyphLayout(), textLayout = new GlyphLayout(), glyphs = new GlyphLayout();

    // Theme colours.
    // accent
    public static final Color ACCENT = themed("b8862bff", "e0b050ff");
    public static final Color ACCENT_COLOR = themed("b8862bff", "e0b050ff");
    public static final Color BADGE_BG = themed("b8862bff", "e0b050ff");
    public static final Color DEFAULT_ACCENT = themed("b8862bff", "e0b050ff");
    public static final Color accent = themed("b8862bff", "e0b050ff");
    public static final Color accentBarColor = themed("b8862bff", "e0b050ff");
    public static final Color accentButtonColor = themed("b8862bff", "e0b050ff");
    public static final Color accentColor = themed("b8862bff", "e0b050ff");
    public static final Color accentFill = themed("b8862bff", "e0b050ff");
    public static final Color badgeColor = themed("b8862bff", "e0b050ff");
    public static final Color badgeFill = themed("b8862bff", "e0b050ff");
    public static final Color colorAccent = themed("b8862bff", "e0b050ff");
    public static final Color colorAccentBar = themed("b8862bff", "e0b050ff");
    public static final Color colorPrimary = themed("b8862bff", "e0b050ff");
    public static final Color colorTrend = themed("b8862bff", "e0b050ff");
    public static final Color defaultAccentColor = themed("b8862bff", "e0b050ff");
    public static final Color formAccent = themed("b8862bff", "e0b050ff");
    public static final Color modifiedColor = themed("b8862bff", "e0b050ff");
    public static final Color palette5 = themed("1f5f8bff", "7dd3fcff");
    public static final Color panelAccent = themed("b8862bff", "e0b050ff");
    public static final Color playColor = themed("b8862bff", "e0b050ff");
    public static final Color primaryButtonColor = themed("b8862bff", "e0b050ff");
    public static final Color primaryColor = themed("b8862bff", "e0b050ff");
    public static final Color progressColor = themed("b8862bff", "e0b050ff");
    public static final Color progressFillColor = themed("b8862bff", "e0b050ff");
    public static final Color tabColor = themed("b8862bff", "e0b050ff");
    // border
    public static final Color BORDER = themed("8c7b58ff", "4a4b55ff");
    public static final Color BORDER_COLOR = themed("8c7b58ff", "4a4b55ff");
    public static final Color FLAG_BORDER = themed("8c7b58ff", "4a4b55ff");
    public static final Color FRAME_BORDER = themed("8c7b58ff", "4a4b55ff");
    public static final Color OUTLINE = themed("8c7b58ff", "4a4b55ff");
    public static final Color border = themed("8c7b58ff", "4a4b55ff");
    public static final Color borderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color buttonFrameColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color chipBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color chipFill = themed("8c7b58ff", "4a4b55ff");
    public static final Color colorBorder = themed("8c7b58ff", "4a4b55ff");
    public static final Color colorFrame = themed("8c7b58ff", "4a4b55ff");
    public static final Color colorLine = themed("8c7b58ff", "4a4b55ff");
    public static final Color colorOutline = themed("8c7b58ff", "4a4b55ff");
    public static final Color defaultBorder = themed("8c7b58ff", "4a4b55ff");
    public static final Color defaultBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color flagBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color frameBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color frameColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color gridColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color iconBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color iconFrameColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color lineColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color lineStrongColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color outline = themed("8c7b58ff", "4a4b55ff");
    public static final Color outlineColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color panelBorder = themed("8c7b58ff", "4a4b55ff");
    public static final Color panelBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color panelFrame = themed("8c7b58ff", "4a4b55ff");
    public static final Color rowFrame = themed("8c7b58ff", "4a4b55ff");
    public static final Color rule = themed("8c7b58ff", "4a4b55ff");
    public static final Color strokeColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color thinBorderColor = themed("8c7b58ff", "4a4b55ff");
    public static final Color underlineColor = themed("8c7b58ff", "4a4b55ff");
    // button
    public static final Color BUTTON_COLOR = themed("c9b48aff", "34363fff");
    public static final Color BUTTON_FILL = themed("c9b48aff", "34363fff");
    public static final Color addButtonColor = themed("c9b48aff", "34363fff");
    public static final Color buttonBg = themed("c9b48aff", "34363fff");
    public static final Color buttonColor = themed("c9b48aff", "34363fff");
    public static final Color buttonFill = themed("c9b48aff", "34363fff");
    public static final Color buttonFillColor = themed("c9b48aff", "34363fff");
    public static final Color buttonIdle = themed("c9b48aff", "34363fff");
    public static final Color closeButtonFill = themed("c9b48aff", "34363fff");
    public static final Color colorButton = themed("c9b48aff", "34363fff");
    public static final Color controlColor = themed("c9b48aff", "34363fff");
    public static final Color defaultButtonColor = themed("c9b48aff", "34363fff");
    public static final Color orderButtonColor = themed("c9b48aff", "34363fff");
    public static final Color secondaryButtonColor = themed("c9b48aff", "34363fff");
    public static final Color secondaryColor = themed("c9b48aff", "34363fff");
    public static final Color stepButtonColor = themed("c9b48aff", "34363fff");
    public static final Color toggleColor = themed("c9b48aff", "34363fff");
    public static final Color toggleOffColor = themed("c9b48aff", "34363fff");
    // card
    public static final Color CELL = themed("f4ecd8ff", "2a2b32ff");
    public static final Color CELL_COLOR = themed("f4ecd8ff", "2a2b32ff");
    public static final Color boxColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color canvasBgColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color cardBackground = themed("f4ecd8ff", "2a2b32ff");
    public static final Color cardColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color cardFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color cellBackground = themed("f4ecd8ff", "2a2b32ff");
    public static final Color cellFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color evenRow = themed("f4ecd8ff", "2a2b32ff");
    public static final Color fieldColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color inputBaseColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color itemColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color listBackgroundColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color nodeFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color noteColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color oddRow = themed("f4ecd8ff", "2a2b32ff");
    public static final Color pairFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color patternColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color previewFillColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowColorEven = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowColorOdd = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowEven = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowEvenColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowOdd = themed("f4ecd8ff", "2a2b32ff");
    public static final Color rowOddColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color statusBoxColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color stripeColor = themed("f4ecd8ff", "2a2b32ff");
    public static final Color toastBackground = themed("f4ecd8ff", "2a2b32ff");
    public static final Color tooltipBackground = themed("f4ecd8ff", "2a2b32ff");
    public static final Color tooltipFill = themed("f4ecd8ff", "2a2b32ff");
    public static final Color valueBoxColor = themed("f4ecd8ff", "2a2b32ff");
    // disabled
    public static final Color DISABLED_TEXT = themed("9c9584ff", "5c5c64ff");
    public static final Color colorInactive = themed("9c9584ff", "5c5c64ff");
    public static final Color colorInactiveText = themed("9c9584ff", "5c5c64ff");
    public static final Color colorOffText = themed("9c9584ff", "5c5c64ff");
    public static final Color colorTextDisabled = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledButtonColor = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledColor = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledFill = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledIcon = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledText = themed("9c9584ff", "5c5c64ff");
    public static final Color disabledTextColor = themed("9c9584ff", "5c5c64ff");
    public static final Color emptyColor = themed("9c9584ff", "5c5c64ff");
    public static final Color emptySwatchColor = themed("9c9584ff", "5c5c64ff");
    public static final Color hiddenColor = themed("9c9584ff", "5c5c64ff");
    public static final Color inactiveColor = themed("9c9584ff", "5c5c64ff");
    public static final Color lockedRowColor = themed("9c9584ff", "5c5c64ff");
    public static final Color pendingColor = themed("9c9584ff", "5c5c64ff");
    public static final Color textDisabled = themed("9c9584ff", "5c5c64ff");
    // divider
    public static final Color DIVIDER = themed("b8a882ff", "3a3b44ff");
    public static final Color colorDivider = themed("b8a882ff", "3a3b44ff");
    public static final Color dashColor = themed("b8a882ff", "3a3b44ff");
    public static final Color dividerColor = themed("b8a882ff", "3a3b44ff");
    public static final Color separatorColor = themed("b8a882ff", "3a3b44ff");
    // highlight
    public static final Color ACCENT_GOLD = themed("a86f10ff", "f0c860ff");
    public static final Color HIGHLIGHT = themed("a86f10ff", "f0c860ff");
    public static final Color HIGHLIGHT_BG = themed("a86f10ff", "f0c860ff");
    public static final Color KNOB = themed("a86f10ff", "f0c860ff");
    public static final Color SCROLL_THUMB = themed("a86f10ff", "f0c860ff");
    public static final Color TITLE = themed("a86f10ff", "f0c860ff");
    public static final Color TITLE_COLOR = themed("a86f10ff", "f0c860ff");
    public static final Color accentText = themed("a86f10ff", "f0c860ff");
    public static final Color accentTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color activeTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color brightText = themed("a86f10ff", "f0c860ff");
    public static final Color brightTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color colorKnob = themed("a86f10ff", "f0c860ff");
    public static final Color colorTitle = themed("a86f10ff", "f0c860ff");
    public static final Color dotColor = themed("a86f10ff", "f0c860ff");
    public static final Color emphasisColor = themed("a86f10ff", "f0c860ff");
    public static final Color flashColor = themed("a86f10ff", "f0c860ff");
    public static final Color gaugeMarker = themed("a86f10ff", "f0c860ff");
    public static final Color glow = themed("a86f10ff", "f0c860ff");
    public static final Color glowColor = themed("a86f10ff", "f0c860ff");
    public static final Color goalTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color goldColor = themed("a86f10ff", "f0c860ff");
    public static final Color handleColor = themed("a86f10ff", "f0c860ff");
    public static final Color headingColor = themed("a86f10ff", "f0c860ff");
    public static final Color highlight = themed("a86f10ff", "f0c860ff");
    public static final Color highlightBgColor = themed("a86f10ff", "f0c860ff");
    public static final Color highlightBorder = themed("a86f10ff", "f0c860ff");
    public static final Color highlightBoxColor = themed("a86f10ff", "f0c860ff");
    public static final Color highlightColor = themed("a86f10ff", "f0c860ff");
    public static final Color highlightFill = themed("a86f10ff", "f0c860ff");
    public static final Color highlightText = themed("a86f10ff", "f0c860ff");
    public static final Color highlightTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color idleKnobColor = themed("a86f10ff", "f0c860ff");
    public static final Color knobColor = themed("a86f10ff", "f0c860ff");
    public static final Color knobFill = themed("a86f10ff", "f0c860ff");
    public static final Color markerColor = themed("a86f10ff", "f0c860ff");
    public static final Color palette7 = themed("2e7d32ff", "6fcf73ff");
    public static final Color ringColor = themed("a86f10ff", "f0c860ff");
    public static final Color rowHighlight = themed("a86f10ff", "f0c860ff");
    public static final Color rowHighlightColor = themed("a86f10ff", "f0c860ff");
    public static final Color scrollThumbColor = themed("a86f10ff", "f0c860ff");
    public static final Color selectedTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color signColor = themed("a86f10ff", "f0c860ff");
    public static final Color thumbBorderColor = themed("a86f10ff", "f0c860ff");
    public static final Color thumbColor = themed("a86f10ff", "f0c860ff");
    public static final Color thumbFillColor = themed("a86f10ff", "f0c860ff");
    public static final Color tickColor = themed("a86f10ff", "f0c860ff");
    public static final Color titleColor = themed("a86f10ff", "f0c860ff");
    public static final Color titleTextColor = themed("a86f10ff", "f0c860ff");
    public static final Color trackStart = themed("a86f10ff", "f0c860ff");
    // hover
    public static final Color HOVER_COLOR = themed("dccba0ff", "3f414bff");
    public static final Color SURFACE_FOCUSED = themed("dccba0ff", "3f414bff");
    public static final Color buttonHoverColor = themed("dccba0ff", "3f414bff");
    public static final Color clearHoverColor = themed("dccba0ff", "3f414bff");
    public static final Color colorHover = themed("dccba0ff", "3f414bff");
    public static final Color focusColor = themed("dccba0ff", "3f414bff");
    public static final Color hoverBackground = themed("dccba0ff", "3f414bff");
    public static final Color hoverColor = themed("dccba0ff", "3f414bff");
    public static final Color hoverFill = themed("dccba0ff", "3f414bff");
    public static final Color hoverFillColor = themed("dccba0ff", "3f414bff");
    public static final Color hoverRowColor = themed("dccba0ff", "3f414bff");
    public static final Color hoveredRow = themed("dccba0ff", "3f414bff");
    // icon
    public static final Color DEFAULT_TINT = themed("2b2418ff", "ecebe6ff");
    public static final Color ICON = themed("2b2418ff", "ecebe6ff");
    public static final Color closeIconColor = themed("2b2418ff", "ecebe6ff");
    public static final Color colorIcon = themed("2b2418ff", "ecebe6ff");
    public static final Color colorIconDefault = themed("2b2418ff", "ecebe6ff");
    public static final Color defaultTint = themed("2b2418ff", "ecebe6ff");
    public static final Color dimIconColor = themed("2b2418ff", "ecebe6ff");
    public static final Color emblemColor = themed("2b2418ff", "ecebe6ff");
    public static final Color iconColor = themed("2b2418ff", "ecebe6ff");
    public static final Color iconEnabled = themed("2b2418ff", "ecebe6ff");
    public static final Color iconIdle = themed("2b2418ff", "ecebe6ff");
    public static final Color iconTint = themed("2b2418ff", "ecebe6ff");
    public static final Color iconTintColor = themed("2b2418ff", "ecebe6ff");
    public static final Color infantryTint = themed("2b2418ff", "ecebe6ff");
    public static final Color optionIconColor = themed("2b2418ff", "ecebe6ff");
    public static final Color pipColor = themed("2b2418ff", "ecebe6ff");
    public static final Color tintColor = themed("2b2418ff", "ecebe6ff");
    // info
    public static final Color CALL_BUTTON = themed("1f5f8bff", "7dd3fcff");
    public static final Color allianceColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color blueColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color diplomacyColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color influenceColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color infoColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color landingColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color linkColor = themed("1f5f8bff", "7dd3fcff");
    public static final Color palette10 = themed("6b6355ff", "9a9aa2ff");
    public static final Color palette3 = themed("1f5f8bff", "7dd3fcff");
    public static final Color relationColor = themed("1f5f8bff", "7dd3fcff");
    // muted
    public static final Color DARK_TEXT = themed("6b6355ff", "9a9aa2ff");
    public static final Color HINT_TEXT = themed("6b6355ff", "9a9aa2ff");
    public static final Color SECONDARY_TEXT = themed("6b6355ff", "9a9aa2ff");
    public static final Color TEXT_DARK = themed("6b6355ff", "9a9aa2ff");
    public static final Color TEXT_DIM = themed("6b6355ff", "9a9aa2ff");
    public static final Color TEXT_MUTED = themed("6b6355ff", "9a9aa2ff");
    public static final Color TEXT_SECONDARY = themed("6b6355ff", "9a9aa2ff");
    public static final Color altColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color badgeDimColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorHint = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorIconDim = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorMuted = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorSubtext = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorSubtle = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorTextMuted = themed("6b6355ff", "9a9aa2ff");
    public static final Color colorTextSecondary = themed("6b6355ff", "9a9aa2ff");
    public static final Color darkText = themed("6b6355ff", "9a9aa2ff");
    public static final Color darkTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color detailColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color dimColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color dimText = themed("6b6355ff", "9a9aa2ff");
    public static final Color dimTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color footerTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color hintColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color hintTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedAccent = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedBorder = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedInk = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedText = themed("6b6355ff", "9a9aa2ff");
    public static final Color mutedTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color placeholderIcon = themed("6b6355ff", "9a9aa2ff");
    public static final Color secondaryFill = themed("6b6355ff", "9a9aa2ff");
    public static final Color secondaryText = themed("6b6355ff", "9a9aa2ff");
    public static final Color secondaryTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color selectedAltColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color softColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color subText = themed("6b6355ff", "9a9aa2ff");
    public static final Color subtleColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color subtleTextColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color tertiaryColor = themed("6b6355ff", "9a9aa2ff");
    public static final Color textMuted = themed("6b6355ff", "9a9aa2ff");
    public static final Color textSecondary = themed("6b6355ff", "9a9aa2ff");
    // negative
    public static final Color BADGE_TEXT = themed("b3261eff", "ef6b62ff");
    public static final Color CLOSE_COLOR = themed("b3261eff", "ef6b62ff");
    public static final Color ERROR = themed("b3261eff", "ef6b62ff");
    public static final Color ERROR_COLOR = themed("b3261eff", "ef6b62ff");
    public static final Color LOSS = themed("b3261eff", "ef6b62ff");
    public static final Color NEGATIVE_COLOR = themed("b3261eff", "ef6b62ff");
    public static final Color RED = themed("b3261eff", "ef6b62ff");
    public static final Color WAR_BUTTON = themed("b3261eff", "ef6b62ff");
    public static final Color alertColor = themed("b3261eff", "ef6b62ff");
    public static final Color attackColor = themed("b3261eff", "ef6b62ff");
    public static final Color badColor = themed("b3261eff", "ef6b62ff");
    public static final Color cancelColor = themed("b3261eff", "ef6b62ff");
    public static final Color colorBad = themed("b3261eff", "ef6b62ff");
    public static final Color colorDanger = themed("b3261eff", "ef6b62ff");
    public static final Color colorNegative = themed("b3261eff", "ef6b62ff");
    public static final Color colorStrike = themed("b3261eff", "ef6b62ff");
    public static final Color dangerBackground = themed("b3261eff", "ef6b62ff");
    public static final Color dangerButtonColor = themed("b3261eff", "ef6b62ff");
    public static final Color dangerColor = themed("b3261eff", "ef6b62ff");
    public static final Color dangerFill = themed("b3261eff", "ef6b62ff");
    public static final Color dangerHoverColor = themed("b3261eff", "ef6b62ff");
    public static final Color declineColor = themed("b3261eff", "ef6b62ff");
    public static final Color deleteButtonColor = themed("b3261eff", "ef6b62ff");
    public static final Color errorColor = themed("b3261eff", "ef6b62ff");
    public static final Color failColor = themed("b3261eff", "ef6b62ff");
    public static final Color failFill = themed("b3261eff", "ef6b62ff");
    public static final Color lossColor = themed("b3261eff", "ef6b62ff");
    public static final Color negative = themed("b3261eff", "ef6b62ff");
    public static final Color negativeColor = themed("b3261eff", "ef6b62ff");
    public static final Color palette1 = themed("2e7d32ff", "6fcf73ff");
    public static final Color palette9 = themed("b3261eff", "ef6b62ff");
    public static final Color redColor = themed("b3261eff", "ef6b62ff");
    public static final Color sellColor = themed("b3261eff", "ef6b62ff");
    public static final Color shockColor = themed("b3261eff", "ef6b62ff");
    public static final Color statusShortageColor = themed("b3261eff", "ef6b62ff");
    public static final Color textBad = themed("b3261eff", "ef6b62ff");
    // neutral
    public static final Color NEUTRAL = themed("8a8a8aff", "8f8f96ff");
    public static final Color NEUTRAL_COLOR = themed("8a8a8aff", "8f8f96ff");
    public static final Color colorNeutral = themed("8a8a8aff", "8f8f96ff");
    public static final Color midColor = themed("8a8a8aff", "8f8f96ff");
    public static final Color neutralButtonColor = themed("8a8a8aff", "8f8f96ff");
    public static final Color neutralColor = themed("8a8a8aff", "8f8f96ff");
    public static final Color palette6 = themed("b86e00ff", "f2a93bff");
    // onaccent
    public static final Color onAccentColor = themed("ffffffff", "1a1b1fff");
    public static final Color onAccentColorDark = themed("ffffffff", "1a1b1fff");
    public static final Color onFillColor = themed("ffffffff", "1a1b1fff");
    public static final Color onGoldColor = themed("ffffffff", "1a1b1fff");
    public static final Color onTextColor = themed("ffffffff", "1a1b1fff");
    // overlay
    public static final Color backdropColor = themed("00000066", "000000a0");
    public static final Color overlayColor = themed("00000066", "000000a0");
    // panel
    public static final Color FRAME_FILL = themed("ece2c8f2", "1e1f25f2");
    public static final Color HEADER_BG = themed("ece2c8f2", "1e1f25f2");
    public static final Color PANEL_BACKGROUND = themed("ece2c8f2", "1e1f25f2");
    public static final Color PANEL_BG = themed("ece2c8f2", "1e1f25f2");
    public static final Color PANEL_COLOR = themed("ece2c8f2", "1e1f25f2");
    public static final Color SURFACE = themed("ece2c8f2", "1e1f25f2");
    public static final Color backColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color baseColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color bgColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color calmBackground = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorBanner = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorBase = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorCustom = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorDragFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorDrop = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorIconHeader = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorIdle = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorLevel2 = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorOk = themed("ece2c8f2", "1e1f25f2");
    public static final Color colorPanel = themed("ece2c8f2", "1e1f25f2");
    public static final Color defaultBgColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color defaultColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color enabledColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color fallbackColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color fillColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color headerColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color headerFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color headerFillColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color idleColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color idleFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color lightColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color normalColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color normalFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelBackground = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelBg = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelBgColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelFillColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color panelLight = themed("ece2c8f2", "1e1f25f2");
    public static final Color plainFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color rootFill = themed("ece2c8f2", "1e1f25f2");
    public static final Color shadeColor = themed("ece2c8f2", "1e1f25f2");
    public static final Color statusColor = themed("ece2c8f2", "1e1f25f2");
    // paneldark
    public static final Color darkColor = themed("d8cbabff", "16171bff");
    public static final Color panelDark = themed("d8cbabff", "16171bff");
    // posfill
    public static final Color tutorialColor = themed("3d8b40ff", "2f7a3aff");
    // positive
    public static final Color ALLY_TEXT = themed("2e7d32ff", "6fcf73ff");
    public static final Color GAIN = themed("2e7d32ff", "6fcf73ff");
    public static final Color GREEN = themed("2e7d32ff", "6fcf73ff");
    public static final Color POSITIVE = themed("2e7d32ff", "6fcf73ff");
    public static final Color POSITIVE_COLOR = themed("2e7d32ff", "6fcf73ff");
    public static final Color SUCCESS = themed("2e7d32ff", "6fcf73ff");
    public static final Color acceptColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color affordFill = themed("2e7d32ff", "6fcf73ff");
    public static final Color affordFillHover = themed("2e7d32ff", "6fcf73ff");
    public static final Color buyColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color checkColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color colorGood = themed("2e7d32ff", "6fcf73ff");
    public static final Color colorPositive = themed("2e7d32ff", "6fcf73ff");
    public static final Color confirmColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color confirmFill = themed("2e7d32ff", "6fcf73ff");
    public static final Color economicColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color fundColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color gainColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color goodColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color greenColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color okColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color palette0 = themed("a86f10ff", "f0c860ff");
    public static final Color palette8 = themed("b86e00ff", "f2a93bff");
    public static final Color passColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color passFill = themed("2e7d32ff", "6fcf73ff");
    public static final Color positiveColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color statusRunningColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color successColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color successTextColor = themed("2e7d32ff", "6fcf73ff");
    public static final Color textGood = themed("2e7d32ff", "6fcf73ff");
    // purple
    public static final Color DOCTRINE_ACTIVE = themed("6a3d9aff", "b48ae6ff");
    public static final Color DOCTRINE_ICON = themed("6a3d9aff", "b48ae6ff");
    public static final Color militaryColor = themed("6a3d9aff", "b48ae6ff");
    public static final Color palette12 = themed("b8862bff", "e0b050ff");
    public static final Color palette4 = themed("6a3d9aff", "b48ae6ff");
    // selected
    public static final Color ACTIVE_COLOR = themed("e6c77aff", "4b4536ff");
    public static final Color BADGE_ACTIVE_BG = themed("e6c77aff", "4b4536ff");
    public static final Color activeColor = themed("e6c77aff", "4b4536ff");
    public static final Color activeFill = themed("e6c77aff", "4b4536ff");
    public static final Color cardSelectedFill = themed("e6c77aff", "4b4536ff");
    public static final Color colorSelected = themed("e6c77aff", "4b4536ff");
    public static final Color colorSelection = themed("e6c77aff", "4b4536ff");
    public static final Color playerColor = themed("e6c77aff", "4b4536ff");
    public static final Color pressedColor = themed("e6c77aff", "4b4536ff");
    public static final Color rowSelected = themed("e6c77aff", "4b4536ff");
    public static final Color selectColor = themed("e6c77aff", "4b4536ff");
    public static final Color selectedBg = themed("e6c77aff", "4b4536ff");
    public static final Color selectedBorder = themed("e6c77aff", "4b4536ff");
    public static final Color selectedColor = themed("e6c77aff", "4b4536ff");
    public static final Color selectedFill = themed("e6c77aff", "4b4536ff");
    public static final Color selectedItemFill = themed("e6c77aff", "4b4536ff");
    public static final Color selectedRow = themed("e6c77aff", "4b4536ff");
    public static final Color selectedRowColor = themed("e6c77aff", "4b4536ff");
    public static final Color selection = themed("e6c77aff", "4b4536ff");
    public static final Color selectionColor = themed("e6c77aff", "4b4536ff");
    public static final Color selectionMarkerColor = themed("e6c77aff", "4b4536ff");
    // shadow
    public static final Color dropShadowColor = themed("00000040", "00000080");
    public static final Color shadowColor = themed("00000040", "00000080");
    // text
    public static final Color BODY = themed("2b2418ff", "ecebe6ff");
    public static final Color RANK_TEXT_COLOR = themed("2b2418ff", "ecebe6ff");
    public static final Color TEXT = themed("2b2418ff", "ecebe6ff");
    public static final Color TEXT_LIGHT = themed("2b2418ff", "ecebe6ff");
    public static final Color TEXT_PRIMARY = themed("2b2418ff", "ecebe6ff");
    public static final Color baseTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color bodyTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color buttonText = themed("2b2418ff", "ecebe6ff");
    public static final Color buttonTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color colorText = themed("2b2418ff", "ecebe6ff");
    public static final Color colorTextPrimary = themed("2b2418ff", "ecebe6ff");
    public static final Color defaultTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color hoverTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color inkColor = themed("2b2418ff", "ecebe6ff");
    public static final Color labelColor = themed("2b2418ff", "ecebe6ff");
    public static final Color labelTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color lightText = themed("2b2418ff", "ecebe6ff");
    public static final Color lightTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color neutralTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color primaryTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color textColor = themed("2b2418ff", "ecebe6ff");
    public static final Color textPrimary = themed("2b2418ff", "ecebe6ff");
    public static final Color toastTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color tooltipText = themed("2b2418ff", "ecebe6ff");
    public static final Color tooltipTextColor = themed("2b2418ff", "ecebe6ff");
    public static final Color valueTextColor = themed("2b2418ff", "ecebe6ff");
    // track
    public static final Color BAR_BACKGROUND = themed("c4b596ff", "2f3038ff");
    public static final Color TRACK = themed("c4b596ff", "2f3038ff");
    public static final Color TRACK_COLOR = themed("c4b596ff", "2f3038ff");
    public static final Color barBackground = themed("c4b596ff", "2f3038ff");
    public static final Color barColor = themed("c4b596ff", "2f3038ff");
    public static final Color barFillColor = themed("c4b596ff", "2f3038ff");
    public static final Color barHighColor = themed("c4b596ff", "2f3038ff");
    public static final Color barLowColor = themed("c4b596ff", "2f3038ff");
    public static final Color barTrack = themed("c4b596ff", "2f3038ff");
    public static final Color barTrackColor = themed("c4b596ff", "2f3038ff");
    public static final Color colorScrollTrack = themed("c4b596ff", "2f3038ff");
    public static final Color colorTrack = themed("c4b596ff", "2f3038ff");
    public static final Color gaugeBackground = themed("c4b596ff", "2f3038ff");
    public static final Color progressTrackColor = themed("c4b596ff", "2f3038ff");
    public static final Color scrollBarColor = themed("c4b596ff", "2f3038ff");
    public static final Color scrollTrackColor = themed("c4b596ff", "2f3038ff");
    public static final Color sliderColor = themed("c4b596ff", "2f3038ff");
    public static final Color trackColor = themed("c4b596ff", "2f3038ff");
    public static final Color trackFill = themed("c4b596ff", "2f3038ff");
    // warning
    public static final Color AMBER = themed("b86e00ff", "f2a93bff");
    public static final Color WARNING = themed("b86e00ff", "f2a93bff");
    public static final Color WARNING_COLOR = themed("b86e00ff", "f2a93bff");
    public static final Color caution = themed("b86e00ff", "f2a93bff");
    public static final Color cautionColor = themed("b86e00ff", "f2a93bff");
    public static final Color colorWarn = themed("b86e00ff", "f2a93bff");
    public static final Color colorWarning = themed("b86e00ff", "f2a93bff");
    public static final Color palette11 = themed("2b2418ff", "ecebe6ff");
    public static final Color palette2 = themed("b3261eff", "ef6b62ff");
    public static final Color statusPausedColor = themed("b86e00ff", "f2a93bff");
    public static final Color textWarn = themed("b86e00ff", "f2a93bff");
    public static final Color warnColor = themed("b86e00ff", "f2a93bff");
    public static final Color warnText = themed("b86e00ff", "f2a93bff");
    public static final Color warningColor = themed("b86e00ff", "f2a93bff");
    public static final Color warningFill = themed("b86e00ff", "f2a93bff");
    // white
    public static final Color tutorialTextColor = themed("ffffffff", "ffffffff");
    /**
     * The arrays hold the themed Color objects themselves, so their first entries follow setTheme;
     * Color.WHITE is the library constant and is not themed. indexedColor picks entry 1 for ids in
     * ImageManager.iconIds and entry 0 otherwise, the same split iconTint makes.
     */
    public static final Color[] iconColors = {iconColor, Color.WHITE};
    public static final Color[] captionIconColors = {mutedTextColor, Color.WHITE};

    /** A colour with a light-theme and a dark-theme value (hex rrggbbaa); it follows setTheme. */
    public static Color themed(String light, String dark) {
        // Both strings are parsed once here and kept in the pair, which setTheme later copies
        // from.
        Color[] pair = {Color.valueOf(light), Color.valueOf(dark)};
        // The returned colour is a copy of the current theme's value, not the parsed object
        // itself. setTheme changes it with set(), and if this were the pair's own entry, switching
        // to dark would overwrite the stored light value and the light theme could not come back.
        Color color = new Color(pair[theme]);
        synchronized (themedColors) {
            // Entries are appended and never removed, so every call, including calls through the
            // forwarding names below, adds one more colour that setTheme updates for the rest of
            // the run.
            themedColors.add(color);
            themePairs.add(pair);
        }
        return color;
    }

    // ---------------------------------------------------------------- theme

    public static Color themeColor(String light, String dark) {
        // Like each forward below, this registers a new themed entry on every call, exactly as
        // themed does; the result follows setTheme.
        return themed(light, dark);
    }

    public static Color themedColor(String light, String dark) {
        return themed(light, dark);
    }

    public static Color pairColor(String light, String dark) {
        return themed(light, dark);
    }

    public static Color colorOf(String light, String dark) {
        return themed(light, dark);
    }

    public static Color colorFromHex(String light, String dark) {
        return themed(light, dark);
    }

    public static Color parseColor(String light, String dark) {
        return themed(light, dark);
    }

    public static Color pickHexColor(String light, String dark) {
        return themed(light, dark);
    }

    public static Color gradientColors(String light, String dark) {
        return themed(light, dark);
    }

    public static Color pickColor(String light, String dark) {
        return themed(light, dark);
    }

    /** The one of two given colours that belongs to the current theme. */
    public static Color pickColor(Color light, Color dark) {
        // Chooses by the theme at the moment of the call and returns one of the given objects;
        // unlike a themed colour the result does not change when the theme is switched later.
        return theme == 1 ? dark : light;
    }

    /** Switches every themed colour to theme t (0 light, 1 dark) in place. */
    public static void setTheme(int t) {
        // Any value other than 1 selects the light theme, so setTheme(2) or setTheme(-1) gives
        // theme 0.
        theme = t == 1 ? 1 : 0;
        synchronized (themedColors) {
            for (int i = 0; i < themedColors.size(); i++) {
                // set() copies the pair's values into the existing object, so the fields declared
                // final still change and every holder of the reference, such as the iconColors
                // array, sees the new theme without being told.
                themedColors.get(i).set(themePairs.get(i)[theme]);
            }
        }
    }

    public static void applyTheme(int t) {
        setTheme(t);
    }

    /** Takes the theme from the saved settings again. */
    public static void reloadSkin() {
        // Reads uiTheme from the GameSettings singleton and passes it to setTheme, which maps any
        // value but 1 to light.
        setTheme(GameSettings.getInstance().uiTheme);
    }

    public static boolean isDarkTheme() {
        return theme == 1;
    }

    public static boolean isDark() {
        return theme == 1;
    }

    public static boolean isDarkMode() {
        return theme == 1;
    }

    public static boolean isLightTheme() {
        return theme == 0;
    }

    /** The light theme draws highlighted frames in its accent tone; the dark one does not. */
    public static boolean hasPositiveTone() {
        return theme == 0;
    }

    /** On for half of each second: drives blinking cursors and markers. */
    public static boolean blinkOn() {
        // Whole half-seconds since the epoch, taken modulo 2: at 1250 ms the quotient is 2, giving
        // true; at 1750 ms it is 3, giving false. The result is true for 500 ms and false for the
        // next 500 ms, and every caller in the same half-second gets the same answer.
        return System.currentTimeMillis() / 500L % 2L == 0L;
    }

    public static boolean isHighlighted() {
        return blinkOn();
    }

    // ---------------------------------------------------------------- scale and metrics

    /** Reads the device density and the user's UI, density and text scales. */
    public static void refreshMetrics() {
        GameSettings settings = GameSettings.getInstance();
        float device = Gdx.graphics != null ? Gdx.graphics.getDensity() : 1.0F;
        // Each factor falls back to 1 when it is not positive, and Gdx.graphics is null before the
        // application starts. For example a device density of 2.0 with a saved uiDensity of 0
        // gives density 2.0.
        density = (device > 0.0F ? device : 1.0F) * (settings.uiDensity > 0.0F ? settings.uiDensity : 1.0F);
        uiScale = settings.uiScale > 0.0F ? settings.uiScale : 1.0F;
        // textScale is set to the same value as fontScale; makeFont reads fontScale.
        fontScale = settings.fontScale > 0.0F ? settings.fontScale : 1.0F;
        textScale = fontScale;
        // Continuing the example, a uiScale of 1.25 gives scale 2.5, written into all four scale
        // fields.
        scale = scaleFactor = scaleX = scaleY = density * uiScale;
        // Must follow the scale assignment, since dp reads scale: at scale 2.5, dp(40) is 100
        // pixels. Computed earlier it would use the previous scale.
        defaultHeight = dp(40);
        // Set last, after every value is in place; ensureMetrics reads this flag so refreshMetrics
        // runs at most once through that path, while syncScale and reloadFonts always read the
        // settings again.
        metricsReady = true;
    }

    private static boolean metricsReady;

    public static void ensureMetrics() {
        // Only the first call does any work; later changes to the settings need syncScale or
        // reloadFonts to take effect.
        if (!metricsReady) refreshMetrics();
    }

    public static void syncScale() {
        refreshMetrics();
    }

    /** Metrics and fonts are ready after this. */
    public static void prepare() {
        ensureMetrics();
        // font is null only until the first reloadFonts, so prepare makes fonts once and keeps
        // them even if the scale changes afterwards.
        if (font == null) reloadFonts();
    }

    public static int dp(int v) {
        // Multiplies in float and rounds to the nearest whole pixel, halves going up: dp(5) at
        // scale 1.5 is 7.5, giving 8; dp(1) at scale 0.4 is 0. Callers that need a visible line
        // wrap the result in Math.max(1, ...).
        return Math.round(v * scale);
    }

    public static int dp(float v) {
        return Math.round(v * scale);
    }

    public static int scale(int v) {
        return dp(v);
    }

    public static int scale(float v) {
        return dp(v);
    }

    public static int scaled(int v) {
        return dp(v);
    }

    public static int scaled(float v) {
        return dp(v);
    }

    public static int scaledPx(int v) {
        return dp(v);
    }

    public static int scaledPx(float v) {
        return dp(v);
    }

    public static int px(int v) {
        return dp(v);
    }

    public static int dimen(int v) {
        return dp(v);
    }

    public static int scaleForUi(int v) {
        return dp(v);
    }

    public static int scaledDp(int v) {
        return dp(v);
    }

    public static int scaleUnit(int v) {
        return dp(v);
    }

    public static int scaleInset(int v) {
        return dp(v);
    }

    public static int inset(int v) {
        return dp(v);
    }

    public static int radius(int v) {
        return dp(v);
    }

    public static int scaledSize(int v) {
        return dp(v);
    }

    public static int dpCeil(int v) {
        // Rounds up instead of to nearest: at scale 1.1, dp(3) is 3 but dpCeil(3) is 4, since 3.3
        // goes up.
        return (int) Math.ceil(v * scale);
    }

    public static float uiScale(int v) {
        // Multiplies by scale, not by the uiScale field of the same name, and keeps the fraction.
        return v * scale;
    }

    public static float dpf(float v) {
        return v * scale;
    }

    public static float dpF(float v) {
        return v * scale;
    }

    public static float dpFloat(float v) {
        return v * scale;
    }

    public static float dpExact(float v) {
        return v * scale;
    }

    public static float scaledF(float v) {
        return v * scale;
    }

    public static float scaledFloat(float v) {
        return v * scale;
    }

    public static float scaleFloat(float v) {
        return v * scale;
    }

    public static float scaleF(float v) {
        return v * scale;
    }

    public static float scaleLine(float v) {
        return v * scale;
    }

    /** A scaled length kept to at least one whole pixel. */
    public static int snapPx(int v) {
        // Takes a value that is already in pixels and does not scale it; it only lifts 0 and
        // negatives to 1.
        return Math.max(1, v);
    }

    public static int snapPixels(int v) {
        return Math.max(1, v);
    }

    public static int pixelAligned(int v) {
        return Math.max(1, v);
    }

    public static int strokeWidth(int v) {
        return Math.max(1, v);
    }

    public static int cornerRadius(int v) {
        // Negatives become 0 and positives pass unchanged; unlike snapPx a zero radius is allowed,
        // which fillRounded treats as square corners.
        return Math.max(0, v);
    }

    public static int innerPad(int v) {
        return Math.max(0, v);
    }

    public static int headerHeight() {
        // 48 units scaled: at scale 2 this is 96 pixels.
        return dp(48);
    }

    /** A header that holds a title of the given height with padding above and below. */
    public static int headerHeight(int titleHeight) {
        // The title height is taken as pixels and only the padding is scaled: a title of 22 pixels
        // at scale 2 gives 22 + 32 = 54.
        return titleHeight + dp(16);
    }

    public static int topInset() {
        // The device's safe inset at the top in pixels, and 0 when Gdx.graphics is not yet set.
        return Gdx.graphics != null ? Gdx.graphics.getSafeInsetTop() : 0;
    }

    public static int getTopInset() {
        return topInset();
    }

    public static int statusBarHeight() {
        return topInset();
    }

    public static int bottomInset() {
        return Gdx.graphics != null ? Gdx.graphics.getSafeInsetBottom() : 0;
    }

    public static int topBarHeight() {
        return defaultHeight;
    }

    /** Where panels under the top bar start. */
    public static int pickBarTop() {
        // With a top inset of 24 and defaultHeight of 100 (scale 2.5), panels start at y 124; the
        // y-down projection makes larger values lower on screen.
        return topInset() + defaultHeight;
    }

    public static int standardButtonHeight() {
        return dp(44);
    }

    public static int buttonHeight() {
        return dp(44);
    }

    public static int separatorHeight() {
        // dp(1) rounds to 0 below scale 0.5, so the Math.max keeps the separator one pixel tall.
        return Math.max(1, dp(1));
    }

    /** Less than 720 dp wide: panels stack instead of standing side by side. */
    public static boolean isCompact() {
        // screenWidth is in pixels and the threshold is scaled: at scale 2.5 the limit is 1800, so
        // a 1600-pixel-wide screen counts as compact.
        return screenWidth < dp(720);
    }

    public static boolean isCompactMode() {
        return isCompact();
    }

    public static boolean isCompactScreen() {
        return isCompact();
    }

    /** The shorter side is under 600 dp. */
    public static boolean isPhone() {
        // Uses the shorter side, so turning the device does not change the answer: 1080 by 2400 at
        // scale 2 compares 1080 with 1200 and counts as a phone.
        return Math.min(screenWidth, screenHeight) < dp(600);
    }

    public static boolean isPhoneLayout() {
        return isPhone();
    }

    public static boolean isLandscape() {
        // A square screen counts as landscape and, from isPortrait's strict comparison, not as
        // portrait.
        return screenWidth >= screenHeight;
    }

    public static boolean isPortrait() {
        return screenHeight > screenWidth;
    }

    public static void requestRepaint() {
        // Asks libGDX for one more frame, which matters when continuous rendering is off; it does
        // nothing before Gdx.graphics exists.
        if (Gdx.graphics != null) Gdx.graphics.requestRendering();
    }

    /** A short tick of haptic feedback, when the player has it on. */
    public static void vibrate() {
        // Vibrates for 15 milliseconds only when the hapticEnabled setting is on and Gdx.input
        // exists.
        if (GameSettings.getInstance().hapticEnabled && Gdx.input != null) Gdx.input.vibrate(15);
    }

    public static void touchFeedback() {
        vibrate();
    }

    // ---------------------------------------------------------------- fonts

    /** The UI font's file among the internal assets: the Latin font the language screen also loads. */
    public static final String FONT_FILE = "arial.ttf";
    /**
     * Fonts made with incremental glyphs keep using their generator to render letters on first
     * use, so the generator has to stay alive as long as the fonts it made; reloadFonts disposes
     * it only after disposing those fonts.
     */
    private static FreeTypeFontGenerator generator;
    /**
     * Every font makeFont returns is recorded here so that the next reloadFonts can dispose the
     * old set before making a new one.
     */
    private static final ArrayList<BitmapFont> madeFonts = new ArrayList<>();

    /**
     * Makes the fonts again at the current scale: from the UI font file when it is there (glyphs
     * made as they are first drawn, so every language's letters work), else from libGDX's built-in
     * font scaled to size. Markup is on, so colour tags in texts work.
     */
    public static void reloadFonts() {
        // Reads the settings first so that the new fonts are sized with the current scale and
        // fontScale.
        refreshMetrics();
        // The old fonts go before the generator that feeds them glyphs. Any screen still holding
        // an old font object after this holds a disposed one, so fonts should be read from the
        // fields after each reload.
        for (BitmapFont old : madeFonts) old.dispose();
        madeFonts.clear();
        if (generator != null) {
            generator.dispose();
            generator = null;
        }
        try {
            FileHandle file = Gdx.files.internal(FONT_FILE);
            // A missing file leaves generator null, which sends makeFont down the built-in branch
            // for every size.
            if (file.exists()) generator = new FreeTypeFontGenerator(file);
        } catch (RuntimeException e) {
            // A failure while opening the file is treated like a missing file instead of stopping
            // the reload.
            generator = null;
        }
        // Sizes are in unscaled units: makeFont multiplies each by scale and fontScale, so the six
        // fonts keep their proportions at every UI and text scale.
        BitmapFont tiny = makeFont(11), small = makeFont(14), body = makeFont(17);
        BitmapFont medium = makeFont(19), title = makeFont(22), large = makeFont(28);
        // Each size is one object shared by many names, so the count of fonts made, and disposed
        // on the next reload, stays at six however many names there are.
        tinyFont = badgeFont = tiny;
        smallFont = fontSmall = captionFont = fontSubtext = secondaryFont = traceFont = overlayFont = small;
        font = bodyFont = baseFont = fontBody = defaultFont = fontDefault = mainFont = fontMain = fontNormal = body;
        textFont = labelFont = uiFont = buttonFont = inputFont = nameFont = valueFont = fontValue = body;
        fallbackFont = preferredFont = scaledFont = extraFont = criticalFont = timerFont = body;
        mediumFont = boldFont = medium;
        titleFont = fontTitle = headerFont = headingFont = fontHeading = title;
        largeFont = bigFont = large;
    }

    private static BitmapFont makeFont(int size) {
        // At scale 2 and fontScale 1.1, size 17 gives 37.4, rounded to 37 pixels. At scale 0.5,
        // size 11 gives 5.5, rounded to 6, and any smaller result is lifted to the floor of 6.
        int px = Math.max(6, Math.round(size * scale * fontScale));
        BitmapFont made;
        if (generator != null) {
            FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            p.size = px;
            // Glyphs are rendered when a text first needs them instead of up front, so no
            // character set has to be listed and any letter in the file can be drawn.
            p.incremental = true;
            // Made upside down to match the y-down projection; an unflipped font would draw its
            // glyphs mirrored top to bottom on these screens.
            p.flip = true;
            p.minFilter = Texture.TextureFilter.Linear;
            p.magFilter = Texture.TextureFilter.Linear;
            made = generator.generateFont(p);
        } else {
            // The built-in font is made flipped for the same reason and then scaled so that its
            // line height becomes px; for instance a line height of 20 with px 37 gives a data
            // scale of 1.85.
            made = new BitmapFont(true);
            made.getData().setScale(px / made.getLineHeight() * 1.0F);
        }
        // With markup on, a "[" in a text starts a colour tag, so a literal bracket has to be
        // written as "[[".
        made.getData().markupEnabled = true;
        // Text lands on whole pixels, which keeps linear-filtered glyphs from blurring between
        // pixels.
        made.setUseIntegerPositions(true);
        madeFonts.add(made);
        return made;
    }

    /** Whether the fonts come from the UI font file (true) or the built-in font (false). */
    public static boolean fontMode() {
        // Reports the outcome of the last reloadFonts; it is false before the first reload as
        // well.
        return generator != null;
    }

    private static BitmapFont orBody(BitmapFont f) {
        // A null font argument means the body font. If fonts have not been made yet, prepare makes
        // them, so measuring and drawing work before any screen called reloadFonts.
        if (f != null) return f;
        if (font == null) prepare();
        return font;
    }

    /** Makes the glyphs of the text ahead of drawing (the fonts make glyphs on first use). */
    public static void prepareText(String text) {
        // Laying the text out with the body font forces any missing glyphs to be made now; other
        // fonts are not touched, and the glyph scratch layout is overwritten.
        if (text != null) glyph.setText(orBody(font), text);
    }

    public static int lineHeight(BitmapFont f) {
        // Rounded up so that stacked lines of this height never overlap.
        return (int) Math.ceil(orBody(f).getLineHeight());
    }

    // ---------------------------------------------------------------- measuring

    public static int textWidth(BitmapFont f, String text) {
        // Null and empty texts return 0 before the font is touched. Colour tags are parsed by the
        // layout, so a tag adds nothing to the width.
        if (text == null || text.isEmpty()) return 0;
        measure.setText(orBody(f), text);
        // Rounded up, so a 40.2-pixel text reports 41 and a box of that width holds it.
        return (int) Math.ceil(measure.width);
    }

    public static int textWidthOf(BitmapFont f, String text) {
        return textWidth(f, text);
    }

    public static int measureWidth(BitmapFont f, String text) {
        return textWidth(f, text);
    }

    public static int measureText(BitmapFont f, String text) {
        return textWidth(f, text);
    }

    public static int measureValue(BitmapFont f, String text) {
        return textWidth(f, text);
    }

    /** Width with kerning, unrounded. */
    public static float getKernedWidth(BitmapFont f, String text) {
        // The unrounded width; ellipsize and wrapText compare this value with their limits, so
        // their fitting is not widened by rounding.
        if (text == null || text.isEmpty()) return 0.0F;
        measure.setText(orBody(f), text);
        return measure.width;
    }

    /**
     * The y to draw a line of text at (libGDX draws from the top of the capitals) so that it is
     * centred in the box from y down to y + h.
     */
    public static int centerTextY(BitmapFont f, int y, int h) {
        // Centres the cap height in the box: with y 100, h 40 and a cap height of 14, the result
        // is 100 + round(13) = 113.
        return y + Math.round((h - orBody(f).getCapHeight()) / 2.0F);
    }

    public static int baselineY(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int centerY(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int centeredTextY(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int centerText(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int centerBaseline(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int centeredBaseline(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int textBaseline(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int textBaselineY(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int textY(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int verticalCenter(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int baselineFor(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int alignBaseline(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    public static int textTop(BitmapFont f, int y, int h) {
        return centerTextY(f, y, h);
    }

    // ---------------------------------------------------------------- fitting text

    /** The text cut to fit maxWidth, ending in suffix when cut. */
    public static String ellipsize(BitmapFont f, String text, float maxWidth, String suffix) {
        if (text == null) return "";
        BitmapFont bf = orBody(f);
        // Text that already fits is returned unchanged, with no suffix.
        if (getKernedWidth(bf, text) <= maxWidth) return text;
        // A null suffix cuts without adding anything, as clipText does with an empty one.
        String tail = suffix == null ? "" : suffix;
        int lo = 0, hi = text.length();
        while (lo < hi) {
            // Binary search for the longest prefix whose width with the tail fits. Rounding mid up
            // makes each step move when lo is one below hi. For "Kingdom" where four letters plus
            // "..." fit: mid 4 fits, lo = 4; mid 6 fails, hi = 5; mid 5 fails, hi = 4; the result
            // is "King...". The search assumes width grows with the number of characters, and it
            // counts String chars.
            int mid = (lo + hi + 1) / 2;
            if (getKernedWidth(bf, text.substring(0, mid) + tail) <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        // When not even the tail fits, the result is empty; when the tail fits but no character
        // does, the tail alone is returned.
        return lo == 0 && getKernedWidth(bf, tail) > maxWidth ? "" : text.substring(0, lo) + tail;
    }

    public static String ellipsize(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "...");
    }

    public static String fitText(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "...");
    }

    public static String fitText(BitmapFont f, String text, int maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String fitTextWith(BitmapFont f, String text, int maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String fitToWidth(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "...");
    }

    public static String ellipsizeText(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String ellipsizeToWidth(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String truncate(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "...");
    }

    public static String truncate(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String truncateText(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String truncateToWidth(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "...");
    }

    public static String truncateToWidth(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String truncateWithSuffix(BitmapFont f, String text, int maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    public static String trimText(BitmapFont f, String text, float maxWidth, String suffix) {
        return ellipsize(f, text, maxWidth, suffix);
    }

    /** The text cut to fit, with nothing added. */
    public static String clipText(BitmapFont f, String text, float maxWidth) {
        // With an empty suffix the lo == 0 test in ellipsize compares a zero width, so a text too
        // wide even for one character comes back empty.
        return ellipsize(f, text, maxWidth, "");
    }

    public static String clip(BitmapFont f, String text, float maxWidth) {
        return ellipsize(f, text, maxWidth, "");
    }

    /** The text with line breaks put between words so that no line is wider than maxWidth. */
    public static String wrapText(BitmapFont f, String text, float maxWidth) {
        if (text == null) return "";
        BitmapFont bf = orBody(f);
        StringBuilder out = new StringBuilder(text.length() + 8);
        // The limit of -1 keeps empty trailing paragraphs, so "a\n" still ends with a line break
        // and blank lines between paragraphs stay.
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) out.append('\n');
            StringBuilder line = new StringBuilder();
            // Words are split on single spaces, so spacing inside a line is not kept exactly as
            // given.
            for (String word : paragraphs[p].split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A word that alone is wider than maxWidth is placed on its own line uncut,
                // because a break happens only when the line already holds something. With a width
                // that fits "the big" but not "the big red", the output is "the big\nred".
                if (line.length() > 0 && getKernedWidth(bf, candidate) > maxWidth) {
                    out.append(line).append('\n');
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            // The last line of each paragraph is flushed here, including an empty one for a blank
            // paragraph.
            out.append(line);
        }
        return out.toString();
    }

    /** A new layout of the text wrapped at width, aligned by align (libGDX Align bits). */
    public static GlyphLayout layoutWrapped(BitmapFont f, String text, Color color, int width, int align) {
        // A new GlyphLayout on every call, so the result can be kept across frames; its width is
        // the wrap width and the align value uses libGDX Align bits.
        return new GlyphLayout(orBody(f), text == null ? "" : text, color, width, align, true);
    }

    public static GlyphLayout wrapLayout(BitmapFont f, String text, Color color, int width, int align) {
        return layoutWrapped(f, text, color, width, align);
    }

    // ---------------------------------------------------------------- numbers

    /** Whole numbers as they are up to 9999, larger ones as 12.3K, 4.5M or 6.7B. */
    public static String formatNumber(double v) {
        double a = Math.abs(v);
        // Thresholds use the absolute value so negative numbers keep their sign: -25000 gives
        // "-25K", 1234567 gives "1.2M".
        if (a >= 1.0E9) return trimZero(v / 1.0E9) + "B";
        if (a >= 1.0E6) return trimZero(v / 1.0E6) + "M";
        if (a >= 1.0E4) return trimZero(v / 1.0E3) + "K";
        // Below 10000, whole values print without a fraction (9999 gives "9999", 3.0 gives "3")
        // and others with one decimal (2.5 gives "2.5"). At 10000 the K form starts: 10.0 loses
        // its ".0" and gives "10K".
        if (v == Math.rint(v)) return Long.toString((long) v);
        return String.format(Locale.US, "%.1f", v);
    }

    private static String trimZero(double v) {
        // One decimal in US format, then a trailing ".0" is dropped: 3.04 gives "3", 3.06 gives
        // "3.1".
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public static String formatAmount(double v) {
        return formatNumber(v);
    }

    public static String formatGold(long v) {
        return formatNumber(v);
    }

    public static String formatMoney(long v) {
        return formatNumber(v);
    }

    public static String formatCurrency(long v) {
        return formatNumber(v);
    }

    public static String formatCost(long v) {
        return formatNumber(v);
    }

    public static String formatCount(long v) {
        return formatNumber(v);
    }

    public static String formatLargeNumber(long v) {
        return formatNumber(v);
    }

    /** Every digit, in groups of three: 1 234 567. */
    public static String formatInteger(long v) {
        // The grouping commas are swapped for spaces: 1234567 gives "1 234 567", -1234 gives "-1
        // 234".
        return String.format(Locale.US, "%,d", v).replace(',', ' ');
    }

    public static String formatLong(long v) {
        return formatInteger(v);
    }

    public static String formatDecimal(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    public static String formatDouble(double v) {
        return formatDecimal(v);
    }

    public static String formatPoints(double v) {
        return trimZero(v);
    }

    public static String formatValue(double v) {
        return formatNumber(v);
    }

    public static String formatWeight(double v) {
        // Always two decimals in US format, so 0.5 gives "0.50".
        return String.format(Locale.US, "%.2f", v);
    }

    public static String formatRatio(double v) {
        // 1.5 gives "x1.5" and 2 gives "x2", because trimZero drops ".0".
        return "x" + trimZero(v);
    }

    public static String formatPercentFloat(double v) {
        // The value is already a percentage: 12.345 gives "12.3%"; the doubled % prints one
        // literal sign.
        return String.format(Locale.US, "%.1f%%", v);
    }

    public static String formatPercentRound(long v) {
        // Appends the sign to the whole number with no formatting: 1500 gives "1500%".
        return v + "%";
    }

    /** An area of count map cells, each areaPerCell km², e.g. "12.3K km²". */
    public static String formatArea(int count, double areaPerCell) {
        // The product is rounded to whole km² before formatting: 300 cells of 41.2 give 12360,
        // shown as "12.4K km²".
        return formatNumber(Math.round(count * areaPerCell)) + " km\u00b2";
    }

    public static String describeCount(int count, double areaPerCell) {
        return formatArea(count, areaPerCell);
    }

    public static String formatLand(int count, double areaPerCell) {
        return formatArea(count, areaPerCell);
    }

    public static String formatClaimValue(int count, double areaPerCell) {
        return formatArea(count, areaPerCell);
    }

    // ---------------------------------------------------------------- colour markup

    /** A libGDX colour markup tag that starts the colour: [#rrggbbaa]. Close it with []. */
    public static String colorTag(Color c) {
        // libGDX's Color.toString gives the colour as rrggbbaa hex, which is the form the markup
        // parser reads after "[#".
        return "[#" + c.toString() + "]";
    }

    public static String openColorTag(Color c) {
        return colorTag(c);
    }

    public static String colorMarkup(Color c) {
        return colorTag(c);
    }

    /** Starts the highlight colour and puts the mark in front; close it with []. */
    public static String highlightTag(String mark) {
        // Reads highlightColor when called, so the tag carries the current theme's value; a tag
        // stored in a string keeps the value from when it was made.
        return colorTag(highlightColor) + mark + " ";
    }

    public static String prefix(String sign) {
        return sign;
    }

    // ---------------------------------------------------------------- drawing text

    /** Draws text with its capitals' top at y (libGDX's text origin); markup colours apply. */
    public static void drawText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        if (text == null || text.isEmpty()) return;
        BitmapFont bf = orBody(f);
        // Sets the font's colour and leaves it set; colour tags inside the text override it for
        // their span. A null colour draws white.
        bf.setColor(c == null ? Color.WHITE : c);
        bf.draw(b, text, x, y);
        // Counted only after a non-empty text was actually drawn.
        drawCount++;
    }

    /** Draws text centred on (cx, cy). */
    public static void drawTextCentered(SpriteBatch b, BitmapFont f, String text, int cx, int cy, Color c) {
        if (text == null || text.isEmpty()) return;
        BitmapFont bf = orBody(f);
        glyph.setText(bf, text);
        // Centres the measured block: width 81 and height 14 at (200, 50) give x = round(159.5) =
        // 160 and y = 43. It goes through drawText, so it is counted and the colour is set the
        // same way.
        drawText(b, bf, text, Math.round(cx - glyph.width / 2.0F), Math.round(cy - glyph.height / 2.0F), c);
    }

    /** Draws text ending at x. */
    public static void drawTextRight(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        // The right edge is the rounded-up width, so the text ends at or just before x.
        drawText(b, f, text, x - textWidth(f, text), y, c);
    }

    /** Draws text centred on (cx, cy), cut to maxWidth first. */
    public static void drawCenteredText(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        // Cut and centred in the body font held in the font field, not a font passed by the
        // caller.
        drawTextCentered(b, font, fitText(font, text, maxWidth), cx, cy, c);
    }

    public static void drawCentered(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        drawCenteredText(b, text, cx, cy, maxWidth, c);
    }

    public static void drawCenteredLabel(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        drawCenteredText(b, text, cx, cy, maxWidth, c);
    }

    public static void drawLabel(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        drawCenteredText(b, text, cx, cy, maxWidth, c);
    }

    public static void drawCenteredTextWithColor(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        drawCenteredText(b, text, cx, cy, maxWidth, c);
    }

    /** Centred in the medium (heavier) font. */
    public static void drawCenteredTextEmphasized(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c) {
        drawTextCentered(b, mediumFont, fitText(mediumFont, text, maxWidth), cx, cy, c);
    }

    /** Centred horizontally on cx, drawn at y, cut to maxWidth. */
    public static void drawButtonLabel(SpriteBatch b, String text, int cx, int y, int maxWidth, Color c) {
        String shown = fitText(font, text, maxWidth);
        // The cut text is measured again so that the centring uses the width of what is drawn;
        // integer halving can put it half a pixel left of centre.
        drawText(b, font, shown, cx - textWidth(font, shown) / 2, y, c);
    }

    /** Centred and scaled down by textScaleFactor when it does not fit maxWidth. */
    public static void drawFitCentered(SpriteBatch b, String text, int cx, int cy, int maxWidth, Color c, float minScale) {
        if (text == null || text.isEmpty()) return;
        BitmapFont bf = orBody(font);
        float width = getKernedWidth(bf, text);
        // Shrinks only when the text is too wide, by maxWidth over width but not below minScale. A
        // 300-pixel text with maxWidth 200 needs 0.667; with minScale 0.8 it is drawn at 0.8 and
        // measures 240, so fitText still cuts it.
        float k = width > maxWidth && width > 0 ? Math.max(minScale, maxWidth / width) : 1.0F;
        float sx = bf.getData().scaleX, sy = bf.getData().scaleY;
        // The scale goes on before fitText so that the cut is measured at the shrunken size.
        bf.getData().setScale(sx * k, sy * k);
        try {
            drawTextCentered(b, bf, fitText(bf, text, maxWidth), cx, cy, c);
        } finally {
            // Restored in finally because the body font object is shared by many font names; left
            // scaled, it would shrink text everywhere, even after an exception.
            bf.getData().setScale(sx, sy);
        }
    }

    /** Text wrapped at width, from (x, y) down. */
    public static void drawWrappedText(SpriteBatch b, String text, int x, int y, float width, Color c) {
        if (text == null || text.isEmpty()) return;
        BitmapFont bf = orBody(font);
        bf.setColor(c == null ? Color.WHITE : c);
        // Wraps inside libGDX at the given width and draws left-aligned from (x, y); it does not
        // go through drawText, so drawCount does not change.
        bf.draw(b, text, x, y, width, Align.left, true);
    }

    /** Text with a dark copy one pixel below and to the right. */
    public static void drawShadowText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        // The offset stays at least one pixel even when dp(1) rounds to 0.
        int d = Math.max(1, dp(1));
        // The shadow is black with 60% of the text colour's alpha, so a half-transparent text gets
        // a shadow at 0.3; it is drawn first, so the text covers it. A new Color is made on every
        // call.
        drawText(b, f, text, x + d, y + d, new Color(0.0F, 0.0F, 0.0F, 0.6F * (c == null ? 1.0F : c.a)));
        drawText(b, f, text, x, y, c);
    }

    public static void drawShadowText(int x, int y, Color c, SpriteBatch b, String text) {
        drawShadowText(b, font, text, x, y, c);
    }

    /** Draws a prepared layout (made with the given font) at (x, y). */
    public static void drawLayout(SpriteBatch b, BitmapFont f, GlyphLayout l, int x, int y) {
        orBody(f).draw(b, l, x, y);
    }

    /** Draws a layout made with the body font; its colours were set when it was made. */
    public static void drawLayout(SpriteBatch b, GlyphLayout l, int x, int y, Color c) {
        // Sets the colour of the body font, then draws the layout, whatever font it was made with.
        BitmapFont bf = orBody(font);
        bf.setColor(c == null ? Color.WHITE : c);
        bf.draw(b, l, x, y);
    }

    public static void drawGlyphs(SpriteBatch b, BitmapFont f, GlyphLayout l, int x, int y) {
        drawLayout(b, f, l, x, y);
    }

    // Font and text first, left-aligned at (x, y).
    public static void drawString(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawLabel(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawTextAt(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawFontText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawFontLabel(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawColoredText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    public static void drawStyledText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawText(b, f, text, x, y, c);
    }

    // Font and text first, ending at x.
    public static void drawFontTextRight(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawTextRight(b, f, text, x, y, c);
    }

    public static void drawRightText(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawTextRight(b, f, text, x, y, c);
    }

    public static void drawRightAligned(SpriteBatch b, BitmapFont f, String text, int x, int y, Color c) {
        drawTextRight(b, f, text, x, y, c);
    }

    // Font and text first, centred on (x, y).
    public static void drawCenteredText(SpriteBatch b, BitmapFont f, String text, int cx, int cy, Color c) {
        drawTextCentered(b, f, text, cx, cy, c);
    }

    // (x, y, colour, batch, text): body font, left-aligned.
    public static void drawText(int x, int y, Color c, SpriteBatch b, String text) {
        // These (x, y, colour, batch, text) overloads all go to drawText, left-aligned, with the
        // body font unless the name picks another field; the font is read from the field at each
        // call, so they follow reloadFonts.
        drawText(b, font, text, x, y, c);
    }

    public static void drawString(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawLabel(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextAt(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawBody(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, bodyFont, text, x, y, c);
    }

    public static void drawBodyText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, bodyFont, text, x, y, c);
    }

    public static void drawTextBody(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, bodyFont, text, x, y, c);
    }

    public static void drawPlain(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextPlain(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawLeft(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawLeftText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextLeft(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawLabelLeft(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, labelFont, text, x, y, c);
    }

    public static void drawLabelTop(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, labelFont, text, x, y, c);
    }

    public static void drawInfo(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawMessage(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawInlineText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawValue(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, valueFont, text, x, y, c);
    }

    public static void drawValueText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, valueFont, text, x, y, c);
    }

    public static void drawNumberText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, valueFont, text, x, y, c);
    }

    public static void drawTextLine(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawLine(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextMid(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextStyled(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextColored(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextAligned(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawTextBlock(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawEllipsizedText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawPlaceholder(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, font, text, x, y, c);
    }

    public static void drawOverlayText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, overlayFont, text, x, y, c);
    }

    public static void drawButtonText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, buttonFont, text, x, y, c);
    }

    // Small font, left-aligned.
    public static void drawSmallText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSmall(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSmallLabel(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSmallTextAt(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSmallNote(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawCaption(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, captionFont, text, x, y, c);
    }

    public static void drawHint(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSubText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSubLabel(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSubtitleText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSectionLabel(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawSectionText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawHeaderText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    public static void drawTooltip(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, smallFont, text, x, y, c);
    }

    // Title and medium fonts, left-aligned.
    public static void drawTitle(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, titleFont, text, x, y, c);
    }

    public static void drawTitleText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, titleFont, text, x, y, c);
    }

    public static void drawHeading(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, headingFont, text, x, y, c);
    }

    public static void drawHeader(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, headerFont, text, x, y, c);
    }

    public static void drawHeaderName(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, headerFont, text, x, y, c);
    }

    public static void drawHeadline(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, headingFont, text, x, y, c);
    }

    public static void drawPlainTitle(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, titleFont, text, x, y, c);
    }

    public static void drawRowTitle(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, mediumFont, text, x, y, c);
    }

    public static void drawCompactTitle(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, mediumFont, text, x, y, c);
    }

    public static void drawStrongText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, boldFont, text, x, y, c);
    }

    public static void drawStrongLeft(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, boldFont, text, x, y, c);
    }

    public static void drawLabelBold(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, boldFont, text, x, y, c);
    }

    public static void drawMediumStrong(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, boldFont, text, x, y, c);
    }

    public static void drawMediumText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, mediumFont, text, x, y, c);
    }

    public static void drawLargeText(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, largeFont, text, x, y, c);
    }

    public static void drawLargeTitle(int x, int y, Color c, SpriteBatch b, String text) {
        drawText(b, largeFont, text, x, y, c);
    }

    // Right-aligned: the text ends at x.
    public static void drawRight(int x, int y, Color c, SpriteBatch b, String text) {
        drawTextRight(b, font, text, x, y, c);
    }

    public static void drawTextRight(int x, int y, Color c, SpriteBatch b, String text) {
        drawTextRight(b, font, text, x, y, c);
    }

    public static void drawTextRightAligned(int x, int y, Color c, SpriteBatch b, String text) {
        drawTextRight(b, font, text, x, y, c);
    }

    public static void drawRightAligned(int x, int y, Color c, SpriteBatch b, String text) {
        drawTextRight(b, font, text, x, y, c);
    }

    // Centred on (x, y).
    public static void drawCenteredText(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawCenter(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawTextCenter(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawTextCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawCenteredLabel(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, labelFont, text, cx, cy, c);
    }

    public static void drawLabelCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, labelFont, text, cx, cy, c);
    }

    public static void drawCenteredString(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, font, text, cx, cy, c);
    }

    public static void drawBodyCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, bodyFont, text, cx, cy, c);
    }

    public static void drawCloseGlyph(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, mediumFont, text, cx, cy, c);
    }

    public static void drawSmallCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, smallFont, text, cx, cy, c);
    }

    public static void drawSmallTextCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, smallFont, text, cx, cy, c);
    }

    public static void drawCenteredSmallText(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, smallFont, text, cx, cy, c);
    }

    public static void drawCenteredCompactText(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, smallFont, text, cx, cy, c);
    }

    public static void drawCenteredSubtitle(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, mediumFont, text, cx, cy, c);
    }

    public static void drawStrongCenter(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, boldFont, text, cx, cy, c);
    }

    public static void drawHeadingCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, headingFont, text, cx, cy, c);
    }

    public static void drawTitleCentered(int cx, int cy, Color c, SpriteBatch b, String text) {
        drawTextCentered(b, titleFont, text, cx, cy, c);
    }

    // ---------------------------------------------------------------- shapes

    private static TextureRegion white, disc;

    /** A one-pixel white texture, tinted for every filled shape. */
    private static TextureRegion white() {
        // Made on first use, which needs a graphics context; the texture copies the pixmap's
        // pixels, which is why the pixmap can be disposed right after.
        if (white == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(Color.WHITE);
            p.fill();
            white = new TextureRegion(new Texture(p));
            p.dispose();
        }
        return white;
    }

    /** A white disc, drawn for circles and round corners. */
    private static TextureRegion disc() {
        if (disc == null) {
            // A 64-pixel square with a circle of radius 31 centred at (32, 32), so the disc fills
            // the texture with a one-pixel margin.
            Pixmap p = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            p.setColor(Color.WHITE);
            p.fillCircle(32, 32, 31);
            Texture t = new Texture(p);
            // Linear filtering smooths the disc's edge when it is scaled to other sizes.
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            disc = new TextureRegion(t);
            p.dispose();
        }
        return disc;
    }

    private static Color faded(Color c, float alpha) {
        // A new colour, so the caller's colour, often a shared themed field, is not changed; a
        // null colour becomes white. Alpha is multiplied: 0.8 with alpha 0.5 gives 0.4.
        Color out = new Color(c == null ? Color.WHITE : c);
        out.a *= alpha;
        return out;
    }

    /** A filled rectangle; the batch's colour is put back afterwards. */
    public static void fillRect(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRectF(b, x, y, w, h, c);
    }

    private static void fillRectF(SpriteBatch b, float x, float y, float w, float h, Color c) {
        // Zero or negative sizes and a null colour draw nothing.
        if (w <= 0 || h <= 0 || c == null) return;
        // The batch's packed colour is saved and put back, so a caller's tint for later sprites is
        // not changed by the fill.
        float old = b.getPackedColor();
        b.setColor(c);
        b.draw(white(), x, y, w, h);
        b.setPackedColor(old);
    }

    public static void fillBox(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillRectAlt(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillRectangle(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillRectBlended(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    /** A badge: a round-cornered fill. */
    public static void fillBadge(SpriteBatch b, int x, int y, int w, int h, Color c) {
        // The radius is half the shorter side, which gives round ends: 60 by 20 gets radius 10.
        fillRounded(b, x, y, w, h, Math.min(w, h) / 2, c);
    }

    public static void fillBar(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillHeader(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillHeaderRect(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillPanel(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void fillRow(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void drawRow(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    public static void drawRect(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRect(b, x, y, w, h, c);
    }

    /** A filled rectangle, or only its outline when filled is false. */
    public static void drawRect(SpriteBatch b, int x, int y, int w, int h, Color c, boolean filled) {
        // The outline form is one scaled pixel wide, as strokeRect draws it.
        if (filled) fillRect(b, x, y, w, h, c);
        else strokeRect(b, x, y, w, h, c);
    }

    /** A rectangle's outline, t pixels wide, inside the rectangle. */
    public static void drawRect(int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, c, b);
    }

    /** A filled rectangle with round corners of radius r. */
    public static void fillRounded(SpriteBatch b, int x, int y, int w, int h, int r, Color c) {
        if (w <= 0 || h <= 0 || c == null) return;
        // The radius is held to half the shorter side, so corners cannot overlap; w 100, h 40 with
        // r 30 is cut to 20. A radius of 0 falls back to a plain rectangle.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) {
            fillRect(b, x, y, w, h, c);
            return;
        }
        float old = b.getPackedColor();
        b.setColor(c);
        TextureRegion d = disc();
        Texture t = d.getTexture();
        int s = t.getWidth();
        // Quarter discs in the corners, the rest as three rectangles.
        b.draw(t, x, y, r, r, 0, s / 2, s / 2, s / 2, false, false);
        b.draw(t, x + w - r, y, r, r, s / 2, s / 2, s / 2, s / 2, false, false);
        b.draw(t, x, y + h - r, r, r, 0, 0, s / 2, s / 2, false, false);
        b.draw(t, x + w - r, y + h - r, r, r, s / 2, 0, s / 2, s / 2, false, false);
        // A full-height centre strip and two side strips between the corners: for w 100, h 40, r 6
        // they are 88 by 40 and 6 by 28 each. With the corners the pieces tile the box without
        // overlapping, so a translucent colour keeps one even alpha.
        b.draw(white(), x + r, y, w - 2 * r, h);
        b.draw(white(), x, y + r, r, h - 2 * r);
        b.draw(white(), x + w - r, y + r, r, h - 2 * r);
        b.setPackedColor(old);
    }

    public static void fillRounded(SpriteBatch b, int x, int y, int w, int h, Color c) {
        fillRounded(b, x, y, w, h, dp(6), c);
    }

    /** The outline of a rectangle, one scaled pixel wide. */
    public static void strokeRect(SpriteBatch b, int x, int y, int w, int h, Color c) {
        // One scaled pixel, kept at least 1 when dp(1) rounds to 0.
        drawOutline(x, y, w, h, Math.max(1, dp(1)), c, b);
    }

    public static void strokeRect(int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, c, b);
    }

    /** An outline t pixels wide along the inside of the rectangle. */
    public static void drawOutline(int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        if (t <= 0 || w <= 0 || h <= 0) return;
        // The thickness is held to about half the shorter side: for 60 by 20 a t of 30 becomes 11,
        // while a t of 3 is kept.
        t = Math.min(t, Math.min(w, h) / 2 + 1);
        fillRect(b, x, y, w, t, c);
        fillRect(b, x, y + h - t, w, t, c);
        // The sides run only between the top and bottom strips, so the corners are not painted
        // twice. When the strips leave no height between them, fillRect skips the sides.
        fillRect(b, x, y + t, t, h - 2 * t, c);
        fillRect(b, x + w - t, y + t, t, h - 2 * t, c);
    }

    public static void drawOutline(SpriteBatch b, int x, int y, int w, int h, Color c) {
        strokeRect(b, x, y, w, h, c);
    }

    public static void drawOutline(float alpha, int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, faded(c, alpha), b);
    }

    public static void outline(int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, c, b);
    }

    public static void drawBorder(int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, c, b);
    }

    public static void drawBorder(SpriteBatch b, int x, int y, int w, int h, Color c) {
        strokeRect(b, x, y, w, h, c);
    }

    public static void drawRectOutline(float x, float y, float w, float h, float t, Color c, SpriteBatch b) {
        // Unlike the int form, the thickness is not held to the rectangle's size here.
        if (t <= 0 || w <= 0 || h <= 0) return;
        fillRectF(b, x, y, w, t, c);
        fillRectF(b, x, y + h - t, w, t, c);
        fillRectF(b, x, y + t, t, h - 2 * t, c);
        fillRectF(b, x + w - t, y + t, t, h - 2 * t, c);
    }

    /** A filled rectangle with an outline bw pixels wide (no outline when border is null). */
    public static void drawBox(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        fillRect(b, x, y, w, h, fill);
        // The fill goes first and the outline is drawn over its inner edge, so the box keeps its
        // given size. A null fill leaves only the outline, and a null border only the fill.
        if (border != null) drawOutline(x, y, w, h, bw, border, b);
    }

    public static void drawBorder(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawBorderedBox(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawBorderedRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawBorderRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawFramed(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawFramedBox(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawFramedRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void fillFramedRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawPanelBox(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawFrame(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    public static void drawPanel(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawBox(b, x, y, w, h, fill, border, bw);
    }

    /** A box with round corners (radius 3 dp) and a round outline. */
    public static void drawRoundRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        int r = dp(6);
        if (border != null && bw > 0) {
            // The border colour fills the whole rounded shape first.
            fillRounded(b, x, y, w, h, r, border);
            // The fill is inset by bw with the radius reduced by bw, so the ring between them has
            // an even width around the corners: at scale 2, r 12 and bw 2 give an inner radius of
            // 10 and a box 4 pixels narrower. A translucent fill lets the border colour show
            // through.
            fillRounded(b, x + bw, y + bw, w - 2 * bw, h - 2 * bw, Math.max(0, r - bw), fill);
        } else {
            fillRounded(b, x, y, w, h, r, fill);
        }
    }

    public static void drawRoundedRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawRoundRect(b, x, y, w, h, fill, border, bw);
    }

    public static void fillRoundRect(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawRoundRect(b, x, y, w, h, fill, border, bw);
    }

    public static void drawRoundedBorder(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawRoundRect(b, x, y, w, h, fill, border, bw);
    }

    /** A rounded panel in the theme's panel colours. */
    public static void drawRoundedRect(SpriteBatch b, int x, int y, int w, int h, int bw) {
        drawRoundRect(b, x, y, w, h, panelColor, borderColor, bw);
    }

    /** Round box without outline, corner radius r. */
    public static void drawRoundedBox(int x, int y, int w, int h, int r, Color c, SpriteBatch b) {
        fillRounded(b, x, y, w, h, r, c);
    }

    /** The theme's panel: panel fill with a one-pixel border. */
    public static void drawPanel(SpriteBatch b, int x, int y, int w, int h) {
        // panelBorder is a separate themed field from the borderColor used by the six-argument
        // drawRoundedRect, even though both come from the same pair.
        drawBox(b, x, y, w, h, panelColor, panelBorder, Math.max(1, dp(1)));
    }

    public static void drawPanel(SpriteBatch b, int x, int y, int w, int h, float alpha) {
        drawBox(b, x, y, w, h, faded(panelColor, alpha), faded(panelBorder, alpha), Math.max(1, dp(1)));
    }

    public static void drawPanelBackground(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawPanelBg(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawPanelRect(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawPanelFrame(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawPanelBackdrop(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawBackground(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawOverlayPanel(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawDialog(SpriteBatch b, int x, int y, int w, int h) {
        drawWindow(b, x, y, w, h);
    }

    public static void drawFrame(SpriteBatch b, int x, int y, int w, int h) {
        drawPanel(b, x, y, w, h);
    }

    public static void drawRoundedPanel(SpriteBatch b, int x, int y, int w, int h) {
        drawRoundRect(b, x, y, w, h, panelColor, panelBorder, Math.max(1, dp(1)));
    }

    /** A window: a soft shadow, the panel and a header-coloured frame two pixels wide. */
    public static void drawWindow(SpriteBatch b, int x, int y, int w, int h) {
        int s = dp(4);
        // The shadow is the same size as the window, moved dp(4) right and down, and is drawn
        // first so the panel covers all but its offset edges.
        fillRect(b, x + s, y + s, w, h, shadowColor);
        drawBox(b, x, y, w, h, panelColor, frameColor, Math.max(1, dp(2)));
    }

    public static void drawWindowFrame(SpriteBatch b, int x, int y, int w, int h) {
        drawWindow(b, x, y, w, h);
    }

    public static void drawIronPanel(SpriteBatch b, int x, int y, int w, int h) {
        drawWindow(b, x, y, w, h);
    }

    /** A panel whose colours fade by alpha. */
    public static void drawCard(SpriteBatch b, int x, int y, int w, int h, float alpha) {
        drawPanel(b, x, y, w, h, alpha);
    }

    /** The panel drawn dimmed by alpha over a dark shade. */
    public static void drawPanelShade(SpriteBatch b, int x, int y, int w, int h, float alpha) {
        fillRect(b, x, y, w, h, faded(overlayColor, alpha));
    }

    /** A panel inset: a darker box with a border, drawn inside a panel. */
    public static void drawInset(SpriteBatch b, int x, int y, int w, int h, int bw) {
        drawBox(b, x, y, w, h, cardColor, borderColor, bw);
    }

    public static void drawInnerFrame(SpriteBatch b, int x, int y, int w, int h, int bw) {
        drawInset(b, x, y, w, h, bw);
    }

    public static void drawInsetPanel(SpriteBatch b, int x, int y, int w, int h, int bw) {
        drawInset(b, x, y, w, h, bw);
    }

    /** Dims the area and draws a top bar of height barHeight over it. */
    public static void drawBackdrop(SpriteBatch b, int x, int y, int w, int h, int barHeight) {
        // The whole area is dimmed first and the bar is drawn over its top; on the y-down screen
        // the bar runs from y to y + barHeight.
        fillRect(b, x, y, w, h, backdropColor);
        fillRect(b, x, y, w, barHeight, headerColor);
    }

    public static void drawBackdrop(SpriteBatch b, int x, int y, int w, int h) {
        fillRect(b, x, y, w, h, backdropColor);
    }

    public static void drawOverlay(SpriteBatch b, int x, int y, int w, int h, int barHeight) {
        drawBackdrop(b, x, y, w, h, barHeight);
    }

    public static void drawTopBar(SpriteBatch b, int x, int y, int w, int h, int barHeight) {
        fillRect(b, x, y, w, barHeight, headerColor);
        // The line takes the bar's last pixel row, so it lies inside the bar's height.
        fillRect(b, x, y + barHeight - Math.max(1, dp(1)), w, Math.max(1, dp(1)), borderColor);
    }

    /** A header bar with a line under it. */
    public static void drawHeaderBar(SpriteBatch b, int x, int y, int w, int h, Color line) {
        fillRect(b, x, y, w, h, headerColor);
        // The line is drawn in the bar's last row, at least one pixel tall.
        fillRect(b, x, y + h - Math.max(1, dp(1)), w, Math.max(1, dp(1)), line);
    }

    // Buttons: (x, y, w, h, press, colour, batch). press is how far the face is pushed down, in
    // pixels; the face stands on a darker edge dp(2) high along the bottom.
    public static void drawButton(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(1.0F, x, y, w, h, press, c, b);
    }

    public static void drawButton(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        if (w <= 0 || h <= 0) return;
        Color face = faded(c, alpha);
        // The raised edge is dp(2) but at most a quarter of the height, so small buttons keep most
        // of their face: at scale 2 and h 40 it is 4; at h 12 it is 3.
        int edge = Math.min(dp(2), h / 4);
        // The press is held between 0 and the edge height.
        int down = Math.max(0, Math.min(press, edge));
        int r = dp(4);
        // The base is the whole box in the face colour with red, green and blue at 65% and the
        // alpha kept; the Color copy leaves the face colour itself unchanged.
        fillRounded(b, x, y, w, h, r, new Color(face).mul(0.65F, 0.65F, 0.65F, 1.0F));
        // The face is edge pixels shorter and moves down by the press. With edge 4 and h 40: at
        // press 0 the face covers y to y + 36 and the dark edge shows along the bottom; at press 4
        // it covers y + 4 to y + 40, and the dark band shows along the top instead.
        fillRounded(b, x, y + down, w, h - edge, r, face);
    }

    public static void drawButtonBase(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawButtonBody(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawButtonBox(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawButtonFrame(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawCell(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawOptionBox(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawCornerBox(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void box(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawFrame(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawPanel(int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(x, y, w, h, press, c, b);
    }

    public static void drawButtonBoxFaded(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawButtonFace(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawCardBackground(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawKnob(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawFrame(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawPanel(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void drawPanelAlpha(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    public static void fadedRect(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        // The press trims the top: press 3 on height 40 fills 37 pixels starting 3 lower.
        fillRect(b, x, y + press, w, h - press, faded(c, alpha));
    }

    /** A bar: the face without the raised edge. */
    public static void drawBar(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        fillRect(b, x, y, w, h, faded(c, alpha));
    }

    /** A flat face with a light band over its upper half. */
    public static void drawGloss(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        fillRect(b, x, y, w, h, faded(c, alpha));
        // White at 12% alpha, scaled by alpha, over the top half; with the y-down projection that
        // is y to y + h / 2.
        fillRect(b, x, y, w, h / 2, new Color(1.0F, 1.0F, 1.0F, 0.12F * alpha));
    }

    /** A round-cornered face with corner radius r. */
    public static void drawBevel(float alpha, int x, int y, int w, int h, int r, Color c, SpriteBatch b) {
        fillRounded(b, x, y, w, h, r, faded(c, alpha));
    }

    /** The outline of a button, t pixels wide. */
    public static void drawButtonOutline(float alpha, int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, faded(c, alpha), b);
    }

    public static void drawFrameEdge(float alpha, int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        drawOutline(x, y, w, h, t, faded(c, alpha), b);
    }

    /** A highlight ring t pixels wide just outside the rectangle. */
    public static void drawHighlight(float alpha, int x, int y, int w, int h, int t, Color c, SpriteBatch b) {
        // The rectangle is grown by t on each side so that drawOutline's inward stroke lands just
        // outside the original box.
        drawOutline(x - t, y - t, w + 2 * t, h + 2 * t, t, faded(c, alpha), b);
    }

    /** A soft glow fading out over pad pixels around the rectangle. */
    public static void drawGlow(float alpha, int x, int y, int w, int h, int pad, Color c, SpriteBatch b) {
        // Up to six rings: steps is pad held between 1 and 6.
        int steps = Math.max(1, Math.min(6, pad));
        for (int i = 1; i <= steps; i++) {
            int o = pad * i / steps;
            // Ring i sits pad * i / steps outside the box, about pad / steps wide, with alpha
            // falling by equal steps from 0.35. With pad 12 the rings lie at 2, 4 up to 12 pixels,
            // each 2 wide, at alphas 0.35, 0.29, 0.23, 0.175, 0.117 and 0.058. A pad of 0 gives
            // one ring, one pixel wide, on the box's inner edge.
            drawOutline(x - o, y - o, w + 2 * o, h + 2 * o, Math.max(1, pad / steps),
                    faded(c, alpha * 0.35F * (1.0F - (i - 1) / (float) steps)), b);
        }
    }

    public static void drawGlow(SpriteBatch b, int x, int y, int w, int h, int pad) {
        drawGlow(1.0F, x, y, w, h, pad, glowColor, b);
    }

    public static void drawSoftShadow(float alpha, int x, int y, int w, int h, int press, Color c, SpriteBatch b) {
        // The glow goes first so that the button covers its inner side and only the part outside
        // the box shows.
        drawGlow(alpha, x, y, w, h, dp(4), shadowColor, b);
        drawButton(alpha, x, y, w, h, press, c, b);
    }

    /** A rounded frame: border colour outside, fill inside, both faded by alpha. */
    public static void drawRoundedFrame(float alpha, int x, int y, int w, int h, int bw, Color fill, Color border, SpriteBatch b) {
        drawRoundRect(b, x, y, w, h, faded(fill, alpha), faded(border, alpha), bw);
    }

    public static void drawFrame(float alpha, int x, int y, int w, int h, int bw, Color fill, Color border, SpriteBatch b) {
        drawBox(b, x, y, w, h, faded(fill, alpha), faded(border, alpha), bw);
    }

    public static void drawPanel(float alpha, int x, int y, int w, int h, int bw, Color fill, Color border, SpriteBatch b) {
        drawBox(b, x, y, w, h, faded(fill, alpha), faded(border, alpha), bw);
    }

    /** A vertical gradient from the top colour (at y) to the bottom colour (corner radius unused). */
    public static void fillGradientRect(float alpha, int x, int y, int w, int h, int r, Color top, Color bottom, SpriteBatch b) {
        // Up to 32 bands, and at most one per pixel of height; with h 0 the single band has no
        // height and nothing is drawn.
        int steps = Math.max(1, Math.min(h, 32));
        Color c = new Color();
        for (int i = 0; i < steps; i++) {
            // Integer band edges, so the bands tile the height exactly: h 64 gives 32 bands of 2
            // pixels.
            int y0 = y + h * i / steps, y1 = y + h * (i + 1) / steps;
            // Each band takes the colour at its centre, t = (i + 0.5) / steps, so the first band
            // of 32 is 1/64 of the way to the bottom colour; lerp blends alpha too, and that alpha
            // is then scaled. Reusing the one Color is possible because fillRect copies it into
            // the batch at once.
            c.set(top).lerp(bottom, (i + 0.5F) / steps).a *= alpha;
            fillRect(b, x, y0, w, y1 - y0, c);
        }
    }

    /** A filled, framed button box (the batch-first form some panels call). */
    public static void drawButton(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        // Argument order picks the look: this batch-first overload with a fill and a border draws
        // a rounded, framed box, while the int-press overloads that take the batch last draw the
        // raised face with a dark edge.
        drawButtonFill(b, x, y, w, h, fill, border, bw);
    }

    public static void drawButtonFill(SpriteBatch b, int x, int y, int w, int h, Color fill, Color border, int bw) {
        drawRoundRect(b, x, y, w, h, fill, border, bw);
    }

    /** A progress bar's frame: the track filled, bordered in the bar colour. */
    public static void drawProgressBar(SpriteBatch b, int x, int y, int w, int h, Color track, Color fill, int bw) {
        // Only the frame: the track fills the box and the fill colour is used as its border.
        drawBox(b, x, y, w, h, track, fill, bw);
    }

    // Lines.
    public static void drawDivider(int x, int y, int w, Color c, SpriteBatch b) {
        // One scaled pixel thick, at least 1, drawn from y downward.
        fillRect(b, x, y, w, Math.max(1, dp(1)), c);
    }

    public static void drawDivider(SpriteBatch b, int x, int y, int w) {
        drawDivider(x, y, w, dividerColor, b);
    }

    public static void drawSeparator(int x, int y, int w, Color c, SpriteBatch b) {
        drawDivider(x, y, w, c, b);
    }

    public static void drawSeparator(SpriteBatch b, int x, int y, int w) {
        drawDivider(x, y, w, separatorColor, b);
    }

    public static void drawHLine(int x, int y, int w, Color c, SpriteBatch b) {
        drawDivider(x, y, w, c, b);
    }

    /** A horizontal rule t pixels thick; faded, it thins out towards its far end. */
    public static void drawRule(SpriteBatch b, int x, int y, int w, int t, Color c, boolean fade) {
        if (!fade) {
            fillRect(b, x, y, w, t, c);
            return;
        }
        // Up to 16 segments, and no more than one per pixel of width.
        int steps = Math.max(1, Math.min(w, 16));
        for (int i = 0; i < steps; i++) {
            int x0 = x + w * i / steps, x1 = x + w * (i + 1) / steps;
            // Segment i has alpha 1 - i / steps, so the first is full and the last 1/16: w 160
            // gives 16 segments of 10 pixels at 1, 0.9375 and so on down to 0.0625.
            fillRect(b, x0, y, x1 - x0, t, faded(c, 1.0F - i / (float) steps));
        }
    }

    public static void drawFadeLine(SpriteBatch b, int x, int y, int w, int t, Color c, boolean fade) {
        drawRule(b, x, y, w, t, c, fade);
    }

    /** A straight line of the given width from (x1, y1) to (x2, y2). */
    public static void drawLine(float x1, float y1, float x2, float y2, float width, Color c, SpriteBatch b) {
        float dx = x2 - x1, dy = y2 - y1;
        // A zero-length line, a width of 0 or less, or a null colour draws nothing.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len <= 0.0F || width <= 0.0F || c == null) return;
        float old = b.getPackedColor();
        b.setColor(c);
        // The angle comes from the same dx and dy the quad is rotated by, so the quad points at
        // the end point whatever way y runs: (0, 0) to (3, 4) gives length 5 at about 53.1
        // degrees.
        float angle = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
        // The white pixel is stretched to len by width, placed with its left edge at x1 and
        // centred on y1, and turned about (x1, y1), which is the origin (0, width / 2) given here.
        b.draw(white(), x1, y1 - width / 2.0F, 0.0F, width / 2.0F, len, width, 1.0F, 1.0F, angle);
        b.setPackedColor(old);
    }

    /** A line whose colour is faded by alpha. */
    public static void drawSegment(float x1, float y1, float x2, float y2, float width, float alpha, Color c, SpriteBatch b) {
        drawLine(x1, y1, x2, y2, width, faded(c, alpha), b);
    }

    /**
     * A cubic Bezier curve from (x0, y0) through controls (x1, y1), (x2, y2) to (x3, y3), width
     * pixels wide; with dash above 0 it is drawn in dashes of that length with gaps of gap.
     */
    public static void drawBezier(SpriteBatch b, float x0, float y0, float x1, float y1, float x2, float y2,
            float x3, float y3, float width, Color c, float dash, float gap) {
        // 24 straight segments along the curve, each drawn as a separate line.
        int steps = 24;
        float px = x0, py = y0, run = 0.0F;
        for (int i = 1; i <= steps; i++) {
            float t = i / (float) steps, u = 1.0F - t;
            float nx = u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x3;
            float ny = u * u * u * y0 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y3;
            float seg = (float) Math.hypot(nx - px, ny - py);
            // A segment is drawn whole when the length already travelled, modulo dash + gap, is
            // under dash, so dashes snap to segment ends. With dash 10, gap 5 and 4-pixel
            // segments, runs of 0, 4 and 8 are drawn, 12 is skipped, and 16 (16 mod 15 = 1) is
            // drawn. A negative gap counts as 0, and a dash of 0 or less gives a solid curve.
            boolean on = dash <= 0.0F || run % (dash + Math.max(0.0F, gap)) < dash;
            if (on) drawLine(px, py, nx, ny, width, c, b);
            run += seg;
            px = nx;
            py = ny;
        }
    }

    public static void drawCurve(SpriteBatch b, float x0, float y0, float x1, float y1, float x2, float y2,
            float x3, float y3, float width, Color c, float dash, float gap) {
        drawBezier(b, x0, y0, x1, y1, x2, y2, x3, y3, width, c, dash, gap);
    }

    public static void drawThickLine(SpriteBatch b, float x0, float y0, float x1, float y1, float x2, float y2,
            float x3, float y3, float width, Color c, float dash, float gap) {
        drawBezier(b, x0, y0, x1, y1, x2, y2, x3, y3, width, c, dash, gap);
    }

    public static void drawLine(SpriteBatch b, float x0, float y0, float x1, float y1, float x2, float y2,
            float x3, float y3, float width, Color c, float dash, float gap) {
        drawBezier(b, x0, y0, x1, y1, x2, y2, x3, y3, width, c, dash, gap);
    }

    // Circles and arcs: centre, outer radius, inner radius (0 fills), start angle and sweep in degrees.
    public static void drawArc(float cx, float cy, float radius, float inner, float start, float sweep, Color c, SpriteBatch b) {
        if (radius <= 0.0F || c == null) return;
        // A full circle with no hole is one draw of the disc texture. A sweep of 360 or more in
        // either direction counts as full.
        if (inner <= 0.0F && Math.abs(sweep) >= 360.0F) {
            float old = b.getPackedColor();
            b.setColor(c);
            b.draw(disc(), cx - radius, cy - radius, radius * 2.0F, radius * 2.0F);
            b.setPackedColor(old);
            return;
        }
        // Angles go from +x towards +y, so on the y-down screen a positive sweep turns clockwise.
        float thickness = radius - Math.max(0.0F, inner);
        float mid = radius - thickness / 2.0F;
        // One step per 6 degrees but at least 8: a 90-degree arc gets 15 steps, a 30-degree arc 8,
        // and a full ring 60.
        int steps = Math.max(8, (int) (Math.abs(sweep) / 6.0F));
        for (int i = 0; i < steps; i++) {
            float a0 = (start + sweep * i / steps) * MathUtils.degreesToRadians;
            float a1 = (start + sweep * (i + 1) / steps) * MathUtils.degreesToRadians;
            if (inner <= 0.0F) {
                // A filled sector: spokes from the centre, wide enough to touch each other.
                float am = (a0 + a1) / 2.0F;
                // Each spoke is as wide as the rim arc of its step plus one pixel, so neighbouring
                // spokes meet at the rim: radius 20 with 6-degree steps gives 20 * 0.1047 + 1,
                // about 3.1 pixels.
                float w = Math.max(1.0F, radius * Math.abs(a1 - a0) + 1.0F);
                drawLine(cx, cy, cx + radius * MathUtils.cos(am), cy + radius * MathUtils.sin(am), w, c, b);
            } else {
                // Rings are drawn as chords along the middle radius, as thick as the ring: radius
                // 20 with inner 14 gives thickness 6 at radius 17. An inner radius at or above the
                // outer one gives no positive width, so drawLine draws nothing.
                drawLine(cx + mid * MathUtils.cos(a0), cy + mid * MathUtils.sin(a0),
                        cx + mid * MathUtils.cos(a1), cy + mid * MathUtils.sin(a1), thickness, c, b);
            }
        }
    }

    public static void drawRing(float cx, float cy, float radius, float inner, float start, float sweep, Color c, SpriteBatch b) {
        drawArc(cx, cy, radius, inner, start, sweep, c, b);
    }

    public static void drawRingSegment(float cx, float cy, float radius, float inner, float start, float sweep, Color c, SpriteBatch b) {
        drawArc(cx, cy, radius, inner, start, sweep, c, b);
    }

    public static void fillArc(float cx, float cy, float radius, float inner, float start, float sweep, Color c, SpriteBatch b) {
        drawArc(cx, cy, radius, inner, start, sweep, c, b);
    }

    public static void drawFilledCircle(float cx, float cy, float radius, float inner, Color c, SpriteBatch b) {
        // With an inner radius above 0 this becomes a full ring of 60 chord segments instead of
        // one disc draw.
        drawArc(cx, cy, radius, inner, 0.0F, 360.0F, c, b);
    }

    /** A round marker dot. */
    public static void drawMarker(int cx, int cy, int radius, float inner, Color c, SpriteBatch b) {
        drawArc(cx, cy, radius, inner, 0.0F, 360.0F, c, b);
    }

    // Images by ImageManager id: (batch, id, x, y, w, h, tint or null, border or null, border width).
    public static void drawSprite(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        // The frame is a filled rectangle bw larger on every side, drawn behind the image, and it
        // is drawn even when the image is missing.
        if (border != null && bw > 0) fillRect(b, x - bw, y - bw, w + 2 * bw, h + 2 * bw, border);
        LazyTexture image = ImageManager.getImage(id);
        // An id that ImageManager has no image for draws nothing beyond the frame.
        if (image == null) return;
        image.ensureLoaded();
        // ensureLoaded may still leave no texture, and then the call ends quietly.
        if (image.texture == null) return;
        float old = b.getPackedColor();
        b.setColor(tint == null ? Color.WHITE : tint);
        // The whole texture is stretched to the box and flipped vertically, which turns it the
        // right way up under the y-down projection. A null tint draws the image in its own
        // colours.
        b.draw(image.texture, x, y, w, h, 0, 0, image.texture.getWidth(), image.texture.getHeight(), false, true);
        b.setPackedColor(old);
    }

    public static void drawTexture(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    public static void drawIconBox(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    public static void drawIconWithBorder(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    public static void drawOutlinedIcon(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    public static void drawIconSlot(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    /** A flag image inside a frame bw wide; the frame is drawn around the given box. */
    public static void drawFlag(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        // Unlike drawSprite, the frame fills the given box itself and the image is inset by bw
        // inside it, so the flag plus frame stay within w by h.
        if (border != null && bw > 0) fillRect(b, x, y, w, h, border);
        drawSprite(b, id, x + bw, y + bw, w - 2 * bw, h - 2 * bw, tint, null, 0);
    }

    public static void drawFlagFrame(SpriteBatch b, int id, int x, int y, int w, int h, Color tint, Color border, int bw) {
        drawSprite(b, id, x, y, w, h, tint, border, bw);
    }

    /** An image on a filled, framed slot. */
    public static void drawFramedImage(SpriteBatch b, int id, int x, int y, int w, int h, Color fill, Color border, int bw) {
        // The image is inset by bw so the frame stays visible around it, and it is drawn untinted.
        drawBox(b, x, y, w, h, fill, border, bw);
        drawSprite(b, id, x + bw, y + bw, w - 2 * bw, h - 2 * bw, null, null, 0);
    }

    // ---------------------------------------------------------------- colours and tints

    /** Perceived brightness, 0 (black) to 1 (white). */
    public static float brightness(Color c) {
        // The standard luma weights for red, green and blue, which add up to 1, so white gives 1
        // and black 0; alpha is ignored.
        return 0.299F * c.r + 0.587F * c.g + 0.114F * c.b;
    }

    /** Black or white, whichever reads better on the colour. */
    public static Color contrastColor(Color c) {
        // The threshold is 0.6: a colour of (0.9, 0.8, 0.5) gives about 0.80 and gets black text.
        // The library constants are returned themselves, so callers must not change them.
        return brightness(c) > 0.6F ? Color.BLACK : Color.WHITE;
    }

    public static Color contrastText(Color c) {
        return contrastColor(c);
    }

    public static Color textOn(Color c) {
        return contrastColor(c);
    }

    public static Color iconColorOn(Color c) {
        return contrastColor(c);
    }

    /** A new colour a quarter of the way towards white. */
    public static Color lighten(Color c) {
        // lerp moves alpha too, so a half-transparent colour comes back at 0.625 alpha as well as
        // lighter.
        return new Color(c).lerp(Color.WHITE, 0.25F);
    }

    public static Color brighten(Color c) {
        return lighten(c);
    }

    /** A new colour a quarter of the way towards black (alpha kept). */
    public static Color shade(Color c) {
        // Red, green and blue are scaled to 75% and alpha is copied unchanged, unlike lighten.
        return new Color(c.r * 0.75F, c.g * 0.75F, c.b * 0.75F, c.a);
    }

    /**
     * The tint to draw an icon with: the colour for pale (white) icons, which take a tint, and
     * white for dark ink icons, which keep their own colour.
     */
    public static Color iconTint(Color c, int iconId) {
        // Ids in ImageManager.iconIds get Color.WHITE, which leaves the image's own colours as
        // they are; any other id gets c itself, not a copy.
        return ImageManager.iconIds.contains(iconId) ? Color.WHITE : c;
    }

    /** The icon tint with its alpha multiplied by alpha; always a new colour. */
    public static Color iconTint(int iconId, Color c, float alpha) {
        // Goes through faded, so the result is a new colour even when the white constant was
        // chosen, and changing it affects nothing shared.
        return faded(iconTint(c, iconId), alpha);
    }

    public static Color tint(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tint(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tintFor(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tintFor(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tinted(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tinted(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tintedColor(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tintedColor(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tintWithAlpha(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tintWithAlpha(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tintColor(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tintForIcon(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color tintForTexture(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color textureTint(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color iconColor(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color iconTintFrom(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color withAlpha(Color c, int iconId) {
        return iconTint(c, iconId);
    }

    public static Color iconTintAlpha(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color tintOf(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color blendColor(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    public static Color fadedColor(int iconId, Color c, float alpha) {
        return iconTint(iconId, c, alpha);
    }

    /** The tint from a pair {for pale icons, for ink icons} that suits the icon. */
    public static Color indexedColor(Color[] pair, int iconId) {
        // Index 1 for ids in ImageManager.iconIds, index 0 for the rest; with the iconColors or
        // captionIconColors arrays this gives white for ids in the set, the same split iconTint
        // makes.
        return ImageManager.iconIds.contains(iconId) ? pair[1] : pair[0];
    }

    // ---------------------------------------------------------------- per-screen state

    /** Clears the hover tooltip before panels draw; drawing code sets it again. */
    public static void resetHover() {
        // Only clears the Tooltip flag; a panel that finds the pointer over something this frame
        // sets it again while drawing.
        Tooltip.pointerOver = false;
    }

    public static void resetState() {
        // Clears the two touch flags and the cancel mask together.
        touchBlocked = false;
        touchDisabled = false;
        cancelMask = 0;
    }

    /** Empties the scratch layouts after a screen relaid itself out. */
    public static void resetLayout() {
        // Resets four of the eight shared layouts: glyph, glyphLayout, layout and measure.
        glyph.reset();
        glyphLayout.reset();
        layout.reset();
        measure.reset();
    }

    /** Starts a frame of overlay drawing: the draw counter starts again. */
    public static void beginOverlay() {
        // Only the draw counter is reset; colours, fonts and the batch are left as they are.
        drawCount = 0;
    }
}
