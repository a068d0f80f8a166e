/*
 * Tracks the player's inventory on top of static catalogs that DataLoader fills. Stackable kinds
 * (0 consumables, 2 mission goods, 3 combo goods) keep their owned amount in the catalog entries'
 * count field. Equipment (kind 1) is instead kept per piece as int[5] records {id, position,
 * effectIndex, quality, sockets} in the slots vectors, indexed by equipment type. Equipment
 * additions and positive count changes call updateTasks, which rechecks the quest log and marks
 * quests ready to turn in. save and load write and read the slots first, then the owned stackable
 * counts, then points, in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 物品管理类 记录该游戏所有的道具，技能，武器，奇珍异兽 辅助存档管理
 */
public final class ItemManager {

	/** 身上的所有技能 */
	private Vector[] slots;

	/** 所有装备，kind=1 */
	public static Equipment[] allEquipment;

	/** 所有道具，kind=0 */
	public static Consumable[] consumables;

	/** 所有技能 */
	public static Skill[] allSkills;

	/** 所有任务物品，kind=2 */
	public static MissionGoods[] allMissionGoods;

	/** 所有组合物品，kind=3 */
	public static ComboGoodsData[] allComboGoods;

	/** 所有杂七杂八的数量 */
	public static int counters[] = new int[4];

	/** player's current points */
	public int points;

	public GameManager gm;

	public static final ComboGoodsData[] getComboGoods() {
		return allComboGoods;
	}

	/**
	 * Like the other constructor, this reassigns the static catalogs, so every ItemManager shares
	 * whichever arrays were loaded last, counts included.
	 */
	public ItemManager() {
		loadData();
	}

	public ItemManager(GameManager gm) {
		this.gm = gm;
		loadData();
	}

	private final void loadData() {
		allSkills = DataLoader.loadTicks();

		allMissionGoods = DataLoader.loadMissionGoods();

		consumables = DataLoader.loadMedicines();

		allComboGoods = DataLoader.loadComboGoods();

		allEquipment = DataLoader.loadEquipment();

		// Six equipment types, 0 to 5; a null vector means nothing of that type is owned.
		slots = new Vector[6];
	}

	/**
	 * 向背包中加入道具, 不能批量添加skill
	 */
	public final boolean addItem(Item prop, int amount) {
		// canAdd returns true when storage is full, so a full inventory makes this return false,
		// as a null item does.
		if (prop == null || canAdd(prop, amount)) {
			return false;
		}
		int[] meta;
		switch (prop.kind) {

		case 0:
			// amount may be negative, and the catalog count is changed in place.
			adjustCount(consumables, prop.id, amount);
			break;
		case 1:

			// For equipment, amount is ignored and exactly one record is appended; indexOfEntry,
			// countEquipment and resolveEquipment rely on this field order.
			meta = new int[] { prop.id, ((Equipment) prop).position, ((Equipment) prop).effectIndex, ((Equipment) prop).quality, ((Equipment) prop).sockets };
			// The vector is created lazily because removeItem sets it back to null when its last
			// record is removed.
			if (slots[prop.type] == null) {
				slots[prop.type] = new Vector(1, 1);
				slots[prop.type].addElement(meta);
			} else {
				slots[prop.type].addElement(meta);
			}
			updateTasks();
			break;

		case 2:
			adjustCount(allMissionGoods, prop.id, amount);
			break;
		case 3:
			adjustCount(getComboGoods(), prop.id, amount);
			break;
		}

		// A kind outside 0 to 3 matches no case and still reaches this true without changing
		// anything.
		return true;
	}

	public final boolean addItemByKind(int itemID, int kind, int amount) {
		Item prop = findItem(kind, itemID);
		return addItem(prop, amount);
	}

	/**
	 * All four attributes zero means the plain catalog piece; otherwise Equipment.createById
	 * builds the variant that gets stored.
	 */
	public final boolean addEquipment(int ID, int position, int effectId, int quality, int sockets) {// 装备单独添加
		if ((position == 0 && effectId == 0 && quality == 0 && sockets == 0)) {
			Item prop = findItem(1, ID);
			return addItem(prop, 1);
		} else {
			Equipment equipment = Equipment.createById(ID, position, effectId, quality, sockets);
			return addItem(equipment, 1);
		}
	}

	/**
	 * Matches on all five record fields and returns the first match, or -1. The type's vector must
	 * exist, because a null one would throw here.
	 */
	public final int indexOfEntry(Equipment prop) {
		for (int i = 0; i < slots[prop.type].size(); i++) {
			int[] att = (int[]) slots[prop.type].elementAt(i);
			if (att[0] == prop.id && att[1] == prop.position && att[2] == prop.effectIndex && att[3] == prop.quality && att[4] == prop.sockets) {
				return i;
			}
		}
		return -1;
	}

	public final boolean removeItem(Item prop, int amount) {
		if (prop == null) {
			return false;
		}

		// Only stackable kinds need a positive count; equipment ownership lives in slots, not in
		// count.
		if (prop.count <= 0 && prop.kind != 1) {
			return false;
		}

		switch (prop.kind) {

		case 0:

			// amount is subtracted as given, so callers keep it within the current count.
			adjustCount(consumables, prop.id, -amount);
			break;

		case 1:
			Equipment equipment = (Equipment) prop;

			if (slots[equipment.type] != null) {
				// Dropping the last record nulls the vector, so null keeps meaning empty. If no
				// record matches, nothing is removed, but true is still returned.
				if (slots[equipment.type].size() == 1 && indexOfEntry(equipment) == 0) {
					slots[equipment.type] = null;
				} else {
					int index;
					if ((index = indexOfEntry(equipment)) >= 0) {
						slots[equipment.type].removeElementAt(index);
					}
				}
			}

			break;
		case 2:
			adjustCount(allMissionGoods, prop.id, -amount);
			break;
		case 3:
			adjustCount(getComboGoods(), prop.id, -amount);
			break;

		default:
			return false;
		}
		return true;

	}

	public final boolean removeItemByKind(int itemID, int kind, int amount) {

		Item prop = findItem(kind, itemID);

		return removeItem(prop, amount);
	}

	/**
	 * Each entry whose id matches is changed. Only increases trigger updateTasks, so a removal
	 * never clears a ready-to-turn-in mark.
	 */
	private final void adjustCount(Item[] list, int ID, int count) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].id == ID) {
				list[i].count += count;
				if (count > 0) {
					updateTasks();
				}
			}
		}
	}

	/**
	 * Counts records matching id, effect and quality; position and sockets are ignored. The
	 * parameter order (ID, type) differs from removeEntry's (type, ID).
	 */
	public final int countEntries(int ID, int type, int effect, int quality) {
		Vector v;
		if ((v = slots[type]) == null) {
			return 0;
		}
		int count = 0;

		for (int i = 0; i < v.size(); i++) {
			int[] metas = (int[]) v.elementAt(i);
			if (metas[0] == ID && metas[2] == effect && metas[3] == quality) {
				count++;
				// position (metas[1]) is not compared
			}
		}

		return count;
	}

	/**
	 * Unlike countEntries, every one of the five record fields must match.
	 */
	public final int countEquipment(Equipment equipment) {
		Vector v;
		if ((v = slots[equipment.type]) == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < v.size(); i++) {
			int[] metas = (int[]) v.elementAt(i);
			if (metas[0] == equipment.id && metas[1] == equipment.position && metas[2] == equipment.effectIndex && metas[3] == equipment.quality && metas[4] == equipment.sockets) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Removes only the first match. A vector emptied this way stays non-null, unlike one emptied
	 * through removeItem.
	 */
	public final boolean removeEntry(int type, int ID, int effect, int quality) {
		Vector v;
		if ((v = slots[type]) == null) {
			return false;
		}
		for (int i = 0; i < v.size(); i++) {
			int[] metas = (int[]) v.elementAt(i);
			if (metas[0] == ID && metas[2] == effect && metas[3] == quality) {
				v.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	public final void addPoints(final int d) {
		points += d;
	}

	/**
	 * uses consumable after selecting target
	 * 
	 * @param role the target role
	 * @param prop the consumable
	 * @return the result message
	 */
	public final String useItem(Role role, Item prop) {
		if (prop == null) {
			return "使用发生错误";
		}
		Consumable p = (Consumable) prop;
		// Items with useScene 1 are refused here as battle-only; getConsumables also lists them
		// for battle.
		if (p.useScene == 1) {
			return "只能在战斗场景";
		}
		switch (p.scope) {

		case 0:// single target
			switch (p.type) {
			case 0:
				if (role.getHp() < role.getMaxHp()) {
					// Restores a percentage of max HP plus a flat amount: maxHp 500, effectValue
					// 30, extraValue 20 gives 500*30/100+20 = 170. The multiplication happens
					// before the integer division.
					role.changeHp(role.getMaxHp() * p.effectValue / 100 + p.extraValue);
				} else {
					// Returning before removeItem means a refused use consumes nothing.
					return "血已满，使用失败";
				}
				removeItem(prop, 1);
				return "使用成功";// health point;
			case 1:
				if (role.getMp() < role.getMaxMp()) {
					role.changeMp(role.getMaxMp() * p.effectValue / 100 + p.extraValue);
				} else {
					return "灵力已满，使用失败";
				}
				removeItem(prop, 1);
				return "使用成功";

			case 16:
				// Usable when either stat is below max; HP uses effectValue as the percent and MP
				// uses extraValue.
				if (role.getMp() < role.getMaxMp() || role.getHp() < role.getMaxHp()) {
					role.changeHp(role.getMaxHp() * p.effectValue / 100);
					role.changeMp(role.getMaxMp() * p.extraValue / 100);
				} else {
					return "不能使用！";
				}

				removeItem(prop, 1);
				return "使用成功";

			case 5:
				Role.resetRole(role);

				removeItem(prop, 1);

				return "使用成功，属性值已重置！";

			case 12:
				role.addStatPoints(p.effectValue);

				removeItem(prop, 1);
				return "使用成功，加" + p.effectValue + "点属性值！";
			default:
				return "不能使用！";
			}
		case 1:// whole team
			// Team items need party members looked up through the static GameManager.party.
			int[] ids = GameManager.party.memberIds;
			boolean needed = false;
			switch (p.type) {
			case 0:

				for (int i = 0; i < ids.length; i++) {
					// One member off full HP is enough to allow use.
					if (GameManager.party.findRole(ids[i]).getHp() != GameManager.party.findRole(ids[i]).getMaxHp()) {
						needed = true;
					}
				}

				if (needed) {
					for (int i = 0; i < ids.length; i++) {
						if (GameManager.party.findRole(ids[i]).getHp() > 0) {
							// Each living member heals by a share of the chosen role's max HP, not
							// their own. Members at 0 HP are skipped, so this does not revive
							// them.
							GameManager.party.findRole(ids[i]).changeHp(role.getMaxHp() * p.effectValue / 100);
						}
					}

					removeItem(prop, 1);
					return "使用成功";// health point;
				} else {
					return "不能使用";
				}
			case 16:

				for (int i = 0; i < ids.length; i++) {
					if (GameManager.party.findRole(ids[i]).getHp() != GameManager.party.findRole(ids[i]).getMaxHp() || GameManager.party.findRole(ids[i]).getMp() != GameManager.party.findRole(ids[i]).getMaxMp()) {
						needed = true;
					}
				}

				if (needed) {
					for (int i = 0; i < ids.length; i++) {
						// Unlike the HP-only case, there is no living check here, so every member
						// is changed.
						GameManager.party.findRole(ids[i]).changeHp(role.getMaxHp() * p.effectValue / 100);
						GameManager.party.findRole(ids[i]).changeMp(role.getMaxMp() * p.extraValue / 100);

					}

					removeItem(prop, 1);
					return "使用成功";
				} else {
					return "不能使用";
				}
			default:
				return "不能使用！";
			}
		}

		// Reached only when scope is neither 0 nor 1.
		return "不能使用！";
	}

	/**
	 * If one side is null, the other array itself is returned. Otherwise as comes first: lengths 2
	 * and 3 put bs[1] at index 3.
	 */
	public static final Item[] concat(Item[] as, Item[] bs) {
		if (bs == null)
			return as;
		if (as == null)
			return bs;

		Item[] combine = new Item[as.length + bs.length];
		for (int i = 0; i < combine.length; i++) {
			if (i >= as.length) {
				combine[i] = bs[i - as.length];
			} else {
				combine[i] = as[i];
			}
		}
		return combine;
	}

	/**
	 * Each triple must name an existing catalog item, since a null from findItem would throw on
	 * copy. A trailing partial triple is dropped by the division.
	 */
	public static final Item[] fromTriples(final int[] array) {// kind, id, count per item
		final Item[] items = new Item[array.length / 3];
		for (int i = 0; i < items.length; i++) {
			items[i] = findItem(array[i * 3], array[i * 3 + 1]);
			items[i] = items[i].copy(array[i * 3 + 2]);
		}
		return items;
	}

	/**
	 * The fifth value of each group becomes count; sockets are always built as 0.
	 */
	public static final Item[] equipmentFromArray(final int[] array) {// 5 values per piece
		final Item[] items = new Item[array.length / 5];
		for (int i = 0; i < items.length; i++) {
			Equipment source = (Equipment) findItem(1, array[i * 5 + 0]);
			Equipment equipment = source.upgrade(array[i * 5 + 1], array[i * 5 + 2], array[i * 5 + 3], 0);
			equipment.count = (array[i * 5 + 4]);
			items[i] = equipment;
		}
		return items;
	}

	/**
	 * Result codes: 1 means level too low (skipped when clicking), 0 means restricted to another
	 * role, 3 means a negative roleLimit excludes this role, and 2 means equipped.
	 */
	private final int equipItem(Equipment prop, int originalpos, int type, Role role, boolean clicking) {

		if (!clicking && prop.requiredLevel > role.getLevel()) {
			return 1;
		}
		if (prop.roleLimit > 0 && prop.roleLimit != role.roleId) {
			return 0;
		}
		if (prop.roleLimit < 0 && -prop.roleLimit == role.roleId) {
			return 3;
		}

		Equipment current = null;
		// Type 5 pieces are only applied to the role; they are neither swapped into a slot nor
		// removed from inventory.
		if (prop.type != 5) {
			current = role.swapEquipment(prop, type);
		}

		if (current == null) {
			role.applyEquipment(prop);
			if (prop.type != 5) {
				// An amount of 0 is fine, because removeItem ignores the amount for equipment and
				// drops the matching record.
				removeItem(prop, 0);
			}

		} else {
			role.removeEquipment(current);
			role.applyEquipment(prop);
			if (prop.type != 5) {
				removeItem(prop, 0);
				// originalpos arrives as addItem's amount, which for equipment only enters
				// canAdd's capacity check. The old piece is appended at the end of its type's
				// vector.
				addItem(current, originalpos);
			}
		}
		return 2;
	}

	public final int castSkill(Equipment a, Role role, boolean clicking) {
		// indexOfEntry needs the piece's type vector to exist, so the piece must be in inventory.
		final int originalPos = indexOfEntry(a);
		final int type = a.type;
		return equipItem(a, originalPos, type, role, clicking);
	}

	public final boolean unequip(final int slot, final Role r) {
		Equipment current = null;

		// Passing null removes whatever the role wears in that slot, and the returned piece goes
		// back to inventory.
		current = r.swapEquipment(null, slot);

		r.removeEquipment(current);
		addItem(current, 0);

		return true;
	}

	/**
	 * Each record becomes the first catalog piece with the same id. Records with no catalog match
	 * are dropped, and null is returned for a null or empty result.
	 */
	private final Equipment[] resolveEquipment(final Vector v) {

		Vector list = new Vector(5, 2);
		if (v == null) {
			return null;
		}

		for (int i = 0; i < v.size(); i++) {

			int[] metas = (int[]) v.elementAt(i);

			for (int j = 0; j < allEquipment.length; j++) {

				if (metas[0] == allEquipment[j].id) {

					if (allEquipment[j].type == 5) {

						// Type 5 pieces come back as the shared catalog object itself; the others
						// are rebuilt through upgrade from the record.
						list.addElement(allEquipment[j]);

					} else {

						list.addElement(allEquipment[j].upgrade(metas[1], metas[2], metas[3], metas[4]));

					}

					break;
				}
			}// j
		}// i

		if (list.size() == 0) {
			return null;
		}
		Equipment[] prop = new Equipment[list.size()];
		for (int i = 0; i < list.size(); i++) {
			prop[i] = (Equipment) list.elementAt(i);
		}
		return prop;
	}

	public final Equipment[] getEquipment(final int index) {
		return resolveEquipment(slots[index]);
	}

	/**
	 * Results go into list; the return value is always null.
	 */
	private final Item[] collectByType(Vector list, Item[] origin, int type) {
		for (int i = 0; i < origin.length; i++) {
			if (origin[i].count > 0 && origin[i].type == type) {
				list.addElement(origin[i].copy(origin[i].count));
			}
		}
		return null;
	}

	// simple clone
	private final void collectPositive(Vector list, Item[] origin) {
		for (int i = 0; i < origin.length; i++) {
			if (origin[i].count > 0) {
				list.addElement(origin[i].copy(origin[i].count));
			}
		}
	}

	public final Consumable[] getConsumables() {
		Item[] items = getItems(0);
		if (items == null)
			return null;
		Vector list = new Vector(5, 1);
		for (int i = 0; i < items.length; i++) {
			// Keeps owned consumables with useScene 1 or 2; the cast below holds because
			// getItems(0) reads only the consumables catalog.
			if (items[i].useScene == 1 || items[i].useScene == 2) {
				list.addElement(items[i]);
			}
		}

		if (list.size() <= 0) {
			return null;
		}
		Consumable[] prop = new Consumable[list.size()];
		for (int i = 0; i < prop.length; i++) {
			prop[i] = (Consumable) list.elementAt(i);
		}
		return prop;
	}

	/**
	 * These are list codes, not kinds: 2 and 4 split mission goods by type 0 and 1, and 1 gathers
	 * owned equipment of types 0 to 4. The result is null when nothing is found.
	 */
	private final Item[] getItems(int type) {
		Vector list = new Vector(5, 2);
		switch (type) {
		case 0:
			collectPositive(list, consumables);
			break;
		case 1:
			return getAllEquipment();

		case 2: // equip
			collectByType(list, allMissionGoods, 0);
			break;
		case 3:
			collectPositive(list, getComboGoods());
			break;
		case 4:
			collectByType(list, allMissionGoods, 1);
			break;
		default:
			break;
		}

		if (list.size() == 0) {
			return null;
		}
		Item[] prop = new Item[list.size()];
		for (int i = 0; i < prop.length; i++) {
			prop[i] = (Item) list.elementAt(i);
		}
		return prop;

	}

	public final Item[] listItems(final int type) {
		return getItems(type);
	}

	/**
	 * Returns the catalog object itself, so changing its count changes the shared inventory total.
	 */
	public static final Item findItem(int type, int ID) {

		switch (type) {

		case 0:
			return findById(consumables, ID);

		case 1:
			return findById(allEquipment, ID);
		case 2:
			return findById(allMissionGoods, ID);
		case 3:
			return findById(getComboGoods(), ID);

		}
		return null;
	}

	private static final Item findById(Item[] items, int ID) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == ID) {
				return items[i];
			}
		}
		return null;
	}

	public final boolean discardItem(Item prop, int count) {
		// Only consumables can be discarded; anything else returns false untouched.
		if (prop.isConsumable()) {
			removeItem(prop, count);
			return true;
		}

		return false;
	}

	public final Item findInKind(int type, int ID) {
		Item[] items;
		// This searches owned copies, so the returned item's count is the owned amount but
		// changing it affects nothing.
		if ((items = getItems(type)) == null) {
			return null;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == ID) {
				return items[i];
			}
		}
		return null;
	}

	private final Equipment[] getAllEquipment() {

		int sum = 0;
		// Only types 0 to 4 are gathered, so type 5 pieces never appear here.
		Equipment[][] e = new Equipment[5][];
		for (int i = 0; i < e.length; i++) {
			e[i] = resolveEquipment(slots[i]);
			if (e[i] != null) {
				sum += e[i].length;
			}

		}

		if (sum == 0) {
			return null;
		}

		Equipment total[] = new Equipment[sum];
		int offset = 0;
		for (int i = 0; i < e.length; i++) {
			if (e[i] != null) {
				for (int j = 0; j < e[i].length; j++) {
					// Pieces are laid end to end: two of type 0 and one of type 3 fill indexes 0
					// to 1, then 2.
					total[offset + j] = e[i][j];
				}
				offset += e[i].length;
			}

		}

		return total;
	}

	public final Item[] getOwnedEquipmentByTypes(final int[] types) {

		int sum = 0;
		Equipment[][] e = new Equipment[types.length][];
		for (int i = 0; i < e.length; i++) {
			e[i] = resolveEquipment(slots[types[i]]);
			if (e[i] != null) {
				sum += e[i].length;
			}

		}
		if (sum == 0) {
			return null;
		}

		Equipment total[] = new Equipment[sum];
		int offset = 0;
		for (int i = 0; i < e.length; i++) {
			if (e[i] != null) {
				for (int j = 0; j < e[i].length; j++) {
					total[offset + j] = e[i][j];
				}
				offset += e[i].length;
			}

		}

		// With b null, mergeItems hands back total itself.
		return mergeItems(total, null);
	}

	/**
	 * Same joining rule as concat: one null side returns the other unchanged.
	 */
	private final Item[] mergeItems(Item[] a, Item[] b) {
		if (a == null && b == null) {
			return null;
		} else if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		}

		Item[] prop = new Item[a.length + b.length];
		for (int i = 0; i < prop.length; i++) {
			if (i <= a.length - 1) {
				prop[i] = a[i];
			} else {
				prop[i] = b[i - a.length];
			}
		}
		return prop;
	}

	public final Item[] getEquipmentOfTypes(final int[] types) {
		Vector v = new Vector(5, 2);
		for (int i = 0; i < allEquipment.length; i++) {

			for (int j = 0; j < types.length; j++) {
				// The break adds each catalog piece once, even if types lists its type twice. Each
				// piece added is the base variant built by upgrade(0, -1, 0, 0).
				if (allEquipment[i].type == types[j] && allEquipment[i].isAvailable()) {
					v.addElement(allEquipment[i].upgrade(0, -1, 0, 0));
					break;
				}
			}
		}
		if (v.size() == 0) {
			return null;
		}
		Equipment[] result = new Equipment[v.size()];
		for (int i = 0; i < v.size(); i++) {
			result[i] = (Equipment) v.elementAt(i);
		}

		return result;
	}

	// initially clone every single value,
	public final Item[] getItemsByKind(final int kind) {// usable stuff
		// Gives count-0 copies of catalog entries in categories 0 to 3, whether owned or not.
		switch (kind) {
		case 0:
			return copyUsable(consumables);
		case 1:
			return copyUsable(allEquipment);
		case 2:
			return copyUsable(allMissionGoods);
		case 3:
			return copyUsable(getComboGoods());
		}
		return null;
	}

	public final Equipment[] getDefaultEquipment() {
		Equipment[] t = new Equipment[22];
		// The indexes are positions in allEquipment, not ids, so the catalog must hold at least 66
		// entries.
		t[0] = (allEquipment[7].upgrade(0, -1, 0, 0));
		t[1] = (allEquipment[8].upgrade(0, -1, 0, 0));
		t[2] = (allEquipment[9].upgrade(0, -1, 0, 0));
		t[3] = (allEquipment[10].upgrade(0, -1, 0, 0));

		//
		t[4] = (allEquipment[19].upgrade(0, -1, 0, 0));
		t[5] = (allEquipment[20].upgrade(0, -1, 0, 0));
		t[6] = (allEquipment[21].upgrade(0, -1, 0, 0));
		t[7] = (allEquipment[22].upgrade(0, -1, 0, 0));
		//
		t[8] = (allEquipment[39].upgrade(0, -1, 0, 0));
		t[9] = (allEquipment[40].upgrade(0, -1, 0, 0));
		t[10] = (allEquipment[41].upgrade(0, -1, 0, 0));
		t[11] = (allEquipment[42].upgrade(0, -1, 0, 0));
		//
		t[12] = (allEquipment[52].upgrade(0, -1, 0, 0));
		t[13] = (allEquipment[53].upgrade(0, -1, 0, 0));
		t[14] = (allEquipment[54].upgrade(0, -1, 0, 0));

		t[15] = (allEquipment[43].upgrade(0, -1, 0, 0));

		//
		t[16] = (allEquipment[62].upgrade(0, -1, 0, 0));
		t[17] = (allEquipment[63].upgrade(0, -1, 0, 0));

		t[18] = (allEquipment[30].upgrade(0, -1, 0, 0));
		t[19] = (allEquipment[31].upgrade(0, -1, 0, 0));
		t[20] = (allEquipment[65].upgrade(0, -1, 0, 0));
		t[21] = (allEquipment[64].upgrade(0, -1, 0, 0));

		return t;
	}

	private final Item[] copyUsable(Item[] a) {
		Vector v = new Vector(6, 1);
		for (int i = 0; i < a.length; i++) {
			switch (a[i].category) {
			case 0:
			case 1:
			case 2:
			case 3:
				v.addElement(a[i].copy(0));
				break;
			default:
				break;
			}
		}
		if (v.size() == 0) {
			return null;
		}

		Item[] copies = new Item[v.size()];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = (Item) v.elementAt(i);
		}
		return copies;
	}

	public static final Skill findSkill(int id) {
		for (int i = 0; i < allSkills.length; i++) {
			if (allSkills[i].id == id) {
				return allSkills[i];
			}
		}

		return null;
	}

	public final void reset() {
		// Catalog counts are static, so this also clears them for every other manager; skills are
		// left as they are.
		slots = null;
		slots = new Vector[6];
		counters = new int[4];
		points = 0;

		clearCounts(allComboGoods);
		clearCounts(allEquipment);
		clearCounts(consumables);
		clearCounts(allMissionGoods);

	}

	private static final void clearCounts(Item[] items) {
		for (int i = 0; i < items.length; i++) {
			items[i].count = 0;
		}
	}

	// returns true when adding would fill the skill storage; other kinds never fill
	public final boolean canAdd(Item prop, int amount) {
		switch (prop.kind) {
		case 0:
		case 2:
		case 3:
			return false;
		case 1:
			int sum = 0;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					sum += slots[i].size();
				}
			}
			// Total stored records plus amount must stay below 1270: with 1269 records, adding 1
			// reaches 1270 and reports full.
			if (sum + amount < 1000 + 270) {
				return false;
			}

			return true;
		default:
			return false;
		}
	}

	/**
	 * Rows are shared, not copied, and a null vector stays null, so an empty type saves as null.
	 */
	private static final int[][] toArray(Vector v) {

		if (v == null) {
			return null;
		}

		int[][] a = new int[v.size()][];
		for (int i = 0; i < v.size(); i++) {
			a[i] = (int[]) v.elementAt(i);
		}

		return a;
	}

	private static final Vector toVector(int[][] a) {
		if (a == null) {
			return null;
		}

		Vector v = new Vector(5, 1);
		for (int i = 0; i < a.length; i++) {
			v.addElement(a[i]);
		}

		return v;
	}

	/**
	 * Reads must follow save's write order. The numbers name the kind of each block save wrote:
	 * consumables, combo goods, then both mission-goods lists as kind 2. The slots array must
	 * already exist, because its length sets how many matrices are read.
	 */
	public static final void load(DataInputStream in, ItemManager data) {
		for (int i = 0; i < data.slots.length; i++) {
			data.slots[i] = toVector(DataStreams.readIntMatrix(in));
		}

		DataStreams.readCounts(in, 0, data);

		DataStreams.readCounts(in, 3, data);
		DataStreams.readCounts(in, 2, data);
		DataStreams.readCounts(in, 2, data);
		try {
			data.points = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final void save(DataOutputStream ds, ItemManager data) {

		try {
			for (int g = 0; g < data.slots.length; g++) {

				DataStreams.writeIntMatrix(ds, toArray(data.slots[g]));

			}

			// Only owned entries are written (a null list when none); equipment counts are not
			// saved, since equipment lives in the slot matrices.
			DataStreams.writeItems(ds, data.listItems(0));

			DataStreams.writeItems(ds, data.listItems(3));

			DataStreams.writeItems(ds, data.listItems(2));

			DataStreams.writeItems(ds, data.listItems(4));

			ds.writeInt(data.points);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * type is a getItems list code. Mission goods missing from list 2 are also looked up in list
	 * 4, so either type is found.
	 */
	public final int getCount(final int type, final int id) {

		final Item item = findInKind(type, id);
		if (item == null) {
			if (type == 2) {
				Item f = findInKind(4, id);
				if (f == null) {
					return 0;
				} else {
					return f.count;
				}
			}

			return 0;
		}
		return item.count;
	}

	public final void updateTasks() {

		Task[] ts = GameManager.questLog.getQuests(0);
		if (ts != null) {
			for (int i = 0; i < ts.length; i++) {
				// needGoods rows are {list code, id, required count}. Quests already done or
				// ready, or with no goods to collect, are skipped.
				if (GameManager.questLog.isCompleted(ts[i].id) || GameManager.questLog.isReadyToTurnIn(ts[i].id) || ts[i].needGoods == null) {
					continue;
				}

				int j;
				for (j = 0; j < ts[i].needGoods.length; j++) {

					if (getCount(ts[i].needGoods[j][0], ts[i].needGoods[j][1]) < ts[i].needGoods[j][2]) {
						break;
					}

				}
				// j reaches the length only when no row broke out, meaning every requirement is
				// met.
				if (j >= ts[i].needGoods.length) {
					GameManager.questLog.markReadyToTurnIn(ts[i].id);
				}
			}
		}

		ts = GameManager.questLog.getQuests(1);
		if (ts != null) {
			for (int i = 0; i < ts.length; i++) {
				GameManager.questLog.getState(ts[i].id);

				if (!GameManager.questLog.isReadyToTurnIn(ts[i].id) && !GameManager.questLog.isCompleted(ts[i].id)) {
					// -1 in j or k means that quest has no such list, so it is not counted against
					// readiness.
					int j = -1;

					if (ts[i].needGoods != null) {
						for (j = 0; j < ts[i].needGoods.length; j++) {
							if (getCount(ts[i].needGoods[j][0], ts[i].needGoods[j][1]) < ts[i].needGoods[j][2]) {
								break;
							}
						}
					}
					int k=-1;
					if (ts[i].needEquipment != null) {
						for (k = 0; k < ts[i].needEquipment.length; k++) {
							// needEquipment rows are {type, id, effect, quality, required count},
							// passed to countEntries in its own ID-then-type order.
							if (countEntries(ts[i].needEquipment[k][1], ts[i].needEquipment[k][0], ts[i].needEquipment[k][2],
									ts[i].needEquipment[k][3]) < ts[i].needEquipment[k][4]) {

								break;
							}
						}
					}

					// Every list present must be fully met. Example: no goods but two met
					// equipment rows gives j = -1 and k = 2, taking the first branch. A quest with
					// neither list is never marked.
					if (j != -1 || k != -1) {
						if (j == -1 && ts[i].needEquipment != null&&k>=ts[i].needEquipment.length) {
							GameManager.questLog.markReadyToTurnIn(ts[i].id);
						}else if( k == -1 && ts[i].needGoods != null&&j>=ts[i].needGoods.length){
							GameManager.questLog.markReadyToTurnIn(ts[i].id);
						}else if(ts[i].needGoods != null	&& ts[i].needEquipment != null&& 
								k>=ts[i].needEquipment.length&& j>=ts[i].needGoods.length){
							GameManager.questLog.markReadyToTurnIn(ts[i].id);
						}						
					}

				}
			}
		}


	}
}
