/*
 * Reacts to the player's region selection while ceding land to the country targetId. An empty
 * selection does nothing, and so does a missing player, target country or war manager. Selecting
 * as many provinces as the proposer owns shows an error and plays the denied sound. Otherwise it
 * shows a confirmation on the map screen's board whose OK runs AllianceActionTask with the
 * selection and whose cancel runs MiscActionTask.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.MiscActionTask;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;

import java.util.AbstractSet;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;

/**
 * Region selection callback for ceding provinces to another country. Giving
 * away every province is refused; otherwise a confirm dialog shows the share
 * of territory, the relation change and the diplomacy point cost.
 */
public final class CedeLandCallback implements MapScreen.Callback2 {
    public final DiplomacyPanel3 game;
    public final String targetId;

    public CedeLandCallback(DiplomacyPanel3 game, String targetId) {
        this.game = game;
        this.targetId = targetId;
    }

    @Override
    public void onReset() {
        game.closeSelection(true);
    }

    @Override
    public void onSelectionChanged(AbstractSet selectedColors) {
        DiplomacyPanel3 uiHost = this.game;
        if (!selectedColors.isEmpty()) {
            GameState sm = GameState.current();
            CountryState proposer = sm.playerCountry;
            CountryState recipient = sm.countries.get(this.targetId);
            WarManager warManager = sm.warManager;

            if (proposer != null && recipient != null && warManager != null) {
                // The proposer is looked up through the host panel's selectedId, not through the
                // player state above.
                NationInfo proposerPInfo = warManager.getPlayerByColor(uiHost.selectedId);
                // With 10 provinces, selecting 10 or more is refused; an unknown proposer, or one
                // with no provinces, skips this check.
                if (proposerPInfo != null && proposerPInfo.pixels > 0
                        && selectedColors.size() >= proposerPInfo.pixels) {
                    uiHost.showMessage(LanguageManager.translate("dip_cede_msg_give_all_blocked"), Color.RED);
                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
                NationInfo recipientPInfo = warManager.getPlayerByColor(warManager.findNameId(this.targetId));
                // An unknown recipient counts as size 0 and is named by its raw targetId.
                long recipientAreaSize = recipientPInfo != null ? recipientPInfo.pixels : 0L;
                String recipientName = recipientPInfo != null ? recipientPInfo.getDisplayName() : this.targetId;
                // Share of the proposer's provinces: selecting 3 of 12 gives 25; it is 0 when the
                // proposer is unknown.
                int territoryPercent = (proposerPInfo != null && proposerPInfo.pixels > 0)
                        ? Math.round((selectedColors.size() * 100.0f) / proposerPInfo.pixels)
                        : 0;
                int relationGain = CedeLandAction.relationGain(selectedColors.size(), recipientAreaSize);
                int currentRelation = uiHost.getAiRelation();
                long dpCost = CedeLandAction.dpCost(proposer);
                // The projected relation is capped at 100, so 90 now plus a gain of 15 shows as
                // 100.
                String msg = LanguageManager.format("dip_cede_confirm_msg",
                        recipientName,
                        String.valueOf(territoryPercent),
                        String.valueOf(currentRelation),
                        String.valueOf(Math.min(100, currentRelation + relationGain)),
                        String.valueOf(dpCost));
                MapScreen editor = MapScreen.instance;
                // Without a map screen or board, no dialog opens and this callback cedes nothing.
                if (editor != null && editor.board != null) {
                    editor.board.show(
                            LanguageManager.translate("dip_cede_confirm_title"),
                            msg,
                            LanguageManager.translate("menu_ok"),
                            LanguageManager.translate("menu_cancel"),
                            new AllianceActionTask(uiHost, this.targetId, selectedColors),
                            new MiscActionTask(8));
                }
            }
        }
    }
}
