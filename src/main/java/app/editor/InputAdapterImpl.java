/*
 * The bundled event transport's scheduler role, which its default scheduler (app.context.GameContext)
 * takes.
 */
package app.editor;

public interface InputAdapterImpl {
}
