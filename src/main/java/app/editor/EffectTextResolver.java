/*
 * The event editor's text resolver: names countries by their scenario names (EventEditor.Labels)
 * and turns event references into readable labels (EventSummary.TextResolver).
 */
package app.editor;

import events.EventSummary;

public interface EffectTextResolver extends EventSummary.TextResolver, EventEditor.Labels {
}
