/*
 * Carries out a country's attempt to change a target country's form of government using the
 * influence it holds there. execute looks up the source, target and form and runs one shared
 * eligibility check. It then either spends influence to raise the chosen form's support, or
 * assesses a revolution, requires 15 or 25 influence and passes control to resolve. resolve picks
 * one of four outcomes from a deterministic roll, applies it to both countries and appends an
 * EventRecord to the source's capped history. Refusals go through deny, and sounds and panels are
 * used only when the source is the state's player country.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;

import app.core.Align;

import app.game.SoundManager;

import app.ui.CoupPanel;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EventRecord;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.RegimeHelper;
import ru.nortarex.david.cgs.game.SupportCalc;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Попытка смены режима у страны-цели на личном влиянии исполнителя.
 *
 * Две формы, различаются по {@link #mode}:
 *
 *  • {@link #MODE_INVEST} — тратит {@link #points} влияния, чтобы поднять поддержку формы
 *    {@link #formId} ({@link SupportCalc#boostSupport}).
 *
 *  • {@link #MODE_STRIKE} — «Устроить переворот»: стоит 15 влияния, если переворот подготовлен,
 *    иначе 25; исход определяется броском в {@link #resolve}.
 *
 * Допустимость обеих форм проверяется одними и теми же {@link SupportCalc#getCoupBlockReason} и
 * {@link SupportCalc#isEligibleForm}; при отказе причина уходит в {@link #deny}.
 */
public class RegimeChangeAction extends InputAction {

    /** Режимы попытки. */
    public static final int MODE_INVEST = 0;
    public static final int MODE_STRIKE = 1;

    /**
     * Key into state.countries; a null name makes the target null without any lookup.
     */
    public String targetCountryName;
    /** {@link ru.nortarex.david.cgs.game.GovernmentForm#name()} — форма, ради которой действуют. */
    public String formId;
    /** {@link #MODE_INVEST} или {@link #MODE_STRIKE}. */
    public int mode;
    /** {@link #MODE_INVEST}: сколько влияния вложить. */
    public int points;

    /**
     * Leaves every field at its default, so mode is MODE_INVEST and points is 0 until they are
     * set.
     */
    public RegimeChangeAction() {}

    public RegimeChangeAction(int playerId, String targetCountryName, String formId, int mode, int points) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.formId = formId;
        this.mode = mode;
        this.points = points;
    }

    /** Вложить {@code points} влияния в фракцию {@code formId} в {@code targetCountry}. */
    public static RegimeChangeAction invest(int playerId, String targetCountry, String formId, int points) {
        return new RegimeChangeAction(playerId, targetCountry, formId, MODE_INVEST, points);
    }

    /** Устроить переворот в {@code targetCountry} в пользу фракции {@code formId}. */
    public static RegimeChangeAction strike(int playerId, String targetCountry, String formId) {
        // Strike mode never reads points, so 0 is passed.
        return new RegimeChangeAction(playerId, targetCountry, formId, MODE_STRIKE, 0);
    }

    /**
     * Used as the prefix of every message that resolve and deny pass on, e.g. RegimeChange(invest
     * 10 target=A party=B).
     */
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("RegimeChange(");
        sb.append(mode == MODE_INVEST ? "invest " + points : "strike");
        sb.append(" target=").append(targetCountryName);
        sb.append(" party=").append(formId);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void execute(GameState state) {
        if (state == null || state.countries == null) return;
        CountryState source = resolveSourceCountry(state);
        CountryState target = targetCountryName != null ? state.countries.get(targetCountryName) : null;
        GovernmentForm form = formOf(formId);
        // Sound and UI feedback depend on whether the acting country is the state's player
        // country, not on playerId.
        final boolean notify = source != null && source == state.playerCountry;

        // Одна проверка допустимости на обе формы; на блок — раскрываем причину (см. {@link #deny}).
        String blockedBy = SupportCalc.getCoupBlockReason(state, source, target);
        // coup_block_party is used only when no earlier reason was found, so the first block
        // reason wins.
        if (blockedBy == null && !SupportCalc.isEligibleForm(source, target, form, state.getTurn()))
            blockedBy = "coup_block_party";
        if (blockedBy != null) { deny(notify, blockedBy); return; }

        // source, target and form are used unchecked from here on; this code relies on the checks
        // above to make them usable.
        int influence = target.getInfluence(source.getName());

        // ── «Поддержать обмен режима»: поднять поддержку фракции вложенным влиянием. ──
        if (mode == MODE_INVEST) {
            // Investment is capped by the influence held: asking 30 with 20 held spends 20. A zero
            // or negative request gives a non-positive spend and is refused as coup_no_influence.
            int spend = Math.min(points, influence);
            float cur = SupportCalc.getSupportShare(target, form);
            // На потолке 95 вкладывать больше нечего.
            if (spend <= 0 || cur >= 95.0F) {
                // A positive spend can only fail on the 95 cap, hence coup_invest_max.
                deny(notify, spend > 0 ? "coup_invest_max" : "coup_no_influence"); return;
            }
            // The new share comes from boostSupport using the current share, the amount spent and
            // the target's present form; only the spent amount is deducted.
            SupportCalc.setSupport(target, form,
                    SupportCalc.boostSupport(cur, spend, target.currentForm));
            target.setInfluence(source.getName(), influence - spend);
            if (notify) sfx(app.game.SoundManager.SoundEffect.UPGRADE_LEVELUP);
            return;
        }

        // ── «Устроить переворот»: бросить кости. ──
        SupportCalc.RevolutionAssessment a = SupportCalc.assessRevolution(state, target,
                SupportCalc.getSupportShare(target, form),
                SupportCalc.getSupportShare(target, target.currentForm), null);
        // Подготовленный переворот стоит 15 влияния, неподготовленный — 25.
        int cost = a.triggered ? 15 : 25;
        // Influence is only checked here; resolve deducts it, and how much depends on the outcome.
        if (influence < cost) { deny(notify, "coup_no_influence"); return; }

        resolve(state, source, target, form, a, influence, cost, notify);
    }

    /**
     * Разыграть переворот: бросок → исход → запись в {@link CountryState#regimeChangeHistory},
     * отношения, инфамия и КД цели.
     *
     * Исходы: 1 — подготовленный захват, 2 — захват по броску, 3 — гражданская война (отделяется
     * мятежная страна), 4 — отпор.
     */
    private void resolve(GameState state, CountryState player, CountryState target, GovernmentForm form,
                         SupportCalc.RevolutionAssessment a, int influence, int cost, boolean notify) {
        // The attempt number feeds the roll and the record, but it is written back to the player
        // only near the end of resolve.
        int seq = player.regimeChangeSeq + 1;
        float roll;
        if (a.triggered) {
            roll = 0.0F;
        } else {
            // Детерминированный бросок из сида партии, дня, имён сторон и номера попытки.
            String playerName = player.getName();
            String targetName = target.getName();
            // The target name's hash is shifted 32 bits before mixing, so it lands on different
            // bits from the player name's hash. seq is mixed last, so a second attempt on the same
            // day gives a different roll.
            long h = SupportCalc.mix64(state.seed ^ 0x9e3779b97f4a7c15L);
            h = SupportCalc.mix64(state.day ^ h);
            h = SupportCalc.mix64(h ^ (playerName != null ? playerName.hashCode() : 0));
            h = SupportCalc.mix64(h ^ ((long) (targetName != null ? targetName.hashCode() : 0) << 32));
            h = SupportCalc.mix64(h ^ seq);
            // Keeps the top 24 bits and divides by 2^24 (16777216), giving a roll in [0, 1).
            roll = (h >>> 40) / 1.6777216E7F;
        }
        int outcome;
        // With chance 0.3 and bonus 0.2, a roll of 0.1 gives 2, a roll of 0.4 gives 3 and a roll
        // of 0.6 gives 4; a prepared coup is always 1.
        if (a.triggered) {
            outcome = 1;
        } else if (roll < a.chance) {
            outcome = 2;
        } else if (roll < a.chance + a.bonus) {
            outcome = 3;
        } else {
            outcome = 4;
        }

        // Read before install changes currentForm, so the record and the outcome-2 and outcome-4
        // formulas see the pre-coup form and its share.
        GovernmentForm oldForm = target.currentForm;
        float oldPct = SupportCalc.getSupportShare(target, oldForm);
        float infamyBefore = player.getInfamy();
        String playerName = player.getName();

        EventRecord record = new EventRecord();
        record.seq = seq;
        record.day = state.day;
        record.targetName = target.getName();
        record.formId = form.name();
        record.oldFormId = oldForm != null ? oldForm.name() : null;
        record.success = a.chance;
        record.civilWar = a.bonus;
        record.roll = roll;
        record.support = a.support;

        if (outcome == 3) {
            // Measured before spawning, so armyLoss can report what the split took from the
            // target.
            long armyBefore = armyOf(target);
            // Share of the army given to the rebels, always clamped to 0.12..0.55 whatever
            // scaleOffset returns.
            float armyShare = SupportCalc.clamp(Align.scaleOffset(a.support, 100.0F, 0.6F, 0.12F), 0.12F, 0.55F);
            CountryState rebel;
            // No rebel spawns without a war manager, while spawning is blocked or paused, or when
            // the spawn rate is zero or less.
            if (state.warManager != null && !state.spawnBlocked && !state.spawnPaused && !(state.spawnRate <= 0.0F)) {
                String targetName = target.getName();
                GameState.RebelSpawn spawn = new GameState.RebelSpawn();
                spawn.form = form;
                spawn.fromCoup = true;
                spawn.armyShare = armyShare;
                rebel = state.spawnRebelCountry(targetName, target, spawn);
            } else {
                rebel = null;
            }
            if (rebel == null) {
                // Мятежная страна не появилась — считаем это отпором.
                outcome = 4;
            } else {
                record.rebelName = rebel.getName();
                // The rebel inherits the attacker's influence, capped at 100, and a relation of
                // 60, while the target's influence for the attacker is wiped. No separate cost is
                // charged, so the record lists the whole prior influence.
                rebel.setInfluence(playerName, Math.min(100, influence));
                rebel.setAiRelation(playerName, 60);
                target.setInfluence(playerName, 0);
                record.influence = influence;
                // Fraction of the army lost to the split: 10000 before and 7000 after gives 0.3.
                // It is zero when the target had no army.
                record.armyLoss = armyBefore > 0L
                        ? Math.max(0.0F, 1.0F - (float) armyOf(target) / armyBefore) : 0.0F;
            }
        }

        // A prepared capture installs the form without purging the army or raising revolution
        // risk.
        if (outcome == 1) {
            install(state, target, form);
            target.setInfluence(playerName, influence - cost);
            record.influence = cost;
        } else if (outcome == 2) {
            install(state, target, form);
            purge(target, 0.15F);
            record.armyLoss = 0.15F;
            // Risk grows with the old form's support: oldPct 60 gives 0.3 + 0.25 = 0.55. A higher
            // existing risk is kept, and the result is capped at 0.95.
            target.revolutionRisk = Math.min(0.95F, Math.max(target.revolutionRisk, oldPct * 0.5F / 100.0F + 0.25F));
            target.setInfluence(playerName, influence - cost);
            record.influence = cost;
        } else if (outcome == 4) {
            // A repelled coup costs the target 5% of its army, raises the old form's share by 8 up
            // to 95, halves the backed form's share, lowers risk by 0.1 (not below 0) and wipes
            // all of the attacker's influence.
            purge(target, 0.05F);
            record.armyLoss = 0.05F;
            if (oldForm != null) {
                SupportCalc.setSupport(target, oldForm, Math.min(95.0F, oldPct + 8.0F));
            }
            SupportCalc.setSupport(target, form, SupportCalc.getSupportShare(target, form) * 0.5F);
            target.revolutionRisk = Math.max(0.0F, target.revolutionRisk - 0.1F);
            target.setInfluence(playerName, 0);
            record.influence = influence;
        }
        record.outcome = outcome;

        // Outcome 3 reaches this switch only when a rebel was actually spawned; a failed spawn is
        // already outcome 4 here.
        int relationDelta;
        switch (outcome) {
            case 1:  relationDelta = 15;  break;
            case 2:  relationDelta = 20;  break;
            case 3:  relationDelta = -60; break;
            case 4:  relationDelta = -40; break;
            default: relationDelta = 0;
        }
        target.modifyAiRelation(playerName, relationDelta);
        record.relation = relationDelta;

        // Инфамия по исторической площади цели; подготовленный захват вчетверо тише.
        float infamyFactor = outcome == 1 ? 2.0F : 8.0F;
        player.addInfamy(WarBalance.sizeFactor(originalPixels(state, target)) * infamyFactor);
        record.infamy = player.getInfamy() - infamyBefore;

        // Set for every outcome, including a repelled one: 730 days from today.
        target.regimeChangeCooldownUntilDay = state.day + 730;
        player.regimeChangeSeq = seq;
        if (player.regimeChangeHistory == null) {
            player.regimeChangeHistory = new ArrayList<>();
        }
        player.regimeChangeHistory.add(record);
        // Only the 12 most recent records are kept; the oldest are removed from the front.
        while (player.regimeChangeHistory.size() > 12) {
            player.regimeChangeHistory.remove(0);
        }

        b_2 log = AppSupport.platformConfig;
        if (log != null) {
            log.log("RegimeChange", describe() + " -> outcome " + outcome + " roll " + roll
                    + " odds " + a.chance + "/" + a.bonus + " support " + a.support);
        }

        if (notify) {
            // MapScreen.instance may be null, and then the report path is taken.
            Color accent = CoupPanel.accentColor;
            MapScreen screen = MapScreen.instance;
            CoupPanel panel = screen != null ? screen.coupPanel : null;
            // Открытая панель по этой же цели получает запись сама, иначе показываем отчёт.
            if (panel != null && panel.visible && panel.mode == 1 && panel.target != null
                    && target.getName() != null && target.getName().equals(panel.target.name)) {
                panel.pendingRecord = record;
            } else {
                CoupPanel.showReport(record);
            }
        }
    }

    /** Отказ: звук для видимой попытки игрока и причина в лог. */
    private void deny(boolean notify, String reason) {
        // deny changes no game state; it only plays the denied sound for the player's country and
        // passes on the reason.
        if (notify) sfx(app.game.SoundManager.SoundEffect.DENIED);
        b_2 log = AppSupport.platformConfig;
        if (log != null) log.log("RegimeChange", describe() + " refused: " + reason);
    }

    /** Проигрывает эффект, только если доступны платформа и аудио. */
    private static void sfx(app.game.SoundManager.SoundEffect eff) {
        if (app.core.AppSupport.platformConfig == null || app.core.AppSupport.audioHandler == null) return;
        // Any exception from the sound system is swallowed, so a sound failure cannot abort an
        // action whose state changes are already applied.
        try { app.game.SoundManager.getInstance().play(eff); } catch (Exception ignored) {}
    }

    /** Разрешает {@link #formId} в форму управления; null для пустого/неизвестного id. */
    private static GovernmentForm formOf(String id) {
        if (id == null || id.isEmpty()) return null;
        // An unknown name makes valueOf throw IllegalArgumentException, and this is turned into
        // null in the same way as an empty id.
        try { return GovernmentForm.valueOf(id); } catch (Exception e) { return null; }
    }

    /** Суммарная армия страны; отрицательные значения не учитываются. */
    private static long armyOf(CountryState country) {
        // Negative counts add zero, so one negative branch cannot cancel out the others.
        long total = Math.max(0L, country.infantry);
        total = Math.max(0L, country.artillery) + total;
        total = Math.max(0L, country.tanks) + total;
        return Math.max(0L, country.aircraft) + total;
    }

    /** Снимает долю {@code fraction} со всех родов войск. */
    private static void purge(CountryState country, float fraction) {
        float keep = 1.0F - fraction;
        // Each count is scaled and truncated toward zero: 999 infantry with fraction 0.15 becomes
        // 849.
        country.infantry = (long) (country.infantry * keep);
        country.artillery = (long) (country.artillery * keep);
        country.tanks = (long) (country.tanks * keep);
        country.aircraft = (long) (country.aircraft * keep);
    }

    /** Историческая площадь страны из реестра {@link WarManager}; 4096, если её нет. */
    private static long originalPixels(GameState state, CountryState target) {
        // Falls back to 4096 when there is no war manager, the name is unregistered (-1) or no
        // NationInfo is found; otherwise it returns the population field.
        WarManager wm = state.warManager;
        if (wm == null) return 4096L;

        int id = wm.findNameId(target.getName());
        NationInfo original = id != -1 ? state.warManager.getPlayerByColor(id) : null;
        return original != null ? (long) original.population : 4096L;
    }

    /**
     * Sets both currentForm and targetCourse before the follow-up calls, so focus clearing,
     * support normalisation and renaming all run on the changed country. The province is selected
     * only when a war manager exists.
     */
    private static void install(GameState state, CountryState target, GovernmentForm form) {
        target.currentForm = form;
        target.targetCourse = form;
        InstitutionRules.clearInvalidFocus(target);
        target.normalizeSupportForms();
        RegimeHelper.applyRebelName(target);
        WarManager wm = state.warManager;
        if (wm != null) wm.selectCountry(target.getName());
    }
}
