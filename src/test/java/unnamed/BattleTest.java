/*
 * Plays a booted game through key presses and polling, and checks the battle rules against the
 * game's state: rewards, buying, medicines, defending, skills, fleeing, undo, revival, buffs,
 * actor scripts and defeat. fight() hands each test the battle already waiting for a command, or
 * starts one against monster 45 from the map, and settle() presses FIRE through messages, growth
 * panels and reward windows until the next command menu or the map. The static flags are written
 * by settle and read by the win and level-cap tests. Private fields are read through Boot.field
 * and written by set through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs on one boot. Ordered by name: a_win needs the new game's level-1 hero, whose
 * first win must level it up; h_undo brings the second hero in through film 1, for the two-member
 * jobs after it; z_lose must come last, since a lost fight ends on the title.
 * The others take the fight the one before left open, or start one (fight).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Set by settle once a growth panel or a reward window has been seen, and never cleared.
     */
    private static boolean sawGrowth, sawRewardWindow;
    /**
     * Incremented on each settle poll that finds the growth panel up; each such poll also presses
     * FIRE.
     */
    private static int growthPanels;

    @Test
    public void a_winGivesExperienceMoneyAndGoodsThenTheMap() {
        Boot.newGame();
        StageScene scene = MainCanvas.gameData.scene;
        // The spot the player stands on before the fight, which the win must return it to.
        int x = scene.player.x, y = scene.player.y;
        ItemManager bag = GameManager.getPlayerData();
        int gold = bag.points, goods = bag.getCount(0, 1);
        fight(45);
        Role hero = hero().stats;
        int enemyLevel = enemy().stats.getLevel();
        assertEquals(1, hero.getLevel());
        // Attacks each round, confirming the offered target, until settle reports the map.
        while (settle()) {
            command(0);
            Boot.key(19);
        }
        // /res/hort.txt: addExp(mg * 60 * exptime), addJB(mg * 30 * moneytime), addGoods(1, 0, 1)
        assertTrue(hero.getLevel() > 1);
        assertTrue(sawGrowth && sawRewardWindow);
        // The money rule of the reward script with mg as the enemy's level and moneytime as
        // defaultSlot: an enemy of level 3 with defaultSlot 1 adds 90.
        assertEquals(gold + enemyLevel * 30 * GameManager.defaultSlot, bag.points);
        assertEquals(goods + 1, bag.getCount(0, 1));
        assertEquals(6, StageScene.mapId);
        assertEquals(x, MainCanvas.gameData.scene.player.x);
        assertEquals(y, MainCanvas.gameData.scene.player.y);
    }

    @Test
    public void b_attackHitsTheChosenEnemyAndTurnsGoBySpeed() {
        Battle b = fight(45);
        Fighter foe = enemy();
        command(0);
        // State 11 follows a chosen action and waits for FIRE on a target; the same value follows
        // a skill or an item below.
        assertEquals(11, b.battleScreen.state);
        Boot.key(19);
        int[][] order = b.navigator.turnOrder;
        assertEquals(2, order.length);
        // The hero and the one enemy, with the row holding the larger value in column 1 first.
        assertTrue(order[0][1] >= order[1][1]);
        Boot.waitFor("a damage number", () -> b.floatTexts != null);
        settle();
        assertTrue(foe.stats.getHp() < foe.stats.getMaxHp());
    }

    @Test
    public void c_buyInBattleTakesTheQuantityAndChecksTheMoney() {
        Battle b = fight(45);
        ItemManager bag = GameManager.getPlayerData();
        // Adds the difference so the money is exactly 90, whatever it was.
        bag.addPoints(90 - bag.points);
        int had = bag.getCount(0, 31);
        command(4);
        pick(b, 31);
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        Boot.key(16);
        Boot.key(15);
        Boot.key(19);
        assertEquals("成功购买 ", message(b));
        // Two items for 60 of the 90.
        assertEquals(30, bag.points);
        assertEquals(had + 2, bag.getCount(0, 31));
        Boot.key(19);
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        Boot.key(19);
        // The larger quantity costs more than the 30 left, so money and stock stay as they were.
        assertEquals("操作失败！金额不足！", message(b));
        assertEquals(30, bag.points);
        assertEquals(had + 2, bag.getCount(0, 31));
        Boot.key(19);
        Boot.key(18);
        // Key 18 backs out of the shop and the fight asks for a command again.
        assertTrue(settle());
    }

    @Test
    public void d_medicineRestoresTheChosenAlly() {
        Battle b = fight(45);
        Role hero = hero().stats;
        int had = stock(32);
        // Empties MP so the restore can be measured from zero.
        hero.changeMp(-hero.getMp());
        command(2);
        pick(b, 32);
        Boot.key(19);
        Boot.key(19);
        settle();
        // 凝神散: 30 % of the maximum MP, through its tick.txt row (kind 3, baseValue -1)
        assertEquals(hero.getMaxMp() * 30 / 100, hero.getMp());
        assertEquals(had - 1, GameManager.getPlayerData().getCount(0, 32));
    }

    @Test
    public void e_defendRaisesAttackAndDefenceForTheRound() {
        Battle b = fight(45);
        Fighter hero = hero();
        int attack = hero.stats.getAttack(), defence = hero.stats.getDefense();
        command(5);
        // Defending applies buff 33 at once, doubling both values until the round ends.
        assertNotNull(hero.findBuff(33));
        assertEquals(attack * 2, hero.stats.getAttack());
        assertEquals(defence * 2, hero.stats.getDefense());
        assertTrue(settle());
        assertNull(hero.findBuff(33));
        assertEquals(attack, hero.stats.getAttack());
        assertEquals(defence, hero.stats.getDefense());
    }

    @Test
    public void f_skillChecksAndSpendsMp() {
        Battle b = fight(45);
        Fighter hero = hero(), foe = enemy();
        Skill skill = hero.stats.skills[0];
        int attack = hero.stats.getAttack();
        // Sets MP one below the skill's cost: with 40 MP and a cost of 10 the change is -31,
        // leaving 9.
        hero.stats.changeMp(skill.manaCost - 1 - hero.stats.getMp());
        command(1);
        Boot.key(19);
        assertEquals("灵力值不足！", message(b));
        // FIRE closes the message; MP is then refilled and the next FIRE tries the skill again.
        Boot.key(19);
        hero.stats.changeMp(hero.stats.getMaxMp());
        Boot.key(19);
        assertEquals(11, b.battleScreen.state);
        Boot.key(19);
        // The cost is taken exactly once from a full bar.
        Boot.waitFor("the skill", () -> hero.stats.getMp() == hero.stats.getMaxMp() - skill.manaCost);
        Boot.waitFor("its damage", () -> foe.stats.getHp() < foe.stats.getMaxHp());
        // 剑气's buff column 33|2|2|10|100: attack +10 on the caster for two rounds
        Boot.waitFor("its buff", () -> hero.findBuff(33) != null);
        assertEquals(attack + 10, hero.stats.getAttack());
    }

    @Test
    public void g_fleeLosesTheTurnOrReturnsToTheMapWithNoReward() {
        Battle b = fight(45);
        // Full health so failed flee rounds cannot end the fight.
        hero().stats.refillVitals();
        int gold = GameManager.getPlayerData().points, exp = hero().stats.getExp();
        for (int i = 0;; i++) {
            assertTrue(i < 10);
            int round = b.navigator.round;
            command(3);
            String text = message(b);
            Boot.key(19);
            if (text.equals("逃跑成功！")) {
                break;
            }
            assertEquals("逃跑失败！", text);
            assertTrue(settle());
            // A failed flee still uses up the round.
            assertEquals(round + 1, b.navigator.round);
        }
        Boot.waitFor("the map", BattleTest::onMap);
        assertEquals(gold, GameManager.getPlayerData().points);
        // Nothing was earned: money and the party's role 1 experience are unchanged.
        assertEquals(exp, GameManager.party.findRole(1).getExp());
    }

    @Test
    public void h_undoTakesBackTheChosenItemAndThePreviousMembersChoice() {
        // film 1, as the hero walks into its zone: 访烟 joins the fight team
        StageScene s = MainCanvas.gameData.scene;
        // Moving the player onto 260,180 starts film 1; FIRE then runs it until the scene roams
        // again.
        s.player.setPosition(260, 180);
        Boot.waitFor("film 1", () -> s.state == StageScene.STATE_FORCE);
        while (s.state != StageScene.STATE_ROAM) {
            Boot.key(19);
        }
        Battle b = fight(45);
        Fighter[] heroes = b.navigator.getUnitsByGroup(1);
        assertEquals(2, heroes.length);
        int had = stock(31);
        command(2);
        pick(b, 31);
        Boot.key(19);
        assertEquals(11, b.battleScreen.state);
        // The item is reserved as soon as it is chosen, so the bag already shows one less.
        assertEquals(had - 1, GameManager.getPlayerData().getCount(0, 31));
        Boot.key(18);
        // Back from the target choice to the item list (state 2), with the item returned.
        assertEquals(2, b.battleScreen.state);
        assertEquals(had, GameManager.getPlayerData().getCount(0, 31));
        assertNull(heroes[0].reservedItem);
        Boot.key(19);
        Boot.key(19);
        // Item and target chosen again, the turn passes to the second member.
        assertSame(heroes[1], b.battleScreen.currentFighter);
        assertEquals(had - 1, GameManager.getPlayerData().getCount(0, 31));
        // 18 in the second member's menu takes back the first member's item
        Boot.key(18);
        assertSame(heroes[0], b.battleScreen.currentFighter);
        assertEquals(10, b.battleScreen.state);
        assertEquals(had, GameManager.getPlayerData().getCount(0, 31));
        assertNull(heroes[0].reservedItem);
        assertNull(heroes[0].actionState);
    }

    @Test
    public void i_aFallenAllyIsRevivedByItsItem() {
        Battle b = fight(45);
        Fighter[] heroes = b.navigator.getUnitsByGroup(1);
        heroes[0].stats.refillVitals();
        heroes[1].stats.changeHp(-heroes[1].stats.getHp());
        command(5);
        command(5);
        assertTrue(settle());
        // Phase 4 marks the fallen member.
        assertEquals(4, heroes[1].phase);
        stock(33);
        command(2);
        pick(b, 33);
        Boot.key(19);
        // Key 14 moves the target choice off the first member, on to the fallen one.
        Boot.key(14);
        Boot.key(19);
        // 回魂香: 30 % of the maximum HP, through its tick.txt row (kind 3, baseValue 0)
        Boot.waitFor("the revive", () -> heroes[1].phase != 4);
        // A maximum of 120 HP comes back as 36.
        assertEquals(heroes[1].stats.getMaxHp() * 30 / 100, heroes[1].stats.getHp());
        settle();
    }

    @Test
    public void y_anActorsScriptsAndStepsKeepToTheirConditions() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        java.util.List<Integer> fired = new java.util.ArrayList<>();
        // a four-frame effect, held at its end: a first-frame script fires on frame 0
        Actor2 first = actor();
        first.owner = fired::add;
        first.addCommand("f==fFrist", 0, 1);
        first.render(g);
        // The condition held on the first paint, so the listener got its argument 1 once.
        assertEquals(java.util.Arrays.asList(1), fired);
        // a two-part script whose first part holds for several paints while the second never does
        Actor2 both = actor();
        both.owner = fired::add;
        both.addCommand("f>=0&x>100", 0, 2);
        for (int i = 0; i < 3; i++) {
            both.render(g);
        }
        // x>100 never held, so argument 2 never reached the list.
        assertEquals(java.util.Arrays.asList(1), fired);
        // moved on past its last step, an actor plays its first step again
        Actor2 steps = actor();
        // The script has a single step, so this moves past its last one.
        steps.nextStep();
        steps.render(g);
        assertTrue(steps.active);
    }

    @Test
    public void j_aCleansingSkillTakesBackTheDebuffsOfEveryTarget() throws ReflectiveOperationException {
        Battle b = fight(45);
        Fighter[] heroes = b.navigator.getUnitsByGroup(1);
        // 回春 as a cleansing skill (baseValue -2, no effect table) cast on both members, each under an attack -5 debuff
        Skill cleanse = ItemManager.findSkill(17).copyAt(0);
        cleanse.baseValue = -2;
        int[] attack = new int[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            attack[i] = heroes[i].stats.getAttack();
            // Each member gets an attack -5 copy of buff template 33 with flags 2, checked to take
            // effect before the skill.
            Buff debuff = Battle.findTemplate(33).copyWith(2, -5);
            debuff.flags = 2;
            heroes[i].addBuff(debuff);
            assertEquals(attack[i] - 5, heroes[i].stats.getAttack());
        }
        set(heroes[0], "skill", cleanse);
        set(heroes[0], "targets", heroes);
        // With the private skill and targets set above, onSelect(9) is run through Boot.serially.
        Boot.serially(() -> heroes[0].onSelect(9));
        for (int i = 0; i < heroes.length; i++) {
            assertNull(heroes[i].findBuff(33));
            assertEquals(attack[i], heroes[i].stats.getAttack());
        }
        // a support skill's 20 % bonus (buff 15) on 9 points adds the floor of 1.8
        assertEquals(1, FixedMath.floor(FixedMath.multiply(FixedMath.fromInt(9), FixedMath.parse("0.2"))));
    }

    @Test
    public void k_anAllyKilledWhileDefendingLosesBothBuffs() {
        Battle b = fight(45);
        Fighter[] heroes = b.navigator.getUnitsByGroup(1);
        Fighter ally = heroes[1];
        heroes[0].stats.refillVitals();
        // HP 1, so the ally falls within a few rounds while the refilled hero does not.
        ally.stats.changeHp(1 - ally.stats.getHp());
        int attack = ally.stats.getAttack(), defence = ally.stats.getDefense();
        for (int i = 0; ally.phase != 4; i++) {
            assertTrue(i < 20);
            command(5);
            command(5);
            // the second member's choice keeps its own entry of the round's history alone
            for (Object entry : ally.queuedEffects) {
                // Index 2 of each queued entry is the slot of the fighter it belongs to.
                assertEquals(ally.slotIndex, ((int[]) entry)[2]);
            }
            assertTrue(settle());
        }
        // Falling while defending leaves attack and defence back at the values read before the
        // first defend.
        assertEquals(attack, ally.stats.getAttack());
        assertEquals(defence, ally.stats.getDefense());
    }

    @Test
    public void l_aMemberAtTheLevelCapAfterALevelUpShowsNoGrowth() {
        Battle b = fight(45);
        Fighter[] heroes = b.navigator.getUnitsByGroup(1);
        Role first = heroes[0].stats, capped = heroes[1].stats;
        int level = first.getLevel(), cappedLevel = capped.getLevel();
        first.refillVitals();
        // One experience point short of the next level, so the win below levels this member up.
        first.addExp(first.getNextLevelExp() - first.getExp() - 1);
        capped.applyStatChange(0, 0, Role.maxLevel);
        growthPanels = 0;
        while (settle()) {
            command(0);
            Boot.key(19);
        }
        assertTrue(first.getLevel() > level);
        // Only the first member's level-up shows a panel; the capped one shows none.
        assertEquals(1, growthPanels);
        // Restores the capped member's level for the tests after this one.
        capped.applyStatChange(0, 0, cappedLevel);
    }

    @Test
    public void j_anEquipmentRewardFitsTheLevelRoundedDownToFive() {
        // getEquiID(level, rank) of the reward scripts: level 7 finds the level-5 青锋剑 (id 4)
        VectorUtil rewards = new VectorUtil();
        // A reward interpreter with the game's commands, over the current fight's navigator.
        rewards.addLibrary(new GameCommands(fight(45).navigator));
        // An empty variable table: the expression uses only literals.
        assertEquals(4, ((IntValue) rewards.evaluate("getEquiID(7, 0)", new java.util.Hashtable())).value);
    }

    @Test
    public void z_loseShowsDefeatThenTheTitle() {
        Battle b = fight(45);
        for (Fighter f : b.navigator.getUnitsByGroup(1)) {
            // Every member at 1 HP so the enemy's next hits end the fight.
            f.stats.changeHp(1 - f.stats.getHp());
        }
        for (int i = 0; !b.inDialog; i++) {
            assertTrue(i < 12);
            command(5);
            // Waits for the defeat message or the next command menu, whichever comes first.
            Boot.waitFor("the round", () -> b.inDialog || menuReady());
        }
        assertEquals("战斗失败！", message(b));
        Boot.key(19);
        Boot.waitFor("the title", () -> MainCanvas.currentScreen instanceof MainScreen);
        Boot.newGame(); // a new game keeps nothing of the one before: no money
        assertEquals(0, GameManager.getPlayerData().points);
    }

    /** The running fight once it asks for a command, else a new one against that monster from the map. */
    private static Battle fight(int monster) {
        // Boots a game if none is running, so a single test can run alone.
        if (Boot.canvas == null) {
            Boot.newGame();
        }
        // gameState 3 is a battle; settle returning true means it waits for a command.
        if (MainCanvas.gameState == 3 && settle()) {
            return b();
        }
        Battle.spawn(monster, 0);
        // startBattle runs through Boot.serially after spawn has chosen the monster.
        Boot.serially(() -> MainCanvas.gameData.startBattle());
        assertTrue(settle());
        return b();
    }

    private static Actor2 actor() {
        Actor2 a = new Actor2(new AnimatedSprite2("/res/fight/skill/s1.sprite", UiUtil.loadImage("/res/fight/skill/s1.png")));
        a.setScript(new int[][] { { 0, 1, 0 } });
        return a;
    }

    static Battle b() {
        return MainCanvas.gameState == 3 ? MainCanvas.gameData.battle : null;
    }

    private static Fighter hero() {
        return b().navigator.getUnitsByGroup(1)[0];
    }

    private static Fighter enemy() {
        return b().navigator.getUnitsByGroup(2)[0];
    }

    private static boolean onMap() {
        // gameState 2 with the map screen up and a scene loaded.
        return MainCanvas.gameState == 2 && MainCanvas.currentScreen == MainCanvas.gameData && MainCanvas.gameData.scene != null;
    }

    private static boolean menuReady() {
        Battle b = b();
        // Mode 1, state 10 and no dialog or reward window open: the command menu waits for a key.
        return MainCanvas.currentScreen == MainCanvas.gameData && b != null && b.mode == 1 && b.battleScreen != null
                && b.battleScreen.state == 10 && !b.inDialog && !b.rewarding;
    }

    /** Waits for the next command (true) or the map (false), closing messages, growth and reward windows with FIRE. */
    static boolean settle() {
        // The fight must reach the menu or the map within 30 seconds, else the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!menuReady()) {
            assertTrue("the fight hangs", System.currentTimeMillis() < end);
            if (onMap()) {
                return false;
            }
            Battle b = b();
            boolean growth = b != null && (Boolean) Boot.field(b, "showLevels");
            sawGrowth |= growth;
            growthPanels += growth ? 1 : 0;
            sawRewardWindow |= b != null && b.rewarding && MainCanvas.gameData.dialogOpen;
            // Any fighter still inTurn is pressed past with FIRE as well.
            boolean talk = b != null && b.navigator != null && b.navigator.fighters != null
                    && java.util.Arrays.stream(b.navigator.fighters).anyMatch(f -> f.inTurn);
            if (b != null && (b.inDialog || growth || talk || MainCanvas.gameData.dialogOpen)) {
                Boot.key(19);
            } else {
                // Nothing to close: waits 50 ms for the game to move on.
                Boot.sleep(50);
            }
        }
        return true;
    }

    /** Presses DOWN to the battle command, then FIRE. */
    static void command(int index) {
        BattleScreen screen = b().battleScreen;
        // At most six DOWN presses, so an index the menu never reaches fails instead of looping.
        for (int i = 0; screen.menuIndex != index; i++) {
            assertTrue(i < 6);
            Boot.key(14);
        }
        Boot.key(19);
    }

    /** Moves the battle's item list down to the item of that id. */
    private static void pick(Battle b, int id) {
        ItemList list = (ItemList) Boot.field(b.battleScreen, "itemList");
        for (int i = 0; list.getSelected().id != id; i++) {
            assertTrue(i < 10);
            Boot.key(14);
        }
    }

    static String message(Battle b) {
        assertTrue(b.inDialog);
        // The dialog's first label is the text it shows.
        return ((NpcConfig) Boot.field(b.dialog, "config")).labels[0];
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The bag's count of a battle medicine, one added when there is none. */
    private static int stock(int id) {
        ItemManager bag = GameManager.getPlayerData();
        // Adds one only when the bag has none, so the test has at least one to use.
        if (bag.getCount(0, id) == 0) {
            bag.addItem(ItemManager.findItem(0, id), 1);
        }
        return bag.getCount(0, id);
    }
}
