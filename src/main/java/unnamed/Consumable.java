package unnamed;

/**
 * A medicine: what it restores (type), for whom (scope) and where it may be used.
 */
public final class Consumable extends Item {
    // 0 one member, 1 the whole team
    public int scope;
    // percent of the maximum
    public int effectValue;
    // flat amount
    public int extraValue;
    public int amount;
    public int duration;

    public Consumable() {
        this.kind = 0;
    }

    public final Item copy(int count) {
        Consumable c = new Consumable();
        c.id = this.id;
        c.kind = this.kind;
        c.type = this.type;
        c.name = this.name;
        c.description = this.description;
        c.count = count;
        c.limit = this.limit;
        c.price = this.price;
        c.cost = this.cost;
        c.iconId = this.iconId;
        c.textColor = this.textColor;
        c.useScene = this.useScene;
        c.scope = this.scope;
        c.effectValue = this.effectValue;
        c.extraValue = this.extraValue;
        c.amount = this.amount;
        c.duration = this.duration;
        return c;
    }
}
