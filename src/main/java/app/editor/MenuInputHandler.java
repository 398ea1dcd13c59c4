/*
 * Routes keyboard, hover, wheel and touch events for the main menu to a MainMenuScreen, reading
 * and writing that screen's public fields directly. Every handler checks the two modal prompts
 * first (the gratitude prompt and the social-link prompt), and while either is open it absorbs all
 * input. Otherwise input goes in priority order to the chain menu, the patch-notes panel, the quit
 * button, the menu items, the painted world map and finally the scrollable menu panel. A press
 * records what it hit (hoverButton, quit.locked, notes.dragging, scrollReset, tapPending,
 * dragging), touchDragged updates that target, and touchUp acts only if the release lands on the
 * same target, then clears the record.
 */
package app.editor;

import app.core.AppSupport;
import app.draw.MenuWorldMap;
import app.game.HapticManager;
import app.game.SoundManager;
import app.render.ListView;
import app.ui.CheatCodeDetector;
import app.ui.CircleButton;
import app.ui.Panel;
import app.ui.PatchNotesPanel;
import app.util.ScrollMath;
import java.util.ArrayList;
import java.util.Iterator;
import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.ChainMenu;
import ui.cell.BaseActor;
import app.util.MathUtil;

/**
 * Only the menu-scroll drag state is kept here; every other piece of interaction state lives on
 * the screen.
 */
public final class MenuInputHandler extends app.input.InputAdapter {
   /**
    * Screen y of the press that may become a menu scroll; touchDragged measures the drag distance
    * from this value.
    */
   public float dragStartY;
   public final MainMenuScreen screen;
   /**
    * Set by a press on the map or menu area and cleared once the finger moves more than dp(8)
    * vertically, at which point the press becomes a scroll. While still set, touchUp passes the
    * release to the menu panel as a click.
    */
   public boolean dragging = false;

   public MenuInputHandler(MainMenuScreen screen) {
      this.screen = screen;
   }

   @Override
   public final boolean keyDown(int keycode) {
      MainMenuScreen screen = this.screen;
      // Becomes false only when the main-menu branch finds no use for the key; in both modal
      // branches every key is reported handled, even when it is ignored.
      boolean handled = true;
      // escape or back
      boolean back = keycode == 111 || keycode == 4;
      // enter, numpad enter or space
      boolean confirm = keycode == 66 || keycode == 160 || keycode == 62;
      SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
      if(screen.gratitudeOpen) {
         // Keys are ignored for the first 0.4 s the prompt is open. Closing it turns on
         // era1939Enabled and saves the settings, the same result as a tap on its yes button.
         if((confirm || back) && screen.gratitudeTime >= 0.4F) {
            SoundManager.getInstance().play(click);
            screen.gratitudeOpen = false;
            GameSettings settings = GameSettings.getInstance();
            settings.era1939Enabled = true;
            settings.save();
         }
      } else if(screen.socialOpen) {
         // Back closes the prompt without opening anything. Confirm opens the selected link,
         // logging a failure instead of letting it propagate, and closes the prompt either way.
         if(!(screen.socialTimer < 0.4F)) {
            if(back) {
               SoundManager.getInstance().play(click);
               screen.socialOpen = false;
               screen.selectedSocial = null;
            } else if(confirm && screen.selectedSocial != null) {
               SoundManager.getInstance().play(click);
               String url = screen.selectedSocial.url;
               // A selected item with a null url still closes the prompt but opens nothing.
               if(url != null) {
                  try {
                     AppSupport.preferences.openUrl(url);
                  } catch (Exception e) {
                     AppSupport.platformConfig.error("MainMenuScreen", "Failed to open URL: ".concat(url), e);
                  }
               }

               screen.socialOpen = false;
               screen.selectedSocial = null;
            }
         }
      } else {
         // Back first closes the patch notes while compact is set and consumes the key; with the
         // notes not compact, back falls through and is reported unhandled.
         if(back) {
            PatchNotesPanel notes = screen.scrollPanel;
            if(notes.compact) {
               notes.compact = false;
               notes.dragging = false;
               notes.scrollReset = false;
               SoundManager.getInstance().play(click);
               return handled;
            }
         }

         if(!back) {
            // dpad up
            if(keycode == 19) {
               screen.moveFocus(-1);
               return handled;
            }

            // dpad down
            if(keycode == 20) {
               screen.moveFocus(1);
               return handled;
            }

            // Confirm activates the focused child only when it is visible and interactive. An
            // out-of-range focusIndex (for example -1) or a disabled child instead calls
            // moveFocus(1).
            if(confirm) {
               BaseActor target = null;
               Panel menu = screen.menuPanel;
               if(menu != null) {
                  ArrayList children = menu.children;
                  if(children != null) {
                     int focus = screen.focusIndex;
                     // Bounds check against the current child count, because focusIndex is also
                     // written by mouseMoved and may be stale.
                     if(focus >= 0 && focus < children.size()) {
                        BaseActor actor = (BaseActor)children.get(screen.focusIndex);
                        if(actor != null && actor.visible && actor.interactive) {
                           target = actor;
                        }
                     }
                  }
               }

               if(target != null) {
                  target.act();
                  return handled;
               }

               screen.moveFocus(1);
               return handled;
            }
         }

         handled = false;
      }

      return handled;
   }

   @Override
   public final boolean keyTyped(char character) {
      MainMenuScreen screen = this.screen;
      // The key is not handled while a modal prompt is open, or when scrollerHost.acceptChar
      // returns false; only a true result runs the granting loop below.
      if(!screen.gratitudeOpen && !screen.socialOpen) {
         if(!screen.scrollerHost.acceptChar(character)) {
            return false;
         } else {
            CharmCollection dialog = CharmCollection.getInstance();
            ItemKind[] kinds = CheatCodeDetector.ICON_CYCLE;
            int index = 0;
            int unlocked = 0;

            // grant every charm of the cheat list that is not owned yet
            while(true) {
               // Walks the first three entries of ICON_CYCLE. After the last one it shows a
               // translated toast for 4.5 s that depends on whether anything was added (unlocked >
               // 0) or everything was already present.
               if(index >= 3) {
                  String message;
                  if(unlocked > 0) {
                     message = LanguageManager.translate("charm_cheat_unlocked");
                  } else {
                     message = LanguageManager.translate("charm_cheat_already");
                  }

                  screen.toast = message;
                  screen.toastSeconds = 4.5F;
                  SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
                  return true;
               }

               ItemKind kind = kinds[index];
               // refresh runs before each scan so that items reflects the current state, including
               // any kind added in an earlier pass.
               dialog.refresh();
               Iterator iterator = dialog.charms.iterator();

               boolean hasNext;
               // Linear search for an item of this kind. hasNext ends false only when the iterator
               // ran out without a match; for example, items [A, B] searched for C leaves hasNext
               // false, so C is added.
               do {
                  hasNext = iterator.hasNext();
                  if(!hasNext) {
                     break;
                  }
               } while(((CharmCollection.Item)iterator.next()).kind != kind);

               if(!hasNext) {
                  dialog.refresh();
                  // Adds the missing kind with a null and a 0 argument and the SCREEN_TOP target,
                  // then counts it for the toast message.
                  dialog.grant(kind, null, 0, CharmCollection.Target.SCREEN_TOP);
                  ++unlocked;
               }

               ++index;
            }
         }
      } else {
         return false;
      }
   }

   @Override
   public final boolean mouseMoved(int x, int y) {
      MainMenuScreen screen = this.screen;
      // Focus is reset to -1 first so that leaving the yes button clears it; only that button can
      // take focus, and the event is always consumed.
      if(screen.gratitudeOpen) {
         screen.gratitudeHover = -1;
         if(x >= screen.yesButtonX && x <= screen.yesButtonX + screen.yesButtonW && y >= screen.yesButtonY && y <= screen.yesButtonY + screen.yesButtonH) {
            screen.gratitudeHover = 0;
         }

         return true;
      } else if(screen.socialOpen) {
         // socialHover becomes 0 over follow, 1 over cancel and stays -1 elsewhere; the event
         // is consumed in every case.
         screen.socialHover = -1;
         if(x >= screen.followX && x <= screen.followX + screen.buttonW && y >= screen.followY && y <= screen.followY + screen.buttonH) {
            screen.socialHover = 0;
            return true;
         } else {
            if(x >= screen.cancelX && x <= screen.cancelX + screen.buttonW && y >= screen.cancelY && y <= screen.cancelY + screen.buttonH) {
               screen.socialHover = 1;
            }

            return true;
         }
      } else {
         PatchNotesPanel notes = screen.scrollPanel;
         boolean compact = notes.compact;
         CircleButton quit = screen.quitPanel;
         // Quit hover is always off while the notes are compact.
         quit.hover = !compact && quit.containsPoint(x, y);
         ChainMenu chains = screen.menuPanelRoot;
         if(chains != null) {
            boolean anyHovered = false;

            // Only settled chains whose state is not 3 react. A chain under the pointer (on a
            // segment and not blocked) gets dropY 1. A chain not under the pointer falls back to 0
            // only in state 0, and in other states it keeps its dropY.
            for(ChainMenu.Chain chain : chains.chains) {
               if(chain.settled && chain.state != 3) {
                  boolean over = ChainMenu.nearestSegment(chain, x, y) >= 0 && !chains.isBlocked(chain, x, y);
                  if(over) {
                     anyHovered = true;
                  }

                  chain.dropY = over?1.0F:chain.dropY;
                  if(!over && chain.state == 0) {
                     chain.dropY = 0.0F;
                  }
               }
            }

            // Hovering any chain clears the map hover color and returns early, so the notes, the
            // menu items and the menu children do not update their hover on this move.
            if(anyHovered) {
               MenuWorldMap.hoverColor = 0;
               return true;
            }
         }

         // Hovering the panel while the notes are not compact highlights it, and settles its list
         // when the list has rows.
         boolean overPanel = !notes.compact && notes.isPanelAt(x, y);
         notes.highlighted = overPanel;
         if(overPanel) {
            ListView list = notes.listView;
            if(list != null && list.itemCount > 0) {
               list.settle();
            }
         }

         // While the notes are compact, their header absorbs hover the way a chain does.
         if(notes.compact && notes.isHeaderAt(x, y)) {
            MenuWorldMap.hoverColor = 0;
            return true;
         }

         // Over a panel the map hover is cleared. Otherwise the sampled color is used unless it
         // equals the player's color: with playerColor 7, a sample of 7 gives 0 and a sample of 3
         // gives 3. When playerColor is 0, the sample is always used.
         if(screen.isOverPanel(x, y)) {
            MenuWorldMap.hoverColor = 0;
         } else {
            int color = MenuWorldMap.sampleColor(x, y);
            int playerColor = MenuWorldMap.playerColor;
            MenuWorldMap.hoverColor = playerColor != 0 && color == playerColor?0:color;
         }

         AppSupport.graphics.getWidth();
         AppSupport.graphics.getHeight();

         // Every menu item recomputes its hover from its own bounds, so only items under the
         // pointer end up hovered.
         for(MainMenuScreen.MSButton item : screen.allButtons) {
            item.hovered = item.containsPoint(x, y);
         }

         Panel menu = screen.menuPanel;
         if(menu != null) {
            ArrayList children = menu.children;
            if(children != null) {
               // Actor bounds are in content coordinates, so the pointer y is shifted by the
               // scroll offset; scrollOffset 120 and y 40 test contentY 160. Hidden actors are
               // skipped and keep their active flag. When several children contain the point, the
               // last one sets focusIndex, which keeps keyboard focus in step with the mouse.
               for(int i = 0; i < children.size(); ++i) {
                  BaseActor actor = (BaseActor)children.get(i);
                  if(actor != null && actor.visible) {
                     boolean inside;
                     if(x >= actor.x && x < actor.x + actor.width) {
                        int contentY = (int)screen.scrollOffset + y;
                        inside = contentY >= actor.y && contentY < actor.y + actor.height;
                     } else {
                        inside = false;
                     }

                     actor.setActive(inside);
                     if(inside) {
                        screen.focusIndex = i;
                     }
                  }
               }
            }
         }

         // Hover over the menu is never reported as consumed.
         return false;
      }
   }

   @Override
   public final boolean scrolled(float amountX, float amountY) {
      MainMenuScreen screen = this.screen;
      PatchNotesPanel notes = screen.scrollPanel;
      boolean compact = notes.compact;
      ListView list;
      boolean consumed;
      // Wheel input goes to the compact notes first: to their list view if present, or else to
      // their own offset through clampScroll with dp(60), the offset, maxScroll and 0. When
      // maxScroll is not positive there is nothing to scroll, and the event falls through.
      if(compact && (list = notes.listView) != null) {
         consumed = list.onScroll(amountY);
      } else if(compact) {
         float maxScroll = notes.maxScroll;
         if(!(maxScroll <= 0.0F)) {
            notes.scrollOffset = ScrollMath.clampScroll(amountY, UiDraw.dp(60), notes.scrollOffset, maxScroll, 0.0F);
            // scrollVelocity is cleared on every wheel step, so only the wheel sets the position.
            notes.scrollVelocity = 0.0F;
            consumed = true;
         } else {
            consumed = false;
         }
      } else {
         consumed = false;
      }

      if(consumed) {
         return true;
      } else if(screen.scrollLimit > 0.0F) {
         float limit = screen.scrollLimit;
         screen.scrollOffset += amountY * 30.0F;
         screen.scrollOffset = Math.max(0.0F, Math.min(limit, screen.scrollOffset));
         screen.scrollVelocity = 0.0F;
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final boolean touchDown(int x, int y, int pointer, int button) {
      MainMenuScreen screen = this.screen;
      if(screen.gratitudeOpen) {
         // On a modal prompt a press only records which button it hit (gratitudePressed,
         // socialPressed), and the action waits for a release on the same button. Presses in the
         // first 0.4 s record nothing but are still consumed.
         if(!(screen.gratitudeTime < 0.4F)) {
            if(x >= screen.yesButtonX && x <= screen.yesButtonX + screen.yesButtonW && y >= screen.yesButtonY && y <= screen.yesButtonY + screen.yesButtonH) {
               screen.gratitudePressed = 0;
            }
         }

         return true;
      } else if(screen.socialOpen) {
         if(!(screen.socialTimer < 0.4F)) {
            if(x >= screen.followX && x <= screen.followX + screen.buttonW && y >= screen.followY && y <= screen.followY + screen.buttonH) {
               screen.socialPressed = 0;
               return true;
            }

            if(x >= screen.cancelX && x <= screen.cancelX + screen.buttonW && y >= screen.cancelY && y <= screen.cancelY + screen.buttonH) {
               screen.socialPressed = 1;
               return true;
            }

            // A press on the dialog body but off its buttons leaves socialPressed unchanged. A press
            // outside the dialog sets 2, which touchUp treats as a dismissal when the release is
            // also outside.
            if(x >= screen.socialX && x <= screen.socialX + screen.socialW && y >= screen.socialY && y <= screen.socialY + screen.socialH) {
               return true;
            }

            screen.socialPressed = 2;
         }

         return true;
      } else {
         // shortly after a paint tap the chain menu does not grab touches outside the panel
         boolean recentTap = MenuWorldMap.playerColor != 0 && System.currentTimeMillis() - screen.lastTapTime < 1500L && !screen.isOverPanel(x, y);
         // lastTapTime is stamped in touchUp when a pending map tap is released, so the 1500 ms
         // window starts there.
         if(!recentTap) {
            ChainMenu chains = screen.menuPanelRoot;
            // A chain that grabs the press owns the whole gesture; its drag and release are
            // checked first in the other handlers.
            if(chains != null && chains.grab(x, y)) {
               return true;
            }
         }

         PatchNotesPanel notes = screen.scrollPanel;
         // While compact is set, every press is consumed. A press on the back button only sets
         // hasHeader, and the close happens in touchUp. A press elsewhere in the header starts
         // either a list-view press or a manual drag. A press outside the header clears compact at
         // once.
         if(notes.compact) {
            if(notes.isHeaderAt(x, y)) {
               if(notes.isBackButtonAt(x, y)) {
                  notes.hasHeader = true;
               } else {
                  ListView list = notes.listView;
                  if(list != null) {
                     // scrollReset records whether the list accepted the press; while it is set,
                     // touchDragged and touchUp route to the list view.
                     notes.scrollReset = list.pressAt(x, y);
                  } else if(notes.maxScroll > 0.0F) {
                     notes.dragging = true;
                     // hoveredRow holds the last y of the manual drag, and touchDragged scrolls by
                     // the difference; -1 means no drag is active.
                     notes.hoveredRow = y;
                     notes.scrollVelocity = 0.0F;
                  }
               }
            } else {
               notes.compact = false;
               notes.dragging = false;
               notes.scrollReset = false;
            }

            return true;
         }

         // A press on the panel while compact is not set only marks hasHeader; the panel opens in
         // touchUp if the release is still on it.
         if(notes.isPanelAt(x, y)) {
            notes.hasHeader = true;
            ListView list = notes.listView;
            if(list != null && list.itemCount > 0) {
               list.settle();
            }

            return true;
         }

         CircleButton quit = screen.quitPanel;
         // locked marks the quit button as the owner of this gesture, and useInset shows it
         // pressed until touchDragged or touchUp update it.
         if(quit.containsPoint(x, y)) {
            quit.locked = true;
            quit.verticalShadow = true;
            return true;
         }

         // Cleared first, so a stale held item from an earlier gesture can never fire on this
         // release.
         screen.hoverButton = null;

         for(MainMenuScreen.MSButton item : screen.allButtons) {
            if(item.containsPoint(x, y)) {
               item.pressed = true;
               screen.hoverButton = item;
               return true;
            }
         }

         // Anything not claimed above is a press on the map or the menu panel. beginPress handles
         // it on the screen side, then the drag start is recorded for a possible scroll.
         MainMenuScreen.beginPress(screen, x, y);
         this.dragStartY = (float)y;
         this.dragging = true;
         screen.scrolling = false;
         Panel menu = screen.menuPanel;
         boolean pressed;
         if(menu != null && menu.visible) {
            // The menu panel hit-test uses content coordinates (y plus scrollOffset). If no child
            // took the press, a visible but non-interactive child under it plays DENIED; the loop
            // stops at the first such child, so the sound plays at most once.
            pressed = menu.pressAt(x, (int)screen.scrollOffset + y);
            if(!pressed) {
               int contentY = (int)screen.scrollOffset + y;
               Panel current = screen.menuPanel;
               if(current != null) {
                  ArrayList children = current.children;
                  if(children != null) {
                     for(BaseActor actor : (ArrayList<BaseActor>)children) {
                        if(actor != null && actor.visible && !actor.interactive && x >= actor.x && x < actor.x + actor.width && contentY >= actor.y && contentY < actor.y + actor.height) {
                           SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                           break;
                        }
                     }
                  }
               }
            }
         } else {
            pressed = false;
         }

         // scrollStart is the offset that touchDragged adds the drag distance to.
         screen.scrollStart = screen.scrollOffset;
         screen.scrollVelocity = 0.0F;
         // A press nothing took is consumed only when the menu can scroll and the press lies
         // inside the panel bounds (edges inclusive); otherwise it is passed on.
         if(!pressed) {
            if(!(screen.scrollLimit > 0.0F)) {
               return false;
            }

            if(x < screen.panelX || x > screen.panelX + screen.panelW) {
               return false;
            }

            if(y < screen.panelY || y > screen.panelY + screen.panelH) {
               return false;
            }
         }

         return true;
      }
   }

   @Override
   public final boolean touchDragged(int x, int y, int pointer) {
      MainMenuScreen screen = this.screen;
      ChainMenu chains = screen.menuPanelRoot;
      // The chain menu gets the drag first; when it declines, the drag is handled as a map, notes,
      // quit, item or menu gesture.
      if(chains != null && chains.drag(x, y)) {
         return true;
      } else {
         ChainMenu current = screen.menuPanelRoot;
         if(current != null) {
            // cancelled is a one-shot flag that is read and cleared here. When it is set, the
            // press the chain menu had grabbed is replayed at its stored touchX/touchY as a normal
            // press, painting there if a tap is pending, so the rest of the drag behaves as a
            // paint stroke or a menu scroll.
            boolean cancelled = current.cancelled;
            current.cancelled = false;
            if(cancelled) {
               int touchX = current.touchX;
               int touchY = current.touchY;
               MainMenuScreen.beginPress(screen, touchX, touchY);
               if(screen.tapPending) {
                  MenuWorldMap.paintStroke(touchX, touchY);
               }

               this.dragStartY = (float)touchY;
               this.dragging = true;
               screen.scrolling = false;
               screen.scrollStart = screen.scrollOffset;
               screen.scrollVelocity = 0.0F;
            }
         }

         // Hover state is refreshed on every drag, so highlights follow the finger.
         this.mouseMoved(x, y);
         PatchNotesPanel notes = screen.scrollPanel;
         boolean consumed;
         if(notes.scrollReset) {
            consumed = notes.listView.dragTo(y);
         } else if(notes.dragging && notes.hoveredRow != -1) {
            float delta = (float)(notes.hoveredRow - y);
            notes.scrollOffset = MathUtil.clampFloatSum(notes.scrollOffset, delta, notes.maxScroll, 0.0F);
            notes.scrollVelocity = delta;
            notes.hoveredRow = y;
            consumed = true;
         } else {
            consumed = false;
         }

         if(consumed) {
            return true;
         } else {
            // The remaining drags go to the target that touchDown recorded. A locked quit button
            // shows its inset only while the finger is over it. A pending tap paints a stroke and
            // sets the hover color with the same player-color rule as mouseMoved. A held item
            // stays pressed only while under the finger.
            CircleButton quit = screen.quitPanel;
            if(quit.locked) {
               quit.verticalShadow = quit.containsPoint(x, y);
               return true;
            } else if(screen.tapPending) {
               int color = MenuWorldMap.sampleColor(x, y);
               int playerColor = MenuWorldMap.playerColor;
               MenuWorldMap.hoverColor = playerColor == 0 || color != playerColor?color:0;
               MenuWorldMap.paintStroke(x, y);
               return true;
            } else if(screen.hoverButton != null) {
               MainMenuScreen.MSButton held = screen.hoverButton;
               held.pressed = held.containsPoint(x, y);
               return true;
            } else if(screen.scrollLimit > 0.0F) {
               // The press becomes a scroll once the finger travels more than dp(8) from
               // dragStartY. At that point the panel receives onTouchUp at (-999, -999) instead of
               // the real position, and dragging is cleared so the release is not treated as a
               // click.
               float delta = this.dragStartY - (float)y;
               if(this.dragging && Math.abs(delta) > UiDraw.dp(8)) {
                  this.dragging = false;
                  Panel menu = screen.menuPanel;
                  if(menu != null) {
                     menu.onTouchUp(-999, -999);
                  }

                  screen.scrolling = true;
               }

               if(screen.scrolling) {
                  float previousOffset = screen.scrollOffset;
                  // The offset follows the absolute drag distance: scrollStart 50, dragStartY 400
                  // and y 350 give 100, clamped to [0, scrollLimit].
                  screen.scrollOffset = screen.scrollStart + delta;
                  screen.scrollOffset = Math.max(0.0F, Math.min(screen.scrollLimit, screen.scrollOffset));
                  // The velocity is the change in offset divided by the frame delta time, so it is
                  // measured per second.
                  screen.scrollVelocity = (screen.scrollOffset - previousOffset) / AppSupport.graphics.getDeltaTime();
                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   @Override
   public final boolean touchUp(int x, int y, int pointer, int button) {
      MainMenuScreen screen = this.screen;
      SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
      if(screen.gratitudeOpen) {
         // Yes fires only when the press recorded gratitudePressed 0 and the release is also on yes.
         // gratitudePressed is reset after every release once the 0.4 s guard has passed.
         if(!(screen.gratitudeTime < 0.4F)) {
            if(screen.gratitudePressed == 0 && x >= screen.yesButtonX && x <= screen.yesButtonX + screen.yesButtonW && y >= screen.yesButtonY && y <= screen.yesButtonY + screen.yesButtonH) {
               SoundManager.getInstance().play(click);
               screen.gratitudeOpen = false;
               GameSettings settings = GameSettings.getInstance();
               settings.era1939Enabled = true;
               settings.save();
            }

            screen.gratitudePressed = -1;
         }

         return true;
      } else if(screen.socialOpen) {
         if(!(screen.socialTimer < 0.4F)) {
            // The release point is classified the same way as the press: 0 follow, 1 cancel, -1
            // dialog body, 2 outside. Only a release on the same target counts, so pressing follow
            // and releasing on cancel just clears socialPressed. A body release can never match,
            // because a press of -1 is skipped.
            int pressed = screen.socialPressed;
            if(pressed != -1) {
               int released;
               label66: {
                  if(x >= screen.followX && x <= screen.followX + screen.buttonW && y >= screen.followY && y <= screen.followY + screen.buttonH) {
                     released = 0;
                     break label66;
                  }

                  if(x >= screen.cancelX && x <= screen.cancelX + screen.buttonW && y >= screen.cancelY && y <= screen.cancelY + screen.buttonH) {
                     released = 1;
                     break label66;
                  }

                  if(x >= screen.socialX && x <= screen.socialX + screen.socialW && y >= screen.socialY && y <= screen.socialY + screen.socialH) {
                     released = -1;
                  } else {
                     released = 2;
                  }
               }

               // Follow opens the selected item's url; follow, cancel and a press-and-release
               // outside all close the prompt.
               if(released == pressed) {
                  SoundManager.getInstance().play(click);
                  if(released == 0) {
                     MainMenuScreen.MSButton selected = screen.selectedSocial;
                     if(selected != null) {
                        String url = selected.url;
                        if(url != null) {
                           try {
                              AppSupport.preferences.openUrl(url);
                           } catch (Exception e) {
                              AppSupport.platformConfig.error("MainMenuScreen", "Failed to open URL: ".concat(url), e);
                           }
                        }
                     }
                  }

                  screen.socialOpen = false;
                  screen.selectedSocial = null;
               }
            }

            screen.socialPressed = -1;
         }

         return true;
      } else {
         ChainMenu chains = screen.menuPanelRoot;
         // A chain that owns the gesture consumes the release.
         if(chains != null && chains.release(x, y)) {
            return true;
         }

         PatchNotesPanel notes = screen.scrollPanel;
         // hasHeader is read and cleared on every release, so a press mark never carries into the
         // next gesture.
         boolean headerPressed = notes.hasHeader;
         notes.hasHeader = false;
         if(notes.scrollReset) {
            notes.scrollReset = false;
            notes.listView.release(x, y);
            return true;
         }

         if(notes.dragging) {
            notes.dragging = false;
            notes.hoveredRow = -1;
            return true;
         }

         // While compact is set, a release on the back button closes the notes, and any other
         // release is consumed. While it is not set, a release still on the panel sets compact and
         // resets the panel's own and its list's scroll to the top.
         if(headerPressed) {
            if(notes.compact) {
               if(notes.isBackButtonAt(x, y)) {
                  SoundManager.getInstance().play(click);
                  notes.compact = false;
                  notes.dragging = false;
                  notes.scrollReset = false;
               }

               return true;
            }

            if(notes.isPanelAt(x, y)) {
               SoundManager.getInstance().play(click);
               notes.compact = true;
               notes.scrollOffset = 0.0F;
               notes.scrollVelocity = 0.0F;
               ListView list = notes.listView;
               if(list != null) {
                  list.offset = 0.0F;
                  list.velocity = 0.0F;
               }

               // remember that the notes of this version were opened
               GameSettings settings = GameSettings.getInstance();
               // Settings are saved only when the stored value changes. A save failure is logged,
               // and the tap still counts as handled.
               if("0.70".equals(settings.lastSeenPatchNotes)) {
                  return true;
               }

               settings.lastSeenPatchNotes = "0.70";

               try {
                  settings.save();
                  return true;
               } catch (Exception e) {
                  AppSupport.platformConfig.log("SettingsManager", "Could not store patch-note state");
                  return true;
               }
            }
         } else if(notes.compact && notes.isHeaderAt(x, y)) {
            return true;
         }

         CircleButton quit = screen.quitPanel;
         if(!quit.locked) {
            MainMenuScreen.MSButton held = screen.hoverButton;
            SoundManager.SoundEffect transition = SoundManager.SoundEffect.SCREEN_TRANSITION;
            // A held item is released and fires only when the finger is still on it. Items with a
            // url open the social prompt, restarting its timer so the 0.4 s guard applies and
            // clearing the emitters. Other items click, vibrate and run their action. The release
            // is consumed either way.
            if(held != null) {
               held.pressed = false;
               screen.hoverButton = null;
               if(held.containsPoint(x, y)) {
                  if(held.url != null) {
                     screen.selectedSocial = held;
                     screen.socialOpen = true;
                     screen.socialTimer = 0.0F;
                     screen.socialPressed = -1;
                     screen.socialHover = -1;
                     SoundManager.getInstance().play(transition);
                     screen.emitters.clear();
                  } else {
                     SoundManager.getInstance().play(click);
                     HapticManager.getInstance().vibrate(4);
                     Runnable action = held.action;
                     if(action != null) {
                        action.run();
                     }
                  }
               }

               return true;
            }

            // The release of a pending tap paints a circle at the release point and stamps
            // lastTapTime, which starts the 1500 ms window checked in touchDown.
            if(screen.tapPending) {
               screen.tapPending = false;
               screen.lastTapTime = System.currentTimeMillis();
               MenuWorldMap.lastDragX = Integer.MIN_VALUE;
               MenuWorldMap.lastDragY = Integer.MIN_VALUE;
               long painted = MenuWorldMap.paintCircle(x, y);
               // When any cells were painted, scale grows by one up to 9 while progressSpeed is at
               // most 0.9, and otherwise restarts at 1; scale 9 stays 9. progressSpeed is then
               // zeroed, a pulse is queued, and once the map is mostly painted the transition
               // starts at x. When nothing was painted, the release falls through to the menu.
               if(painted > 0L) {
                  if(MenuWorldMap.progressSpeed <= 0.9F) {
                     MenuWorldMap.scale = Math.min(9, MenuWorldMap.scale + 1);
                  } else {
                     MenuWorldMap.scale = 1;
                  }

                  MenuWorldMap.progressSpeed = 0.0F;
                  Math.max(1L, Math.round(Math.sqrt((double)painted) * 0.6D));
                  ArrayList cells = MenuWorldMap.cells;
                  MenuWorldMap.Pulse pulse = new MenuWorldMap.Pulse();
                  MenuWorldMap.pulses.add(pulse);
                  SoundManager.getInstance().play(SoundManager.SoundEffect.CLICK);
                  if(MenuWorldMap.isMostlyPainted()) {
                     SoundManager.getInstance().play(transition);
                     MenuWorldMap.beginTransition(x);
                  }

                  return true;
               }
            }

            screen.scrolling = false;
            // When dragging is still set, the press never became a scroll, so the release goes to
            // the menu panel in content coordinates and its result is returned. Otherwise the
            // panel receives (-999, -999).
            if(this.dragging) {
               this.dragging = false;
               Panel menu = screen.menuPanel;
               if(menu != null && menu.visible) {
                  return menu.onTouchUp(x, y + (int)screen.scrollOffset);
               }
            } else {
               Panel menu = screen.menuPanel;
               if(menu != null) {
                  menu.onTouchUp(-999, -999);
               }
            }

            return false;
         }

         // A locked quit button always clears its press state; its tooltip runs only when the
         // release is over it, and the release is consumed either way.
         quit.locked = false;
         quit.verticalShadow = false;
         if(quit.containsPoint(x, y)) {
            SoundManager.getInstance().play(click);
            HapticManager.getInstance().vibrate(4);
            Runnable tooltip = quit.tooltip;
            if(tooltip != null) {
               tooltip.run();
            }
         }

         return true;
      }
   }
}
