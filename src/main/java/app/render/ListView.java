/*
 * A scrolling list of notes read from a changelog or details file (plain text or BBCode):
 * [h1]-[h3] and "@" lines are headings, [*], "*" and "-" lines are bullets, anything else is a
 * paragraph; other BBCode tags are dropped. It lays its items out wrapped to its width, draws the
 * visible part clipped to its bounds (y-down, as the UI draws) and scrolls by wheel, by drag and
 * by the fling a drag leaves, which slows down and stops at the ends.
 */
package app.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

import app.editor.UiDraw;

public class ListView {

    /** One note: kind 0 heading, 1 bullet, 2 paragraph. */
    public static final class Item {
        public final int kind;
        public final String text;

        public Item(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** The parsed notes. */
    public static final class Content {
        public final ArrayList<Item> items = new ArrayList<>();
    }

    public final Content content = new Content();
    /** The same notes under their other name. */
    public final Content model = content;
    public int itemCount;

    public int x, y, width, height;
    /** Pixels scrolled down from the top, and the fling speed in pixels per second. */
    public float offset, velocity;
    private float contentHeight;
    private final ArrayList<GlyphLayout> layouts = new ArrayList<>();
    private final ArrayList<Integer> tops = new ArrayList<>();
    private boolean dragging;
    private int lastY;
    private long lastDragNanos;

    public ListView(FileHandle file) {
        String text = "";
        try {
            if (file != null && file.exists()) text = file.readString("UTF-8");
        } catch (RuntimeException e) {
            text = "";
        }
        parse(text);
    }

    private void parse(String text) {
        String s = text.replace("\r", "")
                .replaceAll("(?i)\\[\\*\\]", "\n\u0001")
                .replaceAll("(?i)\\[h[1-3]\\]", "\n\u0002").replaceAll("(?i)\\[/h[1-3]\\]", "\n")
                .replaceAll("(?i)\\[/?(list|olist|b|i|u|s|code|quote|noparse|spoiler|p|table|tr|td|th|hr)\\]", "\n")
                .replaceAll("(?i)\\[url=[^\\]]*\\]|\\[/url\\]|\\[img\\][^\\[]*\\[/img\\]", "");
        for (String raw : s.split("\n")) {
            String line = raw.replaceAll("^[\\x00-\\x20&&[^\\x01\\x02]]+|[\\x00-\\x20&&[^\\x01\\x02]]+$", "");
            if (line.isEmpty() || line.startsWith("#")) continue;
            char c = line.charAt(0);
            if (c == '\u0002' || c == '@') add(0, line.substring(1));
            else if (c == '\u0001' || c == '*' || c == '-') add(1, line.substring(1));
            else add(2, line);
        }
        itemCount = content.items.size();
    }

    private void add(int kind, String text) {
        String t = text.trim();
        if (!t.isEmpty()) content.items.add(new Item(kind, t));
    }

    /** Places the list and lays its items out at the new width. */
    public void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        layouts.clear();
        tops.clear();
        int top = 0;
        int gap = UiDraw.dp(6);
        int bullet = UiDraw.dp(16);
        for (Item item : content.items) {
            BitmapFont font = item.kind == 0 ? UiDraw.titleFont : UiDraw.font;
            if (font == null) {
                UiDraw.prepare();
                font = item.kind == 0 ? UiDraw.titleFont : UiDraw.font;
            }
            int indent = item.kind == 1 ? bullet : 0;
            GlyphLayout l = new GlyphLayout(font, item.text, Color.WHITE, Math.max(1, width - indent), Align.left, true);
            if (item.kind == 0 && top > 0) top += gap * 2;
            tops.add(top);
            layouts.add(l);
            top += Math.round(l.height) + gap + (item.kind == 0 ? gap : 0);
        }
        contentHeight = top;
        clamp();
    }

    public void setBounds(int x, int y, int width, int height) {
        layout(x, y, width, height);
    }

    public float maxOffset() {
        return Math.max(0.0F, contentHeight - height);
    }

    private void clamp() {
        if (offset < 0.0F) {
            offset = 0.0F;
            velocity = 0.0F;
        } else if (offset > maxOffset()) {
            offset = maxOffset();
            velocity = 0.0F;
        }
    }

    /** Moves by the fling, which slows down by 90 % a second, unless a finger holds the list. */
    public void update(float delta) {
        if (dragging || velocity == 0.0F) return;
        offset += velocity * delta;
        velocity *= (float) Math.pow(0.1, delta);
        if (Math.abs(velocity) < 5.0F) velocity = 0.0F;
        clamp();
    }

    public void act(float delta) {
        update(delta);
    }

    /** Stops the fling and puts the list back inside its range. */
    public void settle() {
        velocity = 0.0F;
        clamp();
    }

    /** Scrolls by wheel steps. */
    public boolean onScroll(float amount) {
        offset += amount * UiDraw.dp(40);
        velocity = 0.0F;
        clamp();
        return true;
    }

    public boolean handleScroll(float amount) {
        return onScroll(amount);
    }

    /** A press inside the list starts a drag; true when it is inside. */
    public boolean pressAt(int px, int py) {
        if (px < x || px >= x + width || py < y || py >= y + height) return false;
        dragging = true;
        lastY = py;
        lastDragNanos = System.nanoTime();
        velocity = 0.0F;
        return true;
    }

    public boolean handleTouchDown(int px, int py) {
        return pressAt(px, py);
    }

    /** Follows the finger; the speed of the last move becomes the fling. */
    public boolean dragTo(int py) {
        if (!dragging) return false;
        long now = System.nanoTime();
        float dy = lastY - py;
        float dt = Math.max(1.0E-3F, (now - lastDragNanos) / 1.0E9F);
        offset += dy;
        velocity = dy / dt;
        lastY = py;
        lastDragNanos = now;
        clamp();
        return true;
    }

    public boolean handleDrag(int py) {
        return dragTo(py);
    }

    /** Ends a drag, leaving its fling. */
    public void release(int px, int py) {
        dragging = false;
    }

    public void handleTouchUp(int px, int py) {
        release(px, py);
    }

    /** Ends any drag and fling. */
    public void release() {
        dragging = false;
        velocity = 0.0F;
    }

    public void dispose() {
        release();
        layouts.clear();
        tops.clear();
    }

    /** Draws the visible items, faded by alpha, clipped to the list's bounds. */
    public void draw(SpriteBatch batch, float alpha) {
        if (width <= 0 || height <= 0) return;
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glScissor(x, Gdx.graphics.getHeight() - (y + height), width, height);
        try {
            int bullet = UiDraw.dp(16);
            for (int i = 0; i < layouts.size(); i++) {
                GlyphLayout l = layouts.get(i);
                float top = y + tops.get(i) - offset;
                if (top > y + height || top + l.height < y) continue;
                Item item = content.items.get(i);
                Color c = new Color(item.kind == 0 ? UiDraw.titleColor : UiDraw.textColor);
                c.a *= alpha;
                BitmapFont font = item.kind == 0 ? UiDraw.titleFont : UiDraw.font;
                if (item.kind == 1) {
                    UiDraw.drawArc(x + bullet / 3.0F, top + font.getCapHeight() / 2.0F, UiDraw.dp(3), 0.0F, 0.0F, 360.0F,
                            new Color(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, alpha), batch);
                }
                BitmapFontCache cache = font.getCache();
                cache.clear();
                cache.addText(l, x + (item.kind == 1 ? bullet : 0), top);
                cache.tint(c);
                cache.draw(batch);
            }
        } finally {
            batch.flush();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }
}
