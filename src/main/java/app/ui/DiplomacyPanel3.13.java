/*
 * Draws the domination section of a diplomacy panel for the viewed country and manages one
 * indicator button. The section has an autonomy track split into three tiers with labels and a
 * description, tribute rows with a trend line, a vassal integration bar and the decree cost.
 * Drawing places rows at the fields cachedHeight, tributeRowY, cachedLayoutY and decreeCostY,
 * which must be set before drawing, and it draws nothing while cachedHeight still holds
 * Integer.MIN_VALUE. Hovering a region writes its tooltip text into caption. refreshIndicator
 * either follows the MapScreen clipboard model's version or, for a few calls after a restart,
 * polls the formable candidates of the player country.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.MapScreen;
import app.editor.MapScreen.ClickHandler;
import app.editor.MapScreen.ClickListener;
import app.editor.MapScreen.DragHandler;
import app.editor.MapScreen.FocusHandler;
import app.editor.MapScreen.NextListener;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.effects.SmoothPoint;
import app.util.MathUtil;
import ui.cell.Button;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.ArrayList;

public final class DiplomacyPanel3 extends HudBase {
   public static final Color ACTIVE_COLOR = UiDraw.textColor;
   public static final Color neutralColor = UiDraw.mutedColor;
   public static final Color COLOR_BLUE = UiDraw.pickColor("3359a6ff", "598cf2ff");
   public static final Color COLOR_BRONZE = UiDraw.pickColor("8c661aff", "d9a633ff");
   /**
    * Percent positions of the tier boundaries on the autonomy track, giving three segments: 0–20,
    * 20–45 and 45–100.
    */
   public static final float[] DOMINATION_TRACK_BREAKPOINTS = new float[]{0.0F, 20.0F, 45.0F, 100.0F};
   public NationInfo selectedNation;
   public CountryState country;
   public boolean isOpen;
   public ClickListener onClick;
   /**
    * Integer.MIN_VALUE means "layout not computed yet". Of these fields, drawTierPanel only checks
    * cachedHeight, so all of them must be set together.
    */
   public int layoutTopY = Integer.MIN_VALUE;
   public int cachedHeight = Integer.MIN_VALUE;
   public int tributeRowY = Integer.MIN_VALUE;
   public int cachedLayoutY = Integer.MIN_VALUE;
   public int decreeCostY = Integer.MIN_VALUE;
   /**
    * Buffer that wrapText fills with wrapped description lines; drawTierPanel reads only the first
    * linesUsed entries.
    */
   public final String[] labels = new String[2];
   public int year = 1;
   public int selectedId = -1;
   public int partnerSelectedIndex = -1;
   public String tip = null;
   public float flashTimer = -1.0F;
   public boolean closeAfterDeploy = false;
   public int point = 20;
   public int mainTab = 0;
   public final ArrayList<int[]> rowRects = new ArrayList<>();
   public int nSwap = 0;
   public int playerColorIndex = 0;
   public int panelDepth = 0;
   public int forgiveButtonY = 0;
   public final SmoothPoint propTypeAnim = new SmoothPoint();
   public int slotHeight = 0;
   public int currentY = 0;
   public int forgiveButtonCenterY = 0;
   public int contentHeight = 0;
   public int depositScrollOffset = 0;
   public int forgiveness = 0;
   public int forgiveButtonX = 0;
   public int lastYear = 0;
   public int forgiveButtonW = 0;
   public String caption = null;
   public String collapseTip = null;
   /**
    * Calls left in the polling window that refreshIndicator opens on restart; 0 means it follows
    * the clipboard model version instead.
    */
   public int cooldownFrames = 0;
   /**
    * Last clipboard model version seen by refreshIndicator; -1 when none has been seen.
    */
   public int lastClick = -1;
   public final FocusHandler focusHandler;
   public final DragHandler dragHandler;
   public final ClickHandler clickHandler;
   public final NextListener nextListener;
   public final Button cropCover;
   public final TextButton posToNationButton;
   public final TextButton rowButton;
   public final TextButton btnClose;
   public final TextButton cedeLandButton;
   public final TextButton uprisingButton;
   public final TextButton activeIndicator;
   public final TextButton bribeButton;

   // Draws the autonomy tier track, the tribute trend and the vassal integration bar.
   public final void drawTierPanel(k_2 batch, int x, int y, int width, int height, int padding, int minY) {
      // Skips all drawing until layout has set cachedHeight and a country is selected.
      if (this.cachedHeight != Integer.MIN_VALUE && this.country != null) {
         CountryState player = GameState.get().playerCountry;
         if (player == null) {
            return;
         }
         int left = x + padding;
         int trackW = width - padding * 2;
         // Maps the screen pointer into virtual UI units; with a 1920-wide screen and a
         // virtualWidth of 960 the scale is 2, so pointer x 400 becomes 200.
         float scaleX = (float)AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
         float scaleY = (float)AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
         int mouseX = (int)(AppSupport.inputHandler.getX() / scaleX);
         int mouseY = (int)(AppSupport.inputHandler.getY() / scaleY);
         // -1 when the pointer is outside the visible part of the panel
         int hoverY = mouseY < minY || mouseY > y + height ? -1 : mouseY;
         int sectionTop = this.cachedHeight;
         float value = WarBalance.getAutonomy(this.country);
         int tier = WarBalance.getAutonomyTier(value);
         BitmapFont primaryFont = UiDraw.font;
         String tierLabelRaw = LanguageManager.format("dip_tier_autonomy", Math.round(value));
         float trackWF = trackW;
         String tierLabelFitted = UiDraw.ellipsize(primaryFont, tierLabelRaw, trackWF, "…");
         UiDraw.drawHeading(left, sectionTop, ACTIVE_COLOR, batch, tierLabelFitted);
         int trackTop = getTitleLineHeight() + sectionTop;
         int trackY = UiDraw.px(8) + trackTop;
         int trackH = UiDraw.px(10);
         UiDraw.fillRect(batch, left, trackY, trackW, trackH, UiDraw.trackColor);

         for (int i = 0; i < 3; ++i) {
            // Turns the breakpoint percentages into pixels. With trackW 200 and left 10, segment 1
            // runs from round(20*200/100)+10 = 50 to round(45*200/100)+10 = 100.
            int segStart = Math.round(DOMINATION_TRACK_BREAKPOINTS[i] * trackWF / 100.0F) + left;
            int segEnd = Math.round(DOMINATION_TRACK_BREAKPOINTS[i + 1] * trackWF / 100.0F) + left;
            Color tierColor = getStateColor(i);
            // Passes the tier colour with alpha 1 for the active tier and 0.22 for the others, so
            // only the current tier stands out.
            batch.G(tierColor.r, tierColor.g, tierColor.b, i == tier ? 1.0F : 0.22F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, segStart, trackY, segEnd - segStart, trackH);
         }

         // Tick marks sit only at the two inner breakpoints, 2 px wide and centred on the
         // boundary.
         for (int i = 1; i < 3; ++i) {
            UiDraw.fillRect(batch, Math.round(DOMINATION_TRACK_BREAKPOINTS[i] * trackWF / 100.0F) + left - UiDraw.px(1), trackY, UiDraw.px(2), trackH, UiDraw.tickColor);
         }

         batch.H(Color.WHITE);
         UiDraw.drawFrame(left, trackY, trackW, trackH, UiDraw.px(1), ACTIVE_COLOR, batch);
         // Clamps the value to 0–100 before mapping, then keeps the marker inside the frame. With
         // left 10 and trackW 200, a value of 100 gives valueX 210, which is pulled back to 210 -
         // px(2).
         int valueX = Math.round(Math.max(0.0F, Math.min(100.0F, value)) * trackWF / 100.0F) + left;
         int minMarkerX = UiDraw.px(1) + left;
         int right = left + trackW;
         int markerX = Math.max(minMarkerX, Math.min(right - UiDraw.px(2), valueX));
         UiDraw.fillRect(batch, markerX - UiDraw.px(1), trackY - UiDraw.px(1), UiDraw.px(2), UiDraw.px(2) + trackH, ACTIVE_COLOR);
         UiDraw.drawMarker(markerX, trackY - UiDraw.scaledPx(3.0F), UiDraw.scaledPx(3.5F), 0.0F, ACTIVE_COLOR, batch);
         int labelTop = UiDraw.px(5) + (trackY + trackH);
         if (UiDraw.font != null) {
            int labelPad = UiDraw.px(8);
            int breakPuppetPx = Math.round(trackWF * DOMINATION_TRACK_BREAKPOINTS[1] / 100.0F) + left;
            int breakVassalPx = Math.round(trackWF * DOMINATION_TRACK_BREAKPOINTS[2] / 100.0F) + left;
            String lblPuppet = LanguageManager.get("dip_tier_puppet");
            String lblVassal = LanguageManager.get("dip_tier_vassal");
            String lblDominion = LanguageManager.get("dip_tier_dominion");
            // Each label width is measured with a flag telling whether that tier is the active
            // one.
            int wPuppet = measureText(lblPuppet, tier == 0);
            int wVassal = measureText(lblVassal, tier == 1);
            int wDominion = measureText(lblDominion, tier == 2);
            // Center labels in their segments, keeping them clear of the active label
            int xVassalBtn = Math.max((breakVassalPx - breakPuppetPx - wVassal) / 2 + breakPuppetPx, tier == 0 ? left + wPuppet + labelPad : left);
            // Centres the dominion label in its segment and pushes it past the vassal label when
            // tier is 0 or 1. The outer min then keeps it from running past the right edge.
            int xDominionBtn = Math.min(Math.max((right - breakVassalPx - wDominion) / 2 + breakVassalPx, tier <= 1 ? xVassalBtn + wVassal + labelPad : left), right - wDominion);
            if (tier == 2) {
               // When dominion is active, it keeps its full position and the vassal label is moved
               // left instead, leaving labelPad between them.
               xVassalBtn = Math.min(xVassalBtn, xDominionBtn - labelPad - wVassal);
            }

            // The active label always gets its full measured width. An inactive label is limited
            // to the space before the next label, so fitting can shorten it.
            drawFittedText(0, tier, left, tier == 0 ? wPuppet : xVassalBtn - labelPad - left, labelTop, batch, lblPuppet);
            drawFittedText(1, tier, xVassalBtn, tier == 1 ? wVassal : Math.min(wVassal, xDominionBtn - labelPad - xVassalBtn), labelTop, batch, lblVassal);
            drawFittedText(2, tier, xDominionBtn, tier == 2 ? wDominion : right - xDominionBtn, labelTop, batch, lblDominion);
         }

         // Recomputes the same tier as above to choose the description text key.
         int triggeredTier = WarBalance.getAutonomyTier(WarBalance.getAutonomy(this.country));
         int linesUsed = this.wrapText(trackW, LanguageManager.get(triggeredTier != 0 ? (triggeredTier != 1 ? "dip_tier_dominion_desc" : "dip_tier_vassal_desc") : "dip_tier_puppet_desc"));
         int descYStart = getTitleLineHeight() + labelTop;
         descYStart = UiDraw.px(6) + descYStart;

         for (int i = 0; i < linesUsed; ++i) {
            String line = this.labels[i];
            UiDraw.drawText(left, getTitleLineHeight() * i + descYStart, ACTIVE_COLOR, batch, line);
         }

         // Builds the tier tooltip only while the pointer is inside the track width and within the
         // section's measured height.
         if (mouseX >= left && mouseX <= right && hoverY >= sectionTop && hoverY < this.measureTierHeight() + sectionTop) {
            StringBuilder tooltip = new StringBuilder(MenuScreen2.iconTag(ImageAssets.linkIcon));
            tooltip.append(LanguageManager.get("tt_dip_autonomy"));

            for (int i = 0; i < 3; ++i) {
               int tierLow = Math.round(DOMINATION_TRACK_BREAKPOINTS[i]);
               // Tooltip ranges are inclusive integers. Tier 1 shows 20-44, and the last tier's
               // upper bound is fixed at 100.
               int tierHigh = i == 2 ? 100 : Math.round(DOMINATION_TRACK_BREAKPOINTS[i + 1]) - 1;
               tooltip.append("\n[H]");
               String prefix;
               if (i == tier) {
                  int tickImg = ImageAssets.checkIcon;
                  prefix = MenuScreen2.coloredIconTag(getStateColor(i), tickImg);
               } else {
                  // Inactive tiers get the fixed "[I:-1] " tag instead of the coloured check icon.
                  prefix = "[I:-1] ";
               }

               tooltip.append(prefix);
               if (i == tier) {
                  tooltip.append(UiDraw.colorTag(getStateColor(i)));
               }

               String tierName = LanguageManager.get(i == 0 ? "dip_tier_puppet" : (i == 1 ? "dip_tier_vassal" : "dip_tier_dominion"));
               tooltip.append(tierName);
               tooltip.append(" (").append(tierLow).append('-').append(tierHigh).append(')');
               if (i == tier) {
                  // Closes the colour tag opened above, so only the active tier's name and range
                  // are coloured.
                  tooltip.append("[]");
               }

               tooltip.append("\n[S][I:-1] ").append(LanguageManager.get(i == 0 ? "dip_tier_puppet_desc" : (i == 1 ? "dip_tier_vassal_desc" : "dip_tier_dominion_desc")));
            }

            this.caption = tooltip.toString();
         }

         drawDivider(batch, left, this.measureTierHeight() + this.cachedHeight, trackW);
         // Draws tribute rows twice in a chain. The call with true starts at tributeRowY, its
         // returned y is where the call with false starts, and that call's returned y places the
         // trend line.
         int tributeY = this.drawTributePanel(batch, left, this.drawTributePanel(batch, left, this.tributeRowY, trackW, true, player), trackW, false, player);
         String tribLineRaw = LanguageManager.get(this.getTributeTrendKey());
         // Capitalise the first letter of the trend text
         String tribLineFitted = fitText(trackW, tribLineRaw != null && !tribLineRaw.isEmpty() && Character.isLowerCase(tribLineRaw.charAt(0))
                 ? Character.toUpperCase(tribLineRaw.charAt(0)) + tribLineRaw.substring(1) : tribLineRaw, true);
         String tribLine = this.getTributeTrendKey();
         // A rising trend is shown in the warning colour, a falling one in the good colour, and
         // any other key in the neutral colour.
         Color tribCol = "dip_tribute_ld_up".equals(tribLine) ? UiDraw.warningColor : ("dip_tribute_ld_down".equals(tribLine) ? UiDraw.goodColor : neutralColor);
         UiDraw.drawText(left, tributeY, tribCol, batch, tribLineFitted);
         int vassalSepY = this.tributeRowY;
         int cardsH = getCardHeight() * 2;
         // The divider sits below the two stacked cards and a title line, measured from
         // tributeRowY.
         drawDivider(batch, left, MathUtil.offsetY(4, getTitleLineHeight() + cardsH, vassalSepY), trackW);
         int vassalTop = this.cachedLayoutY;
         float vp = this.getIntegrationProgressWith(player);
         int vTier = WarBalance.getIntegrationTier(vp);
         // Integration at 100 or more counts as merged, which switches the bar from blue to
         // bronze.
         boolean vMerged = vp >= 100.0F;
         UiDraw.drawHeading(left, vassalTop, ACTIVE_COLOR, batch, UiDraw.ellipsize(UiDraw.font, LanguageManager.format("dip_vassal_integration", Math.round(vp), vTier), trackWF, "…"));
         int barH = UiDraw.px(10);
         int barY = UiDraw.px(8) + (getTitleLineHeight() + vassalTop);
         Color barCol = vMerged ? COLOR_BRONZE : COLOR_BLUE;
         UiDraw.fillRect(batch, left, barY, trackW, barH, UiDraw.trackColor);
         // Fill width in pixels after clamping to 0–100. For example vp 37.5 with trackW 200 gives
         // 75; a zero-width fill is skipped.
         int vp100 = Math.round(Math.max(0.0F, Math.min(100.0F, vp)) * trackWF / 100.0F);
         if (vp100 > 0) {
            UiDraw.fillRect(batch, left, barY, vp100, barH, barCol);
         }

         // Draws quarter marks at 25, 50 and 75 percent of the bar.
         for (int i = 1; i < 4; ++i) {
            UiDraw.fillRect(batch, Math.round(trackW * i * 25.0F / 100.0F) + left, barY, UiDraw.px(1), barH, ACTIVE_COLOR);
         }

         UiDraw.drawFrame(left, barY, trackW, barH, UiDraw.px(1), ACTIVE_COLOR, batch);
         if (mouseX >= left && mouseX <= right && hoverY >= vassalTop && hoverY < barY + barH) {
            this.caption = LanguageManager.get("tt_dip_vassal_integration");
         }

         long treatyCost = WarBalance.getDecreeCost(player);
         String costText = fitText(trackW, LanguageManager.format("dip_vassal_decree_cost", UiDraw.formatNumber(treatyCost)), true);
         // Turns the cost text to the warning colour when the player's diplomacy points are below
         // the decree cost.
         Color costCol = player.diplomacyPoints < treatyCost ? UiDraw.warningColor : neutralColor;
         UiDraw.drawText(left, this.decreeCostY, costCol, batch, costText);
      }
   }

   public final void refreshIndicator(boolean restart) {
      if (this.activeIndicator == null) {
         return;
      }

      NationInfo forced = this.selectedNation;
      // Hides the indicator and ends any polling when no nation is selected or the selected
      // nation's id does not match selectedId.
      if (forced == null || this.selectedId == -1 || forced.id != this.selectedId) {
         this.activeIndicator.visible = false;
         this.cooldownFrames = 0;
         return;
      }

      MapScreen me = MapScreen.instance;
      if (restart) {
         // A restart opens a polling window of four calls.
         this.cooldownFrames = 4;
      }

      // Outside the polling window the indicator follows the clipboard model, updated only when
      // its version changes, so the same version never resets visibility twice.
      if (this.cooldownFrames <= 0 && me != null) {
         GameSession gs = me.clipboardModel;
         int ver = gs.version;
         if (ver != this.lastClick) {
            this.lastClick = ver;
            this.activeIndicator.visible = gs.showIndicator;
         }

         return;
      }

      // During the window each call uses up one step and shows the indicator only if the player
      // country has formable candidates.
      this.cooldownFrames--;
      CountryState current = GameState.instance != null ? GameState.instance.playerCountry : null;
      boolean shouldShow = false;
      if (current != null) {
         shouldShow = !FormableManager.getInstance().getCandidates(current).isEmpty();
      }

      this.activeIndicator.visible = shouldShow;
      // Polling ends early once the indicator is shown, or when the count reaches zero. It then
      // records the current version so that only later version changes override the result. For
      // example, after a restart with no candidates, the calls run with 3, 2, 1 and 0 left, and
      // the last of them stops polling.
      if (shouldShow || this.cooldownFrames <= 0) {
         this.cooldownFrames = 0;
         this.lastClick = me != null ? me.clipboardModel.version : -1;
      }
   }
}
