/*
 * Turns mouse, wheel and touch events into changes on the shared MapScreen of a map-painting
 * editor: tool-panel button presses, brush strokes, flood fills, camera panning and two-finger
 * pinch zoom. touchDown sorts each press into one gesture and records it in this handler's flags
 * and in screen fields. touchDragged turns a pending tap into a pan or a stroke once the pointer
 * has moved far enough, or drives an active pinch. touchUp finishes whatever gesture was recorded:
 * it applies a tap as a single paint or fill, commits the painted region and clears the flags.
 * Physical pixels are divided by the ratio of real to design size before any panel hit test.
 */
package app.editor;

import app.core.AppSupport;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import app.game.SoundManager;
import app.ui.RowRenderer;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TutorialHint;
import ru.nortarex.david.cgs.game.TutorialManager;
import ui.cell.BaseActor;
import app.input.InputAdapter;

public final class PaintInputHandler extends InputAdapter{
    public final MapScreen screen;
    /**
     * Set once a pending tap has moved past the drag threshold while painting; while it is set,
     * touchDragged stamps brush segments and touchUp treats the map as painted.
     */
    public boolean stroking = false;

	public boolean panning = false;
	/**
	 * A primary press that has not yet moved far enough to count as a drag; on release it becomes
	 * a single paint or fill at downX/downY.
	 */
	public boolean tapPending = false;
	/**
	 * Press origin in raw screen pixels. It is the reference for the drag threshold and the
	 * position where a tap is applied.
	 */
	public float downX;
	public float downY;
	/**
	 * Previous pointer position during a pan; each drag moves the camera by the difference from
	 * it.
	 */
	public float panLastX;
	public float panLastY;
	/**
	 * End of the last stamped brush segment, so that the next segment starts where the previous
	 * one ended and the stroke stays continuous.
	 */
	public float strokeLastX, strokeLastY;
	/**
	 * Pointer id of the tracked primary finger in the four atlas modes, or -1 when none; a pinch
	 * can only start while this is set.
	 */
	public int firstPointer = -1;
	/**
	 * Pointer id of the second finger of a pinch, or -1 when no pinch is active.
	 */
	public int secondPointer = -1;
	public float firstX, firstY;
	public float secondX, secondY;
	public boolean pinching = false;
	/**
	 * Midpoint and finger distance from the previous pinch event, used as the baseline for
	 * incremental pan and zoom. scrollAccumulator keeps the fractional wheel amount between scroll
	 * events.
	 */
	public float pinchMidX = 0, pinchMidY = 0, pinchDistance = 0, scrollAccumulator = 0;
	
	public PaintInputHandler(MapScreen screen) {
		this.screen = screen;
    }
	
	/**
	 * The tool bar touchDown takes taps on outside the conference, colony, integration and
	 * concession modes, as it lays it out (x, y, w, h each): the panel, the tool row (draw, erase,
	 * brush, fill, size -, size value, size +) and the action row (select all, delete, clear,
	 * reset, confirm).
	 */
	public static int[][] barRects() {
		int panelW = UiDraw.dp(620), panelH = UiDraw.dp(200);
		int panelX = (UiDraw.designWidth - panelW) / 2, panelY = UiDraw.designHeight - panelH - UiDraw.dp(20);
		int[] widths = {96, 10, 96, 24, 96, 10, 96, 24, 32, 6, 36, 6, 32, 0};
		int rowW = 0;
		for (int w : widths) rowW += UiDraw.dp(w);
		int[][] rects = new int[13][];
		rects[0] = new int[] {panelX, panelY, panelW, panelH};
		int x = panelX + (panelW - rowW) / 2;
		for (int i = 0; i < widths.length; i += 2) {
			rects[1 + i / 2] = new int[] {x, panelY + UiDraw.dp(80), UiDraw.dp(widths[i]), UiDraw.dp(36)};
			x += UiDraw.dp(widths[i]) + UiDraw.dp(widths[i + 1]);
		}
		int btnW = UiDraw.dp(104), gap = UiDraw.dp(12);
		for (int i = 0; i < 5; i++) {
			rects[8 + i] = new int[] {panelX + (panelW - (gap * 4 + btnW * 5)) / 2 + i * (btnW + gap), panelY + UiDraw.dp(132), btnW, UiDraw.dp(44)};
		}
		return rects;
	}

	/** Draws the bar of barRects, the chosen mode and tool as selected and the brush size between - and +; returns its rects. */
	public int[][] drawBar(SpriteBatch batch) {
		int[][] r = barRects();
		UiDraw.fillRoundRect(batch, r[0][0], r[0][1], r[0][2], r[0][3], UiDraw.panelColor, UiDraw.outlineColor, UiDraw.dp(2));
		String[] keys = {"flag_editor_tab_paint", "pregame_dip_erase", "flag_editor_tool_brush", "flag_editor_tool_fill", null, null, null,
				"pconference_select_all", "paint_fill_gaps", "paint_clear", "apply_btn", "menu_close"};
		boolean[] picked = {"draw".equals(screen.modeName), "erase".equals(screen.modeName), "brush".equals(screen.tool), "fill".equals(screen.tool)};
		for (int i = 1; i < r.length; i++) {
			boolean on = i <= 4 && picked[i - 1];
			if (i != 6) UiDraw.fillRoundRect(batch, r[i][0], r[i][1], r[i][2], r[i][3], on ? UiDraw.selectedColor : RowRenderer.normalColor, UiDraw.outlineColor, UiDraw.dp(2));
			String text = i == 5 ? "-" : i == 6 ? String.valueOf(screen.brushSize) : i == 7 ? "+" : LanguageManager.translate(keys[i - 1]);
			UiDraw.drawCenteredText(batch, text, r[i][0] + r[i][2] / 2, r[i][1] + r[i][3] / 2, r[i][2] - UiDraw.dp(8), on ? UiDraw.selectedTextColor : UiDraw.textColor);
		}
		return r;
	}

	/**
	 * True while the board popup exists and is active, or while the screen reports a hovered item.
	 * The touch handlers then ignore presses and drags, and touchUp drops all gesture state.
	 */
	public boolean isDialogOpen() {
		return (screen.board != null && screen.board.active) || screen.hasHoveredItem();
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		// In integration mode, refreshes hover highlighting of the dialog children and the tool
		// row in design coordinates.
		if (screen.isIntegrationMode()) {
			int sx, sy;
			{
				// Dividing by the ratio of real to design size maps physical pixels to design
				// units. If the window were twice designWidth wide, screenX 800 would become 400.
				float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
				float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
				sx = (int) (screenX / scaleX);
				sy = (int) (screenY / scaleY);
			}
			if (screen.dialog != null) {
				boolean inside = false;
				if (screen.dialog.visible) {
					if (screen.dialog.containsPoint(sx, sy)) {
						inside = true;
					}
				}
				// Every child is visited even when the pointer is outside the dialog, so earlier
				// highlights are cleared. A child is active only if it is visible, interactive,
				// has a nonzero size and contains the point within inclusive bounds.
				for (int index = 0; index < screen.dialog.children.size(); index++) {
					BaseActor actor = screen.dialog.children.get(index);
					if (inside && actor.visible && actor.interactive) {
						actor.setActive(actor.width > 0 && actor.height > 0 && sx >= actor.x && sx <= actor.x + actor.width && sy >= actor.y && sy <= actor.y + actor.height);
					} else {
						actor.setActive(false);
					}
				}
			}
			// The region index returned here is not used.
			RowRenderer.hitRegion(screen.createToolLayout(), sx, sy);
		}
    	// With a conference state and a blur tool, the design-space position is also stored in
    	// AppSupport.volatileCounterI/J and passed to the tool's hover.
    	if (screen.conferenceState != null) {
	    	if (screen.blurTool != null) {
	        	float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
	        	float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
	        	int gx = (int) (screenX / scaleX);
	        	int gy = (int) (screenY / scaleY);
	        	AppSupport.volatileCounterI = gx;
	        	AppSupport.volatileCounterJ = gy;
	        	screen.blurTool.hover(gx, gy);
	    	}
        }
        // Returns false so the move is never consumed here.
        return false;
    }

	@Override
	public boolean scrolled(float amountX, float amountY) {
        // The wheel changes the brush size only while the screen is in dragging mode and key code
        // 59 or 60 is held.
        if (!screen.dragging) {
            return false;
        }
        if (!AppSupport.inputHandler.isKeyPressed(59) && !AppSupport.inputHandler.isKeyPressed(60)) {
        	// Releasing the key drops any leftover fraction, so the next use starts from zero.
        	scrollAccumulator = 0;
            return false;
        }
        // The vertical amount is preferred; the horizontal amount is used only when the vertical
        // one is zero.
        float amount = amountY != 0 ? amountY : amountX;
        scrollAccumulator += amount;
        // Truncation toward zero keeps fractions for later events. Three events of 0.4 give 1.2,
        // so cells is 1, 0.2 remains and the brush shrinks by 2. An accumulator of -1.3 gives
        // cells -1 and the brush grows by 2.
        int cells = (int) scrollAccumulator;
        if (cells != 0) {
            scrollAccumulator -= cells;
            // Each whole wheel step changes the size by 2, clamped to 2..100. A positive amount
            // shrinks the brush.
            screen.brushSize = Math.max(2, Math.min(100, screen.brushSize - cells * 2));
        }

        return true;
    }

	@Override
	public boolean touchDown(int cursorX, int cursorY, int touchedX, int touchedY) {
        // touchedX is compared with pointer ids and touchedY with button numbers. A first-pointer,
        // button-0 press in army plan type 2 outside dragging mode records its position in
        // lastCityIndex/fillCount. It arms dragging5 only when audio.hitTest misses, and clears
        // flipped so touchDragged starts a new line.
        if (!screen.dragging && screen.armyPlanType == 2 && !UiDraw.touchBlocked
                && touchedX == 0 && touchedY == 0 && !isDialogOpen()) {
            screen.lastCityIndex = cursorX;
            screen.fillCount = cursorY;
            screen.dragging5 = !screen.audio.hitTest(cursorX, cursorY);
            screen.flipped = false;
        } else if (touchedX == 0) {
            screen.dragging5 = false;
        }
		// Everything below applies only in dragging (painting) mode.
		if (!screen.dragging) {
            return false;
        }
		
		if (isDialogOpen()) {
			return false;
		}
        
        // During an active tutorial step, if no blocking UI is shown, a press inside the hint's
        // target or clip rectangle returns false.
        if (screen.gameState != null && TutorialManager.getInstance().isActive()) {
            TutorialHint nextStep = screen.gameState;
            Rectangle targetArea = nextStep.targetRect;
            Rectangle maskArea = nextStep.clipRect;
            
            // Блокировка при попадании в окно инструкции или подсвеченную зону
            if (!screen.hasBlockingUi() && 
                ((targetArea != null && targetArea.contains(cursorX, cursorY)) || 
                 (maskArea != null && maskArea.contains(cursorX, cursorY)))) {
                return false;
            }
        }
        
		// In these four modes the handler tracks pointers for pinch zoom, lets buttons 1 and 2
		// pan, and never treats a plain press as a draw toggle.
		boolean atlasOpen = "conference".equals(screen.mode) || "colony".equals(screen.mode)
				|| "integration".equals(screen.mode) || "concession".equals(screen.mode);

		// Circular control whose centre sits at the side width and dp(24) plus its radius above
		// the bottom. Squared distances avoid a square root. With a radius of 52 the hit radius is
		// 72.8.
		int r = UiDraw.dp(52);
        float px = screen.computeSideWidth();
        float py = UiDraw.designHeight - r - UiDraw.dp(24);
        if ((cursorX - px) * (cursorX - px) + (cursorY - py) * (cursorY - py) <= (r * 1.4f) * (r * 1.4f)) {
            // The control is grabbed only if not already held. The pointer id goes into
            // hoverIndex4 and the start point into dragStart, which touchUp restores into
            // cameraX/cameraY on release.
            if (!screen.dragging3) {
                screen.hoverIndex4 = touchedX;
                screen.dragStartX = cursorX;
                screen.dragStartY = cursorY;
                screen.cameraX = cursorX;
                screen.cameraY = cursorY;
                screen.dragging3 = true;
                return true;
            }
        }
        
        // A second finger while the first is tracked starts a pinch and cancels any tap, pan or
        // stroke. With the first finger at (100,200) and the second at (400,600), the baseline
        // midpoint is (250,400) and the distance is 500.
        if (atlasOpen && touchedX > 0 && firstPointer != -1 && !pinching) {
            secondPointer = touchedX;
            secondX = cursorX; secondY = cursorY;
            pinching = true;
            stroking = false; panning = false; tapPending = false;
            pinchMidX = (firstX + cursorX) / 2f; pinchMidY = (firstY + cursorY) / 2f;
            float dx = firstX - cursorX, dy = firstY - cursorY;
            pinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
            return true;
        }

        // Any other non-first pointer is not handled.
        if (touchedX > 0) {
            return false;
        }

        // A new first-pointer press clears every gesture flag so that nothing from the previous
        // touch survives.
        stroking = false; panning = false; tapPending = false; pinching = false; secondPointer = -1;
        downX = cursorX; downY = cursorY;
		// Sentinel bounds mark "no cell touched yet". touchUp checks minX <= maxX before running
		// the erase cleanup.
		screen.minX = Integer.MAX_VALUE; screen.maxX = Integer.MIN_VALUE; screen.minY = Integer.MAX_VALUE; screen.maxY = Integer.MIN_VALUE;
        if (atlasOpen) {
			firstPointer = touchedX;
			firstX = cursorX;
			firstY = cursorY;
		}
        
        // Panel hit tests come before map gestures. Each mode has its own panel, and a press
        // inside a panel is consumed even if it misses every button, so it never paints the map.
        if (screen.dragging) {
			boolean isConference = "conference".equals(screen.mode);
			if (isConference && screen.conferenceState != null) {
                float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
                float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
                int x = (int) (cursorX / scaleX);
                int y = (int) (cursorY / scaleY);
                // Presses at or above the header height are consumed without action.
                if (y <= UiDraw.headerHeight()) {
					return true;
				}

				// isFilling records that the blur tool owns this press, so touchUp hands the
				// release to it.
				if (screen.blurTool != null && screen.blurTool.containsPoint(x, y)) {
                    screen.isFilling = true;
                    screen.blurTool.pressAt(x, y);
                    return true;
                }

                MapScreen.Box box = screen.getMetrics();
                // Outer panel rectangle test first, then the tool row test. Each button test is an
                // inclusive range along x.
                boolean isCropped1 = x >= box.canvasX && x <= box.canvasX + box.artillery;
                boolean hasFinished1 = y >= box.armor && y <= box.armor + box.air;
                if (isCropped1 && hasFinished1) {
                    boolean isAutoProgress1 = y >= box.contentWidth && y <= box.contentWidth + box.height;
                    if (isAutoProgress1) {
                        if (x >= box.brushX && x <= box.brushX + box.brushWidth) {
                            screen.tool = "brush";
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            return true;
                        }
                        if (x >= box.bucketX && x <= box.bucketX + box.brushWidth) {
                            screen.tool = "fill";
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            return true;
                        }
                        if (x >= box.minusX && x <= box.minusX + box.minusWidth) {
                            screen.brushSize = Math.max(2, screen.brushSize - 2);
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            return true;
                        }
                        if (x >= box.plusX && x <= box.plusX + box.minusWidth) {
                            screen.brushSize = Math.min(100, screen.brushSize + 2);
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            return true;
                        }
                        if (x >= box.eraseX && x <= box.eraseX + box.eraseWidth) {
                            screen.modeName = "erase".equals(screen.modeName) ? "draw" : "erase";
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            return true;
                        }
                    }
                    return true;
                }
			}
			else if (screen.isColony()) {
				float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
				float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
				int sx = (int) (cursorX / scaleX), sy = (int) (cursorY / scaleY);
				if (screen.brushPreview != null && screen.brushPreview.visible
						&& screen.brushPreview.containsPoint(sx, sy)) {
                    // isBlended routes the matching touchUp to the brush preview.
                    screen.isBlended = true;
                    screen.brushPreview.pressAt(sx, sy);
					return true;
				}
				// While the preview is visible, the panel layout is limited to the space left of
				// it, minus dp(10)+dp(12) of margin.
				int rightOffset = screen.brushPreview != null && screen.brushPreview.visible
                        ? UiDraw.designWidth - screen.brushPreview.width - UiDraw.dp(10) - UiDraw.dp(12)
						: UiDraw.designWidth;
				MapScreen.Box box = MapScreen.computeLayout(0, rightOffset);
                if (sx >= box.canvasX && sx <= box.canvasX + box.artillery
                        && sy >= box.armor && sy <= box.armor + box.air) {
					if (sy >= box.contentWidth && sy <= box.contentWidth + box.height) {
						if (sx >= box.brushX && sx <= box.brushX + box.brushWidth) {
							screen.tool = "brush";
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							return true;
						}
						if (sx >= box.bucketX && sx <= box.bucketX + box.brushWidth) {
							screen.tool = "fill";
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							return true;
						}
						if (sx >= box.minusX && sx <= box.minusX + box.minusWidth) {
							screen.brushSize = Math.max(2, screen.brushSize - 2);
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							return true;
						}
						if (sx >= box.plusX && sx <= box.plusX + box.minusWidth) {
							screen.brushSize = Math.min(100, screen.brushSize + 2);
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							return true;
						}
						if (sx >= box.eraseX && sx <= box.eraseX + box.eraseWidth) {
							// In colony mode the erase button switches between erase and draw and
							// never yields none.
							screen.modeName = "erase".equals(screen.modeName) ? "draw" : "erase";
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							return true;
                        }
					}
					return true;
				}
			}
			else if (screen.isIntegrationMode()) {
				float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
				float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
				float sx = cursorX / scaleX, sy = cursorY / scaleY;
				if (screen.dialog != null && screen.dialog.visible
						&& screen.dialog.containsPoint((int) sx, (int) sy)) {
					// closingMenu routes the matching touchUp to the dialog.
					screen.closingMenu = true;
					screen.dialog.pressAt((int) sx, (int) sy);
					return true;
				}

				// Sectors 1-3 pick paint modes 0-2 and sectors 4/5 change the brush size. Size
				// presses are still consumed but do nothing while brush mode is 2, and unknown
				// sectors are consumed too. Only -1 falls through to map gestures.
				int sector = RowRenderer.hitRegion(screen.createToolLayout(), (int) sx, (int) sy);
				if (sector != -1) {
					switch (sector) {
					case 1:
						screen.setPaintMode(0);
						SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						return true;
					case 2:
						screen.setPaintMode(1);
						SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						return true;
					case 3:
						screen.setPaintMode(2);
						SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						return true;
					case 4:
						if (screen.getBrushMode() != 2) {
							screen.brushSize = Math.max(2, screen.brushSize - 2);
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						}
						return true;
					case 5:
						if (screen.getBrushMode() != 2) {
							screen.brushSize = Math.min(100, screen.brushSize + 2);
							SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						}
						return true;
					default:
						return true;
					}
				}
			}
			else {
				PaintSelectionOverlay cityLayout = screen.cityLayout; PixelSet selectedCells = screen.selectedCells;
				if (!screen.isConcession()) {
					float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
					float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
					int sx = (int) (cursorX / scaleX), sy = (int) (cursorY / scaleY);
					// Fixed 620x200 dp panel, centred horizontally and dp(20) above the bottom
					// edge.
					int panelW = UiDraw.dp(620);
					int panelH = UiDraw.dp(200);
					int panelX = (UiDraw.designWidth - panelW) / 2;
					int panelY = UiDraw.designHeight - panelH - UiDraw.dp(20);
					if (sx >= panelX && sx <= panelX + panelW && sy >= panelY && sy <= panelY + panelH) {
						int toolRowH = UiDraw.dp(36);
						int toolRowY = panelY + UiDraw.dp(80);
						int drawBtnW = UiDraw.dp(96);
						int eraseBtnW = UiDraw.dp(96);
						int brushBtnW = UiDraw.dp(96);
						int fillBtnW = UiDraw.dp(96);
						int minusBtnW = UiDraw.dp(32);
						int sizeValW = UiDraw.dp(36);
						int plusBtnW = UiDraw.dp(32);
						int toolGap = UiDraw.dp(10);
						int groupGap = UiDraw.dp(24);
						int sizeGap1 = UiDraw.dp(6);
						int sizeGap2 = UiDraw.dp(6);
						// Row width in dp is 4*96 + 2*10 + 2*24 + 32 + 6 + 36 + 6 + 32 = 564.
						// Centring it in 620 leaves a margin of 28 on each side.
						int toolWidth = drawBtnW + toolGap + eraseBtnW + groupGap + brushBtnW + toolGap
								+ fillBtnW + groupGap + minusBtnW + sizeGap1 + sizeValW + sizeGap2
								+ plusBtnW;
						int toolX = panelX + (panelW - toolWidth) / 2;
						int drawBtnX = toolX;
						int eraseBtnX = drawBtnX + drawBtnW + toolGap;
						int brushBtnX = eraseBtnX + eraseBtnW + groupGap;
						int fillBtnX = brushBtnX + brushBtnW + toolGap;
						int minusBtnX = fillBtnX + fillBtnW + groupGap;
						int plusBtnX = minusBtnX + minusBtnW + sizeGap1 + sizeValW + sizeGap2;
						// The tool row (panelY+80..116) does not return after a hit. The press
						// falls through the action row test, which starts at +132 and cannot
						// match, and ends at the panel's return.
						if (sy >= toolRowY && sy <= toolRowY + toolRowH) {
							if (sx >= drawBtnX && sx <= drawBtnX + drawBtnW) {
								// Here draw and erase toggle to none when pressed again, which
								// makes later left presses pan the map.
								screen.modeName = "draw".equals(screen.modeName) ? "none" : "draw";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							} else if (sx >= eraseBtnX && sx <= eraseBtnX + eraseBtnW) {
								screen.modeName = "erase".equals(screen.modeName) ? "none" : "erase";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							} else if (sx >= brushBtnX && sx <= brushBtnX + brushBtnW) {
								screen.tool = "brush";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							} else if (sx >= fillBtnX && sx <= fillBtnX + fillBtnW) {
								screen.tool = "fill";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							} else if (sx >= minusBtnX && sx <= minusBtnX + minusBtnW) {
								screen.brushSize = Math.max(2, screen.brushSize - 2);
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							} else if (sx >= plusBtnX && sx <= plusBtnX + plusBtnW) {
								screen.brushSize = Math.min(100, screen.brushSize + 2);
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							}
						}

						int actionBtnW = UiDraw.dp(104);
						int actionGap = UiDraw.dp(12);
						int actionRowY = panelY + UiDraw.dp(132);
						int actionBtnH = UiDraw.dp(44);
						// Five 104-wide buttons with four 12-wide gaps take 568 dp, so the row
						// starts (620-568)/2 = 26 dp inside the panel.
						int actionRowX = panelX + (panelW - (actionGap * 4 + actionBtnW * 5)) / 2;
						int selectAllX = actionRowX;
						int deleteX = selectAllX + actionBtnW + actionGap;
						int clearX = deleteX + actionBtnW + actionGap;
						int resetX = clearX + actionBtnW + actionGap;
						int confirmX = resetX + actionBtnW + actionGap;
						if (sy >= actionRowY && sy <= actionRowY + actionBtnH) {
							if (sx >= selectAllX && sx <= selectAllX + actionBtnW) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								// In sandbox mode select-all only plays the click.
								if ("sandbox".equals(screen.mode)) {
									return true;
								}
								if (screen.world != null && screen.world.ownerGrid2 != null && screen.world.colorGrid != null) {
									selectedCells.clear();
									WarManager world = screen.world; IntGrid ownerGrid = world.ownerGrid2; IntGrid baseGrid = world.colorGrid;
									// In a territory deal a cell is selected when colorGrid
									// matches hoverIndex, and also, if a releasable unit exists,
									// when its owner equals affiliation. Otherwise a match in
									// either grid is enough.
									boolean isAnnexationConf = screen.isTerritoryDeal();
									boolean isLocalEnclave = screen.hasReleasableUnit();
									for (int y = 0; y < ownerGrid.height; y++) {
										for (int x = 0; x < ownerGrid.width; x++) {
											boolean hold = false;
											if (isAnnexationConf) {
												hold = baseGrid.get(x, y) == screen.hoverIndex && (!isLocalEnclave || world.getOwner(x, y) == screen.affiliation);
											} else {
												hold = ownerGrid.get(x, y) == screen.hoverIndex || baseGrid.get(x, y) == screen.hoverIndex;
											}
											if (hold) {
												selectedCells.addPixel(MapScreen.packIntPair(x, y));
											}
										}
									}
									// The overlay is invalidated once after the bulk change, not
									// per cell.
									cityLayout.invalidate();
								}
								return true;
							}
							if (sx >= deleteX && sx <= deleteX + actionBtnW) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								// claimRegion(true) returns a count that is shown in the toast;
								// zero shows the no-gaps message.
								int holesFilled = screen.claimRegion(true);
								if (holesFilled > 0) {
								    screen.showToast(LanguageManager.format("paint_gaps_cleaned", holesFilled));
								} else {
								    screen.showToast(LanguageManager.translate("paint_no_gaps"));
								}
								return true;
							}
							if (sx >= clearX && sx <= clearX + actionBtnW) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								selectedCells.clear();
								cityLayout.reset();
								return true;
							}
							if (sx >= resetX && sx <= resetX + actionBtnW) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								// Reset is refused with a toast while nothing is selected.
								if (selectedCells.isEmpty()) {
								    screen.showToast(LanguageManager.translate("toast_must_paint_one"));
								    return true;
								}
								screen.resetMode();
								return true;
							}
							if (sx >= confirmX && sx <= confirmX + actionBtnW) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
	                            screen.confirmPending();
								return true;
							}
						}
						return true;
					}
				} else {
					float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
					float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
					int sx = (int) (cursorX / scaleX);
					int sy = (int) (cursorY / scaleY);
					MapScreen.BarLayout barLayout = screen.buildLayout();
					if (sx >= barLayout.conferenceX && sx <= barLayout.conferenceX + barLayout.conferenceWidth
							&& sy >= barLayout.conferenceY && sy <= barLayout.conferenceY + barLayout.conferenceHeight) {
						if (sy >= barLayout.bodyY && sy <= barLayout.bodyY + barLayout.bodyHeight) {
							// Replaces the selection with the active conference's target set and
							// empties pendingTiles. A null conference only plays the click, and a
							// null target leaves the selection empty.
							if (sx >= barLayout.ammo && sx <= barLayout.ammo + barLayout.buttonWidth) {
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								if (screen.activeConference == null) return true;
								selectedCells.clear();
	                            screen.pendingTiles.clear();
								selectedCells.unionWith(screen.activeConference.wanted);
								cityLayout.invalidate();
								screen.refreshSelectionStats();
								return true;
							}
	                        if (sx >= barLayout.backButtonY && sx <= barLayout.backButtonY + barLayout.buttonWidth) {
	                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
	                            screen.confirmPending();
	                            return true;
	                        }
							if (sx >= barLayout.score && sx <= barLayout.score + barLayout.buttonWidth) {
							    final WarManager.War conf = screen.activeConference;
							    if (conf == null || screen.world == null || screen.board == null) return true;
							    
							    // preyIdx and units are read from screen.concessionIndex and
							    // screen.cursorY at press time and passed to the task.
							    final int preyIdx = screen.concessionIndex;
							    final int units = screen.cursorY;
							    final PixelSet desired = new PixelSet(selectedCells);

							    int enclavesCount = InfluenceUtils.countEnclosedCells(screen.world, desired, preyIdx, conf.borderOnly);
							    long score = screen.dragIcon != null ? screen.dragIcon.totalScore(desired) : 0;
							    // the demand is measured again, as its land stands now
							    screen.world.measureDemand(conf, preyIdx, screen.dragIcon);

							    // Two conditions must hold: the score must reach conf.minScore,
							    // and the size must reach half of minSize rounded up (minSize 7
							    // needs ceil(3.5) = 4 cells). Without dragIcon the score is 0, so
							    // only a minScore of 0 or less passes.
							    if (score >= conf.minScore && desired.size() >= (int)Math.ceil(conf.minSize * 0.5f)) {
							        SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
							        
							        NationInfo prey = screen.world.getPlayerByColor(preyIdx);
							        String preyName = prey != null ? prey.getDisplayName() : "";
							        
							        String confirmMessage = LanguageManager.format("concession_confirm_desc", preyName,
							                                                       UiDraw.formatWeight(desired.totalWeight()), 
							                                                       String.valueOf(InfluenceUtils.countActiveUnits(desired)));
							        
							        if (conf.demandType == 1) { // Vassalization
							            confirmMessage += "\n" + LanguageManager.format("pconf_ai_demand_vassal", preyName);
							        }

							        // Opens the board with title, message, two button labels and
							        // two tasks. The CedeTask carries the conference, the chosen
							        // cells, preyIdx and units.
							        screen.board.show(
							                LanguageManager.translate("concession_confirm_title"),
							                confirmMessage,
							                LanguageManager.translate("pconf_sign_peace"),
							                LanguageManager.translate("menu_cancel"),
							                new CedeTask(screen, conf, desired, preyIdx, units),
							                new MiscActionTask(1)
							        );
							    } else {
							        SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
							        // A failed check picks the detached-cells message when the
							        // enclosed-cell count is positive.
							        String errKey = enclavesCount > 0 ? "concession_short_detached" : "concession_short";
							        screen.showToast(LanguageManager.translate(errKey));
							    }
							    return true;
							}
						}
						return true;
					}
					// Same tool panel handling as colony, using the box from the bar layout.
					MapScreen.Box box = barLayout.box;
					if (sx >= box.canvasX && sx <= box.canvasX + box.artillery && sy >= box.armor && sy <= box.armor + box.air) {
						if (sy >= box.contentWidth && sy <= box.contentWidth + box.height) {
							if (sx >= box.brushX && sx <= box.brushX + box.brushWidth) {
								screen.tool = "brush";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								return true;
							}
							if (sx >= box.bucketX && sx <= box.bucketX + box.brushWidth) {
								screen.tool = "fill";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								return true;
							}
							if (sx >= box.minusX && sx <= box.minusX + box.minusWidth) {
								screen.brushSize = Math.max(2, screen.brushSize - 2);
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								return true;
							}
							if (sx >= box.plusX && sx <= box.plusX + box.minusWidth) {
								screen.brushSize = Math.min(100, screen.brushSize + 2);
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								return true;
							}
							if (sx >= box.eraseX && sx <= box.eraseX + box.eraseWidth) {
								screen.modeName = "erase".equals(screen.modeName) ? "draw" : "erase";
								SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
								return true;
							}
						}
						return true;
					}
				}
			}
		}

        if (atlasOpen) {
			// Atlas modes: buttons 1 and 2 start a pan, and button 0 starts a pending tap, with a
			// vibration for the integration brush. Other buttons are consumed without state.
			if (touchedY == 1 || touchedY == 2) {
				panning = true;
                panLastX = cursorX; panLastY = cursorY;
                return true;
            }
            if (touchedY == 0) {
				tapPending = true;
				if (screen.isIntegrationMode() && "brush".equals(screen.tool)) {
					UiDraw.vibrate();
                }
                return true;
            }
            return true;
        } 
        // Outside atlas modes, a left press with modeName none pans instead of painting.
        if ("none".equals(screen.modeName) && touchedY == 0) {
            panning = true;
            panLastX = cursorX; panLastY = cursorY;
            return true;
        }

		if (touchedY == 0) {
			tapPending = true;
		}

		return true;
    }

	@Override
	public boolean touchDragged(int cursorX, int cursorY, int touchedX) {
        // While the circular control is held by this pointer, its position follows the finger.
        if (touchedX == screen.hoverIndex4 && screen.dragging3) {
            screen.cameraX = cursorX;
            screen.cameraY = cursorY;
            return true;
        }

		// The line plan starts only after the pointer leaves a 6-pixel radius (36 = 6 squared). It
		// then seeds the trail with the projected press point, y flipped against
		// screenSize.height, and pins cameraAnchor to the camera with pan motion reset.
		if (!screen.dragging && touchedX == 0 && screen.armyPlanType == 2 && !UiDraw.touchBlocked && (screen.dragging5 || screen.flipped)) {
			if (!screen.flipped) {
				float dx = cursorX - screen.lastCityIndex;
				float dy = cursorY - screen.fillCount;
				if (dx * dx + dy * dy < 36f) {
                    return true;
                }
				Vector2 start = screen.projectToScreen(screen.lastCityIndex, screen.fillCount);
				int startX = Math.round(start.x);
				int startY = Math.round(screen.screenSize.height - start.y);
				screen.dragStart2.y = 0;
				screen.cameraBounds.y = 0;
				screen.flipped = true;
				screen.addTrailPoint(startX, startY);
				screen.panDelta.reset();
				screen.panVelocity.reset();
				screen.cameraAnchor.x = screen.camera2.position.x;
				screen.cameraAnchor.y = screen.camera2.position.y;
			}
			// Runs on every drag once the line has started.
			MapScreen.updateHover(screen, cursorX, cursorY);
            return true;
        }

		if (!screen.dragging) {
			return false;
		}
		
		if (isDialogOpen()) {
			return false;
		}

		boolean isConference = "conference".equals(screen.mode);
		boolean atlasOpen = isConference || "colony".equals(screen.mode)
				|| "integration".equals(screen.mode) || "concession".equals(screen.mode);
        
        // Pointer moves update whichever pinch finger moved; a third pointer is ignored.
        if (atlasOpen && pinching) {
            if (touchedX == firstPointer) { firstX = cursorX; firstY = cursorY; }
            else if (touchedX == secondPointer) { secondX = cursorX; secondY = cursorY; }
			else return true;
            
            float midX = (firstX + secondX) / 2f, midY = (firstY + secondY) / 2f;
            float dx = firstX - secondX, dy = firstY - secondY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            
            // The midpoint shift pans the camera. It is scaled from screen to world units and by
            // zoom, with x negated, so moving the fingers right moves the camera left.
            float diffX = midX - pinchMidX, diffY = midY - pinchMidY;
			float scaleX = screen.audioPlayer.worldWidth / screen.audioPlayer.screenWidth;
			float scaleY = screen.audioPlayer.worldHeight / screen.audioPlayer.screenHeight;
			float moveX = -diffX * scaleX * screen.camera2.zoom;
			float moveY = diffY * scaleY * screen.camera2.zoom;
            // A zero screen size would make the scale infinite or NaN; such a move is skipped so
            // the camera position stays finite.
            if (!Float.isNaN(moveX) && !Float.isInfinite(moveX)) screen.camera2.position.x += moveX;
            if (!Float.isNaN(moveY) && !Float.isInfinite(moveY)) screen.camera2.position.y += moveY;
            
            screen.cameraAnchor.x = screen.camera2.position.x;
            screen.cameraAnchor.y = screen.camera2.position.y;
            screen.panDelta.reset();
            screen.panVelocity.reset();
            screen.buildingsVisible = true;
            
            // Zoom scales by old distance over new. Spreading the fingers from 200 to 250
            // multiplies maxAlpha by 0.8, clamped to maxZoom..maxScale. Distances of 1 or less are
            // skipped to avoid dividing by near zero.
            if (pinchDistance > 1f && dist > 1f) {
                screen.maxAlpha = MathUtil.clamp(screen.maxAlpha * (pinchDistance / dist), screen.maxZoom, screen.maxScale);
            }
            // The baseline moves every event, so pan and zoom are incremental.
            pinchMidX = midX; pinchMidY = midY; pinchDistance = dist;
            return true;
        }

		if (atlasOpen && touchedX == firstPointer) { firstX = cursorX; firstY = cursorY; }

		if (touchedX > 0) {
			return false;
		}

		// The drag threshold is 20 pixels (400 squared), or 12 pixels (144) in integration mode
		// with any tool but fill.
		if (tapPending) {
			float dx = cursorX - downX, dy = cursorY - downY;
			float minDragSq = 400f;
			boolean isFillTool = screen.isIntegrationMode() && "fill".equals(screen.tool);
			
			if (screen.isIntegrationMode() && !isFillTool) {
				minDragSq = 144f;
			}
			
			// The integration fill tool never strokes; past the threshold it becomes a pan from
			// the press point, so the whole movement so far is applied in this same event.
			if (isFillTool && (dx*dx + dy*dy >= minDragSq)) {
				tapPending = false; panning = true;
				panLastX = downX; panLastY = downY;
			} else if (dx * dx + dy * dy >= minDragSq) {
				// With modeName none outside atlas modes the pan starts from the current point, so
				// the threshold distance does not move the camera.
				if (!atlasOpen && "none".equals(screen.modeName)) {
		            panning = true;
					tapPending = false;
					panLastX = cursorX;
					panLastY = cursorY;
                } else {
			        stroking = true;
                    tapPending = false;
                    if (isConference) MapScreen.updateDrawMode(screen);
					// The first stroke segment starts at the press point, so the threshold
					// distance is painted too.
					if ("brush".equals(screen.tool)) MapScreen.stampLine(screen, downX, downY, cursorX, cursorY);
					strokeLastX = cursorX;
					strokeLastY = cursorY;
                }
            }
        }
        
		if (panning) {
			float diffX = cursorX - panLastX;
			float diffY = cursorY - panLastY;
			float scaleX = screen.audioPlayer.worldWidth / screen.audioPlayer.screenWidth;
			float scaleY = screen.audioPlayer.worldHeight / screen.audioPlayer.screenHeight;
			float moveX = -diffX * scaleX * screen.camera2.zoom;
			float moveY = diffY * scaleY * screen.camera2.zoom;
            if (!Float.isNaN(moveX) && !Float.isInfinite(moveX)) screen.camera2.position.x += moveX;
            if (!Float.isNaN(moveY) && !Float.isInfinite(moveY)) screen.camera2.position.y += moveY;
            screen.cameraAnchor.x = screen.camera2.position.x;
            screen.cameraAnchor.y = screen.camera2.position.y;
            screen.panDelta.reset();
            screen.panVelocity.reset();
            screen.buildingsVisible = true;
			panLastX = cursorX; panLastY = cursorY;
            return true;
        }
		
        // Each drag extends the stroke from the previous end point. The fill tool does nothing per
        // drag.
        if (stroking && "brush".equals(screen.tool)) {
			if (isConference) MapScreen.updateDrawMode(screen);
            MapScreen.stampLine(screen, strokeLastX, strokeLastY, cursorX, cursorY);
			strokeLastX = cursorX;
			strokeLastY = cursorY;
        }

		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Releasing the first pointer after a line drag finishes the hover at the release point
        // and commits the line plan.
        if (pointer == 0 && screen.flipped) {
            MapScreen.updateHover(screen, screenX, screenY);
            screen.commitLinePlan();
            screen.dragging5 = false;
            screen.buildingsVisible = false;
            return true;
        }
        if (pointer == 0) {
            screen.dragging5 = false;
        }

		// In dragging mode a cropped or finished screen ignores releases.
		if (screen.dragging && (screen.isCropped || screen.finished)) {
			return false;
		}

		// Releasing the circular control returns cameraX/Y to where the press started.
		if (pointer == screen.hoverIndex4 && screen.dragging3) {
			screen.dragging3 = false;
			screen.hoverIndex4 = -1;
			screen.cameraX = screen.dragStartX;
			screen.cameraY = screen.dragStartY;
			return true;
		}

		boolean isConference = "conference".equals(screen.mode);
		boolean atlasOpen = isConference || "colony".equals(screen.mode) || "integration".equals(screen.mode)
				|| "concession".equals(screen.mode);
		// Lifting either pinch finger ends the pinch and forgets both pointer ids. The finger
		// still down does not resume panning until it is pressed again.
		if (atlasOpen && pinching && (pointer == firstPointer || pointer == secondPointer)) {
			pinching = false;
			firstPointer = -1;
			secondPointer = -1;
			screen.buildingsVisible = false;
            return true;
        }

		if (isDialogOpen()) {
			stroking = false;
			panning = false;
			tapPending = false;
			screen.buildingsVisible = false;
			screen.isFilling = false;
			screen.isBlended = false;
			screen.closingMenu = false;
			return false;
		}

		// Outside dragging mode the release is consumed only while alpha is above zero.
		if (!screen.dragging) {
			return screen.alpha > 0;
		}

		if (pointer > 0) {
			return false;
		}

        if (atlasOpen) firstPointer = -1;

        // A release goes to whichever widget took the press in touchDown. The routing flag is
        // cleared for any button, but coordinates are forwarded only for button 0.
        if (isConference && screen.isFilling) {
            screen.isFilling = false;
            if (button == 0 && screen.blurTool != null) {
                float scaleX = (float) AppSupport.graphics.getWidth() /
UiDraw.designWidth;
                float scaleY = (float) AppSupport.graphics.getHeight() /
UiDraw.designHeight;
                int x = (int) (screenX / scaleX);
                int y = (int) (screenY / scaleY);
                screen.blurTool.onTouchUp(x, y);
            }
            stroking = false; panning = false; tapPending = false; 
            screen.buildingsVisible = false;
            return true;
        }

        if (screen.isBlended) {
            screen.isBlended = false;
            if (button == 0 && screen.brushPreview != null) {
                float scaleX = (float) AppSupport.graphics.getWidth() /
UiDraw.designWidth;
                float scaleY = (float) AppSupport.graphics.getHeight() /
UiDraw.designHeight;
                int x = (int) (screenX / scaleX);
                int y = (int) (screenY / scaleY);
                screen.brushPreview.onTouchUp(x, y);
            }
            stroking = false; panning = false; tapPending = false; 
            screen.buildingsVisible = false;
            return true;
        }

        if (screen.closingMenu) {
            screen.closingMenu = false;
            if (button == 0 && screen.dialog != null) {
                float scaleX = (float) AppSupport.graphics.getWidth() /
UiDraw.designWidth;
                float scaleY = (float) AppSupport.graphics.getHeight() /
UiDraw.designHeight;
                int x = (int) (screenX / scaleX);
                int y = (int) (screenY / scaleY);
                screen.dialog.onTouchUp(x, y);
            }
            stroking = false; panning = false; tapPending = false; 
            screen.buildingsVisible = false;
            return true;
        }


		if (button == 0) {
			boolean isIntegration = screen.isIntegrationMode();
			boolean handledTool = false;
			// A tap acts at the press point, not the release point. Brush paints one stamp, while
			// fill projects the point, flips y and flood-fills.
			if (tapPending) {
				if (!"none".equals(screen.modeName)) {
					if (isConference) MapScreen.updateDrawMode(screen);
					if ("brush".equals(screen.tool)) {
						screen.paintAt((int) downX, (int) downY);
					} else if ("fill".equals(screen.tool)) {
						handledTool = true;
	                    Vector2 w = screen.projectToScreen((int) downX, (int) downY);
	                    int wx = (int)w.x;
	                    int wy = (int)(screen.screenSize.height - w.y);
	                    
	                    // The first colony draw fill while drawOrder is negative records the
	                    // projected point in drawOrder/colSpan.
	                    if (screen.drawOrder < 0 && screen.isColony() && "draw".equals(screen.modeName)) {
	                        screen.drawOrder = wx;
	                        screen.colSpan = wy;
	                    }
	                    screen.floodFillSelect(wx, wy);
                    }
                }
			}
			boolean paintedMap = stroking || tapPending;
			// After any draw-mode paint the region is claimed, except for an integration fill.
			if ("draw".equals(screen.modeName) && paintedMap && !(isIntegration && handledTool)) screen.claimRegion(false);
			
            if (isIntegration && paintedMap && "erase".equals(screen.modeName)) {
                PixelSet selSet = screen.selectedCells;
                // The integration erase cleanup runs only if something is selected and the stroke
                // touched at least one cell.
                if (!selSet.isEmpty() && screen.minX <= screen.maxX) {
                    WarManager workW = screen.world;
                    if (workW != null && workW.colorGrid != null) {
                        int cellsChanged = 0;
                        int bounds = 2;

                        // Scan box: the touched bounds grown by 2 cells and clamped to the grid.
                        int vMinX = Math.max(0, screen.minX - bounds);
                        int vMaxX = Math.min(workW.colorGrid.width - 1, screen.maxX + bounds);
                        int vMinY = Math.max(0, screen.minY - bounds);
                        int vMaxY = Math.min(workW.colorGrid.height - 1, screen.maxY + bounds);

                        int pass = 0;
                        // At most two passes, stopping early when a pass changes nothing. Removals
                        // apply at once, so later cells in the same pass already see them.
                        while (pass < 2) {
                            boolean step = false;
                            for (int py = vMinY; py <= vMaxY; py++) {
                                for (int px = vMinX; px <= vMaxX; px++) {
                                    long k = MapScreen.packIntPair(px, py);
                                    if (selSet.containsPixel(k)) {
                                        int neighCount = 0;
                                        boolean touchesVoid = false;
                                        // Counts selected cells among the 8 neighbours and notes
                                        // whether any neighbour is pending. The row loop stops
                                        // once more than 2 neighbours are found, since such a cell
                                        // cannot qualify.
                                        for (int ny = -1; ny <= 1 && neighCount <= 2; ny++) {
                                            for (int nx = -1; nx <= 1; nx++) {
                                                if (nx == 0 && ny == 0) continue;
                                                long nK = MapScreen.packIntPair(px + nx, py + ny);
                                                if (selSet.containsPixel(nK)) {
                                                    neighCount++;
                                                } else if (!touchesVoid && screen.pendingTiles.containsPixel(nK)) {
                                                    touchesVoid = true;
                                                }
                                            }
                                        }
                                        // A selected cell with at most 2 selected neighbours that
                                        // borders a pending tile moves from the selection to
                                        // pendingTiles. One with only its left and right
                                        // neighbours selected and a pending cell above is removed;
                                        // one with 3 selected neighbours stays.
                                        if (neighCount <= 2 && touchesVoid) {
                                            selSet.removePixel(k);
                                            screen.pendingTiles.addPixel(k);
                                            screen.cityLayout.onCellTouched(px, py, false);
                                            cellsChanged++;
                                            step = true;
                                        }
                                    }
                                }
                            }
                            if (!step) break;
                            pass++;
                        }
                        // autoProgress is set only when at least one cell was removed.
                        if (cellsChanged > 0) {
                            screen.autoProgress = true;
                        }
                    }
                }
            }

			// The left release ends every gesture.
			stroking = false;
			panning = false;
			tapPending = false;
			screen.buildingsVisible = false;
			return true;
		}

		// Releasing button 1 or 2 in atlas modes stops the pan.
		if (atlasOpen && (button == 1 || button == 2)) {
            panning = false;
            screen.buildingsVisible = false;
            return true;
        }

        return false;
    }
}
