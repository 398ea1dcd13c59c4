/*
 * Holds one element of an event layout: a kind from the KIND constants, a rectangle as fractions
 * of the window, frame and text styling, image fit and slot, and option-button settings. Fonts,
 * alignments and fits are int codes. sanitize resets codes out of range and null strings to their
 * defaults. of and copy create elements, and kindLabel turns the kind into a translated display
 * name.
 */
package events;

import ru.nortarex.david.cgs.game.LanguageManager;

public class EventElement {
	public static final String KIND_PANEL = "panel";
	public static final String KIND_IMAGE = "image";
	public static final String KIND_TITLE = "title";
	public static final String KIND_DESCRIPTION = "description";
	public static final String KIND_OPTIONS = "options";
	public static final String KIND_TEXT = "text";
	public static final String KIND_DIVIDER = "divider";
	public static final String KIND_FLAG = "flag";

	public static final String[] KINDS = {KIND_PANEL, KIND_IMAGE, KIND_TITLE, KIND_DESCRIPTION, KIND_OPTIONS, KIND_TEXT, KIND_DIVIDER, KIND_FLAG};

	public static final int FONT_SMALL = 0;
	public static final int FONT_MAIN = 1;
	public static final int FONT_LARGE = 2;
	public static final int FONT_TITLE = 3;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	public static final int FIT_COVER = 0;
	public static final int FIT_CONTAIN = 1;
	public static final int FIT_STRETCH = 2;

	/**
	 * Unknown kind strings are kept; sanitize replaces only null or empty kinds with text.
	 */
	public String kind = KIND_TEXT;

	/**
	 * sanitize holds w between 0.02 and 2 and h between 0.01 and 2, but leaves x and y unbounded.
	 */
	public float x = 0.06f;
	public float y = 0.06f;
	public float w = 0.88f;
	public float h = 0.12f;

	public boolean visible = true;
	public String bgColor = "";
	public String borderColor = "";
	public int borderWidth = 0;
	public int padding = 8;
	public int accentBar = 0;
	public String accentColor = "";

	public String textColor = "";
	public int font = FONT_MAIN;
	public float fontScale = 1f;
	public int align = ALIGN_LEFT;
	public boolean shadow = false;
	public boolean wrap = true;
	public LocalizedText text = new LocalizedText();

	public int fit = FIT_COVER;
	public String imageOverride = "";
	/**
	 * sanitize allows only slots 0 and 1 and resets anything else to 0.
	 */
	public int imageSlot = 0;

	public boolean horizontal = false;
	public int gap = 8;
	public String optionColor = "";
	public int optionColumns = 0;
	public int optionHeight = 0;
	public int optionAlign = ALIGN_CENTER;
	public String optionBorderColor = "";
	public String optionTextColor = "";

	/**
	 * Sets only kind and rectangle; every other field keeps its default, e.g. padding 8 and left
	 * alignment.
	 */
	public static EventElement of(String kind, float x, float y, float w, float h) {
		EventElement e = new EventElement();
		e.kind = kind;
		e.x = x;
		e.y = y;
		e.w = w;
		e.h = h;
		return e;
	}

	public EventElement copy() {
		EventElement e = new EventElement();
		e.kind = kind;
		e.x = x;
		e.y = y;
		e.w = w;
		e.h = h;
		e.visible = visible;
		e.bgColor = bgColor;
		e.borderColor = borderColor;
		e.borderWidth = borderWidth;
		e.padding = padding;
		e.accentBar = accentBar;
		e.accentColor = accentColor;
		e.textColor = textColor;
		e.font = font;
		e.fontScale = fontScale;
		e.align = align;
		e.shadow = shadow;
		e.wrap = wrap;
		// Strings are shared because they are immutable, while text comes from text.copy(), or is
		// a new LocalizedText when null.
		e.text = text == null ? new LocalizedText() : text.copy();
		e.fit = fit;
		e.imageOverride = imageOverride;
		e.imageSlot = imageSlot;
		e.horizontal = horizontal;
		e.gap = gap;
		e.optionColor = optionColor;
		e.optionColumns = optionColumns;
		e.optionHeight = optionHeight;
		e.optionAlign = optionAlign;
		e.optionBorderColor = optionBorderColor;
		e.optionTextColor = optionTextColor;
		return e;
	}

	/**
	 * Title, description and plain text count as text elements; panel, image, options, divider and
	 * flag do not.
	 */
	public boolean isText() {
		return KIND_TITLE.equals(kind) || KIND_DESCRIPTION.equals(kind) || KIND_TEXT.equals(kind);
	}

	/**
	 * Looks up evla_kind_ plus the kind, e.g. evla_kind_flag, and shows the raw kind when no such
	 * key exists.
	 */
	public String kindLabel() {
		String key = "evla_kind_" + kind;
		return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : kind;
	}

	public void sanitize() {
		if (kind == null || kind.isEmpty()) kind = KIND_TEXT;
		if (bgColor == null) bgColor = "";
		if (borderColor == null) borderColor = "";
		if (accentColor == null) accentColor = "";
		if (textColor == null) textColor = "";
		if (imageOverride == null) imageOverride = "";
		if (imageSlot < 0 || imageSlot > 1) imageSlot = 0;
		if (optionColor == null) optionColor = "";
		if (optionBorderColor == null) optionBorderColor = "";
		if (optionTextColor == null) optionTextColor = "";
		if (optionColumns < 0) optionColumns = 0;
		if (optionHeight < 0) optionHeight = 0;
		if (optionAlign < 0 || optionAlign > ALIGN_RIGHT) optionAlign = ALIGN_CENTER;
		if (text == null) text = new LocalizedText();
		// A zero or negative scale resets to 1, and codes outside their constant ranges revert to
		// main font, left alignment or cover fit, while optionAlign reverts to center.
		if (fontScale <= 0) fontScale = 1f;
		if (font < 0 || font > FONT_TITLE) font = FONT_MAIN;
		if (align < 0 || align > ALIGN_RIGHT) align = ALIGN_LEFT;
		if (fit < 0 || fit > FIT_STRETCH) fit = FIT_COVER;
		// w 0 becomes 0.02 and w 3 becomes 2; h is bounded the same way with a 0.01 floor.
		if (w < 0.02f) w = 0.02f;
		if (h < 0.01f) h = 0.01f;
		if (w > 2f) w = 2f;
		if (h > 2f) h = 2f;
	}
}
