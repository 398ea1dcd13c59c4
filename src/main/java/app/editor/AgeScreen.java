/*
 * Age picker that lets the player choose an age from 0 to 99 with a slider and arrow buttons,
 * shows a silhouette and label for that age, and saves the result. The constructor restores any
 * saved age, resolves silhouette data through refreshAgeData, builds the layout, installs a
 * SliderInputAdapter and tries to compile a dissolve shader. Each render call advances the timers,
 * runs arrow auto-repeat, then draws the background, panel, silhouette cross-dissolve, age number,
 * slider and buttons. setAge and changeAge clamp the value and call refreshAgeData, which swaps
 * images and restarts the fade and zoom. Every layout field is written by buildLayout, which
 * resize runs again, and every drawing method reads those fields.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import app.core.Budget;
import app.core.GlState;
import app.editor.LayoutMath;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.game.SoundManager;
import app.ui.Panel;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files;
import ru.nortarex.david.cgs.game.AgeSilhouetteConfig;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.platform.AdService;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import ui.cell.ActionButton;
import ui.cell.BaseActor;
import app.util.MathHelper;
import app.util.MathUtil;
import com.badlogic.gdx.backends.android.g_2;

public final class AgeScreen extends ScreenAdapter {
    public final GameContext game;
    public final SpriteBatch batch;
    /**
     * Orthographic matrix with y growing downward, rebuilt by updateProjection on each resize.
     */
    public Matrix4 projection;
    /**
     * The layout fields below are pixel values written only by buildLayout; titleY, hintY,
     * sliderLabelY, ageValueY, yearsLabelY and tickY are vertical centres of text rows, while
     * trackY, rowY and sliderY are top edges.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int padding;
    public int titleY;
    public int hintY;
    public int sliderLabelY;
    public int ageValueY;
    public int yearsLabelY;
    public int rowY;
    public int sliderWidth;
    public int sliderHeight;
    public int sliderY;
    public int sliderX;
    public int knobWidth;
    public int knobHeight;
    public int tickY;
    public int trackX;
    public int trackY;
    public int trackWidth;
    public int trackHeight;
    public int rowHeight;
    /**
     * setAge keeps this in 0..99, but the constructor copies the saved value as is.
     */
    public int age;
    /**
     * Set to true by changeAge or by a restored saved age; while false, confirm is refused and the
     * age text, slider fill and confirm button use warning or dim colours.
     */
    public boolean ageConfirmed;
    /**
     * dragging and pressed are only read in drawSlider: either one adds the knob glow, and only
     * dragging turns the knob accent.
     */
    public boolean dragging;
    public boolean pressed;
    public int moveDirection;
    public float holdSpeed;
    /**
     * Nonzero while an arrow is held; render then steps the age by this sign after a 0.35 s delay.
     */
    public int holdDirection;
    public float holdTimer;
    public float holdAccumulator;
    /**
     * Set after every auto-repeat step so the arrow's click action on release is swallowed once
     * instead of adding one extra year.
     */
    public boolean skipNextHold;
    public Panel stage;
    public ActionButton leftButton;
    public ActionButton rightButton;
    public ActionButton confirmButton;
    public ActionButton backButton;
    /**
     * ImageManager index of the current silhouette, or -1 when the current range has no image.
     */
    public int silhouetteId;
    public String hintText;
    public Color silhouetteColor;
    /**
     * Label position as a fraction of the drawn silhouette rectangle; 0.5 and 0.5 is its centre.
     */
    public float labelAnchorX;
    public float labelAnchorY;
    /**
     * Image and tint being dissolved out; -1 means there is nothing to fade out.
     */
    public int previousSilhouetteId;
    public Color previousColor;
    /**
     * Reset to 0 when the silhouette changes and moved back toward 1 in render; at 1 only the new
     * image is drawn.
     */
    public float fadeProgress;
    /**
     * Set to 0.85 on a silhouette change and moved toward 1, so the new image grows into place.
     */
    public float zoomScale;
    /**
     * Uniform layout factor in 0.45..1 that scaled() applies to every dp size.
     */
    public float tickScale;
    /**
     * Capped at 0.5 s; it only drives the entry fade.
     */
    public float elapsedTime;
    /**
     * Seconds of solid accent hint after a refused confirm; starts at 1.2.
     */
    public float flashTimer;
    /**
     * Scratch colour overwritten by drawHint and by the label drawing on each call, so no value
     * passed out of it may be kept.
     */
    public final Color tempColor;
    /**
     * False when the shader failed to load or compile; both silhouettes are then drawn plainly
     * during a change.
     */
    public boolean shaderReady;
    public ShaderProgram dissolveShader;
    public final GameSettings settings;
    /**
     * Shared AgeSilhouetteConfig.instance, so cached image indices and chosen sets persist across
     * screens.
     */
    public final AgeSilhouetteConfig ageCache;
    /**
     * Holds the settings language and is used as the lookup key into the config.
     */
    public final String countryCode;

    public AgeScreen(GameContext game) {
        this.silhouetteColor = Color.WHITE;
        this.labelAnchorX = 0.5f;
        this.labelAnchorY = 0.5f;
        this.previousSilhouetteId = -1;
        this.age = 0;
        this.ageConfirmed = false;
        this.previousColor = Color.WHITE;
        this.fadeProgress = 1.0f;
        this.zoomScale = 1.0f;
        this.tickScale = 1.0f;
        this.elapsedTime = 0.0f;
        this.flashTimer = 0.0f;
        this.tempColor = new Color();
        this.dragging = false;
        this.pressed = false;
        this.moveDirection = 0;
        this.holdSpeed = 0.0f;
        this.holdDirection = 0;
        this.holdTimer = 0.0f;
        this.holdAccumulator = 0.0f;
        this.skipNextHold = false;
        // Starting at -1 makes the first refreshAgeData see a change whenever a range has an
        // image, so the screen opens with the silhouette fading and zooming in.
        this.silhouetteId = -1;
        this.hintText = "";
        this.shaderReady = false;
        this.game = game;
        this.batch = game.batch;
        this.settings = GameSettings.getInstance();
        // Created once on first use and shared by every later AgeScreen.
        if (AgeSilhouetteConfig.instance == null) {
            AgeSilhouetteConfig.instance = new AgeSilhouetteConfig();
        }
        this.ageCache = AgeSilhouetteConfig.instance;
        this.countryCode = this.settings.language;
        // Pick a random silhouette set for this language when the config asks for it
        AgeSilhouetteConfig.LanguageConfig lc = this.ageCache.configs.get(this.countryCode);
        if (lc != null && lc.randomize && lc.sets != null && !lc.sets.isEmpty()) {
            // The set index is drawn again each time this screen is built; with 3 sets,
            // Math.random() * 3 lies in [0, 3) and the cast gives 0, 1 or 2.
            this.ageCache.setIndices.put(this.countryCode, Integer.valueOf((int) (Math.random() * lc.sets.size())));
        }
        // A saved age counts as confirmed, so confirm works at once; otherwise the slider starts
        // at 0 and confirm is refused until an age is chosen.
        if (this.settings.ageSet) {
            this.age = this.settings.playerAge;
            this.ageConfirmed = true;
        } else {
            this.age = 0;
            this.ageConfirmed = false;
        }
        // refreshAgeData needs ageCache, countryCode and age, all assigned above.
        refreshAgeData();
        updateProjection();
        buildLayout();
        AppSupport.inputHandler.setInputProcessor(new SliderInputAdapter(this));
        try {
            // Both shader sources are read from internal assets; any exception leaves shaderReady
            // false and the screen keeps working without the dissolve.
            this.dissolveShader = new ShaderProgram(new g_2(Budget.files.c, "shaders/dissolve.vert", Files.FileType.Internal).readString(null), new g_2(Budget.files.c, "shaders/dissolve.frag", Files.FileType.Internal).readString(null));
            if (this.dissolveShader.isCompiled()) {
                this.shaderReady = true;
                AppSupport.platformConfig.debug("AgeScreen", "Dissolve shader compiled OK");
            } else {
                Budget.platformConfig.log("AgeScreen", "Shader compile error: " + this.dissolveShader.getLog());
                this.shaderReady = false;
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("AgeScreen", "Failed to load dissolve shader", e);
            this.shaderReady = false;
        }
    }

    @Override
    public final void dispose() {
        // The shader is the only resource released here; it stays null when its creation threw
        // before assignment.
        if (this.dissolveShader != null) {
            this.dissolveShader.dispose();
        }
    }

    public final void buildLayout() {
        int screenWidth = Theme.width;
        int screenHeight = Theme.height;
        // The panel's unscaled width and height are compared with the room available and the
        // smaller ratio wins, clamped to 0.45..1; for example a ratio of 0.3 is raised to 0.45 and
        // the panel may then overflow the screen.
        int maxPreviewSize = MathUtil.insetFloored(36, screenWidth, Theme.dp(160));
        int maxPreviewHeight = MathUtil.insetFloored(36, screenHeight, Theme.dp(160));
        float widthScale = (float) maxPreviewSize / MathHelper.scaleFor(24, 2, Theme.dp(420));
        // The divisor is the same sequence of dp parts that panelHeight adds below, 614 dp in all,
        // so the height ratio matches the real panel.
        float heightScale = (float) maxPreviewHeight / (Theme.dp(24) * 2 + Theme.dp(34) + Theme.dp(20) + Theme.dp(18) + Theme.dp(230) + Theme.dp(14) + Theme.dp(46) + Theme.dp(22) + Theme.dp(18) + Theme.dp(30) + Theme.dp(18) + Theme.dp(24) + Theme.dp(48) + Theme.dp(10) + Theme.dp(34));
        this.tickScale = Math.max(0.45f, Math.min(1.0f, Math.min(widthScale, heightScale)));
        // tickScale must be set before this point, since scaled() reads it for every size that
        // follows.
        this.padding = scaled(24);
        int titleHeight = scaled(34);
        int hintHeight = scaled(20);
        int dividerHeight = scaled(18);
        int labelHeight = scaled(14);
        int valueHeight = scaled(46);
        int yearsHeight = scaled(22);
        int sliderGap = scaled(18);
        int tickHeight = scaled(18);
        int buttonMargin = scaled(24);
        int buttonHeight = scaled(48);
        int buttonGap = scaled(10);
        int confirmWidth = scaled(240);
        int backWidth = scaled(150);
        int backHeight = scaled(34);
        int arrowSize = scaled(36);
        int arrowGap = scaled(10);
        this.trackWidth = scaled(420);
        this.trackHeight = scaled(230);
        this.rowHeight = scaled(30);
        this.sliderHeight = scaled(10);
        this.knobWidth = scaled(18);
        this.knobHeight = scaled(28);
        this.panelWidth = this.trackWidth + (this.padding * 2);
        // Total height is the sum of every stacked row; at scale 1 it equals the 614 dp used for
        // heightScale.
        this.panelHeight = this.padding * 2 + titleHeight + hintHeight + dividerHeight + this.trackHeight + labelHeight + valueHeight + yearsHeight + sliderGap + this.rowHeight + tickHeight + buttonMargin + buttonHeight + buttonGap + backHeight;
        this.panelX = (screenWidth - this.panelWidth) / 2;
        this.panelY = MathHelper.centerOffset(screenHeight, this.panelHeight, 2, scaled(8));
        int centerX = this.panelX + (this.panelWidth / 2);
        this.titleY = this.panelY + this.padding + (titleHeight / 2);
        // Each row starts where the previous one ends (its centre minus half its height plus its
        // height); at scale 1 the hint centre lies at panelY + 24 + 34 + 10.
        this.hintY = (this.titleY - (titleHeight / 2)) + titleHeight + (hintHeight / 2);
        this.sliderLabelY = (this.hintY - (hintHeight / 2)) + hintHeight + (dividerHeight / 2);
        int trackTop = (this.sliderLabelY - (dividerHeight / 2)) + dividerHeight;
        this.trackY = trackTop;
        this.trackX = LayoutMath.center(this.panelWidth, this.trackWidth, 2, this.panelX);
        // labelHeight serves as a gap between the bottom of the track and the age number.
        this.ageValueY = trackTop + this.trackHeight + labelHeight + (valueHeight / 2);
        this.yearsLabelY = (this.ageValueY - (valueHeight / 2)) + valueHeight + (yearsHeight / 2);
        this.rowY = (this.yearsLabelY - (yearsHeight / 2)) + yearsHeight + sliderGap;
        this.sliderX = this.panelX + this.padding + arrowSize + arrowGap;
        // The slider leaves room for an arrow and gap on each side; at scale 1 with 1 px per dp,
        // 468 - 2 × (24 + 36 + 10) = 328.
        this.sliderWidth = this.panelWidth - ((this.padding + arrowSize + arrowGap) * 2);
        this.sliderY = (this.rowY + (this.rowHeight / 2)) - (this.sliderHeight / 2);
        this.tickY = (this.rowY + this.rowHeight) + (tickHeight / 2);
        int buttonY = (this.tickY - (tickHeight / 2)) + tickHeight + buttonMargin;
        ArrayList<BaseActor> uiItems = new ArrayList<>();
        // Arrows are vertically centred on the slider row.
        int arrowY = this.rowY + (this.rowHeight / 2) - (arrowSize / 2);
        this.leftButton = new ActionButton(this.sliderX - arrowGap - arrowSize, arrowY, arrowSize, arrowSize, "<", Theme.buttonColor, Theme.buttonTextColor, new Runnable() {
            @Override
            public final void run() {
                // The click that ends an auto-repeat hold only clears the flag, so the age is not
                // changed twice.
                if (AgeScreen.this.skipNextHold) {
                    AgeScreen.this.skipNextHold = false;
                } else {
                    AgeScreen.this.changeAge(-1);
                }
            }
        });
        uiItems.add(this.leftButton);
        this.rightButton = new ActionButton(this.sliderX + this.sliderWidth + arrowGap, arrowY, arrowSize, arrowSize, ">", Theme.buttonColor, Theme.buttonTextColor, new Runnable() {
            @Override
            public final void run() {
                if (AgeScreen.this.skipNextHold) {
                    AgeScreen.this.skipNextHold = false;
                } else {
                    AgeScreen.this.changeAge(1);
                }
            }
        });
        uiItems.add(this.rightButton);
        this.confirmButton = new ActionButton(centerX - (confirmWidth / 2), buttonY, confirmWidth, buttonHeight, LanguageManager.translate("age_confirm_btn"), Theme.accentColor, Color.WHITE, new Runnable() {
            @Override
            public final void run() {
                // A refused confirm plays the denied sound and starts a 1.2 s hint flash.
                if (!AgeScreen.this.ageConfirmed) {
                    SoundManager.getInstance().play(SoundManager.Sound.DENIED);
                    AgeScreen.this.flashTimer = 1.2f;
                    return;
                }
                // The age is clamped again before it is stored and saved.
                AgeScreen.this.settings.playerAge = Math.max(0, Math.min(99, AgeScreen.this.age));
                AgeScreen.this.settings.ageSet = true;
                AgeScreen.this.settings.save();
                AdService adService = AgeScreen.this.game.adService;
                if (adService != null) {
                    // Ad privacy is set up with the chosen age before the game is told and
                    // started.
                    adService.initializeAdsPrivacy(AgeScreen.this.age);
                }
                AgeScreen.this.game.onAgeConfirmed();
                AgeScreen.this.game.startGame();
            }
        }) {
            // Greyed out until the player has picked an age
            @Override
            public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
                // Colours are recomputed on every draw, so the button follows ageConfirmed without
                // being rebuilt.
                this.fillColor = ageConfirmed ? Theme.accentColor : Theme.dimColor;
                this.textColor = ageConfirmed ? Color.WHITE : Theme.warningColor;
                super.draw(batch, 0, offsetY);
            }
        };
        this.confirmButton.wrapping = true;
        uiItems.add(this.confirmButton);
        this.backButton = new ActionButton(centerX - (backWidth / 2), buttonY + buttonHeight + buttonGap, backWidth, backHeight, LanguageManager.translate("age_back_btn"), Theme.buttonColor, Theme.buttonTextColor, new Runnable() {
            @Override
            public final void run() {
                // Going back replaces this screen without saving the age.
                AgeScreen.this.game.setScreen(new ScreenFactory(AgeScreen.this.game, 5));
            }
        });
        this.backButton.wrapping = true;
        uiItems.add(this.backButton);
        // The panel covers the whole screen and holds the four buttons; resize runs buildLayout
        // again and replaces the panel and all buttons.
        this.stage = new Panel();
        this.stage.open(0, 0, screenWidth, screenHeight, uiItems);
        this.stage.setVisible(true);
    }

    public final int scaled(int logicalDp) {
        // Uses the current tickScale, so results change after each buildLayout.
        return MathHelper.scaleValue(Theme.dp(logicalDp), this.tickScale, 1);
    }

    public final void setAge(int newAge) {
        // For example, 120 becomes 99 and -3 becomes 0; the data is refreshed only when the value
        // changes, so pressing at a limit does not restart the fade.
        int clampedAge = Math.max(0, Math.min(99, newAge));
        if (clampedAge != this.age) {
            this.age = clampedAge;
            refreshAgeData();
        }
    }

    /**
     * The hit area extends half a knob width past each slider end and scaled(10) above and below
     * the row.
     */
    public static boolean isOnSlider(AgeScreen age, int screenX, int screenY) {
        int touchPadding = age.scaled(10);
        return screenX >= age.sliderX - (age.knobWidth / 2) && screenX <= age.sliderX + age.sliderWidth + (age.knobWidth / 2) && screenY >= age.rowY - touchPadding && screenY <= age.rowY + age.rowHeight + touchPadding;
    }

    public static boolean isInsideButton(AgeScreen age, BaseActor actor, int screenX, int screenY) {
        // Bounds are inclusive on the left and top and exclusive on the right and bottom; a null
        // or invisible actor is never hit.
        return actor != null && actor.visible && screenX >= actor.x && screenX < actor.x + actor.width && screenY >= actor.y && screenY < actor.y + actor.height;
    }

    public final void changeAge(int direction) {
        int oldAge = this.age;
        // Confirms even when the age cannot move, so pressing left at 0 confirms an age of 0; the
        // slider sound plays only on a real change.
        this.ageConfirmed = true;
        setAge(this.age + direction);
        if (this.age != oldAge) {
            SoundManager.getInstance().play(SoundManager.Sound.UI_SLIDER);
        }
    }

    public final void updateProjection() {
        int screenWidth = AppSupport.graphics.getWidth();
        int screenHeight = AppSupport.graphics.getHeight();
        this.projection = new Matrix4();
        // Layout uses Theme.width and Theme.height, but the projection is sized from the real
        // graphics size.
        this.projection.setToOrtho2D(0, 0, screenWidth, screenHeight);
        // Flip the y axis so that (0, 0) is the top-left corner
        this.projection.val[5] = (-2.0f) / screenHeight;
        this.projection.val[13] = 1.0f;
    }

    @Override
    public final void show() {
        // Input is handed back to this screen whenever it is shown again.
        AppSupport.inputHandler.setInputProcessor(new SliderInputAdapter(this));
    }

    @Override
    public final void render(float delta) {
        this.elapsedTime = Math.min(this.elapsedTime + delta, 0.5f);
        // entryProgress goes from 0 to 1 over the first half second; at 0.25 s it is easeOut(0.5).
        float entryProgress = FadeEffect.easeOut(this.elapsedTime / 0.5f);
        if (this.flashTimer > 0.0f) {
            this.flashTimer = Math.max(0.0f, this.flashTimer - delta);
        }
        // Auto-repeat while an arrow is held down
        if (this.holdDirection != 0) {
            this.holdTimer += delta;
            if (this.holdTimer >= 0.35f) {
                this.holdAccumulator += delta;
                // The loop catches up on long frames: with 0.13 s accumulated it makes two steps
                // and keeps 0.01 s.
                while (this.holdAccumulator >= 0.06f) {
                    this.holdAccumulator -= 0.06f;
                    changeAge(this.holdDirection);
                    this.skipNextHold = true;
                }
            }
        }
        // Fade and zoom only advance while below 1, so they hold at 1 between changes.
        if (this.fadeProgress < 1.0f) {
            this.fadeProgress = MathHelper.approach(delta, 3.0f, this.fadeProgress, 1.0f);
        }
        if (this.zoomScale < 1.0f) {
            this.zoomScale = MathHelper.approach(delta, 1.2f, this.zoomScale, 1.0f);
        }
        BackgroundManager background = BackgroundManager.getInstance();
        background.update(delta);
        if (this.stage != null) {
            this.stage.updateAnimation(delta);
        }
        GlState.clear(0.02f, 0.02f, 0.05f, 1.0f);
        this.batch.setProjectionMatrix(this.projection);
        this.batch.begin();
        int screenWidth = Theme.width;
        int screenHeight = Theme.height;
        int centerX = this.panelX + (this.panelWidth / 2);
        // The fade is popped in finally so it is removed even if drawing throws.
        FadeEffect.pushFade(this.batch, entryProgress);
        try {
            // The background is drawn, then covered by a near-black overlay at 86% alpha so the
            // panel stands out.
            background.render(this.batch, 0.35f);
            this.batch.setColor(0.0f, 0.0f, 0.01f, 0.86f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(this.batch, 0, 0, screenWidth, screenHeight);
            this.batch.setColor(Color.WHITE);
            Theme.drawBackdrop(this.batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            Theme.drawTitle(centerX, this.titleY, Theme.buttonTextColor, this.batch, LanguageManager.translate("age_confirm_title"));
            drawHint(centerX);
            Theme.drawDivider(this.panelX + this.padding, this.sliderLabelY, this.panelWidth - (this.padding * 2), Theme.dividerColor, this.batch);
            drawSilhouettes();
            Theme.drawLargeText(centerX, this.ageValueY, this.ageConfirmed ? Theme.buttonTextColor : Theme.warningColor, this.batch, String.valueOf(this.age));
            Theme.drawText(centerX, this.yearsLabelY, Theme.mutedColor, this.batch, LanguageManager.translate("age_years_label"));
            drawSlider();
            // Buttons are drawn by hand after everything else so they lie on top of the panel.
            if (this.stage != null && this.stage.visible) {
                for (BaseActor child : this.stage.children) {
                    if (child != null && child.visible) {
                        child.draw(this.batch, 0, 0);
                    }
                }
            }
        } finally {
            FadeEffect.popFade(this.batch);
        }
        this.batch.setColor(Color.WHITE);
        this.batch.end();
    }

    public final void drawHint(int centerX) {
        String hint = LanguageManager.translate("age_hint");
        // Pulse the hint until an age has been chosen
        Color hintColor = this.flashTimer > 0.0f ? Theme.accentColor : !this.ageConfirmed ? this.tempColor.set(Theme.accentColor.r, Theme.accentColor.g, Theme.accentColor.b, (FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.4f) * 0.38f) + 0.62f) : Theme.mutedColor;
        Theme.drawText(centerX, this.hintY, hintColor, this.batch, hint);
    }

    public final void drawSilhouettes() {
        Theme.drawFrame(this.batch, this.trackX, this.trackY, this.trackWidth, this.trackHeight, Theme.panelBorderColor, Theme.outlineColor, Math.max(1, Theme.dp(2)));
        // Inner padding is at least 2 px at any scale.
        int padding = Math.max(2, scaled(10));
        int innerX = this.trackX + padding;
        int innerY = this.trackY + padding;
        int innerWidth = this.trackWidth - (padding * 2);
        int innerHeight = this.trackHeight - (padding * 2);
        AppSupport.gl.glEnable(3042);
        AppSupport.gl.glBlendFunc(770, 771);
        // The previous silhouette dissolves out while the new one dissolves in
        boolean canDissolve = this.shaderReady && this.fadeProgress < 1.0f;
        float popAlpha = canDissolve ? FadeEffect.popFadeAmount() : 1.0f;
        // The old image is drawn only during the fade, and only when there was one.
        if (this.previousSilhouetteId >= 0 && this.fadeProgress < 1.0f) {
            if (canDissolve) {
                // Flushing before and after the swap keeps queued sprites off the dissolve shader;
                // FadeEffect.applyFade then receives the batch.
                this.batch.flush();
                this.batch.setShader(this.dissolveShader);
                // The two images use opposite progress values; at fadeProgress 0.3 the old one
                // gets 0.3 with direction 1 and the new one 0.7 with direction -1.
                this.dissolveShader.setUniformf("u_progress", this.fadeProgress);
                this.dissolveShader.setUniformf("u_direction", 1.0f);
            }
            // The old image grows from 1.0 at zoomScale 0.85 to 1.15 at zoomScale 1, while the new
            // one grows from 0.85 to 1.
            float zoom = 1.0f + (this.zoomScale - 0.85f);
            this.batch.setColor(this.previousColor.r, this.previousColor.g, this.previousColor.b, popAlpha * 0.8f);
            // Centred horizontally in the inner area, with the inner top edge passed as the
            // vertical start.
            drawSilhouette(this.previousSilhouetteId, innerX + (innerWidth / 2), innerY, zoom, innerWidth, innerHeight);
            if (canDissolve) {
                this.batch.flush();
                FadeEffect.applyFade(this.batch);
            }
        }
        if (this.silhouetteId >= 0) {
            if (canDissolve) {
                this.batch.flush();
                this.batch.setShader(this.dissolveShader);
                this.dissolveShader.setUniformf("u_progress", 1.0f - this.fadeProgress);
                this.dissolveShader.setUniformf("u_direction", -1.0f);
            }
            this.batch.setColor(this.silhouetteColor.r, this.silhouetteColor.g, this.silhouetteColor.b, popAlpha * 0.9f);
            int[] rect = drawSilhouette(this.silhouetteId, innerX + (innerWidth / 2), innerY, this.zoomScale, innerWidth, innerHeight);
            if (canDissolve) {
                this.batch.flush();
                FadeEffect.applyFade(this.batch);
            }
            if (Theme.labelFont != null && this.hintText != null && !this.hintText.isEmpty()) {
                // Label alpha follows fadeProgress, so the label fades in with the new image; a
                // black copy 1 px down and right at 70% alpha acts as a shadow.
                float alpha = this.fadeProgress * 0.95f;
                // For example, a rectangle at 100,50 sized 200×300 with anchors 0.5 and 0.3 puts
                // the label at 200,140.
                int labelX = rect[0] + ((int) (rect[2] * this.labelAnchorX));
                int labelY = rect[1] + ((int) (rect[3] * this.labelAnchorY));
                Theme.drawText(labelX + 1, labelY + 1, this.tempColor.set(0.0f, 0.0f, 0.0f, alpha * 0.7f), this.batch, this.hintText);
                Theme.drawText(labelX, labelY, this.tempColor.set(1.0f, 1.0f, 1.0f, alpha), this.batch, this.hintText);
            }
        }
        this.batch.setColor(Color.WHITE);
    }

    /**
     * Fits the image into the area keeping its aspect ratio, multiplies by scale, centres it on
     * windowX and vertically in the area, and returns x, y, width, height; with no image the
     * rectangle has zero size at windowX, windowY.
     */
    public final int[] drawSilhouette(int imageIndex, int windowX, int windowY, float scale, int areaWidth, int areaHeight) {
        if (imageIndex < 0) {
            return new int[]{windowX, windowY, 0, 0};
        }
        LazyTexture texture = ImageManager.getImage(imageIndex);
        if (texture == null) {
            return new int[]{windowX, windowY, 0, 0};
        }
        // The texture is loaded before its region size is read.
        texture.ensureLoaded();
        float baseWidth = texture.texture.getTextureData().getWidth();
        texture.ensureLoaded();
        float baseHeight = texture.texture.getTextureData().getHeight();
        // For example, a 200×400 image in a 380×210 area at scale 1 gives min(1.9, 0.525) = 0.525
        // and a 105×210 result.
        float fit = Math.min(areaWidth / baseWidth, areaHeight / baseHeight) * scale;
        int width = (int) (baseWidth * fit);
        int height = (int) (baseHeight * fit);
        int x = windowX - (width / 2);
        int y = LayoutMath.center(areaHeight, height, 2, windowY);
        texture.drawAtSize(this.batch, x, y, width, height);
        return new int[]{x, y, width, height};
    }

    public final void drawSlider() {
        int border = Math.max(1, Theme.dp(2));
        Theme.drawFrame(this.batch, this.sliderX, this.sliderY, this.sliderWidth, this.sliderHeight, Theme.trackColor, Theme.outlineColor, border);
        // For example, age 33 on a 328 px slider with a 2 px border fills round(324 × 0.3333) =
        // 108 px.
        float progress = this.age / 99.0f;
        int fillWidth = Math.round((this.sliderWidth - (border * 2)) * progress);
        if (fillWidth > 0) {
            this.batch.setColor(this.ageConfirmed ? Theme.accentColor : Theme.dimColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(this.batch, this.sliderX + border, this.sliderY + border, fillWidth, this.sliderHeight - (border * 2));
            this.batch.setColor(Color.WHITE);
        }
        // Ticks fall on 0, 10 … 90, since 100 ends the loop; 0 and 50 are drawn taller and
        // stronger.
        for (int age = 0; age <= 99; age += 10) {
            int x = this.sliderX + ((int) ((age / 99.0f) * this.sliderWidth));
            boolean major = age == 0 || age == 50;
            int tickHeight = scaled(major ? 9 : 5);
            this.batch.setColor(Theme.mutedColor.r, Theme.mutedColor.g, Theme.mutedColor.b, major ? 0.75f : 0.45f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(this.batch, x, this.sliderY + this.sliderHeight + scaled(2), Math.max(1, Theme.dp(1)), tickHeight);
        }
        this.batch.setColor(Color.WHITE);
        drawTickLabel(0);
        drawTickLabel(50);
        drawTickLabel(99);
        // The knob is centred on the age position along the full slider width.
        int knobX = this.sliderX + ((int) ((this.age / 99.0f) * this.sliderWidth)) - (this.knobWidth / 2);
        int knobY = (this.sliderY + (this.sliderHeight / 2)) - (this.knobHeight / 2);
        if (this.dragging || this.pressed) {
            UiEffects.drawGlow(0.11f, knobX, knobY, this.knobWidth, this.knobHeight, Theme.dp(5), Theme.accentColor, this.batch);
        }
        Color knobFill = this.dragging ? Theme.accentColor : Theme.idleKnobColor;
        Theme.drawFrame(this.batch, knobX, knobY, this.knobWidth, this.knobHeight, knobFill, Theme.outlineColor, border);
        Theme.drawKnob(1.0f, knobX, knobY, this.knobWidth, this.knobHeight, border, knobFill, this.batch);
        // Two grip lines on the knob
        this.batch.setColor(Theme.outlineColor.r, Theme.outlineColor.g, Theme.outlineColor.b, 0.55f);
        // Two 1 dp grip lines sit gripInset to either side of the knob centre; the right one is
        // moved left by its own width so the pair is symmetric.
        int gripHeight = Math.max(2, this.knobHeight - (border * 2) - scaled(8));
        int gripY = LayoutMath.center(this.knobHeight, gripHeight, 2, knobY);
        int gripInset = Math.max(2, scaled(4));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(this.batch, (knobX + (this.knobWidth / 2)) - gripInset, gripY, Math.max(1, Theme.dp(1)), gripHeight);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(this.batch, ((knobX + (this.knobWidth / 2)) + gripInset) - Math.max(1, Theme.dp(1)), gripY, Math.max(1, Theme.dp(1)), gripHeight);
        this.batch.setColor(Color.WHITE);
    }

    public final void drawTickLabel(int targetAge) {
        int x = this.sliderX + ((int) ((targetAge / 99.0f) * this.sliderWidth));
        // End labels are pushed inward by scaled(6) so 0 and 99 sit inside the slider ends.
        if (targetAge == 0) {
            x += scaled(6);
        } else if (targetAge == 99) {
            x -= scaled(6);
        }
        Theme.drawText(x, this.tickY, Theme.mutedColor, this.batch, String.valueOf(targetAge));
    }

    @Override
    public final void resize(int width, int height) {
        // A zero or negative size is ignored, leaving the last layout in place.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Shared Theme sizes are updated first because buildLayout reads them.
        Theme.width = width;
        Theme.height = height;
        updateProjection();
        buildLayout();
    }

    public final void refreshAgeData() {
        int newSilhouetteId = -1;
        String newHintText = "";
        Color newColor = Color.WHITE;
        // A null range leaves no image, an empty label and white.
        AgeSilhouetteConfig.SilhouetteRange range = this.ageCache.findRange(this.age, this.countryCode);
        if (range != null) {
            // -2 marks an image that has not been loaded yet
            if (range.cachedIndex == -2) {
                range.cachedIndex = ImageManager.loadImageAs(2, "age_silhouettes/" + range.image);
            }
            newSilhouetteId = range.cachedIndex;
        }
        AgeSilhouetteConfig.SilhouetteRange hintRange = this.ageCache.findRange(this.age, this.countryCode);
        if (hintRange != null) {
            newHintText = hintRange.label;
        }
        AgeSilhouetteConfig.SilhouetteRange colorRange = this.ageCache.findRange(this.age, this.countryCode);
        if (colorRange != null) {
            newColor = colorRange.color;
        }
        // A new image moves the current one into the previous slot, takes the new label anchors
        // and restarts fade and zoom; moving within the same image only updates text and colour
        // and keeps the anchors.
        if (newSilhouetteId != this.silhouetteId) {
            this.previousSilhouetteId = this.silhouetteId;
            this.previousColor = this.silhouetteColor;
            this.silhouetteId = newSilhouetteId;
            this.hintText = newHintText;
            this.silhouetteColor = newColor;
            AgeSilhouetteConfig.SilhouetteRange labelRange = this.ageCache.findRange(this.age, this.countryCode);
            this.labelAnchorX = labelRange != null ? labelRange.labelX : 0.5f;
            AgeSilhouetteConfig.SilhouetteRange labelRange2 = this.ageCache.findRange(this.age, this.countryCode);
            this.labelAnchorY = labelRange2 != null ? labelRange2.labelY : 0.5f;
            this.fadeProgress = 0.0f;
            this.zoomScale = 0.85f;
            return;
        }
        this.hintText = newHintText;
        this.silhouetteColor = newColor;
    }
}
