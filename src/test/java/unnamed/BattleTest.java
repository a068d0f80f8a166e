package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs on one boot. Ordered by name: a_win needs the new game's level-1 hero, whose
 * first win must level it up, and z_lose must come last, since a lost fight ends on the title.
 * The others take the fight the one before left open, or start one (fight).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    private static boolean sawGrowth, sawRewardWindow;

    @Test
    public void a_winGivesExperienceMoneyAndGoodsThenTheMap() {
        Boot.newGame();
        StageScene scene = MainCanvas.gameData.scene;
        int x = scene.player.x, y = scene.player.y;
        ItemManager bag = GameManager.getPlayerData();
        int gold = bag.points, goods = bag.getCount(0, 1);
        fight(1);
        Role hero = hero().stats;
        int enemyLevel = enemy().stats.getLevel();
        assertEquals(1, hero.getLevel());
        while (settle()) {
            command(0);
            Boot.key(19);
        }
        // /res/hort.txt: addExp(mg * 60 * exptime), addJB(mg * 30 * moneytime), addGoods(1, 0, 1)
        assertTrue(hero.getLevel() > 1);
        assertTrue(sawGrowth && sawRewardWindow);
        assertEquals(gold + enemyLevel * 30 * GameManager.defaultSlot, bag.points);
        assertEquals(goods + 1, bag.getCount(0, 1));
        assertEquals(6, StageScene.mapId);
        assertEquals(x, MainCanvas.gameData.scene.player.x);
        assertEquals(y, MainCanvas.gameData.scene.player.y);
    }

    @Test
    public void b_attackHitsTheChosenEnemyAndTurnsGoBySpeed() {
        Battle b = fight(1);
        Fighter foe = enemy();
        command(0);
        assertEquals(11, b.battleScreen.state);
        Boot.key(19);
        int[][] order = b.navigator.turnOrder;
        assertEquals(2, order.length);
        assertTrue(order[0][1] >= order[1][1]);
        Boot.waitFor("a damage number", () -> b.floatTexts != null);
        settle();
        assertTrue(foe.stats.getHp() < foe.stats.getMaxHp());
    }

    @Test
    public void c_buyInBattleTakesTheQuantityAndChecksTheMoney() {
        Battle b = fight(1);
        ItemManager bag = GameManager.getPlayerData();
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
        assertEquals(30, bag.points);
        assertEquals(had + 2, bag.getCount(0, 31));
        Boot.key(19);
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        Boot.key(19);
        assertEquals("操作失败！金额不足！", message(b));
        assertEquals(30, bag.points);
        assertEquals(had + 2, bag.getCount(0, 31));
        Boot.key(19);
        Boot.key(18);
        assertTrue(settle());
    }

    @Test
    public void d_undoTakesBackTheChosenItem() {
        Battle b = fight(1);
        Fighter hero = hero();
        int had = stock(31);
        command(2);
        pick(b, 31);
        Boot.key(19);
        assertEquals(11, b.battleScreen.state);
        assertEquals(had - 1, GameManager.getPlayerData().getCount(0, 31));
        Boot.key(18);
        assertEquals(2, b.battleScreen.state);
        assertEquals(had, GameManager.getPlayerData().getCount(0, 31));
        assertNull(hero.loot);
        assertNull(hero.actionState);
        Boot.key(18);
        assertEquals(10, b.battleScreen.state);
    }

    @Test
    public void e_medicineRestoresTheChosenAlly() {
        Battle b = fight(1);
        Role hero = hero().stats;
        int had = stock(32);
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
    public void f_defendRaisesAttackAndDefenceForTheRound() {
        Battle b = fight(1);
        Fighter hero = hero();
        int attack = hero.stats.getAttack(), defence = hero.stats.getDefense();
        command(5);
        assertNotNull(hero.findBuff(33));
        assertEquals(attack * 2, hero.stats.getAttack());
        assertEquals(defence * 2, hero.stats.getDefense());
        assertTrue(settle());
        assertNull(hero.findBuff(33));
        assertEquals(attack, hero.stats.getAttack());
        assertEquals(defence, hero.stats.getDefense());
    }

    @Test
    public void g_skillChecksAndSpendsMp() {
        Battle b = fight(1);
        Fighter hero = hero(), foe = enemy();
        Skill skill = hero.stats.skills[0];
        hero.stats.changeMp(skill.manaCost - 1 - hero.stats.getMp());
        command(1);
        Boot.key(19);
        assertEquals("灵力值不足！", message(b));
        Boot.key(19);
        hero.stats.changeMp(hero.stats.getMaxMp());
        Boot.key(19);
        assertEquals(11, b.battleScreen.state);
        Boot.key(19);
        Boot.waitFor("the skill", () -> hero.stats.getMp() == hero.stats.getMaxMp() - skill.manaCost);
        Boot.waitFor("its damage", () -> foe.stats.getHp() < foe.stats.getMaxHp());
    }

    @Test
    public void h_fleeLosesTheTurnOrReturnsToTheMapWithNoReward() {
        Battle b = fight(1);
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
            assertEquals(round + 1, b.navigator.round);
        }
        Boot.waitFor("the map", BattleTest::onMap);
        assertEquals(gold, GameManager.getPlayerData().points);
        assertEquals(exp, GameManager.pageStack.findHistoryEntry(1).getExp());
    }

    @Test
    public void i_scriptedFightRunsItsScript() {
        if (fight(0) != null) {
            while (settle()) {
                command(0);
                Boot.key(19);
            }
        }
        GameManager.pageStack.findHistoryEntry(1).refillVitals();
        // as ScriptRunner2 fight_boss and SwapConfig type 1 start it
        Battle.setScriptName("/res/boss1.txt");
        Boot.serially(() -> MainCanvas.gameData.openShop());
        assertTrue(settle());
        Battle b = b();
        Fighter[] foes = b.navigator.getUnitsByGroup(2);
        assertEquals(34, foes[0].stats.roleId);
        assertEquals(2, foes[1].stats.roleId);
        command(3);
        assertEquals("不能逃跑！", message(b));
        Boot.key(19);
        command(5);
        assertTrue(settle());
        assertEquals(2, b.navigator.round);
        Boot.key(19);
        Boot.waitFor("the boss's talk", () -> foes[0].inTurn);
        assertEquals("狮魔", ScriptPlayer.nameTable[foes[0].stats.roleId]);
        int gold = GameManager.getPlayerData().points;
        assertTrue(!settle());
        assertTrue(GameManager.getPlayerData().points > gold);
    }

    @Test
    public void z_loseShowsDefeatThenTheTitle() {
        Battle b = fight(1);
        Role hero = hero().stats;
        hero.changeHp(1 - hero.getHp());
        for (int i = 0; !b.inDialog; i++) {
            assertTrue(i < 5);
            command(5);
            Boot.waitFor("the round", () -> b.inDialog || menuReady());
        }
        assertEquals("战斗失败！", message(b));
        Boot.key(19);
        Boot.waitFor("the title", () -> MainCanvas.currentScreen instanceof MainScreen);
    }

    /** The running fight once it asks for a command, else (monster > 0) a new one against that monster from the map. */
    private static Battle fight(int monster) {
        if (Boot.canvas == null) {
            Boot.newGame();
        }
        if (MainCanvas.gameState == 3 && settle() || monster == 0) {
            return b();
        }
        Battle.spawn(monster, 0);
        Boot.serially(() -> MainCanvas.gameData.openShop());
        assertTrue(settle());
        return b();
    }

    private static Battle b() {
        return MainCanvas.gameState == 3 ? MainCanvas.gameData.overlay : null;
    }

    private static Fighter hero() {
        return b().navigator.getUnitsByGroup(1)[0];
    }

    private static Fighter enemy() {
        return b().navigator.getUnitsByGroup(2)[0];
    }

    private static boolean onMap() {
        return MainCanvas.gameState == 2 && MainCanvas.currentScreen == MainCanvas.gameData && MainCanvas.gameData.scene != null;
    }

    private static boolean menuReady() {
        Battle b = b();
        return MainCanvas.currentScreen == MainCanvas.gameData && b != null && b.mode == 1 && b.battleScreen != null
                && b.battleScreen.state == 10 && !b.inDialog && !b.rewarding;
    }

    /** Waits for the next command (true) or the map (false), closing messages, growth and reward windows with FIRE. */
    private static boolean settle() {
        long end = System.currentTimeMillis() + 30000;
        while (!menuReady()) {
            assertTrue("the fight hangs", System.currentTimeMillis() < end);
            if (onMap()) {
                return false;
            }
            Battle b = b();
            boolean growth = b != null && (Boolean) Boot.field(b, "showLevels");
            sawGrowth |= growth;
            sawRewardWindow |= b != null && b.rewarding && MainCanvas.gameData.dialogOpen;
            boolean talk = b != null && b.navigator != null && b.navigator.fighters != null
                    && java.util.Arrays.stream(b.navigator.fighters).anyMatch(f -> f.inTurn);
            if (b != null && (b.inDialog || growth || talk || MainCanvas.gameData.dialogOpen)) {
                Boot.key(19);
            } else {
                Boot.sleep(50);
            }
        }
        return true;
    }

    /** Presses DOWN to the battle command, then FIRE. */
    private static void command(int index) {
        BattleScreen screen = b().battleScreen;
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

    private static String message(Battle b) {
        assertTrue(b.inDialog);
        return ((NpcConfig) Boot.field(b.dialog, "stageData")).labels[0];
    }

    /** The bag's count of a battle medicine, one added when there is none. */
    private static int stock(int id) {
        ItemManager bag = GameManager.getPlayerData();
        if (bag.getCount(0, id) == 0) {
            bag.addItem(ItemManager.findItem(0, id), 1);
        }
        return bag.getCount(0, id);
    }
}
