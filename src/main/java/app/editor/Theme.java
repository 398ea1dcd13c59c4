/*
 * The UI kit under the name Theme: every member is UiDraw's.
 */
package app.editor;

public final class Theme extends UiDraw {
    private Theme() {
    }
}
