/*
 * Holds min/max ranges for taxes, military spending and conscription, once per regime name and
 * once per government form name, plus the order in which forms are listed. createDefaults fills
 * regimes with four fixed entries. It then copies each default government form's ranges, display
 * name and regime name into forms and appends the form's key to activeFormKeys, keeping the map
 * and the list in step.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegimeCatalog {
    // Key: REGIME name (DEMOCRACY, AUTHORITARIANISM...), Value: Global limits for the entire regime
    public Map<String, FormLimits> regimes = new HashMap<>();
	
    // Key: Specific form name, Value: Specific limits
    public Map<String, FormLimits> forms = new HashMap<>();

    // Registry of form keys in their listing order.
    public List<String> activeFormKeys = new ArrayList<>();

    public static RegimeCatalog createDefaults() {
        RegimeCatalog catalog = new RegimeCatalog();
        
        // 1. DEFAULT REGIME LIMITS
        // Democracy: Soft caps
        catalog.regimes.put("DEMOCRACY", new FormLimits(0, 60, 0, 60, 0, 30));
        // Authoritarianism: Strong tax/militarization clamp
        catalog.regimes.put("AUTHORITARIANISM", new FormLimits(10, 85, 10, 75, 5, 45));
        // Totalitarianism: Maximum authorities
        catalog.regimes.put("TOTALITARIANISM", new FormLimits(20, 90, 30, 100, 20, 80));
        // Communism: High confiscation and high conscription
        catalog.regimes.put("COMMUNISM", new FormLimits(30, 90, 20, 90, 10, 70));

        // 2. DEFAULT FORM LIMITS (taken from the default government forms)
        for (ru.nortarex.david.cgs.game.GovernmentForm f : ru.nortarex.david.cgs.game.GovernmentForm.getDefaultForms()) {
            // Ranges are copied by value from the form's default fields, so later edits to the
            // catalog entry do not change the form.
            FormLimits l = new FormLimits(
                f.defaultMinTaxes, f.defaultMaxTaxes,
                f.defaultMinMilitarySpending, f.defaultMaxMilitarySpending,
                f.defaultMinConscription, f.defaultMaxConscription
            );
            // Initialize things like name and regime
            l.displayName = f.displayName;
            l.regime = f.regime.name();
            // A repeated form name would overwrite its map entry but still be appended to the list
            // a second time.
            catalog.forms.put(f.name(), l);
            
            // The order of forms follows getDefaultForms()
            catalog.activeFormKeys.add(f.name()); 
        }
        return catalog;
    }


    
    public static class FormLimits {
        public float minTaxes, maxTaxes;
        public float minMilitarySpending, maxMilitarySpending;
        public float minConscription, maxConscription;
        
        // Identity fields
        public String displayName;
        public String displayNameRU;
        public String regime;
        public String iconName;
        public String colorHex;
        
        /**
         * Leaves every range at 0 and every identity field null.
         */
        public FormLimits() {}
        /**
         * Arguments come in min/max pairs per category, so DEMOCRACY's (0, 60, 0, 60, 0, 30)
         * allows taxes of 0–60, military spending of 0–60 and conscription of 0–30.
         */
        public FormLimits(float minT, float maxT, float minM, float maxM, float minC, float maxC) {
            this.minTaxes = minT; this.maxTaxes = maxT;
            this.minMilitarySpending = minM; this.maxMilitarySpending = maxM;
            this.minConscription = minC; this.maxConscription = maxC;
        }
    }
}
