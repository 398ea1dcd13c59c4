/*
 * The Gdx holder under the name Input2: its static fields and helpers are Budget's, reached through
 * this name too.
 */
package app.core;

public class Input2 extends Budget {
}
