/*
 * Draws a modal panel for treating the player's epidemic: three vertical bars for the economy,
 * diplomacy and quarantine levels with their daily costs, and a detail block with stacked progress
 * bars, advice text and a table comparing outcomes with and without treatment. render drives each
 * frame. It refreshes the translated strings when the language version changes, and it rebuilds
 * the derived numbers and texts only when a watched player value changes. It then runs layout,
 * twice if the panel must be scaled down, and draws through drawContents. layout measures the
 * detail block by calling drawBody with a null batch, so measuring and drawing share one code
 * path. The public fields hold shared state written by layout and render and read by the draw
 * methods, so layout must run before any drawing.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.core.Align;

public final class EpidemicTreatmentPanel {
  /**
   * Icons for the three bars, in the same order as barColors, cureLevels, valueTexts and
   * resultLabels: economy, diplomacy, quarantine.
   */
  public static final int[] treatIconIds = {
    ImageAssets.menuMoneyIcon,
    ImageAssets.handshakeIcon,
    ImageAssets.menuVisibilityIcon
  };

  /**
   * Fill colours indexed like treatIconIds; drawCostRow uses the same indices for its stacked
   * segments. Each entry is a new Color so that changing one cannot alter a shared constant.
   */
  public static final Color[] barColors = {
    new Color(Color.valueOf("d4af37ff")),
    new Color(Color.valueOf("1e3a8aff")),
    new Color(Color.valueOf("2d6a4fff"))
  };
  public static final Color unselectedFrame = UiDraw.themeColor("403a35ff", "a7a7acff");
  public static final Color selectedFrame = UiDraw.themeColor("7a6d61ff", "d8d8ddff");
  public static final Color shadowColor = UiDraw.themeColor("221f1bff", "545459ff");
  public static final Color idleFill = UiDraw.themeColor("bfb3a1ff", "4c4c51ff");
  public static final Color hoverFill = UiDraw.themeColor("d9ccbfff", "66666dff");

  /**
   * Geometry written by layout and read by every draw method; all values are in the unscaled
   * layout space that the scale transform in render maps onto the screen.
   */
  public int panelWidth, panelHeight;
  public int contentX, contentY;
  public int padding, innerX, innerY, innerWidth, innerHeight;
  public int columnGap;

  public int columnBaseX;
  /**
   * Left x of each of the three bars, each centred inside its card; layout fills it and rowAt
   * reads it for hit testing.
   */
  public final int[] columnX = new int[3];
  public int rowsY, rowsTop;
  public int barWidth;
  public int sectionHeight;
  public int gapAfterHeader;
  public int sectionGap;
  public int cardWidth;
  public int cardGap;

  /**
   * Bounds of the close button at the bottom of the panel; isHovered and drawHoverTip read them.
   */
  public int hoverX, hoverY, hoverWidth, hoverHeight;
  public int detailX, detailY, detailHeight, detailWidth;
  public int leftColumnWidth;
  /**
   * True when the bars and the detail block sit side by side; false stacks the detail block below
   * the bars.
   */
  public boolean twoColumn;
  public int rowBlockHeight;

  public int headerHeight;
  public int titleHeight;
  public int lineHeightSmall;
  public int lineHeightTiny;

  public int lineHeightLarge;
  public boolean active = false;

  /**
   * Index of a bar to highlight, or -1; while it is -1 the bar under the pointer is highlighted
   * instead.
   */
  public int hoverIndex = -1;

  public boolean hovered = false;
  /**
   * Starts at Integer.MIN_VALUE so that no bar or button counts as hovered before a pointer
   * position is stored.
   */
  public int mouseX = Integer.MIN_VALUE, mouseY = Integer.MIN_VALUE;
  public float cureProgress;
  public float cureSpeedMultiplier;
  public float accelerationFactor;
  public boolean isOverCap;
  /**
   * Runs the show and hide animation; render keeps drawing while it is visible even after active
   * becomes false.
   */
  public final Transition transition = new Transition();
  /**
   * Every drawing section is wrapped in applyPulse with its own index (0 to 4) and always paired
   * with restorePulse in a finally block.
   */
  public final PulseEffect clipStack = new PulseEffect();
  /**
   * Reusable colour for the softened death text, so the title bar does not allocate a Color each
   * frame.
   */
  public final Color tint = new Color();
  /**
   * Factor applied to the whole panel when it does not fit the screen; 1 means no scaling.
   * unscaleX and unscaleY divide by it.
   */
  public float uiScale = 1f;
  public final Matrix4 baseTransform = new Matrix4();
  public final Matrix4 scaledTransform = new Matrix4();
  /**
   * Line limits for the advice text (left) and the quarantine unrest text (right); layout lowers
   * them to 1 when space runs short.
   */
  public int leftLines = 3;
  public int rightLines = 2;

  /**
   * Translated labels, reloaded by render whenever LanguageManager.version changes.
   */
  public String title,
      cureSectionTitle,
      resultSectionTitle,
      protectionTitle,
      accelerationTitle,
      barsNote,
      overCapText,
      colNowText,
      colNoneText,
      closeText,
      shortGoldText,
      shortDipText;

  public final String[] resultLabels = new String[3];
  public final String[] rowLabels = new String[3];

  /**
   * Snapshot of the inputs behind the derived texts. The three floats start as NaN, and NaN never
   * equals a number, so the first render always rebuilds.
   */
  public float lastEconomy = Float.NaN;
  public float lastDiplomacyLevel = Float.NaN;
  public float lastQuarantine = Float.NaN;
  public int lastTicksLeft;
  public long lastManpowerDrained;
  public long lastMaxManpower;
  public long lastDailyDrain;
  public long lastGold;
  public long lastDiplomacy;
  public long lastNetIncome;
  public long lastPopulation;
  public int lastMaxSlots;
  public int lastHeadCount;
  /**
   * Starts at Integer.MIN_VALUE so that the first render loads every translation.
   */
  public int lastHeaderHash = Integer.MIN_VALUE;
  /**
   * Economy, diplomacy and quarantine levels clamped to the range 0 to 1, set by render and used
   * as bar fill fractions.
   */
  public final float[] cureLevels = new float[3];
  public final String[] valueTexts = new String[3];
  /**
   * Result table cells per row: days left, deaths and gold lost. currentAmounts assumes the
   * current treatment and maxAmounts assumes none; amountOver marks rows where treatment gives a
   * lower value.
   */
  public final String[] currentAmounts = new String[3];
  public final String[] maxAmounts = new String[3];
  public final boolean[] amountOver = new boolean[3];
  public String progressText;
  public String accelerationText;
  public String deathText;
  public String incomeCutText;
  public String unrestText;
  public String economyCostText;
  public String diplomacyCostText;
  public boolean hasGoldCost;
  public boolean hasDiplomacyCost;
  public boolean quarantineActive;
  public boolean goldShort;
  public boolean diplomacyShort;

  /**
   * Each cache wraps exactly one text, because WrapCache returns its own internal list and a
   * second text would overwrite the first.
   */
  public final WrapCache barsNoteWrap = new WrapCache();
  public final WrapCache overCapWrap = new WrapCache();
  public final WrapCache shortGoldWrap = new WrapCache();
  public final WrapCache shortDipWrap = new WrapCache();
  public final WrapCache unrestWrap = new WrapCache();
  public EpidemicTreatmentPanel() {}

  /**
   * Draws the detail block or, when batch is null, only measures it: every y step still runs, so
   * the returned height always matches what drawing would use. The block is a section header, a
   * protection row, an acceleration row, advice lines and the result table. startY is the top
   * edge, and the return value is the height from startY down to the block bottom plus columnGap.
   */
  public final int drawBody(SpriteBatch batch, int startX, int startY, int width, int height) {
    float[] levels = cureLevels;
    // Inner width leaves columnGap on both sides, the same inset used for every child's x.
    int innerWidth = width - columnGap * 2;
    int contentY = startY + columnGap;
    if (batch != null) {
      UiDraw.drawBox(batch, startX, startY, width, height, UiDraw.panelFill, UiDraw.lineColor, UiDraw.dp(1));
    }
    if (batch != null) {
      clipStack.applyPulse(batch, 2);
    }
    int y;
    try {
      if (batch != null) {

        // The header is drawn only when drawing, but its height is added below in both modes so
        // that the measured height stays equal to the drawn one.
        drawSectionHeader(ImageAssets.insightsIcon, startX + columnGap, contentY, innerWidth, batch,

            resultSectionTitle);
      }
      y = contentY + headerHeight;
      y = drawCostRow(batch, startX + columnGap, y, innerWidth, protectionTitle, progressText,
          cureProgress > 0f, levels[0], levels[1], levels[2]) + UiDraw.dp(14);
      // The acceleration row counts quarantine at half weight, the same weighting as the second
      // test in render's isOverCap.
      y = drawCostRow(batch, startX + columnGap, y, innerWidth, accelerationTitle, accelerationText,

          cureSpeedMultiplier > 0f, levels[0], levels[1], levels[2] * 0.5f) + UiDraw.dp(10);
      y = drawAdviceLines(batch, startX + columnGap, y, innerWidth);
    } finally {
      if (batch != null) {
        clipStack.restorePulse(batch);
      }
    }
    // Gap between the advice text and the result table; it is added outside the clip pair so that
    // both modes advance by the same amount.
    y += UiDraw.dp(16);
    if (batch != null) {
      clipStack.applyPulse(batch, 3);
    }
    try {
      y = drawResultTable(batch, startX + columnGap, y, innerWidth);
    } finally {
      if (batch != null) {
        clipStack.restorePulse(batch);
      }
    }
    int blockBottom = y + columnGap;
    // Turns the block's bottom edge into a height measured from startY.
    return MathUtil.spanHeight(4, blockBottom, startY);
  }

  /**
   * Each frame: skip when the panel is closed and its animation has finished, force it closed when
   * the player has no epidemic, refresh strings and derived values, lay out, then draw the dimmed
   * backdrop and the scaled, clipped panel.
   */
  public final void render(SpriteBatch batch) {
    if (!active && !transition.isVisible()) {
      return;
    }
    GameState gs = GameState.current;
    CountryState playerState = (gs != null) ? gs.playerCountry : null;
    // Losing the epidemic or the player resets hover state and hides the transition at once, so no
    // stale panel stays on screen.
    if (playerState == null || !playerState.hasEpidemic) {
      active = false;
      hoverIndex = -1;
      hovered = false;
      transition.stop();
      transition.hide();
      return;
    }
    // Text layout depends on all three fonts, so nothing is drawn until they exist.
    if (UiDraw.mainFont == null || UiDraw.smallFont == null || UiDraw.titleFont == null) {
      return;
    }
    int screenWidth = AppSupport.graphics.getWidth();
    int screenHeight = AppSupport.graphics.getHeight();
    int langVer = LanguageManager.bundleVersion;
    // The title == null check also reloads the strings on the first frame, whatever the version
    // number is.
    if (langVer != lastHeaderHash || title == null) {
      lastHeaderHash = langVer;
      title = LanguageManager.translate("epi_treat_title");
      cureSectionTitle = LanguageManager.translate("epi_treat_section_cure");
      resultSectionTitle = LanguageManager.translate("epi_treat_section_result");
      protectionTitle = LanguageManager.translate("epi_treat_protection");
      accelerationTitle = LanguageManager.translate("epi_treat_acceleration");
      barsNote = LanguageManager.translate("epi_treat_bars_note");
      overCapText = LanguageManager.translate("epi_treat_over_cap");
      colNowText = LanguageManager.translate("epi_treat_col_now");
      colNoneText = LanguageManager.translate("epi_treat_col_none");
      closeText = LanguageManager.translate("epi_treat_close");
      shortGoldText = LanguageManager.translate("epi_treat_short_gold");
      shortDipText = LanguageManager.translate("epi_treat_short_dip");
      resultLabels[0] = LanguageManager.translate("epi_treat_economy");
      resultLabels[1] = LanguageManager.translate("epi_treat_diplomacy");
      resultLabels[2] = LanguageManager.translate("epi_treat_quarantine");
      rowLabels[0] = LanguageManager.translate("epi_treat_days_left");
      rowLabels[1] = LanguageManager.translate("epi_treat_row_deaths");
      rowLabels[2] = LanguageManager.translate("epi_treat_row_gold");
    }
    // Population is floored at 10000, so the cost and loss estimates below never collapse to zero
    // for tiny countries.
    long totalPop = Math.max(10000L, playerState.getTotalPopulation());
    int headVer = LanguageManager.bundleVersion;
    GameState gamePop = GameState.current;
    // Days are counted in steps of the game's tickStep, at least 1, with 5 used when there is no
    // game; the same value multiplies the stored cost thresholds below.
    int maxSlotsNow = (gamePop != null) ? Math.max(1, gamePop.tickStep) : 5;
    float curEco = playerState.epidemicCureEconomy;
    float curDip = playerState.epidemicCureDiplomacy;
    float curQ = playerState.epidemicCureQuarantine;
    // Derived texts are only rebuilt when one of their inputs changes.
    if (curEco != lastEconomy
        || curDip != lastDiplomacyLevel
        || curQ != lastQuarantine
        || playerState.epidemicTicksLeft != lastTicksLeft
        || playerState.currentManpowerDrained != lastManpowerDrained
        || playerState.maxManpowerDrained != lastMaxManpower
        || playerState.epidemicDailyGoldDrain != lastDailyDrain
        || playerState.gold != lastGold
        || playerState.diplomacyPoints != lastDiplomacy
        || playerState.lastNetGoldIncome != lastNetIncome
        || totalPop != lastPopulation
        || headVer != lastHeadCount
        || maxSlotsNow != lastMaxSlots) {
      lastEconomy = curEco;
      lastDiplomacyLevel = curDip;
      lastQuarantine = curQ;
      lastTicksLeft = playerState.epidemicTicksLeft;
      lastManpowerDrained = playerState.currentManpowerDrained;
      lastMaxManpower = playerState.maxManpowerDrained;
      lastDailyDrain = playerState.epidemicDailyGoldDrain;
      lastGold = playerState.gold;
      lastDiplomacy = playerState.diplomacyPoints;
      lastNetIncome = playerState.lastNetGoldIncome;
      lastPopulation = totalPop;
      lastHeadCount = headVer;
      lastMaxSlots = maxSlotsNow;

      float ecoAmount = clampUnit(curEco);
      float diplomacyAmount = clampUnit(curDip);
      float quarantineAmount = clampUnit(curQ);
      cureLevels[0] = ecoAmount;
      cureLevels[1] = diplomacyAmount;
      cureLevels[2] = quarantineAmount;
      for (int i = 0; i < 3; i++) {
        // Each level is shown as a rounded percentage, for example 0.35 as roughly "35%".
        valueTexts[i] = LayoutMath.appendRoundedFloat(cureLevels[i], 100f, new StringBuilder(),

            "%");
      }
      cureProgress = playerState.getCureProgress();
      cureSpeedMultiplier = playerState.getEffectiveCureSpeedMultiplier();
      // A cure speed multiplier of 0.3 gives 1 + 0.3 * 5 = 2.5, shown by formatMultiplier as
      // "x2,5".
      accelerationFactor = 1f + cureSpeedMultiplier * 5f;
      float baseEconomy = ecoAmount + diplomacyAmount;
      // Over the cap only if the three levels exceed 1 both at full quarantine weight and at half
      // weight. With economy 0.6, diplomacy 0.3 and quarantine 0.4, the sums are 1.3 and 1.1, so
      // it is over. With quarantine 0.2 the half-weight sum is 1.0, so it is not.
      isOverCap = baseEconomy + quarantineAmount > 1.001f && baseEconomy + quarantineAmount * 0.5f > 1.001f;
      deathText = LanguageManager.format("epi_treat_died",
          UiDraw.formatNumber(playerState.currentManpowerDrained));
      progressText = LayoutMath.appendRoundedFloat(cureProgress, 100f, new StringBuilder(), "%");
      accelerationText = "x" + formatMultiplier(accelerationFactor, 1);
      double population = totalPop;
      // Daily gold cost is 0.5% of population times the economy level: 1,000,000 people at 0.5
      // cost 2500 per day. The cast truncates toward zero.
      double goldNeedDouble = population * 0.005 * ecoAmount;
      long goldNeed = (long) goldNeedDouble;
      // Daily diplomacy cost is population * 0.000005 * level, rounded, and at least 1 whenever
      // diplomacy is used: 1,000,000 people at 0.4 gives 2.
      long dipNeed =
          diplomacyAmount > 0 ? Math.max(1, Math.round(population * 0.000005 * diplomacyAmount)) : 0;
      // The shortage thresholds cover maxSlotsNow days of cost. With 5 slots, gold 2500 per day
      // needs 12500 in stock and diplomacy 2 per day needs 10. A non-zero diplomacy level always
      // needs at least 1 point.
      double dipNeedStoredDouble = population * 0.000005 * diplomacyAmount * maxSlotsNow;
      long dipNeedStored = (long) dipNeedStoredDouble;
      if (diplomacyAmount > 0 && dipNeedStored < 1) {
        dipNeedStored = 1;
      }
      long goldNeedStored = (long) (goldNeedDouble * maxSlotsNow);
      goldShort = ecoAmount > 0f && playerState.gold < goldNeedStored;
      diplomacyShort = diplomacyAmount > 0f && playerState.diplomacyPoints < dipNeedStored;
      hasGoldCost = goldNeed > 0;
      hasDiplomacyCost = dipNeed > 0;
      quarantineActive = quarantineAmount > 0f;
      economyCostText =
          LanguageManager.format("epi_treat_cost_day", UiDraw.formatNumber(goldNeed));
      diplomacyCostText =
          LanguageManager.format("epi_treat_cost_day", UiDraw.formatNumber(dipNeed));
      // Quarantine cuts income by 60% times its level, rounded: a level of 0.5 gives 30, and 0 is
      // shown as a plain "0%".
      int incomePercent = Math.round(60f * quarantineAmount);
      incomeCutText = LanguageManager.format("epi_treat_income_cut",
          incomePercent > 0 ? com.esotericsoftware.kryonet.a_2.g(incomePercent, "-", "%") : "0%");
      // Unrest grows by half the quarantine level per day: 0.5 gives 0.25, shown as "+0,25%".
      float unrestPct = 0.5f * quarantineAmount;
      unrestText = LanguageManager.format("epi_treat_unrest_day",
          quarantineActive ? "+" + formatMultiplier(unrestPct, 2) + "%" : "0%");
      int daysLeft = Math.max(0, playerState.epidemicTicksLeft);
      // With 30 days left, acceleration 2.5 and 5 slots, ceilToStep gives 15 days with treatment
      // and 30 without.
      int daysWithEconomy = ceilToStep(daysLeft, accelerationFactor, maxSlotsNow);
      int daysWithoutEconomy = ceilToStep(daysLeft, 1f, maxSlotsNow);
      double severity = Math.max(0f, playerState.epidemicSeverity);
      long remainingCapacity =
          Math.max(0, playerState.maxManpowerDrained - playerState.currentManpowerDrained);
      // Deaths are population * severity per remaining day, never more than the manpower still
      // left to drain; the treated estimate also scales by the share of the cure not yet done.
      long deathsWithout = Math.min(remainingCapacity, (long) (daysWithoutEconomy * (population * severity)));
      long deathsRemaining =
          Math.min(remainingCapacity, (long) (population * severity * (1f - cureProgress) * daysWithEconomy));
      // The epidemic's own gold drain is added back, so the income base reflects earnings before
      // the disease; negative results become zero.
      double netDailyIncome = Math.max(0, playerState.lastNetGoldIncome + playerState.epidemicDailyGoldDrain);
      // The worst-case gold loss is 20 days of that income plus twice the current gold, scaled by
      // severity; the remaining loss shrinks in proportion to cure progress.
      long maxGoldLoss = (long) ((netDailyIncome * 20.0 + Math.max(0, playerState.gold) * 2.0) * severity);
      long goldLossRemaining = (long) ((1.0 - cureProgress) * maxGoldLoss);
      currentAmounts[0] = Integer.toString(daysWithEconomy);
      maxAmounts[0] = Integer.toString(daysWithoutEconomy);
      amountOver[0] = daysWithEconomy < daysWithoutEconomy;
      currentAmounts[1] = UiDraw.formatNumber(deathsRemaining);
      maxAmounts[1] = UiDraw.formatNumber(deathsWithout);
      amountOver[1] = deathsRemaining < deathsWithout;
      currentAmounts[2] = UiDraw.formatNumber(goldLossRemaining);
      maxAmounts[2] = UiDraw.formatNumber(maxGoldLoss);
      amountOver[2] = goldLossRemaining < maxGoldLoss;
    }
    // Layout first at full size. If the result is taller than the space available, the scale
    // becomes available / total, never below 0.6, and layout runs again on a virtual screen
    // enlarged by 1 / scale. For example, with 700 available and a total of 1000, the scale is 0.7
    // and a 1280x720 screen is laid out as 1829x1029.
    uiScale = 1f;
    int unscaledTotal = layout(screenWidth, screenHeight);
    int available = LayoutMath.subtractProduct(20, 2, screenHeight);
    if (unscaledTotal > available && unscaledTotal > 0) {
      uiScale = Math.max(0.6f, (float) available / unscaledTotal);
      layout(Math.round(screenWidth / uiScale), Math.round(screenHeight / uiScale));
    }
    // A full-screen dark backdrop whose opacity follows the transition, up to 0.6 at full
    // visibility.
    batch.setColor(0, 0, 0, transition.alpha() * 0.6f);
    ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, screenWidth, screenHeight);
    batch.setColor(Color.WHITE);
    transition.begin(batch);
    boolean applyScale = (uiScale != 1f);
    // Pending sprites are flushed before the transform changes, so earlier draws keep the old
    // transform; the original matrix is saved to baseTransform for restoring in the finally block.
    if (applyScale) {
      batch.flush();
      baseTransform.set(batch.getTransformMatrix());
      scaledTransform.set(baseTransform);
      scaledTransform.scale(uiScale, uiScale, 1f);
      batch.setTransformMatrix(scaledTransform);
    }
    // The nested finally blocks always pop the clip, restore the transform and end the transition,
    // even if drawing throws.
    try {
      transition.pushClip(batch, contentX, contentY, panelWidth, panelHeight);
      try {
        drawContents(batch);
      } finally {
        transition.popClip(batch);
      }
    } finally {
      if (applyScale) {
        batch.flush();
        batch.setTransformMatrix(baseTransform);
      }
      transition.end(batch);
    }
    batch.setColor(Color.WHITE);
  }

  /**
   * Limits a value to the range 0 to 1; NaN passes through unchanged because both comparisons are
   * false.
   */
  public static float clampUnit(float value) {
    if (value < 0f) {
      return 0f;
    }
    if (value > 1f) {
      return 1f;
    }
    return value;
  }

  /**
   * Divides a day count into steps of minTick * multiplier (at least 1), rounds up, and converts
   * the number of steps back to days using the unscaled minTick. For example, 10 days, multiplier
   * 1.5 and minTick 5 give a scaled step of 7, 2 steps, and 10 days. A count of zero or less
   * returns 0.
   */
  public static int ceilToStep(int valuePlusOne, float multiplier, int minTick) {
    if (valuePlusOne <= 0) {
      return 0;
    }
    int step = Math.max(1, minTick);
    int scaledStep = Math.max(1, (int) (step * multiplier));
    return ((valuePlusOne + scaledStep - 1) / scaledStep) * step;
  }

  /**
   * Draws the panel frame and inset, then the title bar, the bars, the detail block and the close
   * button, in that order, each section inside its own applyPulse/restorePulse pair. drawBody
   * handles its own pairs internally.
   */
  public final void drawContents(SpriteBatch batch) {
    batch.setColor(Color.WHITE);
    UiDraw.drawPanel(batch, contentX, contentY, panelWidth, panelHeight);
    batch.setColor(1f, 1f, 1f, 0.5f);
    UiDraw.drawInset(
        batch,
        contentX + UiDraw.dp(12),
        contentY + UiDraw.dp(12),
        panelWidth - UiDraw.dp(24),
        panelHeight - UiDraw.dp(24),
        UiDraw.dp(16));
    batch.setColor(Color.WHITE);
    clipStack.applyPulse(batch, 0);
    try {
      drawTitleBar(batch);
    } finally {
      clipStack.restorePulse(batch);
    }
    clipStack.applyPulse(batch, 1);
    try {
      drawRows(batch);
    } finally {
      clipStack.restorePulse(batch);
    }
    drawBody(batch, detailX, detailY, detailWidth, detailHeight);
    clipStack.applyPulse(batch, 4);
    try {
      drawHoverTip(batch);
    } finally {
      clipStack.restorePulse(batch);
    }
    batch.setColor(Color.WHITE);
  }

  /**
   * The close button shifts down and right by dp(2) only while the hovered flag is set and the
   * pointer is inside it; the label moves with it and is cut to leave dp(24) of margin.
   */
  public final void drawHoverTip(SpriteBatch batch) {
    boolean hoverActive = active && isHovered(mouseX, mouseY);
    int offset = (hovered && hoverActive) ? UiDraw.dp(2) : 0;
    UiDraw.drawButton(1f, hoverX, hoverY, hoverWidth, hoverHeight,
        offset, hoverActive ? hoverFill : idleFill, batch);
    String text = UiDraw.fitText(UiDraw.mainFont, closeText, hoverWidth - UiDraw.dp(24));
    int centered = (hoverWidth - textWidth(UiDraw.mainFont, text)) / 2;
    UiDraw.drawText(hoverX + offset + centered,
        UiDraw.centerTextY(UiDraw.mainFont, hoverY + offset, hoverHeight),
        UiDraw.textColor, batch, text);
    batch.setColor(Color.WHITE);
  }

  /**
   * Draws the header strip: an outlined box with accent squares on its four corners, a skull icon,
   * the title on the left and the death count on the right.
   */
  public final void drawTitleBar(SpriteBatch batch) {
    int x = innerX;
    int y = innerY;
    int w = innerWidth;
    int h = innerHeight;
    UiDraw.drawBox(batch, x, y, w, h,
        UiDraw.textColor, UiDraw.textColor, UiDraw.dp(3));
    Color colorAccent = UiDraw.accentColor;
    LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
    batch.setColor(colorAccent);
    int cornerSize = UiDraw.dp(8);
    // Each corner square is dp(8) wide and starts dp(2) outside the box, so it overlaps the box's
    // border.
    pixel.draw(batch, x - UiDraw.dp(2), y - UiDraw.dp(2), cornerSize, cornerSize);
    pixel.draw(batch, x + w - UiDraw.dp(6), y - UiDraw.dp(2), cornerSize, cornerSize);
    pixel.draw(batch, x - UiDraw.dp(2), y + h - UiDraw.dp(6), cornerSize, cornerSize);
    pixel.draw(batch, x + w - UiDraw.dp(6), y + h - UiDraw.dp(6), cornerSize, cornerSize);
    int iconMax = UiDraw.dp(16);
    int fitH = h - UiDraw.dp(14);
    int drawIcon = LayoutMath.clampAligned(2, lineHeightTiny, fitH, iconMax);
    int iconX = x + UiDraw.dp(14);
    int iconY = Align.centered(h, drawIcon, 2, y);
    batch.setColor(UiDraw.iconTint(colorAccent, ImageAssets.skullIcon));
    ImageManager.getResolved(ImageAssets.skullIcon)
        .draw(batch, iconX, iconY, drawIcon, drawIcon);
    batch.setColor(Color.WHITE);
    int textX = iconX + drawIcon + UiDraw.dp(10);
    int textRightX = x + w - UiDraw.dp(14);
    int available = textRightX - textX;
    int deathWidth = textWidth(UiDraw.mainFont, deathText);
    int titleWidth = textWidth(UiDraw.titleFont, title);
    // The death count is shown only if the full title, a dp(24) gap and the count all fit.
    // Otherwise it is dropped and the title alone gets the whole width, cut to fit.
    boolean showDeath = titleWidth + UiDraw.dp(24) + deathWidth <= available;
    int titleAvail = showDeath ? available - deathWidth - UiDraw.dp(24) : available;
    String fitTitle = UiDraw.fitText(UiDraw.titleFont, title, titleAvail);
    UiDraw.drawTitleText(textX, UiDraw.centerTextY(UiDraw.titleFont, y, h), colorAccent, batch, fitTitle);
    if (showDeath) {
      float red = colorAccent.r;
      float green = colorAccent.g;
      float blue = colorAccent.b;
      Color softAccent = tint;
      softAccent.set(red, green, blue, 0.8f);
      UiDraw.drawText(textRightX - deathWidth,
          UiDraw.centerTextY(UiDraw.mainFont, y, h),
          softAccent,
          batch,
          deathText);
    }
  }

  /**
   * Draws the cure section: a header, then for each of the three columns a label, a vertical bar
   * filled from the bottom by its level, a sliding frame at the fill top, an icon and percentage,
   * and a status line underneath.
   */
  public final void drawRows(SpriteBatch batch) {
    int healingIcon = ImageAssets.healingIcon;

    drawSectionHeader(healingIcon, columnBaseX, rowsTop, leftColumnWidth, batch, cureSectionTitle);
    int headerY = rowsTop + headerHeight;
    // Status lines start below the bars, sectionGap under the bar bottom.
    int rowHeight = rowsY + sectionHeight;
    int rowY = rowHeight + sectionGap;
    for (int i = 0; i < 3; i++) {
      int cardX = MathUtil.cellX(cardWidth, cardGap, i, columnBaseX);
      int centerX = cardX + cardWidth / 2;
      drawCenteredText(centerX, headerY, cardWidth, UiDraw.textColor,
          batch, resultLabels[i]);
      // A bar counts as selected when hoverIndex names it, or, with no index set, when the open
      // panel has the pointer over it.
      boolean selected = hoverIndex == i || (hoverIndex < 0 && active && rowAt(mouseX, mouseY) == i);
      int barX = columnX[i];
      int barY = rowsY;
      int barHeight = sectionHeight;
      LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
      int borderThickness = UiDraw.dp(1);
      batch.setColor(UiDraw.barBackground);
      pixel.draw(batch, barX, barY, barWidth, barHeight);
      batch.setColor(UiDraw.textColor);
      pixel.draw(batch, barX, barY, barWidth, borderThickness);
      pixel.draw(batch, barX, barY + barHeight - borderThickness, barWidth,
          borderThickness);
      pixel.draw(batch, barX, barY, borderThickness, barHeight);
      pixel.draw(batch, barX + barWidth - borderThickness, barY,
          borderThickness, barHeight);
      // The fill rises from the bottom in proportion to the level: a bar 200 high at 0.35 fills
      // 70, from barY + 130 down. The fill is drawn only when it is taller than the border, and it
      // stops above the bottom border line.
      int filledHeight = Math.round(barHeight * cureLevels[i]);
      int topOfFilled = barY + barHeight - filledHeight;
      if (filledHeight > borderThickness) {
        batch.setColor(barColors[i]);
        pixel.draw(batch, barX + borderThickness, topOfFilled,
            barWidth - borderThickness * 2, filledHeight - borderThickness);
      }
      int frameHeight = UiDraw.dp(14);
      int frameCenterOffset = frameHeight / 2;
      // The frame is centred on the fill top and kept near the bar's vertical limits, so at 0% and
      // 100% it still sits at the bar's ends.
      int frameY =
          LayoutMath.clampDifference(topOfFilled, frameCenterOffset, barY + barHeight - frameCenterOffset,
              barY - frameCenterOffset);
      int frameX = barX - UiDraw.dp(6);
      int frameWidth = barWidth + UiDraw.dp(12);
      Color borderColor = selected ? selectedFrame : unselectedFrame;
      UiDraw.drawBox(batch, frameX, frameY, frameWidth, frameHeight,
          borderColor, shadowColor, UiDraw.dp(1));
      int barPadding = UiDraw.dp(12);
      int iconSize = LayoutMath.clampDifferenceAlt(10, barWidth, UiDraw.dp(24), barPadding);
      int iconY = barY + UiDraw.dp(8);
      // Once the fill reaches the middle of the icon, the icon switches to a colour chosen for the
      // fill; the gold column has its own colour.
      boolean isTopIconVisible = filledHeight > 0 && topOfFilled <= iconY + iconSize / 2;
      int barIconAnchor = Align.centered(barWidth, iconSize, 2, barX);
      int icon = treatIconIds[i];
      batch.setColor(UiDraw.iconTint(
          isTopIconVisible ? (i == 0 ? UiDraw.onGoldColor : UiDraw.onFillColor)
              : UiDraw.iconColor,
          icon));
      ImageManager.getResolved(treatIconIds[i])
          .draw(batch, barIconAnchor, iconY, iconSize, iconSize);
      batch.setColor(Color.WHITE);
      int labelHeight = barY + barHeight - UiDraw.dp(6) - lineHeightLarge;
      // The percentage label is drawn only if it fits below the icon with dp(2) to spare; on short
      // bars it is left out.
      if (labelHeight >= iconY + iconSize + UiDraw.dp(2)) {
        boolean isLabelVisible = filledHeight > 0 && topOfFilled <= labelHeight + lineHeightLarge / 2;
        String text = valueTexts[i];
        int textOffset = (barWidth - UiDraw.measureText(UiDraw.mainFont, text)) / 2;
        UiDraw.drawFontText(batch, UiDraw.mainFont, text,
            barX + textOffset, UiDraw.centerTextY(UiDraw.mainFont, labelHeight, lineHeightLarge),
            isLabelVisible ? (i == 0 ? UiDraw.onGoldColor : UiDraw.onFillColor)
                : UiDraw.textColor);
      }
      int cardCenter = cardX + cardWidth / 2;
      if (i == 2) {
        Color statusColor = quarantineActive ? UiDraw.activeColor : UiDraw.mutedColor;
        drawCenteredText(cardCenter, rowY, cardWidth, statusColor, batch, incomeCutText);
        int iconBaseY = rowY + lineHeightLarge;

        BitmapFont font = UiDraw.smallFont;
        // The unrest text gets at most rightLines lines, which layout may lower to 1.
        List<String> lines = unrestWrap.wrap(cardWidth, rightLines, font, unrestText);
        for (int line = 0; line < lines.size(); line++) {
          String textChunk = lines.get(line);
          int iconBottomWithLine = iconBaseY + line * lineHeightSmall;
          UiDraw.drawSmallText(cardCenter - textWidth(UiDraw.smallFont, textChunk) / 2,
              UiDraw.centerTextY(UiDraw.smallFont, iconBottomWithLine, lineHeightSmall),
              statusColor, batch, textChunk);
        }
      } else {
        boolean goldRow = i == 0;
        boolean shortResource = goldRow ? goldShort : diplomacyShort;
        boolean resourceCostVisible = goldRow ? hasGoldCost : hasDiplomacyCost;
        int stateIcon = shortResource ? ImageAssets.warningIcon
            : (goldRow ? ImageAssets.goldIcon : ImageAssets.handshakeIcon);
        Color stateColor = shortResource ? UiDraw.warningColor
            : (goldRow ? UiDraw.goldColor : UiDraw.iconColor);

        Color costColor = shortResource ? UiDraw.warningColor
            : (resourceCostVisible ? UiDraw.activeColor : UiDraw.mutedColor);
        String cost = goldRow ? economyCostText : diplomacyCostText;
        // The cost row's icon height follows the main line height at 0.85, with a minimum set by
        // the dp(12) argument.
        iconSize = MathUtil.scaledMin(lineHeightLarge, 0.85f, UiDraw.dp(12));
        int iconTextGap = UiDraw.dp(5);
        int maxCostWidth = Math.max(UiDraw.dp(10), cardWidth - iconSize - iconTextGap);
        BitmapFont font = UiDraw.mainFont;
        BitmapFont.BitmapFontData data = font.getData();
        float prevScaleX = data.scaleX;
        float prevScaleY = data.scaleY;
        int costWidth = textWidth(font, cost);
        // A cost that is too wide first shrinks the shared font, down to 0.74 of its size at most;
        // fitText then cuts whatever still overflows. For example, a width of 200 with 120 allowed
        // gives 0.6, raised to 0.74.
        float scale = (costWidth <= maxCostWidth || costWidth <= 0) ? 1f
            : Math.max(0.74f, (float) maxCostWidth / costWidth);
        if (scale < 1f) {
          data.setScale(prevScaleX * scale, prevScaleY * scale);
        }
        try {
          String fitCost = UiDraw.fitText(font, cost, maxCostWidth);
          int totalWidth = iconSize + iconTextGap + textWidth(font, fitCost);
          int startX = cardCenter - totalWidth / 2;
          batch.setColor(UiDraw.iconTint(stateColor, stateIcon));
          ImageManager.getResolved(stateIcon).draw(batch, startX,
              rowY + (lineHeightLarge - iconSize) / 2, iconSize, iconSize);
          batch.setColor(Color.WHITE);
          int textX = startX + iconSize + iconTextGap;
          int textY = UiDraw.centerTextY(UiDraw.mainFont, rowY, lineHeightLarge);
          UiDraw.drawText(textX, textY, costColor, batch, fitCost);
        } finally {
          // The font is shared, so its saved scale is restored in finally even if drawing throws.
          data.setScale(prevScaleX, prevScaleY);
        }
      }
    }
  }

  /**
   * Draws a small muted icon and a label cut to fit, followed by a horizontal rule to the right
   * edge when at least dp(8) of space remains after the label.
   */
  public final void drawSectionHeader(
      int iconTexture, int x, int y, int width, SpriteBatch batch, String label) {
    int rowHeight = lineHeightSmall;
    int icon = MathUtil.scaledMin(rowHeight, 1.05f, UiDraw.dp(12));
    Color headerColor = UiDraw.mutedColor;
    LayoutMath.drawWithColor(iconTexture, headerColor, batch, iconTexture)
        .draw(batch, x, Align.centered(rowHeight, icon, 2, y), icon, icon);
    batch.setColor(Color.WHITE);
    int textStartX = x + icon + UiDraw.dp(7);
    BitmapFont font = UiDraw.smallFont;
    int sectionMaxWidth = MathUtil.fitWidth(16, x + width - textStartX, UiDraw.dp(10));
    String fitLabel = UiDraw.fitTextWith(font, label, sectionMaxWidth, "...");
    UiDraw.drawSectionText(textStartX, UiDraw.centerTextY(font, y, rowHeight),
        headerColor, batch, fitLabel);
    int lineStart = textStartX + UiDraw.measureText(UiDraw.smallFont, fitLabel) + UiDraw.dp(8);
    int lineWidth = x + width - lineStart;
    if (lineWidth > UiDraw.dp(8)) {
      batch.setColor(UiDraw.lineColor);
      ImageManager.getImage(ImageAssets.pixelImage).draw(batch,
          lineStart, y + rowHeight / 2, lineWidth, Math.max(1, UiDraw.dp(1)));
      batch.setColor(Color.WHITE);
    }
  }

  /**
   * Bounds are inclusive on all sides; the coordinates are compared directly with the stored
   * layout values.
   */
  public final boolean isHovered(int px, int py) {
    return px >= hoverX && px <= hoverX + hoverWidth && py >= hoverY && py <= hoverY + hoverHeight;
  }

  /**
   * Computes all panel geometry for the given screen size and returns the panel's unclamped
   * height. The line heights come from the fonts, rounded up, or from fixed fallbacks when a font
   * is missing. The width is the preferred width capped by the screen minus margins. Heights are
   * then fitted in up to three passes.
   */
  public final int layout(int screenWidth, int screenHeight) {
    lineHeightLarge =
        UiDraw.mainFont != null ? (int) Math.ceil(UiDraw.mainFont.getLineHeight()) : UiDraw.dp(17);
    lineHeightSmall =
        UiDraw.smallFont != null ? (int) Math.ceil(UiDraw.smallFont.getLineHeight()) : UiDraw.dp(13);
    lineHeightTiny =
        UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : UiDraw.dp(22);
    int panelMargin = UiDraw.dp(20);
    int minWidth = UiDraw.dp(240);
    int maxWidth = Math.max(minWidth, screenWidth - panelMargin * 2);
    int maxHeight = Math.max(UiDraw.dp(240), screenHeight - panelMargin * 2);
    int preferredWidth =
        Math.max(UiDraw.dp(860), Math.round(lineHeightLarge * 52f));
    panelWidth = Math.min(maxWidth, preferredWidth);
    padding = UiDraw.dp(26);
    innerWidth = panelWidth - padding * 2;
    // Two columns only on a landscape screen with at least dp(560) of inner width. For example, an
    // inner width of 808 (at dp 1) gives a left column of round(782 * 0.46) = 360 and a detail
    // width of 422.
    twoColumn =
        screenWidth >= screenHeight && innerWidth >= UiDraw.dp(560);
    int columnSpacing = UiDraw.dp(26);
    int minColumnWidth = UiDraw.dp(80);
    int maxColumnWidth = UiDraw.dp(260);
    if (twoColumn) {
      leftColumnWidth = Math.round((innerWidth - columnSpacing) * 0.46f);
      detailWidth = innerWidth - columnSpacing - leftColumnWidth;
    } else {
      detailWidth = leftColumnWidth = innerWidth;
    }
    // Title bar and close button heights: line height plus padding, with dp(44) passed as a floor.
    innerHeight = MathUtil.paddedHeight(16, lineHeightTiny, UiDraw.dp(44));
    hoverHeight = MathUtil.paddedHeight(22, lineHeightLarge, UiDraw.dp(44));
    int headerGap = UiDraw.dp(18);
    int hintGap = UiDraw.dp(20);
    int bottomPadding = UiDraw.dp(18);
    int fixedHeight = padding + innerHeight + headerGap + hintGap + hoverHeight + padding;
    int availableHeight = maxHeight - fixedHeight;
    columnGap = UiDraw.dp(16);
    int verticalGap = twoColumn ? columnGap : 0;
    headerHeight = lineHeightSmall + UiDraw.dp(12);
    titleHeight = lineHeightLarge;
    gapAfterHeader = UiDraw.dp(10);
    sectionGap = UiDraw.dp(12);
    cardGap = UiDraw.dp(14);
    // Three cards share the left column with two gaps between them, each at least dp(40) wide; the
    // bar width is derived from the card width.
    cardWidth = Math.max(UiDraw.dp(40), (leftColumnWidth - cardGap * 2) / 3);
    barWidth = MathUtil.fitWidth(12, cardWidth, UiDraw.dp(24));
    // Height above and below the bars without the bars themselves: the vertical gaps, section
    // header, column labels and spacing.
    int rowHeight =
        verticalGap * 2
            + headerHeight
            + titleHeight
            + gapAfterHeader
            + sectionGap;
    int leftHeight = 0;
    int sumHeight = 0;
    int maxLeftLines = 3;
    int maxRightLines = 2;
    // Each pass allows fewer text lines until the panel fits the available height.
    for (int pass = 0; pass < 3; pass++) {
      leftLines = (pass >= 1) ? 1 : maxLeftLines;
      rightLines = (pass >= 2) ? 1 : maxRightLines;
      int rowBlock = titleHeight + rightLines * lineHeightSmall;
      rowBlockHeight = rowHeight + rowBlock;
      // The detail block's height is measured by running drawBody without a batch, using the line
      // limits of this pass.
      leftHeight = drawBody(null, 0, 0, detailWidth, 0);
      int barHeight;
      int rawBarHeight;
      if (twoColumn) {
        // In two columns the bars try to match the detail block's height, kept between dp(150) and
        // maxColumnWidth. If the result is still too tall, clampDifference shrinks the bar height
        // toward what availableHeight allows.
        rawBarHeight = leftHeight - rowBlockHeight;
        barHeight = (rawBarHeight < UiDraw.dp(150))
            ? UiDraw.dp(150)
            : (rawBarHeight > maxColumnWidth ? maxColumnWidth : rawBarHeight);
        int totalSide = Math.max(leftHeight, rowBlockHeight + barHeight);
        sectionHeight = barHeight;
        if (totalSide > availableHeight) {
          barHeight = LayoutMath.clampDifference(availableHeight, rowBlockHeight, barHeight, minColumnWidth);
          sectionHeight = barHeight;
        }
        sumHeight = Math.max(leftHeight, rowBlockHeight + sectionHeight);
      } else {
        // In one column the bars take whatever height is left after the rows, padding and detail
        // block, kept between minColumnWidth and dp(200); the detail block goes underneath.
        rawBarHeight = UiDraw.dp(200);
        barHeight = availableHeight - rowBlockHeight - bottomPadding - leftHeight;
        sectionHeight =
            barHeight < minColumnWidth
                ? minColumnWidth
                : (barHeight > rawBarHeight ? rawBarHeight : barHeight);
        sumHeight = rowBlockHeight + sectionHeight + bottomPadding + leftHeight;
      }
      // If no pass fits, the third pass's values remain and the panel height below is capped at
      // maxHeight.
      if (sumHeight <= availableHeight) {
        break;
      }
    }
    int baseHeight = fixedHeight + sumHeight;
    panelHeight = Math.min(maxHeight, baseHeight);
    // The panel is centred horizontally; centerClamped places it vertically using panelMargin.
    contentX = (screenWidth - panelWidth) / 2;
    contentY = MathUtil.centerClamped(screenHeight, panelHeight, 2, panelMargin);
    innerX = contentX + padding;
    innerY = contentY + padding;
    int headerBottomY = innerY + innerHeight + headerGap;
    columnBaseX = innerX;
    rowsTop = headerBottomY + verticalGap;
    rowsY = rowsTop + headerHeight + titleHeight + gapAfterHeader;
    // Each bar's x is its card's x plus half the leftover width, so the bar sits centred in its
    // card.
    for (int pass = 0; pass < 3; pass++) {
      int cardX = MathUtil.cellX(cardWidth, cardGap, pass, columnBaseX);
      int barX = Align.centered(cardWidth, barWidth, 2, cardX);
      columnX[pass] = barX;
    }
    int detailHeightValue;
    if (twoColumn) {
      detailX = innerX + leftColumnWidth + columnSpacing;
      detailY = headerBottomY;
      detailHeightValue = sumHeight;
    } else {
      detailX = innerX;
      detailY =
          headerBottomY
              + rowBlockHeight
              + sectionHeight
              + bottomPadding;
      detailHeightValue = leftHeight;
    }
    detailHeight = detailHeightValue;
    // The close button is at least dp(240) wide or as wide as its text plus dp(72), never wider
    // than the inner width, centred, and padding above the panel bottom.
    int hoverWidthCap = innerWidth;
    int minHoverWidth = UiDraw.dp(240);
    int hoverTextWidth = textWidth(UiDraw.mainFont, closeText);
    hoverWidth = Math.min(hoverWidthCap, Math.max(minHoverWidth, hoverTextWidth + UiDraw.dp(72)));
    hoverX = Align.centered(panelWidth, hoverWidth, 2, contentX);
    int hoverBottomY = contentY + panelHeight;
    hoverY = hoverBottomY - padding - hoverHeight;
    return baseHeight;
  }

  /**
   * Converts a screen coordinate into layout space: with a scale of 0.7, screen x 700 maps to
   * 1000. At a scale of 1 the value is returned unchanged.
   */
  public final int unscaleX(int screenX) {
    float scale = uiScale;
    return scale != 1f ? Math.round(screenX / scale) : screenX;
  }

  public final int unscaleY(int screenY) {
    float scale = uiScale;
    return scale != 1f ? Math.round(screenY / scale) : screenY;
  }

  /**
   * Draws a title with a value on the right, then a stacked bar of the three parts, and returns
   * the y below the bar. With a null batch it only computes that y, which is how drawBody
   * measures.
   */
  public final int drawCostRow(SpriteBatch batch,
                          int x,
                          int y,
                          int width,
                          String title,
                          String valueText,
                          boolean visibleValue,
                          float ecoPart,
                          float diplomacyPart,
                          float quarantinePart) {
    int halfLine = UiDraw.dp(10);
    int barHeight = MathUtil.scaledMin(lineHeightSmall, 0.8f, halfLine);
    if (batch != null) {
      BitmapFont font = UiDraw.mainFont;
      int titleY = UiDraw.centerTextY(font, y, lineHeightLarge);
      int valueWidth = UiDraw.measureText(font, valueText);
      // The title gets the width left over after the value text, with margin arguments passed to
      // fitWidth, and is cut to fit.
      int titleAvail = MathUtil.fitWidth(12, width - valueWidth, UiDraw.dp(10));
      String titleFit = UiDraw.fitText(font, title, titleAvail);
      UiDraw.drawText(x, titleY, UiDraw.textColor, batch, titleFit);
      UiDraw.drawTextRight(batch,
          font,
          valueText,
          x + width,
          titleY,
          visibleValue ? UiDraw.positiveColor : UiDraw.mutedColor);
      int barY = y + lineHeightLarge + UiDraw.dp(6);
      LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
      int inset = UiDraw.dp(1);
      batch.setColor(UiDraw.barBackground);
      pixel.draw(batch, x, barY, width, barHeight);
      int innerXValue = x + inset;
      int innerHeight = barHeight - inset * 2;
      int innerWidth = width - inset * 2;
      int innerYValue = barY + inset;
      // The segments follow each other with the running total capped at 1. Economy 0.6, diplomacy
      // 0.3 and quarantine 0.4 give 0 to 0.6, 0.6 to 0.9 and 0.9 to 1.0, so the quarantine
      // segment's other 0.3 falls outside the bar. Negative parts count as 0.
      float running = 0f;
      for (int i = 0; i < 3; i++) {
        float value = i == 0 ? ecoPart : (i == 1 ? diplomacyPart : quarantinePart);
        value = Math.max(0f, value);
        float start = Math.min(1f, running);
        running += value;
        float end = Math.min(1f, running);
        int startX = Align.offset(innerWidth, start, innerXValue);
        int endX = Align.offset(innerWidth, end, innerXValue);
        // Segments that round to zero pixels are skipped, including any that start at the cap.
        if (endX <= startX) {
          continue;
        }
        batch.setColor(barColors[i]);
        pixel.draw(batch, startX, innerYValue, endX - startX, innerHeight);
        // Every segment after the leftmost gets a one-pixel divider in the background colour at
        // its start.
        if (startX > innerXValue) {
          batch.setColor(UiDraw.barBackground);
          pixel.draw(batch, startX, innerYValue, inset, innerHeight);
        }
      }
      UiDraw.drawOutline(x, barY, width, barHeight, inset,
          UiDraw.textColor, batch);
      batch.setColor(Color.WHITE);
    }
    return MathUtil.below(6, lineHeightLarge + y, barHeight);
  }

  /**
   * Draws one line centred on centerX with the main font, shrinking it down to 0.74 of its size
   * and then cutting it to fit maxWidth; the font's saved scale is restored in finally.
   */
  public final void drawCenteredText(
      int centerX, int y, int maxWidth, Color color, SpriteBatch batch, String text) {
    BitmapFont smallFont = UiDraw.mainFont;
    BitmapFont.BitmapFontData data = smallFont.getData();
    float prevScaleX = data.scaleX;
    float prevScaleY = data.scaleY;
    int textWidthValue = textWidth(smallFont, text);
    float scale = (textWidthValue <= maxWidth || textWidthValue <= 0) ? 1f
        : Math.max(0.74f, (float) maxWidth / textWidthValue);
    if (scale < 1f) {
      data.setScale(prevScaleX * scale, prevScaleY * scale);
    }
    try {
      String fitText = UiDraw.fitText(smallFont, text, maxWidth);
      int textX = centerX - textWidth(smallFont, fitText) / 2;
      int textY = UiDraw.centerTextY(smallFont, y, lineHeightLarge);
      UiDraw.drawText(textX, textY, color, batch, fitText);
    } finally {
      data.setScale(prevScaleX, prevScaleY);
    }
  }

  /** Returns the index of the bar under the given point, or -1. */
  public final int rowAt(int px, int py) {
    // Before layout has given the bars a height, nothing can be hit.
    if (sectionHeight <= 0) {
      return -1;
    }
    int hitXPadding = UiDraw.dp(10);
    int hitYPadding = UiDraw.dp(12);
    // The hit box reaches dp(12) above and below the bar and dp(10) to each side; if padded
    // columns overlap, the lowest index wins.
    if (py < rowsY - hitYPadding || py > rowsY + sectionHeight + hitYPadding) {
      return -1;
    }
    for (int i = 0; i < 3; i++) {
      int columnX = this.columnX[i];
      if (px >= columnX - hitXPadding && px <= columnX + barWidth + hitXPadding) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Shows at most leftLines lines, in order of priority: shortage warnings (gold before diplomacy,
   * with diplomacy getting the lines gold leaves), then the over-cap warning, then the general
   * note, which is shown only when more than one line is allowed.
   */
  public final int drawAdviceLines(SpriteBatch batch, int x, int y, int width) {
    int maxLines = leftLines;
    Color warnColor = UiDraw.warningColor;
    if (goldShort || diplomacyShort) {
      int lineIndex = 0;
      if (goldShort) {
        BitmapFont font = UiDraw.smallFont;
        List<String> textLines = shortGoldWrap.wrap(width, maxLines, font, shortGoldText);
        lineIndex += drawLines(batch, textLines, x, y, lineIndex, warnColor);
      }
      if (diplomacyShort && lineIndex < maxLines) {
        BitmapFont font = UiDraw.smallFont;
        List<String> dipShortLines = shortDipWrap.wrap(width, maxLines - lineIndex, font, shortDipText);
        drawLines(batch, dipShortLines, x, y, lineIndex, warnColor);
      }
    } else if (isOverCap) {
      BitmapFont font = UiDraw.smallFont;
      List<String> warnLines = overCapWrap.wrap(width, maxLines, font, overCapText);
      drawLines(batch, warnLines, x, y, 0, warnColor);
    } else if (maxLines > 1) {
      BitmapFont font = UiDraw.smallFont;
      List<String> hintLines = barsNoteWrap.wrap(width, maxLines, font, barsNote);
      drawLines(batch, hintLines, x, y, 0, UiDraw.mutedColor);
    }
    // The full maxLines height is always reserved, however many lines are drawn, so the measured
    // and drawn heights stay equal.
    return y + maxLines * lineHeightSmall;
  }

  /**
   * Draws a header with "now" and "none" column titles, then three rows of label, treated amount
   * and untreated amount, each row with a rule above it. Returns the y after the last row; with a
   * null batch only that y is computed.
   */
  public final int drawResultTable(SpriteBatch batch, int x, int y, int width) {
    int smallLineHeight = lineHeightSmall;
    int colGap = UiDraw.dp(14);
    int none = textWidth(UiDraw.smallFont, colNoneText);
    int now = textWidth(UiDraw.smallFont, colNowText);
    // Each amount column is as wide as its widest entry, header included. The label column takes
    // what remains, at least dp(40).
    for (int i = 0; i < 3; i++) {
      none = Math.max(none, textWidth(UiDraw.mainFont, maxAmounts[i]));
      now = Math.max(now, UiDraw.measureText(UiDraw.mainFont, currentAmounts[i]));
    }
    int left2 = x;
    int right2 = x + width;
    int notRight = right2 - none - colGap;
    int maxLabelWidth = Math.max(UiDraw.dp(40), notRight - now - colGap - left2);
    if (batch != null) {
      int headerY = UiDraw.centerTextY(UiDraw.smallFont, y, smallLineHeight);
      UiDraw.drawSmallText(notRight - textWidth(UiDraw.smallFont, colNowText), headerY,
          UiDraw.mutedColor, batch, colNowText);
      UiDraw.drawSmallText(right2 - textWidth(UiDraw.smallFont, colNoneText), headerY,
          UiDraw.mutedColor, batch, colNoneText);
    }
    int rowHeight = lineHeightLarge + UiDraw.dp(10);
    int lineHeight = UiDraw.dp(1);
    LazyTexture pixel = batch != null ? ImageManager.getImage(ImageAssets.pixelImage) : null;
    int rowY = MathUtil.below(6, smallLineHeight, y);
    for (int i = 0; i < 3; i++) {
      if (batch != null) {
        batch.setColor(UiDraw.lineColor);
        pixel.draw(batch, left2, rowY, width, lineHeight);
        batch.setColor(Color.WHITE);
        int textY = UiDraw.centerTextY(UiDraw.mainFont, rowY + lineHeight, rowHeight);
        String label = UiDraw.fitText(UiDraw.mainFont, rowLabels[i], maxLabelWidth);
        UiDraw.drawText(left2, textY, UiDraw.textColor, batch, label);
        // A treated amount is highlighted only when it beats the untreated one.
        UiDraw.drawTextRight(batch,
            UiDraw.mainFont,
            currentAmounts[i],
            notRight,
            textY,
            amountOver[i] ? UiDraw.positiveColor : UiDraw.textColor);
        int noneX = right2 - textWidth(UiDraw.mainFont, maxAmounts[i]);
        UiDraw.drawText(noneX, textY, UiDraw.mutedColor, batch, maxAmounts[i]);
      }
      rowY += lineHeight + rowHeight;
    }
    return rowY;
  }

  /**
   * Draws lines from startLine onward, one small line height apart, and returns the next free line
   * index. This lets drawAdviceLines stack the gold and diplomacy warnings.
   */
  public final int drawLines(
      SpriteBatch batch, List<String> linesList, int x, int y, int startLine, Color color) {
    if (batch != null) {
      for (int i = 0; i < linesList.size(); i++) {
        String text = linesList.get(i);
        BitmapFont smallFont = UiDraw.smallFont;
        int lineY = y + (startLine + i) * lineHeightSmall;
        int textY = UiDraw.centerTextY(smallFont, lineY, lineHeightSmall);
        UiDraw.drawSmallText(x, textY, color, batch, text);
      }
    }
    return startLine + linesList.size();
  }

  /**
   * Formats with one or two decimals and a comma as separator, dropping a zero fraction and a
   * trailing zero. 1.25 with one decimal gives "1,3"; 0.5 with two gives "0,5"; 0.05 gives "0,05";
   * 2.0 gives "2".
   */
  public static String formatMultiplier(float value, int decimals) {
    int scale = decimals >= 2 ? 100 : 10;
    long scaled = Math.round(value * scale);
    long intValue = scaled / scale;
    long frac = scaled % scale;
    if (frac == 0) {
      return Long.toString(intValue);
    }
    String fracText;
    if (scale == 100) {
      fracText = frac < 10 ? "0" + frac : Long.toString(frac);
      if (fracText.endsWith("0")) {
        fracText = fracText.substring(0, 1);
      }
    } else {
      fracText = Long.toString(frac);
    }
    return intValue + "," + fracText;
  }

  /**
   * Returns 0 for a null font or text. The shared UiDraw.glyphLayout is overwritten on each call,
   * so the width is read before anything else measures; the result is rounded up.
   */
  public static int textWidth(BitmapFont font, String text) {
    if (font == null || text == null) {
      return 0;
    }
    GlyphLayout glyph = UiDraw.glyphLayout;
    glyph.setText(font, text);
    return (int) Math.ceil(glyph.width);
  }

  /**
   * Opens the panel with a rising transition, clears any hover state and plays the transition
   * sound.
   */
  public final void open() {
    active = true;
    hoverIndex = -1;
    hovered = false;
    transition.type = Transition.TransitionType.RISE;
    transition.start();
    clipStack.start();
    SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
  }

  /** Caches the wrapped lines of one text for a given font, width and line limit. */
  public static final class WrapCache {
    public static final List<String> EMPTY = Collections.emptyList();
    public String text;
    public BitmapFont font;
    public final ArrayList<String> lines = new ArrayList<>(4);
    public int width = -1;
    public int maxLines = -1;

    /**
     * Re-wraps only when the font instance, width, line limit or text content differs from the
     * last call. The same internal list is returned each time, so callers read it and do not keep
     * it. Null or empty text, or a limit of zero or less, gives the shared empty list without
     * touching the cache.
     */
    public final List<String> wrap(int width, int maxLines, BitmapFont font, String text) {
      if (text != null && !text.isEmpty() && maxLines > 0) {
        BitmapFont cachedFont = this.font;
        ArrayList<String> result = lines;
        if (font != cachedFont || width != this.width || maxLines != this.maxLines || !text.equals(this.text)) {
          TextWrap.wrapLines(font, text, width, maxLines, result);
          this.font = font;
          this.width = width;
          this.maxLines = maxLines;
          this.text = text;
        }
        return result;
      }
      return EMPTY;
    }
  }
}
