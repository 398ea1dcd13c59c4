/*
 * Holds a public, mutable list of City objects that stays null until assigned.
 */
package app.editor;

import java.util.List;

public class CityList {
    public List<City> cities;
}
