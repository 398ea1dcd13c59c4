/*
 * The text of a colour setting's button: the stored text (the "off" label) while the gate's
 * condition is false, nothing while it holds, as ConditionalText gives it.
 */
package ui.settings;

public final class ColorChoiceSource implements SettingsPage.TextSupplier {

    public final SettingsPage state;
    public final SettingProvider gate;
    public final String text;
    public final int kind;

    public ColorChoiceSource(SettingsPage page, SettingProvider gate, String text, int kind) {
        this.state = page;
        this.gate = gate;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public String getText() {
        return gate.act() ? null : text;
    }
}
