/*
 * The kinds of charm a player can win and hang in the menus: a heart, a hand, the flag of the
 * game's language, a country's flag, or the silhouette of a country's land.
 */
package ru.nortarex.david.cgs.game;

public enum ItemKind {
    HEART,
    HAND,
    LANG_FLAG,
    COUNTRY_FLAG,
    SILHOUETTE
}
