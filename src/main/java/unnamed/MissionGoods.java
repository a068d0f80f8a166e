package unnamed;

public final class MissionGoods extends Item {

    public MissionGoods() {
        this.kind = 2;
        this.limit = 10;
    }

    public final String getTitle() {
        return this.name + (this.count > 0? "X" + this.count : "");
    }

    public final Item withCount(int count) {
        MissionGoods m = new MissionGoods();
        m.id = this.id;
        m.count = count;
        m.name = this.name;
        m.limit = this.limit;
        m.desc = this.desc;
        m.value = this.value;
        m.color = 16777215;
        m.rank = this.rank;
        return m;
    }
}
