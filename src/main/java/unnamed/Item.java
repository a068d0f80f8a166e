package unnamed;

/**
 * Base of everything the bag, the shops and the quest log hold: consumables (kind 0),
 * equipment (kind 1), mission goods (kind 2), combo goods (kind 3), quests and skills.
 */
public abstract class Item extends Label {
    public int id;
    // 0 consumable, 1 equipment, 2 mission goods, 3 combo goods
    public int kind;
    // effect of a consumable, slot of an equipment, tab of a mission good, type of a skill
    public int type;
    public String name;
    public String description;
    public int count;
    // most of one item the bag holds
    public int limit;
    public int price;
    public int cost;
    public int iconId;
    // 1 = only in battle, 2 = also in battle
    public int useScene;
    // shop shelf 0-3; no data column fills it, so every item is on sale
    public int category;

    public Item() {
    }

    public String getName() {
        return this.name;
    }

    // mission goods cannot be discarded
    public boolean isConsumable() {
        return this.kind != 2;
    }

    public Item copy(int count) {
        return this;
    }
}
