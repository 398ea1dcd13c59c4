/*
 * Renders two parts of the event editor: a grid of removable string cells, and a zoomable graph of
 * events joined by links. Both methods draw straight into the caller's batch and register hit
 * regions with the shared WidgetPanel. They read that panel's hover state back to choose highlight
 * colours and tooltips. drawTreeView takes its viewport rectangle and selection from this screen's
 * public fields and copies the viewport into the TimelineView. It then draws links under nodes
 * inside a GL scissor, so nothing drawn for the graph spills outside the viewport, and finishes
 * with the legend and hint below it.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.core.Align;
import app.core.Gfx;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.IconFont;
import app.editor2.TimelineView;
import app.editor2.WidgetPanel;
import app.screen.BaseScreen;
import app.util.ParcelZipUtil;
import events.Event;
import events.EventGraph;
import events.EventOption;
import events.EventTrigger;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class EditorScreen extends BaseScreen {
    public static final Color buttonColor = Theme.baseColor;
    public int editTop;
    public int layoutIndex;
    public int activeCell;
    public int listScroll;
    public int detailScroll;
    public int panelTop;
    public int panelHeight;
    /**
     * areaX, areaY, areaWidth and hoverIndex are passed unchanged to Theme.drawPanel as the
     * backdrop behind the whole tree view.
     */
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int hoverIndex;
    /**
     * drawTreeView reads dragIndex2, dragRow, dropRow and menuY as the graph viewport's x, y,
     * width and height. The empty-graph message, legend and hint are all placed relative to them.
     */
    public int dragIndex2;
    public int dragRow;
    public int dropRow;
    public int menuY;
    /**
     * Compared against EventNode.id, so this holds an event node id rather than a list position;
     * it drives the selected node fill and the fallback focus node.
     */
    public int selectedIndex;
    /**
     * Holds the current EventGraph together with the view origin, zoom and world-to-screen mapping
     * used by drawTreeView; the same object is also the cache for the focus set.
     */
    public final TimelineView bounds;
    /**
     * An empty string means no country filter, and the filter button then shows the "all
     * countries" label; otherwise the button shows the alias resolved from this text.
     */
    public String searchText;
    public boolean orphansOnly;
    /**
     * When true, drawTreeView calls rebuildGraph(true) at the start of every call, before anything
     * reads the graph.
     */
    public boolean autoSave;
    public float rowScale;
    /**
     * Collects the hit regions and tooltips that the draw methods register by index and kind
     * string, and answers isHovered for those same keys.
     */
    public final WidgetPanel widgets;
    public int pointerX;
    public int pointerY;

    // Draws the items as a grid of removable cells and returns the y below the grid.
    public final int drawOptionList(
        com.badlogic.gdx.graphics.g2d.k_2 batch,
        List<String> items,
        String kind,
        int left,
        int top,
        int width
    ) {
        // With no items nothing is registered for hover; the caller still gets back one line
        // height plus dp(6) of vertical space, so a following section does not jump.
        if (items.isEmpty()) {
            String empty = math.MathUtil.fitText(Theme.font, 1.0F, 1.0F, "eved_none");

            Theme.drawText(left, top, Theme.textColor, batch, empty);

            return top + WidgetPanel.getLineHeight() + Theme.dp(6);
        }

        // Rows stay near one text line high, and dp(30) is passed as a bound, so the remove glyph
        // and the label share one row without wrapping.
        int minRowHeight = Theme.dp(30);
        int lineHeight = WidgetPanel.getLineHeight();
        int rowHeight = math.MathUtil.clampInt(12, lineHeight, minRowHeight);

        int minimum = Theme.dp(190);
        int maximum = Theme.dp(260);
        // A quarter of the available width is the preferred column width before it is bounded by
        // dp(190) and dp(260).
        int naturalColumn = width / 4;
        int columnWidth = Layout.clampDifferenceAlt(6, naturalColumn, maximum, minimum);
        // The gap is added to both sides so the last column needs no trailing gap. Assuming dp(6)
        // is 6 and the width is 800 with 200-wide columns, this gives 806 / 206 = 3 columns, and
        // Math.max keeps at least one column on very narrow widths.
        int columns = Math.max(1, (width + Theme.dp(6)) / (columnWidth + Theme.dp(6)));

        int removeSize = Layout.clampDifferenceAlt(14, rowHeight, Theme.dp(16), Theme.dp(12));

        // Items fill row by row. With 3 columns, index 4 lands in column 4 % 3 = 1 and row 4 / 3 =
        // 1, which is the middle cell of the second row.
        for (int index = 0; index < items.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int x = Layout.multiplyAddOffset(6, columnWidth, column, left);
            int y = Layout.multiplyAddOffset(6, rowHeight, row, top);

            // The whole cell is registered under the item index and the caller's kind, and the
            // isHovered call just below reads it back with the same key. Two lists drawn with the
            // same kind would therefore share hover state.
            widgets.addRegion(index, kind, 0, x, y, columnWidth, rowHeight);

            boolean hovered = widgets.isHovered(index, kind);
            Theme.fillRect(
                batch,
                x,
                y,
                columnWidth,
                rowHeight,
                hovered ? Theme.selectedColor : Theme.baseColor
            );
            Theme.strokeRect(batch, x, y, columnWidth, rowHeight, Theme.borderColor);

            Theme.font.getData().K(1.0F, 1.0F);

            String item = items.get(index);
            // The label cell is drawn first because its returned right edge decides where the
            // resolved alias text starts, dp(8) further right.
            int labelEnd = drawLabelCell(x + Theme.dp(6), y, rowHeight, batch, item);
            int alias = labelEnd + Theme.dp(8);
            int rightEdge = x + columnWidth;
            int removeX = math.MathUtil.offsetInRange(10, rightEdge, removeSize);
            String resolved = resolveAlias(items.get(index));
            // The alias is clipped to the space between its start and dp(6) before the remove
            // glyph, so long aliases never overlap the remove control.
            String value = WidgetPanel.ellipsize(removeX - Theme.dp(6) - alias, resolved);

            Theme.drawText(
                alias,
                Theme.textBaseline(Theme.font, y, rowHeight),
                Theme.enabledColor,
                batch,
                value
            );

            // With an icon font available the close glyph is centred in a removeSize square;
            // without one a plain "×" is drawn at the same x, so either way the same cell region
            // handles the click.
            if (widgets.hasFont()) {
                widgets.drawGlyph(
                    batch,
                    IconFont.closeIcon,
                    removeX + removeSize / 2.0F,
                    y + rowHeight / 2.0F,
                    removeSize,
                    hovered ? Theme.highlightColor : Theme.mutedColor
                );
            } else {
                Theme.drawText(
                    removeX,
                    Theme.textBaseline(Theme.font, y, rowHeight),
                    hovered ? Theme.highlightColor : Theme.mutedColor,
                    batch,
                    "×"
                );
            }

            if (hovered) {
                widgets.setTooltip(index, kind, LanguageManager.translate("eved_help_tag_remove"));
            }
        }

        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and a partly filled
        // last row still counts toward the returned height.
        int rows = (items.size() + columns - 1) / columns;

        // The returned value is the y just below the last row plus dp(6), ready for the caller to
        // place the next section.
        return Layout.multiplyAddOffset(6, rowHeight, rows, top) + Theme.dp(6);
    }

    // Draws the toolbar, the event graph with its links and nodes, and the legend.
    public final void drawTreeView(com.badlogic.gdx.graphics.g2d.k_2 batch) {
        Theme.drawPanel(batch, areaX, areaY, areaWidth, hoverIndex);

        // The rebuild happens before the graph is read below, so toolbar counts and nodes always
        // come from the same graph in one call.
        if (autoSave)
            rebuildGraph(true);

        int buttonHeight = getTitleHeight();
        int toolbarY = areaY + Theme.dp(10);
        int toolbarX = areaX + Theme.dp(10);
        int gap = Theme.dp(8);

        // The filter label is the localised "country" caption followed by either the "all
        // countries" text or the resolved alias of searchText.
        StringBuilder filterBuilder = new StringBuilder();
        math.MathUtil.appendLocalizedPair("eved_tree_country", ": ", filterBuilder);
        String filterLabel = filterBuilder
            .append(searchText.isEmpty()
                ? LanguageManager.translate("eved_tree_all_countries")
                : resolveAlias(searchText))
            .toString();

        // The filter button is sized to its label plus dp(30) of padding, but kept between dp(200)
        // and dp(300) so the toolbar layout stays stable as the label changes.
        int countryWidth = Math.min(
            Theme.dp(300),
            Math.max(Theme.dp(200), WidgetPanel.measureTextWidth(filterLabel) + Theme.dp(30))
        );
        widgets.drawPlainRow(
            0,
            toolbarX,
            toolbarY,
            countryWidth,
            buttonHeight,
            batch,
            "tree_filter",
            filterLabel,
            searchText.isEmpty()
        );

        int x = toolbarX + countryWidth + gap;

        TimelineView layout = bounds;
        EventGraph graph = layout.graph;
        // A missing graph shows a count of 0 in the toggle label instead of failing on the null.
        int eventCount = graph == null ? 0 : graph.depth;
        String orphanText = LanguageManager.format(
            "eved_tree_orphans",
            indexToString(eventCount)
        );
        int orphanWidth = widgets.computeRowWidth(buttonHeight, null, orphanText)
            + Theme.dp(12);

        widgets.drawToggleRow(
            batch,
            "tree_orphans",
            0,
            x,
            toolbarY,
            orphanWidth,
            buttonHeight,
            null,
            orphanText,
            null,
            orphansOnly
        );

        int zoomOutX = math.MathUtil.advance(gap, 2, orphanWidth, x);

        boolean glyphs = widgets.hasFont();
        widgets.drawSelectable(
            0,
            zoomOutX,
            toolbarY,
            buttonHeight,
            buttonHeight,
            buttonColor,
            batch,
            "tree_zoom_out",
            null,
            "-",
            true
        );

        // Zoom-in sits dp(4) right of the square zoom-out button. Only zoom-in switches to an icon
        // glyph when the icon font is loaded; zoom-out always uses the text "-".
        int zoomInX = zoomOutX + buttonHeight + Theme.dp(4);
        widgets.drawSelectable(
            0,
            zoomInX,
            toolbarY,
            buttonHeight,
            buttonHeight,
            buttonColor,
            batch,
            "tree_zoom_in",
            glyphs ? IconFont.plusIcon : null,
            glyphs ? "" : "+",
            true
        );

        // Same position as zoomInX + buttonHeight + gap, which places the reset button one gap to
        // the right of the zoom-in button.
        int resetX = zoomOutX + Theme.dp(4) + buttonHeight * 2 + gap;
        String resetText = LanguageManager.translate("eved_tree_reset");
        int resetWidth = widgets.computeRowWidth(buttonHeight, null, resetText);

        widgets.drawSelectable(
            0,
            resetX,
            toolbarY,
            resetWidth,
            buttonHeight,
            buttonColor,
            batch,
            "tree_reset",
            null,
            resetText,
            true
        );
        widgets.setTooltip(0, "tree_reset", LanguageManager.translate("eved_help_tree_fit"));

        // Right edge of the last toolbar control; the stats text below is only drawn when it
        // clears this edge.
        int toolbarEnd = resetX + resetWidth;

        if (graph != null) {
            String stats = LanguageManager.format(
                "eved_tree_stats",
                indexToString(graph.nodes.size()),
                indexToString(graph.links.size())
            );

            // A positive eventIndex adds a "hidden" count after a " · " separator, and a cyclic
            // graph appends a cycle marker the same way, so stats can carry up to three parts.
            if (graph.eventIndex > 0) {
                StringBuilder hiddenBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(stats, "  ·  ");
                stats = Layout.appendFormatted(
                    "eved_tree_hidden",
                    new Object[]{indexToString(graph.eventIndex)},
                    hiddenBuilder
                );
            }

            if (graph.cyclic)
                stats = Layout.appendLocalizedOne(
                    "eved_tree_cycle",
                    com.badlogic.gdx.scenes.scene2d.actions.a_2.b(stats, "  ·  ")
                );

            Theme.font.getData().K(1.0F, 1.0F);
            int statsWidth = WidgetPanel.measureTextWidth(stats);
            int statsX = math.MathUtil.offsetInRange(
                14,
                areaX + areaWidth,
                statsWidth
            );

            // The stats sit against the right end of the area and are skipped entirely, never
            // clipped or moved, when that would leave less than dp(20) after the toolbar.
            if (statsX > toolbarEnd + Theme.dp(20))
                Theme.drawText(
                    statsX,
                    Theme.textBaseline(Theme.font, toolbarY, buttonHeight),
                    graph.cyclic ? Theme.warnColor : Theme.textColor,
                    batch,
                    stats
                );
        }

        // A one-pixel border line dp(6) above the viewport, then the viewport background and its
        // glow, all drawn before the scissor so they are not clipped.
        Theme.fillRect(
            batch,
            dragIndex2,
            dragRow - Theme.dp(6),
            dropRow,
            Theme.dp(1),
            Theme.borderColor
        );
        Theme.fillRect(batch, dragIndex2, dragRow, dropRow, menuY, Theme.frameColor);
        Theme.drawGlow(batch, dragIndex2, dragRow, dropRow, menuY, Theme.dp(28));

        int viewportX = dragIndex2;
        int viewportY = dragRow;
        int viewportWidth = dropRow;
        int viewportHeight = menuY;
        int selectedEventId = selectedIndex;
        // The viewport is copied into the layout so the node culling below, and any other users of
        // TimelineView, test visibility against this frame's rectangle.
        layout.originX = viewportX;
        layout.originY = viewportY;
        layout.dragX = viewportWidth;
        layout.dragY = viewportHeight;
        // Focus goes to a hovered node first and falls back to the selected event id. The
        // reachable set is rebuilt only when the focus changes, so a steady hover reuses the
        // cached layout.visited.
        EventGraph.EventNode hoveredNode = null;

        if (layout.graph != null) {
            for (int index = 0; index < layout.graph.nodes.size(); index++) {
                EventGraph.EventNode candidate = layout.graph.nodes.get(index);

                if (widgets.isHovered(candidate.id, "tree_node")) {
                    hoveredNode = candidate;
                    break;
                }
            }

            if (hoveredNode == null)
                hoveredNode = layout.graph.findNode(selectedEventId);

            // With no focus or no links at all there is nothing to highlight, so both caches are
            // cleared and every link and node is drawn at full alpha.
            if (hoveredNode == null || layout.graph.links.isEmpty()) {
                layout.visited = null;
                layout.selectedNode = null;
            } else if (hoveredNode != layout.selectedNode) {
                // Highlight everything reachable from the focused node in both directions.
                HashSet<EventGraph.EventNode> set = new HashSet<>();
                set.add(hoveredNode);
                EventGraph.collectReachable(hoveredNode, set, true);
                EventGraph.collectReachable(hoveredNode, set, false);
                layout.visited = set;
                layout.selectedNode = hoveredNode;
            }

            // Flushing first keeps the toolbar and background, which are still queued, from being
            // clipped by the scissor enabled next.
            batch.flush();
            // 3089 = GL_SCISSOR_TEST
            Gfx.gl.glEnable(3089);
            // GL scissor coordinates start at the bottom of the screen, so y is flipped. With
            // screenHeight 1000, viewportY 100 and viewportHeight 600, the box starts at 1000 -
            // 100 - 600 = 300.
            ParcelZipUtil.setScissor(
                viewportX,
                Theme.screenHeight - viewportY - viewportHeight,
                viewportWidth,
                viewportHeight
            );
            widgets.setBounds(viewportX, viewportY, viewportWidth, viewportHeight);

            for (int index = 0; index < layout.graph.links.size(); index++) {
                EventGraph.EventLink link = layout.graph.links.get(index);
                float scale = layout.getScale();
                // A link is dimmed to 0.28 alpha when either end is outside the focus set. Taking
                // the minimum of the two end checks means a link stays at full alpha only when
                // both ends are highlighted.
                float active = layout.visited != null
                    && !layout.visited.contains(link.source)
                    ? 0.28F
                    : 1.0F;
                active = Math.min(
                    active,
                    layout.visited != null && !layout.visited.contains(link.target)
                        ? 0.28F
                        : 1.0F
                );

                // Cycle links are purple regardless of type; otherwise type 1 links are orange and
                // passed as the choiceGate flag to the segment drawers, and all others are blue.
                boolean choiceGate = link.type == 1;
                Color color = link.inCycle
                    ? TimelineView.accentPurple
                    : choiceGate
                    ? TimelineView.accentOrange
                    : TimelineView.accentBlue;
                // The accent constant is copied before alpha is scaled; a libGDX Color is mutable,
                // and scaling the shared constant would dim every later use of it.
                color = new Color(color);
                color.a *= active;

                // Links in a focus set are drawn one step thicker than dimmed ones and than links
                // drawn while no focus set exists.
                int thickness = math.MathUtil.scaleRound(layout.visited != null && active >= 1.0F ? 3.0F : 2.0F, scale, 1);
                int sourceY = layout.worldToScreenY(
                    TimelineView.computeOptionY(link.source, link.argument)
                );
                int targetY = layout.worldToScreenY(
                    TimelineView.computeOptionY(link.target, link.order)
                );

                // Forward links run as an elbow from the source node's right edge (index + 210,
                // its width in world units) to the target's left edge. Each end's y comes from the
                // option index on that end.
                if (!link.inCycle) {
                    int sourceX = layout.worldToScreenX(link.source.index + 210);
                    int targetX = layout.worldToScreenX(link.target.index);
                    // The vertical part of the elbow sits 48 scaled units before the target. If
                    // that is left of the source, for example source 300 and target 320 at scale 1
                    // giving 272, it moves to the midpoint 310 so the path never doubles back.
                    int bend = targetX - Math.round(48.0F * scale);

                    if (bend < sourceX)
                        bend = (sourceX + targetX) / 2;

                    layout.drawHorizontalSegment(
                        batch,
                        sourceX,
                        bend,
                        sourceY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawVerticalSegment(
                        batch,
                        bend,
                        sourceY,
                        targetY,
                        thickness,
                        color,
                        choiceGate
                    );
                    // The last horizontal run stops 9 scaled units short of the target so the
                    // arrowhead drawn next fills the gap up to the node edge.
                    layout.drawHorizontalSegment(
                        batch,
                        bend,
                        targetX - Math.round(9.0F * scale),
                        targetY,
                        thickness,
                        color,
                        choiceGate
                    );

                    // The arrowhead is built from one-pixel-wide columns that end at targetX. The
                    // slice shrinks as step grows, so the tallest column is at the left and the
                    // head narrows toward the node.
                    int steps = math.MathUtil.scaleRound(scale, 10.0F, 4);
                    float triangleWidth = 6.0F * scale;
                    int wedge = Math.max(3, Math.round(triangleWidth));
                    batch.H(color);

                    for (int step = 0; step < steps; step++) {
                        int slice = math.MathUtil.scaleRound(wedge, 1.0F - (float) step / steps, 1);
                        ImageManager.getImage(ImageAssets.pixelImage)
                            .draw(
                                batch,
                                targetX - steps + step,
                                targetY - slice,
                                1,
                                slice * 2
                            );
                    }

                    batch.H(Color.WHITE);

                    // Delay labels appear only on links with a positive weight and only above zoom
                    // 0.62, where the smaller text is still readable.
                    if (link.weight > 0 && layout.zoom > 0.62F) {
                        Theme.font.getData().K(
                            layout.zoom * 0.7F,
                            layout.zoom * 0.7F
                        );
                        String delayText = LanguageManager.format(
                            "evt_eff_delay_days",
                            String.valueOf(link.weight)
                        );
                        Theme.drawText(
                            sourceX + Math.round(triangleWidth),
                            sourceY - Math.round(17.0F * scale),
                            color,
                            batch,
                            delayText
                        );
                        Theme.font.getData().K(1.0F, 1.0F);
                    }
                } else {
                    // Cycle links cannot run forward, so they leave the bottom centre of the
                    // source (index + 105, half the node width) and enter the bottom centre of the
                    // target. They pass 9 units beyond the larger of the two bottom edges.
                    int sourceX = layout.worldToScreenX(link.source.index + 105.0F);
                    int targetX = layout.worldToScreenX(link.target.index + 105.0F);
                    int lowerY = layout.worldToScreenY(
                        Math.max(link.source.rank, link.target.rank) + 68 + 9.0F
                    );
                    int sourceBottom = layout.worldToScreenY(link.source.rank + 68);
                    int targetBottom = layout.worldToScreenY(link.target.rank + 68);

                    layout.drawVerticalSegment(
                        batch,
                        sourceX,
                        sourceBottom,
                        lowerY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawHorizontalSegment(
                        batch,
                        Math.min(sourceX, targetX),
                        Math.max(sourceX, targetX),
                        lowerY,
                        thickness,
                        color,
                        choiceGate
                    );
                    layout.drawVerticalSegment(
                        batch,
                        targetX,
                        lowerY,
                        targetBottom,
                        thickness,
                        color,
                        choiceGate
                    );

                    // This arrowhead is built from one-pixel rows instead of columns. The widest
                    // row is furthest from targetBottom and narrows toward it, so the head points
                    // at the target's bottom edge.
                    int steps = math.MathUtil.scaleRound(scale, 10.0F, 4);
                    int wedge = Math.max(3, Math.round(scale * 6.0F));
                    batch.H(color);

                    for (int step = 0; step < steps; step++) {
                        int slice = math.MathUtil.scaleRound(wedge, 1.0F - (float) step / steps, 1);
                        ImageManager.getImage(ImageAssets.pixelImage)
                            .draw(
                                batch,
                                targetX - slice,
                                targetBottom + steps - step,
                                slice * 2,
                                1
                            );
                    }

                    batch.H(Color.WHITE);
                }
            }

            int nodeIndex = 0;

            while (nodeIndex < layout.graph.nodes.size()) {
                EventGraph.EventNode node = layout.graph.nodes.get(nodeIndex);
                // Selection is by node id against selectedIndex, independent of the focus set used
                // for dimming.
                boolean selected = layout.graph.nodes.get(nodeIndex).id == selectedEventId;
                float scale = layout.getScale();
                int nodeX = layout.worldToScreenX(node.index);
                int nodeY = layout.worldToScreenY(node.rank);
                int nodeWidth = Math.round(210.0F * scale);
                int nodeHeight = Math.round(68.0F * scale);

                // Nodes wholly outside the viewport are skipped, so they get no hit region and
                // cannot be hovered while off screen.
                boolean visible = nodeX + nodeWidth >= layout.originX
                    && nodeX <= layout.originX + layout.dragX
                    && nodeY + nodeHeight >= layout.originY
                    && nodeY <= layout.originY + layout.dragY;

                if (visible) {
                    Event source = node.parent;
                    boolean hovered = widgets.isHovered(node.id, "tree_node");
                    float active = layout.visited != null
                        && !layout.visited.contains(node)
                        ? 0.28F
                        : 1.0F;

                    // Selected beats hovered for the fill. The fill is copied before the 0.28 dim
                    // is applied so the theme colours stay intact.
                    Color fill = selected
                        ? Theme.rootFill
                        : hovered
                        ? Theme.hoverFill
                        : Theme.nodeFill;
                    fill = new Color(fill);
                    fill.a *= active;

                    Theme.fillRect(batch, nodeX, nodeY, nodeWidth, nodeHeight, fill);

                    Color edge = selected
                        ? TimelineView.accentNavy
                        : Theme.borderColor;
                    edge = new Color(edge);
                    edge.a *= active;

                    Theme.strokeRect(batch, nodeX, nodeY, nodeWidth, nodeHeight, edge);
                    widgets.addRegion(node.id, "tree_node", 0, nodeX, nodeY, nodeWidth, nodeHeight);

                    // Use the event's own accent colour when it parses, else colour by trigger scope.
                    Color accentBase;
                    // The labelled block lets a successfully parsed accent break out early,
                    // skipping the scope-based fallback below.
                    parse: {
                        if (source.accentColor != null && source.accentColor.length() >= 6) {
                            try {
                                String hex = source.accentColor.startsWith("#")
                                    ? source.accentColor.substring(1)
                                    : source.accentColor;

                                // A leading "#" is removed, and a six-digit colour gets "ff"
                                // appended as full alpha, so "#3366cc" becomes "3366ccff". Any
                                // string Color.valueOf rejects drops through to the scope colour.
                                if (hex.length() == 6)
                                    hex = hex + "ff";

                                accentBase = Color.valueOf(hex);
                                break parse;
                            } catch (Exception ignored) {
                            }
                        }

                        // A missing trigger or scope counts as PLAYER. Scopes other than PLAYER,
                        // AI and TAGS get the plain text colour.
                        EventTrigger trigger = source.trigger;
                        String scope = trigger == null || trigger.scope == null
                            ? "PLAYER"
                            : trigger.scope;

                        accentBase = "PLAYER".equals(scope)
                            ? TimelineView.accentBlue
                            : "AI".equals(scope)
                            ? TimelineView.accentOrange
                            : "TAGS".equals(scope)
                            ? TimelineView.accentPurple
                            : Theme.textColor;
                    }
                    Color accent = new Color(accentBase);
                    accent.a *= active;

                    // The accent is a thin vertical strip along the node's left edge, at least two
                    // pixels wide when the scale is small.
                    Theme.fillRect(
                        batch,
                        nodeX,
                        nodeY,
                        math.MathUtil.scaleRound(scale, 5.0F, 2),
                        nodeHeight,
                        accent
                    );

                    // Disabled events get a translucent black overlay whose strength also follows
                    // the focus dimming.
                    if (!source.enabled)
                        Theme.fillRect(
                            batch,
                            nodeX,
                            nodeY,
                            nodeWidth,
                            nodeHeight,
                            new Color(0.0F, 0.0F, 0.0F, active * 0.28F)
                        );

                    int padding = Math.round(scale * 12.0F);
                    int textX = nodeX + padding;
                    // The text width leaves 26 scaled units on the right, which keeps labels clear
                    // of the option pips drawn at the right edge.
                    int textWidth = nodeWidth - padding - Math.round(26.0F * scale);

                    // Detail appears in tiers by zoom: title, id and scope above 0.55, pips above
                    // 0.45, pip numbers above 0.75 and the "+N" overflow above 0.6.
                    if (layout.zoom > 0.55F) {
                        Color title = source.enabled
                            ? Theme.enabledColor
                            : Theme.disabledColor;
                        title = new Color(title);
                        title.a *= active;

                        Theme.font.getData().K(layout.zoom * 0.95F, layout.zoom * 0.95F);
                        String label = WidgetPanel.ellipsize(textWidth, source.listLabel());

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 9.0F, nodeY),
                            title,
                            batch,
                            label
                        );

                        Color muted = new Color(Theme.textColor);
                        muted.a *= active;
                        Theme.font.getData().K(layout.zoom * 0.78F, layout.zoom * 0.78F);
                        String idText = WidgetPanel.ellipsize(textWidth, source.id);

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 30.0F, nodeY),
                            muted,
                            batch,
                            idText
                        );

                        EventTrigger trigger = source.trigger;
                        String scopeText;

                        if (trigger == null) {
                            scopeText = "";
                        } else if ("TAGS".equals(trigger.scope)) {
                            ArrayList<String> countryTags = trigger.countryTags;

                            // At most three tags are listed, uppercased with Locale.ROOT so the
                            // result does not depend on the device language; five tags show as "A,
                            // B, C +2". A TAGS trigger with no tags falls back to scopeLabel().
                            if (countryTags != null && !countryTags.isEmpty()) {
                                // Up to three tags, then a count of the rest.
                                StringBuilder tagBuilder = new StringBuilder();

                                for (int tag = 0; tag < Math.min(3, trigger.countryTags.size()); tag++) {
                                    if (tag > 0)
                                        tagBuilder.append(", ");

                                    tagBuilder.append(String.valueOf(trigger.countryTags.get(tag))
                                        .toUpperCase(Locale.ROOT));
                                }

                                if (trigger.countryTags.size() > 3) {
                                    tagBuilder.append(" +");
                                    tagBuilder.append(trigger.countryTags.size() - 3);
                                }

                                scopeText = tagBuilder.toString();
                            } else {
                                scopeText = trigger.scopeLabel();
                            }
                        } else {
                            scopeText = trigger.scopeLabel();
                        }

                        scopeText = WidgetPanel.ellipsize(textWidth, scopeText);

                        Theme.drawText(
                            textX,
                            Align.scaled(scale, 46.0F, nodeY),
                            muted,
                            batch,
                            scopeText
                        );
                    }

                    if (layout.zoom > 0.45F) {
                        ArrayList<EventOption> options = node.parent.options;
                        int optionCount = options == null ? 0 : options.size();

                        if (optionCount > 0) {
                            // At most five pips are drawn. The stack height counts gaps only
                            // between pips: 3 pips of size 11 with gap 4 give 2 * 4 + 3 * 11 = 41.
                            int pipCount = Math.min(optionCount, 5);
                            float nodeScale = layout.getScale();
                            int pipSize = math.MathUtil.scaleRound(nodeScale, 11.0F, 3);
                            int pipGap = math.MathUtil.scaleRound(nodeScale, 4.0F, 1);
                            int stackHeight = (pipCount - 1) * pipGap + pipCount * pipSize;
                            int startY = Align.centered(
                                nodeHeight,
                                stackHeight,
                                2,
                                nodeY
                            );
                            int pipX = nodeX
                                + nodeWidth
                                - pipSize
                                - Math.max(1, Math.round(5.0F * nodeScale));

                            // A pip counts as used when any incoming link of this node has that
                            // argument number. This is a linear scan per pip, so the cost grows
                            // with pips times incoming links.
                            for (int argument = 0; argument < pipCount; argument++) {
                                boolean used = false;
                                int incomingIndex = 0;

                                while (incomingIndex < node.incoming.size()) {
                                    if (node.incoming.get(incomingIndex).argument == argument) {
                                        used = true;
                                        break;
                                    }

                                    incomingIndex++;
                                }

                                Color pip = used
                                    ? TimelineView.highlightBlue
                                    : Theme.pipColor;
                                pip = new Color(pip);
                                pip.a *= active;

                                int y = startY + argument * (pipSize + pipGap);
                                Theme.fillRect(batch, pipX, y, pipSize, pipSize, pip);

                                // Only used pips get a "tree_pip" hit region, enlarged by the pip
                                // gap on each side so the small square is easier to hit.
                                if (used) {
                                    widgets.addRegion(
                                        node.id,
                                        "tree_pip",
                                        argument,
                                        pipX - pipGap,
                                        y - pipGap / 2,
                                        pipGap * 2 + pipSize,
                                        pipSize + pipGap
                                    );

                                    if (layout.zoom > 0.75F) {
                                        Color white = Color.WHITE;
                                        white = new Color(white);
                                        white.a *= active;
                                        Theme.font.getData().K(layout.zoom * 0.62F, layout.zoom * 0.62F);

                                        String argumentText = String.valueOf(argument + 1);
                                        Theme.drawSmallText(
                                            pipX + pipSize / 2,
                                            y + pipSize / 2,
                                            white,
                                            batch,
                                            argumentText
                                        );
                                    }
                                }
                            }

                            // Options beyond the fifth are summarised as "+N" placed left of the
                            // last pip.
                            if (optionCount > pipCount && layout.zoom > 0.6F) {
                                Color more = new Color(Theme.textColor);
                                more.a *= active;

                                Theme.font.getData().K(0.7F, 0.7F);
                                String moreText = "+" + (optionCount - pipCount);

                                Theme.drawText(
                                    pipX - Math.round(nodeScale * 12.0F),
                                    startY + stackHeight - pipSize,
                                    more,
                                    batch,
                                    moreText
                                );
                            }
                        }
                    }

                    Theme.font.getData().K(1.0F, 1.0F);
                }

                nodeIndex++;
            }

            // Drawing is flushed before the scissor is disabled so the node and link draws still
            // queued in the batch are clipped to the viewport.
            widgets.viewHeight = 0;
            batch.flush();
            Gfx.gl.glDisable(3089);
        }

        // Runs for both a missing graph and one with no nodes, centring the message vertically in
        // the viewport and wrapping it to the viewport width minus dp(80).
        if (graph == null || graph.nodes.isEmpty()) {
            Theme.font.getData().K(1.0F, 1.0F);
            Theme.glyphLayout
                .f(
                    Theme.font,
                    LanguageManager.translate("eved_tree_empty"),
                    Theme.textColor,
                    dropRow - Theme.dp(80),
                    1
                );
            Theme.font.draw(
                batch,
                Theme.glyphLayout,
                dragIndex2 + Theme.dp(40),
                dragRow + menuY / 2
            );
        }

        // The legend sits dp(8) below the viewport: a solid blue line for trigger links, then two
        // orange dashes for "requires" links.
        int legendY = dragRow + menuY + Theme.dp(8);
        int legendX = dragIndex2 + Theme.dp(2);
        int legendRowHeight = Theme.dp(18);
        int swatchWidth = Theme.dp(22);

        Theme.font.getData().K(1.0F, 1.0F);
        int textY = Theme.textBaseline(Theme.font, legendY, legendRowHeight);
        int midY = legendY + legendRowHeight / 2;

        Theme.fillRect(
            batch,
            legendX,
            midY - Theme.dp(1),
            swatchWidth,
            Theme.dp(2),
            TimelineView.accentBlue
        );
        Theme.drawText(
            legendX + swatchWidth + Theme.dp(6),
            textY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_legend_trigger")
        );
        Theme.glyphLayout.c(
            Theme.font,
            LanguageManager.translate("eved_tree_legend_trigger")
        );

        // The second legend entry starts after the measured width of the first label plus dp(16),
        // so its position follows the translated text length.
        int requiresX = legendX
            + swatchWidth
            + Theme.dp(6)
            + (int) Theme.glyphLayout.d
            + Theme.dp(16);
        int index = 0;

        // Two short dashes stand for a "requires" link.
        while (index < 2) {
            int dashX = math.MathUtil.spacedOffset(12, index, requiresX);
            Theme.fillRect(
                batch,
                dashX,
                midY - Theme.dp(1),
                Theme.dp(7),
                Theme.dp(2),
                TimelineView.accentOrange
            );
            index++;
        }

        Theme.drawText(
            requiresX + swatchWidth + Theme.dp(6),
            textY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_legend_requires")
        );
        Theme.font.getData().K(1.0F, 1.0F);
        Theme.font.getData().K(1.0F, 1.0F);

        // The hint's baseline is shifted by the difference between the two fonts' cap heights, so
        // the caption-sized hint lines up with the legend text on the same row.
        int hintY = Theme.textBaseline(Theme.font, legendY, Theme.dp(18))
            + Math.round(Theme.font.getCapHeight() - Theme.captionFont.getCapHeight());

        // The hint is anchored dp(2) inside the viewport's right edge.
        Theme.drawHint(
            dragIndex2 + dropRow - Theme.dp(2),
            hintY,
            Theme.textColor,
            batch,
            LanguageManager.translate("eved_tree_hint")
        );
        Theme.font.getData().K(1.0F, 1.0F);
    }

}
