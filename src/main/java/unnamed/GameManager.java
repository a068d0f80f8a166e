/*
 * Acts as the game's central controller, switching between a map scene (game state 2) and a battle
 * (game state 3) and forwarding ticks, rendering and key presses to whichever one is current. It
 * also holds the global session data: save slots, player level, coins, scores, the party roster,
 * the quest log and music, and it writes and reads two kinds of record, a settings record (record
 * 1) and a per-slot game record. Call load(0) first, because it creates playerData, the party, the
 * quest log and the prize table that enterScene, loadGame and saveGame use. Over each frame it
 * runs a fade, layered dialogs, toasts and soft-key labels on top of the current sub-scene.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager implements Scene
{
	public static boolean useDefaults = true;
	public static boolean paused = false;
	public static boolean skipEntryConditions = false;
	public static boolean winKeyEnabled = true;
	public static boolean showStarButton = false;

	public StageScene scene = null;
	public Battle battle = null;
	
	public static QuestLog questLog = null;
	
	private static ItemManager playerData = null;
    	           
	public static PageHistory party = null;

	public static FrameRenderer frameRenderer = null;

	public static PrizeTable prizeTable = null;

	public static TipQueue toastMessages = new TipQueue();

	public static Tutorial tutorial;
	
	
	public static boolean musicPlaying = false;
	public static boolean initialized = false;
	public static boolean loadPending = false;
	public static boolean autoSave = true;

	/**
	 * Holds 50 flag values for a new game; loadGame replaces it with the array stored in the slot,
	 * which can have a different length.
	 */
	public int[] flagArray = new int[50];
	public static boolean enabledFlag = true;

	public static SoundPlayer currentMidi = null;
	
	public RewardScreen dialogBox = new RewardScreen();
	/**
	 * While this is true, tick() freezes the sub-scene and toasts, and onKeyPressed sends every
	 * key to dialogBox.
	 */
	public boolean dialogOpen;

	/**
	 * Created on first use by addEffect and set back to null by clearEffects.
	 */
	private Vector effects;
	public static Image[] headImages;

	public static int defaultLevel = GameManager.useDefaults ? 0x1 : 0x1;
	public static int maxSlots = GameManager.useDefaults ? 0x3 : 0x3;
	public static int defaultSlot = GameManager.useDefaults ? 0x2 : 0x1;
	
	public static int lastCode = 0;
	public static int playerLevel = 0;
	public static int coinCount = 0;
	public static int stageIndex = 0;
	public static int[] scores = new int[20];
	public static int[] timers = new int[20];
	public static int[] stats;
	public static int[] items;
	public static boolean itemsUnlocked = false;
	public static byte difficulty = 0;
		
	/**
	 * A value of -1 hides the label, because drawSoftKeyLabels draws only when the id is 0 or
	 * more.
	 */
	public static int leftSoftLabel = -1;
	public static int rightSoftLabel = -1;

	/**
	 * The slot that loadGame reads; saveGame takes its slot as an argument instead.
	 */
	public static int saveSlot = 0;

	/**
	 * Counts the frames of the current fade; startFade sets it to -2 for a fade from black,
	 * otherwise to 0.
	 */
	private static int fadeFrame = 0x0;
	private static boolean fadeDone = true;
	private static int fadeType = 0x0;
	public static boolean sceneReady = true;
	public static boolean skipFade = false;
	public static boolean fadeActive = false;
	
	public GameListener gameListener;
	
    /**
     * Sets fixed-point precision to 8 before anything else runs; the static frameRenderer is
     * created only once and shared by every later instance.
     */
    public GameManager()
    {
		FixedMath.setPrecision(8);
										
		tutorial = new Tutorial(this);						
		
		if (frameRenderer == null)
			frameRenderer = new FrameRenderer();
    }

	/**
	 * The sprite comes from BattleNavigator if it has one; otherwise an existing effect with the
	 * name prefix+fileName is copied, so its file is not loaded again; only when neither exists is
	 * a new sprite loaded and named. Effects build up until clearEffects is called.
	 */
	public final void addEffect(int posX, int posY, String prefix, String fileName)
	{
		if (this.effects == null)
			this.effects = new Vector();

		AnimatedSprite2 newEffect = null;

		if ((newEffect = BattleNavigator.findSprite(prefix, fileName)) == null)
		{
			for (int i = 0; i < this.effects.size(); ++i)
				if (((AnimatedSprite2)this.effects.elementAt(i)).name.equals(prefix + fileName))
				{
					newEffect = new AnimatedSprite2(((AnimatedSprite2)this.effects.elementAt(i)));
					
					break;
				}
			
			if (newEffect == null){
				newEffect = new AnimatedSprite2(fileName, prefix);
				newEffect.name = prefix + fileName;
			}
		}

		newEffect.setPosition(posX, posY);
		this.effects.addElement(newEffect);
	}		

	public final void clearEffects(){
		if (this.effects != null)
		{
			this.effects.removeAllElements();
			this.effects = null;
			
			System.gc();
		}
	}

	public final void drawEffects(Graphics g){
		// Each effect is drawn and then moved one frame on, so frames advance at the paint rate.
		// The camera sways whenever the list exists, even when it is empty.
		if (this.effects != null){
			for (int i = 0; i < this.effects.size(); ++i)
			{
				((AnimatedSprite2)this.effects.elementAt(i)).render(g);
				((AnimatedSprite2)this.effects.elementAt(i)).nextFrame();
			}

			if (scene != null)
				scene.swayCamera();
		}
	}

	/**
	 * Loads shared assets in separate steps so a caller can spread the work over several frames;
	 * steps outside 0 to 3 do nothing. Step 0 loads /res/npc/head/1.png to 3.png, and only on the
	 * first call.
	 */
	public static final void loadSharedResources(int step)
	{
		int i;
		switch(step)
		{
		case 0:
			if (GameManager.headImages != null)
				return;

			GameManager.headImages = new Image[3];
			for (i = 0; i < GameManager.headImages.length; ++i)
				GameManager.headImages[i] = UiUtil.loadImage("/res/npc/head/"
															 + ((i + 1) + ".png"));
			return;

		case 1:
			Battle.loadStaticData();
			return;

		case 2:
			Character.initFaceCache();

			return;
		case 3:
			 StageScene.loadImages();

			return;

		default:
			break;
		}
	}
	
	/**
	 * Writes the settings record in a fixed order that loadSettings reads back field by field;
	 * adding or moving a field means changing both methods. Single numbers go in one byte each, so
	 * only values from -128 to 127 come back unchanged: a coinCount of 200 loads as -56.
	 */
	public static final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
						
			dataStream.writeByte((byte)defaultLevel);
			dataStream.writeByte((byte)defaultSlot);
			dataStream.writeByte((byte)maxSlots);
			dataStream.writeByte((byte)lastCode);
			dataStream.writeBoolean(autoSave);

			dataStream.writeByte(Role.maxLevel);
			dataStream.writeByte((byte)playerLevel);
			dataStream.writeByte(difficulty);
			
			dataStream.writeByte(coinCount);
			
			dataStream.writeByte(stageIndex);

			DataStreams.writeIntArray(dataStream, stats);
			DataStreams.writeIntArray(dataStream, scores);
			DataStreams.writeIntArray(dataStream, timers);
			DataStreams.writeIntArray(dataStream, items);
			dataStream.writeBoolean(itemsUnlocked);			
                      
			SaveStore.saveData(byteStream.toByteArray(), 1);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * When record 1 does not exist, the slot defaults are reset and any null array gets its
	 * default size. After a read, whether it succeeds or throws partway, the same null checks run,
	 * so stats, scores, timers and items are never null once this returns.
	 */
	public static final void loadSettings()
	{
		try
		{
			byte[] rmsData = SaveStore.loadData(1);

			if (rmsData == null)
			{
				defaultLevel = GameManager.useDefaults ? 0x1 : 0x1;
				maxSlots = GameManager.useDefaults ? 0x3 : 0x1;
				defaultSlot = GameManager.useDefaults ? 0x2 : 0x1;

				if (GameManager.timers == null)
					GameManager.timers = new int[20];

				if (GameManager.scores == null)
					GameManager.scores = new int[20];

				if (GameManager.stats == null)
					GameManager.stats = new int[3];

				if (GameManager.items == null)
					GameManager.items = new int[10];
				
				return;
			}

			ByteArrayInputStream byteStream = new ByteArrayInputStream(rmsData);
			DataInputStream dataStream = new DataInputStream(byteStream);
			
			GameManager.defaultLevel = dataStream.readByte();
			GameManager.defaultSlot = dataStream.readByte();
			GameManager.maxSlots = dataStream.readByte();
			GameManager.lastCode = dataStream.readByte();
			GameManager.autoSave = dataStream.readBoolean();

			Role.maxLevel = dataStream.readByte();
			GameManager.playerLevel = dataStream.readByte();
			GameManager.difficulty = dataStream.readByte();

			GameManager.coinCount = dataStream.readByte();
			GameManager.stageIndex = dataStream.readByte();
			GameManager.stats = DataStreams.readIntArray(dataStream);
			GameManager.scores = DataStreams.readIntArray(dataStream);
			GameManager.timers = DataStreams.readIntArray(dataStream);
			GameManager.items = DataStreams.readIntArray(dataStream);
			GameManager.itemsUnlocked = dataStream.readBoolean();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		if (GameManager.stats == null)
			GameManager.stats = new int[3];

		if (GameManager.scores == null)
			GameManager.scores = new int[20];

		if (GameManager.timers == null)
			GameManager.timers = new int[20];

		if (GameManager.items == null)
			GameManager.items = new int[10];
		
	}

	/**
	 * Label 4 also queues a toast at (20, 0x127).
	 */
	public static final void setLeftSoftLabel(int label)
	{
		GameManager.leftSoftLabel = label;

		if (GameManager.leftSoftLabel == 4)
			toastMessages.enqueueAt("\u70b9\u51fb\u67e5\u770b\u8be6\u7ec6", 20, 0x127);
	}

	public static final void setRightSoftLabel(int label)
	{
		GameManager.rightSoftLabel = label;
	}


	/**
	 * Assumes a 240x320 screen: sprite cell 6 is drawn at the bottom-left for ctrlId and at the
	 * bottom-right for altCtrlId. The word image is centred in that cell using one sixth of its
	 * height, so a cell 60 wide with a word image 40 wide puts the word 10 pixels in. The id goes
	 * to drawImageVariant with that height.
	 */
	public final void drawSoftKeyLabels(Graphics g, int ctrlId, int altCtrlId)
	{
		if (ctrlId >= 0)
		{
							
			int posX = 0;
			int posY = 320 - StageScene.uiSprites.cellHeight(6, 0);
			
			UiUtil.drawSpriteAt(g, StageScene.uiSprites, posX, posY, 6);
			
			posX += ((StageScene.uiSprites.cellWidth(6, 0)
					 - StageScene.wordImages[0].getWidth()) / 2);
			posY += ((StageScene.uiSprites.cellHeight(6, 0)
					 - (StageScene.wordImages[0].getHeight() / 6)) / 2);						
			
        	UiUtil.drawImageVariant(g, StageScene.wordImages[0], posX, posY,
									StageScene.wordImages[0].getWidth(),
									StageScene.wordImages[0].getHeight() / 6,
									ctrlId, 0);																				
		}

		if (altCtrlId >= 0)
		{
							
			int posX = 240 - StageScene.uiSprites.cellWidth(6, 0);
			int posY = 320 - StageScene.uiSprites.cellHeight(6, 0);
			
			UiUtil.drawSpriteAt(g, StageScene.uiSprites, posX, posY, 6);
			
			posX += ((StageScene.uiSprites.cellWidth(6, 0)
					 - StageScene.wordImages[0].getWidth()) / 2);
			posY += ((StageScene.uiSprites.cellHeight(6, 0)
					 - (StageScene.wordImages[0].getHeight() / 6)) / 2);						
			
        	UiUtil.drawImageVariant(g, StageScene.wordImages[0], posX, posY,
									StageScene.wordImages[0].getWidth(),
									StageScene.wordImages[0].getHeight() / 6,
									altCtrlId, 0);																				
		}

	}

	/**
	 * When enabled is false the call does nothing, and the current track keeps playing. Otherwise
	 * the current track is stopped and a player for trackId is created only once and cached in
	 * MainCanvas.soundClips. This method makes it current but does not start it; resumeMusic plays
	 * it only when musicPlaying is set.
	 */
	public static final void playMusic(int trackId, int loopCount, boolean enabled)
	{				
		if (!enabled)
			return;

		stopMusic();
		
		releaseMusic();

		if (MainCanvas.soundClips[trackId] == null)
			MainCanvas.soundClips[trackId] = new SoundPlayer("/res/sound/" + MainCanvas.musicFiles[trackId], "audio/midi",  loopCount);
        
		currentMidi = MainCanvas.soundClips[trackId];
	}


	public static final void resumeMusic()
	{
		if (!musicPlaying)
			return;

		if (!musicPlaying || currentMidi == null)
			return;
      	currentMidi.play();      	
	}

	public static final void stopMusic()
	{
		if (currentMidi != null)
			currentMidi.stop();			 
	}

	public static final void releaseMusic()
	{
		if (currentMidi != null)
			currentMidi.stop();
		
		System.gc();
	}
	
	
	/**
	 * Sets up a new game only when initialized is false; reset() clears that flag so the next call
	 * runs setup again. Needs playerData from load(0). The sequence is: default camera and saved
	 * position, an emptied or new party and quest log, flags cleared, film 1 as the shared sprite,
	 * map 6, and finally the default leader added on the given scene.
	 */
	public final void enterScene(StageScene scene)
	{
		if (!initialized)
		{
			StageScene.savedX = 10;
			StageScene.savedY = 30;
			StageScene.cameraY = 100;
			StageScene.cameraX = 100;

			initialized = true;
                    
			if (party != null){
				party.reset();
			}
			else
				party = new PageHistory();

			
                    
    		questLog = new QuestLog(this);
             		
			flagArray = new int[50];
			playerData.reset();
                    
			CharacterSprite.sharedSprite = null;
			CharacterSprite.sharedImage = null;		

			CharacterSprite.sharedSprite = FilmTrigger.load(1);

			StageScene.mapId = 6;
            
			TreasureBox.clearCache();
    
			party.addDefaultLeader(scene);         
		}
		
	}
	
	/**
	 * Reloads settings, then reads the slot record in exactly the order saveGame writes it. A film
	 * id of -1 means no shared sprite or image. The stored position goes into savedX, savedY and
	 * savedDir whether or not flying was set. An IOException stops the read early and leaves the
	 * fields read so far as they are.
	 */
	public final void loadGame(StageScene scene)
	{
		int result = 0;
		byte[] rmsData;
                
		loadSettings();
        
		try
		{
			rmsData = SaveStore.loadGame(saveSlot);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(rmsData);
			DataInputStream dataStream = new DataInputStream(byteStream);


			if (party != null){
				party.reset();
			}
			else
				party = new PageHistory();
                    
                    
				
			playerData.reset();

			ItemManager.load(dataStream, playerData);
			
			PageHistory.readState(scene, dataStream, party);

            result = dataStream.readInt();
			if (result == -1)
                CharacterSprite.sharedSprite = null;
            else
				CharacterSprite.sharedSprite = FilmTrigger.load(result);             

			result = dataStream.readInt();
			if (result == -1)
                CharacterSprite.sharedImage = null;
            else
				CharacterSprite.sharedImage = FilmTrigger.load(result);

			StageScene.mapId = dataStream.readShort();
                  
            autoSave = dataStream.readBoolean();
            StageScene.flying = dataStream.readBoolean();
			StageScene.savedX = dataStream.readShort();
			StageScene.savedY = dataStream.readShort();
			StageScene.savedDir = dataStream.readByte();
			
			if (questLog != null)
			{
				questLog.clear();
				questLog = null;
			}
			questLog = new QuestLog(this);
			

            	QuestLog.readState(dataStream, questLog);

				TreasureBox.loadState(dataStream);			

				flagArray = DataStreams.readIntArray(dataStream);
				ItemManager.counters = DataStreams.readIntArray(dataStream);
				// A record without counters falls back to four zeroed counters.
				if (ItemManager.counters == null)
					ItemManager.counters = new int[4];
		}
		catch (IOException ex){ ex.printStackTrace();}		
	}

	/**
	 * When flying, the position comes from the sword sprite; otherwise it comes from the party
	 * leader, so the party must have a leader sprite at that point. The field order must match
	 * loadGame.
	 */
	public final void saveGame(int slot)
	{
		try
      	{         
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            
			ItemManager.save(dataStream, playerData);

			PageHistory.writeState(dataStream, party);
         

			dataStream.writeInt(CharacterSprite.sharedSprite == null ? -1 : CharacterSprite.sharedSprite.filmId);
			dataStream.writeInt(CharacterSprite.sharedImage == null ? -1 : CharacterSprite.sharedImage.filmId);

			dataStream.writeShort(StageScene.mapId);
			dataStream.writeBoolean(autoSave);
			dataStream.writeBoolean(StageScene.flying);

			if(StageScene.flying)
			{
				dataStream.writeShort(StageScene.swordSprite.x);
				dataStream.writeShort(StageScene.swordSprite.y);
				dataStream.writeByte(StageScene.swordSprite.animIndex);
			}
			else
			{
				dataStream.writeShort(party.getLeader().x);
				dataStream.writeShort(party.getLeader().y);
				dataStream.writeByte(party.getLeader().animIndex);
			}
			
			QuestLog.writeState(dataStream, questLog);
			TreasureBox.saveState(dataStream);			

			DataStreams.writeIntArray(dataStream, flagArray);
			DataStreams.writeIntArray(dataStream, ItemManager.counters);			
            
			SaveStore.saveGame(byteStream.toByteArray(), slot);
		}
 		catch (IOException ex){ ex.printStackTrace();}		
	}

	/**
	 * Once questLog exists, this returns true with no further work, so the subsystems are created
	 * only once. Action 0 creates them and loads settings, action 1 only reports success, and any
	 * other action returns false.
	 */
	public final boolean load(int action)
	{
		if (questLog != null)
			return true; 
	             
		switch (action)
		{
       		case 0:                
				questLog = new QuestLog(this);
				playerData = new ItemManager(this);
				prizeTable = new PrizeTable();				
				party = new PageHistory();
				loadSettings();
				return true;

       		case 1:
				return true;
		}

		return false;
	}

	/**
	 * Keys go through the layers in priority order: toasts always see the key, then the tutorial
	 * and an open dialog can consume it, and only after that does the current scene or battle get
	 * it. A dialog closes when its handleKey returns 0. After delegating to the scene or battle,
	 * this still returns false.
	 */
	public final boolean onKeyPressed(int control)
	{
		toastMessages.advanceEntry(control);

		if (tutorial.handleKey(control))
			return true;
        
		
		if (this.dialogOpen && this.dialogBox != null){
		
			if (dialogBox.handleKey(control) == 0)
				this.closeDialog();
            
            return true;
		}

		switch (MainCanvas.gameState)
		{
		case 2:
			scene.onKeyPressed(control);
			break;

		case 3:
			battle.onKeyPressed(control);
			break;
		}

		return false;
	}

	public final boolean onKeyHeld(int control)
	{
		if (tutorial != null && tutorial.active)
			return true;
        
		
		if (this.dialogOpen && this.dialogBox != null)
            return true;
        
        switch (MainCanvas.gameState)
		{
        case 2:
        	if (scene.onKeyHeld(control))
        		return true;
            break;
        }

        return false;
	}

	
	public final void enterMap()
	{
		MainCanvas.subState = 3;
		MainCanvas.setState(2);
	}

	public final void startBattle()
	{
		MainCanvas.subState = 4;

		MainCanvas.setState(3);
	}

	public final void returnToMap()
	{
		MainCanvas.subState = 5;
		MainCanvas.setState(2);		
	}

	/**
	 * Chooses the field from the current gameState, so call it after MainCanvas.setState; in any
	 * other state the argument is ignored.
	 */
	public final void setSubScene(Scene newSubScene)
	{
		switch (MainCanvas.gameState)
		{
		case 2:
			this.scene = (StageScene)newSubScene;
			break;

		case 3:
			this.battle = (Battle)newSubScene;
			break;
		}
	}

	public final Scene getSubScene(int state)
	{
		switch (state)
		{
		case 2:
			if (this.scene == null)
				return null;

			return this.scene;

		case 3:
			return this.battle;
		}
		return null;
	}
    
	public static final ItemManager getPlayerData()
	{
        return playerData;
    }

	/**
	 * Returning early while a dialog is open also stops toastMessages.update for that frame.
	 */
	public final void tick()
	{
        if(this.dialogOpen)
            return;
            
		switch (MainCanvas.gameState )
		{
      	case 2:
      		if (this.scene != null) 
				scene.tick();
			break;

        case 3:
			if (this.battle != null)
				this.battle.tick();
        	break;
        }
		
		
		toastMessages.update();
	}
    
	/**
	 * Layers are drawn bottom to top: sub-scene, soft-key labels, dialog, toasts, then the fade
	 * over everything.
	 */
	public final void render(Graphics g)
	{
		switch (MainCanvas.gameState)
		{
        case 2:
			if (this.scene != null)
				this.scene.render(g);
        	break;

        case 3:
			if (this.battle != null)
				this.battle.render(g);
        	break;
		}

		drawSoftKeyLabels(g, GameManager.leftSoftLabel, GameManager.rightSoftLabel);

		if (this.dialogOpen && this.dialogBox != null)
			this.dialogBox.paint(g);

		toastMessages.paint(g);

		if (!fadeDone)
			this.paintFade(g);
	}

	/**
	 * Draws only while fadeActive is set, which startFade does not set. The frame counter goes up
	 * before drawing, so starting from 0 the first image drawn is fadeImages[1]. Starting from -2,
	 * the first two frames (-1 and 0) fill the screen black when fadeType is 3 or more. Once the
	 * counter reaches the array length the fade ends and input is turned back on.
	 */
	public final void paintFade(Graphics g)
	{
		if (!fadeActive)
			return;

		if (!fadeDone)
			++fadeFrame;

		g.setColor(0x0);

		if (fadeFrame <= 0)
		{
        	if (fadeType >= 0x3)
				g.fillRect(0, 0, 240, 320);
		}
        else if (fadeFrame >= frameRenderer.fadeImages.length)
        {
			fadeFrame = 0x0;
            fadeDone = true;
            sceneReady = true;
			fadeActive = false;
        }
        else if (fadeType < 0x3)
        {
			FrameRenderer.tileImageRegion(g, frameRenderer.fadeImages[fadeFrame],
										  0, 0, 240, 320);
		}
        else
		{
			FrameRenderer.tileImageRegion(g, frameRenderer.fadeImages[fadeFrame],
										  0, 0, 240, 320);			
		}

		if (sceneReady)
			MainCanvas.setInputEnabled(true);
	}

	/**
	 * With noFade true the fade counts as finished at once and the scene is ready. Otherwise
	 * fadeType comes from randomInRange(0, 2), and 3 is added for a fade from black, so paintFade
	 * treats any value of 3 or more as starting from black.
	 */
	public static final void startFade(boolean noFade, boolean fromBlack)
	{
		fadeDone = noFade;
        sceneReady = noFade;

		if (!fadeDone)
		{
			fadeFrame = fromBlack ? -2 : 0;
			
			fadeType = UiUtil.randomInRange(0x0, 0x2);

			if (fromBlack)
				fadeType += 0x3;
		}
	}

	public final void reset()
	{
		initialized = false;

		if (scene != null)
			scene.reset();
		scene = null;

		if (battle != null)
			battle.reset();
		battle = null;

		CharacterSprite.sharedSprite = null;
		CharacterSprite.sharedImage = null;
	}	
	
	/**
	 * The listener is told before the dialog exits, while dialogBox still holds its state.
	 */
	private final void closeDialog()
	{		
		if (this.gameListener != null)
			this.gameListener.onDialogClosed();
        
		this.dialogBox.exit();
		this.dialogOpen = false;
	}

}
