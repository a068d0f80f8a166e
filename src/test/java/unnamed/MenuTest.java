/*
 * Drives the map's in-game menu with key presses on one shared game and checks what each page does
 * to the hero, the bag, the money and the save slots. The helpers find the open MenuScreen through
 * the scene's normalMenuBox field and its message through the dialog's config, so each assertion
 * reads the game's own state rather than anything the test keeps. keys() waits for a painted frame
 * after every press, so a selection has moved before the next press or check. The static fields
 * carry the bag, the first party member and the values t10 saved into the later tests that compare
 * against them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (left soft key on the map) and loading a save from the title.
 * One boot for the class; the tests run in name order because later ones build on the game
 * the earlier ones leave: unequip takes off what equip put on, load reads the save slot that
 * save wrote, and the title load starts from the title the system page's quit leads to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Reassigned after each load in t11 and t13, so later counts and money checks read the player
     * data GameManager holds after that load.
     */
    static ItemManager bag;
    /**
     * The party's first member at boot; it is not looked up again after a load, and t13 checks
     * only the party size.
     */
    static Role hero;
    // what the save in t10 wrote
    static int savedMoney, savedMedicine, savedX, savedY;

    /**
     * Boots a single new game that every test shares, so no test may assume a fresh bag or hero.
     */
    @BeforeClass
    public static void newGame() {
        Boot.newGame();
        bag = GameManager.getPlayerData();
        hero = GameManager.party.findRole(GameManager.party.memberIds[0]);
    }

    private static MenuScreen menu() {
        // Null while the menu is closed; open() and close() both use that null to tell whether the
        // menu is shown.
        return (MenuScreen) Boot.field(MainCanvas.gameData.scene, "normalMenuBox");
    }

    /** The first line of the message or choice box the menu shows, or null. */
    private static String shown() {
        DialogPanel d = (DialogPanel) Boot.field(menu(), "dialog");
        // Only the first label is returned, so a message is compared by its opening line alone.
        return d == null ? null : ((NpcConfig) Boot.field(d, "config")).labels[0];
    }

    /**
     * Presses game keys on the display's event thread as Boot.key does, but instead of a fixed pause
     * waits for one frame painted (the bag grid moves its selection there).
     */
    private static void keys(int... codes) {
        for (int c : codes) {
            // The press runs through Boot.serially, so the canvas handles it on the display's
            // event thread and not on the test thread.
            Boot.serially(() -> Boot.canvas.keyPressed(Boot.raw(c)));
            Boot.canvas.repaint();
            // serviceRepaints blocks until the requested frame is painted, which is where the bag
            // grid moves its selection.
            Boot.canvas.serviceRepaints();
        }
    }

    /** From the map: opens the menu, waits for its slide-in and enters main entry n. */
    private static void open(int entry) {
        // The poll presses 17 only while no menu exists, so a repeated poll does not press it
        // again once the menu is up.
        Boot.waitFor("the menu and its slide-in", () -> {
            if (menu() == null) {
                keys(17);
            }
            // Key presses are not taken while cooldown is above zero, so the test waits for it to
            // reach 0 before pressing 14 and 19.
            return menu() != null && ((Integer) Boot.field(menu(), "cooldown")).intValue() == 0;
        });
        // Each 14 moves the selection down one main entry; for example, open(6) presses 14 six
        // times and then 19.
        for (int i = 0; i < entry; i++) {
            keys(14);
        }
        keys(19);
    }

    private static void close() {
        // Presses 18 until the menu field becomes null; more than eight presses fails the test
        // instead of looping forever on a menu that never closes.
        for (int i = 0; menu() != null; i++) {
            assertTrue("the menu does not close", i < 8);
            keys(18);
        }
    }

    private static int count(int kind, int id) {
        // Reads the count on the item record ItemManager.findItem returns for (kind, id);
        // addItemByKind takes the id first, so addItemByKind(1, 0, 2) shows up in count(0, 1).
        return ItemManager.findItem(kind, id).count;
    }

    private static int swordsInBag() {
        // A null array means there are no kind-0 pieces, which counts as 0.
        Equipment[] e = bag.getEquipment(0);
        return e == null ? 0 : e.length;
    }

    @Test
    public void t01_menuOpensItsSevenEntriesAndCloses() {
        open(0);
        assertEquals(StageScene.STATE_DIALOG, MainCanvas.gameData.scene.state);
        int[] pages = new int[7];
        // Each pass records the page the current entry opened, then presses 18 to leave it, 14 to
        // move down and 19 to enter the next entry, so pages holds entries 0 to 6 in order.
        for (int i = 0; i < 7; i++) {
            pages[i] = menu().state;
            keys(18, 14, 19);
        }
        assertArrayEquals(new int[] { 3, 1, 4, 14, 13, 5, 15 }, pages);
        close();
        assertEquals(StageScene.STATE_ROAM, MainCanvas.gameData.scene.state);
    }

    @Test
    public void t02_attributePointsAreSpentConfirmedOrCancelled() {
        // stats[1][0] is the stat the two 16 presses below raise; more than two free points are
        // needed so that some remain for the final spend.
        int free = hero.getStatPoints(), con = hero.stats[1][0];
        assertTrue(free > 2);
        open(0);
        keys(19, 16, 16, 19);
        assertEquals("加点成功!", shown());
        assertEquals(free - 2, hero.getStatPoints());
        assertEquals(con + 2, hero.stats[1][0]);
        // Two points were spent and confirmed; this time one 16 is pressed and then 18 backs out,
        // so neither the free points nor the stat may change.
        keys(19, 16, 18);
        assertEquals(free - 2, hero.getStatPoints());
        assertEquals(con + 2, hero.stats[1][0]);
        keys(19);
        // Presses 16 free - 2 times to spend what is left; with free = 5 that is three presses,
        // which brings the free points to 0.
        for (int i = 2; i < free; i++) {
            keys(16);
        }
        // With no points left, entering the page again gives the "no points to assign" message
        // instead of the stat page.
        keys(19, 19, 19);
        assertEquals(0, hero.getStatPoints());
        assertEquals("抱歉，没有可分配的点", shown());
        keys(19);
        close();
    }

    @Test
    public void t03_medicineHealsButNotAtFullHpAndAPillAddsPoints() {
        bag.addItemByKind(1, 0, 2);
        bag.addItemByKind(12, 0, 1);
        // Full HP makes the first use fail, and the count check after it shows the failed use took
        // no medicine.
        hero.refillVitals();
        open(1);
        keys(19, 19, 19, 19);
        assertEquals("血已满，使用失败", shown());
        assertEquals(2, count(0, 1));
        keys(19);
        // After losing 30 HP the next use must heal back to the maximum and take one of the two
        // medicines.
        hero.changeHp(-30);
        keys(19, 19);
        assertEquals("使用成功", shown());
        assertEquals(hero.getMaxHp(), hero.getHp());
        assertEquals(1, count(0, 1));
        int free = hero.getStatPoints();
        // 16 moves to the pill added above; using it adds two stat points and uses up the only
        // pill.
        keys(19, 16, 19, 19);
        assertEquals("使用成功，加2点属性值！", shown());
        assertEquals(free + 2, hero.getStatPoints());
        assertEquals(0, count(0, 12));
        keys(19);
        close();
    }

    @Test
    public void t04_discardDropsAConsumableButNotAMissionGood() {
        bag.addItemByKind(1, 0, 1);
        // Adds one of item 2 of kind 1, which count(2, 1) reads; the discard below must be refused
        // for it.
        bag.addItemByKind(1, 2, 1);
        int medicine = count(0, 1);
        open(1);
        keys(19, 19, 19, 14, 14, 19);
        assertEquals("丢弃成功！", shown());
        assertEquals(medicine - 1, count(0, 1));
        // Backs out, moves down twice to the mission good and tries to discard it; its count stays
        // 1.
        keys(19, 18, 14, 14, 19, 19, 14, 19);
        assertEquals("不能丢弃！", shown());
        assertEquals(1, count(2, 1));
        keys(19);
        close();
    }

    @Test
    public void t05_equipChecksTheLevelChangesStatsAndReturnsTheOldPiece() {
        // Piece id 4 comes first in the list; the hero's level is too low for it, so the first
        // equip attempt is refused and the slot stays empty.
        bag.addEquipment(4, 0, 0, 0, 0);
        bag.addEquipment(1, 0, 0, 0, 0);
        bag.addEquipment(1, 0, 0, 0, 0);
        int attack = hero.getAttack();
        open(2);
        keys(19, 19, 19, 19);
        assertEquals("等级不够，不能装备！", shown());
        assertNull(hero.equipment[0]);
        keys(19, 16, 19);
        assertEquals(1, hero.equipment[0].id);
        assertEquals(attack + 10, hero.getAttack());
        // Three pieces were added and one of them is now worn, leaving 2 in the bag.
        assertEquals(2, swordsInBag());
        // Equips the second id-1 piece over the first: the attack stays at +10 and the bag still
        // holds 2, because the piece taken off goes back to the bag.
        keys(19, 19, 16, 19);
        assertEquals(attack + 10, hero.getAttack());
        assertEquals(2, swordsInBag());
        close();
    }

    @Test
    public void t06_unequipReturnsThePieceToTheBag() {
        int attack = hero.getAttack();
        open(2);
        // Unequips the id-1 piece t05 left on the hero, so the attack falls by 10 and the bag goes
        // from 2 pieces to 3.
        keys(19, 19, 14, 14, 19);
        assertEquals("卸载成功", shown());
        assertNull(hero.equipment[0]);
        assertEquals(attack - 10, hero.getAttack());
        assertEquals(3, swordsInBag());
        keys(19);
        close();
    }

    @Test
    public void t07_skillPointsUpgradeASkillUntilTopOrNoPointsLeft() {
        int points = hero.getSkillPoints();
        open(3);
        // The first point raises skill 0 to id 21; the second point only counts toward the next
        // level.
        keys(19, 19);
        assertEquals("加点成功 技能已升级", shown());
        assertEquals(21, hero.skills[0].id);
        keys(19, 19);
        assertEquals("加点成功", shown());
        // The next point raises the skill to 22, and the press after that is refused as top level;
        // three points are spent in all.
        keys(19, 19, 19, 19);
        assertEquals("已到顶级", shown());
        assertEquals(22, hero.skills[0].id);
        assertEquals(points - 3, hero.getSkillPoints());
        // Sets the skill points to zero so the next attempt must fail for lack of points.
        hero.addSkillPoints(-hero.getSkillPoints());
        keys(19, 19);
        assertEquals("技能点不够", shown());
        keys(19);
        close();
    }

    @Test
    public void t07b_pointsPastASkillsLevelCarryOverOnceAndStayTheRolesOwn() {
        // a role made with 剑气 (id 1: one point to 21, two more to 22) spends three points at once
        Role r = Role.createRole(1, hero.name, 1, new int[] { 1 });
        r.addSkillPoints(3);
        // All three points are given in one call, and the role's point total must then be 0.
        assertTrue(r.advanceSkill(r.skills[0], 3));
        assertEquals(22, r.skills[0].id);
        assertEquals(0, r.getSkillPoints());
        // spentPoints on the shared skill record from ItemManager.findSkill stays 0, so the points
        // spent show only on the role.
        assertEquals(0, ItemManager.findSkill(1).spentPoints);
    }

    @Test
    public void t08_infuseAndEnchantCostMoneyAndChangeTheEquipment() {
        bag.addItemByKind(1, 3, 1);
        bag.addItemByKind(2, 3, 1);
        // Sets the money to exactly 5000 whatever t07 left; each step costs 2000, so 5000 becomes
        // 3000, then 1000, and the third attempt is refused with 1000 left.
        bag.addPoints(5000 - bag.points);
        open(4);
        keys(19, 19, 19, 16, 19, 19, 17);
        assertEquals("注魂成功!失去金钱2000", shown());
        assertEquals(3000, bag.points);
        // The infusing item (id 1 of kind 3) is used up by the infusion.
        assertEquals(0, count(3, 1));
        keys(19, 18, 13, 19, 19, 19, 16, 19, 19, 17);
        assertEquals("附魔成功!失去金钱2000", shown());
        assertEquals(0, count(3, 2));
        int infused = 0, enchanted = 0;
        // Adds up the position field over all kind-1 pieces and counts those with effectIndex 0;
        // exactly one piece must be infused and exactly one enchanted.
        for (Item i : bag.listItems(1)) {
            infused += ((Equipment) i).position;
            enchanted += ((Equipment) i).effectIndex == 0 ? 1 : 0;
        }
        assertEquals(1, infused);
        assertEquals(1, enchanted);
        keys(19, 17);
        assertEquals("余额不足！", shown());
        assertEquals(1000, bag.points);
        keys(19);
        close();
    }

    @Test
    public void t09_questLogShowsTheAcceptedQuestItsProgressAndPrizes() {
        GameManager.questLog.acceptQuest(1);
        open(5);
        keys(19);
        // The first page entered lists no accepted quest even though quest 1 was just accepted; 14
        // moves to the entry that lists it.
        assertEquals("没有接受的任务", shown());
        keys(19, 14, 19, 19);
        Task task = menu().task;
        assertEquals("采药", task.name);
        // The description lines are joined so the progress text is found whichever line it wraps
        // onto.
        assertTrue(String.join("|", task.descriptionLines).contains("草药(1/2)"));
        assertEquals(100, task.prizeGold);
        assertEquals(50, task.prizeExp);
        keys(18);
        // 18 goes back from the quest detail to page 5 without closing the menu.
        assertEquals(5, menu().state);
        close();
    }

    @Test
    public void t10_saveWritesTheSlotAndNamesItByDate() {
        // These four values are what t11 and t13 compare the loaded game against.
        savedMoney = bag.points;
        savedMedicine = count(0, 1);
        savedX = MainCanvas.gameData.scene.player.x;
        savedY = MainCanvas.gameData.scene.player.y;
        open(6);
        keys(19, 19);
        assertEquals("保存成功", shown());
        // Slot 0's name must be two numbers split by a slash, then spaces, then two numbers split
        // by a colon.
        assertTrue(SaveStore.loadSaveNames()[0].matches("\\d+/\\d+ +\\d+:\\d+"));
        keys(19);
        close();
    }

    @Test
    public void t11_loadFromTheMenuRestoresTheSlot() {
        // The scene from before the load; the wait below needs a different scene object to show
        // that the map was rebuilt.
        StageScene before = MainCanvas.gameData.scene;
        // Moves the player and changes money and medicine after the save, so the load has each of
        // them to restore.
        Boot.hold(0x40, 400);
        bag.addPoints(-100);
        bag.addItemByKind(1, 0, 3);
        open(6);
        keys(14, 19, 14, 19);
        // After moving to the load entry and choosing it, the menu shows page 16, the slot list.
        assertEquals(16, menu().state);
        keys(13, 19);
        Boot.waitFor("the reloaded map", () -> MainCanvas.currentScreen == MainCanvas.gameData
                && MainCanvas.gameData.scene != null && MainCanvas.gameData.scene != before && MainCanvas.gameData.scene.player != null);
        bag = GameManager.getPlayerData();
        assertEquals(savedMoney, bag.points);
        assertEquals(savedMedicine, count(0, 1));
        assertEquals(savedX, MainCanvas.gameData.scene.player.x);
        assertEquals(savedY, MainCanvas.gameData.scene.player.y);
    }

    @Test
    public void t12_systemTogglesMusicShowsHelpAndQuitsToTheTitle() {
        boolean music = GameManager.musicPlaying;
        open(6);
        keys(14, 14, 19);
        // Each press on the music entry flips GameManager.musicPlaying, so two presses restore the
        // starting value.
        assertNotEquals(music, GameManager.musicPlaying);
        keys(19, 14, 19);
        assertEquals(music, GameManager.musicPlaying);
        assertEquals(17, menu().state);
        keys(18, 13, 19, 18);
        assertEquals(15, menu().state);
        // Picks the quit entry; the wait ends once the title screen is current.
        keys(13, 19, 17);
        Boot.waitFor("the title", () -> MainCanvas.currentScreen instanceof MainScreen);
    }

    @Test
    public void t13_titleLoadsAUsedSlotIgnoresAnEmptyOneAndReturns() {
        Object title = MainCanvas.currentScreen;
        // Assumes t12 left the title screen current; choice 1 opens its slot dialog.
        Boot.choose(1);
        Dialog slots = (Dialog) Boot.field(title, "dialog");
        assertTrue(slots.slotNames[0].matches("\\d+/\\d+ +\\d+:\\d+"));
        assertEquals("没有存档", slots.slotNames[1]);
        int page = (Integer) Boot.field(title, "state");
        // Choosing the empty slot 1 must leave the title on the same page and on the same screen.
        keys(14, 19);
        assertEquals(page, Boot.field(title, "state"));
        assertTrue(MainCanvas.currentScreen == title);
        keys(18);
        assertNotEquals(page, Boot.field(title, "state"));
        // Changes the money so that the money check after the load shows the saved value was
        // restored.
        GameManager.getPlayerData().addPoints(-1);
        Boot.choose(1);
        keys(13, 19);
        Boot.waitFor("the saved map", () -> MainCanvas.currentScreen == MainCanvas.gameData
                && MainCanvas.gameData.scene != null && MainCanvas.gameData.scene.player != null);
        bag = GameManager.getPlayerData();
        // Map 6 is the map a new game starts on (see NewGameTest), and t10 saved there.
        assertEquals(6, StageScene.mapId);
        assertEquals(savedX, MainCanvas.gameData.scene.player.x);
        assertEquals(savedMoney, bag.points);
        assertEquals(savedMedicine, count(0, 1));
        assertTrue(GameManager.questLog.isAccepted(1));
        assertEquals(1, GameManager.party.memberIds.length);
    }

    @Test
    public void t14_theBagRefusesUnknownPiecesKeepsOthersAndCopiesWhole() {
        // Piece id 99 is refused: addEquipment returns false.
        assertFalse(bag.addEquipment(99, 1, 0, 0, 0));
        bag.addEquipment(3, 0, 0, 0, 0);
        int pins = bag.getEquipment(2).length;
        // Removing an upgraded piece the bag does not hold must leave the kind-2 list at its old
        // length.
        bag.removeItem(((Equipment) ItemManager.findItem(1, 3)).upgrade(1, -1, 0, 0), 1); // a pin the bag does not hold
        assertEquals(pins, bag.getEquipment(2).length);
        // Going by the asserts below, upgrade(2, -1, 4, 0) gives position 2, effectIndex -1 and
        // quality 4, and copy(1) must keep all three and the physical attack.
        Equipment infused = ((Equipment) ItemManager.findItem(1, 1)).upgrade(2, -1, 4, 0), copy = (Equipment) infused.copy(1);
        assertEquals(2, copy.position);
        assertEquals(-1, copy.effectIndex);
        assertEquals(4, copy.quality);
        assertEquals(infused.physicalAttack, copy.physicalAttack);
    }

    @Test
    public void t15_listsKeepTheirRowsInRange() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The first cell is null, so the grid has to skip an empty cell and still draw the item
        // after it.
        ItemGrid grid = new ItemGrid(1);
        grid.setBounds(0, 150, 200, 95);
        grid.setItems(new Item[] { null, ItemManager.findItem(0, 1) });
        grid.setFocused(false);
        PagedList prizes = new PagedList();
        prizes.setBounds(0, 0, 150, 150);
        prizes.setItems(new Item[] { ItemManager.findItem(0, 1) }, 0, 50, StageScene.uiSprites, StageScene.iconSprite);
        Object[] painted = new Object[2];
        Boot.serially(() -> {
            // -1 marks the sprite as not yet drawn; after painting, an x of 0 or more means the
            // grid reached the item after the empty cell.
            StageScene.iconSprite.x = -1;
            grid.paint(g);
            painted[0] = StageScene.iconSprite.x; // where the item after the empty cell was drawn
            try {
                prizes.paint(g);
            } catch (RuntimeException e) {
                // Assertions cannot run on the event thread, so the exception is kept and checked
                // on the test thread.
                painted[1] = e;
            }
        });
        assertTrue((Integer) painted[0] >= 0);
        assertNull(painted[1]);
        ItemList rows = new ItemList();
        rows.setBounds(0, 0, 200, 150);
        rows.setTextRows(new String[][] { { "甲", "一" }, { "乙", "二" } }, 49);
        // Shrinks the rows from two to one; the list's state must stay at 0 and so stay in range.
        rows.setTextRows(new String[][] { { "甲", "一" } }, 49);
        assertEquals(0, rows.state);
    }
}
