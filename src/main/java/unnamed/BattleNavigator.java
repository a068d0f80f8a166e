/*
 * Sets up and runs one battle. spawnUnits appends heroes from the role store and monsters from
 * monster.txt to one shared fighters array, and getUnitsByGroup caches the group 1 and group 2
 * subsets of it. sortTurnOrder ranks units by speed, and stepBattle is called repeatedly to
 * step the actor at currentIndex until every row is done; then nextRound and advanceTurn begin the
 * next round. When one side has no living units, winBattle or showDefeat ends the fight, and finish
 * grants loot and runs the reward script built by loadResources. releaseUnits drops all of this
 * state and must come last.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Sets up battle units, turn order and battle results.
public final class BattleNavigator {
    public Battle scene;
    public int turn;
    /**
     * Starts at 1 and is raised by advanceTurn; the stage script receives it as "count".
     */
    public int round = 1; //turn
    /**
     * Each row is {heroType group, speed, slot side, active 1 or 0}; stepBattle uses
     * columns 0 and 2 to find the acting unit.
     */
    public int[][] turnOrder;//turn order
    public boolean bossFight; //boss fight
    public boolean grantRewards = true;
    /**
     * Zero means no round limit; otherwise the absolute value is the round at which the fight
     * ends, positive through winBattle and negative through showDefeat, e.g. -10 shows defeat when
     * round reaches 10.
     */
    public int roundLimit = 0;
    /**
     * Holds heroes and enemies in spawn order; spawnUnits grows it by copying into a larger array.
     */
    public Fighter[] fighters;
    public int stage; //current stage
    /**
     * Sum of hero levels; randomized enemy spawns pass it to rollLevel as the base.
     */
    public int totalPower;
    /**
     * Opened lazily by createMonster and closed and nulled after each enemy spawn.
     */
    public ConfigReader monsterTable;
    public VectorUtil loader;
    public int currentIndex;
    public Hashtable statsTable;
    /**
     * Static, so it outlives a single battle; entries are matched by a key built from model and
     * def.
     */
    private static Vector skillCache = new Vector();     // cache of loaded skill animations
    private Hashtable extras; // extra stats
    /**
     * Both subsets are filled on the first getUnitsByGroup call and not rebuilt until
     * releaseUnits, so units added later are not in them.
     */
    private Fighter[] playerUnits;
    private Fighter[] enemyUnits;
    public GameCommands rewardCommands;     // the reward script library
    // state init
    public BattleNavigator(Battle scene) {
        this.scene = scene;
    }

    // copy of a cached skill sprite, or null when loadSkill has not loaded it
    public static final AnimatedSprite2 findSprite(String model, String def) {
        String key = new StringBuffer().append("/fight/skill/").append(model).append(
                "/fight/skill/").append(def).toString();
        for (int i = 0; i < skillCache.size(); i++) {
            AnimatedSprite2 e = (AnimatedSprite2) skillCache.elementAt(i);
            if (e.name != null && e.name.equals(key)) {
                return new AnimatedSprite2(e);
            }
        }
        return null;
    }

    //load or reuse skill sprite from cache
    public static final AnimatedSprite2 loadSkill(String model, String def) {
        for (int i = 0; i < skillCache.size(); i++) {
            AnimatedSprite2 e = (AnimatedSprite2) skillCache.elementAt(i);
            if (e.name != null && e.name.equals(
                    new StringBuffer().append("/fight/skill/").append(model).append(
                            "/fight/skill/").append(
                            def).toString())) {
                //return copy of cached sprite
                return new AnimatedSprite2(e);
            }
        }
        AnimatedSprite2 loaded = new AnimatedSprite2(
                new StringBuffer().append("/res/fight/skill/").append(def).toString(),
                new StringBuffer().append("/res/fight/skill/").append(model).toString());
        // Uses the same key form as the lookup so a later call with the same model and def finds
        // this entry.
        loaded.name = new StringBuffer().append("/fight/skill/").append(
                model).append("/fight/skill/").append(
                def).toString();
        skillCache.addElement(loaded);
        return loaded;
    }

    //spawn units for current
    public final void spawnUnits(byte side, int[][] spawn, boolean randomize) {
        int base = 0;
        if (this.fighters == null) {
            //allocate new fighter array
            this.fighters = new Fighter[spawn[0].length];
            base = 0;
        } else {
            //resize fighters array and copy existing ones
            Fighter[] arr = new Fighter[this.fighters.length + spawn[0].length];
            base = this.fighters.length;
            System.arraycopy(this.fighters, 0, arr, 0, this.fighters.length);
            this.fighters = arr;
        }
        // create hero fighters from role id
        if (side == 1) {
            for (int k = 0; k < spawn[0].length; k++) {
                this.fighters[k + base] = new Fighter(this.scene, spawn[0][k]);
                this.fighters[k + base].stats = GameManager.party.findRole(spawn[0][k]);
                this.fighters[k + base].applyStats();
                this.fighters[k + base].updateHealthMode();
                this.fighters[k + base].setPosition(Battle.columnX[0], 0);
                this.fighters[k + base].stats.buildDescription();
                this.totalPower = this.totalPower + this.fighters[k + base].stats.getLevel();
            }
        }
        // spawn enemies based on monster.txt
        else {
            for (int k = 0; k < spawn[0].length; k++) {
                // The current fighters array is passed so a monster can reuse a sprite already
                // loaded in this battle.
                this.fighters[k + base] = this.createMonster(
                        spawn[0][k], spawn[1][k], this.fighters, randomize);
                this.fighters[k + base].setPosition(Battle.columnX[1], 0);
            }
            //dispose monster.txt
            if (monsterTable != null) {
                monsterTable.close();
            }
            monsterTable = null;
        }
        //set slot positions
        switch (spawn[0].length) {
            case 1:
                this.fighters[0 + base].setPosition(
                        this.fighters[0 + base].getX(),
                        Battle.positions[1]);
                return;
            case 2:
            case 3:
                for (int k = 0; k < spawn[0].length; k++) {
                    this.fighters[k + base].setPosition(
                            this.fighters[0 + base].getX(),
                            Battle.positions[k]);
                    this.fighters[k + base].slotIndex = k;
                }
                return;
        }
    }

    //turn ordering
    public final void sortTurnOrder() {
        // Rows are rebuilt from current fighter state on every call, so speed changes reorder the
        // turns; the else branch reuses the array and assumes the fighter count is unchanged.
        if (turnOrder == null) {
            //first sort
            turnOrder = new int[this.fighters.length][];
            for (int i = 0; i < this.fighters.length; i++) {
                turnOrder[i] = new int[]{
                        this.fighters[i].heroType, this.fighters[i].stats.getSpeed(),
                        this.fighters[i].slotIndex, this.fighters[i].active ? 1 : 0};
            }
            // Exchange sort, descending by speed: speeds [5, 9, 7] become [7, 9, 5] at j=2 and [9,
            // 7, 5] at j=1, then i=1 makes no swap.
            for (int i = 0; i < turnOrder.length; i++) {
                for (int j = turnOrder.length - 1; j > i; j--) {
                    if (turnOrder[i][1] < turnOrder[j][1]) {
                        int[] tmp = turnOrder[i];
                        turnOrder[i] = turnOrder[j];
                        turnOrder[j] = tmp;
                    }
                }
            }
        } else {
            for (int i = 0; i < this.fighters.length; i++) {
                turnOrder[i] = new int[]{
                        this.fighters[i].heroType, this.fighters[i].stats.getSpeed(),
                        this.fighters[i].slotIndex, this.fighters[i].active ? 1 : 0};
            }
        }
        // Sorting here covers the else branch, whose rebuilt rows arrive in fighters order.
        for (int i = 0; i < turnOrder.length; i++) {
            for (int j = turnOrder.length - 1; j > i; j--) {
                if (turnOrder[i][1] < turnOrder[j][1]) {
                    int[] tmp = turnOrder[i];
                    turnOrder[i] = turnOrder[j];
                    turnOrder[j] = tmp;
                }
            }
        }
    }

    // runs the battle script with the current stage variables
    private final void runStageScript() {
        VectorUtil script = new VectorUtil();
        Hashtable table = new Hashtable();
        table.put("jieduan", new IntValue(this.stage));
        table.put("count", new IntValue(this.round));
        if (this.extras != null && this.extras.size() != 0) {
            Enumeration keys = extras.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = extras.get(key);
                // Keys are lowercased here, so every extras key must be a String.
                table.put(((String) key).toLowerCase(), value);
            }
        }
        script.loadFile(Battle.scriptName);
        script.addLibrary(new BattleCommands(this));
        script.run(table);
        table.clear();
    }


    /**
     * The map is created on first use.
     */
    public final void putExtra(String key, Object val) {
        if (extras == null) {
            extras = new Hashtable();
        }
        extras.put(key, val);
    }

    /**
     * Replaces only keys already present; unknown keys, or calls before any putExtra, change
     * nothing, and val must be non-null because Hashtable rejects null values.
     */
    public final void updateExtra(String key, Object val) {
        if (extras == null) {
            return;
        }
        if (extras.get(key) != null) {
            extras.remove(key);
            extras.put(key, val);
        }
    }

    //apply phase to battle
    public final void beginPhase(byte phase) {
        // Phase 2 is the enemy phase: with a stage script, stage resets to 0 and the script runs
        // instead of spawning; otherwise Battle.spawnPlan is spawned randomized and cleared so it
        // is used once.
        if (phase == 2) {
            if (Battle.scriptName != null) {
                stage = 0;
                runStageScript();
                return;
            }
            spawnUnits(phase, Battle.spawnPlan, true);
            Battle.spawnPlan = null;
            return;
        }
        // Every other phase spawns the hero role ids as a single-row plan without randomizing.
        spawnUnits(phase, new int[][]{GameManager.party.teamIds}, false);
    }

    //access to battle units by side, cached per group
    public final Fighter[] getUnitsByGroup(int group) {
        // Units are matched by heroType; only groups 1 and 2 are cached, so other groups are
        // recomputed on each call.
        if (this.playerUnits != null && group == 1) {
            return this.playerUnits;
        }
        if (this.enemyUnits != null && group == 2) {
            return this.enemyUnits;
        }
        int[] indices = null;
        // Collects matching indices, appending each at the last position after resizeArray, e.g.
        // heroTypes [1, 1, 2, 2, 2] with group 2 give [2, 3, 4].
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.fighters[i].heroType == group) {
                if (indices == null) {
                    indices = new int[]{i};
                } else {
                    indices = UiUtil.resizeArray(indices, 1);
                    indices[indices.length - 1] = i;
                }
            }
        }
        Fighter[] sel = new Fighter[indices.length];
        for (int i = 0; i < indices.length; i++) {
            sel[i] = this.fighters[indices[i]];
        }
        if (this.playerUnits == null && group == 1) {
            this.playerUnits = sel;
        }
        if (this.enemyUnits == null && group == 2) {
            this.enemyUnits = sel;
        }
        return sel;
    }

    // own side when relation is 2, the opposing side otherwise
    public final Fighter[] getUnitsForSide(int perspective, int relation) {
        // Perspective 1 maps to group 1 and anything else to group 2; relation 2 returns that
        // group and any other relation the opposite one, e.g. (1, 1) gives the enemies.
        if (relation == 2) {
            if (perspective == 1) {
                return this.getUnitsByGroup(1);
            }
            return this.getUnitsByGroup(2);
        }
        if (perspective == 1) {
            return this.getUnitsByGroup(2);
        }
        return this.getUnitsByGroup(1);
    }

    //alive list index
    private final int[] getAliveIndices(Fighter[] units) {
        // A unit counts unless its phase is 4, though a phase 4 unit still marked targeted is
        // kept; the result is null, not empty, when nothing qualifies.
        int[] result = null;
        for (int i = 0; i < units.length; i++) {
            if (units[i].phase != 4 || units[i].targeted) {
                if (result == null) {
                    result = new int[]{i};
                } else {
                    result = UiUtil.resizeArray(result, 1);
                    result[result.length - 1] = i;
                }
            }
        }
        return result;
    }

    //alive list
    public final Fighter[] getAliveUnits(Fighter[] units) {
        int[] alive = null;
        Fighter[] result;
        if ((alive = getAliveIndices(units)) != null) {
            result = new Fighter[alive.length];
            for (int j = 0; j < result.length; j++) {
                result[j] = units[alive[j]];
            }
            return result;
        }
        // Null signals a side with no living units, which stepBattle uses to end the fight.
        return null;
    }

    //alive units by side
    public final Fighter[] getSideUnits(int perspective, int relation) {
        return getAliveUnits(this.getUnitsForSide(perspective, relation));
    }

    //unit by position
    public final Fighter findUnitByPosition(int group, int slot) {
        // Searches the group's own units, dead ones included, by slot; returns null when no slot
        // matches.
        Fighter u = null;
        Fighter[] units = this.getUnitsForSide(group, 2);
        for (int i = 0; i < units.length; i++) {
            if (units[i].slotIndex == slot) {
                u = units[i];
                break;
            }
        }
        return u;
    }

    //pick targets before act
    public final Fighter[] pickTargets(int perspective, int relation, int slot, int mode) {
        return selectTargets(getSideUnits(perspective, relation), slot, mode);
    }

    //select targets
    private final Fighter[] selectTargets(Fighter[] units, int slot, int mode) {
        // Mode 1 takes the last unit in the given slot, else a random one; mode 2 with more
        // than two units takes units[slot] plus a different random index from 0..2, e.g. slot 1
        // pairs units[1] with units[0] or units[2]; mode 3 returns all; any other mode returns
        // null.
        switch (mode) {
            case 1: {
                Fighter[] sel = new Fighter[1];
                for (int i = 0; i < units.length; i++) {
                    if (units[i].slotIndex == slot) {
                        sel[0] = units[i];
                    }
                }
                if (sel[0] != null) {
                    return sel;
                } else {
                    sel[0] = units[UiUtil.randomInRange(0, units.length - 1)];
                    return sel;
                }
            }
            case 2: {
                if (units.length > 2) {
                    Fighter[] targets = new Fighter[2];
                    targets[0] = units[slot];
                    int k = UiUtil.randomInRange(0, 2);
                    while (k == slot) {
                        k = UiUtil.randomInRange(0, 2);
                    }
                    targets[1] = units[k];
                    return targets;
                }
                return units;
            }
            case 3:
                return units;
            default:
                return null;
        }
    }

    // battle end handling
    public final void showDefeat() {
        // Boss fights set result mode 3, others 2.
        this.scene.pendingAction = bossFight ? 3 : 2;
        this.scene.showMessage(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
    }

    public final void winBattle() {
        finish(this.grantRewards);
    }

    /**
     * Called repeatedly; the scene's finished flag holds further steps while an actor's completed
     * action is pending.
     */
    public final void stepBattle() {
        if (this.scene.rewarding) {
            return;
        }
        if (this.scene.finished) {
            return;
        }
        //read alive units on both sides
        Fighter[] players = getSideUnits(1, 2);
        Fighter[] enemies = getSideUnits(1, 1);
        if (players != null && enemies != null) {
            // Past the last row the round is over, but the next one starts only once no message
            // box is showing.
            if (this.currentIndex >= this.turnOrder.length) {
                if (this.scene.dialog == null) {
                    nextRound();
                    advanceTurn();
                }
                return;
            }
            Fighter actor = this.findUnitByPosition(turnOrder[this.currentIndex][0],
                    turnOrder[this.currentIndex][2]);
            // Dead actors are skipped by recursion, which is bounded by the remaining rows.
            if (actor.phase == 4) {
                //skip dead units
                this.currentIndex = this.currentIndex + 1;
                this.scene.finished = false;
                stepBattle();
                return;
            } else if (actor.advanceStep()) {
                this.currentIndex = this.currentIndex + 1;
                // An actionState[1] of -1 leaves finished false, so the next call moves straight
                // to the following actor.
                if (actor.actionState[1] == -1) {
                    this.scene.finished = false;
                    return;
                }
                this.scene.finished = true;
            }
            return;
        }
        // Both outcomes wait for any open message box; no living enemies ends through winBattle,
        // otherwise the heroes lost.
        if (this.scene.dialog == null) {
            if (enemies == null) {
                winBattle();
                return;
            }
            showDefeat();
        }
    }

    //prepare resources
    public final void loadResources() {
        // Needs at least one enemy. The loop tracks the latest rise in rank between neighbours,
        // e.g. ranks [1, 3, 2] set mt to 3 and mg to the second enemy's level, raised to the
        // third's if that is higher. Must run before finish, which uses loader and statsTable.
        this.loader = new VectorUtil();
        Fighter[] enemies = this.getUnitsByGroup(2);
        int best = 0;
        int maxLv = enemies[0].stats.getLevel();
        int maxRank = enemies[0].rank;
        for (int i = 0; i < enemies.length - 1; i++) {
            if (enemies[i].rank < enemies[i + 1].rank) {
                best = i + 1;
                maxRank = enemies[i + 1].rank;
                maxLv = enemies[i + 1].stats.getLevel();
            }
            if (best != 0) {
                if (enemies[i].stats.getLevel() < enemies[i + 1].stats.getLevel()) {
                    maxLv = enemies[i + 1].stats.getLevel();
                }
            }
        }
        // read battle details
        this.statsTable = new Hashtable();
        this.statsTable.put("mg", new IntValue(maxLv));
        this.statsTable.put("mt", new IntValue(maxRank));
        this.statsTable.put("mn", new IntValue(enemies.length));
        this.statsTable.put("exptime", new IntValue(GameManager.defaultLevel));
        this.statsTable.put("equtime", new IntValue(GameManager.maxSlots));
        this.statsTable.put("moneytime", new IntValue(GameManager.defaultSlot));
        //reward settings
        loader.loadFile("/res/hort.txt");
        //load results
        this.rewardCommands = new GameCommands(this);
        loader.addLibrary(this.rewardCommands);
    }

    //process result
    private final void finish(boolean withRewards) {
        // Pending loot is granted and cleared first, so it is never granted twice.
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.fighters[i].reservedItem != null) {
                GameManager.getPlayerData().addItem(this.fighters[i].reservedItem, 1);
                this.fighters[i].reservedItem = null;
            }
        }
        //show result
        if (!withRewards) {
            this.scene.showMessage(new String[]{"\u6218\u6597\u80dc\u5229"});
            this.scene.finished = true;
            this.scene.pendingAction = 3;
            return;
        }
        loader.run(this.statsTable);
        //roll for drop
        int[] roleIds = new int[this.enemyUnits.length];
        for (int i = 0; i < roleIds.length; i++) {
            roleIds[i] = this.enemyUnits[i].stats.roleId;
        }
        Item[] drops = null;
        if ((drops = GameManager.questLog.recordKills(roleIds, 50)) != null) {
            for (int i = 0; i < drops.length; i++) {
                GameManager.getPlayerData().addItem(drops[i], 1);
            }
        }
        this.scene.setReward(this.rewardCommands);
    }

    //advance round
    public final void nextRound() {
        // Requires the cached hero list; hero loot is granted and flags cleared, then every
        // fighter is reset and has its buffs ticked once per round.
        this.currentIndex = 0;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].reservedItem != null) {
                GameManager.getPlayerData().addItem(playerUnits[i].reservedItem, 1);
            }
            playerUnits[i].targetsFallen = false;
            playerUnits[i].targeted = false;
            playerUnits[i].reservedItem = null;
            playerUnits[i].canAct = false;
        }
        for (int i = 0; i < this.fighters.length; i++) {
            fighters[i].resetState();
            fighters[i].tickBuffs();
        }
        // Starting from -1 makes nextUnit search from index 0 for the first living hero.
        this.scene.battleScreen.selected = nextUnit(playerUnits, -1);
        this.scene.battleScreen.currentFighter = playerUnits[this.scene.battleScreen.selected];
        this.scene.setView(10, 0);
    }

    //refresh battle
    public final void resetBattle() {
        // Enemy actions come from the stage script when one exists, else each enemy gets
        // applyDefaultSkill; the turn order is then rebuilt.
        this.scene.battleScreen.reset();
        this.scene.phaseCount = 0;
        if (Battle.scriptName != null) {
            runStageScript();
        } else {
            for (int i = 0; i < this.enemyUnits.length; i++) {
                applyDefaultSkill(this.enemyUnits[i]);
            }
        }
        sortTurnOrder();
    }

    /**
     * Moves one past i to the next living unit, or clamps to the last index when past the end,
     * e.g. length 3 and i 2 give 2.
     */
    public final int nextUnit(Fighter[] fs, int i) {
        i += 1;
        int idx;
        if (i < fs.length) {
            idx = findNextAlive(fs, i, true);
        } else {
            idx = fs.length - 1;
        }
        // A chosen unit with a positive actionState[3] yields -1 and triggers resetBattle.
        if (fs[idx].actionState != null && fs[idx].actionState[3] > 0 || idx >= fs.length) {
            idx = -1;
            resetBattle();
        }
        return idx;
    }

    //next round handler
    private final void advanceTurn() {
        // With roundLimit 5, round 5 calls winBattle, which finishes with grantRewards.
        this.round += 1;
        if (this.roundLimit != 0) {
            int limit = Math.abs(this.roundLimit);
            if (this.round >= limit) {
                if (this.roundLimit > 0) {
                    winBattle();
                    return;
                }
                showDefeat();
                return;
            }
        }
    }

    //next counting
    public final int findNextAlive(Fighter[] units, int idx, boolean skipDead) {
        // Advances with wrap-around while units are dead, e.g. length 3 with index 2 dead moves to
        // 0; with skipDead false the index is returned unchanged.
        while (idx < units.length && skipDead && units[idx].phase == 4) {
            idx = ((idx) + 1) % units.length;
        }
        return idx;
    }

    //more calculating
    public final int findNextTarget(Fighter[] units, int i, int step, boolean skipDead) {
        // Steps by UiUtil.cycleIndex and recurses with the same step while the landed unit is dead
        // and skipDead is set.
        int k = UiUtil.cycleIndex(i, units.length, step);
        if (units[k].phase == 4 && skipDead) {
            k = findNextTarget(units, k, step, skipDead);
        }
        return k;
    }

    //attack
    public final void applyDefaultSkill(Fighter attacker) {
        // Gives a 50 percent chance of a random skill from the attacker's own list.
        this.applySkill(attacker, null, 50);
    }

    //use skill
    public final void applySkill(Fighter attacker, int[] skillIds, int percent) {
        Skill skill = null;
        int i;
        // Default target is a random index among group 1, since perspective 2 with relation 1
        // selects the side opposite group 2.
        int rand = UiUtil.randomInRange(0, getUnitsForSide(2, 1).length - 1);
        if (attacker.stats.skills != null && UiUtil.chance(percent)) {
            i = 0;
            if (skillIds == null) {
                i = UiUtil.randomInRange(0, attacker.stats.skills.length - 1);
                skill = attacker.stats.skills[i];
            } else {
                i = UiUtil.randomElement(skillIds);
                skill = attacker.stats.findSkill(i);
            }
            // Target type 2 rerolls the index among group 2 units.
            switch (skill.kind) {
                case 2:
                    rand = UiUtil.randomInRange(0, getUnitsByGroup(2).length - 1);
                    break;
            }
            attacker.setState( rand, skill.kind, skill.id);
            return;
        } else {
            // Without skills, or when the chance fails, a plain action with type 0 and power 0 is
            // set.
            attacker.setState( rand, 0, 0);
        }
    }

    /**
     * Mode 0 picks from base-2 to base+1 with a floor of 1, e.g. base 5 gives 3 to 6 and base 0
     * gives 1; any other mode returns base+2.
     */
    private final int rollLevel(int base, int mode) {
        int n = 0;
        if (mode == 0) {
            if ((n = UiUtil.randomInRange(base - 2, base + 1)) < 1) {
                n = 1;
            }
        } else {
            n = base + 2;
        }
        return n;
    }

    //find skill by key
    public static final AnimatedSprite2 findFighterSprite(Fighter[] fighters, String specifier) {
        // Returns the fighter's own sprite instance, not a copy; null slots are skipped and null
        // means no match.
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != null && fighters[i].sprite.name != null &&
                    fighters[i].sprite.name.equals(
                            specifier)) {
                return fighters[i].sprite;
            }
        }
        return null;
    }

    //create monster unit
    private final Fighter createMonster(int roleId, int level, Fighter[] reuse, boolean random) {
        // Only the first row with a matching role id is used, and null is returned when none
        // matches.
        if (monsterTable == null) {
            monsterTable = ConfigReader.open("/res/fight/monster.txt");
        }
        Fighter f = null;
        int count = monsterTable.getInt("count");
        AnimatedSprite2 cached;
        for (int i = 0; i < count; i++) {
            String[] vals = monsterTable.getRow(Integer.toString(i));
            if (Integer.parseInt(vals[0]) != roleId) {
                continue;
            }
            // The sprite key is vals[2] followed by vals[1]; a fighter already holding that key
            // lends its sprite instead of a new load.
            if ((cached = findFighterSprite(
                    reuse,
                    new StringBuffer().append(vals[2]).append(vals[1]).toString())) !=
                    null) {
                f = new Fighter(this.scene, cached,
                        Integer.parseInt(vals[3]) == 1);
            } else {
                f = new Fighter(this.scene, vals[2], vals[1],
                        Integer.parseInt(vals[3]) == 1);
            }
            f.rank = Integer.parseInt(vals[12]);
            if (random) {
                // Randomized spawns replace the given level with a value derived from totalPower
                // and the monster's rank.
                level = rollLevel(this.totalPower, f.rank);
            }
            f.stats = Role.createRole(roleId, vals[4], level,
                    (int[]) UiUtil.parseArrayOrNull(vals[6]));
            Integer.parseInt(vals[5]);
            try {
                VectorUtil script = new VectorUtil();
                Hashtable scope = new Hashtable();
                // Each stat expression is evaluated with g bound to the level.
                scope.put("g", new IntValue(level));
                int hp = ((IntValue) script.evaluate(vals[7], scope)).value;
                f.stats.applyStatChange(1, 0, hp);
                int mp = ((IntValue) script.evaluate(vals[8], scope)).value;
                f.stats.applyStatChange(2, 0, mp);
                int atk = ((IntValue) script.evaluate(vals[9], scope)).value;
                f.stats.applyStatChange(3, 0, atk);
                int def = ((IntValue) script.evaluate(vals[10], scope)).value;
                f.stats.applyStatChange(4, 0, def);
                int spd = ((IntValue) script.evaluate(vals[11], scope)).value;
                f.stats.applyStatChange(5, 0, spd);
                int crit = ((IntValue) script.evaluate(vals[13], scope)).value;
                f.stats.applyStatChange(5, 2, crit);
                f.stats.refillVitals();
                f.stats.buildDescription();
                scope.clear();
            } catch (Exception e) {

            }
            break;
        }
        return f;
    }

    //prepare battle resources
    public final void prepareUnits() {
        // Heroes at 0 hp are raised to 1, then buffs and bonuses are cleared.
        int k = 0;
        Fighter[] fs;
        for (k = 0; k < this.playerUnits.length; k++) {
            if (this.playerUnits[k].stats.getHp() == 0) {
                this.playerUnits[k].stats.changeHp(1);
            }
        }
        fs = this.getUnitsByGroup(1);
        for (k = 0; k < fs.length; k++) {
            fs[k].clearBuffs();
            fs[k].stats.clearBonuses();
        }
        // The saved map position is restored once and then cleared.
        if (Battle.savedPosition != null) {
            StageScene.mapId = Battle.savedPosition[0];
            StageScene.savedX = Battle.savedPosition[1];
            StageScene.savedY = Battle.savedPosition[2];
            Battle.savedPosition = null;
        }
    }

    //release battle resources
    public final void releaseUnits() {
        // Clears the scene too, so no other method may be called on this navigator afterwards.
        this.fighters = null;
        this.playerUnits = null;
        this.enemyUnits = null;
        this.turnOrder = null;
        this.scene = null;
        System.gc();
    }

}
