/*
 * Runs the field map screen: it loads the map, party leader, NPCs, chests, switch points and gates
 * in numbered steps, then routes key input, per-frame updates and drawing by a state of roaming,
 * menu or scripted film. A popup dialog (showDialog) and a talk script (isTalk) sit on top of any
 * state and get key presses before it. While flying, swordSprite replaces player in movement,
 * trigger and area checks. Static fields keep the saved position, flight mode and shared UI images
 * across scene instances: reset saves the position and load step 4 restores it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene implements Scene, EventListener, InputHandler, SpriteHost, Updatable{
	 
	public static final int STATE_ROAM       = 1;
	public static final int STATE_DIALOG     = 2;
	public static final int STATE_FORCE      = 3;    //剧情


	/**
	 * Selects which branch of onKeyPressed, onKeyHeld, tick and render runs; only enterState
	 * assigns it.
	 */
	public int state = STATE_ROAM;
	static public int cameraX;
	public static int cameraY;
	/**
	 * Position and facing saved by reset or saveState; a savedX of 0 means nothing to restore, so
	 * refreshView returns early.
	 */
	public static int savedX;
	public static int savedY;
	public static int savedDir;
	/**
	 * Set by onPress while a talk script owns key input and draws on top; cleared by refresh.
	 */
	public boolean isTalk;
	/**
	 * While set, dialogPanel gets every key press ahead of the talk script and the state.
	 */
	public boolean showDialog = false;
	public static boolean showMapName = true;
	public TileMap stage;
	public  GameManager mainCanvas;
	/**
	 * Map number read by load step 4 and compared with a trigger's sceneId in inScene.
	 */
	public static int mapId=5;
	
	public TreasureBox[] treasureChests;
	public  CharacterSprite player;
	public   Monster[] switchPoints;
	public Npc[] npcs;
	private AutoActionRunner filmRunner;
	private BattleScene filmScene;
	private ScriptPlayer scriptPlayer;
	private Gate[] enemies;
	
	public static AnimatedSprite2 uiSprites = null;
	public static AnimatedSprite2 iconSprite;
	public static AnimatedSprite animIcon;
	
	public static Image[] numberImages = null;
	public static Image[] wordImages = null;
	public static Image[] uiImages = null;
	private Image m_StageLabel;
	
	private MenuScreen normalMenuBox;
	/**
	 * Centering offsets for maps smaller than the 240 by 320 screen, set in load step 4 and
	 * applied only around stage.paint.
	 */
	private int xOffset, yOffset;
	/**
	 * Static, so flight mode survives a scene reload; refreshView restarts the sword when it is
	 * still set.
	 */
	public static boolean flying; //御剑飞行状态
	public static boolean enemiesRetreat;
	
	public static SwordSprite swordSprite;
	/**
	 * Alternates the camera offset in swayCamera and wraps to 0 past 100000.
	 */
	public int ticks = 0; //镜头摇晃计数
	public DialogPanel dialogPanel;

	/**
	*载入主场景图片
	*/
	static public final void loadImages()
	{
		// numberImages doubles as the loaded flag, so later calls return at once.
		if(numberImages != null)
		{
			return;
		}
		// The groups are picked out of the result by index below (0 numbers, 1 words, 2 UI, 3
		// sprites, 4 frame renderer), so their order must stay in step with those lines.
		String[][] fileNames = new String[][]{
				{
					"number0.png","number1.png","number2.png","number3.png"
				},  
				{
					"word0.png","word1.png","word2.png","word3.png","word4.png","word5.png","word6.png","word7.png","word8.png" 
				},
				{
					"item.png","head.png","hpmp.png","grade.png","pp.png","name.png","exp.png","jiajian.png"
					,"item1.png","dirctionBuff.png"
					,"scrollPoint.png","optionBar.png","bar.png","zhuan1.png","duanzao.png","duanzao1.png"
					,"guang0.png","guang1.png","guang2.png","guang3.png"
					
				},
				{ //Sprites
					"ui.png","goods.png", "zhuan.png","star.png"
				},
				FrameRenderer.imageNames
		};
		Image[][] images = ResourceReader.loadImages(fileNames,"/res/ui/pic");
		numberImages = images[0];
		wordImages = images[1];
		uiImages = images[2];
		uiSprites = new AnimatedSprite2("/res/ui/ui.sprite",images[3][0]);

		// The goods image is cut into 16 by 16 icon cells.
		iconSprite = new AnimatedSprite2(images[3][1],16,16);
		animIcon = new AnimatedSprite(images[3][2],4,0,-1);
		UiUtil.soulImage = images[3][3];
		GameManager.frameRenderer.setImages(images[4]);
		FrameRenderer.imageNames = null;
	}

	/**
	*绘制菜单面板
	*/
	static public final void drawPanel(Graphics g, int x, int y, int w, int h,int titleFrame)
	{
		// Tiles the fill inset 5 pixels sideways and 10 vertically, then the left and right edge
		// strips, then draws the top cap (frame 0) and bottom cap (frame 1) over them.
		UiUtil.drawSpriteTiled(g,uiSprites,5,x+5,y+10,w-10,h-20);
		UiUtil.drawSpriteTiled(g,uiSprites,2,x+3,y+10,uiSprites.cellWidth(2,0),h-20);
		UiUtil.drawSpriteTiled(g,uiSprites,3,x+w-uiSprites.cellWidth(3,0)-3,y+10,uiSprites.cellWidth(3,0),h-20);
		UiUtil.drawSpriteAt(g,uiSprites,x,y,0);
		UiUtil.drawSpriteAt(g,uiSprites,x,y+h-uiSprites.cellHeight(1,0),1);
		// The title image is cut into rows one fourteenth of its height and titleFrame picks the
		// row, centered horizontally 9 pixels below the top; a 280-pixel-high image gives 20-pixel
		// rows.
		UiUtil.drawImageVariant(
		g,
			wordImages[4],
			x+(w-wordImages[4].getWidth())/2,
			y+9,
			wordImages[4].getWidth(),
			wordImages[4].getHeight()/14,
			titleFrame,
			0
		);
	}
	/**
	 * Same layout as drawPanel but with top cap frame 32 and no title.
	 */
	static public final void drawFrame(Graphics g, int x, int y, int w, int h){
		UiUtil.drawSpriteTiled(g,uiSprites,5,x+5,y+10,w-10,h-20);
		UiUtil.drawSpriteTiled(g,uiSprites,2,x+3,y+10,uiSprites.cellWidth(2,0),h-20);
		UiUtil.drawSpriteTiled(g,uiSprites,3,x+w-uiSprites.cellWidth(3,0)-3,y+10,uiSprites.cellWidth(3,0),h-20);
		UiUtil.drawSpriteAt(g,uiSprites,x,y,32);
		UiUtil.drawSpriteAt(g,uiSprites,x,y+h-uiSprites.cellHeight(1,0),1);
	}
	
	//绘制左上角星星
	private Image starImage;

	/**
	 * Drawn only when both showStarButton and autoSave are set; the image is loaded on the first
	 * draw and kept.
	 */
	private final void drawStar(Graphics g2) {
		if(!GameManager.showStarButton) return;
		if(!GameManager.autoSave) return;
		if(starImage == null) starImage = UiUtil.loadImage("/res/star.png");
		g2.drawImage(starImage, 5, 5, 0);
	}

	public StageScene(GameManager canvas)
	{
		mainCanvas = canvas;
	}
	//恢复保存的主角位置
	private final void refreshView()
	{
		// savedX is 0 when reset cleared it before initialization, so the sprite keeps its loaded
		// position.
		if(savedX == 0){
			return;
		}
		if(flying){
			// Flight mode is restored by rebuilding the sword before the saved position goes onto
			// it instead of the player.
			startSwordFlight();
			swordSprite.setPosition(savedX,savedY);
			swordSprite.faceDirection(savedDir); //Direction
			swordSprite.onKeyHeld(-2);
			stage.setViewport(swordSprite);
		}
		else{
			player.setPosition(savedX,savedY);
			player.faceDirection(savedDir); //Direction
			player.onKeyHeld(-2);
			stage.setViewport(player);
		}
	}
	/*分步载入场景*/
	public final boolean load(int which)
	{
		switch(which){
		case 0:
			break;
		case 2:
			xOffset = 0;
			yOffset = 0;
			GameManager.toastMessages.clear();
		break;
		case 3:
			System.out.println("aaaaaaaaa"+GameManager.loadPending+GameManager.initialized);
			// A pending saved game is read through loadGame and marks the game initialized;
			// otherwise enterScene sets up the scene.
			if(GameManager.loadPending){
				mainCanvas.loadGame(this);
				GameManager.initialized=true;
				GameManager.loadPending = false;
			}
			else{
				mainCanvas.enterScene(this);
			}
		break;
		case 4:	//载入地图	
			stage = TileMap.load(mapId);
		// A 200-pixel-wide map gets xOffset (240-200)/2 = 20, centering it on the screen; larger
		// maps keep 0 from step 2.
		if(240>stage.pixelWidth){
			xOffset = (240-stage.pixelWidth)/2;
		}
		if(320>stage.pixelHeight){
			yOffset = (320-stage.pixelHeight)/2;
		}
			treasureChests = TreasureBox.createBoxes(mapId, this);
			// The party leader becomes the controlled sprite and is on the map before refreshView
			// places it.
			player = GameManager.party.getLeader();
			player.stage = this;
			stage.addPiece(player);
			refreshView();
		break;
		case 5:	//载入npcs
			npcs = Npc.loadNpcs(this,mapId);
			if(npcs!=null){
				for(int i =0 ;i < npcs.length;i++){
					stage.addPiece(npcs[i]);
				}
			}
			if(treasureChests!=null){
				for(int i =0 ;i < treasureChests.length;i++){
					stage.addPiece(treasureChests[i]);
				}
			}
		break;
		case 6:
			switchPoints = Monster.loadPoints(this,mapId);
		if(switchPoints!=null){
		for(int i =0 ; i< switchPoints.length;i++){
		if(switchPoints[i]!=null){
			stage.addPiece(switchPoints[i]);
		}
		}
		}
		enemies = Gate.loadEnemies(this,mapId);
		if(enemies!=null){
			for(int i =0 ;i < enemies.length;i++){
				// Gates whose entry in flagArray is 1 are still added, but hidden.
				if(mainCanvas.flagArray[enemies[i].index]==1)
				{
					enemies[i].setVisible(false);
				}
				stage.addPiece(enemies[i]);
			}
		}
			break;
		case 7:
			// Starts roaming, then runs the film runner once so a trigger met on arrival can
			// switch straight to STATE_FORCE; such a film is initialized here.
			enterState(STATE_ROAM,-1,-1);
			filmRunner = new AutoActionRunner();
			filmRunner.controller = this;
			filmRunner.update();
		if(state == STATE_FORCE){
			filmScene.runInit();
		}
		GameManager.fadeActive = false;
		break;
		case 8:
		return true;
		}
		return false;
	}
	
	/**
	 * Builds the sword once and only reattaches it to the current player later; the caller sets
	 * flying.
	 */
	public final void startSwordFlight(){
		if(swordSprite == null){
			swordSprite = new SwordSprite(this,player);
		}else{
			swordSprite.attachTo(player);
		}
		stage.addPiece(swordSprite);
		stage.setViewport(swordSprite);
	}
	
	public final void endSwordFlight(){
		// Does nothing unless flying; removes the sword from the map and hands the viewport back
		// to the player.
		if(flying){
			stage.removePiece(swordSprite);
			swordSprite.reset();
			flying = false;
			stage.setViewport(player);
		}
	}
	
	/*返回各个控制器的事件是否完毕*/
	public final boolean onKeyPressed(int eventCode)
	{
		// Until the scene is ready every key press is swallowed; after that the order is popup
		// dialog, talk script, then the current state.
		if(!GameManager.sceneReady){
			return  true;
		}
		if(showDialog)
		{
			return dialogPanel.onKeyPressed(eventCode); //弹窗
		}
		if(isTalk && scriptPlayer != null)//剧情动画事件
		{
			return scriptPlayer.onKeyPressed(eventCode);
		}
		switch(state){
			case STATE_ROAM:
				switch(eventCode){	//事件处理 
					case 8:
						return false;
					// Key 12 toggles sword flight when autoSave is set; landing is refused while
					// collidesAtFrame reports the sword at frame 0, and taking off deactivates
					// every chest. Without autoSave one of three messages is shown, the last with
					// a choice prompt.
					case 12:
						if(GameManager.autoSave){
							if(flying){		//如果在御剑飞行状态
								if(stage.collidesAtFrame(swordSprite, 0)){
									return true;
								}
								endSwordFlight();
								return true;
							}
							flying = true;
							startSwordFlight();
							if(treasureChests!=null){
								for(int i =0 ; i < treasureChests.length;i++){
									treasureChests[i].deactivate();
								}
							}
						}else if(GameManager.useDefaults){
							showMessage(new String[]{"对不起，此功能暂未开启。"});
						}
						else if(GameManager.paused){
							showMessage(new String[]{"御剑飞行功能还未获得，请到商城去购买！"});
						}else{
							runCommand(new String[]{"御剑飞行功能还未获得，是否开启御剑飞行？"},(byte)6);
							dialogPanel.setChoices(new int[]{4});
						}
						return true;
					// Key 17 opens the menu at page 0; key 18 opens entry 21 at level 0 unless
					// useDefaults is set.
					case 17:
						enterState(STATE_DIALOG,0,-1);
						return true;
					case 18:
						if(GameManager.useDefaults) break;
						enterState(STATE_DIALOG,21,0); 
					break;
					default:
				}
				// Other keys go to the controlled sprite first; if it returns true this returns
				// false at once. Otherwise chests and active NPCs get the key only when on foot,
				// and switch points get it with whichever sprite is moving.
				if(flying){
					if(swordSprite.onKeyPressed(eventCode)){
						return false;
					}
				}
				else{
					if(player.onKeyPressed(eventCode)){ //判断事件完毕
						return false;
					}
					if(treasureChests!=null){
						for(int i = 0 ; i< treasureChests.length;i++){		 //分别判断是谁触发了事件
							if(treasureChests[i].onKey(eventCode))
							{
								return true;
							}
						}
					}
					if(npcs!=null){
						for(int i = 0 ; i< npcs.length;i++){		 //分别判断是谁触发了事件
							if(npcs[i]!=null){
								if(npcs[i].active && npcs[i].onKeyPressed(eventCode)){
									return true;
								}
							}
						}
					}
				}
				if(switchPoints!=null){
					for(int i = 0 ;i<switchPoints.length;i++){
						if(switchPoints[i]!=null){
							if(switchPoints[i].active){
								if(flying){
									if(switchPoints[i].onKey(eventCode,swordSprite)){
										return true;
									}
								}
								else{
									if(switchPoints[i].onKey(eventCode,player)){
										return true;
									}
								}
							}
						}
					}
				}
			break;
			case STATE_DIALOG:{
				normalMenuBox.handleKeyPress(eventCode);
			}
				break;
				case STATE_FORCE:
					filmScene.handleKey(eventCode);
				break;
		}
		return false;
	}
	
	public final boolean onKeyHeld(int key)
	{
	if(!GameManager.sceneReady){
	return  true;
	}
	// Held keys are ignored while a dialog or talk script is up.
	if(showDialog || isTalk)
	{
	return true;
	}
	switch(state){
	case STATE_ROAM:
	if(flying){
		if(swordSprite.onKeyHeld(key)){ //判断该动作是否阻塞
			return false;
		}
	}else{
		if(player.onKeyHeld(key)){	 //判断该动作是否阻塞
			return false;
		}
	}
	break;
	case STATE_DIALOG:
	if(normalMenuBox!=null)
	normalMenuBox.onKeyHeld(key);
	break;
	}
	return false;
	}

	public final void tick()
	{
		if(!GameManager.sceneReady){
			// Before the scene is ready the only work is starting a film whose runState has
			// reached 2.
			if(state==STATE_FORCE&&filmScene.film.runState==2){
				filmScene.runInit();
			}
			return;
		}
		if(flying){
			if(swordSprite!=null){
				swordSprite.tick();
			}
		}else{
			if(player !=null){
				player.tick();
			}
		}
		// Active NPCs and an open dialog tick in every state.
		if(npcs != null){
			for(int i = 0;i <  npcs.length;i++)
			{
				if( npcs[i] != null &&  npcs[i].active ){
					 npcs[i].tick();
				}
			}
		}
		if(showDialog) dialogPanel.tick();
		switch(state){
		case STATE_ROAM:
			// A switch point that reports an interaction ends the frame here, so chests, gates and
			// film triggers wait for the next tick.
			if(switchPoints != null){
				for(int i = 0; i<switchPoints.length;i++){
					if(switchPoints[i]!=null){
						if(flying){
							if(switchPoints[i].onInteract(swordSprite)){
								return;
							}
						}
						else{
							if(switchPoints[i].onInteract(player)){
								return;
							}
						}
					}					
				}
			}
			if(treasureChests != null){
				for(int i = 0; i<treasureChests.length;i++){
					treasureChests[i].update(player);
				}
			}
			// Gate visibility follows flagArray each frame, and only unflagged gates run AI, and
			// none while a dialog or talk is open.
			if(enemies!=null&&!showDialog&&!isTalk){
				for(int i = 0; i<enemies.length;i++){
					if(mainCanvas.flagArray[enemies[i].index]==1){
						enemies[i].setVisible(false);
					}
					else{
						enemies[i].setVisible(true);
						enemies[i].updateAi();
					}
				}
			}
			// Film triggers are checked last in each roaming frame.
			filmRunner.update();
			break;	
			case STATE_FORCE:
				// During a film, switch points only advance their animation.
				for(int i = 0;switchPoints != null && i < switchPoints.length;i++){
					if(switchPoints[i]!=null) switchPoints[i].nextFrame();
				}
				filmScene.tick();
			break;
		}
	}
	
	/**
	 * Flagged gates stay hidden even when b is true; NPCs are only ever reactivated here, never
	 * deactivated.
	 */
	public final void setGatesVisible(boolean b){
		if(enemies != null){
			for(int i = 0; i<enemies.length;i++){
					enemies[i].setVisible(b);
					if(mainCanvas.flagArray[enemies[i].index]==1){
						enemies[i].setVisible(false);
					}
			}
		}
		if(npcs != null){
			for(int i = 0 ;i<npcs.length;i++){
				if(b){
					npcs[i].setActive(b);
				}
			}
		}
	}
	
	public final void swayCamera(){
				//摇晃屏幕
			if(ticks%2 == 0){
				stage.camera.setOffset(0,2);
			}
			else if(ticks%2 == 1){
				stage.camera.setOffset(0,-2);
			}
			ticks++;
			if(ticks>100000)
			ticks = 0;
	}
	
	/**
	*绘制主场景
	*/
	public final void render(Graphics g)
	{
		UiUtil.clearScreen(g,0);
		// The centering offsets apply only to the map and are undone before the overlays, which
		// draw in screen coordinates under a full 240 by 320 clip.
		g.translate(xOffset,yOffset);
		stage.paint(g);
		g.translate(-xOffset,-yOffset);
		mainCanvas.drawEffects(g);
		g.setClip(0, 0, 240, 320);
		switch(state){
			case STATE_ROAM:{
				drawLabel(g);
				drawStar(g);
				
				mainCanvas.drawSoftKeyLabels(g,2,GameManager.useDefaults?-1:3);
			}
				break;
			case STATE_DIALOG:{
				if(normalMenuBox != null){
					normalMenuBox.drawScreen(g);
				}
			}
				break;
			case STATE_FORCE:{
				drawLabel(g);
				if(filmScene != null){
					filmScene.paint(g);
				}
			}
				break;
		}
		// Dialog and talk overlays are drawn last, above any state.
		if(showDialog){
			dialogPanel.render(g);
		}
		if(isTalk && scriptPlayer!=null){
			scriptPlayer.render(g);
		}
	}
	
	/**
	*绘制场景tag
	*/
	private final void drawLabel(Graphics g)
	{
		if(showMapName)
		{
			// Right-aligned with a 10-pixel margin: a 60-pixel-wide name starts at x 170.
			GameManager.frameRenderer.drawLabel(g,stage.name,230-UiUtil.smallFont.stringWidth(stage.name),0,0xffffff); 
		}
	}
	
	/**
	*获得地图宽度
	*/
	public final int getMapWidth()
	{
		return stage.pixelWidth;
	}
	
	public final int getMapHeight(){
		return stage.pixelHeight; 
	}

	/**
	*卸载有关场景资源
	*/
	public final void reset()
	{
		// Closes talk and dialog first so their key locks are undone. Before initialization the
		// saved position and camera are zeroed so the next load restores nothing; otherwise the
		// player's position is saved unless subState is 3.
		if(isTalk)
		{
			refresh();
		}
		if(showDialog)
		{
			onHide();
		}
		if(!GameManager.initialized){
			savedX = savedY = savedDir = cameraY = cameraX = 0;
		}
		else{
			if(MainCanvas.subState != 3){
				savedX = player.x;
				savedY = player.y;
				savedDir = player.animIndex;
			}
		}
		// The sword is taken off the map before it is released; keys stay disabled until refresh,
		// onHide or resetState enables them.
		stage.removePiece(swordSprite);
		stage.release();
		stage = null;
		MainCanvas.setKeyPressEnabled( false );
		MainCanvas.setKeysEnabled(false);
		System.gc();
	}

	public final void refreshGame()
	{
		mainCanvas.enterMap();
	}

	public final void startDialog(NpcConfig def)
	{
		// Each call builds a fresh panel; keys stay disabled until onHide.
		dialogPanel = new DialogPanel();
		dialogPanel.setStage(def);
		 dialogPanel.menu = this;
		showDialog = true;
		MainCanvas.setKeysEnabled(false);
		
	}
	
	public final void showMessage(String[] words){
		NpcConfig def = new NpcConfig();
		def.labels = words;
		startDialog(def);
	}
	
	/**
	 * Same as showMessage, but also stores level on the dialog config, such as 6 for the flight
	 * prompt.
	 */
	public final void runCommand(String[] words,byte level){
		NpcConfig def = new NpcConfig();
		def.labels = words;
		def.level = level;
		startDialog(def);
	}
	
	public final void onShow()
	{
		// Showing only closes any open dialog.
		onHide();
	}

    /**
     * Finds a sprite by id: none in menu state; 1000 or the player's owner id gives the player;
     * then active NPCs; in film state also the film's sprites, each cast to Npc.
     */
    public final Character  spriteAt(int who){
        if(state == STATE_DIALOG){
            return null;
        }
		if(who==1000){
			return player;
		}
        if((player).getOwnerId()==who){
            return player;
        }
        if(npcs!=null){
            for(int i=0;i<npcs.length;i++){
                if(npcs[i]!=null){
                    if(npcs[i].active&&npcs[i].getId()==who){
                        return npcs[i];
                    }
                }
            }
        }
        if(state!=STATE_FORCE){
           return null;
        }
        if(filmScene ==null){
            return null;
        }
		Vector sprites = filmScene.film.sprites;
		for(int j=0;j<sprites.size();j++){
			if(((Npc)sprites.elementAt(j)).getId()== who){
				return ((Npc)sprites.elementAt(j));
			}
		}
		return null;
    }

	//返回当前触发范围是否为当前场景的触发点
	public final boolean inScene(FilmTrigger condition)
	{
		// sceneId 0 matches every map; a null condition never matches.
		if( condition!= null && mapId == condition.sceneId)
		{
			return true;
		}else if( condition != null && condition.sceneId == 0){
			return true;
		}
		return false;
	}
	
	//当前接触触发点
	public final boolean inArea(FilmTrigger condition)
	{
		// rect holds left, top, right, bottom with strict bounds, so rect {10,20,50,60} accepts x
		// 11 to 49 and y 21 to 59 and a sprite on an edge is outside. With no rect any position
		// passes.
		if(condition != null ){
			if(condition.rect == null){
				return true;
			}
			if(!flying){
				boolean pastLeft = (player.x > condition.rect[0]);
				boolean beforeRight = (player.x < condition.rect[2]);
				boolean belowTop = (player.y > condition.rect[1]);
				boolean aboveBottom = (player.y < condition.rect[3]);
				if(pastLeft&beforeRight&belowTop&aboveBottom){
					return true;
				}
			}
			else{
				boolean pastLeft = (swordSprite.x > condition.rect[0]);
				boolean beforeRight = (swordSprite.x < condition.rect[2]);
				boolean belowTop = (swordSprite.y > condition.rect[1]);
				boolean aboveBottom = (swordSprite.y < condition.rect[3]);
				if(pastLeft&beforeRight&belowTop&aboveBottom){
					return true;
				}
			}
		}
		return false;
	}
	
	//是否满足等级要求?
	public final boolean levelMet(FilmTrigger condition){
		if(null != condition){
			// Level 0 means no requirement; otherwise the leader owner's level must reach it.
			if(condition.level == 0){
				return true;
			}
			if(player.owner.getLevel()<condition.level){
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean hasGoods(FilmTrigger condition)
	{
		// Two layouts: with more than three entries goods[0] to goods[3] go to countEntries and
		// goods[4] is the needed count; otherwise goods[1] and goods[0] go to getCount in that
		// order and goods[2] is the count.
		if(condition.goods == null){//是否含有物品限制
			return true;
		}
		if(condition.goods.length>3){
			if(GameManager.getPlayerData().countEntries(condition.goods[0],condition.goods[1],condition.goods[2],condition.goods[3])>=condition.goods[4]){
				return true;
			}
			return false;
		}
		if(GameManager.getPlayerData().getCount(condition.goods[1],condition.goods[0])>=condition.goods[2]){
			return true;
		}
		return false;
	}
	//任务条件是否满足
	public final boolean missionAccepted(FilmTrigger condition){
		if(null != condition ){
			// missionId 0 skips the check; otherwise the quest must be accepted and neither ready
			// to turn in nor completed.
			if(condition.missionId == 0){
				return true;
			}
			if(!GameManager.questLog.isAccepted(condition.missionId)){
				return false;
			}
			if(GameManager.questLog.isReadyToTurnIn(condition.missionId)){
				return false;
			}
			if(GameManager.questLog.isCompleted(condition.missionId))
			{	
				return false;
			}
			return true;
		}
		return false;
	}
	
	public final Npc findActorById(int id){
		if(npcs != null){
			for(int i = 0;i < npcs.length;i++ ){
				if(npcs[i].getId() == id)
				{
					return npcs[i];
				}
			}
		}
		return null;
	}
	
	//是否接近触发的NPC
	public final boolean nearNpc(FilmTrigger condition){
		// npcId 0 means no NPC is needed. The test box is the NPC's part widened 10 pixels each
		// side and shifted 10 down; a hit deactivates the NPC, so the check passes once per
		// activation.
		if(condition.npcId == 0){
			return true;
		}
		Npc npc;
		if( (npc = findActorById(condition.npcId)) != null && npc.active){
			if(!flying && player.intersectsRect( npc.getPartLeft()-10, npc.getTop()+10, npc.getPartWidth()+20, npc.getPartHeight())){
				npc.setActive(false);
				return true;
			}
			if(flying && swordSprite.intersectsRect( npc.getPartLeft()-10, npc.getTop()+10, npc.getPartWidth()+20, npc.getPartHeight())){
				npc.setActive(false);
				return true;
			}
		}
		return false;
	}
	
	//当前任务是否完成
	public final boolean missionCompleted(FilmTrigger condition){
		if(condition != null){
			// completeId zero or below means no requirement.
			if(condition.completeId <= 0){
				return true;
			}
			if(GameManager.questLog.isCompleted(condition.completeId))
			{
				return true;
			}
		}
		return false;
	}

	/**
	*关闭菜单
	*回到主场景
	*/
	public final void resetState()
	{
		// Closes and drops the menu, returns to roaming and turns every kind of input back on.
		if(normalMenuBox!=null){
			normalMenuBox.closeForm();
			normalMenuBox = null;
		}
		enterState( STATE_ROAM, -1, -1 );
		MainCanvas.setInputEnabled(true);
		MainCanvas.setKeyPressEnabled( true );
		MainCanvas.setKeysEnabled(true);
		Runtime.getRuntime().gc();
	}

	public final void enterState(int newState,int startIndex,int level)
	{
		// Entering STATE_DIALOG always builds a new MenuScreen; a level of 0 or more opens
		// startIndex at that level, a negative one switches to page startIndex.
		switch (newState)
		{
			case STATE_ROAM: 
				GameManager.setLeftSoftLabel( 2 );
				GameManager.setRightSoftLabel(GameManager.useDefaults?-1:3);
				break;
			case STATE_FORCE:
				clearOverlay();
				break;
			case STATE_DIALOG:
				clearOverlay();
				normalMenuBox = new MenuScreen(this);
				if(level>=0)
					{
					normalMenuBox.enterState(startIndex, level, 0);
					}
				else
				normalMenuBox.switchTo(startIndex);
				MainCanvas.setInputEnabled(true);
				break;
		}
		state = newState;
	}
	public final void clearOverlay()
	{
		GameManager.setLeftSoftLabel(-1); //清空标志
		GameManager.setRightSoftLabel(-1);
	}

	public final void onPress(int talk,int type)
	{
		// Any running script is ended first through refresh, and an open dialog is closed since
		// the talk takes its place.
		refresh();
		scriptPlayer = new ScriptPlayer(mainCanvas);
		scriptPlayer.screenManager = this;
		String dir = "";
		// Picks the folder by type, so talk 7 with type 1 reads /res/data/filmTalk/talk7.txt; any
		// other type leaves the folder empty.
		switch(type){			//获取文本
			case 0:dir = "/res/data/talk/"; break;
			case 1:dir = "/res/data/filmTalk/"; break;
			case 2:dir = "/res/data/fightTalk/"; break;
		}
		StringBuffer sb = new StringBuffer(dir);
		sb.append("talk");
		sb.append(talk);
		sb.append(".txt");
		scriptPlayer.start(StateTable.parse(sb.toString()),state,talk);
		isTalk = true;
		if(showDialog)
		{
			showDialog = false;		//当前对话回合结束
			if(dialogPanel != null){
				dialogPanel.reset();
				dialogPanel = null;
			}
		}
		clearOverlay();
		MainCanvas.setKeysEnabled(false);
	}

	public final void switchState( int what, int select, int page )
	{
		// Entering STATE_DIALOG from another state builds a menu, disposing the film first when
		// lastState is STATE_FORCE; if the menu is already up only the soft labels change.
		refresh();
		switch (what)
		{
			case STATE_ROAM:
			enterState( what, -1, -1 );
			break;
			case STATE_DIALOG: 
            if(state!=STATE_DIALOG){
				if(lastState == STATE_FORCE && filmScene!=null){
					filmScene.dispose();
				}
                enterState( what, select, page);
                return;
            }			
			GameManager.setLeftSoftLabel(0);
			GameManager.setRightSoftLabel(1);
			return;
			case STATE_FORCE:
			enterState( what, -1, -1 );
			break;
		}
	}

	public final void refresh()
	{
		// Ends any talk script, sets the player's state to 4, reenables keys and reapplies the
		// current state's soft labels unless the menu is open.
		if(scriptPlayer != null)
		{
			scriptPlayer.reset();
			scriptPlayer = null;
		}
		isTalk = false;
		player.setState((byte)4);
		MainCanvas.setKeysEnabled(true);
		if(state!=STATE_DIALOG){
			enterState(state, -1, -1);
		}
	}
	
	public final void startFilm(FilmTrigger condition){
		// Creates the film scene and hides gates; the state change happens separately.
		filmScene = new BattleScene(this,condition);
		setGatesVisible(false);
	}
	
	public final void endFilm(){
		// Returns to roaming before disposing the film, then shows gates again except flagged
		// ones.
		enterState( STATE_ROAM, -1, -1 );
		filmScene.dispose();
		filmScene = null;
		setGatesVisible(true);
		System.gc();
	}
	
	public final Npc findActorByOwner(int ownerid){
		if(npcs==null){
			return null;
		}
		for(int i =0 ; i< npcs.length;i++){
			if(npcs[i].getId()==ownerid){
				return npcs[i];
			}
		}
		return null;
	}	
	
	//关闭对话框
	public final void onHide()
	{
		showDialog = false;
		if(dialogPanel != null){
			dialogPanel.reset();
			dialogPanel = null;
		}
		// In film state the film's state is reset once the popup closes.
		if(state==STATE_FORCE){
			filmScene.film.resetState();
		}
		Runtime.getRuntime().gc();
		MainCanvas.setKeysEnabled(true);
	}

	public final void setTalkAutoAdvance(boolean talk)
	{
		// Sets the script's active flag; without a script nothing happens.
		if(scriptPlayer != null)
		{
			scriptPlayer.active = talk;
		}
	}
	public int lastState = -1;

	
	public final void saveState(){
		savedX = player.x;
		savedY = player.y;
		savedDir = player.animIndex;
	}
	
	public final void update(){
		// Only acts during a film, resetting its state.
		if(state==STATE_FORCE){
			filmScene.film.resetState();
		}
	}
}
