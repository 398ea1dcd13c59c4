/*
 * What a save writes to data.json comes back equal through the JSON setup that SaveGameTask and
 * GameFlags.loadGame use (GovernmentForm's serializer, then CountryState.normalizeJsonLoadedKeys):
 * maps keyed by colour key or city id get their integer keys back, pixel keys keep every bit, the
 * enemy set keeps its count and a government form comes back as the same form.
 */
package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.Collections;

import org.junit.Test;

public class SaveJsonTest {

    @Test
    public void countryComesBackFromDataJson() {
        long pixel = (1234L << 32) | 567L;
        CountryState ger = new CountryState("ger");
        ger.grantCasusBelliAgainst(0x3366CC, 400);
        ger.placeBuildingInCity(7, "steelmill", 2);
        ger.loansGiven.add(new CountryState.Loan("pol", "ger", 5000L, 50L, 100, Collections.singleton(pixel)));
        ger.activeEnemies.add("pol");
        ger.happinessHistory.add(61);
        ger.currentForm = GovernmentForm.PRESIDENTIAL_REPUBLIC;
        GameSave save = new GameSave();
        save.countries.add(ger);

        // as SaveGameTask writes data.json
        Json writer = new Json();
        GovernmentForm.registerSerializer(writer);
        writer.setOutputType(JsonWriter.OutputType.json);
        String text = writer.toJson(save);
        // as GameFlags.loadGame reads it
        Json reader = new Json();
        GovernmentForm.registerSerializer(reader);
        reader.setIgnoreUnknownFields(true);
        GameSave loaded = reader.fromJson(GameSave.class, text);
        for (CountryState c : loaded.countries) c.normalizeJsonLoadedKeys();

        CountryState back = loaded.countries.get(0);
        assertTrue(back.hasCasusBelliAgainst(0x3366CC, 400));
        assertEquals(2, back.placedCountInCity(7, "steelmill"));
        assertEquals(Collections.singleton(pixel), back.loansGiven.get(0).collateralPixels);
        assertTrue(back.activeEnemies.contains("pol"));
        assertEquals(1, back.activeEnemies.count);
        assertEquals(61, back.happinessHistory.get(0));
        assertSame(GovernmentForm.PRESIDENTIAL_REPUBLIC, back.currentForm);
    }
}
