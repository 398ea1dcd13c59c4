/*
 * The Gdx holder under the name AppSupport: its static fields and helpers are Budget's, reached through
 * this name too.
 */
package app.core;

public class AppSupport extends Budget {
}
