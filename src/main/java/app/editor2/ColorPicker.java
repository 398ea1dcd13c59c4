/*
 * A modal HSL color dialog that takes over input until it is closed. open() normalizes the
 * starting hex, derives hue, saturation and lightness from it, and installs the picker as the
 * input processor, remembering the old one so hide() can restore it. Each frame, update() advances
 * the fade, cursor and backspace-repeat timers, and draw() both renders and recomputes every hit
 * rectangle, so touch handlers always test against the last drawn frame. Typing edits hexText and
 * re-derives HSL, while dragging the palette or hue strip edits HSL and rewrites hexText;
 * confirm() and the cancel paths close the dialog before calling the listener.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.AlignMath;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.util.Numbers;
import app.util.MathUtil;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;

/**
 * Встроенный диалог выбора цвета в модели HSL с полем ввода HEX.
 * Отрисовка выполняется через статические методы {@link app.editor.UiDraw}.
 */
public final class ColorPicker extends InputAdapter {

    // ===================================================================
    // 1. ИНТЕРФЕЙС ОБРАТНОГО ВЫЗОВА ДЛЯ ВЫЗЫВАЮЩЕГО КЛАССА (Callback)
    // ===================================================================
    public interface ColorPickerListener {
        /**
         * Receives the final text, padded with '0' to seven characters by confirm(); the picker is
         * already hidden and input handed back when this runs.
         */
        void onConfirm(String hexColor);
        /**
         * Called after Escape or a completed cancel-button tap, once the dialog is hidden.
         */
        void onCancel();
    }

    /** The same callback under its shorter name (settings colour rows). */
    public interface Listener extends ColorPickerListener {
    }

    // ===================================================================
    // 2. ТЕКУЩЕЕ СОСТОЯНИЕ ПИКЕРА
    // ===================================================================

    // Ссылка на слушатель
    public ColorPickerListener listener;

    // Видимость и центральное состояние
    public boolean visible = false;
    /**
     * Drawn centered at the top of the dialog on every frame.
     */
    public String title = "";
    /**
     * Seconds since open(); draw() turns it into an alpha that reaches 1 after 0.2 s and a scale
     * that grows from 0.85 to 1.
     */
    public float fadeTimer = 0f;
    /**
     * draw() always sets this true; when it is false, touch handlers flip Y by the screen height
     * before hit testing.
     */
    public boolean yAxisDown = true;

    // Данные цвета
    public String hexText = "";
    /**
     * These fields hold HSL, and "brightness" is lightness: with saturation 1 it gives the pure
     * hue at 0.5 and white at 1. They are kept apart from hexText, so a grey picked by dragging
     * keeps its hue.
     */
    public float hue = 0f;          // 0..1
    public float saturation = 1f;   // 0..1
    public float brightness = 0.5f;  // 0..1

    // Состояние редактирования HEX поля
    public float cursorTimer = 0f;
    /**
     * Select-all state, set by Ctrl+A or Ctrl+Backspace: the next hex digit or paste first resets
     * the text to "#", and the cursor stays hidden meanwhile.
     */
    public boolean replaceOnType = false;
    /**
     * Hold state for backspace auto-repeat; keyDown sets it, keyUp clears it and update() drives
     * it.
     */
    public boolean backspaceHeld = false;
    public float backspaceTimer = 0f;

    // Состояние перетаскивания по палитре и шкале тона
    public boolean draggingSv = false;
    /**
     * Set only by a touchDown inside the palette or hue strip and cleared on touchUp, so
     * touchDragged edits only the control the touch began on.
     */
    public boolean draggingHue = false;

    // Расчетные координаты элементов диалога
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    /**
     * Rectangles in top-down screen pixels, written by draw() and read by the touch handlers; they
     * stay zero until the first draw.
     */
    public int svBoxX, svBoxY, svBoxWidth, svBoxHeight;
    public int hueX, hueY, hueWidth, hueHeight;

    public int hexFieldX, hexFieldY, hexFieldWidth, hexFieldHeight;
    public int okX, okY, okWidth, okHeight;
    public int cancelX, cancelY, cancelWidth, cancelHeight;
    /**
     * Set when a touch starts on a button; the action fires only if touchUp lands on the same
     * button.
     */
    public boolean okPressed = false;
    public boolean cancelPressed = false;

    // Переиспользуемый цвет для отрисовки и цвет превью
    public final Color drawColor = new Color();
    /**
     * Reassigned each frame from the parsed hexText, or set to gray when the text does not parse.
     */
    public Color previewColor = new Color();

    /**
     * Открывает диалог выбора цвета.
     *
     * @param title Заголовок окна.
     * @param initialHex Исходный HEX с символом "#" или без него; при null используется "#FFFFFF".
     * @param listener Callback обратного вызова.
     */
    /** Same as open. */
    public final void show(String title, String initialHex, ColorPickerListener listener) {
        open(title, initialHex, listener);
    }

    /** Same as open. */
    public final void pickColor(String title, String initialHex, ColorPickerListener listener) {
        open(title, initialHex, listener);
    }

    public final void open(String title, String initialHex, ColorPickerListener listener) {
        this.title = title;
        // Accepts text with or without "#", and null becomes "#FFFFFF". The string is not
        // otherwise checked, so unparsable text stays in the field while HSL falls back to white
        // below.
        this.hexText = initialHex != null ? (initialHex.startsWith("#") ? initialHex : "#" + initialHex) : "#FFFFFF";
        this.listener = listener;
        this.visible = true;
        // Timers and gesture flags are reset so a reopened dialog restarts its fade and carries no
        // half-finished button press or drag.
        this.fadeTimer = 0f;
        this.okPressed = false;
        this.cancelPressed = false;
        this.replaceOnType = false;
        this.backspaceHeld = false;
        this.draggingSv = false;
        this.draggingHue = false;

        // Парсим исходный цвет
        Color c;
        try {
            c = Color.valueOf(hexText.replace("#", ""));
        } catch (Exception e) {
            c = Color.WHITE;
        }
        
        float[] hsl = rgbToHsl(c);
        this.hue = hsl[0];
        this.saturation = hsl[1];
        this.brightness = hsl[2];

        // Назначаем себя как активный процессор ввода
        w_2 handler = AppSupport.inputHandler;
        InputProcessor current = handler.getInputProcessor();
        // When the picker is already the active processor, the processor saved earlier is kept, so
        // hide() still restores the one that was in place before the first open().
        if (current != this) {
            this.previousProcessor = current;
        }
        handler.setInputProcessor(this);
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    public InputProcessor previousProcessor;

    /**
     * Закрывает диалог и возвращает предыдущий процессор ввода.
     */
    public final void hide() {
        // Also hides the on-screen keyboard that a tap on the hex field may have shown.
        visible = false;
        AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
        w_2 handler = AppSupport.inputHandler;
        // Input is handed back only if nothing has replaced the picker in the meantime. Null is
        // set instead of the picker itself, so it can never restore itself.
        if (handler.getInputProcessor() == this) {
            handler.setInputProcessor(previousProcessor == this ? null : previousProcessor);
        }
        previousProcessor = null;
    }

    /**
     * Вызывает обратный вызов onConfirm и закрывает окно.
     */
    public final void confirm() {
        // hide() runs before the listener, so the callback sees the dialog closed and input back
        // with the previous processor.
        hide();
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if (listener != null) {
            String finalHex = hexText;
            if (!finalHex.startsWith("#")) finalHex = "#" + finalHex;
            // Дополняем нулями до 7 символов (#RRGGBB), если введено меньше
            while (finalHex.length() < 7) finalHex += "0";
            listener.onConfirm(finalHex);
        }
    }

    /**
     * Обновляет анимации интерфейса и таймеры.
     */
    public final void update(float deltaTime) {
        if (!visible) return;

        fadeTimer += deltaTime;
        cursorTimer += deltaTime;

        // Auto-repeat: after 0.4 s held, each update() subtracts 0.04 s and deletes one character,
        // with at most one deletion per call. With 16 ms frames the timer goes from 0.416 to
        // 0.376, and the next deletion comes two frames later at 0.408.
        if (backspaceHeld) {
            backspaceTimer += deltaTime;
            if (backspaceTimer > 0.4f) {
                backspaceTimer -= 0.04f;
                deleteChar();
            }
        }
    }

    // ===================================================================
    // 3. ОТРИСОВКА
    // ===================================================================

    /**
     * Полная отрисовка диалога.
     */
    public final void draw(SpriteBatch batch) {
        if (!visible) return;
        yAxisDown = true; 

        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();

        // At fadeTimer 0.1, alpha is 0.5 and the dialog scale is 0.925.
        float alpha = Math.min(1f, fadeTimer / 0.2f);

        // Подложка затемнения (Scrim)
        batch.setColor(0f, 0f, 0f, 0.6f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);

        // --- Адаптивный размер диалога ---
        dialogWidth = Numbers.fitWithin(40, screenW, UiDraw.dp(360));
        dialogHeight = UiDraw.dp(325);
        // Scale-up анимация (от 0.85 до 1.0)
        float s = 0.85f + 0.15f * alpha;
        // The scaled size overwrites dialogWidth and dialogHeight, so the layout and hit tests
        // below use the shrunken dialog while it animates.
        int sw = (int)(dialogWidth * s);
        int sh = (int)(dialogHeight * s);
        dialogX = (screenW - sw) / 2;
        dialogY = (screenH - sh) / 2;
        dialogWidth = sw;
        dialogHeight = sh;

        batch.setColor(1f, 1f, 1f, alpha);

        // Фон диалога и рамка
        UiDraw.drawPanel(batch, dialogX, dialogY, dialogWidth, dialogHeight);

        // Заголовок
        int ty = dialogY + UiDraw.dp(22);
        UiDraw.titleFont.getData().setScale(0.95f, 0.95f);
        UiDraw.layout.setText(UiDraw.titleFont, title);
        
        int titleX = AlignMath.offset(dialogWidth, (int) UiDraw.layout.width, 2, dialogX);
        drawColor.set(UiDraw.titleColor.r, UiDraw.titleColor.g, UiDraw.titleColor.b, alpha);
        UiDraw.drawTitle(titleX, ty, drawColor, batch, title);

        // --- Разметка палитры ---
        svBoxWidth = UiDraw.dp(220);
        svBoxHeight = UiDraw.dp(140);
        hueWidth = UiDraw.dp(24);
        hueHeight = svBoxHeight;

        // Общая ширина контейнера пикера
        int pickerTotalWidth = svBoxWidth + UiDraw.dp(15) + hueWidth;
        int pickerX = AlignMath.offset(dialogWidth, pickerTotalWidth, 2, dialogX);

        svBoxX = pickerX;
        svBoxY = ty + UiDraw.dp(15);

        hueX = svBoxX + svBoxWidth + UiDraw.dp(15);
        hueY = svBoxY;

        // 1. Рисуем палитру Saturation / Brightness
        float pxW = (float) svBoxWidth / 25;
        float pxH = (float) svBoxHeight / 20;

        for (int x = 0; x < 25; x++) {
            for (int y = 0; y < 20; y++) {
                float s_val = (float) x / 24;
                float b_val = 1f - (float) y / 19;
                batch.setColor(hslToColor(hue, s_val, b_val, alpha));
                // Each cell spans from its truncated left edge to the next one, so cells tile
                // without gaps: with pxW 8.8, cell 0 is 8 px wide and cell 1 runs from 8 to 17.
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, svBoxX + (int) (x * pxW), svBoxY + (int) (y * pxH), (int) ((x + 1) * pxW) - (int) (x * pxW), (int) ((y + 1) * pxH) - (int) (y * pxH));
            }
        }
        batch.setColor(Color.WHITE);
        UiDraw.drawFrame(svBoxX, svBoxY, svBoxWidth, svBoxHeight, UiDraw.dp(2), UiDraw.borderColor, batch);

        // 2. Рисуем шкалу Hue (Тон)
        float ph = (float) hueHeight / 24;
        for (int i = 0; i < 24; i++) {
            float h_val = (float) i / 23;
            batch.setColor(hslToColor(h_val, 1f, 0.5f, alpha));
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hueX, hueY + (int) (i * ph), hueWidth, (int) ((i + 1) * ph) - (int) (i * ph));
        }
        batch.setColor(Color.WHITE);
        UiDraw.drawFrame(hueX, hueY, hueWidth, hueHeight, UiDraw.dp(2), UiDraw.borderColor, batch);

        // 3. Маркер выбора цвета (Перекрестие)
        int markerX = svBoxX + (int) (saturation * svBoxWidth);
        int markerY = svBoxY + (int) ((1f - brightness) * svBoxHeight);
        // A black cross one dp longer at each end sits under a white cross, which keeps the marker
        // visible on both light and dark cells.
        batch.setColor(Color.BLACK);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, markerX - UiDraw.dp(5), markerY, UiDraw.dp(11), UiDraw.dp(1));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, markerX, markerY - UiDraw.dp(5), UiDraw.dp(1), UiDraw.dp(11));
        batch.setColor(Color.WHITE);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, markerX - UiDraw.dp(4), markerY, UiDraw.dp(9), UiDraw.dp(1));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, markerX, markerY - UiDraw.dp(4), UiDraw.dp(1), UiDraw.dp(9));

        // Маркер на шкале Hue
        int hueMarkerY = hueY + (int) (hue * hueHeight);
        batch.setColor(Color.BLACK);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hueX - UiDraw.dp(2), hueMarkerY - UiDraw.dp(2), hueWidth + UiDraw.dp(4), UiDraw.dp(5));
        batch.setColor(Color.WHITE);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hueX - UiDraw.dp(1), hueMarkerY - UiDraw.dp(1), hueWidth + UiDraw.dp(2), UiDraw.dp(3));

        batch.setColor(Color.WHITE);

        // --- 4. Поле ввода HEX и предпросмотр ---
        hexFieldY = svBoxY + svBoxHeight + UiDraw.dp(15);
        int previewW = UiDraw.dp(45);
        int previewH = UiDraw.dp(36);
        hexFieldWidth = Numbers.remaining(60, dialogWidth, previewW) - UiDraw.dp(15);
        hexFieldHeight = UiDraw.dp(36);

        hexFieldX = dialogX + UiDraw.dp(30);
        int previewX = hexFieldX + hexFieldWidth + UiDraw.dp(15);
        int previewY = AlignMath.offset(hexFieldHeight, previewH, 2, hexFieldY);

        // Фон поля ввода
        batch.setColor(0f, 0f, 0f, 0.4f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hexFieldX, hexFieldY, hexFieldWidth, hexFieldHeight);
        
        // Нижняя подчёркивающая линия поля ввода
        batch.setColor(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hexFieldX, hexFieldY + hexFieldHeight - UiDraw.dp(2), hexFieldWidth, UiDraw.dp(2));

        // Превью цвета
        try {
            previewColor = Color.valueOf(hexText.replace("#", ""));
        } catch (Exception e) {
            previewColor = Color.GRAY;
        }
        
        batch.setColor(previewColor.r, previewColor.g, previewColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, previewX, previewY, previewW, previewH);
        UiDraw.drawFrame(previewX, previewY, previewW, previewH, UiDraw.dp(2), UiDraw.borderColor, batch);

        // Текст HEX
        UiDraw.textFont.getData().setScale(0.9f, 0.9f);
        drawColor.set(1f, 1f, 1f, alpha);
        UiDraw.drawText(hexFieldX + UiDraw.dp(10), AlignMath.offset(hexFieldHeight, (int) UiDraw.layout.height, 2, hexFieldY), drawColor, batch, hexText);

        // Курсор
        if ((int)(cursorTimer * 2f) % 2 == 0 && !replaceOnType) {
            UiDraw.layout.setText(UiDraw.textFont, hexText);
            int cursorX = hexFieldX + UiDraw.dp(12) + (hexText.isEmpty() ? 0 : (int) UiDraw.layout.width);
            batch.setColor(1f, 1f, 1f, alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, cursorX, hexFieldY + UiDraw.dp(8), UiDraw.dp(2), hexFieldHeight - UiDraw.dp(16));
        }

        // --- 5. Кнопки Cancel и OK ---
        cancelWidth = UiDraw.dp(120);
        cancelHeight = UiDraw.dp(36);
        // Cancel sits left of the dialog's center and OK right of it, each dp(10) from the center
        // and dp(15) above the bottom edge.
        cancelX = dialogX + dialogWidth / 2 - cancelWidth - UiDraw.dp(10);
        cancelY = dialogY + dialogHeight - cancelHeight - UiDraw.dp(15);

        okWidth = UiDraw.dp(120);
        okHeight = UiDraw.dp(36);
        okX = dialogX + dialogWidth / 2 + UiDraw.dp(10);
        okY = dialogY + dialogHeight - okHeight - UiDraw.dp(15);

        // The pressed value 2 is passed both to the button and to its label position, so the label
        // follows the pressed look.
        int checkCancel = cancelPressed ? 2 : 0;
        int checkOk = okPressed ? 2 : 0;

        drawColor.set(0.3f, 0.3f, 0.3f, alpha);
        UiDraw.drawButton(cancelX, cancelY, cancelWidth, cancelHeight, checkCancel, drawColor, batch);
        
        drawColor.set(0.2f, 0.4f, 0.2f, alpha);
        UiDraw.drawButton(okX, okY, okWidth, okHeight, checkOk, drawColor, batch);

        // English labels are used when no translation is returned.
        String labelCancel = LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel";
        String labelOk = LanguageManager.translate("menu_ok") != null ? LanguageManager.translate("menu_ok") : "OK";

        UiDraw.layout.setText(UiDraw.textFont, labelCancel);
        drawColor.set(1f, 1f, 1f, alpha);
        UiDraw.drawLabel(LayoutMath.sumOffsets(cancelWidth, (int) UiDraw.layout.width, 2, cancelX, checkCancel), LayoutMath.sumOffsets(cancelHeight, (int) UiDraw.layout.height, 2, cancelY, checkCancel), drawColor, batch, labelCancel);

        UiDraw.layout.setText(UiDraw.textFont, labelOk);
        drawColor.set(1f, 1f, 1f, alpha);
        UiDraw.drawLabel(LayoutMath.sumOffsets(okWidth, (int) UiDraw.layout.width, 2, okX, checkOk), LayoutMath.sumOffsets(okHeight, (int) UiDraw.layout.height, 2, okY, checkOk), drawColor, batch, labelOk);

        batch.setColor(Color.WHITE);
    }

    // ===================================================================
    // 4. ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ (РЕДАКТИРОВАНИЕ И ЦВЕТОВЫЕ ПРЕОБРАЗОВАНИЯ)
    // ===================================================================

    public final void syncHslFromHex() {
        // Text that does not parse, such as "#" alone, leaves HSL as it was. Any grey, for example
        // "#808080", gives hue 0, because rgbToHsl cannot recover a hue from it.
        try {
            Color c = Color.valueOf(hexText.replace("#", ""));
            float[] hsl = rgbToHsl(c);
            hue = hsl[0];
            saturation = hsl[1];
            brightness = hsl[2];
        } catch (Exception ignored) {
        }
    }

    public final void deleteChar() {
        // In select-all mode the whole text becomes "#". Otherwise one character is removed, but
        // never the last one, which keeps a leading "#" in place.
        if (replaceOnType) {
            hexText = "#";
            replaceOnType = false;
            cursorTimer = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        } else if (hexText.length() > 1) {
            hexText = hexText.substring(0, hexText.length() - 1);
            cursorTimer = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
        // The sync runs even when nothing was deleted; HSL then stays unchanged for unparsable
        // text.
        syncHslFromHex();
    }

    /**
     * Computes one RGB channel from HSL. t is wrapped once into 0..1; the channel then rises from
     * p to q over the first sixth, holds q until one half, falls back to p by two thirds and stays
     * at p after that. Inputs from hslToColor lie within -1/3..4/3, so a single wrap is enough.
     */
    public static float hueToChannel(float p, float q, float t) {
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

    /**
     * Преобразует HSL цвет в RGB формат Color.
     */
    public static Color hslToColor(float h, float s, float l, float a) {
        float r, g, b;
        // Zero saturation means a grey with every channel equal to l.
        if (s == 0f) {
            r = g = b = l;
        } else {
            // q and p are the upper and lower channel bounds. For example, h 0, s 1, l 0.5 gives q
            // 1 and p 0, which yields red 1 with green and blue at 0, a pure red.
            float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
            float p = 2f * l - q;
            r = hueToChannel(p, q, h + 1f / 3f);
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - 1f / 3f);
        }
        return new Color(r, g, b, a);
    }

    /**
     * Преобразует RGB цвет в HSL формат.
     */
    public static float[] rgbToHsl(Color c) {
        // Lightness is the mean of the largest and smallest channels; saturation and hue stay 0
        // when all channels are equal.
        float r = c.r;
        float g = c.g;
        float b = c.b;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float h = 0f, s = 0f, l = (max + min) / 2f;
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            // Hue is found in sixths from whichever channel is largest, then divided by 6. Pure
            // green (0,1,0) gives (0-0)/1 + 2 = 2, so hue is 1/3. The +6 in the red case keeps hue
            // positive when blue exceeds green.
            if (max == r) h = (g - b) / d + (g < b ? 6f : 0f);
            else if (max == g) h = (b - r) / d + 2f;
            else if (max == b) h = (r - g) / d + 4f;
            h /= 6f;
        }
        return new float[]{h, s, l};
    }

    // ===================================================================
    // 5. ОБРАБОТКА ВВОДА (переопределения InputAdapter)
    // ===================================================================

    @Override
    public final boolean keyDown(int keycode) {
        // The final return of true consumes every key while the dialog is visible, so nothing
        // behind it receives key events.
        if (!visible) return false;
        boolean ctrl = AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_LEFT) || AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_RIGHT);
        
        if (keycode == Keys.BACKSPACE) {
            // Ctrl+Backspace clears the text to "#" at once without starting auto-repeat. Plain
            // Backspace deletes one character now and arms the hold timer for update().
            if (ctrl) {
                replaceOnType = true;
                deleteChar();
            } else {
                backspaceHeld = true;
                backspaceTimer = 0f;
                deleteChar();
            }
        } else if (keycode == Keys.ENTER) {
            confirm();
        } else if (keycode == Keys.ESCAPE) {
            // Escape acts as cancel: the dialog closes before onCancel runs.
            hide();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) listener.onCancel();
        } else if (ctrl && keycode == Keys.A) {
            replaceOnType = true;
            cursorTimer = 0f;
        } else if (ctrl && keycode == Keys.V) {
            // Paste keeps only hex digits, upper-cased, and stops adding once the text has 7
            // characters. For example, "#ff8800aa" pasted into "#" skips the '#' and yields
            // "#FF8800".
            String t = Budget.platformConfig.getClipboard().getContents();
            if (t != null) {
                if (replaceOnType) {
                    hexText = "#";
                    replaceOnType = false;
                }
                for (char c : t.toCharArray()) {
                    if (hexText.length() < 7 && ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                        hexText += String.valueOf(c).toUpperCase();
                    }
                }
            }
            cursorTimer = 0f;
            syncHslFromHex();
        }
        return true;
    }

    @Override
    public final boolean keyTyped(char character) {
        if (!visible) return false;
        // With Ctrl held, this returns false so Ctrl+A and Ctrl+V, already handled in keyDown,
        // don't also insert a character.
        if (AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_LEFT) || AppSupport.inputHandler.isKeyPressed(Keys.CONTROL_RIGHT)) return false;
        
        if ((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f') || (character >= 'A' && character <= 'F')) {
            if (replaceOnType) {
                hexText = "#";
                replaceOnType = false;
            }
            // Typed input is capped at seven characters, "#" plus six digits; extra digits are
            // dropped.
            if (hexText.length() < 7) {
                hexText += String.valueOf(character).toUpperCase();
                cursorTimer = 0f;
            }
        }
        // Runs for every typed character, including rejected ones; HSL changes only when the text
        // parses.
        syncHslFromHex();
        return true;
    }

    @Override
    public final boolean keyUp(int keycode) {
        if (!visible) return false;
        // Releasing Backspace stops the auto-repeat in update().
        if (keycode == Keys.BACKSPACE) backspaceHeld = false;
        return true;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        // Hover events are consumed while the picker is the processor.
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // If the picker is hidden but still the active processor, input goes back to the saved
        // processor, and returning false passes the touch on.
        if (!visible) {
            w_2 handler = AppSupport.inputHandler;
            if (handler.getInputProcessor() == this && previousProcessor != null && previousProcessor != this) {
                handler.setInputProcessor(previousProcessor);
                previousProcessor = null;
            }
            return false;
        }
        if (!yAxisDown) screenY = AppSupport.graphics.getHeight() - screenY;

        // Rectangles are tested in this order: cancel, OK, palette, hue strip, hex field. Buttons
        // only record the press here; the action waits for touchUp.
        if (screenX >= cancelX && screenX <= cancelX + cancelWidth && screenY >= cancelY && screenY <= cancelY + cancelHeight) {
            cancelPressed = true;
            return true;
        }

        if (screenX >= okX && screenX <= okX + okWidth && screenY >= okY && screenY <= okY + okHeight) {
            okPressed = true;
            return true;
        }

        // Unlike the buttons, the palette and strip exclude their right and bottom edges. Starting
        // a drag hides the on-screen keyboard and applies the touch at once, so a tap without
        // movement still picks a color.
        if (screenX >= svBoxX && screenX < svBoxX + svBoxWidth && screenY >= svBoxY && screenY < svBoxY + svBoxHeight) {
            AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
            draggingSv = true;
            applyTouch(screenX, screenY);
            return true;
        }

        if (screenX >= hueX && screenX < hueX + hueWidth && screenY >= hueY && screenY < hueY + hueHeight) {
            AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
            draggingHue = true;
            applyTouch(screenX, screenY);
            return true;
        }

        // A tap on the hex field only shows the on-screen keyboard; a tap anywhere else is
        // consumed without effect.
        if (screenX >= hexFieldX && screenX <= hexFieldX + hexFieldWidth && screenY >= hexFieldY && screenY <= hexFieldY + hexFieldHeight) {
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
        }
        return true;
    }

    /**
     * Only the dragged control's values change and the others keep theirs, so moving saturation
     * never resets hue. Touches past the edges clamp to 0..1.
     */
    public final void applyTouch(int scaledX, int scaledY) {
        if (draggingSv) {
            // For example, on a 220 px palette, a touch 55 px right of svBoxX gives saturation
            // 0.25.
            float sx = (float) (scaledX - svBoxX) / svBoxWidth;
            float sy = (float) (scaledY - svBoxY) / svBoxHeight;
            saturation = MathUtil.clamp(sx, 0f, 1f);
            brightness = 1f - MathUtil.clamp(sy, 0f, 1f);
        } else if (draggingHue) {
            float sy = (float) (scaledY - hueY) / hueHeight;
            hue = MathUtil.clamp(sy, 0f, 1f);
        }
        Color res = hslToColor(hue, saturation, brightness, 1f);
        // Channels are truncated, not rounded: 0.5 × 255 = 127.5 becomes 127, written "7F". Hue 0,
        // saturation 1 and lightness 0.5 give "#FF0000".
        hexText = String.format("#%02X%02X%02X", (int)(res.r * 255), (int)(res.g * 255), (int)(res.b * 255));
        // Any drag leaves select-all mode and restarts the cursor blink.
        replaceOnType = false;
        cursorTimer = 0f;
    }

    @Override
    public final boolean touchDragged(int scaledX, int scaledY, int pointer) {
        if (!visible) return false;
        // A drag that began outside the palette and strip is consumed with no effect.
        if (!draggingSv && !draggingHue) return true;
        if (!yAxisDown) scaledY = AppSupport.graphics.getHeight() - scaledY;
        applyTouch(scaledX, scaledY);
        return true;
    }

    @Override
    public final boolean touchUp(int scaledX, int scaledY, int pointer, int button) {
        if (!visible) return false;
        if (!yAxisDown) scaledY = AppSupport.graphics.getHeight() - scaledY;
        // The drag flags clear on every release, before the button checks.
        draggingSv = false;
        draggingHue = false;

        // Cancel fires only when the press began on it and the release is also inside it; the
        // dialog closes before onCancel runs.
        if (cancelPressed && scaledX >= cancelX && scaledX <= cancelX + cancelWidth && scaledY >= cancelY && scaledY <= cancelY + cancelHeight) {
            hide();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) listener.onCancel();
            cancelPressed = false;
            return true;
        }

        if (okPressed && scaledX >= okX && scaledX <= okX + okWidth && scaledY >= okY && scaledY <= okY + okHeight) {
            confirm();
            okPressed = false;
            return true;
        }

        // Releasing away from the pressed button drops that press without any action.
        cancelPressed = false;
        okPressed = false;
        return true;
    }
}
