/*
 * Shows a folder's path to the player when no app can open the folder itself.
 */
package app.editor;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;

public final class ShowPathTask implements Runnable {
    public final String path;
    public final int kind;

    public ShowPathTask(String path, int kind) {
        this.path = path;
        this.kind = kind;
    }

    @Override
    public void run() {
        ApplicationListener game = Gdx.app != null ? Gdx.app.getApplicationListener() : null;
        if (game instanceof GameContext) ((GameContext) game).showMessage(path);
    }
}
