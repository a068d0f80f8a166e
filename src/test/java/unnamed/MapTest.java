/*
 * Plays the shipped maps end to end on the one boot that Boot shares, so each test depends on
 * where the one before left the hero, the bag, the party and the quests. JUnit's name order sets
 * the sequence: a, b, c, d, da, e, f, g, h, then the two i_ tests, the two j_ tests and k.
 * Movement goes through walk and keys, which write a GameCanvas key-state mask straight into the
 * canvas's key fields, while single presses go through Boot.key. Talk and film internals are read
 * or set by reflection through Boot.field, and calls the game itself makes on its event thread are
 * made there through onEventThread or Boot.serially.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs on one boot, as one walk through the shipped maps. Ordered by name: each test starts
 * where the one before left the hero (map 6: walk, box, talk, sword, enemy, film; then map 7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * Bit values of the GameCanvas pressed masks: 1 shifted left by the UP (1), DOWN (6), LEFT (2)
     * and RIGHT (5) game actions.
     */
    private static final int UP = 2, DOWN = 0x40, LEFT = 4, RIGHT = 0x20;

    @Test
    public void a_heldArrowsWalkTheHeroAndCellsStopIt() {
        Boot.newGame();
        CharacterSprite p = scene().player;
        Boot.mapReady();
        // The mask is set without walk so the state can be checked while the arrow is still held;
        // after walk releases it, the state reads 4.
        keys(RIGHT);
        Boot.waitFor("a step", () -> p.x > 40);
        assertEquals(5, p.state);
        walk(RIGHT, () -> p.x > 140);
        assertEquals(4, p.state);
        // Once the hero is past x 140, the camera keeps him 120 pixels from its left edge. For
        // example, x 150 gives cameraX 30.
        assertEquals(p.x - 120, StageScene.cameraX);
        // A condition that never holds makes walk run until the hero has stood still for a second,
        // which here means until a blocked cell stops him.
        walk(DOWN, () -> false);
        assertEquals(222, p.y); // the blocked row starts at y 224
        assertEquals("西岐郊外", scene().stage.name);
    }

    @Test
    public void b_aBoxOpensOnceWithGold() {
        CharacterSprite p = scene().player;
        walk(LEFT, () -> p.x < 80);
        walk(UP, () -> false);
        assertEquals(102, p.y); // stopped by the box at 60,80
        int gold = GameManager.getPlayerData().points;
        fire();
        Boot.waitFor("the reward window", () -> MainCanvas.gameData.dialogOpen);
        // The items are read while the reward window is still open, because the next FIRE closes
        // it; the field may be null.
        Item[] items = (Item[]) Boot.field(MainCanvas.gameData.dialogBox, "items"); // none on some rolls
        fire();
        int got = GameManager.getPlayerData().points - gold;
        // The box's gold is random, between 500 and 1000 inclusive.
        assertTrue(got >= 500 && got <= 1000);
        for (int i = 0; items != null && i < items.length; i++) {
            assertTrue(GameManager.getPlayerData().getCount(items[i].kind, items[i].id) > 0);
        }
        assertFalse(MainCanvas.gameData.dialogOpen);
        // Stepping away and walking back up leaves the hero facing the box again, ready for a
        // second FIRE.
        walk(DOWN, () -> p.y > 110);
        walk(UP, () -> false);
        fire();
        // A second FIRE on the box only shows this one-line message, and closing it leaves the
        // gold as the first opening left it.
        assertArrayEquals(new String[] { "此宝箱已打开" }, message());
        fire();
        assertEquals(gold + got, GameManager.getPlayerData().points);
    }

    @Test
    public void c_talkPlaysItsLinesAndTheChosenCommands() {
        StageScene s = scene();
        CharacterSprite p = s.player;
        ItemManager bag = GameManager.getPlayerData();
        walk(RIGHT, () -> p.x > 150);
        int gold = bag.points, herbs = bag.getCount(0, 1);
        // talk(14) takes the choice one DOWN press below the first, which gives nothing. talk(0)
        // takes the first choice, which gives 100 gold and two of item 0/1.
        talk(14);
        assertEquals(gold, bag.points);
        talk(0);
        assertEquals(gold + 100, bag.points);
        assertEquals(herbs + 2, bag.getCount(0, 1));
        int y = p.y;
        // Leaves the hero at least 20 pixels above the talk spot; d_ starts from there.
        walk(UP, () -> p.y < y - 20);
    }

    @Test
    public void d_swordFliesOverBlockedCellsAndLandsOnlyOnFreeOnes() {
        StageScene s = scene();
        // Key code 12 is *, which here toggles the sword's flight on and off.
        fireKey(12);
        assertTrue(StageScene.flying);
        SwordSprite sword = StageScene.swordSprite;
        assertFalse(s.player.visible);
        assertEquals(12, sword.moveStep);
        // Flies down until the sword overlaps a blocked cell at frame 0; the * press that follows
        // must not land there, so flight stays on.
        walk(DOWN, () -> s.stage.collidesAtFrame(sword, 0));
        fireKey(12);
        assertTrue(StageScene.flying);
        // Then on down to the first free cell, where the third * press lands and the hero is shown
        // again, below y 240.
        walk(DOWN, () -> !s.stage.collidesAtFrame(sword, 0));
        fireKey(12);
        assertFalse(StageScene.flying);
        assertTrue(s.player.visible);
        assertTrue(s.player.y > 240);
    }

    @Test
    public void da_npcTaskListsSkipEmptySlotsAndPatrolsWalkTheirRoute() {
        StageScene s = scene();
        Image img = UiUtil.loadImage("/res/npc/2.png");
        // NPC 4's task list with an empty slot first, as a map's task row may hold it
        Npc giver = new Npc(s, 4, 200, 270, 0, 0, img, "/npc/2.sprite", new int[] { 1, 4 }, new int[] { 0, 2 }, null);
        boolean[] offered = new boolean[1];
        // Run on the event thread, as the game would. True means a task list was shown.
        Boot.serially(() -> offered[0] = giver.offerTasks());
        assertTrue(offered[0]);
        // Only one task title is listed, so the empty slot gave no row.
        assertArrayEquals(new String[] { "除妖" }, message());
        // The right soft key closes the list.
        Boot.key(18);
        assertFalse(s.showDialog);
        // a patrolling NPC whose first point is off on both axes walks there
        Npc walker = new Npc(s, 99, 20, 20, 0, 1, img, "/npc/2.sprite", null, null, null);
        walker.moveBox = new int[][] { { 100, 100 }, { 20, 20 } };
        // stepMovement is called directly, at most 1000 times, until the walker is within 4 pixels
        // of the first route point on both axes. The cap turns a walker that never arrives into a
        // failed assert rather than a hang.
        for (int i = 0; i < 1000 && (Math.abs(walker.x - 100) > 4 || Math.abs(walker.y - 100) > 4); i++) {
            walker.stepMovement();
        }
        assertTrue(Math.abs(walker.x - 100) <= 4 && Math.abs(walker.y - 100) <= 4);
    }

    @Test
    public void e_theEnemyChasesStartsABattleAndStaysGoneAfterTheWinThatCountsForAQuest() {
        CharacterSprite p = scene().player;
        // NPC 4 at 200,270 offers the quest 除妖 (one 猪妖, the enemy's monster) in its task list
        walk(RIGHT, () -> p.x > 190);
        walk(DOWN, () -> p.y > 265);
        fire();
        assertArrayEquals(new String[] { "除妖" }, message());
        // FIRE goes through the offer and then every page of the talk until the talk ends.
        fire();
        while (scene().isTalk) {
            fire();
        }
        // 3 is the same state j_ stores for the quests it adds as active.
        assertEquals(3, GameManager.questLog.getState(2));
        walk(LEFT, () -> p.x < 116);
        // Walks onto the enemy's ground until gameState becomes 3, the battle.
        walk(DOWN, () -> MainCanvas.gameState == 3);
        // The battle is won by pressing FIRE until gameState leaves 3 and a scene exists again,
        // all within 30 s.
        for (long end = System.currentTimeMillis() + 30000; MainCanvas.gameState == 3 || scene() == null;) {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            Boot.key(19);
        }
        Boot.mapReady();
        assertEquals(1, MainCanvas.gameData.flagArray[0]);
        Gate enemy = ((Gate[]) Boot.field(scene(), "enemies"))[0];
        assertFalse(enemy.visible);
        // The win moves quest 2 from state 3 to 4.
        assertEquals(4, GameManager.questLog.getState(2));
        CharacterSprite hero = scene().player;
        ItemManager bag = GameManager.getPlayerData();
        Role role = GameManager.party.findRole(1);
        // Values taken before the reward, to compare with afterwards.
        int gold = bag.points, exp = role.getExp(), need = role.getNextLevelExp(), level = role.getLevel();
        int ginseng = bag.getCount(0, 4);
        walk(RIGHT, () -> hero.x > 190);
        walk(UP, () -> hero.y < 272);
        fire();
        while (scene().isTalk || scene().showDialog) {
            fire();
        }
        // prize 102: 200 money, 100 experience, a 野参
        assertEquals(5, GameManager.questLog.getState(2));
        assertEquals(gold + 200, bag.points);
        // A level-up may lower exp, so need is added back when the level rose. For example, exp
        // 950 of need 1000 plus 100 gives 50 at the next level, and 50 + 1000 equals 950 + 100.
        assertEquals(exp + 100, role.getExp() + (role.getLevel() > level ? need : 0));
        assertEquals(ginseng + 1, bag.getCount(0, 4));
        assertEquals(0, GameManager.questLog.getKillCount(2, 45)); // the done quest frees its kill count
        walk(DOWN, () -> hero.y > 340);
        // After walking the enemy's ground again, gameState is 2, not the battle's 3, so the
        // beaten enemy stays gone.
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void f_aFilmPlaysOnceAndGivesTheHeroBack() {
        StageScene s = scene();
        CharacterSprite p = s.player;
        int gold = GameManager.getPlayerData().points;
        walk(RIGHT, () -> p.x > 250);
        // Walking up onto the film's trigger switches the scene to STATE_FORCE and hides the hero.
        walk(UP, () -> s.state == StageScene.STATE_FORCE);
        assertFalse(p.visible);
        Boot.mapReady();
        Boot.waitFor("the tip", () -> s.showDialog);
        assertNotNull(s.spriteAt(5)); // the actor of the init block
        while (s.showDialog) {
            fire();
        }
        // Each step of the film is awaited in turn: the tip, a camera move down to at least y 60,
        // and then the talk.
        Boot.waitFor("the camera move", () -> StageScene.cameraY >= 60);
        Boot.waitFor("the talk", () -> s.isTalk);
        while (s.isTalk) {
            fire();
        }
        Boot.waitFor("the map", () -> s.state == StageScene.STATE_ROAM);
        // The film gives 50 gold, returns the hero at x 255 and clears the shared sprite.
        assertEquals(gold + 50, GameManager.getPlayerData().points);
        assertTrue(p.visible);
        assertEquals(255, p.x);
        assertNull(CharacterSprite.sharedSprite);
        assertArrayEquals(new int[] { 1, 2 }, GameManager.party.teamIds); // 访烟 joined
        // Walking back over the trigger leaves the scene in STATE_ROAM, so the film does not play
        // again.
        walk(UP, () -> p.y < 140);
        walk(DOWN, () -> p.y > 180);
        assertEquals(StageScene.STATE_ROAM, s.state);
    }

    @Test
    public void g_switchPointsMoveTheHeroOrRefuseWithTheirCondition() {
        CharacterSprite p = scene().player;
        walk(RIGHT, () -> false);
        // The hero's box ends at x 320, the right edge of the map.
        assertEquals(320, p.boxLeft(0) + p.boxWidth(0)); // stopped inside the map's right edge
        walk(LEFT, () -> p.x < 290);
        // Walking down into the switch point changes the map to 7, where the hero arrives at
        // 40,60.
        walk(DOWN, () -> StageScene.mapId == 7);
        Boot.mapReady();
        CharacterSprite hero = scene().player;
        assertEquals(40, hero.x);
        assertEquals(60, hero.y);
        walk(RIGHT, () -> hero.x > 196);
        walk(UP, () -> hero.y < 52);
        int y = hero.y;
        // FIRE on the locked point shows its condition and pushes the hero 8 pixels back down.
        fire();
        assertArrayEquals(new String[] { "未获得任务：采药 不能进入" }, message());
        assertEquals(y + 8, hero.y);
        // Closing the message leaves the hero on map 7.
        fire();
        assertEquals(7, StageScene.mapId);
    }

    @Test
    public void h_anNpcTaskIsTakenThroughItsTalk() {
        StageScene s = scene();
        CharacterSprite p = s.player;
        walk(LEFT, () -> p.x < 124);
        walk(DOWN, () -> p.y > 96);
        // Quest 1 is not yet taken before this talk.
        assertFalse(GameManager.questLog.isAccepted(1));
        fire();
        assertArrayEquals(new String[] { "采药" }, message());
        fire();
        assertTrue(s.isTalk);
        while (s.isTalk) {
            fire();
        }
        assertTrue(GameManager.questLog.isAccepted(1));
        while (s.showDialog) { // the hero has the goods of the task from the talk of c_: it is done at once
            fire();
        }
        // the task was the condition of the kind-2 switch point: FIRE on it now leads to map 6
        walk(UP, () -> p.y < 52);
        walk(RIGHT, () -> p.x > 196);
        fire();
        // Waiting on map 6's arrival point at 160,140 also waits out the change of map.
        Boot.waitFor("map 6", () -> StageScene.mapId == 6 && scene() != null && scene().player.x == 160 && scene().player.y == 140);
    }

    @Test
    public void i_aNewGameAfterTheFilmStartsWithTheHeroAloneAndAnEmptyPartyHoldsNothing() {
        Boot.mapReady();
        // The left soft key opens the map menu. It is treated as ready once it exists and its
        // cooldown field is 0.
        Boot.key(17);
        Boot.waitFor("the menu", () -> Boot.field(scene(), "normalMenuBox") != null
                && (Integer) Boot.field(Boot.field(scene(), "normalMenuBox"), "cooldown") == 0);
        // Six DOWN presses move to the row that the FIRE below opens.
        for (int i = 0; i < 6; i++) {
            Boot.key(14);
        }
        Boot.key(19); // the system page; UP to its quit row, FIRE, then 17 leads to the title
        Boot.key(13);
        Boot.key(19);
        Boot.key(17);
        Boot.newGame();
        // After the new game only member 1 is in the party and the team; the film's join from f_
        // is gone.
        assertArrayEquals(new int[] { 1 }, GameManager.party.memberIds);
        assertArrayEquals(new int[] { 1 }, GameManager.party.teamIds);

        // A fresh PageHistory, first written out to a throwaway stream, must be empty again after
        // member 2 is added and then removed from both the members and the team.
        PageHistory party = new PageHistory();
        PageHistory.writeState(new java.io.DataOutputStream(new java.io.ByteArrayOutputStream()), party);
        party.addMemberById(2, scene());
        party.removeMember(2);
        party.removeFromTeam(2);
        assertEquals(0, party.getMemberCount());
        assertEquals(0, party.getTeamSize());
    }

    @Test
    public void j_aKillPastAMetTargetStillCountsForTheNextQuest() {
        // A log of its own, so these made-up quests 90 and 91 leave the game's quest log alone.
        QuestLog log = new QuestLog(MainCanvas.gameData);
        Task both = new Task(), more = new Task();
        both.id = 90;
        both.type = 1;
        // Quest 90 needs one 45 and one 46; quest 91 needs two 45s.
        both.killTargets = new int[] { 45, 1, 46, 1 };
        more.id = 91;
        more.type = 1;
        more.killTargets = new int[] { 45, 2 };
        for (Task t : new Task[] { both, more }) {
            t.name = "除妖";
            log.addActiveQuest(t);
            // Stores state 3 for each quest, the state e_ reads for a quest just taken.
            log.storeState(log.questStates, t.id, 3);
        }
        log.recordKills(new int[] { 45 }, 1); // meets the first quest's 45
        log.recordKills(new int[] { 45 }, 1);
        // The second kill comes after quest 90's 45 is met and still counts for quest 91.
        assertEquals(1, log.getKillCount(91, 45));
    }

    @Test
    public void k_gridImageSpritesAnimateMeasureAndDraw() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // a strip of four frames declared with one row
        AnimatedSprite strip = new AnimatedSprite(Image.createImage(64, 16), 4, 1, -1);
        strip.start();
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        // Painting four times, 5 ms apart, must show four different frames.
        for (int i = 0; i < 4; i++) {
            Boot.sleep(5);
            strip.paint(g);
            frames.add(strip.frame);
        }
        assertEquals(4, frames.size());
        // a film NPC cut from a plain image (add_npc kind 0): two 16x16 cells, with its shadow flag on
        CharacterSprite p = scene().player;
        Npc npc = new Npc(scene(), 9, p.x, p.y, 0, 0, Image.createImage(32, 16), 2, 1, null, null, null);
        // The centre lies 8 pixels right of x, half of one 16-pixel cell.
        assertEquals(p.x + 8, npc.getBoundsCenterX());
        npc.updateView(scene().stage.camera);
        assertTrue(npc.isVisible());
        npc.render(g);
    }

    @Test
    public void i_aSecondChoiceInATalkStartsAtItsFirstOption() {
        StageScene s = scene();
        Boot.mapReady();
        // On the event thread, as the game would, this starts the talk.
        Boot.serially(() -> s.onPress(1, 0)); // talk1 of NPC 2, its second line made a choice too
        Object talk = Boot.field(s, "scriptPlayer");
        StateTable plot = (StateTable) Boot.field(talk, "plot");
        // The talk's plot table is edited in place so its second line becomes a choice whose two
        // options are split on &.
        plot.frameTypes[0][1] = 3;
        plot.labels[0][1] = "去西岐&留下";
        // FIRE answers the first choice, and DOWN moves the cursor of that choice to row 1.
        Boot.key(19);
        Boot.key(14);
        assertEquals(1, Boot.field(talk, "choiceRow"));
        // The next FIRE opens the added choice, which must start at option 0 and row 0 rather than
        // keep row 1.
        Boot.key(19);
        assertEquals(0, Boot.field(talk, "choiceIndex"));
        assertEquals(0, Boot.field(talk, "choiceRow"));
        Boot.key(14);
        Boot.key(19); // 不用了
        assertFalse(s.isTalk);
    }

    @Test
    public void j_filmLinesOfEveryKindLetTheFilmGoOn() {
        StageScene s = scene();
        Boot.mapReady();
        ScriptRunner2[] made = new ScriptRunner2[1];
        // The film runner is built on the event thread, as every call below into it is.
        onEventThread(() -> made[0] = new ScriptRunner2(s, 1));
        ScriptRunner2 film = made[0];
        // show_npcs shows every listed film actor and map NPC
        line(film, "add_npc:1,8,100,100,0,/npc/2.png|/npc/2.sprite,0,0");
        line(film, "add_npc:1,9,120,100,0,/npc/2.png|/npc/2.sprite,0,0");
        line(film, "hide_all_role:8,9");
        line(film, "hide_all_mapNpc");
        line(film, "show_npcs:8,9,4,2");
        // Every film actor and both map NPCs must be active after show_npcs.
        for (Object npc : film.sprites) {
            assertTrue(((Npc) npc).active);
        }
        assertTrue(s.npcs[0].active && s.npcs[1].active);
        // set_all_face on the hero side (type 0)
        assertFalse(line(film, "set_all_face:10|0|0"));
        onEventThread(film::update);
        assertTrue(s.player.hasFace);
        goesOn(film);
        // moveSprite waits for its path, endMoveSprite takes a looping one away
        line(film, "initSprite:1,0,/npc/1.sprite,/npc/1.png,0,0,0,1");
        line(film, "initSprite:2,0,/npc/1.sprite,/npc/1.png,0,0,0,1");
        assertFalse(line(film, "moveSprite:/npc/1.sprite,/npc/1.png,0,0,0,1|0|50"));
        assertFalse(line(film, "moveSprite:/npc/2.sprite,/npc/2.png,0,0,1,1|0|2"));
        goesOn(film);
        // true means the film goes on at once. After one paint, the removed looping move leaves no
        // effect data.
        assertTrue(line(film, "endMoveSprite:/npc/1.sprite,/npc/1.png"));
        paint(film);
        assertEquals(0, ((java.util.Vector) Boot.field(film, "effectData")).size());
        assertTrue(line(film, "shan"));
        // a text box of many short lines
        assertFalse(line(film, "textBox:一&二&三&四&五&六&七&八&九&十&十一&十二&十三&十四"));
        paint(film);
        onEventThread(() -> film.keyPressed(18));
        assertEquals(0, Boot.field(film, "state"));
        // a condition with a function on each side keeps its operator
        assertFalse(film.script.evaluateCondition("getSpriteAction(1,1000)<getSpriteAction(1,1000)"));
        // Releases what the film loaded, on the event thread.
        onEventThread(film::release);
    }

    /** Runs one film line as the film does; true when the film goes on to the next line at once. */
    private static boolean line(ScriptRunner2 film, String text) {
        boolean[] next = new boolean[1];
        onEventThread(() -> {
            // setKey parses the text into currentKey, and processKey runs it. Both happen on the
            // event thread, so the film sees the line as if it had read it itself.
            film.script.setKey(text);
            next[0] = film.processKey(film.script.currentKey);
        });
        return next[0];
    }

    /** Paints the film until the line it waits on is done. */
    private static void goesOn(ScriptRunner2 film) {
        // A film that still waits after 20 paints fails the test.
        for (int i = 0; (Integer) Boot.field(film, "state") != 0; i++) {
            assertTrue("the film still waits", i < 20);
            paint(film);
        }
    }

    private static void paint(ScriptRunner2 film) {
        // A fresh 240x320 image is used as the screen for each paint.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        onEventThread(() -> film.render(screen.getGraphics()));
    }

    /** Runs r on the display's event thread and fails the test with what it throws. */
    private static void onEventThread(Runnable r) {
        // Only RuntimeExceptions are caught and thrown again on the test thread. An Error from r
        // stays on the event thread, though serially's finally still ends the wait.
        RuntimeException[] thrown = new RuntimeException[1];
        Boot.serially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    private static StageScene scene() {
        return MainCanvas.gameData.scene;
    }

    private static void fire() {
        fireKey(19);
    }

    private static void fireKey(int code) {
        // Waits until the map takes keys, so the press is not lost during a fade or a change of
        // map.
        Boot.mapReady();
        Boot.key(code);
    }

    /** Starts a talk with FIRE, pages through it and picks its choice after pressing `move` (0 for none). */
    private static void talk(int move) {
        // Expects a talk of FIRE to start, two FIREs to reach its choice, an optional move, and
        // one FIRE to pick, after which the talk must be over.
        fire();
        assertTrue(scene().isTalk);
        fire();
        fire();
        if (move != 0) {
            Boot.key(move);
        }
        fire();
        assertFalse(scene().isTalk);
    }

    private static String[] message() {
        assertTrue(scene().showDialog);
        // The lines shown are the labels of the dialog panel's config.
        return ((NpcConfig) Boot.field(scene().dialogPanel, "config")).labels;
    }

    /** Holds the keys of a GameCanvas mask until done, or until the hero stops moving. */
    private static void walk(int mask, BooleanSupplier done) {
        Boot.mapReady();
        // While flying, the sword's position is watched, since the hero is hidden then.
        Character c = StageScene.flying ? StageScene.swordSprite : scene().player;
        keys(mask);
        int lastX = c.x, lastY = c.y;
        // still holds the last time the watched sprite moved; a second with no movement ends the
        // walk, whether or not done holds.
        for (long still = System.currentTimeMillis(); !done.getAsBoolean(); Boot.sleep(20)) {
            if (c.x != lastX || c.y != lastY) {
                lastX = c.x;
                lastY = c.y;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > 1000) {
                break;
            }
        }
        // Releases every key, then lets the last step settle before the next check.
        keys(0);
        Boot.sleep(200);
    }

    /**
     * Writes the mask into both GameCanvas key-state fields, as Boot.hold does; a mask of 0
     * releases everything.
     */
    private static void keys(int mask) {
        try {
            for (String name : new String[] { "latchedKeyState", "actualKeyState" }) {
                java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(Boot.canvas, mask);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
