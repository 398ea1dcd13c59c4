/*
 * Shows a right-edge guide panel for the four army plans, or only a small "?" button while soundOn
 * is true. layout sizes the list and the button. rebuildRows turns the plans, the selected plan's
 * numbered steps, the hints and the tips into GuideRow entries with fixed y positions, then places
 * the frame, the slots and the close button. draw paints those rows every frame and rebuilds them
 * itself when the plan, the width or the language changes. updateEnabledStates keeps widget
 * visibility matched to visible and soundOn, and soundOn is persisted through
 * GameSettings.armyPlanGuideHidden.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu.PanelCallback;
import ui.cell.ActionWidget;
import ui.cell.BaseActor;

import java.util.ArrayList;
import java.util.Objects;
import app.util.MathUtil;

/**
 * "Army plans" guide panel. It lists the four selectable plans and, once a
 * plan is selected, the guide steps for that plan.
 */
public final class ArmyPlanPanel {
  /**
   * One list line: type picks its height and drawing, y is assigned by rebuildRows, plan stays -1
   * for rows not tied to a plan, and optionNumber holds the 1-based step index for a step's first
   * HEADER row and 0 elsewhere.
   */
  public static final class GuideRow {
    public final int type;
    public final String text;
    public int y;
    public int plan = -1;
    public int optionNumber;

    public GuideRow(int type, String text) {
      this.type = type;
      this.text = text;
    }
  }

  /**
   * Row type codes shared by rowHeight and draw; SPACE rows carry null text and only add height,
   * since draw has no case for them.
   */
  private static final int TITLE = 0;
  private static final int OPTION = 1;
  private static final int HEADER = 2;
  private static final int BULLET = 3;
  private static final int HINT = 4;
  private static final int SPACE = 5;

  /**
   * items is cleared and refilled by every rebuild; widgets holds the frame, the four slots,
   * soundOnButton and soundOffButton in that order.
   */
  public final ArrayList<GuideRow> items = new ArrayList<>();
  public final ArrayList widgets = new ArrayList();
  public final BaseActor[] slots = new BaseActor[4];

  public final BaseActor frame;
  public final GuideToggleButton soundOnButton;
  public final GuideToggleButton soundOffButton;
  public final ArmyPlansBar parent;
  public final PanelCallback listener;
  public boolean visible;
  public boolean soundOn;
  public int listX, listY, listWidth, listHeight;
  public int buttonX, buttonY, buttonSize;
  public int screenWidth, screenHeight;
  public int selectedPlan = -1;
  /**
   * Indexed by plan 0..3; a count above zero brightens that option's text and prints the number at
   * its right edge.
   */
  public final int[] slotCounts = new int[4];
  /**
   * Cached inputs of the last rebuild; the initial -2 differs from every selectedPlan, including
   * -1, so the first draw rebuilds even if layout has not run.
   */
  public int lastPlan = -2;
  public int lastHeight = -1;
  public String lastLabel = null;

  /**
   * Indexed by plan; each key becomes one numbered step, wrapped over HEADER rows of which the
   * first carries that step's number.
   */
  public static final String[][] GUIDE_STEPS = {
      {"army_plans_guide_border_1"},
      {"army_plans_guide_attack_1", "army_plans_guide_attack_2"},
      {"army_plans_guide_defend_1", "army_plans_guide_defend_2"},
      {"army_plans_guide_landing_1", "army_plans_guide_landing_2"}
  };

  public static final String[] TIP_KEYS = {
      "army_plans_guide_tip_multi",
      "army_plans_guide_tip_remove",
      "army_plans_guide_tip_exit"
  };

  public ArmyPlanPanel(ArmyPlansBar parent, PanelCallback listener) {
    this.parent = parent;
    this.listener = listener;
    // Starting from the saved setting keeps the collapsed or expanded state across sessions.
    soundOn = GameSettings.getInstance().armyPlanGuideHidden;

    frame = new BaseActor(0, 0, 0, 0, true, false);
    widgets.add(frame);
    for (int i = 0; i < slots.length; i++) {
      ActionWidget slot = new ActionWidget(this, i, 1);
      slots[i] = slot;
      widgets.add(slot);
    }
    soundOnButton = new GuideToggleButton(0, this);
    widgets.add(soundOnButton);
    soundOffButton = new GuideToggleButton(1, this);
    widgets.add(soundOffButton);
  }

  /**
   * Returns early when nothing changes, so a repeated call neither saves nor plays the click;
   * otherwise it stores, saves, clicks and refreshes visibility.
   */
  public static void setSoundOn(ArmyPlanPanel panel, boolean newSoundOn) {
    if (panel.soundOn == newSoundOn) return;
    panel.soundOn = newSoundOn;
    GameSettings.getInstance().armyPlanGuideHidden = newSoundOn;
    GameSettings.getInstance().save();
    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    panel.updateEnabledStates();
  }

  /**
   * Falls back to 14 scaled when no font is loaded; with lineHeight 20 and a scale that returns
   * its argument, OPTION is max(20,18)+5 = 25, TITLE is 30, SPACE is 7 and the rest are 22.
   */
  public static int rowHeight(int type) {
    int lineHeight = UiDraw.font != null ? (int) UiDraw.font.getLineHeight() : UiDraw.scale(14);
    switch (type) {
    case OPTION:
      return Math.max(lineHeight, UiDraw.scale(18)) + UiDraw.scale(5);
    case TITLE:
      return lineHeight + UiDraw.scale(10);
    case SPACE:
      return UiDraw.scale(7);
    default:
      return lineHeight + UiDraw.scale(2);
    }
  }

  public static void drawBox(SpriteBatch batch, int x, int y, int width, int height) {
    // Skips zero or negative sizes; otherwise the pixel image is stretched over the rectangle.
    if (width <= 0 || height <= 0) return;
    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
  }

  /**
   * Greedy word wrap that measures each candidate line with glyphLayout; null or empty text gives
   * an empty list, and a missing font or a non-positive width gives the text as one unwrapped
   * line.
   */
  public static ArrayList wrapText(int maxWidth, String text) {
    ArrayList lines = new ArrayList();
    if (text == null || text.isEmpty() || UiDraw.font == null || maxWidth <= 0) {
      if (text != null && !text.isEmpty()) lines.add(text);
      return lines;
    }
    String[] words = text.split(" ");
    StringBuilder line = new StringBuilder();
    for (String word : words) {
      String test = line.length() == 0 ? word : line + " " + word;
      UiDraw.glyphLayout.setText(UiDraw.font, test);
      // The length check keeps a single word wider than maxWidth on its own line instead of
      // emitting an empty line before it.
      if (line.length() > 0 && UiDraw.glyphLayout.width > maxWidth) {
        lines.add(line.toString());
        line.setLength(0);
        line.append(word);
      } else {
        line.setLength(0);
        line.append(test);
      }
    }
    if (line.length() > 0) lines.add(line.toString());
    return lines;
  }

  public final void updateEnabledStates() {
    // The list widgets and the "?" button are never visible together, and neither is when the
    // panel is hidden.
    boolean showPlans = visible && !soundOn;
    frame.visible = showPlans;
    soundOnButton.visible = showPlans;
    for (BaseActor slot : slots) slot.visible = showPlans;
    soundOffButton.visible = visible && soundOn;
  }

  public final void draw(SpriteBatch batch) {
    if (!visible) return;
    // Collapsed mode draws only the "?" button; the hover shade value is 0.20 when smooth, 0.10
    // when active, and the box is drawn only when that value is non-zero.
    if (soundOn) {
      UiDraw.drawFrame(batch, buttonX, buttonY, buttonSize, buttonSize,
          UiDraw.frameColor, UiDraw.highlightColor, UiDraw.scale(3));
      UiDraw.drawOutline(1f, buttonX, buttonY, buttonSize, buttonSize, UiDraw.scale(3),
          UiDraw.frameColor, batch);
      float a = soundOffButton.smooth ? 0.20f : soundOffButton.active ? 0.10f : 0.0f;
      if (a > 0) {
        batch.setColor(0, 0, 0, a);
        drawBox(batch, buttonX + UiDraw.scale(3), buttonY + UiDraw.scale(3),
            buttonSize - UiDraw.scale(6), buttonSize - UiDraw.scale(6));
        batch.setColor(Color.WHITE);
      }
      UiDraw.drawCenteredText(buttonX + buttonSize / 2, buttonY + buttonSize / 2,
          UiDraw.textColor, batch, "?");
      return;
    }

    // Rebuild the rows if the selected plan, the width or the language changed.
    if (selectedPlan != lastPlan || listWidth != lastHeight
        || !Objects.equals(lastLabel, GameSettings.getInstance().language)) {
      rebuildRows();
    }

    UiDraw.drawFrame(batch, listX, listY, listWidth, listHeight, UiDraw.panelFill,
        UiDraw.highlightColor, UiDraw.scale(3));
    int textX = listX + UiDraw.scale(12);
    int contentWidth = getContentWidth();
    int bottom = listY + listHeight;
    for (GuideRow row : items) {
      int y = row.y;
      // Rows are stacked in increasing y, so the first row that would reach within 4 scaled pixels
      // of the bottom ends drawing and every later row is dropped.
      if (y + rowHeight(row.type) > bottom - UiDraw.scale(4)) break;
      String text = row.text;
      switch (row.type) {
      case TITLE:
        UiDraw.drawText(textX, y, UiDraw.textColor, batch, text);
        batch.setColor(UiDraw.highlightColor.r, UiDraw.highlightColor.g, UiDraw.highlightColor.b, 0.45f);
        // The title gets a thin rule along the bottom of its row, 24 scaled pixels narrower than
        // the content width.
        drawBox(batch, textX, y + rowHeight(TITLE) - UiDraw.scale(6), contentWidth - UiDraw.scale(24),
            Math.max(1, UiDraw.scale(1)));
        batch.setColor(Color.WHITE);
        break;
      case OPTION: {
        int plan = row.plan;
        boolean selected = plan == selectedPlan;
        // Option rows built by rebuildRows always carry plan 0..3, so slotCounts and slots are
        // indexed in range.
        boolean hasCount = slotCounts[plan] > 0;
        Color planColor = plan >= 0 && plan < 4 ? ArmyPlansBar.planColors[plan] : UiDraw.highlightColor;
        int rowHeight = rowHeight(OPTION);
        int slotX = listX + UiDraw.scale(6);
        int slotWidth = listWidth - UiDraw.scale(12);
        int slotY = y - UiDraw.scale(2);
        // A selected option is filled in its plan color; the others get a hover shade from their
        // slot widget and a 3-scaled-pixel plan-colored stripe on the left.
        if (selected) {
          batch.setColor(planColor.r, planColor.g, planColor.b, 0.92f);
          drawBox(batch, slotX, slotY, slotWidth, rowHeight - UiDraw.scale(2));
          batch.setColor(Color.WHITE);
        } else {
          float hoverAlpha = slots[plan].smooth ? 0.16f : slots[plan].active ? 0.08f : 0.0f;
          if (hoverAlpha > 0) {
            batch.setColor(0, 0, 0, hoverAlpha);
            drawBox(batch, slotX, slotY, slotWidth, rowHeight - UiDraw.scale(2));
            batch.setColor(Color.WHITE);
          }
          batch.setColor(planColor);
          drawBox(batch, slotX, slotY, UiDraw.scale(3), rowHeight - UiDraw.scale(2));
          batch.setColor(Color.WHITE);
        }

        // The text is white on a selected option, normal when the plan has a count, and dim
        // otherwise.
        Color color = selected ? Color.WHITE : hasCount ? UiDraw.textColor : UiDraw.dimTextColor;
        int icon = UiDraw.scale(16);
        int rowInnerHeight = rowHeight - UiDraw.scale(2);
        int textY = UiDraw.textBaseline(UiDraw.font, slotY, rowInnerHeight);
        int iconId;
        if (plan >= 0 && plan < 4) {
          // planIcons is read only after loadIcons has been called.
          parent.loadIcons();
          iconId = parent.planIcons[plan];
        } else {
          iconId = -1;
        }
        ArmyPlansBar.drawPlanIcon(batch, iconId, slotX + UiDraw.scale(8),
            Align.alignCenter(rowInnerHeight, icon, 2, slotY), icon, color);
        int textOffsetX = slotX + UiDraw.scale(8) + icon + UiDraw.scale(6);
        UiDraw.drawText(textOffsetX, textY, color, batch, text);
        if (hasCount) {
          String count = String.valueOf(slotCounts[plan]);
          UiDraw.glyphLayout.setText(UiDraw.font, count);
          // The count is right-aligned 8 scaled pixels inside the slot, using its measured width.
          UiDraw.drawText(slotX + slotWidth - UiDraw.scale(8) - (int) UiDraw.glyphLayout.width,
              textY, color, batch, count);
        }
        break;
      }
      case HEADER: {
        int plan = row.plan;
        Color headerColor = plan >= 0 && plan < 4 ? ArmyPlansBar.planColors[plan] : UiDraw.highlightColor;
        // Only the first wrapped line of a step has an optionNumber, so the "n." prefix is drawn
        // once per step.
        if (row.optionNumber > 0) {
          int n = row.optionNumber;
          UiDraw.drawText(textX + UiDraw.scale(10), y, headerColor, batch, Align.appendNumber(n, ".", new StringBuilder()));
        }
        UiDraw.drawText(textX + UiDraw.scale(24), y, UiDraw.textColor, batch, text);
        break;
      }
      case HINT: {
        int bulletX = textX + UiDraw.scale(3);
        int bulletY = y + UiDraw.scale(6);
        batch.setColor(UiDraw.highlightColor.r, UiDraw.highlightColor.g, UiDraw.highlightColor.b, 0.70f);
        drawBox(batch, bulletX, bulletY, Math.max(2, UiDraw.scale(3)), Math.max(2, UiDraw.scale(3)));
        batch.setColor(Color.WHITE);
        UiDraw.drawText(textX + UiDraw.scale(10), y, UiDraw.dimTextColor, batch, text);
        break;
      }
      case BULLET:
        UiDraw.drawText(textX + UiDraw.scale(14), y, UiDraw.dimTextColor, batch, text);
        break;
      }
    }

    // The close mark sits on soundOnButton, with a hover shade value of 0.22 when smooth, 0.12
    // when active, and no box otherwise.
    float closeAlpha = soundOnButton.smooth ? 0.22f : soundOnButton.active ? 0.12f : 0.0f;
    if (closeAlpha > 0) {
      batch.setColor(0, 0, 0, closeAlpha);
      drawBox(batch, soundOnButton.x, soundOnButton.y, soundOnButton.width, soundOnButton.width);
      batch.setColor(Color.WHITE);
    }
    batch.setColor(UiDraw.textColor);
    int center = soundOnButton.width / 2;
    int cx = soundOnButton.x + center;
    int cy = soundOnButton.y + center;
    // Each bar is 52% of the button width and rotated by ±45 degrees about its centre; a width of
    // 20 gives bars 10 long.
    int size = (int) (soundOnButton.width * 0.52f);
    int t = Math.max(2, UiDraw.scale(2));
    LazyTexture img = ImageManager.getImage(ImageAssets.pixelImage);
    if (img != null) {
      // Two crossed bars form the close mark.
      for (int k = 0; k < 2; k++) {
        img.ensureLoaded();
        int regionWidth = img.width;
        img.ensureLoaded();
        img.drawRegion(batch, cx - size / 2, cy - t / 2, size / 2, t / 2, size, t, 1f, 1f, (k == 0 ? 45f : -45), 0, regionWidth, img.height, false);
      }
    }
    batch.setColor(Color.WHITE);
  }

  public final void layout(int screenWidth, int screenHeight) {
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    // The width is 36% of UiDraw.screenWidth, clamped to 180..254 scaled; at 600 with a scale that
    // returns its argument this gives 216, so listX = 600 - 216 - 8 = 376.
    listWidth = Math.min(UiDraw.scale(254), Math.max(UiDraw.scale(180), (int) (UiDraw.screenWidth * 0.36f)));
    listX = UiDraw.screenWidth - listWidth - UiDraw.scale(8);
    buttonSize = UiDraw.scale(34);
    buttonX = UiDraw.screenWidth - buttonSize - UiDraw.scale(8);
    int guideY = 8;
    buttonY = MathUtil.clampRange(guideY, screenHeight - buttonSize, screenWidth);
    // Only the "?" button is placed here; the frame, the slots and the close button are placed by
    // rebuildRows.
    soundOffButton.x = buttonX;
    soundOffButton.y = buttonY;
    soundOffButton.width = buttonSize;
    soundOffButton.height = buttonSize;
    rebuildRows();
  }

  public final void rebuildRows() {
    // The cache is updated first, so the next draw sees matching values and does not rebuild
    // again.
    lastPlan = selectedPlan;
    lastHeight = listWidth;
    lastLabel = GameSettings.getInstance().language;
    int maxHeight = screenHeight - screenWidth - UiDraw.scale(16);

    // Each pass drops more optional rows until the list fits or the last pass is reached.
    for (int degrade = 0; degrade < 3; degrade++) {
      // Pass 0 keeps every row, pass 1 drops the tips, and pass 2 also drops the unselected plans'
      // hints and the pick prompt; the title, the options and the selected plan's steps are always
      // kept.
      items.clear();
      items.add(new GuideRow(TITLE, LanguageManager.translate("army_plans_guide_title")));
      for (int plan = 0; plan < 4; plan++) {
        String label = plan >= 0 && plan < 4 ? LanguageManager.translate(ArmyPlansBar.planNames[plan]) : "";
        GuideRow option = new GuideRow(OPTION, label);
        option.plan = plan;
        items.add(option);
        if (plan == selectedPlan) {
          String[] guideSteps = GUIDE_STEPS[plan];
          for (int i = 0; i < guideSteps.length; i++) {
            String key = guideSteps[i];
            String step = LanguageManager.translate(key);
            ArrayList lines = wrapText(getContentWidth() - UiDraw.scale(24), step);
            for (int j = 0; j < lines.size(); j++) {
              String lineText = (String) lines.get(j);
              GuideRow lineRow = new GuideRow(HEADER, lineText);
              lineRow.plan = plan;
              lineRow.optionNumber = j == 0 ? i + 1 : 0;
              items.add(lineRow);
            }
          }
        } else if (degrade < 2) {
          String hint = ArmyPlansBar.getPlanHint(plan);
          ArrayList lines = wrapText(getContentWidth() - UiDraw.scale(14), hint);
          for (int i = 0; i < lines.size(); i++) {
            String lineText = (String) lines.get(i);
            GuideRow hr = new GuideRow(BULLET, lineText);
            hr.plan = plan;
            items.add(hr);
          }
        }
      }
      // The pick prompt appears only while no plan is selected.
      if (selectedPlan == -1) {
        if (degrade < 2) {
          items.add(new GuideRow(SPACE, null));
          String pickHint = LanguageManager.translate("army_plans_guide_pick");
          ArrayList lines = wrapText(getContentWidth() - UiDraw.scale(10), pickHint);
          for (int i = 0; i < lines.size(); i++) {
            String lineText = (String) lines.get(i);
            items.add(new GuideRow(HINT, lineText));
          }
        }
      }
      if (degrade < 1) {
        items.add(new GuideRow(SPACE, null));
        for (int i = 0; i < TIP_KEYS.length; i++) {
          String key = TIP_KEYS[i];
          String tip = LanguageManager.translate(key);
          ArrayList lines = wrapText(getContentWidth() - UiDraw.scale(10), tip);
          for (int j = 0; j < lines.size(); j++) {
            String lineText = (String) lines.get(j);
            items.add(new GuideRow(HINT, lineText));
          }
        }
      }

      // The total starts with 10 scaled pixels of padding at the top and at the bottom.
      int total = UiDraw.scale(10) * 2;
      for (GuideRow row : items) {
        total += rowHeight(row.type);
      }
      // The last pass is accepted even when too tall, and listHeight is then capped at maxHeight
      // but not below 80 scaled; with total 300 and maxHeight 250 it becomes 250, and draw skips
      // rows past the bottom.
      if (total <= maxHeight || degrade == 2) {
        listHeight = Math.min(total, Math.max(UiDraw.scale(80), maxHeight));
        break;
      }
    }

    listY = MathUtil.clampRange(8, screenHeight - listHeight, screenWidth);
    frame.x = listX;
    frame.y = listY;
    frame.width = listWidth;
    frame.height = listHeight;

    // The close button is a 20-scaled-pixel square inset 8 from the list's top-right corner.
    int closeSize = UiDraw.scale(20);
    soundOnButton.x = listX + listWidth - closeSize - UiDraw.scale(8);
    soundOnButton.y = listY + UiDraw.scale(8);
    soundOnButton.width = closeSize;
    soundOnButton.height = closeSize;

    int rowY = listY + UiDraw.scale(10);
    for (int i = 0; i < slots.length; i++) {
      // Slots are first shrunk to zero, so only slots that are placed below keep a hit area.
      slots[i].width = 0;
      slots[i].height = 0;
    }
    // Each slot is laid over its option row using the same rectangle that draw fills: x+6, y-2,
    // width minus 12, one OPTION row high.
    for (GuideRow row : items) {
      row.y = rowY;
      if (row.type == OPTION && row.plan >= 0 && row.plan < slots.length) {
        slots[row.plan].x = listX + UiDraw.scale(6);
        slots[row.plan].y = rowY - UiDraw.scale(2);
        slots[row.plan].width = listWidth - UiDraw.scale(12);
        slots[row.plan].height = rowHeight(OPTION);
      }
      rowY += rowHeight(row.type);
    }
  }

  /**
   * Content width is the list width minus 12 scaled pixels on each side; callers subtract more to
   * match the indents used in draw.
   */
  public final int getContentWidth() { return listWidth - UiDraw.scale(12) * 2; }
}
