/*
 * The UI kit under the name UiKit: every member is UiDraw's.
 */
package app.editor;

public final class UiKit extends UiDraw {
    private UiKit() {
    }
}
