/*
 * Builds the game's static tables of buffs, medicines, combo goods, mission goods, equipment and
 * tick skills from text resources. Every loader follows one pattern: open a ConfigReader on a
 * fixed resource path, read the "count" entry, size an array by it, fetch rows keyed by the
 * decimal strings "0" up to count-1, parse fixed column positions into a fresh object, then close
 * the reader. The item loaders stamp a kind code that the file does not carry: 0 for medicines, 1
 * for equipment, 2 for mission goods and 3 for combo goods. All loaders except loadBuffs call
 * System.gc after closing.
 */
package unnamed;

// -------------------------------------------------------------------------
// Loads item, buff and skill tables from the text resources
// -------------------------------------------------------------------------

public final class DataLoader {

    /**
     * Reads eleven columns per buff row; the first ten must parse, while the eleventh, duration,
     * is optional.
     */
    public static final Buff[] loadBuffs() {
        ConfigReader reader = ConfigReader.open("/res/fight/buff.txt");
        String[] row = null;
        // Rows are looked up by index string, so the file must key them 0 to count-1; a count of 0
        // yields an empty array.
        int count = reader.getInt("count");
        Buff[] buffs = new Buff[count];
        row = null;

        for (int i = 0; i < count; i++) {
            row = reader.getRow(Integer.toString(i));
            Buff buff = new Buff();
            buff.priority = Integer.parseInt(row[0]);
            buff.label = row[1];
            buff.flags = Integer.parseInt(row[2]);
            buff.alignment = Byte.parseByte(row[3]);
            buff.visualId = Integer.parseInt(row[4]);
            buff.amount = Integer.parseInt(row[5]);
            buff.linkedBuffId = Integer.parseInt(row[6]);
            buff.iconIndex = Integer.parseInt(row[7]);
            // Column 8 is a numeric flag: any nonzero value such as 2 gives true, and only 0 gives
            // false.
            buff.percentBased = Integer.parseInt(row[8]) != 0;
            buff.extraValue = Integer.parseInt(row[9]);
            // Any exception here, whether from a missing eleventh cell or a non-numeric one, is
            // swallowed, and duration keeps whatever value a new Buff starts with.
            try {
                buff.duration = Integer.parseInt(row[10]);
            } catch (Exception ignored) {
            }

            buffs[i] = buff;
        }

        reader.close();
        return buffs;
    }

    /**
     * Medicine rows carry twelve columns, and the kind is not among them.
     */
    public static final Consumable[] loadMedicines() {
        ConfigReader reader = ConfigReader.open("/res/data/medicine.txt");
        String[] row = null;
        int count = reader.getInt("count");
        Consumable[] medicines = new Consumable[count];
        row = null;

        for (int i = 0; i < count; i++) {
            row = reader.getRow(Integer.toString(i));
            Consumable m = new Consumable();
            m.id = Integer.parseInt(row[0]);
            m.name = row[1];
            m.description = row[2];
            m.type = Integer.parseInt(row[3]);
            m.limit = Integer.parseInt(row[4]);
            m.extraValue = Integer.parseInt(row[5]);
            // Kind is fixed to 0 here, so column 6 after it is the price, not a kind code.
            m.kind = 0;
            m.price = Integer.parseInt(row[6]);
            m.effectValue = Integer.parseInt(row[7]);
            m.useScene = Byte.parseByte(row[8]);
            m.scope = Byte.parseByte(row[9]);
            m.amount = Integer.parseInt(row[10]);
            m.duration = Integer.parseInt(row[11]);
            medicines[i] = m;
        }

        reader.close();
        // Asks the VM to reclaim the row strings parsed above now that the table is built.
        System.gc();
        return medicines;
    }

    /**
     * Combo goods rows have seven columns: id, name, description, cost, price, type byte and
     * limit; the kind is stamped as 3.
     */
    public static final ComboGoodsData[] loadComboGoods() {
        String[] row = null;
        ConfigReader reader = ConfigReader.open("/res/data/combogoods.txt");
        int count = reader.getInt("count");
        ComboGoodsData[] combos = new ComboGoodsData[count];
        row = null;

        for (int i = 0; i < count; i++) {
            row = reader.getRow(Integer.toString(i));
            ComboGoodsData c = new ComboGoodsData();
            c.kind = 3;
            c.id = Integer.parseInt(row[0]);
            c.name = row[1];
            c.description = row[2];
            c.cost = Integer.parseInt(row[3]);
            c.price = Integer.parseInt(row[4]);
            c.type = Byte.parseByte(row[5]);
            c.limit = Integer.parseInt(row[6]);
            combos[i] = c;
        }

        reader.close();
        System.gc();
        return combos;
    }

    /**
     * Mission goods rows need six columns; a seventh, the limit, may be absent.
     */
    public static final MissionGoods[] loadMissionGoods() {
        String[] row = null;
        ConfigReader reader = ConfigReader.open("/res/data/missiongoods.txt");
        int count = reader.getInt("count");
        MissionGoods[] missions = new MissionGoods[count];
        row = null;

        for (int i = 0; i < count; i++) {
            row = reader.getRow(Integer.toString(i));
            MissionGoods m = new MissionGoods();
            m.kind = 2;
            m.id = Integer.parseInt(row[0]);
            m.name = row[1];
            m.description = row[2];
            m.cost = Integer.parseInt(row[3]);
            m.price = Integer.parseInt(row[4]);
            m.type = Byte.parseByte(row[5]);
            // With only six cells the limit stays at the 10 set by the MissionGoods constructor.
            if (row.length > 6) {
                m.limit = Integer.parseInt(row[6]);
            }

            missions[i] = m;
        }

        reader.close();
        System.gc();
        return missions;
    }

    /**
     * Equipment rows need eighteen columns; cost (column 4) and requiredLevel (column 5) are the
     * two fields GameCommands.equipId matches on when it picks a reward.
     */
    public static final Equipment[] loadEquipment() {
        String[] row = null;
        ConfigReader reader = ConfigReader.open("/res/data/equipment.txt");
        int count = reader.getInt("count");
        Equipment[] equipments = new Equipment[count];
        row = null;

        for (int i = 0; i < count; i++) {
            row = reader.getRow(Integer.toString(i));
            Equipment eq = new Equipment();
            eq.kind = 1;
            eq.id = Integer.parseInt(row[0]);
            eq.name = row[1];
            eq.description = row[2];
            eq.roleLimit = Integer.parseInt(row[3]);
            eq.cost = Integer.parseInt(row[4]);
            eq.requiredLevel = Integer.parseInt(row[5]);
            eq.price = Integer.parseInt(row[6]);
            eq.type = Byte.parseByte(row[7]);
            eq.bloodBonus = Integer.parseInt(row[8]);
            eq.magicPower = Integer.parseInt(row[9]);
            eq.physicalAttack = Integer.parseInt(row[10]);
            eq.physicalDefense = Integer.parseInt(row[11]);
            eq.magicAttack = Integer.parseInt(row[12]);
            eq.magicDefense = Integer.parseInt(row[13]);
            eq.speed = Integer.parseInt(row[14]);
            eq.dodge = Integer.parseInt(row[15]);
            eq.critical = Integer.parseInt(row[16]);
            eq.durability = Integer.parseInt(row[17]);
            equipments[i] = eq;
        }

        reader.close();
        System.gc();
        return equipments;
    }

    /**
     * Builds Skill records from the tick table: fifteen required columns plus an optional
     * sixteenth, the hit rate.
     */
    public static final Skill[] loadTicks() {
        String[] row = null;
        ConfigReader reader = ConfigReader.open("/res/data/tick.txt");
        int count = reader.getInt("count");
        Skill[] ticks = new Skill[count];
        row = null;

        for (int i = 0; i < ticks.length; i++) {
            Skill skill = new Skill();
            row = reader.getRow(Integer.toString(i));
            skill.id = Integer.parseInt(row[0]);
            skill.name = row[1];
            skill.description = row[2];
            skill.kind = Integer.parseInt(row[3]);
            skill.type = Byte.parseByte(row[4]);
            skill.range = Integer.parseInt(row[5]);
            skill.targetMode = Integer.parseInt(row[6]);
            skill.extra = Integer.parseInt(row[7]);
            skill.manaCost = Integer.parseInt(row[8]);
            skill.requiredPoints = Integer.parseInt(row[9]);
            skill.nextId = Integer.parseInt(row[10]);
            skill.level = Integer.parseInt(row[11]);
            skill.baseValue = Integer.parseInt(row[12]);
            skill.effectId = Integer.parseInt(row[13]);
            // The cell holds either a single int array or a table of them
            Object table = UiUtil.parseArrayOrNull(row[14]);
            if (table == null) {
                skill.effectTable = null;
            } else if (table.getClass().getName().equals("[[I")) {
                skill.effectTable = (int[][])table;
            } else {
                // Any other non-null result is cast to int[] and wrapped as a one-row table, e.g.
                // {4, 7} becomes {{4, 7}}, so effectTable is always either null or an int[][].
                skill.effectTable = new int[1][];
                skill.effectTable[0] = (int[])table;
            }

            // A row of exactly fifteen cells gets a hit rate of 100.
            if (row.length > 15) {
                skill.hitRate = Integer.parseInt(row[15]);
            } else {
                skill.hitRate = 100;
            }

            ticks[i] = skill;
        }

        reader.close();
        System.gc();
        return ticks;
    }
}
