/*
 * The scripted-event rules a match runs on: an "event_fired" condition reads the fired-event table
 * that firing an event fills, and a set_government effect drops the course focus the new form forbids.
 * The editor's translation export is JSON that imports back into another copy of the events.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;

public class EventRulesTest {

    private static Condition fired(String op, String wanted) {
        Condition c = new Condition("event_fired", op, 0f);
        c.textValue = wanted;
        return c;
    }

    @Test
    public void eventFiredConditionMatchesTheEventAndTheOptionChosen() {
        EventsManager.instance = new EventsManager();
        CountryState country = new CountryState("Testland");
        // An AI country resolves the only option (index 0) at once.
        EventsManager.getInstance().fireEvent(Event.createNew("ev1"), country, 3);

        assertTrue(fired(Condition.OP_EQ, "ev1").test(country));
        assertTrue(fired(Condition.OP_EQ, "ev1:0").test(country));
        assertFalse(fired(Condition.OP_EQ, "ev1:1").test(country));
        assertFalse(fired(Condition.OP_EQ, "ev2").test(country));
        assertTrue(fired(Condition.OP_NEQ, "ev2").test(country));
        assertFalse(fired(Condition.OP_EQ, "ev1").test(new CountryState("Otherland")));
    }

    @Test
    public void setGovernmentDropsTheFocusTheNewFormForbids() {
        CountryState country = new CountryState("Testland");
        country.currentForm = GovernmentForm.PRESIDENTIAL_REPUBLIC;
        InstitutionRules.setFocusSlot(country, 0, 1); // army: needs max military spending >= 60
        InstitutionRules.setFocusSlot(country, 1, 4); // diplomacy: always allowed
        Effect effect = new Effect("set_government", 0f);
        effect.textArg = "PARLIAMENTARY_REPUBLIC"; // max military spending 40

        effect.apply(country);

        assertSame(GovernmentForm.PARLIAMENTARY_REPUBLIC, country.currentForm);
        assertEquals(-1, InstitutionRules.getFocusSlot(0, country));
        assertEquals(4, InstitutionRules.getFocusSlot(1, country));
    }

    @Test
    public void exportedTranslationsImportIntoAnotherStore() {
        EventStore source = new EventStore();
        Event event = Event.createNew("flood");
        event.title.set("EN", "Great Flood");
        event.title.set("FR", "Grande crue");
        source.events.add(event);
        EventStore target = new EventStore();
        Event bare = Event.createNew("flood");
        bare.title.set("EN", "Great Flood");
        target.events.add(bare);

        String json = EventTranslations.exportJson(source);
        EventTranslations.ImportResult result = EventTranslations.importTranslations(target, json);

        assertTrue(json, json.contains("\"languages\": [\"RU\",\"EN\","));
        assertTrue(result.done);
        assertEquals("Grande crue", bare.title.getRaw("FR"));
    }
}
