/*
 * The Gdx holder under the name Platform: its static fields and helpers are Budget's, reached through
 * this name too.
 */
package app.core;

public class Platform extends Budget {
}
