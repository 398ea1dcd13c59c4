/*
 * Stand-in for the ad and consent services (no ad network here): it shows nothing and grants no
 * reward. No rewarded ad is ever loaded, and one shown anyway is dismissed at once without its
 * reward.
 */
package ru.nortarex.david.cgs.platform;

public class NoOpAdService implements AdService {

    @Override
    public void initializeAdsPrivacy(int age) {
    }

    @Override
    public boolean isRewardedAdLoaded() {
        return false;
    }

    @Override
    public void preloadRewardedAd() {
    }

    @Override
    public void showRewardedAd(Runnable onCompleted, Runnable onDismissed) {
        if (onDismissed != null) {
            onDismissed.run();
        }
    }
}
