/*
 * A number keypad over the map: typed digits go to valueText, or to amountText while a target is
 * pending; confirm hands the number to onConfirm and closes. Press and hold state belongs to the
 * keypad touch that is running.
 */
package ui;

import java.util.function.LongConsumer;

public final class NumberEntryPanel extends Popup {
    public String valueText = "";
    public String amountText = "";
    /** What the amount is for (set while an amount is asked); null asks the value. */
    public Object pendingTarget;
    public LongConsumer onConfirm;
    public float caretBlink;
    public boolean pressed, dragging, holding;
    public String pressedKey, heldKey;
    public long holdStart;

    public boolean isOpen() {
        return shown;
    }

    public void confirm() {
        String text = pendingTarget != null ? amountText : valueText;
        LongConsumer target = onConfirm;
        close();
        if (target != null && !text.isEmpty()) target.accept(Long.parseLong(text));
    }

    @Override
    public void close() {
        super.close();
        pendingTarget = null;
    }
}
