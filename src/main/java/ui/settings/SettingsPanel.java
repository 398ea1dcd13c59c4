/*
 * Lays out and draws a settings dialog made of a header with three tabs, a scrollable content area
 * and a footer with reset, apply and back buttons, and routes touches to those buttons. layout
 * must run first: it fills every geometry field the draw and hit-test methods read and rebuilds
 * all six buttons. It wires the tabs to SettingsClickTask mode 0 and the footer buttons to
 * ButtonActionTask modes 0 to 2, and both call back into the listener. The touch methods walk
 * allButtons to pair a press with its release.
 */
package ui.settings;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.TextButton;
import app.util.MathUtil;

public final class SettingsPanel {
   /**
    * Panel geometry in screen pixels, all written by layout; the content area starts at panelY
    * plus headerHeight and is contentHeight pixels tall.
    */
   public int panelX = 0;
   public int panelY = 0;
   public int panelWidth = 0;
   public int panelHeight = 0;
   public int headerHeight = 0;
   public int footerHeight = 0;
   public int contentHeight = 0;
   /**
    * True when the screen height passed to layout is below dp(640); it switches the header, footer
    * and title arrangement.
    */
   public boolean compact = false;
   public final SettingsPanel.SettingsPanelListener listener;
   /**
    * Tabs in the order general, screen, graphics; the entries are null until layout runs.
    */
   public final TextButton[] tabButtons = new TextButton[3];
   public TextButton resetButton;
   public TextButton applyButton;
   public TextButton backButton;
   /**
    * Tabs in slots 0 to 2 and reset, apply and back in slots 3 to 5, searched in that order by the
    * touch handlers.
    */
   public final TextButton[] allButtons = new TextButton[6];
   /**
    * Always true in the full layout; in the compact layout, true only when the title fits beside
    * the tabs.
    */
   public boolean titleVisible = false;
   public int titleX = 0;
   public int titleY = 0;
   /**
    * Height of the footer's top band that holds the divider and the unsaved mark; the footer
    * buttons start just below it.
    */
   public int titleBarHeight = 0;

   public SettingsPanel(SettingsPanel.SettingsPanelListener listener) {
      this.listener = listener;
   }

   public static int measureRowWidth(int count, boolean compact) {
      return LayoutMath.inset(14, 2, count) - (compact ? UiDraw.dp(10) : 0);
   }

   /**
    * Compact headers stack dp(10) top padding, the tab row and a dp(10) gap; full headers stack
    * the title header, the tab row and dp(14). Example, where dp(10) returns 10 and dp(14) returns
    * 14, with tab height 30 and title header 46: full gives 46 + 30 + 14 = 90, compact gives 10 +
    * 30 + 10 = 50.
    */
   public static int measureHeight(boolean compact) {
      int height;
      if (compact) {
         int gap = UiDraw.dp(10);
         int tabs = measureTabHeight() + gap;
         height = UiDraw.dp(10) + tabs;
      } else {
         int header = measureHeaderHeight();
         int tabs = measureTabHeight() + header;
         height = UiDraw.dp(14) + tabs;
      }
      return height;
   }

   /**
    * Half-open test: the left and top edges count as inside, but x = left + width or y = top +
    * height does not, so touching buttons never both match.
    */
   public static boolean containsButtonAt(TextButton button, int x, int y) {
      int left = button.x;
      if (x >= left && x < left + button.width) {
         int top = button.y;
         if (y >= top && y < top + button.height) {
            return true;
         }
      }
      return false;
   }

   /**
    * Draws a line dp(1) high, never under one pixel, from the pixel image, with the divider
    * color's components and the given alpha handed to the batch first and Color.WHITE handed back
    * after. A zero or negative width draws nothing, which happens when the unsaved mark leaves no
    * room.
    */
   public static void drawDivider(float alpha, int x, int y, int width, com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
      if (width <= 0) {
         return;
      }
      Color color = UiDraw.dividerColor;
      batch.setColor(color.r, color.g, color.b, alpha);
      ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, width, Math.max(1, UiDraw.dp(1)));
      batch.setColor(Color.WHITE);
   }

   /**
    * Uses the body font's line height rounded up, or 14 × density × fontScale when no body font is
    * loaded, plus dp(8).
    */
   public static int measureButtonHeight() {
      Color accent = WidgetUtils.accentColor;
      BitmapFont font = UiDraw.bodyFont;
      int lineHeight = font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 14.0F * UiDraw.fontScale);
      return UiDraw.dp(8) + lineHeight;
   }

   public static int measureTabHeight() {
      int minHeight = UiDraw.dp(30);
      return MathUtil.padAtLeast(12, WidgetUtils.getLineHeight(), minHeight);
   }

   /**
    * Computed like the tab height but from the title font, with 22 × density × fontScale as the
    * fallback line height, 22 as padding and a dp(46) floor.
    */
   public static int measureHeaderHeight() {
      int minHeight = UiDraw.dp(46);
      Color accent = WidgetUtils.accentColor;
      BitmapFont font = UiDraw.titleFont;
      return MathUtil.padAtLeast(22, font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 22.0F * UiDraw.fontScale), minHeight);
   }

   /**
    * The footer divider runs dp(14) in from each panel side at half the top band's height. When
    * unsaved is true and a body font exists, it splits around a centered warning dot and label.
    * The three footer buttons are then drawn if layout has created them.
    */
   public final void drawPanel(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, boolean unsaved, float alpha) {
      int footerTop = panelY + panelHeight - footerHeight;
      int dividerY = titleBarHeight / 2 + footerTop;
      int left = panelX;
      int dividerStart = UiDraw.dp(14) + left;
      int dividerEnd = panelX + panelWidth - UiDraw.dp(14);
      if (unsaved && UiDraw.bodyFont != null) {
         String label = LanguageManager.translate("settings_unsaved");
         GlyphLayout layout = UiDraw.glyphLayout;
         layout.setText(UiDraw.bodyFont, label);
         int textWidth = (int) layout.width;
         // The dot is at least dp(5), or 80% of the cap height if larger, and below it is
         // vertically centered on the text's cap height.
         int dotSize = Math.max(UiDraw.dp(5), Math.round(UiDraw.bodyFont.getCapHeight() * 0.8F));
         int markWidth = MathUtil.joinWidth(6, dotSize, textWidth);
         int panelLeft = panelX;
         // The mark is centered in the panel and each divider stops dp(10) short of it; e.g. panel
         // 0..400, mark 150..250 and gaps of 10 and 14 give a left segment 14..140 and a right
         // segment 260..386.
         int markX = Geometry.Align.center(panelWidth, markWidth, 2, panelLeft);
         int gap = UiDraw.dp(10);
         float dividerAlpha = 0.35F * alpha;
         // dividers on both sides of the centered "unsaved" mark
         drawDivider(dividerAlpha, dividerStart, dividerY, markX - gap - dividerStart, batch);
         int rightStart = markWidth + markX + gap;
         drawDivider(dividerAlpha, rightStart, dividerY, dividerEnd - rightStart, batch);
         int textY = UiDraw.centerTextY(UiDraw.bodyFont, footerTop, titleBarHeight);
         Color color = UiDraw.warningColor;
         batch.setColor(WidgetUtils.withAlpha(color, alpha));
         ImageManager.getImage(ImageAssets.pixelImage).draw(batch, markX, Math.round((UiDraw.bodyFont.getCapHeight() - dotSize) / 2.0F) + textY, dotSize, dotSize);
         batch.setColor(Color.WHITE);
         // The label starts dp(6) after the dot and uses the warning color scaled by alpha.
         UiDraw.drawText(UiDraw.dp(6) + (markX + dotSize), textY, WidgetUtils.withAlpha(color, alpha), batch, label);
      } else {
         drawDivider(alpha * 0.35F, dividerStart, dividerY, dividerEnd - dividerStart, batch);
      }

      TextButton reset = resetButton;
      if (reset != null) {
         reset.draw(batch, 0, 0);
      }

      TextButton apply = applyButton;
      if (apply != null) {
         apply.draw(batch, 0, 0);
      }

      TextButton back = backButton;
      if (back != null) {
         back.draw(batch, 0, 0);
      }
   }

   /**
    * Title style follows layout: the compact title in compact mode, the large title when a title
    * font exists, and the plain title otherwise. In full mode titleX is the panel center; in
    * compact mode it is the left padding.
    */
   public final void drawTitleAndTabs(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, float alpha) {
      if (titleVisible) {
         String title = LanguageManager.translate("settings_title");
         if (compact) {
            UiDraw.drawCompactTitle(titleX, titleY, UiDraw.textColor, batch, title);
         } else if (UiDraw.titleFont != null) {
            UiDraw.drawLargeTitle(titleX, titleY, UiDraw.textColor, batch, title);
         } else {
            UiDraw.drawPlainTitle(titleX, titleY, UiDraw.textColor, batch, title);
         }
      }

      for (TextButton tab : tabButtons) {
         if (tab != null) {
            tab.draw(batch, 0, 0);
         }
      }

      int left = panelX;
      // A divider dp(6) above the content top closes the header, inset dp(14) from each side.
      drawDivider(alpha * 0.4F, UiDraw.dp(14) + left, panelY + headerHeight - UiDraw.dp(6), panelWidth - UiDraw.dp(28), batch);
   }

   /**
    * Shades the top edge only when scrolled past one pixel, and the bottom edge only when more
    * than one pixel of scroll remains, so no fade shows at either limit; nothing draws when there
    * is nothing to scroll.
    */
   public final void drawScrollArrows(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, float scroll, float maxScroll, float alpha) {
      if (maxScroll <= 0.0F) {
         return;
      }
      int barHeight = UiDraw.dp(14);
      int left = panelX;
      int barX = UiDraw.dp(6) + left;
      int barWidth = panelWidth - UiDraw.dp(12);
      if (scroll > 1.0F) {
         WidgetUtils.drawGradientBar(alpha * 0.3F, barX, this.getContentTop(), barWidth, barHeight, batch, true);
      }

      if (scroll < maxScroll - 1.0F) {
         WidgetUtils.drawGradientBar(alpha * 0.3F, barX, this.getContentTop() + contentHeight - barHeight, barWidth, barHeight, batch, false);
      }

      batch.setColor(Color.WHITE);
   }

   public final void drawScrollbar(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, float scroll, float maxScroll) {
      if (!(maxScroll <= 0.0F) && contentHeight > 0) {
         int barWidth = UiDraw.dp(8);
         int barX = panelX + panelWidth - barWidth - UiDraw.dp(6);
         float visible = contentHeight;
         // Thumb length is the visible share of all content, floored at dp(30); e.g. contentHeight
         // 400 and maxScroll 600 give 400 × 400 / 1000 = 160. Its offset maps scroll / maxScroll
         // onto the free track, so scroll 300 puts it 120 pixels down.
         int thumbHeight = Math.max(UiDraw.dp(30), (int) (contentHeight * (visible / (visible + maxScroll))));
         int top = this.getContentTop();
         int trackHeight = contentHeight;
         UiDraw.fillRect(batch, barX, top, barWidth, trackHeight, UiDraw.scrollTrackColor);
         UiDraw.fillRect(batch, UiDraw.dp(1) + barX, UiDraw.dp(1) + (top + (int) ((trackHeight - thumbHeight) * (scroll / maxScroll))), barWidth - UiDraw.dp(2),
               thumbHeight - UiDraw.dp(2), UiDraw.scrollThumbColor);
         batch.setColor(Color.WHITE);
      }
   }

   /**
    * Tests only the content area, with inclusive edges unlike the half-open button test; the
    * header and footer lie outside it.
    */
   public final boolean containsPoint(int x, int y) {
      int left = panelX;
      return x >= left && x <= left + panelWidth && y >= this.getContentTop() && y <= this.getContentTop() + contentHeight;
   }

   /**
    * Recomputes all geometry and replaces every button with new instances, so any pressed state is
    * dropped; tab colors depend on selectedTab only here, and contentSize is the full, unscrolled
    * content height.
    */
   public final void layout(int width, int height, int selectedTab, int contentSize) {
      this.compact = height < UiDraw.dp(640);
      this.panelWidth = MathUtil.insetCapped(16, width, UiDraw.dp(560));
      int padding = UiDraw.dp(14);
      int tabHeight = measureTabHeight();
      int minButtonHeight = UiDraw.dp(38);
      int buttonHeight = MathUtil.padAtLeast(18, WidgetUtils.getLineHeight(), minButtonHeight);
      this.titleBarHeight = measureButtonHeight();
      this.headerHeight = measureHeight(this.compact);
      boolean isCompact = this.compact;
      int barHeight = measureButtonHeight();
      int minFooterRow = UiDraw.dp(38);
      int lineHeight = WidgetUtils.getLineHeight();
      // Footer = top band + button row (dp(38) or line height + dp(18), whichever is larger) +
      // bottom padding of dp(10) in compact mode or dp(14) otherwise.
      this.footerHeight = Math.max(minFooterRow, UiDraw.dp(18) + lineHeight) + barHeight + (isCompact ? UiDraw.dp(10) : UiDraw.dp(14));
      // The panel grows to fit header, content and footer, but is capped at height − dp(16) in
      // compact mode or at the insetFloored bound otherwise; overflow shrinks only the content
      // area, and contentHeight is kept non-negative.
      int panelH = Math.min(this.compact ? height - UiDraw.dp(16) : MathUtil.insetFloored(60, height, UiDraw.dp(300)), this.headerHeight + contentSize + this.footerHeight);
      this.panelHeight = panelH;
      // Integer halving centers the panel and drops an odd leftover pixel.
      this.panelX = (width - this.panelWidth) / 2;
      this.panelY = (height - panelH) / 2;
      this.contentHeight = Math.max(0, panelH - this.headerHeight - this.footerHeight);
      String title = LanguageManager.translate("settings_title");
      int tabsX;
      int tabsWidth;
      int tabsY;
      if (this.compact) {
         // compact layout puts the title and the tabs in one row
         int titleWidth;
         if (UiDraw.titleFont != null) {
            GlyphLayout glyphs = UiDraw.glyphLayout;
            glyphs.setText(UiDraw.titleFont, title);
            titleWidth = (int) glyphs.width;
         } else {
            titleWidth = 0;
         }

         // The title shows only if at least dp(100) per tab remains after both paddings, the title
         // and a dp(18) gap; e.g. panel 560, padding 14, title 120 and gap 18 leave 394 ≥ 300, so
         // it shows.
         int freeWidth = this.panelWidth - padding * 2 - titleWidth - UiDraw.dp(18);
         boolean showTitle;
         if (UiDraw.titleFont != null && freeWidth >= UiDraw.dp(100) * 3) {
            showTitle = true;
         } else {
            showTitle = false;
         }

         this.titleVisible = showTitle;
         if (showTitle) {
            int afterTitle = this.panelX + padding + titleWidth;
            // Tabs start dp(18) after the title, or at the left padding when the title is hidden;
            // the title is then vertically centered on the tab row.
            tabsX = UiDraw.dp(18) + afterTitle;
         } else {
            tabsX = this.panelX + padding;
         }

         int top = this.panelY;
         tabsY = UiDraw.dp(10) + top;
         int left = this.panelX;
         tabsWidth = MathUtil.remainingWidth(left, this.panelWidth, padding, tabsX);
         this.titleX = left + padding;
         BitmapFont font = UiDraw.titleFont;
         this.titleY = font != null ? UiDraw.centerTextY(font, tabsY, tabHeight) : tabsY;
      } else {
         // The full layout puts the tabs below a title header of measureHeaderHeight and centers
         // the title in that header.
         this.titleVisible = true;
         tabsX = this.panelX + padding;
         int top = this.panelY;
         tabsY = measureHeaderHeight() + top;
         int panelW = this.panelWidth;
         tabsWidth = panelW - padding * 2;
         int left = this.panelX;
         this.titleX = panelW / 2 + left;
         int titleTop = this.panelY;
         this.titleY = measureHeaderHeight() / 2 + titleTop;
      }

      int tabGap = UiDraw.dp(4);
      // Three tabs share tabsWidth with dp(4) gaps, and cellOffset places each one by its index.
      int tabWidth = LayoutMath.solveLinearDivide(tabGap, 2, tabsWidth, 3);
      String[] labels = new String[]{LanguageManager.translate("settings_tab_general"), LanguageManager.translate("settings_tab_screen"), LanguageManager.translate("settings_tab_graphics")};
      int[] icons = new int[]{ImageAssets.tuneIcon, ImageAssets.desktopWindowsIcon, ImageAssets.paletteIcon};
      int tab = 0;
      TextButton[] tabs;
      while (true) {
         tabs = this.tabButtons;
         if (tab >= 3) {
            break;
         }
         boolean selected = selectedTab == tab;
         int tabX = MathUtil.cellOffset(tabWidth, tabGap, tab, tabsX);
         String label = labels[tab];
         Color background = selected ? UiDraw.accentButtonColor : UiDraw.tabColor;
         Color foreground = selected ? Color.WHITE : UiDraw.textColor;
         // Each tab's task carries its own index, which mode 0 hands to onTabSelected.
         SettingsClickTask task = new SettingsClickTask(this, tab, 0);
         TextButton button = new TextButton(tabX, tabsY, tabWidth, tabHeight, label, background, foreground, task);
         button.icon = icons[tab];
         button.wrapping = true;
         tabs[tab] = button;
         tab++;
      }

      // Footer buttons sit right below the footer's top band, where the divider is drawn.
      int buttonsY = this.panelY + this.panelHeight - this.footerHeight + this.titleBarHeight;
      int maxResetWidth = UiDraw.dp(150);
      int panelW = this.panelWidth;
      int sidePadding = padding * 2;
      // Reset gets 28% of the inner width, at most dp(150); apply and back split the rest around
      // two dp(8) gaps. E.g. inner width 532 gives reset 148 and leaves 384 for the other two.
      int resetWidth = Math.min(maxResetWidth, (int) ((panelW - sidePadding) * 0.28F));
      int buttonGap = UiDraw.dp(8);
      int sideWidth = LayoutMath.solveLinearDivide(buttonGap, 2, this.panelWidth - sidePadding - resetWidth, 2);
      int resetX = this.panelX + padding;
      String resetLabel = LanguageManager.translate("settings_reset");
      Color secondary = UiDraw.secondaryButtonColor;
      Color white = Color.WHITE;
      SettingsPanel.SettingsPanelListener panelListener = this.listener;
      ButtonActionTask resetTask = new ButtonActionTask(panelListener, 0);
      TextButton reset = new TextButton(resetX, buttonsY, resetWidth, buttonHeight, resetLabel, secondary, white, resetTask);
      this.resetButton = reset;
      reset.icon = ImageAssets.replayIcon;
      reset.text = LanguageManager.translate("settings_reset_tt");
      this.resetButton.wrapping = true;
      int applyX = this.panelX + padding + resetWidth + buttonGap;
      String applyLabel = LanguageManager.translate("settings_apply");
      Color accent = UiDraw.accentButtonColor;
      ButtonActionTask applyTask = new ButtonActionTask(panelListener, 1);
      TextButton apply = new TextButton(applyX, buttonsY, sideWidth, buttonHeight, applyLabel, accent, white, applyTask);
      this.applyButton = apply;
      apply.icon = ImageAssets.checkIcon;
      apply.wrapping = true;
      // The x positions chain: reset at the left padding, apply after reset plus a gap, and back
      // after apply plus another gap.
      int backX = this.panelX + padding + resetWidth + buttonGap + sideWidth + buttonGap;
      String backLabel = LanguageManager.translate("settings_back");
      ButtonActionTask backTask = new ButtonActionTask(panelListener, 2);
      TextButton back = new TextButton(backX, buttonsY, sideWidth, buttonHeight, backLabel, secondary, white, backTask);
      this.backButton = back;
      back.icon = ImageAssets.arrowBackIcon;
      back.wrapping = true;
      // Copies the tabs, then the footer buttons, into the touch list in search order.
      int slot = 0;
      TextButton[] all;
      while (true) {
         all = this.allButtons;
         if (slot >= 3) {
            break;
         }
         all[slot] = tabs[slot];
         slot++;
      }
      all[3] = this.resetButton;
      all[4] = this.applyButton;
      all[5] = this.backButton;
   }

   /**
    * Marks only the first interactive button under the point as pressed and consumes the touch;
    * returns false when no button is hit.
    */
   public final boolean onTouchDown(int x, int y) {
      for (TextButton button : allButtons) {
         if (button != null && button.interactive && containsButtonAt(button, x, y)) {
            button.smooth = true;
            return true;
         }
      }

      return false;
   }

   /**
    * Releases the first pressed button and consumes the touch even if the finger moved off it; the
    * button acts only if the release point is still inside its bounds.
    */
   public final boolean onTouchUp(int x, int y) {
      for (TextButton button : allButtons) {
         if (button != null && button.smooth) {
            button.smooth = false;
            if (containsButtonAt(button, x, y)) {
               button.act();
            }

            return true;
         }
      }

      return false;
   }

   // The names the settings screen's input adapter calls the members above by.
   public final TextButton[] buttons = allButtons;

   public final boolean touchDown(int x, int y) {
      return onTouchDown(x, y);
   }

   public final boolean touchUp(int x, int y) {
      return onTouchUp(x, y);
   }

   /** Whether the point lies in the scrolling content area between the header and the footer. */
   public final boolean contains(int x, int y) {
      int top = getContentTop();
      return x >= panelX && x < panelX + panelWidth && y >= top && y < top + contentHeight;
   }

   public final int getContentTop() {
      return panelY + headerHeight;
   }

   /**
    * Tabs call onTabSelected with 0 to 2, and the reset, apply and back buttons call reset,
    * onApply and onBack through ButtonActionTask.
    */
   public interface SettingsPanelListener {
      void onBack();

      void onApply();

      void reset();

      void onTabSelected(int i);
   }
}
