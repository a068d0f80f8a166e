/*
 * Item subclass for kind 2 goods with a default limit of 10, whose name shows the count, e.g.
 * "KeyX3".
 */
package unnamed;

public final class MissionGoods extends Item {

    public MissionGoods() {
        this.kind = 2;
        this.limit = 10;
    }

    public final String getName() {
        return this.name + (this.count > 0? "X" + this.count : "");
    }

    /**
     * Copies the id, name, limit, description, price and type, with the given count and white
     * text.
     */
    public final Item copy(int count) {
        MissionGoods m = new MissionGoods();
        m.id = this.id;
        m.count = count;
        m.name = this.name;
        m.limit = this.limit;
        m.description = this.description;
        m.price = this.price;
        m.textColor = UiUtil.colorWhite;
        m.type = this.type;
        return m;
    }
}
