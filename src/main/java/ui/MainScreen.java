/*
 * The screen that shows the match (the map screen), as game effects reach it to show a
 * country's change.
 */
package ui;

public interface MainScreen {
    void refreshCountry(String name);
}
