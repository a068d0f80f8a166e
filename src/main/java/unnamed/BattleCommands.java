/*
 * Turns script commands into battle actions and queries against a shared BattleNavigator. The
 * constructor registers the command names, and dispatch sends a numeric id to the handler at the
 * same position in that list. Each handler pops its arguments from the Vector in a fixed order and
 * casts each one to the wrapper type it expects: IntValue, Text, BoolResult or ArrayValue. Most
 * handlers find a fighter through findUnit's side numbering, then change its stats, buffs, planned
 * action or dialogue, or write fields on the navigator. Only getBuff, getHp and getGrade return a
 * value; the other handlers return null.
 */
package unnamed;

import java.util.Vector;

public final class BattleCommands extends Command
{
    /**
     * Holds the fighter array that findUnit and getGrade search. It is read from battle.fighters
     * in the constructor and read again after addHero spawns units, so it must be refreshed
     * whenever that array may be replaced.
     */
    private Fighter[] units;

    private BattleNavigator battle;

    public BattleCommands(BattleNavigator battle)
    {
        super();
        // The position of each name is its dispatch id: getBuff is 0 and setTalkGameOver is 29. A
        // new name needs a case with the same index in dispatch.
        names = new String[]{
            "getBuff", "setmp", "sethp", "setact", "setdefan", "setspeed",
            "setcrit", "setdodge", "gethp", "setcontor", "addBuff", "addHero",
            "setJD", "setTalk", "randomContor", "randomAllContor",
            "removeBuff", "setVisble", "setHortation", "setIsFail",
            "addPath", "reLife", "setPath", "setelf", "setsf",
            "setPos", "setTurnMax", "getGrade", "setGameOver", "setTalkGameOver"
        };

        this.units = battle.fighters;
        this.battle = battle;
    }

    /**
     * An id outside 0 to 29 falls through to null without popping any arguments.
     */
    public final Reply dispatch(Vector args, int id)
    {
        switch (id)
        {
        case 0:
            return getBuff(args);
        case 1:
            return setMp(args);
        case 2:
            return setHp(args);
        case 3:
            return setAct(args);
        case 4:
            return setDefan(args);
        case 5:
            return setSpeed(args);
        case 6:
            return setCrit(args);
        case 7:
            return setDodge(args);
        case 8:
            return getHp(args);
        case 9:
            return setContor(args);
        case 10:
            return addBuff(args);
        case 11:
            return addHero(args);
        case 12:
            return setJD(args);
        case 13:
            return setTalk(args);
        case 14:
            return randomContor(args);
        case 15:
            return randomAllContor();
        case 16:
            return removeBuff(args);
        case 17:
            return setVisible(args);
        case 18:
            return setHortation(args);
        case 19:
            return setIsFail(args);
        case 20:
            return addPath(args);
        case 21:
            return reLife(args);
        case 22:
            return setPath(args);
        case 23:
            return setElf(args);
        case 24:
            return setSf(args);
        case 25:
            return setPos(args);
        case 26:
            return setTurnMax(args);
        case 27:
            return getGrade(args);
        case 28:
            return setGameOver(args);
        case 29:
            return setTalkGameOver(args);
        }
        return null;
    }

    public final Reply setTurnMax(Vector args)
    {
        int turn = ((IntValue)VectorUtil.pop(args)).value;
        battle.roundLimit = turn;
        return null;
    }

    public final Reply setPos(Vector args)
    {
        int side = ((IntValue)(VectorUtil.pop(args))).value;
        // The second value is still popped so that the map id, x and y are read from the right
        // positions.
        VectorUtil.pop(args); // argument is ignored
        int mapId = ((IntValue)(VectorUtil.pop(args))).value;
        int x = ((IntValue)(VectorUtil.pop(args))).value;
        int y = ((IntValue)(VectorUtil.pop(args))).value;

        // Only side 0 stores a position, as the triple map id, x, y in a static field on Battle.
        // Any other side pops all five arguments and changes nothing.
        if (side == 0)
        {
            Battle.savedPosition = new int[]{mapId, x, y};
        }
        
        return null;
    }

    public final IntValue setCrit(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        // The pair of codes picks which stat changes. setSf, setSpeed and setDodge share the first
        // code 5 with setCrit and differ only in the second code.
        thisUnit.stats.applyStatChange(5, 2, val);
        return null;
    }

    public final Reply setPath(Vector args)
    {
        // setPath(name : String, obj : var)
        String name = ((Text)VectorUtil.pop(args)).text;
        // The value is passed on as popped, without a cast, so any argument type reaches
        // updateExtra.
        Object val = VectorUtil.pop(args);
        battle.updateExtra(name, val);
        return null;
    }

    public final Reply reLife(Vector args)
    {
        // side is 1-based
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int hp = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        // The fighter is revived with the hit points given by the script.
        thisUnit.revive(hp);

        return null;
    }

    public final Reply addPath(Vector args)
    {
        String name = ((Text)VectorUtil.pop(args)).text;
        Object val = VectorUtil.pop(args);

        // This differs from setPath only in calling putExtra instead of updateExtra; the arguments
        // are read the same way.
        battle.putExtra(name, val);

        return null;
    }

    public final Reply setIsFail(Vector args)
    {
        boolean state = ((BoolResult)VectorUtil.pop(args)).value;
        battle.bossFight = state;
        return null;
    }

    public final Reply setHortation(Vector args)
    {
        boolean state = ((BoolResult)VectorUtil.pop(args)).value;
        battle.grantRewards = state;
        return null;
    }

    public final Reply setVisible(Vector args)
    {
        // setVisble(side : int, state : boolean)
        int side = ((IntValue)VectorUtil.pop(args)).value;
        boolean state = ((BoolResult)VectorUtil.pop(args)).value;

        Fighter unit = findUnit(side);
        unit.setSpriteFlag(state);

        return null;
    }

    public final Reply setJD(Vector args)
    {
        int stage = ((IntValue)VectorUtil.pop(args)).value;
        battle.stage = stage;
        return null;
    }

    public final Reply removeBuff(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int buffid = ((IntValue)VectorUtil.pop(args)).value;
        Fighter unit = findUnit(side);

        // A buff id the fighter does not carry is a no-op. When it does carry it, the lookup runs
        // a second time and that result is removed.
        Buff checking = unit.findBuff(buffid);
        if (checking != null)
        {
            unit.removeBuff(unit.findBuff(buffid));
        }
        return null;
    }

    public final Reply addBuff(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int buffid = ((IntValue)VectorUtil.pop(args)).value;
        // Arguments are read in the order side, buff id, duration, amount.
        int time = ((IntValue)VectorUtil.pop(args)).value;
        int amount = ((IntValue)VectorUtil.pop(args)).value;

        Fighter unit = findUnit(side);
        // When no fighter matches the side, the call returns quietly; this is the only stat
        // handler that checks.
        if(unit == null)
            return null;

        // The buff comes from the template registered for buffid, through copyWith with the
        // script's duration and amount.
        Buff buff = Battle.findTemplate(buffid).copyWith(time, amount);
        unit.addBuff(buff);

        return null;
    }

    public final BoolResult getBuff(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int buff = ((IntValue)VectorUtil.pop(args)).value;

        Fighter unit = this.findUnit(side);
        // The reply is true exactly when findBuff finds a buff with that id on the fighter.
        if (unit.findBuff(buff) == null)
        {
            return new BoolResult(false);
        }
        else
        {
            return new BoolResult(true);
        }
    }
    
    public final Reply setMp(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int mp = ((IntValue)VectorUtil.pop(args)).value;

        Fighter unit = this.findUnit(side);
        unit.stats.setMp(mp);
        
        return null;
    }

    public final Reply addHero(Vector args)
    {
        // The argument is an array of arrays of IntValue. Each inner array becomes one int row,
        // and rows may differ in length.
        ArrayValue teamdata = (ArrayValue)VectorUtil.pop(args);
        int[][] teams = new int[teamdata.items.length][];
        for(int i = 0; i < teams.length; i++)
        {
            ArrayValue array = (ArrayValue)teamdata.items[i];
            teams[i] = new int[array.items.length];

            for(int j = 0; j < teams[i].length; j++)
            {
                teams[i][j] = ((IntValue)array.items[j]).value;
            }
        }

        // The spawn call receives the converted teams with the byte 2 and false.
        battle.spawnUnits((byte)2, teams, false);
        // The array is read again so that findUnit and getGrade see whatever battle.fighters holds
        // after spawning.
        units = battle.fighters;
        return null;
    }

    public final Reply setHp(Vector args)
    {
        int side = ((IntValue)(VectorUtil.pop(args))).value;
        int amount = ((IntValue)(VectorUtil.pop(args))).value;

        Fighter thisUnit = this.findUnit(side);
        thisUnit.stats.setHp(amount);

        return null;
    }

    public final Reply setElf(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        // The codes (2, 0) select the stat this command changes.
        thisUnit.stats.applyStatChange(2, 0, val);
        return null;
    }

    public final Reply setAct(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        // setAct and setDefan share the second code 3 and differ in the first code, 3 against 4.
        thisUnit.stats.applyStatChange(3, 3, val);
        return null;
    }

    public final IntValue setDefan(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        thisUnit.stats.applyStatChange(4, 3, val);
        return null;
    }

    public final IntValue setSf(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        thisUnit.stats.applyStatChange(5, 0, val);
        return null;
    }

    public final IntValue setSpeed(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        thisUnit.stats.applyStatChange(5, 6, val);
        return null;
    }

    public final Reply setTalk(Vector args)
    {
        // The text argument is an array of Text, one entry for each line of dialogue.
        int side = ((IntValue)VectorUtil.pop(args)).value;
        ArrayValue text = (ArrayValue)VectorUtil.pop(args);
        String[] texts = new String[text.items.length];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = ((Text)text.items[i]).text;
        }
        Fighter thisUnit = findUnit(side);
        // Builds a one-row dialogue table with one column per line. For example, texts {"Hi",
        // "Go"} give ids[0] = {roleId, roleId}, frameTypes[0] = {1, 1}, nextSteps[0] = {0, 0},
        // faces[0] = {-1, -1} and labels[0] = {"Hi", "Go"}.
        StateTable plan = new StateTable();
        plan.type = 0;
        plan.count = 1;
        plan.ids = new int[plan.count][];
        plan.frameTypes = new int[plan.count][];
        plan.nextSteps = new int[plan.count][];
        plan.faces = new int[plan.count][];
        plan.labels = new String[plan.count][];
        // No state transitions are attached to this table.
        plan.toStates = null;

        for (int j = 0; j < plan.count; j++)
        {
            plan.ids[j] = new int[texts.length];
            plan.frameTypes[j] = new int[texts.length];
            plan.nextSteps[j] = new int[texts.length];
            plan.faces[j] = new int[texts.length];
            plan.labels[j] = new String[texts.length];

            for (int k = 0; k < texts.length; k++)
            {
                plan.ids[j][k] = thisUnit.stats.roleId;
                plan.frameTypes[j][k] = 1;
                plan.nextSteps[j][k] = 0;
                plan.faces[j][k] = -1;
                plan.labels[j][k] = texts[k];
            }

        }
        // The table replaces the fighter's plan through setPlan.
        thisUnit.setPlan(plan);

        return null;
    }

    public final Reply setGameOver(Vector args)
    {
        boolean enabled = ((BoolResult)VectorUtil.pop(args)).value;

        // Unlike setTalkGameOver, this ends the fight at once: true wins and false shows defeat.
        if(enabled)
        {
            battle.winBattle();
        }
        else
        {
            battle.showDefeat();
        }
        
        return null;
    }

    public final Reply setTalkGameOver(Vector args)
    {
        // the fight ends when the pending talk closes: stage 1 won, 2 lost (Fighter.refresh);
        // setJD writes the same field, so a script keeps its own phases at 0 or from 3 up
        boolean enabled = ((BoolResult)VectorUtil.pop(args)).value;
        if(enabled)
        {
            battle.stage = 1;
        }
        else
        {
            battle.stage = 2;
        }

        return null;
    }

    public final Reply setContor(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int target = ((IntValue)VectorUtil.pop(args)).value;
        // The number of arguments depends on type: 3 normally, and 4 when type is 1, because only
        // then is a skill id popped.
        int type = ((IntValue)VectorUtil.pop(args)).value;
        int ability = 0;

        Fighter thisUnit = findUnit(side);

        if (type == 1)
        {
            ability = ((IntValue)VectorUtil.pop(args)).value;
            Skill skill = thisUnit.stats.findSkill(ability);
            // From here on, type holds the skill's kind rather than the value 1 given by the
            // script.
            type = skill.kind;

            // An automatic target is picked here only for heroType 2 fighters. A heroType 1
            // fighter whose skill kind is 1 or 2 keeps target -1.
            if (target == -1)
            {
                if (type == 1)
                {
                    if (thisUnit.heroType == 2)
                    {
                        // For example, setContor(5, -1, 1, 30) finds heroType 2 slot 1 and reads
                        // skill 30. If that skill's kind is 1, the target is a random slotIndex
                        // from getSideUnits(1, 2), and the stored action becomes [slot, 1, 30, 0].
                        int index = UiUtil.randomInRange(0, battle.getSideUnits(1, 2).length - 1);
                        target = battle.getSideUnits(1, 2)[index].slotIndex;
                    }
                }
                else if (type == 2)
                {
                    if (thisUnit.heroType == 2)
                    {
                        int index = UiUtil.randomInRange(0, battle.getSideUnits(2, 2).length - 1);
                        target = battle.getSideUnits(2, 2)[index].slotIndex;
                    }
                }
            }
        }

        // This covers both a direct type 0 and a skill whose kind is 0, for any heroType.
        if (type == 0 && target == -1)
        {
            //no target, give random
            int index = UiUtil.randomInRange(0, battle.getSideUnits(1, 2).length - 1);
            target = battle.getSideUnits(1, 2)[index].slotIndex;
        }
        
        // The existing array is reused when there is one. Its last entry is always reset to 0.
        if (thisUnit.actionState == null)
        {
            thisUnit.actionState = new int[]
            {
                target, type, ability, 0
            };
        }
        else
        {
            thisUnit.actionState[0] = target;
            thisUnit.actionState[1] = type;
            thisUnit.actionState[2] = ability;
            thisUnit.actionState[3] = 0;
        }
        return null;
    }

    /**
     * Sides 1 to 3 match heroType 1 with slotIndex side - 1, so side 2 gives slot 1. Sides above 3
     * match heroType 2 with slotIndex side - 4, so side 5 gives slot 1. Side 0 or below looks for
     * a heroType 1 slotIndex of -1 or lower. The first match is returned, and null when none
     * matches.
     */
    private Fighter findUnit(int side)
    {
        for (int k = 0; k < units.length; k++)
        {
            if (side > 3)
            {
                if ((units[k].heroType == 2) && (units[k].slotIndex == side - 4))
                    return units[k];
            }
            else
            {
                if ((units[k].heroType == 1) && (units[k].slotIndex == side - 1))
                    return units[k];
            }
        }
        return null;
    }

    public final IntValue setDodge(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int val = ((IntValue)VectorUtil.pop(args)).value;
        Fighter thisUnit = findUnit(side);
        // The codes (5, 4) select the stat changed by setDodge.
        thisUnit.stats.applyStatChange(5, 4, val);
        return null;
    }

    public final IntValue getHp(Vector args)
    {
        int side = ((IntValue)(VectorUtil.pop(args))).value;
        Fighter thisUnit = this.findUnit(side);
        // When no fighter matches the side, the reply is 0 rather than an error.
        if(thisUnit == null)
            return new IntValue(0);

        return new IntValue(thisUnit.stats.getHp());
    }

    public final IntValue getGrade(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;
        int grade = 0;
        int number = 0;

        switch(side)
        {
            // A side of -1 averages the levels of all heroType 1 fighters, and -2 does the same
            // for heroType 2. Integer division truncates, so levels 10, 11 and 13 give 34 / 3 =
            // 11.
            case -1:
                for(int i = 0; i < units.length; i++)
                {
                    if(units[i].heroType == 1)
                    {
                        number ++;
                        grade += units[i].stats.getLevel();
                    }
                }
                grade /= number;
                break;
            case -2:
                for(int i = 0; i < units.length; i++)
                {
                    if(units[i].heroType == 2)
                    {
                        number ++;
                        grade += units[i].stats.getLevel();
                    }
                }
                grade /= number;
                break;
            default:
                // Any other side returns the level of the single fighter that findUnit resolves.
                grade = findUnit(side).stats.getLevel();
                break;
        }
        
        return new IntValue(grade);
    }

    public final Reply randomContor(Vector args)
    {
        int side = ((IntValue)VectorUtil.pop(args)).value;

        Object script = VectorUtil.pop(args);
        // A null second argument still consumes a slot. It asks for a skill choice with no list
        // and the value 60, while a list of skill ids is passed with 100.
        if(script != null)
        {
            ArrayValue items = (ArrayValue)script;
            int[] skillIds = new int[items.items.length];
            for(int i = 0; i < skillIds.length; i++)
            {
                skillIds[i] = ((IntValue)items.items[i]).value;
            }

            battle.applySkill(findUnit(side), skillIds, 100);
        }
        else
        {
            battle.applySkill(findUnit(side), null, 60);
            return null;
        }

        return null;
    }

    public final Reply randomAllContor()
    {
        // Takes no arguments, so dispatch leaves the Vector untouched. Every fighter in
        // getSideUnits(2, 2) gets the same call as randomContor's null branch.
        Fighter[] roster = battle.getSideUnits(2, 2);
        for(int i = 0; i < roster.length; i++)
        {
            battle.applySkill(roster[i], null, 60);
        }
        return null;
    }
}
