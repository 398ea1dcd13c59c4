/*
 * Turns libGDX mouse and touch events into state changes on one shared UpgradesEditorScreen, which
 * owns every flag, rectangle, scroll value and the config being edited. Each handler checks the
 * open layers in one fixed priority order and stops at the first one that is open: an open dialog,
 * then the checklist popup, the resource list, the category list, the resource popup, the edit
 * popup, the target popup, and finally the main screen. touchDown only records which control was
 * pressed and where. touchUp acts only if the release is still on that control, or within ten
 * scaled units of the press Y for list rows, and then clears the flag. touchDragged turns a press
 * that moves further than that into scrolling or tree panning.
 */
package app.editor;

import static app.game.SoundManager.Sound.BUTTON_CLICK;

import app.editor.UpgradesEditorScreen.PopupRow;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import app.core.LayoutUtil;
import app.util.MathUtil;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.UpgradeRegistry;
import ru.nortarex.david.cgs.game.UpgradeRegistry.ResourceCost;
import ru.nortarex.david.cgs.game.UpgradeRegistry.UpgradeDef;

/**
 * Input handling for UpgradesEditorScreen.
 */
public final class UpgradesEditorInput extends InputAdapter {
  /**
   * Every handler reads button rectangles from this screen and writes hover, press, scroll and
   * selection state back into it.
   */
  public final UpgradesEditorScreen screen;

  public UpgradesEditorInput(UpgradesEditorScreen screen) {
    this.screen = screen;
  }

  /**
   * Updates hover flags only for the topmost open layer, so controls behind a popup never
   * highlight, and always returns true to consume the event.
   */
  @Override
  public final boolean mouseMoved(int screenX, int screenY) {
    UpgradesEditorScreen w = this.screen;
    // While either dialog is open the event is swallowed and hover state is left untouched.
    if (w.promptDialogs.active || w.confirmDialogs.active) return true;
    // techListDirty marks the checklist popup as open, so every later layer is skipped while it is
    // set.
    if (w.techListDirty) {
      w.okHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.okButtonX, w.okButtonY, w.okButtonWidth, w.okButtonHeight);
      w.cancelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.cancelButtonX, w.cancelButtonY, w.cancelButtonWidth, w.cancelButtonHeight);
      w.popupSelectedRow = UpgradesEditorScreen.popupRowAt(w, screenY);
      return true;
    }
    if (w.categoryPressed) {
      w.resourcePickSelectedRow = UpgradesEditorScreen.techRowAt(w, screenY);
      w.resourcePickCancelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourcePickCancelX, w.resourcePickCancelY, w.resourcePickCancelWidth, w.resourcePickCancelHeight);
      return true;
    }
    if (w.showResourcePicker) {
      int sel = -1;
      // Rows are 36 scaled units tall, counted from categoryListY. At scale 1, a pointer 80 units
      // below the top gives row 80 / 36 = 2. Points above the list or past the last category leave
      // sel at -1.
      int off = screenY - w.categoryListY;
      if (off >= 0) {
        int row = off / Theme.scaled(36);
        if (row >= 0 && row < UpgradesEditorScreen.upgradeCategories.length) sel = row;
      }
      w.selectedCategory = sel;
      w.categoryCancelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.categoryCancelX, w.categoryCancelY, w.categoryCancelWidth, w.categoryCancelHeight);
      return true;
    }
    if (w.showResourcePopup) {
      w.resourceInputHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceInputX, w.resourceInputY, w.resourceInputWidth, w.resourceInputHeight);
      w.resourceBaseHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceBaseX, w.resourceBaseY, w.resourceBaseWidth, w.resourceBaseHeight);
      // The scale and use-level toggles exist only in resourceMode 0. Other modes clear their
      // hover so no stale highlight remains.
      if (w.resourceMode == 0) {
        w.scaleHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.scaleToggleX, w.scaleToggleY, w.scaleToggleWidth, w.scaleToggleHeight);
        w.useLevelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.useLevelToggleX, w.useLevelToggleY, w.useLevelToggleWidth, w.useLevelToggleHeight);
      } else {
        w.scaleHover = false;
        w.useLevelHover = false;
      }
      w.resourceSaveHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceSaveX, w.resourceSaveY, w.saveButtonWidth, w.saveButtonHeight);
      w.resourceCancelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceCancelX, w.resourceCancelY, w.editFooterHeight, w.resourceCancelHeight);
      return true;
    }
    if (w.showEditPopup) {
      w.editSelectedRow = w.resourceRowAt(screenY);
      w.editSelectedColumn = UpgradesEditorScreen.hitUpgradeActionButton(w, screenX, screenY);
      w.closeHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.closeButtonX, w.closeButtonY, w.closeButtonWidth, w.closeButtonHeight);
      w.addNewHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.addNewButtonX, w.addNewButtonY, w.addNewWidth, w.addNewHeight);
      return true;
    }
    if (w.showTargetPopup) {
      w.targetSelectedRow = UpgradesEditorScreen.countryRowAt(w, screenY);
      w.targetCancelHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.targetCancelX, w.targetCancelY, w.targetCancelWidth, w.targetCancelHeight);
      return true;
    }
    w.countryHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.countryButtonX, w.countryButtonY, w.countryButtonWidth, w.countryButtonHeight);
    // The use-common button reacts only while a country is selected; otherwise its hover stays
    // false.
    w.useCommonHover = w.selectedCountry != null && UpgradesEditorScreen.pointInRect(screenX, screenY, w.useCommonX, w.useCommonY, w.useCommonWidth, w.useCommonHeight);
    w.revertHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.revertButtonX, w.revertButtonY, w.revertButtonWidth, w.revertButtonHeight);
    w.upgradeTabHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.tabUpgradesX, w.tabUpgradesY, w.tabUpgradesWidth, w.tabUpgradesHeight);
    w.tabTechHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.tabTechX, w.tabTechY, w.tabTechWidth, w.tabTechHeight);
    if (w.tabMode == 0) {
      w.modeUpgradesHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.modeUpgradesX, w.modeUpgradesY, w.modeUpgradesWidth, w.modeUpgradesHeight);
      w.modeResearchHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.modeResearchX, w.modeResearchY, w.modeResearchWidth, w.modeResearchHeight);
    } else {
      // Adding a technology is offered only when no country is selected, and touchDown and touchUp
      // apply the same condition.
      w.addTechHover = w.selectedCountry == null && UpgradesEditorScreen.pointInRect(screenX, screenY, w.addTechX, w.addTechY, w.addTechWidth, w.addTechHeight);
    }
    w.saveHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.saveButtonX, w.saveButtonY, w.saveButtonWidth2, w.saveButtonHeight2);
    w.backHover = UpgradesEditorScreen.pointInRect(screenX, screenY, w.backButtonX, w.backButtonY, w.backButtonWidth, w.backButtonHeight);

    // Reset on every move so that leaving the content area clears the row highlight.
    w.hoveredItem = -1;
    w.hoveredColumn = -1;
    if (w.tabMode == 0) {
      if (screenX >= w.contentX && screenX <= (w.contentX + w.contentWidth) && screenY >= w.contentY && screenY <= (w.contentY + w.contentHeight)) {
        int rowIndex = w.upgradeRowAt(screenY);
        if (rowIndex >= 0 && rowIndex < w.upgradeKeys.size()) {
          w.hoveredItem = rowIndex;
          // Button columns are resolved only on the selected row; other rows report just the row
          // index.
          if (rowIndex == w.selectedRowIndex) {
            w.hoveredColumn = UpgradesEditorScreen.hitEditorButton(w, screenX, screenY);
          }
        }
      }
    } else {
      // In the technology tab pressedDetailRow follows whichever detail button hitTechButton
      // reports under the pointer.
      w.pressedDetailRow = UpgradesEditorScreen.hitTechButton(w, screenX, screenY);
    }

    return true;
  }

  /**
   * Sends wheel input to the scroll value of the topmost open layer. The category list and the
   * resource popup ignore the wheel but still consume it.
   */
  @Override
  public final boolean scrolled(float amountX, float amountY) {
    UpgradesEditorScreen w = this.screen;
    if (w.promptDialogs.active || w.confirmDialogs.active) return true;
    if (w.techListDirty) {
      // Each notch moves 30 scaled units, and the result is clamped to 0..popupMaxScroll. For
      // example, popupScroll 50 with amountY 1 at scale 1 becomes 80.
      w.popupScroll += amountY * Theme.scaled(30);
      w.popupScroll = Math.max(0, Math.min(w.popupMaxScroll, w.popupScroll));
      return true;
    }
    if (w.categoryPressed) {
      // resourcePickDragStart holds the list's maximum scroll, computed when the list is opened,
      // so a list that fits (value 0) keeps its scroll.
      if (w.resourcePickDragStart > 0) w.resourcePickScroll = MathUtil.approach(amountY, 30, w.resourcePickScroll, w.resourcePickDragStart, 0);
      return true;
    }
    if (w.showResourcePicker) {
      return true;
    }
    if (w.showResourcePopup) {
      return true;
    }
    if (w.showEditPopup) {
      // Scrolling is applied only when there is overflow; an editMaxScroll of 0 leaves editScroll
      // where it is.
      if (w.editMaxScroll > 0) w.editScroll = MathUtil.approach(amountY, 30, w.editScroll, w.editMaxScroll, 0);
      return true;
    }
    if (w.showTargetPopup) {
      if (w.targetMaxScroll > 0) w.targetScroll = MathUtil.approach(amountY, 30, w.targetScroll, w.targetMaxScroll, 0);
      return true;
    }
    if (w.tabMode == 1) {
      // The wheel event carries no position, so the pointer is read from Gdx.input. It is divided
      // by the ratio of window size to Theme.scaleX and Theme.scaleY to get tx and ty in the units
      // the panel rectangles use.
      float sx = (float) Gdx.graphics.getWidth() / Theme.scaleX;
      float sy = (float) Gdx.graphics.getHeight() / Theme.scaleY;
      int tx = (int) (Gdx.input.getX() / sx);
      int ty = (int) (Gdx.input.getY() / sy);
      
      // Over the details panel of a selected technology the wheel scrolls the details. Anywhere
      // else inside the tech panel it zooms the tree.
      if (w.selectedTech != null && tx >= w.techDetailsX && tx <= (w.techDetailsX + w.techDetailsWidth)
          && ty >= w.techDetailsY && ty <= (w.techDetailsY + w.techDetailsHeight)) {
        if (w.techMaxScroll > 0) w.techScroll = MathUtil.approach(amountY, 30, w.techScroll, w.techMaxScroll, 0);
      } else {
        if (tx >= w.techPanelX && tx <= (w.techPanelX + w.techPanelWidth) && ty >= w.techPanelY && ty <= (w.techPanelY + w.techPanelHeight)) {
          float scrollAmount = amountY;
          float currentZoom = w.techZoom;
          // Each notch changes zoom by 8 percent of its current value, clamped to 0.3..3.0. Zoom
          // 1.0 with amountY 1 gives 0.92; with amountY -1 it gives 1.08.
          float newZoom = Math.max(0.3f, Math.min(3.0f, currentZoom - (currentZoom * 0.08f * scrollAmount)));
          
          // At a clamp limit the zoom is unchanged, and the pan offset is then left alone too.
          if (newZoom != currentZoom) {
            float centerX = w.techPanelX + w.techPanelWidth / 2f;
            float centerY = w.techPanelY + w.techPanelHeight / 2f;
            float mouseRelX = tx - centerX;
            float mouseRelY = ty - centerY;
            
            // worldX is the pointer's offset from the panned tree centre. Scaling it and
            // subtracting the result from mouseRelX keeps the point under the pointer fixed.
            // Example: mouseRelX 100, pan 0, zoom 1.0 to 1.08 gives worldX 100 and a new pan of
            // 100 - 108 = -8.
            float worldX = (mouseRelX - w.techPanOffsetX);
            float worldY = (mouseRelY - w.techPanOffsetY);
            float scaleChange = newZoom / currentZoom;
            
            w.techPanOffsetX = mouseRelX - (worldX * scaleChange);
            w.techPanOffsetY = mouseRelY - (worldY * scaleChange);
            w.techZoom = newZoom;
          }
        }
      }
      return true;
    }
    // In the upgrade list each notch is 120 units, clamped to 0..listMaxScroll. listScrollVelocity
    // is reset to 0 with each wheel step, as touchDragged does when a drag starts.
    w.listScroll = MathUtils.clamp(w.listScroll + amountY * 120, 0, w.listMaxScroll);
    w.listScrollVelocity = 0;
    return true;
  }

  /**
   * Records what was pressed rather than acting on it. It sets a pressed flag, the press Y and the
   * scroll at press time for the topmost open layer, and touchUp performs the action. In the tech
   * tab, epoch buttons and tree nodes are the exception: they are selected on press.
   */
  @Override
  public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
    UpgradesEditorScreen w = this.screen;
    if (w.promptDialogs.active || w.confirmDialogs.active) return true;
    if (w.techListDirty) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.okButtonX, w.okButtonY, w.okButtonWidth, w.okButtonHeight)) {
        w.okPressed = true;
        return true;
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.cancelButtonX, w.cancelButtonY, w.cancelButtonWidth, w.cancelButtonHeight)) {
        w.cancelPressed = true;
        return true;
      }
      // A press inside the checklist remembers the row under it. touchUp toggles that row only if
      // the release maps to the same row.
      if (screenX >= w.upgradeListX && screenX <= (w.upgradeListX + w.upgradeListWidth) && screenY >= w.upgradeListY && screenY <= (w.upgradeListY + w.upgradeListHeight)) {
        w.popupTouched = true;
        w.popupHoverRow = UpgradesEditorScreen.popupRowAt(w, screenY);
      }
      return true;
    }
    if (w.categoryPressed) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourcePickCancelX, w.resourcePickCancelY, w.resourcePickCancelWidth, w.resourcePickCancelHeight)) {
        w.resourcePickCancelPressed = true;
        return true;
      }
      if (screenX >= w.resourcePickListX && screenX <= (w.resourcePickListX + w.resourcePickListWidth) && screenY >= w.resourcePickListY && screenY <= (w.resourcePickListY + w.resourcePickListHeight)) {
        w.resourcePickTouched = true;
        // resourcePickPressedRow keeps the press Y and resourcePickVelocity the scroll at press
        // time. touchDragged scrolls relative to both, and touchUp treats a release within 10
        // scaled units of this Y as a tap.
        w.resourcePickPressedRow = screenY;
        w.resourcePickVelocity = w.resourcePickScroll;
        w.resourcePickHoverRow = UpgradesEditorScreen.techRowAt(w, screenY);
      }
      return true;
    }
    if (w.showResourcePicker) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.categoryCancelX, w.categoryCancelY, w.categoryCancelWidth, w.categoryCancelHeight)) {
        w.categoryCancelPressed = true;
        return true;
      }
      // hoveredCategory is set here and applied in touchUp wherever the release lands. A press
      // outside the list leaves it at -1, where touchUp last reset it.
      int hit = -1;
      if (screenX >= w.categoryListX && screenX <= (w.categoryListX + w.categoryListWidth) && screenY >= w.categoryListY && screenY <= (w.categoryListY + w.categoryListHeight)) {
        int off = screenY - w.categoryListY;
        if (off >= 0) {
          int row = off / Theme.scaled(36);
          if (row >= 0 && row < UpgradesEditorScreen.upgradeCategories.length) hit = row;
        }
        w.hoveredCategory = hit;
      }
      return true;
    }
    if (w.showResourcePopup) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceInputX, w.resourceInputY, w.resourceInputWidth, w.resourceInputHeight)) {
        w.resourceInputPressed = true;
        return true;
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceBaseX, w.resourceBaseY, w.resourceBaseWidth, w.resourceBaseHeight)) {
        w.resourceBasePressed = true;
        return true;
      }
      if (w.resourceMode == 0) {
        if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.scaleToggleX, w.scaleToggleY, w.scaleToggleWidth, w.scaleToggleHeight)) {
          w.scalePressed = true;
          return true;
        }
        if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.useLevelToggleX, w.useLevelToggleY, w.useLevelToggleWidth, w.useLevelToggleHeight)) {
          w.useLevelPressed = true;
          return true;
        }
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceSaveX, w.resourceSaveY, w.saveButtonWidth, w.saveButtonHeight)) {
        w.resourceSavePressed = true;
        return true;
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceCancelX, w.resourceCancelY, w.editFooterHeight, w.resourceCancelHeight)) {
        w.resourceCancelPressed = true;
        return true;
      }
      // Presses elsewhere in the resource popup are swallowed so nothing behind it reacts.
      return true;
    }
    if (w.showEditPopup) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.closeButtonX, w.closeButtonY, w.closeButtonWidth, w.closeButtonHeight)) {
        w.closePressed = true;
        return true;
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.addNewButtonX, w.addNewButtonY, w.addNewWidth, w.addNewHeight)) {
        w.addNewPressed = true;
        return true;
      }
      // editHoverRow stores the press Y, not a row index, and editScrollStart is the scroll to
      // drag from. The pressed row and action column are captured now so touchUp can confirm a
      // tap.
      if (screenX >= w.editListX && screenX <= (w.editListX + w.editListWidth) && screenY >= w.editListY && screenY <= (w.editListY + w.editListHeight)) {
        w.editTouched = true;
        w.editHoverRow = screenY;
        w.editScrollStart = w.editScroll;
        w.editPressedRow = w.resourceRowAt(screenY);
        w.editPressedColumn = UpgradesEditorScreen.hitUpgradeActionButton(w, screenX, screenY);
      }
      return true;
    }
    if (w.showTargetPopup) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.targetCancelX, w.targetCancelY, w.targetCancelWidth, w.targetCancelHeight)) {
        w.targetCancelPressed = true;
        return true;
      }
      if (screenX >= w.targetListX && screenX <= (w.targetListX + w.targetListWidth) && screenY >= w.targetListY && screenY <= (w.targetListY + w.targetListHeight)) {
        w.targetTouched = true;
        w.targetHoverRow = screenY;
        // popupScrollVelocity holds the target list's scroll at press time, and touchDragged
        // scrolls relative to it.
        w.popupScrollVelocity = w.targetScroll;
        w.targetPressedRow = UpgradesEditorScreen.countryRowAt(w, screenY);
      }
      return true;
    }

    // On the main screen each header button returns as soon as it is hit, so at most one pressed
    // flag is set per press.
    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.countryButtonX, w.countryButtonY, w.countryButtonWidth, w.countryButtonHeight)) {
      w.countryPressed = true;
      return true;
    }
    if (w.selectedCountry != null && UpgradesEditorScreen.pointInRect(screenX, screenY, w.useCommonX, w.useCommonY, w.useCommonWidth, w.useCommonHeight)) {
      w.useCommonPressed = true;
      return true;
    }

    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.revertButtonX, w.revertButtonY, w.revertButtonWidth, w.revertButtonHeight)) {
      w.revertPressed = true;
      return true;
    }

    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.tabUpgradesX, w.tabUpgradesY, w.tabUpgradesWidth, w.tabUpgradesHeight)) {
      w.upgradeTabPressed = true;
      return true;
    }
    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.tabTechX, w.tabTechY, w.tabTechWidth, w.tabTechHeight)) {
      w.tabTechPressed = true;
      return true;
    }

    if (w.tabMode == 0) {
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.modeUpgradesX, w.modeUpgradesY, w.modeUpgradesWidth, w.modeUpgradesHeight)) {
        w.modeUpgradesPressed = true;
        return true;
      }
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.modeResearchX, w.modeResearchY, w.modeResearchWidth, w.modeResearchHeight)) {
        w.modeResearchPressed = true;
        return true;
      }
    } else {
      if (w.selectedCountry == null && UpgradesEditorScreen.pointInRect(screenX, screenY, w.addTechX, w.addTechY, w.addTechWidth, w.addTechHeight)) {
        w.addTechPressed = true;
        return true;
      }
    }
    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.saveButtonX, w.saveButtonY, w.saveButtonWidth2, w.saveButtonHeight2)) {
      w.savePressed = true;
      return true;
    }
    if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.backButtonX, w.backButtonY, w.backButtonWidth, w.backButtonHeight)) {
      w.backPressed = true;
      return true;
    }

    if (w.tabMode == 0) {
      if (screenX >= w.contentX && screenX <= (w.contentX + w.contentWidth)
          && screenY >= w.contentY && screenY <= (w.contentY + w.contentHeight)) {
        // The action column is chosen as follows. A button hit stores its index. A press on a
        // row's header gets -2, which toggles selection on release. A press inside the selected
        // row below collapsedRowHeight gets -1, which does nothing.
        int column = UpgradesEditorScreen.hitEditorButton(w, screenX, screenY);
        int rowIndex = w.upgradeRowAt(screenY);
        if (rowIndex >= 0 && rowIndex < w.upgradeKeys.size()) {
          w.activeRow = rowIndex;
          if (column != -1) w.activeColumn = column;
          else {
            // rowTop converts the row's layout Y to screen Y by subtracting the list scroll. A row
            // at offset 400 with listScroll 150 starts at 250, so a press at 300 is 50 units into
            // the row.
            int rowTop = w.rowYOffset(rowIndex, w.contentY) - (int) w.listScroll;
            int localY = screenY - rowTop;
            if (rowIndex == w.selectedRowIndex && localY >= w.collapsedRowHeight) {
              w.activeColumn = -1;
            } else {
              w.activeColumn = -2;
            }
          }
          w.pressedRow = screenY;
          w.scrollDragged = false;
          return true;
        }
        // A press in the content area that hits no row starts a drag scroll at once instead of
        // selecting.
        w.scrollDragged = true;
        w.pressedRow = screenY;
        w.dragStartY = w.listScroll;
        w.listScrollVelocity = 0;
        return true;
      }
    } else {
      // Epoch selector buttons along the top of the tech panel
      int btnSize = Theme.scaled(32);
      int btnGap = Theme.scaled(12);
      // Six 32-unit buttons with 12-unit gaps span 6*32 + 5*12 = 252 units at scale 1. That width
      // goes to LayoutUtil.start to place the row inside the panel.
      int totalWidth = btnSize * 6 + btnGap * 5;
      int epochStartX = LayoutUtil.start(w.techPanelWidth, totalWidth, 2, w.techPanelX);
      int epochY = w.techPanelY + Theme.scaled(15);
      
      for (int i = 0; i < 6; i++) {
        int bx = MathUtil.buttonX(btnSize, btnGap, i, epochStartX);
        if (screenX >= bx && screenX <= (bx + btnSize) && screenY >= epochY && screenY <= (epochY + btnSize)) {
          // Choosing an epoch clears the selected technology and the details scroll, since the
          // tree now shows another epoch's nodes.
          w.selectedEpoch = i;
          w.selectedTech = null;
          w.techScroll = 0;
          SoundManager.instance().play(BUTTON_CLICK);
          return true;
        }
      }

      // Presses in the details panel are handled first, so they never reach node picking or
      // panning.
      if (w.selectedTech != null && screenX >= w.techDetailsX && screenX <= (w.techDetailsX + w.techDetailsWidth) && screenY >= w.techDetailsY && screenY <= (w.techDetailsY + w.techDetailsHeight)) {
        int detailRow = UpgradesEditorScreen.hitTechButton(w, screenX, screenY);
        if (detailRow != -1) {
          w.hoveredDetailRow = detailRow;
        } else {
          w.hoveredDetailRow = -1;
        }
        // Detail button 31 is recorded without preparing a drag. touchUp closes the details when
        // it is released on the same button.
        if (detailRow == 31) {
          w.hoveredDetailRow = 31;
          w.listTouched = false;
          return true;
        }
        // hoveredRow stores the press Y and dragVelocity the details scroll at press time.
        // listTouched stays false until touchDragged sees a move of more than 10 scaled units.
        w.listTouched = false;
        w.hoveredRow = screenY;
        w.dragVelocity = w.techScroll;
        return true;
      }

      // Presses outside the tech panel are consumed but change nothing.
      if (screenX < w.techPanelX || screenX > (w.techPanelX + w.techPanelWidth)
          || screenY < w.techPanelY || screenY > (w.techPanelY + w.techPanelHeight)) {
        return true;
      }

      Technology selectedNode = null;
      if (w.tabMode == 1) {
        // The tree centre is the panel centre shifted by the pan offset, and node size follows the
        // zoom. hitRadius never drops below 16 scaled units: at zoom 0.5 the node is 24 and the
        // radius 16; at zoom 1.0 the radius is 24.
        float wcx = w.techPanelX + w.techPanelWidth / 2f + w.techPanOffsetX;
        float wcy = w.techPanelY + w.techPanelHeight / 2f + w.techPanOffsetY;
        float currentNodeSize = Theme.scaled(48) * w.techZoom;
        float hitRadius = Math.max(Theme.scaled(16), currentNodeSize / 2f);
        
        // Only nodes of the selected epoch are candidates. With a country selected, only those
        // isAvailable accepts for the current game year qualify. Scanning from the end means the
        // last matching technology in the list wins where nodes overlap.
        for (int i = w.config.technologies.size() - 1; i >= 0; i--) {
          Technology t = w.config.technologies.get(i);
          int cyr = GameState.current().currentYear();
          if ((w.selectedCountry == null || t.isAvailable(w.selectedCountry, cyr)) && t.epoch == w.selectedEpoch) {
            UpgradesEditorScreen.Vec2 p = w.techNodePosition(t, wcx, wcy, w.techZoom);
            float dx = screenX - p.x;
            float dy = screenY - p.y;
            if ((float) Math.sqrt(dy * dy + dx * dx) <= hitRadius) {
              selectedNode = t;
              break;
            }
          }
        }
      }

      if (selectedNode != null) {
        w.selectedTech = selectedNode;
        w.techScroll = 0;
        w.layoutPanels();
        SoundManager.instance().play(BUTTON_CLICK);
        return true;
      }

      // A press on empty panel space starts panning from this point. touchDragged moves the pan by
      // the pointer delta, and touchUp clears panLocked.
      w.panLocked = true;
      w.dragDeltaX = screenX;
      w.dragDeltaY = screenY;
      return true;
    }

    return true;
  }

  /**
   * Turns pointer motion into scrolling of the topmost draggable list or panning of the tree. Each
   * list uses scroll = start scroll + (press Y - current Y), clamped to its maximum. A move beyond
   * 10 scaled units cancels the pending tap so touchUp will not act on it.
   */
  @Override
  public final boolean touchDragged(int screenX, int screenY, int pointer) {
    UpgradesEditorScreen w = this.screen;
    if (w.promptDialogs.active || w.confirmDialogs.active) return true;
    if (w.categoryPressed && w.resourcePickTouched && w.resourcePickDragStart > 0) {
      // Dragging up raises the scroll. With start scroll 40, press at Y 300 and pointer at 260,
      // the result is 80, then clamped to 0..resourcePickDragStart.
      w.resourcePickScroll = w.resourcePickVelocity + (w.resourcePickPressedRow - screenY);
      w.resourcePickScroll = Math.max(0, Math.min(w.resourcePickDragStart, w.resourcePickScroll));
      // Only the hover row is cleared; the press Y stays as the reference for the tap test in
      // touchUp.
      if (Math.abs(screenY - w.resourcePickPressedRow) > Theme.scaled(10)) w.resourcePickHoverRow = -1;
      return true;
    }
    if (w.showResourcePicker) {
      return true;
    }
    if (w.showResourcePopup) {
      return true;
    }
    if (w.showEditPopup && w.editTouched && w.editMaxScroll > 0) {
      w.editScroll = w.editScrollStart + (w.editHoverRow - screenY);
      w.editScroll = Math.max(0, Math.min(w.editMaxScroll, w.editScroll));
      if (Math.abs(screenY - w.editHoverRow) > Theme.scaled(10)) {
        w.editPressedRow = -1;
        w.editPressedColumn = -1;
      }
      return true;
    }
    if (w.showTargetPopup && w.targetTouched && w.targetMaxScroll > 0) {
      w.targetScroll = w.popupScrollVelocity + (w.targetHoverRow - screenY);
      w.targetScroll = Math.max(0, Math.min(w.targetMaxScroll, w.targetScroll));
      if (Math.abs(screenY - w.targetHoverRow) > Theme.scaled(10)) {
        w.targetPressedRow = -1;
      }
      return true;
    }
    if (w.tabMode == 1) {
      // hoveredRow is 0 when no press started in the details panel, because touchUp resets it; the
      // drag then falls through to panning.
      if (w.selectedTech != null && w.hoveredRow != 0) {
        if (w.listTouched && w.techMaxScroll > 0) {
          w.techScroll = w.dragVelocity + (w.hoveredRow - screenY);
          w.techScroll = Math.max(0, Math.min(w.techMaxScroll, w.techScroll));
          if (Math.abs(screenY - w.hoveredRow) > Theme.scaled(10)) w.hoveredDetailRow = -1;
          return true;
        }
        // The first large move in the details panel switches to list dragging. It rebases the drag
        // on the current pointer Y so the list does not jump by the threshold distance.
        if (Math.abs(screenY - w.hoveredRow) > Theme.scaled(10)) {
          w.listTouched = true;
          w.hoveredRow = screenY;
          w.dragVelocity = w.techScroll;
          w.hoveredDetailRow = -1;
          return true;
        }
      }
      if (w.panLocked) {
        // Panning is incremental: the offset grows by the delta since the previous event, and the
        // reference point then moves to the current pointer.
        float dx = screenX - w.dragDeltaX;
        float dy = screenY - w.dragDeltaY;
        w.techPanOffsetX += dx;
        w.techPanOffsetY += dy;
        w.dragDeltaX = screenX;
        w.dragDeltaY = screenY;
      }
      return true;
    }
    if (w.scrollDragged && w.listMaxScroll > 0) {
      // Example: dragStartY 100, press at 400 and pointer now at 350 give listScroll 150 before
      // clamping.
      w.listScroll = w.dragStartY + (w.pressedRow - screenY);
      w.listScroll = Math.max(0, Math.min(w.listMaxScroll, w.listScroll));
      if (Math.abs(screenY - w.pressedRow) > Theme.scaled(10)) {
        w.activeRow = -1;
        w.activeColumn = -1;
      }
      return true;
    }
    // With no row pressed and no drag in progress, the drag is reported as unhandled.
    if (w.activeRow == -1) return false;
    // A row press that moves beyond 10 scaled units becomes a list drag starting here. The row
    // press is dropped so its action does not fire on release.
    if (Math.abs(screenY - w.pressedRow) > Theme.scaled(10)) {
      w.scrollDragged = true;
      w.pressedRow = screenY;
      w.dragStartY = w.listScroll;
      w.listScrollVelocity = 0;
      w.activeRow = -1;
      w.activeColumn = -1;
    }
    return false;
  }

  /**
   * Completes the press that touchDown recorded for the topmost open layer and clears its flags.
   * Edits go straight into the screen's config objects; only the save and revert paths call
   * saveConfig or touch files.
   */
  @Override
  public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
    UpgradesEditorScreen w = this.screen;
    if (w.promptDialogs.active || w.confirmDialogs.active) return true;
    if (w.techListDirty) {
      if (w.okPressed) {
        w.okPressed = false;
        if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.okButtonX, w.okButtonY, w.okButtonWidth, w.okButtonHeight)) {
          // OK copies the checked popup rows into one list of the technology whose id equals
          // listSubject. listMode picks the list: 0 prerequisites, 1 unlocked upgrades, 2
          // forbidden countries, 3 allowed countries. Each list is cleared first, so its new order
          // follows popupRows.
          Technology t = null;
          for (Technology tech : w.config.technologies) {
            if (tech.id.equals(w.listSubject)) { t = tech; break; }
          }
          if (t != null) {
            if (w.listMode == 0) {
              t.prerequisites.clear();
              for (PopupRow pr : w.popupRows) if (pr.checked) t.prerequisites.add(pr.key);
            } else if (w.listMode == 1) {
              t.unlockedUpgrades.clear();
              for (PopupRow pr : w.popupRows) if (pr.checked) t.unlockedUpgrades.add(pr.key);
            } else if (w.listMode == 2) {
              t.forbiddenCountries.clear();
              for (PopupRow pr : w.popupRows) if (pr.checked) t.forbiddenCountries.add(pr.key);
            } else if (w.listMode == 3) {
              t.allowedCountries.clear();
              for (PopupRow pr : w.popupRows) if (pr.checked) t.allowedCountries.add(pr.key);
            }
            // Only mode 0 calls rebuildTechPositions after the copy.
            if (w.listMode == 0) {
              w.rebuildTechPositions();
            }
          }
          // The popup closes even when no technology matches listSubject; in that case the checked
          // rows are discarded.
          w.techListDirty = false;
          SoundManager.instance().play(BUTTON_CLICK);
        }
        return true;
      }
      if (w.cancelPressed) {
        w.cancelPressed = false;
        if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.cancelButtonX, w.cancelButtonY, w.cancelButtonWidth, w.cancelButtonHeight)) {
          w.techListDirty = false;
          SoundManager.instance().play(BUTTON_CLICK);
        }
        return true;
      }
      if (w.popupTouched) {
        w.popupTouched = false;
        // A row toggles only when press and release map to the same row, so a press slid onto
        // another row does nothing.
        if (w.popupHoverRow >= 0 && w.popupHoverRow == UpgradesEditorScreen.popupRowAt(w, screenY)) {
          w.popupRows.get(w.popupHoverRow).checked = !w.popupRows.get(w.popupHoverRow).checked;
          SoundManager.instance().play(BUTTON_CLICK);
        }
        w.popupHoverRow = -1;
      }
      return true;
    }
    if (w.categoryPressed) {
      if (w.resourcePickCancelPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourcePickCancelX, w.resourcePickCancelY, w.resourcePickCancelWidth, w.resourcePickCancelHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.categoryPressed = false;
      }
      // A tap on a row, meaning a release within 10 scaled units of the press Y, chooses that key.
      // A longer move already cleared resourcePickHoverRow in touchDragged.
      if (w.resourcePickHoverRow != -1 && Math.abs(screenY - w.resourcePickPressedRow) < Theme.scaled(10)) {
        SoundManager.instance().play(BUTTON_CLICK);
        int row = w.resourcePickHoverRow;
        if (row >= 0 && row < w.resourcePickKeys.size()) {
          w.resourceName = w.resourcePickKeys.get(row);
          
          // On the add path (resourceClickToggle set, popup closed) a fresh cost is created. Mode
          // 0 defaults to base 100 with both flags on; other modes default to base 10 with both
          // flags off. When the list was opened from the popup's input field, the popup is already
          // open and only the name changes, keeping the amounts.
          if (w.resourceClickToggle && !w.showResourcePopup) {
            if (w.resourceMode == 0) w.editedResource = new ResourceCost(100, true, true);
            else w.editedResource = new ResourceCost(10, false, false);
            w.showResourcePopup = true;
          }
          w.layoutPanels();
        }
        w.categoryPressed = false;
      }
      // Cleared on every release so a stale press cannot fire on the next one.
      w.resourcePickCancelPressed = false;
      w.resourcePickHoverRow = -1;
      w.resourcePickTouched = false;
      return true;
    }
    if (w.showResourcePicker) {
      if (w.categoryCancelPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.categoryCancelX, w.categoryCancelY, w.categoryCancelWidth, w.categoryCancelHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.showResourcePicker = false;
      }
      // The category pressed in touchDown is applied on release wherever the pointer ends, and
      // then the list closes.
      if (w.hoveredCategory != -1) {
        SoundManager.instance().play(BUTTON_CLICK);
        UpgradeDef def = w.findUpgrade(w.editingUpgrade);
        if (def != null && w.hoveredCategory >= 0 && w.hoveredCategory < UpgradesEditorScreen.upgradeCategories.length) {
          def.category = UpgradesEditorScreen.upgradeCategories[w.hoveredCategory];
        }
        w.showResourcePicker = false;
        w.layoutPanels();
      }
      w.categoryCancelPressed = false;
      w.hoveredCategory = -1;
      return true;
    }
    if (w.showResourcePopup) {
      if (w.resourceCancelPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceCancelX, w.resourceCancelY, w.editFooterHeight, w.resourceCancelHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.showResourcePopup = false;
      }
      // Save writes to the map chosen by resourceMode. Mode 0 stores the editedResource object
      // itself; modes 1 and 2 store only its baseAmount. Missing maps are created first so the put
      // never meets null.
      if (w.resourceSavePressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceSaveX, w.resourceSaveY, w.saveButtonWidth, w.saveButtonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        UpgradeDef def = w.findUpgrade(w.editingUpgrade);
        if (def != null) {
          if (def.customResources == null) def.customResources = new HashMap<>();
          if (def.production == null) def.production = new HashMap<>();
          if (def.consumption == null) def.consumption = new HashMap<>();
          
          if (w.resourceMode == 0) {
            def.customResources.put(w.resourceName, w.editedResource);
          } else if (w.resourceMode == 1) {
            def.production.put(w.resourceName, w.editedResource.baseAmount);
          } else if (w.resourceMode == 2) {
            def.consumption.put(w.resourceName, w.editedResource.baseAmount);
          }
        }
        w.layoutPanels();
        w.showResourcePopup = false;
      }
      if (w.resourceInputPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceInputX, w.resourceInputY, w.resourceInputWidth, w.resourceInputHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        // The input field reopens the resource list only for entries being added. Editing an
        // existing entry clears resourceClickToggle, so that entry's name cannot be changed.
        if (w.resourceClickToggle) {
          UpgradeDef def = w.findUpgrade(w.editingUpgrade);
          if (def != null) {
            w.resourcePickKeys.clear();
            
            Map<String, ?> targetMap = null;
            if (w.resourceMode == 0) targetMap = def.customResources;
            else if (w.resourceMode == 1) targetMap = def.production;
            else if (w.resourceMode == 2) targetMap = def.consumption;
            
            for (String key : UpgradesEditorScreen.collectResourceKeys(w)) {
              // Keys already in the target map are hidden, except the current name, so the same
              // key cannot be added twice to one map.
              if (targetMap == null || !targetMap.containsKey(key) || key.equals(w.resourceName)) {
                 w.resourcePickKeys.add(key);
              }
            }
            
            int pickerRowCount = w.resourcePickKeys.size();
            // This is the list's maximum scroll, with rows 36 scaled units tall. Ten keys and a
            // 300-unit list at scale 1 give 360 - 300 = 60; a list that fits gives 0.
            w.resourcePickDragStart = Math.max(0, Theme.scaled(36) * pickerRowCount - w.resourcePickListHeight);
            w.categoryPressed = true;
            w.resourcePickScroll = 0;
          }
        }
      }
      if (w.resourceBasePressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.resourceBaseX, w.resourceBaseY, w.resourceBaseWidth, w.resourceBaseHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        // The dialog's listener writes the trimmed entry back as the base amount. Input that
        // Long.parseLong rejects, such as 2.5, is ignored and the old value stays.
        w.promptDialogs.open(LanguageManager.translate("upgradeseditorscreen_base_amount"), String.valueOf(w.editedResource.baseAmount), "", new NumberInputDialog.Listener2(){
          @Override public void onConfirm(String v) {
            try { w.editedResource.baseAmount = Long.parseLong(v.trim()); } catch (Exception ignored) {}
          }
          @Override public void onCancel() {}
        });
      }
      if (w.resourceMode == 0) {
        if (w.scalePressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.scaleToggleX, w.scaleToggleY, w.scaleToggleWidth, w.scaleToggleHeight)) {
          SoundManager.instance().play(BUTTON_CLICK);
          w.editedResource.scaleWithLevel = !w.editedResource.scaleWithLevel;
        }
        if (w.useLevelPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.useLevelToggleX, w.useLevelToggleY, w.useLevelToggleWidth, w.useLevelToggleHeight)) {
          SoundManager.instance().play(BUTTON_CLICK);
          w.editedResource.useLevelPlusOne = !w.editedResource.useLevelPlusOne;
        }
      }
      // All resource popup press flags are cleared on every release, whether or not any action
      // fired.
      w.resourceInputPressed = false;
      w.resourceBasePressed = false;
      w.scalePressed = false;
      w.useLevelPressed = false;
      w.resourceSavePressed = false;
      w.resourceCancelPressed = false;
      return true;
    }
    if (w.showEditPopup) {
      if (w.closePressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.closeButtonX, w.closeButtonY, w.closeButtonWidth, w.closeButtonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.showEditPopup = false;
      }
      if (w.addNewPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.addNewButtonX, w.addNewButtonY, w.addNewWidth, w.addNewHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        UpgradeDef def = w.findUpgrade(w.editingUpgrade);
        if (def != null) {
          // Only keys not yet in the map for resourceMode are offered; when none are left the list
          // does not open.
          w.resourcePickKeys.clear();
          
          Map<String, ?> targetMap = null;
          if (w.resourceMode == 0) targetMap = def.customResources;
          else if (w.resourceMode == 1) targetMap = def.production;
          else if (w.resourceMode == 2) targetMap = def.consumption;
          
          for (String key : UpgradesEditorScreen.collectResourceKeys(w)) {
            if (targetMap == null || !targetMap.containsKey(key)) {
               w.resourcePickKeys.add(key);
            }
          }
          if (!w.resourcePickKeys.isEmpty()) {
            w.resourceClickToggle = true;
            int pickerRowCount = w.resourcePickKeys.size();
            w.resourcePickDragStart = Math.max(0, Theme.scaled(36) * pickerRowCount - w.resourcePickListHeight);
            w.categoryPressed = true;
            w.resourcePickScroll = 0;
          }
        }
      }
      // This handles a tap on a row's action button. The pressed row indexes the key list for
      // resourceMode, sorted alphabetically. Column 0 opens the resource popup on that key; column
      // 1 removes it.
      if (w.editPressedRow != -1 && w.editPressedColumn != -1 && Math.abs(screenY - w.editHoverRow) < Theme.scaled(10)) {
        SoundManager.instance().play(BUTTON_CLICK);
        UpgradeDef def = w.findUpgrade(w.editingUpgrade);
        List<String> keys = new ArrayList<>();
        // keys stays empty when def is null, so the index check below also keeps the def accesses
        // from running.
        if (def != null) {
          if (w.resourceMode == 0 && def.customResources != null) keys.addAll(def.customResources.keySet());
          else if (w.resourceMode == 1 && def.production != null) keys.addAll(def.production.keySet());
          else if (w.resourceMode == 2 && def.consumption != null) keys.addAll(def.consumption.keySet());
          Collections.sort(keys);
        }
        if (w.editPressedRow < keys.size()) {
          String keyName = keys.get(w.editPressedRow);
          if (w.editPressedColumn == 0) {
            w.resourceName = keyName;
            w.resourceClickToggle = false;
            
            if (w.resourceMode == 0) {
              // A copy is edited, including levelMultiplier, so Cancel leaves the stored cost
              // unchanged; Save later puts the copy in its place.
              ResourceCost old = def.customResources.get(keyName);
              w.editedResource = new ResourceCost(old.baseAmount, old.scaleWithLevel, old.useLevelPlusOne);
              w.editedResource.levelMultiplier = old.levelMultiplier;
            } else {
              long base = 0;
              if (w.resourceMode == 1 && def.production != null) base = def.production.get(keyName);
              if (w.resourceMode == 2 && def.consumption != null) base = def.consumption.get(keyName);
              w.editedResource = new ResourceCost(base, false, false);
            }
            w.layoutPanels();
            w.showResourcePopup = true;
          } else if (w.editPressedColumn == 1) {
            if (w.resourceMode == 0 && def.customResources != null) def.customResources.remove(keyName);
            else if (w.resourceMode == 1 && def.production != null) def.production.remove(keyName);
            else if (w.resourceMode == 2 && def.consumption != null) def.consumption.remove(keyName);
            w.layoutPanels();
          }
        }
      }
      w.closePressed = false;
      w.addNewPressed = false;
      w.editPressedRow = -1;
      w.editPressedColumn = -1;
      w.editTouched = false;
      return true;
    }
    if (w.showTargetPopup) {
      if (w.targetCancelPressed && UpgradesEditorScreen.pointInRect(screenX, screenY, w.targetCancelX, w.targetCancelY, w.targetCancelWidth, w.targetCancelHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.showTargetPopup = false;
      }
      if (w.targetPressedRow != -1 && Math.abs(screenY - w.targetHoverRow) < Theme.scaled(10)) {
        SoundManager.instance().play(BUTTON_CLICK);
        // Choosing a country calls copyUpgradesToCountry and rebuilds the key list. It also clears
        // the row selection, which indexed the previous list.
        w.selectedCountry = w.countryRows.get(w.targetPressedRow).name;
        if (w.selectedCountry != null) {
          w.copyUpgradesToCountry();
        }
        w.buildUpgradeKeys();
        w.showTargetPopup = false;
        w.selectedRowIndex = -1;
        w.layoutPanels();
      }
      w.targetCancelPressed = false;
      w.targetPressedRow = -1;
      w.targetTouched = false;
      return true;
    }
    if (w.countryPressed) {
      w.countryPressed = false;
      if (UpgradesEditorScreen.pointInRect(screenX, screenY, w.countryButtonX, w.countryButtonY, w.countryButtonWidth, w.countryButtonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.showTargetPopup = true;
        w.targetScroll = 0;
        // Both scroll values are reset so the list opens at the top.
        w.targetMaxScroll = 0;
      }
      return true;
    }

    if (w.useCommonPressed) {
      w.useCommonPressed = false;
      if (w.selectedCountry != null && UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.useCommonX, w.useCommonY, w.useCommonWidth, w.useCommonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.confirmDialogs.show(
          LanguageManager.translate("upgradeseditorscreen_reset_to_common_config"), 
          LanguageManager.translate("upgradeseditorscreen_unique_upgrades_override_for_this_country_will_be_deleted"),  
          new ConfirmDialog.ConfirmListener() {
          @Override public void onConfirm(){
            // The work runs only after confirmation. It drops the selected country's entry from
            // countryUpgrades, returns to the shared config and rebuilds the keys and layout.
            if (w.config.countryUpgrades != null) {
              w.config.countryUpgrades.remove(w.selectedCountry);
            }
            w.selectedCountry = null;
            w.buildUpgradeKeys();
            w.selectedRowIndex = -1;
            w.layoutPanels();
          }
          @Override public void onCancel(){}
        });
      }
      return true;
    }

    if (w.revertPressed) {
      w.revertPressed = false;
      if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.revertButtonX, w.revertButtonY, w.revertButtonWidth, w.revertButtonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.confirmDialogs.show(
          LanguageManager.translate("upgradeseditorscreen_revert_scenario_config"), 
          LanguageManager.translate("upgradeseditorscreen_all_changes_will_be_reverted_to_the_default_scenario_settings"),
          new ConfirmDialog.ConfirmListener() {
          @Override public void onConfirm(){
            try {
              // Revert prefers the backup file, copying it over the config when it exists;
              // otherwise defaults are created and saved. In both cases the config is then
              // reloaded, and any exception is logged instead of propagated.
              FileHandle backup = ScenarioFileResolver.resolveLocalizedHandle(w.editorPaths.dir, "upgrades_config_backup.json");
              FileHandle config = ScenarioFileResolver.resolveLocalizedFile(w.editorPaths.dir, "upgrades_config.json");
              if (backup.exists()) {
                backup.copyTo(config);
                Gdx.app.log("UpgradesEditorScreen", "Restored config from backup.");
              } else {
                w.config = UpgradeRegistry.createDefaults();
                w.saveConfig();
              }
              w.loadConfig();
              w.selectedRowIndex = -1;
              w.layoutPanels();
            } catch (Exception ex) {
              Gdx.app.error("UpgradesEditorScreen", "Failed to restore backup", ex);
            }
          }
          @Override public void onCancel(){}
        });
      }
      return true;
    }

    if (w.upgradeTabPressed) {
      w.upgradeTabPressed = false;
      if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.tabUpgradesX, w.tabUpgradesY, w.tabUpgradesWidth, w.tabUpgradesHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        // Switching tab clears the row selection and list scroll before refreshLayoutStatic lays
        // the screen out again.
        w.tabMode = 0;
        w.selectedRowIndex = -1;
        w.listScroll = 0;
        UpgradesEditorScreen.refreshLayoutStatic(w);
      }
      return true;
    }
    if (w.tabTechPressed) {
      w.tabTechPressed = false;
      if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.tabTechX, w.tabTechY, w.tabTechWidth, w.tabTechHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.tabMode = 1;
        w.selectedRowIndex = -1;
        w.listScroll = 0;
        UpgradesEditorScreen.refreshLayoutStatic(w);
      }
      return true;
    }

    if (w.tabMode == 0) {
      if (w.modeUpgradesPressed) {
        w.modeUpgradesPressed = false;
        if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.modeUpgradesX, w.modeUpgradesY, w.modeUpgradesWidth, w.modeUpgradesHeight)) {
          SoundManager.instance().play(BUTTON_CLICK);
          w.promptDialogs.open(LanguageManager.translate("upgradeseditorscreen_add_upgrade_id"), "", LanguageManager.translate("upgradeseditorscreen_enter_unique_upgrade_key"), new NumberInputDialog.Listener2(){
            @Override public void onConfirm(String id) {
              // Ids are trimmed, spaces become underscores, and the text is lowercased in the ROOT
              // locale, so " Steel Mill " becomes steel_mill. An empty result, or an id already in
              // the target map, is ignored without notice.
              String cleanId = id.trim().replace(" ", "_").toLowerCase(java.util.Locale.ROOT);
              if (cleanId.isEmpty()) return;
              UpgradeDef newDef = new UpgradeDef(1000, 1.3);
              newDef.category = "projects";
              // With a country selected, the new upgrade goes into that country's override map,
              // created on demand; otherwise it goes into the shared upgrades map.
              if (w.selectedCountry != null) {
                if (w.config.countryUpgrades == null) w.config.countryUpgrades = new HashMap<>();
                Map<String, UpgradeDef> cMap = w.config.countryUpgrades.get(w.selectedCountry);
                if (cMap == null) { cMap = new HashMap<>(); w.config.countryUpgrades.put(w.selectedCountry, cMap); }
                if (cMap.containsKey(cleanId)) return;
                cMap.put(cleanId, newDef);
              } else {
                if (w.config.upgrades.containsKey(cleanId)) return;
                w.config.upgrades.put(cleanId, newDef);
              }
              w.buildUpgradeKeys();
              w.layoutPanels();
            }
            @Override public void onCancel() {}
          });
        }
        return true;
      }
      if (w.modeResearchPressed) {
        w.modeResearchPressed = false;
        if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.modeResearchX, w.modeResearchY, w.modeResearchWidth, w.modeResearchHeight)) {
          SoundManager.instance().play(BUTTON_CLICK);
          w.promptDialogs.open(LanguageManager.translate("upgradeseditorscreen_add_resource_id"), "", LanguageManager.translate("upgradeseditorscreen_enter_unique_resource_key"), new NumberInputDialog.Listener2(){
            @Override public void onConfirm(String id) {
              // The same id cleaning applies. The resource is appended to customResourcesList only
              // if absent, and no relayout follows.
              String cleanId = id.trim().replace(" ", "_").toLowerCase(java.util.Locale.ROOT);
              if (cleanId.isEmpty()) return;
              if (w.config.customResourcesList == null) w.config.customResourcesList = new ArrayList<>();
              if (!w.config.customResourcesList.contains(cleanId)) {
                w.config.customResourcesList.add(cleanId);
              }
            }
            @Override public void onCancel() {}
          });
        }
        return true;
      }
    } else {
      if (w.addTechPressed) {
        w.addTechPressed = false;
        if (w.selectedCountry == null && UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.addTechX, w.addTechY, w.addTechWidth, w.addTechHeight)) {
          SoundManager.instance().play(BUTTON_CLICK);
          w.promptDialogs.open(LanguageManager.translate("editor_upgrades_add_tech"), "tech_new", LanguageManager.translate("editor_upgrades_enter_unique_tech_id"), new NumberInputDialog.Listener2(){
            @Override public void onConfirm(String id) {
              // Tech ids are only trimmed and lowercased, so spaces are kept, and the duplicate
              // check ignores case.
              String cleanId = id.trim().toLowerCase(java.util.Locale.ROOT);
              if (cleanId.isEmpty()) return;
              for (Technology tt : w.config.technologies) {
                if (tt.id.equalsIgnoreCase(cleanId)) return;
              }
              
              // The new technology is appended and rebuildTechPositions runs so it gets a place in
              // the tree.
              Technology newTech = new Technology(cleanId, cleanId, cleanId + "_desc", "Economy", 200, 0, 100f, new ArrayList<>());
              w.config.technologies.add(newTech);
              w.rebuildTechPositions();
              w.selectedRowIndex = -1;
              w.layoutPanels();
            }
            @Override public void onCancel() {}
          });
        }
        return true;
      }
    }

    if (w.savePressed) {
      w.savePressed = false;
      if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.saveButtonX, w.saveButtonY, w.saveButtonWidth2, w.saveButtonHeight2)) {
        SoundManager.instance().play(BUTTON_CLICK);
        // Save writes the config and then calls app.refresh; Back below calls app.refresh without
        // saving.
        w.saveConfig();
        w.app.refresh();
      }
      return true;
    }

    if (w.backPressed) {
      w.backPressed = false;
      if (UpgradesEditorScreen.isPointInside(w, screenX, screenY, w.backButtonX, w.backButtonY, w.backButtonWidth, w.backButtonHeight)) {
        SoundManager.instance().play(BUTTON_CLICK);
        w.app.refresh();
      }
      return true;
    }

    if (w.tabMode == 1) {
      // hoveredRow 0 marks that no details press is active, which touchDragged checks before list
      // dragging.
      w.hoveredRow = 0;
      w.listTouched = false;
      if (w.hoveredDetailRow != -1) {
        int releasedButton = UpgradesEditorScreen.hitTechButton(w, screenX, screenY);
        // A detail button fires only if the release hits the same button that was pressed.
        if (releasedButton == w.hoveredDetailRow) {
          if (releasedButton == 31) {
            SoundManager.instance().play(BUTTON_CLICK);
            w.selectedTech = null;
            w.techScroll = 0;
          } else {
            // The selected technology is looked up in the config list, so one that is no longer
            // there is not edited.
            int idx = w.config.technologies.indexOf(w.selectedTech);
          if (idx >= 0 && idx < w.config.technologies.size()) {
            Technology editTarget = w.config.technologies.get(idx);
            SoundManager.instance().play(BUTTON_CLICK);
            NumberInputDialog num = w.promptDialogs;
            // Buttons 20 to 23 open the number dialog prefilled with the current value and hand
            // the entry to the matching listener. The science cost is prefilled with one decimal
            // in the US locale, for example 200.0.
            if (releasedButton == 20) {
              num.open(LanguageManager.translate("editor_upgrades_edit_radius"), String.valueOf(editTarget.r), LanguageManager.translate("editor_upgrades_enter_radius"), new IntInputListener(editTarget));
            } else if (releasedButton == 21) {
              num.open(LanguageManager.translate("editor_upgrades_edit_angle"), String.valueOf(editTarget.theta), LanguageManager.translate("editor_upgrades_enter_angle"), new ThetaInputListener(editTarget));
            } else if (releasedButton == 22) {
              num.open(LanguageManager.translate("editor_upgrades_edit_science_cost"), String.format(java.util.Locale.US, "%.1f", editTarget.baseScienceCost), LanguageManager.translate("editor_upgrades_enter_science_cost"), new ScienceCostListener(editTarget));
            } else if (releasedButton == 23) {
              num.open(LanguageManager.translate("editor_upgrades_edit_min_year"), String.valueOf(editTarget.minYear), LanguageManager.translate("editor_upgrades_enter_min_year"), new MinYearListener(editTarget));
            } else if (releasedButton == 24) {
              // Button 24 cycles the branch Economy, Military, Politics and back to Economy,
              // ignoring case; any other value becomes Economy.
              if ("Economy".equalsIgnoreCase(editTarget.branch)) editTarget.branch = "Military";
              else if ("Military".equalsIgnoreCase(editTarget.branch)) editTarget.branch = "Politics";
              else editTarget.branch = "Economy";
              w.rebuildTechPositions();
            } else if (releasedButton == 25) {
              // Buttons 25 to 28 call openSelector with 0 to 3 and this technology's id.
              w.openSelector(0, editTarget.id);
            } else if (releasedButton == 26) {
              w.openSelector(1, editTarget.id);
            } else if (releasedButton == 27) {
              w.openSelector(2, editTarget.id);
            } else if (releasedButton == 28) {
              w.openSelector(3, editTarget.id);
            } else if (releasedButton == 29) {
              // Button 29 toggles this technology in the selected country's starting list, keyed
              // by the trimmed lowercase country name. It does nothing when no country is
              // selected.
              if (w.selectedCountry != null) {
                if (w.config.startingTechnologies == null) w.config.startingTechnologies = new HashMap<>();
                String cc = w.selectedCountry.toLowerCase(java.util.Locale.ROOT).trim();
                List<String> startList = w.config.startingTechnologies.get(cc);
                if (startList == null) {
                  startList = new ArrayList<>();
                  w.config.startingTechnologies.put(cc, startList);
                }
                if (startList.contains(editTarget.id)) {
                  startList.remove(editTarget.id);
                } else {
                  startList.add(editTarget.id);
                }
              }
            } else if (releasedButton == 30) {
              // Button 30 only asks for confirmation; TechnologyRemoveListener receives the screen
              // and the technology.
              String cTitle = LanguageManager.translate("editor_upgrades_delete_tech_title");
              String cMsg = LanguageManager.format("editor_upgrades_delete_tech_confirm", editTarget.id);
              w.confirmDialogs.show(cTitle, cMsg, new TechnologyRemoveListener(w, editTarget));
            } else if (releasedButton == 32) {
              num.open(LanguageManager.translate("editor_upgrades_edit_epoch"), String.valueOf(editTarget.epoch), LanguageManager.translate("editor_upgrades_enter_epoch"), new EpochListener(w, editTarget));
            }
          }
          }
        }
        // Cleared whether or not a button fired, so the next release starts clean.
        w.hoveredDetailRow = -1;
        return true;
      }
      // Ends a tree pan started in touchDown.
      if (w.panLocked) {
        w.panLocked = false;
        return true;
      }
      
    } else {
      if (w.activeRow != -1) {
        // The tap test is a release within 10 scaled units of the press Y. activeColumn -2 toggles
        // the row's selection, so tapping the selected row collapses it. A button column runs
        // onUpgradeAction for that row's key, and -1 does nothing.
        if (Math.abs(screenY - w.pressedRow) < Theme.scaled(10)) {
          if (w.activeColumn == -2) {
            SoundManager.instance().play(BUTTON_CLICK);
            w.selectedRowIndex = (w.selectedRowIndex == w.activeRow) ? -1 : w.activeRow;
            UpgradesEditorScreen.refreshLayoutStatic(w);
          } else if (w.activeColumn >= 0) {
            UpgradesEditorScreen.onUpgradeAction(w, w.upgradeKeys.get(w.activeRow), w.activeColumn);
          }
        }
        w.activeRow = -1;
        w.activeColumn = -1;
        w.scrollDragged = false;
        return true;
      }
      // Releasing after a drag scroll just ends the drag and clears any row press.
      if (w.scrollDragged) {
        w.scrollDragged = false;
        w.activeRow = -1;
        w.activeColumn = -1;
        return true;
      }
    }
    return true;
  }
}
