/*
 * A tap callback a diplomacy panel runs.
 */
package app.editor;

public interface ClickListener extends Runnable {
}
