/*
 * The diplomacy panel's hover handler slot; the panel keeps one and reads nothing from it.
 */
package app.editor;

public final class HoverHandler {
}
