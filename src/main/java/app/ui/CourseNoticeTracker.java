/*
 * Polls the active game on each update and turns changes in the player's six institution tracks
 * into notices pushed through NoticeBuilder. It keeps per-track baselines in parallel arrays
 * indexed 0..5, plus an idle timer. On the first call after the country changes, it only reseeds
 * those baselines and pushes at most one course notice for the active focus. Later calls compare
 * against the baselines. Clearing cachedForm when there is no tracked country, or when the game is
 * suspended, forces a reseed on the next valid call.
 */
package app.ui;

import app.draw.ImageAssets;
import app.util.Strings;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Compares each track's earned points and tempo against the last-seen values
 * and pushes course notices. The baseline is captured again whenever the
 * player's country changes.
 * <ul>
 *   <li>Earned points rising while points are still available -> course notice.</li>
 *   <li>Tempo reaching the momentum threshold -> Course Momentum, at most once
 *       per 365 days per track.</li>
 *   <li>Fewer than 2 focus slots for 30 days -> one Course Idle notice.</li>
 * </ul>
 */
public final class CourseNoticeTracker {
    /**
     * Holds pointsEarned per track as of the previous update.
     */
    public final int[] lastValues = new int[6];
    /**
     * Holds whether tempo was at the momentum threshold on the previous update, so a notice fires
     * only on a rising edge.
     */
    public final boolean[] momentumActive = new boolean[6];
    /**
     * Holds the day of the last Course Momentum notice per track.
     */
    public final int[] lastNoticeDay = new int[6];
    /**
     * Integer.MIN_VALUE means the idle timer is not running.
     */
    public int idleSince = Integer.MIN_VALUE;
    public boolean idleNoticeSent;
    public CountryState cachedForm;

    public void update() {
        GameState gs = GameState.active;
        CountryState country = gs != null ? gs.playerCountry : null;
        if (country == null || !InstitutionRules.isTrackedCountry(country)) {
            cachedForm = null;
            return;
        }
        if (gs.paused) {
            cachedForm = null;
            return;
        }
        int day = gs.day;
        if (cachedForm != country) {
            cachedForm = country;
            for (int i = 0; i < 6; ++i) {
                this.lastValues[i] = InstitutionRules.pointsEarned(i, country);
                int tempo = InstitutionRules.getTempo(i, country);
                // Tempo is clamped to 0..6000 and scaled to 1000..2000, and it counts as momentum
                // only at 2000. Tempo 3000 gives 1500, which does not count. Tempo 6000 or more
                // gives 2000, which does. Seeding from the current state means a track already at
                // momentum raises no notice after a switch.
                this.momentumActive[i] = (int) ((tempo <= 0 ? 0 : Math.min(6000, tempo)) * 1000L / 6000) + 1000 >= 2000;
                // Far in the past, yet day arithmetic cannot overflow
                this.lastNoticeDay[i] = -1073741824;
            }
            this.idleSince = Integer.MIN_VALUE;
            this.idleNoticeSent = false;
            int firstTrack = InstitutionRules.findActiveFocus(country);
            if (firstTrack >= 0) {
                int pts = InstitutionRules.pointsAvailable(firstTrack, country);
                // The first matching excluded index from findFirstIndex is passed along as the
                // notice's tier.
                int tier = CourseNoticeTracker.findFirstIndex(firstTrack, country);
                NoticeBuilder.addCourseNotice(country, firstTrack, pts, tier);
            }
            // The seeding call ends here, so it never compares values with themselves.
            return;
        }
        for (int tr = 0; tr < 6; ++tr) {
            int cur = InstitutionRules.pointsEarned(tr, country);
            // Only a strict rise triggers a notice. A drop just lowers the baseline.
            if (cur > this.lastValues[tr]) {
                int avail = InstitutionRules.pointsAvailable(tr, country);
                if (avail > 0) {
                    int hint = CourseNoticeTracker.findFirstIndex(tr, country);
                    NoticeBuilder.addCourseNotice(country, tr, avail, hint);
                }
            }
            this.lastValues[tr] = cur;
            int tempo = InstitutionRules.getTempo(tr, country);
            boolean nowMomentum = (int) ((tempo <= 0 ? 0 : Math.min(6000, tempo)) * 1000L / 6000) + 1000 >= 2000;
            // All conditions must hold. Tempo has just reached the threshold, the track holds no
            // focus slot, the current form allows it, the track is incomplete, and at least 365
            // days have passed. The seeded lastNoticeDay makes the first check pass.
            if (nowMomentum && !this.momentumActive[tr] && InstitutionRules.focusSlotOf(tr, country) < 0 && InstitutionRules.isFormAllowed(country.currentForm, tr) && !InstitutionRules.isTrackComplete(tr, country) && day - this.lastNoticeDay[tr] >= 365) {
                this.lastNoticeDay[tr] = day;
                String trackName = LanguageManager.translate(InstitutionRules.trackKey(tr));
                CardData card = new CardData(CardData.CardKind.COURSE_MOMENTUM);
                card.title = LanguageManager.translate("notice_kicker_course_momentum");
                card.setBody(LanguageManager.format("notice_course_momentum", trackName));
                card.accentColor = Palette.paletteColor(tr);
                card.badgeId = Palette.shortLabelIdForIndex(tr);
                int tempoNow = InstitutionRules.getTempo(tr, country);
                // The chip shows the same 1000..2000 value, recomputed from the current tempo.
                card.addChip(ImageAssets.insightsIcon, CardTray.positiveColor, CourseView.formatMultiplier((int) ((tempoNow <= 0 ? 0 : Math.min(6000, tempoNow)) * 1000L / 6000) + 1000));
                card.addChip(Palette.shortLabelIdForIndex(tr), Palette.paletteColor(tr), NoticeBuilder.capitalize(LanguageManager.translate("inst_" + InstitutionRules.institutionId(tr) + "_deeds")));
                card.noticeId = "course:" + tr;
                // The dedup key is per track, so momentum notices for different tracks stay
                // separate.
                card.dedupKey = Strings.prefixed(tr, "course_momentum:");
                NoticeBuilder.pushNotice(card);
            }
            // The flag is updated even when the notice was suppressed. A suppressed edge is not
            // retried until tempo falls below the threshold and reaches it again.
            this.momentumActive[tr] = nowMomentum;
        }
        // The timer starts on the first day with fewer than 2 focus slots. For example, with
        // idleSince at 100, the notice fires on day 130. Reaching 2 slots stops the timer but
        // leaves idleNoticeSent set, so only a country change allows another idle notice.
        if (InstitutionRules.countFocusSlots(country) < 2) {
            if (this.idleSince == Integer.MIN_VALUE) {
                this.idleSince = day;
            }
            if (!this.idleNoticeSent && day - this.idleSince >= 30) {
                this.idleNoticeSent = true;
                int keptCount = InstitutionRules.countFocusSlots(country);
                CardData nc = new CardData(CardData.CardKind.COURSE_IDLE);
                nc.title = LanguageManager.translate("notice_kicker_course_idle");
                nc.setBody(LanguageManager.translate("notice_course_idle"));
                nc.progress = keptCount;
                nc.badgeId = ImageAssets.accountTreeIcon;
                nc.addChip(ImageAssets.accountBalanceIcon, Palette.PALETTE_10, LanguageManager.format("notice_chip_course_goals", keptCount, 2));
                nc.noticeId = "course:-1";
                nc.cellKey = "course_cell";
                nc.dedupKey = "course_idle";
                NoticeBuilder.pushNotice(nc);
            }
        } else {
            this.idleSince = Integer.MIN_VALUE;
        }
    }

    /**
     * Walks the set bits of excludeMask from lowest to highest, clearing the lowest bit each step.
     * It returns the first index whose blockReason is 1, or -1. For a mask of 0b1010, it tries 1
     * and then 3.
     */
    public static int findFirstIndex(int track, CountryState country) {
        for (long ineligible = InstitutionRules.excludeMask(track); ineligible != 0L; ineligible &= (ineligible - 1L)) {
            int i = Long.numberOfTrailingZeros(ineligible);
            if (InstitutionRules.blockReason(country, track, i) == 1) return i;
        }
        return -1;
    }
}
