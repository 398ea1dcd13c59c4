/*
 * A screen that can run a war's peace conference: the war report dictates peace (instead of asking
 * for it) when the shown screen's conference is the reported war. MapScreen is the one.
 */
package app.editor;

public interface TradeOrganizationPanel {
    /** True when this screen's open conference is the given war. */
    boolean isPointerHit(WarManager.War war);
}
