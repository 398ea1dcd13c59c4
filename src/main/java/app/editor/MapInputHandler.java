/*
 * Routes keyboard, mouse and touch input for an editor screen listing government entries, updating
 * the hover, press, drag and scroll state held in GameSession. Every handler first checks
 * isModalOpen and consumes the event while a modal is up. Touch input follows pointer 0 only.
 * touchDown records what was pressed, and touchDragged turns it into slider, list or detail
 * movement or cancels it. touchUp then commits a slider, runs a button action or selects a list
 * row, and clears the press and drag state.
 */
package app.editor;

import app.core.AppSupport;
import app.game.SoundManager;
import java.util.Iterator;
import ru.nortarex.david.cgs.game.GovernmentForm;

public final class MapInputHandler extends app.input.InputAdapter {
   public final GameSession window;

   public MapInputHandler(GameSession session) {
      this.window = session;
   }

   /**
    * Back and Escape play a click and call onBack. Ctrl+S is consumed whenever Ctrl is held, even
    * when canSave is false, while S alone is not. Keycode 20 moves the selection by +1 and 19 by
    * -1; all other keys return false.
    */
   @Override
   public final boolean keyDown(int keycode) {
      GameSession session = this.window;
      boolean handled;
      if(session.isModalOpen()) {
         handled = true;
      } else {
         SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
         // 4 is Back, 111 is Escape.
         if(keycode != 4 && keycode != 111) {
            // 47 is S; only handled together with a Ctrl key.
            if(keycode == 47) {
               boolean ctrlPressed;
               if(!AppSupport.inputHandler.isKeyPressed(129) && !AppSupport.inputHandler.isKeyPressed(130)) {
                  ctrlPressed = false;
               } else {
                  ctrlPressed = true;
               }

               handled = ctrlPressed;
               if(ctrlPressed) {
                  if(session.dirty) {
                     SoundManager.getInstance().play(click);
                     session.save();
                  }
               }
            } else if(keycode != 19) {
               boolean moved;
               if(keycode == 20) {
                  GameSession.moveSelection(session, 1);
                  moved = true;
               } else {
                  moved = false;
               }

               handled = moved;
            } else {
               GameSession.moveSelection(session, -1);
               handled = true;
            }
         } else {
            SoundManager.getInstance().play(click);
            session.onBack();
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Clears every hover flag first so at most one target is highlighted, then checks in priority
    * order: button, slider of the selected entry, course row in the detail area, list row. Returns
    * true in every non-modal case.
    */
   @Override
   public final boolean mouseMoved(int screenX, int screenY) {
      GameSession session = this.window;
      boolean handled;
      if(session.isModalOpen()) {
         handled = true;
      } else {
         Iterator iterator = session.primaryButtons.iterator();

         while(iterator.hasNext()) {
            ((GameSession.MenuButton)iterator.next()).hovered = false;
         }

         iterator = session.secondaryButtons.iterator();

         while(iterator.hasNext()) {
            ((GameSession.MenuButton)iterator.next()).hovered = false;
         }

         session.hoverRowIndex = -1;
         session.selectedCourse = -1;
         session.hoverSlider = -1;
         session.hoverSliderCorner = -1;
         GameSession.MenuButton hit = GameSession.buttonAt(session, screenX, screenY);
         if(hit != null) {
            hit.hovered = true;
            handled = true;
         } else if(session.selectedForm != null) {
            int index = GameSession.sliderAt(session, screenX, screenY);
            if(index >= 0) {
               session.hoverSlider = index;
               GovernmentForm form = session.selectedForm.form;
               // The hovered value is the value the slider would take at this x, computed for the
               // selected entry's form.
               session.hoverSliderCorner = GameSession.sliderValueAt(GameSession.sliderFraction(session.sliderTracks[index], screenX), index, form);
               handled = true;
               return handled;
            }

            index = -1;
            if(session.inDetailArea(screenX, screenY)) {
               index = 0;

               while(index < session.courseRows.size()) {
                  GameSession.CourseRow row = (GameSession.CourseRow)session.courseRows.get(index);
                  if(GameSession.hitTest(screenX, screenY, row.x, row.y, row.width, row.height)) {
                     break;
                  }

                  ++index;
               }

               // The loop ends with index equal to the size when no row matched, and that is
               // mapped back to -1.
               if(index >= session.courseRows.size()) {
                  index = -1;
               }
            }

            if(index >= 0) {
               session.selectedCourse = index;
               handled = true;
            } else {
               if(GameSession.inList(session, screenX, screenY)) {
                  session.hoverRowIndex = GameSession.rowAt(session, screenY);
               }

               handled = true;
            }
         } else {
            if(GameSession.inList(session, screenX, screenY)) {
               session.hoverRowIndex = GameSession.rowAt(session, screenY);
            }

            handled = true;
         }
      }

      return handled;
   }

   /**
    * Scrolls whichever area the pointer is over by a fixed dp(80) step in the sign of amountY, so
    * the wheel's magnitude is ignored. The detail area also calls onDetailScroll. The event is
    * consumed even when the pointer is over neither area.
    */
   @Override
   public final boolean scrolled(float amountX, float amountY) {
      GameSession session = this.window;
      boolean handled;
      if(session.isModalOpen()) {
         handled = true;
      } else {
         float delta = Math.signum(amountY) * (float)UiDraw.dp(80);
         int pointerX = AppSupport.inputHandler.getX();
         int pointerY = AppSupport.inputHandler.getY();
         if(GameSession.inList(session, pointerX, pointerY)) {
            session.listScroll = LayoutMath.clampScroll(session.listScroll, delta, session.listMaxScroll, 0.0F);
         } else if(GameSession.hitTest(pointerX, pointerY, session.contentX, session.contentY, session.contentWidth, session.contentHeight)) {
            session.detailScroll = LayoutMath.clampScroll(session.detailScroll, delta, session.detailMaxScroll, 0.0F);
            session.onDetailScroll();
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Only pointer 0 is handled; other pointers return false. A button press takes priority, then a
    * slider of the selected entry, whose value is applied at once through dragSliderTo. Any other
    * touch is consumed: over the list it records the row and drag origin, and over the detail area
    * it starts a drag only if the detail can scroll.
    */
   @Override
   public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
      boolean handled = false;
      if(pointer == 0) {
         GameSession session = this.window;
         if(session.isModalOpen()) {
            handled = true;
         } else {
            GameSession.MenuButton hit = GameSession.buttonAt(session, screenX, screenY);
            if(hit != null) {
               hit.pressed = true;
               session.pressedButton = hit;
               handled = true;
            } else if(session.selectedForm != null) {
               int index = GameSession.sliderAt(session, screenX, screenY);
               if(index >= 0) {
                  session.dragSlider = index;
                  GovernmentForm form = session.selectedForm.form;
                  session.dragSide = GameSession.sliderValueAt(GameSession.sliderFraction(session.sliderTracks[index], screenX), index, form);
                  session.dragSliderTo(screenX);
                  handled = true;
               }
            }

            if(!handled) {
               if(GameSession.inList(session, screenX, screenY)) {
                  session.pressedRowIndex = GameSession.rowAt(session, screenY);
                  session.listDragging = true;
                  session.listDragStartY = screenY;
                  session.listDragStartScroll = session.listScroll;
               } else if(session.inDetailArea(screenX, screenY) && session.detailMaxScroll > 0.0F) {
                  session.detailDragging = true;
                  session.detailDragStartY = screenY;
                  session.detailDragStartScroll = session.detailScroll;
               }

               handled = true;
            }
         }
      }

      return handled;
   }

   /**
    * Checks the active gesture in the order slider, list drag, detail drag, button press.
    */
   @Override
   public final boolean touchDragged(int screenX, int screenY, int pointer) {
      boolean handled = false;
      if(pointer == 0) {
         GameSession session = this.window;
         if(session.isModalOpen()) {
            handled = true;
         } else if(session.dragSlider >= 0) {
            session.dragSliderTo(screenX);
            handled = true;
         } else if(session.listDragging) {
            if(session.listMaxScroll > 0.0F) {
               // The offset passed is the finger's travel since the press, startY - screenY,
               // applied to the scroll saved at touchDown, so moving up by 50 pixels passes 50.
               session.listScroll = LayoutMath.clampScroll(session.listDragStartScroll, session.listDragStartY - screenY, session.listMaxScroll, 0.0F);
            }

            // A drag beyond the tap threshold cancels the row press.
            if(Math.abs(screenY - session.listDragStartY) > UiDraw.dp(10)) {
               session.pressedRowIndex = -1;
            }

            handled = true;
         } else if(session.detailDragging) {
            session.detailScroll = LayoutMath.clampScroll(session.detailDragStartScroll, session.detailDragStartY - screenY, session.detailMaxScroll, 0.0F);
            session.onDetailScroll();
            // Past the tap threshold, the detail drag releases every button press so touchUp will
            // not fire an action.
            if(Math.abs(screenY - session.detailDragStartY) > UiDraw.dp(10)) {
               Iterator iterator = session.primaryButtons.iterator();

               while(iterator.hasNext()) {
                  ((GameSession.MenuButton)iterator.next()).pressed = false;
               }

               iterator = session.secondaryButtons.iterator();

               while(iterator.hasNext()) {
                  ((GameSession.MenuButton)iterator.next()).pressed = false;
               }

               session.pressedButton = null;
            }

            handled = true;
         } else {
            // With no drag active, sliding off a pressed button releases it, and this path returns
            // false.
            GameSession.MenuButton pressed = session.pressedButton;
            if(pressed != null) {
               if(!GameSession.hitTest(screenX, screenY, pressed.x, pressed.y, pressed.width, pressed.height)) {
                  session.pressedButton.pressed = false;
                  session.pressedButton = null;
               }
            }

            handled = false;
         }
      }

      return handled;
   }

   /**
    * Ends the gesture started in touchDown. A slider drag clears its drag state before
    * commitSlider runs. A pressed button is released first, and its action runs with a click only
    * if the finger lifts inside its bounds, the button is enabled and it has an action.
    */
   @Override
   public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
      boolean handled = false;
      if(pointer == 0) {
         GameSession session = this.window;
         if(session.isModalOpen()) {
            handled = true;
         } else if(session.dragSlider >= 0) {
            session.dragSlider = -1;
            session.dragSide = -1;
            session.commitSlider();
            handled = true;
         } else {
            GameSession.MenuButton pressed = session.pressedButton;
            SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
            if(pressed != null) {
               pressed.pressed = false;
               session.pressedButton = null;
               if(GameSession.hitTest(screenX, screenY, pressed.x, pressed.y, pressed.width, pressed.height) && pressed.enabled) {
                  Runnable action = pressed.action;
                  if(action != null) {
                     SoundManager.getInstance().play(click);
                     action.run();
                  }
               }

               session.listDragging = false;
               session.detailDragging = false;
               handled = true;
            } else {
               int row = session.pressedRowIndex;
               // A row counts as tapped only when the release is within dp(10) of the press y.
               // pressedRow is -1 if touchDragged cancelled the press or the touch began
               // elsewhere.
               if(row >= 0 && row < session.listRows.size() && Math.abs(screenY - session.listDragStartY) < UiDraw.dp(10)) {
                  GameSession.FormEntry entry = ((GameSession.ListRow)session.listRows.get(session.pressedRowIndex)).entry;
                  // Tapping the entry that is already selected does nothing. A new selection
                  // resets the detail scroll to 0 before rebuilding the details and buttons.
                  if(entry != null && entry != session.selectedForm) {
                     SoundManager.getInstance().play(click);
                     if(entry != session.selectedForm) {
                        session.selectedForm = entry;
                        session.detailScroll = 0.0F;
                        session.rebuildDetails();
                        session.refreshButtons();
                     }
                  }
               }

               // Press and drag state is always cleared here so the next touch starts fresh.
               session.pressedRowIndex = -1;
               session.listDragging = false;
               session.detailDragging = false;
               handled = true;
            }
         }
      }

      return handled;
   }
}
