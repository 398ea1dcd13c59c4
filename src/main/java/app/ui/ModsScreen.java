/*
 * Shows the list of installed non-built-in scenarios (mods), with details for one selected mod,
 * and draws a modal notice on top when one is active. The constructor loads and filters the
 * scenarios, then layout() turns the current screen size into pixel rectangles and pre-fitted row
 * texts that render() reads each frame. select() owns the choice of mod: it frees the previous
 * preview texture, resets button state, looks up a changelog and starts an async preview load.
 * Input arrives through a TerritoryInputHandler bound in show(). resize() must run
 * updateProjection() and layout() together, so the drawing and the rectangles keep the same
 * top-down coordinates.
 */
package app.ui;

import app.core.AppSupport;
import com.badlogic.gdx.files.FileHandle;
import app.core.Align;
import app.core.Budget;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.GameContext;
import app.editor.ScenarioData;
import app.editor.UiDraw;
import app.game.TradeRules;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import app.core.Centering;
import app.util.MathUtil;
import app.render2.TextureLoader;
import com.badlogic.gdx.ScreenAdapter;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.PatchNotes;

public final class ModsScreen extends ScreenAdapter {
    public final SpriteBatch batch;
    public final GameContext game;
    
    public final boolean wideLayout;
    
    /**
     * Every rectangle is in screen pixels with y counted down from the top edge, to match the
     * flipped projection, and layout() recomputes all of them.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    
    /**
     * rowY and rowsHeight mark the visible window the rows scroll through, not any single row;
     * render() uses local variables of the same names for each row's own position.
     */
    public int rowX;
    public int rowY;
    public int rowWidth;
    public int rowHeight;
    public int rowGap;

    
    public int backX;
    public int backY;
    public int backWidth;
    public int backHeight;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoHeight;
    
    public int enableX;
    public int enableY;
    public int enableWidth;
    public int enableHeight;
    
    public boolean enablePressed = false;
    public boolean whatsNewPressed = false;
    public boolean whatsNewHover = false;
    /** Hover state of the enable button, kept by the input handler. */
    public boolean enableHighlighted = false;
    
    public int whatsNewX;
    public int whatsNewY;
    public int whatsNewWidth;
    public int whatsNewHeight;

    /**
     * titleTexts and statusTexts run parallel to mods by index and hold strings already fitted to
     * the row width; layout() rebuilds them whenever it runs.
     */
    public final ArrayList mods = new ArrayList<>();
    public final ArrayList titleTexts = new ArrayList<>();
    public final ArrayList statusTexts = new ArrayList<>();
    
    public int rowsHeight;
    /**
     * scrollOffset stays within 0..maxScrollOffset; render() advances it by scrollVelocity and
     * decays that velocity while scrollSettled is false.
     */
    public float scrollOffset;
    public float maxScrollOffset;
    public float scrollVelocity;
    public boolean scrollSettled;
    public int scrollCount;
    public float scrollTime;
    
    public int selectedRow = -1;
    public int hoveredRow = -1;
    public boolean backPressed = false;
    public boolean backHover = false;
    
    /**
     * selectedPreview is a texture owned by this screen; select(), hide() and dispose() release it
     * before dropping the reference.
     */
    public ScenarioData selectedMod = null;
    public Texture selectedPreview = null;
    public final ListLayout toast;
    
    /**
     * Holds the changelog found for the selected mod; when it is non-null, the what's-new button
     * is drawn and the description is clipped above that button.
     */
    public FileHandle modDetailsLease;
    public Matrix4 projectionMatrix;
    
    public boolean textColorAccent;

    private boolean previewReleased = false;

    public ModsScreen(GameContext game, boolean wideLayout) {
        this.scrollOffset = 0f;
        this.maxScrollOffset = 0f;
        this.scrollVelocity = 0f;
        this.scrollSettled = false;
        this.scrollCount = 0;
        this.scrollTime = 0f;
        this.toast = new ListLayout();
        this.modDetailsLease = null;
        this.textColorAccent = false;
        
        // UiDraw's shared size must be set before layout(), because layout() reads
        // UiDraw.screenWidth and screenHeight, not the graphics size.
        UiDraw.screenWidth = AppSupport.graphics.getWidth();
        UiDraw.screenHeight = AppSupport.graphics.getHeight();

        this.game = game;
        this.batch = game.batch;

        this.wideLayout = wideLayout;
        updateProjection();

        // Only scenarios that ScenarioData.isBuiltIn rejects are kept, so built-in scenarios never
        // appear in the list.
        ArrayList allMods = ScenarioData.loadScenarios(false);
        mods.clear();
        for (ScenarioData m : (ArrayList<ScenarioData>) allMods) {
            if (!ScenarioData.isBuiltIn(m.folderName)) {
                mods.add(m);
            }
        }

        // mods has to be filled before layout(), because the scroll range and the fitted row texts
        // both depend on its contents.
        layout();

        if (selectedMod != null) {
            ScenarioData found = null;
            for (ScenarioData m : (ArrayList<ScenarioData>) mods) {
                if (m.folderName.equals(selectedMod.folderName)) {
                    found = m;
                    break;
                }
            }
            if (found == null && !mods.isEmpty()) {
                found = (ScenarioData) mods.get(0);
            }
            select(found);
        } else if (!mods.isEmpty()) {
            select((ScenarioData) mods.get(0));
        }
    }

    public void layout() {
        int w = UiDraw.screenWidth;
        int h = UiDraw.screenHeight;
        
        panelWidth = MathUtil.clampSize(40, w, UiDraw.scale(1180));
        // The panel height leaves a 100-unit scaled margin and is capped at 720 scaled; at a scale
        // factor of 1 and a height of 800 this gives min(700, 720) = 700.
        panelHeight = Math.min(h - UiDraw.scale(100), UiDraw.scale(720));
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2;
        
        rowHeight = UiDraw.scale(85);
        rowGap = UiDraw.scale(8);
        
        listX = panelX + UiDraw.scale(20);
        listWidth = MathUtil.fraction(60, panelWidth, 2);
        listY = panelY + UiDraw.scale(25);
        listHeight = panelHeight - UiDraw.scale(50);

        rowX = listX + UiDraw.scale(10);
        rowWidth = listWidth - UiDraw.scale(20);
        rowY = listY + UiDraw.scale(10);
        // The scrolling window is 80 scaled units shorter than the list box, which leaves the
        // bottom of the box free for the back button.
        rowsHeight = listHeight - UiDraw.scale(80);

        // Example with 10 mods, rowHeight 85 and rowGap 8: the total is 93 * 10 = 930, so if
        // rowsHeight is 500 the list can scroll by 430; a shorter list gives 0.
        int totalListHeight = (rowHeight + rowGap) * mods.size();
        maxScrollOffset = Math.max(0, totalListHeight - rowsHeight);
        // Clamping again here keeps a resize or a shrunken list from leaving the offset past the
        // new end.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));

        titleTexts.clear();
        statusTexts.clear();

        // The 64 scaled units taken off the right are where render() draws each row's on/off
        // status text.
        int labelWidth = rowWidth - UiDraw.scale(64);
        for (ScenarioData entry : (ArrayList<ScenarioData>) mods) {
            String fullTitle = Align.appendAndBuild(entry.year, ")", new StringBuilder().append(entry.title).append(" ("));
            titleTexts.add(UiDraw.fitText(UiDraw.bodyFont, fullTitle, labelWidth));
            // A null description is fitted as an empty string, so its row gets an empty second
            // line.
            String desc = entry.description != null ? entry.description : "";
            statusTexts.add(UiDraw.fitText(UiDraw.labelFont, desc, labelWidth));
        }

        backWidth = listWidth - UiDraw.scale(20);
        backHeight = UiDraw.scale(45);
        backX = listX + UiDraw.scale(10);
        // The back button is anchored 15 scaled units above the bottom of the list box, inside the
        // area left below the scrolling rows.
        backY = listY + listHeight - backHeight - UiDraw.scale(15);

        // The info panel sits 20 scaled units to the right of the list and reuses the list's
        // width, top and height.
        infoX = listX + listWidth + UiDraw.scale(20);
        infoWidth = listWidth;
        infoY = listY;
        infoHeight = listHeight;

        enableHeight = UiDraw.scale(45);
        enableX = infoX + UiDraw.scale(20);
        // The enable button is anchored to the bottom of the info panel, and the what's-new button
        // stacks above it with a 10-unit scaled gap.
        enableY = infoY + infoHeight - enableHeight - UiDraw.scale(15);
        enableWidth = infoWidth - UiDraw.scale(40);

        whatsNewHeight = enableHeight;
        whatsNewX = enableX;
        whatsNewY = enableY - whatsNewHeight - UiDraw.scale(10);
        whatsNewWidth = enableWidth;
    }

    public void select(ScenarioData entry) {
        // Choosing the same entry again returns at once, so the preview is not reloaded and the
        // button state is not reset.
        if (selectedMod == entry) {
            return;
        }
        
        selectedMod = entry;
        
        // The old preview is disposed before any new one can arrive, so render() never draws a
        // texture that belongs to the previous mod.
        if (selectedPreview != null) {
            selectedPreview.dispose();
            selectedPreview = null;
        }
        
        // Pressed, hover and accent flags and any open notice belong to the previous mod, so they
        // are cleared.
        enablePressed = false;
        whatsNewPressed = false;
        whatsNewHover = false;
        textColorAccent = false;
        toast.clear();

        if (entry != null) {
            LanguageManager lm = LanguageManager.instance;
            String lang = GameSettings.getInstance().language;
            // The changelog is looked up in the mod's directory for the language in the current
            // settings; a null entry clears it, which hides the what's-new button.
            modDetailsLease = PatchNotes.findChangelog(entry.directory, lang);
        } else {
            modDetailsLease = null;
        }

        if (entry != null) {
            // The preview loads at a width of 1600 without blocking; the guard is given this
            // screen and the entry the request was made for, and selectedPreview stays null until
            // a result is assigned.
            int previewWidth = 1600;
            final var currentEntry = entry;
            TextureLoader.loadPreviewAsync(currentEntry, previewWidth, new StaleResultGuard(this, currentEntry));
        }
    }

    public void updateProjection() {
        int w = AppSupport.graphics.getWidth();
        int h = AppSupport.graphics.getHeight();
        projectionMatrix = new Matrix4();
        projectionMatrix.setToOrtho2D(0, 0, w, h);
        // Flip the y axis so that y grows downwards from the top edge
        projectionMatrix.val[5] = -2f / h;
        // Together with the negative y scale, this translation maps y = 0 to clip y 1 (the top)
        // and y = h to clip y -1 (the bottom).
        projectionMatrix.val[13] = 1f;
    }

    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.1f, 1f);

    @Override
    public void dispose() {
        // Only the preview texture and the notice are released here; the batch comes from the game
        // context and is not disposed.
        toast.clear();
        if (selectedPreview != null) {
            selectedPreview.dispose();
            selectedPreview = null;
        }
    }

    @Override
    public void show() {
        // Re-running resize() on show picks up any size change that happened while the screen was
        // hidden.
        resize(AppSupport.graphics.getWidth(), AppSupport.graphics.getHeight());
        // Input goes to a handler that gets this screen, so it can read the button rectangles and
        // change the scroll and selection fields.
        if (previewReleased && selectedMod != null) {
            previewReleased = false;
            ScenarioData reloaded = selectedMod;
            selectedMod = null;
            select(reloaded);
        }
        AppSupport.inputHandler.setInputProcessor(new TerritoryInputHandler(this));
    }

    @Override
    public void hide() {
        toast.clear();
        if (selectedPreview != null) {
            selectedPreview.dispose();
            selectedPreview = null;
            previewReleased = true;
        }
    }

    @Override
    public void render(float delta) {
        GlState.clear(BACKGROUND_COLOR);
        BackgroundManager.getInstance().update(delta);

        // Momentum scrolling runs only while the speed is above 0.1, and the offset is clamped
        // every step so it cannot overshoot either end.
        if (!scrollSettled && Math.abs(scrollVelocity) > 0.1f) {
            scrollOffset += scrollVelocity * delta;
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));
            // The velocity decays exponentially with time, so frame rate does not matter; at delta
            // 1/60 it keeps e^-0.1, about 90%, each frame.
            scrollVelocity = (float) (scrollVelocity * Math.exp(-6f * delta));
        }

        batch.setProjectionMatrix(projectionMatrix);
        batch.begin();

        BackgroundManager.getInstance().renderWithOverlay(batch, 1f, 0f, 0f, 0f, 0f);

        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;

        UiDraw.drawBackdrop(batch, 0, 0, width, height, UiDraw.scale(30));

        String title = MathUtil.fitText(UiDraw.smallFont, 1f, 1f, "menu_mods");
        UiDraw.glyphLayout.setText(UiDraw.smallFont, title);
        UiDraw.drawCenteredText(width / 2, panelY / 2, Color.WHITE, batch, title);

        UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        
        UiDraw.drawBox(batch, listX, listY, listWidth, listHeight, UiDraw.panelColor, UiDraw.borderColor, 4);

        // Sprites already queued are flushed first, so the scissor test that follows clips only
        // the rows.
        batch.flush();
        GL20 gl = Budget.primaryStore;
        gl.glEnable(GL30.GL_SCISSOR_TEST);
        // The GL scissor box is measured from the bottom edge, so the top-down y is converted:
        // height 1000, rowY 100 and rowsHeight 500 give a box starting at y 400.
        ParcelZipUtil.setScissor(rowX, height - rowY - rowsHeight, rowWidth, rowsHeight);

        // This local start point shifts every row up by the current scroll offset.
        int listY = rowY - (int) scrollOffset;
        for (int i = 0; i < mods.size(); i++) {
            ScenarioData entry = (ScenarioData) mods.get(i);
            int rowY = MathUtil.rowPosition(this.rowHeight, this.rowGap, i, listY);
            // Rows lying wholly above or below the visible window are skipped; rows that are
            // partly visible are drawn and the scissor cuts them.
            if (rowY + this.rowHeight < this.rowY || rowY > this.rowY + this.rowsHeight) {
                continue;
            }

            // The selected row is matched by folder name, not by object identity.
            boolean selected = selectedMod != null && selectedMod.folderName.equals(entry.folderName);
            boolean hovered = selectedRow == i;
            Color fillColor = selected ? UiDraw.selectedColor : (hovered ? UiDraw.hoverColor : UiDraw.panelColor);
            
            UiDraw.fillRect(batch, rowX, rowY, rowWidth, this.rowHeight, fillColor);

            UiDraw.bodyFont.getData().setScale(1f, 1f);
            // The index guards give an empty label if the fitted-text lists are shorter than mods.
            String titleLabel = i < titleTexts.size() ? (String) titleTexts.get(i) : "";
            UiDraw.drawLabel(rowX + UiDraw.scale(16), rowY + UiDraw.scale(16), UiDraw.textColor, batch, titleLabel);
            
            UiDraw.labelFont.getData().setScale(1f, 1f);
            String statusLabel = i < statusTexts.size() ? (String) statusTexts.get(i) : "";
            UiDraw.drawSubLabel(rowX + UiDraw.scale(16), rowY + UiDraw.scale(46), UiDraw.textColor, batch, statusLabel);

            // The enabled state is read from ModManager every frame, so the on/off label follows
            // any toggle straight away.
            boolean enabled = TradeRules.getInstance().isEnabled(entry.folderName);
            Color statusColor = enabled ? Color.GREEN : Color.RED;
            String statusText = LanguageManager.translate(enabled ? "menu_status_on" : "menu_status_off");
            UiDraw.drawText(rowX + rowWidth - UiDraw.scale(40), rowY + rowHeight / 2, statusColor, batch, statusText);
        }

        if (mods.isEmpty()) {
            String emptyMsg = LanguageManager.translate("menu_mods_empty_list");
            // If there is no translation, a built-in English message is used instead.
            if (emptyMsg == null) {
                emptyMsg = "The mod list is empty. Add mods!";
            }
            UiDraw.bodyFont.getData().setScale(1f, 1f);
            UiDraw.drawText(rowX + rowWidth / 2, rowY + rowsHeight / 2, UiDraw.textColor, batch, emptyMsg);
        }

        // The rows are flushed before the scissor test is turned off, so they are still clipped.
        batch.flush();
        gl.glDisable(GL30.GL_SCISSOR_TEST);

        // The scrollbar is drawn only when the list can scroll, and this also keeps the division
        // by maxScrollOffset from dividing by zero.
        if (maxScrollOffset > 0) {
            int scrollbarWidth = UiDraw.scale(4);
            int scrollbarX = rowX + rowWidth + UiDraw.scale(4);
            int scrollbarMinHeight = UiDraw.scale(20);
            // The thumb's share of the track is visible/(visible + hidden); with rowsHeight 500
            // and maxScrollOffset 430, 500 / 930 ≈ 0.54 gives a thumb of 268, and never less than
            // 20 scaled.
            float scrollRatio = (float) rowsHeight / (rowsHeight + maxScrollOffset);
            int scrollbarHeight = Math.max(scrollbarMinHeight, (int) (rowsHeight * scrollRatio));
            float scrollProgress = scrollOffset / maxScrollOffset;
            // Progress from 0 to 1 moves the thumb's top from rowY down to rowY + rowsHeight -
            // thumbHeight.
            int scrollbarY = (int) (scrollProgress * (rowsHeight - scrollbarHeight) + rowY);
            
            Color bgColor = new Color(0f, 0f, 0f, 0.1f);
            UiDraw.drawRect(batch, scrollbarX, rowY, scrollbarWidth, rowsHeight, bgColor);
            UiDraw.drawRect(batch, scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight, UiDraw.defaultColor);
        }

        // Hovering passes state 2 both to the button and to the text centring, so the label moves
        // together with the button face.
        int backState = backHover ? 2 : 0;
        Color backColor = backPressed ? UiDraw.activeColor : UiDraw.defaultColor;
        UiDraw.drawButton(backX, backY, backWidth, backHeight, backState, backColor, batch);
        String backLabel = LanguageManager.translate("menu_back");
        int backTextX = Centering.center(backWidth, 2, backX, backState);
        int backTextY = Centering.center(backHeight, 2, backY, backState);
        UiDraw.drawText(backTextX, backTextY, Color.WHITE, batch, backLabel);

        // With no mod selected, the info panel shows how to install mods, and each string falls
        // back to English if its translation is missing.
        if (selectedMod == null) {
            UiDraw.drawBox(batch, infoX, infoY, infoWidth, infoHeight, UiDraw.panelColor, UiDraw.borderColor, 4);
            
            String infoTitle = MathUtil.fitText(UiDraw.titleFont, 1.1f, 1.1f, "menu_mods_info");
            if (infoTitle == null) {
                infoTitle = "HOW TO INSTALL MODS";
            }
            UiDraw.drawHeading(infoX + infoWidth / 2, infoY + UiDraw.scale(40), UiDraw.textColor, batch, infoTitle);
            UiDraw.titleFont.getData().setScale(1f, 1f);
            
            UiDraw.drawDivider(infoX + UiDraw.scale(20), infoY + UiDraw.scale(65), infoWidth - UiDraw.scale(40), UiDraw.dividerColor, batch);
            
            String descText = LanguageManager.translate("menu_mods_info_desc");
            if (descText == null) {
                descText = "Instructions not found.";
            }
            
            int padding = UiDraw.scale(30);
            UiDraw.labelFont.setColor(UiDraw.textColor);
            UiDraw.labelFont.draw(batch, descText, infoX + padding, infoY + UiDraw.scale(90), infoWidth - padding * 2, 8, true);
            UiDraw.labelFont.setColor(Color.WHITE);
        } else {
            UiDraw.drawBox(batch, infoX, infoY, infoWidth, infoHeight, UiDraw.panelColor, UiDraw.borderColor, 4);
            
            UiDraw.titleFont.getData().setScale(1.1f, 1.1f);
            String modTitle = Align.appendAndBuild(selectedMod.year, ")", new StringBuilder().append(selectedMod.title).append(" ("));
            String displayTitle = UiDraw.fitText(UiDraw.titleFont, modTitle, infoWidth - UiDraw.scale(40));
            UiDraw.drawHeading(infoX + infoWidth / 2, infoY + UiDraw.scale(25), UiDraw.textColor, batch, displayTitle);
            UiDraw.titleFont.getData().setScale(1f, 1f);

            UiDraw.drawDivider(infoX + UiDraw.scale(20), infoY + UiDraw.scale(45), infoWidth - UiDraw.scale(40), UiDraw.dividerColor, batch);

            int init_previewTop = infoY + UiDraw.scale(60);
            int init_previewMaxHeight = UiDraw.scale(200);
            int init_previewWidth = infoWidth - UiDraw.scale(40);
            int previewHeight = 0;

            // The preview first fills the available width and shrinks only if it would be too
            // tall: a 1600x900 image at width 500 would be 281 high, so it is capped at 200 and
            // its width becomes 355.
            if (selectedPreview != null) {
                float aspectRatio = (float) selectedPreview.getTextureData().getWidth() / selectedPreview.getTextureData().getHeight();
                int fitWidth = init_previewWidth;
                int fitHeight = (int) (fitWidth / aspectRatio);
                if (fitHeight > init_previewMaxHeight) {
                    fitHeight = init_previewMaxHeight;
                    fitWidth = (int) (fitHeight * aspectRatio);
                }
                previewHeight = fitHeight;
                init_previewWidth = fitWidth;
            }

            int previewX = Align.fitPosition(infoWidth, init_previewWidth, 2, infoX);
            int previewY = init_previewTop;
            if (selectedPreview != null) {
                Texture diffuse = selectedPreview;
                int u = selectedPreview.getTextureData().getWidth();
                int v = selectedPreview.getTextureData().getHeight();
                batch.draw(diffuse, previewX, previewY, init_previewWidth, previewHeight, 0, 0, u, v, false, true);
            }

            // The description fills the space from below the preview down to the what's-new button
            // when a changelog exists, and otherwise down to the enable button.
            String desc = selectedMod.description;
            if (desc != null && !desc.isEmpty()) {
                int descX = infoX + UiDraw.scale(20);
                int descY = previewY + previewHeight + UiDraw.scale(15);
                int descWidth = infoWidth - UiDraw.scale(40);
                boolean hasLease = modDetailsLease != null;
                int descBottom = hasLease ? whatsNewY : enableY;
                int availableHeight = MathUtil.clipHeight(10, descBottom, descY);
                
                // Clipping is turned on only when some height is left; otherwise the text is drawn
                // with no clip.
                if (availableHeight > 0) {
                    batch.flush();
                    gl.glEnable(GL30.GL_SCISSOR_TEST);
                    ParcelZipUtil.setScissor(descX, height - descY - availableHeight, descWidth, availableHeight);
                }
                
                // The font's colour is saved and restored, so later users of the shared labelFont
                // are unaffected.
                float r = UiDraw.labelFont.getColor().r;
                float g = UiDraw.labelFont.getColor().g;
                float b = UiDraw.labelFont.getColor().b;
                float a = UiDraw.labelFont.getColor().a;
                UiDraw.labelFont.setColor(UiDraw.textColor);
                UiDraw.labelFont.draw(batch, selectedMod.description, descX, descY, descWidth, 8, true);
                UiDraw.labelFont.setColor(r, g, b, a);
                
                if (availableHeight > 0) {
                    batch.flush();
                    gl.glDisable(GL30.GL_SCISSOR_TEST);
                }
            }

            // The button colour is chosen by priority: pressed wins over enabled, and enabled wins
            // over disabled.
            boolean enabled = TradeRules.getInstance().isEnabled(selectedMod.folderName);
            int enableState = whatsNewPressed ? 2 : 0;
            Color enableColor;
            if (enablePressed) {
                enableColor = UiDraw.activeColor;
            } else if (enabled) {
                enableColor = UiDraw.enabledColor;
            } else {
                enableColor = UiDraw.disabledColor;
            }
            
            UiDraw.drawButton(enableX, enableY, enableWidth, enableHeight, enableState, enableColor, batch);
            String enableText = LanguageManager.translate(enabled ? "menu_disable_mod" : "menu_enable_mod");
            int enableTextX = Centering.center(enableWidth, 2, enableX, enableState);
            int enableTextY = Centering.center(enableHeight, 2, enableY, enableState);
            UiDraw.drawButtonText(enableTextX, enableTextY, Color.WHITE, batch, enableText);

            // The what's-new button appears only when a changelog was found for the selected mod.
            if (modDetailsLease != null) {
                int whatsNewHoverState = whatsNewHover ? 2 : 0;
                Color whatsNewColor = textColorAccent ? UiDraw.hoverColor : UiDraw.defaultColor;
                UiDraw.drawButton(whatsNewX, whatsNewY, whatsNewWidth, whatsNewHeight, whatsNewHoverState, whatsNewColor, batch);
                String whatsNewText = LanguageManager.translate("menu_whats_new");
                int whatsNewTextX = Centering.center(whatsNewWidth, 2, whatsNewX, whatsNewHoverState);
                int whatsNewTextY = Centering.center(whatsNewHeight, 2, whatsNewY, whatsNewHoverState);
                UiDraw.drawButtonText(whatsNewTextX, whatsNewTextY, Color.WHITE, batch, whatsNewText);
            }
        }

        ListLayout notice = toast;
        // The notice is updated and advanced by delta before drawing, and only while it is visible
        // and its listView field is set.
        if (notice.visible && notice.listView != null) {
            notice.update();
            notice.listView.act(delta);
        }

        if (notice.visible && notice.listView != null) {
            ListLayout layout = toast;
            layout.update();
            // A one-pixel image is stretched over the whole screen under a translucent tint to dim
            // everything behind the notice, and the tint is then set back to white.
            batch.setColor(0f, 0f, 0.01f, 0.6f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, width, height);
            batch.setColor(Color.WHITE);
            
            UiDraw.drawPanel(batch, layout.originX, layout.originY, layout.width, layout.height);
            
            int titleX = layout.originX + UiDraw.scale(20);
            int titleWidth = layout.width - UiDraw.scale(40);
            Color titleColor = UiDraw.textColor;
            // tint is the same object as layout.backgroundColor, so every set() below writes into
            // the notice's own background colour.
            Color tint = layout.backgroundColor;
            tint.set(titleColor);
            String toastTitle = UiDraw.truncateText(UiDraw.titleFont, layout.labelText, titleWidth, "...");
            int titleY = layout.originY + UiDraw.scale(14);
            UiDraw.drawTextLine(titleX, titleY, tint, batch, toastTitle);
            
            // If no title font is loaded, the title height is estimated from density and font
            // scale instead of measured.
            int titleHeight = UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : Math.round(UiDraw.density * 22f * UiDraw.fontScale);
            int baseY = layout.originY + titleHeight;
            int lineY = baseY + UiDraw.scale(18);
            tint.set(ListLayout.titleColor.r, ListLayout.titleColor.g, ListLayout.titleColor.b, 0.85f);
            batch.setColor(tint);
            // A 48-unit accent bar starts the rule under the title, and a thinner divider fills
            // the rest of the width; both are at least 1 pixel thick.
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, titleX, lineY, UiDraw.scale(48), Math.max(1, UiDraw.scale(3)));
            tint.set(UiDraw.dividerColor);
            batch.setColor(tint);
            int lineThickness = Math.max(1, UiDraw.scale(1));
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, titleX + UiDraw.scale(48), lineY + UiDraw.scale(1), titleWidth - UiDraw.scale(48), lineThickness);
            batch.setColor(Color.WHITE);
            
            // When the layout is marked dirty, the close button and its label are drawn 2 scaled
            // units lower.
            int pressOffset = layout.dirty ? UiDraw.scale(2) : 0;
            layout.listView.draw(batch, 1f);
            UiDraw.drawFrame(1f, layout.buttonX, layout.buttonY + pressOffset, layout.buttonWidth, layout.itemHeight, 0, UiDraw.defaultColor, batch);
            
            Color closeTextColor = tint;
            closeTextColor.set(1f, 1f, 1f, 1f);
            String closeLabel = LanguageManager.translate("menu_back");
            int buttonCenterX = layout.buttonX + layout.buttonWidth / 2;
            int buttonCenterY = layout.buttonY + pressOffset + layout.itemHeight / 2;
            // If there is no body font, a line height estimated from density is used to centre the
            // close label vertically.
            int lineHeight = UiDraw.bodyFont != null ? (int) Math.ceil(UiDraw.bodyFont.getLineHeight()) : Math.round(UiDraw.density * 17f * UiDraw.fontScale);
            int textY = buttonCenterY - lineHeight / 2;
            int maxTextWidth = layout.buttonWidth - UiDraw.scale(16);
            UiDraw.drawButtonLabel(batch, closeLabel, buttonCenterX, textY, maxTextWidth, closeTextColor);
        }

        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // The shared size is stored first because both updateProjection()'s callers and layout()
        // depend on it, and the rectangles must match the new projection.
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        layout();
    }

    /** Whether (x, y) lies in the rectangle; false while a notice overlay covers the screen. */
    public static boolean contains(ModsScreen host, int x, int y, int rx, int ry, int rw, int rh) {
        if (host.toast.visible) return false;
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    /** The mod row under screen y in the scrolled list, or -1. */
    public static int indexAt(ModsScreen host, int y) {
        if (y < host.rowY || y >= host.rowY + host.rowsHeight) return -1;
        int step = host.rowHeight + host.rowGap;
        if (step <= 0) return -1;
        int offset = y - host.rowY + Math.round(host.scrollOffset);
        if (offset < 0) return -1;
        int index = offset / step;
        if (offset - index * step >= host.rowHeight) return -1;
        return index < host.mods.size() ? index : -1;
    }
}
