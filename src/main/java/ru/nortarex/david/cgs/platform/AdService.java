/*
 * The ad services the game calls: ad privacy set up from the player's age, and rewarded ads that
 * run onCompleted when the reward is earned (or the ad fails) and onDismissed when the ad is closed
 * without it.
 */
package ru.nortarex.david.cgs.platform;

public interface AdService {
    void initializeAdsPrivacy(int age);

    boolean isRewardedAdLoaded();

    void preloadRewardedAd();

    void showRewardedAd(Runnable onCompleted, Runnable onDismissed);
}
