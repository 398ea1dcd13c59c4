/*
 * Runs a modal, scrollable editor for a government design and submits the result as a
 * GovernmentAction. While it is the input processor, each frame the draw methods lay out the
 * panels, register clickable rectangles as hit codes and set the tooltip. The touch handlers then
 * resolve a press and its release against those rectangles and edit the shared design object.
 * Every edit calls reset(), which marks the profile summary and aspect text stale and zeroes
 * refreshTimer, so the next drawActionBar re-validates. update must run every frame to ease
 * scrolling, count that timer down and free the textures after closing.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.draw.ImageAssets;
import app.editor.GovernmentActionForwarder;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.Transition;
import app.flag.UiPainter;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.Graphics;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.ui.CallbackForwarder;
import app.ui.GovernmentMenu;
import app.ui.GovernmentText;
import app.ui.ImageDialogHelper;
import app.ui.Palette;
import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentDesign;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.PlayerFormUtils;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;
import app.util.MathUtil;
import app.util.ParcelZipUtil;

/**
 * Full-screen editor for a custom government design: identity (emblem, name, flag,
 * country name, colour), regime, aspects and a summary of the resulting effects.
 */
public final class GovernmentDesignScreen extends InputAdapter
{
  /** Callback fired with the bytes of a picked image. */
  public interface BytesCallback { default void onBytes(final byte [] bytes) { onPngPicked(bytes); } void onPngPicked(byte[] png); }
  /** Callback fired after a text prompt returns. */
  public interface TextCallback { default void onText(final String value) { onTextEntered(value); } void onTextEntered(String value); }

  /**
   * The sixteen swatch colours. A hex's position here is the index carried in a HIT_COLOR hit code
   * and the index into palette, and drawIdentitySection's swatch loop relies on exactly sixteen
   * entries.
   */
  public static final String[] colorHexes =
  {
    "3B82F6", "1D4ED8",
    "06B6D4", "10B981",
    "15803D", "84CC16",
    "EAB308", "F59E0B",
    "EA580C", "EF4444",
    "B91C1C", "DB2777",
    "7C3AED", "4B5563",
    "78350F", "111827",
  };

  /**
   * Packed colours in the same order as colorHexes. The static block below fills them once, so
   * swatches need no parsing while drawing.
   */
  public static final int [] palette = new int [colorHexes.length];
  static
  {
    // RGBA8888 values of the hex palette.
    for (int i = 0; i < colorHexes.length; i++)
      palette[i] = Color.rgba8888(Color.valueOf(colorHexes[i]));
  }

  /**
   * Cached enum values. A regime's position here is the index carried by HIT_REGIME hit codes, so
   * the grid order and the click decoding agree.
   */
  public static final GovernmentForm.Regime[] regimes = GovernmentForm.Regime.values();
  // Opposing aspects are drawn as pairs sharing one frame; aspects without a
  // distinct opposite are drawn alone.
  public static final int [][] aspectPairs;
  /**
   * Indices of aspects that ended up in no pair. Both arrays are fixed once, when the class loads.
   */
  public static final int [] unpairedAspects;
  static
  {
    int total = GovernmentAspects.ASPECTS.length;
    // Scratch arrays sized for the worst case, at most total/2 pairs and total lone entries, so
    // trimmed copies are made at the end.
    int [][] pairs = new int [total] [];
    int [] lone = new int [total];
    boolean [] used = new boolean [total];
    int pairCount = 0;

    for (int a = 0; a < total; a++)
    {
      int opp = GovernmentAspects.ASPECTS[a].opposingAspect;

      // Pairing is greedy. For aspect 0 whose opposingAspect is 3, pair {0, 3} is stored and both
      // are marked used, so the loop skips 3 when it gets there. An aspect whose opposite is
      // negative, out of range, itself or already used stays unpaired.
      if (opp >= 0 && opp < total && opp != a && !used[a] && !used[opp])
      {
        // Each pair is stored smaller index first, so the left card of a pair always shows the
        // lower aspect index.
        pairs[pairCount++] = new int [] { Math.min(a, opp), Math.max(a, opp) };
        used[a] = true;
        used[opp] = true;
      }
    }

    int loneCount = 0;

    for (int i = 0; i < total; i++)
      if (!used[i])
        lone[loneCount++] = i;

    // Trimmed to the exact counts, because drawGovernmentSection uses these lengths as row counts.
    aspectPairs = new int [pairCount] [];
    System.arraycopy(pairs, 0, aspectPairs, 0, pairCount);
    unpairedAspects = new int [loneCount];
    System.arraycopy(lone, 0, unpairedAspects, 0, loneCount);
  }

  // Hit kinds, stored in the high bits of a hit code (see encodeHit).
  private static final int HIT_CLOSE = 1;
  /**
   * Kinds start at 1, so a hit code is never 0. hitTest and pressedRegion use 0 to mean no region.
   */
  private static final int HIT_CANCEL = 2;

  private static final int HIT_PROCLAIM = 3;
  private static final int HIT_NAME = 4;
  private static final int HIT_COLOR = 5;
  private static final int HIT_EMBLEM = 6;
  private static final int HIT_EMBLEM_CLEAR = 7;
  private static final int HIT_COUNTRY_NAME = 8;
  private static final int HIT_COUNTRY_NAME_CLEAR = 9;
  private static final int HIT_FLAG = 10;
  private static final int HIT_FLAG_CLEAR = 11;
  private static final int HIT_REGIME = 12;
  private static final int HIT_ASPECT = 13;
  private static final int HIT_SAVE_NEW = 14;

  // Design check results.
  private static final int STATUS_OK = 0;
  /**
   * These are compared with DesignCheck.status. Any status other than STATUS_OK blocks
   * submitDesign, and the owner and name denials also hide the price line.
   */
  private static final int STATUS_DENY_NAME = 2;
  private static final int STATUS_DENY_SUPPORT = 3;
  private static final int STATUS_DENY_COST = 4;
  private static final int STATUS_DENY_OWNER = 5;

  /**
   * Limit on selected aspects. touchUp enforces it on click, aspect cards are drawn blocked at the
   * limit, and the aspects header shows it.
   */
  private static final int MAX_ASPECTS = 3;

  /**
   * Packs the kind into bits 8 and up and the index into the low byte. touchUp decodes with >>> 8
   * and & 0xFF, so the index must stay below 256. Example: encodeHit(HIT_COLOR, 5) is 5 << 8 | 5 =
   * 1285, which decodes back to kind 5, index 5.
   */
  public static int encodeHit(final int kind, final int index) { return kind << 8 | index; }

  // ---- state ----
  public boolean open;
  /**
   * The processor that was active before this screen took input. hide and the closed-state branch
   * of touchDown hand input back to it and then drop the reference.
   */
  public InputProcessor savedInputProcessor;
  /**
   * Supplies the text prompt and the image dialog, and the player id and name used on submit.
   * While it is null, the name, emblem, country and flag clicks do nothing.
   */
  public ImageDialogHelper host;
  public CountryState game;
  public String ownerName;
  // Hit regions registered while drawing; a fixed pool avoids per-frame allocation.
  public final int [] hitRegionCode = new int [96];
  /**
   * Parallel to hitRegionCode: slot n describes one rectangle, and only slots below hitCount are
   * live.
   */
  public final int [] hitRegionX = new int [96];
  public final int [] hitRegionY = new int [96];
  public final int [] hitRegionW = new int [96];
  public final int [] hitRegionH = new int [96];
  /**
   * True for regions inside the scrolled content. hitTest accepts these only while the pointer is
   * also inside scrollArea.
   */
  public final boolean [] hitRegionClipped = new boolean [96];
  /**
   * Number of live hit slots. registerHit stops adding once this reaches the pool size of 96.
   */
  public int hitCount;
  /**
   * Parallel to wrapCacheValue: wrapText finds a key's index here and reads the result at the same
   * index in the other list.
   */
  public final ArrayList<String> wrapCacheKey = new ArrayList<String>();
  public final ArrayList<String []> wrapCacheValue = new ArrayList<String []>();

  /**
   * Displayed scroll position in pixels. update eases it toward scrollTarget, and the handlers
   * keep both between 0 and maxScroll().
   */
  public float scrollOffset;
  public float scrollTarget;
  /** Height of the scrollable content measured during the last draw. */
  public int scrollContentHeight;
  /**
   * Screen y of the last press. It is the reference point for the drag threshold and the drag
   * distance.
   */
  public int pressY;
  /**
   * Hit code captured on press. It is cleared to 0 on release or when a drag begins, and a click
   * needs the release to hit the same code.
   */
  public int pressedRegion;
  /**
   * isHovered and setTooltip compare this against hit codes to choose highlights and the tooltip
   * text.
   */
  public int hoveredRegion;
  /**
   * Text for the hovered region. setTooltip replaces it, and so do the regime and aspect hover
   * branches while drawing.
   */
  public String tooltip;
  /** The press started inside a scrollable area, so a vertical drag scrolls. */
  public boolean dragCandidate;
  /**
   * Set once a vertical drag passes the threshold. While it is true, update stops easing and
   * touchUp treats the release as the end of a scroll, not a click.
   */
  public boolean dragScrolling;
  /**
   * scrollOffset at press time. The drag adds the finger's total travel to this value instead of
   * adding up per-event deltas.
   */
  public float dragStartScroll;

  /**
   * -1 until the first pointer event arrives.
   */
  public int mouseX = -1;

  public int mouseY = -1;
  /**
   * The design being edited. All handlers change it in place, and submitDesign sends a copy.
   */
  public GovernmentDesign design = new GovernmentDesign();

  /**
   * Keeps isActive true for as long as it runs after open has gone false; hide calls finish on it.
   */
  public final Transition inputBlocker = new Transition();

  /**
   * Layout rectangles read by the draw and input code. cellRect and aspectRect are scratch
   * rectangles overwritten before each use, so their contents mean nothing between calls.
   */
  public final UiPainter.Rect previewRect = new UiPainter.Rect();
  public final UiPainter.Rect panelRect = new UiPainter.Rect();
  public final UiPainter.Rect headerRect = new UiPainter.Rect();
  public final UiPainter.Rect scrollArea = new UiPainter.Rect();
  public final UiPainter.Rect closeRect = new UiPainter.Rect();
  public final UiPainter.Rect cancelRect = new UiPainter.Rect();
  public final UiPainter.Rect proclaimRect = new UiPainter.Rect();
  public final UiPainter.Rect saveNewRect = new UiPainter.Rect();
  public final UiPainter.Rect cellRect = new UiPainter.Rect();
  public final UiPainter.Rect aspectRect = new UiPainter.Rect();

  /**
   * Scratch colour shared by several draw methods. drawEmblemSlot leaves it translucent white, so
   * every user sets it again before reading it.
   */
  public final Color tempColor = new Color();
  /** Textures are rebuilt only when the design's image bytes change. */
  public Texture emblemTexture;
  /**
   * The byte array the emblem texture was built from. It is compared by reference with
   * design.emblemPng to decide when to rebuild.
   */
  public byte [] emblemBytes;
  public Texture flagTexture;
  public byte [] flagBytes;

  /**
   * Set by reset(). drawSummarySection rebuilds cachedSummary while it is true.
   */
  public boolean needsRebuild = true;
  /**
   * Seconds until drawActionBar re-validates. update lowers it by the frame step, and reset() or a
   * denied submit sets it to 0.
   */
  public float refreshTimer;

  /** Result of validating the design; re-checked every 0.5 s or after an edit. */
  public PlayerFormUtils.DesignCheck currentCheck;
  /** Check of the design with a placeholder name, so the price shows even while the name is missing. */
  public PlayerFormUtils.DesignCheck placeholderCheck;

  /**
   * Profile for the current regime and aspects. It is rebuilt only after reset() or when it is
   * still null.
   */
  public GovernmentAspects.GovernmentProfile cachedSummary;

  /**
   * Frame id seen by the last update, so update does its work only once per frame even if called
   * more often.
   */
  public long lastFrameId = -1L;
  /**
   * Joined aspect names for the identity section. null means it must be rebuilt, which reset()
   * triggers.
   */
  public String cachedAspectText;

  public final boolean isActive() {
    // Stays true while the blocker runs after closing, so update keeps the textures until the
    // blocker ends.
    return open || inputBlocker.isRunning();
  }

  public final boolean isHovered(final int id) { return hoveredRegion == id; }
  /**
   * A region counts as pressed only while the pointer is still over it and no drag scroll has
   * started. Sliding off a button therefore removes its pressed look.
   */
  public final boolean isPressed(final int id) { return pressedRegion == id && !dragScrolling && hitTest(mouseX, mouseY) == id; }

  // ---- input ----

  @Override
  public final boolean keyDown(final int keycode) {
    // While closed, the event goes on to other processors. While open, every key returns true and
    // is consumed.
    if (!open)
      return false;

    // 111 = escape, 4 = back, 66 = enter, 160 = numpad enter
    if (keycode == 111 || keycode == 4)
      hide();
    else if (keycode == 66 || keycode == 160)
      submitDesign(false);

    return true;
  }

  /**
   * Typed characters and key releases are swallowed while open, so nothing behind the editor
   * reacts to them.
   */
  @Override
  public final boolean keyTyped(final char character) { return open; }

  @Override
  public final boolean keyUp(final int keycode) { return open; }

  @Override
  public final boolean mouseMoved(final int screenX, final int screenY) {
    if (!open)
      return false;
    // The pointer position is kept for isPressed and the hover tests.
    mouseX = screenX;
    mouseY = screenY;
    return true;
  }

  @Override
  public final boolean scrolled(final float amountX, final float amountY) {
    if (!open)
      return false;
    final float maxScroll = maxScroll();
    // The wheel changes only the target, and update eases scrollOffset toward it.
    // Numbers.MathUtil.clampScroll receives the wheel amount, a 64-scaled-pixel step, the current
    // target, the maximum and 0.
    scrollTarget = MathUtil.clampScroll(amountY, UiDraw.scale(64), scrollTarget, maxScroll, 0.0f);
    return true;
  }

  @Override
  public final boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
    if (!open)
    {
      // Closed but still installed: hand input back to the previous processor.
      final w_2 input = AppSupport.input;

      // Input is handed back only when input.M is this screen and the saved processor is a
      // different object. The saved reference is dropped once used.
      if (input.getInputProcessor() == this)
      {
        if (savedInputProcessor != null && savedInputProcessor != this)
        {
          input.setInputProcessor(savedInputProcessor);
          savedInputProcessor = null;
        }
      }
      // Returning false lets the touch reach other handlers while the editor is closed.
      return false;
    }

    // Only the first pointer interacts with the editor.
    if (pointer > 0)
      return true;

    mouseX = screenX;

    mouseY = screenY;

    pressY = screenY;
    // Looks up the region under the press among those registered by the last draw.
    pressedRegion = hitTest(screenX, screenY);
    dragScrolling = false;
    // A drag can scroll only if the press began inside scrollArea and the content is taller than
    // that area.
    dragCandidate = scrollArea.contains(screenX, screenY) && maxScroll() > 0.0f;

    dragStartScroll = scrollOffset;
    return true;
  }

  @Override
  public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    if (!open)
      return false;

    if (pointer > 0)
      return true;

    mouseX = screenX;
    mouseY = screenY;

    // A drag becomes a scroll once the finger moves more than 8 scaled pixels vertically from the
    // press. Zeroing pressedRegion cancels the pending click, so lifting the finger afterwards
    // triggers nothing.
    if (dragCandidate && !dragScrolling && Math.abs(screenY - pressY) > UiDraw.scale(8))
    {
      dragScrolling = true;
      pressedRegion = 0;
    }

    if (dragScrolling)
    {
      final float maxScroll = maxScroll();
      // The offset follows the finger. pressY - screenY is positive when the finger moves up, so
      // moving up 30 pixels from the press asks for dragStartScroll plus 30, which
      // LayoutMath.clampFloatSum limits by the maximum and 0.
      scrollOffset = LayoutMath.clampFloatSum(dragStartScroll, pressY - screenY, maxScroll, 0.0f);
      // Matching the target to the offset stops update's easing from pulling the content back
      // after the drag.
      scrollTarget = scrollOffset;
    }

    return true;
  }

  @Override
  public final boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
    if (!open)
      return false;

    if (pointer > 0)
      return true;

    mouseX = screenX;
    mouseY = screenY;

    // Drag and press state are copied into locals and cleared first, so every path leaves the next
    // touch starting clean.
    final boolean releasedDrag = dragScrolling;
    dragScrolling = false;
    dragCandidate = false;

    final int releasedRegion = pressedRegion;
    pressedRegion = 0;

    // A click fires only when no drag scroll happened, a region was pressed, and the release lands
    // on the same hit code as the press.
    if (!releasedDrag && releasedRegion != 0 && hitTest(screenX, screenY) == releasedRegion)
    {
      final int kind = releasedRegion >>> 8;
      final int index = releasedRegion & 0xFF;

      switch (kind) {
        case HIT_CLOSE:
        case HIT_CANCEL:
          SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
          hide();
          break;
        case HIT_PROCLAIM:
        case HIT_SAVE_NEW:
          // Both buttons share one path; only Save as new clears the edit id.
          submitDesign(kind == HIT_SAVE_NEW);
          break;
        case HIT_NAME:
        {
          // Dialogs need the host; without one the click is ignored.
          final ImageDialogHelper helper = host;

          if (helper != null)
          {
            final String prompt = LanguageManager.translate("gov_design_name_prompt");
            String current = design.name;

            if (current == null)
              current = "";

            // The prompt result replaces the name, and reset() refreshes the checks and caches.
            // The dialog receives the callback wrapped in a CallbackForwarder.
            final TextCallback callback = value -> {
              design.name = value;
              reset();
            };
            final NumberInputDialog dialog = helper.screen.textPrompt;

            // The break ends the switch when no text prompt dialog exists.
            if (dialog == null)
              break;

            dialog.prompt(prompt, current, "", new CallbackForwarder(callback));
          }
          break;
        }
        case HIT_COLOR:
          // Guards against an index byte beyond the sixteen swatches.
          if (index < colorHexes.length)
          {
            design.colorHex = colorHexes[index];
            SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
            reset();
          }
          break;
        case HIT_EMBLEM:
        {
          final ImageDialogHelper helper = host;

          if (helper != null)
          {
            // Owner part of the dialog key: ownerName when set, otherwise the country's name,
            // otherwise the literal NEW.
            String owner = "NEW";

            if (ownerName != null)
              owner = ownerName;
            else if (game != null)
              owner = game.getName();

            final BytesCallback callback = bytes -> {
              design.emblemPng = bytes;
              reset();
            };
            // The emblem case passes true where the flag case passes false. Both also pass the
            // current bytes and the resolved colour, and the callback stores the returned bytes
            // and calls reset().
            helper.openImageDialog(true, com.esotericsoftware.kryonet.a_2.l("GOVEMBLEM_", owner),
                LanguageManager.translate("gov_design_emblem_title"), design.emblemPng, resolveColor(), callback);
          }
          break;
        }
        case HIT_EMBLEM_CLEAR:
          // With the bytes cleared, the next draw disposes the emblem texture and drawEmblemSlot
          // falls back to the regime icon.
          design.emblemPng = null;
          SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
          reset();
          break;
        case HIT_COUNTRY_NAME:
        {
          final ImageDialogHelper helper = host;

          if (helper != null)
          {
            final String prompt = LanguageManager.translate("gov_design_country_prompt");
            String current = design.countryName;

            if (current == null)
              current = "";

            final TextCallback callback = value -> {
              design.countryName = value;
              reset();
            };
            final NumberInputDialog dialog = helper.screen.textPrompt;

            if (dialog == null)
              break;

            dialog.prompt(prompt, current, "", new CallbackForwarder(callback));
          }
          break;
        }
        case HIT_COUNTRY_NAME_CLEAR:
          // With the name cleared, the field shows the placeholder naming the current country
          // again.
          design.countryName = null;
          SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
          reset();
          break;
        case HIT_FLAG:
        {
          final ImageDialogHelper helper = host;

          if (helper != null)
          {
            String owner = "NEW";

            if (ownerName != null)
              owner = ownerName;
            else if (game != null)
              owner = game.getName();

            final BytesCallback callback = bytes -> {
              design.flagPng = bytes;
              reset();
            };
            helper.openImageDialog(false, com.esotericsoftware.kryonet.a_2.l("GOVFLAG_", owner),
                LanguageManager.translate("gov_design_flag_title"), design.flagPng, resolveColor(), callback);
          }
          break;
        }
        case HIT_FLAG_CLEAR:
          // With the bytes cleared, the next draw disposes the flag texture and shows the flag
          // placeholder.
          design.flagPng = null;
          SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
          reset();
          break;
        case HIT_REGIME:
          if (index < regimes.length)
          {
            // The regime is stored by enum name, and design.regimeValue() reads it back for
            // drawing.
            design.regime = regimes[index].name();
            SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
            reset();
          }
          break;
        case HIT_ASPECT:
        {
          // At most MAX_ASPECTS aspects, and incompatible ones are denied.
          final int [] current = design.aspects != null ? design.aspects : new int [0];
          if (hasAspect(index))
          {
            // The new array is one shorter. That matches exactly one stored copy, and the add
            // branch never adds an aspect that hasAspect already finds.
            final int [] next = new int [current.length - 1];
            int n = 0;

            for (final int a : current)
              if (a != index)
                next[n++] = a;

            design.aspects = next;
          }
          else if (current.length >= MAX_ASPECTS
              || findConflictingAspect(index) >= 0)
          {
            // A denied click leaves the design unchanged and skips reset().
            SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
            break;
          }
          else
          {
            // New aspects go at the end, so aspects keep the order they were chosen in. The
            // identity line lists them in that order.
            final int [] next = new int [current.length + 1];
            System.arraycopy(current, 0, next, 0, current.length);
            next [current.length] = index;
            design.aspects = next;
          }

          SoundManager.instance().play(SoundManager.SoundEffect.CLICK);
          reset();
          break;
        }
        default:
          break;
      }
    }

    return true;
  }

  // ---- logic ----

  /** Validate a copy of the design and hand it on as a government action; denied submits play a tone and keep the screen open. */
  public final void submitDesign(final boolean saveNew)
  {
    // Validation and the action work on a copy, so later edits in the editor cannot change what
    // was sent.
    final GovernmentDesign submitted = design.copy();

    // Clearing the edit id makes the copy a design without one, the same case in which the main
    // button reads Proclaim rather than Save.
    if (saveNew)
      submitted.editId = null;

    // The design is validated again here instead of trusting currentCheck, which can be up to 0.5
    // s old. Enter reaches this even while the Proclaim button is drawn disabled.
    final PlayerFormUtils.DesignCheck check = PlayerFormUtils.validateDesign(game, submitted);

    if (check.status != STATUS_OK)
    {
      SoundManager.instance().play(SoundManager.SoundEffect.DENIED);

      // Re-check on the next frame.
      refreshTimer = 0.0f;

      return;
    }

    // The host is read before closing; the action needs its game's player id and its texts name.
    final ImageDialogHelper endorser = host;

    // The screen closes before the action is dispatched.
    hide();

    if (endorser != null)
    {
      final GovernmentAction action =
          GovernmentAction.design(endorser.game.localPlayerId, endorser.texts.getName(), submitted);

      final GovernmentMenu menu = GovernmentMenu.getInstance();

      if (action != null)
      {
        final GovernmentActionForwarder forwarder = menu.listener;

        // The action goes through the GovernmentMenu forwarder when there is one; otherwise it
        // runs at once on GameState.current().
        if (forwarder != null)
          forwarder.forward(action);
        else
          action.execute(GameState.current());
      }
    }
  }

  /** Returns a held aspect that is incompatible with the given one, or -1. */
  public final int findConflictingAspect(final int aspect)
  {
    // Returns the first held aspect that fails areCompatible. The aspect itself is skipped, so a
    // held aspect never conflicts with itself.
    final int [] aspects = design.aspects;

    if (aspects == null)
      return -1;

    for (final int held : aspects)
      if (held != aspect && !GovernmentAspects.areCompatible(held, aspect))
        return held;

    return -1;
  }

  public final boolean hasAspect(final int aspect) {
    // Linear scan; a null array counts as holding nothing.
    final int [] aspects = design.aspects;

    if (aspects == null)
      return false;

    for (final int existing : aspects)
      if (existing == aspect)
        return true;

    return false;
  }

  public final void hide()
  {
    // A second call does nothing.
    if (!open)
      return;

    open = false;
    // Finishing the blocker makes isActive false, so the next update releases the textures.
    inputBlocker.finish();
    pressedRegion = 0;

    final w_2 input = AppSupport.input;

    // The earlier processor is restored only if input.M is still this screen. A saved reference to
    // this screen itself becomes null, so the screen never sets itself again.
    if (input.getInputProcessor() == this)
      input.setInputProcessor(savedInputProcessor == this ? null : savedInputProcessor);

    savedInputProcessor = null;
  }

  /** Advances smooth scrolling once per frame and frees the textures once the screen is closed. */
  public final void update(final float delta)
  {
    final Graphics graphics = Budget.graphics;
    // Without graphics the id is -1, which disables the once-per-frame guard.
    final long frameId = graphics != null ? graphics.getFrameId() : -1L;

    if (frameId >= 0L && frameId == lastFrameId)
      return;

    lastFrameId = frameId;

    // Once fully closed, both textures are disposed and the remembered bytes cleared, so reopening
    // rebuilds them from the design.
    if (!isActive())
    {
      if (emblemTexture != null)
        emblemTexture.dispose();

      if (flagTexture != null)
        flagTexture.dispose();

      emblemTexture = null;
      flagTexture = null;
      emblemBytes = null;
      flagBytes = null;
      return;
    }

    // The step is clamped to 0 to 0.1 s, so a long stall cannot overshoot.
    final float step = Math.min(0.1f, Math.max(0.0f, delta));

    if (!dragScrolling)
      scrollOffset = Math.min(1.0f, 16.0f * step) * (scrollTarget - scrollOffset) + scrollOffset;

    // Snapping within half a pixel lets the easing finish instead of creeping forever.
    if (Math.abs(scrollTarget - scrollOffset) < 0.5f)
      scrollOffset = scrollTarget;

    // Counts down to the next re-validation in drawActionBar.
    refreshTimer -= step;
  }

  /**
   * One frame of the editor while it is active (MapScreen draws it over the panels): eases the
   * scroll, lays out the title bar, the scrolled sections and the action bar over a dimmed screen,
   * and registers the fixed buttons' hit regions (the sections register theirs while drawing).
   */
  public final void draw(final SpriteBatch batch, final float delta)
  {
    update(delta);

    if (!isActive())
      return;

    hoveredRegion = hitTest(mouseX, mouseY);
    hitCount = 0;
    tooltip = null;

    final int margin = UiDraw.scale(24);
    final int x = margin;
    final int y = margin;
    final int width = UiDraw.screenWidth - margin * 2;
    final int height = UiDraw.screenHeight - margin * 2;
    final int titleHeight = UiDraw.scale(52);
    final int barHeight = UiDraw.scale(72);
    final int buttonHeight = UiDraw.scale(44);
    final int gap = UiDraw.scale(12);

    panelRect.set(x, y, width, titleHeight);
    closeRect.set(x + width - titleHeight, y, titleHeight, titleHeight);
    headerRect.set(x, y + height - barHeight, width, barHeight);
    scrollArea.set(x, panelRect.maxY() + UiDraw.scale(3), width, headerRect.y - panelRect.maxY() - UiDraw.scale(3));
    final int buttonY = headerRect.y + (barHeight - buttonHeight) / 2;
    proclaimRect.set(x + width - gap - UiDraw.scale(150), buttonY, UiDraw.scale(150), buttonHeight);
    cancelRect.set(proclaimRect.x - gap - UiDraw.scale(120), buttonY, UiDraw.scale(120), buttonHeight);

    // Save as new is offered only while an owned form is edited.
    if (design.editId != null)
      saveNewRect.set(cancelRect.x - gap - UiDraw.scale(140), buttonY, UiDraw.scale(140), buttonHeight);
    else
      saveNewRect.set(0, 0, 0, 0);

    tempColor.set(0.0f, 0.0f, 0.0f, 0.6f * (open ? 1.0f : inputBlocker.getProgress()));
    UiPainter.fillRect(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, tempColor);
    UiPainter.fillRect(batch, x, y, width, height, UiDraw.panelColor);
    UiPainter.drawFrame(x, y, width, height, Math.max(1, UiDraw.scale(1)), UiDraw.panelBorder, batch);

    drawInnerPanels(batch);
    drawTitleBar(batch);
    drawActionBar(batch);

    registerHit(encodeHit(HIT_CLOSE, 0), closeRect, false);
    registerHit(encodeHit(HIT_CANCEL, 0), cancelRect, false);
    registerHit(encodeHit(HIT_PROCLAIM, 0), proclaimRect, false);
    registerHit(encodeHit(HIT_SAVE_NEW, 0), saveNewRect, false);

    if (tooltip != null && mouseX >= 0)
      UiDraw.drawTooltip(mouseX + UiDraw.scale(12), mouseY + UiDraw.scale(12), UiDraw.textColor, batch, tooltip);
  }

  public static void appendSocietyModifier(final StringBuilder builder, final float value,
      final String key, final boolean positiveIsGood, final boolean percent)
  {
    // Values are rounded before the test, so 0.4 adds nothing. The sign picks the colour: -2.4
    // with positiveIsGood false rounds to -2, counts as good, and is drawn in positiveColor as
    // "-2", with a % when percent is set.
    final int rounded = Math.round(value);

    if (rounded == 0)
      return;

    final boolean good = rounded > 0 == positiveIsGood;
    builder.append('\n').append(UiDraw.colorMarkup(good ? UiDraw.positiveColor : UiDraw.negativeColor));
    builder.append(LanguageManager.format(key, formatSigned(rounded) + (percent ? "%" : "")));
    // The empty tag closes the colour markup opened above.
    builder.append("[]");
  }

  public final int resolveColor()
  {
    try {
      final GovernmentDesign current = design;
      // The stored hex and the regime go through colorHexFor, and the resulting hex is parsed and
      // packed. Any exception on the way falls through to the fixed colour below.
      return Color.rgba8888(Color.valueOf(PlayerFormUtils.colorHexFor(current.colorHex, current.regimeValue())));
    } catch (Exception e) {
      // first palette colour, 3B82F6 opaque
      return 0x3B82F6FF;
    }
  }

  // ---- drawing ----

  public final void drawActionBar(final SpriteBatch batch) {
    final UiPainter.Rect bar = headerRect;

    // Hairline across the top of the action bar, inset 4 scaled pixels on each side.
    UiPainter.fillRect(batch, UiDraw.scale(4) + bar.x, bar.y, bar.width - UiDraw.scale(8),
        Math.max(1, UiDraw.scale(1)), UiDraw.panelBorder);

    // Validation is throttled. It runs when there is no result yet or the timer has run out, then
    // waits 0.5 s unless reset() or a denied submit zeroes the timer.
    if (currentCheck == null || refreshTimer <= 0.0f)
    {
      currentCheck = PlayerFormUtils.validateDesign(game, design);
      placeholderCheck = currentCheck;

      // A missing name would hide the price, so a copy named "_" is also checked to learn the cost
      // the design would have once named.
      if (currentCheck.status == STATUS_DENY_NAME && game != null)
      {
        final GovernmentDesign probe = design.copy();
        probe.name = "_";

        placeholderCheck = PlayerFormUtils.validateDesign(game, probe);
      }

      refreshTimer = 0.5f;
    }

    final PlayerFormUtils.DesignCheck check = currentCheck;
    // cost uses the placeholder check when there is one. check is the real result, and it alone
    // decides the status line and whether Proclaim is enabled.
    final PlayerFormUtils.DesignCheck cost = placeholderCheck != null ? placeholderCheck : check;

    // The price text must end before Save as new when that button is laid out, and before Cancel
    // otherwise.
    final UiPainter.Rect endAnchor = saveNewRect.width > 0 ? saveNewRect : cancelRect;
    final int dividerRightLimit = endAnchor.x - UiDraw.scale(16);

    final int textX = bar.x + UiDraw.scale(22);
    final int textWidth = Math.max(UiDraw.scale(40), dividerRightLimit - textX);

    final int freeHeight = bar.height - UiPainter.lineHeightMedium() - UiDraw.scale(6);
    final float smallLine = UiPainter.lineHeightSmall();
    // Centres the price line and the status line below it vertically in the bar.
    final int y = (freeHeight - Math.round((UiDraw.labelFont.getCapHeight() + smallLine) / 2.0f)) / 2
        + bar.y;

    // No price appears when the owner is denied, or when the name is still denied after the
    // placeholder check.
    if (UiDraw.bodyFont != null && cost.status != STATUS_DENY_OWNER
        && cost.status != STATUS_DENY_NAME)
    {
      // The price row with icons appears only when aspectsDiffer and isCurrentForm are both set.
      // Otherwise a single label says later or free, depending on aspectsDiffer.
      if (cost.aspectsDiffer && cost.isCurrentForm)
      {
        final String costLabel = LanguageManager.translate("gov_design_price");
        final int iconSize = MathUtil.fitSpan(2, UiPainter.lineHeightMedium(), UiDraw.scale(14));
        final int iconY = Math.round((UiDraw.bodyFont.getCapHeight() - iconSize) / 2.0f) + y;

        UiDraw.drawText(textX, y, UiDraw.labelColor, batch, costLabel);

        final int afterLabel = textX + UiDraw.textWidth(UiDraw.bodyFont, costLabel);
        final int firstCostX = afterLabel + UiDraw.scale(10);
        // Each amount turns negativeColor when the country holds less than it costs. With no game,
        // both stay labelColor.
        final boolean notEnoughDiplomacy = game != null && game.getDiplomacyPoints() < cost.diplomacyCost;
        final boolean notEnoughGold = game != null && game.getGold() < cost.goldCost;

        UiPainter.drawIconFrame(batch, ImageAssets.handshakeIcon, firstCostX, iconY,
            iconSize, UiDraw.highlightColor);
        final int diplomacyTextX = MathUtil.alignSpan(5, iconSize, firstCostX);
        final String diplomacyValue = String.valueOf(cost.diplomacyCost);

        UiDraw.drawText(diplomacyTextX, y, notEnoughDiplomacy ? UiDraw.negativeColor : UiDraw.labelColor,
            batch, diplomacyValue);

        final int goldIconX = MathUtil.alignSpan(14,
            UiDraw.textWidth(UiDraw.bodyFont, diplomacyValue), diplomacyTextX);
        UiPainter.drawIconFrame(batch, ImageAssets.goldIcon, goldIconX, iconY,
            iconSize, UiDraw.goldColor);
        final int costTextX = MathUtil.alignSpan(5, iconSize, goldIconX);
        final String costSuffix = UiDraw.formatCost(cost.goldCost);
        UiDraw.drawText(costTextX, y, notEnoughGold ? UiDraw.negativeColor : UiDraw.labelColor,
            batch, costSuffix);

        final int priceRight = costTextX + UiDraw.textWidth(UiDraw.bodyFont, costSuffix);
        final int priceWidth = Math.min(textWidth, priceRight - textX);

        // cellRect is set to the price row's bounds; nothing here registers it as a hit region.
        cellRect.set(textX, y - UiDraw.scale(4),
            priceWidth, UiPainter.lineHeightMedium() + UiDraw.scale(8));

        // A repaint is requested while the price is shown and the editor is open.
        if (open)
          UiDraw.requestRepaint();
      }
      else
      {
        final String label = LanguageManager.translate(cost.aspectsDiffer ? "gov_design_later" : "gov_design_free");
        UiDraw.drawText(textX, y, UiDraw.labelColor, batch,
            UiDraw.ellipsize(UiDraw.bodyFont, label, textWidth, "..."));
      }
    }

    // One status line: icon + short text, coloured by severity.
    final String status;
    final Color statusColor;
    final int statusIcon;

    // Every denial shows a warning. Otherwise a regime change shows the shock warning, and
    // anything else the ready line with a check icon.
    switch (check.status) {
      case STATUS_DENY_NAME:
        status = LanguageManager.translate("gov_design_deny_name");
        statusColor = UiDraw.negativeColor;
        statusIcon = ImageAssets.warningIcon;
        break;
      case STATUS_DENY_SUPPORT:
        status = LanguageManager.format("gov_design_deny_support", Math.round(40.0f), Math.round(check.supportLevel));
        statusColor = UiDraw.negativeColor;
        statusIcon = ImageAssets.warningIcon;
        break;
      case STATUS_DENY_COST:
        status = LanguageManager.translate("gov_design_deny_cost");
        statusColor = UiDraw.negativeColor;
        statusIcon = ImageAssets.warningIcon;
        break;
      case STATUS_DENY_OWNER:
        status = LanguageManager.translate("gov_design_deny_owner");
        statusColor = UiDraw.negativeColor;
        statusIcon = ImageAssets.warningIcon;
        break;
      default:
        if (check.regimeChanged)
        {
          status = LanguageManager.format("gov_design_shock", Math.round(15.000001f));
          statusColor = UiDraw.shockColor;
          statusIcon = ImageAssets.warningIcon;
        }
        else
        {
          status = LanguageManager.translate("gov_design_ready");
          statusColor = Palette.POSITIVE_TINT;
          statusIcon = ImageAssets.checkIcon;
        }
    }

    if (UiDraw.labelFont != null)
    {
      final int statusY = y + UiPainter.lineHeightMedium() + UiDraw.scale(6);
      final int statusIconSize = Math.max(UiDraw.scale(12), UiPainter.lineHeightSmall());

      UiPainter.drawIconFrame(batch, statusIcon,
          textX, statusY + (UiPainter.lineHeightSmall() - statusIconSize) / 2 - UiDraw.scale(1), statusIconSize, statusColor);
      UiDraw.drawLabel(textX + statusIconSize + UiDraw.scale(6),
          UiDraw.centerY(UiDraw.labelFont, statusY, UiPainter.lineHeightSmall()),
          statusColor, batch,
          UiDraw.clipText(UiDraw.labelFont, status, textWidth - statusIconSize - UiDraw.scale(6)));
    }

    // ---- proclaim + cancel ----
    final boolean canProclaim = check.status == STATUS_OK;

    // Proclaim is enabled only for STATUS_OK, judged on the throttled check.
    final int proclaimId = encodeHit(HIT_PROCLAIM, 0);
    // Designs with an edit id show Save; new ones show Proclaim.
    final String label = design.editId == null ?
        LanguageManager.translate("gov_design_proclaim") :
        LanguageManager.translate("gov_design_save");

    UiPainter.drawButton(batch, proclaimRect, label,
        UiDraw.primaryButtonColor, canProclaim, isHovered(proclaimId), isPressed(proclaimId));

    final int cancelId = encodeHit(HIT_CANCEL, 0);

    final String cancelLabel = LanguageManager.translate("gov_design_cancel");

    UiPainter.drawSlider(batch, cancelRect, cancelLabel,
        null, null, true, false,
        isHovered(cancelId), isPressed(cancelId));

    // "Save as new" is shown only when its rectangle has been laid out.
    if (saveNewRect.width > 0)
    {
      final int saveNewId = encodeHit(HIT_SAVE_NEW, 0);

      UiPainter.drawSlider(batch, saveNewRect,
          LanguageManager.translate("gov_design_save_new"),
          null, null, true, false, isHovered(saveNewId), isPressed(saveNewId));
      setTooltip(saveNewId, LanguageManager.translate("gov_design_save_new_tt"));
    }
  }

  /** Draws the scrolled content clipped to the scroll area: two columns when wide enough, else stacked. */
  public final void drawInnerPanels(final SpriteBatch batch)
  {
    // Pending sprites are flushed before the scissor is enabled, so draws queued earlier are not
    // clipped. They are flushed again in finally, so the content is drawn before the test is
    // turned off.
    batch.flush();
    // 3089 = GL_SCISSOR_TEST
    AppSupport.gl.glEnable(3089);
    final UiPainter.Rect clip = scrollArea;
    // The scissor y counts from the bottom, so the rectangle is flipped. With screenHeight 1080,
    // clip.y 100 and height 800, the scissor starts at 1080 - 100 - 800 = 180.
    ParcelZipUtil.setScissor(clip.x, UiDraw.screenHeight - clip.y - clip.height,
        clip.width, clip.height);

    try {
      final int vertical_padding = UiDraw.scale(22);
      final int column_gap = UiDraw.scale(28);

      final int two_col_min = UiDraw.scale(860);

      // Content starts 16 scaled pixels below the clip top and moves up by the rounded scroll
      // offset.
      final int top = clip.y + UiDraw.scale(16)
          - Math.round(scrollOffset);

      final int end;

      // Two columns need 860 scaled pixels. At scale 1 with width 1000, inner is 1000 - 44 - 28 =
      // 928, so the left column gets 371 (40%) and the right 557.
      if (clip.width >= two_col_min)
      {
        final int inner = clip.width - vertical_padding * 2 - column_gap;
        final int left_w = Math.round(inner * 0.4f);
        final int right_w = inner - left_w;

        final int left_x = clip.x + vertical_padding;
        // Left column: the identity card, a 20-pixel gap, then the summary. The right column holds
        // the regime and aspect section.
        final int left_end = drawSummarySection(batch, left_x,
            drawIdentitySection(batch, left_x, top, left_w) + UiDraw.scale(20), left_w);

        final int left_right = left_x + left_w;
        final int right_end = drawGovernmentSection(batch, left_right + column_gap, top, right_w);

        // Column divider in the middle of the gap. It covers only the visible span, from
        // max(clip.y, top) to the lower of the clip bottom and the taller column's end, and its
        // height is never negative.
        UiPainter.fillRect(batch, column_gap / 2 + left_right, Math.max(clip.y, top),
            Math.max(1, UiDraw.scale(1)),
            Math.max(0, Math.min(clip.maxY(), Math.max(left_end, right_end)) - Math.max(clip.y, top)),
            UiDraw.panelBorder);
        end = Math.max(left_end, right_end);
      }
      else
      {
        final int usable_w = clip.width - vertical_padding * 2;
        // The narrow layout stacks identity, government and summary with 20-pixel gaps between
        // them.
        final int qEnd = drawIdentitySection(batch, clip.x + vertical_padding, top, usable_w);
        final int oEnd = drawGovernmentSection(batch, clip.x + vertical_padding,
            qEnd + UiDraw.scale(20), usable_w);
        end = drawSummarySection(batch, clip.x + vertical_padding,
            oEnd + UiDraw.scale(20), usable_w);
      }

      // end is a screen y, so adding the offset back and subtracting clip.y gives the content
      // height. End 900, offset 50 and clip.y 100 give 900 + 50 - 100 + 20 = 870.
      scrollContentHeight = end + Math.round(scrollOffset)
          - clip.y + UiDraw.scale(20);

      // Re-clamp after the content height may have changed.
      final float maxS = maxScroll();

      // If the content shrank, the target and offset are pulled back so the view never shows space
      // past the end.
      if (scrollTarget > maxS)
        scrollTarget = maxS;

      if (scrollOffset > maxS)
        scrollOffset = maxS;

      // The scrollbar is drawn inside the scissor, at the clip's right edge.
      drawScrollbar(batch);
    }
    finally
    {
      batch.flush();
      // Being in finally, the test is disabled even if drawing throws.
      AppSupport.gl.glDisable(3089);
    }
  }

  public final void drawPanelFrame(final SpriteBatch batch, final int x, final int y,
      final int width, final int height)
  {
    // Frames wholly above or below the scroll area are skipped.
    if (y + height < scrollArea.y || y > scrollArea.maxY())
      return;

    UiPainter.fillRect(batch, x, y, width, height, UiDraw.cellBackground);
    UiPainter.drawFrame(x, y, width, height, Math.max(1, UiDraw.scale(1)),
        UiDraw.panelBorder, batch);
  }

  public final void drawScrollbar(final SpriteBatch batch)
  {
    final float maxScroll = maxScroll();

    // No bar is drawn when everything fits.
    if (maxScroll <= 0.0f)
      return;

    final UiPainter.Rect clip = scrollArea;
    final int barX = clip.maxX() - UiDraw.scale(6);
    final int trackHeight = clip.height;
    final long track = trackHeight;
    // Thumb height is proportional to the visible share: track 600 and content 1200 give 600 × 600
    // / 1200 = 300, never less than 24 scaled pixels. The long product avoids int overflow, and
    // max(1, …) avoids dividing by zero.
    final int thumbHeight = Math.max(UiDraw.scale(24), (int) (track * track / Math.max(1, scrollContentHeight)));
    final int travel = trackHeight - thumbHeight;
    // The thumb position follows the scroll fraction. Offset 300 of a maximum of 600, with travel
    // 300, puts the thumb 150 pixels down.
    final int thumbY = (travel > 0 ? Math.round(scrollOffset / maxScroll * travel) : 0) + clip.y;

    UiPainter.fillRect(batch, barX, clip.y, UiDraw.scale(4), trackHeight, UiDraw.panelBorder);
    UiPainter.fillRect(batch, barX, thumbY, UiDraw.scale(4), thumbHeight, UiDraw.scrollThumbColor);
  }

  public final void drawTitleBar(final SpriteBatch batch)
  {
    final UiPainter.Rect r = panelRect;

    // The title bar background fills panelRect, with a 3-scaled-pixel accent strip starting at its
    // maxY.
    UiPainter.fillRect(batch, r.x, r.y, r.width, r.height, UiDraw.inactiveColor);
    final Color accentColor = UiPainter.titleAccent;
    UiPainter.fillRect(batch, r.x, r.maxY(), r.width, UiDraw.scale(3), accentColor);

    final int closeId = encodeHit(HIT_CLOSE, 0);

    // Translucent white tint over the close button while it is hovered.
    if (isHovered(closeId))
    {
      tempColor.set(1.0f, 1.0f, 1.0f, 0.16f);
      UiPainter.fillRect(batch, closeRect.x, closeRect.y, closeRect.width, closeRect.height, tempColor);
    }

    // The cross takes two thirds of the button width, but at least 18 scaled pixels.
    final int crossSize = Math.max(UiDraw.scale(18), closeRect.width * 2 / 3);

    UiPainter.drawIconFrame(batch, ImageAssets.closeIcon,
        Align.alignCenter(closeRect.width, crossSize, 2, closeRect.x),
        Align.alignCenter(closeRect.height, crossSize, 2, closeRect.y),
        crossSize, UiDraw.buttonBg);

    setTooltip(closeId, LanguageManager.translate("gov_design_cancel"));

    final int emblemSize = MathUtil.fitSpan(16, r.height,
        UiDraw.scale(24));

    final int emblemX = r.x + UiDraw.scale(14);

    drawEmblemSlot(batch, emblemX, Align.alignCenter(r.height, emblemSize, 2, r.y), emblemSize);

    final BitmapFont font = UiDraw.titleFont != null ? UiDraw.titleFont : UiDraw.bodyFont;

    if (font == null)
      return;

    final int titleY = UiDraw.centerY(font, r.y, r.height);

    final int titleX = emblemX + emblemSize + UiDraw.scale(14);

    final int closeX = closeRect.x - UiDraw.scale(16);

    final String prefix = LanguageManager.translate("gov_design_title");

    // A null or blank name shows the translated new-design label; any other name is shown trimmed.
    String name = design.name;

    if (name != null && !name.trim().isEmpty())
      name = design.name.trim();
    else
      name = LanguageManager.translate("gov_design_new");

    final int separator = UiDraw.scale(26);

    final int maxWidth = Math.max(UiDraw.scale(40), closeX - titleX);

    // The name gets what is left after the prefix and separator, but never less than its own width
    // capped at 90 scaled pixels. With maxWidth 400, a prefix of 150 and separator 26, it gets
    // max(min(nameWidth, 90), 224).
    final int nameWidth = Math.max(
        Math.min(UiPainter.measureText(font, name), UiDraw.scale(90)),
        maxWidth - UiPainter.measureText(font, prefix) - separator);

    final String elidedName = UiDraw.clipText(font, name, nameWidth);

    // The prefix then gets the width the clipped name leaves, at least 40 scaled pixels, so a long
    // prefix shrinks before the name drops under its minimum.
    final int prefixWidth = Math.max(UiDraw.scale(40),
        maxWidth - UiPainter.measureText(font, elidedName) - separator);

    final String elidedPrefix = UiDraw.clipText(font, prefix, prefixWidth);

    UiDraw.drawTitleText(titleX, titleY, accentColor, batch, elidedPrefix);

    final int prefixEnd = titleX + UiPainter.measureText(font, elidedPrefix);

    // Separator bar centred in the gap. It is half the bar's height tall and starts a quarter of
    // the way down.
    final int separatorX = prefixEnd + separator / 2 - Math.max(1, UiDraw.scale(1));

    UiPainter.fillRect(batch, separatorX, r.height / 4 + r.y, Math.max(1, UiDraw.scale(2)),
        r.height / 2, accentColor);

    UiDraw.drawTitleText(prefixEnd + separator,
        titleY, Color.WHITE, batch, elidedName);
  }

  /** Emblem, name, flag, country name and colour palette; returns the bottom y. */
  public final int drawIdentitySection(final SpriteBatch batch, final int x, final int y, final int width)
  {
    // The card height is summed from fixed gaps and the measured preview and field heights before
    // anything is drawn. The background and frame can then go down first, and the rows below use
    // the same measures.
    final int previewTop = UiDraw.scale(4) + UiDraw.scale(14);
    final int previewBottom = measurePreviewHeight() + previewTop;
    final int dividerTop = UiDraw.scale(14) + previewBottom;
    final int dividerBottom = Math.max(1, UiDraw.scale(1)) + dividerTop;
    final int fieldTop = UiDraw.scale(12) + dividerBottom;
    final int fieldBottom = measureFieldHeight() + fieldTop;
    final int cardHeight = UiDraw.scale(14) + fieldBottom;

    UiPainter.fillRect(batch, x, y, width, cardHeight, UiDraw.backdropColor);
    UiPainter.drawFrame(x, y, width, cardHeight, Math.max(1, UiDraw.scale(1)), UiDraw.panelBorder, batch);
    tempColor.set(resolveColor());
    // Top stripe in the design's effective colour.
    UiPainter.fillRect(batch, x, y, width, UiDraw.scale(4), tempColor);

    final int padding = UiDraw.scale(14);
    final int previewSize = MathUtil.paddedAtLeast(34,
        UiPainter.lineHeightSmall() * 2 + UiPainter.lineHeightLarge(), UiDraw.scale(76));
    final int left = x + padding;
    final int top = MathUtil.alignSpan(4, y, padding);
    final int right = x + width - padding;

    // ---- emblem ----
    final int emblemId = encodeHit(HIT_EMBLEM, 0);
    final UiPainter.Rect cell = cellRect;
    cell.set(left, top, previewSize, previewSize);
    // Emblem region. The clear badge registered afterwards overlaps its corner and wins there,
    // because hitTest scans the newest regions first.
    registerHit(emblemId, cell, true);
    drawEmblemSlot(batch, left, top, previewSize);

    if (isHovered(emblemId))
      UiPainter.drawFrame(left, top, previewSize, previewSize, Math.max(2, UiDraw.scale(2)), UiPainter.accent, batch);

    final int emblemRight = left + previewSize;
    // The edit badge goes at the corner point (emblemRight, top + previewSize). A clear badge goes
    // at (emblemRight, top) only when emblem bytes exist.
    drawBadge(emblemRight, top + previewSize, batch, isHovered(emblemId));
    setTooltip(emblemId, LanguageManager.translate("gov_design_draw_emblem"));

    if (design.emblemPng != null)
      drawClearBadge(batch, emblemRight, top, encodeHit(HIT_EMBLEM_CLEAR, 0));

    // ---- name ----
    final int textX = UiDraw.scale(16) + emblemRight;
    final int nameHeight = MathUtil.paddedAtLeast(10, UiPainter.lineHeightLarge(), UiDraw.scale(34));
    final int nameId = encodeHit(HIT_NAME, 0);
    final int textWidth = right - textX;

    // The name row's hit area starts 6 scaled pixels left of the text and reaches the right
    // padding.
    cell.set(textX - UiDraw.scale(6), top, UiDraw.scale(6) + textWidth, nameHeight);
    registerHit(nameId, cell, true);
    final boolean nameHovered = isHovered(nameId);

    if (nameHovered)
      UiPainter.fillRect(batch, cell.x, cell.y, cell.width, cell.height, UiPainter.hoverFill);

    final int pencilSize = Math.max(UiDraw.scale(14), Math.min(UiDraw.scale(18), UiPainter.lineHeightMedium()));
    final int pencilX = right - pencilSize;
    UiPainter.drawIconFrame(batch, ImageAssets.tuneIcon, pencilX - UiDraw.scale(4),
        Align.alignCenter(nameHeight, pencilSize, 2, top), pencilSize,
        nameHovered ? UiDraw.highlightColor : UiDraw.dimIconColor);

    final int nameWidth = MathUtil.limitWidth(12, pencilX, textX);
    // The name is trimmed, so a name of only spaces shows the placeholder.
    final String name = design.name != null ? design.name.trim() : "";

    final BitmapFont nameFont = UiDraw.titleFont != null ? UiDraw.titleFont : UiDraw.bodyFont;

    if (!name.isEmpty() && nameFont != null)
      UiDraw.drawFontText(batch, nameFont, UiDraw.ellipsize(nameFont, name, nameWidth, "..."),
          textX, UiDraw.centerY(nameFont, top, nameHeight), UiDraw.labelColor);
    else if (UiDraw.bodyFont != null)
    {
      final String placeholder = UiDraw.clipText(UiDraw.bodyFont,
          LanguageManager.translate("gov_design_name_placeholder"), nameWidth);
      UiDraw.drawPlaceholder(textX, UiDraw.centerY(UiDraw.bodyFont, top, nameHeight),
          UiDraw.subtleColor, batch, placeholder);
    }

    setTooltip(nameId, LanguageManager.translate("gov_design_name_prompt"));

    // ---- regime + aspects line ----
    if (UiDraw.labelFont != null)
    {
      final int regimeY = UiDraw.scale(6) + (top + nameHeight);
      final int regimeIconSize = Math.max(UiDraw.scale(14), UiPainter.lineHeightSmall());
      final GovernmentForm.Regime regime = design.regimeValue();

      UiPainter.drawIconFrame(batch, GovernmentText.regimeLabelId(regime), textX,
          (UiPainter.lineHeightSmall() - regimeIconSize) / 2 + regimeY, regimeIconSize, UiDraw.highlightColor);
      final String regimeLabel = UiDraw.ellipsize(UiDraw.labelFont, GovernmentText.regimeName(regime),
          textWidth - regimeIconSize - UiDraw.scale(6), "...");
      UiDraw.drawLabelBold(UiDraw.scale(6) + (textX + regimeIconSize),
          UiDraw.centerY(UiDraw.labelFont, regimeY, UiPainter.lineHeightSmall()),
          UiDraw.labelColor, batch, regimeLabel);

      final int aspectsY = MathUtil.alignSpan(8, UiPainter.lineHeightSmall(), regimeY);
      final int [] aspects = design.aspects;
      final boolean noAspects = aspects == null || aspects.length == 0;
      final BitmapFont font = UiDraw.labelFont;

      // The joined aspect names are built once and reused until reset() clears them. Ids that fail
      // isValidAspect are skipped, and a null or empty list gives the no-aspects text.
      if (cachedAspectText == null)
      {
        if (!noAspects)
        {
          final StringBuilder builder = new StringBuilder();

          for (final int held : design.aspects)
            if (GovernmentAspects.isValidAspect(held))
            {
              if (builder.length() > 0)
                builder.append(" \u00b7 ");

              builder.append(LanguageManager.translate(GovernmentAspects.aspectKey(held)));
            }

          cachedAspectText = builder.toString();
        }
        else
          cachedAspectText = LanguageManager.translate("gov_design_no_aspects");
      }

      UiDraw.drawLabel(textX, aspectsY, noAspects ? UiDraw.subtleColor : UiDraw.labelColor, batch,
          UiDraw.clipText(font, cachedAspectText, textWidth));
    }

    // ---- divider ----
    final int dividerY = measurePreviewHeight() + top + padding;
    final Color border = UiDraw.panelBorder;
    UiPainter.fillRect(batch, left, dividerY, width - padding * 2, Math.max(1, UiDraw.scale(1)), border);

    // ---- flag ----
    final int flagY = UiDraw.scale(12) + (Math.max(1, UiDraw.scale(1)) + dividerY);
    final int flagHeight = measureFieldHeight();
    // The flag width is derived from the field height by a fixed factor, so the flag and the
    // country field share one row height.
    final int flagWidth = Math.round(flagHeight * 1.5238096f);
    final int flagId = encodeHit(HIT_FLAG, 0);

    cell.set(left, flagY, flagWidth, flagHeight);
    registerHit(flagId, cell, true);

    // The texture is rebuilt when the design holds a different array object. This is a reference
    // check: new bytes from the dialog trigger it, the same array does not.
    if (design.flagPng != flagBytes)
    {
      if (flagTexture != null)
        flagTexture.dispose();

      flagTexture = loadTexture(design.flagPng);
      flagBytes = design.flagPng;
    }

    final Texture flag = flagTexture;

    if (flag != null)
      UiPainter.drawTexture(batch, flag, left, flagY, flagWidth, flagHeight);
    else
    {
      // Without a texture, the flag slot shows a filled field with a centred flag icon at half the
      // smaller side.
      UiPainter.fillRect(batch, left, flagY, flagWidth, flagHeight, UiPainter.fieldFill);
      final int placeholderSize = Math.min(flagWidth, flagHeight) / 2;
      UiPainter.drawIconFrame(batch, ImageAssets.flagIcon,
          Align.alignCenter(flagWidth, placeholderSize, 2, left),
          Align.alignCenter(flagHeight, placeholderSize, 2, flagY), placeholderSize, UiDraw.dimIconColor);
    }

    UiPainter.drawFrame(left, flagY, flagWidth, flagHeight, Math.max(1, UiDraw.scale(1)), border, batch);

    if (isHovered(flagId))
      UiPainter.drawFrame(left, flagY, flagWidth, flagHeight, Math.max(2, UiDraw.scale(2)), UiPainter.accent, batch);

    final int flagRight = left + flagWidth;
    drawBadge(flagRight, flagHeight + flagY, batch, isHovered(flagId));
    setTooltip(flagId, LanguageManager.translate("gov_design_draw_flag") + "\n"
        + LanguageManager.translate("gov_design_country_hint"));

    if (design.flagPng != null)
      drawClearBadge(batch, flagRight, flagY, encodeHit(HIT_FLAG_CLEAR, 0));

    // ---- country name field ----
    final int fieldX = UiDraw.scale(16) + flagRight;

    String displayName;

    // The placeholder names the current country: its custom name, else the label for its tag and
    // current form, else an empty string. With no game it is empty.
    if (game != null)
    {
      displayName = game.customName;

      if (displayName == null || displayName.isEmpty())
        displayName = LanguageManager.countryLabel(game.getTag(), game.currentForm);

      if (displayName == null)
        displayName = "";
    }
    else
      displayName = "";

    final int fieldWidth = right - fieldX;
    final int fieldId = encodeHit(HIT_COUNTRY_NAME, 0);
    final String countryName = design.countryName;
    String fieldText = LanguageManager.format("gov_design_country_placeholder", displayName);
    // The clear button exists only when a country name is set; -1 marks its absence.
    final int hitClear = design.countryName != null && !design.countryName.isEmpty()
        ? encodeHit(HIT_COUNTRY_NAME_CLEAR, 0) : -1;
    final int fieldHeight = measureFieldHeight();

    cell.set(fieldX, flagY, fieldWidth, fieldHeight);
    registerHit(fieldId, cell, true);
    final boolean onField = isHovered(fieldId);

    UiPainter.fillRect(batch, fieldX, flagY, fieldWidth, fieldHeight,
        onField ? UiPainter.hoverFill : UiPainter.fieldFill);
    UiPainter.drawFrame(fieldX, flagY, fieldWidth, fieldHeight, Math.max(1, UiDraw.scale(1)),
        onField ? UiDraw.subtleColor : border, batch);

    final int iconSize = LayoutMath.fitIconSize(18, fieldHeight, UiDraw.scale(20), UiDraw.scale(14));
    int iconRight = fieldX + fieldWidth - UiDraw.scale(10);

    // The clear region is registered after the field, so a click on it hits the clear code instead
    // of opening the prompt. The pencil then moves left of it.
    if (hitClear >= 0)
    {
      final int blockSize = fieldHeight - UiDraw.scale(10);
      cell.set(UiDraw.scale(4) + (iconRight - blockSize), UiDraw.scale(5) + flagY,
          blockSize, blockSize);
      registerHit(hitClear, cell, true);

      if (isHovered(hitClear))
        UiPainter.fillRect(batch, cell.x, cell.y, cell.width, cell.height, UiDraw.clearHoverColor);

      final int clearInset = (blockSize - iconSize) / 2;
      UiPainter.drawIconFrame(batch, ImageAssets.closeIcon,
          cell.x + clearInset, cell.y + clearInset, iconSize, UiDraw.subtleColor);
      setTooltip(hitClear, LanguageManager.translate("gov_design_clear"));
      iconRight = cell.x - UiDraw.scale(6);
    }

    final int pencilIconX = iconRight - iconSize;
    UiPainter.drawIconFrame(batch, ImageAssets.tuneIcon, pencilIconX,
        Align.alignCenter(fieldHeight, iconSize, 2, flagY), iconSize, UiDraw.highlightColor);

    // A blank country name counts as unset and shows the placeholder text.
    final boolean placeholder = countryName == null || countryName.trim().isEmpty();

    if (!placeholder)
      fieldText = countryName.trim();

    final int countryMaxWidth = Math.max(UiDraw.scale(20),
        pencilIconX - UiDraw.scale(10) - (UiDraw.scale(12) + fieldX));

    if (UiDraw.bodyFont != null)
    {
      final int textY = UiDraw.centerY(UiDraw.bodyFont, flagY, fieldHeight);

      if (placeholder)
        UiDraw.drawPlaceholder(UiDraw.scale(12) + fieldX, textY, UiDraw.subtleColor, batch,
            UiDraw.clipText(UiDraw.bodyFont, fieldText, countryMaxWidth));
      else
        UiDraw.drawText(UiDraw.scale(12) + fieldX, textY, UiDraw.labelColor, batch,
            UiDraw.ellipsize(UiDraw.bodyFont, fieldText, countryMaxWidth, "..."));
    }

    setTooltip(encodeHit(HIT_COUNTRY_NAME, 0), LanguageManager.translate("gov_design_country_prompt")
        + "\n" + LanguageManager.translate("gov_design_country_hint"));

    // ---- colour palette ----
    final int colorY = UiDraw.scale(18) + (y + cardHeight);
    UiPainter.drawTruncatedText(x, colorY, width, measureSectionHeaderHeight(), batch,
        LanguageManager.translate("gov_design_sec_color"));

    final int swatchTop = MathUtil.alignSpan(6, measureSectionHeaderHeight(), colorY);
    final int swatchSize = UiDraw.scale(34);
    final int swatchGap = UiDraw.scale(7);
    final int stride = swatchSize + swatchGap;
    // At least 4 swatches per row. Any count from 8 to 15 is cut to 8, so the 16 colours form two
    // even rows.
    int perRow = Math.max(4, (width + swatchGap) / stride);

    if (perRow >= 8 && perRow < 16)
      perRow = 8;

    // The highlighted swatch is the one whose hex equals colorHexFor's result, which is not
    // necessarily design.colorHex itself.
    final String selectedHex = PlayerFormUtils.colorHexFor(design.colorHex, design.regimeValue());

    for (int i = 0; i < 16; i++)
    {
      // Row-major placement: with perRow 8, swatch 10 goes to column 2 of row 1.
      cell.set(i % perRow * stride + x, i / perRow * stride + swatchTop, swatchSize, swatchSize);
      final int swatchId = encodeHit(HIT_COLOR, i);
      registerHit(swatchId, cell, true);
      UiPainter.drawSwatch(batch, cell, palette[i], colorHexes[i].equals(selectedHex), isHovered(swatchId));
    }

    // (perRow + 15) / perRow is 16 divided by perRow, rounded up. perRow 8 gives 2 rows, 5 gives 4
    // (5, 5, 5, 1), 16 gives 1. The trailing gap after the last row is removed.
    return (perRow + 15) / perRow * stride + swatchTop - swatchGap;
  }

  /** Regime grid, regime description and the aspect cards; returns the bottom y. */
  public final int drawGovernmentSection(final SpriteBatch batch, final int x, final int y, final int width)
  {
    final String label = LanguageManager.translate("gov_design_sec_regime");

    UiPainter.drawTruncatedText(x, y, width, measureSectionHeaderHeight(), batch, label);

    final int gridTop = MathUtil.alignSpan(6, measureSectionHeaderHeight(), y);

    final int spacingY = UiDraw.scale(8);
    final int spacingX = UiDraw.scale(8);

    final BitmapFont bFont = UiDraw.bodyFont;

    // Widest icon-plus-name across all regimes, used to pick the column count.
    int maxLabelW = 0;

    if (bFont != null)
      for (final GovernmentForm.Regime regime : regimes)
      {
        final int iconSize = LayoutMath.clampAligned(4, UiPainter.lineHeightMedium(),
            UiDraw.scale(26), UiDraw.scale(18));

        maxLabelW = MathUtil.paddedAtLeast(24, iconSize + UiDraw.scale(8)
            + UiDraw.textWidth(UiDraw.bodyFont, GovernmentText.regimeName(regime)), maxLabelW);
      }

    // Four columns when a quarter of the width, after three gaps, fits the widest label; otherwise
    // two when half fits; otherwise one. Three regime columns are never chosen.
    int cols = LayoutMath.solveLinearDivide(spacingX, 3,
        width, 4) >= maxLabelW ? 4 : ((width - spacingX) / 2
            >= maxLabelW ? 2 : 1);

    final int buttonWidth = LayoutMath.solveScaled(cols, 1,
        spacingX, width, cols);

    final int cellH = MathUtil.paddedAtLeast(22, UiPainter.lineHeightMedium(), UiDraw.scale(44));

    final GovernmentForm.Regime current = design.regimeValue();

    for (int n = 0; n < regimes.length; n++)
    {
      final int col = n % cols;
      final int row = n / cols;

      final int buttonX = MathUtil.gridPos(buttonWidth, spacingX, col, x);

      final int buttonY = MathUtil.gridPos(cellH, spacingY, row, gridTop);

      cellRect.set(buttonX, buttonY, buttonWidth, cellH);

      final int id = encodeHit(HIT_REGIME, n);

      registerHit(id, cellRect, true);

      final GovernmentForm.Regime regime = regimes[n];
      final boolean selected = regime == current;
      final boolean hover = isHovered(id);

      UiPainter.drawPanel(batch, cellRect, selected, hover);

      if (UiDraw.bodyFont != null)
      {
        final int iconSize = LayoutMath.clampAligned(4, UiPainter.lineHeightMedium(),
            UiDraw.scale(26), UiDraw.scale(18));

        final int labelWidth = MathUtil.limitWidth(16,
            cellRect.width, iconSize) - UiDraw.scale(8);
        final String labelText = UiDraw.ellipsize(UiDraw.bodyFont, GovernmentText.regimeName(regime),
            labelWidth, "...");
        final int contentX = Align.alignCenter(cellRect.width, iconSize + UiDraw.scale(8)
            + UiDraw.textWidth(UiDraw.bodyFont, labelText), 2, cellRect.x);

        final int graphicId = GovernmentText.regimeLabelId(regime);
        final Color graphicColor = selected ? UiPainter.accent : UiDraw.highlightColor;

        UiPainter.drawIconFrame(batch, graphicId, contentX,
            cellRect.y + cellRect.height / 2 - iconSize / 2,
            iconSize, graphicColor);

        UiDraw.drawText(contentX + iconSize + UiDraw.scale(8),
            UiDraw.centerY(UiDraw.bodyFont, cellRect.y, cellRect.height),
            selected ? UiDraw.labelColor : UiDraw.subtleColor, batch, labelText);
      }

      // The hover tooltip shows name, description, society line and society effects from
      // profileForRegime for the hovered regime, not the selected one.
      if (isHovered(id))
      {
        final GovernmentForm.Regime hoveredRegime = regimes[n];
        final GovernmentAspects.GovernmentProfile societyForRegime =
            GovernmentAspects.profileForRegime(hoveredRegime);
        final StringBuilder text = new StringBuilder(GovernmentText.regimeName(hoveredRegime));
        text.append('\n').append(GovernmentText.regimeDescription(hoveredRegime));
        text.append("\n\n").append(GovernmentText.societyLine(societyForRegime));
        GovernmentText.appendSocietyEffects(text, societyForRegime);
        tooltip = text.toString();
      }
    }

    final int descY = MathUtil.alignSpan(8, (cellH + spacingY)
        * LayoutMath.scaleIndex(regimes.length, cols, 1, cols)
        - spacingY, gridTop);

    final String description = GovernmentText.regimeDescription(current);

    // The selected regime's description, below the grid and cut to two lines.
    final int description_end = drawWrapped(x, descY, width, 2,
        UiDraw.subtleColor, batch, description);

    // ---- aspects ----
    final int aspects_y = description_end + UiDraw.scale(16);

    final int chosen = design.aspects != null ? design.aspects.length : 0;

    // The header shows how many aspects are chosen against MAX_ASPECTS.
    final String aspects_title = LanguageManager.format("gov_design_sec_aspects", chosen, MAX_ASPECTS);

    UiPainter.drawTruncatedText(x, aspects_y, width, measureSectionHeaderHeight(), batch, aspects_title);

    final String pair_note = LanguageManager.translate("gov_design_pairs_hint");
    final int note_end = drawWrapped(x, MathUtil.alignSpan(2, measureSectionHeaderHeight(), aspects_y), width, 2,
        UiDraw.subtleColor, batch, pair_note);

    // 3 columns: a pair plus a lone aspect per row; 2 columns: pairs, then the lone
    // aspects two per row; 1 column: everything stacked.
    final int group_y = note_end + UiDraw.scale(10);
    final int min_card_w = Math.max(UiDraw.scale(170), UiPainter.lineHeightMedium() * 9);
    final int card_spacing = UiDraw.scale(10);
    int group_cols;

    // Three card columns when the width split three ways, with two gaps, still fits min_card_w;
    // otherwise two when half fits; otherwise one. With 3 pairs and 2 lone aspects, three columns
    // give 3 rows, two give 3 pair rows plus 1 lone row, and one column gives 6 + 2 = 8 rows.
    if (LayoutMath.solveLinearDivide(card_spacing, 2, width, 3) >= min_card_w)
      group_cols = 3;
    else if ((width - card_spacing) / 2 >= min_card_w)
      group_cols = 2;
    else
      group_cols = 1;

    final int cp_group_h = UiDraw.scale(8);
    final int aroundGroupX = UiDraw.scale(3);
    final int short_cp_w = LayoutMath.solveScaled(group_cols, 1, cp_group_h, width, group_cols);
    final int doubleInset = aroundGroupX * 2;
    // Space left for a title after the insets, the icon (measureRowHeight) and the paddings.
    // drawAspectCell wraps titles to this same width, so the wrap test below matches what is
    // drawn.
    final int group_content_w = short_cp_w - doubleInset - UiDraw.scale(8)
        - measureRowHeight() - UiDraw.scale(8) - UiDraw.scale(16);
    // Reserve two title lines for every card if any aspect name wraps.
    int rowh = 1;
    for (int k = 0; k < GovernmentAspects.ASPECTS.length; k++)
      if (wrapText(group_content_w, LanguageManager.translate(
          GovernmentAspects.aspectKey(k)), true).length > 1) { rowh = 2; break; }
    // With rowh 2, every card reserves two medium lines for its name, so all cards share one
    // height.
    final int aspect_name_h = Math.max(measureRowHeight(), UiPainter.lineHeightMedium() * rowh);
    final int body_y_offset = UiDraw.scale(7) + aspect_name_h + UiDraw.scale(3);
    final int card_h = MathUtil.alignSpan(7, UiPainter.lineHeightSmall() * 2 + body_y_offset, doubleInset);
    final int cp_stride = card_h + cp_group_h;
    int rows = 0;

    final int[] lone = unpairedAspects;

    final int [][] pairs = aspectPairs;

    if (group_cols >= 2)
    {
      final int groupRows = group_cols == 3
          ? Math.max(pairs.length, lone.length)
          : pairs.length;

      for (int row = 0; row < groupRows; row++)
      {
        final int pair_y = group_y + row * cp_stride;

        if (row < pairs.length)
        {
          // A pair's shared frame spans both cards and the gap between them.
          drawPanelFrame(batch, x, pair_y, short_cp_w * 2 + cp_group_h, card_h);
          drawAspectCell(batch, pairs[row][0], x, pair_y, short_cp_w, card_h,
              group_content_w, aspect_name_h);
          drawAspectCell(batch, pairs[row][1], x + short_cp_w + cp_group_h, pair_y,
              short_cp_w, card_h, group_content_w, aspect_name_h);
        }

        // In three columns, lone aspects fill the third column of the first rows, one per row.
        if (group_cols == 3 && row < lone.length)
          drawAspectCell(batch, lone[row],
              MathUtil.gridPos(short_cp_w, cp_group_h, 2, x), pair_y,
              short_cp_w, card_h, group_content_w, aspect_name_h);
      }

      rows = groupRows;

      if (group_cols == 2)
      {
        // In two columns, the lone cards continue below the pairs, two per row: lone card 3 lands
        // in column 1 of row rows + 1.
        for (int frontCellCount = 0; frontCellCount < lone.length; frontCellCount++)
          drawAspectCell(batch, lone[frontCellCount], MathUtil.gridPos(short_cp_w, cp_group_h,
              frontCellCount % 2, x), group_y + (rows + frontCellCount / 2) * cp_stride,
              short_cp_w, card_h, group_content_w, aspect_name_h);

        // Rounded up: 3 lone cards add 2 rows.
        rows += (lone.length + 1) / 2;
      }
    }
    else
    {
      for (final int[] pair : pairs)
      {
        // In one column, a pair's frame spans two stacked cards and the gap between them.
        drawPanelFrame(batch, x, group_y + rows * cp_stride, short_cp_w,
            card_h * 2 + cp_group_h);
        drawAspectCell(batch, pair[0], x, group_y + rows * cp_stride, short_cp_w, card_h,
            group_content_w, aspect_name_h);
        drawAspectCell(batch, pair[1], x, group_y + rows * cp_stride + cp_stride, short_cp_w,
            card_h, group_content_w, aspect_name_h);
        rows += 2;
      }

      for (final int aspectIndex : lone)
      {
        drawAspectCell(batch, aspectIndex, x, group_y + rows * cp_stride,
            short_cp_w, card_h, group_content_w, aspect_name_h);
        rows++;
      }
    }

    // Bottom y: all row strides, minus the gap after the last row.
    return group_y + rows * cp_stride - cp_group_h;
  }

  public final void drawAspectCell(final SpriteBatch batch, final int aspect, final int x,
      final int y, final int width, final int height, final int content_width,
      final int name_height)
  {
    final int inset = UiDraw.scale(3);
    final UiPainter.Rect cell = aspectRect;

    // The card is inset 3 scaled pixels on every side of its slot.
    cell.set(x + inset, y + inset, width - inset * 2,
        height - inset * 2);

    final int id = encodeHit(HIT_ASPECT, aspect);
    // The region is registered before the visibility test; registerHit itself drops regions that
    // lie wholly outside the scroll area.
    registerHit(id, cell, true);
    if (cell.y + cell.height >= scrollArea.y
        && cell.y <= scrollArea.maxY())
    {
    final boolean hover = isHovered(id);
    final boolean selected = hasAspect(aspect);

    // Incompatible aspects and a full selection are drawn as unavailable.
    final int compatibilityConflict = selected ? -1 : findConflictingAspect(aspect);
    final boolean selectionLimitReached = !selected && design.aspects != null
        && design.aspects.length >= MAX_ASPECTS;
    final boolean blocked = compatibilityConflict >= 0 || selectionLimitReached;

    UiPainter.drawPanel(batch, cell, selected, hover && !blocked);

    if (selected)
      UiPainter.drawBadge(batch, cell.maxX(), cell.y);

    final GovernmentAspects.Aspect data = GovernmentAspects.ASPECTS[aspect];
    final boolean text_disabled = blocked;
    final Color textColor = text_disabled ? UiDraw.activeColor : UiDraw.labelColor;

    final int icon_size = measureRowHeight();
    final int icon_x = cell.x + UiDraw.scale(8);
    final int icon_y = cell.y + UiDraw.scale(7);
    final int icon;

    // The icon is chosen by aspectId; ids outside 0 to 12 get the default icon.
    switch (data.aspectId) {
      case 0: icon = ImageAssets.monetizationIcon; break;
      case 1: icon = ImageAssets.factoryIcon; break;
      case 2: icon = ImageAssets.healingIcon; break;
      case 3: icon = ImageAssets.decoSwordsIcon; break;
      case 4: icon = ImageAssets.handshakeStatIcon; break;
      case 5: icon = ImageAssets.policeIcon; break;
      case 6: icon = ImageAssets.recordVoiceOverIcon; break;
      case 7: icon = ImageAssets.scienceIcon; break;
      case 8: icon = ImageAssets.accountTreeIcon; break;
      case 9: icon = ImageAssets.churchIcon; break;
      case 10: icon = ImageAssets.globeIcon; break;
      case 11: icon = ImageAssets.decoCastleIcon; break;
      case 12: icon = ImageAssets.groupsIcon; break;
      default: icon = ImageAssets.accountBalanceIcon;
    }

    UiPainter.drawIconFrame(batch, icon, icon_x, icon_y,
        icon_size,
        text_disabled ? UiDraw.activeColor : selected ? UiPainter.accent
            : UiDraw.highlightColor);

    final int text_x = icon_x + icon_size + UiDraw.scale(8);

    if (UiDraw.bodyFont != null)
    {
      final String title = LanguageManager.translate(
          GovernmentAspects.aspectKey(aspect));

      // Title wraps to at most two lines; the second is ellipsized if more remain.
      final String[] titleLines = wrapText(content_width, title,
          true);
      final int shown = Math.min(2, titleLines.length);
      final float capHeight = UiDraw.bodyFont.getCapHeight();
      final int lastLine = shown - 1;
      // Centres the title block against the icon. One line centres the cap height; two lines add
      // one medium line height to the block.
      final int blockTop = Math.round(
          (icon_size - (capHeight + UiPainter.lineHeightMedium() * lastLine)) / 2.0f)
          + icon_y;

      for (int i = 0; i < shown; i++)
      {
        String line = titleLines[i];

        // When the title wraps to more than two lines, the second line is passed through a_2.h
        // with " …" and then ellipsized to the content width.
        if (i == lastLine && titleLines.length > shown)
          line = UiDraw.ellipsize(UiDraw.bodyFont,
              com.esotericsoftware.kryonet.a_2.h(line, " \u2026"), content_width, "...");

        UiDraw.drawText(text_x, UiPainter.lineHeightMedium() * i + blockTop,
            textColor, batch, line);
      }
    }

    // Effect body: the strongest positive and negative effect, one line each.
    final int body_top = icon_y + name_height;
    int body_y = UiDraw.scale(3) + body_top;
    final int effect_w = cell.width - UiDraw.scale(16);

    if (UiDraw.labelFont != null)
    {
      String signed = null;
      String signedC = null;

      // Priority for the positive line: effectCapacity of at least 0.15 (shown with
      // gov_mod_repression), then effectMilitary of at least 0.15 (with gov_mod_consent), then the
      // first positive effectPairs entry. Example: effectCapacity 0.2 gives "+20%".
      if (data.effectCapacity >= 0.15f)
        signed = LanguageManager.format("gov_mod_repression", formatSigned(Math.round(data.effectCapacity * 100.0f)) + "%");
      else if (data.effectMilitary >= 0.15f)
        signed = LanguageManager.format("gov_mod_consent", formatSigned(Math.round(data.effectMilitary * 100.0f)) + "%");

      // effectPairs holds (effect id, value) pairs with values in hundredths, so 25 is formatted
      // as 0.25. A trailing odd entry is ignored.
      for (int i = 0; i + 1 < data.effectPairs.length; i += 2)
      {
        final int value = data.effectPairs[i + 1];

        if (signed == null && value > 0)
          signed = GovernmentText.formatEffectValue(value * 0.01f, data.effectPairs[i]);
        if (signedC == null && value < 0)
          signedC = GovernmentText.formatEffectValue(value * 0.01f, data.effectPairs[i]);
      }

      // The negative line uses the first negative pair, or effectCapacity of at most -0.15 when no
      // pair is negative.
      if (signedC == null && data.effectCapacity <= -0.15f)
        signedC = LanguageManager.format("gov_mod_repression", formatSigned(Math.round(data.effectCapacity * 100.0f)) + "%");

      if (signed != null)
      {
        signed = UiDraw.clipText(UiDraw.labelFont,
            signed, effect_w);
        UiDraw.drawLabel(cell.x + UiDraw.scale(8), body_y,
            text_disabled ? UiDraw.activeColor : UiDraw.positiveColor, batch,
            signed);
        body_y += UiPainter.lineHeightSmall();
      }

      // The negative line is drawn only if it fits above the card bottom with a 2-scaled-pixel
      // margin.
      if (signedC != null
          && body_y + UiPainter.lineHeightSmall() <= cell.maxY() - UiDraw.scale(2))
      {
        signedC = UiDraw.clipText(UiDraw.labelFont,
            signedC, effect_w);
        UiDraw.drawLabel(cell.x + UiDraw.scale(8), body_y,
            text_disabled ? UiDraw.activeColor : UiDraw.negativeColor, batch,
            signedC);
      }
    }

    if (isHovered(id))
    {
      final GovernmentAspects.Aspect def = GovernmentAspects.ASPECTS[aspect];
      final StringBuilder text = new StringBuilder(
              LanguageManager.translate(GovernmentAspects.aspectKey(aspect)));
      text.append('\n').append(LanguageManager.translate(
              "gov_aspect_" + GovernmentAspects.ASPECTS[aspect].aspectName + "_desc"));
      text.append('\n');
      appendSocietyModifier(text, def.effectTaxes, "gov_mod_tax_tolerance", true, false);
      appendSocietyModifier(text, def.effectConscription, "gov_mod_draft_tolerance", true, false);
      // effectMilitary and effectCapacity are fractions, scaled by 100 and shown as percentages.
      // effectStability is shown as a percentage without scaling, and there a positive value
      // counts as bad.
      appendSocietyModifier(text, def.effectMilitary * 100.0f, "gov_mod_consent", true, true);
      appendSocietyModifier(text, def.effectCapacity * 100.0f, "gov_mod_repression", true, true);
      appendSocietyModifier(text, def.effectStability, "gov_mod_military_floor", false, true);

          if (def.effectPropaganda != 0.0f)
          {
            text.append('\n');
            text.append(UiDraw.colorMarkup(def.effectPropaganda > 0.0f ? UiDraw.positiveColor : UiDraw.negativeColor));
            text.append(GovernmentText.formatLivingEffect(def.effectPropaganda));
            text.append("[]");
          }

          // Positive effects first, then negative ones.
          for (int sign = 0; sign < 2; sign++)
            for (int i = 0; i + 1 < def.effectPairs.length; i += 2)
              if ((def.effectPairs[i + 1] > 0) == (sign == 0) && def.effectPairs[i + 1] != 0)
              {
                final int value = def.effectPairs[i + 1];
                text.append('\n');
                text.append(UiDraw.colorMarkup(value > 0 ? UiDraw.positiveColor : UiDraw.negativeColor));
                text.append(GovernmentText.formatEffectValue(value * 0.01f, def.effectPairs[i]));
                text.append("[]");
              }

      // A conflict note takes precedence over the limit note, and neither appears for an aspect
      // already held.
      final int conflictingAspect = hasAspect(aspect) ? -1 : findConflictingAspect(aspect);

      if (conflictingAspect >= 0)
      {
        text.append("\n\n").append(UiDraw.colorMarkup(UiDraw.negativeColor)).append(
            LanguageManager.format("gov_design_incompatible",
                LanguageManager.translate(GovernmentAspects.aspectKey(conflictingAspect)))).append("[]");
      }
      else if (!hasAspect(aspect) && design.aspects != null
          && design.aspects.length >= MAX_ASPECTS)
      {
        text.append("\n\n").append(UiDraw.colorMarkup(UiDraw.negativeColor)).append(
            LanguageManager.format("gov_design_limit", Integer.valueOf(MAX_ASPECTS))).append("[]");
      }

      tooltip = text.toString();
    }
    }
  }

  /** Summary of the resulting profile with its effects in one or two columns; returns the bottom y. */
  public final int drawSummarySection(final SpriteBatch batch, final int x, final int y, final int width)
  {
    UiPainter.drawTruncatedText(x, y, width, measureSectionHeaderHeight(), batch,
        LanguageManager.translate("gov_design_sec_summary"));

    final int textY = UiDraw.scale(4) + (measureSectionHeaderHeight() + y);

    // Rebuilt only after reset() or on first use. Zeroing refreshTimer makes the next action bar
    // re-validate against the new profile.
    if (needsRebuild || cachedSummary == null)
    {
      cachedSummary = GovernmentAspects.profileFor(design.regimeValue(), design.aspects);
      needsRebuild = false;
      refreshTimer = 0.0f;
    }

    final GovernmentAspects.GovernmentProfile profile = cachedSummary;
    // The society line takes up to three lines, followed by an 8-scaled-pixel gap.
    int bottom = UiDraw.scale(8) + drawWrapped(x, textY, width, 3, UiDraw.labelColor, batch,
        GovernmentText.societyLine(profile));

    if (UiDraw.labelFont != null)
    {
      // Effects use two columns from 560 scaled pixels of width.
      final int cols = width >= UiDraw.scale(560) ? 2 : 1;
      final int gap = UiDraw.scale(16);
      final int colWidth = LayoutMath.solveScaled(cols, 1, gap, width, cols);
      final int rowHeight = UiDraw.scale(3) + UiPainter.lineHeightSmall();
      int count = 0;

      // Positive effects first, then negative ones.
      for (int pass = 0; pass < 2; pass++)
      {
        final boolean positive = pass == 0;
        final float living = profile.stability;

        // Each pass lists the living effect first, then the 24 effects in EFFECT_ORDER. Zero
        // values are skipped, and the pass decides which sign is shown.
        if (living != 0.0f && living > 0.0f == positive)
        {
          drawEffectLine(batch, GovernmentText.formatLivingEffect(living), ImageAssets.homeIcon,
              positive, x, bottom, colWidth, gap, rowHeight, cols, count);
          count++;
        }

        final int [] order = GovernmentAspects.EFFECT_ORDER;

        for (int i = 0; i < 24; i++)
        {
          final int effect = order[i];
          final float value = profile.effects[effect];

          if (value != 0.0f && value > 0.0f == positive)
          {
            drawEffectLine(batch, GovernmentText.formatEffectValue(value, effect), Palette.effectIcon(effect),
                positive, x, bottom, colWidth, gap, rowHeight, cols, count);
            count++;
          }
        }
      }

      if (count == 0)
      {
        UiDraw.drawLabel(x, bottom, UiDraw.subtleColor, batch, LanguageManager.translate("gov_fx_none"));
        bottom += rowHeight;
      }
      else
        bottom = (count + cols - 1) / cols * rowHeight + bottom;
    }

    return bottom;
  }

  public final void drawEffectLine(final SpriteBatch batch, final String text, final int icon,
      final boolean positive, final int x, final int y, final int columnWidth, final int columnGap,
      final int rowHeight, final int columns, final int index)
  {
    // Row-major: with 2 columns, index 3 is column 1 of row 1. max(1, …) guards a zero column
    // count.
    final int column = index % Math.max(1, columns);
    final int row = index / Math.max(1, columns);
    final int lineX = MathUtil.gridPos(columnWidth, columnGap, column, x);
    final int lineY = row * rowHeight + y;

    // Off-screen lines are skipped, but the caller still counts them, so the layout below does not
    // shift.
    if (lineY + rowHeight >= scrollArea.y && lineY <= scrollArea.maxY())
    {
      final int iconSize = MathUtil.fitSpan(1, UiPainter.lineHeightSmall(), UiDraw.scale(12));

      UiPainter.drawIconFrame(batch, icon, lineX,
          (UiPainter.lineHeightSmall() - iconSize) / 2 + lineY - UiDraw.scale(1), iconSize,
          positive ? Palette.POSITIVE_TINT : Palette.NEGATIVE_TINT);

      final String clipped = UiDraw.clipText(UiDraw.labelFont, text, columnWidth - iconSize - UiDraw.scale(8));
      UiDraw.drawLabel(UiDraw.scale(8) + (lineX + iconSize),
          UiDraw.centerY(UiDraw.labelFont, lineY, UiPainter.lineHeightSmall()), UiDraw.labelColor, batch, clipped);
    }
  }

  /** Draws the emblem image, or the regime icon on the design colour when there is none. */
  public final void drawEmblemSlot(final SpriteBatch batch, final int x, final int y, final int size)
  {
    // The same reference check as for the flag: a different array object triggers a rebuild.
    if (design.emblemPng != emblemBytes)
    {
      if (emblemTexture != null)
        emblemTexture.dispose();

      emblemTexture = loadTexture(design.emblemPng);
      emblemBytes = design.emblemPng;
    }

    final Texture texture = emblemTexture;
    final Color color = tempColor;

    if (texture != null)
    {
      // Square crop from the middle of the image.
      final int side = Math.round(texture.getTextureData().getHeight());
      final int srcX = Math.max(0, (texture.getTextureData().getWidth() - side) / 2);
      final int srcWidth = Math.min(side, texture.getTextureData().getWidth());
      final int srcHeight = texture.getTextureData().getHeight();

      batch.setColor(Color.WHITE);
      batch.draw(texture, x, y, size, size, srcX, 0, srcWidth, srcHeight, false, true);
    }
    else
    {
      // Without an emblem, the slot is filled with the design colour and the regime icon is
      // centred at three fifths of the size in a contrasting colour.
      color.set(resolveColor());
      UiPainter.fillRect(batch, x, y, size, size, tempColor);
      final int iconSize = size * 3 / 5;
      final int icon = GovernmentText.regimeLabelId(design.regimeValue());
      final int iconInset = (size - iconSize) / 2;
      UiPainter.drawIconFrame(batch, icon, x + iconInset, y + iconInset, iconSize, UiDraw.contrastColor(color));
    }

    // tempColor becomes translucent white for the outline, so after this call it no longer holds
    // the design colour.
    color.set(1.0f, 1.0f, 1.0f, 0.18f);
    UiPainter.drawFrame(x, y, size, size, Math.max(1, UiDraw.scale(1)), tempColor, batch);
  }

  /** Round edit badge drawn at a corner of the emblem or flag. */
  public static void drawBadge(final int x, final int y,
      final SpriteBatch batch, final boolean enabled)
  {
    // The badge size is at least 9 scaled pixels or 55% of the small line height. The circle
    // centre is offset by 45% of that toward smaller x and y from the given point.
    final float size = Math.max(UiDraw.scaleF(9.0f), UiPainter.lineHeightSmall() * 0.55f);
    final float center = size * 0.45f;
    final float circle_x = x - center;
    final float circle_y = y - center;

    // A backdrop-coloured circle 1.5 scaled pixels larger sits behind the badge and forms a ring
    // around it.
    UiPainter.drawCircle(circle_x, circle_y, UiDraw.scaleF(1.5f) + size,
        UiDraw.backdropColor, batch);

    UiPainter.drawCircle(circle_x, circle_y, size,
        enabled ? UiPainter.accent : UiDraw.inactiveColor, batch);

    final int frame_size = Math.round(size * 1.15f);
    final int icon = ImageAssets.tuneIcon;
    final float offset = frame_size / 2.0f;
    UiPainter.drawIconFrame(batch, icon,
        Math.round(circle_x - offset), Math.round(circle_y - offset), frame_size,
        enabled && UiDraw.hasPositiveTone()
            ? UiDraw.selectedBg
            : UiDraw.buttonBg);
  }

  /** Round clear badge with its own hit region, drawn at a corner of the emblem or flag. */
  public final void drawClearBadge(final SpriteBatch batch, final int x, final int y, final int hitId)
  {
    final float size = Math.max(UiDraw.scaleF(9.0f), UiPainter.lineHeightSmall() * 0.55f);
    final float center = size * 0.45f;
    final float circle_x = x - center;
    // Unlike drawBadge, the centre is offset toward larger y from the given point.
    final float circle_y = y + center;
    // The hit square is twice the size plus 6 scaled pixels, centred on the circle: size 9 gives 6
    // + 18 = 24.
    final int hitSize = Math.round(UiDraw.scaleF(6.0f) + size * 2.0f);
    final float hitOffset = hitSize / 2.0f;

    cellRect.set(Math.round(circle_x - hitOffset), Math.round(circle_y - hitOffset), hitSize, hitSize);
    registerHit(hitId, cellRect, true);
    final boolean hovered = isHovered(hitId);

    UiPainter.drawCircle(circle_x, circle_y, UiDraw.scaleF(1.5f) + size,
        UiDraw.backdropColor, batch);
    UiPainter.drawCircle(circle_x, circle_y, size,
        hovered ? UiPainter.dangerColor : UiDraw.inactiveColor, batch);

    final int frame_size = Math.round(size * 1.35f);
    final float offset = frame_size / 2.0f;
    UiPainter.drawIconFrame(batch, ImageAssets.closeIcon,
        Math.round(circle_x - offset), Math.round(circle_y - offset), frame_size, UiDraw.buttonBg);
    setTooltip(hitId, LanguageManager.translate("gov_design_clear"));
  }

  // ---- layout helpers ----

  public static int measureRowHeight()
  {
    // The medium line height, clamped to 16 to 22 scaled pixels. Aspect cards use it as the icon
    // size and the minimum name height.
    return Math.max(UiDraw.scale(16), Math.min(UiDraw.scale(22),
        UiPainter.lineHeightMedium()));
  }

  public static int measureFieldHeight()
  {
    return MathUtil.paddedAtLeast(16,
        UiPainter.lineHeightMedium(), UiDraw.scale(40));
  }

  public static int measurePreviewHeight()
  {
    // Returns the larger of the balanced minimum and the stacked title, gap and two info rows, so
    // the name and the regime and aspect lines fit beside the emblem.
    final int anchorTextHeight = UiPainter.lineHeightLarge()
        + UiPainter.lineHeightSmall() * 2;

    final int minimumBalancedHeight = MathUtil.paddedAtLeast(34,
        anchorTextHeight, UiDraw.scale(76));

    final int titleHeight = MathUtil.paddedAtLeast(10,
        UiPainter.lineHeightLarge(), UiDraw.scale(34));

    final int titleToInfoGap = UiDraw.scale(6);
    final int infoLineHeight = UiPainter.lineHeightSmall();
    final int infoGap = UiDraw.scale(8);

    final int contentHeight = titleHeight + titleToInfoGap + infoLineHeight + infoGap + infoLineHeight;

    return Math.max(minimumBalancedHeight, contentHeight);
  }

  public static int measureSectionHeaderHeight()
  {
    // Small line height plus 12 scaled pixels, shared by every section header and the offsets
    // below them.
    return UiPainter.lineHeightSmall() + UiDraw.scale(12);
  }

  /**
   * 5 gives "+5", -5 gives "-5", 0 gives "0".
   */
  public static String formatSigned(final int v) { return (v > 0 ? "+" : v < 0 ? "-" : "") + Math.abs(v); }

  public static Texture loadTexture(final byte [] png)
  {
    // null bytes give no texture.
    if (png == null)
      return null;

    try {
      final Pixmap bitmap = new Pixmap(png, 0, png.length);
      final Texture texture = new Texture(bitmap);
      texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      // The bitmap is disposed once the texture has been made from it.
      bitmap.dispose();
      return texture;
    } catch (Throwable t) {
      return null;
    }
  }

  public final void reset()
  {
    // Marks the summary stale, forces a re-validation on the next action bar, and drops the joined
    // aspect text.
    needsRebuild = true;
    refreshTimer = 0.0f;
    cachedAspectText = null;
  }

  public final float maxScroll()
  {
    // 0 when the content fits inside the scroll area.
    return Math.max(0.0f, scrollContentHeight - scrollArea.height);
  }

  public final int hitTest(final int screenX, final int screenY)
  {
    // Scans newest first, so a region registered later in the frame wins where rectangles overlap.
    // 0 means nothing was hit.
    for (int n = hitCount - 1; n >= 0; n--)
    {
      // The right and bottom edges are exclusive: a region at x 10 with width 5 covers x 10 to 14.
      if (screenX >= hitRegionX[n]
          && screenY >= hitRegionY[n]
          && screenX < hitRegionX[n] + hitRegionW[n]
          && screenY < hitRegionY[n] + hitRegionH[n]
          && (!hitRegionClipped[n] || scrollArea.contains(screenX, screenY)))
        return hitRegionCode[n];
    }

    return 0;
  }

  /** Word-wraps text to the given width; results are cached by font, width and text. */
  public final String [] wrapText(final int width, final String text,
      final boolean bodyFont)
  {
    final String source = text != null ? text : "";
    // The key separates fonts and widths: width 200, the body font and text "abc" give "B200|abc".
    final String key = (bodyFont ? "B" : "S") + width + "|" + source;

    // Linear lookup over at most 65 entries.
    final int index = wrapCacheKey.indexOf(key);

    if (index >= 0)
      return wrapCacheValue.get(index);

    final ArrayList<String> lines = new ArrayList<String>();
    final BitmapFont font = bodyFont ? UiDraw.bodyFont : UiDraw.labelFont;

    // Without the font, or with a width of 0 or less, the result is an empty array, which is
    // cached too.
    if (font != null && width > 0)
    {
      for (final String paragraph : source.split("\n"))
      {
        final StringBuilder line = new StringBuilder();

        for (final String word : paragraph.split(" "))
        {
          // Greedy wrapping: words are added while the line still fits. With width 100, if "aa bb"
          // fits but "aa bb cc" does not, the lines are "aa bb" and "cc". A single word wider than
          // the width gets its own line unbroken.
          final String candidate = line.length() == 0 ? word : line + " " + word;
          // Body font widths come from UiDraw.textWidth, small font widths from
          // UiPainter.measureText.
          final int candidate_width = bodyFont
              ? UiDraw.textWidth(font, candidate)
              : UiPainter.measureText(font, candidate);

          if (line.length() > 0 && candidate_width > width)
          {
            lines.add(line.toString());
            line.setLength(0);
            line.append(word);
          }
          else
          {
            line.setLength(0);
            line.append(candidate);
          }
        }

        if (line.length() > 0)
          lines.add(line.toString());
      }
    }

    final String [] value = lines.toArray(new String [0]);

    // Once more than 64 entries exist, the whole cache is dropped before the new entry is added,
    // rather than evicting one entry.
    if (wrapCacheKey.size() > 64)
    {
      wrapCacheKey.clear();
      wrapCacheValue.clear();
    }

    wrapCacheKey.add(key);
    wrapCacheValue.add(value);
    return value;
  }

  /** Draws up to maxLines wrapped lines in the small font; returns the y below them. */
  public final int drawWrapped(final int x, final int y, final int width, final int maxLines,
      final Color color, final SpriteBatch batch, final String text)
  {
    // Without the small font nothing is drawn and y comes back unchanged.
    if (UiDraw.labelFont == null)
      return y;

    final String[] lines = wrapText(width, text, false);
    final int shown = Math.min(lines.length, maxLines);

    for (int i = 0; i < shown; i++)
    {
      String line = lines[i];

      // When lines remain beyond maxLines, the last shown line is passed through a_2.h with " …"
      // and clipped to the width.
      if (i == shown - 1 && shown < lines.length)
        line = UiDraw.clipText(UiDraw.labelFont, com.esotericsoftware.kryonet.a_2.h(line, " \u2026"), width);

      UiDraw.drawLabel(x, UiPainter.lineHeightSmall() * i + y, color, batch, line);
    }

    // The returned y is below the lines actually drawn, not below all wrapped lines.
    return UiPainter.lineHeightSmall() * shown + y;
  }

  public final void registerHit(final int code, final UiPainter.Rect r, final boolean clipped)
  {
    // Regions are silently dropped once all 96 slots are used, and empty rectangles are never
    // stored.
    if (hitCount >= hitRegionCode.length || r.width <= 0 || r.height <= 0)
      return;

    // Clipped regions wholly above or below the scroll area are not registered, so content
    // scrolled out of view cannot take clicks.
    if (clipped && (r.maxY() <= scrollArea.y
        || r.y >= scrollArea.maxY()))
      return;

    final int i = hitCount;

    hitRegionCode[i] = code;
    hitRegionX[i] = r.x;
    hitRegionY[i] = r.y;
    hitRegionW[i] = r.width;
    hitRegionH[i] = r.height;
    hitRegionClipped[i] = clipped;

    hitCount = i + 1;
  }

  public final void setTooltip(final int id, final String title)
  {
    // Only the hovered region's text is kept; a null title leaves the current tooltip in place.
    if (hoveredRegion == id && title != null)
      tooltip = title;
  }
}
