/*
 * Runs a menu in which each item hangs from a rope of nine points, and turns touches on those
 * ropes into placements through ConfirmDialog. The owner calls reset, then addSlot for every drop
 * area, then update each frame before drawing each chain with drawChain; grab, drag and release
 * handle touches between frames. reset makes the chains list match ConfirmDialog's items. update
 * finds each item's slot by drop target and name, pins the rope root there, integrates the points,
 * enforces segment lengths and pins, and pushes overlapping tip items apart. A grab pins one point
 * to the finger (state 1), pulling far enough detaches the rope (state 2), and a release either
 * places the item on the slot under the finger or lets the rope fall (state 3) while the host
 * Dialog asks about it.
 */
package ru.nortarex.david.cgs.menus;

import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.util.MathUtil;
import app.ui.CharmArt;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Chain item menu: every item hangs at the tip of a rope of nine points.
 *
 * The ropes are simulated with Verlet integration and segment-length constraints each frame:
 * a settled rope's root is pinned to its slot, a grabbed rope follows the finger at the grabbed
 * point, and the items at the rope tips push each other apart.
 */
public final class ChainMenu {

    /** Host contract for the charm-drop prompt. */
    public interface Dialog {
        /**
         * Called by release only when a host dialog exists: it receives the translated title,
         * message and button labels, plus one action for each button, both built for the dropped
         * chain.
         */
        void show(final String title, final String message,
                  final String confirmLabel, final String cancelLabel,
                  final DeleteCharmAction confirmAction,
                  final PlaceCharmAction cancelAction);
    }

    // --- Palette ---
    public static final Color darkColor = new Color(0.15f, 0.14f, 0.12f, 1f);
    /**
     * darkColor, lightColor and midColor draw the root ring of an attached rope: a dark full ring
     * with a light arc and a mid arc over it.
     */
    public static final Color midColor = new Color(0.42f, 0.38f, 0.31f, 1f);
    public static final Color lightColor = new Color(0.72f, 0.66f, 0.54f, 1f);
    /**
     * blackishColor and blackColor alternate from link to link in drawChain, and rimColor is the
     * faint highlight drawn over each link.
     */
    public static final Color blackishColor = new Color(0.14f, 0.13f, 0.11f, 1f);
    public static final Color blackColor = new Color(0.05f, 0.045f, 0.04f, 1f);
    public static final Color rimColor = new Color(0.30f, 0.27f, 0.22f, 1f);
    public static final Color heartColor = new Color(0.88f, 0.26f, 0.30f, 1f);
    // Warm cream face for the non-heart flat charm.
    public static final Color creamColor = new Color(0.94f, 0.90f, 0.82f, 1f);
    // Dark outline colour stamped behind the item sprites.
    public static final Color outlineColor = new Color(0.05f, 0.045f, 0.04f, 1f);
    // Stamp offsets (times the outline width) for the dark outline: axis directions, then diagonals.
    public static final float[] segmentOffsets = {
        -1f, 0f, 1f, 0f, 0f, -1f, 0f, 1f,
        -0.7f, -0.7f, 0.7f, -0.7f, -0.7f, 0.7f, 0.7f, 0.7f,
    };
    // Gold tint for a tinted charm without a stored tint (tint value 0).
    public static final Color goldColor = new Color(0.85f, 0.72f, 0.42f, 1f);
    /**
     * Static scratch colour shared by drawItem and drawOutline; each use overwrites it, so it
     * carries nothing from one call to the next.
     */
    public static final Color tempColor = new Color();

    /**
     * Lets the owner report that a point is covered. isBlocked passes a chain's slotId and release
     * passes a slot's param.
     */
    public interface HitTester {
        boolean contains(int buttonId, int screenX, int screenY);
    }

    /**
     * A drop area registered by addSlot. x, y and width bound it, target and name match it to an
     * item's drop target in update, and param becomes the slotId of the chain hung there.
     */
    public static final class Slot {
        public CharmCollection.Target target;
        public String name;
        public int x;
        public int y;
        public int width;
        public int param;
    }

    /**
     * Rope for one ConfirmDialog item: points 0 to 8 run from the root to the tip that carries the
     * item, and the previous arrays hold last frame's positions, which give the Verlet velocity.
     * state is 0 when hanging, 1 when held and still attached, 2 when held and detached, and 3
     * when dropped and falling.
     */
    public static final class Chain {
        public CharmCollection.Item item;
        public final float[] pointsX = new float[9];
        public final float[] pointsY = new float[9];
        public final float[] previousX = new float[9];
        public final float[] previousY = new float[9];
        public float anchorX;
        public float anchorY;
        /**
         * Copied from the matched slot's param in update and handed to the HitTester by isBlocked.
         */
        public int slotId;
        public boolean settled;
        public boolean initialized;
        /**
         * Point pinned to the finger in states 1 and 2. It starts at the tip, and grab sets it to
         * the touched point.
         */
        public int tailIndex = 8;
        public int state = 0;
        /**
         * Last finger position from grab or drag; update adds grabOffsetX/Y to it when pinning the
         * tail.
         */
        public float targetX;
        public float targetY;
        /**
         * Copied from the item when the rope detaches in drag. release uses it when there is no
         * host dialog.
         */
        public CharmCollection.Target dropTarget;
        public String dropName;
        public float dropX;
        public float dropY;
    }

    /**
     * May be null. release then shows ConfirmDialog directly instead of asking.
     */
    public final Dialog dialog;

    /**
     * Number of live slots. Entries past it stay in the list for reuse, and release and update
     * only read indices below it.
     */
    public int entryCount;
    /**
     * Scratch colour that drawChain rewrites before every line and arc.
     */
    public final Color tint = new Color();
    public final ArrayList<Slot> slots = new ArrayList<Slot>();
    public final ArrayList<Chain> chains = new ArrayList<Chain>();
    public final ArrayList<Chain> items = chains;
    /**
     * Chain under the finger; null between presses and after a cancel or release.
     */
    public Chain selectedChain;
    public HitTester hitTester;

    /**
     * While true, grab refuses every press. release sets it before showing the host prompt.
     */
    public boolean disabled;
    // Whether a new press starts undecided (a quick tap-and-drag may cancel it); set by the owner.
    public boolean tapCorrection;
    // True until the pressed item is either dragged past the threshold or held long enough.
    // A drag past the threshold within 250 ms of the press cancels the grab. See grab()/drag()/update().
    public boolean pendingRelease;
    // Wall-clock press time of the current grab.
    public long pressTime;
    /**
     * Press position. drag measures the tap-and-drag distance from it.
     */
    public int touchX, touchY;
    // Set when a quick drag cancelled the grab.
    public boolean cancelled;

    /**
     * Offset from the finger to the grabbed point, kept for the whole hold. It is added to the
     * finger when the tail is pinned and when drag tests for detachment.
     */
    public float grabOffsetX, grabOffsetY;
    /**
     * velocity is the smoothed sway input and lastVelocity is its value one frame back, used to
     * take its change. stretch is the smoothed, clamped change, applied sideways to every rope in
     * update. speed scales the raw sway angle.
     */
    public float velocity, lastVelocity, stretch;
    public float speed = 1f;

    public ChainMenu(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Box height by kind ordinal: kinds 0 and 1 are square, kind 4 is the largest, and all others
     * share one size. Every value goes through UiDraw.scaled.
     */
    public static int itemHeight(ItemKind kind) {
        switch (kind.ordinal()) {
            case 0:
            case 1:
                return UiDraw.scaled(36);
            case 4:
                return UiDraw.scaled(55);
            default:
                return UiDraw.scaled(31);
        }
    }

    /**
     * Must stay paired with itemHeight. Together they size the drawn item, the tip hit box, the
     * wall bounds of a falling rope and the collision radius.
     */
    public static int itemWidth(ItemKind kind) {
        switch (kind.ordinal()) {
            case 0:
            case 1:
                return UiDraw.scaled(36);
            case 4:
                return UiDraw.scaled(62);
            default:
                return UiDraw.scaled(46);
        }
    }

    /** drawItem under the name the end-of-game overlay calls it by. */
    public static void drawCharmArt(final SpriteBatch batch, ItemKind kind, final int imageId, final int imageTint,
            float centerX, float centerY, final int boxWidth, final int boxHeight, float alpha) {
        drawItem(batch, kind, imageId, imageTint, centerX, centerY, boxWidth, boxHeight, alpha);
    }

    /**
     * Draws one item centred on the point, inside a boxWidth by boxHeight box, at the given alpha.
     * Kinds 0 and 1 get a dark outline and then the sprite in heart red or cream. Kind 4 gets the
     * outline and then the sprite in its stored tint, brightened. Every other kind is fitted
     * inside a border and passed to UiDraw.drawTexture with the outline colour. A negative image
     * id or near-zero alpha draws nothing.
     */
    public static void drawItem(final SpriteBatch batch, ItemKind kind,
            final int imageId, final int imageTint,
            float centerX, float centerY, final int boxWidth, final int boxHeight, float alpha) {
        if (imageId < 0 || alpha <= 0.01f) return; // no art / invisible -> draw nothing.
        // drawOutline overwrites this shared scratch colour with the outline colour before the
        // face tint is chosen.
        Color tint = tempColor;
        switch (kind.ordinal()) {
            case 0:
            case 1: {
                Color w = kind == ItemKind.HEART ? heartColor : creamColor;
                drawOutline(batch, imageId, centerX, centerY, boxWidth, boxHeight, alpha, tint);
                batch.setColor(UiDraw.tintedColor(imageId, w, alpha));
                drawSprite(batch, imageId, centerX, centerY, boxWidth, boxHeight, true);
                break;
            }
            case 4: {
                drawOutline(batch, imageId, centerX, centerY, boxWidth, boxHeight, alpha, tint);
                if (imageTint == 0) {
                    // No stored tint: plain gold.
                    tint.set(goldColor.r, goldColor.g, goldColor.b, alpha);
                } else {
                    // Brighten dark tints up to a luma of 0.52, keeping their hue.
                    float r = ((imageTint >> 16) & 0xFF) / 255f;
                    float g = ((imageTint >> 8) & 0xFF) / 255f;
                    float b = (imageTint & 0xFF) / 255f;
                    // Example: tint 0x404040 gives r = g = b ≈ 0.251 and luma ≈ 0.251, so scale ≈
                    // 2.07 and every channel becomes 0.52. Tint 0x800000 gives luma ≈ 0.150 and
                    // scale ≈ 3.46, so red is clamped to 1 and green and blue stay 0.
                    float luma = 0.299f * r + 0.587f * g + 0.114f * b;
                    // Tints at or above 0.52 luma keep their colour. Because of the clamp to 1, a
                    // saturated colour can end up below 0.52 luma.
                    if (luma > 0.001f && luma < 0.52f) {
                        float scale = 0.52f / luma;
                        r = Math.min(1f, r * scale);
                        g = Math.min(1f, g * scale);
                        b = Math.min(1f, b * scale);
                    } else if (luma <= 0.001f) {
                        r = g = b = 0.52f; // black tint: flat grey
                    }
                    tint.set(r, g, b, alpha);
                }
                batch.setColor(tint);
                drawSprite(batch, imageId, centerX, centerY, boxWidth, boxHeight, true);
                break;
            }
            default: {
                // Sprite fitted inside an outline border of a few pixels.
                final int outlineWidth = Math.max(UiDraw.scaled(2), Math.round(boxHeight / 16f));
                final int maxWidth = boxWidth - outlineWidth * 2;
                final int maxHeight = boxHeight - outlineWidth * 2;
                // Only measures here, since draw is false. The packed result holds the fitted
                // width in its high half and the height in its low half, and each is widened by
                // the border again for the outlined draw.
                long size = drawSprite(batch, imageId, centerX, centerY, maxWidth, maxHeight, false);
                final int fitWidth = (int)(size >> 32) + outlineWidth * 2;
                final int fitHeight = (int)size + outlineWidth * 2;
                batch.setColor(1f, 1f, 1f, alpha);
                tint.set(outlineColor.r, outlineColor.g, outlineColor.b, alpha);
                UiDraw.drawTexture(batch, imageId,
                        Math.round(centerX - fitWidth / 2f), Math.round(centerY - fitHeight / 2f),
                        fitWidth, fitHeight, null, tint, outlineWidth);
            }
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Stamps the sprite eight times in outlineColor, shifted by segmentOffsets times the outline
     * width, so the face drawn after it sits on a dark rim. The width is the largest of 1, a
     * scaled 1.7 and boxHeight/34; a 102-high box, for example, gets at least 3.
     */
    public static void drawOutline(final SpriteBatch batch, final int imageId,
            final float centerX, final float centerY, final int boxWidth, final int boxHeight,
            final float alpha, final Color tint) {
        final float outlineWidth = Math.max(Math.max(1f, UiDraw.scaleFloat(1.7f)), boxHeight / 34f);
        tint.set(outlineColor.r, outlineColor.g, outlineColor.b, alpha);
        batch.setColor(tint);
        for (int next = 0; next < segmentOffsets.length; next += 2) {
            drawSprite(batch, imageId,
                    centerX + segmentOffsets[next] * outlineWidth,
                    centerY + segmentOffsets[next + 1] * outlineWidth, boxWidth, boxHeight, true);
        }
    }

    // Fits the image into the given box keeping its aspect ratio and draws it centred when asked.
    // Returns the fitted size packed as (width << 32) | height.
    public static long drawSprite(final SpriteBatch batch, final int imageId,
            final float centerX, final float centerY, final int boxWidth, final int boxHeight,
            final boolean draw) {
        // If the image is missing or has no positive size, the whole box is returned as the fitted
        // size.
        int width = boxWidth;
        int height = boxHeight;
        final LazyTexture image = ImageManager.getImage(imageId);
        if (image != null) {
            image.ensureLoaded();
            if (image.width > 0) {
                image.ensureLoaded();
                if (image.height > 0) {
                    image.ensureLoaded();
                    // The smaller of the two axis scales keeps the aspect ratio. Example: a 100×50
                    // image in a 36×36 box gives scales 0.36 and 0.72, so it uses 0.36, and the
                    // width becomes round(100 × 0.36) = 36.
                    final float widthScale = (float)boxWidth / image.width;
                    image.ensureLoaded();
                    final float fitScale = Math.min(widthScale, (float)boxHeight / image.height);
                    image.ensureLoaded();
                    width = Math.max(1, Math.round(image.width * fitScale));
                    image.ensureLoaded();
                    height = MathUtil.scaleRound(image.height, fitScale, 1);
                }
            }
        }
        // A missing image draws nothing even with draw set, but its size is still returned.
        if (draw && image != null) {
            image.drawAtSize(batch, Math.round(centerX - width / 2f), Math.round(centerY - height / 2f),
                    width, height);
        }
        // Masking the height stops a negative int from filling the upper 32 bits, which carry the
        // width.
        return ((long)width << 32) | (height & 0xFFFFFFFFL);
    }

    /**
     * Returns 8 for a press on the tip item's box padded by a scaled 6 pixels. Otherwise it
     * returns the point index, 1 to 8, nearest the press on the closest segment within a scaled 9
     * pixels, or -1 when nothing is in reach. grab pins the rope at the returned point.
     */
    public static int nearestSegment(final Chain chain, final int screenX, final int screenY) {
        // The item at the tip wins first; otherwise the nearest rope segment within reach.
        final float[] x = chain.pointsX;
        final float[] y = chain.pointsY;
        final float segmentX = x[8];
        final float segmentY = y[8];
        final float itemWidth = itemWidth(chain.item.kind);
        final float itemHeight = itemHeight(chain.item.kind);
        final int slop = UiDraw.scaled(6);
        // Example: a tip at x 100 with a scaled width of 46 and a slop of 6 accepts x from 71 to
        // 129.
        if (screenX >= segmentX - itemWidth / 2f - slop && screenX <= segmentX + itemWidth / 2f + slop
                && screenY >= segmentY - itemHeight / 2f - slop && screenY <= segmentY + itemHeight / 2f + slop) {
            return 8;
        }
        final float maxDistance = UiDraw.scaled(9);
        int bestIndex = -1;
        float bestDistance = maxDistance * maxDistance;
        for (int next = 0; next < 8; next++) {
            // Distance to the segment, not its midpoint
            final float ax = x[next], ay = y[next];
            final float abx = x[next + 1] - ax;
            final float aby = y[next + 1] - ay;
            final float lengthSquared = abx * abx + aby * aby;
            float t = 0f;
            // A zero-length segment leaves t at 0, so the distance is measured to its start point.
            if (lengthSquared >= 0.0001f) {
                // t is the press projected onto the segment and clamped to it. For the segment
                // (0,0)–(10,0) and a press at (7,3), t = 0.7, the closest point is (7,0) and the
                // squared distance is 9.
                t = ((screenX - ax) * abx + (screenY - ay) * aby) / lengthSquared;
                if (t < 0f) t = 0f;
                else if (t > 1f) t = 1f;
            }
            final float dx = ax + t * abx - screenX;
            final float dy = ay + t * aby - screenY;
            final float distance = dx * dx + dy * dy;
            // Not-greater lets a later segment win a tie, so the point further down the rope is
            // chosen.
            if (!(distance > bestDistance)) {
                bestDistance = distance;
                // Nearer end point of the segment; the root point itself is never returned.
                bestIndex = Math.max(1, t < 0.5f ? next : next + 1);
            }
        }
        return bestIndex;
    }

    /**
     * Fills the next slot entry after reset and ignores zero or negative widths. Slot objects are
     * reused across rebuilds and the list grows only when it runs out.
     */
    public final void addSlot(final CharmCollection.Target target, final String name,
            final int x, final int y, final int width, final int param) {
        if (width <= 0) return;
        while (slots.size() <= entryCount) slots.add(new Slot());
        final Slot slot = slots.get(entryCount++);
        slot.target = target;
        slot.name = name;
        slot.x = x;
        slot.y = y;
        slot.width = width;
        slot.param = param;
    }

    /** addSlot under the name the title menu calls it by. */
    public final void addAnchor(final CharmCollection.Target target, final String name,
            final int x, final int y, final int width, final int param) {
        addSlot(target, name, x, y, width, param);
    }

    /**
     * Starts a rebuild. It zeroes the slot count, so every slot must be added again with addSlot.
     * It also resets ConfirmDialog and makes chains match its items, dropping the chains of
     * removed items and appending new chains in list order.
     */
    public final void reset() {
        entryCount = 0;
        final CharmCollection dialog = CharmCollection.getInstance();
        dialog.refresh();
        final ArrayList<CharmCollection.Item> items = dialog.charms;
        // Reuse chain instances so their point arrays persist across rebuilds.
        // Remove chains whose items vanished.
        for (int i = chains.size() - 1; i >= 0; i--) {
            // Loops backwards so that removing index i does not skip the next chain.
            if (!items.contains(chains.get(i).item)) {
                // Clearing the selection stops drag and release from acting on a rope that is
                // gone.
                if (selectedChain == chains.get(i)) selectedChain = null;
                chains.remove(i);
            }
        }
        // Add chains for newly appeared items.
        for (final CharmCollection.Item item : items) {
            boolean present = false;
            for (final Chain chain : chains) {
                if (chain.item == item) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                final Chain chain = new Chain(); // fields default to not-settled / not-initialized.
                chain.item = item;
                chains.add(chain);
            }
        }
        // Settled status is re-derived from the slots on the next update.
        for (final Chain chain : chains) chain.settled = false;
    }

    /**
     * Draws the eight links from root to tip, the root ring if the rope is still attached, and
     * then the item at point 8, all at the given alpha. The item's image is chosen here for each
     * kind.
     */
    public final void drawChain(final SpriteBatch batch, final Chain chain, final float alpha) {
        final float[] x = chain.pointsX;
        final float[] y = chain.pointsY;
        final float baseThickness = UiDraw.scaleFloat(3.4f);
        // The rope gets thinner the more it is stretched beyond its rest length.
        int usedSegments = 8;
        // While the rope is held, only the links up to the grabbed point are measured, because
        // that part is what the finger stretches.
        if (chain.state == 1) {
            usedSegments = chain.tailIndex;
        }
        final float spanX = x[usedSegments] - x[0];
        final float spanY = y[usedSegments] - y[0];
        // Tension is how far the measured span exceeds its rest length, scaled(59) times the share
        // of links used. A span 1.5 times its rest length gives tension 0.5, so the thickness
        // becomes the base divided by 1.35.
        final float tension = Math.max(0f,
                (float)Math.sqrt(spanY * spanY + spanX * spanX)
                        / Math.max(1f, UiDraw.scaled(59) * usedSegments / 8f) - 1f);
        final float thickness = baseThickness / (tension * 0.7f + 1f);
        final Color col = tint;
        // Links alternate between the blackish and black fill colours.
        for (int i = 0; i < 8; i++) {
            final float sx0 = x[i];
            final float sy0 = y[i];
            final float sx1 = x[i + 1];
            final float sy1 = y[i + 1];
            final float midX = (sx0 + sx1) * 0.5f;
            final float midY = (sy0 + sy1) * 0.5f;
            // Shrink each segment toward its midpoint so the links show gaps at the joints.
            final float keepCenter = 0.84000003f;
            final float drawX0 = MathUtil.clampLerp(sx0, midX, keepCenter, midX);
            final float drawY0 = MathUtil.clampLerp(sy0, midY, keepCenter, midY);
            final float drawX1 = MathUtil.clampLerp(sx1, midX, keepCenter, midX);
            final float drawY1 = MathUtil.clampLerp(sy1, midY, keepCenter, midY);
            final Color linkColor = (i & 1) == 0 ? blackishColor : blackColor;
            col.set(linkColor.r, linkColor.g, linkColor.b, alpha);
            UiDraw.drawLine(drawX0, drawY0, drawX1, drawY1, thickness, col, batch);
            // Thin highlight line slightly above the link.
            col.set(rimColor.r, rimColor.g, rimColor.b, alpha * 0.32f);
            final float rimOffset = thickness * 0.28f;
            UiDraw.drawLine(drawX0, drawY0 - rimOffset, drawX1, drawY1 - rimOffset,
                    thickness * 0.34f, col, batch);
        }
        // Ring at the pinned root of a settled rope.
        if (chain.state != 3 && chain.state != 2 && chain.settled) {
            final float rootX = x[0];
            final float rootY = y[0];
            final float headRadius = UiDraw.scaleFloat(4.5f);
            col.set(darkColor.r, darkColor.g, darkColor.b, alpha);
            UiDraw.drawArc(rootX, rootY, headRadius + UiDraw.scaleFloat(1f),
                    headRadius - UiDraw.scaleFloat(1.6f), 0f, 360f, col, batch);
            col.set(lightColor.r, lightColor.g, lightColor.b, alpha);
            UiDraw.drawArc(rootX, rootY, headRadius, headRadius - UiDraw.scaleFloat(1.6f), 200f, 160f, col, batch);
            col.set(midColor.r, midColor.g, midColor.b, alpha);
            UiDraw.drawArc(rootX, rootY, headRadius, headRadius - UiDraw.scaleFloat(1.6f), 20f, 160f, col, batch);
        }
        // The item drawn at the tip.
        final float tipX = x[8];
        final float tipY = y[8];
        final ItemKind kind = chain.item.kind;
        // Resolve the image id; -1 draws nothing.
        int imageId;
        switch (kind.ordinal()) {
            case 0:
                // Kinds 0 and 1 use fixed icons. Kind 4 loads charm art from the item key, and a
                // null or empty key gives -1.
                imageId = ImageAssets.charmHeartIcon;
                break;
            case 1:
                imageId = ImageAssets.charmHandIcon;
                break;
            case 4: {
                final String key = chain.item.path;
                imageId = (key == null || key.isEmpty()) ? -1 : CharmArt.loadCharm(key, key, true);
                break;
            }
            default:
                imageId = -1;
                try {
                    // Resolution order: an imported picture, then the flag named inside the
                    // picture's key, then the key itself as a flag code, and with no key, the flag
                    // of the current language.
                    String code = chain.item.path;
                    // A ".png" key is an imported picture; when it can't be loaded, a key of the
                    // form "flag_<CODE>_..." falls back to that code's flag.
                    if (code != null && code.endsWith(".png")) {
                        final int pictureId = !code.isEmpty() ? CharmArt.loadCharm(code, code, false) : -1;
                        if (pictureId >= 0) {
                            imageId = pictureId;
                            break;
                        }
                        if (code.startsWith("flag_")) {
                            // Example: "flag_DE_1.png" has its last underscore at index 7, so the
                            // code is "DE". "flag_x.png" has it at index 4, so it gets no code and
                            // no image.
                            final int underscore = code.lastIndexOf('_');
                            if (underscore > 5) {
                                code = code.substring(5, underscore);
                                if ("country".equals(code)) {
                                    code = null;
                                }
                            } else {
                                code = null;
                            }
                        } else {
                            code = null;
                        }
                        // A .png key that neither loads nor names a flag leaves imageId at -1.
                        if (code == null) {
                            break;
                        }
                    }
                    // Without a code, use the flag of the current language.
                    if (code == null) {
                        final int language = GameSettings.getInstance().getLanguageIndex();
                        code = GameSettings.languageCodes[language >= 0 && language < 13 ? language : 0];
                    }
                    final CountryFlagManager flags = CountryFlagManager.getInstance();
                    int flagId;
                    if (code == null) {
                        flagId = -1;
                    } else {
                        // The flag cache is keyed by the upper-cased code. A miss goes on to
                        // CharmArt.findFlag and then to loadFlag.
                        final Integer cached = (Integer) flags.flagIds.get(code.toUpperCase());
                        flagId = cached != null ? cached : -1;
                    }
                    if (flagId < 0) {
                        flagId = CharmArt.findFlag(code);
                        if (flagId < 0) {
                            flagId = CountryFlagManager.getInstance().loadFlag(code, null);
                        }
                    }
                    imageId = flagId;
                } catch (final Exception e) {
                    // Image lookup failed: keep the id found so far.
                }
                break;
        }
        drawItem(batch, kind, imageId, chain.item.variant, tipX, tipY,
                itemWidth(kind), itemHeight(kind), alpha);
    }

    /**
     * A press is blocked when the host's tester covers the chain's slot at that point. The held
     * chain and ropes that are detached or dropped are never blocked.
     */
    public final boolean isBlocked(final Chain chain, final int screenX, final int screenY) {
        return hitTester != null && !isSelectable(chain) && hitTester.contains(chain.slotId, screenX, screenY);
    }

    public final boolean isSelectable(final Chain chain) {
        return chain == selectedChain || chain.state == 3 || chain.state == 2;
    }

    /**
     * Searches from the last chain to the first, which is the top-drawn first. It skips dropped
     * ropes and ropes without a slot. The first rope in reach and not blocked is held at the
     * touched point. Returns false when disabled or when nothing is hit.
     */
    public final boolean grab(final int screenX, final int screenY) {
        if (disabled) return false;
        for (int index = chains.size() - 1; index >= 0; index--) {
            final Chain chain = chains.get(index);
            if (chain.state == 3 || !chain.settled) continue;
            final int segmentIndex = nearestSegment(chain, screenX, screenY);
            if (segmentIndex < 0 || isBlocked(chain, screenX, screenY)) continue;
            selectedChain = chain;
            chain.state = 1;
            chain.tailIndex = segmentIndex;
            chain.targetX = screenX;
            chain.targetY = screenY;
            // Keep the offset between the press and the grabbed point, so the rope doesn't jump.
            grabOffsetX = chain.pointsX[segmentIndex] - screenX;
            grabOffsetY = chain.pointsY[segmentIndex] - screenY;
            // With tapCorrection off, the press counts as a grab at once. With it on, drag or
            // update decides it later.
            pendingRelease = tapCorrection;
            pressTime = System.currentTimeMillis();
            touchX = screenX;
            touchY = screenY;
            cancelled = false;
            // Bring to front: move this chain to the end of the list so it draws and hit-tests on top.
            chains.remove(index);
            chains.add(chain);
            return true;
        }
        return false;
    }

    /**
     * Moves the held point's target. Returns false when nothing is held or when a quick
     * tap-and-drag cancels the press.
     */
    public final boolean drag(final int screenX, final int screenY) {
        final Chain chain = selectedChain;
        if (chain == null) return false;
        // Undecided press: the first move past the threshold decides. Within 250 ms of the
        // press the grab is cancelled; later it becomes a normal drag.
        if (pendingRelease) {
            final float deltaX = screenX - touchX;
            final float deltaY = screenY - touchY;
            if (deltaX * deltaX + deltaY * deltaY
                    > UiDraw.scaled(10) * UiDraw.scaled(10)) {
                pendingRelease = false;
                // Example: moving 15 scaled pixels 120 ms after the press cancels the grab. The
                // same move at 300 ms is a drag, because update has normally cleared
                // pendingRelease by then.
                if (System.currentTimeMillis() - pressTime < 250L) {
                    chain.state = 0;
                    selectedChain = null;
                    cancelled = true;
                    return false;
                }
            }
        }
        chain.targetX = screenX;
        chain.targetY = screenY;
        // Pulled far enough from its root, the held rope detaches and remembers its drop target.
        if (chain.state == 1) {
            // Reach is measured from the slot anchor to where the grabbed point would be, not to
            // the finger.
            final float reachX = screenX + grabOffsetX - chain.anchorX;
            final float reachY = screenY + grabOffsetY - chain.anchorY;
            // In units of scaled(59), and with 2.6 × scaled(59) the larger term, a tip grab
            // detaches past 2.6 rope lengths, and a grab at point 4 detaches past 2.1.
            final float threshold = UiDraw.scaled(59) * chain.tailIndex / 8f
                    + Math.max(UiDraw.scaled(78), UiDraw.scaled(59) * 2.6f) - UiDraw.scaled(59);
            if (Math.sqrt(reachX * reachX + reachY * reachY) > threshold) {
                // Once detached, update stops pinning the root, and the tail follows the finger
                // with the rest of the rope hanging from it.
                chain.state = 2;
                final CharmCollection.Item item = chain.item;
                chain.dropTarget = item.target;
                chain.dropName = item.slotName;
                chain.dropX = item.x;
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            }
        }
        return true;
    }

    /**
     * Ends a hold. An attached rope just goes back to hanging. A detached rope is placed on the
     * slot under the finger through ConfirmDialog.show; if no slot is there, it falls as state 3
     * and is handled by the host prompt, or is returned to its remembered target.
     */
    public final boolean release(final int screenX, final int screenY) {
        final Chain chain = selectedChain;
        if (chain == null) return false;
        selectedChain = null;
        pendingRelease = false;
        if (chain.state == 1) {
            // Still attached: just let go.
            chain.state = 0;
            return true;
        }
        // Find the slot the item was dropped on (padded bounds, latest slot first).
        Slot dialogItem = null;
        final int catchPadding = UiDraw.scaled(46);
        // Searches the latest slot first, so it wins where slots overlap. Each slot's area is
        // padded by a scaled 46 pixels on every side, and its height counts as scaled(59).
        for (int index = entryCount - 1; index >= 0; index--) {
            final Slot candidate = slots.get(index);
            if (screenX < candidate.x - catchPadding || screenX > candidate.x + candidate.width + catchPadding
                    || screenY < candidate.y - catchPadding
                    || screenY > candidate.y + UiDraw.scaled(59) + catchPadding) continue;
            // A slot covered by the hit tester at this point is passed over, and the search
            // continues below it.
            if (hitTester == null || !hitTester.contains(candidate.param, screenX, screenY)) {
                dialogItem = candidate;
                break;
            }
        }
        if (dialogItem != null) {
            final CharmCollection dialog = CharmCollection.getInstance();
            // Horizontal drop position inside the slot's face as a fraction, 0.5 without a face.
            final int faceWidth = dialogItem.width - UiDraw.scaled(52);
            final float choice = faceWidth <= 0 ? 0.5f : LayoutMath.clampQuotient(
                    screenX - dialogItem.x - UiDraw.scaled(26),
                    faceWidth, 1f, 0f);
            dialog.place(chain.item, dialogItem.target, dialogItem.name, choice);
            chain.state = 0;
            // Clearing initialized makes update rebuild a straight rope at the new anchor on its
            // next pass.
            chain.initialized = false;
            SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
            return true;
        }
        chain.state = 3;
        // Without a host dialog, the item is shown at once at the target remembered when the rope
        // detached, or SCREEN_TOP if there was none.
        if (dialog == null) {
            final CharmCollection dialog = CharmCollection.getInstance();
            dialog.place(chain.item, chain.dropTarget != null ? chain.dropTarget : CharmCollection.Target.SCREEN_TOP,
                    chain.dropName, chain.dropX);
            chain.state = 0;
            chain.initialized = false;
        } else {
            // New grabs are refused while the prompt is up. Both actions receive this menu and the
            // dropped chain.
            disabled = true;
            dialog.show(LanguageManager.translate("charm_drop_title"),
                    LanguageManager.translate("charm_drop_message"),
                    LanguageManager.translate("charm_drop_delete"),
                    LanguageManager.translate("charm_drop_keep"),
                    new DeleteCharmAction(this, chain),
                    new PlaceCharmAction(this, chain));
        }
        return true;
    }

    /**
     * Advances one frame. It settles a pending press, updates the sway force, and then, for each
     * chain, finds its slot, takes a Verlet step, applies length and pin constraints six times,
     * bounces dropped ropes off the screen edges and snaps still ropes to rest. Last, it pushes
     * overlapping tip items apart. Delta is capped at 0.05 s, and a zero or negative delta does
     * nothing.
     */
    public final void update(float delta, final float swayAngle) {
        // Forces are multiplied by delta squared, so capping delta keeps one long frame from
        // throwing the points far.
        if (delta > 0.05f) delta = 0.05f;
        if (delta <= 0f) return;
        // A press held for 250 ms without moving is decided as a normal grab.
        if (pendingRelease && selectedChain != null
                && System.currentTimeMillis() - pressTime >= 250L) {
            pendingRelease = false;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_RELEASE);
        }
        // Sideways sway: smoothed sway velocity, its acceleration becomes a clamped side force.
        final float itemHeight = UiDraw.scaled(59);
        // Downward acceleration of 38 rope lengths per second squared; with a scaled(59) of 59 it
        // is 2242.
        final float restGravity = 38f * itemHeight;
        final float maxStretch = restGravity * 1.6f;
        // Smooths the sway toward its input at a rate of 6 per second; at delta 0.016 the factor
        // is 0.096.
        velocity += (speed * swayAngle - velocity) * Math.min(1f, delta * 6f);
        if (Math.abs(velocity) < UiDraw.scaleFloat(6.0f)) velocity = 0.0f;
        // The frame-to-frame change of the smoothed sway is smoothed again at a rate of 14 and
        // clamped to ±1.6 times the gravity.
        final float acceleration = (velocity - lastVelocity) / delta;
        lastVelocity = velocity;
        stretch += (acceleration - stretch) * Math.min(1f, delta * 14f);
        // These dead zones reset small values to exactly zero. The rest snap at the end of the
        // loop needs stretch to be exactly 0.
        if (Math.abs(stretch) < restGravity * 0.02f) stretch = 0.0f;
        if (stretch > maxStretch) stretch = maxStretch;
        if (stretch < -maxStretch) stretch = -maxStretch;
        for (final Chain chain : chains) {
            final CharmCollection.Item item = chain.item;
            // Find the slot for the item's drop target: same target and name; a lone PLAY slot
            // takes the item even when its name differs.
            Slot targetSlot = null;
            Slot lonePlaySlot = null;
            int slotIndex = 0;
            int playSlotCount = 0;
            while (slotIndex < entryCount) {
                final Slot candidate = slots.get(slotIndex);
                if (candidate.target != item.target) {
                    slotIndex++;
                    continue;
                }
                if (candidate.target == CharmCollection.Target.PLAY) {
                    ++playSlotCount;
                    final String candidateName = candidate.name;
                    final String dropName = item.slotName;
                    // Compares names safely when either is null; two null names count as a match.
                    if ((candidateName != null) ? candidateName.equals(dropName) : (dropName == null)) {
                        targetSlot = candidate;
                        break;
                    }
                    lonePlaySlot = candidate;
                } else {
                    final String candidateName = candidate.name;
                    final String dropName = item.slotName;
                    // Outside PLAY, a slot matches only when both names are null or the names are
                    // equal.
                    if ((candidateName != null || dropName != null)
                            && (candidateName == null || !candidateName.equals(dropName))) {
                        slotIndex++;
                        continue;
                    }
                    targetSlot = candidate;
                    break;
                }
                slotIndex++;
            }
            // With two or more PLAY slots and no name match, the item gets no slot.
            if (targetSlot == null && item.target == CharmCollection.Target.PLAY && playSlotCount == 1) {
                targetSlot = lonePlaySlot;
            }
            final float[] y = chain.pointsY;
            final float[] x = chain.pointsX;
            final float[] previousY = chain.previousY;
            final float[] previousX = chain.previousX;
            if (targetSlot == null) {
                // With no slot, the rope is not simulated or grabbable unless it is detached or
                // dropped.
                chain.settled = false;
            } else {
                chain.settled = true;
                chain.slotId = targetSlot.param;
                // PLAY slots hang the rope at their centre, others at the item's drop fraction.
                float segmentOffset = targetSlot.width * 0.5f;
                float segmentX = targetSlot.x;
                if (targetSlot.target != CharmCollection.Target.PLAY) {
                    segmentX = UiDraw.scaled(26) + targetSlot.x;
                    segmentOffset = (targetSlot.width - UiDraw.scaled(52)) * chain.item.x;
                }
                chain.anchorX = segmentX + segmentOffset;
                chain.anchorY = targetSlot.y;
                // First placement: a straight vertical rope at rest.
                if (!chain.initialized) {
                    // Each link is one eighth of scaled(59), so the rope starts at exactly its
                    // rest length with no motion.
                    final float spacing = UiDraw.scaled(59) / 8.0f;
                    for (int i = 0; i <= 8; i++) {
                        x[i] = chain.anchorX;
                        y[i] = chain.anchorY + i * spacing;
                        previousX[i] = x[i];
                        previousY[i] = y[i];
                    }
                    chain.initialized = true;
                }
            }
            if (!chain.settled && chain.state != 3 && chain.state != 2) continue;
            final float restLength = itemHeight / 8f;
            // Verlet integration: velocity from the position delta, damped per second.
            final float damp = (float)Math.pow(0.02f, delta);
            // Forces become displacements through delta squared; the sideways push opposes
            // stretch.
            final float fx = -stretch * (delta * delta);
            final float fy = delta * delta * restGravity;
            for (int i = 0; i <= 8; i++) {
                final float vx = (x[i] - previousX[i]) * damp;
                final float vy = (y[i] - previousY[i]) * damp;
                previousX[i] = x[i];
                previousY[i] = y[i];
                x[i] += vx + fx;
                y[i] += vy + fy;
            }
            final boolean pinRoot = chain.state != 3 && chain.state != 2 && chain.settled;
            final boolean pinTail = chain.state == 1 || chain.state == 2;
            final int tail = chain.tailIndex;
            // Six relaxation passes. The pins are reapplied before each pass, so corrections
            // spread out from them.
            for (int iter = 0; iter < 6; iter++) {
                if (pinRoot) {
                    x[0] = chain.anchorX;
                    y[0] = chain.anchorY;
                }
                if (pinTail) {
                    x[tail] = chain.targetX + grabOffsetX;
                    y[tail] = chain.targetY + grabOffsetY;
                }
                for (int i = 0; i < 8; i++) {
                    final float dx = x[i + 1] - x[i];
                    final float dy = y[i + 1] - y[i];
                    final float distance = (float)Math.sqrt(dx * dx + dy * dy);
                    // If two points coincide, the lower one is pushed down by a rest length to
                    // avoid dividing by zero.
                    if (distance < 0.0001f) {
                        y[i + 1] += restLength;
                        continue;
                    }
                    // Each end takes half the error. A 10-long link with a rest length of 7.375
                    // moves each end by 1.3125 toward the other.
                    final float overshoot = (distance - restLength) / distance * 0.5f;
                    final float cx = dx * overshoot, cy = dy * overshoot;
                    // A pinned end stays put, and the other end takes the whole correction.
                    final boolean aMovable = !((pinRoot && i == 0) || (pinTail && i == tail));
                    final boolean bMovable = !(pinTail && (i + 1) == tail);
                    if (aMovable && bMovable) {
                        x[i] += cx;
                        y[i] += cy;
                        x[i + 1] -= cx;
                        y[i + 1] -= cy;
                    } else if (aMovable) {
                        x[i] += cx * 2f;
                        y[i] += cy * 2f;
                    } else if (bMovable) {
                        x[i + 1] -= cx * 2f;
                        y[i + 1] -= cy * 2f;
                    }
                }
            }
            // The final pin makes the pinned points exact for drawing and for the next hit test.
            if (pinRoot) {
                x[0] = chain.anchorX;
                y[0] = chain.anchorY;
            }
            if (pinTail) {
                x[tail] = chain.targetX + grabOffsetX;
                y[tail] = chain.targetY + grabOffsetY;
            }
            // A dropped rope stays on screen: floor and side walls absorb part of the bounce.
            if (chain.state == 3) {
                // A dropped rope is kept inside the screen: the floor is half an item above the
                // bottom, and each wall is half an item in from its edge.
                final float minX = itemWidth(chain.item.kind) * 0.5f;
                final float bounds = UiDraw.screenHeight - itemHeight(chain.item.kind) * 0.5f;
                for (int i = 0; i <= 8; i++) {
                    if (y[i] > bounds) {
                        final float vy = y[i] - previousY[i];
                        y[i] = bounds;
                        // Setting previous past the bound reverses the motion at 32%: a point
                        // moving down 10 pixels moves back up 3.2, times damp, on the next step.
                        previousY[i] = bounds + vy * 0.32f;
                        previousX[i] = MathUtil.clampLerp(x[i], previousX[i], 0.3f, previousX[i]);
                    }
                    if (x[i] < minX) {
                        final float vx = x[i] - previousX[i];
                        x[i] = minX;
                        previousX[i] = minX + vx * 0.32f;
                    } else if (x[i] > UiDraw.screenWidth - minX) {
                        final float vx = x[i] - previousX[i];
                        x[i] = UiDraw.screenWidth - minX;
                        previousX[i] = UiDraw.screenWidth - minX + vx * 0.32f;
                    }
                }
            }

            // Once a free rope has almost stopped, make prev == cur so it comes to rest exactly.
            if (chain.state == 0 && stretch == 0.0f) {
                final float radius = UiDraw.scaleFloat(0.06f);
                boolean restinglike = true;
                for (int i = 0; i <= 8; i++) {
                    if (Math.abs(x[i] - previousX[i]) > radius || Math.abs(y[i] - previousY[i]) > radius) {
                        restinglike = false;
                        break;
                    }
                }
                if (restinglike) {
                    for (int i = 0; i <= 8; i++) {
                        previousY[i] = y[i];
                        previousX[i] = x[i];
                    }
                }
            }
        }
        // Item-item collisions: overlapping tip items push each other apart; an item held at its
        // tip is not moved.
        final int count = chains.size();
        if (count >= 2) {
            // Two passes over every pair, so pushes between three or more touching items settle
            // better.
            for (int pass = 0; pass < 2; pass++) for (int a = 0; a < count; a++) {
                final Chain ca = chains.get(a);
                if (!ca.settled && ca.state != 3 && ca.state != 2) continue;
                final float reachA = Math.min(itemWidth(ca.item.kind), itemHeight(ca.item.kind)) * 0.5f;
                for (int b = a + 1; b < count; b++) {
                    final Chain cb = chains.get(b);
                    if (!cb.settled && cb.state != 3 && cb.state != 2) continue;
                    // A rope held by its tip cannot be pushed, and a pair in which neither can
                    // move is skipped.
                    final boolean aMovable = !((ca.state == 1 || ca.state == 2) && ca.tailIndex == 8);
                    final boolean bMovable = !((cb.state == 1 || cb.state == 2) && cb.tailIndex == 8);
                    if (!aMovable && !bMovable) continue;
                    final float minDistance = reachA + Math.min(itemWidth(cb.item.kind),
                            itemHeight(cb.item.kind)) * 0.5f;
                    final float[] ax = ca.pointsX, ay = ca.pointsY, bx = cb.pointsX, by = cb.pointsY;
                    float dx = bx[8] - ax[8], dy = by[8] - ay[8];
                    final float distanceSquared = dx * dx + dy * dy;
                    // Comparing squared values skips the square root for pairs that are apart.
                    if (distanceSquared >= minDistance * minDistance) continue;
                    float distance = dx * dx + dy * dy;
                    // Tips on the same spot are pushed apart along +x.
                    if (distance < 0.0001f) {
                        dx = 1f;
                        dy = 0f;
                        distance = 1f;
                    } else distance = (float)Math.sqrt(distance);
                    // Example: a minimum distance of 36 and a distance of 30 move each tip 3 away
                    // from the other, or one tip 6 if the other is held.
                    final float overshoot = (minDistance - distance) / distance * 0.5f;
                    final float cx = dx * overshoot, cy = dy * overshoot;
                    // Only the current positions move, so the push also becomes velocity on the
                    // next Verlet step.
                    if (aMovable && bMovable) {
                        ax[8] -= cx;
                        ay[8] -= cy;
                        bx[8] += cx;
                        by[8] += cy;
                    } else if (aMovable) {
                        ax[8] -= 2f * cx;
                        ay[8] -= 2f * cy;
                    } else {
                        bx[8] += 2f * cx;
                        by[8] += 2f * cy;
                    }
                }
            }
        }
    }

}
