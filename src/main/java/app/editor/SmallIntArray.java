/*
 * Holds a fixed, zero-filled array of eight ints.
 */
package app.editor;

public final class SmallIntArray {
   public final int[] values = new int[8];
}
