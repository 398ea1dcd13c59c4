/*
 * Input of the credits and help screen: its back button and the back keys, the scrolling credits
 * (drag with fling, wheel) and the hidden mini-game: a tap on a drifting shape starts it, a tap on
 * a falling shape destroys it, and each cleared wave queues a rating reward.
 */
package app.editor;

import app.game.SoundManager;
import app.input.InputAdapter;

public final class MapInputAdapter extends InputAdapter {
    public final HelpScreen screen;
    private int lastY;
    private long lastNanos;

    public MapInputAdapter(HelpScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Android back (4) and Escape (111) leave the screen.
        if (keycode == 4 || keycode == 111) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            screen.game.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        HelpScreen s = screen;
        if (s.stage != null && s.stage.visible && s.stage.pressAt(x, y)) return true;
        for (HelpScreen.Silhouette p : s.particles) {
            if (p.removed || Math.abs(x - p.x) > p.width / 2.0F || Math.abs(y - p.y) > p.height / 2.0F) continue;
            if (!s.waveActive) {
                // The idle shapes make way for wave 1, announced by its banner.
                s.waveActive = true;
                s.waveBanner = true;
                s.bannerTime = 3.0F;
                s.waveStartPending = true;
                s.spawnCooldown = 0.5F;
                SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
                return true;
            }
            p.removed = true;
            s.waveKills++;
            s.burstSparks(p.x, p.y, 14, p.tint);
            SoundManager.getInstance().play(SoundManager.SoundEffect.ATTACK_HIT);
            int wave = s.waveNumber;
            s.advanceWave();
            if (s.waveNumber > wave) {
                // A cleared wave earns 10 rating points per wave number, granted a second later.
                s.levelReward = 10 * wave;
                s.levelUpTimer = 1.0F;
            }
            return true;
        }
        s.dragging = true;
        s.scrollVelocity = 0.0F;
        s.idleTimer = 0.0F;
        lastY = y;
        lastNanos = System.nanoTime();
        return true;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        HelpScreen s = screen;
        if (!s.dragging) return false;
        long now = System.nanoTime();
        float delta = lastY - y;
        float dt = Math.max(1.0E-3F, (now - lastNanos) / 1.0E9F);
        s.scrollTarget = s.scrollOffset = Math.max(0.0F, Math.min(s.maxScroll, s.scrollTarget + delta));
        // The fling speed, in pixels per frame at 60 frames a second.
        s.scrollVelocity = delta / dt / 60.0F;
        s.idleTimer = 0.0F;
        lastY = y;
        lastNanos = now;
        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        HelpScreen s = screen;
        s.dragging = false;
        return s.stage != null && s.stage.visible && s.stage.onTouchUp(x, y);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        HelpScreen s = screen;
        s.scrollTarget = Math.max(0.0F, Math.min(s.maxScroll, s.scrollTarget + amountY * UiDraw.dp(60)));
        s.scrollVelocity = 0.0F;
        s.idleTimer = 0.0F;
        return true;
    }
}
