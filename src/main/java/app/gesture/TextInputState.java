/*
 * Plain holder for one text-entry session: keyboard type, visibility and focus, length limit,
 * text, dirty and multiline flags, history and a boolean-result listener. It has no logic of its
 * own.
 */
package app.gesture;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import app.ui.ListEntry;

public final class TextInputState {

    public ListEntry.Type keyboardType;
    public boolean visible;
    public TextField.OnscreenKeyboard onscreenKeyboard;
    public boolean focused;
    public int maxLength;
    public TextField textField;
    public String text;
    public boolean dirty;
    public boolean multiline;
    public String[] history;
    public ResultListener listener;

    /**
     * Callback invoked with a boolean result.
     */
    public interface ResultListener {
        boolean onResult(boolean submitted);
    }
}
