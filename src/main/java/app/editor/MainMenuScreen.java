/*
 * Runs the main menu screen. Each render call first advances all animation state: tilt parallax,
 * scroll flings, hover easing, embers, sparks, dialog bursts and charm chain anchors. It then
 * draws the frame back to front, from the background and edge shading through the scrolling button
 * panel, patch notes, corner buttons and toasts, up to the modal dialogs, popups and theme reveal.
 * layoutMenu computes every rectangle from the logical screen size and whether a save exists, and
 * drawing, hit tests and chain anchors all read those shared int fields, so it must run again
 * after show and resize. Static MenuWorldMap state is shared with the map behind the menu: taps
 * outside the menu select a region there, and a captured region is consumed once per render.
 */
package app.editor;

import app.core.AppSupport;
import android.content.res.AssetManager;

import com.badlogic.gdx.ScreenAdapter;
import app.core.Align;
import app.core.Budget;
import app.core.ScreenUtil;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.draw.MenuWorldMap;
import app.effects.FadeEffect;
import app.effects.ThemeReveal;
import com.badlogic.gdx.files.FileHandle;
import app.game.Achievements;
import app.game.GameFlow;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.util.MathUtil;
import app.editor2.ConfirmDialog;
import app.render.ListView;
import app.render2.TileShadowDrawer;
import app.ui.CheatCodeDetector;
import app.ui.GlowPainter;
import app.ui.Panel;
import app.ui.PatchNotesPanel;
import app.ui.CircleButton;
import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.PatchNotes;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.menus.ChainMenu;
import ru.nortarex.david.cgs.menus.MenuEffects;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.backends.android.o_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import app.util.Numbers;

public final class MainMenuScreen extends ScreenAdapter {
    /**
     * Clears the screen every frame, and while the menu fades in it also covers the panel area
     * with an alpha of 1 - fade.
     */
    public static final Color DARK_BG = new Color(0.03F, 0.03F, 0.08F, 1.0F);
    /**
     * Colour of the early access note text; its alpha is further multiplied by the note's own
     * fade.
     */
    public static final Color LIGHT_TEXT = new Color(0.74F, 0.73F, 0.8F, 0.95F);
    /**
     * Geometry of the follow dialog and its two buttons. drawFollowPanel rewrites it on every
     * frame it draws, so it always matches the last drawn, possibly still growing, dialog.
     */
    public int socialX;
    public int socialY;
    public ShaderProgram inkShader;
    public int socialW;
    /**
     * Set by dispose after the ink shader is released. Render reloads the shader and clears this
     * flag the next time the early access note is drawn.
     */
    public boolean shaderNeedsReload;
    public int socialH;
    public int socialButtonW;
    public int socialButtonH;
    public int followX;
    public int followY;
    public int cancelX;
    public int cancelY;
    /**
     * Same kind of geometry for the gratitude dialog and its single confirm button, written by
     * drawGratitude on each frame it draws.
     */
    public int gratitudeX;
    public int gratitudeY;
    public int gratitudeW;
    public int gratitudeH;
    public int yesButtonW;
    public int yesButtonH;
    public int yesButtonX;
    public int yesButtonY;
    /**
     * Y-down projection over the logical Theme size, rebuilt by updateProjection on construction
     * and on resize.
     */
    public Matrix4 uiMatrix;
    public Panel menuPanel;
    /**
     * Button column size, gaps and panel padding, all computed by layoutMenu from Theme sizes and
     * fonts.
     */
    public int buttonColumnW;
    public int buttonColumnH;
    public int buttonGap;
    public int panelPad;
    /**
     * Y of the middle of each section gap, in unscrolled panel coordinates. Render draws a dashed
     * separator at each one whose value is above zero.
     */
    public int sepY1;
    public int sepY2;
    /**
     * Created once in show and kept across later shows. Render clears and rebuilds its anchors on
     * every frame.
     */
    public ChainMenu menuPanelRoot;
    public int sepY3;
    public int panelX;
    /**
     * Kept apart from the buttons list because render anchors these two with the PLAY placement.
     * continueButton is null whenever no save exists.
     */
    public TextButton newGameButton;
    public int panelY;
    public TextButton continueButton;
    public int panelW;
    public int panelH;
    /**
     * Message drawn in the top left corner while toastSeconds is positive. It fades out over its
     * last 0.8 seconds.
     */
    public String toast;
    public float toastSeconds;
    /**
     * Logo placement from layoutMenu. The logo is centred above the panel and the panel starts
     * dp(10) below it.
     */
    public int logoY;
    public int logoW;
    public MSButton achievementButton;
    public int logoH;
    public MSButton statsButton;
    /**
     * Seconds since the fade-in began, capped at 0.8. Render derives the global fade and the early
     * access note fade from it.
     */
    public float showTime = 0.0F;
    public final ArrayList<MenuEffects.Spark> sparks = new ArrayList<>();
    /**
     * Smoothed accelerometer offsets. They shift the background, the tile shadows and the embers
     * for a parallax effect.
     */
    public float tiltX = 0.0F;
    public float tiltY = 0.0F;
    public final ConfirmDialog popups = new ConfirmDialog();
    /**
     * Parallel lists: buttonLabels holds the slot id of the button at the same index, and that id
     * names the chain anchor placed under it.
     */
    public final ArrayList<TextButton> buttons = new ArrayList<>();
    public final ArrayList<String> buttonLabels = new ArrayList<>();
    /**
     * Tilt of the previous frame, used to work out the tilt speed that is passed to the chain
     * menu.
     */
    public float previousTiltX = 0.0F;
    public final CheatCodeDetector cheatCodes = new CheatCodeDetector();
    public final Color fpsColor = new Color();
    /**
     * allButtons holds the statistics and achievements buttons followed by the social buttons. It
     * drives hover easing, hit tests and corner drawing.
     */
    public final ArrayList<MSButton> socialButtons = new ArrayList<>();
    public final ArrayList<MSButton> allButtons = new ArrayList<>();
    public MSButton hoverButton = null;
    /**
     * The follow dialog is drawn only while socialOpen is set and selectedSocial is not null; both
     * must be set together.
     */
    public boolean socialOpen = false;
    public MSButton selectedSocial = null;
    public float socialTimer = 0.0F;
    /**
     * Index of the follow dialog button under the pointer or pressed, where 0 is follow and 1 is
     * cancel. -1 means none.
     */
    public int socialPressed = -1;
    public int socialHover = -1;
    /**
     * Icons that fly out of the screen centre behind an open dialog.
     */
    public final ArrayList<BurstParticle> bursts = new ArrayList<>();
    /**
     * Time accumulator for burst emission; one particle is spawned per 0.04 seconds.
     */
    public float burstTimer = 0.0F;
    public boolean gratitudeOpen = false;
    public float gratitudeTime = 0.0F;
    /**
     * Same convention as the social fields, with 0 meaning the confirm button and -1 meaning none.
     */
    public int gratitudePressed = -1;
    public int gratitudeHover = -1;
    public float elapsedTime = 0.0F;
    /**
     * Vertical scroll of the button panel, kept between 0 and maxScroll. maxScroll is zero when
     * every button fits inside the panel.
     */
    public float scrollOffset = 0.0F;
    public float maxScroll = 0.0F;
    public boolean scrolling = false;
    public float scrollStart = 0.0F;
    public float scrollVelocity = 0.0F;
    public boolean hasSave = false;
    /**
     * True when the last tap landed outside every menu element, on the world map.
     */
    public boolean tapPending = false;
    public long lastTapTime = 0L;
    public final PatchNotesPanel patchNotes = new PatchNotesPanel();
    /** The patch notes, cheat-code reader and burst particles under the names MenuInputHandler reads. */
    public final PatchNotesPanel scrollPanel = patchNotes;
    public final CheatCodeDetector scrollerHost = cheatCodes;
    public final ArrayList<BurstParticle> emitters = bursts;
    /** maxScroll and the follow dialog's button size, copied where they are computed. */
    public float scrollLimit;
    public int buttonW, buttonH;
    public final CircleButton themeButton = new CircleButton();
    /** The theme toggle under the name the menu's input handler reads it by. */
    public final CircleButton quitPanel = themeButton;
    public final ThemeReveal themeReveal = new ThemeReveal();
    // switches between the light and the dark theme once the reveal has captured the frame
    public final Runnable toggleTheme = () -> {
        GameSettings settings = GameSettings.getInstance();
        boolean dark = Theme.isDarkMode();
        // The theme becomes 1 unless dark mode is active, in which case it becomes 0, so each run
        // flips between the two values.
        int theme = 1;
        if (dark) {
            theme = 0;
        }
        settings.uiTheme = theme;
        Theme.setTheme(theme);
        // A failed save is only logged; the new theme still stays applied for the rest of the
        // session.
        try {
            settings.save();
        } catch (Exception e) {
            AppSupport.app.log("MainMenuScreen", "Could not store the theme");
        }
        // Restarts the toggle button's pulse animation from the current time.
        themeButton.pressingAtNanos = System.nanoTime();
    };
    /**
     * Index into the panel children of the keyboard-focused button, or -1 for none. It is reset
     * whenever layoutMenu rebuilds the panel.
     */
    public int focusIndex = -1;
    /**
     * Single colour instance reused by drawToast for its backdrop and text, instead of allocating
     * a new one every frame.
     */
    public final Color toastTint = new Color();
    public final GameContext game;
    public final SpriteBatch batch;
    public final GlowPainter glow;
    /**
     * Fifty drifting background particles, created in the constructor and recycled by render.
     */
    public final ArrayList<Ember> embers;

    public MainMenuScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        glow = GlowPainter.getInstance();
        embers = new ArrayList<>();
        // Embers are scattered over the back-buffer size taken from the graphics module, not over
        // the logical Theme size.
        int width = AppSupport.graphics.getWidth();
        int height = AppSupport.graphics.getHeight();
        for (int i = 0; i < 50; i++) {
            Ember ember = new Ember();
            // Calling respawn with true places each ember anywhere on the screen instead of below
            // it, so the very first frame is already filled.
            ember.respawn(width, height, true);
            embers.add(ember);
        }
        loadInkShader();
        // The save check must come before layoutMenu, because it decides between seven and eight
        // buttons.
        checkSaveExists();
        buildSocialButtons();
        // A pulse of the theme button queues a reveal centred on the button. For example, x 100, y
        // 40 and size 32 give a centre of 116, 56.
        themeButton.tooltip = () -> {
            ThemeReveal reveal = themeReveal;
            CircleButton toggle = themeButton;
            int x = toggle.x;
            int size = toggle.s;
            int centerX = size / 2 + x;
            int y = toggle.y;
            int centerY = size / 2 + y;
            reveal.pending = true;
            reveal.centerX = centerX;
            reveal.centerY = centerY;
        };
        layoutMenu();
        updateProjection();
    }

    /** A press no menu element took: MenuInputHandler's name for onWorldMapTap. */
    public static void beginPress(MainMenuScreen screen, int x, int y) {
        onWorldMapTap(screen, x, y);
    }

    /** Whether a point lies on any menu element (the map hover and chain grabs stop there). */
    public final boolean isOverPanel(int x, int y) {
        return isMenuHit(x, y);
    }

    // a tap outside the menu selects the region of the world map under it and counts its pixels
    public static void onWorldMapTap(MainMenuScreen screen, int x, int y) {
        // isMenuHit covers the panel, the logo, the patch notes, the theme toggle and the corner
        // buttons. Only a tap outside all of them reaches the map.
        boolean hit = screen.isMenuHit(x, y);
        screen.tapPending = !hit;
        if (!hit) {
            // Clears the map hover position so no highlight lingers where the tap happened.
            MenuWorldMap.lastDragX = Integer.MIN_VALUE;
            MenuWorldMap.lastDragY = Integer.MIN_VALUE;
            // A new region is picked only while no region is selected, and colour 0 at the tap
            // point means there is no region there.
            if (MenuWorldMap.playerColor == 0) {
                int color = MenuWorldMap.colorAt(x, y);
                if (color != 0 && color != MenuWorldMap.playerColor) {
                    MenuWorldMap.playerColor = color;
                    int index = 0;
                    MenuWorldMap.selectionTicks = 0;
                    MenuWorldMap.mapStartTime = 0L;
                    if (MenuWorldMap.colorMap != null && color != 0) {
                        // The packed colour is split into bytes to compare against the pixel
                        // buffer. The loop reads it as 4 bytes per pixel, with red, green and blue
                        // in the first three.
                        int red = color >> 16 & 0xff;
                        int green = color >> 8 & 0xff;
                        int blue = color & 0xff;
                        ByteBuffer buffer = MenuWorldMap.colorMap.getPixels();
                        Pixmap pixmap = MenuWorldMap.colorMap;
                        int pixelCount = pixmap.getWidth() * pixmap.getHeight();
                        // Counts every pixel of the colour map with the selected colour. For
                        // example, 0x3A7F20 matches a pixel whose bytes at offsets 0, 1 and 2 are
                        // 0x3A, 0x7F and 0x20.
                        for (; index < pixelCount; index++) {
                            int offset = index * 4;
                            if ((buffer.get(offset) & 0xff) == red && (buffer.get(offset + 1) & 0xff) == green) {
                                offset += 2;
                                if ((buffer.get(offset) & 0xff) == blue) {
                                    MenuWorldMap.mapStartTime += 1L;
                                }
                            }
                        }
                        ((Buffer) buffer).rewind();
                    }
                }
            }
        }
    }

    // grows the button by its hover amount around the given corner
    public static void layoutButton(MSButton button, int x, int y, int baseSize, int grow) {
        // The new size is baseSize plus grow scaled by hoverAmount, and the corner moves back by
        // half the growth so the button grows around its centre. Base 66, grow 6 and hover 0.5
        // give size 69 and move x and y back by 1.
        int offset = ((button.size = (int) (grow * button.hoverAmount) + baseSize) - baseSize) / 2;
        button.x = x - offset;
        button.y = y - offset;
    }

    /**
     * Every menu button gets a visible icon and the accented style. Position, colours, action and
     * text all come from the caller.
     */
    public static TextButton createTextButton(int x, int y, int width, int height, int icon, Color color,
            Color textColor, Runnable action, String text) {
        TextButton button = new TextButton(x, y, width, height, text, color, textColor, action);
        button.icon = icon;
        button.iconVisible = true;
        button.accented = true;
        return button;
    }

    /**
     * Runs from render once MenuWorldMap reports a captured region. It adds the current region to
     * the conquered set and stores the set. A full sweep is rewarded with an achievement, a random
     * charm and a toast; otherwise a progress toast counts conquered regions against all regions.
     */
    public final void onRegionConquered() {
        MenuWorldMap.ensureLoaded();
        MenuWorldMap.loadConquered();
        // Without a current region, or with an empty region list, nothing is added and the call
        // goes on to the progress toast.
        boolean allConquered;
        if (MenuWorldMap.currentRegion != null) {
            ArrayList<?> regions = MenuWorldMap.regions;
            if (!regions.isEmpty()) {
                AbstractCollection<String> conquered = MenuWorldMap.conquered;
                conquered.add(MenuWorldMap.currentRegion.id);
                allConquered = MenuWorldMap.conqueredCount() >= regions.size();
                // a full sweep starts the tally over
                if (allConquered) {
                    conquered.clear();
                }
                // The set is stored comma separated under the conquered key of the CGS_MenuMap
                // preferences. A failure is logged and the in-memory set is kept.
                try {
                    StringBuilder builder = new StringBuilder();
                    for (String id : conquered) {
                        if (builder.length() > 0) {
                            builder.append(',');
                        }
                        builder.append(id);
                    }
                    o_2 prefs = (o_2) AppSupport.app.getPreferences("CGS_MenuMap");
                    prefs.putString("conquered", builder.toString());
                    prefs.flush();
                } catch (Exception e) {
                    AppSupport.app.error("MenuWorldMap", "could not store the sweep tally", e);
                }
            } else {
                allConquered = false;
            }
        } else {
            allConquered = false;
        }
        if (allConquered) {
            Achievements achievements = Achievements.getInstance();
            Achievements.Achievement achievement = achievements.find("ach_time_breach");
            // Setting progress to target completes the achievement. An achievement that is already
            // unlocked is left untouched.
            if (achievement != null && !achievement.unlocked) {
                achievement.progress = achievement.target;
                achievements.update(achievement, false);
            }
            CharmCollection charms = CharmCollection.getInstance();
            charms.refresh();
            // Math.random() * 3 picks one of the first three TYPES entries. The granted charm's
            // kind ordinal then selects the translated label, and an ordinal without a key gives
            // an empty label.
            int ordinal = charms.grant(CharmCollection.TYPES[(int) (Math.random() * 3)], null, 0,
                    CharmCollection.Target.SCREEN_TOP).kind.ordinal();
            String kind;
            switch (ordinal) {
                case 0:
                    kind = LanguageManager.translate("charm_kind_heart");
                    break;
                case 1:
                    kind = LanguageManager.translate("charm_kind_hand");
                    break;
                case 2:
                    kind = LanguageManager.translate("charm_kind_lang_flag");
                    break;
                case 3:
                    kind = LanguageManager.translate("charm_kind_country_flag");
                    break;
                case 4:
                    kind = LanguageManager.translate("charm_kind_silhouette");
                    break;
                default:
                    kind = "";
                    break;
            }
            toast = LanguageManager.format("charm_granted", kind);
            SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
        } else {
            MenuWorldMap.ensureLoaded();
            int size = MenuWorldMap.regions.size();
            // With no regions there is nothing to count, and this path returns without setting any
            // toast.
            if (size <= 0) {
                return;
            }
            // For example, 3 of 12 regions conquered formats the sweep message with 3 and 12.
            toast = LanguageManager.format("menu_map_sweep", String.valueOf(MenuWorldMap.conqueredCount()),
                    String.valueOf(size));
        }
        // Both kinds of toast stay on screen for 4.5 seconds, including their final 0.8 second
        // fade.
        toastSeconds = 4.5F;
    }

    /**
     * Builds the corner buttons in a fixed order. Statistics and achievements are gold,
     * highlighted and open screens through onClick; the social buttons carry a URL and a
     * description key instead. Calling it again on every show translates the labels again.
     */
    public final void buildSocialButtons() {
        Color gold = new Color(0.95F, 0.75F, 0.2F, 1.0F);
        statsButton = new MSButton(ImageAssets.militaryTechIcon, LanguageManager.translate("menu_statistics"), gold,
                null, () -> game.schedule(new ScreenFactory(game, 2)), 12, true, null);
        achievementButton = new MSButton(ImageAssets.achievementIcon, LanguageManager.translate("ach_screen_title"),
                gold, null, () -> game.schedule(new ScreenFactory(game, 6)), 12, true, null);
        Color tg = new Color(0.12F, 0.6F, 0.88F, 1.0F);
        ArrayList<MSButton> socials = socialButtons;
        socials.clear();
        socials.add(new MSButton(ImageAssets.steamIcon, "Steam", new Color(0.4F, 0.72F, 0.95F, 1.0F),
                "https://store.steampowered.com/app/1000000/Sample_Game/", null, 10, false, "menu_social_steam"));
        socials.add(new MSButton(ImageAssets.youtubeIcon, "YouTube", new Color(0.9F, 0.12F, 0.12F, 1.0F),
                "https://www.youtube.com/@SampleStudio", null, 10, false, "menu_social_youtube"));
        socials.add(new MSButton(ImageAssets.telegramChatIcon,
                LanguageManager.translate("menu_social_telegram_chat_title"), tg, "https://t.me/SampleChat", null, 10,
                false, "menu_social_telegram_chat"));
        socials.add(new MSButton(ImageAssets.telegramIcon, "Telegram", tg, "https://t.me/SampleStudio", null, 10,
                false, "menu_social_telegram"));
        // Both lists are cleared first, so repeated calls never leave duplicate buttons.
        ArrayList<MSButton> all = allButtons;
        all.clear();
        all.add(statsButton);
        all.add(achievementButton);
        all.addAll(socials);
    }

    /** A size plus dp(gap) of padding, capped at max (a button row: text height plus padding, at most max). */
    static int cappedHeight(int gap, int size, int max) {
        return Math.min(Theme.dp(gap) + size, max);
    }

    /**
     * Lays out the logo, button panel, patch notes header and dialog, and theme toggle from the
     * logical screen size, then records the menu area for the world map. All buttons are created
     * anew on every call, so their hover, press and focus state starts fresh.
     */
    public final void layoutMenu() {
        int screenW = Theme.screenWidth;
        int screenH = Theme.screenHeight;
        buttonColumnW = MathUtil.clampSize(60, screenW, Theme.dp(330));
        int maxButtonH = Theme.dp(54);
        BitmapFont uiFont = Theme.uiFont;
        buttonColumnH = cappedHeight(26, uiFont != null ? (int) Math.ceil(uiFont.getLineHeight())
                : Math.round(Theme.density * 17.0F * Theme.fontScale), maxButtonH);
        buttonGap = Theme.dp(12);
        panelPad = Theme.dp(26);
        int sectionGap = Theme.dp(18);
        ArrayList list = new ArrayList<>();
        panelW = panelPad * 2 + buttonColumnW;
        panelX = (screenW - panelW) / 2;
        int columnX = panelX + panelPad;
        int buttonCount;
        // Seven buttons always exist, and the load button is added when a save exists.
        if (hasSave) {
            buttonCount = 8;
        } else {
            buttonCount = 7;
        }
        // Content height is all buttons, the gaps between them and three section gaps. With button
        // height 40, gap 12 and section gap 18, seven buttons need 280 + 72 + 54 = 406.
        int contentH = sectionGap * 3 + ((buttonCount - 1) * buttonGap + buttonColumnH * buttonCount);
        int topReserve;
        // Screens narrower than dp(780) reserve dp(132) above the logo.
        if (Theme.screenWidth < Theme.dp(780)) {
            topReserve = Theme.dp(132);
        } else {
            topReserve = 0;
        }
        int bottomReserve = Theme.dp(60);
        LazyTexture logo = ImageManager.getImage(ImageAssets.ageOfClicksLogo);
        float logoAspect;
        // The aspect ratio comes from the logo texture. The fixed fallback applies when the image,
        // its region or a positive texture height is missing, which also avoids dividing by zero.
        if (logo != null) {
            logo.ensureLoaded();
            if (logo.texture != null) {
                logo.ensureLoaded();
                if (logo.texture.getHeight() > 0) {
                    logo.ensureLoaded();
                    float logoTextureW = logo.texture.getWidth();
                    logo.ensureLoaded();
                    logoAspect = logoTextureW / logo.texture.getHeight();
                } else {
                    logoAspect = 2.8008752F;
                }
            } else {
                logoAspect = 2.8008752F;
            }
        } else {
            logoAspect = 2.8008752F;
        }
        // Sizes the logo to span 76 percent of the panel width. A 382 wide panel with aspect 2.8
        // gives a height of 104.
        int fittedLogoH = Math.round(panelW * 0.76F / logoAspect);
        int availableH = screenH - topReserve;
        // Math.max keeps the logo at least as tall as the smaller of its fitted height and dp(56),
        // even when the screen has less room.
        logoH = Math.max(MathUtil.clampSize(10, availableH - bottomReserve - Theme.dp(24) - (panelPad * 2 + contentH),
                fittedLogoH), Math.min(fittedLogoH, Theme.dp(56)));
        logoW = Math.round(logoH * logoAspect);
        int logoBlock = Theme.dp(10) + logoH;
        // panelH follows from the room left after the logo and reserves, compared with the padded
        // content height. When it is smaller than the content, maxScroll below becomes positive
        // and the buttons scroll.
        panelH = MathUtil.clampSize(24, screenH - logoBlock - topReserve - bottomReserve, panelPad * 2 + contentH);
        logoY = MathUtil.spread(availableH, panelH + logoBlock + bottomReserve, 2, Theme.dp(12));
        panelY = logoY + logoBlock;
        // maxScroll is how far the content overhangs the padded interior; 406 of content in a 300
        // high interior scrolls by 106. scrollOffset is clamped again because the new layout may
        // allow less scrolling.
        maxScroll = Math.max(0, contentH - (panelH - panelPad * 2));
        scrollLimit = maxScroll;
        scrollOffset = Math.max(0.0F, Math.min(maxScroll, scrollOffset));
        int rowY = panelY + panelPad;
        continueButton = null;
        buttons.clear();
        buttonLabels.clear();
        // The load button, when present, comes first and is also stored as continueButton.
        if (hasSave) {
            // A copy that is not genuine gets grey, disabled load, new game and tutorial buttons
            // with a locked tooltip, which drawTooltip shows on hover.
            boolean genuine = game.genuine;
            TextButton loadButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                    ImageAssets.folderIcon, genuine ? Theme.accentColor : Color.GRAY,
                    genuine ? Color.WHITE : Color.LIGHT_GRAY, new ScreenActionTask(this, 2),
                    LanguageManager.translate("menu_load_game").toUpperCase());
            if (!game.genuine) {
                loadButton.enabled = false;
                loadButton.tooltip = LanguageManager.translate("menu_locked_not_genuine");
            }
            list.add(loadButton);
            continueButton = loadButton;
            rowY += buttonColumnH + buttonGap;
        }
        boolean saved = hasSave;
        boolean genuine = game.genuine;
        // New game uses the accent colour only when there is no save; otherwise the load button
        // carries the accent.
        TextButton newGame = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH, ImageAssets.playIcon,
                !genuine ? Color.GRAY : !saved ? Theme.accentColor : Theme.secondaryColor,
                !genuine ? Color.LIGHT_GRAY : !saved ? Color.WHITE : Theme.highlightColor,
                new ScreenActionTask(this, 3), LanguageManager.translate("menu_new_game").toUpperCase());
        if (!game.genuine) {
            newGame.enabled = false;
            newGame.tooltip = LanguageManager.translate("menu_locked_not_genuine");
        }
        list.add(newGame);
        newGameButton = newGame;
        // After the play section the row advances by a full section gap, and the separator is
        // placed at the middle of that gap.
        int afterNewGame = buttonColumnH + buttonGap + rowY;
        int halfGap = sectionGap / 2;
        sepY1 = afterNewGame + halfGap;
        rowY = afterNewGame + sectionGap;
        boolean tutorialPassed = GameSettings.getInstance().tutorialPassed;
        // The tutorial keeps its own highlight colours until it has been passed.
        Color tutorialColor = tutorialPassed ? Theme.secondaryColor : Theme.tutorialColor;
        Color tutorialTextColor = tutorialPassed ? Theme.highlightColor : Theme.tutorialTextColor;
        boolean genuineNow = game.genuine;
        TextButton tutorialButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                ImageAssets.castleTexture, !genuineNow ? Color.GRAY : tutorialColor,
                !genuineNow ? Color.LIGHT_GRAY : tutorialTextColor, new ScreenActionTask(this, 4),
                LanguageManager.translate("menu_tutorial"));
        if (!game.genuine) {
            tutorialButton.enabled = false;
            tutorialButton.tooltip = LanguageManager.translate("menu_locked_not_genuine");
        }
        // From here on, buttons are also recorded with a slot id for chain anchors. Load and new
        // game are anchored separately in render.
        addMenuButton(tutorialButton, "tutorial");
        list.add(tutorialButton);
        rowY += buttonGap + buttonColumnH;
        Color buttonColor = Theme.secondaryColor;
        Color textColor = Theme.highlightColor;
        TextButton editorButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                ImageAssets.ringTexture, buttonColor, textColor, new ScreenActionTask(this, 5),
                LanguageManager.translate("menu_editor"));
        addMenuButton(editorButton, "editor");
        list.add(editorButton);
        rowY += buttonGap + buttonColumnH;
        TextButton modsButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                ImageAssets.navMapIcon, buttonColor, textColor, new ScreenActionTask(this, 6),
                LanguageManager.translate("menu_mods").toUpperCase());
        addMenuButton(modsButton, "mods");
        list.add(modsButton);
        int afterMods = buttonGap + buttonColumnH + rowY;
        sepY2 = afterMods + halfGap;
        rowY = afterMods + sectionGap;
        TextButton settingsButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                ImageAssets.settingsIcon, buttonColor, textColor, new ScreenActionTask(this, 0),
                LanguageManager.translate("menu_settings"));
        addMenuButton(settingsButton, "settings");
        list.add(settingsButton);
        rowY += buttonGap + buttonColumnH;
        TextButton guideButton = createTextButton(columnX, rowY, buttonColumnW, buttonColumnH,
                ImageAssets.helpIcon, buttonColor, textColor, new ScreenActionTask(this, 1),
                LanguageManager.translate("menu_help"));
        addMenuButton(guideButton, "help");
        list.add(guideButton);
        int afterHelp = buttonGap + buttonColumnH + rowY;
        sepY3 = halfGap + afterHelp;
        // Exit ends the last section, so the row is not advanced any further.
        TextButton quitButton = createTextButton(columnX, afterHelp + sectionGap, buttonColumnW, buttonColumnH,
                ImageAssets.exitIcon, Theme.dangerColor, Color.WHITE, new MiscActionTask(0),
                LanguageManager.translate("menu_exit"));
        addMenuButton(quitButton, "exit");
        list.add(quitButton);
        (menuPanel = new Panel()).open(0, 0, screenW, screenH, list, true, true);
        menuPanel.setVisible(true);
        focusIndex = -1;
        PatchNotesPanel notes = patchNotes;
        int maxHeaderH = Theme.dp(44);
        // The patch notes header height follows the panel's line height, clamped against dp(44).
        notes.panelHeight = cappedHeight(22, PatchNotesPanel.lineHeight(), maxHeaderH);
        int toggleGap = Theme.dp(10);
        int leftSpace = panelX - Theme.dp(24);
        // The header is placed in the corner only when at least dp(240) is free to the left of the
        // panel; otherwise it is attached under the panel.
        if (leftSpace >= Theme.dp(240)) {
            // enough room left of the menu: header sits in the bottom-left corner
            notes.panelWidth = MathUtil.clampSize(12, leftSpace, Theme.dp(300));
            notes.panelX = Theme.dp(16);
            int headerY = notes.panelY = screenH - notes.panelHeight - Theme.dp(18);
            notes.toggleX = notes.panelX;
            // In the corner layout the theme toggle sits one header height plus dp(10) above the
            // header.
            notes.toggleY = headerY - toggleGap - notes.panelHeight;
            notes.attached = false;
        } else {
            // Attached layout: the header shares the panel width with the toggle square on its
            // left, which takes one header height plus the gap.
            int inset = notes.panelHeight + toggleGap;
            notes.panelWidth = panelW - inset;
            notes.panelX = inset + panelX;
            // If the header below the panel would come within dp(8) of the bottom edge, it is
            // pulled up to end there, even if that overlaps the panel.
            if ((notes.panelY = Theme.dp(10) + (panelY + panelH)) + notes.panelHeight > screenH - Theme.dp(8)) {
                notes.panelY = Math.max(Theme.dp(8), screenH - Theme.dp(8) - notes.panelHeight);
            }
            notes.toggleX = panelX;
            notes.toggleY = notes.panelY;
            notes.attached = true;
        }
        notes.refresh();
        // The dialog is larger when a list view renders the notes.
        notes.headerWidth = MathUtil.clampSize(28, screenW, Theme.dp(notes.listView == null ? 640 : 780));
        int dialogH = notes.headerHeight = MathUtil.clampSize(40, screenH, Theme.dp(notes.listView == null ? 560 : 640));
        int dialogX = notes.headerX = (screenW - notes.headerWidth) / 2;
        notes.headerY = (screenH - dialogH) / 2;
        notes.contentX = Theme.dp(20) + dialogX;
        notes.contentWidth = notes.headerWidth - Theme.dp(40);
        int dialogTop = notes.headerY;
        BitmapFont titleFont = Theme.titleFont;
        int titleBottom = (titleFont != null ? (int) Math.ceil(titleFont.getLineHeight())
                : Math.round(Theme.density * 22.0F * Theme.fontScale)) + dialogTop;
        // Dialog content starts dp(26) below the title line and leaves dp(54) free at the bottom
        // of the dialog.
        int dialogContentY = notes.contentY = Theme.dp(26) + titleBottom;
        int dialogContentH = notes.contentHeight = notes.headerHeight - (dialogContentY - notes.headerY) - Theme.dp(54);
        ListView listView = notes.listView;
        // A list view lays itself out and scrolls on its own, so the panel's own scroll range is
        // set to zero.
        if (listView != null) {
            listView.layout(notes.contentX, notes.contentY, notes.contentWidth, dialogContentH);
            notes.maxScroll = 0.0F;
        } else {
            // Without a list view, each entry gets an offset and a height here, which the panel's
            // own scrolling uses.
            ArrayList<PatchNotes.PatchNote> entries = (ArrayList<PatchNotes.PatchNote>) PatchNotes.loadPatchNotes();
            notes.rowOffsets = new int[entries.size()];
            notes.rowHeights = new int[entries.size()];
            int offset = 0;
            for (int index = 0; index < entries.size(); index++) {
                PatchNotes.PatchNote entry = entries.get(index);
                notes.rowOffsets[index] = offset;
                // Kind 0 rows get dp(12) of extra space above them, except the first row, and a
                // height of one line plus dp(10). Other rows get their wrapped text height plus
                // dp(6), wrapped dp(18) narrower than the content.
                if (entry.kind == 0) {
                    if (index > 0) {
                        offset += Theme.dp(12);
                    }
                    notes.rowOffsets[index] = offset;
                    int[] heights = notes.rowHeights;
                    int lineH = PatchNotesPanel.lineHeight();
                    heights[index] = Theme.dp(10) + lineH;
                } else {
                    int[] heights = notes.rowHeights;
                    int wrapWidth = notes.contentWidth - Theme.dp(18);
                    int textH;
                    if (Theme.uiFont == null) {
                        textH = PatchNotesPanel.lineHeight();
                    } else {
                        GlyphLayout layout = Theme.layout;
                        BitmapFont font = Theme.uiFont;
                        Color white = Color.WHITE;
                        layout.setText(font, entry.text, white, wrapWidth, 8, true);
                        textH = (int) Math.ceil(layout.height);
                    }
                    heights[index] = Theme.dp(6) + textH;
                }
                offset += notes.rowHeights[index];
            }
            // The scroll range is the total row height plus dp(6) beyond the content height, so
            // rows totalling 900 in a 500 high content area scroll by 406. The current offset is
            // clamped into that range.
            notes.scrollOffset = Math.max(0.0F, Math.min(notes.maxScroll = Math.max(0,
                    Theme.dp(6) + offset - notes.contentHeight), notes.scrollOffset));
        }
        // The theme toggle takes the position and size reserved next to the patch notes header.
        int toggleX = notes.toggleX;
        int toggleY = notes.toggleY;
        int toggleSize = notes.panelHeight;
        boolean attached = notes.attached;
        CircleButton toggle = themeButton;
        toggle.x = toggleX;
        toggle.y = toggleY;
        toggle.s = toggleSize;
        toggle.attached = attached;
        // The area handed to the world map is the logo and panel plus a dp(8) margin. layoutPulse
        // is set only when that area actually changes.
        int areaX = panelX - Theme.dp(8);
        int areaY = logoY;
        int areaW = Theme.dp(16) + panelW;
        int panelBottom = panelY + panelH;
        int areaH = Theme.dp(8) + panelBottom - logoY;
        if (areaX != MenuWorldMap.areaX || areaY != MenuWorldMap.areaY || areaW != MenuWorldMap.areaW
                || areaH != MenuWorldMap.areaH) {
            MenuWorldMap.areaX = areaX;
            MenuWorldMap.areaY = areaY;
            MenuWorldMap.areaW = areaW;
            MenuWorldMap.areaH = areaH;
            MenuWorldMap.progressSpeed = 9.0F;
        }
    }

    /**
     * Adds to both parallel lists, so index i of buttons always matches slot id i.
     */
    public final void addMenuButton(TextButton button, String slotId) {
        buttons.add(button);
        buttonLabels.add(slotId);
    }

    // registers a chain anchor below the button when it is fully inside the scrolled area
    public final void addChainAnchor(CharmCollection.Target placement, TextButton button, String slotId, int areaY,
            int areaH) {
        // Hidden buttons are skipped. A button partly scrolled out of the area gets no anchor, and
        // an anchor lies along the bottom edge with zero height.
        if (button != null && button.visible) {
            int top = button.y - (int) scrollOffset;
            int bottom = top + button.height;
            if (top >= areaY && bottom <= areaY + areaH) {
                menuPanelRoot.addAnchor(placement, slotId, button.x, bottom, button.width, 0);
            }
        }
    }

    /**
     * Draws the unlocked achievement count at the top right of the achievement button, shifted
     * right by dp(6) and up by dp(2). Nothing is drawn without a small font or when nothing is
     * unlocked. An empty achievement list shows the bare count instead of a fraction.
     */
    public final void drawStatsBadge(float alpha) {
        if (Theme.smallFont == null) {
            return;
        }
        int unlocked = Achievements.getInstance().getUnlockedCount();
        int total = Achievements.getInstance().entries.size();
        if (unlocked <= 0) {
            return;
        }
        String text;
        if (total > 0) {
            text = unlocked + "/" + total;
        } else {
            text = String.valueOf(unlocked);
        }
        GlyphLayout layout = Theme.layout;
        layout.setText(Theme.smallFont, text);
        int minW = Theme.dp(20);
        int badgeW = MathUtil.rowHeight(8, (int) layout.width, minW);
        int badgeH = Theme.dp(18);
        MSButton anchor = achievementButton;
        int anchorRight = anchor.x + anchor.size - badgeW;
        int badgeX = Theme.dp(6) + anchorRight;
        int badgeY = achievementButton.y - Theme.dp(2);
        Color color = Theme.accentColor;
        batch.setColor(color.r, color.g, color.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, badgeX, badgeY, badgeW, badgeH);
        // The text is centred inside the badge box both horizontally and vertically.
        Theme.drawText(badgeW / 2 + badgeX - (int) (layout.width / 2.0F), Theme.centerTextY(Theme.smallFont, badgeY, badgeH),
                new Color(1.0F, 1.0F, 1.0F, alpha), batch, text);
        batch.setColor(Color.WHITE);
    }

    public final void drawToast(float alpha) {
        if (toast != null) {
            float seconds = toastSeconds;
            if (!(seconds <= 0.0F) && Theme.smallFont != null) {
                // Full opacity until the last 0.8 seconds, then a linear fade; with 0.4 seconds
                // left the toast draws at half of alpha.
                float fade = Math.min(1.0F, seconds / 0.8F) * alpha;
                int x = Theme.dp(16);
                int y = Theme.dp(14);
                GlyphLayout layout = Theme.layout;
                layout.setText(Theme.smallFont, toast);
                int textW = (int) layout.width;
                Color color = toastTint;
                // The backdrop uses 55 percent of that fade and is padded dp(8) sideways and dp(5)
                // vertically around the text.
                color.set(0.0F, 0.0F, 0.02F, 0.55F * fade);
                batch.setColor(color);
                LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
                int boxX = x - Theme.dp(8);
                int boxY = y - Theme.dp(5);
                int boxW = Theme.dp(16) + textW;
                BitmapFont font = Theme.smallFont;
                int lineH = font != null ? (int) Math.ceil(font.getLineHeight())
                        : Math.round(Theme.density * 13.0F * Theme.fontScale);
                int boxH = Theme.dp(10) + lineH;
                pixel.draw(batch, boxX, boxY, boxW, boxH);
                batch.setColor(Color.WHITE);
                color.set(1.0F, 0.86F, 0.45F, fade);
                Theme.drawLabel(x, y, color, batch, toast);
            }
        }
    }

    // tooltip next to the menu for a hovered button that is locked
    public final void drawTooltip(float alpha) {
        Panel panel = menuPanel;
        if (panel != null) {
            ArrayList<BaseActor> children = panel.children;
            if (children != null && Theme.smallFont != null) {
                BaseActor hovered = null;
                for (BaseActor actor : children) {
                    // Only disabled buttons show a tooltip, and only the first matching child is
                    // used.
                    if (actor != null && actor.visible && !actor.enabled && actor.active
                            && actor.getTooltip() != null) {
                        hovered = actor;
                        break;
                    }
                }
                if (hovered == null) {
                    return;
                }
                String tip = hovered.getTooltip();
                GlyphLayout layout = Theme.layout;
                layout.setText(Theme.smallFont, tip);
                int textW = (int) layout.width;
                int textH = (int) layout.height;
                int boxH = Theme.dp(28);
                int boxW = textW + Theme.dp(16);
                int panelRight = panelX + panelW;
                int rightX = Theme.dp(14) + panelRight;
                // The box goes dp(14) to the right of the panel and flips to its left side when it
                // would come within dp(8) of the screen edge.
                int boxX = rightX + boxW > Theme.screenWidth - Theme.dp(8) ? panelX - boxW - Theme.dp(14) : rightX;
                int actorY = hovered.y;
                // The box is centred on the button as drawn, so scrollOffset is subtracted from
                // the button's y.
                int centerY = hovered.height / 2 + actorY - (int) scrollOffset;
                int halfH = boxH / 2;
                int boxY = centerY - halfH;
                batch.setColor(0.0F, 0.0F, 0.0F, 0.35F * alpha);
                // Draws a shadow offset by 3 pixels, then the panel fill, then a 1 pixel border on
                // each side.
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX + 3, boxY + 3, boxW, boxH);
                Color panelColor = Theme.panelColor;
                batch.setColor(panelColor.r, panelColor.g, panelColor.b, 0.95F * alpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, boxW, boxH);
                Color borderColor = Theme.borderColor;
                batch.setColor(borderColor.r, borderColor.g, borderColor.b, 0.85F * alpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, boxW, 1);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY + boxH - 1, boxW, 1);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, 1, boxH);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxW + boxX - 1, boxY, 1, boxH);
                Color highlight = Theme.highlightColor;
                Theme.drawText(Theme.dp(8) + boxX, boxY + halfH - textH / 2,
                        new Color(highlight.r, highlight.g, highlight.b, alpha), batch, tip);
                batch.setColor(Color.WHITE);
            }
        }
    }

    /**
     * Advances the gratitude timer by delta and draws the dialog at its current growth. Because
     * the timer moves only here, the animation runs only while the dialog is drawn. The dialog is
     * as tall as the wrapped description plus dp(176), and the final geometry is left in the
     * gratitude and yes button fields.
     */
    public final void drawGratitude(float delta) {
        float alpha = Math.min(1.0F, (gratitudeTime += delta) / 0.4F);
        int screenW = Theme.screenWidth;
        int screenH = Theme.screenHeight;
        int dialogW = MathUtil.clampSize(40, screenW, Theme.dp(460));
        String desc = LanguageManager.translate("menu_gratitude_desc");
        String title = LanguageManager.translate("menu_gratitude_title");
        String confirm = LanguageManager.translate("menu_gratitude_confirm");
        int wrapW = dialogW - Theme.dp(40);
        // The font scale is reset before measuring so the wrapped height matches the text that is
        // drawn later.
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        GlyphLayout layout = Theme.layout;
        BitmapFont uiFont = Theme.uiFont;
        Color white = Color.WHITE;
        float wrapWidth = wrapW;
        layout.setText(uiFont, desc, white, wrapWidth, 1, true);
        float textH = layout.height;
        int dialogH = Theme.dp(176) + (int) textH;
        // Alpha and scale both ramp over 0.4 seconds, with scale going from 0.85 to 1. At 0.2
        // seconds alpha is 0.5 and scale 0.925, so a 460 wide dialog is drawn 425 wide.
        float scale = Math.min(1.0F, gratitudeTime / 0.4F) * 0.15F + 0.85F;
        int scaledW = gratitudeW = (int) (dialogW * scale);
        int scaledH = gratitudeH = (int) (dialogH * scale);
        gratitudeX = (screenW - scaledW) / 2;
        gratitudeY = (screenH - scaledH) / 2;
        batch.setColor(1.0F, 1.0F, 1.0F, alpha);
        Theme.drawRoundedPanel(batch, gratitudeX, gratitudeY, gratitudeW, gratitudeH);
        int stripeH = Theme.dp(6);
        batch.setColor(0.9F, 0.12F, 0.12F, alpha);
        LazyTexture stripe = ImageManager.getImage(ImageAssets.pixelImage);
        int stripeX = Theme.dp(4) + gratitudeX;
        int stripeY = Theme.dp(4) + gratitudeY;
        int stripeW = gratitudeW - Theme.dp(8);
        stripe.draw(batch, stripeX, stripeY, stripeW, stripeH);
        batch.setColor(white);
        // The icon grows to dp(64) over 0.25 seconds and is centred on the top edge, half outside
        // the dialog.
        float iconScale = Math.min(1.0F, gratitudeTime / 0.25F);
        int iconSize = (int) (Theme.dp(64) * iconScale);
        int centerX = gratitudeW / 2 + gratitudeX;
        int halfIcon = iconSize / 2;
        int iconX = centerX - halfIcon;
        int iconY = gratitudeY - halfIcon;
        // On the first frame the icon size is zero and it is skipped. The halo alpha pulses with
        // the sine of four times the timer, between 0.4 and 0.5 of alpha.
        if (iconSize > 0) {
            batch.setColor(0.9F, 0.12F, 0.12F,
                    (((float) Math.sin(gratitudeTime * 4.0) * 0.5F + 0.5F) * 0.1F + 0.4F) * alpha);
            LazyTexture halo = ImageManager.getImage(ImageAssets.dotIcon);
            int haloX = iconX - Theme.dp(6);
            int haloY = iconY - Theme.dp(6);
            int haloW = Theme.dp(12) + iconSize;
            int haloH = Theme.dp(12) + iconSize;
            halo.draw(batch, haloX, haloY, haloW, haloH);
            Color highlight = Theme.highlightColor;
            batch.setColor(highlight.r, highlight.g, highlight.b, alpha);
            int ring = Theme.dp(3);
            LazyTexture ringTexture = ImageManager.getImage(ImageAssets.dotIcon);
            int ringSize = ring * 2 + iconSize;
            ringTexture.draw(batch, iconX - ring, iconY - ring, ringSize, ringSize);
            batch.setColor(0.12F, 0.1F, 0.06F, 0.95F * alpha);
            ImageManager.getImage(ImageAssets.dotIcon).draw(batch, iconX, iconY, iconSize, iconSize);
            int pad = Theme.dp(12);
            batch.setColor(1.0F, 1.0F, 1.0F, alpha);
            LazyTexture icon = ImageManager.getImage(ImageAssets.trophyIcon);
            // The trophy is inset by dp(12) on every side inside the dark disc.
            int innerSize = iconSize - pad * 2;
            icon.draw(batch, iconX + pad, iconY + pad, innerSize, innerSize);
            batch.setColor(white);
        }
        int titleY = Theme.dp(36) + gratitudeY;
        Theme.titleFont.getData().setScale(1.0F, 1.0F);
        layout.setText(Theme.titleFont, title);
        int titleW = (int) layout.width;
        int titleX = Align.centerOffset(gratitudeW, titleW, 2, gratitudeX);
        Color highlight = Theme.highlightColor;
        Color textColor = new Color(highlight.r, highlight.g, highlight.b, alpha);
        Theme.drawHeading(titleX, titleY, textColor, batch, title);
        int dividerY = Theme.dp(28) + titleY;
        Color hint = Theme.hintColor;
        batch.setColor(hint.r, hint.g, hint.b, alpha);
        LazyTexture divider = ImageManager.getImage(ImageAssets.pixelImage);
        int dividerX = Theme.dp(20) + gratitudeX;
        int dividerW = gratitudeW - Theme.dp(40);
        int dividerH = Theme.dp(1);
        divider.draw(batch, dividerX, dividerY, dividerW, dividerH);
        batch.setColor(white);
        int bodyY = Theme.dp(20) + dividerY;
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        // The description is laid out again in the text colour, with the same wrap width used for
        // measuring, before it is drawn.
        layout.setText(Theme.uiFont, desc, 0, desc.length(), textColor, wrapWidth, 1, true, null);
        Theme.uiFont.draw(batch, layout, Theme.dp(20) + gratitudeX, bodyY);
        Theme.uiFont.setColor(white);
        // The confirm button is the dialog width less dp(80), centred, and ends dp(20) above the
        // bottom edge.
        yesButtonW = gratitudeW - Theme.dp(80);
        int buttonH = yesButtonH = Theme.dp(44);
        yesButtonX = Align.centerOffset(gratitudeW, yesButtonW, 2, gratitudeX);
        int buttonY = gratitudeY + gratitudeH - buttonH - Theme.dp(20);
        yesButtonY = buttonY;
        int buttonX = yesButtonX;
        int buttonW = yesButtonW;
        int buttonHeight = yesButtonH;
        boolean hovered = gratitudeHover == 0;
        int state;
        // A pressed button shows state 2. Hover brightens it 15 percent toward white only while
        // nothing is pressed.
        if (gratitudePressed == 0) {
            state = 2;
        } else {
            state = 0;
        }
        Color buttonColor = new Color(0.9F, 0.12F, 0.12F, alpha);
        if (hovered && gratitudePressed == -1) {
            buttonColor.lerp(white, 0.15F);
        }
        Theme.drawButtonBox(buttonX, buttonY, buttonW, buttonHeight, state, buttonColor, batch);
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        layout.setText(Theme.uiFont, confirm);
        int labelW = (int) layout.width;
        int labelH = (int) layout.height;
        Theme.drawButtonText(Numbers.pressedOffset(buttonW, labelW, 2, buttonX, state),
                Numbers.pressedOffset(buttonHeight, labelH, 2, buttonY, state), white, batch, confirm);
    }

    /**
     * Draws one corner button as stacked discs: a pulsing glow, a border ring, a dark face and the
     * icon. Pressing moves it dp(2) down. The gold icon tint marks buttons built as highlighted,
     * which are the statistics and achievements buttons.
     */
    public final void drawSocialButton(MSButton button, float alpha) {
        // pulse maps the sine of twice the phase onto the range 0 to 1.
        float pulse = (float) Math.sin(button.phase * 2.0) * 0.5F + 0.5F;
        float visibility = Numbers.scaledRange(button.hoverAmount, 0.15F, 0.85F, alpha);
        int pressOffset = button.pressed ? Theme.dp(2) : 0;
        int x = button.x;
        int y = pressOffset + button.y;
        int size = button.size;
        // The glow margin is the larger of dp(5) and size / 11, and the ring below is the larger
        // of dp(2) and size / 22.
        int glowPad = Math.max(Theme.dp(5), size / 11);
        if (button.hovered) {
            batch.setColor(0.95F, 0.75F, 0.2F, Numbers.scaledRange(pulse, 0.1F, 0.25F, visibility));
        } else {
            batch.setColor(0.85F, 0.65F, 0.15F, Numbers.scaledRange(pulse, 0.045F, 0.09F, visibility));
        }
        LazyTexture glowDot = ImageManager.getImage(ImageAssets.dotIcon);
        int glowSize = glowPad * 2 + size;
        glowDot.draw(batch, x - glowPad, y - glowPad, glowSize, glowSize);
        int ring = Math.max(Theme.dp(2), size / 22);
        Color border = Theme.borderColor;
        batch.setColor(border.r, border.g, border.b, 0.8F * visibility);
        LazyTexture ringDot = ImageManager.getImage(ImageAssets.dotIcon);
        int ringSize = ring * 2 + size;
        ringDot.draw(batch, x - ring, y - ring, ringSize, ringSize);
        batch.setColor(0.12F, 0.1F, 0.06F, 0.85F * visibility);
        ImageManager.getImage(ImageAssets.dotIcon).draw(batch, x, y, size, size);
        // iconPad is in dp units: 12 for the two big buttons and 10 for the social ones.
        int iconPad = Theme.dp(button.iconPad);
        float iconAlpha;
        if (button.hovered) {
            iconAlpha = 1.0F;
        } else {
            iconAlpha = 0.82F;
        }
        if (button.highlighted) {
            batch.setColor(0.95F, 0.78F, 0.25F, iconAlpha * visibility);
        } else {
            batch.setColor(1.0F, 1.0F, 1.0F, iconAlpha * visibility);
        }
        LazyTexture icon = ImageManager.getImage(button.icon);
        int iconSize = size - iconPad * 2;
        icon.draw(batch, x + iconPad, y + iconPad, iconSize, iconSize);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws the button's label in a box to its left and fades it with hoverAmount, so the label
     * follows the hover easing in and out. It is skipped while hoverAmount is at most 0.01.
     */
    public final void drawSocialLabel(MSButton button, float alpha) {
        if (!(button.hoverAmount <= 0.01F) && Theme.smallFont != null) {
            String label = button.label;
            if (label != null) {
                GlyphLayout layout = Theme.layout;
                layout.setText(Theme.smallFont, label);
                float textW = layout.width;
                float textH = layout.height;
                int boxH = Theme.dp(28);
                int boxW = (int) (textW + Theme.dp(16));
                // The box ends dp(12) left of the button and is vertically centred on it.
                int boxX = button.x - boxW - Theme.dp(12);
                int buttonY = button.y;
                int centerY = button.size / 2 + buttonY;
                int halfH = boxH / 2;
                int boxY = centerY - halfH;
                float labelAlpha = button.hoverAmount * alpha;
                batch.setColor(0.0F, 0.0F, 0.0F, 0.35F * labelAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX + 3, boxY + 3, boxW, boxH);
                Color panelColor = Theme.panelColor;
                batch.setColor(panelColor.r, panelColor.g, panelColor.b, 0.9F * labelAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, boxW, boxH);
                Color borderColor = Theme.borderColor;
                batch.setColor(borderColor.r, borderColor.g, borderColor.b, 0.8F * labelAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, boxW, 1);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY + boxH - 1, boxW, 1);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxX, boxY, 1, boxH);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, boxW + boxX - 1, boxY, 1, boxH);
                Color highlight = Theme.highlightColor;
                Theme.drawText(Theme.dp(8) + boxX, boxY + halfH - (int) textH / 2,
                        new Color(highlight.r, highlight.g, highlight.b, labelAlpha), batch, label);
            }
        }
    }

    /**
     * Draws the confirmation dialog for selectedSocial with the same timing and layout as the
     * gratitude dialog, but in the button's colour and with its icon. It then places cancel and
     * follow side by side. selectedSocial must be set; render checks this before calling.
     */
    public final void drawFollowPanel(float delta) {
        float alpha = Math.min(1.0F, (socialTimer += delta) / 0.4F);
        int screenW = Theme.screenWidth;
        int screenH = Theme.screenHeight;
        int dialogW = MathUtil.clampSize(40, screenW, Theme.dp(420));
        String title = selectedSocial.label;
        String follow = LanguageManager.translate("menu_social_follow");
        String cancel = LanguageManager.translate("menu_social_cancel");
        String descriptionKey = selectedSocial.descriptionKey;
        // Buttons without a description key, such as statistics and achievements, fall back to the
        // generic website text.
        String description = LanguageManager.translate(descriptionKey == null ? "menu_social_website" : descriptionKey);
        int wrapW = dialogW - Theme.dp(40);
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        GlyphLayout layout = Theme.layout;
        BitmapFont uiFont = Theme.uiFont;
        Color white = Color.WHITE;
        float wrapWidth = wrapW;
        layout.setText(uiFont, description, white, wrapWidth, 1, true);
        float textH = layout.height;
        int dialogH = Theme.dp(176) + (int) textH;
        float scale = Math.min(1.0F, socialTimer / 0.4F) * 0.15F + 0.85F;
        int scaledW = socialW = (int) (dialogW * scale);
        int scaledH = socialH = (int) (dialogH * scale);
        socialX = (screenW - scaledW) / 2;
        socialY = (screenH - scaledH) / 2;
        batch.setColor(1.0F, 1.0F, 1.0F, alpha);
        Theme.drawRoundedPanel(batch, socialX, socialY, socialW, socialH);
        int stripeH = Theme.dp(6);
        Color accent = selectedSocial.color;
        batch.setColor(accent.r, accent.g, accent.b, alpha);
        LazyTexture stripe = ImageManager.getImage(ImageAssets.pixelImage);
        int stripeX = Theme.dp(4) + socialX;
        int stripeY = Theme.dp(4) + socialY;
        int stripeW = socialW - Theme.dp(8);
        stripe.draw(batch, stripeX, stripeY, stripeW, stripeH);
        batch.setColor(white);
        float iconScale = Math.min(1.0F, socialTimer / 0.25F);
        int iconSize = (int) (Theme.dp(64) * iconScale);
        int centerX = socialW / 2 + socialX;
        int halfIcon = iconSize / 2;
        int iconX = centerX - halfIcon;
        int iconY = socialY - halfIcon;
        if (iconSize > 0) {
            float pulse = (float) Math.sin(socialTimer * 4.0) * 0.5F + 0.5F;
            Color pulseColor = selectedSocial.color;
            batch.setColor(pulseColor.r, pulseColor.g, pulseColor.b, Numbers.scaledRange(pulse, 0.1F, 0.4F, alpha));
            LazyTexture halo = ImageManager.getImage(ImageAssets.dotIcon);
            int haloX = iconX - Theme.dp(6);
            int haloY = iconY - Theme.dp(6);
            int haloW = Theme.dp(12) + iconSize;
            int haloH = Theme.dp(12) + iconSize;
            halo.draw(batch, haloX, haloY, haloW, haloH);
            Color highlight = Theme.highlightColor;
            batch.setColor(highlight.r, highlight.g, highlight.b, alpha);
            int ring = Theme.dp(3);
            LazyTexture ringTexture = ImageManager.getImage(ImageAssets.dotIcon);
            int ringSize = ring * 2 + iconSize;
            ringTexture.draw(batch, iconX - ring, iconY - ring, ringSize, ringSize);
            batch.setColor(0.12F, 0.1F, 0.06F, 0.95F * alpha);
            ImageManager.getImage(ImageAssets.dotIcon).draw(batch, iconX, iconY, iconSize, iconSize);
            int pad = Theme.dp(12);
            batch.setColor(1.0F, 1.0F, 1.0F, alpha);
            LazyTexture icon = ImageManager.getImage(selectedSocial.icon);
            int innerSize = iconSize - pad * 2;
            icon.draw(batch, iconX + pad, iconY + pad, innerSize, innerSize);
            batch.setColor(white);
        }
        int titleY = Theme.dp(36) + socialY;
        Theme.titleFont.getData().setScale(1.0F, 1.0F);
        layout.setText(Theme.titleFont, title);
        int titleW = (int) layout.width;
        int titleX = Align.centerOffset(socialW, titleW, 2, socialX);
        Color highlight = Theme.highlightColor;
        Color textColor = new Color(highlight.r, highlight.g, highlight.b, alpha);
        Theme.drawHeading(titleX, titleY, textColor, batch, title);
        int dividerY = Theme.dp(28) + titleY;
        Color hint = Theme.hintColor;
        batch.setColor(hint.r, hint.g, hint.b, alpha);
        LazyTexture divider = ImageManager.getImage(ImageAssets.pixelImage);
        int dividerX = Theme.dp(20) + socialX;
        int dividerW = socialW - Theme.dp(40);
        int dividerH = Theme.dp(1);
        divider.draw(batch, dividerX, dividerY, dividerW, dividerH);
        batch.setColor(white);
        int bodyY = Theme.dp(20) + dividerY;
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        layout.setText(Theme.uiFont, description, 0, description.length(), textColor, wrapWidth, 1, true, null);
        Theme.uiFont.draw(batch, layout, Theme.dp(20) + socialX, bodyY);
        Theme.uiFont.setColor(white);
        int buttonSpacing = Theme.dp(20);
        // The two buttons split the inner width around the spacing. With socialW 420 and dp as 1,
        // each is 180 wide; cancel starts at x + 20 and follow at x + 220, ending 20 before the
        // right edge.
        socialButtonW = (socialW - Theme.dp(40) - buttonSpacing) / 2;
        socialButtonH = Theme.dp(44);
        buttonW = socialButtonW;
        buttonH = socialButtonH;
        cancelX = Theme.dp(20) + socialX;
        int buttonY = socialY + socialH - socialButtonH - Theme.dp(20);
        cancelY = buttonY;
        followX = cancelX + socialButtonW + buttonSpacing;
        followY = buttonY;
        // Cancel is index 1 on the left and follow is index 0 on the right, matching socialHover
        // and socialPressed.
        drawSocialAction(batch, cancelX, buttonY, socialButtonW, socialButtonH, 1, cancel, alpha);
        drawSocialAction(batch, followX, followY, socialButtonW, socialButtonH, 0, follow, alpha);
    }

    /**
     * Only the follow button uses the social colour; cancel is grey. The label is offset with the
     * same press state as its box.
     */
    public final void drawSocialAction(SpriteBatch target, int x, int y, int w, int h, int index, String text, float alpha) {
        boolean hovered = socialHover == index;
        int state = 0;
        if (socialPressed == index) {
            state = 2;
        }
        Color color = new Color();
        if (index == 0) {
            Color accent = selectedSocial.color;
            color.set(accent.r, accent.g, accent.b, alpha);
        } else {
            color.set(0.5F, 0.5F, 0.5F, alpha);
        }
        if (hovered && socialPressed == -1) {
            color.lerp(Color.WHITE, 0.15F);
        }
        Theme.drawButtonBox(x, y, w, h, state, color, target);
        Theme.uiFont.getData().setScale(1.0F, 1.0F);
        GlyphLayout layout = Theme.layout;
        layout.setText(Theme.uiFont, text);
        int textW = (int) layout.width;
        int textH = (int) layout.height;
        Theme.drawButtonText(Numbers.pressedOffset(w, textW, 2, x, state), Numbers.pressedOffset(h, textH, 2, y, state),
                Color.WHITE, target, text);
    }

    /**
     * Loads the shader behind the early access note, at most once. A shader that fails to compile
     * is kept but never used, because render checks compiled. Any exception leaves inkShader null.
     */
    public final void loadInkShader() {
        if (inkShader != null) {
            return;
        }
        try {
            ShaderProgram.pedantic = false;
            com.badlogic.gdx.backends.android.t_2 files = AppSupport.files;
            Files.FileType internal = Files.FileType.Internal;
            AssetManager assets = files.c;
            String vert = new g_2(assets, "shaders/ink_banner.vert", internal).readString(null);
            AssetManager assets2 = AppSupport.files.c;
            String frag = new g_2(assets2, "shaders/dark_cloud_plate.frag", internal).readString(null);
            if (!(inkShader = new ShaderProgram(vert, frag)).isCompiled()) {
                AppSupport.app.error("MainMenuScreen", "inkShader compilation error: " + inkShader.getLog());
            }
        } catch (Exception e) {
            AppSupport.app.error("MainMenuScreen", "Failed to load inkShader", e);
        }
    }

    // achievements and statistics in the bottom-right corner, social links stacked above them
    public final void layoutSocial(int right, int bottom) {
        // Screens narrower than dp(780) use smaller corner buttons.
        int screenW = Theme.screenWidth;
        int limit = Theme.dp(780);
        int index = 0;
        boolean narrow = screenW < limit;
        int bigSize = Theme.dp(narrow ? 50 : 66);
        int margin = Theme.dp(14);
        int grow = Theme.dp(6);
        int bigX = right - bigSize - margin;
        int bigY = bottom - bigSize - margin;
        // Achievements take the corner and statistics sit one button plus one margin to its left.
        // Both grow by up to dp(6) on hover.
        layoutButton(achievementButton, bigX, bigY, bigSize, grow);
        layoutButton(statsButton, bigX - bigSize - margin, bigY, bigSize, grow);
        int smallSize = Theme.dp(narrow ? 40 : 52);
        int smallGap = Theme.dp(12);
        ArrayList<MSButton> socials = socialButtons;
        int perColumn;
        // More than three social buttons are split into columns of two; otherwise they all stack
        // in one column.
        if (socials.size() > 3) {
            perColumn = 2;
        } else {
            perColumn = Math.max(1, socials.size());
        }
        // Social columns start centred over the achievement button, move left per column and up
        // per row. With four buttons, 0 and 1 form the first column and 2 and 3 the next, one step
        // of smallSize plus dp(12) further left.
        int startX = bigSize / 2 + bigX - smallSize / 2;
        int startY = MathUtil.stackAbove(28, bigY, smallSize);
        for (; index < socials.size(); index++) {
            int column = index / perColumn;
            int row = index % perColumn;
            MSButton button = socials.get(index);
            int step = smallSize + smallGap;
            layoutButton(button, startX - column * step, startY - row * step, smallSize, grow);
        }
    }

    /**
     * Moves keyboard focus by direction through the panel children, wrapping around and skipping
     * hidden or disabled ones. It gives up after one full round, so a panel with nothing focusable
     * keeps its focus and plays no sound. Starting from -1, direction 1 tries index 0 first.
     */
    public final void moveFocus(int direction) {
        Panel panel = menuPanel;
        if (panel != null) {
            ArrayList<BaseActor> children = panel.children;
            if (children != null) {
                int size = children.size();
                if (size == 0) {
                    return;
                }
                int next = focusIndex;
                for (int attempt = 0; attempt < size; attempt++) {
                    // Adding size keeps the modulo non-negative when direction is -1.
                    next = (next + direction + size) % size;
                    BaseActor actor = children.get(next);
                    if (actor != null && actor.visible && actor.enabled) {
                        focusIndex = next;
                        // Exactly one child ends up focused; every other child is unfocused.
                        for (int other = 0; other < size; other++) {
                            BaseActor child = children.get(other);
                            if (child != null) {
                                child.setFocused(other == next);
                            }
                        }
                        float max = maxScroll;
                        if (!(max <= 0.0F)) {
                            // keep the focused button inside the visible part of the panel
                            int top = panelY + panelPad;
                            int visibleH = panelH - panelPad * 2;
                            int actorY = actor.y;
                            float actorTop = actorY - scrollOffset;
                            int actorH = actor.height;
                            float actorBottom = actorH + actorTop;
                            // A button above the view is scrolled so its top aligns with the top
                            // of the view. One below is brought into view by
                            // MathUtil.scrollToShow, and any fling is stopped.
                            if (actorTop < top) {
                                scrollOffset = actorY - top;
                            } else if (actorBottom > top + visibleH) {
                                scrollOffset = MathUtil.scrollToShow(actorY, actorH, top, visibleH);
                            }
                            scrollOffset = Math.max(0.0F, Math.min(max, scrollOffset));
                            scrollVelocity = 0.0F;
                        }
                        SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tells whether a point belongs to menu UI rather than the world map. That covers the panel
     * with a dp(8) margin, the logo band with dp(40) of slack sideways, the patch notes dialog
     * when open or their header otherwise, the theme toggle and any corner button.
     */
    public final boolean isMenuHit(int x, int y) {
        if (x >= panelX - Theme.dp(8)) {
            int panelRight = panelX + panelW;
            if (x <= Theme.dp(8) + panelRight && y >= panelY - Theme.dp(8)) {
                int panelBottom = panelY + panelH;
                if (y <= Theme.dp(8) + panelBottom) {
                    return true;
                }
            }
        }
        if (y >= logoY - Theme.dp(8)) {
            if (y <= MathUtil.offsetSum(10, logoH, logoY) && x >= panelX - Theme.dp(40)) {
                int panelRight = panelX + panelW;
                if (x <= Theme.dp(40) + panelRight) {
                    return true;
                }
            }
        }
        PatchNotesPanel notes = patchNotes;
        if (notes.compact ? notes.isDialogAt(x, y) : notes.isButtonAt(x, y)) {
            return true;
        }
        if (themeButton.contains(x, y)) {
            return true;
        }
        for (MSButton button : allButtons) {
            if (button.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A save exists when any directory under the local saves folder holds a data.json file. A
     * missing folder, or no such directory, gives false.
     */
    public final void checkSaveExists() {
        boolean saving = GameFlags.saveInProgress;
        g_2 saves = new g_2(null, "saves/", Files.FileType.Local);
        if (saves.exists() && saves.isDirectory()) {
            for (FileHandle entry : saves.list()) {
                if (entry.isDirectory() && entry.child("data.json").exists()) {
                    hasSave = true;
                    return;
                }
            }
        }
        hasSave = false;
    }

    // y-down projection over the logical screen size
    public final void updateProjection() {
        // Both sizes are at least 1, so the division below never divides by zero.
        int width = Math.max(1, Theme.screenWidth);
        int height = Math.max(1, Theme.screenHeight);
        Matrix4 matrix = uiMatrix = new Matrix4();
        float heightF = height;
        matrix.setToOrtho2D(0, 0, width, heightF);
        float[] values = uiMatrix.val;
        // The y row is rewritten to scale by -2 / height and offset by 1, so y 0 reaches the top
        // of clip space and y height the bottom. With height 800, y 400 maps to 0.
        values[Matrix4.M11] = -2.0F / heightF;
        values[Matrix4.M13] = 1.0F;
    }

    /**
     * Stops any theme reveal, releases its snapshot and shader, and clears shaderFailed so the
     * reveal shader can be created again. The ink shader is released too, with shaderNeedsReload
     * set so render loads it again lazily.
     */
    @Override
    public final void dispose() {
        ThemeReveal reveal = themeReveal;
        reveal.pending = false;
        reveal.running = false;
        reveal.startNanos = 0L;
        reveal.releaseSnapshot();
        ShaderProgram revealShader = reveal.shader;
        if (revealShader != null) {
            revealShader.dispose();
            reveal.shader = null;
        }
        reveal.shaderFailed = false;
        ShaderProgram shader = inkShader;
        if (shader != null) {
            shader.dispose();
            inkShader = null;
            shaderNeedsReload = true;
        }
    }

    /**
     * Installs the menu input handler and resets transient state each time the screen is shown.
     * The game flow switches to menu mode only if it was elsewhere. Patch notes and the theme
     * toggle are closed and unpressed, and any reveal is dropped. The save check runs before
     * layoutMenu so the button count matches.
     */
    @Override
    public final void show() {
        AppSupport.input.setInputProcessor(new MenuInputHandler(this));
        if (menuPanelRoot == null) {
            // Chain popup requests are routed to the popup layer through a RunnablePairCallback
            // holding the option (delete) and the result (place): confirming places, so the OK
            // button carries the keep label and cancel the delete one.
            ChainMenu chains = new ChainMenu((key, title, text, extra, option, result) ->
                    popups.showWithLabels(key, title, extra, text, new RunnablePairCallback(option, result)));
            menuPanelRoot = chains;
            chains.speed = 3.0F;
            // The hit tester claims a point only while the patch notes are open and the point lies
            // inside their dialog.
            chains.hitTester = (pointer, x, y) -> {
                PatchNotesPanel notes = patchNotes;
                boolean open = notes.compact;
                return open && (open ? notes.isDialogAt(x, y) : notes.isButtonAt(x, y));
            };
            chains.tapCorrection = true;
        }
        GameFlow flow = GameFlow.getInstance();
        GameFlow.Mode current = flow.mode;
        GameFlow.Mode menu = GameFlow.Mode.MENU;
        // Switching mode restarts the flow's fade from zero.
        if (current != menu) {
            flow.mode = menu;
            flow.switched = false;
            flow.fadeTime = 0.0F;
            flow.fadeLevel = 0.0F;
            flow.applyMode(false);
        }
        game.menuVisible = true;
        game.menuSpeed = 1.0F;
        game.overlayTint = false;
        checkSaveExists();
        PatchNotesPanel notes = patchNotes;
        notes.compact = false;
        notes.dragging = false;
        notes.hasHeader = false;
        CircleButton toggle = themeButton;
        toggle.hover = false;
        toggle.verticalShadow = false;
        toggle.locked = false;
        toggle.anim = 0.0F;
        ThemeReveal reveal = themeReveal;
        reveal.pending = false;
        reveal.running = false;
        reveal.startNanos = 0L;
        reveal.releaseSnapshot();
        layoutMenu();
        buildSocialButtons();
        hoverButton = null;
        socialOpen = false;
        selectedSocial = null;
        // The gratitude dialog reopens on every show until the era1939Enabled setting is true;
        // nothing here sets that flag.
        if (!GameSettings.getInstance().era1939Enabled) {
            gratitudeOpen = true;
            gratitudeTime = 0.0F;
            gratitudePressed = -1;
            gratitudeHover = -1;
            bursts.clear();
        }
    }

    /**
     * Drops any pending or running reveal and clears the game's menu and overlay flags.
     */
    @Override
    public final void hide() {
        ThemeReveal reveal = themeReveal;
        reveal.pending = false;
        reveal.running = false;
        reveal.startNanos = 0L;
        reveal.releaseSnapshot();
        game.menuVisible = false;
        game.menuSpeed = 1.0F;
        game.overlayTint = false;
    }

    /**
     * Advances every animation by delta and then draws one frame, so drawing sees this frame's
     * state. Draw order matters: panel children are clipped to the scroll area between two
     * flushes, corner labels follow the buttons, the dimming layer and bursts sit above all menu
     * content, and the theme reveal draws last before finishFrame receives toggleTheme.
     */
    @Override
    public final void render(float delta) {
        MSButton selected;
        // An open follow dialog tints the game overlay with its social colour, and the gratitude
        // dialog tints it red.
        if (socialOpen && (selected = selectedSocial) != null) {
            Color color = selected.color;
            game.overlayR = color.r;
            game.overlayG = color.g;
            game.overlayB = color.b;
            game.overlayTint = true;
        } else if (gratitudeOpen) {
            game.overlayR = 0.9F;
            game.overlayG = 0.12F;
            game.overlayB = 0.12F;
            game.overlayTint = true;
        } else {
            game.overlayTint = false;
        }
        // showTime stops at 0.8, so fade rises linearly from 0 to 1 over the first 0.8 seconds and
        // then stays at 1.
        float fade = (showTime = Math.min(showTime + delta, 0.8F)) / 0.8F;
        float[] tilt = {Budget.input.getAccelerometerX(), Budget.input.getAccelerometerY()};
        float tiltXValue = tilt[0];
        float tiltYValue = tilt[1];
        float oldTiltX = tiltX;
        // Tilt eases toward a target taken from the accelerometer, -8 times x and 4 times (y - 5).
        // Each frame closes 2.5 times delta of the gap, about 4 percent at 60 frames per second.
        tiltX = (-tiltXValue * 8.0F - oldTiltX) * 2.5F * delta + oldTiltX;
        float oldTiltY = tiltY;
        tiltY = ((tiltYValue - 5.0F) * 4.0F - oldTiltY) * 2.5F * delta + oldTiltY;
        ChainMenu chains = menuPanelRoot;
        ConfirmDialog popupLayer = popups;
        if (chains != null) {
            int screenW = Theme.screenWidth;
            // Anchors are rebuilt every frame: the screen top, the panel top, PLAY anchors for
            // load and new game, and BUTTON anchors with slot ids for the rest.
            chains.reset();
            menuPanelRoot.addAnchor(CharmCollection.Target.SCREEN_TOP, null, 0, 0, screenW, 0);
            Panel panel = menuPanel;
            if (panel != null && panel.visible) {
                menuPanelRoot.addAnchor(CharmCollection.Target.PANEL, null, panelX, panelY, panelW, 0);
                int contentY = panelY + panelPad;
                int visibleH = panelH - panelPad * 2;
                CharmCollection.Target play = CharmCollection.Target.PLAY;
                addChainAnchor(play, continueButton, "continue", contentY, visibleH);
                addChainAnchor(play, newGameButton, null, contentY, visibleH);
                for (int i = 0; i < buttons.size(); i++) {
                    addChainAnchor(CharmCollection.Target.BUTTON, buttons.get(i), buttonLabels.get(i), contentY,
                            visibleH);
                }
            }
            // Tilt speed in units per second. A zero delta passes 0 instead of dividing by zero.
            float tiltSpeed = delta > 0.0F ? (tiltX - previousTiltX) / delta : 0.0F;
            previousTiltX = tiltX;
            menuPanelRoot.update(delta, tiltSpeed);
            // The toast countdown and the popups advance only once the chain menu exists, and show
            // is what creates it.
            float seconds = toastSeconds;
            if (seconds > 0.0F) {
                toastSeconds = seconds - delta;
            }
            popupLayer.update(delta);
        }
        Panel panel = menuPanel;
        if (panel != null) {
            panel.update(delta);
        }
        PatchNotesPanel notes = patchNotes;
        float openTarget;
        if (notes.compact) {
            openTarget = 1.0F;
        } else {
            openTarget = 0.0F;
        }
        float openAmount = notes.openAmount;
        if (openAmount != openTarget) {
            // openAmount moves linearly toward its target, so a full open or close takes 0.26
            // seconds.
            float step = delta / 0.26F;
            notes.openAmount = openTarget > openAmount ? Math.min(openTarget, openAmount + step)
                    : Math.max(openTarget, openAmount - step);
        }
        // A patch notes fling keeps going while faster than 0.5 and loses 12 percent per 1/60
        // second. The power of delta * 60 makes that decay independent of frame rate.
        if (!notes.dragging && Math.abs(notes.scrollVelocity) > 0.5F) {
            float notesMax = notes.maxScroll;
            notes.scrollOffset = Numbers.scrollBy(notes.scrollOffset, notes.scrollVelocity, notesMax, 0.0F);
            notes.scrollVelocity *= (float) Math.pow(0.8799999952316284, delta * 60.0F);
        }
        ListView listView = notes.listView;
        if (listView != null) {
            float amount = notes.openAmount;
            // The list view updates only when the notes are more than 85 percent open, and is
            // released once they are fully closed.
            if (amount > 0.85F) {
                listView.update(delta);
            } else if (amount <= 0.0F && !notes.compact) {
                listView.release();
            }
        }
        CircleButton toggle = themeButton;
        toggle.anim = FadeEffect.damp(toggle.anim, toggle.hover ? 1.0F : 0.0F, 0.018F, delta);
        // The captured flag is cleared here, so each capture is handled exactly once.
        if (MenuWorldMap.regionCaptured) {
            MenuWorldMap.regionCaptured = false;
            onRegionConquered();
        }
        // A menu fling loses 10 percent per 1/60 second and is zeroed once below 1. After one
        // second at 60 frames it keeps 0.9^60, about 0.2 percent, of its speed.
        if (!scrolling && Math.abs(scrollVelocity) > 1.0F) {
            float offset = scrollOffset;
            float velocity = scrollVelocity;
            scrollOffset = velocity * delta + offset;
            scrollVelocity = (float) (Math.pow(0.8999999761581421, delta * 60.0F) * velocity);
            scrollOffset = Math.max(0.0F, Math.min(maxScroll, scrollOffset));
        } else if (!scrolling) {
            scrollVelocity = 0.0F;
        }
        for (MSButton button : allButtons) {
            button.phase += delta;
            if (button.hovered) {
                // hoverAmount eases toward 1 while hovered and back toward 0 otherwise, at rate 8.
                button.hoverAmount = MathUtil.approachUp(delta, 8.0F, button.hoverAmount, 1.0F);
                continue;
            }
            button.hoverAmount = MathUtil.approachDown(delta, 8.0F, button.hoverAmount, 0.0F);
        }
        BackgroundManager.getInstance().update(delta);
        int sw = Theme.screenWidth;
        int sh = Theme.screenHeight;
        for (Ember e : embers) {
            float phase = e.ph += delta;
            float x = e.x;
            float drift = e.vx;
            e.x = MathUtil.drift((float) Math.sin(phase * 0.5), 0.15F, drift, x);
            // Embers move by vy once per frame, without scaling by delta. respawn always makes vy
            // negative, so embers rise.
            e.y += e.vy;
            float alpha = e.alpha;
            // Alpha drifts by a small sine term and stays between 0.05 and 0.6.
            e.alpha = Math.max(0.05F, Math.min(0.6F, (float) Math.sin(e.ph * e.pulse) * 0.002F + alpha));
            float ex;
            // An ember more than 40 beyond the top or either side restarts up to 20 below the
            // bottom edge.
            if (e.y < -40.0F || (ex = e.x) < -40.0F || ex > sw + 40) {
                e.respawn(sw, sh, false);
                e.y = (float) sh + (float) (Math.random() * 20.0);
            }
        }
        elapsedTime += delta;
        // On about 8 percent of frames a spark is spawned at the bottom right corner.
        if (Math.random() < 0.08) {
            float cx = sw;
            float cy = sh;
            // The base angle is atan2 of -sh/2 and sw/2, plus a random offset. Negating its cosine
            // for vx sends the spark up and to the left, toward the screen centre.
            float angle = (float) Math.atan2(cy / 2.0F - cy, cx / 2.0F - 0.0F) + (float) Numbers.randomSpread(0.4, 0.2);
            float speed = (float) Math.random() * Theme.dp(250) + Theme.dp(350);
            double angleD = angle;
            float vx = -((float) Math.cos(angleD) * speed);
            float vy = (float) Math.sin(angleD) * speed;
            float life = (float) Math.random() * 0.9F + 0.7F;
            float size = (float) Math.random() * Theme.dp(4) + Theme.dp(3);
            Color color = new Color(1.0F, 0.8F, 0.2F, 1.0F);
            sparks.add(new MenuEffects.Spark(cx, cy, vx, vy, life, size, color));
        }
        Iterator<MenuEffects.Spark> sparkIterator = sparks.iterator();
        while (sparkIterator.hasNext()) {
            MenuEffects.Spark p = sparkIterator.next();
            // Expired sparks are removed through the iterator, since the list is modified while it
            // is being walked.
            if ((p.life -= delta) <= 0.0F) {
                sparkIterator.remove();
                continue;
            }
            float px = p.x = p.vx * delta + p.x;
            p.y = p.vy * delta + p.y;
            float frames = delta * 60.0F;
            p.x = MathUtil.jitter((float) (Math.random() * Theme.dp(4) - Theme.dp(2)), frames, 0.3F, px);
            float py = p.y;
            p.y = MathUtil.jitter((float) (Math.random() * Theme.dp(4) - Theme.dp(2)), frames, 0.3F, py);
            // Spark velocity keeps 92 percent per 1/60 second, independent of frame rate.
            float d = (float) Math.pow(0.92, delta * 60.0);
            p.vx *= d;
            p.vy *= d;
        }
        ArrayList<BurstParticle> burstList = bursts;
        if (socialOpen && selectedSocial != null) {
            // The emission accumulator is capped at 0.3 seconds, so even a long frame adds at most
            // 7 particles at one per 0.04 seconds.
            if ((burstTimer += delta) > 0.3F) {
                burstTimer = 0.3F;
            }
            while (burstTimer >= 0.04F) {
                burstTimer -= 0.04F;
                double angle = Math.random() * 2.0 * Math.PI;
                float speed = (float) Math.random() * Theme.dp(60) + Theme.dp(90);
                float vx = (float) Math.cos(angle) * speed;
                float vy = (float) Math.sin(angle) * speed;
                float size = (float) Math.random() * Theme.dp(16) + Theme.dp(20);
                // Bursts start within dp(12) of the screen centre and fly outward in a random
                // direction.
                float bx = sw / 2.0F + (float) (Math.random() * Theme.dp(24) - Theme.dp(12));
                float by = sh / 2.0F + (float) (Math.random() * Theme.dp(24) - Theme.dp(12));
                MSButton source = selectedSocial;
                burstList.add(new BurstParticle(bx, by, vx, vy, size, source.icon, source.color));
            }
        } else if (gratitudeOpen) {
            if ((burstTimer += delta) > 0.3F) {
                burstTimer = 0.3F;
            }
            while (burstTimer >= 0.04F) {
                burstTimer -= 0.04F;
                double angle = Math.random() * 2.0 * Math.PI;
                float speed = (float) Math.random() * Theme.dp(60) + Theme.dp(90);
                float vx = (float) Math.cos(angle) * speed;
                float vy = (float) Math.sin(angle) * speed;
                float size = (float) Math.random() * Theme.dp(16) + Theme.dp(20);
                Color color = new Color(0.9F, 0.12F, 0.12F, 1.0F);
                float bx = sw / 2.0F + (float) (Math.random() * Theme.dp(24) - Theme.dp(12));
                float by = sh / 2.0F + (float) (Math.random() * Theme.dp(24) - Theme.dp(12));
                burstList.add(new BurstParticle(bx, by, vx, vy, size, ImageAssets.charmHeartIcon, color));
            }
        } else {
            // With no dialog open the accumulator resets, so the next dialog starts emitting from
            // zero. Existing bursts still finish their motion below.
            burstTimer = 0.0F;
        }
        Iterator<BurstParticle> burstIterator = burstList.iterator();
        while (burstIterator.hasNext()) {
            BurstParticle burst = burstIterator.next();
            float vx = burst.vx;
            burst.x = vx * delta + burst.x;
            burst.y = burst.vy * delta + burst.y;
            double frames = delta * 60.0F;
            burst.vx = vx * (float) Math.pow(0.9950000047683716, frames);
            burst.vy *= (float) Math.pow(0.9950000047683716, frames);
            burst.rotation = burst.spin * delta + burst.rotation;
            // Life falls by 0.35 per second, so a burst lasts about 2.9 seconds.
            if ((burst.life -= 0.35F * delta) <= 0.0F) {
                burstIterator.remove();
            }
        }
        ScreenUtil.clear(DARK_BG);
        batch.setProjectionMatrix(uiMatrix);
        batch.begin();
        BackgroundManager background = BackgroundManager.getInstance();
        float parallaxX = tiltX;
        float parallaxY = tiltY;
        background.beginFrame();
        if (!(fade <= 0.001F)) {
            // Background mode 2 draws the plain background; any other mode draws the parallax
            // layers shifted by the smoothed tilt.
            if (GameSettings.getInstance().menuBackgroundMode == 2) {
                background.drawPlain(fade, Theme.screenWidth, Theme.screenHeight, batch);
            } else {
                background.drawParallax(batch, fade, parallaxX, parallaxY, 110.0F, 60.0F);
            }
        }
        float dim;
        // dim scales the alpha values of the three shading layers below, down to 14 percent when
        // the background is bright.
        if (background.isBright()) {
            dim = 0.14F;
        } else {
            dim = 1.0F;
        }
        batch.setColor(0.0F, 0.0F, 0.02F, dim * 0.7F * fade);
        LazyTexture gradient = ImageManager.getImage(ImageAssets.gradientVerticalFull);
        int thirdH = sh / 3;
        int twoThirdsH = sh * 2 / 3;
        gradient.draw(batch, 0, thirdH, sw, twoThirdsH);
        batch.setColor(0.0F, 0.0F, 0.03F, dim * 0.3F * fade);
        ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(batch, 0, 0, sw, thirdH);
        batch.setColor(0.0F, 0.0F, 0.0F, dim * 0.15F * fade);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, sw, sh);
        TileShadowDrawer.draw(batch, Theme.screenWidth, Theme.screenHeight, tiltX, tiltY, fade);
        for (Ember e : embers) {
            Color color = e.color;
            batch.setColor(color.r, color.g, color.b, e.alpha * fade);
            float half = e.sz / 2.0F;
            // Embers shift by 1.2 times the tilt and are never drawn smaller than 2 pixels.
            int drawX = (int) (tiltX * 1.2F + (e.x - half));
            int drawY = (int) (tiltY * 1.2F + (e.y - half));
            int size = Math.max(2, (int) e.sz);
            ImageManager.getImage(ImageAssets.dotIcon).draw(batch, drawX, drawY, size, size);
        }
        // Without an open dialog the game overlay is drawn here, under the menu. With a dialog
        // open it is drawn later, above the dimming layer.
        if (!gratitudeOpen && (!socialOpen || selectedSocial == null)) {
            batch.end();
            game.renderOverlay();
            batch.begin();
        }
        int w = Theme.screenWidth;
        int h = Theme.screenHeight;
        LazyTexture px = ImageManager.getImage(ImageAssets.pixelImage);
        if (px != null) {
            // darkened bands along the screen edges
            int hBandW = Math.max(1, (int) (w * 0.26F) / 28);
            int vBandH = Math.max(1, (int) (h * 0.3F) / 28);
            for (int i = 0; i < 28; i++) {
                batch.setColor(0.0F, 0.0F, 0.015F, (float) Math.pow(1.0F - i / 28.0F, 1.6) * 0.5F * fade);
                px.draw(batch, i * hBandW, 0, hBandW, h);
                int next = i + 1;
                px.draw(batch, w - next * hBandW, 0, hBandW, h);
                px.draw(batch, 0, i * vBandH, w, vBandH);
                px.draw(batch, 0, h - next * vBandH, w, vBandH);
            }
            batch.setColor(Color.WHITE);
        }
        LazyTexture logo = ImageManager.getImage(ImageAssets.ageOfClicksLogo);
        // The logo is centred over the panel and drawn only when layoutMenu gave it a positive
        // height.
        if (logo != null && logoH > 0) {
            int logoCenterX = panelW / 2 + panelX;
            batch.setColor(1.0F, 1.0F, 1.0F, fade);
            logo.draw(batch, logoCenterX - logoW / 2, logoY, logoW, logoH);
            batch.setColor(Color.WHITE);
        }
        Theme.drawRoundedPanel(batch, panelX - Theme.dp(6), panelY - Theme.dp(6), Theme.dp(12) + panelW,
                Theme.dp(12) + panelH);
        batch.setColor(1.0F, 1.0F, 1.0F, fade);
        int gy = panelY + panelPad;
        int gh = panelH - panelPad * 2;
        // sx and sy convert logical units into back-buffer pixels for the scissor box.
        float sx = (float) AppSupport.graphics.getWidth() / Theme.screenWidth;
        float backBufferH = AppSupport.graphics.getHeight();
        int logicalH = Theme.screenHeight;
        float sy = backBufferH / logicalH;
        int gBottom = gy + gh;
        // Flushing first keeps everything queued so far outside the clip.
        batch.flush();
        // clip the buttons to the scrollable part of the panel
        AppSupport.gl.glEnable(3089);
        float ghF = gh;
        // Scissor boxes count y from the bottom, so the bottom of the visible area is flipped.
        // Logical height 800, area bottom 700 and sy 2 give 200.
        AppSupport.gl.glScissor((int) (panelX * sx), (int) ((logicalH - gBottom) * sy), (int) (panelW * sx),
                (int) (sy * ghF));
        batch.setColor(Theme.hintColor);
        int dotSize = Theme.dp(8);
        int gapSize = Theme.dp(6);
        int[] separators = {sepY1, sepY2, sepY3};
        // Each separator is a dashed line of dp(8) dashes and dp(6) gaps across the button column,
        // with the last dash cut at the column end. It moves with scrollOffset and is skipped when
        // its y is not positive.
        for (int i = 0; i < 3; i++) {
            int sep = separators[i];
            if (sep > 0) {
                int dx = 0;
                while (true) {
                    int columnW = buttonColumnW;
                    if (dx >= columnW) {
                        break;
                    }
                    int dw = Math.min(dotSize, columnW - dx);
                    LazyTexture dash = ImageManager.getImage(ImageAssets.pixelImage);
                    int dashX = panelX + panelPad + dx;
                    int dashY = sep - Theme.dp(1) - (int) scrollOffset;
                    int dashH = Math.max(1, Theme.dp(2));
                    dash.draw(batch, dashX, dashY, dw, dashH);
                    dx += dotSize + gapSize;
                }
            }
        }
        batch.setColor(Color.WHITE);
        Panel panelNow = menuPanel;
        if (panelNow != null && panelNow.visible) {
            for (BaseActor ch : panelNow.children) {
                if (ch != null && ch.visible) {
                    // Children are drawn shifted up by scrollOffset, and the scissor hides the
                    // parts outside the area.
                    ch.draw(batch, 0, -(int) scrollOffset);
                }
            }
        }
        // The second flush draws the clipped buttons before clipping is turned off.
        batch.flush();
        AppSupport.gl.glDisable(3089);
        if (maxScroll > 0.0F) {
            int scrollbarX = panelX + panelW - Theme.dp(12);
            float offset = scrollOffset;
            float max = maxScroll;
            // The thumb height is the visible share of the content, at least dp(20). A 400 high
            // area with maxScroll 200 gives 400 * 400 / 600 = 266.
            int thumbH = Math.max(Theme.dp(20), (int) (ghF * (ghF / ((int) max + gh))));
            batch.setColor(Theme.borderColor);
            LazyTexture track = ImageManager.getImage(ImageAssets.pixelImage);
            track.draw(batch, scrollbarX - Theme.dp(1), gy, Theme.dp(3), gh);
            batch.setColor(Theme.accentColor);
            LazyTexture thumb = ImageManager.getImage(ImageAssets.pixelImage);
            thumb.draw(batch, scrollbarX - Theme.dp(2), gy + (int) ((gh - thumbH) * (offset / max)),
                    Theme.dp(5), thumbH);
            batch.setColor(Color.WHITE);
        }
        // While fading in, the panel region is covered with the clear colour at 1 - fade.
        if (fade < 1.0F) {
            Color color = DARK_BG;
            batch.setColor(color.r, color.g, color.b, 1.0F - fade);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX - Theme.dp(8), panelY - Theme.dp(8),
                    Theme.dp(16) + panelW, Theme.dp(16) + panelH);
            batch.setColor(Color.WHITE);
        }
        notes.draw(batch, fade);
        toggle.draw(batch, fade);
        drawTooltip(fade);
        // The corner buttons are laid out before the note, so the note width can use the
        // statistics button position.
        layoutSocial(sw, sh);
        if (Theme.smallFont != null && LanguageManager.hasKey("menu_early_access_note")) {
            String noteText = LanguageManager.translate("menu_early_access_note");
            int noteHPad = Theme.dp(28);
            // Limits the centred note so its right edge stays dp(10) left of the statistics
            // button, since a centred width w ends at (sw + w) / 2. The limit never drops below
            // dp(200).
            int maxByButtons = Math.max(Theme.dp(200), (statsButton.x - Theme.dp(10)) * 2 - sw);
            int noteW = Math.min(Math.min(sw - Theme.dp(40), Theme.dp(750)), maxByButtons);
            GlyphLayout layout = Theme.layout;
            BitmapFont smallFont = Theme.smallFont;
            Color textColor = LIGHT_TEXT;
            float wrapW = noteW - noteHPad * 2;
            layout.setText(smallFont, noteText, textColor, wrapW, 1, true);
            int textH = (int) layout.height;
            // The note height is the wrapped text height plus dp(32), enlarged by 20 percent.
            int noteH = (int) ((Theme.dp(32) + textH) * 1.2F);
            int noteX = (sw - noteW) / 2;
            int noteY = sh - noteH - Theme.dp(12);
            // The note fades in over the first 0.6 seconds of showTime.
            float noteAlpha = Math.min(1.0F, showTime / 0.6F);
            if (shaderNeedsReload) {
                shaderNeedsReload = false;
                loadInkShader();
            }
            ShaderProgram shader = inkShader;
            // The ink shader receives the elapsed time and the note size. Without a compiled
            // shader, a plain dark box at 0.85 of fade is drawn instead.
            if (shader != null && shader.isCompiled()) {
                batch.end();
                inkShader.bind();
                inkShader.setUniformf("u_time", elapsedTime);
                inkShader.setUniformf("u_resolution", noteW, noteH);
                batch.setShader(inkShader);
                batch.begin();
                batch.setColor(1.0F, 1.0F, 1.0F, fade * noteAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, noteX, noteY, noteW, noteH);
                batch.end();
                batch.setShader(null);
                batch.begin();
            } else {
                batch.setColor(0.02F, 0.03F, 0.06F, fade * 0.85F);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, noteX, noteY, noteW, noteH);
            }
            // Text appears once the note passes 15 percent, with its alpha remapped from 0.15..1
            // to 0..1.
            if (noteAlpha > 0.15F) {
                float tAlpha = Math.min(1.0F, (noteAlpha - 0.15F) / 0.85F) * fade;
                // The shared font colour is saved here and restored after the shadow and text are
                // drawn.
                float savedR = Theme.smallFont.getColor().r;
                float savedG = Theme.smallFont.getColor().g;
                float savedB = Theme.smallFont.getColor().b;
                float savedA = Theme.smallFont.getColor().a;
                int txtX = noteX + noteHPad;
                int txtY = Align.centerOffset(noteH, textH, 2, noteY);
                Theme.smallFont.setColor(0.0F, 0.0F, 0.02F, tAlpha * 0.9F);
                // The shadow is the same text offset by one pixel down and right.
                Theme.smallFont.draw(batch, noteText, txtX + 1, txtY + 1, wrapW, 1, true);
                Theme.smallFont.setColor(textColor.r, textColor.g, textColor.b, textColor.a * tAlpha);
                Theme.smallFont.draw(batch, noteText, txtX, txtY, wrapW, 1, true);
                Theme.smallFont.setColor(savedR, savedG, savedB, savedA);
            }
            batch.setColor(Color.WHITE);
        }
        batch.setColor(0.0F, 0.0F, 0.0F, fade * 0.75F);
        int cornerGlow = Theme.dp(320);
        glow.draw(batch, sw, sh, cornerGlow);
        batch.setColor(Color.WHITE);
        for (MenuEffects.Spark p : sparks) {
            // Sparks fade in over the first fifth of their life; at 90 percent of life left, r
            // becomes 0.5. After that, alpha follows the remaining life.
            float r = p.life / p.maxLife;
            if (r > 0.8F) {
                r = (1.0F - r) / 0.2F;
            }
            Color color = p.color;
            batch.setColor(color.r, color.g, color.b, r * 0.9F * fade);
            glow.draw(batch, (int) p.x, (int) p.y, (int) (p.size * 3.0F));
            LazyTexture dot = ImageManager.getImage(ImageAssets.dotIcon);
            float half = p.size / 2.0F;
            int top = (int) (p.y - half);
            int size = (int) p.size;
            dot.draw(batch, (int) (p.x - half), top, size, size);
            batch.setColor(Color.WHITE);
        }
        // Labels are drawn after all buttons and the badge so they stay on top.
        for (MSButton button : allButtons) {
            drawSocialButton(button, fade);
        }
        drawStatsBadge(fade);
        for (MSButton button : allButtons) {
            drawSocialLabel(button, fade);
        }
        toggle.drawOverlay(batch, fade);
        ChainMenu chainsNow = menuPanelRoot;
        if (chainsNow != null && !(fade <= 0.01F)) {
            ArrayList<ChainMenu.Chain> chainList = chainsNow.chains;
            if (!chainList.isEmpty()) {
                for (ChainMenu.Chain chain : chainList) {
                    // Only pinned chains, or chains in state 2 or 3, are drawn.
                    if (!chain.settled) {
                        int state = chain.state;
                        if (state != 3 && state != 2) {
                            continue;
                        }
                    }
                    chainsNow.drawChain(batch, chain, fade);
                }
                batch.setColor(Color.WHITE);
            }
        }
        drawToast(fade);
        if (GameSettings.getInstance().showFps && Theme.smallFont != null) {
            int fps = AppSupport.graphics.getFramesPerSecond();
            Color color = fpsColor;
            // The FPS text is green from 55 frames, yellow from 30 and red below that.
            if (fps >= 55) {
                color.set(0.3F, 1.0F, 0.5F, fade);
            } else if (fps >= 30) {
                color.set(1.0F, 0.85F, 0.2F, fade);
            } else {
                color.set(1.0F, 0.3F, 0.3F, fade);
            }
            String fpsStr = Align.formatWithPrefix(fps, "FPS: ");
            GlyphLayout layout = Theme.layout;
            layout.setText(Theme.smallFont, fpsStr);
            Theme.drawText(sw - Theme.dp(10) - (int) layout.width, Theme.dp(10), color, batch, fpsStr);
        }
        boolean gratitude = gratitudeOpen;
        if (gratitude || socialOpen && selectedSocial != null) {
            // The dimming layer ramps up to 0.7 over the first 0.4 seconds of the open dialog's
            // timer.
            batch.setColor(0.0F, 0.0F, 0.0F, Math.min(1.0F, (gratitude ? gratitudeTime : socialTimer) / 0.4F) * 0.7F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, sw, sh);
            for (BurstParticle burst : burstList) {
                Color color = burst.color;
                // Bursts stay fully visible until life falls under about 0.77, then fade along
                // with it.
                batch.setColor(color.r, color.g, color.b, Math.min(1.0F, burst.life * 1.3F) * fade);
                LazyTexture icon = ImageManager.getImage(burst.icon);
                float bx = burst.x;
                float size = burst.size;
                float half = size / 2.0F;
                int top = (int) (burst.y - half);
                int origin = (int) half;
                int sizeI = (int) size;
                float rotation = burst.rotation;
                icon.ensureLoaded();
                int srcW = icon.width;
                icon.ensureLoaded();
                int srcH = icon.height;
                icon.drawRegion(batch, (int) (bx - half), top, origin, origin, sizeI, sizeI, 1.0F, 1.0F, rotation, 0,
                        srcW, srcH, true);
            }
            batch.setColor(Color.WHITE);
            batch.end();
            game.renderOverlay();
            batch.begin();
        }
        notes.drawDialog(batch, fade);
        // The gratitude dialog takes priority when both dialogs are open.
        if (gratitudeOpen) {
            drawGratitude(delta);
        } else if (socialOpen && selectedSocial != null) {
            drawFollowPanel(delta);
        }
        Color white = Color.WHITE;
        batch.setColor(white);
        popupLayer.draw(batch);
        themeReveal.draw(batch);
        batch.setColor(white);
        batch.end();
        Runnable afterCapture = toggleTheme;
        // finishFrame receives toggleTheme, which flips the theme once the reveal has captured the
        // frame.
        themeReveal.finishFrame(afterCapture);
    }

    /**
     * Stores the new logical size, drops any reveal, and rebuilds the projection and the whole
     * layout for that size.
     */
    @Override
    public final void resize(int width, int height) {
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        ThemeReveal reveal = themeReveal;
        reveal.pending = false;
        reveal.running = false;
        reveal.startNanos = 0L;
        reveal.releaseSnapshot();
        updateProjection();
        layoutMenu();
    }

    /**
     * Drops any pending or running reveal together with its snapshot.
     */
    @Override
    public final void pause() {
        ThemeReveal reveal = themeReveal;
        reveal.pending = false;
        reveal.running = false;
        reveal.startNanos = 0L;
        reveal.releaseSnapshot();
    }

    /**
     * Round corner button. layoutSocial sets its position and size, outside code sets hover and
     * press, and the icon, label, colour and either URL or click action are fixed at construction.
     */
    public static final class MSButton {
        public int x;
        public int y;
        public int size;
        public boolean hovered = false;
        public boolean pressed = false;
        /**
         * Seconds accumulated by render; it drives the glow pulse in drawSocialButton.
         */
        public float phase = 0.0F;
        /**
         * Eased between 0 and 1 by render; it scales the hover growth and the label fade.
         */
        public float hoverAmount = 0.0F;
        public final int icon;
        public final String label;
        public final Color color;
        public final String url;
        public final Runnable onClick;
        /** onClick under the name MenuInputHandler runs it by. */
        public final Runnable action;
        public final int iconPad;
        public final boolean highlighted;
        public final String descriptionKey;

        public MSButton(int icon, String label, Color color, String url, Runnable onClick, int iconPad,
                boolean highlighted, String descriptionKey) {
            this.icon = icon;
            this.label = label;
            this.color = color;
            this.url = url;
            this.onClick = onClick;
            this.action = onClick;
            this.iconPad = iconPad;
            this.highlighted = highlighted;
            this.descriptionKey = descriptionKey;
        }

        /**
         * The hit area is the bounding square and is half open, so a point exactly on the right or
         * bottom edge is outside.
         */
        public final boolean containsPoint(int px, int py) {
            return contains(px, py);
        }

        public final boolean contains(int px, int py) {
            int left = x;
            if (px >= left) {
                int side = size;
                if (px < left + side) {
                    int top = y;
                    if (py >= top && py < top + side) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static final class Ember {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public float alpha;
        public float sz;
        public float pulse;
        public float ph;
        public Color color;

        /**
         * Places an ember at a random x. With random set it can be anywhere in the height;
         * otherwise it starts up to 40 below the bottom. It gets a slow upward speed, size 2 to 6,
         * alpha 0.1 to 0.5, and one of three warm colours chosen 40, 40 and 20 percent of the
         * time.
         */
        public final void respawn(int w, int h, boolean random) {
            x = (float) (Math.random() * w);
            y = random ? (float) (Math.random() * h) : (float) h + (float) (Math.random() * 40.0);
            vx = (float) Numbers.randomSpread(0.4, 0.2);
            vy = (float) -(Math.random() * 0.4 + 0.15);
            sz = (float) (Math.random() * 4.0 + 2.0);
            alpha = (float) (Math.random() * 0.4 + 0.1);
            pulse = (float) (Math.random() * 0.3 + 0.1);
            ph = (float) (Math.random() * 6.28);
            double choice = Math.random();
            if (choice < 0.4) {
                color = new Color(1.0F, 0.2F, 0.05F, 1.0F);
            } else if (choice < 0.8) {
                color = new Color(1.0F, 0.5F, 0.0F, 1.0F);
            } else {
                color = new Color(1.0F, 0.8F, 0.1F, 1.0F);
            }
        }
    }

    /**
     * Dialog burst icon whose life starts at 1, with a random start rotation and a random spin.
     * Render moves, damps, rotates, fades and finally removes it.
     */
    public static final class BurstParticle {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public final float size;
        public final int icon;
        public final Color color;
        public float life;
        public float rotation;
        public final float spin;

        public BurstParticle(float x, float y, float vx, float vy, float size, int icon, Color color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.size = size;
            this.icon = icon;
            this.color = color;
            life = 1.0F;
            rotation = (float) (Math.random() * 360.0);
            spin = (float) Numbers.randomSpread(200.0, 100.0);
        }
    }
}
