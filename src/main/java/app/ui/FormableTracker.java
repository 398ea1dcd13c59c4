/*
 * Called each frame with the elapsed time, update follows the player's country and turns its
 * changes into notices. A change of tag to a formable's tag pushes a formed card. A pending
 * formation past its deadline shows a failure toast. On a throttled timer the formable candidates
 * are checked, and a ready card is pushed once per tag per game. Switching game clears the
 * notified tags, while switching country records a new baseline tag and forces a check on the next
 * frame.
 */
package app.ui;

import app.draw.ImageAssets;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryInfo;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/** Следит за страной игрока и выводит уведомления о сформированных
 и доступных для формирования странах. */
public final class FormableTracker {
    /** Тэги, о которых уже было уведомление (в верхнем регистре, без пробелов по краям). */
    public final HashSet<String> notifiedTags = new HashSet<>();
    /** Тэг страны, формирование которой ожидается. */
    public String pendingTag;
    /** Момент (мс), после которого ожидаемое формирование считается неудавшимся. */
    public long pendingDeadline;
    /** Последняя отслеживаемая страна игрока (сравнение по identity). */
    public CountryState lastForm;
    /** Тэг страны на момент последней проверки. */
    public String lastTag;
    /** Игра, к которой относятся notifiedTags и lastForm. */
    public GameState lastGame;
    /** Время до следующей проверки кандидатов, в секундах. */
    public float readyTimer = 0f;
    /**
     * Counts the checks that reach the candidate query.
     */
    public int checkCount = 0;
    /**
     * True after a full check in which at least one candidate passed the government filter and was
     * marked ready by computeStatus. Every early exit clears it.
     */
    public boolean ready = false;
    /** True, если у страны есть кандидаты на формирование. */
    public boolean wasFormed = false;
    /** Была ли при прошлом обновлении открыта панель поверх карты. */
    public boolean wasGoverned = false;
    /**
     * What the diplomacy panel's formables indicator follows: showIndicator is the last check's
     * ready flag, version counts its changes; interactive while there is a player country;
     * highlight is the map's formable highlight, which closing the formables panel clears.
     */
    public int version;
    public boolean showIndicator;
    public boolean interactive;
    public float highlight;

    public void update(float dt) {
        if (showIndicator != ready) {
            showIndicator = ready;
            version++;
        }
        interactive = GameState.current != null && GameState.current.playerCountry != null;
        // При смене игры сбрасываем накопленные уведомления и отслеживаемую страну.
        GameState cur = GameState.current;
        // Games are compared by identity, so a new GameState object resets the notices even when
        // its contents are the same.
        if (cur != lastGame) {
            lastGame = cur;
            lastForm = null;
            notifiedTags.clear();
        }
        MapScreen _ms = MapScreen.instance;
        // In observer mode the player is treated as having no country.
        CountryState cf = (cur != null && (_ms == null || !_ms.observerMode))
                ? cur.playerCountry
                : null;
        // readyTimer is left as it is here; only a change of country resets it.
        if (cf == null) {
            lastForm = null;
            ready = false;
            pendingTag = null;
            return;
        }
        // A new country only records its tag as the baseline, so a tag it already has is never
        // announced as formed. Setting the timer to 0 makes the next frame run a check.
        if (cf != lastForm) {
            lastForm = cf;
            lastTag = cf.getTag();
            ready = false;
            pendingTag = null;
            readyTimer = 0f;
            return;
        }
        // Смена тэга страны: если новый тэг принадлежит формируемой стране,
        // показываем уведомление о её формировании.
        String curTag = cf.getTag();
        boolean tagChanged = !tagsEqual(curTag, lastTag);
        if (tagChanged) {
            lastTag = curTag;
            TerritoryInfo found = curTag != null
                ? FormableManager.getInstance().findFormableByTag(curTag) : null;
            if (found != null) {
                // The tag goes into notifiedTags before the card is built, so the later ready
                // check never announces the country it has just become.
                notifiedTags.add(found.tag.trim().toUpperCase(Locale.ROOT));
                if (found.tag != null) {
                    String smartName = FormableManager.getDisplayName(found);
                    CardData fn = new CardData(CardData.CardKind.FORMABLE_FORMED);
                    fn.kicker = LanguageManager.translate("notice_kicker_formable_formed");
                    fn.setMessage(LanguageManager.format("notice_formable_formed", smartName));
                    fn.setSource(found.tag, found.colorHex);
                    GameState game = GameState.current;
                    WarManager wm = game != null ? game.warManager : null;
                    int newNameId = wm != null ? wm.findNameId(cf.getName()) : -1;
                    // The territory chip needs both a name id and a nation record with tiles.
                    NationInfo np = newNameId != -1 && wm != null
                        ? wm.getPlayerByColor(newNameId) : null;
                    // Чип с территорией — только если у страны есть тайлы
                    if (np != null && np.pixels > 0)
                        fn.addChip(ImageAssets.globeIcon, null, UiDraw.formatValue(wm.getTerritoryValue(newNameId)));
                    fn.ownerName = cf.getName();
                    fn.dedupKey = "formable_formed";
                    NoticeBuilder.pushNotice(fn);
                }
                ready = false;
                // A formed country shortens the wait to at most 1 second, so candidates are
                // rechecked soon.
                readyTimer = Math.min(readyTimer, 1f);
            }
            // Ожидание снимается, когда страна получила ожидаемый тэг.
            if (pendingTag != null && tagsEqual(pendingTag, curTag)) {
                pendingTag = null;
            }
        }
        // Ожидаемое формирование не произошло в срок — короткое сообщение об ошибке.
        if (pendingTag != null && System.currentTimeMillis() > pendingDeadline) {
            if (!cur.gameOver) {
                MapScreen msObj = MapScreen.instance;
                if (msObj != null) msObj.showToast(LanguageManager.translate("cgsformables_form_failed"));
            }
            pendingTag = null;
        }
        // Открытие панели поверх карты сокращает ожидание до следующей проверки до 0.2 с.
        MapScreen msNow = MapScreen.instance;
        Panel activePanel = msNow != null ? msNow.activePanel : null;
        boolean popupActive = activePanel != null && activePanel.visible;
        // Only the frame in which a panel opens cuts the timer: with 9 seconds left it drops to
        // 0.2, while a panel that stays open lets the timer keep counting down.
        if (popupActive && !wasGoverned) {
            readyTimer = Math.min(readyTimer, 0.2f);
        }
        wasGoverned = popupActive;

        // A negative dt is ignored, so the timer never grows.
        float dt2 = Math.max(0f, dt);
        readyTimer -= dt2;
        if (readyTimer > 0f) return;
        // Пока открыта панель формирований, кандидатов не проверяем.
        Panel fm3 = FormablesPanel.instance;
        boolean formablesVisible = fm3 != null && fm3.visible;
        // The next interval is set before any exit: 4 seconds while either panel is open,
        // otherwise 12, which at 60 frames per second is about 720 frames.
        readyTimer = (formablesVisible || popupActive) ? 4f : 12f;
        if (formablesVisible) return;

        FormableManager fm = FormableManager.getInstance();
        // Without an open panel, too little gold skips the candidate query altogether. With one
        // open, the query still runs so wasFormed stays current, but the gold check below keeps
        // ready false.
        boolean enough = cf.gold >= FormableManager.getFormationCost(cf);
        if (!popupActive && !enough) {
            ready = false;
            return;
        }
        boolean nowFormed = !fm.getCandidates(cf).isEmpty();
        wasFormed = nowFormed;
        checkCount++;
        if (!nowFormed) {
            ready = false;
            return;
        }

        if (!enough) {
            ready = false;
            return;
        }
        // Candidates are queried again and copied into a local list for the loop.
        ArrayList<TerritoryInfo> candidates = new ArrayList<>(fm.getCandidates(cf));
        ready = false;
        for (int i = 0, cn = candidates.size(); i < cn; i++) {
            TerritoryInfo cTi = candidates.get(i);
            if (cTi == null || cTi.tag == null) continue;
            Color ensColor = FormablesPanel.greenColor;
            // Если заданы допустимые формы правления, текущая форма должна входить в список
            if (cTi.requiredGovernments != null && !cTi.requiredGovernments.isEmpty()) {
                GovernmentForm cf2 = cf.currentForm;
                if (cf2 == null) continue;
                String tiFormName = cf2.name();
                boolean echoReq = false;
                for (int j = 0, jn = cTi.requiredGovernments.size(); j < jn; j++) {
                    String g = cTi.requiredGovernments.get(j);
                    if (g != null && g.trim().equalsIgnoreCase(tiFormName)) { echoReq = true; break; }
                }
                if (!echoReq) continue;
            }
            FormableManager.CountryEstimate ensuranceResult = fm.computeStatus(cTi, cf);
            if (ensuranceResult.ready) {
                // Уведомление о каждом тэге показывается только один раз.
                boolean foundNow = notifiedTags.add(cTi.tag.trim().toUpperCase(Locale.ROOT));
                if (foundNow && cTi.tag != null) {
                    String smartName = FormableManager.getDisplayName(cTi);
                    // The owned share is floored to a whole percent: 0.876 gives 87.
                    int compOwn = (int) Math.floor(ensuranceResult.ownedRatio * 100);
                    CardData rn = new CardData(CardData.CardKind.FORMABLE_READY);
                    rn.kicker = LanguageManager.translate("notice_kicker_formable_ready");
                    rn.setMessage(LanguageManager.format("notice_formable_ready", smartName));
                    rn.setSource(cTi.tag, cTi.colorHex);
                    rn.setProgress(ensuranceResult.ownedRatio, ensuranceResult.formShare);
                    rn.addChip(ImageAssets.globeIcon, CardTray.positiveColor, LanguageManager.format("notice_chip_formable_share", compOwn));
                    rn.addChip(ImageAssets.goldIcon, CardTray.accentColor, UiDraw.formatGold(ensuranceResult.goldCost));
                    rn.actionTarget = "formables:" + cTi.tag;
                    rn.lifetime = 10f;
                    // The dedup key is per tag, unlike the single key used for formed cards.
                    rn.dedupKey = "formable_ready:" + cTi.tag;
                    NoticeBuilder.pushNotice(rn);
                }
                ready = true;
            }
        }
    }
    /** Сравнение тэгов без учёта регистра и пробелов по краям; два null считаются равными. */
    public static boolean tagsEqual(String a, String b) {
        // For example, " usa" and "USA " are equal, and null matches only null.
        if (a == null || b == null) return a == b;
        return a.trim().equalsIgnoreCase(b.trim());
    }
}
