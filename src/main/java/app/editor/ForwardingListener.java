/*
 * Forwards the option picked in a text prompt to EventsManager.resolveOption, paired with the
 * queued event captured at construction, so the choice resolves that specific event.
 */
package app.editor;

import app.ui.TextPromptUtil;
import events.EventOption;
import events.EventsManager;

public final class ForwardingListener implements TextPromptUtil.OptionListener {

    public final EventsManager    target;
    public final EventsManager.QueuedEvent handler;

    public ForwardingListener(EventsManager target,
                                EventsManager.QueuedEvent handler) {
        this.target  = target;
        this.handler = handler;
    }

    @Override
    public void onSelect(EventOption selected) {
        this.target.resolveOption(handler, selected);
    }
}
