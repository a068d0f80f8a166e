/*
 * Item of kind 3 whose display name appends X and the count when the count is positive.
 */
package unnamed;

public final class ComboGoodsData extends Item {
	public ComboGoodsData() {
		kind = 3;
	}

	public final String getName() {
		return this.name
		+ (this.count > 0 ? new StringBuffer().append("X")
		.append(this.count).toString() : "");
	}

	/**
	 * Returns a new instance holding the given quantity, copying the other fields but always
	 * setting white text.
	 */
	public final Item copy(int quantity) {
		ComboGoodsData copy;
		(copy = new ComboGoodsData()).id = this.id;
		copy.limit = this.limit;
		copy.count = quantity;
		copy.name = this.name;
		copy.price = this.price;
		copy.type = this.type;
		copy.textColor = UiUtil.colorWhite;
		copy.description = this.description;
		return copy;
	}
}
