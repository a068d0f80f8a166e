/*
 * Tracks one party member's progression: level and experience, five attributes with the combat
 * values derived from them, learned skills, five equipment slots and a full-set bonus. All numbers
 * live in the stats matrix. applyStatChange recomputes derived HP, MP, attack, defense, magic
 * values, dodge and speed from the calc formulas whenever a grown attribute base changes, while
 * equipment values go straight into columns that the getters add up. A role is built from role.txt
 * through getRole or restored from a stream by readRole, which reads exactly what writeRole
 * writes. Attribute allocation runs snapshotStats, then adjustStat calls, then clearSnapshot to
 * keep the changes or restoreSnapshot to undo them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Role {

	public int roleId;
	public String name;

	/**
	 * Id of the equipment set whose full-set effects are active, or -1 when none; saves store it
	 * offset by 10.
	 */
	public byte setIndex = -1;
	/**
	 * Count of equipped pieces per set id, held between 0 and 5 by updateSetCount; it is indexed
	 * directly by an item's effect byte, so set ids must be below 6.
	 */
	public int[] setCounts = new int[6];
	/**
	 * Effect entries (int arrays) of the active set, added and removed as a whole by
	 * updateSetCount; an entry is matched by its element 0.
	 */
	public Vector equipSetPieces;

	// stats rows: 0 level, exp, next level exp, attribute points and skill points; 1 constitution and HP;
	// 2 magic power and MP; 3 strength; 4 endurance; 5 agility.
	// Column 0 of rows 1-5 is the grown base value, column 1 its addition.
	public int[][] stats;
	// per-level growth of the five attributes
	private int[] growthRates;
	/**
	 * Learned skills; the array grows one slot per addSkill, and an entry is replaced in place
	 * when its skill upgrades to its next id.
	 */
	public Skill[] skills;

	/**
	 * Five equipment slots, indexed by slot id in swapEquipment and saved in this order.
	 */
	public Equipment[] equipment = new Equipment[5];
	/**
	 * Temporary bonuses added into the combat getters and the snapshot getters; clearBonuses
	 * zeroes all seven together.
	 */
	public int attackBonus;
	public int defenseBonus;
	public int dodgeBonus;
	public int critBonus;

	public int extraBonus;
	public int magicDefenseBonus;
	public int magicAttackBonus;

	/**
	 * Level cap checked by addExp: 60 when GameManager.useDefaults is set, otherwise 25.
	 */
	public static byte maxLevel = GameManager.useDefaults ? (byte) 60 : (byte) 25;

	/**
	 * Collects one line per skill learned in advanceLevel; loadFromData empties it, so skills
	 * learned during initial setup leave no messages.
	 */
	public String messageLog = "";
	/**
	 * Copy of stats taken by snapshotStats; snapshotLimit holds the attribute points at that
	 * moment and snapshotDelta the net points spent since.
	 */
	private int[][] statsSnapshot;
	public int snapshotLimit;
	public int snapshotDelta;

	public final void clearBonuses() {
		this.defenseBonus = 0;
		this.attackBonus = 0;
		this.dodgeBonus = 0;
		this.critBonus = 0;

		this.extraBonus = 0;
		this.magicDefenseBonus = 0;
		this.magicAttackBonus = 0;
	}

	/**
	 * Passing the full maximum as a delta lets changeHp and changeMp clamp, so both vitals end
	 * exactly at their maximum whatever they were before.
	 */
	public final void refillVitals() {
		changeHp(getMaxHp());
		changeMp(getMaxMp());
	}

	public final boolean isHpFull() {
		if (getMaxHp() == getHp()) {
			return true;
		}

		return false;
	}

	/**
	 * Raises the level by levels but subtracts only one level's requirement from experience
	 * (clamped at 0), then sets the requirement for the new level. Each level gives 5 attribute
	 * points and 1 skill point, every attribute grows by its rate times levels, skills whose
	 * unlock level is reached are learned, and HP and MP are refilled.
	 */
	public final void advanceLevel(int levels) {
		int[] row = stats[0];
		row[0] = row[0] + levels;

		row = stats[0];
		row[1] = row[1] - stats[0][2];
		if (stats[0][1] < 0) {
			stats[0][1] = 0;
		}

		int level = stats[0][0];
		// The requirement uses the new level; going from level 4 to 5 sets it to 5/3*5*20+60 =
		// 160.
		stats[0][2] = calcExpRequired(level);
		row = stats[0];
		row[3] = row[3] + 5 * levels;
		row = stats[0];
		row[5] = row[5] + 1 * levels;

		// Each skillTable row for this role holds a skill id and its unlock level; a row is
		// skipped when that skill or one of its next two successors is already owned, so an
		// upgraded skill is not learned again.
		for (int k = 0; k < Skill.skillTable[Skill.roleToIndex(roleId)].length; ++k) {
			if (hasSkillChain(Skill.skillTable[Skill.roleToIndex(roleId)][k][0]))
				continue;

			if (level >= Skill.skillTable[Skill.roleToIndex(roleId)][k][1]) {
				this.messageLog = new StringBuffer().append(this.messageLog).append("恭喜学会技能:")
						.append(ItemManager.findSkill(Skill.skillTable[Skill.roleToIndex(roleId)][k][0]).name)
						.append("\n").toString();
				upgradeSkill(Skill.skillTable[Skill.roleToIndex(roleId)][k][0]);
				continue;
			}

		}

		// Growth goes through column 0 of applyStatChange, so derived HP, MP and combat values are
		// recomputed after each attribute.
		for (int k = 0; k < growthRates.length; ++k) {
			applyStatChange(1 + k, 0, growthRates[k] * levels);
		}

		refillVitals();
	}

	/**
	 * Clamps the result to 0..getMaxHp(); with max 400 and HP 390, changeHp(25) leaves 400 and
	 * changeHp(-500) leaves 0.
	 */
	public final void changeHp(int delta) {
		int[] row = stats[1];
		row[2] = row[2] + delta;

		if (stats[1][2] > getMaxHp()) {
			stats[1][2] = getMaxHp();
		}

		if (stats[1][2] < 0) {
			stats[1][2] = 0;
		}
	}

	/**
	 * Writes both current HP and the derived maximum column, which holds until the next attribute
	 * change recomputes it from constitution.
	 */
	public final void setHp(int value) {
		int[] row = stats[1];
		row[2] = row[3] = value;
	}

	public final void changeMp(int delta) {
		int[] row = stats[2];
		row[2] = row[2] + delta;

		if (stats[2][2] > getMaxMp()) {
			stats[2][2] = getMaxMp();
		}

		if (stats[2][2] < 0) {
			stats[2][2] = 0;
		}
	}

	public final void setMp(int value) {
		int[] row = stats[2];
		row[2] = row[3] = value;
	}

	/**
	 * stat picks a stats row and index a column. Row 0 is overwritten with value; rows 1-5 have
	 * value added, and a nonzero addition to column 0 recomputes every derived value from the five
	 * column-0 bases, ignoring the column-1 additions. Any other stat is ignored.
	 */
	public final void applyStatChange(int stat, int index, int value) {
		switch (stat) {
		case 0:
			stats[stat][index] = value;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			switch (index) {
			case 0:
				if (value == 0) {
					break;
				}

				stats[stat][index] = stats[stat][index] + value;
				// For example a constitution base of 50 gives max HP 400, and with endurance 70
				// defense becomes (50+70)/8 = 15.
				stats[1][3] = calcMaxHp(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[2][3] = calcMaxMp(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[2][5] = calcMagicAttack(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[2][6] = calcMagicDefense(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[3][3] = calcAttack(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[4][3] = calcDefense(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[5][4] = calcDodge(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				stats[5][6] = calcSpeed(stats[1][0], stats[2][0], stats[3][0], stats[4][0],
						stats[5][0]);
				break;
			case 1:
				stats[stat][index] = stats[stat][index] + value;
				break;
			default:
				stats[stat][index] = stats[stat][index] + value;
			}

			break;
		}
	}

	/**
	 * fields is a role.txt row: 1 start level, 3 name, 4-8 constitution, magic power, strength,
	 * endurance and agility, 9 base crit, 10 attribute points, 11 skill points. A null row changes
	 * nothing. The first call allocates stats and keeps growth; a later call adds the base values
	 * on top again.
	 */
	public final void loadFromData(String[] fields, int[] growth) {
		if (fields == null) {
			return;
		}

		if (stats == null) {
			stats = new int[6][8];
			name = fields[3];
			growthRates = growth;
		}

		applyStatChange(1, 0, Integer.parseInt(fields[4]));
		applyStatChange(2, 0, Integer.parseInt(fields[5]));
		applyStatChange(5, 0, Integer.parseInt(fields[8]));
		applyStatChange(3, 0, Integer.parseInt(fields[6]));
		applyStatChange(4, 0, Integer.parseInt(fields[7]));
		applyStatChange(5, 2, Integer.parseInt(fields[9]));
		// Runs after the base values so growth adds onto them; starting from level 0 it also gives
		// 5 attribute points and 1 skill point per start level and learns skills unlocked by then.
		advanceLevel(Integer.parseInt(fields[1]));
		refillVitals();
		addStatPoints(Integer.parseInt(fields[10]));
		addSkillPoints(Integer.parseInt(fields[11]));
		messageLog = "";
	}

	public final void buildDescription() {
		String levelStr = new StringBuffer().append("等级:").append(getLevel()).toString();
		String nameStr = new StringBuffer().append("名字：").append(name).toString();
		String expStr = new StringBuffer().append("EXP:").append(getNextLevelExp()).toString();
		String vitStr = new StringBuffer().append("体质:").append(getConstitution()).toString();
		String strengthStr = new StringBuffer().append("力量:").append(getStrength()).toString();
		String intStr = new StringBuffer().append("法力:").append(getMagicPower()).toString();
		String vigStr = new StringBuffer().append("耐力:").append(getEndurance()).toString();
		String agiStr = new StringBuffer().append("身手:").append(getAgility()).toString();
		String hpStr = new StringBuffer().append("HP:").append(getMaxHp()).toString();
		String mpStr = new StringBuffer().append("MP:").append(getMaxMp()).toString();
		String attStr = new StringBuffer().append("攻击:").append(getAttack()).toString();
		String defStr = new StringBuffer().append("防御:").append(getDefense()).toString();
		String matkStr = new StringBuffer().append("法攻:").append(getMagicAttack()).toString();
		String mdefStr = new StringBuffer().append("法防:").append(getMagicDefense()).toString();
		String critStr = new StringBuffer().append("暴击:").append(getCrit()).toString();
		String dodgeStr = new StringBuffer().append("闪避:").append(getDodge()).toString();
	}

	public final int getNextLevelExp() {
		return stats[0][2];
	}

	public final int getExp() {
		return stats[0][1];
	}

	/**
	 * Each attribute getter adds the grown base (column 0) and its addition (column 1), while the
	 * derived values come from column 0 alone.
	 */
	public final int getConstitution() {
		return stats[1][0] + stats[1][1];
	}

	public final int getMagicPower() {
		return stats[2][0] + stats[2][1];
	}

	public final int getStrength() {
		return stats[3][0] + stats[3][1];
	}

	public final int getEndurance() {
		return stats[4][0] + stats[4][1];
	}

	public final int getAgility() {
		return stats[5][0] + stats[5][1];
	}

	/**
	 * Returns true only when experience reaches the requirement and a level-up happens. At
	 * maxLevel or above, experience still accumulates but is clamped to the requirement and the
	 * level never changes.
	 */
	public final boolean addExp(int n) {
		if (stats[0][0] >= (int) maxLevel) {
			int[] i = stats[0];
			i[1] = i[1] + n;

			if (stats[0][1] >= stats[0][2]) {
				stats[0][1] = stats[0][2];
				return false;
			}

			return false;
		}

		int[] i = stats[0];
		i[1] = i[1] + n;

		if (stats[0][1] >= stats[0][2]) {
			levelUp();
			return true;
		}

		return false;
	}

	/**
	 * Preview lines for growth over levels levels, in growthRates order: constitution, magic
	 * power, strength, endurance, agility.
	 */
	public static final String[] describeGrowth(Role r, int levels) {
		return new String[] { new StringBuffer().append("体质+").append(r.growthRates[0] * levels).toString(),
				new StringBuffer().append("法力+").append(r.growthRates[1] * levels).toString(),
				new StringBuffer().append("力量+").append(r.growthRates[2] * levels).toString(),
				new StringBuffer().append("耐力+").append(r.growthRates[3] * levels).toString(),
				new StringBuffer().append("身法+").append(r.growthRates[4] * levels).toString() };
	}

	/**
	 * Calling addExp(0) after one level re-checks the leftover: with requirement 60 and 130
	 * experience, the role goes up a level with 70 left, then again with 10 left, and stops
	 * because the next requirement is 3/3*3*20+60 = 120.
	 */
	private final void levelUp() {
		advanceLevel(1);
		addExp(0);
	}

	/**
	 * Column 4 keeps a running total, while column 3 holds the spendable points that adjustStat
	 * and setStatPoints change.
	 */
	public final void addStatPoints(int points) {
		int[] row = stats[0];
		row[4] = row[4] + points;

		row = stats[0];
		row[3] = row[3] + points;
	}

	public final int getStatPoints() {
		return stats[0][3];
	}

	public final void setStatPoints(int points) {
		stats[0][3] = points;
	}

	/**
	 * Column 5 holds the spendable skill points read by getSkillPoints; column 6 changes by the
	 * same amount.
	 */
	public final void addSkillPoints(int points) {
		int[] row = stats[0];
		row[6] = row[6] + points;

		row = stats[0];
		row[5] = row[5] + points;
	}

	public final int getSkillPoints() {
		return stats[0][5];
	}

	public final int getLevel() {
		return stats[0][0];
	}

	public final int getHp() {
		return stats[1][2];
	}

	/**
	 * Max HP and max MP add the derived value and the equipment column filled by applyEquipment.
	 */
	public final int getMaxHp() {
		return stats[1][3] + stats[1][4];
	}

	public final int getMaxMp() {
		return stats[2][3] + stats[2][4];
	}

	public final int getMp() {
		return stats[2][2];
	}

	public final int getSpeed() {
		return stats[5][6] + stats[5][7];
	}

	/**
	 * Combat getters add the derived value, the equipment column and the temporary bonus; the
	 * getBase variants leave the bonus out.
	 */
	public final int getAttack() {
		return stats[3][3] + stats[3][4] + attackBonus;
	}

	/**
	 * Magic attack takes its derived part from row 2 column 5 and its equipment part from row 3
	 * column 5; magic defense likewise uses row 2 column 6 plus row 4 column 5.
	 */
	public final int getMagicAttack() {
		return stats[2][5] + stats[3][5] + magicAttackBonus;
	}

	public final int getDefense() {
		return stats[4][3] + stats[4][4] + defenseBonus;
	}

	public final int getMagicDefense() {
		return stats[2][6] + stats[4][5] + magicDefenseBonus;
	}

	public final int getBaseDefense() {
		return stats[4][3] + stats[4][4];
	}

	public final int getBaseMagicDefense() {
		return stats[2][6] + stats[4][5];
	}

	public final int getDodge() {
		return stats[5][4] + stats[5][5] + dodgeBonus;
	}

	/**
	 * The crit base is row 5 column 2, set from the role data in loadFromData.
	 */
	public final int getCrit() {
		return stats[5][2] + stats[5][3] + critBonus;
	}

	/**
	 * Snapshot getters read statsSnapshot, so they hold only between snapshotStats and
	 * clearSnapshot or restoreSnapshot; speed here adds extraBonus instead of one of the other
	 * bonuses.
	 */
	public final int getSnapshotSpeed() {
		return statsSnapshot[5][6] + statsSnapshot[5][7] + extraBonus;
	}

	public final int getSnapshotAttack() {
		return statsSnapshot[3][3] + statsSnapshot[3][4] + attackBonus;
	}

	public final int getSnapshotMagicAttackBase() {
		return statsSnapshot[2][5] + statsSnapshot[3][5];
	}

	public final int getSnapshotDefense() {
		return statsSnapshot[4][3] + statsSnapshot[4][4] + defenseBonus;
	}

	public final int getSnapshotMagicDefenseBase() {
		return statsSnapshot[2][6] + statsSnapshot[4][5];
	}

	public final int getSnapshotDodge() {
		return statsSnapshot[5][4] + statsSnapshot[5][5] + dodgeBonus;
	}

	public final int getSnapshotCrit() {
		return statsSnapshot[5][2] + statsSnapshot[5][3] + critBonus;
	}

	/**
	 * Puts item in the slot and returns what was there, or null for an empty slot. Stats and set
	 * counts are not touched; applyEquipment and removeEquipment handle those.
	 */
	public final Equipment swapEquipment(Equipment item, int slotId) {
		if (equipment[slotId] == null) {
			equipment[slotId] = item;
			return null;
		}

		Equipment previous = equipment[slotId];
		equipment[slotId] = item;
		return previous;
	}

	/**
	 * A null skill is ignored; otherwise the array is replaced by one a slot longer with skill
	 * appended.
	 */
	public final void addSkill(Skill skill) {
		if (skill == null) {
			return;
		}

		if (skills == null) {
			skills = new Skill[1];
			skills[0] = skill;
			return;
		}

		Skill[] prev = skills;
		skills = new Skill[skills.length + 1];
		System.arraycopy(prev, 0, skills, 0, prev.length);
		skills[skills.length - 1] = skill;
	}

	public final boolean hasSkill(int skillId) {
		if (skills == null) {
			return false;
		}

		for (int k = 0; k < skills.length; ++k) {
			if (skills[k] == null) {
				continue;
			}

			if (skills[k].id == skillId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True if the role owns skillId or either of its next two successors along the nextId chain; a
	 * nextId of 0 ends the chain early.
	 */
	public final boolean hasSkillChain(int skillId) {
		if (hasSkill(skillId)) {
			return true;
		}

		Skill next = null;
		if ((next = ItemManager.findSkill(skillId)).nextId == 0) {
			return false;
		}

		if (hasSkill(next.nextId)) {
			return true;
		}

		if ((next = ItemManager.findSkill(next.nextId)).nextId == 0) {
			return false;
		}

		if (hasSkill(next.nextId)) {
			return true;
		}

		return false;
	}

	/**
	 * Learns a level-0 copy of the template if skillId is not owned; if it is owned, every entry
	 * with that id is replaced by a level-0 copy of the template's next skill. Nothing happens
	 * when copyAt(0) returns null.
	 */
	public final void upgradeSkill(int skillId) {
		Skill oldSkill = ItemManager.findSkill(skillId);
		Skill newSkill;
		if ((newSkill = oldSkill.copyAt(0)) != null) {
			if (!hasSkill(skillId)) {
				addSkill(newSkill);
				return;
			}

			Skill upgraded = ItemManager.findSkill(newSkill.nextId).copyAt(0);

			for (int k = 0; k < skills.length; ++k) {
				if (skillId == skills[k].id) {
					skills[k] = null;
					skills[k] = upgraded;
				}
			}
		}
	}

	/**
	 * Moves points from the skill-point pool into skill. When the requirement is met the skill is
	 * replaced by its next skill and the excess carries over recursively: with requirement 10, 8
	 * spent and 5 added, the total reaches 13, the next skill takes its place, and the 3 excess
	 * points are refunded and then spent on it, so 5 points leave the pool overall. Returns true
	 * when an upgrade happened.
	 */
	public final boolean advanceSkill(Skill skill, int points) {
		addSkillPoints(-points);
		skill.spentPoints += points;
		if (skill.spentPoints >= skill.requiredPoints) {
			Skill newSkill = ItemManager.findSkill(skill.nextId).copyAt(0);
			replaceSkill(newSkill, skill);
			addSkillPoints(skill.spentPoints - skill.requiredPoints);
			advanceSkill(newSkill, skill.spentPoints - skill.requiredPoints);
			return true;
		}

		// Only a skill that stays in place gets its tooltip rebuilt against this role.
		skill.buildTooltip(this);
		return false;
	}

	/**
	 * Replaces every entry whose id matches oldSkill's; nothing happens when there are no skills.
	 */
	public final void replaceSkill(Skill newSkill, Skill oldSkill) {
		if (skills == null) {
			return;
		}

		for (int k = 0; k < skills.length; ++k) {
			if (skills[k].id == oldSkill.id) {
				skills[k] = null;
				skills[k] = newSkill;
			}
		}
	}

	/**
	 * Returns the owned skill for skillId or, failing that, for its first or second successor
	 * along the nextId chain, so a skill is found however far it has been upgraded; null when none
	 * of them is owned.
	 */
	public final Skill findSkill(int skillId) {
		if (skills == null) {
			return null;
		}

		Skill skill;
		if ((skill = findOwnedSkill(skillId)) != null) {
			return skill;
		}

		Skill next = null;
		int followUpId;
		if ((followUpId = ItemManager.findSkill(skillId).nextId) == 0) {
			return null;
		} else {
			next = findOwnedSkill(followUpId);
			if (next != null) {
				return next;
			}

			if ((followUpId = ItemManager.findSkill(followUpId).nextId) == 0) {
				return null;
			} else if ((next = findOwnedSkill(followUpId)) == null) {
				return null;
			} else {
				return next;
			}
		}

	}

	private final Skill findOwnedSkill(int skillId) {
		if (skills == null) {
			return null;
		}

		for (int k = 0; k < skills.length; ++k) {
			if (skills[k].id == skillId) {
				return skills[k];
			}
		}

		return null;
	}

	public final Equipment getEquipment(int slotId) {
		return equipment[slotId];
	}

	/**
	 * Counts the item toward its set, then adds each item value to the equipment column its getter
	 * reads; these columns are not column 0, so derived values are not recomputed.
	 */
	public final void applyEquipment(Equipment equip) {
		updateSetCount(true, equip.effectByte);
		applyStatChange(4, 4, equip.physicalDefense);
		applyStatChange(3, 4, equip.physicalAttack);
		applyStatChange(1, 4, equip.bloodBonus);
		applyStatChange(2, 4, equip.magicPower);
		applyStatChange(3, 5, equip.magicAttack);
		applyStatChange(4, 5, equip.magicDefense);
		applyStatChange(5, 7, equip.speed);
		applyStatChange(5, 3, equip.critical);
		applyStatChange(5, 5, equip.dodge);
	}

	/**
	 * With exclude, removes the first entry whose element 0 matches pieceData's element 0;
	 * otherwise appends pieceData. The vector is created on first use.
	 */
	private final void updateSetPiece(int[] pieceData, boolean exclude) {
		if (equipSetPieces == null) {
			equipSetPieces = new Vector(1, 1);
		}

		if (exclude) {
			for (int i = 0; i < equipSetPieces.size(); ++i) {
				if (((int[]) equipSetPieces.elementAt(i))[0] == pieceData[0]) {
					equipSetPieces.removeElementAt(i);
					break;
				}
			}
		} else {
			equipSetPieces.addElement(pieceData);
		}
	}

	/**
	 * A negative setId means the item belongs to no set. Adding raises the count; removing lowers
	 * it and, when any set is active, drops all of that set's effect entries and clears setIndex.
	 * When a count reaches 5 it is capped there and that set's effect table is added and marked
	 * active; counts never stay below 0.
	 */
	private final void updateSetCount(boolean include, byte setId) {
		if (setId < 0) {
			return;
		}

		if (include) {
			++setCounts[setId];
		} else {
			--setCounts[setId];
			if (setIndex >= 0) {
				int[][] prevData;
				if ((prevData = Equipment.getEffectTable(setIndex)) != null) {
					for (int k = 0; k < prevData.length; ++k) {
						updateSetPiece(prevData[k], true);
					}
				}
			}
			setIndex = -1;
		}

		if (setCounts[setId] >= 5) {
			setCounts[setId] = 5;
			setIndex = setId;
			int[][] newData;
			if ((newData = Equipment.getEffectTable(setIndex)) != null) {
				for (int k = 0; k < newData.length; ++k) {
					updateSetPiece(newData[k], false);
				}
			}
		}

		if (setCounts[setId] < 0) {
			setCounts[setId] = 0;
		}
	}

	/**
	 * Mirrors applyEquipment with every value negated, so applying and then removing the same item
	 * returns the columns to their earlier values.
	 */
	public final void removeEquipment(Equipment equip) {
		updateSetCount(false, equip.effectByte);
		applyStatChange(4, 4, -equip.physicalDefense);
		applyStatChange(3, 4, -equip.physicalAttack);
		applyStatChange(1, 4, -equip.bloodBonus);
		applyStatChange(2, 4, -equip.magicPower);
		applyStatChange(3, 5, -equip.magicAttack);
		applyStatChange(4, 5, -equip.magicDefense);
		applyStatChange(5, 7, -equip.speed);
		applyStatChange(5, 3, -equip.critical);
		applyStatChange(5, 5, -equip.dodge);
	}

	/**
	 * Agility 45, constitution 50 and endurance 70 give 45/10 + 120/60 = 4 + 2 = 6.
	 */
	public static final int calcDodge(int constitution, int magicPower, int strength, int endurance,
			int agility) {
		return agility / 10 + (constitution + endurance) / 60;
	}

	public static final int calcMaxHp(int constitution, int magicPower, int strength, int endurance,
			int agility) {
		return constitution * 8;
	}

	public static final int calcMaxMp(int constitution, int magicPower, int strength, int endurance,
			int agility) {
		return magicPower * 7;
	}

	public static final int calcAttack(int constitution, int magicPower, int strength,
			int endurance, int agility) {
		return strength * 3;
	}

	public static final int calcDefense(int constitution, int magicPower, int strength,
			int endurance, int agility) {
		return (constitution + endurance) / 8;
	}

	public static final int calcMagicAttack(int constitution, int magicPower, int strength,
			int endurance, int agility) {
		return magicPower * 3;
	}

	public static final int calcMagicDefense(int constitution, int magicPower, int strength,
			int endurance, int agility) {
		return (magicPower + endurance) / 8;
	}

	public static final int calcSpeed(int constitution, int magicPower, int strength,
			int endurance, int agility) {
		return (constitution + agility) / 8;
	}

	/**
	 * The integer division happens first: level 2 needs 0*2*20+60 = 60, level 5 needs 1*5*20+60 =
	 * 160 and level 6 needs 2*6*20+60 = 300.
	 */
	public static final int calcExpRequired(int level) {
		return level / 3 * level * 20 + 60;
	}

	public static final Role getRole(int id) {
		return loadRole(id);
	}

	/**
	 * Reads the role.txt row keyed by the decimal id and the growth array keyed by the id followed
	 * by "a", then fills a new role through loadFromData.
	 */
	private static final Role loadRole(int id) {
		ConfigReader config = ConfigReader.open("/res/data/role.txt");
		String[] data = null;
		Role role;
		data = config.getRow(new StringBuffer().append("").append(id).toString());
		role = new Role();
		role.roleId = id;
		role.loadFromData(data, config.getArray(new StringBuffer().append(id).append("a").toString()));
		return role;
	}

	/**
	 * Redistributes an existing role's attributes: points go back to 5 per level after the first,
	 * each attribute base is rebuilt from growth rate times level plus the role.txt base value,
	 * and HP and MP are refilled. Additions, experience and skills are left as they are.
	 */
	public static final void resetRole(Role r) {
		ConfigReader config = ConfigReader.open("/res/data/role.txt");

		String[] fields = config
				.getRow(new StringBuffer().append("").append(r.roleId).toString());
		r.setStatPoints((r.getLevel() - 1) * 5);
		for (int k = 0; k < r.growthRates.length; ++k) {
			r.stats[k + 1][0] = 0;
			r.applyStatChange(1 + k, 0, r.growthRates[k] * r.getLevel());
		}

		r.applyStatChange(1, 0, Integer.parseInt(fields[4]));
		r.applyStatChange(2, 0, Integer.parseInt(fields[5]));
		r.applyStatChange(5, 0, Integer.parseInt(fields[8]));
		r.applyStatChange(3, 0, Integer.parseInt(fields[6]));
		r.applyStatChange(4, 0, Integer.parseInt(fields[7]));
		r.refillVitals();
	}

	/**
	 * Builds a role with fresh stats and only its level set; experience requirement, attributes
	 * and growth rates stay unset, and each start skill is a level-0 copy of its template.
	 */
	public static final Role createRole(int id, String name, int startLevel, int[] startSkills) {
		Role r = new Role();
		r.stats = new int[6][8];
		r.roleId = id;
		r.name = name;
		r.applyStatChange(0, 0, startLevel);
		if (startSkills != null) {
			r.skills = new Skill[startSkills.length];
			for (int k = 0; k < startSkills.length; ++k) {
				r.skills[k] = ItemManager.findSkill(startSkills[k]).copyAt(0);
			}
		}
		return r;
	}

	private final int[][] getSetPieces() {
		if (equipSetPieces == null) {
			return null;
		}
		int[][] data = new int[equipSetPieces.size()][];

		for (int k = 0; k < equipSetPieces.size(); ++k) {
			data[k] = (int[]) equipSetPieces.elementAt(k);
		}
		return data;
	}

	private final void setSetPieces(int[][] data) {
		if (equipSetPieces != null) {
			equipSetPieces.removeAllElements();
		}
		equipSetPieces = null;
		equipSetPieces = new Vector(1, 1);

		if (data != null) {
			for (int k = 0; k < data.length; ++k) {
				equipSetPieces.addElement(data[k]);
			}
		}
	}

	/**
	 * Reads the layout writeRole produces, in the same order. The stored set index is offset by
	 * 10, so a saved 9 restores -1. An exception is printed and leaves the role holding whatever
	 * was read before it.
	 */
	public static final void readRole(DataInputStream in, Role r) {
		try {
			r.roleId = in.readShort();
			r.name = in.readUTF();
			r.stats = DataStreams.readIntMatrix(in);
			r.setSetPieces(DataStreams.readIntMatrix(in));
			short skillCount;
			if ((skillCount = in.readShort()) > 0) {
				r.skills = new Skill[skillCount];
				for (int k = 0; k < skillCount; ++k) {
					r.skills[k] = ItemManager.findSkill(in.readShort())
							.copyAt(in.readInt());
				}
			}
			int[] data;
			for (int k = 0; k < r.equipment.length; ++k) {
				if ((data = DataStreams.readIntArray(in)) != null) {
					// Each saved slot holds item id, position, effect index, quality and sockets;
					// the template for the id is fetched from item category 1 and upgraded with
					// the other four values.
					Equipment template = (Equipment) ItemManager.findItem(1, data[0]);
					r.equipment[k] = template.upgrade(data[1], data[2], data[3], data[4]);
				}
			}
			r.setCounts = DataStreams.readIntArray(in);
			r.growthRates = DataStreams.readIntArray(in);
			r.setIndex = (byte) (in.readByte() - 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: short role id, UTF name, stats matrix, set-piece matrix, short skill count followed
	 * by id and spent points for each skill, one int array or null per equipment slot, set counts,
	 * growth rates, and the set index plus 10 as a byte.
	 */
	public static final void writeRole(DataOutputStream out, Role r) {
		try {
			out.writeShort(r.roleId);
			out.writeUTF(r.name);

			DataStreams.writeIntMatrix(out, r.stats);
			DataStreams.writeIntMatrix(out, r.getSetPieces());

			if (r.skills != null) {
				out.writeShort(r.skills.length);
				for (int k = 0; k < r.skills.length; ++k) {
					out.writeShort(r.skills[k].id);
					out.writeInt(r.skills[k].spentPoints);
				}
			} else {
				out.writeShort(0);
			}

			for (int k = 0; k < r.equipment.length; ++k) {
				Equipment equipped;
				if ((equipped = r.equipment[k]) != null) {
					DataStreams.writeIntArray(out,
							new int[] { equipped.id, equipped.position,
									equipped.effectIndex, equipped.quality, equipped.sockets });
				} else {
					DataStreams.writeIntArray(out, null);
				}
			}

			DataStreams.writeIntArray(out, r.setCounts);
			DataStreams.writeIntArray(out, r.growthRates);
			out.writeByte(r.setIndex + 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies stats element by element so later changes leave the copy intact, and records the
	 * current attribute points as the most that adjustStat may spend.
	 */
	public final void snapshotStats() {
		statsSnapshot = new int[stats.length][stats[0].length];
		for (int k = 0; k < statsSnapshot.length; ++k) {
			for (int j = 0; j < statsSnapshot[k].length; ++j) {
				statsSnapshot[k][j] = stats[k][j];
			}
		}

		snapshotLimit = getStatPoints();
		snapshotDelta = 0;
	}

	// returns the change of a grown attribute since the snapshot
	public final int getStatDelta(int statIndex) {
		return stats[statIndex + 1][0] - statsSnapshot[statIndex + 1][0];
	}

	/**
	 * statIndex 0-4 picks constitution through agility. Points are taken first, and the change is
	 * kept only if the attribute stays at or above its snapshot value, points stay non-negative
	 * and the net spend is between 0 and snapshotLimit; otherwise both counters are put back. With
	 * 3 points and strength 20 at the snapshot, adjustStat(2, 1) gives 21 and 2 points, while
	 * adjustStat(2, -1) at 20 is refused.
	 */
	public final void adjustStat(int statIndex, int delta) {
		setStatPoints(getStatPoints() - delta);
		snapshotDelta = snapshotDelta + delta;

		if (stats[statIndex + 1][0] + delta >= statsSnapshot[statIndex + 1][0] && getStatPoints() >= 0
				&& snapshotDelta >= 0) {
			if (snapshotDelta > snapshotLimit) {
				;// over the limit, undone below
			} else {
				applyStatChange(statIndex + 1, 0, delta);
				return;
			}
		}

		setStatPoints(getStatPoints() + delta);
		snapshotDelta -= delta;
	}

	public final void clearSnapshot() {
		snapshotLimit = 0;
		snapshotDelta = 0;
		statsSnapshot = null;
	}

	/**
	 * Undoes every change since snapshotStats, equipment columns included, and resets points to
	 * the snapshot's; clearSnapshot instead keeps the changes and only drops the copy.
	 */
	public final void restoreSnapshot() {
		for (int k = 0; k < statsSnapshot.length; ++k) {
			for (int j = 0; j < statsSnapshot[k].length; ++j) {
				stats[k][j] = statsSnapshot[k][j];
			}
		}

		snapshotDelta = 0;
		setStatPoints(snapshotLimit);
		snapshotLimit = 0;
		statsSnapshot = null;
	}
}
