/*
 * A popup slot of the country screen and the alliance view, with its handler type (field types;
 * neither screen reads anything from them).
 */
package app.ui;

public final class Popup {

    public static final class Handler {
    }
}
