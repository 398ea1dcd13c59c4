/*
 * The Gdx holder under the name LibGdx: its static fields and helpers are Budget's, reached through
 * this name too.
 */
package app.core;

public class LibGdx extends Budget {
}
