/*
 * Holds a public, mutable list of MapNode objects that stays null until assigned.
 */
package app.editor;

import java.util.List;

public class CityList {
    public List<MapNode> cities;
}
