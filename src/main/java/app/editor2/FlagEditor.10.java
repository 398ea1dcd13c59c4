/*
 * Handles touch release in a flag editor and turns it into edits of the SkinState held in
 * currentState. A tap is handled only when the release lands on the same control the press
 * selected. The control code carries the action in its upper bits and an argument in its low byte.
 * Before each change, an edit copies currentState and then passes that copy to pushHistory. The
 * preview pixel buffer supplies colors for new layers and for the map color. exportAndClose
 * compares the result with the state held on entry, renders it, fills the static caches and
 * reports to Listener2.
 */
package app.editor2;

import app.core.AppSupport;
import app.flag.FlagRasterizer;
import app.flag.FlagSymbols;
import app.flag.SkinState;
import app.flag.SkinState.Layer;
import app.flag.UiPainter;
import app.game.SoundManager;
import app.graphics.Bitmap2;
import app.graphics.ImageIO;
import app.input.InputAdapter;
import app.launcher.GameApp;
import app.util.MathUtil;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Редактор флажка. Состояние флажка правится через SkinState,
 * растр для превью и результата строит FlagRasterizer.
 */
public final class FlagEditor extends InputAdapter {

	/**
	 * Column positions for the 3x3 placement grid in action 23, picked by arg % 3.
	 */
	public static final float[] colStops = { 0.2f, 0.5f, 0.8f };
	/**
	 * Row positions for the same grid, picked by arg / 3.
	 */
	public static final float[] alphaOffsets = { 0.25f, 0.5f, 0.75f };
	/**
	 * The three static caches are shared by every editor and keyed by flagKey. exportAndClose
	 * writes the first two and removes the entry from the third.
	 */
	public static final LruMap cacheLayers = new LruMap(16, 0.75f, true);
	public static final LruMap cacheColors = new LruMap(16, 0.75f, true);
	public static final LruMap cacheTitles = new LruMap(16, 0.75f, true);

	public boolean hintVisible;
	public boolean gridVisible;
	public boolean expandedView;

	/** Число занятых ячеек в buttonCodes / cellLabelKeys. */
	public int cellCount;

	/** Число недавних цветов в slotColors. */
	public int layerCount;

	/**
	 * Preview pixels in row-major order: pixel (x, y) is at y * previewWidth + x, as colorAt reads
	 * it.
	 */
	public int[] pixelBuffer;
	public int activeTool;
	public int previewWidth;
	public int previewHeight;
	public boolean canReset;
	public boolean active;
	public float animTime;
	public int editCount;
	public int rowOffset;
	public float animPhase;
	public Listener2 listener;
	public float animAlpha;
	public boolean hasMapColor;
	public FlagRasterizer.Pixels activeArea;
	public int tickCount;
	public SkinState presetState;
	public boolean pickingImage;
	public boolean pickFailed;
	public String pickMessage;
	public SkinState draftFlag;
	public int scrollX;
	public int scrollY;

	public final ColorPicker flagPanel = new ColorPicker();

	/** Ключ записи в кешах флажков. */
	public String flagKey = "";

	public int defaultColor = -2139062017;

	/** Текущее состояние флажка, которое правит редактор. */
	public SkinState currentState;

	/** Состояние на входе в редактор. */
	public SkinState currentStroke = (currentState = new SkinState()).copy();

	public int activeHandle = -1;
	public int editMode = 0;

	/** Индекс выбранного слоя или -1. */
	public int selectedIndex = -1;

	public int activeButton = 0;
	public int brushSize = 4;
	public int brushSize2 = 0;
	public int brushSize3 = 2;
	public int brushAlpha = 0;

	/** Недавно выбранные цвета, самый свежий первым. */
	public final int[] slotColors = new int[6];

	public final Random random = new Random();
	/**
	 * Has no overrides; composeFlag receives it during export.
	 */
	public final FlagRasterizer.RenderContextHolder emptyCallback = new FlagRasterizer.RenderContextHolder() {};
	public int mouseX = -1;
	public int mouseY = -1;

	/** Тип текущего перетаскивания; 0 - нет. */
	public int dragMode = 0;

	public float dragRatio = -1.0f;
	public float dragStartY = -1.0f;
	public final UiPainter.Button bounds = new UiPainter.Button();
	public final UiPainter.Button bottomRect = new UiPainter.Button();
	public final UiPainter.Button canvasRect = new UiPainter.Button();
	public final UiPainter.Button gridBox = new UiPainter.Button();
	public final UiPainter.Button alphaSlot = new UiPainter.Button();
	public final UiPainter.Button edgeSlot = new UiPainter.Button();
	public final int[] maxValues = { 536870911, 536870911, 536870911 };
	public final int[] buttonCodes = new int[6];
	public final String[] cellLabelKeys = new String[6];
	public final UiPainter.Button[] colorBoxes = newSlotArray(4);
	public final UiPainter.Button[] channelRects = newSlotArray(3);
	public final UiPainter.Button extraCell = new UiPainter.Button();
	public final UiPainter.Button[] buttonRects = newSlotArray(4);
	public final UiPainter.Button emptyRect = new UiPainter.Button();
	public final UiPainter.Button[] actionRects = newSlotArray(4);
	public final UiPainter.Button brushBoxA = new UiPainter.Button();
	public final UiPainter.Button brushBoxB = new UiPainter.Button();
	public final UiPainter.Button brushPreviewBox = new UiPainter.Button();
	public final int[] layerKinds = new int[12];
	public final FlagRasterizer renderer = new FlagRasterizer();
	public boolean needsRedraw = true;
	public boolean dirtyPalette = true;
	/**
	 * Also serves as scratch space for symbol position and scale in action 19.
	 */
	public final float[] anchorHsv = new float[3];
	public final Color tintColor = new Color();
	public String hint = "";

	@Override
	public final boolean touchUp(final int x, final int y, final int pointer, final int b) {
		// Returning false leaves the event unconsumed while the editor is inactive or the color
		// panel is open.
		if (!this.active || this.flagPanel.visible) {
			return false;
		}

		// Releases from any finger but the first are consumed and ignored.
		if (pointer > 0) {
			return true;
		}

		this.mouseX = x;
		this.mouseY = y;
		// The drag state is cleared before branching, so every path leaves dragMode at 0.
		final int previousMode = this.dragMode;
		this.dragMode = 0;
		this.dragRatio = -1.0f;
		this.dragStartY = -1.0f;

		// Modes 1 to 5 only commit the pending change. Modes 6 and 7 also record the resulting
		// color among the recent colors. Mode 9 only clears the tool. Any other mode, including 0,
		// is handled as a tap.
		if (previousMode == 1 || previousMode == 2 || previousMode == 3 || previousMode == 4 || previousMode == 5) {
			this.flushPending();
			this.activeTool = 0;
			return true;
		}

		if (previousMode == 6 || previousMode == 7) {
			this.flushPending();
			this.addRecentColor(this.currentColorValue());
			this.activeTool = 0;
			return true;
		}

		if (previousMode == 9) {
			this.activeTool = 0;
			return true;
		}

		// Действие срабатывает, только если палец отпущен над той же кнопкой.
		this.layoutComponents();
		final int tool = this.activeTool;
		this.activeTool = 0;

		if (tool == 0 || this.findObjectAt(x, y) != tool) {
			return true;
		}

		// For example, tool 0x0703 runs action 7 (setTab) with arg 3.
		final int arg = tool & 0xFF;
		final SoundManager.SoundEffect sound = SoundManager.SoundEffect.BUTTON_CLICK;

		// Actions that end with break play the click at the bottom. Those that return earlier
		// either play it themselves or stay silent.
		switch (tool >>> 8) {

			case 1:
			case 5: {
				playSound(sound);
				this.cancelEdit();
				return true;
			}

			case 2: {
				this.undo();
				return true;
			}

			case 3: {
				this.redo();
				return true;
			}

			// Builds a new random flag, then keeps the current seed so the map color does not
			// change.
			case 4: // случайный флаг
			{
				final SkinState oldState = this.currentState.copy();
				final Random rnd = this.random;
				final int baseColor = this.defaultColor;
				final SkinState randomState = new SkinState();
				randomState.kind = 0;
				randomState.variant = SkinState.pickWeighted(rnd, SkinState.VARIANT_WEIGHTS);
				final int colorCount = FlagSymbols.symbolLayerCount(randomState.variant);
				// Palettes alternate from slot to slot, starting with a random one.
				boolean useFirst = rnd.nextBoolean();
				final int[] colors = randomState.colors;

				// Цвета чередуются между двумя палитрами, повторы по возможности избегаются.
				for (int slot = 0; slot < 4; slot++) {
					final int[] palette = useFirst ? SkinState.PALETTE_FIRST : SkinState.PALETTE_SECOND;
					int attempts = 0;
					int color;

					pick:
					while (true) {
						color = palette[rnd.nextInt(palette.length)];
						attempts++;

						// The limit is checked before the duplicate test, so the twelfth draw is
						// kept even if it repeats an earlier slot.
						if (attempts >= 12) {
							break;
						}

						for (int other = 0; other < slot; other++) {
							if (colors[other] == color) {
								continue pick;
							}
						}

						break;
					}

					colors[slot] = color;
					useFirst = !useFirst;
				}

				// Иногда подмешиваем цвет по умолчанию вместо цвета той же яркости.
				if (baseColor != 0 && rnd.nextFloat() < 0.45f) {
					final boolean baseBright = SkinState.luminance(baseColor) > 0.55f;
					int slot = 0;

					// Only the first slot whose brightness class matches the default color is
					// considered. If the default color is within 0.35 of any other slot, that slot
					// keeps its color. If no slot matches the class, nothing is replaced.
					while (slot < colorCount) {
						if ((SkinState.luminance(colors[slot]) > 0.55f) != baseBright) {
							slot++;
							continue;
						}

						boolean tooClose = false;

						for (int other = 0; other < colorCount; other++) {
							if (other != slot && SkinState.colorDistance(colors[other], baseColor | 0xFF) < 0.35f) {
								tooClose = true;
							}
						}

						if (!tooClose) {
							colors[slot] = 0xFF | baseColor;
						}

						break;
					}
				}

				final float symbolChance;

				// These values set the chance that the flag gets any symbol.
				switch (randomState.variant) {
					case 0:
					case 6:
					case 14:
					case 16:
					case 17:
					case 19:
						symbolChance = 0.9f;
						break;
					case 7:
					case 8:
					case 9:
					case 11:
					case 21:
						symbolChance = 0.15f;
						break;
					default:
						symbolChance = 0.5f;
						break;
				}

				if (rnd.nextFloat() < symbolChance) {
					final float[] params = new float[3];
					FlagSymbols.fillSymbolParams(params, randomState.variant);
					final ArrayList<Layer> layers = randomState.layers;

					// With 3 stars, x is 0.3, 0.5 and 0.7. With 2 stars, x is 0.38 and 0.62. Every
					// star is centred at y 0.5.
					if (randomState.variant == 2 && rnd.nextFloat() < 0.35f) {
						final int starCount = rnd.nextBoolean() ? 3 : 2;
						final int starColor = SkinState.pickColor(colors[1], rnd);

						for (int n = 0; n < starCount; n++) {
							final Layer star = new Layer();
							star.type = 2;
							star.size = 5;
							star.scale = 0.26f;
							star.x = starCount == 3 ? n * 0.2f + 0.3f : n * 0.24f + 0.38f;
							star.y = 0.5f;
							star.index = starColor;
							layers.add(star);
						}
					} else {
						final Layer symbol = new Layer();
						final int[] kind = SkinState.SYMBOL_KINDS[SkinState.pickWeighted(rnd, SkinState.SYMBOL_WEIGHTS)];
						symbol.type = kind[0];
						symbol.size = kind[1];
						symbol.x = params[0];
						symbol.y = params[1];
						// The base scale is multiplied by a random factor from 0.85 to 1.15. Types
						// 12 and 13 are then enlarged by 1.3 but never beyond 1.0.
						final float scale = symbol.scale = (rnd.nextFloat() * 0.3f + 0.85f) * params[2];

						if (symbol.type == 13 || symbol.type == 12) {
							symbol.scale = Math.min(1.0f, scale * 1.3f);
						}

						// The symbol color is derived from the background color under the symbol's
						// position. That color is found with x scaled by the same factor that is
						// passed as the last argument.
						symbol.index = SkinState.pickColor(
								colors[FlagSymbols.colorIndexAt(symbol.x * 1.5238096f, symbol.y, randomState.variant, 1.5238096f)],
								rnd);

						if (rnd.nextFloat() < 0.15f) {
							symbol.secondColor = SkinState.pickColor(symbol.index, null);
						}

						layers.add(symbol);
					}
				}

				randomState.seed = this.currentState.seed;
				this.currentState = randomState;
				this.selectedIndex = -1;
				// The pre-change copy is pushed after the new state is installed. This ordering is
				// the pattern every action here follows.
				this.pushHistory(oldState);

				if (this.editMode == 0) {
					this.activeButton = 0;
				}

				this.dirtyPalette = true;
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 6: {
				playSound(sound);
				this.exportAndClose();
				return true;
			}

			case 7: {
				this.setTab(arg);
				break;
			}

			case 8: {
				if (arg == 0) {
					this.beginImport(1, null);
					break;
				}

				if (arg == 1) {
					this.beginImport(2, null);
					break;
				}

				if (arg == 2) {
					// Guards against opening a second picker while one is pending.
					if (this.pickingImage) {
						break;
					}

					final b_2 application = AppSupport.platformConfig;
					GameApp game = null;

					if (application != null && application.g instanceof GameApp) {
						game = (GameApp) application.g;
					}

					final PlatformFileChooser chooser = game != null ? game.fileChooser : null;

					// Without a chooser, the failure flag is set with no message and nothing is
					// opened.
					if (chooser == null) {
						this.pickFailed = true;
						this.pickMessage = null;
						break;
					}

					this.pickingImage = true;
					this.pickFailed = false;
					// The callback receives the editCount value from the moment the picker was
					// launched.
					final int session = this.editCount;
					chooser.pickImage(new ImagePickCallback(this, session));
					break;
				}

				if (arg != 3 || this.presetState == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				final int seed = this.currentState.seed;
				this.currentState = this.presetState.copy();
				// The current seed (map color) is kept unless hasMapColor is set, in which case
				// the preset's seed is taken.
				this.currentState.seed = this.hasMapColor ? this.presetState.seed : seed;
				this.selectedIndex = -1;
				this.pushHistory(oldState);
				this.dirtyPalette = true;
				this.needsRedraw = true;
				break;
			}

			case 9: {
				final SkinState oldState = this.currentState.copy();
				final SkinState state = this.currentState;
				state.kind = 0;
				state.variant = arg;

				// Changing the variant is recorded in history only when the state actually
				// differs.
				if (!oldState.sameAs(state)) {
					this.pushHistory(oldState);
				}

				// An activeButton outside the new variant's color layers resets to 0, except 7,
				// which is kept. For example, 3 becomes 0 for a variant with 2 layers.
				this.activeButton = this.activeButton < 0
						|| this.activeButton >= FlagSymbols.symbolLayerCount(arg) ? (this.activeButton == 7 ? 7 : 0) : this.activeButton;
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 10: {
				this.activeButton = arg;
				this.syncHsvFromColor();
				break;
			}

			case 11: {
				this.commitState(SkinState.COLORS_FULL[arg]);
				break;
			}

			case 12: {
				this.commitState(this.defaultColor);
				break;
			}

			case 13: {
				// Slots at or beyond layerCount hold no recent color, so taps on them do nothing.
				if (arg < this.layerCount) {
					this.commitState(this.slotColors[arg]);
				}
				break;
			}

			case 14: // убрать второй цвет выбранного слоя
			{
				final Layer layer = this.currentLayerOrNull();

				if (layer != null && layer.hasSecondColor()) {
					final SkinState oldState = this.currentState.copy();
					layer.secondColor = 0;
					this.pushHistory(oldState);
					this.needsRedraw = true;
				}
				break;
			}

			case 15: {
				this.expandedView = !this.expandedView;
				this.syncHsvFromColor();
				break;
			}

			case 16: {
				final int cellEditColor = this.editCount;
				final int editButton = this.activeButton;
				final int color = this.currentColorValue();
				// A fully transparent color opens the dialog as -1, and -1 >>> 8 & 0xFFFFFF
				// formats as "#FFFFFF". 0x336699FF gives "#336699".
				final int initialAlpha = (color & 255) == 0 ? -1 : color;

				// The callback receives the editCount and activeButton values current at the
				// moment the dialog opens.
				this.flagPanel.open(
						LanguageManager.translate("flag_editor_hex_title"),
						String.format(Locale.ROOT, "#%06X", (int) (initialAlpha >>> 8 & 16777215L)),
						new ColorInputCallback(this, cellEditColor, editButton));
				break;
			}

			case 19: // добавить новый слой выбранного типа
			{
				// No more than 24 layers can be added.
				if (this.currentState.layers.size() >= 24) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				final Layer layer = new Layer();
				final int[] grid = FlagSymbols.symbolTable[arg];
				layer.type = grid[0];
				layer.size = grid[1];
				final float[] params = this.anchorHsv;

				if (this.currentState.kind == 0) {
					FlagSymbols.fillSymbolParams(params, this.currentState.variant);
				} else {
					params[0] = 0.5f;
					params[1] = 0.5f;
					params[2] = 0.42f;
				}

				layer.x = params[0];
				layer.y = params[1];
				layer.scale = params[2];

				if (layer.type == 13 || layer.type == 12) {
					layer.scale = Math.min(1.3f, layer.scale * 1.5f);
				}

				if (layer.type == 3 || layer.type == 17) {
					layer.scale = Math.max(layer.scale, 0.5f);
				}

				// Сдвигаем новый слой, пока он лежит поверх уже существующего.
				int i18 = 0;

				// The loop rescans the layers after each nudge and stops at 6 nudges or once a
				// full scan finds no layer within 0.03. For example, a layer at (0.5, 0.5) on top
				// of an existing one moves to (0.58, 0.56).
				while (i18 < 6) {
					int i19 = 0;

					while (true) {
						if (i19 < this.currentState.layers.size()) {
							final Layer other = this.currentState.layers.get(i19);

							if (Math.abs(other.x - layer.x) < 0.03f && Math.abs(other.y - layer.y) < 0.03f) {
								layer.x = Math.min(0.92f, layer.x + 0.08f);
								layer.y = Math.min(0.9f, layer.y + 0.06f);
								++i18;
								break;
							}

							++i19;
							continue;
						}

						i18 = 6;
						break;
					}
				}

				// The layer's color is derived from the preview pixel under its final position. If
				// there is no preview, the first flag color is used.
				layer.index = SkinState.pickColor(this.colorAt(layer.x, layer.y), null);
				this.currentState.layers.add(layer);
				// The new layer is selected, and the editor switches to control 4 with the grid
				// shown.
				this.selectedIndex = this.currentState.layers.size() - 1;
				this.activeButton = 4;
				this.brushSize = 4;
				this.gridVisible = true;
				this.pushHistory(oldState);
				this.syncHsvFromColor();
				this.needsRedraw = true;
				break;
			}

			case 20: {
				// arg 0 selects 4, and any other arg selects 5. brushSize keeps the choice so
				// action 32 can restore it.
				final int i2 = arg == 0 ? 4 : 5;
				this.activeButton = i2;
				this.brushSize = i2;
				this.syncHsvFromColor();
				break;
			}

			case 21: {
				final Layer b2 = this.currentLayerOrNull();
				if (b2 == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				b2.flipped = !b2.flipped;
				this.pushHistory(oldState);
				this.needsRedraw = true;
				break;
			}

			case 23: {
				final Layer b2 = this.currentLayerOrNull();
				if (b2 == null) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				// arg must be 0 to 8. For example, arg 5 gives x 0.8 and y 0.5. History is
				// recorded only if the position changed.
				b2.x = colStops[arg % 3];
				b2.y = alphaOffsets[arg / 3];

				if (!oldState.sameAs(this.currentState)) {
					this.pushHistory(oldState);
				}

				this.needsRedraw = true;
				break;
			}

			case 24: {
				if (this.canMoveLayer(arg)) {
					this.moveLayer(arg);
				}
				break;
			}

			case 25: {
				this.brushSize2 = arg;
				break;
			}

			case 26: {
				// arg 0 steps down and any other arg steps up. The bounds 16 and 1 are passed to
				// clampStep.
				this.brushSize3 = MathUtil.clampStep(this.brushSize3, arg == 0 ? -1 : 1, 16, 1);
				break;
			}

			case 27: {
				this.brushAlpha = arg;
				break;
			}

			case 28: {
				// Clearing the mask is possible only while canReset is set.
				if (!this.canReset) {
					break;
				}

				final SkinState oldState = this.currentState.copy();
				this.currentState.mask = null;
				this.pushHistory(oldState);
				this.needsRedraw = true;
				break;
			}

			case 29: {
				this.activeButton = 7;
				this.syncHsvFromColor();
				break;
			}

			case 30: {
				final int[] pixels = this.pixelBuffer;
				if (pixels == null) {
					break;
				}

				final int[] palette = new int[1];
				final FlagRasterizer.Pixels areas = new FlagRasterizer.Pixels(this.previewWidth, this.previewHeight, pixels);

				// Reduces the preview to one dominant color. When none is found, the state is left
				// as it is.
				if (FlagRasterizer.quantizePalette(areas, palette, palette.length) == 0) {
					break;
				}

				final SkinState oldState14 = this.currentState.copy();
				this.currentState.seed = palette[0] | 255;

				if (!oldState14.sameAs(this.currentState)) {
					this.pushHistory(oldState14);
				}

				this.activeButton = 7;
				this.syncHsvFromColor();
				break;
			}

			// arg 0 opens tab 0 and 255 opens tab 2. Any other value selects layer arg - 1, so the
			// argument is 1-based.
			case 32: {
				if (arg == 0) {
					this.setTab(0);
				} else if (arg == 255) {
					this.setTab(2);
				} else {
					this.selectedIndex = arg - 1;
					this.gridVisible = true;
					this.setTab(1);
					this.activeButton = this.brushSize;
					this.syncHsvFromColor();
				}
				break;
			}

			case 33: {
				this.setTab(0);
				this.activeButton = 7;
				this.syncHsvFromColor();
				this.hintVisible = true;
				break;
			}

			// Unknown actions are consumed silently.
			default:
				return true;
		}

		playSound(sound);
		return true;
	}

	/**
	 * Keeps up to six recent custom colors, newest first. Colors are made opaque before the
	 * comparison. The first 24 entries of COLORS_FULL and the default color are never recorded.
	 */
	public final void addRecentColor(final int rgba) {
		final int color = rgba | 255;
		final int[] array = SkinState.COLORS_FULL;

		for (int i = 0; i < 24; ++i) {
			if (array[i] == color) {
				return;
			}
		}

		if (color == this.defaultColor) {
			return;
		}

		int recentIndex = -1;

		// If the color appears more than once, the last match wins.
		for (int i = 0; i < this.layerCount; ++i) {
			if (this.slotColors[i] == color) {
				recentIndex = i;
			}
		}

		// A new color grows the list by one until it is full. When full, it overwrites the oldest
		// slot during the shift.
		if (recentIndex < 0) {
			if (this.layerCount < this.slotColors.length) {
				++this.layerCount;
			}

			recentIndex = this.layerCount - 1;
		}

		// Shifts entries down one place, which moves an existing color to the front. For example,
		// [A,B,C] plus B gives [B,A,C].
		for (int i = recentIndex; i > 0; --i) {
			this.slotColors[i] = this.slotColors[i - 1];
		}

		this.slotColors[0] = color;
	}

	/**
	 * Maps normalized coordinates to a clamped preview pixel. With a width of 100, x 1.0 gives
	 * 100, which is clamped to 99. Without a preview, it returns the first flag color.
	 */
	public final int colorAt(final float x, final float y) {
		if (this.pixelBuffer != null && this.previewWidth > 0) {
			final int pixelX = Math.max(0, Math.min(this.previewWidth - 1, (int) (x * (float) this.previewWidth)));
			final int pixelY = Math.max(0, Math.min(this.previewHeight - 1, (int) (y * (float) this.previewHeight)));
			return this.pixelBuffer[pixelY * this.previewWidth + pixelX];
		} else {
			return this.currentState.colors[0];
		}
	}

	public final void exportAndClose() {
		// A pending draft is committed first so that the comparison below includes it.
		if (this.draftFlag != null) {
			this.flushPending();
		}

		final Listener2 target = this.listener;
		final SkinState result = this.currentState.copy();
		// The seed is copied from the entry state so that parametersChanged ignores it. The map
		// color is judged separately, and only when hasMapColor is set.
		result.seed = this.currentStroke.seed;
		final boolean parametersChanged = !result.sameAs(this.currentStroke);
		final boolean colorChanged = this.hasMapColor && this.currentState.seed != this.currentStroke.seed;

		// If nothing changed, the editor closes and the listener receives onCancel.
		if (!parametersChanged && !colorChanged) {
			this.hide();

			if (target != null) {
				target.onCancel();
			}

			return;
		}

		// Картинку рисуем только если слои правились.
		Bitmap2 rgba = null;
		byte[] png = null;

		if (parametersChanged) {
			// The raster is built only when the layers changed. A change to the map color alone
			// sends a null bitmap and PNG.
			rgba = new Bitmap2(384, 252, Bitmap2.Format.RGBA8888);
			final int[] preview = this.renderer.composeFlag(this.currentState, this.emptyCallback, 384, 252);
			FlagRasterizer.writePixels(preview, rgba);

			final ImageIO.PngEncoder encoder = new ImageIO.PngEncoder(65536);

			try {
				encoder.flipY = false;
				final ByteArrayOutputStream encoded = new ByteArrayOutputStream(65536);
				encoder.write(encoded, rgba);
				png = encoded.toByteArray();
			} catch (final Exception writeError) {
				AppSupport.platformConfig.i("CGSFlagEditorDialog", "Could not encode the flag: " + writeError);
			} finally {
				encoder.dispose();
			}

			// Кеши хранят состояние и растр для следующего входа.
			final SkinState storedState = this.currentState.copy();

			// A kind 1 state is stored as kind 3 with activeArea as its parent, but only when an
			// area exists.
			if (storedState.kind == 1 && this.activeArea != null) {
				storedState.kind = 3;
				storedState.parent = this.activeArea;
			}

			cacheLayers.put(this.flagKey, storedState);
			FlagEditor.cacheColors.put(this.flagKey, preview.clone());
			FlagEditor.cacheTitles.remove(this.flagKey);
		}

		String mapColor = null;

		if (colorChanged) {
			mapColor = String.format(Locale.ROOT, "#%06X", (int) (this.currentState.seed >>> 8 & 16777215L));
		}

		// The editor is hidden before the listener is notified.
		this.hide();

		if (target != null) {
			target.onConfirm(rgba, png, mapColor);
		} else if (rgba != null) {
			rgba.dispose();
		}
	}

	/**
	 * Adds entries to the parallel arrays buttonCodes and cellLabelKeys. Entries beyond their six
	 * slots are silently dropped.
	 */
	public final void queuePending(final int code, final String packedPoint) {
		if (this.cellCount >= this.buttonCodes.length) {
			return;
		}

		this.cellLabelKeys[this.cellCount] = packedPoint;
		this.buttonCodes[this.cellCount++] = code;
	}

	/**
	 * On confirm, the bitmap and PNG are null unless the layers changed, and the PNG is also null
	 * if encoding failed. The color is a "#RRGGBB" string, or null when the map color is
	 * unchanged. The receiver takes over the bitmap.
	 */
	public interface Listener2 {
		void onCancel();

		void onConfirm(final Bitmap2 b2, final byte[] signature, final String finalColor);
	}
}
