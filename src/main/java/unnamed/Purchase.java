/*
 * buy and sell turn an item's base price into a total through computePrice and multiply, then move
 * points and items in the ItemManager. buy returns 1 when canAdd reports true, 2 when points are
 * short, and 0 after paying.
 */
package unnamed;

public final class Purchase {
	private Purchase() {
	}

	public static final byte buy(Item item, int quantity, ItemManager inventory,
			int priceMode, int percent) {
		if (inventory.canAdd(item, quantity)) {
			return 1;
		} else {
			int price = computePrice(item.price, false, priceMode, percent);
			price = multiply(price, quantity);
			if (inventory.points >= price) {
				inventory.addPoints(-price);
				switch (item.kind) {
				case 1:
					// Kind 1 items are added one call at a time with count 0; other kinds are
					// added in one call.
					for (int count = 0; count < quantity; count++) {
						inventory.addItem(item, 0);
					}
					break;
				default:
					inventory.addItem(item, quantity);
					break;
				}

				return 0;
			} else {
				return 2;
			}
		}
	}

	/**
	 * Only types 0, 1, 4 and 5 sell, always at percent 100; others return 1 with nothing changed.
	 */
	public static final byte sell(Item item, int quantity, ItemManager inventory,
			int priceMode) {
		switch (item.type) {
		case 0:
		case 1:
		case 4:
		case 5:
			int price = computePrice(item.price, true, priceMode, 100);
			price = multiply(price, quantity);
			inventory.addPoints(price);
			inventory.removeItem(item, quantity);
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Base 250 at percent 80 costs 200 in mode 0 and sells for 25. Mode 1 doubles the buy price
	 * and sells at base, and other modes give 0.
	 */
	public static final int computePrice(int base, boolean selling, int mode,
			int percent) {
		switch (mode) {
		case 0:
			return selling ? base * 10 / 100 : base * 100 / 100 * percent / 100;
		case 1:
			return selling ? base * 100 / 100 : base * 200 / 100 * percent / 100;
		default:
			return 0;
		}
	}

	public static final int multiply(int value, int factor) {
		return value * factor;
	}
}
