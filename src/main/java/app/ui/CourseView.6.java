/*
 * Draws the reform-course panel and handles its drag scrolling. drawBranch renders one branch card
 * in three stages: the header (title, held/goal counter, wrapped description), the links from each
 * node to its children (with a choice marker where the children exclude each other), and then the
 * nodes with their effect badges and captions. While it draws, it records hit areas in headerRect,
 * nodeRects and choiceRects/choiceBranches, and it writes hoverNode and tooltip. Other code can
 * then use these for input and overlays after the frame. drawButton paints an outlined button that
 * shifts down while pressed. onDrag turns vertical pointer motion into changes of scrollY.
 */
package app.ui;

import assets.Drawable;
import assets.IconAtlas;
import assets.IconIds;
import calc.Centering;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import fx.Easing;
import fx.Glow;
import layout.IconLayout;
import render.RenderUtil;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import util.MathUtil;

public final class CourseView extends Panel {
    public static final Color scratchColor = new Color();
    /**
     * onDrag adds each drag delta to this value and then calls clampScroll, so it stays within
     * whatever range that method allows.
     */
    public float scrollY;
    /**
     * Set to ten times the latest per-event drag delta, so a 3 px move between events stores 30.
     */
    public float scrollVelocity;
    public int tabIndex = 0;
    /**
     * A value of -1 means nothing is selected. drawBranch compares it with node indices to draw
     * the stronger selection ring and to suppress the node tooltip.
     */
    public int selectedNode = -1;
    public boolean layoutDirty = false;
    public long openedAt = 0L;
    /**
     * Indexed by node number within a track. The 42 matches the stride used for effectConditions
     * (track * 42 + node).
     */
    public final Rect[] nodeRects = new Rect[42];
    public final Rect contentRect = new Rect();
    /**
     * choiceRects and choiceBranches are parallel arrays, and choiceCount says how many entries
     * are filled. Once nine markers are recorded, further markers are still drawn but get no hit
     * area.
     */
    public final Rect[] choiceRects = new Rect[9];
    public final int[] choiceBranches = new int[9];
    /**
     * The shown code only increments this, in drawBranch, and never lowers it.
     */
    public int choiceCount = 0;
    /**
     * Shared by every branch card, so after drawing it holds the header of the last branch drawn.
     */
    public final Rect headerRect = new Rect();
    /**
     * pressX and pressY hold the press point, and -1 means no press is active. onDrag and
     * drawButton both check pressX >= 0 before treating the pointer as pressed.
     */
    public int pressX = -1;
    public int pressY = -1;
    /**
     * The pointer y from the previous drag event. It is updated only once dragging has begun.
     */
    public int lastDragY = 0;
    /**
     * When false, onDrag still consumes drag events but never scrolls.
     */
    public boolean scrollable = false;
    public boolean dragging = false;
    /**
     * Every hovered header, choice marker or node overwrites this, so the element hovered last in
     * draw order decides the final text.
     */
    public String tooltip = null;
    /**
     * fillColor, ringColor and glowColor are scratch colours mutated per node or per edge to avoid
     * allocations. Each value only holds until the next set call.
     */
    public final Color fillColor = new Color();
    public final Color ringColor = new Color();
    public final Color glowColor = new Color();
    public final String[][] nodeLabels;
    public final String[][] nodeSubLabels;
    public final int[][] captionWidths;
    public final int[][] labelWidths;
    /**
     * Caches the formatted amount of each node's first effect. An empty string marks a node with
     * no effects, so null only means not yet computed.
     */
    public final String[][] effectTexts;
    public final String[] branchTitles;
    public int titleCount;
    public final String[] branchDescriptions;
    public int hoverNode;
    /**
     * Its branch is focusNode / 14, so node 17 belongs to branch 1. A negative value disables path
     * highlighting.
     */
    public int focusNode;
    public int pulseTrack;
    /**
     * pulseTrack and pulseNode select the node that plays the 600 ms pulse ring measured from
     * pulseStart. drawBranch sets pulseNode back to -1 once that time has passed.
     */
    public int pulseNode;
    public long pulseStart;
    public final int[] trackOrder;
    public final String[] choiceNames;
    public final int[] branchHeights;
    public final int[] branchTops;
    public final float[] branchAlphas;

    /**
     * Integer rectangle used for hit testing. contains includes both edges, so it covers width + 1
     * pixels across. A rectangle with zero or negative width or height never contains a point,
     * which means clear() also disables its hit test.
     */
    public static final class Rect {
        public int x;
        public int y;
        public int width;
        public int height;

        public final void clear() {
            x = 0;
            y = 0;
            width = 0;
            height = 0;
        }

        public final boolean contains(int px, int py) {
            return width > 0 && height > 0 && px >= x && px <= x + width && py >= y && py <= y + height;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Precomputed vertical layout for one branch. sectionTops[9] is taken as the tree's body
     * height, rowY is indexed by InstitutionRules.row, and nodeSize is the base size passed to
     * nodeRadius and to the icon sizes.
     */
    public static final class BranchLayout {
        public int nodeSize;
        public final int[] sectionTops = new int[10];
        public final int[] rowY = new int[9];
        public final int[] rowHeights = new int[9];
    }

    /** Draws one branch card of a track with its node tree; returns the card height. */
    public final int drawBranch(k_2 batch, CountryState state, int track, int branch, int x, int y,
            int width, int unused, BranchLayout layout) {
        int padding = UiDraw.scaled(12);
        int headerSize = headerHeight();
        // Example at scale 1: sectionTops[9] = 300 and a header of 60 give a body of 360 and a
        // returned height of 366.
        int bodyHeight = layout.sectionTops[9] + headerSize;
        int totalHeight = UiDraw.scaled(6) + bodyHeight;
        // A track counts as active once it has a selected path (value >= 0). This only affects
        // status-0 nodes: their core uses the full track colour when active and is blended 45%
        // toward the panel colour otherwise.
        boolean trackActive = InstitutionRules.selectedPath(track, state) >= 0;
        Color trackColor = Palette.trackColor(track);
        long owned = InstitutionRules.ownedNodes(track, state);
        long branchNodes = InstitutionRules.branchNodes(track, branch);
        // Counts the owned nodes that lie in this branch. For example, owned 0b1011 and branch
        // 0b0110 intersect in 0b0010, so held is 1.
        int held = Long.bitCount(InstitutionRules.ownedNodes(track, state) & InstitutionRules.branchNodes(track, branch));
        int goal;
        // Goals exist only for branches 0 to 2 of tracks that have them, stored three per track.
        // Track 2, branch 1 reads index 7. In every other case goal is 0 and the counter reads
        // "held/0".
        if (InstitutionRules.hasGoals(track) && branch >= 0 && branch < 3) {
            goal = InstitutionRules.goalCounts[track * 3 + branch];
        } else {
            goal = 0;
        }
        // Any owned node of this branch that is also in the goal mask switches the card border to
        // the track colour at double width.
        boolean goalReached = (owned & branchNodes & InstitutionRules.goalMask(track)) != 0L;
        Color fill = UiDraw.panelColor;
        Color border = goalReached ? trackColor : UiDraw.borderColor;
        int borderWidth;
        if (goalReached) {
            borderWidth = UiDraw.scaled(2);
        } else {
            borderWidth = UiDraw.scaled(1);
        }
        UiDraw.drawBox(batch, x, y, width, totalHeight, fill, border, borderWidth);
        // A 3 px accent strip across the top of the card marks a branch with at least one node
        // held.
        if (held > 0) {
            UiDraw.fillRect(batch, x, y, width, UiDraw.scaled(3), trackColor);
        }
        String title = LanguageManager.get(InstitutionRules.branchKey(track, branch));
        String counter = held + "/" + goal;
        int counterHeight = badgeHeight();
        int titleY = y + padding;
        // Centres the counter badge on the title line. A title height of 24 and a badge height of
        // 18 give an offset of 3 below titleY.
        int counterY = (titleHeight() - counterHeight) / 2 + titleY;
        int counterTextWidth = textWidth(UiDraw.smallFont, counter);
        // Adds 6 px of padding on each side of the counter text, which matches the 6 px text
        // offset used in both draws below.
        int counterWidth = UiDraw.scaled(12) + counterTextWidth;
        int counterX = MathUtil.rightEdge(x, width, padding, counterWidth);
        // Held branches get a counter filled in the track colour with accent text. Others get a
        // disabled fill with muted text.
        if (held > 0) {
            UiDraw.drawBox(batch, counterX, counterY, counterWidth, counterHeight, trackColor, trackColor, UiDraw.scaled(1));
            UiDraw.drawText(UiDraw.scaled(6) + counterX, UiDraw.centerTextY(UiDraw.smallFont, counterY, counterHeight),
                    Palette.textOnAccent, batch, counter);
        } else {
            UiDraw.drawBox(batch, counterX, counterY, counterWidth, counterHeight, UiDraw.disabledFill, UiDraw.borderColor,
                    UiDraw.scaled(1));
            UiDraw.drawText(UiDraw.scaled(6) + counterX, UiDraw.centerTextY(UiDraw.smallFont, counterY, counterHeight),
                    UiDraw.mutedText, batch, counter);
        }
        BitmapFont titleFont = UiDraw.titleFont;
        int innerWidth = width - padding * 2;
        // The title may only use the inner width minus the counter and an 8 px gap. A width of 300
        // with padding 12 gives 276, and a 40 px counter leaves 228 for the title.
        String shownTitle = ellipsize(innerWidth - counterWidth - UiDraw.scaled(8), titleFont, title);
        int textX = x + padding;
        UiDraw.drawTitle(textX, titleY, UiDraw.textColor, batch, shownTitle);
        // The description key is the branch key with "_desc" appended.
        String description = LanguageManager.get(InstitutionRules.branchKey(track, branch) + "_desc");
        String wrapped = wrapText(innerWidth, UiDraw.smallFont, description);
        int descY = titleHeight() + titleY;
        UiDraw.drawText(textX, UiDraw.scaled(2) + descY, UiDraw.mutedText, batch, wrapped);
        Rect header = headerRect;
        // The hover area spans the full card width and only the header height, so hovering the
        // tree below does not show the branch tooltip.
        header.set(x, y, width, headerSize);
        if (isHovered(header)) {
            StringBuilder builder = new StringBuilder("[H]").append(Markup.colorIcon(trackColor, Palette.trackIcon(track)))
                    .append(title).append("\n[S]").append(description).append("\n").append(Markup.icon(IconIds.mouseClick));
            this.tooltip = RenderUtil.formatTooltip("course_reforms_held", new Object[]{held, goal}, builder);
        }
        int treeTop = y + headerSize;
        // A divider 4 px above the tree, at least 1 px thick, separates the header from the nodes.
        UiDraw.fillRect(batch, textX, treeTop - UiDraw.scaled(4), innerWidth, Math.max(1, UiDraw.scaled(1)), UiDraw.borderColor);
        // Standard bit walk: numberOfTrailingZeros gives the lowest set node, and rest &= rest - 1
        // clears it. Mask 0b10100 visits nodes 2, then 4. Labels are laid out before the link pass
        // because that pass reads nodeSubLabels to count caption lines.
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            layoutNodeLabel(track, node, labelMaxWidth(track, node, width));
        }
        long blocked = InstitutionRules.blockedNodes(track, owned);
        int focus = this.focusNode;
        long focusedPath;
        // Path highlighting applies only when the focused node lies in this branch. focusedPath is
        // a node bitmask, and an edge is highlighted only when both of its ends are in it.
        if (focus >= 0 && focus / 14 == branch) {
            focusedPath = pathToNode(track, focus);
        } else {
            focusedPath = 0L;
        }
        int[] rowY = layout.rowY;
        Color glow = this.glowColor;
        String[][] subLabels = this.nodeSubLabels;

        // Links from each node down to its children, with a choice marker where the children exclude each other
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            // Only nodes with children draw links. Leaf nodes are handled entirely in the node
            // pass.
            if (InstitutionRules.children(track, node) != 0L) {
                float left = x;
                // Columns split the card into twelfths. Column 6 on a 300 px card lands at x +
                // 150.
                float nodeX = InstitutionRules.column(track, node) * width / 12.0F + left;
                float radius = nodeRadius(layout.nodeSize, track, node);
                int lines = subLabels[track][node] != null ? 2 : 1;
                // Mirrors the caption position used in the node pass: the node centre plus the
                // radius minus ringInset, plus the badge, a 4 px gap and one or two caption lines.
                // Links therefore start below the whole label block instead of at the circle.
                float labelBottom = treeTop + rowY[InstitutionRules.row(track, node)] + radius - ringInset(radius) + badgeHeight()
                        + UiDraw.scaled(4) + lineHeight() * lines;
                float edgeStart = UiDraw.scaled(4) + labelBottom;
                long children = InstitutionRules.children(track, node);
                long exclusive = 0L;
                // Collects the choice siblings of every child. A non-zero result means at least
                // one group of children excludes each other and needs a marker.
                for (long pending = children; pending != 0L; pending &= pending - 1L) {
                    exclusive |= InstitutionRules.choiceSiblings(track, Long.numberOfTrailingZeros(pending));
                }
                float lineStart;
                if (exclusive != 0L) {
                    float minRadius = UiDraw.scaled(14);
                    int textLine = lineHeight();
                    // The marker radius is at least 14 px, or half of (15 + line height) if
                    // larger. A line height of 20 gives 17.5.
                    float choiceRadius = Math.max(minRadius, (UiDraw.scaled(15) + textLine) / 2.0F);
                    float choiceY = UiDraw.scaled(2) + edgeStart + choiceRadius;
                    // The choice is made once any exclusive option is owned. It is pending when
                    // none is owned but the parent node is, which is when the marker glows in the
                    // highlight colour.
                    boolean choiceMade = (owned & exclusive) != 0L;
                    boolean choicePending = !choiceMade && (owned & 1L << node) != 0L;
                    Color inner = Palette.trackColor(track);
                    Color ring;
                    if (choiceMade) {
                        lineStart = edgeStart;
                        ring = inner;
                    } else {
                        ring = choicePending ? Palette.highlight : Palette.locked;
                        lineStart = edgeStart;
                    }
                    if (!choiceMade) {
                        if (choicePending) {
                            inner = Palette.highlight;
                        } else {
                            inner = UiDraw.mutedText;
                        }
                    }
                    if (choicePending) {
                        float glowRadius = 2.2F * choiceRadius;
                        Color highlight = Palette.highlight;
                        float alpha;
                        if (UiDraw.isDarkTheme()) {
                            alpha = 0.45F;
                        } else {
                            alpha = 0.3F;
                        }
                        Glow.draw(nodeX, choiceY, glowRadius, alpha, highlight, batch);
                    }
                    // The marker is layered as a shadow 2 px larger, the ring, a panel-coloured
                    // interior at least 1.5 px inside it, and a centre dot at 62% of the radius.
                    fillCircle(nodeX, choiceY, choiceRadius + UiDraw.scaled(2), UiDraw.shadowColor, batch);
                    fillCircle(nodeX, choiceY, choiceRadius, ring, batch);
                    fillCircle(nodeX, choiceY, choiceRadius - Math.max(1.5F, UiDraw.scaledF(2.0F)), UiDraw.panelColor, batch);
                    fillDot(nodeX, choiceY, choiceRadius * 0.62F, inner, batch);
                    // A hit area is recorded only while slots remain. The branch stored for the
                    // marker is the parent node's node / 14.
                    int index = choiceCount;
                    Rect[] rects = choiceRects;
                    if (index < rects.length) {
                        Rect choiceRect = rects[index];
                        String[] keys = InstitutionRules.keys;
                        int choiceBranch = node / 14;
                        choiceBranches[index] = choiceBranch;
                        choiceCount = index + 1;
                        int rectX = Math.round(nodeX - choiceRadius);
                        int rectY = Math.round(choiceY - choiceRadius);
                        float diameter = choiceRadius * 2.0F;
                        choiceRect.set(rectX, rectY, Math.round(diameter), Math.round(diameter));
                        if (isHovered(choiceRect)) {
                            long options = exclusive;
                            int count = 0;
                            String[] names = choiceNames;
                            // Gathers option names in ascending bit order, limited by the capacity
                            // of choiceNames. The three-name format is used when at least three
                            // were collected, and the two-name format otherwise.
                            while (options != 0L && count < names.length) {
                                names[count] = LanguageManager.get(InstitutionRules.nodeKey(track,
                                        Long.numberOfTrailingZeros(options)));
                                options &= options - 1L;
                                count++;
                            }
                            this.tooltip = new StringBuilder().append(Markup.icon(IconIds.mouseClick))
                                    .append(count >= 3
                                    ? LanguageManager.format("course_choice_tt3", names[0], names[1], names[2])
                                    : LanguageManager.format("course_choice_tt", names[0], names[1])).toString();
                        }
                    }
                    // From here on, children in the exclusive group start their link at the
                    // marker's bottom edge, while the other children keep lineStart.
                    edgeStart = choiceY + choiceRadius;
                } else {
                    lineStart = edgeStart;
                }
                for (; children != 0L; children &= children - 1L) {
                    int child = Long.numberOfTrailingZeros(children);
                    float childX = InstitutionRules.column(track, child) * width / 12.0F + left;
                    // The link ends just above the child's outer ring: centre minus radius, minus
                    // 7 for keystones or 3 otherwise, plus 2 px of overlap.
                    float childY = treeTop + rowY[InstitutionRules.row(track, child)]
                            - nodeRadius(layout.nodeSize, track, child)
                            - (InstitutionRules.isKeystone(track, child) ? UiDraw.scaled(7) : UiDraw.scaled(3))
                            + UiDraw.scaled(2);
                    long childBit = 1L << child;
                    float startY;
                    if ((exclusive & childBit) != 0L) {
                        startY = edgeStart;
                    } else {
                        startY = lineStart;
                    }
                    long nodeBit = 1L << node;
                    boolean nodeOwned = (owned & nodeBit) != 0L;
                    float lineWidth;
                    boolean dashed;
                    Color lineColor;
                    // Link style: parent and child both owned gives a thick solid line in the
                    // track colour. A parent that is owned with a child that is not blocked gives
                    // a solid line, in the highlight colour when the child has status 1. Anything
                    // else is a dashed line in the locked colour.
                    if (nodeOwned && (owned & childBit) != 0L) {
                        lineWidth = Math.max(2.5F, UiDraw.scaledF(4.0F));
                        dashed = false;
                        lineColor = trackColor;
                    } else if ((blocked & childBit) == 0L && nodeOwned) {
                        if (InstitutionRules.nodeStatus(state, track, child) == 1) {
                            lineColor = Palette.highlight;
                            lineWidth = Math.max(2.0F, UiDraw.scaledF(3.0F));
                            dashed = false;
                        } else {
                            lineWidth = Math.max(1.5F, UiDraw.scaledF(2.0F));
                            dashed = false;
                            lineColor = trackColor;
                        }
                    } else {
                        lineColor = Palette.locked;
                        lineWidth = Math.max(1.5F, UiDraw.scaledF(2.0F));
                        dashed = true;
                    }
                    // A cubic curve with vertical tangents at both ends, with control points 55%
                    // of the vertical span inward. startY 100 and childY 200 put the controls at
                    // 155 and 145.
                    float bend = (childY - startY) * 0.55F;
                    float control1Y = startY + bend;
                    float control2Y = childY - bend;
                    UiDraw.drawCurve(batch, nodeX, startY, nodeX, control1Y, childX, control2Y, childX, childY, lineWidth,
                            lineColor, dashed ? UiDraw.scaled(7) : 0.0F, UiDraw.scaled(5));
                    // An edge on the focused path gets a second, thinner curve in text colour at
                    // 55% alpha. That curve is drawn with glowColor, which is the same object as
                    // glow.
                    if ((focusedPath & nodeBit) != 0L && (focusedPath & childBit) != 0L) {
                        Color text = UiDraw.textColor;
                        glow.set(text.r, text.g, text.b, 0.55F);
                        UiDraw.drawCurve(batch, nodeX, startY, nodeX, control1Y, childX, control2Y, childX, childY,
                                Math.max(1.5F, lineWidth * 0.6F), this.glowColor, 0.0F, 0.0F);
                    }
                }
            }
        }

        // Nodes with their effect badges, labels and tooltips
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            float nodeX = InstitutionRules.column(track, node) * width / 12.0F + x;
            float nodeY = treeTop + rowY[InstitutionRules.row(track, node)];
            int nodeSize = layout.nodeSize;
            int status = InstitutionRules.nodeStatus(state, track, node);
            boolean look = InstitutionRules.isLook(track, node);
            boolean keystone = InstitutionRules.isKeystone(track, node);
            Color tint = Palette.trackColor(track);
            float radius = nodeRadius(nodeSize, track, node);
            // Statuses 3, 4 and 5 mute the badge, the effect text and the captions. Only 4 and 5
            // also draw the lock icon.
            boolean locked = status == 3 || status == 4 || status == 5;
            layoutNodeLabel(track, node, labelMaxWidth(track, node, width));
            String[][] texts = this.effectTexts;
            // Formats the amount of the first effect once per node and stores it. A node without
            // effects stores an empty string, so it is not formatted again.
            if (texts[track][node] == null) {
                int firstType;
                if (InstitutionRules.effectCount(track, node) > 0) {
                    firstType = InstitutionRules.effectType(track, node, 0);
                } else {
                    firstType = -1;
                }
                texts[track][node] = firstType >= 0
                        ? formatAmount(InstitutionRules.effectAmount(firstType, InstitutionRules.effectValue(track, node, 0)))
                        : "";
            }
            String effectText = texts[track][node];
            int effectHeight = badgeHeight();
            int condition;
            if (InstitutionRules.effectCount(track, node) > 0) {
                // Conditions are stored four per node, so the first effect of track 1, node 5
                // reads index (42 + 5) * 4 = 188. Condition 1 shows the war icon and 2 the peace
                // icon.
                condition = InstitutionRules.effectConditions[(track * 42 + node) * 4];
            } else {
                condition = 0;
            }
            int conditionIcon;
            if (condition == 1) {
                conditionIcon = IconIds.war;
            } else if (condition == 2) {
                conditionIcon = IconIds.peace;
            } else {
                conditionIcon = -1;
            }
            int effectCount = InstitutionRules.effectCount(track, node);
            boolean hasPenalty = false;
            // Any negative effect value, not only the first one, adds the penalty dot to the
            // badge.
            for (int k = 0; k < effectCount; k++) {
                if (InstitutionRules.effectValue(track, node, k) < 0) {
                    hasPenalty = true;
                    break;
                }
            }
            int iconLimit = UiDraw.scaled(9);
            int iconSize = MathUtil.clampedSize(5, lineHeight(), iconLimit);
            int dotRadius = Math.max(UiDraw.scaled(3), lineHeight() / 5);
            int textOffset = UiDraw.scaled(7) + (conditionIcon >= 0 ? UiDraw.scaled(3) + iconSize : 0);
            int contentWidth = textWidth(UiDraw.smallFont, effectText) + textOffset
                    + (hasPenalty ? dotRadius * 2 + UiDraw.scaled(4) : 0);
            // The badge width is 7 px of left padding plus the text, the optional condition icon
            // with its 3 px gap, and the optional dot. For example, 30 px of text alone gives 44
            // px.
            int badgeWidth = UiDraw.scaled(7) + contentWidth;
            // The badge top sits at the bottom of the node, raised by ringInset, so the badge
            // overlaps the ring.
            int badgeY = Math.round(nodeY + radius) - ringInset(radius);
            int captionY = UiDraw.scaled(4) + (badgeY + effectHeight);
            String subLabel = subLabels[track][node];
            String[][] labels = this.nodeLabels;
            int lineCount;
            if (subLabel != null) {
                lineCount = 2;
            } else {
                lineCount = labels[track][node] != null ? 1 : 0;
            }
            Rect nodeRect = nodeRects[node];
            int roundedRadius = Math.round(radius);
            int ringRadius = (InstitutionRules.isKeystone(track, node) ? UiDraw.scaled(7) : UiDraw.scaled(3)) + roundedRadius;
            int top = UiDraw.scaled(2) + ringRadius;
            // The hit area is as wide as the wider of the label and the badge, and runs from just
            // above the ring down to the last caption line.
            int halfWidth = MathUtil.maxHalf(2, Math.max(labelWidths[track][node], badgeWidth) / 2, top);
            nodeRect.set(Math.round(nodeX) - halfWidth, Math.round(nodeY) - top, halfWidth * 2,
                    lineHeight() * lineCount + captionY - (Math.round(nodeY) - top));
            boolean hovered = isHovered(nodeRect);
            boolean selected = selectedNode == node;
            if (hovered) {
                this.hoverNode = node;
            }
            if (status == 1) {
                float glowRadius = radius * 2.5F;
                Color highlight = Palette.highlight;
                float alpha;
                if (UiDraw.isDarkTheme()) {
                    alpha = 0.6F;
                } else {
                    alpha = 0.42F;
                }
                Glow.draw(nodeX, nodeY, glowRadius, alpha, highlight, batch);
            }
            float ringScale = 1.0F;
            // For the first 600 ms the pulse glow shrinks in alpha while a ring grows from radius
            // + 4 by up to 16 px along easeOut. At 300 ms the progress is 0.5.
            if (track == pulseTrack && node == pulseNode) {
                long elapsed = System.currentTimeMillis() - pulseStart;
                if (elapsed < 600L) {
                    float progress = elapsed / 600.0F;
                    float fade = 1.0F - Easing.easeOut(progress);
                    Glow.draw(nodeX, nodeY, (progress + 2.2F) * radius, fade * 0.9F, tint, batch);
                    glow.set(tint.r, tint.g, tint.b, fade);
                    float baseRadius = radius + UiDraw.scaled(4);
                    float spread = UiDraw.scaled(16);
                    strokeCircle(nodeX, nodeY, Easing.easeOut(progress) * spread + baseRadius,
                            Math.max(2.0F, UiDraw.scaledF(3.0F)) * fade + 0.5F, this.glowColor, batch);
                } else {
                    pulseNode = -1;
                }
            }
            Color rim;
            Color core;
            float rimWidth;
            // Status picks the colours. Status 0 has a core filled with the track colour and an
            // icon in accent text. Status 1 has a highlight rim at least 3 px or 16% of nodeSize.
            // Status 2 has a panel core inside a track-coloured rim. Every other status is greyed
            // out.
            if (status != 0) {
                if (status != 1) {
                    if (status != 2) {
                        rim = Palette.locked;
                        core = UiDraw.disabledFill;
                        tint = UiDraw.disabledColor;
                        rimWidth = UiDraw.scaled(2);
                    } else {
                        core = UiDraw.panelColor;
                        rimWidth = UiDraw.scaled(2);
                        rim = tint;
                    }
                } else {
                    rim = Palette.highlight;
                    core = UiDraw.panelColor;
                    rimWidth = Math.max(UiDraw.scaled(3), nodeSize * 0.16F);
                    tint = rim;
                }
            } else {
                if (trackActive) {
                    core = tint;
                } else {
                    core = fillColor;
                    core.set(tint).lerp(UiDraw.panelColor, 0.45F);
                }
                Color onAccent = Palette.textOnAccent;
                rimWidth = UiDraw.scaled(2);
                rim = tint;
                tint = onAccent;
            }
            float outerRadius = radius + UiDraw.scaled(3);
            Color shadow = UiDraw.shadowColor;
            int effectType = -1;
            // Shapes are painted back to front: the shadow, the keystone ring, the selection or
            // hover halo, the rim, then the core inset by the rim width.
            fillNodeShape(batch, look, nodeX, nodeY, outerRadius, shadow);
            if (keystone) {
                strokeCircle(nodeX, nodeY, radius + UiDraw.scaled(7), Math.max(1.5F, UiDraw.scaledF(2.0F)),
                        locked ? Palette.locked : rim, batch);
            }
            // The halo is an outer ring in text or hover colour with a panel-coloured gap inside
            // it. The selected halo is 1 px larger than the hovered one.
            if (selected || hovered) {
                fillNodeShape(batch, look, nodeX, nodeY, radius + UiDraw.scaled(selected ? 5 : 4),
                        selected ? UiDraw.textColor : UiDraw.hoverColor);
                fillNodeShape(batch, look, nodeX, nodeY, radius + UiDraw.scaled(selected ? 2 : 1), UiDraw.panelColor);
            }
            fillNodeShape(batch, look, nodeX, nodeY, radius, rim);
            if (look) {
                // Look nodes inset their core by 1.41 times the rim width instead of the plain rim
                // width.
                ringScale = 1.41F;
            }
            fillNodeShape(batch, look, nodeX, nodeY, radius - rimWidth * ringScale, core);
            // Status-0 nodes get an extra inner outline at 80% of the radius, in accent text at
            // 32% alpha. Look nodes get it as a diamond with its own core drawn inside.
            if (status == 0) {
                Color onAccent = Palette.textOnAccent;
                float red = onAccent.r;
                float green = onAccent.g;
                float blue = onAccent.b;
                Color ring = this.ringColor;
                ring.set(red, green, blue, 0.32F);
                if (look) {
                    float diamondRadius = radius * 0.8F;
                    fillDiamond(nodeX, nodeY, diamondRadius, ring, batch);
                    fillDiamond(nodeX, nodeY, diamondRadius - Math.max(1.5F, UiDraw.scaledF(1.5F)) * 1.41F, core, batch);
                } else {
                    strokeCircle(nodeX, nodeY, radius * 0.8F, Math.max(1.2F, UiDraw.scaledF(1.5F)), this.ringColor, batch);
                }
            }
            if (InstitutionRules.effectCount(track, node) > 0) {
                effectType = InstitutionRules.effectType(track, node, 0);
            }
            int effectIcon = Palette.effectIcon(effectType);
            // The icon is scaled from nodeSize by 1.2 for look nodes, 1.12 for keystones and 1.05
            // otherwise, then centred on the node.
            int nodeIconSize = Math.round(nodeSize * (look ? 1.2F : keystone ? 1.12F : 1.05F));
            Drawable icon = RenderUtil.tintedIcon(effectIcon, tint, batch, effectIcon);
            float halfIcon = nodeIconSize / 2.0F;
            icon.draw(batch, Math.round(nodeX - halfIcon), Math.round(nodeY - halfIcon), nodeIconSize, nodeIconSize);
            Color white = Color.WHITE;
            batch.H(white);
            if (status == 4 || status == 5) {
                // The lock badge is at least 10 px or two thirds of nodeSize, sitting on a
                // disabled-fill disc near the node's upper edge.
                int lockSize = Math.max(UiDraw.scaled(10), nodeSize * 2 / 3);
                int lockX = RenderUtil.roundOffset(radius, 0.45F, nodeX);
                int lockY = Math.round(nodeY - radius * 0.95F);
                float lockExtent = lockSize;
                float lockHalf = lockExtent / 2.0F;
                fillCircle(lockX + lockHalf, lockY + lockHalf, lockExtent * 0.62F, UiDraw.disabledFill, batch);
                int lock = IconIds.lock;
                batch.H(UiDraw.iconTint(UiDraw.mutedText, lock));
                IconAtlas.get(IconIds.lock).draw(batch, lockX, lockY, lockSize, lockSize);
                batch.H(white);
            }
            int badgeX = Math.round(nodeX) - badgeWidth / 2;
            UiDraw.drawBox(batch, badgeX, badgeY, badgeWidth, effectHeight, locked ? UiDraw.disabledFill : UiDraw.panelColor,
                    status == 1 ? Palette.highlight : UiDraw.borderColor, UiDraw.scaled(1));
            // Unlocked badges colour the text by the sign of the first effect only, even when a
            // later effect is negative.
            Color effectColor = locked ? UiDraw.mutedText
                    : InstitutionRules.effectValue(track, node, 0) >= 0 ? Palette.positive : Palette.negative;
            int effectX = UiDraw.scaled(7) + badgeX;
            if (conditionIcon >= 0) {
                RenderUtil.tintedIcon(conditionIcon, locked ? UiDraw.mutedText : UiDraw.textColor, batch, conditionIcon)
                        .draw(batch, effectX, IconLayout.centerY(effectHeight, iconSize, 2, badgeY), iconSize, iconSize);
                effectX = IconLayout.afterIcon(3, iconSize, effectX, white, batch);
            }
            UiDraw.drawText(effectX, UiDraw.centerTextY(UiDraw.smallFont, badgeY, effectHeight), effectColor, batch, effectText);
            if (hasPenalty) {
                fillCircle(MathUtil.insetCenter(7, badgeX + badgeWidth, dotRadius), effectHeight / 2.0F + badgeY, dotRadius,
                        locked ? UiDraw.mutedText : Palette.negative, batch);
            }
            Color captionColor = locked ? UiDraw.mutedText : UiDraw.textColor;
            // Both branches place the two caption lines at the same positions. Status 0 draws them
            // with drawTextCentered and the small font, and the other statuses use
            // drawSmallCentered.
            if (status == 0) {
                String firstLine = labels[track][node];
                if (firstLine != null) {
                    UiDraw.drawTextCentered(batch, UiDraw.smallFont, firstLine, Math.round(nodeX), lineHeight() / 2 + captionY,
                            captionColor);
                }
                String secondLine = subLabels[track][node];
                if (secondLine != null) {
                    BitmapFont small = UiDraw.smallFont;
                    int centerX = Math.round(nodeX);
                    int secondY = lineHeight() + captionY;
                    UiDraw.drawTextCentered(batch, small, secondLine, centerX, lineHeight() / 2 + secondY, captionColor);
                }
            } else {
                String firstLine = labels[track][node];
                if (firstLine != null) {
                    UiDraw.drawSmallCentered(Math.round(nodeX), lineHeight() / 2 + captionY, captionColor, batch, firstLine);
                }
                String secondLine = subLabels[track][node];
                if (secondLine != null) {
                    int centerX = Math.round(nodeX);
                    int secondY = lineHeight() + captionY;
                    UiDraw.drawSmallCentered(centerX, lineHeight() / 2 + secondY, captionColor, batch, secondLine);
                }
            }
            // A hovered node that is not selected builds a header with chips for look, keystone
            // and choice. It then adds one line per effect with an optional war or peace suffix
            // and, for status 5, the option already taken.
            if (hovered && !selected) {
                StringBuilder builder = new StringBuilder("[H]");
                int trackIcon = Palette.trackIcon(track);
                builder.append(Markup.colorIcon(Palette.trackColor(track), trackIcon));
                builder.append(LanguageManager.get(InstitutionRules.nodeKey(track, node)));
                if (InstitutionRules.isLook(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_look_chip"));
                }
                if (InstitutionRules.isKeystone(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_keystone_chip"));
                }
                if (InstitutionRules.isChoice(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_choice_chip"));
                }
                int count = InstitutionRules.effectCount(track, node);
                for (int k = 0; k < count; k++) {
                    int value = InstitutionRules.effectValue(track, node, k);
                    int type = InstitutionRules.effectType(track, node, k);
                    String line = LanguageManager.format(InstitutionRules.effectKey(type),
                            formatAmount(InstitutionRules.effectAmount(type, value)));
                    // The same four-slot stride as above, offset by the effect index k.
                    int effectCondition = InstitutionRules.effectConditions[(track * 42 + node) * 4 + k];
                    String conditionKey;
                    if (effectCondition == 1) {
                        conditionKey = "course_cond_war";
                    } else if (effectCondition == 2) {
                        conditionKey = "course_cond_peace";
                    } else {
                        conditionKey = null;
                    }
                    if (conditionKey != null) {
                        line = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(line, " (")
                                .append(LanguageManager.get(conditionKey)).append(')').toString();
                    }
                    builder.append('\n');
                    builder.append(Markup.icon(Palette.effectIcon(type)));
                    builder.append(Markup.condition(line, value >= 0));
                }
                if (InstitutionRules.nodeStatus(state, track, node) == 5) {
                    int taken = InstitutionRules.takenChoice(track, InstitutionRules.ownedNodes(track, state), node);
                    if (taken >= 0) {
                        builder.append('\n');
                        int lock = IconIds.lock;
                        builder.append(Markup.colorIcon(UiDraw.mutedText, lock));
                        builder.append(LanguageManager.format("course_choice_taken",
                                LanguageManager.get(InstitutionRules.nodeKey(track, taken))));
                    }
                }
                this.tooltip = builder.toString();
            }
        }
        // The height is fixed by the layout and header alone, regardless of how many nodes were
        // drawn.
        return totalHeight;
    }

    public final void drawButton(k_2 batch, Rect rect, String text) {
        // The 1 px pressed offset applies only while hovered, with a press that started inside the
        // button, and before a drag has begun.
        boolean hovered = isButtonHovered(rect);
        int offset;
        if (hovered && this.pressX >= 0 && rect.contains(this.pressX, pressY) && !dragging) {
            offset = UiDraw.scaled(1);
        } else {
            offset = 0;
        }
        // The border is four stroke-wide rectangles. They shift down together with the fill when
        // the button is pressed.
        int stroke = Math.max(1, UiDraw.scaled(1));
        if (hovered) {
            UiDraw.fillRect(batch, rect.x, rect.y + offset, rect.width, rect.height, UiDraw.hoverColor);
        }
        Color color = hovered ? UiDraw.mutedText : UiDraw.borderColor;
        UiDraw.fillRect(batch, rect.x, rect.y + offset, rect.width, stroke, color);
        UiDraw.fillRect(batch, rect.x, rect.y + offset + rect.height - stroke, rect.width, stroke, color);
        UiDraw.fillRect(batch, rect.x, rect.y + offset, stroke, rect.height, color);
        UiDraw.fillRect(batch, rect.x + rect.width - stroke, rect.y + offset, stroke, rect.height, color);
        int left = rect.x;
        int buttonWidth = rect.width;
        int centerX = buttonWidth / 2 + left;
        int top = rect.y;
        // The label is centred horizontally and limited to the button width minus 16 px.
        UiDraw.drawLabel(batch, text, centerX, Centering.middle(rect.height, 2, top, offset),
                buttonWidth - UiDraw.scaled(16), hovered ? UiDraw.textColor : UiDraw.mutedText);
    }

    @Override
    public final boolean onDrag(int x, int y) {
        // Drag events are consumed while a press is active, even when the panel cannot scroll, so
        // they do not reach other handlers.
        if (visible && pressX >= 0) {
            if (!scrollable) {
                return true;
            }
            // Scrolling starts only after the pointer moves more than 8 scaled pixels vertically
            // from the press point, so small jitter during a tap does not scroll.
            if (!dragging && Math.abs(y - pressY) > UiDraw.scaled(8)) {
                dragging = true;
            }
            if (dragging) {
                // Moving the pointer up gives a positive delta and increases scrollY. For example,
                // going from y 200 to y 190 adds 10.
                int delta = lastDragY - y;
                if (delta != 0) {
                    float scroll = scrollY;
                    float step = delta;
                    scrollY = scroll + step;
                    scrollVelocity = step * 10.0F;
                    clampScroll();
                }
                lastDragY = y;
            }
            return true;
        }
        return false;
    }
}
