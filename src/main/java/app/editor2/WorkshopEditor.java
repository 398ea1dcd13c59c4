/*
 * Drives a modal dialog for publishing a mod: name, description and visibility inputs, a preview
 * column, action buttons, and an upload overlay. On each call, render works the layout out again
 * from the screen size and fade time and stores every button and field rectangle in public fields.
 * The input callbacks then hit-test against those stored rectangles, so the most recent render
 * decides what a tap reaches. Text editing acts on whichever string focusedField selects, through
 * getText and setText, with cursorPos and selectAll as shared editing state. Buttons act on
 * release: touchDown records a pressed flag, and touchUp acts only if the release is still inside
 * the same rectangle. publish validates the input and enters the uploading state, which swallows
 * input until hide tears the dialog down.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.game.SoundManager.SoundEffect;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.InputProcessor;
import app.util.ButtonLayout;
import app.util.MathUtil;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.File;

import ru.nortarex.david.cgs.game.LanguageManager;

import app.input.InputAdapter;

/**
 * Overrides the key, touch, mouse and scroll callbacks declared by InputAdapter. A hidden editor returns
 * false from most of them so that other processors can receive the event.
 */
public final class WorkshopEditor extends InputAdapter {

    /**
     * Values of focusedField. They also choose which string getText and setText use and which
     * length cap insertText applies. Any value other than MODE_NAME or MODE_NOTE reads and writes
     * descText.
     */
    private static final int MODE_NAME = 0;
    private static final int MODE_DESC = 1;
    private static final int MODE_NOTE = 2; // описание изменения, только при обновлении

    /**
     * Caps enforced only by insertText, against the focused field. drawCounter turns a counter red
     * once the length reaches its cap, so "128 / 128" on the name is shown in red.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_DESC = 8000;
    private static final int MAX_NOTE = 400;

    /**
     * Visibility cycles 0, 1, 2 in touchUp. render labels 0 as public, 1 as friends and any other
     * value as private.
     */
    private static final int VIS_PUBLIC = 0;

    /**
     * Seconds for the fade-in to complete. render divides fadeTime by this and caps the result at
     * 1, so fadeTime 0.1 gives opacity 0.5.
     */
    private static final float fadeDuration = 0.2f;

    // Панель
    public int panelW, panelH;
    /**
     * Written by render and read back within the same call to anchor the action row to the panel
     * bottom.
     */
    public int panelX, panelY;
    // Кнопки
    public int publishBtn_x, publishBtn_y, publishBtn_w, publishBtn_h;
    /**
     * Rectangles recomputed by render and read by touchDown, touchUp and mouseMoved. A zero width
     * or height makes contains reject every point, which is how absent buttons are switched off.
     */
    public int cancelBtn_x, cancelBtn_y, cancelBtn_w, cancelBtn_h;
    // выбор превью и видимость
    public int imageBtn_x, imageBtn_y, imageBtn_w, imageBtn_h;
    public int visBtn_x, visBtn_y, visBtn_w, visBtn_h;
    /**
     * Zeroed in the publish layout. The openWorkshopBtn_w > 0 checks in the input handlers rely on
     * that.
     */
    public int openWorkshopBtn_x, openWorkshopBtn_y, openWorkshopBtn_w, openWorkshopBtn_h;
    // область кнопки возврата (при публикации обнуляется)
    public int dismissBtn_w, dismissBtn_h;
    // поля ввода
    public int nameBox_x, nameBox_y, nameBox_w, nameBox_h;
    /**
     * Read by touchDown to move focus. The note box has width 0 whenever it is not laid out.
     */
    public int descBox_x, descBox_y, descBox_w, descBox_h;
    // поле ввода причины обновления
    public int noteBox_x, noteBox_y, noteBox_w, noteBox_h;
    // кнопка закрыть в окне загрузки
    public int closeBtn_x, closeBtn_y, closeBtn_w, closeBtn_h;
    /**
     * Restored by hide and touchDown. When it refers to this editor, hide passes null instead, so
     * the editor is never handed back to itself.
     */
    public InputProcessor previousProcessor; // вернуть после hide()

    public boolean visible = false;

    /**
     * The three edited strings. getText and setText route to them by focusedField.
     */
    public String nameText = "";
    public String descText = "";
    public String noteText = ""; // причина обновления; "" — не указана
    public final boolean isUpdate = false;
    /**
     * Refreshed from validate on every render of the publish layout. While it is non-null, the
     * publish button uses the disabled colour and gets no hover tint.
     */
    public String errorMessage = null; // причина блокировки публикации; null — всё ок
    /**
     * Starts on the name field. setFocus is the path that changes it and moves the cursor.
     */
    public int focusedField = MODE_NAME;
    /**
     * Index into the focused string. It can be stale after focus or text changes, so each editing
     * path clamps it or recomputes it before slicing.
     */
    public int cursorPos = 0;
    /**
     * While set, the next backspace, forward delete or insertion replaces the whole focused field.
     * The name box also draws a highlight instead of the cursor.
     */
    public boolean selectAll = false; // выделено всё поле
    /**
     * Set by publish. While it is true, render paints the upload modal on top and the handlers
     * react only to the close button, Escape and Enter.
     */
    public boolean uploading = false;
    public boolean uploadDone = false;
    public String statusText = "";
    // текущий процент загрузки; -1 — неизвестен
    public int progressPercent = -1;
    public final String modPath = "";
    public int visibility = VIS_PUBLIC;
    public final long fileSize = 0L;
    // обложка укладывается в лимит
    public final boolean coverSizeAllowed = false;
    // обложка уменьшена под лимит
    public final boolean coverShrunk = false;
    // Предпросмотр картинки
    public Texture previewImage = null;
    /**
     * hide disposes previewImage only when this is set; otherwise the texture reference is just
     * dropped.
     */
    public boolean ownsPreview = false;
    // Прокрутка текстовых полей
    public float descScrollTop = 0f, noteScrollTop = 0f, lastTextHeight = 0f;
    public boolean publishPressed = false, publishHover = false;
    public boolean cancelPressed = false, cancelHover = false;
    public boolean imagePressed = false, imageHover = false;
    public boolean visPressed = false, visHover = false;
    public boolean openWorkshopPressed = false, openWorkshopHover = false;
    public boolean dismissPressed = false, closePressed = false;
    /**
     * The cursor is shown while (int)(cursorBlinkTime * 2) is even, which is the first half of
     * every second. Editing resets the value to 0 so the cursor reappears right after a change.
     * spinnerTime drives the dots and the sweep in the upload modal.
     */
    public float cursorBlinkTime = 0f, fadeTime = 0f, spinnerTime = 0f;
    /**
     * Set on Backspace key down and cleared on key up. keyHoldTime is reset to 0 on each press.
     */
    public boolean backspaceHeld = false;
    public float keyHoldTime = 0f;
    /**
     * Scratch colour reused by nearly every draw. Each draw sets it immediately before use, so its
     * value carries no meaning between calls.
     */
    public final Color tmpColor = new Color();
    /**
     * Shared measuring layout. Each use calls setText or f on it right before reading width,
     * height or runs.
     */
    public final GlyphLayout glyphLayout = new GlyphLayout();
    public final Color textTint = new Color();

    /**
     * Draws a full-size pixel quad, then a 2dp strip along the bottom edge at y + h - 2dp. The
     * values passed before the quad are black with 0.55 * alpha when focused and 0.3 * alpha
     * otherwise. The strip takes the accent colour when focused and the border colour otherwise.
     */
    public static void drawPanel(float alpha, int x, int y, int w, int h, SpriteBatch spriteBatch, boolean focused) {
        spriteBatch.setColor(0f, 0f, 0f, (focused ? 0.55f : 0.3f) * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, w, h);
        Color c = focused ? UiDraw.accentColor : UiDraw.borderColor;
        spriteBatch.setColor(c.r, c.g, c.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y + h - UiDraw.dp(2), w, UiDraw.dp(2));
        spriteBatch.setColor(Color.WHITE);
    }

    /**
     * Hit test, inclusive on all four edges. A non-positive width or height always returns false.
     * Example: a box at 10,10 sized 20x20 accepts 30,30 but rejects 31,30.
     */
    public static boolean contains(int px, int py, int bx, int by, int bw, int bh) {
        return bw > 0 && bh > 0 && px >= bx && px <= bx + bw && py >= by && py <= by + bh;
    }

    /**
     * Rounds the font line height up to whole pixels, falling back to 13dp when UiDraw.font is
     * null. The layout code stacks labels and boxes with it.
     */
    public static int lineHeight() {
        BitmapFont font = UiDraw.font;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(13);
    }

    /**
     * Keeps cursorPos within 0..length of the focused text, so substring calls that follow cannot
     * go out of range.
     */
    public final void clampCursor() {
        cursorPos = Math.max(0, Math.min(cursorPos, getText().length()));
    }

    /**
     * Any focusedField other than name or note falls through to descText.
     */
    public final String getText() {
        if (focusedField == MODE_NAME) return nameText;
        if (focusedField == MODE_NOTE) return noteText;
        return descText;
    }

    /**
     * With selectAll, clears the field and plays the click, even when the field is already empty.
     * Otherwise it removes the char before the cursor: "abc" with the cursor at 2 becomes "ac"
     * with the cursor at 1. At cursor 0 nothing changes and no sound plays.
     */
    public final void backspace() {
        String cur = getText();
        if (selectAll) {
            setText("");
            cursorPos = 0;
            selectAll = false;
            cursorBlinkTime = 0f;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return;
        }
        // Clamped first because the cursor may still point past the end of a shorter field after a
        // focus change.
        clampCursor();
        if (cursorPos > 0) {
            int i = cursorPos;
            String newText = cur.substring(0, i - 1) + cur.substring(cursorPos);
            setText(newText);
            i = cursorPos;
            cursorPos = i - 1;
            cursorBlinkTime = 0f;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
        }
    }

    /**
     * Returns at once when hidden, leaving every stored rectangle as it was. Until the first
     * visible call all rectangles are 0, so touches reach no button or field. The order is
     * backdrop, window, header, preview column, fields and action row, with the upload modal last
     * so that it covers the rest.
     */
    public final void render(SpriteBatch spriteBatch) {
        String modPath = this.modPath;
        long fileSize = this.fileSize;
        boolean isUpdate = this.isUpdate;
        if (!visible) return;

        // Kept at least 1 so the fits and centring below never work with a zero screen.
        int screenW = Math.max(1, UiDraw.screenWidth);
        int screenH = Math.max(1, UiDraw.screenHeight);
        float opacity = Math.min(1f, fadeTime / fadeDuration);

        // Затемнение
        spriteBatch.setColor(0f, 0f, 0f, opacity * 0.6f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, 0, 0, screenW, screenH);

        int padding = UiDraw.dp(22);
        // Height shared by the preview, visibility and page buttons.
        int buttonHeight = MathUtil.heightFor(16, lineHeight(), UiDraw.dp(34));
        int gap = UiDraw.dp(12);
        int panelW = MathUtil.clampSize(40, screenW, UiDraw.dp(880));
        int panelH = MathUtil.clampSize(40, screenH, UiDraw.dp(690));
        // The panel grows from 85% to full size while fading in. At opacity 0.5 the scale is
        // 0.925, so a panel fitted to 800px is drawn 740px wide.
        float scale = 0.85f + 0.15f * opacity;
        panelW = (int) (panelW * scale);
        panelH = (int) (panelH * scale);

        this.panelW = panelW;
        this.panelH = panelH;
        // Centred horizontally and pinned 20dp from the top, using the scaled size.
        this.panelX = (screenW - panelW) / 2;
        this.panelY = UiDraw.dp(20);

        spriteBatch.setColor(1f, 1f, 1f, opacity);
        UiDraw.drawWindow(spriteBatch, panelX, panelY, panelW, panelH);
        int x = panelX + padding, y = panelY, w = panelW - padding * 2;
        y += UiDraw.dp(16);

        applyAlpha(opacity);
        UiDraw.drawTitle(x, y + UiDraw.dp(2), tmpColor, spriteBatch, LanguageManager.translate("workshop_title"));

        String badgeText = LanguageManager.translate(isUpdate ? "workshop_state_update" : "workshop_state_new");
        BitmapFont font = UiDraw.font;
        GlyphLayout glyph = this.glyphLayout;
        glyph.setText(font, badgeText);
        // The badge width is the text width rounded up plus 18dp of padding. The badge sits flush
        // with the right edge of the content area.
        int badgeW = (int) Math.ceil(glyph.width) + UiDraw.dp(18);
        int badgeH = lineHeight() + UiDraw.dp(8);
        Color sc = isUpdate ? UiDraw.highlightColor : UiDraw.buttonColor;
        tmpColor.set(sc.r, sc.g, sc.b, opacity);
        UiDraw.fillBadge(spriteBatch, x + w - badgeW, y, badgeW, badgeH, tmpColor);
        Color tc = UiDraw.contrastColor(sc);
        tmpColor.set(tc.r, tc.g, tc.b, opacity);
        UiDraw.drawTextCentered(x + w - badgeW / 2, y + badgeH / 2, tmpColor, spriteBatch, badgeText);

        BitmapFont titleFont = UiDraw.largeFont;
        // Falls back to 22dp when no large font is set.
        int titleLineH = titleFont != null ? (int) Math.ceil(titleFont.getLineHeight()) : UiDraw.dp(22);
        // Steps down by the taller of the title line and the badge.
        y = MathUtil.below(8, Math.max(titleLineH, badgeH), y); // левый блок не уходит под плашку

        UiDraw.drawSeparator(x, y, w, UiDraw.borderColor, spriteBatch);
        y += UiDraw.dp(12);
        // левая колонка
        int colW = Math.min(UiDraw.dp(220), w / 3);
        // Example: a 220px column gives a preview frame 123px tall, since 220 * 0.56 = 123.2,
        // truncated.
        int imgW = colW, imgH = (int) (imgW * 0.56f); // 16:9
        spriteBatch.setColor(1f, 1f, 1f, opacity);
        UiDraw.drawFramedBox(spriteBatch, x, y, imgW, imgH, UiDraw.previewFillColor, UiDraw.borderColor, 2);
        // Letterboxes the image inside the frame minus a 2dp inset. It starts at full inner width,
        // and if the height that follows is too tall, it fits the height instead. Example: inner
        // 216x119 with a square image first gives 216x216, which is too tall, so the image is
        // drawn 119x119.
        if (previewImage != null) {
            int inset = UiDraw.dp(2);
            int aw = imgW - inset * 2, ah = imgH - inset * 2;
            float aspect = (float) previewImage.getWidth() / previewImage.getHeight();
            int dw = aw, dh = (int) (dw / aspect);
            if (dh > ah) {
                dh = ah;
                dw = (int) (dh * aspect);
            }
            spriteBatch.setColor(1f, 1f, 1f, opacity);
            spriteBatch.draw(previewImage,
                    Align.centerIn(aw, dw, 2, x + inset),
                    Align.centerIn(ah, dh, 2, y + inset),
                    dw, dh, 0, 0, previewImage.getWidth(), previewImage.getHeight(), false, true);
        } else {
            tmpColor.set(UiDraw.labelColor.r, UiDraw.labelColor.g, UiDraw.labelColor.b, 0.5f * opacity);
            UiDraw.drawTextCentered(x + imgW / 2, y + imgH / 2, tmpColor, spriteBatch, LanguageManager.translate("workshop_preview_missing"));
        }
        spriteBatch.setColor(Color.WHITE);

        // кнопка загрузить превью
        imageBtn_x = x;
        // Placed 6dp below the preview frame and as wide as it.
        imageBtn_y = y + imgH + UiDraw.dp(6);
        imageBtn_w = imgW;
        imageBtn_h = buttonHeight;
        drawButton(spriteBatch, imageBtn_x, imageBtn_y, imageBtn_w, imageBtn_h,
                LanguageManager.translate("workshop_pick_image"), UiDraw.buttonColor, imageHover, imagePressed, opacity, true);

        // без пути к моду дальше рисовать нечего
        if (modPath.isEmpty()) throw null;
        String fn = new File(modPath).getName();
        String status;
        Color statusColor;
        // The status line is picked in priority order. fileSize 0 or below always shows the
        // missing-preview text. Next comes an over-limit size in the error colour, then the shrunk
        // notice, and otherwise the file name plus size.
        if (fileSize <= 0) {
            status = LanguageManager.translate("workshop_preview_missing");
            statusColor = UiDraw.mutedColor;
        } else if (!coverSizeAllowed) {
            status = Align.concat(new StringBuilder(), fileSize, " KB");
            statusColor = UiDraw.errorColor;
        } else if (coverShrunk) {
            status = LanguageManager.format("workshop_preview_shrunk", String.valueOf(fileSize));
            statusColor = UiDraw.infoColor;
        } else {
            // имя файла и размер
            String fnFit = UiDraw.fitText(UiDraw.font, fn, 0.66f * imgW);
            status = Align.concat(new StringBuilder().append(fnFit).append("  "), fileSize, " KB");
            statusColor = UiDraw.infoColor;
        }
        tmpColor.set(statusColor.r, statusColor.g, statusColor.b, opacity);
        int statusY = imageBtn_y + imageBtn_h + UiDraw.dp(6);
        UiDraw.drawText(x, statusY, tmpColor, spriteBatch, UiDraw.fitText(UiDraw.font, status, imgW));

        // справа: поля
        int rx = x + imgW + UiDraw.dp(16), rw = w - imgW - UiDraw.dp(16);
        applyAlpha(opacity);
        UiDraw.drawText(rx, y, tmpColor, spriteBatch, LanguageManager.translate("workshop_field_name"));
        drawCounter(spriteBatch, rx + rw, y, nameText.length(), MAX_NAME, opacity);
        int labelY = MathUtil.below(4, lineHeight(), y);

        nameBox_x = rx;
        nameBox_y = labelY;
        nameBox_w = rw;
        nameBox_h = MathUtil.heightFor(20, lineHeight(), UiDraw.dp(38));
        boolean focusedName = focusedField == MODE_NAME;
        drawPanel(opacity, nameBox_x, nameBox_y, nameBox_w, nameBox_h, spriteBatch, focusedName);
        int ftx = nameBox_x + UiDraw.dp(10);
        int innerW = nameBox_w - UiDraw.dp(20);
        // базовая линия по центру поля
        int textBaseline = nameBox_y + (nameBox_h + (int) UiDraw.font.getCapHeight()) / 2;
        // выделение всего имени
        if (focusedName && selectAll && !nameText.isEmpty()) {
            glyph.setText(UiDraw.font, nameText);
            spriteBatch.setColor(UiDraw.highlightColor.r, UiDraw.highlightColor.g, UiDraw.highlightColor.b, opacity * 0.8f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, ftx - UiDraw.dp(2), nameBox_y + UiDraw.dp(6),
                    Math.min((int) glyph.width + UiDraw.dp(4), innerW), nameBox_h - UiDraw.dp(12));
            spriteBatch.setColor(Color.WHITE);
        }
        Color tNameColor = textColor(focusedName);
        tmpColor.set(tNameColor.r, tNameColor.g, tNameColor.b, opacity);
        // обрезать по ширине поля, чтобы длинное имя не лезло за правую границу
        String shownName = UiDraw.fitText(UiDraw.font, nameText, innerW);
        UiDraw.drawText(ftx, textBaseline - (int) UiDraw.font.getCapHeight(), tmpColor, spriteBatch, shownName);
        // курсор в имени
        if (focusedName && !selectAll && ((int) (cursorBlinkTime * 2)) % 2 == 0) {
            glyph.setText(UiDraw.font, nameText.substring(0, Math.min(cursorPos, nameText.length())));
            int cx = ftx + Math.min((int) glyph.width, innerW);
            spriteBatch.setColor(tNameColor.r, tNameColor.g, tNameColor.b, opacity);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, cx, nameBox_y + UiDraw.dp(8), UiDraw.dp(2), nameBox_h - UiDraw.dp(16));
            spriteBatch.setColor(Color.WHITE);
        }

        // The visibility row sits 10dp below the name box.
        int inputsY = MathUtil.below(10, nameBox_h, labelY); // ряд под полем имени
        // видимость
        visBtn_x = rx;
        visBtn_y = inputsY;
        visBtn_w = isUpdate ? MathUtil.share(8, rw, 2) : Math.min(UiDraw.dp(260), rw); // при обновлении делит ряд с кнопкой страницы
        visBtn_h = buttonHeight;
        // 0 is public, 1 is friends, and every other value is private.
        String visLabel = visibility == VIS_PUBLIC ? LanguageManager.translate("workshop_vis_public")
                : (visibility == 1 ? LanguageManager.translate("workshop_vis_friends") : LanguageManager.translate("workshop_vis_private"));
        drawButton(spriteBatch, visBtn_x, visBtn_y, visBtn_w, visBtn_h,
                LanguageManager.format("workshop_visibility", visLabel), UiDraw.buttonColor, visHover, visPressed, opacity, true);

        // The publish layout lives in this branch, which returns at its end. Only an update
        // reaches the code after it.
        if (!isUpdate) {
            // при публикации кнопок страницы и возврата нет
            openWorkshopBtn_w = 0;
            openWorkshopBtn_h = 0;
            dismissBtn_w = 0;
            dismissBtn_h = 0;

            // описание
            int dy = Math.max(lineHeight() + statusY, inputsY + buttonHeight) + gap;
            BitmapFont smallFont = UiDraw.smallFont;
            int actionH = MathUtil.heightFor(18,
                    smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.dp(17), UiDraw.dp(40));
            // кнопки действий внизу панели
            int actionY = MathUtil.above(18, this.panelY + this.panelH, actionH);
            // при обновлении под описанием нужно место для поля причины
            int noteReserve = isUpdate ? (lineHeight() + UiDraw.dp(4) + Math.max(UiDraw.dp(52), lineHeight() * 3)) : 0;

            applyAlpha(opacity);
            UiDraw.drawText(x, dy, tmpColor, spriteBatch, LanguageManager.translate("workshop_field_desc"));
            drawCounter(spriteBatch, x + w, dy, descText.length(), MAX_DESC, opacity);
            int descLabelY = MathUtil.below(4, lineHeight(), dy);

            descBox_x = x;
            descBox_y = descLabelY;
            descBox_w = w;
            // The box fills down to 12dp above the action row, less any note reserve, and is never
            // shorter than 70dp.
            descBox_h = Math.max(UiDraw.dp(70), actionY - UiDraw.dp(12) - noteReserve - descLabelY);
            drawTextBox(spriteBatch, MODE_DESC, descBox_x, descBox_y, descBox_w, descBox_h, "workshop_desc_hint", opacity);

            // причина обновления под полем описания
            int noteLabelY = MathUtil.below(8, descBox_h, descLabelY);
            if (isUpdate) {
                applyAlpha(opacity);
                UiDraw.drawText(x, noteLabelY, tmpColor, spriteBatch, LanguageManager.translate("workshop_field_note"));
                drawCounter(spriteBatch, x + w, noteLabelY, noteText.length(), MAX_NOTE, opacity);
                int noteBoxY = MathUtil.below(4, lineHeight(), noteLabelY);
                noteBox_x = x;
                noteBox_y = noteBoxY;
                noteBox_w = w;
                noteBox_h = Math.max(UiDraw.dp(52), lineHeight() * 3);
                drawTextBox(spriteBatch, MODE_NOTE, noteBox_x, noteBox_y, noteBox_w, noteBox_h, "workshop_note_hint", opacity);
            } else {
                // поле причины есть только при обновлении
                noteBox_w = 0;
                noteBox_h = 0;
            }

            // Publish sits at the right edge, at most 230dp or half the width. Cancel sits 10dp to
            // its left, at most 150dp or a third of the width.
            publishBtn_w = Math.min(UiDraw.dp(230), w / 2);
            publishBtn_h = actionH;
            publishBtn_x = x + w - publishBtn_w;
            publishBtn_y = actionY;

            cancelBtn_w = Math.min(UiDraw.dp(150), w / 3);
            cancelBtn_h = actionH;
            cancelBtn_x = publishBtn_x - cancelBtn_w - UiDraw.dp(10);
            cancelBtn_y = actionY;

            // ошибка — между левым краем и кнопками
            errorMessage = validate();
            if (errorMessage != null) {
                tmpColor.set(UiDraw.errorColor.r, UiDraw.errorColor.g, UiDraw.errorColor.b, opacity);
                // The error is drawn only when more than 60dp separates the left edge from the
                // cancel button, and it is truncated to fit that space.
                int errWrapW = cancelBtn_x - x - UiDraw.dp(10);
                if (errWrapW > UiDraw.dp(60)) {
                    String errLine = UiDraw.fitText(UiDraw.font, errorMessage, errWrapW);
                    UiDraw.drawText(x, UiDraw.centerBaseline(UiDraw.font, actionY, actionH), tmpColor, spriteBatch, errLine);
                }
            }
            drawButton(spriteBatch, cancelBtn_x, cancelBtn_y, cancelBtn_w, cancelBtn_h,
                    LanguageManager.translate("menu_cancel"), UiDraw.buttonColor, cancelHover, cancelPressed, opacity, false);
            // An invalid form draws publish in the disabled colour and ignores hover. publish()
            // still validates again on its own.
            drawButton(spriteBatch, publishBtn_x, publishBtn_y, publishBtn_w, publishBtn_h,
                    LanguageManager.translate(isUpdate ? "editor_update_mod" : "editor_publish"),
                    errorMessage == null ? UiDraw.accentColor : UiDraw.disabledColor,
                    errorMessage == null && publishHover, publishPressed, opacity, false);

            spriteBatch.setColor(Color.WHITE);

            // Everything after this line is the upload modal, drawn over the finished panel.
            if (!uploading) return;

            // Модал загрузки
            spriteBatch.setColor(0f, 0f, 0f, 0.78f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, 0, 0, screenW, screenH);

            int uploadW = MathUtil.clampSize(40, screenW, UiDraw.dp(460)), uploadH = UiDraw.dp(220);
            int ux = (screenW - uploadW) / 2, uy = (screenH - uploadH) / 2;
            spriteBatch.setColor(1f, 1f, 1f, 1f);
            UiDraw.drawWindow(spriteBatch, ux, uy, uploadW, uploadH);

            tmpColor.set(UiDraw.labelColor.r, UiDraw.labelColor.g, UiDraw.labelColor.b, 1f);
            // Adds 0 to 3 dots, changing twice a second. spinnerTime 1.6 gives (int)3.2 % 4 = 3
            // dots, and 2.0 gives 4 % 4 = 0.
            String uploadTitle = uploadDone ? LanguageManager.translate("workshop_done") : (LanguageManager.translate("workshop_please_wait") + "....".substring(0, ((int) (spinnerTime * 2)) % 4));
            UiDraw.drawHeadingCentered(ux + uploadW / 2, uy + UiDraw.dp(42), tmpColor, spriteBatch, uploadTitle);
            tmpColor.set(UiDraw.labelColor.r, UiDraw.labelColor.g, UiDraw.labelColor.b, 0.85f);
            UiDraw.drawTextCentered(ux + uploadW / 2, uy + UiDraw.dp(86), tmpColor, spriteBatch, UiDraw.fitText(UiDraw.font, statusText, uploadW - UiDraw.dp(40)));

            // полоса прогресса / спиннер
            int uby = uy + UiDraw.dp(108);
            int barW = uploadW - UiDraw.dp(60), barH = UiDraw.dp(12);
            int bx = ux + UiDraw.dp(30), by = uby;
            spriteBatch.setColor(0f, 0f, 0f, 0.35f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, bx, by, barW, barH);
            // The fill multiplies before dividing, to keep integer precision. Example: 45% of a
            // 400px bar fills 180px, 0% still shows 1px, and 150% is capped at the full width.
            if (progressPercent >= 0) {
                spriteBatch.setColor(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, 1f);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, bx, by, Math.max(1, Math.min(100, progressPercent) * barW / 100), barH);
            } else {
                // неопределённость: бегущий блок
                float sweepTime = (spinnerTime * 0.6f) % 1f;
                int blockW = Math.max(UiDraw.dp(30), barW / 5), travel = barW - blockW;
                spriteBatch.setColor(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, 1f);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, bx + (int) (travel * sweepTime), by, blockW, barH);
            }
            spriteBatch.setColor(Color.WHITE);

            // кнопка закрыть
            closeBtn_w = UiDraw.dp(150);
            closeBtn_h = UiDraw.dp(38);
            closeBtn_x = Align.centerIn(uploadW, closeBtn_w, 2, ux);
            closeBtn_y = uy + uploadH - closeBtn_h - UiDraw.dp(20);
            drawButton(spriteBatch, closeBtn_x, closeBtn_y, closeBtn_w, closeBtn_h,
                    LanguageManager.translate(uploadDone ? "workshop_close" : "workshop_hide"), uploadDone ? UiDraw.accentColor : UiDraw.buttonColor, false, closePressed, 1f, true);
            spriteBatch.setColor(Color.WHITE);
            return;
        }

        // при обновлении рядом с видимостью — кнопка страницы
        openWorkshopBtn_w = rw - visBtn_w - UiDraw.dp(8);
        openWorkshopBtn_h = buttonHeight;
        openWorkshopBtn_x = rx + rw - openWorkshopBtn_w;
        openWorkshopBtn_y = inputsY;
        drawButton(spriteBatch, openWorkshopBtn_x, openWorkshopBtn_y, openWorkshopBtn_w, openWorkshopBtn_h,
                LanguageManager.translate("workshop_open_page"), UiDraw.highlightColor, openWorkshopHover, openWorkshopPressed, opacity, true);
        int hintY = inputsY + buttonHeight + UiDraw.dp(8);
        tmpColor.set(UiDraw.infoColor.r, UiDraw.infoColor.g, UiDraw.infoColor.b, opacity);
        throw null;
    }

    /**
     * A pressed button passes offset 2 to both the body and the label centring, so the label moves
     * with the body. Hover mixes 18% white into the fill. The label colour is the contrast of the
     * base colour, and the label is truncated to the width minus 14dp. bigFont chooses the regular
     * font over the small one.
     */
    public final void drawButton(SpriteBatch spriteBatch, int x, int y, int w, int h,
                                 String label, Color hot, boolean hover, boolean pressed, float alpha, boolean bigFont) {
        int press = pressed ? 2 : 0;
        tmpColor.set(hot.r, hot.g, hot.b, alpha);
        if (hover) tmpColor.lerp(1f, 1f, 1f, alpha, 0.18f);
        UiDraw.drawButtonBody(x, y, w, h, press, tmpColor, spriteBatch);
        Color tc = UiDraw.contrastColor(hot);
        tmpColor.set(tc.r, tc.g, tc.b, alpha);
        BitmapFont labelFont = bigFont ? UiDraw.font : UiDraw.smallFont;
        String fitted = UiDraw.fitText(labelFont, label, w - UiDraw.dp(14));
        if (bigFont)
            UiDraw.drawTextCentered(ButtonLayout.center(w, 2, x, press), ButtonLayout.center(h, 2, y, press), tmpColor, spriteBatch, fitted);
        else
            UiDraw.drawSmallTextCentered(ButtonLayout.center(w, 2, x, press), ButtonLayout.center(h, 2, y, press), tmpColor, spriteBatch, fitted);
    }

    /**
     * Счётчик символов, выровненный по правому краю: ширину вычитаем вручную.
     */
    public final void drawCounter(SpriteBatch spriteBatch, int rightX, int y, int len, int max, float alpha) {
        // At or over max the counter uses a fixed red (0.75, 0.15, 0.15); otherwise it uses the
        // label colour at 60% alpha. The measured width is subtracted so that the text ends at
        // rightX.
        String s = len + " / " + max;
        BitmapFont counterFont = UiDraw.font;
        GlyphLayout gl = glyphLayout;
        gl.setText(counterFont, s);
        float over = 0.75f, warn = 0.15f;
        if (len >= max)
            tmpColor.set(over, warn, warn, alpha);
        else
            tmpColor.set(UiDraw.labelColor.r, UiDraw.labelColor.g, UiDraw.labelColor.b, alpha * 0.6f);
        UiDraw.drawText(rightX - (int) gl.width, y, tmpColor, spriteBatch, s);
    }

    /**
     * Многострочное поле ввода с переносом и прокруткой.
     */
    public final void drawTextBox(SpriteBatch spriteBatch, int field, int bx, int by, int bw, int bh, String placeholderKey, float alpha) {
        boolean focused = focusedField == field;
        drawPanel(alpha, bx, by, bw, bh, spriteBatch, focused);
        String value = field == MODE_NOTE ? noteText : descText;
        // Text is inset 10dp on each side, plus 6dp more on the right for the scrollbar.
        int ftx = bx + UiDraw.dp(10), ftw = bw - UiDraw.dp(20) - UiDraw.dp(6);
        int labelY = by + UiDraw.dp(8), labelH = bh - UiDraw.dp(16);

        String text = value.isEmpty() && !focused ? LanguageManager.translate(placeholderKey) : value;
        boolean ph = value.isEmpty() && !focused;
        BitmapFont boxFont = UiDraw.font;
        // A single space is measured when the text is empty, so the layout height is one line
        // rather than zero.
        String measureText = text.isEmpty() ? " " : text;
        // высота вёрстки с переносом нужна для прокрутки
        glyphLayout.setText(boxFont, measureText, 0, measureText.length(), Color.WHITE, ftw, 8, true, null);
        float textH = lastTextHeight = glyphLayout.height;
        // This is the only place the scroll offsets are bounded. Example: 300px of text in a 100px
        // box allows offsets from 0 to 200.
        float maxScroll = Math.max(0, textH - labelH);
        float scroll = Math.max(0, Math.min(field == MODE_NOTE ? noteScrollTop : descScrollTop, maxScroll));
        if (field == MODE_NOTE) noteScrollTop = scroll;
        else descScrollTop = scroll;

        // обрезаем текст по полю (GL_SCISSOR_TEST)
        spriteBatch.flush();
        AppSupport.gl.glEnable(3089);
        // The top-down layout y is converted to a bottom-up origin. Example: screen 720, labelY
        // 300, labelH 100 gives 320.
        HdpiUtils.glScissor(bx, UiDraw.screenHeight - labelY - labelH, bw, labelH);
        float textBaselineTop = labelY - scroll; // верх текста с учётом прокрутки
        Color ctc = textColor(focused);
        float a = ph ? alpha * 0.45f : alpha;
        tmpColor.set(ctc.r, ctc.g, ctc.b, a);
        // The font colour is set for this text and restored to white afterwards, so other users of
        // UiDraw.font are not left tinted.
        UiDraw.font.setColor(tmpColor);
        UiDraw.font.draw(spriteBatch, text, ftx, textBaselineTop + UiDraw.font.getCapHeight() + UiDraw.dp(2), ftw, 8, true);
        UiDraw.font.setColor(Color.WHITE); // вернуть цвет шрифта

        // курсор
        if (focused && !ph && ((int) (cursorBlinkTime * 2)) % 2 == 0) {
            String all = getText();
            String fullText = all.substring(0, Math.max(0, Math.min(cursorPos, all.length())));
            // строка курсора по высоте вёрстки текста до него
            glyphLayout.setText(UiDraw.font, com.esotericsoftware.kryonet.a_2.h(fullText, "\u200b"), Color.WHITE, ftw, 8, true);
            float stride = UiDraw.font.getLineHeight();
            // The cursor row is the layout height divided by the line height, rounded and at least
            // 1. Example: height 54 with stride 18 gives row 3 and lineY 36.
            int lineCount = Math.max(1, Math.round(glyphLayout.height / stride));
            float lineY = (lineCount - 1) * stride;
            int lastLineIndex = fullText.lastIndexOf('\n');
            String lastLine = lastLineIndex >= 0 ? fullText.substring(lastLineIndex + 1) : fullText;
            // курсор по ширине только последней строки
            glyphLayout.setText(UiDraw.font, lastLine, Color.WHITE, ftw, 8, true);
            // Uses the width of the last glyph run, or 0 when there are no runs, as right after a
            // newline. The result is capped at the wrap width.
            float runExtent = 0f;
            Array runs = glyphLayout.runs;
            if (runs.size > 0) {
                GlyphLayout.GlyphRun r = (GlyphLayout.GlyphRun) runs.peek();
                runExtent = r.width;
            }
            float cursorX = Math.min(runExtent, ftw);
            spriteBatch.setColor(ctc.r, ctc.g, ctc.b, alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, (int) (ftx + cursorX), (int) (textBaselineTop + lineY),
                    UiDraw.dp(2), (int) UiDraw.font.getLineHeight());
            spriteBatch.setColor(Color.WHITE);
        }

        spriteBatch.flush();
        AppSupport.gl.glDisable(3089);

        // полоса прокручивания
        if (maxScroll > 0) {
            int sbx = bx + bw - UiDraw.dp(7);
            spriteBatch.setColor(1f, 1f, 1f, 0.15f * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, sbx, labelY, UiDraw.dp(4), labelH);
            int thH = Math.max(UiDraw.dp(20), (int) (labelH / lastTextHeight * labelH));
            int thY = labelY + (int) (scroll / maxScroll * (labelH - thH));
            spriteBatch.setColor(1f, 1f, 1f, 0.55f * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, sbx, thY, UiDraw.dp(4), thH);
            spriteBatch.setColor(Color.WHITE);
        }
    }

    // Цвет текста поля зависит от фокуса.
    public final Color textColor(boolean focused) {
        float f = focused ? 0.55f : 0.3f;
        float r = UiDraw.inputBaseColor.r * (1 - f);
        float g = UiDraw.inputBaseColor.g * (1 - f), b = UiDraw.inputBaseColor.b * (1 - f);
        textTint.set(r, g, b, 1f);
        return UiDraw.contrastColor(textTint);
    }

    /**
     * Moves the cursor to the end only when the focus really changes. Refocusing the same field
     * keeps the cursor where it was, but always clears selectAll and restarts the blink.
     */
    public final void setFocus(int field) {
        if (focusedField != field) {
            focusedField = field;
            cursorPos = getText().length();
        }
        selectAll = false;
        cursorBlinkTime = 0f;
    }

    /**
     * Loads the label colour at the given alpha into tmpColor for the next text draw.
     */
    public final void applyAlpha(float alpha) {
        tmpColor.set(UiDraw.labelColor.r, UiDraw.labelColor.g, UiDraw.labelColor.b, alpha);
    }

    /**
     * Null or empty input returns before anything else, so selectAll stays set. With selectAll the
     * field counts as empty, which means a full field can still be replaced. Example: a 128-char
     * name with selectAll becomes "x" when x is typed. Otherwise the chunk is cut to the remaining
     * room: 126 chars plus a 5-char paste inserts 2, and the cursor advances 2.
     */
    public final void insertText(String chunk) {
        if (chunk == null || chunk.isEmpty()) return;
        String cur = getText();
        if (selectAll) {
            cursorPos = 0;
            selectAll = false;
            cur = "";
        }
        clampCursor();
        String inserted = chunk;
        int maxLen = (focusedField == MODE_NAME ? MAX_NAME : (focusedField == MODE_NOTE ? MAX_NOTE : MAX_DESC));
        int room = maxLen - cur.length();
        if (room <= 0) return;
        if (inserted.length() > room) inserted = inserted.substring(0, room);
        String newText = cur.substring(0, cursorPos) + inserted + cur.substring(cursorPos);
        setText(newText);
        int i = cursorPos;
        cursorPos = i + inserted.length();
        cursorBlinkTime = 0f;
    }

    /**
     * Returns the first blocking problem as translated text, or null when publishing may proceed.
     * The checks are an empty or whitespace-only name, then an oversized cover, which counts only
     * when fileSize is positive.
     */
    public final String validate() {
        if (nameText.trim().isEmpty()) return LanguageManager.translate("workshop_err_name_empty");
        if (fileSize > 0 && !coverSizeAllowed) return LanguageManager.translate("workshop_err_cover_big");
        return null;
    }

    /**
     * Writes to the same field that getText reads, by the same focusedField rule.
     */
    public final void setText(String s) {
        if (focusedField == MODE_NAME) nameText = s;
        else if (focusedField == MODE_NOTE) noteText = s;
        else descText = s;
    }

    // публикация
    public final void publish() {
        if (uploading) return;
        if (nameText.trim().isEmpty()) {
            setFocus(MODE_NAME);
            return;
        }
        String err = validate();
        if (err != null) {
            if (fileSize <= 0 || coverSizeAllowed) return;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return;
        }
        uploading = true;
        uploadDone = false;
        progressPercent = -1;
        statusText = LanguageManager.translate("workshop_status_starting");
        SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);

        throw null;
    }

    /**
     * Disposes the preview only when ownsPreview is set, then clears both fields and hides the
     * onscreen keyboard. previousProcessor is handed back only when M still refers to this editor,
     * and null is used when it points to the editor itself. previousProcessor is cleared in every
     * case.
     */
    public final void hide() {
        visible = false;
        Texture preview = previewImage;
        if (preview != null && ownsPreview) preview.dispose();
        previewImage = null;
        ownsPreview = false;
        AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
        if (Budget.inputHandler.getInputProcessor() == this) {
            AppSupport.inputHandler.setInputProcessor(previousProcessor == this ? null : previousProcessor);
        }
        previousProcessor = null;
    }

    // клавиатура
    @Override
    public final boolean keyDown(int keycode) {
        if (!visible) return false;

        if (uploading) {
            if (keycode == Keys.ESCAPE || keycode == Keys.ENTER) {
                hide();
            }
            return true;
        }

        boolean ctrl = AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_LEFT) || AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_RIGHT);

        // ctrl-комбинации ловим здесь по keycode
        if (keycode == Keys.BACKSPACE) {
            backspaceHeld = true;
            keyHoldTime = 0f;
            if (ctrl) selectAll = true;
            backspace();
        } else if (keycode == Keys.FORWARD_DEL) {
            String cur = getText();
            clampCursor();
            if (selectAll) {
                setText("");
                cursorPos = 0;
                selectAll = false;
            } else if (cursorPos < cur.length()) {
                String before = cur.substring(0, cursorPos);
                String after = cur.substring(cursorPos + 1);
                setText(before + after);
            }
        } else if (keycode == Keys.ENTER) {
            // Enter в имени публикует, в текстовых полях — новая строка
            if (focusedField == MODE_NAME) publish();
            else insertText("\n");
        } else if (keycode == Keys.TAB) {
            // по кругу: имя, описание (+ причина при обновлении)
            setFocus(focusedField == MODE_NAME ? MODE_DESC : (focusedField == MODE_DESC && isUpdate ? MODE_NOTE : MODE_NAME));
        } else if (keycode == Keys.ESCAPE) {
            hide();
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
        } else if (keycode == Keys.LEFT) {
            selectAll = false;
            // Only the lower bound is applied here. clampCursor or the min in the other paths
            // bounds the upper end.
            cursorPos = Math.max(0, cursorPos - 1);
            cursorBlinkTime = 0f;
        } else if (keycode == Keys.RIGHT) {
            selectAll = false;
            cursorPos = Math.min(getText().length(), cursorPos + 1);
            cursorBlinkTime = 0f;
        } else if (keycode == Keys.HOME) {
            selectAll = false;
            cursorPos = 0;
            cursorBlinkTime = 0f;
        } else if (keycode == Keys.END) {
            selectAll = false;
            cursorPos = getText().length();
            cursorBlinkTime = 0f;
        } else if (keycode == Keys.UP || keycode == Keys.DOWN) {
            // в текстовых полях (описание/причина) стрелки прокручивают по две строки
            boolean inBox = focusedField == MODE_DESC || focusedField == MODE_NOTE;
            if (inBox) {
                float current = focusedField == MODE_NOTE ? noteScrollTop : descScrollTop;
                float dy = keycode == Keys.UP ? -1 : 1;
                float scrolledTo = UiDraw.font.getLineHeight() * dy * 2 + current;
                if (focusedField == MODE_NOTE) noteScrollTop = scrolledTo;
                else descScrollTop = scrolledTo;
            }
        } else if (ctrl && keycode == Keys.A) {
            selectAll = true;
            cursorBlinkTime = 0f;
        } else if (ctrl && keycode == Keys.V) {
            String clip = Budget.platformConfig.getClipboard().getContents();
            if (clip != null) {
                // переводы строк сохраняются только в многострочных полях; \r\n схлопывается в один \n
                boolean multiline = focusedField == MODE_DESC || focusedField == MODE_NOTE;
                StringBuilder sb = new StringBuilder(clip.length());
                for (int i = 0; i < clip.length(); i++) {
                    char ch = clip.charAt(i);
                    if (ch == '\r') {
                        if (multiline && !(i + 1 < clip.length() && clip.charAt(i + 1) == '\n')) sb.append('\n');
                    } else {
                        boolean keep = ch == '\n' ? multiline : (ch == '\t' ? false : !Character.isISOControl(ch));
                        if (keep) sb.append(ch);
                    }
                }
                insertText(sb.toString());
            }
        } else if (ctrl && keycode == Keys.C) {
            // копировать текущее поле целиком
            Budget.platformConfig.getClipboard().setContents(getText());
        }
        return true;
    }

    @Override
    public final boolean keyTyped(char character) {
        if (!visible) return false;
        if (uploading) return true;

        if (AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_LEFT) || AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_RIGHT)) return false;

        if (character == '\b' || character == '\n' || character == '\r' || character == '\t') return true;
        // управляющие символы не вставляем
        boolean multi = focusedField == MODE_DESC || focusedField == MODE_NOTE;
        // Control chars are filtered out before insertText applies the length cap.
        boolean ok = multi ? (character == '\n' || (!Character.isISOControl(character))) : (character != '\n' && !Character.isISOControl(character));
        if (!ok) return true;

        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public final boolean keyUp(int keycode) {
        if (!visible) return false;
        if (keycode == Keys.BACKSPACE) backspaceHeld = false;
        return true;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        if (!visible || uploading) return true;
        cancelHover = contains(screenX, screenY, cancelBtn_x, cancelBtn_y, cancelBtn_w, cancelBtn_h);
        publishHover = contains(screenX, screenY, publishBtn_x, publishBtn_y, publishBtn_w, publishBtn_h);
        imageHover = contains(screenX, screenY, imageBtn_x, imageBtn_y, imageBtn_w, imageBtn_h);
        visHover = contains(screenX, screenY, visBtn_x, visBtn_y, visBtn_w, visBtn_h);
        openWorkshopHover = openWorkshopBtn_w > 0 && contains(screenX, screenY, openWorkshopBtn_x, openWorkshopBtn_y, openWorkshopBtn_w, openWorkshopBtn_h);
        return true;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        if (!visible) return true;
        if (uploading) return true;
        // колесо прокручивает описание
        float line = UiDraw.font.getLineHeight();
        descScrollTop += line * amountY * 2;
        return true;
    }

    @Override
    public final boolean touchDown(int x, int y, int pointer, int button) {
        if (!visible) {
            if (Budget.inputHandler.getInputProcessor() == this) {
                if (previousProcessor != null && previousProcessor != this) {
                    AppSupport.inputHandler.setInputProcessor(previousProcessor);
                    previousProcessor = null;
                }
            }
            return false;
        }
        if (uploading) {
            // модал загрузки проглатывает все тапы; закрыть — только по кнопке
            if (contains(x, y, closeBtn_x, closeBtn_y, closeBtn_w, closeBtn_h)) closePressed = true;
            return true;
        }

        // кнопки — приоритетнее полей
        if (contains(x, y, cancelBtn_x, cancelBtn_y, cancelBtn_w, cancelBtn_h)) {
            cancelPressed = true;
            return true;
        }
        if (contains(x, y, publishBtn_x, publishBtn_y, publishBtn_w, publishBtn_h)) {
            publishPressed = true;
            return true;
        }
        if (contains(x, y, imageBtn_x, imageBtn_y, imageBtn_w, imageBtn_h)) {
            imagePressed = true;
            return true;
        }
        if (contains(x, y, visBtn_x, visBtn_y, visBtn_w, visBtn_h)) {
            visPressed = true;
            return true;
        }
        if (openWorkshopBtn_w > 0 && contains(x, y, openWorkshopBtn_x, openWorkshopBtn_y, openWorkshopBtn_w, openWorkshopBtn_h)) {
            openWorkshopPressed = true;
            return true;
        }
        if (dismissBtn_w > 0 && contains(x, y, 0, 0, dismissBtn_w, dismissBtn_h)) {
            dismissPressed = true;
            return true;
        }

        // поля — клик ставит фокус и курсор в конец
        if (contains(x, y, nameBox_x, nameBox_y, nameBox_w, nameBox_h)) {
            setFocus(MODE_NAME);
            cursorPos = nameText.length();
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
        } else if (contains(x, y, descBox_x, descBox_y, descBox_w, descBox_h)) {
            setFocus(MODE_DESC);
            cursorPos = descText.length();
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
        } else if (noteBox_w > 0 && contains(x, y, noteBox_x, noteBox_y, noteBox_w, noteBox_h)) {
            setFocus(MODE_NOTE);
            cursorPos = noteText.length();
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int x, int y, int pointer) {
        return true;
    }

    @Override
    public final boolean touchUp(int x, int y, int pointer, int button) {
        if (!visible) return false;
        if (uploading) {
            // The close flag is cleared on every release in upload mode; hide runs only on a hit.
            boolean hit = closePressed && contains(x, y, closeBtn_x, closeBtn_y, closeBtn_w, closeBtn_h);
            closePressed = false;
            if (hit) {
                SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                hide();
            }
            return true;
        }
        if (cancelPressed && contains(x, y, cancelBtn_x, cancelBtn_y, cancelBtn_w, cancelBtn_h)) {
            cancelPressed = false;
            hide();
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        if (publishPressed && contains(x, y, publishBtn_x, publishBtn_y, publishBtn_w, publishBtn_h)) {
            publishPressed = false;
            publish();
            return true;
        }
        // Clears the press and plays the click; nothing else happens in this handler.
        if (imagePressed && contains(x, y, imageBtn_x, imageBtn_y, imageBtn_w, imageBtn_h)) {
            imagePressed = false;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        if (visPressed && contains(x, y, visBtn_x, visBtn_y, visBtn_w, visBtn_h)) {
            visPressed = false;
            // Cycles 0 → 1 → 2 → 0, matching the three labels in render.
            visibility = (visibility + 1) % 3;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        if (dismissPressed && dismissBtn_w > 0 && contains(x, y, 0, 0, dismissBtn_w, dismissBtn_h)) {
            dismissPressed = false;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            hide();
            return true;
        }
        if (openWorkshopPressed && openWorkshopBtn_w > 0 && contains(x, y, openWorkshopBtn_x, openWorkshopBtn_y, openWorkshopBtn_w, openWorkshopBtn_h)) {
            openWorkshopPressed = false;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            throw null;
        }
        // A release outside its button cancels every pending press, so a later release cannot
        // trigger an older one.
        cancelPressed = publishPressed = imagePressed = visPressed = openWorkshopPressed = dismissPressed = false;
        return true;
    }

    // ---- the editor hub's view of this dialog (it advances these; draw hands them over)

    public float openTime, time, pressTime, deleteTimer;
    public boolean pressing, deleteHeld;

    /** Deletes one character (the hub's key repeat). */
    public final void deleteChar() {
        backspace();
    }

    /** Draws the dialog with the hub's fade and blink times. */
    public final void draw(SpriteBatch spriteBatch) {
        if (!visible) {
            openTime = 0f;
            deleteHeld = false;
            return;
        }
        fadeTime = openTime;
        cursorBlinkTime = time;
        spinnerTime = time;
        deleteHeld = backspaceHeld;
        pressing = publishPressed || cancelPressed || imagePressed;
        render(spriteBatch);
    }
}
