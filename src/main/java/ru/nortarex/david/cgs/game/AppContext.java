/*
 * The Gdx holder under the name AppContext: its static fields and helpers are Budget's, reached through
 * this name too.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;

public class AppContext extends Budget {
}
