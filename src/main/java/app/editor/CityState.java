/*
 * TODO p5
 */
package app.editor;

public class CityState {

    public static class AirDefenseSite {
    }

    public static class Building {
    }

    public static class Silo {
    }

    public static class War {
    }
}
