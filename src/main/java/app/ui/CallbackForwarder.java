/*
 * Adapts a TextCallback to Listener2: a submitted value goes to onText unchanged, and cancel does
 * nothing.
 */
package app.ui;

import app.editor2.GovernmentDesignScreen.TextCallback;
import app.editor2.NumberInputDialog.Listener2;

public final class CallbackForwarder implements Listener2 {
    public final TextCallback delegate;

    public CallbackForwarder(TextCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSubmit(String value) {
        delegate.onText(value);
    }

    @Override
    public final void onCancel() {
    }
}
