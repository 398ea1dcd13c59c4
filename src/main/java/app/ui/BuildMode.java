/*
 * The main map menu's screens.
 */
package app.ui;

public enum BuildMode {
    eMAP,
    eUPGRADES,
    eMILITARY,
    eDIPLOMACY,
    eTRADE
}
