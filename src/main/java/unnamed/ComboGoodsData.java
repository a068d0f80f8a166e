package unnamed;

public final class ComboGoodsData extends Item {
	public ComboGoodsData() {
		kind = 3;
	}

	public final String displayName() {
		return this.name
		+ (this.count > 0 ? new StringBuffer().append("X")
		.append(this.count).toString() : "");
	}

	public final Item copy(int quantity) {
		ComboGoodsData copy;
		(copy = new ComboGoodsData()).id = this.id;
		copy.maxStack = this.maxStack;
		copy.count = quantity;
		copy.name = this.name;
		copy.effects = this.effects;
		copy.basePrice = this.basePrice;
		copy.type = this.type;
		copy.level = this.level;
		copy.color = 16777215;
		copy.description = this.description;
		return copy;
	}
}
