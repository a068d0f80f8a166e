/*
 * Provides seven script commands, named in the constructor so that each name's array position is
 * its dispatch index. Each handler pops its arguments from args in a fixed order. Check handlers
 * answer with a BoolResult or IntValue. Reward handlers return null; they record what they granted
 * in the public items, money and expEach fields and add goods and points to the player ItemManager
 * taken at construction. isEnemy searches BattleNavigator group 2, while getGrade and addExp use
 * group 1.
 */
package unnamed;

import java.util.Vector;

// -------------------------------------------------------------------------
// Script commands for rewards, equipment and mission checks
// -------------------------------------------------------------------------

public final class GameCommands
extends Command {

    /**
     * Holds each granted item object; repeated non-equipment grants of one kind and id merge by
     * count, while each equipment grant appends a new entry.
     */
    public Vector items = new Vector();
    /**
     * Holds only the latest addJB amount, because a later call overwrites it.
     */
    public int money = 0;
    /**
     * Stores the per-fighter share of the last addExp total, truncated, so 250 over 3 fighters
     * gives 83.
     */
    public int expEach = 0;
    private ItemManager table = GameManager.getPlayerData();
    private BattleNavigator party;

    public GameCommands(BattleNavigator party) {
        this.names = new String[] { "getEquiID", "addGoods", "addJB", "addExp", "getGrade", "isEnemy", "isGetMission" };
        this.party = party;
    }

    public final Reply dispatch(Vector args, int index) {
        switch (index) {
            case 0: {
                return this.equipId(args);
            }
            case 1: {
                return this.addGoods(args);
            }
            case 2: {
                return this.addJb(args);
            }
            case 3: {
                return this.addExp(args);
            }
            case 4: {
                return this.getGrade(args);
            }
            case 5: {
                return this.isEnemy(args);
            }
            case 6: {
                return this.isGetMission(args);
            }
        }
        return null;
    }

    private final BoolResult isEnemy(Vector args) {
        int id = ((IntValue)VectorUtil.pop(args)).value;
        Fighter[] enemies = this.party.getUnitsByGroup(2);
        if (enemies == null) {
            return new BoolResult("false");
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].stats.roleId != id) continue;
            return new BoolResult("true");
        }
        return new BoolResult("false");
    }

    private final BoolResult isGetMission(Vector args) {
        int id = ((IntValue)VectorUtil.pop(args)).value;
        // True only when the quest can start and is neither accepted nor completed yet.
        if (!GameManager.questLog.canStart(id) || GameManager.questLog.isAccepted(id) || GameManager.questLog.isCompleted(id)) {
            return new BoolResult("false");
        }
        return new BoolResult("true");
    }

    private final IntValue getGrade(Vector args) {
        int total = 0;
        Fighter[] fighters = this.party.getUnitsByGroup(1);
        if (fighters == null) {
            return new IntValue(0);
        }
        for (int i = 0; i < fighters.length; ++i) {
            total += fighters[i].stats.getLevel();
        }
        // The average level truncates: levels 10, 11 and 13 sum to 34, and 34 / 3 gives 11.
        return new IntValue(total / fighters.length);
    }

    private final Reply addExp(Vector args) {
        this.expEach = ((IntValue)VectorUtil.pop(args)).value / this.party.getUnitsByGroup(1).length;
        return null;
    }

    private final Reply addJb(Vector args) {
        int amount = ((IntValue)VectorUtil.pop(args)).value;
        this.money = amount;
        this.table.addPoints(amount);
        return null;
    }

    private final Reply equipId(Vector args) {
        int level = ((IntValue)VectorUtil.pop(args)).value;
        int requiredRank = ((IntValue)VectorUtil.pop(args)).value;
        Vector candidates = new Vector(5, 1);
        int lastDigit = level % 10;
        // Rounds the level down to a multiple of 5: 27 becomes 25, 23 becomes 20, and 3 becomes 0.
        level = level / 10 * 10 + (lastDigit > 4? 5 : 0);
        if (level == 0) {
            // Levels 0 to 4 round to 0, which is mapped to tier 1.
            level = 1;
        }
        for (int i = 0; i < ItemManager.allEquipment.length; ++i) {
            if (ItemManager.allEquipment[i].requiredLevel != level || ItemManager.allEquipment[i].cost != requiredRank) continue;
            candidates.addElement(ItemManager.allEquipment[i]);
        }
        int result = 0;
        if (candidates.size() > 0) {
            // One match is picked at random; with no match the result stays 0.
            Equipment equipment = (Equipment)candidates.elementAt(UiUtil.nextRandom(candidates.size()));
            result = equipment.id;
        }
        return new IntValue(result);
    }

    private final Reply addGoods(Vector args) {
        int id = ((IntValue)VectorUtil.pop(args)).value;
        int kind = ((IntValue)VectorUtil.pop(args)).value;
        int amount = ((IntValue)VectorUtil.pop(args)).value;
        // Equipment (kind 1) pops a fourth argument, plus, and grants a fresh upgraded copy each
        // time; an unknown id returns before that pop.
        if (kind == 1) {
            Item item = ItemManager.findItem(kind, id);
            if (item == null) {
                return null;
            }
            int plus = ((IntValue)VectorUtil.pop(args)).value;
            Equipment equipment = ((Equipment)item).upgrade(0, amount, plus, 0);
            this.table.addItem(equipment, 1);
            this.items.addElement(equipment);
        } else {
            // If this command already granted the same kind and id, that entry's count grows and
            // the player table gets the amount directly.
            for (int i = 0; i < this.items.size(); ++i) {
                Item item = (Item)this.items.elementAt(i);
                if (item.kind != kind || item.id != id) continue;
                item.count += amount;
                this.table.addItemByKind(id, kind, amount);
                return null;
            }
            Item item = ItemManager.findItem(kind, id).copy(amount);
            this.table.addItem(item, amount);
            this.items.addElement(item);
        }
        return null;
    }
}
