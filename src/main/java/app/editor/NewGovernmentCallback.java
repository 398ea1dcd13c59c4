/*
 * Turns a name typed into a NumberInputDialog into a new democracy GovernmentForm. It derives a
 * unique id, takes the tax, military spending and conscription bounds from a default RegimeCatalog
 * and picks a palette color. It then appends the entry to the GameSession, selects it and rebuilds
 * the list.
 */
package app.editor;

import java.util.ArrayList;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.RegimeCatalog;

public final class NewGovernmentCallback implements NumberInputDialog.Listener2 {
    public final GameSession screen;

    public NewGovernmentCallback(GameSession screen) {
        this.screen = screen;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onEntered(String rawName) {
        String str;
        // Null input and whitespace-only input both end here without creating anything.
        if (rawName == null) {
            str = "";
        } else {
            str = rawName.trim();
        }
        String trimmed = str;
        if (trimmed.isEmpty()) {
            return;
        }
        GameSession m = this.screen;
        RegimeCatalog limits = RegimeCatalog.createDefaults();
        // The bounds come from a freshly created default catalog, looked up by the DEMOCRACY
        // regime name.
        RegimeCatalog.FormLimits fl = limits.regimes.get(GovernmentForm.Regime.DEMOCRACY.name());
        Object unusedDefault = GovernmentForm.PARLIAMENTARY_REPUBLIC;
        String idBase = GameSession.toIdentifier(trimmed);
        // Input that toIdentifier reduces to nothing falls back to the base id IDEOLOGY.
        if (idBase.isEmpty()) {
            idBase = "IDEOLOGY";
        }
        String id = idBase;
        int suffix = 2;
        // Append "_2", "_3", ... until the id is free
        while (m.isIdTaken(id, null)) {
            StringBuilder sb = new StringBuilder(String.valueOf(idBase));
            int current = suffix;
            suffix++;
            id = sb.append("_").append(Integer.valueOf(current)).toString();
        }
        GovernmentForm form = new GovernmentForm(id, trimmed, GovernmentForm.Regime.DEMOCRACY, fl.minTaxes, fl.maxTaxes, fl.minMilitarySpending, fl.maxMilitarySpending, fl.minConscription, fl.maxConscription);
        form.displayNameRU = trimmed;
        String[] colors = GameSession.COLORS;
        int count = colors.length;
        int offset = 0;
        ArrayList<GameSession.FormEntry> entries;
        String color;
        // Pick the first palette color not used by any entry; fall back to cycling by entry count
        nextColor:
        while (true) {
            entries = m.entries;
            if (offset >= count) {
                color = colors[entries.size() % colors.length];
                break;
            }
            color = colors[offset];
            for (GameSession.FormEntry entry : entries) {
                String colorHex = entry.form.colorHex;
                if (colorHex != null && colorHex.equalsIgnoreCase(color)) {
                    offset++;
                    continue nextColor;
                }
            }
            break;
        }
        form.colorHex = color;
        GameSession.FormEntry ge = new GameSession.FormEntry(form, false);
        ge.details = m.loadDetails(form.name());
        // The entry is added before updateEntries, and the selection and scroll reset are set
        // before rebuildList and focusEntry, so both of those see the new entry selected with the
        // scroll at zero.
        entries.add(ge);
        m.updateEntries();
        m.selectedForm = ge;
        m.listScroll = 0.0F;
        m.rebuildList();
        m.focusEntry(ge);
    }
}
