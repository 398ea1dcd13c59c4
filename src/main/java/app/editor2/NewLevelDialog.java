/*
 * Modal form for creating a blank scenario from five text fields (0 id, 1 name, 2 year, 3 width, 4
 * height), edited by keyboard and touch. Input arrives through the InputAdapter callbacks; each
 * does nothing and returns false while active is false, and consumes the event otherwise. Keys
 * edit the selected field, and touches pick a field or arm a button that acts only on release
 * inside the same rectangle. submit runs validate and, on success, posts a BlankScenarioCreator;
 * hide resets the dialog and hands input back to previousProcessor.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.BlankScenarioCreator;
import app.editor.GameContext;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import app.editor.ScreenHolder;
import app.editor.UiDraw;
import app.game.SoundManager;
import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.kryonet.a_2;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;

public final class NewLevelDialog extends InputAdapter {

    private static final int KEYCODE_A = 29;
    private static final int KEYCODE_V = 50;
    private static final int KEYCODE_TAB = 61;
    private static final int KEYCODE_ENTER = 66;
    private static final int KEYCODE_BACKSPACE = 67;
    private static final int KEYCODE_ESCAPE = 111;
    private static final int KEYCODE_CTRL_LEFT = 129;
    private static final int KEYCODE_CTRL_RIGHT = 130;

    /**
     * Gate for every input callback; only hide in this class clears it.
     */
    public boolean active = false;

    /**
     * Field texts by index as mapped in submit; every edit writes back here through selectedField.
     */
    public final String[] fields = new String[5];
    public int selectedField = 0;
    /**
     * Whole-text-selected state: the next typed or pasted character replaces the field, and the
     * next deleteChar empties it.
     */
    public boolean replaceOnType = false;

    public byte[] imageData = null;

    public String pendingText = "";

    /**
     * Hit rectangles filled by setFieldBounds and read by both drawField and touchDown, so drawing
     * and touch targets always agree.
     */
    public final int[] fieldX = new int[5];
    public final int[] fieldY = new int[5];
    public final int[] fieldW = new int[5];
    public final int[] fieldH = new int[5];

    /**
     * Armed on touchDown and acted on in touchUp; any release that matches no armed button clears
     * all three.
     */
    public boolean createPressed = false;
    public boolean confirmPressed = false;
    public boolean imagePressed = false;

    /**
     * Reset to 0 on each edit, which makes the blink phase 0 so the cursor shows at once after
     * typing.
     */
    public float cursorTime = 0f;

    public float shakeTime = 0f;

    public boolean backspacePressed = false;
    public float backspaceTime = 0f;

    public int panelX, panelY, panelW, panelH;
    public int createX, createY, createW, createH;
    public int confirmX, confirmY, confirmW, confirmH;
    public int imgX, imgY, imgW, imgH;

    public ScreenHolder project;
    public GameContext game;

    public final Color tint = new Color();

    /**
     * Processor to restore when the dialog closes; hide only restores it while this dialog is
     * still the current one.
     */
    public InputProcessor previousProcessor = null;

    /**
     * With replaceOnType set, the field is emptied in one step; otherwise a non-empty value is
     * passed through a_2.f. An empty field without replaceOnType is left as it is, and no click is
     * played.
     */
    public void deleteChar() {
        int idx = selectedField;
        String value = fields[idx];
        if(replaceOnType){
            replaceOnType = false;
            cursorTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            value = "";
        }else if(value.length() > 0){
            value = a_2.f(1, 0, value);
            cursorTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
        fields[selectedField] = value;
    }

    // Scales a requested size into the 64..5460 range and under 17.5 million pixels, keeping the aspect ratio.
    public static int[] fitCanvasSize(int width, int height) {
        double scale = 1.0;
        double firstScale;
        if(width <= 5460 && height <= 5460){
            firstScale = 1.0;
        }else{
            firstScale = Math.min(5460.0 / width, 5460.0 / height);
        }
        // Example 8000x4000: firstScale is min(0.6825, 1.365), giving 5460x2730, which is within
        // both limits and has 14,905,800 pixels, so it is returned unchanged.
        int w = (int) Math.round(width * firstScale);
        int h = (int) Math.round(height * firstScale);
        if(w > 5460 || h > 5460){
            scale = Math.min(5460.0 / w, 5460.0 / h);
        }
        double dw = w;
        double dh = h;
        // Example 5000x5000 is 25 million pixels, so scale becomes sqrt(0.7) ≈ 0.8367, giving
        // 4183x4183 (17,497,489 pixels).
        if(dw * scale * dh * scale > 1.75E07){
            scale = Math.min(scale, Math.sqrt(1.75E07 / (dw * dh)));
        }
        int outW = (int) Math.round(dw * scale);
        int outH = (int) Math.round(dh * scale);
        // Example 10x1000: up is max(6.4, 0.064) = 6.4, giving 64x6400, and the clamp below then
        // cuts the height to 5460.
        if(outW < 64 || outH < 64){
            double ow = outW;
            double oh = outH;
            double up = Math.max(64.0 / ow, 64.0 / oh);
            outW = (int) Math.ceil(ow * up);
            outH = (int) Math.ceil(oh * up);
        }
        return new int[]{Math.max(64, Math.min(5460, outW)), Math.max(64, Math.min(5460, outH))};
    }

    /**
     * Edges are inclusive, so a rectangle of width w accepts w + 1 columns of pixels.
     */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * Any exception, including the one from calling trim on null text, leaves the fallback in
     * place.
     */
    public static int parseIntOr(int fallback, String text) {
        try {
            fallback = Integer.parseInt(text.trim());
        } catch (Exception e) {}
        return fallback;
    }

    public void setFieldBounds(int i, int x, int y, int w, int h) {
        fieldX[i] = x; fieldY[i] = y; fieldW[i] = w; fieldH[i] = h;
    }

    /**
     * Draws the label dp(16) above the field's y using the shared tint, whose color is overwritten
     * on every call.
     */
    public void drawLabel(SpriteBatch b, String text, int x, int fieldY, float a) {
        Color labelColor = UiDraw.labelColor;
        final Color c = tint;
        c.set(labelColor.r, labelColor.g, labelColor.b, a);
        int labelY = fieldY - UiDraw.dp(16);
        UiDraw.drawText(x, labelY, c, b, text);
    }

    public void drawField(SpriteBatch b, int i, float a) {
        boolean sel = (selectedField == i);
        int fx = fieldX[i]; int fy = fieldY[i];
        int fw = fieldW[i]; int fh = fieldH[i];
        // The selected field gets a darker backing (alpha 0.6 against 0.3) before the accent
        // underline, which is dp(2) high, is drawn along the bottom edge.
        b.setColor(0f, 0f, 0f, a * (sel ? 0.6f : 0.3f));
        ImageManager.getImage(ImageAssets.pixelImage).draw(b, fx, fy, fw, fh);
        b.setColor(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, a);
        int lineW = fw;
        int lineH = UiDraw.dp(2);
        ImageManager.getImage(ImageAssets.pixelImage).draw(b, fx, fy + fh - lineH, lineW, lineH);
        // The highlight is drawn only when there is text to show as selected.
        if(sel && replaceOnType && !fields[i].isEmpty()){
            b.setColor(0.2f, 0.4f, 0.8f, a * 0.7f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(b, fx + UiDraw.dp(6), fy + UiDraw.dp(4), fw - UiDraw.dp(12), fh - UiDraw.dp(8));
        }
        UiDraw.font.getData().setScale(1f, 1f);
        String value = fields[i];
        // blinking cursor, hidden while the whole text is selected
        if(sel){
            // Phase flips every half unit of cursorTime: for example 0.3 gives 0 (cursor drawn)
            // and 0.7 gives 1.
            int blink = (int)(cursorTime * 2) % 2;
            if(blink == 0 && !replaceOnType) value = a_2.h(value, "_");
        }
        final Color tc = tint;
        tc.set(1f, 1f, 1f, a);
        int textLeft = fx + UiDraw.dp(10);
        int textY = UiDraw.centerTextY(UiDraw.font, fy, fh);
        UiDraw.drawText(textLeft, textY, tc, b, value);
    }

    /**
     * Field 1 (name) accepts any character from the space character upward; the other rules limit
     * id, year and size to the characters their parsing and validation expect.
     */
    public static boolean isAllowedChar(int fieldIdx, char c) {
        if(fieldIdx == 2) return Character.isDigit(c) || c=='-';
        if(fieldIdx == 3 || fieldIdx == 4) return Character.isDigit(c);
        if(fieldIdx == 0) return Character.isLetterOrDigit(c) || c=='_';
        return c >= 0x20; }

    public void submit() {

        // On failure the dialog stays open with the fields untouched; only a click is played.
        String err = validate();
        if(err != null){

            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);

            return;
        }
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        String id = fields[0].replaceAll("[^a-zA-Z0-9_]","").trim();
        String name = fields[1].trim();
        // Width and height have already parsed in validate, so their fallbacks cannot apply here,
        // but year is not validated, and text such as "-" falls back to 1936.
        int year = parseIntOr(1936, fields[2]);
        int rawW = parseIntOr(1486, fields[3]);
        int rawH = parseIntOr(999,  fields[4]);

        // Copied before hide, because hide sets imageData to null.
        byte[] imgBytes = imageData;
        ScreenHolder proj = project;
        hide();
        if(proj != null){
            // The creator is queued through postRunnable and does not run inside this input
            // callback.
            AppSupport.platformConfig.postRunnable(new BlankScenarioCreator(proj, id, name, year, rawW, rawH, imgBytes));
        }
    }

    /**
     * Returns a localized message for the first failed check, or null when all pass; the order is
     * id empty, id taken, name empty, too small, too big, too many pixels.
     */
    public String validate() {
        String id = fields[0].replaceAll("[^a-zA-Z0-9_]","").trim();
        if(id.isEmpty()) return LanguageManager.translate("editor_new_err_id_empty");
        if(ScenarioData.isBuiltIn(id) || ScenarioFileResolver.hasScenario(id))
            return LanguageManager.format("editor_new_err_id_taken", id);
        String name = fields[1].trim();
        if(name.isEmpty()) return LanguageManager.translate("editor_new_err_name_empty");

        // Text that does not parse becomes -1 and so reports "too small".
        int rawW0 = parseIntOr(-1, fields[3]);
        int rawH0 = parseIntOr(-1, fields[4]);
        if(rawW0 < 64 || rawH0 < 64)
            return LanguageManager.format("editor_new_err_too_small", String.valueOf(64));
        if(rawW0 > 5460 || rawH0 > 5460)
            return LanguageManager.format("editor_new_err_too_big", String.valueOf(5460));
        // Computed in long so the product cannot overflow; for example 5000x4000 = 20,000,000
        // exceeds 17,500,000.
        long textureCells = (long) rawW0 * rawH0;
        if(textureCells > 17500000L)
            return LanguageManager.format("editor_new_err_too_many_px", String.valueOf(17));

        return null;
    }

    public void hide() {
        active = false;
        imageData = null;
        AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
        w_2 input = AppSupport.inputHandler;
        // Input is only restored while input.M is still this dialog, and the dialog never restores
        // itself as its own successor.
        if(input.getInputProcessor() == this){
            InputProcessor previous = previousProcessor;
            input.setInputProcessor(previous == this ? null : previous);
        }
        previousProcessor = null;
    }

    @Override
    public boolean keyDown(int keycode) {
        if(!active) return false;
        boolean ctrl = AppSupport.inputHandler.isKeyPressed(KEYCODE_CTRL_LEFT) || AppSupport.inputHandler.isKeyPressed(KEYCODE_CTRL_RIGHT);
        // Ctrl+Backspace empties the whole field through replaceOnType; a plain backspace also
        // records the hold in backspacePressed and backspaceTime, which keyUp clears.
        if(keycode == KEYCODE_BACKSPACE){
            if(ctrl){ replaceOnType = true; deleteChar(); }
            else { backspacePressed = true; backspaceTime = 0f; deleteChar(); }
            return true;
        }
        if(keycode == KEYCODE_ENTER){ submit(); return true; }
        if(keycode == KEYCODE_TAB){
            // Cycles 0→4 and back to 0, dropping any whole-text selection.
            selectedField = (selectedField + 1) % 5;
            replaceOnType = false;
            return true;
        }
        if(keycode == KEYCODE_ESCAPE){ SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK); hide(); return true; }
        if(ctrl && keycode == KEYCODE_A){
            replaceOnType = true;
            cursorTime = 0f;
            return true;
        }
        if(ctrl && keycode == KEYCODE_V){

            String text = Budget.platformConfig.getClipboard().getContents();
            if(text != null){
                String current = fields[selectedField];
                if(replaceOnType){ replaceOnType = false; current = ""; }
                // Each pasted character is filtered by isAllowedChar and the field is capped at
                // 128 characters, a wider cap than keyTyped's per-field limits.
                for(char vc : text.toCharArray()){
                    if(isAllowedChar(selectedField, vc) && current.length() < 128){
                        current = current + vc;
                    }
                }
                fields[selectedField] = current;
            }

            cursorTime = 0f;
            return true;
        }
        // While the dialog is active it swallows every other key as well.
        return true;
    }

    @Override
    public boolean keyTyped(char character) {
        if(!active) return false;
        // Ctrl combinations are handled in keyDown, so their characters are not inserted here.
        if(AppSupport.inputHandler.isKeyPressed(KEYCODE_CTRL_LEFT) || AppSupport.inputHandler.isKeyPressed(KEYCODE_CTRL_RIGHT)) return false;
        // Enter and Backspace already acted in keyDown; their characters are consumed so they
        // never enter the text.
        if(character == '\n' || character == '\r') return true;
        if(character == '\b') return true;
        if(!isAllowedChar(selectedField, character)) return true;
        int idx = selectedField;
        String value = fields[idx];
        if(replaceOnType){ value = ""; replaceOnType = false; }
        // Width and height take up to 4 digits and year up to 5 characters; for example "1936"
        // plus '5' in field 3 stays "1936".
        int maxLen = idx == 3 ? 4 : idx == 4 ? 4 : idx == 2 ? 5 : 64;
        if(value.length() < maxLen){
            value = value + character;
            cursorTime = 0f;
        }
        fields[idx] = value;
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        if(!active) return false;
        if(keycode == KEYCODE_BACKSPACE) backspacePressed = false;
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(!active) return false;
        // Buttons are tested before fields, so an overlap goes to the button; a touch that hits
        // nothing is still consumed.
        if(contains(screenX, screenY, confirmX, confirmY, confirmW, confirmH)){ confirmPressed = true; return true; }
        if(contains(screenX, screenY, createX, createY, createW, createH)){ createPressed = true; return true; }
        if(contains(screenX, screenY, imgX, imgY, imgW, imgH)){ imagePressed = true; return true; }
        for(int i = 0; i < 5; i++){
            if(contains(screenX, screenY, fieldX[i], fieldY[i], fieldW[i], fieldH[i])){ selectedField = i; replaceOnType = false; AppSupport.inputHandler.setOnscreenKeyboardVisible(true); return true; }
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(!active) return false;
        // The confirm rectangle closes the dialog without submitting.
        if(confirmPressed && contains(screenX, screenY, confirmX, confirmY, confirmW, confirmH)){ confirmPressed = false; SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK); hide(); return true; }
        if(createPressed && contains(screenX, screenY, createX, createY, createW, createH)){ createPressed = false; submit(); return true; }
        // The file chooser is reached only when game and its fileChooser are set; the result comes
        // back through ImagePickerCallback.
        if(imagePressed && contains(screenX, screenY, imgX, imgY, imgW, imgH)){
            imagePressed = false;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if(game != null && game.fileChooser != null){
                game.fileChooser.pickImage(new ImagePickerCallback(this));
            }
            return true;
        }
        confirmPressed = false; createPressed = false; imagePressed = false;
        return true;
    }

    // ---- the editor hub draws this dialog itself and keeps its own view of it under these names

    public boolean visible;
    public float openTime, time;
    public boolean deleteHeld;
    public float deleteTimer;
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    public int cancelX, cancelY, cancelWidth, cancelHeight, createWidth, createHeight;
    public int pickX, pickY, pickWidth, pickHeight;
    public boolean cancelPressed, pickPressed;
    /** The picked background image (null: none), and how the hub names it. */
    public byte[] backgroundFile;
    public String backgroundName = "";

    /**
     * Called by the hub each frame before it draws the dialog: its drawn rectangles (cancel is this
     * dialog's confirm button, pick its image button) become the touch rectangles, and its state
     * becomes the hub's view.
     */
    public void syncFromHub() {
        if (visible && !active) {
            openTime = 0f;
            time = 0f;
        }
        visible = active;
        panelX = dialogX;
        panelY = dialogY;
        panelW = dialogWidth;
        panelH = dialogHeight;
        confirmX = cancelX;
        confirmY = cancelY;
        confirmW = cancelWidth;
        confirmH = cancelHeight;
        createW = createWidth;
        createH = createHeight;
        imgX = pickX;
        imgY = pickY;
        imgW = pickWidth;
        imgH = pickHeight;
        cancelPressed = confirmPressed;
        pickPressed = imagePressed;
        deleteHeld = backspacePressed;
        backgroundFile = imageData;
        backgroundName = imageData == null ? "" : backgroundSize;
    }

    /** The reason the fields cannot make a scenario, or null (validate). */
    public String validationError() {
        return validate();
    }

    /** "WIDTHxHEIGHT" of the picked background image ("" for none). */
    public String backgroundSize = "";

    /** The map size a background image suggests (fitCanvasSize). */
    public static int[] scaledSize(int width, int height) {
        return fitCanvasSize(width, height);
    }
}
