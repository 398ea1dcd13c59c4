/*
 * Returns true from keyDown, touchDown and touchUp without acting, marking those events as
 * handled; other events fall to InputAdapter's defaults.
 */
package app.editor;

import app.input.InputAdapter;

public final class NoOpInputAdapter extends InputAdapter {
    @Override
    public boolean keyDown(int keycode) {
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return true;
    }
}
