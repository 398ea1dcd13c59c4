/*
 * Applies one player-chosen operation, selected by op, to the bloc of the given kind that the
 * source country belongs to. execute first resolves the bloc's leader and member list through
 * AllianceHelper and does nothing if the source is in no bloc. Kick, disband, transfer and rename
 * silently return unless the source is the leader, and such early returns also skip the final log
 * line. Leaving has two paths. A departing leader hands the bloc to the strongest remaining
 * member, or dissolves it. An ordinary member leaves with relation penalties and possibly a toast
 * to the player.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import com.badlogic.gdx.backends.android.b_2;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.AllianceEconomy;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Управление альянсом игроком — покинуть блок, исключить участника,
 * передать лидерство, переименовать, распустить. Дополняет
 * {@link AllyAction} (вступление / учреждение).
 */
public class AllianceMembershipAction extends InputAction {

    /** Покинуть блок. */
    public static final int OP_LEAVE = 0;
    /** Исключить {@link #targetCountryName} из блока — только для лидера. */
    public static final int OP_KICK = 1;
    /** Распустить блок целиком — только для лидера. */
    public static final int OP_DISBAND = 2;
    /** Передать лидерство {@link #targetCountryName} — только для лидера. */
    public static final int OP_TRANSFER = 3;
    /** Переименовать блок в {@link #text} — только для лидера. */
    public static final int OP_RENAME = 4;

    public int kind;
    public int op;
    public String targetCountryName;
    /** Новое название блока для {@link #OP_RENAME}. */
    public String text;

    public AllianceMembershipAction() {}

    public AllianceMembershipAction(
            int playerId, int kind, int op, String targetCountryName, String text) {
        this.playerId = playerId;
        this.kind = kind;
        this.op = op;
        this.targetCountryName = targetCountryName;
        this.text = text;
    }

    /**
     * Тост о выходе страны {@code q} из блока; {@code exit}: 0 — обычный выход,
     * 1 — из-за условий, 2 — из-за плохих отношений.
     */
    private void announceExit(CountryState q, CountryState leader, int exit) {
        AllianceInviteAction.AllianceManagerToast.show(LanguageManager.format(
                exit == 1 ? "alliance_toast_left_terms"
                           : exit == 2 ? "alliance_toast_left_relations"
                           : "alliance_toast_left",
                q.getLocalizedName(), AllianceInviteAction.blocTitle(leader, kind),
                AllianceInviteAction.AllianceManagerToast.kindName(kind)));
    }

    @Override
    public String describe() {
        return "AllianceMembership(kind=" + kind + ", op=" + op + ", target=" + targetCountryName + ")";
    }

    @Override
    public void execute(GameState game) {
        final CountryState q = resolveSourceCountry(game);
        if (q == null) return;
        String leaderName = AllianceHelper.getLeaderName(kind, q);
        if (leaderName == null) return;
        boolean isLeader = leaderName.equals(q.getName());
        ArrayList<CountryState> members = AllianceHelper.listMembers(game.countries, leaderName, kind);
        // Any kind other than 0 is treated as economic for penalties and renaming.
        boolean military = (kind == 0);
        int day = game.day;

        switch (op) {
            case OP_LEAVE: {
                if (isLeader) {
                    // Уходит лидер: при двух и более оставшихся лидерство получает сильнейший,
                    // иначе блок распадается.
                    members.remove(q);
                    // With only one member left the bloc dissolves, so that member is cleared too
                    // rather than leading a bloc of one.
                    if (members.size() >= 2) {
                        CountryState candidate = members.get(0);
                        for (CountryState c : members) {
                            // Ties keep the earlier member in list order, since only a strictly
                            // greater strength replaces the candidate.
                            if (c.calculateTotalStrength() > candidate.calculateTotalStrength()) {
                                candidate = c;
                            }
                        }
                        AllianceEconomy.transferLeadership(q, candidate, members, kind);
                    } else {
                        for (CountryState m : members) AllianceHelper.clearLeader(kind, m);
                    }
                    AllianceHelper.clearLeader(kind, q);
                    for (CountryState m : members)
                        m.modifyAiRelation(q.getName(), military ? -15 : -8);
                    break;
                }
                CountryState lech = game.countries.get(leaderName);
                CountryState na = game.playerCountry;
                // Игрока уведомляют, если из его блока вышла другая страна.
                boolean notify = lech != null && na != null && q != na
                        && !game.observerMode && leaderName.equals(AllianceHelper.getLeaderName(kind, na));
                int exit = 0;
                if (notify) {
                    AllianceHelper.DiplomacyScore ds = AllianceHelper.computeRelationScore(
                            q, lech, kind, 0, true, null);
                    // The score is taken while the country is still a member. Example: total -30
                    // with relation -10 gives exit 1 (terms); relation -25 would give 2
                    // (relations); total -20 or higher gives 0.
                    if (ds.total < -20) exit = (ds.relation < -20 ? 2 : 1);
                }
                AllianceHelper.clearLeader(kind, q);
                if (lech != null) {
                    lech.modifyAiRelation(q.getName(), military ? -40 : -15);
                    q.modifyAiRelation(leaderName, military ? -20 : -5);
                    // A country leaving the player's own bloc gets a cooldown on rejoining.
                    if (lech == na && q != lech) AllianceHelper.setCooldown(q, kind, day);
                }
                if (notify) announceExit(q, lech, exit);
                break;
            }
            case OP_KICK: {
                // The leader cannot kick itself, and a missing target name is ignored.
                if (!isLeader || targetCountryName == null || targetCountryName.equals(q.getName())) return;
                CountryState t = game.countries.get(targetCountryName);
                // The target must belong to this same bloc.
                if (t == null || !leaderName.equals(AllianceHelper.getLeaderName(kind, t))) return;
                AllianceHelper.clearLeader(kind, t);
                t.modifyAiRelation(q.getName(), military ? -60 : -30);
                break;
            }
            case OP_DISBAND: {
                if (!isLeader) return;
                for (CountryState m : members) {
                    AllianceHelper.clearLeader(kind, m);
                    // The members list includes the leader, which is cleared but not made to
                    // resent itself.
                    if (m != q) m.modifyAiRelation(q.getName(), military ? -15 : -10);
                }
                break;
            }
            case OP_TRANSFER: {
                if (!isLeader || targetCountryName == null) return;
                CountryState t = game.countries.get(targetCountryName);
                // Leadership can only pass to another member of the same bloc.
                if (t == null || t == q || !leaderName.equals(AllianceHelper.getLeaderName(kind, t))) return;
                AllianceEconomy.transferLeadership(q, t, members, kind);
                t.modifyAiRelation(q.getName(), 15);
                break;
            }
            case OP_RENAME: {
                if (!isLeader || text == null) return;
                String n = text.trim();
                if (n.isEmpty()) return;
                // Renaming trims and caps the name at 40 characters; blank names are ignored.
                if (n.length() > 40) n = n.substring(0, 40);
                if (military) q.allianceName = n; else q.econUnionName = n;
                break;
            }
            default:
                // Unknown op values return without logging.
                return;
        }
        b_2 platform = AppSupport.platformConfig;
        if (platform != null) platform.log("InputAction", describe());
    }
}
