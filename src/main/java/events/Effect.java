/*
 * Represents one effect an option applies to a country and turns it into either a UI label or
 * changes to that country's state. apply resolves the subject through resolveTarget (SELF, PLAYER
 * or a tag via GameState) and then dispatches on the type string to CountryState fields and
 * methods, EffectType helpers, EventsManager for queued events, or a government change. Most
 * numeric effects are clamped to their field's range. After a successful change the main screen,
 * if present, refreshes that country; describe and targetLabel build matching text through
 * EffectType and LanguageManager.
 */
package events;

import app.core.Platform;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.MainScreen;

/** A consequence of picking an option. */
public class Effect {
    /** Effect type key, e.g. "add_gold". */
    public String type;
    /** Signed amount. Ignored by {@code set_government}, which takes its argument in {@link #textArg}. */
    public float value;
    /** For add_resource: which resource. For set_government: the target government key. */
    public String textArg;
    /** Who the effect applies to: {@code "SELF"}, {@code "PLAYER"}, or an explicit country TAG. */
    public String target;

    /**
     * Defaults describe adding 0 gold to the asking country.
     */
    public Effect() {
        type = "add_gold";
        value = 0f;
        textArg = "";
        target = "SELF";
    }

    public Effect(String type, float value) {
        this.textArg = "";
        this.target = "SELF";
        this.type = type;
        this.value = value;
    }

    public Effect copy() {
        Effect e = new Effect();
        e.type = type;
        e.value = value;
        e.textArg = textArg;
        e.target = target;
        return e;
    }

    /** Human-readable one-liner for the UI, e.g. "Add 1200 Gold". */
    public String describe() {
        // An unknown type is shown as its raw key with no value or target suffix.
        EffectType.Definition info = EffectType.find(type);
        String label = info != null ? info.label() : String.valueOf(type);
        if (info != null) {
            StringBuilder sb = new StringBuilder(label);
            // Switched on the kind's ordinal.
            switch (info.category.ordinal()) {
                case 1:
                    // label only
                    break;
                // Resource kinds show the resource name, then the formatted value.
                case 2:
                    sb.append(" (").append(EffectType.describeResource(textArg)).append(") ")
                            .append(EffectType.formatValue(value));
                    break;
                // Target-argument kinds show the described argument; set_government omits the
                // value because apply ignores it for that type.
                case 3:
                    sb.append(" (").append(EffectType.governmentName(textArg)).append(")");
                    if (!"set_government".equals(type)) {
                        sb.append(" ").append(EffectType.formatValue(value));
                    }
                    break;
                case 4:
                    // This kind shows textArg upper-cased after a », or ? when textArg is null.
                    sb.append(" \u00bb ").append(textArg != null ? textArg.toUpperCase(Locale.ROOT) : "?");
                    break;
                case 5:
                    // "Trigger event <id>", plus the delay when it is deferred.
                    sb.append(" \u00bb ").append(textArg != null && !textArg.isEmpty() ? textArg : "?");
                    // Delays under one day are not shown, and the cast truncates, so value 2.7
                    // shows 2 days.
                    if (value >= 1f) {
                        sb.append(" (").append(LanguageManager.format(
                                "evt_eff_delay_days", String.valueOf((long) value))).append(")");
                    }
                    break;
                default:
                    // Remaining kinds show a formatted value for percent types and otherwise the
                    // value truncated to a whole number, e.g. 12.9 shows 12.
                    sb.append(" ").append(info.percent
                            ? EffectType.formatValue(value)
                            : String.valueOf((long) value));
            }
            String tg = target == null ? "SELF" : target.trim();
            // Only a non-SELF, non-blank target adds a bracketed label, e.g. target "ger" appends
            // [GER].
            if (!"SELF".equalsIgnoreCase(tg) && !tg.isEmpty()) {
                sb.append("  [").append(targetLabel()).append("]");
            }
            label = sb.toString();
        }
        return label;
    }

    /** Resolve this effect's subject: {@code "SELF"} is {@code self}, {@code "PLAYER"} the player,
     *  anything else a country TAG. */
    public CountryState resolveTarget(CountryState self) {
        // Resolves like Condition.resolveTarget: blank means SELF, matching ignores case, and a
        // tag with no country leaves apply with nothing to change.
        String tg = target == null || target.trim().isEmpty() ? "SELF" : target.trim();
        if ("SELF".equalsIgnoreCase(tg)) {
            return self;
        }
        GameState g = GameState.current();
        if ("PLAYER".equalsIgnoreCase(tg)) {
            return g.playerCountry;
        }
        return g.findCountry(tg);
    }

    /** The "who it happens to" label shown next to an effect. */
    public String targetLabel() {
        // Blank counts as SELF here, consistent with resolveTarget.
        String tg = target == null ? "SELF" : target.trim();
        if ("SELF".equalsIgnoreCase(tg) || tg.isEmpty()) {
            return LanguageManager.translate("evt_scope_self");
        }
        if ("PLAYER".equalsIgnoreCase(tg)) {
            return LanguageManager.translate("evt_scope_player");
        }
        return tg.toUpperCase(Locale.ROOT);
    }

    /**
     * Apply this effect to the resolved target country. An unrecognised type does nothing.
     */
    public void apply(CountryState state) {
        // An unresolvable target makes the effect a no-op and skips the screen refresh.
        CountryState country = resolveTarget(state);
        if (country == null) {
            return;
        }
        // Whole-number fields take value truncated toward zero, so 2.9 adds 2 and -2.9 subtracts
        // 2; science, infamy and the percent fields use the float value itself.
        long amount = (long) value;
        boolean failed = false;
        try {
            if ("add_gold".equals(type)) {
                country.addGold(amount);
                return;
            }
            if ("add_resource".equals(type)) {
                EffectType.addResource(country, textArg, amount);
                return;
            }
            if ("add_manpower".equals(type)) {
                country.addManpower(amount);
                return;
            }
            if ("add_infantry".equals(type)) {
                country.addInfantry(amount);
                return;
            }
            if ("add_artillery".equals(type)) {
                country.addArtillery(amount);
                return;
            }
            if ("add_tanks".equals(type)) {
                country.addTanks(amount);
                return;
            }
            if ("add_aircraft".equals(type)) {
                country.addAircraft(amount);
                return;
            }
            if ("add_ships".equals(type)) {
                country.addShips(amount);
                return;
            }
            if ("add_nukes".equals(type)) {
                // Nuke counts are floored at 0, so removing 5 from 3 leaves 0.
                country.nuclearWeapons = Math.max(0L, country.nuclearWeapons + amount);
                return;
            }
            if ("add_science".equals(type)) {
                country.sciencePoints = Math.max(0f, country.sciencePoints + value);
                return;
            }
            if ("add_diplomacy_points".equals(type)) {
                country.addDiplomacyPoints(amount);
                // Diplomacy points are clamped to 0 after addDiplomacyPoints, whatever that method
                // allows.
                if (country.diplomacyPoints < 0L) {
                    country.diplomacyPoints = 0L;
                }
                return;
            }
            if ("add_infamy".equals(type)) {
                country.infamy = Math.max(0f, country.infamy + value);
                return;
            }
            if ("add_war_exhaustion".equals(type)) {
                // value is in percent; the field is a 0..1 fraction
                float exhaustion = value / 100f + country.warExhaustion;
                // Example: value 25 on exhaustion 0.9 gives 1.15, clamped to 1; value -50 on 0.3
                // gives -0.2, clamped to 0.
                country.warExhaustion = exhaustion < 0f ? 0f : (exhaustion > 1f ? 1f : exhaustion);
                return;
            }
            if ("add_revolution_risk".equals(type)) {
                // Revolution risk uses the same percent-to-fraction conversion and 0..1 clamp.
                float risk = value / 100f + country.revolutionRisk;
                country.revolutionRisk = risk < 0f ? 0f : (risk > 1f ? 1f : risk);
                return;
            }
            if ("add_relation".equals(type)) {
                // Relation is clamped to -100..100 before the int cast, so 95 plus 12.5 becomes
                // 100.
                country.playerRelation = (int) Math.max(-100f, Math.min(100f, country.playerRelation + value));
                return;
            }
            if ("add_support".equals(type)) {
                // An unparsable government key leaves support unchanged; otherwise that form's
                // support is clamped to 0..100 and normalizeSupportForms runs afterwards.
                GovernmentForm form = EffectType.parseGovernment(textArg);
                if (form != null) {
                    country.setSupportForm(form, Math.max(0f, Math.min(100f, country.getSupportForm(form) + value)));
                    country.normalizeSupportForms();
                }
                return;
            }
            if ("set_tax".equals(type)) {
                // Policy targets are replaced, not added to; EffectType.toPolicyLevel maps the
                // float to a level.
                country.targetTaxation = EffectType.toPolicyLevel(value);
                return;
            }
            if ("set_conscription".equals(type)) {
                country.targetConscription = EffectType.toPolicyLevel(value);
                return;
            }
            if ("set_military_spending".equals(type)) {
                country.targetMilitarySpending = EffectType.toPolicyLevel(value);
                return;
            }
            if ("set_social_security".equals(type)) {
                country.targetSocialSecurity = EffectType.toPolicyLevel(value);
                return;
            }
            if ("set_science_funding".equals(type)) {
                country.targetScienceFunding = EffectType.toPolicyLevel(value);
                return;
            }
            if ("add_liberty_desire".equals(type)) {
                country.libertyDesire = Math.max(0f, Math.min(100f, country.libertyDesire + value));
                return;
            }
            if ("declare_war".equals(type)) {
                EffectType.declareWar(textArg, country);
                return;
            }
            if ("trigger_event".equals(type)) {
                EventsManager events = EventsManager.getInstance();
                // Negative delays are raised to 0 and fractional days truncated; textArg names the
                // event to queue.
                events.queueEvent((int) Math.max(0f, value), textArg, country);
                return;
            }
            // Any type not matched above other than set_government ends here with no change, yet
            // still reaches the screen refresh.
            if (!"set_government".equals(type)) {
                return;
            }
            GovernmentForm form = EffectType.parseGovernment(textArg);
            if (form == null) {
                return;
            }
            // Current form and target course both switch before InstitutionRules reacts, and only
            // then is the new form's support set to 100 and the forms normalized.
            country.currentForm = form;
            country.targetCourse = form;
            InstitutionRules.onGovernmentChanged(country);
            country.setSupportForm(form, 100f);
            country.normalizeSupportForms();
        } catch (Exception e) {
            com.badlogic.gdx.backends.android.b_2 logger = Platform.app;
            logger.error("EventEffects", "Effect " + type + " failed", e);
            failed = true;
            return;
        } finally {
            // The refresh runs only after a successful change and its failures are swallowed, so a UI
            // error never undoes or interrupts an applied effect.
            if (!failed) {
                try {
                    MainScreen screen = GameState.current().mainScreen;
                    if (screen != null) {
                        screen.refreshCountry(country.getName());
                    }
                } catch (Exception e) {
                    // the screen refresh is best-effort
                }
            }
        }
    }
}
