/*
 * Holds one saved data set in four public final fields set once by the constructor: a TradeRules,
 * a list of Group entries, a CardData and a title. The constructor stores the list reference it is
 * given.
 */
package app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.ui.CardData;
import app.game.TradeRules;

public final class SaveData {
    public static final int NONE;

    public final TradeRules config;
    public final List<Group> entries;
    public final CardData options;
    public final String title;

    static {
        NONE = 0;
        Collections.unmodifiableList(new ArrayList<>());
    }

    public SaveData(TradeRules config, List<Group> entries, CardData options, String title) {
        this.config = config;
        this.entries = entries;
        this.options = options;
        this.title = title;
    }

    /**
     * Mutable counterpart with the same four fields, all public and non-final, so they can be
     * filled one at a time.
     */
    public static final class Builder {
        public TradeRules config;
        public ArrayList entries;
        public CardData options;
        public String title;
    }
}
