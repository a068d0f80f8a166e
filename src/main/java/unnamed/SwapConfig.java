/*
 * load reads the section s<id> to s<id>End of swap.bin and, by type, fills required items, prize
 * items, boss entries or target map ids. apply then removes the needs from the inventory and
 * grants the prizes. For types 1 and 2 it also starts a boss battle or moves to another map, using
 * selectedIndex to pick the entry from bossTexts or mapIds.
 */
package unnamed;

public final class SwapConfig {
	public int type;
	public Item[] needs;
	public Item[] prizes;
	public int[] bossIds;
	public int[] bossTexts;
	public int[] mapIds;

	public final boolean apply(ItemManager inventory, StageScene stage,
			int selectedIndex) {

		// Each entry is nulled right after it is removed or added.
		if (this.needs != null) {
			for (int i = 0; i < this.needs.length; ++i) {
				inventory.removeItem(this.needs[i],
						this.needs[i].count);
				this.needs[i] = null;
			}
		}

		if (this.prizes != null) {
			for (int i = 0; i < this.prizes.length; ++i) {
				inventory.addItem(this.prizes[i],
						this.prizes[i].count);
				this.prizes[i] = null;
			}
		}

		// Type 1 builds the battle script path from the chosen bossTexts value. Type 2 loads the
		// map data once for startX and again for startY, faces direction 1, and enters that map.
		// Other types only exchange items.
		switch (type) {
			case 1:
				Battle.setScriptName(
				"/res/boss" + this.bossTexts[selectedIndex] + ".txt");

				stage.mainCanvas.startBattle();
				break;
			case 2:
				StageScene.savedX = StageLoader.load(this.mapIds[selectedIndex]).startX;
				StageScene.savedY = StageLoader.load(this.mapIds[selectedIndex]).startY;
				StageScene.savedDir = 1;
				StageScene.mapId = this.mapIds[selectedIndex];
				stage.mainCanvas.enterMap();
				break;
			default:
				break;
		}

		return true;
	}

	public static final SwapConfig load(int id) {
		SwapConfig config = new SwapConfig();
		ConfigReader reader = ConfigReader.read(
				"/res/data/swap.bin", "s" + id, "s" + id + "End");

		config.type = reader.getInt("type");
		switch (config.type) {
		case 0:
			// A value of "false" marks an absent list. Goods come from triples and equipment is
			// appended with concat, so needs and prizes may combine both.
			if (!reader.getString("needGoods").equals("false")) {
				config.needs = ItemManager
				.fromTriples(reader.getArray("needGoods"));
			}

			if (!reader.getString("needEqu").equals("false")) {
				config.needs = ItemManager.concat(
						config.needs, ItemManager
						.equipmentFromArray(reader.getArray("needEqu")));
			}

			if (!reader.getString("prizeGoods").equals("false")) {
				config.prizes = ItemManager
				.fromTriples(reader.getArray("prizeGoods"));
			}

			if (!reader.getString("prizeEqu").equals("false")) {
				config.prizes = ItemManager.concat(
						config.prizes, ItemManager
						.equipmentFromArray(reader.getArray("prizeEqu")));
			}
			break;
		case 1:
			if (!reader.getString("needGoods").equals("false")) {
				config.needs = ItemManager
				.fromTriples(reader.getArray("needGoods"));
			}

			if (!reader.getString("needEqu").equals("false")) {
				config.needs = ItemManager.concat(
						config.needs, ItemManager
						.equipmentFromArray(reader.getArray("needEqu")));
			}

			// Type 1 keeps boss ids alongside script numbers; neither type 1 nor type 2 reads
			// prize lists.
			config.bossIds = reader.getArray("bossId");
			config.bossTexts = reader.getArray("bossTxt");
			break;
		case 2:
			if (!reader.getString("needGoods").equals("false")) {
				config.needs = ItemManager
				.fromTriples(reader.getArray("needGoods"));
			}

			if (!reader.getString("needEqu").equals("false")) {
				config.needs = ItemManager.concat(
						config.needs, ItemManager
						.equipmentFromArray(reader.getArray("needEqu")));
			}

			config.mapIds = reader.getArray("mapId");
			break;
		default:
			break;
		}

		return config;
	}
}
