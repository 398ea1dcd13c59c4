/*
 * Returns the stored text while the gate's act() condition is false, and null while it holds. Its
 * output therefore tracks the same condition that gate reports. Kind 0 and every other kind give
 * identical results.
 */
package ui.settings;

/**
 * Provides its text only while the gating condition does not hold.
 */
public final class ConditionalText implements SettingsPage.TextSupplier {

    /** Discriminator for {@link #getText()}. */
    public final int kind;
    public final SettingProvider gate;
    public final String text;

    public ConditionalText(SettingProvider gate, String text, int kind) {
        this.kind = kind;
        this.gate = gate;
        this.text = text;
    }

    @Override
    public String getText() {
        switch (kind) {
            case 0:
                return gate.act() ? null : this.text;

            default:
                return gate.act() ? null : this.text;
        }
    }
}
