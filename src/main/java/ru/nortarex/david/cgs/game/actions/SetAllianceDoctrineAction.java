/*
 * Lets an alliance leader declare or change the alliance doctrine. blockReason decides whether the
 * change is allowed, and costFor gives the diplomacy-point charge. execute re-runs the check, pays
 * the cost, then stores the doctrine together with the day it was set. That stored day is what the
 * next blockReason call measures its cooldown from.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Объявление или смена доктрины альянса. При смене уже действующей доктрины списывается
 * {@link AllianceHelper#getDiplomacyCost} очков дипломатии.
 */
public class SetAllianceDoctrineAction extends InputAction {

  /**
   * Requested doctrine tier; execute rejects it unless AllianceHelper.isValidTier accepts it.
   */
  public int doctrine;

  public SetAllianceDoctrineAction() {
  }

  public SetAllianceDoctrineAction(int playerId, int doctrine) {
    this.playerId = playerId;
    this.doctrine = doctrine;
  }

  /** Причина блокировки доктрины или {@code null}, если её можно объявить прямо сейчас.
   *  Кулдаун смены отсчитывается от дня установки текущей доктрины. */
  public static String blockReason(GameState game, CountryState source, int doctrine) {
    if (game == null || source == null) return "alliance_doctrine_not_leader";
    // A null game or source, a non-leader source and an invalid tier all return the same key.
    if (!AllianceHelper.isLeader(0, source)) return "alliance_doctrine_not_leader";
    if (!AllianceHelper.isValidTier(doctrine)) return "alliance_doctrine_not_leader";
    if (source.allianceDoctrine == doctrine) return "alliance_doctrine_current";
    // Первое объявление — без кулдауна и без платы.
    if (!AllianceHelper.isValidTier(source.allianceDoctrine)) return null;
    // For example, with the current doctrine set on day 100, a change stays blocked until
    // currentDay reaches 465 (465 − 100 = 365).
    if (game.day - source.allianceDoctrineDay < 365) {
      return "alliance_doctrine_cooldown";
    }
    // Only a switch of an existing valid doctrine reaches this point, so only switching needs the
    // points.
    if (source.getDiplomacyPoints() < AllianceHelper.getDiplomacyCost(source)) return "alliance_doctrine_need_dp";
    return null;
  }

  public static long costFor(CountryState source) {
    // Gives zero while no valid doctrine is set yet, matching the free first declaration in
    // blockReason.
    if (source == null || !AllianceHelper.isValidTier(source.allianceDoctrine)) return 0;
    return AllianceHelper.getDiplomacyCost(source);
  }

  @Override
  public String describe() {
    return "SetAllianceDoctrine(" + doctrine + ")";
  }

  @Override
  public void execute(GameState game) {
    CountryState source = this.resolveSourceCountry(game);
    if (source == null) return;
    // The full check is repeated here, so a blocked action does nothing even if it was built
    // without asking blockReason first.
    if (SetAllianceDoctrineAction.blockReason(game, source, this.doctrine) != null) return;
    // The cost must be taken before allianceDoctrine is overwritten, because costFor reads the
    // current doctrine.
    long cost = SetAllianceDoctrineAction.costFor(source);
    if (cost > 0) source.addDiplomacyPoints(-cost);
    source.allianceDoctrine = this.doctrine;
    // Recording the day restarts the 365-day cooldown for the next change.
    source.allianceDoctrineDay = game.day;
    b_2 platform = AppSupport.platformConfig;
    // platformConfig may be null, so the describe() text is passed on only when it exists.
    if (platform != null) platform.log("InputAction", this.describe());
  }
}
