/*
 * An empty final class with no members or behaviour of its own.
 */
package ru.nortarex.david.cgs.menus;

public final class EmptyMenuMarker {
}
