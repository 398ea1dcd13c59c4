/*
 * Shows a victory or defeat panel over a dimmed screen, with continue, new-country, observe and
 * main-menu buttons and an optional one-time trophy choice between a territory silhouette and the
 * player's flag. layout works out every vertical offset from the screen size and builds the child
 * buttons, each wired to a CharmMenuCallback. drawContent later reads those same offsets to paint
 * the title, divider, prompt and art. markFinished writes the chosen trophy into shared fields
 * that drawContent depends on. hasCharm must be set before layout runs, because layout uses it to
 * decide whether a trophy row exists, and owner must be set before a choice is made.
 */
package app.ui;

import app.core.Input2;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.core.Layout;
import app.draw.CountryFlagManager;
import app.editor.Easing;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiKit;
import app.editor.WarManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.MathUtil;
import ui.cell.ActionWidget;
import ui.cell.BaseActor;
import ui.cell.Button;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.menus.ChainMenu;

public final class EndGameOverlay extends Panel {
   public static final Color HEADER_COLOR = UiKit.titleColor;
   public static final Color SUBTITLE_COLOR = UiKit.themeColor("998c8059", "acacb159");
   public static final Color DIM_COLOR = new Color(0.0F, 0.0F, 0.0F, 0.45F);
   public static final Color PANEL_COLOR = UiKit.patternColor;
   public Button silhouetteButton;
   public Button flagButton;
   /**
    * hasCharm enables the trophy row; charmGranted becomes true at most once, in markFinished,
    * after which charmName and charmSilhouette hold the result.
    */
   public boolean hasCharm;
   public boolean charmGranted;
   public String charmName;
   /**
    * charmY and charmButtonY are offsets from the panel top; layout resets them to -1 to mean that
    * the prompt or the trophy row is absent.
    */
   public int charmY;
   public int charmButtonY;
   /**
    * charmAbove means the prompt text gets its own line above the trophy row; charmSideBySide
    * selects the art-preview CharmButtons over plain buttons, and charmHeight is the row height
    * chosen for them.
    */
   public boolean charmAbove;
   public boolean charmSideBySide;
   public int charmHeight;
   public boolean charmSilhouette;
   public int headerY;
   public int panelY;
   public int resumeButtonY;
   public int newCountryButtonY;
   public int observeButtonY;
   public int mainMenuButtonY;
   public int footerY;
   public float panelX;
   /**
    * Vertical offset used when the panel is shown, placing it fully off screen: minus its height
    * minus 50.
    */
   public float panelSlideY;
   public boolean shown;
   public MapScreen.ResumeAction onResume;
   public MapScreen.NewCountryAction onNewCountry;
   public MapScreen.ObserveAction onObserve;
   public MapScreen.MainMenuAction onMainMenu;
   public boolean victory;
   public MapScreen.CharmCallback owner;

   /**
    * Records only the first choice, and only when an owner callback exists. describeCharm's result
    * may be null, which drawContent later shows as the failure text. Both choice buttons are
    * hidden afterwards so the choice cannot be made twice.
    */
   public static void markFinished(EndGameOverlay overlay, boolean silhouette) {
      if(!overlay.charmGranted) {
         MapScreen.CharmCallback callback = overlay.owner;
         if(callback != null) {
            String name = MapScreen.describeCharm(callback.mapScreen, silhouette);
            overlay.charmGranted = true;
            overlay.charmName = name;
            overlay.charmSilhouette = silhouette;
            BaseActor button = overlay.silhouetteButton;
            if(button != null) {
               button.visible = false;
            }

            button = overlay.flagButton;
            if(button != null) {
               button.visible = false;
            }
         }
      }

   }

   /**
    * Rounds the title font's line height up to whole pixels, falling back to 17 dp when no title
    * font is loaded yet.
    */
   public static int getTitleFontHeight() {
      BitmapFont font = UiKit.titleFont;
      int height;
      if(font != null) {
         height = (int)Math.ceil((double)font.getLineHeight());
      } else {
         height = UiKit.dp(17);
      }

      return height;
   }

   @Override
   public final void setVisible(boolean show) {
      // Only the hidden-to-shown transition resets the slide offset, so calling setVisible(true)
      // again while visible does not jump the panel back off screen.
      if(show && !this.visible) {
         float slideY = -this.height - 50.0F;
         this.panelSlideY = slideY;
         this.setY((int)slideY);
         this.shown = true;
      } else if(!show) {
         this.shown = false;
      }

      super.setVisible(show);
   }

   /**
    * Stacks the panel content top-down from fixed dp sizes. At a scale where dp(n) is n and with
    * no trophy row, headerY is 32 and panelY is 84. The first button then sits at 3 + 24 + 84 =
    * 111, each later button 84 lower (195, 279, 363), and the footer at 447. The panel is 16 + 447
    * + 44 = 507 tall.
    */
   public final void layout() {
      int screenWidth = UiKit.screenWidth;
      int screenHeight = UiKit.screenHeight;
      int padding = UiKit.dp(32);
      int buttonHeight = UiKit.dp(60);
      int gap = UiKit.dp(24);
      int headerHeight = UiKit.dp(52);
      int dividerHeight = UiKit.dp(3);
      int iconSize = UiKit.dp(24);
      int iconGap = UiKit.dp(18);
      int footerHeight = UiKit.dp(44);
      int panelWidth = MathUtil.clampWidth(60, screenWidth, UiKit.dp(450));
      int contentWidth = panelWidth - padding * 2;
      this.headerY = padding;
      this.panelY = padding + headerHeight;
      int y = dividerHeight + gap + this.panelY;
      this.charmY = -1;
      this.charmButtonY = -1;
      if(this.hasCharm) {
         int textHeight = getTitleFontHeight();
         int promptHeight = UiKit.dp(8) + textHeight;
         int artPadding = UiKit.dp(10) * 2;
         int artHeight = UiKit.dp(54) + artPadding;
         int artWithGap = UiKit.dp(6) + artHeight;
         int bigButtonHeight = getTitleFontHeight() + artWithGap;
         // Height of everything except the trophy row and its prompt (four buttons with gaps,
         // footer, header, divider and padding); at dp(n) = n this is 16 + 412 + 52 + 3 + 24 =
         // 507.
         int restHeight = padding / 2 + ((buttonHeight + gap) * 4 + footerHeight + padding) + headerHeight + dividerHeight + gap;
         // Space left for the trophy row after a further 24 dp margin and the top padding; at
         // dp(n) = n this is screenHeight - 563.
         int available = screenHeight - UiKit.dp(24) - padding - restHeight;
         boolean fitsAll;
         // Three outcomes: prompt plus art buttons when both fit, art buttons alone when only they
         // fit, otherwise plain buttons. With a 20 px title font at dp(n) = n, the prompt is 28
         // and an art button 100 tall. A screen height of at least 715 gets both, 687 gets art
         // only, and 675 still fits the prompt over plain buttons.
         if(promptHeight + bigButtonHeight + gap <= available) {
            fitsAll = true;
         } else {
            fitsAll = false;
         }

         this.charmAbove = fitsAll;
         boolean sideBySide;
         if(!fitsAll && bigButtonHeight + gap > available) {
            sideBySide = false;
         } else {
            sideBySide = true;
         }

         this.charmSideBySide = sideBySide;
         // without the art buttons the prompt may still fit above plain buttons
         if(!sideBySide) {
            this.charmAbove = promptHeight + buttonHeight + gap <= available;
         }

         if(this.charmAbove) {
            this.charmY = y;
            y += promptHeight;
         }

         if(!sideBySide) {
            bigButtonHeight = buttonHeight;
         }

         this.charmHeight = bigButtonHeight;
         // The trophy row is always placed when hasCharm is set; only the prompt line is optional.
         this.charmButtonY = y;
         y += bigButtonHeight + gap;
      }

      this.resumeButtonY = y;
      int step = buttonHeight + gap;
      this.newCountryButtonY = y + step;
      this.observeButtonY = this.newCountryButtonY + step;
      this.mainMenuButtonY = this.observeButtonY + step;
      this.footerY = this.mainMenuButtonY + step;
      int contentHeight = this.footerY + footerHeight;
      int panelHeight = padding / 2 + contentHeight;
      int halfScreen = screenWidth / 2;
      int halfPanel = panelWidth / 2;
      int panelLeft = halfScreen - halfPanel;
      this.panelX = screenHeight / 2 - panelHeight / 2;
      // Starts the panel fully off screen, matching the offset setVisible uses.
      this.panelSlideY = -panelHeight - 50.0F;
      ArrayList<BaseActor> children = new ArrayList<>();
      this.silhouetteButton = null;
      this.flagButton = null;
      boolean withCharm = this.hasCharm;
      Color headerColor = HEADER_COLOR;
      if(withCharm && this.charmButtonY >= 0) {
         // Two columns split the content width around one gap; the right column takes the
         // remainder so odd widths still fill it.
         int halfWidth = (contentWidth - gap) / 2;
         CharmMenuCallback pickSilhouette = new CharmMenuCallback(this, 0);
         CharmMenuCallback pickFlag = new CharmMenuCallback(this, 1);
         String silhouetteLabel = LanguageManager.get("charm_trophy_silhouette");
         String flagLabel = LanguageManager.get("charm_trophy_flag");
         // Both variants share the same callbacks and labels; only the art variant draws previews,
         // while the plain one relies on icons and wrapped labels.
         if(this.charmSideBySide) {
            this.silhouetteButton = new EndGameOverlay.CharmButton(padding, this.charmButtonY, halfWidth, this.charmHeight, silhouetteLabel, true, pickSilhouette);
            this.flagButton = new EndGameOverlay.CharmButton(padding + halfWidth + gap, this.charmButtonY, contentWidth - halfWidth - gap, this.charmHeight, flagLabel, false, pickFlag);
         } else {
            int buttonY = this.charmButtonY;
            Color buttonColor = UiKit.neutralButtonColor;
            Button silhouetteChoice = new Button(padding, buttonY, halfWidth, buttonHeight, silhouetteLabel, buttonColor, headerColor, pickSilhouette);
            this.silhouetteButton = silhouetteChoice;
            silhouetteChoice.icon = ImageAssets.navMapIcon;
            silhouetteChoice.wrapping = true;
            Button flagChoice = new Button(padding + halfWidth + gap, buttonY, contentWidth - halfWidth - gap, buttonHeight, flagLabel, buttonColor, headerColor, pickFlag);
            this.flagButton = flagChoice;
            flagChoice.icon = ImageAssets.decoShieldIcon;
            flagChoice.wrapping = true;
         }

         children.add(this.silhouetteButton);
         children.add(this.flagButton);
      }

      // Each label falls back to a fixed English string when the language key has no entry.
      Button resumeButton = new Button(padding, this.resumeButtonY, contentWidth, buttonHeight,
              LanguageManager.get("pause_resume") != null ? LanguageManager.get("pause_resume") : "CONTINUE",
              UiKit.primaryButtonColor, Color.WHITE, new CharmMenuCallback(this, 2));
      resumeButton.icon = ImageAssets.playIcon;
      children.add(resumeButton);
      Button newCountryButton = new Button(padding, this.newCountryButtonY, contentWidth, buttonHeight,
              LanguageManager.get("menu_new_country") != null ? LanguageManager.get("menu_new_country") : "CHOOSE NEW COUNTRY",
              UiKit.accentColor, Color.WHITE, new CharmMenuCallback(this, 3));
      newCountryButton.icon = ImageAssets.handshakeIcon;
      children.add(newCountryButton);
      Button observeButton = new Button(padding, this.observeButtonY, contentWidth, buttonHeight,
              LanguageManager.get("menu_observe_world") != null ? LanguageManager.get("menu_observe_world") : "OBSERVE WORLD",
              UiKit.neutralButtonColor, headerColor, new CharmMenuCallback(this, 4));
      observeButton.icon = ImageAssets.navMapIcon;
      children.add(observeButton);
      Button mainMenuButton = new Button(padding, this.mainMenuButtonY, contentWidth, buttonHeight,
              LanguageManager.get("pause_main_menu") != null ? LanguageManager.get("pause_main_menu") : "MAIN MENU",
              UiKit.neutralButtonColor, headerColor, new CharmMenuCallback(this, 5));
      mainMenuButton.icon = ImageAssets.homeIcon;
      children.add(mainMenuButton);
      // Centres three footer icons and two gaps across the panel: at dp(n) = n the group is 3 * 24
      // + 2 * 18 = 108 wide, so it starts 54 left of the middle.
      int iconX = halfPanel - (iconGap * 2 + iconSize * 3) / 2;
      int iconY = Layout.centered(footerHeight, iconSize, 2, this.footerY);
      Color iconColor = SUBTITLE_COLOR;
      children.add(new ActionWidget(iconX, iconY, iconSize, iconSize, ImageAssets.decoShieldIcon, iconColor, 0));
      children.add(new ActionWidget(iconX + iconSize + iconGap, iconY, iconSize, iconSize, ImageAssets.decoSwordsIcon, iconColor, 0));
      children.add(new ActionWidget(MathUtil.stepFrom(iconSize, iconGap, 2, iconX), iconY, iconSize, iconSize, ImageAssets.decoCastleIcon, iconColor, 0));
      // The panel is opened at its off-screen offset and then hidden, so it stays invisible until
      // setVisible(true) is called.
      this.openPanel(panelLeft, (int)this.panelSlideY, panelWidth, panelHeight, children, false, true);
      this.setVisible(false);
   }

   /**
    * Draws the trophy art centred on the given point, resolving a texture id first and falling
    * back to a tinted icon when none is available.
    */
   public final void drawCharm(int centerX, int centerY, SpriteBatch batch, boolean silhouette) {
      int artSize = UiKit.dp(54);
      MapScreen.CharmCallback callback = this.owner;
      int textureId = -1;
      if(callback != null) {
         MapScreen screen = callback.mapScreen;
         WarManager world = screen.world;
         NationInfo player;
         if(world != null) {
            // The player is looked up by the screen's colour key; without a world or a match no
            // texture is resolved and the icon fallback is drawn.
            player = world.getPlayerByColor(screen.playerColorKey);
         } else {
            player = null;
         }

         if(player != null) {
            if(!silhouette) {
               if(player.tag != null) {
                  textureId = CountryFlagManager.getInstance().findFlagId(player.tag, player.color);
               }
            } else {
               // the silhouette texture is rebuilt only when the player changes
               if(screen.lastFrameHash != screen.playerColorKey) {
                  // The previous sprite and image are released before rebuilding, so each player
                  // change keeps only one silhouette texture alive.
                  int oldId = screen.cameraZoomId;
                  if(oldId >= 0) {
                     ImageManager.release(oldId);
                     screen.cameraZoomId = -1;
                  }

                  Pixmap oldImage = screen.backgroundImage;
                  if(oldImage != null) {
                     oldImage.dispose();
                     screen.backgroundImage = null;
                  }

                  // The key is updated before building, so a failed build is also cached as -1 and
                  // the icon fallback stays until playerColorKey changes again. screen.world is
                  // non-null here because the player was found through it.
                  screen.lastFrameHash = screen.playerColorKey;
                  Pixmap image = CharmArt.buildSilhouette(screen.lastFrameHash, screen.world.ownerGrid2);
                  screen.backgroundImage = image;
                  if(image != null) {
                     try {
                        Texture texture = new Texture(image);
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        int id = ImageManager.addImage(texture);
                        // The id is kept in cameraZoomId and released through ImageManager.release on
                        // the next rebuild.
                        ImageManager.pinImage(id);
                        textureId = id;
                     } catch (Exception e) {
                        Input2.app.error("CharmArt",
                                "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443 \u043f\u0440\u0435\u0434\u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430",
                                e);
                     }
                  }

                  screen.cameraZoomId = textureId;
               }

               textureId = screen.cameraZoomId;
            }
         }
      }

      if(textureId < 0) {
         int icon;
         if(silhouette) {
            icon = ImageAssets.navMapIcon;
         } else {
            icon = ImageAssets.decoShieldIcon;
         }

         // The icon is two thirds of the art size (36 px when dp(54) is 54), centred on the point
         // and tinted; the batch colour is reset to white afterwards.
         int iconSize = artSize * 2 / 3;
         batch.setColor(UiKit.tinted(icon, SUBTITLE_COLOR, 1.0F));
         LazyTexture sprite = ImageManager.getImage(icon);
         int half = iconSize / 2;
         sprite.draw(batch, centerX - half, centerY - half, iconSize, iconSize);
         batch.setColor(Color.WHITE);
         return;
      }

      // Silhouettes are drawn 1.2 times the art size wide and receive the player's RGB colour,
      // while flags are drawn 1.5 times wide and pass 0; at 54 that is 65 or 81.
      ChainMenu.drawCharmArt(batch, silhouette ? ItemKind.SILHOUETTE : ItemKind.COUNTRY_FLAG, textureId,
              silhouette ? this.owner.mapScreen.getPlayerColorRgb() : 0, centerX, centerY,
              Math.round(artSize * (silhouette ? 1.2F : 1.5F)), artSize, 1.0F);
   }

   @Override
   public final boolean pressAt(int x, int y) {
      boolean handled;
      if(!this.visible) {
         handled = false;
      } else {
         super.pressAt(x, y);
         handled = true;
      }

      return handled;
   }

   @Override
   public final void drawContent(SpriteBatch batch) {
      if(!this.isActive()) {
         return;
      }

      int left = this.x;
      int top = this.y;
      int panelWidth = this.width;
      int panelHeight = this.height;
      UiKit.drawPanel(batch, left, top, panelWidth, panelHeight);
      int inset = UiKit.dp(8);
      int innerLeft = left + inset;
      int innerTop = top + inset;
      int innerWidth = panelWidth - inset * 2;
      int innerHeight = panelHeight - inset * 2;
      batch.setColor(PANEL_COLOR);
      int spacing = UiKit.dp(14);
      int dotSize = UiKit.dp(2);

      // dotted background pattern
      for(int dx = spacing; dx < innerWidth; dx += spacing) {
         for(int dy = spacing; dy < innerHeight; dy += spacing) {
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, innerLeft + dx, innerTop + dy, dotSize, dotSize);
         }
      }

      Color white = Color.WHITE;
      batch.setColor(white);
      String title;
      if(this.victory) {
         title = "V I C T O R Y";
      } else {
         title = "D E F E A T";
      }

      int centerX = left + panelWidth / 2;
      int headerTop = this.headerY + top;
      // The title is centred in the 52 dp header band that layout reserved at headerY.
      UiKit.drawCenteredText(centerX, UiKit.dp(52) / 2 + headerTop, HEADER_COLOR, batch, title);
      int dividerWidth = panelWidth / 3;
      int dividerLeft = centerX - dividerWidth / 2;
      batch.setColor(UiKit.accentColor);
      ImageManager.getImage(ImageAssets.pixelImage).draw(batch, dividerLeft, top + this.panelY, dividerWidth, UiKit.dp(3));
      batch.setColor(white);
      // The prompt shows the choice request, then the granted name or the failure text once
      // markFinished has run; it is skipped when layout found no room for it.
      if(this.hasCharm && this.charmAbove && this.charmY >= 0) {
         String prompt;
         if(this.charmGranted) {
            String name = this.charmName;
            if(name != null) {
               prompt = LanguageManager.format("charm_granted", name);
            } else {
               prompt = LanguageManager.get("charm_trophy_failed");
            }
         } else {
            prompt = LanguageManager.get("charm_trophy_prompt");
         }

         int promptTop = this.charmY + top;
         UiKit.drawWrappedText(batch, prompt, centerX, getTitleFontHeight() / 2 + promptTop,
                 Easing.insetWidth(32, 2, panelWidth),
                 this.charmGranted ? UiKit.successTextColor : UiKit.hintTextColor);
      }

      for(BaseActor child : this.children) {
         if(child != null && child.visible) {
            child.draw(batch, 0, 0);
         }
      }

      // In the art variant the chosen trophy is painted over the row where the now hidden choice
      // buttons were, centred vertically in charmHeight.
      if(this.hasCharm && this.charmGranted && this.charmName != null && this.charmSideBySide) {
         int buttonTop = this.charmButtonY;
         if(buttonTop >= 0) {
            boolean silhouette = this.charmSilhouette;
            this.drawCharm(centerX, this.charmHeight / 2 + (top + buttonTop), batch, silhouette);
         }
      }

   }

   @Override
   public final void drawBackdrop(SpriteBatch batch, float alpha) {
      // The dim alpha scales with the fade: alpha 0.5 gives 0.45 * 0.5 = 0.225, and near-zero
      // values skip drawing.
      if(alpha <= 0.01F) {
         return;
      }

      Color dim = DIM_COLOR;
      batch.setColor(dim.r, dim.g, dim.b, dim.a * alpha);
      ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiKit.screenWidth, UiKit.screenHeight);
      batch.setColor(Color.WHITE);
   }

   @Override
   public final boolean containsPoint(int x, int y) {
      return true;
   }

   /** Charm choice button that shows the art preview above its label. */
   public final class CharmButton extends Button {
      public final String label;
      public final boolean silhouette;

      public CharmButton(int x, int y, int width, int height, String label, boolean silhouette, Runnable action) {
         // The base button gets an empty label because this class draws its own label below the
         // art.
         super(x, y, width, height, "", UiKit.neutralButtonColor, EndGameOverlay.HEADER_COLOR, action);
         this.label = label;
         this.silhouette = silhouette;
      }

      @Override
      public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
         if(!this.visible) {
            return;
         }

         super.draw(batch, 0, offsetY);
         float lift = UiKit.dp(3);
         // Art and label shift by up to 3 dp on both axes as the button is pressed, following
         // pressProgress or the full amount while held.
         int shift = (int)(Math.max(this.animValue, smooth ? 1.0F : 0.0F) * lift);
         int left = x + shift;
         int top = y + offsetY + shift;
         int artSize = UiKit.dp(54);
         int artCenterX = width / 2 + left;
         int artTop = UiKit.dp(10) + top;
         int artCenterY = artSize / 2 + artTop;
         EndGameOverlay.this.drawCharm(artCenterX, artCenterY, batch, silhouette);
         int labelX = width / 2 + left;
         int artBottom = MathUtil.afterGap(10, top, artSize);
         int labelTop = UiKit.dp(6) + artBottom;
         int labelY = EndGameOverlay.getTitleFontHeight() / 2 + labelTop;
         float labelWidth = width - UiKit.dp(16);
         Color color = EndGameOverlay.HEADER_COLOR;
         UiKit.drawWrappedText(batch, label, labelX, labelY, labelWidth, color);
      }
   }
}
