/*
 * Runs the intro scene in three phases. First, logoOnly shows the centred logo for two seconds.
 * Next, askingSound adds a sound prompt until key 17 or 18 chooses. Finally, animating plays the
 * script table through drawScene, one row per tick call. Once the last row has been held past
 * 3.5 seconds, the sound player is closed and MainCanvas.setState(1) leaves the intro. load
 * loads every image and the sound, and must run before render or keyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final  class IntroScreen implements Scene {

	public boolean logoOnly = false;
	public boolean askingSound = true;
	public Image logoImage;
	public Image bgTile;
	public Image soundAskImage;
	public int screenWidth = 240;
	public int screenHeight = 320;
	private SoundPlayer soundPlayer;
	public long phaseStartTime;


	public long lastFrameTime = 0;
	public static int frameDelay = 40;
	public Image logo51 = null;
	public Image logo52 = null;

	public Image backgroundImage = null;
	public Image logos[];
	public static int frameIndex = 0;
	public boolean animating;
	/**
	 * X positions of the three animation columns, relative to the origin that drawScene translates
	 * to (32, 30).
	 */
	public int[] columnX = { 35, 88, 140 };
	/**
	 * Vertical offsets added to 100 when drawing an ordinary logo image in a column.
	 */
	public int offsets[] = {
			16,
			14,
			5,
			1,
			-3,
			-2,
			2 };

	/**
	 * In a script cell whose image index is 5, the y slot holds one of these codes instead of an
	 * offset. 18 draws logo51, 15 draws logos[5], -2 draws logo52, and 0 matches no branch, so
	 * nothing is drawn for that column.
	 */
	public int[] codes = { 18, 15 ,-2, 0};
	// each row: image index and y offset for each of the three columns
	// (-1 leaves the column empty, 5 takes one of the codes above), then the delay in ms
	public int[][] script = {
			{ 2, offsets[6],0, offsets[6], 1, offsets[6], 500 },//500ms
			{ 2, offsets[2],0, offsets[2],  1, offsets[2], frameDelay },
			{ 2, offsets[1],0, offsets[1],  1, offsets[1], frameDelay },
			{ 2, offsets[0],0, offsets[0],  1, offsets[0], frameDelay,2 },
			
			{ -1, codes[0],-1, codes[0], -1, codes[0], frameDelay},//三个空
			{ -1, codes[0], 5, codes[0], -1, codes[0], frameDelay },
			{ -1, codes[0], 5, codes[1], -1, codes[0], frameDelay },
			{ -1, codes[0], 5, codes[2], -1, codes[0], frameDelay },
			{ -1, codes[0], 5, codes[3], -1, codes[0], frameDelay },
			{ -1, codes[0], 5, codes[0], -1, codes[0], frameDelay },
			{ -1, codes[0], 5, codes[1], 5, codes[0], frameDelay,1 },
			{ -1, codes[0], 5, codes[2], 5, codes[1], frameDelay}, 
			{ 5, codes[0],  5, codes[3], 5, codes[2], frameDelay},
			{ 5, codes[1],  5, codes[0], 5, codes[3], frameDelay},
			{ 5, codes[2],  5, codes[1], 5, codes[0], frameDelay},
			{ 5, codes[3],  5, codes[2], 5, codes[1], frameDelay},
			{ 5, codes[0],  5, codes[3], 5, codes[2], frameDelay},
			{ 5, codes[1],  5, codes[0], 5, codes[3], frameDelay},
			{ 5, codes[2],  2, offsets[0], 5,codes[0], frameDelay},
			{ 5, codes[3],  2, offsets[1], 5,codes[1], frameDelay},
			{ 5, codes[0],  2, offsets[2], 5,codes[2], frameDelay},
			{ 5, codes[1],  2, offsets[3], 5,codes[3], frameDelay},
			{ 5, codes[2],  2, offsets[4], 5,codes[0], frameDelay},
			{ 5, codes[3],  2, offsets[5], 5,codes[1], frameDelay},
			{ 3, offsets[0],2, offsets[6], 5,codes[2], frameDelay},
			{ 3, offsets[1],2, offsets[6], 5,codes[3], frameDelay},
			{ 3, offsets[2],2, offsets[6], 5,codes[0], frameDelay},
			{ 3, offsets[3],2, offsets[6], 5,codes[1], frameDelay},
			{ 3, offsets[4],2, offsets[6], 5,codes[2], frameDelay},
			{ 3, offsets[5],2, offsets[6], 5,codes[3], frameDelay},
			{ 4, offsets[0],2, offsets[6], 3,offsets[6], frameDelay},
			{ 4, offsets[1],2, offsets[6], 3,offsets[6], frameDelay},
			{ 4, offsets[2],2, offsets[6], 3,offsets[6], frameDelay},
			{ 4, offsets[6],2, offsets[6], 3,offsets[6], 1000}
	};

	/**
	 * Only one phase is drawn per call: the logo phase comes first, then the sound prompt, then
	 * the animation. If none is active, the screen is blacked out.
	 */
	public final void render(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.logoOnly) {
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(logoImage, (screenWidth - logoImage.getWidth())/2, (screenHeight - logoImage.getHeight())/2, 0);
			
			return;
		} 
		if (this.askingSound) {
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(logoImage, (screenWidth - logoImage.getWidth())/2, (screenHeight - logoImage.getHeight())/2, 0);
			g.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(), 0);
			return;
		} 

		if (this.animating) {
			drawScene(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}

	public final void drawScene(Graphics g) {
			
			g.translate(0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x1B1B1B);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			// The tile count is rounded up by one so a partial tile covers the right edge. For
			// example, a width of 240 with 50-pixel tiles draws 5 tiles, spanning 250 pixels.
			for (int i = 0; i < (this.screenWidth/bgTile.getWidth()+1); i++) {
				g.drawImage(bgTile, i * bgTile.getWidth(), 30, 0);
			}
			g.translate(32, 30);
			g.drawImage(backgroundImage, 0, 0, 0);
			for(int i = 0; i<3; i++){
				
			if( script[frameIndex][i*2] !=-1 ){
				int x = columnX[i];
				// Image indices 3 and 4 are pinned to the left and right column positions,
				// whatever column i they appear in.
				if (script[frameIndex][i*2] == 3)
					x = columnX[0];
				else if (script[frameIndex][i*2] == 4)
					x = columnX[2];
				// For example, the row {-1, 18, 5, 15, -1, 18, ...} leaves columns 0 and 2 empty.
				// Column 1 holds index 5 with code 15, so logos[5] is drawn centred at (88, 100).
				if (script[frameIndex][i*2] == 5){
					// This local array shadows the field and nudges columns 1 and 2 one pixel left
					// for logo51 and logo52. Those two images use anchor 17 (top, horizontally
					// centred) instead of the centred anchor 3.
					int[] offsets = new int[]{0, -1, -1};
					if(script[frameIndex][i*2+1] == codes[0])
						g.drawImage(logo51, x+ offsets[i], 73, 17);
					else if(script[frameIndex][i*2+1] == codes[1])
						g.drawImage(logos[script[frameIndex][i*2]], x, 100, 3);
					else if(script[frameIndex][i*2+1] == codes[2])
						g.drawImage(logo52, x+ offsets[i], 72, 17);
				}else
					g.drawImage(logos[script[frameIndex][i*2]], x, script[frameIndex][i*2+1] + 100, 3);
				}
			}

	}
	public final void tick() {
		// Key 17 only sets musicPlaying. The switch from the prompt to the animation happens here,
		// on the next update.
		if (this.askingSound && GameManager.musicPlaying) {
			this.animating = true;
			this.askingSound = false;
			return;
		} 
		if (this.logoOnly) {
			if (System.currentTimeMillis() - this.phaseStartTime >= 2000L) {
				this.logoOnly = false;
				this.askingSound = true;
				
				// Resetting to 0 means that if key 18 skips the music, the end-of-animation hold
				// timer starts fresh at the last row.
				this.phaseStartTime = 0L;
			}
			return;
		}
		if (!this.animating) return; 

		try {
			
			// This blocks the calling thread for the current row's delay before advancing. The
			// first row waits 500 ms and the final row waits 1000 ms.
			Thread.sleep(script[frameIndex][6] );
			frameIndex++;
			// After the first frame, each step is stretched so that at least frameDelay ms pass
			// between updates.
			if (this.lastFrameTime == 0L){
				this.lastFrameTime = System.currentTimeMillis();
			}else {
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay)
					try {
						Thread.sleep(frameDelay - elapsed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					this.lastFrameTime = System.currentTimeMillis();
			} 
		// The index is clamped so drawScene keeps showing the final row. If key 17 set
		// phaseStartTime at the press, the 3.5-second hold counts from that press rather than from
		// the last row.
		if( frameIndex >= script.length ){
			frameIndex = script.length -1;
			if( this.phaseStartTime ==0 )
				this.phaseStartTime = System.currentTimeMillis();
			else if (System.currentTimeMillis() - this.phaseStartTime >3500L) {
				this.animating = false;
				this.soundPlayer.close();
				this.soundPlayer = null;

				MainCanvas.setState(1);
			} 
			}
		} catch (InterruptedException e) {	e.printStackTrace();}
		
	}



	public final void keyPressed(int keyCode) {
		
		 // Key 17 turns music on and starts playback, and tick then starts the animation. Key
		 // 18 turns music off and starts the animation immediately.
		 switch (keyCode) {
		case 17:
			GameManager.musicPlaying = true;		
			this.soundPlayer.play();
			phaseStartTime = System.currentTimeMillis();
			break;
		case 18:
			GameManager.musicPlaying = false;
			this.animating = true;
			this.askingSound = false;
			break;
		}
		
	}

	public final boolean load(int step) {
		// This stamp starts the two-second logo phase timed in tick.
		this.phaseStartTime = System.currentTimeMillis();
		try{
			this.soundPlayer = new SoundPlayer("/bin/s.mp3","audio/mpeg", 1);
			logoImage = Image.createImage("/bin/gameLogo.png");
			soundAskImage = Image.createImage("/bin/soundAsk.png");

			backgroundImage = Image.createImage("/bin/bg.png");
			bgTile = Image.createImage("/bin/bg1.png");

			logos = new Image[6];
			// These load logo0 to logo5, so script image indices 0 to 5 map directly into this
			// array.
			for(int i = 0; i<6; i++)
				logos[i] = Image.createImage("/bin/logo"+i+".png");
			logo51 = Image.createImage("/bin/logo51.png");
			logo52 = Image.createImage("/bin/logo52.png");
		}catch(Exception e){System.out.println("there is a error when init" );}
		return true;
		
	}

	public final boolean onKeyPressed(int keyCode) {
		// While the sound prompt shows, keyCode is handed to keyPressed, so 17 or 18 makes the
		// choice. The scene never reports itself done this way.
		if (this.askingSound)
			keyPressed(keyCode);
		return false;

	}

	public final boolean onKeyHeld(int keyCode) {
		return false;
	}

	public final void reset() {
	}
}
