/*
 * The player's charms: trophies won at the end of a game or from the menu, each hung at a place
 * in the menus. The collection is kept in the local file charms/charms.json; silhouette images
 * live beside it. ensureLoaded reads the file once, save writes it back.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.Objects;

public final class CharmCollection {

    /** Where a charm hangs. */
    public enum Target { SCREEN_TOP, PANEL, PLAY, BUTTON }

    /** Charm kinds the menu hands out at random (the first three). */
    public static final ItemKind[] TYPES = {ItemKind.HEART, ItemKind.HAND, ItemKind.LANG_FLAG,
            ItemKind.COUNTRY_FLAG, ItemKind.SILHOUETTE};

    /** One charm: its kind, the image it shows (a country tag or a silhouette file) and its place. */
    public static final class Item {
        public ItemKind kind;
        public String path;
        public int variant;
        public Target target;
        public String slotName;
        public float x;
    }

    private static CharmCollection instance;

    public final ArrayList<Item> charms = new ArrayList<>();
    private boolean loaded;

    public static CharmCollection getInstance() {
        if (instance == null) instance = new CharmCollection();
        return instance;
    }

    private static FileHandle file() {
        return Gdx.files != null ? Gdx.files.local("charms/charms.json") : null;
    }

    /** Reads the saved charms on first use. */
    @SuppressWarnings("unchecked")
    public void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        FileHandle f = file();
        if (f == null || !f.exists()) return;
        try {
            ArrayList<Item> saved = new Json().fromJson(ArrayList.class, Item.class, f);
            if (saved != null) charms.addAll(saved);
        } catch (RuntimeException e) {
            // an unreadable file leaves the collection empty
        }
    }

    /**
     * Reads the saved charms again (another screen may have changed them); a charm that is still
     * there stays the same object.
     */
    public void refresh() {
        ArrayList<Item> old = new ArrayList<>(charms);
        loaded = false;
        charms.clear();
        ensureLoaded();
        for (int i = 0; i < charms.size(); i++) {
            Item c = charms.get(i);
            for (Item o : old) {
                if (o.kind == c.kind && o.variant == c.variant && o.target == c.target && o.x == c.x
                        && Objects.equals(o.path, c.path) && Objects.equals(o.slotName, c.slotName)) {
                    charms.set(i, o);
                    old.remove(o);
                    break;
                }
            }
        }
    }

    public void save() {
        FileHandle f = file();
        if (f == null) return;
        f.writeString(new Json().toJson(charms, ArrayList.class, Item.class), false, "UTF-8");
    }

    /** Adds a new charm of a kind with its image, hung at target, and saves. */
    public Item grant(ItemKind kind, String path, int variant, Target target) {
        ensureLoaded();
        Item item = new Item();
        item.kind = kind;
        item.path = path;
        item.variant = variant;
        item.target = target;
        charms.add(item);
        save();
        return item;
    }

    /** Moves a charm to another place. */
    public void place(Item item, Target target, String slotName, float x) {
        if (item == null) return;
        ensureLoaded();
        item.target = target;
        item.slotName = slotName;
        item.x = x;
        if (!charms.contains(item)) charms.add(item);
        save();
    }
}
