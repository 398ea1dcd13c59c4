/*
 * Icon keys of the editor's binder sources, by source index.
 */
package ru.nortarex.david.cgs.game;

public final class Catalog {

    public static final String[] iconKeys = {"map", "flag", "city", "region", "event", "government", "formable", "upgrade"};
}
