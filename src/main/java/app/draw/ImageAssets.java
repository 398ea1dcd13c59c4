/*
 * Loads, generates and registers every shared UI and map image, and keeps the integer handle that
 * ImageManager returns for each one in a public static field for other code to read. loadAssets
 * runs once, guarded by loaded, and mixes file loads with pixmaps drawn in code. Each generated
 * Pixmap is drawn, turned into a Texture and disposed, and the texture is passed to
 * ImageManager.appendImage; some of those handles are then pinned. createGaugeTexture builds one
 * such texture separately, and draw with toPixelPoint fills the rotated quads of the bar texture.
 * The method ends by loading country flags, pinning the button handles and calling
 * ImageManager.buildWhiteTwins, so those steps see every image registered above it.
 */
package app.draw;

import app.core.AppSupport;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import app.core.Budget;
import app.editor.ScenarioFileResolver;

import com.badlogic.gdx.graphics.Color;

import java.util.Random;

/**
 * Every member is static, so all handles are shared across the process and are set only by
 * loadAssets.
 */
public final class ImageAssets {
    /**
     * Each int field receives the handle returned by ImageManager for one image; loadAssets is the
     * only code shown that writes them, so read them only after it has run.
     */
    public static int addButton;
    public static int shadowPanel;
    public static int whiteUpgradesIcon;
    public static int gradientImage;
    public static int gradientVerticalImage;
    public static int longLineBg;
    public static int shortLineBg;
    public static int gradientFull3;
    public static int gradientHorizontalLeftRight;
    public static int gradientHorizontalRightLeft;
    public static int gradientVerticalFull;
    public static int menuAttachMoneyIcon;
    public static int mapStatIcon;
    public static int coalIcon;
    public static int ironIcon;
    public static int oilIcon;
    public static int tankIcon;
    public static int sawmillResourceIcon;
    public static int uraniumIcon;
    public static int badgeTexture;
    public static int resourceIcon;
    public static int ironResourceIcon;
    public static int coalBadgeIcon;
    public static int oilBadgeIcon;
    public static int rubberIcon;
    public static int manpowerIcon;
    public static int infantryIcon;
    public static int artilleryIcon;
    public static int tankBadgeIcon;
    public static int timberIcon;
    public static int aluminumIcon;
    public static int copperIcon;
    public static int steelIcon;
    public static int fuelIcon;
    public static int ammoIcon;
    public static int partsIcon;
    public static int electronicsIcon;
    public static int booksIcon;
    public static int trucksIcon;
    public static int goodsIcon;
    public static int shipsIcon;
    public static int sailingIcon;
    public static int flaskIcon;
    public static int goldIcon;
    public static int handshakeIcon;
    public static int radiationIcon;
    public static int strengthIcon;
    public static int manpowerStatIcon;
    public static int aggressionIcon;
    public static int warExhaustionIcon;
    public static int skullIcon;
    public static int sabotageIcon;
    public static int wearinessIcon;
    public static int settingsMenuIcon;
    public static int achievementIcon;
    public static int workerIcon;
    public static int scienceIcon;
    public static int monetizationIcon;
    public static int healingIcon;
    public static int esportsIcon;
    public static int globeIcon;
    public static int fireIcon;
    public static int trophyIcon;
    public static int rocketLaunchIcon;
    public static int warningIcon;
    public static int closeIcon;
    public static int checkIcon;
    public static int chevronLeftIcon;
    public static int chevronRightIcon;
    public static int arrowForwardIcon;
    public static int visibilityIcon;
    public static int menuVisibilityIcon;
    public static int shieldIcon;
    public static int trendingDownIcon;
    public static int timerIcon;
    public static int groupsIcon;
    public static int groupAddIcon;
    public static int receiptIcon;
    public static int flagIcon;
    public static int linkIcon;
    public static int policeIcon;
    public static int percentIcon;
    public static int paidIcon;
    public static int hourglassIcon;
    public static int eduIcon;
    public static int insightsIcon;
    public static int autorenewIcon;
    public static int psychologyIcon;
    public static int constructionIcon;
    public static int campaignIcon;
    public static int recordVoiceOverIcon;
    public static int accountBalanceWalletIcon;
    public static int workspacePremiumIcon;
    public static int accountTreeIcon;
    public static int lockIcon;
    public static int addIcon;
    public static int removeIcon;
    public static int expandLessIcon;
    public static int expandMoreIcon;
    public static int searchIcon;
    public static int playArrowIcon;
    public static int arrowBackIcon;
    public static int touchAppIcon;
    public static int trendingUpIcon;
    public static int factoryIcon;
    public static int hardwareIcon;
    public static int accountBalanceIcon;
    public static int lightModeStatIcon;
    public static int handshakeStatIcon;
    public static int peopleIcon;
    public static int acUnitIcon;
    public static int churchIcon;
    public static int myLocationIcon;
    public static int whatshotIcon;
    public static int militaryTechIcon;
    public static int steamIcon;
    public static int telegramIcon;
    public static int telegramChatIcon;
    public static int youtubeIcon;
    public static int allianceIcon;
    public static int warIcon;
    public static int diploTruceIcon;
    public static int rivalsIcon;
    public static int diploHeartIcon;
    public static int charmHeartIcon;
    public static int charmHandIcon;
    public static int nonAggressionIcon;
    public static int unionIcon;
    public static int proxyWarIcon;
    public static int ultimatumIcon;
    public static int fullLogoStudio;

    public static int ageOfClicksLogo;
    public static int playIcon;
    public static int multiplayerIcon;
    public static int settingsIcon;
    public static int helpIcon;
    public static int exitIcon;
    public static int personIcon;
    public static int rocketIcon;
    public static int carIcon;
    public static int trainIcon;
    public static int menuFlareIcon;
    public static int redDotTexture;

    public static int homeIcon;

    public static int rocketPadIcon;
    public static int workshopIcon;
    public static int upButton;
    public static int arrowButton;
    public static int xButton;
    public static int vButton;
    public static int minusButton;
    public static int removeButton;
    public static int bgMap;
    public static int circleBackground;
    public static int circleBackgroundBorder;
    public static int shadowBlur;
    public static int borderLine;
    public static int cityIcon;
    public static int dotIcon;
    public static int nuclearWeaponIcon;
    /**
     * Holds one handle per generated noise level, with index 0 the sparsest; it stays null until
     * loadAssets allocates it.
     */
    public static int[] noiseTextures;
    public static int lockStatIcon;
    public static int tuneIcon;
    public static int desktopWindowsIcon;
    public static int paletteIcon;
    public static int volumeIcon;
    public static int languageIcon;
    public static int aspectRatioIcon;
    public static int formatSizeIcon;
    public static int speedIcon;
    public static int autoAwesomeIcon;
    public static int mapIcon;
    public static int borderColorIcon;
    public static int videogameIcon;
    public static int flareIcon;
    public static int helpOutlineIcon;
    public static int replayIcon;
    public static int darkModeIcon;
    public static int lightModeIcon;
    public static int navUpgradesIcon;
    public static int ringTexture;
    public static int gaugeTexture;
    public static int arrowTexture;
    public static int houseTexture;
    public static int softCircleTexture;
    public static int softCircleGlowTexture;
    public static int castleTexture;
    public static int singleSwordIcon;
    public static int decoCastleIcon;
    public static int folderIcon;
    public static int decoShieldIcon;
    public static int decoSwordsIcon;
    public static int navMapIcon;
    public static int navDiplomacyIcon;
    public static int navMilitaryIcon;
    public static int navMenuIcon;
    public static int cursorTacticalWhite;
    public static int pauseClickerIcon;
    public static int playClickerIcon;
    public static int weaponsFactoryIcon;
    public static int tankFactoryIcon;
    public static int artilleryFactoryIcon;
    public static int sawmillIcon;
    public static int fortificationIcon;
    public static int nuclearFactoryIcon;
    public static int pixelImage;
    public static int flagVolumeIcon;
    public static int menuCloseIcon;
    public static int menuMoneyIcon;
    public static int paymentsIcon;
    /**
     * Set true at the start of loadAssets so that later calls return at once.
     */
    public static boolean loaded;

    /**
     * Builds a 96 by 96 white-on-transparent gauge picture and returns it as a Texture that the
     * caller owns; loadAssets registers and pins it.
     */
    public static Texture createGaugeTexture() {
        int size = 96;
        Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // None blending makes each fill write its color directly instead of blending it, and the
        // transparent inner disc below depends on that.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0, 0, 0, 0);
        pm.fill();

        // Center of the 96 pixel canvas, (48,48).
        int cx = size / 2;
        int cy = size / 2;

        // Outer white disc
        pm.setColor(1f, 1f, 1f, 1f);
        // Radius 42 minus the inner radius 33 leaves a ring 9 pixels wide around the center.
        pm.fillCircle(cx, cy, 42);

        // Transparent inner disc leaves a ring
        pm.setColor(0, 0, 0, 0);
        pm.fillCircle(cx, cy, 33);

        // Two dots and an arc of small dots below them
        pm.setColor(1f, 1f, 1f, 1f);
        // Both dots sit 13 pixels left and right of the center column at y 39, above the arc.
        pm.fillCircle(35, 39, 6);
        pm.fillCircle(61, 39, 6);
        // Steps from 212 to 328 degrees by 4, giving 30 dots of radius 4 on a circle of radius 20
        // centered at (48,80); sine is negative over this range, so every dot lies above y 80. At
        // 270 degrees the dot lands at (48,60); at 212 degrees cos is about -0.848 and sin about
        // -0.530, giving (31,69).
        for (int deg = 212; deg <= 328; deg += 4) {
            double rad = Math.toRadians(deg);
            pm.fillCircle((int) Math.round(Math.cos(rad) * 20.0 + 48.0),
                    (int) Math.round(Math.sin(rad) * 20.0 + 80.0), 4);
        }

        // The Texture is created before dispose because it is built from the pixmap's pixels.
        Texture tex = new Texture(pm);
        pm.dispose();
        return tex;
    }

    // Fills the quad between the segments at local x and x3 (half heights y and y3) as two triangles
    public static void draw(Pixmap p, double cosA, double sinA, double dx, double dy, double x, double y, double x3, double y3) {
        // In local coordinates, (x,y) and (x,-y) are the two ends of the first segment and
        // (x3,-y3) and (x3,y3) the ends of the second. Splitting along the first-to-third diagonal
        // covers the quad with no gap when the four points follow this order around its edge.
        int[] first = toPixelPoint(cosA, sinA, dx, dy, x, y);
        int[] second = toPixelPoint(cosA, sinA, dx, dy, x, -y);
        int[] third = toPixelPoint(cosA, sinA, dx, dy, x3, -y3);
        int[] fourth = toPixelPoint(cosA, sinA, dx, dy, x3, y3);
        p.fillTriangle(first[0], first[1], second[0], second[1], third[0], third[1]);
        p.fillTriangle(first[0], first[1], third[0], third[1], fourth[0], fourth[1]);
    }

    /**
     * Maps a local point to pixel coordinates: local x runs along (cosA,sinA) and local y along
     * (dx,dy) from the origin (50,42), and the result is rounded to the nearest pixel. loadAssets
     * passes (-sinT,cosT) as (dx,dy), which makes this a plain rotation. For example, at -45
     * degrees (cos 0.7071, sin -0.7071), local (31,15) gives px round(10.61+21.92+50)=83 and py
     * round(10.61-21.92+42)=31.
     */
    public static int[] toPixelPoint(double cosA, double sinA, double dx, double dy, double localX, double localY) {
        // The origin is fixed here rather than passed in, so every quad drawn through draw is
        // placed around (50,42).
        double ox = 50.0;
        double oy = 42.0;
        int px = (int) Math.round(dx * localY + (cosA * localX + ox));
        int py = (int) Math.round(localY * dy + (localX * sinA + oy));
        return new int[]{px, py};
    }

    /**
     * Loads and builds every image and stores each handle in the matching static field. The order
     * of steps matters: navUpgradesIcon must be set before the white copy uses it as a fallback,
     * and the flags, the pinning and buildWhiteTwins come after all other images.
     */
    public static void loadAssets() {
        // A second call does nothing; no code shown resets loaded to allow a reload.
        if (loaded) return;
        // The flag is set before any work starts, so a call made while this one is still running,
        // or after it has thrown part way, also returns at once.
        loaded = true;

        // Load basic assets first
        pixelImage = ImageManager.loadImageAs(2, "images/components/pixel.png");
        ImageManager.loadImageAs(2, "images/gradients/gradient.png");
        gradientImage = ImageManager.loadImageAs(2, "images/gradients/gradientFull.png");
        ImageManager.loadImageAs(2, "images/gradients/gradientFull2.png");
        gradientVerticalImage = ImageManager.loadImageAs(2, "images/gradients/gradientVertical.png");
        ImageManager.loadImageAs(2, "images/panels/close.png");
        ImageManager.loadImageAs(2, "images/panels/active.png");
        menuAttachMoneyIcon = ImageManager.loadImageAs(2, "images/icons/menu/ic_menu_attach_money.png");
        mapStatIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_map.png");

        // Panels UI
        ImageManager.loadImageAs(2, "images/panels/panel.png");
        shadowPanel = ImageManager.loadImageAs(2, "images/panels/shadowPanel.png");
        ImageManager.loadImageAs(2, "images/panels/PanelHeader.png");
        ImageManager.loadImageAs(2, "images/panels/edge.png");
        ImageManager.loadImageAs(2, "images/panels/ellipseBG.png");
        ImageManager.loadImageAs(2, "images/panels/textBg.png");
        ImageManager.loadImageAs(2, "images/panels/graph.png");
        longLineBg = ImageManager.loadImageAs(2, "images/panels/longLineBg.png");
        ImageManager.loadImageAs(2, "images/panels/Shadow.png");
        shortLineBg = ImageManager.loadImageAs(2, "images/panels/shortLineBg.png");
        ImageManager.loadImageAs(2, "images/panels/designer/angle.png");
        ImageManager.loadImageAs(2, "images/panels/designer/height.png");
        ImageManager.loadImageAs(2, "images/panels/designer/offset.png");
        ImageManager.loadImageAs(2, "images/panels/designer/reflect.png");
        ImageManager.loadImageAs(2, "images/panels/designer/resize.png");
        ImageManager.loadImageAs(2, "images/panels/designer/rotation.png");
        ImageManager.loadImageAs(2, "images/panels/designer/visible.png");
        ImageManager.loadImageAs(2, "images/panels/designer/width.png");


        // Top bar UI
        ImageManager.loadImageAs(2, "images/top_bar/tab.png");
        ImageManager.loadImageAs(2, "images/top_bar/clouds.png");


        // Gradient assets
        gradientFull3 = ImageManager.loadImageAs(2, "images/gradients/gradientFull3.png");
        gradientHorizontalLeftRight = ImageManager.loadImageAs(2, "images/gradients/gradientHorizontalLeftRight.png");

        ImageManager.loadImageAs(2, "images/gradients/gradientHorizontalLeftRight2.png");


        gradientHorizontalRightLeft = ImageManager.loadImageAs(2, "images/gradients/gradientHorizontalRightLeft.png");

        gradientVerticalFull = ImageManager.loadImageAs(2, "images/gradients/gradientVerticalFull.png");
        ImageManager.loadImageAs(2, "images/gradients/slider_gradient.png");


        // Resource Icons
        coalIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_coal.png");
        ironIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_iron.png");
        oilIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_oil.png");
        ImageManager.loadImageAs(2, "images/icons/resources/res_infantry.png");
        tankIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_tank.png");
        sawmillResourceIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_sawmill.png");
        uraniumIcon = ImageManager.loadImageAs(2, "images/icons/resources/res_uranium.png");

        resourceIcon = ImageManager.loadImageAs(2, "images/icons/resources/resource.png");

        ironResourceIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_iron.png");
        coalBadgeIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_coal.png");
        oilBadgeIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_oil.png");
        rubberIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_rubber.png");
        manpowerIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_manpower.png");
        ImageAssets.infantryIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_infantry.png");
        ImageAssets.artilleryIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_artillery.png");
        ImageAssets.tankBadgeIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_tank.png");
        timberIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_timber.png");
        aluminumIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_aluminum.png");
        copperIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_copper.png");
        steelIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_steel.png");
        fuelIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_fuel.png");
        ammoIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_ammo.png");
        partsIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_parts.png");
        electronicsIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_electronics.png");
        booksIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_books.png");
        trucksIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_trucks.png");
        goodsIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_goods.png");
        shipsIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_ships.png");
        sailingIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_sailing.png");
        flaskIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_flask.png");

        // Draws a 64 by 64 emblem in white on transparent: a stem, a ball on top and two pairs of
        // mirrored triangles meeting at x 32.
        Pixmap badgePixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        badgePixmap.setColor(0, 0, 0, 0);
        badgePixmap.fill();
        badgePixmap.setColor(1, 1, 1, 1);
        // Center stem
        badgePixmap.fillRectangle(29, 15, 6, 37);
        badgePixmap.fillCircle(32, 15, 3); // Top ball

        // Paired side triangles
        badgePixmap.fillTriangle(32, 22, 10, 34, 32, 36);
        // Each triangle pair is mirrored about x 32: the wide upper pair spans x 10 to 54 at y 34,
        // and the narrow lower pair spans x 18 to 46 at y 50.
        badgePixmap.fillTriangle(32, 22, 54, 34, 32, 36);
        badgePixmap.fillTriangle(32, 45, 18, 50, 32, 51);
        badgePixmap.fillTriangle(32, 45, 46, 50, 32, 51);

        // The Texture is built before the pixmap is disposed, the same order every generated image
        // here follows.
        Texture badgeTex = new Texture(badgePixmap);
        badgePixmap.dispose();
        // Only the handle from appendImage is kept; this class does not store the Texture object
        // itself.
        badgeTexture = ImageManager.appendImage(badgeTex);
        ImageManager.pinImage(badgeTexture);

        goldIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_gold.png");
        handshakeIcon = ImageManager.loadImageAs(2, "images/icons/resources/ic_handshake.png");
        strengthIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_strength.png");
        manpowerStatIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_manpower.png");
        aggressionIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_aggression.png");
        warExhaustionIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_war_exhaustion.png");
        skullIcon = ImageManager.loadImageAs(2, "images/icons/stats/skull.png");
        sabotageIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_sabotage.png");
        wearinessIcon = ImageManager.loadImageAs(2, "images/icons/stats/weariness.png");
        settingsMenuIcon = ImageManager.loadImageAs(2, "images/icons/settings.png");
        achievementIcon = ImageManager.loadImageAs(2, "images/icons/achievement.png");
        workerIcon = ImageManager.loadImageAs(2, "images/icons/stats/icon_worker.png");
        scienceIcon = ImageManager.loadImageAs(2, "images/icons/stats/ic_mat_science.png");
        monetizationIcon = ImageManager.loadImageAs(2, "images/icons/stats/ic_mat_monetization_on.png");
        healingIcon = ImageManager.loadImage("images/icons/stats/ic_mat_healing.png");
        esportsIcon = ImageManager.loadImage("images/icons/stats/ic_mat_sports_esports.png");
        globeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_public.png");
        fireIcon = ImageManager.loadImage("images/icons/stats/ic_mat_local_fire_department.png");
        trophyIcon = ImageManager.loadImage("images/icons/stats/ic_mat_emoji_events.png");
        rocketLaunchIcon = ImageManager.loadImage("images/icons/stats/ic_mat_rocket_launch.png");
        warningIcon = ImageManager.loadImage("images/icons/stats/ic_warning.png");

        closeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_close.png");
        checkIcon = ImageManager.loadImage("images/icons/stats/ic_mat_check.png");
        chevronLeftIcon = ImageManager.loadImage("images/icons/stats/ic_mat_chevron_left.png");
        chevronRightIcon = ImageManager.loadImage("images/icons/stats/ic_mat_chevron_right.png");
        arrowForwardIcon = ImageManager.loadImage("images/icons/stats/ic_mat_arrow_forward.png");
        visibilityIcon = ImageManager.loadImage("images/icons/stats/ic_mat_visibility.png");

        shieldIcon = ImageManager.loadImage("images/icons/stats/ic_mat_shield.png");
        trendingDownIcon = ImageManager.loadImage("images/icons/stats/ic_mat_trending_down.png");

        timerIcon = ImageManager.loadImage("images/icons/stats/ic_mat_timer.png");

        groupsIcon = ImageManager.loadImage("images/icons/stats/ic_mat_groups.png");
        groupAddIcon = ImageManager.loadImage("images/icons/stats/ic_mat_group_add.png");
        receiptIcon = ImageManager.loadImage("images/icons/stats/ic_mat_receipt_long.png");
        flagIcon = ImageManager.loadImage("images/icons/stats/ic_mat_flag.png");

        linkIcon = ImageManager.loadImage("images/icons/stats/ic_mat_link.png");
        policeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_local_police.png");
        percentIcon = ImageManager.loadImage("images/icons/stats/ic_mat_percent.png");
        paidIcon = ImageManager.loadImage("images/icons/stats/ic_mat_paid.png");
        hourglassIcon = ImageManager.loadImage("images/icons/stats/ic_mat_hourglass_empty.png");

        eduIcon = ImageManager.loadImage("images/icons/stats/ic_mat_history_edu.png");
        insightsIcon = ImageManager.loadImage("images/icons/stats/ic_mat_insights.png");
        autorenewIcon = ImageManager.loadImage("images/icons/stats/ic_mat_autorenew.png");
        psychologyIcon = ImageManager.loadImage("images/icons/stats/ic_mat_psychology.png");

        constructionIcon = ImageManager.loadImage("images/icons/stats/ic_mat_construction.png");
        campaignIcon = ImageManager.loadImage("images/icons/stats/ic_mat_campaign.png");

        recordVoiceOverIcon = ImageManager.loadImage("images/icons/stats/ic_mat_record_voice_over.png");
        accountBalanceWalletIcon = ImageManager.loadImage("images/icons/stats/ic_mat_account_balance_wallet.png");
        workspacePremiumIcon = ImageManager.loadImage("images/icons/stats/ic_mat_workspace_premium.png");

        accountTreeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_account_tree.png");
        lockIcon = ImageManager.loadImage("images/icons/stats/ic_mat_lock.png");
        addIcon = ImageManager.loadImage("images/icons/stats/ic_mat_add.png");
        removeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_remove.png");
        expandLessIcon = ImageManager.loadImage("images/icons/stats/ic_mat_expand_less.png");
        expandMoreIcon = ImageManager.loadImage("images/icons/stats/ic_mat_expand_more.png");
        searchIcon = ImageManager.loadImage("images/icons/stats/ic_mat_search.png");
        playArrowIcon = ImageManager.loadImage("images/icons/stats/ic_mat_play_arrow.png");

        arrowBackIcon = ImageManager.loadImage("images/icons/stats/ic_mat_arrow_back.png");
        touchAppIcon = ImageManager.loadImage("images/icons/stats/ic_mat_touch_app.png");

        radiationIcon = ImageManager.loadImage("images/icons/stats/ic_radiation.png");
        trendingUpIcon = ImageManager.loadImage("images/icons/stats/ic_trending_up.png");

        factoryIcon = ImageManager.loadImage("images/icons/stats/ic_factory.png");
        hardwareIcon = ImageManager.loadImage("images/icons/stats/ic_hardware.png");
        accountBalanceIcon = ImageManager.loadImage("images/icons/stats/ic_account_balance.png");
        lightModeStatIcon = ImageManager.loadImage("images/icons/stats/ic_light_mode.png");
        handshakeStatIcon = ImageManager.loadImage("images/icons/stats/ic_handshake.png");
        peopleIcon = ImageManager.loadImage("images/icons/stats/ic_people.png");
        acUnitIcon = ImageManager.loadImage("images/icons/stats/ic_ac_unit.png");
        churchIcon = ImageManager.loadImage("images/icons/stats/ic_church.png");
        myLocationIcon = ImageManager.loadImage("images/icons/stats/ic_my_location.png");
        whatshotIcon = ImageManager.loadImage("images/icons/stats/ic_whatshot.png");
        militaryTechIcon = ImageManager.loadImage("images/icons/stats/ic_military_tech.png");

        // Social icons
        ImageManager.loadImage("images/icons/social/busty.png");
        steamIcon = ImageManager.loadImage("images/icons/social/steam.png");
        telegramIcon = ImageManager.loadImage("images/icons/social/tg.png");
        telegramChatIcon = ImageManager.loadImage("images/icons/social/tg_chat.png");
        ImageManager.loadImage("images/icons/social/vk.png");
        youtubeIcon = ImageManager.loadImage("images/icons/social/yt.png");

        // Diplomacy icons
        allianceIcon = ImageManager.loadImage("images/icons/diplomacy/alliance.png");
        warIcon = ImageManager.loadImage("images/icons/diplomacy/war.png");
        diploTruceIcon = ImageManager.loadImage("images/icons/diplomacy/diplo_truce.png");
        rivalsIcon = ImageManager.loadImage("images/icons/diplomacy/rivals.png");
        diploHeartIcon = ImageManager.loadImage("images/icons/diplomacy/diplo_heart.png");
        charmHeartIcon = ImageManager.loadImage("images/icons/deco/ic_charm_heart.png");
        charmHandIcon = ImageManager.loadImage("images/icons/deco/ic_charm_hand.png");
        nonAggressionIcon = ImageManager.loadImage("images/icons/diplomacy/nonagg.png");
        unionIcon = ImageManager.loadImage("images/icons/diplomacy/union.png");
        proxyWarIcon = ImageManager.loadImage("images/icons/diplomacy/proxy_war.png");
        ultimatumIcon = ImageManager.loadImage("images/icons/diplomacy/ultimatum.png");

        fullLogoStudio = ImageManager.loadImage("images/logos/full_logo_studio.png");
        // Load the logo with mipmaps, falling back to the assets/ prefixed path and then the regular loader
        FileHandle logoFile = ScenarioFileResolver.resolveFile("images/logos/age_of_clicks.png");
        // resolveFile is tried with the plain path first and the assets/ prefixed path second, and
        // exists() decides which one is used.
        if (!logoFile.exists()) {
            logoFile = ScenarioFileResolver.resolveFile("assets/images/logos/age_of_clicks.png");
        }
        if (!logoFile.exists()) {
            ageOfClicksLogo = ImageManager.loadImageAs(2, "images/logos/age_of_clicks.png");
        } else {
            Texture logoTex = new Texture(logoFile, Pixmap.Format.RGBA8888, true);
            ageOfClicksLogo = ImageManager.appendImage(logoTex);
            // The filter is set after appendImage, on the same Texture object. Only this branch
            // sets it; the loader fallback above does not.
            logoTex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        }

        playIcon = ImageManager.loadImage("images/icons/menu/ic_play.png");
        multiplayerIcon = ImageManager.loadImage("images/icons/menu/ic_multiplayer.png");
        settingsIcon = ImageManager.loadImage("images/icons/menu/ic_settings.png");
        helpIcon = ImageManager.loadImage("images/icons/menu/ic_help.png");
        exitIcon = ImageManager.loadImage("images/icons/menu/ic_exit.png");

        personIcon = ImageManager.loadImage("images/icons/menu/ic_menu_person.png");
        rocketIcon = ImageManager.loadImage("images/icons/menu/ic_menu_rocket_launch.png");
        carIcon = ImageManager.loadImage("images/icons/menu/ic_menu_directions_car.png");
        trainIcon = ImageManager.loadImage("images/icons/menu/ic_menu_train.png");
        menuFlareIcon = ImageManager.loadImage("images/icons/menu/ic_menu_flare.png");

        // Generate a pin marker texture (grey stem + red head)
        {
            // Draws a 64 by 64 pin: a grey stem running up and to the right from about (18,46) to
            // (32,32), topped by a red disc centered at (40,24).
            Pixmap dotPx = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            dotPx.setColor(0, 0, 0, 0);
            dotPx.fill();
            // Grey stem, three pixels thick
            dotPx.setColor(0.75f, 0.75f, 0.75f, 1f);
            for (int i = -1; i <= 1; i++)
                dotPx.drawLine(i + 18, 46 - i, i + 32, 32 - i);
            // Red head with a light highlight
            dotPx.setColor(0.9f, 0.2f, 0.2f, 1f);
            // The head at (40,24) with radius 10 spans x 30 to 50; the highlight at (37,21) sits
            // up and to the left inside it.
            dotPx.fillCircle(32 + 8, 32 - 8, 10);
            dotPx.setColor(1f, 0.5f, 0.5f, 1f);
            dotPx.fillCircle(32 + 5, 32 - 11, 3);
            Texture dotTex = new Texture(dotPx);
            dotPx.dispose();
            redDotTexture = ImageManager.appendImage(dotTex);
        }

        {
            // Draws a 64 by 64 white diagonal stroke from the lower left toward the upper right
            // out of overlapping dots, then cuts it twice with transparent lines; the result is
            // registered as ringTexture and pinned.
            int size = 64;
            Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            // From here on blending is SourceOver, so overlapping opaque white dots simply merge.
            pm.setBlending(Pixmap.Blending.SourceOver);
            pm.setColor(1, 1, 1, 1);

            // Thin diagonal run of dots from (14,50) up to the middle
            for (float f = 0f; f <= 1f; f += 0.05f) {
                // With f rising from 0 in steps of 0.05, the centers run from (14,50) toward
                // (28,36); the int casts truncate, so f 0.5 gives (21,43).
                pm.fillCircle((int) (f * 14f + 14f), (int) (-14f * f + 50f), 2);
            }
            // Short thicker middle section
            for (float f = 0f; f <= 1f; f += 0.1f) {
                // step runs from 0 to 5, moving the radius 3 dots from (29,35) to (34,30), so this
                // section starts just past the first run and ends where the next one begins.
                float step = 5f * f;
                pm.fillCircle((int) (29f + step), (int) (35f - step), 3);
            }
            // Upper section whose dot radius shrinks towards the tip
            for (float f = 0f; f <= 1f; f += 0.05f) {
                // step runs from 0 to 14, moving the centers from (34,30) to (48,16).
                float step = f * 14f;
                int radius = 5;
                // The radius depends on f: 4 below 0.3, 5 from 0.3 up to 0.6, 3 below 0.8, 2 below
                // 0.95 and 1 after that. For example, f 0.5 gives center (41,23) with radius 5,
                // and f 0.9 gives (46,17) with radius 2.
                if (f < 0.3f) {
                    radius = 4;
                } else if (!(f < 0.6f)) {
                    radius = f < 0.8f ? 3 : f < 0.95f ? 2 : 1;
                }
                pm.fillCircle((int) (step + 34f), (int) (30f - step), radius);
            }

            // Cut two transparent strokes across the diagonal
            pm.setBlending(Pixmap.Blending.None);
            // With None blending set just above, these transparent pixels replace the white
            // instead of being blended away.
            pm.setColor(0, 0, 0, 0);
            // Each pair of lines runs down and to the right, across the upward stroke: 11 pixels
            // centered near (28,36) and (29,35), side by side, so the cut is two pixels wide.
            for (int i = -5; i <= 5; i++) {
                pm.drawPixel(i + 28, i + 36);
                pm.drawPixel(i + 29, i + 35);
            }
            // The second cut is 13 pixels long, centered near (33,31) and (34,30), further up the
            // stroke.
            for (int i = -6; i <= 6; i++) {
                pm.drawPixel(i + 33, i + 31);
                pm.drawPixel(i + 34, i + 30);
            }

            Texture ecs = new Texture(pm);
            pm.dispose();
            ringTexture = ImageManager.appendImage(ecs);
            ImageManager.pinImage(ringTexture);
        }

        // Generate the rotated bar texture with an inner cut-out and a base strip
        {
            // Draws on a 96 by 96 canvas: a rectangle rotated -45 degrees about (50,42) with a
            // rectangular hole, plus a flat strip near the bottom.
            int w = 96;
            int h = 96;
            Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            p.setBlending(Pixmap.Blending.None);
            p.setColor(0, 0, 0, 0);
            p.fill();

            double rotationDeg = -45.0;
            double rotationRad = Math.toRadians(rotationDeg);
            // cosT is about 0.7071 and sinT about -0.7071; passing (-sinT, cosT) as toPixelPoint's
            // dx and dy keeps the local y axis at a right angle to the local x axis.
            double cosT = Math.cos(rotationRad);
            double sinT = Math.sin(rotationRad);

            // Local coords centered at (50,42)
            p.setColor(1f, 1f, 1f, 1f);
            // Solid quad from local x -31 to 31 and y -15 to 15, a 62 by 30 rectangle; its rotated
            // corners reach pixel y from about 9 to 75.
            draw(p, cosT, sinT, -sinT, cosT, 31.0, 15.0, -31.0, 15.0);
            p.setColor(0, 0, 0, 0);
            // Hole from local x -6 to 27 and y -11 to 11. It leaves a 4 pixel border at the +x end
            // and along both long sides, and a solid block from x -31 to -6. It relies on the None
            // blending set above to clear the pixels.
            draw(p, cosT, sinT, -sinT, cosT, 27.0, 11.0, -6.0, 11.0);
            p.setColor(1f, 1f, 1f, 1f);
            // The strip starting at (40,82) lies below the rotated shape, whose lowest corner is
            // near y 75. It is drawn in opaque white after the hole, so the cut never touches it.
            p.fillRectangle(40, 82, 51, 7);

            Texture tex = new Texture(p);
            p.dispose();
            arrowTexture = ImageManager.appendImage(tex);
            ImageManager.pinImage(arrowTexture);
        }

        // Generate the house texture
        {
            int w = 96;
            int h = 96;
            Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            p.setBlending(Pixmap.Blending.None);
            p.setColor(0, 0, 0, 0);
            p.fill();
            p.setColor(1, 1, 1, 1);

            // Diamond center; every body point below is an offset from (40,46).
            int cx = 40;
            int cy = 46;

            // Diamond body (right and left halves)
            p.fillTriangle(cx + 0, cy - 26, cx + 26, cy + 0, cx + 0, cy + 26);
            // The two triangles share the vertical diagonal from (40,20) to (40,72) and reach out
            // to x 14 and x 66.
            p.fillTriangle(cx + 0, cy - 26, cx - 26, cy + 0, cx + 0, cy + 26);

            // Transparent triangle cut-out
            p.setColor(0, 0, 0, 0);
            // Clears a triangle with apex (40,30) and base from (24,46) to (56,46), the upper half
            // of a smaller diamond; the clearing works because blending is None.
            p.fillTriangle(cx + 0, cy - 16, cx + 16, cy + 0, cx - 16, cy + 0);

            // Resume White Paint
            p.setColor(1, 1, 1, 1);

            // Thick stroke from (36,22) to (22,8), drawn as two triangles
            double startX = 36;
            double startY = 22;
            double endX = 22;
            double endY = 8;
            // The direction is (-14,-14), about 19.8 long; the normal scaled to 3 is about
            // (2.12,-2.12), so the stroke is 6 pixels wide.
            double lineX = endX - startX;
            double lineY = endY - startY;
            double length = Math.hypot(lineX, lineY);
            double normalX = -lineY / length * 3.0;
            double normalY = lineX / length * 3.0;
            // The rounded corners come to (38,20), (24,6) and (20,10) for this triangle; the next
            // triangle adds (34,24) as the fourth corner.
            p.fillTriangle((int) Math.round(startX + normalX), (int) Math.round(startY + normalY),
                    (int) Math.round(endX + normalX), (int) Math.round(endY + normalY),
                    (int) Math.round(endX - normalX), (int) Math.round(endY - normalY));
            p.fillTriangle((int) Math.round(startX + normalX), (int) Math.round(startY + normalY),
                    (int) Math.round(endX - normalX), (int) Math.round(endY - normalY),
                    (int) Math.round(startX - normalX), (int) Math.round(startY - normalY));

            // Round marker with a pointed top
            p.fillCircle(78, 62, 9);
            // The triangle with base from (70,59) to (86,59) and apex (78,42) sits on the circle
            // of radius 9 at (78,62), whose top is at y 53, giving the marker its pointed top.
            p.fillTriangle(70, 59, 86, 59, 78, 42);

            Texture tex = new Texture(p);
            p.dispose();
            houseTexture = ImageManager.appendImage(tex);
            ImageManager.pinImage(houseTexture);
        }

        // Generate the gauge texture
        gaugeTexture = ImageManager.appendImage(createGaugeTexture());
        // Pinned like most generated images here; redDotTexture, softCircleTexture,
        // softCircleGlowTexture and the noise textures are appended without pinning.
        ImageManager.pinImage(gaugeTexture);

        // Generate Soft Circle Texture
        {
            // Draws a 128 by 128 ring with outer radius 62 and inner radius 50, leaving a band 12
            // pixels wide.
            int size = 128;
            Pixmap pm = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            pm.setBlending(Pixmap.Blending.SourceOver);
            pm.setColor(1, 1, 1, 1);
            pm.fillCircle(size / 2, size / 2, size / 2 - 2);

            // Punch out the center (ring)
            pm.setBlending(Pixmap.Blending.None);
            // Switching to None before the inner fill is what lets it clear pixels; under
            // SourceOver a transparent fill would leave the white disc unchanged.
            pm.setColor(0, 0, 0, 0);
            pm.fillCircle(size / 2, size / 2, size / 2 - 14);

            Texture tex = new Texture(pm);
            pm.dispose();
            softCircleTexture = ImageManager.appendImage(tex);
        }

        // Anti-aliased white disc (alpha falls off over the last pixel of the radius)
        {
            // Each pixel's alpha comes from its distance to the center, which gives an antialiased
            // edge without using fillCircle.
            int gsize = 128;
            Pixmap gp = new Pixmap(gsize, gsize, Pixmap.Format.RGBA8888);
            gp.setBlending(Pixmap.Blending.None);
            // The center lies between the two middle pixels, at (63.5,63.5), so the disc is
            // symmetric across the even-sized grid.
            float cx = gsize / 2f - 0.5f;
            float cy = gsize / 2f - 0.5f;
            // Radius 63 leaves half a pixel of margin at the edge of the canvas.
            float radius = gsize / 2f - 1f;
            for (int y = 0; y < gsize; y++) {
                for (int x = 0; x < gsize; x++) {
                    float dx = x - cx;
                    float dy = y - cy;
                    float d = (float) Math.sqrt(dy * dy + dx * dx);
                    // Alpha is 1 at a distance of 62.5 or less, 0 at 63.5 or more, and linear in
                    // between: d 63 gives 0.5, and the corner pixel at d about 89.8 gives 0.
                    float a = Math.max(0f, Math.min(1f, radius - d + 0.5f));
                    // Color.rgba8888 packs the four channels into one int in the form setPixel
                    // takes.
                    int rgba = Color.rgba8888(1f, 1f, 1f, a);
                    gp.drawPixel(x, y, rgba);
                }
            }
            Texture tex = new Texture(new PixmapTextureData(gp, null, true, false, false));
            gp.dispose();
            softCircleGlowTexture = ImageManager.appendImage(tex);
            // The filter is set after registration, on the same Texture object, as for the logo.
            tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        }

        menuCloseIcon = ImageManager.loadImage("images/icons/menu/ic_menu_close.png");
        homeIcon = ImageManager.loadImage("images/icons/menu/ic_home.png");
        menuMoneyIcon = ImageManager.loadImage("images/icons/menu/ic_menu_attach_money.png");
        paymentsIcon = ImageManager.loadImage("images/icons/menu/ic_payments.png");
        menuVisibilityIcon = ImageManager.loadImage("images/icons/menu/ic_menu_visibility.png");
        decoShieldIcon = ImageManager.loadImage("images/icons/menu/ic_deco_shield.png");
        decoSwordsIcon = ImageManager.loadImage("images/icons/menu/ic_deco_swords.png");
        flagVolumeIcon = ImageManager.loadImage("images/top_bar/flag_volume.png");
        singleSwordIcon = ImageManager.loadImage("images/icons/menu/ic_single_sword.png");
        decoCastleIcon = ImageManager.loadImage("images/icons/menu/ic_deco_castle.png");
        folderIcon = ImageManager.loadImage("images/icons/menu/ic_folder.png");

        // Generate the castleTexture icon: diamond top, band below and a cord ending in a ball
        {
            // Draws a 64 by 64 icon: two triangles form a diamond from x 10 to 54 with its
            // vertical diagonal at x 32, a 20 by 8 band sits under it, and a two-pixel cord runs
            // left and down to a ball at (14,40).
            Pixmap pm = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            pm.setColor(1, 1, 1, 1);
            pm.fillTriangle(10, 24, 32, 14, 32, 34);
            pm.fillTriangle(54, 24, 32, 14, 32, 34);
            pm.fillRectangle(22, 34, 20, 8);
            // Uses the wrapped nativePixmap and passes pm.color, the white set above, as the line
            // color; the doubled lines at y 24 and 25 make the cord two pixels thick.
            pm.drawLine(32, 24, 14, 24);
            pm.drawLine(32, 25, 14, 25);
            // The vertical part, doubled at x 14 and 15, drops from y 24 to y 40, where the ball
            // is drawn.
            pm.drawLine(14, 24, 14, 40);
            pm.drawLine(15, 24, 15, 40);
            pm.fillCircle(14, 40, 3);
            Texture tex = new Texture(pm);
            pm.dispose();
            castleTexture = ImageManager.appendImage(tex);
            ImageManager.pinImage(castleTexture);
        }

        navMapIcon = ImageManager.loadImage("images/icons/menu/ic_nav_map.png");
        // Must be assigned before the block below, which falls back to this handle when the white
        // copy cannot be made.
        navUpgradesIcon = ImageManager.loadImage("images/icons/menu/ic_nav_upgrades.png");

        // White copy of the upgrades icon that keeps the source alpha
        try {
            // Uses the same two-path lookup as the logo: the plain path first, then the assets/
            // prefixed one.
            FileHandle upgradesFile = ScenarioFileResolver.resolveFile("images/icons/menu/ic_nav_upgrades.png");
            if (!upgradesFile.exists()) {
                upgradesFile = ScenarioFileResolver.resolveFile("assets/images/icons/menu/ic_nav_upgrades.png");
            }
            if (upgradesFile.exists()) {
                Pixmap sourcePm = new Pixmap(upgradesFile);
                // Same size and format as the source; the loop writes every pixel, so the starting
                // contents do not matter.
                Pixmap whitePm = new Pixmap(sourcePm.getWidth(), sourcePm.getHeight(), sourcePm.getFormat());
                for (int y = 0; y < sourcePm.getHeight(); y++) {
                    for (int x = 0; x < sourcePm.getWidth(); x++) {
                        // The low byte of the packed pixel is read as alpha, following RGBA8888
                        // order.
                        int alpha = sourcePm.getPixel(x, y) & 0xff;
                        if (alpha == 0) {
                            // Fully transparent pixels become 0 rather than transparent white.
                            whitePm.drawPixel(x, y, 0);
                        } else {
                            // Keeps the alpha byte and sets red, green and blue to 255: a source
                            // pixel 0x3366CC80 becomes 0xFFFFFF80.
                            whitePm.drawPixel(x, y, alpha | 0xffffff00);
                        }
                    }
                }
                // Both pixmaps are disposed only after the Texture has been built from whitePm.
                whiteUpgradesIcon = ImageManager.appendImage(new Texture(whitePm));
                sourcePm.dispose();
                whitePm.dispose();
            } else {
                // When the file is missing, the error is logged and the plain icon's handle stands
                // in, so on every branch the field ends up holding the handle of a loaded image.
                Budget.platformConfig.error("Images", "FAILED TO CREATE WHITE UPGRADES ICON: SOURCE FILE NOT FOUND");
                whiteUpgradesIcon = navUpgradesIcon;
            }
        } catch (Exception e) {
            // Any exception while reading or building the copy is logged and handled the same way,
            // so loadAssets goes on with the remaining images.
            Budget.platformConfig.error("Images", "ERROR CREATING WHITE UPGRADES ICON", e);
            whiteUpgradesIcon = navUpgradesIcon;
        }

        navDiplomacyIcon = ImageManager.loadImage("images/icons/menu/ic_nav_diplomacy.png");
        navMilitaryIcon = ImageManager.loadImage("images/icons/menu/ic_nav_military.png");
        navMenuIcon = ImageManager.loadImage("images/icons/menu/ic_nav_menu.png");
        cursorTacticalWhite = ImageManager.loadImage("ui/cursor_tactical_white.png");
        playClickerIcon = ImageManager.loadImage("images/icons/menu/ic_play_clicker.png");
        pauseClickerIcon = ImageManager.loadImage("images/icons/menu/ic_pause_clicker.png");
        ImageManager.loadImage("images/icons/menu/ic_ad_clicker.png");
        weaponsFactoryIcon = ImageManager.loadImage("images/buildings/icons/WeaponsFactory.png");
        tankFactoryIcon = ImageManager.loadImage("images/buildings/icons/tankfactory.png");
        artilleryFactoryIcon = ImageManager.loadImage("images/buildings/icons/ArtilleryFactory.png");
        sawmillIcon = ImageManager.loadImage("images/buildings/icons/Sawmill.png");
        fortificationIcon = ImageManager.loadImage("images/buildings/icons/Fortification.png");
        nuclearFactoryIcon = ImageManager.loadImage("images/buildings/icons/Nuclear.png");
        rocketPadIcon = ImageManager.loadImage("images/buildings/icons/rocketPad.png");
        workshopIcon = ImageManager.loadImage("images/buildings/icons/workshop.png");

        // Sprites go through preload instead of loadImage, and this class stores none of their
        // results.
        ImageManager.preload("images/buildings/sprites/02.jpg");
        ImageManager.preload("images/buildings/sprites/02.png");
        ImageManager.preload("images/buildings/sprites/04.png");
        ImageManager.preload("images/buildings/sprites/100.png");
        ImageManager.preload("images/buildings/sprites/14.png");
        ImageManager.preload("images/buildings/sprites/43.jpg");
        ImageManager.preload("images/buildings/sprites/61.png");
        ImageManager.preload("images/buildings/sprites/63.png");
        ImageManager.preload("images/buildings/sprites/70.png");
        ImageManager.preload("images/buildings/sprites/71.png");
        ImageManager.preload("images/buildings/sprites/72.png");
        ImageManager.preload("images/buildings/sprites/Oil Refinery_Big.png");
        ImageManager.preload("images/buildings/sprites/SawmillBig.png");
        ImageManager.preload("images/buildings/sprites/steelMill_Big.png");

        addButton = ImageManager.loadImage("images/buttons/add.png");
        arrowButton = ImageManager.loadImage("images/buttons/arrow.png");
        minusButton = ImageManager.loadImage("images/buttons/minus.png");
        removeButton = ImageManager.loadImage("images/buttons/remove.png");
        upButton = ImageManager.loadImage("images/buttons/up.png");
        vButton = ImageManager.loadImage("images/buttons/v.png");
        ImageManager.loadImage("images/buttons/v_active.png");
        xButton = ImageManager.loadImage("images/buttons/x.png");

        // The background map is the one image here loaded with first argument 1 rather than the 2
        // used above.
        bgMap = ImageManager.loadImageAs(1, "images/maps/bg_map.png");
        circleBackground = ImageManager.loadImage("images/maps/circleBackground.png");
        circleBackgroundBorder = ImageManager.loadImage("images/maps/circleBackgroundBorder.png");
        ImageManager.loadImage("images/maps/ship_hexagon.png");
        ImageManager.loadImage("images/maps/plusMaps.png");
        shadowBlur = ImageManager.loadImage("images/maps/ShadowBlur.png");

        ImageManager.loadImage("images/objects/artilleryIcons.png");
        borderLine = ImageManager.loadImage("images/objects/BorderLine.png");
        cityIcon = ImageManager.loadImage("images/objects/city.png");
        ImageManager.loadImage("images/objects/city2.png");
        ImageManager.loadImage("images/objects/city3.png");
        ImageManager.loadImage("images/objects/city4.png");
        ImageManager.loadImage("images/objects/city5.png");
        dotIcon = ImageManager.loadImage("images/objects/dot.png");
        ImageManager.loadImage("images/objects/HaveTank.png");
        ImageManager.loadImage("images/objects/InfantryIcons.png");
        ImageManager.loadImage("images/objects/lightTank.png");
        ImageManager.loadImage("images/objects/nuclear_weapons.png");
        ImageManager.loadImage("images/objects/nuclearLine.png");
        nuclearWeaponIcon = ImageManager.loadImage("images/objects/nuclearWeapon.png");
        ImageManager.loadImage("images/objects/trade_line.png");
        ImageManager.loadImage("images/objects/trade_line2.png");

        ImageManager.loadImage("images/overlays/trade_line.png");


        // Generate noise textures
        final int NOISE_COUNT = 10;
        // Side of the grid in pixels, and also the wrap modulus that lets the blurred noise tile
        // without seams.
        final int NOISE_SIZE = 64;
        // The fixed seed produces the same ten textures on every run.
        final long NOISE_SEED = 12345L;
        // Fraction of the blurred value range that the thresholds cover at the last level: level 9
        // reaches minV plus 0.4 of (maxV minus minV).
        final float NOISE_BASE_COVERAGE = 0.4f;

        noiseTextures = new int[NOISE_COUNT];

        // 1. Generate a base noise grid
        Random rng = new Random(NOISE_SEED);
        // Indexed [x][y] throughout; every access below keeps that order.
        float[][] baseNoise = new float[NOISE_SIZE][NOISE_SIZE];
        for (int y = 0; y < NOISE_SIZE; y++) {
            for (int x = 0; x < NOISE_SIZE; x++) {
                // Values are uniform in [0,1), as Random.nextFloat returns them.
                baseNoise[x][y] = rng.nextFloat();
            }
        }

        // 2. Smooth the noise with a blur (5x5 box blur, repeated)
        final int BLUR_PASSES = 3;
        // Each pass reads only baseNoise and writes only tmpNoise, then copies the result back, so
        // no cell uses a neighbour already blurred in the same pass.
        float[][] tmpNoise = new float[NOISE_SIZE][NOISE_SIZE];
        for (int r = 0; r < BLUR_PASSES; r++) {
            for (int y = 0; y < NOISE_SIZE; y++) {
                for (int x = 0; x < NOISE_SIZE; x++) {
                    float sum = 0f;
                    int count = 0;
                    // Thanks to the wrap, every cell sums exactly 25 samples, edge cells included,
                    // so count is always 25.
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            // Adding NOISE_SIZE before % keeps the index non-negative: x 0 with dx
                            // -2 gives (0-2+64)%64 = 62.
                            int nx = (x + dx + NOISE_SIZE) % NOISE_SIZE; // Wrap around for seamless tiling
                            int ny = (y + dy + NOISE_SIZE) % NOISE_SIZE;
                            sum += baseNoise[nx][ny];
                            count++;
                        }
                    }
                    tmpNoise[x][y] = sum / count;
                }
            }
            // Swap buffers
            for (int y = 0; y < NOISE_SIZE; y++) {
                for (int x = 0; x < NOISE_SIZE; x++) {
                    baseNoise[x][y] = tmpNoise[x][y];
                }
            }
        }

        // Starting min at 1 and max at 0 works because every blurred value is an average of values
        // in [0,1).
        float minV = 1f, maxV = 0f;
        for (int y = 0; y < NOISE_SIZE; y++) {
            for (int x = 0; x < NOISE_SIZE; x++) {
                float v = baseNoise[x][y];
                if (v < minV) minV = v;
                if (v > maxV) maxV = v;
            }
        }

        // Level t uses a higher cut than level t-1, so each texture's opaque area contains the one
        // before it.
        for (int t = 0; t < NOISE_COUNT; t++) {
            Pixmap noiseP = new Pixmap(NOISE_SIZE, NOISE_SIZE, Pixmap.Format.RGBA8888);
            noiseP.setColor(0, 0, 0, 0);
            noiseP.fill();
            // Threshold scales with t: higher = more coverage
            float threshold = (t / (float) (NOISE_COUNT - 1)) * NOISE_BASE_COVERAGE * (maxV - minV) + minV;
            // Cells at or above threshold but below threshold2 get alpha 0.4, and this band is a
            // fixed 0.05 wide in value, not scaled by maxV-minV. For example, with minV 0.40 and
            // maxV 0.60, t 9 gives a threshold of 0.48 and a band up to 0.53. At t 0 the threshold
            // equals minV, so no cell falls below it and only the band is drawn.
            float threshold2 = threshold + 0.05f; // semi-transparent edge band
            for (int y = 0; y < NOISE_SIZE; y++) {
                for (int x = 0; x < NOISE_SIZE; x++) {
                    float v = baseNoise[x][y];
                    // Cells below the threshold become opaque black; all others keep the
                    // transparent fill from above.
                    if (v < threshold) {
                        noiseP.setColor(0f, 0f, 0f, 1f);
                        noiseP.drawPixel(x, y);
                    } else if (v < threshold2) {
                        noiseP.setColor(0f, 0f, 0f, 0.4f);
                        noiseP.drawPixel(x, y);
                    }
                }
            }
            Texture noiseT = new Texture(noiseP);
            noiseP.dispose();
            // Handles are stored in noiseTextures in level order, matching t.
            noiseTextures[t] = ImageManager.appendImage(noiseT);
        }

        lockStatIcon = ImageManager.loadImage("images/icons/stats/ic_mat_lock.png");
        tuneIcon = ImageManager.loadImage("images/icons/stats/ic_mat_tune.png");
        desktopWindowsIcon = ImageManager.loadImage("images/icons/stats/ic_mat_desktop_windows.png");
        paletteIcon = ImageManager.loadImage("images/icons/stats/ic_mat_palette.png");
        volumeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_volume_up.png");
        languageIcon = ImageManager.loadImage("images/icons/stats/ic_mat_language.png");
        aspectRatioIcon = ImageManager.loadImage("images/icons/stats/ic_mat_aspect_ratio.png");
        formatSizeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_format_size.png");
        speedIcon = ImageManager.loadImage("images/icons/stats/ic_mat_speed.png");
        autoAwesomeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_auto_awesome.png");
        mapIcon = ImageManager.loadImage("images/icons/stats/ic_mat_map.png");
        borderColorIcon = ImageManager.loadImage("images/icons/stats/ic_mat_border_color.png");
        videogameIcon = ImageManager.loadImage("images/icons/stats/ic_mat_videogame_asset.png");
        flareIcon = ImageManager.loadImage("images/icons/stats/ic_mat_flare.png");
        helpOutlineIcon = ImageManager.loadImage("images/icons/stats/ic_mat_help_outline.png");
        replayIcon = ImageManager.loadImage("images/icons/stats/ic_mat_replay.png");
        darkModeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_dark_mode.png");
        lightModeIcon = ImageManager.loadImage("images/icons/stats/ic_mat_light_mode.png");


        long startLoadingFlags = System.currentTimeMillis();
        CountryFlagManager flagManager = CountryFlagManager.getInstance();
        // The wall-clock milliseconds around this call alone are logged below.
        flagManager.loadDefaultFlags();
        long flagLoadingTime = System.currentTimeMillis() - startLoadingFlags;
        AppSupport.platformConfig.log("Images", "Flags loading took: " + flagLoadingTime + "ms");


        // Pinning comes after all loads. If the white copy failed, whiteUpgradesIcon holds the
        // navUpgradesIcon handle, and that handle is the one pinned.
        ImageManager.pinImage(addButton);
        ImageManager.pinImage(arrowButton);
        ImageManager.pinImage(minusButton);
        ImageManager.pinImage(removeButton);
        ImageManager.pinImage(upButton);
        ImageManager.pinImage(vButton);
        ImageManager.pinImage(xButton);
        ImageManager.pinImage(whiteUpgradesIcon);
        // Called last, after every image in this method has been registered.
        ImageManager.buildWhiteTwins();
    }
}
