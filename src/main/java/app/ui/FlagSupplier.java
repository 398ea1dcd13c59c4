/*
 * Reports one boolean setting of its CountrySelectScreen, chosen by kind: 0 is dirty, 1 is
 * autoPlay, 2 is hasSelection, and 3 or any other value is autoPlay2.
 */
package app.ui;

public final class FlagSupplier implements CountrySelectScreen.ValueCheck {
    public final int kind;
    public final CountrySelectScreen owner;

    public FlagSupplier(CountrySelectScreen owner, int type) {
        this.kind = type;
        this.owner = owner;
    }

    @Override
    public boolean get() {
        switch (this.kind) {
            case 0:
                return owner.dirty;
            case 1:
                return owner.autoPlay;
            case 2:
                return owner.hasSelection;
            case 3:
            default:
                return owner.autoPlay2;
        }
    }
}
