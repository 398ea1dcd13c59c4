/*
 * A pressable screen element: the country screen clears the press of every element it holds.
 */
package widget;

public class Clickable {
    public boolean pressed;
}
