/*
 * Renders and handles input for a panel of institution tracks laid out in nine columns.
 * computeLayout reads node flags from InstitutionRules for each column and fills the single reused
 * Layout with the chip size, column offsets and cell sizes. trySetFocus checks what the country
 * can afford and then dispatches a GovernmentAction or plays a denial sound. drawEntry draws one
 * button with hover and press shading, and it sets the shared tooltip field while the panel draws.
 * Rect and Layout are mutable holders that are overwritten in place instead of being reallocated.
 */
package app.ui;

import app.audio.SoundPlayer.SoundEffect;
import app.editor.ScreenCallback;
import app.editor.UiDraw;
import app.draw.Sprites;
import app.draw.SpriteId;
import app.util.MathUtil;
import app.layout.Align;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.TutorialEvents.EventCategory;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class CourseView extends HudBase {
   public static final Color tmpColor = new Color();
   public float scrollOffset;
   public float maxScroll;
   public float idleTime;
   public BitmapFont font;
   public ScreenCallback callback;
   /**
    * A value of -1 means no focus. resetFocus sets this field, focusIndex and lastFocus back to -1
    * together.
    */
   public int focusIndex2 = -1;
   public final Rect selectedCard = new Rect();
   public final Rect actionButton = new Rect();
   public final Rect secondaryButton = new Rect();
   public final Rect extraButton = new Rect();
   public int drawIconRow = -1;
   public boolean actionPending = false;
   public int lastFocus = -1;
   public int focusIndex;
   public final String[] choiceLabels;
   public int chipIndex;
   public String hoverLabel;
   public final long[] bitmasks;
   public float animTarget;
   public final Layout layout;
   public final int[] columnWidths;
   public final int[] rowHeights;
   public int pressedIndex = -1;
   public boolean changed = false;
   /**
    * drawEntry sets this when an entry with a tooltip is under the pointer. Nothing shown here
    * clears it.
    */
   public String tooltip = null;
   /**
    * Scratch color for dimmed text in disabled entries. Every disabled entry overwrites it, so it
    * holds its value only until the next drawEntry call.
    */
   public final Color fillColor = new Color();
   public final Color borderColor = new Color();

   /**
    * Does nothing when focus is negative or the track is invalid. Costs are compared with >=, so
    * holding exactly the required diplomacy and gold is enough.
    */
   public final void trySetFocus(CountryState country, int track, int focus) {
      if (focus >= 0 && InstitutionRules.isValidTrack(track)) {
         long diplomacyCost = InstitutionRules.upkeepCost(track, country);
         long goldCost = InstitutionRules.goldCost(track, country);
         if (InstitutionRules.isFormAllowed(country.currentForm, track) && country.getDiplomacyPoints() >= diplomacyCost && country.getGold() >= goldCost) {
            this.actionPending = false;
            GameState game = GameState.current;
            // The action is stamped with turn 0 when no game is current.
            dispatchAction(new GovernmentAction(game != null ? game.turn : 0, country.getName(), GovernmentAction.ActionType.SET_FOCUS, focus, track));
         } else {
            postEvent(SoundEffect.DENIED);
         }
      }

   }

   /**
    * The lower bound is checked last, so a negative maxScroll still leaves the offset at 0. For
    * example, with maxScroll -5 and offset 10, the offset becomes -5 and then 0.
    */
   public final void clampScroll() {
      if (this.scrollOffset > this.maxScroll) {
         this.scrollOffset = this.maxScroll;
      }

      if (this.scrollOffset < 0.0F) {
         this.scrollOffset = 0.0F;
      }

   }

   public final void resetFocus() {
      this.focusIndex2 = -1;
      this.focusIndex = -1;
      this.lastFocus = -1;
   }

   /**
    * Always returns and mutates this.layout, so callers share one instance. columnOffsets[9]
    * receives the total width of all nine columns.
    */
   public final Layout computeLayout(int track, int screenWidth, int availableWidth) {
      Layout layout = this.layout;

      // Per column: bit 1 excluded node, bit 2 goal node, bit 4 conflicting node
      for(int column = 0; column < 9; ++column) {
         int flags = 0;

         for(int node = 0; node < 42; ++node) {
            if (InstitutionRules.nodeTarget(track, node) == column) {
               if (InstitutionRules.isExcluded(track, node)) {
                  flags |= 1;
               }

               if (InstitutionRules.isGoalNode(track, node)) {
                  flags |= 2;
               }

               if (InstitutionRules.hasConflictMask(track, node)) {
                  flags |= 4;
               }
            }
         }

         layout.cellFlags[column] = flags;
      }

      int minSize = UiDraw.scale(14);
      int smallest = MathUtil.scaleAtLeast(baseSize(), 0.95F, minSize);
      // The screen-based size is capped at the larger of scale(24) and smallest, and it never
      // drops below smallest. For example, a width of 500 gives round(30), which is then clamped.
      int size = Math.max(smallest, Math.min(Math.max(UiDraw.scale(24), smallest), Math.round((float)screenWidth * 0.06F)));
      int available;
      if (availableWidth > 0) {
         available = availableWidth - reservedWidth() - UiDraw.scale(6);
      } else {
         available = 0;
      }

      // When no width is known, the chip size is held to at most the larger of smallest and
      // scale(20) instead of being fitted.
      if (available > 0) {
         // Shrink the chips until all columns fit into the available width
         for(; size > smallest; --size) {
            int fitted = 0;

            for(int column = 0; column < 9; ++column) {
               fitted += computeChipSize(size, column, layout.cellFlags[column]);
            }

            if (fitted <= available) {
               break;
            }
         }
      } else {
         size = Math.min(size, Math.max(smallest, UiDraw.scale(20)));
      }

      layout.count = size;
      int total = 0;

      for(int column = 0; column < 9; ++column) {
         total += computeChipSize(size, column, layout.cellFlags[column]);
      }

      float stretch;
      // Spare width widens the columns by up to 35%. For example, available 900 and total 600 give
      // 1.5, which is capped at 1.35.
      if (available > total) {
         stretch = Math.min(1.35F, (float)available / (float)total);
      } else {
         stretch = 1.0F;
      }

      int offset = 0;

      for(int column = 0; column < 9; ++column) {
         int flags = layout.cellFlags[column];
         int width = computeChipSize(size, column, flags);
         int stretched = Math.round((float)width * stretch);
         layout.columnOffsets[column] = offset;
         // The cell size adds the row height, the extra width from stretching and the running
         // offset. It then adds padding (scale 7 for goal columns, scale 3 otherwise) and an icon
         // size that is larger for excluded (×1.34) and goal (×1.12) columns.
         int cellSize = computeRowHeight(column, flags) + (stretched - width + offset);
         cellSize = UiDraw.scale((flags & 2) != 0 ? 7 : 3) + cellSize;
         float iconSize;
         if ((flags & 1) != 0) {
            iconSize = (float)size * 1.34F;
         } else if ((flags & 2) == 0) {
            iconSize = (float)size;
         } else {
            iconSize = (float)size * 1.12F;
         }

         layout.cellSizes[column] = Math.round(iconSize) + cellSize;
         offset += stretched;
      }

      layout.columnOffsets[9] = offset;
      return layout;
   }

   /**
    * Guarded by visible, so repeated calls run the callback and send the tutorial click only once.
    */
   public final void close() {
      if (this.visible) {
         this.setVisible(false);
         if (this.callback != null) {
            this.callback.run();
         }

         TutorialManager.getInstance().onClickEvent("course_close", EventCategory.CLICK_UI);
      }

   }

   public final void drawEntry(k_2 batch, Rect area, String label, Color color, boolean enabled, String entryTooltip) {
      boolean hovered;
      if (enabled && this.hitsArea(area)) {
         hovered = true;
      } else {
         hovered = false;
      }

      boolean pressed;
      // A press needs a hovered, enabled entry, drawIconRow of at least 0, and the point
      // (drawIconRow, pressedIndex) inside the area. It also needs changed to be false. A pressed
      // entry is drawn scale(2) lower.
      if (hovered && this.drawIconRow >= 0 && area.contains(this.drawIconRow, this.pressedIndex) && !this.changed) {
         pressed = true;
      } else {
         pressed = false;
      }

      int pressOffset;
      if (pressed) {
         pressOffset = UiDraw.scale(2);
      } else {
         pressOffset = 0;
      }

      Color frameColor;
      if (enabled) {
         frameColor = color;
      } else {
         frameColor = UiDraw.disabledColor;
      }

      UiDraw.drawPanel(batch, area.x, area.y + pressOffset, area.width, area.height, frameColor, UiDraw.outlineColor, UiDraw.scale(2));
      UiDraw.drawFrame(enabled ? 1.0F : 0.5F, area.x, area.y + pressOffset, area.width, area.height, UiDraw.scale(2), frameColor, batch);
      if (hovered) {
         float shade;
         if (pressed) {
            shade = 0.18F;
         } else {
            shade = 0.1F;
         }

         // The overlay is black at 0.1 alpha when hovered and 0.18 when pressed. It is inset by
         // scale(2) so the frame stays visible, and the color is reset to white afterward.
         batch.G(0.0F, 0.0F, 0.0F, shade);
         Sprites.getImage(SpriteId.pixelImage).draw(batch, area.x + UiDraw.scale(2), area.y + pressOffset + UiDraw.scale(2), area.width - UiDraw.scale(4), area.height - UiDraw.scale(4));
         batch.H(Color.WHITE);
      }

      Color textColor = UiDraw.textColor;
      if (!enabled) {
         this.fillColor.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.55F);
         textColor = this.fillColor;
      }

      UiDraw.drawCenteredText(batch, label, area.x + area.width / 2, Align.center(area.height, 2, area.y, pressOffset), area.width - UiDraw.scale(16), textColor);
      // hitsArea is checked again without the enabled test, so disabled entries still show their
      // tooltip.
      if (entryTooltip != null && this.hitsArea(area)) {
         this.tooltip = entryTooltip;
      }

   }

   /**
    * Holds the per-column results of computeLayout. count stores the chosen chip size, and
    * cellFlags stores bit 1 for excluded, bit 2 for goal and bit 4 for conflict.
    */
   public static final class Layout {
      public final int[] columnOffsets = new int[10];
      public final int[] cellSizes = new int[9];
      public int count;
      public final int[] cellFlags = new int[9];
   }

   public static final class Rect {
      public int x;
      public int y;
      public int width;
      public int height;

      public final void clear() {
         this.x = 0;
         this.y = 0;
         this.width = 0;
         this.height = 0;
      }

      public final void set(int x, int y, int width, int height) {
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
      }

      /**
       * The edges are inclusive. A rect at x 0 with width 10 contains pointX 10. A rect with zero
       * or negative width or height never contains any point.
       */
      public final boolean contains(int pointX, int pointY) {
         if (this.width > 0 && this.height > 0 && pointX >= this.x && pointX <= this.x + this.width && pointY >= this.y && pointY <= this.y + this.height) {
            return true;
         } else {
            return false;
         }
      }
   }
}
