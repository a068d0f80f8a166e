/*
 * Puts the player on map 7 by setting StageScene's map and spawn fields and calling
 * MainCanvas.enterMap, the same way the talk commands do. Then it works the merchant's pages, an
 * exchange that starts a boss fight, NPC 3's quest, the film's tutorial and the purchase dialog
 * with keys and direct calls. The helpers read each page's state and message through reflection on
 * the scene's normalMenuBox. bossFight is shared by the exchange test and the film test, and it
 * refreshes the static scene because the map after the fight is read from MainCanvas again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pages the merchant's talk (map 7, NPC 11, talk3) opens, the quest of NPC 3 and its film, and
 * the purchase dialog. One game runs through all, in name order: each page's test leaves the bag and
 * purse the next one counts on, and the quest (d) binds the film that the tutorial test (e) walks into.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkPagesTest {

    /**
     * Replaced by bossFight after each fight with the map scene MainCanvas holds then.
     */
    static StageScene scene;
    static ItemManager bag;

    @BeforeClass
    public static void toTheMerchant() {
        StageScene start = Boot.newGame();
        // as the talk commands map|7, playerXA|60, playerYA|190 do
        StageScene.mapId = 7;
        StageScene.savedX = 60;
        StageScene.savedY = 190;
        MainCanvas.enterMap();
        // The wait also needs a scene different from the new-game scene, so it cannot pass on the
        // start map before the switch.
        Boot.waitFor("map 7", () -> MainCanvas.gameData.scene != start && MainCanvas.gameData.scene != null
                && MainCanvas.currentScreen == MainCanvas.gameData && StageScene.mapId == 7);
        scene = MainCanvas.gameData.scene;
        bag = GameManager.getPlayerData();
        Boot.mapReady();
        Boot.hold(0x40, 300);
    }

    /** Talks to the merchant and takes choice n of 买东西, 卖东西, 换物, 请教, 降妖, 离开. */
    private static void merchant(int choice) {
        Boot.key(19);
        // Keeps confirming, at most eight more times, until the script player reaches commandType
        // 3, the command this helper waits on before moving through the choices.
        for (int i = 0; i < 8 && !(scene.isTalk && (Integer) Boot.field(Boot.field(scene, "scriptPlayer"), "commandType") == 3); i++) {
            Boot.key(19);
        }
        for (int i = 0; i < choice; i++) {
            Boot.key(14);
        }
        Boot.key(19);
    }

    private static MenuScreen page() {
        return (MenuScreen) Boot.field(scene, "normalMenuBox");
    }

    private static String message() {
        Object dialog = Boot.field(page(), "dialog");
        // Joins all the labels with '|', so a message that runs over several lines is compared
        // whole.
        return dialog == null ? null : String.join("|", ((NpcConfig) Boot.field(dialog, "config")).labels);
    }

    private static String tip() {
        // The first string of the newest entry in the toast queue.
        return ((String[]) GameManager.toastMessages.queue.lastElement())[0];
    }

    private static int count(int kind, int id) {
        return ItemManager.findItem(kind, id).count;
    }

    @Test
    public void a_j40BuyChecksMoneyAndBagRoom() {
        merchant(0);
        assertEquals(7, Boot.field(page(), "state"));
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        // Two presses of 16 set the amount to buy to 2.
        assertEquals(2, Boot.field(page(), "sellCount"));
        Boot.key(19);
        assertEquals("金钱不够", message());
        // With too little money the purchase is refused and no medicine is added.
        assertEquals(0, count(0, 1));
        Boot.key(19);
        bag.addPoints(500);
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        Boot.key(19);
        assertEquals("成功购买 金疮药X2", message());
        // The 500 added minus 400 left means the two medicines cost 100 in all.
        assertEquals(400, bag.points);
        assertEquals(2, count(0, 1));
        Boot.key(19);
        Boot.key(18);

        // the combination goods page (goUI|44|0) buys too: its detail pane shows what is taken
        scene.switchState(2, 44, 0);
        Boot.key(19);
        Boot.key(16);
        Boot.key(16);
        StringBuilder pane = new StringBuilder();
        // A Graphics stub that records only drawString text, with '|' after each piece, so the
        // detail pane can be searched for its price line.
        Boot.serially(() -> page().drawScreen(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                pane.append(text).append('|');
            }
            public Font getFont() {
                return Font.getDefaultFont();
            }
            public void setColor(int color) {}
            public int getColor() { return 0; }
            public void fillRect(int x, int y, int w, int h) {}
            public void setClip(int x, int y, int w, int h) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
        }));
        Boot.key(19);
        assertEquals("成功购买 玄铁X2", message());
        // The pane's total must match the money this purchase actually took, 400 minus the money
        // left.
        assertTrue(pane.toString(), pane.toString().contains("总价:  " + (400 - bag.points) + "|"));
        Boot.key(19);
        Boot.key(18);

        // the equipment page (goUI|11|0) with 1269 pieces in the bag: one more does not fit
        for (int i = 0; i < 1269; i++) {
            bag.addEquipment(1, 0, 0, 0, 0);
        }
        scene.switchState(2, 11, 0);
        Boot.key(19);
        Boot.key(16);
        Boot.key(19);
        assertEquals("操作失败 背包已满", message());
        // The refusal takes no money; 300 is what was left after the goods purchase cost 100.
        assertEquals(300, bag.points);
        Boot.key(19);
        Boot.key(18);
        assertNull(page());
    }

    @Test
    public void b_j41SellTakesTheItemAndPays() {
        merchant(1);
        assertEquals(6, Boot.field(page(), "state"));
        Boot.key(19);
        Boot.key(16);
        Boot.key(19);
        assertEquals("成功卖出 金疮药X1", message());
        // Selling one medicine raises the money from 300 to 305.
        assertEquals(305, bag.points);
        assertEquals(1, count(0, 1));
        Boot.key(19);
        Boot.key(18);
    }

    @Test
    public void c_j42ExchangeNeedsTheItems() {
        merchant(2);
        assertEquals(49, Boot.field(page(), "state"));
        Boot.key(19);
        // The first attempt is made without the needed goods and is refused.
        assertEquals("需要的物品不足", message());
        Boot.key(19);
        Boot.key(18);
        assertNull(page());

        bag.addItemByKind(1, 2, 1);
        merchant(2);
        Boot.key(19);
        assertEquals("交换成功", message());
        Boot.key(19);
        assertNull(page());
        assertEquals(0, count(2, 1));
        // The exchange takes the one goods item (id 1 of kind 2) and gives one of item 2 of kind
        // 0.
        assertEquals(1, count(0, 2));

        // the second exchange (swap|2, type 1) takes a 兽皮 for the boss fight of /res/boss1.txt
        bag.addItemByKind(28, 2, 1);
        // Choice 4 opens the second exchange; giving item 28 of kind 2 starts the fight that
        // bossFight plays.
        merchant(4);
        assertEquals(49, Boot.field(page(), "state"));
        Boot.key(19);
        assertEquals(0, count(2, 28));
        bossFight();
    }

    /** The fight of /res/boss1.txt: its enemies, no flight, its second phase with the boss's talk, the win. */
    private static void bossFight() {
        Boot.waitFor("the boss fight", () -> BattleTest.b() != null && BattleTest.settle());
        Battle b = BattleTest.b();
        // Group 2 holds the enemy units; the first two must be roles 34 and 43.
        Fighter[] foes = b.navigator.getUnitsByGroup(2);
        assertEquals(34, foes[0].stats.roleId);
        assertEquals(43, foes[1].stats.roleId);
        BattleTest.command(3);
        assertEquals("不能逃跑！", BattleTest.message(b));
        Boot.key(19);
        // Refills the role with id 1 before command 5, so it stays alive until round 2.
        GameManager.party.findRole(1).refillVitals();
        BattleTest.command(5);
        assertTrue(BattleTest.settle());
        assertEquals(2, b.navigator.round);
        Boot.key(19);
        Boot.waitFor("the boss's talk", () -> foes[0].inTurn);
        assertEquals("狮魔", ScriptPlayer.nameTable[foes[0].stats.roleId]);
        int gold = bag.points;
        // settle() must now return false and the gold must rise, which the test takes as the fight
        // won.
        assertFalse(BattleTest.settle());
        assertTrue(bag.points > gold);
        Boot.mapReady();
        scene = MainCanvas.gameData.scene;
    }

    @Test
    public void d_j44QuestFromNpcCountsGoodsAndPays() {
        // Places the player where the next confirm opens NPC 3's task list.
        scene.player.setPosition(120, 70);
        Boot.hold(0x40, 300);
        Boot.key(19); // the task list of NPC 3
        for (int i = 0; i < 6 && GameManager.questLog.getState(1) != 3; i++) {
            Boot.key(19);
        }
        assertEquals(3, GameManager.questLog.getState(1));
        assertEquals(2, CharacterSprite.sharedImage.filmId); // the quest's film
        bag.addItemByKind(1, 2, 1);
        // One goods item leaves the quest at state 3; the second makes it 4, matching the 1/2
        // progress t09 shows.
        assertEquals(3, GameManager.questLog.getState(1));
        bag.addItemByKind(1, 2, 1);
        assertEquals(4, GameManager.questLog.getState(1));

        int gold = bag.points;
        int exp = GameManager.party.findRole(1).getExp(), medicine = count(0, 1);
        for (int i = 0; i < 6 && GameManager.questLog.getState(1) != 5; i++) {
            Boot.key(19);
        }
        assertEquals(5, GameManager.questLog.getState(1));
        // Turning the quest in moves it to state 5, pays 100 gold, 50 exp and two medicines, and
        // takes the goods.
        assertEquals(gold + 100, bag.points);
        assertEquals(exp + 50, GameManager.party.findRole(1).getExp());
        assertEquals(medicine + 2, count(0, 1));
        assertEquals(0, count(2, 1));
        // Closes the dialogs left open so the next test starts with none showing.
        for (int i = 0; i < 6 && scene.showDialog; i++) {
            Boot.key(19);
        }
    }

    @Test
    public void e_j43FilmTutorialWaitsForItsKeysThenTheFilmGoesOn() {
        Tutorial tutorial = GameManager.tutorial;
        // Moving here starts the film the quest bound, and its tutorial becomes active.
        scene.player.setPosition(190, 150);
        Boot.waitFor("the tutorial of film 2", () -> tutorial.active);
        assertEquals(3, scene.state);
        assertEquals("按确定键继续", Boot.field(GameManager.toastMessages, "currentMessage")); // not the quest's toast before it
        // 18 does not move the tutorial on; only 19 moves it from step 0 to step 1.
        Boot.key(18);
        assertEquals(0, Boot.field(tutorial, "stepIndex"));
        assertEquals("按确定键继续", tip());
        Boot.key(19);
        assertEquals(1, Boot.field(tutorial, "stepIndex"));
        assertEquals("左软键打开菜单", tip());
        Boot.key(17);
        assertFalse(tutorial.active);
        Boot.waitFor("the film's talk", () -> scene.isTalk);
        Boot.key(19);
        // Once the film's talk has been confirmed, the shared film image is released to null.
        assertNull(CharacterSprite.sharedImage);
        bossFight(); // the film's fight_boss:1
    }

    @Test
    public void f_j45PurchaseRefusedGrantsNothingAndBackReturns() {
        // the offer the map makes when GameManager.useDefaults is off: 是 (17) opens the purchase of item 5
        scene.runCommand(new String[] { "金钱不够 是否便捷购买金钱" }, (byte) 6);
        scene.dialogPanel.setChoices(new int[] { 0 });
        Boot.key(17);
        PurchaseDialog dialog = (PurchaseDialog) MainCanvas.currentScreen;
        assertTrue(String.join("", (String[]) Boot.field(dialog, "lines")).contains("本次购买需支付信息费1元"));
        int gold = bag.points;
        // The second 17 refuses the purchase; the dialog's state goes to -1 and then back to 0,
        // the price page.
        Boot.key(17);
        Boot.waitFor("the refusal", () -> (Integer) Boot.field(dialog, "state") == -1);
        Boot.waitFor("the price page again", () -> (Integer) Boot.field(dialog, "state") == 0);
        assertEquals(gold, bag.points);
        // Neither money nor timer 5 may change after a refused purchase.
        assertEquals(0, GameManager.timers[5]);
        Boot.key(18);
        assertTrue(MainCanvas.currentScreen == MainCanvas.gameData);
        assertFalse(scene.showDialog);
    }

    @Test
    public void g_j40APercentBelowAHundredLowersThePrice() {
        // 50 percent of a price of 100 gives 50.
        assertEquals(50, Purchase.computePrice(100, false, 0, 50));
    }

    @Test
    public void g_j12ATaskListOfFiveKeepsItsRowsInItsFrame() {
        int[] bottom = new int[2]; // the frame's, the last row's
        // The stub keeps the lowest bottom of any clip 130 wide (the frame width passed) and the
        // bottom of the last string drawn; the last row must not end below the frame.
        Boot.serially(() -> GameManager.frameRenderer.drawMenu(new Graphics() {
            public void setClip(int x, int y, int w, int h) {
                bottom[0] = w == 130 ? Math.max(bottom[0], y + h) : bottom[0];
            }
            public void drawString(String text, int x, int y, int anchor) {
                bottom[1] = y + UiUtil.fontHeight;
            }
            public void setColor(int color) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
        }, "选择任务 ", new String[] { "一", "二", "三", "四", "五" }, 120, 160, 130, UiUtil.colorPaleGreen, 0));
        assertTrue(bottom[1] + " > " + bottom[0], bottom[1] <= bottom[0]);
    }

    @Test
    public void h_j43AFixedTipStaysWhereItIsPut() {
        TipQueue tips = new TipQueue();
        tips.enqueue("恭喜可以完成任务", 3);
        tips.enqueueAt("按确定键继续", 20, 295);
        // Ends the fixed tip, after which the queued toast slides in from the left.
        tips.advanceEntry(19); // the tip ends, the toast slides in from the left
        tips.enqueueAt("左软键打开菜单", 20, 295);
        tips.update();
        // A fixed tip queued while the toast is moving stays at the x it was given, 20.
        assertEquals(20, Boot.field(tips, "offsetX"));
        tips.enqueue("提示", 5);
        // A new toast must replace the fixed tip as the current message.
        assertEquals("提示", Boot.field(tips, "currentMessage"));
    }
}
