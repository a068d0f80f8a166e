package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptPlayer
  implements Scene
{
  /**
   * Height of the dialogue panel at the bottom of the screen:
   * three text lines plus a margin.
   */
  public static final int panelHeight = UiUtil.cellHeight * 3 + 10;
  
  /**
   * Speaker names by character id.
   */
  public static String[] nameTable = {
    "", 
    "陆羽枫", 
    "访烟", 
    "邓忠", 
    "沈灵", 
    "上官吾", 
    "闻仲", 
    "广成子", 
    "玉虚上人", 
    "白衣人", 
    "黄龙真人", 
    "西海药王", 
    "钟良", 
    "客栈老板", 
    "药店老板", 
    "陈奇", 
    "姜子牙", 
    "武吉", 
    "南宫适", 
    "赵丹羽", 
    "士兵", 
    "乐武亮", 
    "李锐汉", 
    "刘朝剑", 
    "彼渡仙翁", 
    "杨任", 
    "洗髓大师", 
    "路牌", 
    "且笑寒", 
    "申公豹", 
    "朝歌探子", 
    "求道者", 
    "童子", 
    "血蝙蝠", 
    "狮魔", 
    "飞羽", 
    "云英", 
    "赵丹羽", 
    "守洞的道士", 
    "雷兴力", 
    "邵子洲", 
    "魂狮", 
    "阴狮", 
    "蝠妖", 
    "蝠王", 
    "猪妖", 
    "李兴霸", 
    "王魔", 
    "杨森", 
    "羽翼仙", 
    "尸王", 
    "天书守护兽", 
    "白虎帝君", 
    "驿长", 
    "邓伦", 
    "马释", 
    "铁匠铺", 
    "血蝙蝠乙", 
    "血蝙蝠丙", 
    "老伯", 
    "客栈老板", 
    "炼药道人", 
    "强盗", 
    "强盗", 
    "将军", 
    "青青", 
    "士兵", 
    "老农", 
    "士兵窃贼", 
    "神秘人乙", 
    "无名氏", 
    "小道士", 
    "道士", 
    "修真者甲", 
    "???", 
    "镜灵", 
    "西岐密探", 
    "副官", 
    "士兵", 
    "士兵", 
    "蝎子", 
    "魔蝎", 
    "山猪", 
    "蝙蝠(物理)", 
    "吸血蝙蝠(法术)", 
    "迷途的道士（法）", 
    "守洞的道士（法）", 
    "游兵(物)", 
    "不安分的渔民（物理）", 
    "强盗（物理）", 
    "僵尸(物)", 
    "僵尸(法)", 
    "乌龟(头目)", 
    "蝙蝠(头目)", 
    "吸血蝙蝠(头目)", 
    "游兵(头)", 
    "迷途的道士（头目）", 
    "守洞的道士（头目）", 
    "不安分的渔民（头目）", 
    "强盗（头目）", 
    "僵尸（头目）", 
    "野猪（头目）", 
    "陈奇", 
    "赵丹羽", 
    "乐武亮", 
    "申公豹", 
    "刘朝剑", 
    "雷兴力", 
    "彼渡仙翁", 
    "杨任", 
    "猪妖", 
    "朝歌探子", 
    "求道者", 
    "邵子州", 
    "狮魔", 
    "飞羽", 
    "魂狮", 
    "阴狮", 
    "血蝙蝠", 
    "沈灵", 
    "李兴霸", 
    "邓忠", 
    "羽翼仙", 
    "尸王", 
    "天书守护兽", 
    "天书守护兽", 
    "白虎帝君", 
    "守洞的道士", 
    "强盗", 
    "沈灵", 
    "炼药的道士", 
    "师弟", 
    "采药老人"
  };
  /**
   * The script being played.
   */
  private StateTable plot;
  /**
   * Index of the current frame within the current step.
   */
  private int frameIndex;
  /**
   * Index of the current step.
   */
  private int stepIndex;
  /**
   * Display type of the current frame: 1 dialogue, 2 centered text, 3 choice list.
   */
  private int commandType;
  /**
   * Scene to return to when the script ends.
   */
  private int returnScene;
  /**
   * Number of frames in the current step.
   */
  private int frameCount;
  /**
   * Number of pages the dialogue box needs for the current text.
   */
  private int pageCount;
  /**
   * Current page of the dialogue text.
   */
  private int textPage;
  /**
   * Selected option of a choice list, or -1 when the frame has none.
   */
  private int choiceIndex = 0;
  /**
   * Row of the selected option within the visible page.
   */
  private int choiceRow;
  /**
   * Visible page of the choice list.
   */
  private int pageIndex;
  /**
   * Layout reported by the choice list:<br>
   * [0] page count,<br>
   * [1] rows per page,<br>
   * [2] option count.
   */
  private int[] pageCounts;
  /**
   * Portrait of the speaker.
   */
  private Image portrait;
  /**
   * Name of the speaker.
   */
  private String speakerName;
  /**
   * Used to switch scenes and to find the speaking sprite.
   */
  public SpriteHost screenManager;
  /**
   * Cursor image of the choice list.
   */
  private Image fingerImage;
  /**
   * Scroll arrows of the choice list.
   */
  private Image arrowImage;
  private GameManager game;
  /**
   * Frame counter for blinking the scroll arrows.
   */
  private int blinkTimer;
  /**
   * True once a script has been started.
   */
  public boolean active;
  private Character speaker;
  /**
   * Whether the script returns to the return scene after its commands ran;
   * commands that switch the scene themselves clear it.
   */
  public boolean scriptDone = true;
  /**
   * Set by a command to stop the remaining commands.
   */
  public boolean skipRemaining = false;
  /**
   * Toggled whenever a frame is loaded.
   */
  private boolean blinkPhase;
  private int lastImageId;
  
  public ScriptPlayer(GameManager game)
  {
    this.game = game;
  }
  
  /**
   * Starts playing a script.
   * @param plot the script
   * @param returnScene scene to return to when the script ends
   * @param index
   */
  public final void start(StateTable plot, int returnScene, int index)
  {
    this.plot = plot;
    this.returnScene = returnScene;
    stepIndex = 0;
    frameIndex = 0;
    scriptDone = true;
    skipRemaining = false;
    
    active = true;
    loadFrame();
  }
  
  /**
   * Moves to the next dialogue page or frame.
   * @return true when the script has reached its end
   */
  private final boolean advance()
  {
    if ((pageCount > 1) && (textPage + 1 < pageCount))
    {
      textPage += 1;
      return false;
    }
    pageCount = 0;
    textPage = 0;
    clearFrame();
    
    frameIndex += 1;
    if (frameIndex >= frameCount)
    {
      frameIndex = 0;
      if (plot.type == 2)
      {
        boolean ok = handleMissionStep();
        loadFrame();
        return ok;
      }
      stepIndex += 1;
      if (stepIndex >= plot.count) {
        return true;
      }
    }
    loadFrame();
    return false;
  }
  
  /**
   * Executes one script command; args[0] names the command.
   * @param args
   */
  private final void runCommand(String[] args)
  {
    if (args[0].equals("addMoney"))
    {
      GameManager.getPlayerData().addPoints(Integer.parseInt(args[1]));
      return;
    }
    if (args[0].equals("swap"))
    {
      scriptDone = false;
      screenManager.switchState(2, 49, Integer.parseInt(args[1]));
      return;
    }
    if (args[0].equals("addPPoint"))
    {
      GameManager.party.findRole(Integer.parseInt(args[1])).addStatPoints(Integer.parseInt(args[2]));
      return;
    }
    if (args[0].equals("addExp"))
    {
      int exp = Integer.parseInt(args[1]);
      String errorMessage = "";
      for (int i = 0; i < GameManager.party.getMemberCount(); i++) {
        GameManager.party.findRole(GameManager.party.memberIds[i]).addExp(exp);
      }
      if (!errorMessage.trim().equals("")) {
        game.scene.showMessage(new String[] { errorMessage });
      }
      return;
    }
    if (args[0].equals("removeMoney"))
    {
      GameManager.getPlayerData().addPoints(-Integer.parseInt(args[1]));
      return;
    }
    if (args[0].equals("goUI"))
    {
      scriptDone = false;
      screenManager.switchState(2, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
      return;
    }
    if (args[0].equals("goFilm"))
    {
      scriptDone = false;
      screenManager.switchState(3, -1, -1);
      return;
    }
    if (args[0].equals("nothing"))
    {
      skipRemaining = true;
      return;
    }
    if (args[0].equals("teach"))
    {
      GameManager.tutorial.start(Integer.parseInt(args[1]));
      scriptDone = true;
      return;
    }
    if (args[0].equals("needMoney"))
    {
      if (GameManager.getPlayerData().points >= Integer.parseInt(args[1]))
      {
        GameManager.getPlayerData().addPoints(-Integer.parseInt(args[1]));
      }
      else
      {
        skipRemaining = true;
        if (game.scene != null) {
          game.scene.showMessage(new String[] { "余额不足！" });
        }
      }
    }
    else
    {
      if (args[0].equals("map"))
      {
        StageScene.mapId = Integer.parseInt(args[1]);
        MainCanvas.enterMap();
        return;
      }
      if (args[0].equals("playerX"))
      {
        game.scene.player.x = Integer.parseInt(args[1]);
        return;
      }
      if (args[0].equals("playerY"))
      {
        game.scene.player.y = Integer.parseInt(args[1]);
        return;
      }
      if (args[0].equals("playerDir"))
      {
        game.scene.player.stepToward(Integer.parseInt(args[1]));
        return;
      }
      if (args[0].equals("playerXA"))
      {
        StageScene.savedX = Integer.parseInt(args[1]);
        return;
      }
      if (args[0].equals("playerYA"))
      {
        StageScene.savedY = Integer.parseInt(args[1]);
        return;
      }
      if (args[0].equals("playerDirA"))
      {
        StageScene.savedDir = Integer.parseInt(args[1]);
        return;
      }
      if (args[0].equals("tip"))
      {
        game.scene.showMessage(new String[] { args[1] });
        return;
      }
      if (args[0].equals("blankTip"))
      {
        game.scene.runCommand(new String[] { args[1] }, (byte)5);
        return;
      }
      if (args[0].equals("talk"))
      {
        scriptDone = false;
        game.scene.onPress(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
      }
      else
      {
        if (args[0].equals("getMission"))
        {
          GameManager.questLog.acceptQuest(Integer.parseInt(args[1]));
          return;
        }
        if (args[0].equals("couldGetMission"))
        {
          GameManager.questLog.setQuestState(Integer.parseInt(args[1]), -100);
          return;
        }
        if (args[0].equals("completeMission"))
        {
          GameManager.questLog.completeQuest(Integer.parseInt(args[1]));
          return;
        }
        if (args[0].equals("setMissionState"))
        {
          GameManager.questLog.setQuestState(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
          return;
        }
        if (args[0].equals("overMission"))
        {
          GameManager.questLog.markReadyToTurnIn(Integer.parseInt(args[1]));
          return;
        }
        if (args[0].equals("getGoods"))
        {
          GameManager.getPlayerData().addItemByKind(Integer.parseInt(args[2]), Integer.parseInt(args[1]), Integer.parseInt(args[3]));
          return;
        }
        if (args[0].equals("removeGoods"))
        {
          GameManager.getPlayerData().removeItemByKind(Integer.parseInt(args[2]), Integer.parseInt(args[1]), Integer.parseInt(args[3]));
          return;
        }
        if (args[0].equals("bindFilm"))
        {
          if (args[1].equals("null"))
          {
            CharacterSprite.sharedSprite = null;
          }
          else
          {
            CharacterSprite.sharedSprite = FilmTrigger.load(Integer.parseInt(args[1]));
          }
          return;
        }
        if (args[0].equals("bindSubFilm"))
        {
          if (args[1].equals("null"))
          {
            CharacterSprite.sharedImage = null;
          }
          else
          {
            CharacterSprite.sharedImage = FilmTrigger.load(Integer.parseInt(args[1]));
          }
          return;
        }
        if (args[0].equals("backMenu"))
        {
          MainCanvas.returnToTitle();
          return;
        }
        if (args[0].equals("backMap"))
        {
          scriptDone = false;
          screenManager.switchState(1, -1, -1);
          return;
        }
      }
    }
  }
  
  private final boolean handleMissionStep()
  {
    switch (GameManager.questLog.getState(plot.mID))
    {
    case 0: 
      if (plot.getMID >= 0)
      {
        GameManager.questLog.storeState(GameManager.questLog.questStates, plot.getMID, 2);
        return false;
      }
      if (choiceIndex == 0) {
        GameManager.questLog.storeState(GameManager.questLog.questStates, plot.mID, 2);
      } else if (choiceIndex == 1) {
        GameManager.questLog.storeState(GameManager.questLog.questStates, plot.mID, 1);
      } else if (choiceIndex == -1) {
        return true;
      }
      return false;
    case 1: 
      GameManager.questLog.storeState(GameManager.questLog.questStates, plot.mID, 0);
      return true;
    case 2: 
      GameManager.questLog.acceptQuest(plot.mID);
      if (plot.completeMID >= 0) {
        GameManager.questLog.completeQuest(plot.completeMID);
      }
      return true;
    case 3: 
      if ((plot.completeMID >= 0) && (GameManager.questLog.getState(plot.completeMID) == 3)) {
        GameManager.questLog.completeQuest(plot.completeMID);
      }
      return true;
    case 4: 
      checkGoal();
      return true;
    case 5: 
      return true;
    }
    return false;
  }
  
  /**
   * Moves the choice list selection down, turning the page when needed.
   */
  private final void selectNext()
  {
    if (pageCounts == null) {
      return;
    }
    if (choiceIndex < pageCounts[2] - 1)
    {
      choiceIndex += 1;
      choiceRow += 1;
      if (choiceRow >= pageCounts[1])
      {
        choiceRow = 0;
        pageIndex += 1;
      }
    }
  }
  
  /**
   * Moves the choice list selection up, turning the page when needed.
   */
  private final void selectPrevious()
  {
    if (pageCounts == null) {
      return;
    }
    if (choiceIndex > 0)
    {
      choiceIndex -= 1;
      choiceRow -= 1;
      if (choiceRow < 0)
      {
        choiceRow = (pageCounts[1] - 1);
        pageIndex -= 1;
      }
    }
  }
  
  public final boolean load(int x)
  {
    return true;
  }
  
  /**
   * Picks the step of a mission script from its jump table or the mission state.
   */
  private final void selectBranch()
  {
    if (plot.nextSteps[stepIndex][frameIndex] >= 0)
    {
      stepIndex = plot.nextSteps[stepIndex][frameIndex];
      frameIndex = 0;
      return;
    }
    if ((!GameManager.questLog.isAccepted(plot.mID)) && (GameManager.questLog.getState(plot.mID) == 0))
    {
      stepIndex = 5;
      return;
    }
    switch (GameManager.questLog.getState(plot.mID))
    {
    case 0: 
      stepIndex = 0;
      break;
    case 1: 
      stepIndex = 1;
      break;
    case 2: 
      stepIndex = 2;
      break;
    case 3: 
      stepIndex = 3;
      break;
    case 4: 
      stepIndex = 4;
      break;
    case 5: 
      stepIndex = 5;
    }
    if ((plot.labels[stepIndex] == null) || (plot.labels[stepIndex].length <= 0)) {
      stepIndex = 5;
    }
  }
  
  private final void loadFrame()
  {
    blinkPhase = (!blinkPhase);
    choiceRow = 0;
    pageIndex = 0;
    if (plot.type == 2) {
      selectBranch();
    }
    switch (commandType = plot.frameTypes[stepIndex][frameIndex])
    {
    case 3: 
      choiceIndex = 0;
      break;
    case 4: 
      choiceIndex = 0;
      break;
    default: 
      choiceIndex = -1;
    }
    frameCount = plot.labels[stepIndex].length;
    
    speakerName = lookupName(plot.ids[stepIndex][frameIndex]);
    if (lastImageId != plot.ids[stepIndex][frameIndex]) {
      portrait = loadPortrait(plot.ids[stepIndex][frameIndex]);
    }
    if (commandType != 2)
    {
      speaker = screenManager.spriteAt(plot.ids[stepIndex][frameIndex]);
      if (speaker != null) {
        speaker.setFace(true, plot.faces[stepIndex][frameIndex]);
      }
    }
  }
  
  private final void clearFrame()
  {
    fingerImage = null;
    if (speaker != null) {
      speaker.setFace(false, -1);
    }
  }
  
  public final boolean onKeyPressed(int key)
  {
    if (!active) {
      return true;
    }
    switch (key)
    {
    case 13:
      if ((commandType = plot.frameTypes[stepIndex][frameIndex]) == 3) {
        selectPrevious();
      }
      break;
    case 14:
      if ((commandType = plot.frameTypes[stepIndex][frameIndex]) == 3) {
        selectNext();
      }
      break;
    case 19:
      if (advance())
      {
        String[][][] states = (plot.type == 2) && (stepIndex != 4) ? null : plot.toStates;//需要执行的脚本
        if (states != null)
        {
          if (states[(choiceIndex < 0 ? 0 : choiceIndex)] != null)
          {
            for (int i = 0; i < states[(choiceIndex < 0 ? 0 : choiceIndex)].length; i++)
            {
              runCommand(states[(choiceIndex < 0 ? 0 : choiceIndex)][i]);
              if (skipRemaining) {
                break;
              }
            }
            if (scriptDone)
            {
              screenManager.switchState(returnScene, -1, -1);
              return true;
            }
          }
        }
        else
        {
          screenManager.refresh();
        }
      }
      break;
    case 18: 
      if ((commandType = plot.frameTypes[stepIndex][frameIndex]) == 3)
      {
        clearFrame();
        screenManager.switchState(returnScene, -1, -1);
      }
      break;
    }
    return false;
  }
  
  public final boolean onKeyHeld(int key)
  {
    return false;
  }
  
  public final void tick() {}
  
  public final void render(Graphics g)
  {
    if (!active) {
      return;
    }
    switch (commandType)
    {
    case 1: 
      paintDialog(g);
      break;
    case 2: 
      paintCenteredText(g);
      break;
    case 3: 
      paintChoices(g);
    }
  }
  
  public final void reset()
  {
    plot = null;
    portrait = null;
    frameIndex = 0;
    textPage = 0;
    pageCount = 0;
  }
  
  /**
   * Draws the speaker's portrait and name above the panel.
   * @param g
   */
  private final void paintText(Graphics g)
  {
    if (portrait != null) {
      g.drawImage(portrait, 0, 320 - panelHeight - portrait.getHeight(), 0);
    }
    if ((speakerName == null) || (speakerName.equals(""))) {
      return;
    }
    GameManager.frameRenderer.drawCenteredText(g, speakerName, 240 - (g.getFont().stringWidth(speakerName) + 20), 320 - panelHeight - UiUtil.cellHeight - 4, g.getFont().stringWidth(speakerName) + 20, UiUtil.cellHeight + 4);
  }
  
  /**
   * Returns the portrait for a character id, or null if it has none.
   */
  private final Image loadPortrait(int id)
  {
    try
    {
      lastImageId = id;
      switch (id)
      {
      case 1: 
      case 1000: 
        return GameManager.headImages[0];
      case 74: 
      case 2: 
        return GameManager.headImages[1];
      case 3: 
        return GameManager.headImages[2];
      }
      return null;
    }
    catch (Exception ex) {}
    return null;
  }
  
  /**
   * Returns the name for a character id; id 1000 stands for the leader's id.
   * @param id
   * @return the name, or null if the id is out of range
   */
  private final String lookupName(int id)
  {
    if (id == 1000) {
      id = GameManager.party.leaderId;
    }
    if ((id >= 0) && (id < nameTable.length)) {
      return nameTable[id];
    }
    return null;
  }
  
  /**
   * Draws a dialogue frame in the bottom panel.
   */
  private final void paintDialog(Graphics g)
  {
    pageCount = GameManager.frameRenderer.drawTextBox(g, plot.labels[stepIndex][frameIndex], 0, 320 - panelHeight, 240, panelHeight, 16777215, textPage);
    paintText(g);
  }
  
  /**
   * Draws a text frame in the middle of the screen.
   * @param g
   */
  private final void paintCenteredText(Graphics g)
  {
    GameManager.frameRenderer.drawWrappedText(g, plot.labels[stepIndex][frameIndex], 120, 160, 200, 16777215);
  }
  
  /**
   * Draws a choice list with blinking scroll arrows when it spans several pages.
   * @param g
   */
  private final void paintChoices(Graphics g)
  {
    int y = 320 - panelHeight;
    if (fingerImage == null) {
      fingerImage = UiUtil.loadImage("/res/data/talk/finger.png");
    }
    pageCounts = GameManager.frameRenderer.drawItemGrid(g, UiUtil.splitNonEmpty(plot.labels[stepIndex][frameIndex], "&"), 0, y, 240, panelHeight, 16777215, choiceRow, pageIndex, fingerImage);
    if (pageCounts[0] > 1)
    {
      if (arrowImage == null) {
        arrowImage = StageScene.uiImages[9];
      }
      if (pageIndex > 0)
      {
        if (blinkTimer % 20 < 10) {
          UiUtil.drawImageVariant(g, arrowImage, 230, y + 10, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 0, 1);
        } else {
          UiUtil.drawImageVariant(g, arrowImage, 230, y + 10, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 1, 1);
        }
      }
      if (pageIndex < pageCounts[0] - 1)
      {
        if (blinkTimer % 20 < 10) {
          UiUtil.drawImageVariant(g, arrowImage, 230, y + panelHeight - 20, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 2, 1);
        } else {
          UiUtil.drawImageVariant(g, arrowImage, 230, y + panelHeight - 20, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 3, 1);
        }
      }
      blinkTimer += 1;
    }
    paintText(g);
  }
  
  public final void checkGoal()
  {
    Task quest = GameManager.questLog.getQuest(plot.mID);
    for (int i = 0; i < plot.ids[stepIndex].length; i++)
    {
      if (plot.ids[stepIndex][i] == quest.npcIndex)
      {
        GameManager.questLog.markReadyToTurnIn(plot.mID);
        return;
      }
    }
  }
}
