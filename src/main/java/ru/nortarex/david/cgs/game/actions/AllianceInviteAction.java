/*
 * Invites the target country into the source country's bloc of kind 0 (military) or 1 (economic).
 * execute resolves both countries and refuses human-controlled targets unless the invite is
 * preApproved. It then asks AllianceHelper for eligibility and decides who joins whom. Either the
 * target joins the source's bloc (leaving its own first), or the source joins the target's bloc,
 * or the source founds a new bloc containing both. Success raises mutual relations, adds tempo to
 * the source, updates player statistics and shows toasts when the player's bloc is involved. The
 * static helpers and the nested toast class are reused by AllianceMembershipAction.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.MapScreen;
import app.game.GameStatistics;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Приглашение страны {@link #targetCountryName} в военный альянс или экономический союз
 * страны-источника. Если ни одна из сторон ещё не состоит в блоке, источник основывает новый.
 */
public class AllianceInviteAction extends InputAction {

    public String targetCountryName;
    /** 0 — военный альянс, 1 — экономический союз. */
    public int kind;
    /** Название нового блока при его основании; может быть {@code null}. */
    public String customName;
    /** Приглашение одобрено заранее (например, оплачено взяткой в {@code AllyAction}). */
    public boolean preApproved;

    public AllianceInviteAction() {}

    public AllianceInviteAction(int playerId, String targetCountryName, int kind, String customName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.kind = kind;
        this.customName = customName;
    }

    /** Название блока; если оно не задано — локализованное имя страны. */
    public static String blocTitle(CountryState anyMember, int kind) {
        // A missing member yields an empty title rather than a failure.
        if (anyMember == null) return "";
        String name = (kind == 1)
                ? anyMember.econUnionName : anyMember.allianceName;
        // An empty or null custom name falls back to the country's own localized name.
        return (name != null && !name.isEmpty()) ? name : anyMember.getLocalizedName();
    }

    /** Основывает блок во главе с {@code leader}: название (не длиннее 40 символов) и начальные параметры. */
    public static void found(CountryState leader, int kind, String name) {
        String trimmed;
        // A null name is treated as empty, so the default localized bloc name is used below.
        if (name != null) {
            trimmed = name.trim();
        } else {
            trimmed = "";
        }
        // Titles are capped at 40 characters after trimming, the same limit OP_RENAME in
        // AllianceMembershipAction applies.
        if (trimmed.length() > 40) {
            trimmed = trimmed.substring(0, 40);
        }
        if (kind == 1) {
            leader.econUnionName = trimmed.isEmpty()
                    ? LanguageManager.format("econ_union_default_name", leader.getLocalizedName()) : trimmed;
            leader.econUnionDiscount = 10;
            leader.econUnionTariff = 5;
            leader.econUnionCommonMarket = true;
            leader.econUnionFundMode = 0;
            leader.econUnionFund = 0L;
            // The union's payout day starts at the founding day.
            leader.econUnionPayoutDay = GameState.current().day;
            leader.econUnionPolicyDay = -100000;
        } else {
            leader.allianceName = trimmed.isEmpty()
                    ? LanguageManager.translate("alliance_default_prefix") + " " + leader.getLocalizedName()
                    : trimmed;
            leader.allianceDoctrine = 0;
            leader.allianceDoctrineDay = -100000;
            leader.allianceCohesion = 60;
        }
    }

    /** Выводит {@code member} из его блока; прежний лидер и уходящий ухудшают отношения друг к другу. */
    public static void leaveWithConsequences(GameState game, CountryState member, int kind) {
        // The old leader must be read before clearLeader, otherwise it could no longer be found.
        CountryState old = AllianceHelper.getLeader(kind, member);
        AllianceHelper.clearLeader(kind, member);
        // A leader removing itself incurs no penalty.
        if (old != null && old != member) {
            int oldRel = (kind == 1) ? 15 : 25;
            String memberName = member.getName();
            // Example: for a military bloc the old leader's view of the member drops by 25 and the
            // member's view drops by 25/3 = 8. Integer division truncates toward zero. For an
            // economic bloc the drops are 15 and 5.
            int delta = -oldRel;
            old.modifyAiRelation(memberName, delta);
            member.modifyAiRelation(old.getName(), delta / 3);
        }
    }

    public static final class AllianceManagerToast {

        private AllianceManagerToast() {}

        /** Локализованное название вида блока. */
        public static String kindName(int kind) {
            return LanguageManager.translate(kind == 1
                    ? "alliance_kind_economic" : "alliance_kind_military");
        }

        /** Тост о вступлении страны в блок. */
        public static void joined(CountryState granted, String blocTitle, int kind) {
            show(LanguageManager.format("alliance_toast_joined",
                    granted.getLocalizedName(), blocTitle, kindName(kind)));
        }

        /** Тост о вступлении страны игрока в блок. */
        public static void youJoined(String blocTitle, int kind) {
            show(LanguageManager.format("alliance_toast_you_joined",
                    blocTitle, kindName(kind)));
        }

        /** Тост об отказе страны с причиной из {@link AllianceHelper#describeAllianceReason}. */
        public static void refused(CountryState refusing, AllianceHelper.AllianceResult reason) {
            show(LanguageManager.format("alliance_toast_refused",
                    refusing.getLocalizedName(), AllianceHelper.describeAllianceReason(reason)));
        }

        public static void show(String message) {
            MapScreen screen = MapScreen.instance;
            // Without an open MapScreen, or with a null message, nothing is shown.
            if (screen != null && message != null)
                screen.showToast(message);
        }
    }

    private void log(String message) {
        b_2 platform = AppSupport.platformConfig;
        // Log lines are written only when the platform configuration is present.
        if (platform != null) {
            platform.log("AllianceInvite", describe() + " " + message);
        }
    }

    @Override
    public String describe() {
        return "AllianceInvite(" + (kind == 1 ? "economic" : "military") + ", target=" + targetCountryName
                + (preApproved ? ", preApproved" : "") + ")";
    }

    @Override
    public void execute(GameState game) {
        CountryState s = resolveSourceCountry(game);
        if (s == null || targetCountryName == null) return;
        CountryState o = game.countries.get(targetCountryName);
        if (o == null || o == s) return;

        // Player-side effects (refusal toast, cooldown, relation sync, statistics) apply only when
        // the player is the proposer and not in spectator mode.
        boolean playerSide = (s == game.playerCountry && !game.observerMode);

        // Страна под управлением человека не принимает приглашение автоматически.
        if (game.isHumanPlayer(o.getName()) && !preApproved) {
            log("REFUSED: " + o.getName() + " is a human player");
            return;
        }

        AllianceHelper.AllianceResult eligibility = AllianceHelper.checkAllianceEligibility(game, o, s, kind);
        // Refusal happens when eligibility is denied and either neither preApproved nor
        // packageApproved is set, or the result is not even acceptable. Approval can only override
        // denials that isAcceptable allows.
        if (!eligibility.allowed && (!preApproved && !packageApproved || !eligibility.isAcceptable())) {
            log("REFUSED by " + o.getName() + ": " + eligibility.reasonKey);
            if (playerSide) {
                AllianceManagerToast.refused(o, eligibility);
                // A paid (pre-approved) invite starts no cooldown on the target.
                if (!preApproved) AllianceHelper.setCooldown(o, kind, game.day);
            }
            return;
        }

        String proposerLeader = AllianceHelper.getLeaderName(kind, s);
        String existingLeader = AllianceHelper.getLeaderName(kind, o);

        String grantEntry;
        // The proposer's bloc takes priority: when both sides lead or belong to blocs, the target
        // is the one that moves.
        if (proposerLeader != null) {
            // Цель покидает прежний блок и вступает в блок источника.
            if (existingLeader != null) {
                leaveWithConsequences(game, o, kind);
            }
            AllianceHelper.applyLeader(kind, proposerLeader, o);
            grantEntry = o.getName();
        } else if (existingLeader != null) {
            // Only the target is in a bloc, so the source joins it and is the country announced as
            // joining.
            AllianceHelper.applyLeader(kind, existingLeader, s);
            grantEntry = s.getName();
        } else {
            // Ни одна сторона не состоит в блоке: источник основывает новый.
            String joinEntry = s.getName();
            // Both get the source as leader before found sets the bloc's name and starting
            // parameters on the source.
            AllianceHelper.applyLeader(kind, joinEntry, s);
            AllianceHelper.applyLeader(kind, joinEntry, o);
            found(s, kind, customName);
            grantEntry = o.getName();
        }

        // Both directions gain 10 in every branch that reaches this point.
        o.modifyAiRelation(s.getName(), 10);
        s.modifyAiRelation(o.getName(), 10);

        if (playerSide) {
            o.syncPlayerRelation(o.getAiRelation(s.getName()));
            if (AppSupport.platformConfig != null) {
                // Statistics failures are swallowed so they cannot undo an already applied
                // membership.
                try {
                    GameStatistics stats = GameStatistics.getInstance();
                    stats.friendsMade++;
                    stats.save();
                } catch (Exception ignored) {
                }
            }
        }

        InstitutionRules.addTempo(s, 4, 30);

        // Тосты показываются, только если вступление касается блока игрока.
        CountryState player = game.playerCountry;
        if (player != null && !game.observerMode
                && (s == player || o == player || AllianceHelper.sameLeader(player, s, kind))) {
            CountryState granted = game.countries.get(grantEntry);
            // After any branch the source belongs to the bloc, so its leader names the bloc in the
            // toast.
            String bloc = blocTitle(AllianceHelper.getLeader(kind, s), kind);
            // The player either sees who joined or, when the player is the one granted entry, a
            // personal message.
            if (granted != null && granted != player) {
                AllianceManagerToast.joined(granted, bloc, kind);
            } else if (granted == player) {
                AllianceManagerToast.youJoined(bloc, kind);
            }
        }
        log("OK: " + grantEntry + " joined "
                + (kind == 1 ? "union" : "alliance")
                + " led by " + AllianceHelper.getLeaderName(kind, s));
    }
}
