/*
 * What the country library's region extraction needs from its panel: the panel (and through its
 * host the map editor, whose political map it reads).
 */
package app.cyrito;

public final class PoolMapContext {
    public final CountryPoolPanel owner;

    public PoolMapContext(CountryPoolPanel owner) {
        this.owner = owner;
    }
}
