/*
 * The UI kit under the name UiScale: every member is UiDraw's.
 */
package app.editor;

public final class UiScale extends UiDraw {
    private UiScale() {
    }
}
