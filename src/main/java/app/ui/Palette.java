/*
 * Holds themed colour constants and lookup tables that map small indices to colours and icon ids.
 * Each colour comes from UiDraw.themedColor, with the light-theme string first and the dark-theme
 * string second, built once when the class loads. paletteColor chooses among the first seven
 * colours. regimeLabelIdForIndex and shortLabelIdForIndex map aspect indices to ImageAssets icons,
 * with a fallback for any index outside their table.
 */
package app.ui;

import app.draw.ImageAssets;
import app.editor.UiDraw;

import com.badlogic.gdx.graphics.Color;

public final class Palette {

	/**
	 * Palette colours, each given as a light-theme / dark-theme pair.
	 */
	public static final Color PALETTE_1 = UiDraw.themedColor("a8661aff", "e09a3eff");
	public static final Color PALETTE_2 = UiDraw.themedColor("a3312aff", "e0685dff");
	public static final Color PALETTE_3 = UiDraw.themedColor("5d41a3ff", "a58ae6ff");
	public static final Color PALETTE_4 = UiDraw.themedColor("1c6f69ff", "4cc0b5ff");
	public static final Color PALETTE_5 = UiDraw.themedColor("2b5c9cff", "7aa7e6ff");
	public static final Color PALETTE_6 = UiDraw.themedColor("6e5a28ff", "c2a560ff");
	public static final Color PALETTE_7 = UiDraw.themedColor("6b6459ff", "8a857dff");
	public static final Color PALETTE_8 = UiDraw.themedColor("2d6b3fff", "62c77aff");
	public static final Color PALETTE_9 = UiDraw.themedColor("9c2a22ff", "ec7a6fff");
	public static final Color PALETTE_10 = UiDraw.themedColor("8c661aff", "e3b341ff");
	/**
	 * Both strings match, so this colour is the same on either theme; it equals the dark value of
	 * PALETTE_10.
	 */
	public static final Color PALETTE_11 = UiDraw.themedColor("e3b341ff", "e3b341ff");
	public static final Color PALETTE_12 = UiDraw.themedColor("b3a999ff", "4d4a45ff");
    /**
     * PALETTE_13 to PALETTE_19 repeat the dark values of PALETTE_1 to PALETTE_7 for both themes,
     * so they keep that look on the light theme too.
     */
    public static final Color PALETTE_13 = UiDraw.themedColor("e09a3eff", "e09a3eff");
    public static final Color PALETTE_14 = UiDraw.themedColor("e0685dff", "e0685dff");
    public static final Color PALETTE_15 = UiDraw.themedColor("a58ae6ff", "a58ae6ff");
    public static final Color PALETTE_16 = UiDraw.themedColor("4cc0b5ff", "4cc0b5ff");
    public static final Color PALETTE_17 = UiDraw.themedColor("7aa7e6ff", "7aa7e6ff");
    public static final Color PALETTE_18 = UiDraw.themedColor("c2a560ff", "c2a560ff");
    public static final Color PALETTE_19 = UiDraw.themedColor("8a857dff", "8a857dff");
    /**
     * Like PALETTE_12, this colour uses different strings for the two themes, unlike the
     * single-valued entries above it.
     */
    public static final Color PALETTE_20 = UiDraw.themedColor("ffffffff", "1c1b19ff");
    /** Green and red of a good and a bad effect (the government designer's names for PALETTE_8 and PALETTE_9). */
    public static final Color POSITIVE_TINT = PALETTE_8;
    public static final Color NEGATIVE_TINT = PALETTE_9;


    /**
     * The colour for a palette slot 0-5; any other slot reads as
     * {@link #PALETTE_7}.
     */
     public static Color paletteColor(int paletteIdx) {
        // Slot 6 and all higher or negative slots fall to PALETTE_7, so PALETTE_8 and later are
        // never returned here.
        switch (paletteIdx) {
            case 0:  return PALETTE_1;
            case 1:  return PALETTE_2;
            case 2:  return PALETTE_3;
            case 3:  return PALETTE_4;
            case 4:  return PALETTE_5;
            case 5:  return PALETTE_6;
            default: return PALETTE_7;
        }
    }

    /**
     * Icon for one aspect, by the index used in
     * {@link ru.nortarex.david.cgs.game.GovernmentAspects#displayOrder}.
     */
     public static int regimeLabelIdForIndex(int displayIndex) {
        // GovernmentText passes in the aspect id taken from displayOrder. Indexes 0-32 are listed,
        // and 33 and up or negatives get trendingUpIcon. factoryIcon, policeIcon, groupsIcon and
        // accountBalanceIcon also serve as regime or faction icons elsewhere, so changing one
        // changes both.
        switch (displayIndex) {
            case 0:  return ImageAssets.factoryIcon;
            case 1:  return ImageAssets.militaryTechIcon;
            case 2:  return ImageAssets.scienceIcon;
            case 3:  return ImageAssets.monetizationIcon;
            case 4:  return ImageAssets.handshakeIcon;
            case 5:  return ImageAssets.accountBalanceIcon;
            case 6:  return ImageAssets.constructionIcon;
            case 7:  return ImageAssets.manpowerIcon;
            case 8:  return ImageAssets.accountBalanceWalletIcon;
            case 9:  return ImageAssets.decoSwordsIcon;
            case 10: return ImageAssets.trendingDownIcon;
            case 11: return ImageAssets.flaskIcon;
            case 12: return ImageAssets.campaignIcon;
            case 13: return ImageAssets.goldIcon;
            case 14: return ImageAssets.handshakeStatIcon;
            case 15: return ImageAssets.recordVoiceOverIcon;
            case 16: return ImageAssets.warningIcon;
            case 17: return ImageAssets.shieldIcon;
            case 18: return ImageAssets.healingIcon;
            case 19: return ImageAssets.timerIcon;
            case 20: return ImageAssets.groupsIcon;
            case 21: return ImageAssets.groupAddIcon;
            case 22: return ImageAssets.receiptIcon;
            case 23: return ImageAssets.flagIcon;
            case 24: return ImageAssets.linkIcon;
            case 25: return ImageAssets.policeIcon;
            case 26: return ImageAssets.percentIcon;
            case 27: return ImageAssets.paidIcon;
            case 28: return ImageAssets.hourglassIcon;
            case 29: return ImageAssets.eduIcon;
            case 30: return ImageAssets.insightsIcon;
            case 31: return ImageAssets.autorenewIcon;
            case 32: return ImageAssets.psychologyIcon;
            default: return ImageAssets.trendingUpIcon;
        }
    }

    /** A shorter icon set for indexes 0-4; any other index gets
     *  {@code ImageAssets.accountBalanceIcon}.
     */
     public static int shortLabelIdForIndex(int displayIndex) {
        // Indexes 0-3 match regimeLabelIdForIndex, but 4 uses handshakeStatIcon, which the long
        // table gives to 14.
        switch (displayIndex) {
            case 0:  return ImageAssets.factoryIcon;
            case 1:  return ImageAssets.militaryTechIcon;
            case 2:  return ImageAssets.scienceIcon;
            case 3:  return ImageAssets.monetizationIcon;
            case 4:  return ImageAssets.handshakeStatIcon;
            default: return ImageAssets.accountBalanceIcon;
        }
    }

    /** The names the panels read these colours under. */
    public static final Color highlight = PALETTE_10;
    public static final Color highlightColor = PALETTE_10;
    public static final Color positive = PALETTE_8;
    public static final Color positiveColor = PALETTE_8;
    public static final Color negative = PALETTE_9;
    public static final Color negativeColor = PALETTE_9;
    public static final Color DANGER = PALETTE_9;
    public static final Color HEADER_ACCENT = PALETTE_9;
    public static final Color ARMY = PALETTE_2;
    public static final Color locked = PALETTE_7;
    public static final Color textOnAccent = PALETTE_20;
    public static final Color onAccentColor = PALETTE_20;
    /** Track colours, as {@link #paletteColor(int)} gives them. */
    public static final Color TRACK_COLOR_0 = PALETTE_1;
    public static final Color TRACK_COLOR_1 = PALETTE_2;
    public static final Color TRACK_COLOR_2 = PALETTE_3;
    public static final Color TRACK_COLOR_3 = PALETTE_4;
    public static final Color TRACK_COLOR_4 = PALETTE_5;
    public static final Color TRACK_COLOR_5 = PALETTE_6;
    public static final Color TRACK_COLOR_OTHER = PALETTE_7;

    public static Color trackColor(int track) {
        return paletteColor(track);
    }

    public static Color paletTable(int slot) {
        return paletteColor(slot);
    }

    public static Color paletTeColor(int slot) {
        return paletteColor(slot);
    }

    public static int trackIcon(int track) {
        return shortLabelIdForIndex(track);
    }

    /** Aspect, course colour and course icon under the governments editor's names. */
    public static int aspectIcon(int aspect) {
        return effectIcon(aspect);
    }

    public static Color courseColor(int course) {
        return trackColor(course);
    }

    public static int courseIcon(int course) {
        return trackIcon(course);
    }

    public static int effectIcon(int effectType) {
        return regimeLabelIdForIndex(effectType);
    }

}
