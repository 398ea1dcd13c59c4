/*
 * Shows a modal dialog for diplomatic events such as an allied nation being attacked,
 * capitulation, a call to war, a coalition, a coalition invite, rebel demands or a bot's land demand. show() stores the
 * event type, the partner strings and the two callbacks, resets button state, starts the rise
 * transition and the pulse, and resolves the localized title and message. Each frame, render()
 * dims the screen, measures the wrapped message to size and centre the dialog, and writes every
 * button rectangle into fields. renderBody() and renderButtons() then read those fields. They are
 * only valid after render() has laid them out in the same frame.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Modal event dialog shown with a rising transition; offers accept/ignore choices or a single
 * acknowledge button.
 */
public final class EventDialog {
   /**
    * Unscaled target width. It goes through UiDraw.scaled and is then passed to MathUtil.clampSize
    * with 40 and the screen width.
    */
   private static final int EVENT_DIALOG_WIDTH = 550;

   /**
    * Scaled sizes for the two-button layouts, whether side by side or stacked. The single
    * acknowledge button uses the larger 260x44 pair below.
    */
   private static final int BUTTON_WIDTH = 200;
   private static final int BUTTON_HEIGHT = 40;
   private static final int VERTICAL_BUTTON_WIDTH = 260;
   private static final int VERTICAL_BUTTON_HEIGHT = 44;

   /**
    * Type codes tested by show() and the renderers (6: a bot's land demand). Type 0 (ally attacked)
    * and type 2 (rebel demands) appear only as literals. show() sends any unlisted type to the rebel-demands keys.
    */
   private static final int EVENT_CAPITULATION = 1;
   private static final int EVENT_CALLED_TO_WAR = 3;
   private static final int EVENT_COALITION = 4;
   private static final int EVENT_COALITION_INVITE = 5;
   private static final int EVENT_LAND_DEMAND = 6;

   /**
    * render() returns early only when this is false and the transition has stopped, so the dialog
    * keeps drawing while it animates closed. Tooltips appear only while this is true.
    */
   public boolean visible;
   public final Transition transition = new Transition();
   public int eventType;
   public String partnerName;
   public String partnerTag;
   public Runnable acceptAction;
   public Runnable ignoreAction;
   /** Run by the map's Escape key when this dialog is on top of the map's panel stack. */
   public Runnable onClose;
   /**
    * Started in show(). renderBody() wraps the title, the message and the buttons in applyPulse
    * stages 0, 1 and 2, and restores each stage in a finally block.
    */
   public final PulseEffect clipStack = new PulseEffect();

   /**
    * Recomputed on every render() call. Between frames they keep the last layout, and the
    * inclusive hover tests in renderButtons() read them.
    */
   public int dialogWidth;
   public int dialogHeight;
   public int dialogX;
   public int dialogY;
   public int acceptButtonX;
   public int acceptButtonY;
   public int acceptButtonWidth;
   public int acceptButtonHeight;
   public int ignoreButtonX;
   public int ignoreButtonY;
   public int ignoreButtonWidth;
   public int ignoreButtonHeight;

   public String title = "";
   public String message = "";

   /**
    * A pressed button is drawn with state 2 instead of 0 and gets no hover highlight. show()
    * clears both flags.
    */
   public boolean acceptPressed;
   public boolean ignorePressed;

   /**
    * render() compares these against 0.4 to pick a tooltip. show() resets both to 0.
    */
   public float acceptAlpha;
   public float ignoreAlpha;

   public int touchX;
   public int touchY;
   public boolean acceptHovered;
   public boolean ignoreHovered;

   /**
    * These Color instances are shared and overwritten on every draw. A value is only meaningful
    * right after the set call that wrote it.
    */
   public final Color headerColor = new Color();
   public final Color frameColor = new Color();
   public final Color buttonColor = new Color();
   public final Color textColor = new Color();

   public EventDialog() {
      new Color();
   }

   public final void render(SpriteBatch batch) {
      if(!this.visible && !this.transition.isAnimating()) {
         return;
      }

      int screenWidth = AppSupport.graphics.getWidth();
      int screenHeight = AppSupport.graphics.getHeight();

      // The overlay alpha follows the transition. For example, progress 0.5 gives 0.5 * 0.7 = 0.35
      // over the whole screen.
      batch.setColor(0.0F, 0.0F, 0.0F, this.transition.progress() * 0.7F);
      ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenWidth, screenHeight);

      this.dialogWidth = MathUtil.clampSize(40, screenWidth, UiDraw.scaled(EVENT_DIALOG_WIDTH));
      // Leaves 20 scaled units on each side, which matches the padding that renderBody() uses for
      // the separator and the message.
      int textWidth = this.dialogWidth - UiDraw.scaled(40);

      // The font scale is reset to 1 before measuring so this measurement uses the same settings
      // as the message drawn in renderBody().
      UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
      GlyphLayout layout = UiDraw.layout;
      layout.setText(UiDraw.bodyFont, this.message, Color.WHITE, textWidth, 1, true);
      // Reserves a scaled 220 on top of the measured message for the strip, title, separator and
      // buttons.
      this.dialogHeight = (int)layout.height + UiDraw.scaled(220);

      // Centres the dialog. For example, a screen 1280 wide and a dialog 550 wide give dialogX =
      // 365.
      this.dialogX = (screenWidth - this.dialogWidth) / 2;
      this.dialogY = (screenHeight - this.dialogHeight) / 2;

      // Capitulation and coalition events only have a single acknowledge button.
      boolean useVerticalButtons = this.eventType == 1 || this.eventType == 4;
      if(useVerticalButtons) {
         this.acceptButtonWidth = UiDraw.scaled(VERTICAL_BUTTON_WIDTH);
         this.acceptButtonHeight = UiDraw.scaled(VERTICAL_BUTTON_HEIGHT);
         this.ignoreButtonWidth = 0;
         this.ignoreButtonHeight = 0;
         this.acceptButtonX = Align.center(this.dialogWidth, this.acceptButtonWidth, 2, this.dialogX);
         this.acceptButtonY = this.dialogY + this.dialogHeight - this.acceptButtonHeight - UiDraw.scaled(20);
         // The unused ignore rectangle has zero size and is moved to -9999 so it sits far
         // off-screen. renderButtons() does not hit-test it in this mode.
         this.ignoreButtonX = -9999;
         this.ignoreButtonY = -9999;
      } else {
         this.acceptButtonWidth = UiDraw.scaled(BUTTON_WIDTH);
         this.acceptButtonHeight = UiDraw.scaled(BUTTON_HEIGHT);
         this.ignoreButtonWidth = UiDraw.scaled(BUTTON_WIDTH);
         this.ignoreButtonHeight = UiDraw.scaled(BUTTON_HEIGHT);

         // Puts a scaled 20 gap around the centre line. At scale 1 with a width of 550, accept
         // starts at dialogX + 275 - 200 - 10 = dialogX + 65, and ignore starts at dialogX + 285.
         int acceptLeft = this.dialogX + this.dialogWidth / 2 - this.acceptButtonWidth - UiDraw.scaled(10);
         int ignoreLeft = this.dialogX + this.dialogWidth / 2 + UiDraw.scaled(10);

         // Stack the buttons vertically when they do not fit side by side.
         if(this.dialogWidth < 2 * this.acceptButtonWidth + UiDraw.scaled(40)) {
            this.acceptButtonX = Align.center(this.dialogWidth, this.acceptButtonWidth, 2, this.dialogX);
            this.ignoreButtonX = this.acceptButtonX;
            this.ignoreButtonY = this.dialogY + this.dialogHeight - this.ignoreButtonHeight - UiDraw.scaled(20);
            this.acceptButtonY = this.ignoreButtonY - this.acceptButtonHeight - UiDraw.scaled(10);
         } else {
            this.acceptButtonX = acceptLeft;
            this.ignoreButtonX = ignoreLeft;
            this.acceptButtonY = this.dialogY + this.dialogHeight - this.acceptButtonHeight - UiDraw.scaled(20);
            this.ignoreButtonY = this.dialogY + this.dialogHeight - this.ignoreButtonHeight - UiDraw.scaled(20);
         }
      }

      // The transition wraps only the dialog body. end() and restore() run in finally, so the
      // batch is returned to its prior state even if drawing throws.
      this.transition.begin(batch);
      this.transition.apply(batch, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
      try {
         this.renderBody(batch, textWidth);
      } finally {
         this.transition.end(batch);
         this.transition.restore(batch);
      }

      batch.setColor(Color.WHITE);

      // Tooltips exist only for types 0 and 3. Accept is checked first, so when both alphas exceed
      // 0.4 the accept tooltip wins. The ignore-side text goes through Tooltip.linkMarkup.
      if(this.visible) {
         String tooltip = null;
         if(this.eventType == 0) {
            if(this.acceptAlpha > 0.4F) {
               tooltip = LanguageManager.format("event_join_war_tt", new Object[]{this.partnerName, this.partnerTag});
            } else if(this.ignoreAlpha > 0.4F) {
               tooltip = Tooltip.linkMarkup(LanguageManager.format("event_ignore_tt", new Object[]{this.partnerName, this.partnerTag}), false);
            }
         } else if(this.eventType == 3) {
            if(this.acceptAlpha > 0.4F) {
               tooltip = LanguageManager.format("event_called_to_war_join_tt", new Object[]{this.partnerName, this.partnerTag});
            } else if(this.ignoreAlpha > 0.4F) {
               tooltip = Tooltip.linkMarkup(LanguageManager.translate("event_called_to_war_decline_tt"), false);
            }
         }

         if(tooltip != null) {
            Tooltip.showWithOwner(batch, tooltip, null);
         }
      }
   }

   /**
    * Reads the rectangles written by render(), so it must run after render() in the same frame.
    * Hit tests include the edges.
    */
   public final void renderButtons(SpriteBatch batch) {
      boolean useVerticalButtons = this.eventType == 1 || this.eventType == 4;
      if(useVerticalButtons) {
         this.acceptHovered = this.touchX >= this.acceptButtonX && this.touchX <= this.acceptButtonX + this.acceptButtonWidth && this.touchY >= this.acceptButtonY && this.touchY <= this.acceptButtonY + this.acceptButtonHeight;
         this.ignoreHovered = false;

         int state = this.acceptPressed ? 2 : 0;
         // Red acknowledge button. Hovering adds 0.1 per channel, giving 0.7, 0.3, 0.3. A pressed
         // button keeps the base colour.
         this.buttonColor.set(0.6F, 0.2F, 0.2F, 1.0F);
         if(this.acceptHovered && !this.acceptPressed) {
            this.buttonColor.add(0.1F, 0.1F, 0.1F, 0.0F);
         }

         UiDraw.drawButton(this.acceptButtonX, this.acceptButtonY, this.acceptButtonWidth, this.acceptButtonHeight, state, this.buttonColor, batch);

         String label = LanguageManager.translate(this.eventType == 4 ? "event_coalition_ack" : "event_capitulation_ack");
         GlyphLayout layout = UiDraw.layout;
         // UiDraw.layout is shared, and each measurement overwrites the previous one. That is why
         // the label is measured immediately before its position is computed.
         layout.setText(UiDraw.bodyFont, label);
         int textX = LayoutMath.centered(this.acceptButtonWidth, (int)layout.width, 2, this.acceptButtonX, state);
         int textY = LayoutMath.centered(this.acceptButtonHeight, (int)layout.height, 2, this.acceptButtonY, state);

         this.textColor.set(1.0F, 1.0F, 1.0F, 1.0F);
         UiDraw.drawText(textX, textY, this.textColor, batch, label);
         return;
      }

      this.acceptHovered = this.touchX >= this.acceptButtonX && this.touchX <= this.acceptButtonX + this.acceptButtonWidth && this.touchY >= this.acceptButtonY && this.touchY <= this.acceptButtonY + this.acceptButtonHeight;
      this.ignoreHovered = this.touchX >= this.ignoreButtonX && this.touchX <= this.ignoreButtonX + this.ignoreButtonWidth && this.touchY >= this.ignoreButtonY && this.touchY <= this.ignoreButtonY + this.ignoreButtonHeight;

      int acceptState = this.acceptPressed ? 2 : 0;
      this.buttonColor.set(0.15F, 0.4F, 0.15F, 1.0F);
      if(this.acceptHovered && !this.acceptPressed) {
         this.buttonColor.add(0.1F, 0.1F, 0.1F, 0.0F);
      }

      UiDraw.drawButton(this.acceptButtonX, this.acceptButtonY, this.acceptButtonWidth, this.acceptButtonHeight, acceptState, this.buttonColor, batch);
      // Type 2 uses the rebel-demands labels and type 6 the land demand's. Every other type,
      // including 3 and 5, uses the join-war and ignore labels.
      String acceptLabel = LanguageManager.translate(this.eventType == 2 ? "event_rebel_demands_accept" : this.eventType == EVENT_LAND_DEMAND ? "event_land_demand_accept" : "event_join_war_btn");
      GlyphLayout acceptLayout = UiDraw.layout;
      acceptLayout.setText(UiDraw.bodyFont, acceptLabel);
      int acceptTextX = LayoutMath.centered(this.acceptButtonWidth, (int)acceptLayout.width, 2, this.acceptButtonX, acceptState);
      int acceptTextY = LayoutMath.centered(this.acceptButtonHeight, (int)acceptLayout.height, 2, this.acceptButtonY, acceptState);
      // textColor is set once here and reused unchanged for the ignore label below.
      this.textColor.set(1.0F, 1.0F, 1.0F, 1.0F);
      UiDraw.drawText(acceptTextX, acceptTextY, this.textColor, batch, acceptLabel);

      int ignoreState = this.ignorePressed ? 2 : 0;
      // Accept is green and ignore is red. Both use the same hover rule.
      this.buttonColor.set(0.4F, 0.15F, 0.15F, 1.0F);
      if(this.ignoreHovered && !this.ignorePressed) {
         this.buttonColor.add(0.1F, 0.1F, 0.1F, 0.0F);
      }

      UiDraw.drawButton(this.ignoreButtonX, this.ignoreButtonY, this.ignoreButtonWidth, this.ignoreButtonHeight, ignoreState, this.buttonColor, batch);
      String ignoreLabel = LanguageManager.translate(this.eventType == 2 ? "event_rebel_demands_surrender" : this.eventType == EVENT_LAND_DEMAND ? "event_land_demand_refuse" : "event_ignore_btn");
      GlyphLayout ignoreLayout = UiDraw.layout;
      ignoreLayout.setText(UiDraw.bodyFont, ignoreLabel);
      int ignoreTextX = LayoutMath.centered(this.ignoreButtonWidth, (int)ignoreLayout.width, 2, this.ignoreButtonX, ignoreState);
      int ignoreTextY = LayoutMath.centered(this.ignoreButtonHeight, (int)ignoreLayout.height, 2, this.ignoreButtonY, ignoreState);
      UiDraw.drawText(ignoreTextX, ignoreTextY, this.textColor, batch, ignoreLabel);
   }

   public final void renderBody(SpriteBatch batch, int textWidth) {
      // Default strip colour. Capitulation gets a brighter red, and both coalition types get
      // purple.
      this.frameColor.set(0.8F, 0.15F, 0.1F, 1.0F);
      if(this.eventType == EVENT_CAPITULATION) {
         this.frameColor.set(0.9F, 0.1F, 0.1F, 1.0F);
      } else if(this.eventType == EVENT_COALITION || this.eventType == EVENT_COALITION_INVITE) {
         this.frameColor.set(0.55F, 0.1F, 0.45F, 1.0F);
      }

      batch.setColor(Color.WHITE);
      UiDraw.drawPanel(batch, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);

      // A strip 6 scaled units tall, inset 4 from the top-left corner and 8 narrower than the
      // panel.
      int headerHeight = UiDraw.scaled(6);
      batch.setColor(this.frameColor);

      LazyTexture pixelTex = ImageManager.getImage(ImageAssets.pixelImage);
      pixelTex.drawAtSize(batch,
         this.dialogX + UiDraw.scaled(4),
         this.dialogY + UiDraw.scaled(4),
         this.dialogWidth - UiDraw.scaled(8),
         headerHeight
      );

      batch.setColor(Color.WHITE);

      int padding = UiDraw.scaled(20);
      int headerY = MathUtil.offset(20, this.dialogY, headerHeight);
      int separatorY = headerY + UiDraw.scaled(28);

      // Uses the primary text colour with alpha forced to 1. This colour also serves the message
      // text below.
      this.headerColor.set(UiDraw.primaryTextColor.r, UiDraw.primaryTextColor.g, UiDraw.primaryTextColor.b, 1.0F);
      this.clipStack.applyPulse(batch, 0);
      try {
         UiDraw.titleFont.getData().setScale(1.0F, 1.0F);
         GlyphLayout layout = UiDraw.layout;
         layout.setText(UiDraw.titleFont, this.title);
         // Centres the title using the value measured on the line before. The title is not
         // wrapped, unlike the message.
         int titleX = this.dialogX + (this.dialogWidth - (int)layout.width) / 2;
         UiDraw.drawTitle(titleX, headerY, this.headerColor, batch, this.title);

         batch.setColor(UiDraw.separatorColor.r, UiDraw.separatorColor.g, UiDraw.separatorColor.b, 1.0F);
         // The one-unit separator spans textWidth starting at the padding, so it lines up with the
         // message column.
         ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, this.dialogX + padding, separatorY, textWidth, UiDraw.scaled(1));
         batch.setColor(Color.WHITE);
      } finally {
         this.clipStack.restorePulse(batch);
      }

      int messageY = MathUtil.offset(8, UiDraw.scaled(28), headerY);
      GlyphLayout msgLayout = UiDraw.layout;
      this.clipStack.applyPulse(batch, 1);
      try {
         UiDraw.bodyFont.getData().setScale(1.0F, 1.0F);
         // Lays out the message with the same font, width and wrap settings that render()
         // measured. The drawn block therefore fills the height reserved for it.
         msgLayout.setText(UiDraw.bodyFont, this.message, this.headerColor, textWidth, 1, true);
         UiDraw.bodyFont.draw(
            batch,
            msgLayout,
            this.dialogX + padding,
            messageY
         );
      } finally {
         this.clipStack.restorePulse(batch);
      }

      this.clipStack.applyPulse(batch, 2);
      try {
         this.renderButtons(batch);
      } finally {
         this.clipStack.restorePulse(batch);
      }
      batch.setColor(Color.WHITE);
   }

   public final void show(int type, String name, String faction, Runnable onAccept, Runnable onIgnore) {
      this.visible = true;
      this.eventType = type;
      // Null names and tags become empty strings, so the "gov" checks and the format arguments
      // never see null.
      this.partnerName = name == null ? "" : name;
      this.partnerTag = faction == null ? "" : faction;
      this.acceptAction = onAccept;
      this.ignoreAction = onIgnore;
      this.acceptPressed = false;
      this.ignorePressed = false;
      this.acceptAlpha = 0.0F;
      this.ignoreAlpha = 0.0F;

      // The transition and pulse restart on every call, so showing a dialog that is already open
      // replays the animation.
      this.transition.type = Transition.TransitionType.RISE;
      this.transition.start();
      this.clipStack.start();

      String titleKey;
      String messageKey;
      if(this.eventType == 0) {
         titleKey = "event_ally_attacked_title";
         messageKey = "event_ally_attacked_desc";
      } else if(this.eventType == EVENT_CAPITULATION) {
         titleKey = "event_capitulation_title";
         messageKey = "event_capitulation_desc";
      } else if(this.eventType == EVENT_CALLED_TO_WAR) {
         titleKey = "event_called_to_war_title";
         messageKey = "event_called_to_war_desc";
      } else if(this.eventType == EVENT_COALITION) {
         titleKey = "event_coalition_title";
         messageKey = "event_coalition_desc";
      } else if(this.eventType == EVENT_COALITION_INVITE) {
         titleKey = "event_coalition_invite_title";
         messageKey = "event_coalition_invite_desc";
      } else if(this.eventType == EVENT_LAND_DEMAND) {
         titleKey = "event_land_demand_title";
         messageKey = "event_land_demand_desc";
      } else {
         titleKey = "event_rebel_demands_title";
         // A "gov" tag selects the government variant of the rebel-demands description.
         messageKey = "gov".equals(this.partnerTag) ? "event_rebel_demands_desc_gov" : "event_rebel_demands_desc_release";
      }

      this.title = LanguageManager.translate(titleKey);
      // Only type 2 formats with the name alone. For the "gov" tag it first translates the key
      // "gov_" + name, so the name "x" is looked up as "gov_x". Other unlisted types get the rebel
      // keys but are formatted with both name and tag.
      if(this.eventType == 2) {
         String messageTemplate;
         if("gov".equals(this.partnerTag)) {
            messageTemplate = LanguageManager.format(messageKey, new Object[]{LanguageManager.translate("gov_" + this.partnerName)});
         } else {
            messageTemplate = LanguageManager.format(messageKey, new Object[]{this.partnerName});
         }
         this.message = messageTemplate;
      } else {
         this.message = LanguageManager.format(messageKey, new Object[]{this.partnerName, this.partnerTag});
      }

      SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
   }
}
