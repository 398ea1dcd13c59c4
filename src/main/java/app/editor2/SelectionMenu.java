/*
 * A modal list menu. show stores the title, items and listener, installs the menu as the input
 * processor and remembers the one it replaced. render draws a dimming overlay, the panel, one
 * button per item and a cancel button, and records each button's bounds. touchDown marks the
 * button under the touch, using bounds from the last render, so render must run before touches are
 * handled. touchUp closes the menu only when the release lands on the pressed button. It then
 * restores the remembered processor and calls the listener.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.util.Numbers;
import app.util.MathUtil;

import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class SelectionMenu extends InputAdapter {
    public String[] items;
    public Callback listener;
    public InputProcessor previousProcessor;

    /**
     * These bounds are recomputed on every render, and the touch handlers test against them.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int itemHeight, itemWidth;
    /**
     * Holds the top y of each item button from the last render, indexed like items. It is null
     * until render has run.
     */
    public int[] itemY;
    public int cancelX, cancelY, cancelWidth, cancelHeight;

    /**
     * The index of the item pressed in touchDown, or -1 when none is pressed; cancelPressed plays
     * the same role for the cancel button.
     */
    public int pressedIndex = -1;
    public boolean cancelPressed = false;

    /**
     * Drives the fade: the overlay alpha reaches 1 once visibility is 0.2 or more.
     */
    public float visibility = 0f;
    public final com.badlogic.gdx.graphics.Color tempColor = new com.badlogic.gdx.graphics.Color();
    /**
     * While false, render draws nothing and the touch handlers return false.
     */
    public boolean active = false;

    public String title = "";

    /**
     * When touchUp closes the menu, it calls exactly one of these methods.
     */
    public interface Callback {
        void onItemSelected(int index);
        void onCancel();
    }

    public final void render(SpriteBatch batch) {
        if (!active) return;

        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();

        // For example, visibility 0.1 gives alpha 0.5; any value of 0.2 or more clamps to 1.
        float overlayAlpha = Math.min(1f, visibility / 0.2f);
        batch.setColor(0f, 0f, 0f, 0.6f * overlayAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, screenW, screenH);

        int maxWidth = MathUtil.clampSize(40, screenW, UiDraw.dp(500));
        int maxHeight = MathUtil.stackHeight(
            UiDraw.dp(45), UiDraw.dp(10), items.length, UiDraw.dp(80)) + UiDraw.dp(60);

        // Panel grows from 85% to full size while fading in
        float scale = 0.85f + 0.15f * overlayAlpha;
        // At alpha 0.5 the scale is 0.925, so a maximum width of 400 becomes 370, and the panel is
        // centred on screen.
        int targetWidth = (int) (maxWidth * scale);
        int targetHeight = (int) (maxHeight * scale);
        panelX = (screenW - targetWidth) / 2;
        panelY = (screenH - targetHeight) / 2;
        panelWidth = targetWidth;
        panelHeight = targetHeight;

        batch.setColor(1f, 1f, 1f, overlayAlpha);
        UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);

        tempColor.set(UiDraw.accent.r, UiDraw.accent.g, UiDraw.accent.b, overlayAlpha);
        UiDraw.drawText(panelX + panelWidth / 2, panelY + UiDraw.dp(25), tempColor, batch, title);

        // Item buttons are inset dp(20) on each side. The first starts dp(60) below the panel top,
        // under the title.
        itemWidth = panelWidth - UiDraw.dp(40);
        itemHeight = UiDraw.dp(45);
        // The array is rebuilt every frame, so its length always matches the current items.
        itemY = new int[items.length];
        int currentY = panelY + UiDraw.dp(60);

        for (int i = 0; i < items.length; i++) {
            final int btnY = currentY;
            final boolean pressed = (pressedIndex == i);
            // State 2 marks the pressed button and is passed to both drawButton and the label
            // positioning.
            final int state = pressed ? 2 : 0;

            tempColor.set(0.2f, 0.4f, 0.6f, overlayAlpha);
            UiDraw.drawButton(panelX + UiDraw.dp(20), btnY, itemWidth, itemHeight, state, tempColor, batch);
            itemY[i] = btnY;

            tempColor.set(1f, 1f, 1f, overlayAlpha);
            UiDraw.font.getData().setScale(1f, 1f);
            UiDraw.drawLabel(
                Numbers.center(itemWidth, 2, panelX + UiDraw.dp(20), state),
                Numbers.center(itemHeight, 2, btnY, state),
                tempColor, batch, items[i]);

            // Each row advances by itemHeight plus dp(10). If dp(n) were n, rows would start at
            // panelY+60, +115 and +170.
            currentY += itemHeight + UiDraw.dp(10);
        }

        cancelWidth = UiDraw.dp(160);
        cancelHeight = UiDraw.dp(40);
        cancelX = Align.center(panelWidth, cancelWidth, 2, panelX);
        // currentY already includes one dp(10) gap, so the cancel button sits dp(20) below the
        // last item's bottom edge.
        cancelY = currentY + UiDraw.dp(10);

        final boolean cancelPressed = this.cancelPressed;
        final int cancelState = cancelPressed ? 2 : 0;
        tempColor.set(0.4f, 0.2f, 0.2f, overlayAlpha);
        UiDraw.drawButton(cancelX, cancelY, cancelWidth, cancelHeight, cancelState, tempColor, batch);

        // Falls back to "Cancel" when translate returns null.
        String cancelText = LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel";
        tempColor.set(1f, 1f, 1f, overlayAlpha);
        UiDraw.drawLabel(
            Numbers.center(cancelWidth, 2, cancelX, cancelState),
            Numbers.center(cancelHeight, 2, cancelY, cancelState),
            tempColor, batch, cancelText);

        batch.setColor(Color.WHITE);
    }

    public final void show(String title, String[] items, Callback listener) {
        this.title = title;
        this.items = items;
        this.listener = listener;
        this.active = true;
        // Resetting these means a reopened menu starts at zero visibility with nothing pressed.
        this.visibility = 0f;
        this.pressedIndex = -1;
        this.cancelPressed = false;

        // Remember the current input processor so it can be restored on close
        w_2 adapter = AppSupport.inputHandler;
        InputProcessor currentProcessor = adapter.getInputProcessor();
        // The menu is never stored as its own predecessor, so calling show again while the menu is
        // open keeps the original processor to restore.
        if (currentProcessor != this) {
            this.previousProcessor = currentProcessor;
        }
        // From here the menu receives touches until touchUp closes it.
        adapter.setInputProcessor(this);
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // If an inactive menu is still installed, it hands input back to the remembered processor
        // and reports the touch as unhandled.
        if (!active) {
            w_2 adapter = AppSupport.inputHandler;
            if (adapter.getInputProcessor() == this) {
                if (this.previousProcessor != null && this.previousProcessor != this) {
                    adapter.setInputProcessor(this.previousProcessor);
                    this.previousProcessor = null;
                }
            }
            return false;
        }
        // Cancel is tested before the items. Bounds include both edges.
        if (screenX >= cancelX && screenX <= cancelX + cancelWidth &&
            screenY >= cancelY && screenY <= cancelY + cancelHeight) {
            cancelPressed = true;
            return true;
        }

        // Hit testing uses itemY from the last render, so the positions match what was drawn.
        for (int i = 0; i < items.length; i++) {
            if (screenX >= panelX + UiDraw.dp(20) && screenX <= panelX + UiDraw.dp(20) + itemWidth &&
                screenY >= itemY[i] && screenY <= itemY[i] + itemHeight) {
                pressedIndex = i;
                return true;
            }
        }
        // Returns true even when no button is hit, so every touch on an active menu counts as
        // handled.
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;

        // Cancel fires only when both the press and the release land on it.
        if (cancelPressed && screenX >= cancelX && screenX <= cancelX + cancelWidth &&
            screenY >= cancelY && screenY <= cancelY + cancelHeight) {
            // active is cleared before the listener runs, so a listener that calls show reopens
            // the menu cleanly.
            active = false;
            w_2 adapter = AppSupport.inputHandler;
            if (adapter.getInputProcessor() == this) {
                // The remembered processor is restored only if the menu still holds input. It
                // never reinstalls itself, and it installs null when nothing was remembered.
                InputProcessor restoredProcessor = this.previousProcessor != this ? this.previousProcessor : null;
                adapter.setInputProcessor(restoredProcessor);
            }
            this.previousProcessor = null;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) listener.onCancel();
            cancelPressed = false;
            pressedIndex = -1;
            return true;
        }

        // Selection requires the release to fall inside the same item that was pressed. index
        // keeps that value before the press state is cleared.
        if (pressedIndex != -1 &&
            screenX >= panelX + UiDraw.dp(20) && screenX <= panelX + UiDraw.dp(20) + itemWidth &&
            screenY >= itemY[pressedIndex] && screenY <= itemY[pressedIndex] + itemHeight) {
            int index = pressedIndex;
            active = false;
            w_2 adapter = AppSupport.inputHandler;
            if (adapter.getInputProcessor() == this) {
                InputProcessor restoredProcessor = this.previousProcessor != this ? this.previousProcessor : null;
                adapter.setInputProcessor(restoredProcessor);
            }
            this.previousProcessor = null;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) {
                String item = items[index];
                listener.onItemSelected(index);
            }
        }
        // Any other release only clears the press state, so dragging off a button cancels the
        // press without closing the menu.
        cancelPressed = false;
        pressedIndex = -1;
        return true;
    }

    /** The editor hub's view: shown, and seconds since it opened (its fade). */
    public boolean visible;
    public float time;

    public final void draw(SpriteBatch batch) {
        if (!active) {
            time = 0f;
            visible = false;
            return;
        }
        visible = true;
        visibility = time;
        render(batch);
    }
}
