/*
 * Sets the tribute percentages of every puppet of one suzerain from its liberty desire, skipping
 * puppets listed in warCountries and the protectedPuppet. Liberty below 30 gives gold 15 and
 * resource 10; from 30 up to 60 gives 5 and 0; 60 or more gives -10 and 0. For example, liberty 45
 * yields gold 5 and resource 0.
 */
package ru.nortarex.david.cgs.game;

import java.util.HashMap;
import java.util.HashSet;

public final class TributeAdjuster {

    public static void updatePuppetTributes(CountryState suzerain, HashMap<String, CountryState> allCountries,
                                            HashSet<String> warCountries, CountryState protectedPuppet) {
        String suzerainName = suzerain.getName();
        if (suzerainName == null) {
            return;
        }

        for (CountryState puppet : allCountries.values()) {
            if (puppet == null || !puppet.isPuppet() || !suzerainName.equals(puppet.getPuppetMasterName())) {
                continue;
            }
            String puppetName = puppet.getName();
            if (warCountries.contains(puppetName)) {
                continue;
            }
            if (protectedPuppet != null && protectedPuppet.getName() != null && protectedPuppet.getName().equals(puppetName)) {
                continue;
            }

            float liberty = puppet.getLibertyDesire();

            int targetGold;
            if (liberty < 30.0f) {
                targetGold = 15;
            } else if (liberty < 60.0f) {
                targetGold = 5;
            } else {
                targetGold = -10;
            }
            int targetResource = (liberty < 30.0f) ? 10 : 0;
            // Setters are called only when the value differs, so unchanged puppets are left
            // untouched.
            if (puppet.getGoldTributePercent() != targetGold) {
                puppet.setGoldTributePercent(targetGold);
            }
            if (puppet.getResourceTributePercent() != targetResource) {
                puppet.setResourceTributePercent(targetResource);
            }
        }
    }
}
