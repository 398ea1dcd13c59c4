/*
 * Describes an event window: its size and center as fractions, its minimum pixel size, its frame
 * style and colors, and an ordered list of elements placed inside it. createDefault builds a
 * stacked image, title, divider, description and options arrangement. copy duplicates a layout
 * along with per-element copies. sanitize repairs nulls and out-of-range values in place before
 * use.
 */
package events;

import java.util.ArrayList;

public class EventLayout {
	public static final String STYLE_IRON = "iron";
	public static final String STYLE_FLAT = "flat";
	public static final String STYLE_NONE = "none";
	/**
	 * Order of the selectable window styles; sanitize falls back to iron when the style is null or
	 * empty.
	 */
	public static final String[] STYLES = {STYLE_IRON, STYLE_FLAT, STYLE_NONE};

	public String id = "";
	public String name = "";

	public float widthPct = 0.56f;
	public float heightPct = 0.62f;
	public float centerXPct = 0.5f;
	public float centerYPct = 0.5f;

	public int minWidth = 360;
	public int minHeight = 240;

	public String windowStyle = STYLE_IRON;
	public String bgColor = "";
	public String borderColor = "";
	public int borderWidth = 0;
	public float vignette = 0.75f;
	public boolean accentBar = true;

	public ArrayList<EventElement> elements = new ArrayList<EventElement>();

	/**
	 * Bounds v to [a, b]; a NaN passes through unchanged because both comparisons are false.
	 */
	private static float clamp(float v, float a, float b) {
		return v < a ? a : (v > b ? b : v);
	}

	/**
	 * Element rectangles are fractions of the window and stack top to bottom without overlapping,
	 * e.g. options start at 0.78 and end at 0.78 + 0.19 = 0.97.
	 */
	public static EventLayout createDefault(String id, String name) {
		EventLayout layout = new EventLayout();
		layout.id = id;
		layout.name = name;

		EventElement image = EventElement.of(EventElement.KIND_IMAGE, 0.02f, 0.02f, 0.96f, 0.30f);
		image.fit = EventElement.FIT_COVER;
		layout.elements.add(image);

		EventElement title = EventElement.of(EventElement.KIND_TITLE, 0.06f, 0.35f, 0.88f, 0.10f);
		title.font = EventElement.FONT_LARGE;
		title.align = EventElement.ALIGN_CENTER;
		layout.elements.add(title);

		EventElement divider = EventElement.of(EventElement.KIND_DIVIDER, 0.06f, 0.46f, 0.88f, 0.004f);
		layout.elements.add(divider);

		EventElement desc = EventElement.of(EventElement.KIND_DESCRIPTION, 0.06f, 0.48f, 0.88f, 0.28f);
		desc.font = EventElement.FONT_MAIN;
		layout.elements.add(desc);

		EventElement options = EventElement.of(EventElement.KIND_OPTIONS, 0.06f, 0.78f, 0.88f, 0.19f);
		options.gap = 8;
		layout.elements.add(options);

		return layout;
	}

	public EventLayout copy() {
		EventLayout out = new EventLayout();
		out.id = id;
		out.name = name;
		out.widthPct = widthPct;
		out.heightPct = heightPct;
		out.centerXPct = centerXPct;
		out.centerYPct = centerYPct;
		out.minWidth = minWidth;
		out.minHeight = minHeight;
		out.windowStyle = windowStyle;
		out.bgColor = bgColor;
		out.borderColor = borderColor;
		out.borderWidth = borderWidth;
		out.vignette = vignette;
		out.accentBar = accentBar;
		// Fills a new list with element copies, so editing the copy's elements leaves this
		// layout's elements unchanged; a null list becomes empty.
		out.elements = new ArrayList<EventElement>();
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) out.elements.add(elements.get(i).copy());
		}
		return out;
	}

	/**
	 * Returns the first element of the given kind in list order, skipping null entries; kind
	 * itself must not be null.
	 */
	public EventElement first(String kind) {
		if (elements == null) return null;
		for (int i = 0; i < elements.size(); i++) {
			EventElement e = elements.get(i);
			if (e != null && kind.equals(e.kind)) return e;
		}
		return null;
	}

	/**
	 * name falls back to id, and each element is sanitized in place, which expects the list to
	 * hold no null entries. Width and height stay between 15% and 100%, so 0.05 becomes 0.15, and
	 * the minimum size is raised to at least 120 by 100.
	 */
	public void sanitize() {
		if (id == null) id = "";
		if (name == null || name.isEmpty()) name = id;
		if (windowStyle == null || windowStyle.isEmpty()) windowStyle = STYLE_IRON;
		if (bgColor == null) bgColor = "";
		if (borderColor == null) borderColor = "";
		if (elements == null) elements = new ArrayList<EventElement>();
		for (int i = 0; i < elements.size(); i++) {
			EventElement e = elements.get(i);
			e.sanitize();
		}
		widthPct = clamp(widthPct, 0.15f, 1f);
		heightPct = clamp(heightPct, 0.15f, 1f);
		centerXPct = clamp(centerXPct, 0f, 1f);
		centerYPct = clamp(centerYPct, 0f, 1f);
		vignette = clamp(vignette, 0f, 1f);
		if (minWidth < 120) minWidth = 120;
		if (minHeight < 100) minHeight = 100;
	}
}
