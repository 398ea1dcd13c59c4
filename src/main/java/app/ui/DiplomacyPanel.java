/*
 * Draws and sizes a single-row diplomacy panel: a box with the picked country's flag and name, six
 * action buttons, list, links and done buttons, and an optional seven-row action menu. layout must
 * run before drawContent or isOver, because every rectangle comes from the fields it fills, and
 * drawing and hit-testing read the same fields so they agree. The static applyAction turns an
 * action index into a DiplomacyUtil change between two nations, using adjustRelation for the
 * relation steps. selectedTarget, selectedAction and linksActive are set elsewhere and decide what
 * is drawn and which hint is shown.
 */
package app.ui;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.kryonet.a_2;

import app.core.Align;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.DiplomacyUtil;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;

/**
 * Pre-game diplomacy configurator: pick a country, then choose the diplomatic
 * action to apply.
 */
public final class DiplomacyPanel extends Panel
{
    /**
     * Each colour comes from UiDraw.themeColor with two hex strings; actionColor and the menu
     * swatches pick from these.
     */
    public static final Color ALLY_COLOR = UiDraw.themeColor("2d6b3fff", "4caf68ff");
    public static final Color WAR_COLOR = UiDraw.themeColor("991b1bff", "e05a54ff");
    public static final Color VASSAL_COLOR = UiDraw.themeColor("6b4a9eff", "a98ce0ff");
    public static final Color LINK_COLOR = UiDraw.themeColor("2c4a6eff", "5b86b8ff");
    public static final Color NEUTRAL_COLOR = UiDraw.themeColor("cfc5b4ff", "35332fff");
    /**
     * Dark label colour that drawButton uses on fills too light for white text.
     */
    public static final Color TEXT_COLOR = new Color(0.13f, 0.12f, 0.10f, 1f);

    /**
     * Panel rectangle and the geometry of its parts; layout writes all of them and drawing and
     * hit-testing read them, so they stay zero until layout first runs.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int contentX;
    public int flagWidth;
    public int optionsX;
    public int optionWidth;
    public int optionGap;
    public int optionY;
    public int optionHeight;
    public int listButtonX;
    public int linksButtonX;
    public int doneButtonX;
    public int buttonWidth;
    public int buttonHeight;
    public int buttonY;

    /** -1 means no action selected. */
    public int selectedAction;
    /**
     * When true the links button is drawn in LINK_COLOR instead of NEUTRAL_COLOR.
     */
    public boolean linksActive;

    /**
     * While the menu is open, isOver also accepts points inside the menu rectangle, which can lie
     * outside the panel.
     */
    public boolean actionMenuOpen;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int menuRowHeight;

    /**
     * Cleared when the panel is hidden; unlike selectedTarget, the drawing code here does not read
     * it.
     */
    public NationInfo selectedCountry;

    /** Country whose flag and name are shown; {@code null} until one is picked. */
    public NationInfo selectedTarget;

    /**
     * Returns whether the relation changed; a null nation, a nation paired with itself (same id)
     * or an unknown index gives false. Actions 0 and 1 toggle: the current state is read and its
     * negation passed, so applying alliance to nations already allied asks DiplomacyUtil to end
     * it.
     */
    public static boolean applyAction(final int action, final NationInfo source, final NationInfo dest)
    {
        if (source == null || dest == null || source.id == dest.id)
        {
            return false;
        }
        switch (action)
        {
            case 0:
            {
                return DiplomacyUtil.formAlliance(source, dest, !DiplomacyUtil.inSameAlliance(source, dest));
            }
            case 1:
            {
                return DiplomacyUtil.setWar(source, dest, !DiplomacyUtil.areAtWar(source, dest));
            }
            case 2:
            {
                // Action 2 sets the puppet relation to 1, or back to 0 when it is already 1;
                // action 3 does the same with -1, so the same action twice returns to 0.
                final int puppetState = DiplomacyUtil.getPuppetRelation(source, dest);
                return DiplomacyUtil.setPuppetRelation(puppetState == 1 ? 0 : 1, source, dest);
            }
            case 3:
            {
                final int puppetState = DiplomacyUtil.getPuppetRelation(source, dest);
                return DiplomacyUtil.setPuppetRelation(puppetState == -1 ? 0 : -1, source, dest);
            }
            case 4:
            {
                // Relation steps of 25 either way; adjustRelation handles the war and limit cases.
                return adjustRelation(25, source, dest);
            }
            case 5:
            {
                return adjustRelation(-25, source, dest);
            }
            case 6:
            {
                return DiplomacyUtil.resetRelations(source, dest);
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Hovering draws a brightened copy of the colour; cpy keeps the shared static colours
     * unchanged.
     */
    public static void drawButton(final int x, final int y, final int width, final int height,
                                  final int mouseX, final int mouseY,
                                  final Color color, final SpriteBatch batch, final String text)
    {
        final boolean hover = isInRect(mouseX, mouseY, x, y, width, height);
        Color fill = hover ? color.cpy().mul(1.18f, 1.18f, 1.18f, 1f) : color;
        UiDraw.drawBorderedRect(batch, x, y, width, height, fill, UiDraw.borderColor, UiDraw.scaled(1));
        // Weighted luminance picks the label colour: a fill of (0.2, 0.4, 0.2) gives 0.0598 +
        // 0.2348 + 0.0228 = 0.317, below 0.52, so the text is white.
        float luminance = 0.299f * fill.r + 0.587f * fill.g + 0.114f * fill.b;
        Color labelColor = luminance < 0.52f ? Color.WHITE : TEXT_COLOR;
        float savedScale = UiDraw.font == null ? 1f : UiDraw.font.getData().scaleX;
        UiDraw.layout.setText(UiDraw.font, text);
        float maxLabelWidth = width - UiDraw.scaled(6);
        // Shrink the label so it fits inside the button, then restore the font scale.
        if (UiDraw.font != null && UiDraw.layout.width > maxLabelWidth && UiDraw.layout.width > 0f)
        {
            // The new scale is the old one times the fraction that fits: a 120-wide label in an
            // 86-wide slot at scale 1 becomes 86 / 120 ≈ 0.717. The width > 0 check keeps the
            // division defined.
            final float fitScale = maxLabelWidth / UiDraw.layout.width * savedScale;
            UiDraw.font.getData().setScale(fitScale, fitScale);
        }
        UiDraw.drawTextCentered(x + width / 2, y + height / 2, labelColor, batch, text);
        if (UiDraw.font != null)
        {
            // Restored so later text drawn with the shared font is not left shrunk.
            UiDraw.font.getData().setScale(savedScale, savedScale);
        }
    }

    /**
     * Both edges are inclusive, so a rectangle of width w accepts w + 1 columns.
     */
    public static boolean isInRect(final int px, final int py, final int x, final int y, final int width, final int height)
    {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Falls back to a scaled 13 when no font is loaded, so layout can run before fonts exist.
     */
    public static int lineHeight()
    {
        return UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.scaled(13);
    }

    /**
     * Refused while the nations are at war. The current relation moves by delta through
     * MathUtil.addClamped with 100 and -100 as bounds; if the result equals the old value, as when
     * it is already at a bound, nothing is written and false is returned.
     */
    public static boolean adjustRelation(final int delta, final NationInfo source, final NationInfo dest)
    {
        if (DiplomacyUtil.areAtWar(source, dest))
        {
            return false;
        }
        final int relation = DiplomacyUtil.aiRelationBetween(source, dest);
        final int updated = MathUtil.addClamped(relation, delta, 100, -100);
        if (updated == relation)
        {
            return false;
        }
        DiplomacyUtil.setAiRelation(updated, source, dest);
        return true;
    }

    /**
     * Colour for an option button index; 3 and 4 share LINK_COLOR, and 5 or any other index gives
     * NEUTRAL_COLOR.
     */
    public static Color actionColor(final int action)
    {
        switch (action)
        {
            case 0:
            {
                return ALLY_COLOR;
            }
            case 1:
            {
                return WAR_COLOR;
            }
            case 2:
            {
                return VASSAL_COLOR;
            }
            case 3:
            case 4:
            {
                return LINK_COLOR;
            }
            case 5:
            default:
            {
                return NEUTRAL_COLOR;
            }
        }
    }

    /**
     * Translated label for an option button index; an out-of-range index gives an empty string.
     */
    public static String actionLabel(final int action)
    {
        switch (action)
        {
            case 0:
            {
                return LanguageManager.translate("pregame_dip_ally");
            }
            case 1:
            {
                return LanguageManager.translate("pregame_dip_war");
            }
            case 2:
            {
                return LanguageManager.translate("pregame_dip_vassal");
            }
            case 3:
            {
                return LanguageManager.translate("pregame_dip_rel_up");
            }
            case 4:
            {
                return LanguageManager.translate("pregame_dip_rel_down");
            }
            case 5:
            {
                return LanguageManager.translate("pregame_dip_erase");
            }
            default:
            {
                return "";
            }
        }
    }

    /**
     * Hiding closes the menu and clears selectedCountry; selectedTarget, selectedAction and
     * linksActive are kept, so reopening shows the last pick.
     */
    @Override
    public final void setVisible(final boolean visible)
    {
        super.setVisible(visible);
        if (!visible)
        {
            actionMenuOpen = false;
            selectedCountry = null;
        }
    }

    /**
     * Recomputes every rectangle from the current UI screen size; it has to run again after the
     * size or the font changes.
     */
    public final void layout()
    {
        final int visibleWidth = UiDraw.screenWidth;
        final int visibleHeight = UiDraw.screenHeight;
        // Option height follows the font line height, so buttons grow with larger fonts; the panel
        // height adds one more line for the hint plus 26 units of padding.
        int tight = optionHeight = MathUtil.paddedSize(20, lineHeight(), UiDraw.scaled(38));
        int buttonHeightNeeded = lineHeight() + tight;
        final int headerHeight = buttonHeightNeeded + UiDraw.scaled(26);
        panelHeight = headerHeight;
        panelWidth = MathUtil.clampSize(24, visibleWidth, UiDraw.scaled(940));
        // Centred horizontally; panelWidth comes from MathUtil.fitWithin with the screen width and
        // a scaled 940.
        panelX = (visibleWidth - panelWidth) / 2;
        panelY = visibleHeight - panelHeight - UiDraw.scaled(12);
        contentX = panelX + UiDraw.scaled(12);
        // The flag box takes at most a quarter of the panel width.
        flagWidth = Math.min(UiDraw.scaled(210), panelWidth / 4);
        buttonHeight = optionHeight;
        buttonWidth = UiDraw.scaled(92);
        buttonY = panelY + UiDraw.scaled(10);
        // Done, links and list buttons are placed right to left from the panel's right edge, with
        // 6 scaled units between them.
        doneButtonX = panelX + panelWidth - UiDraw.scaled(12) - buttonWidth;
        linksButtonX = doneButtonX - buttonWidth - UiDraw.scaled(6);
        listButtonX = linksButtonX - buttonWidth - UiDraw.scaled(6);
        optionsX = contentX + flagWidth + UiDraw.scaled(14);
        optionGap = UiDraw.scaled(5);
        optionY = buttonY;
        // Six option buttons share the space from optionsX to 14 units before the list button,
        // less five gaps: with optionsX 300, listButtonX 800 and gap 5 at scale 1, each is (800 -
        // 14 - 300 - 25) / 6 = 76 wide, and never less than a scaled 48.
        optionWidth = Math.max(UiDraw.scaled(48), (listButtonX - UiDraw.scaled(14) - optionsX - optionGap * 5) / 6);
        menuRowHeight = MathUtil.paddedSize(12, lineHeight(), UiDraw.scaled(28));
        menuWidth = UiDraw.scaled(190);
        // Seven rows plus 10 units of padding, matching the seven rows drawContent draws starting
        // 5 units past menuY.
        menuHeight = 7 * menuRowHeight + UiDraw.scaled(10);
        // Base-class widgets are laid out over the whole screen with an empty list.
        layoutWidgets(0, 0, visibleWidth, visibleHeight, new ArrayList<>());
    }

    /**
     * Checks the open menu first because its rectangle is separate from the panel's.
     */
    public final boolean isOver(final int x, final int y)
    {
        if (!visible)
        {
            return false;
        }
        if (actionMenuOpen && isInRect(x, y, menuX, menuY, menuWidth, menuHeight))
        {
            return true;
        }
        return isInRect(x, y, panelX, panelY, panelWidth, panelHeight);
    }

    @Override
    public final void drawContent(final SpriteBatch batch)
    {
        if (!visible)
        {
            return;
        }
        // The mouse position is converted from window pixels to UI units: with a 1920-pixel window
        // and screenWidth 960 the scale is 2, so a pointer at 500 maps to 250.
        final float scaleX = AppSupport.graphics.getWidth() / (float) UiDraw.screenWidth;
        final float scaleY = AppSupport.graphics.getHeight() / (float) UiDraw.screenHeight;
        final int mouseX = (int) (AppSupport.inputHandler.getX() / scaleX);
        final int mouseY = (int) (AppSupport.inputHandler.getY() / scaleY);

        UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);

        // Flag box, highlighted on hover; it shows a prompt until a target is picked.
        boolean flagHover = isInRect(mouseX, mouseY, contentX, buttonY, flagWidth, buttonHeight);
        UiDraw.drawBorderedRect(batch, contentX, buttonY, flagWidth, buttonHeight, flagHover ? UiDraw.hoverFill : UiDraw.buttonFill, UiDraw.borderColor, UiDraw.scaled(1));

        if (selectedTarget == null)
        {
            UiDraw.drawTextCentered(contentX + flagWidth / 2, buttonY + buttonHeight / 2, UiDraw.mutedTextColor, batch, LanguageManager.translate("pregame_dip_pick_country"));
        }
        else
        {
            // The image area is the box height less 14 units, with a 3:2 width, centred vertically
            // in the box.
            int imageHeight = buttonHeight - UiDraw.scaled(14);
            int imageWidth = imageHeight * 3 / 2;
            int imageX = contentX + UiDraw.scaled(7);
            int imageY = Align.center(buttonHeight, imageHeight, 2, buttonY);

            LazyTexture flagTexture = ImageManager.getImage(CountryFlagManager.getInstance().findFlagId(selectedTarget.tag, selectedTarget.color));
            int drawWidth = imageWidth;
            int drawHeight = imageHeight;
            int drawX = imageX;
            int drawY = imageY;
            if (flagTexture != null)
            {
                flagTexture.ensureLoaded();
                if (flagTexture.width > 0)
                {
                    flagTexture.ensureLoaded();
                    if (flagTexture.height > 0)
                    {
                        flagTexture.ensureLoaded();
                        // The texture is fitted inside the 3:2 area keeping its aspect: a 300x150
                        // flag in a 60x40 area gives scales 0.2 and 0.267, and the smaller one is
                        // used, so it is drawn 60x30 and centred with 5 spare on each side. Each
                        // size is at least 1.
                        final float widthScale = imageWidth / (float) flagTexture.width;
                        flagTexture.ensureLoaded();
                        final float scale = Math.min(widthScale, imageHeight / (float) flagTexture.height);
                        flagTexture.ensureLoaded();
                        drawWidth = Math.max(1, Math.round(flagTexture.width * scale));
                        flagTexture.ensureLoaded();
                        drawHeight = MathUtil.scaleAtLeast(flagTexture.height, scale, 1);
                        drawX = Align.center(imageWidth, drawWidth, 2, imageX);
                        drawY = Align.center(imageHeight, drawHeight, 2, imageY);
                    }
                }
            }

            if (flagTexture != null)
            {
                flagTexture.drawAtSize(batch, drawX, drawY, drawWidth, drawHeight);
            }
            // The outline is drawn even without a texture, in that case around the unscaled image
            // area.
            UiDraw.drawOutline(drawX, drawY, drawWidth, drawHeight, UiDraw.scaled(1), UiDraw.borderColor, batch);

            int nameX = imageX + imageWidth + UiDraw.scaled(7);
            // Room for the name runs from nameX to the box's right edge, via MathUtil.spanBetween.
            int nameWidth = MathUtil.spanBetween(7, contentX + flagWidth, nameX);
            String displayName = selectedTarget.getDisplayName();
            // Shorten the name until it fits together with an ellipsis.
            if (displayName != null && UiDraw.font != null)
            {
                UiDraw.layout.setText(UiDraw.font, displayName);
                if (UiDraw.layout.width > nameWidth)
                {
                    // Each pass replaces the name with a_2.f(1, 0, displayName) and measures it
                    // with "..." appended. The loop stops when that fits or the name is down to
                    // one character, and only a fit passes the name through a_2.h with the
                    // ellipsis.
                    while (displayName.length() > 1)
                    {
                        displayName = a_2.f(1, 0, displayName);
                        UiDraw.layout.setText(UiDraw.font, displayName + "...");
                        if (UiDraw.layout.width <= nameWidth)
                        {
                            displayName = a_2.h(displayName, "...");
                            break;
                        }
                    }
                }
            }
            UiDraw.drawText(nameX, UiDraw.centerTextY(UiDraw.font, buttonY, buttonHeight), UiDraw.textColor, batch, displayName);
        }

        // Six option buttons; only the selected one takes its action colour and gets an extra
        // outline 2 units outside it.
        for (int i = 0; i < 6; i++)
        {
            int x = MathUtil.gridPosition(optionWidth, optionGap, i, optionsX);
            boolean active = selectedAction == i;

            String label;
            // Indices 3 and 4 show the fixed text +25 and -25 instead of actionLabel.
            if (i == 3)
            {
                label = "+25";
            }
            else if (i == 4)
            {
                label = "-25";
            }
            else
            {
                label = actionLabel(i);
            }
            drawButton(x, optionY, optionWidth, optionHeight, mouseX, mouseY, active ? actionColor(i) : NEUTRAL_COLOR, batch, label);
            if (active)
            {
                UiDraw.drawOutline(x - UiDraw.scaled(2), optionY - UiDraw.scaled(2), optionWidth + UiDraw.scaled(4), optionHeight + UiDraw.scaled(4), UiDraw.scaled(2), new Color(1f, 0.84f, 0.3f, 1f), batch);
            }
        }

        drawButton(listButtonX, buttonY, buttonWidth, buttonHeight, mouseX, mouseY, UiDraw.secondaryFill, batch, LanguageManager.translate("pregame_dip_list"));
        drawButton(linksButtonX, buttonY, buttonWidth, buttonHeight, mouseX, mouseY, linksActive ? LINK_COLOR : NEUTRAL_COLOR, batch, LanguageManager.translate("pregame_dip_links"));
        drawButton(doneButtonX, buttonY, buttonWidth, buttonHeight, mouseX, mouseY, UiDraw.confirmFill, batch, LanguageManager.translate("pregame_dip_done"));

        // The hint follows the state: no target yet, a target but no action, or the armed action's
        // label formatted into the message.
        String hint;
        if (selectedTarget == null)
        {
            hint = LanguageManager.translate("pregame_dip_hint_pick");
        }
        else if (selectedAction == -1)
        {
            hint = LanguageManager.translate("pregame_dip_hint_drag");
        }
        else
        {
            hint = LanguageManager.format("pregame_dip_hint_armed", actionLabel(selectedAction));
        }
        // Centred on a point 6 units plus half a line inside the edge at panelY + panelHeight.
        UiDraw.drawTextCentered(panelX + panelWidth / 2, panelY + panelHeight - UiDraw.scaled(6) - lineHeight() / 2, UiDraw.mutedTextColor, batch, hint);

        if (actionMenuOpen)
        {
            UiDraw.drawPanel(batch, menuX, menuY, menuWidth, menuHeight);
            for (int i = 0; i < 7; i++)
            {
                // Rows start 5 units past menuY; the row under the pointer gets a highlight inset
                // 4 units on each side and 2 units short of the row height.
                int rowY = menuY + UiDraw.scaled(5) + i * menuRowHeight;
                if (isInRect(mouseX, mouseY, menuX, rowY, menuWidth, menuRowHeight))
                {
                    UiDraw.fillRect(batch, menuX + UiDraw.scaled(4), rowY, menuWidth - UiDraw.scaled(8), menuRowHeight - UiDraw.scaled(2), UiDraw.rowHighlight);
                }
                // Swatches: rows 2 and 3 share VASSAL_COLOR, rows 4 and 5 LINK_COLOR, and row 6
                // uses the muted text colour.
                Color swatch;
                switch (i)
                {
                    case 0:
                    {
                        swatch = ALLY_COLOR;
                        break;
                    }
                    case 1:
                    {
                        swatch = WAR_COLOR;
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        swatch = VASSAL_COLOR;
                        break;
                    }
                    case 4:
                    case 5:
                    {
                        swatch = LINK_COLOR;
                        break;
                    }
                    default:
                    {
                        swatch = UiDraw.mutedTextColor;
                        break;
                    }
                }

                // The dot is a scaled 8 units square, centred in the row and 12 units in from the
                // menu's left edge.
                final int dot = UiDraw.scaled(8);
                batch.setColor(swatch);
                ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, menuX + UiDraw.scaled(12), Align.center(menuRowHeight, dot, 2, rowY), dot, dot);
                batch.setColor(Color.WHITE);
                String label;
                // Menu labels differ from actionLabel: rows 2 and 3 use the make-vassal and
                // make-overlord keys, and row 6 the erase key.
                switch (i)
                {
                    case 0:
                    {
                        label = LanguageManager.translate("pregame_dip_ally");
                        break;
                    }
                    case 1:
                    {
                        label = LanguageManager.translate("pregame_dip_war");
                        break;
                    }
                    case 2:
                    {
                        label = LanguageManager.translate("pregame_dip_make_vassal");
                        break;
                    }
                    case 3:
                    {
                        label = LanguageManager.translate("pregame_dip_make_overlord");
                        break;
                    }
                    case 4:
                    {
                        label = LanguageManager.translate("pregame_dip_rel_up");
                        break;
                    }
                    case 5:
                    {
                        label = LanguageManager.translate("pregame_dip_rel_down");
                        break;
                    }
                    case 6:
                    {
                        label = LanguageManager.translate("pregame_dip_erase");
                        break;
                    }
                    default:
                    {
                        label = "";
                        break;
                    }
                }
                // Text starts past the dot, from MathUtil.scaledOffset with the dot size, plus 8
                // more units.
                UiDraw.drawText(MathUtil.scaledOffset(12, menuX, dot) + UiDraw.scaled(8), UiDraw.centerTextY(UiDraw.font, rowY, menuRowHeight), UiDraw.textColor, batch, label);
            }
        }
    }

    /**
     * Same hit area as isOver, so the open menu also counts as inside.
     */
    @Override
    public final boolean containsPoint(final int x, final int y)
    {
        return isOver(x, y);
    }

    /**
     * The keyboard's trade or war step in progress (the map's input: Escape leaves it, Left and
     * Right change the amount or the third-party target); null when none is.
     */
    public enum Action { GOODS_EXPORT, GOODS_IMPORT, DECLARE_WAR_ON_3RD }
    public Action action;
    public int exportAmount;
    public int importAmount;
    /** The nations a DECLARE_WAR_ON_3RD step can pick from; warTargetIndex is the picked one. */
    public final ArrayList<NationInfo> warTargets = new ArrayList<>();
    public int warTargetIndex;

    public static void playSound(final app.game.SoundManager.SoundEffect effect)
    {
        app.game.SoundManager.getInstance().play(effect);
    }

    /** Starts (or with null leaves) a step; amounts and the target pick start over. */
    public final void setAction(final Action action)
    {
        this.action = action;
        exportAmount = 0;
        importAmount = 0;
        warTargetIndex = 0;
        if (action == null)
        {
            warTargets.clear();
        }
    }

    /** Keeps the export (imports false) or import amount from going below zero. */
    public final void updateGoods(final boolean imports)
    {
        if (imports)
        {
            importAmount = Math.max(0, importAmount);
        }
        else
        {
            exportAmount = Math.max(0, exportAmount);
        }
    }

    /** True when a country, a different target and an action are picked. */
    public final boolean canConfirm()
    {
        return selectedCountry != null && selectedTarget != null && selectedAction >= 0
                && selectedCountry.id != selectedTarget.id;
    }

    /** Applies the picked action between the picked country and target and closes the menu. */
    public final void confirm()
    {
        if (canConfirm())
        {
            applyAction(selectedAction >= 3 ? selectedAction + 1 : selectedAction, selectedCountry, selectedTarget);
        }
        actionMenuOpen = false;
        setAction(null);
    }

    /** Shows the nation picked on the map (the map screen's selectedNationId) and lays the panel out again. */
    public final void refresh()
    {
        final app.editor.MapScreen screen = app.editor.MapScreen.instance;
        if (screen != null && screen.world != null)
        {
            final NationInfo picked = screen.world.getPlayerByColor(screen.selectedNationId);
            if (picked != null)
            {
                selectedTarget = picked;
            }
        }
        layout();
    }
}
