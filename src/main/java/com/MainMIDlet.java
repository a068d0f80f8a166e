/*
 * The app's entry point: it builds the MainCanvas, makes it current on the display, and publishes
 * itself and the display through static fields. Pause and start are handed to MainCanvas depending
 * on PurchaseDialog.active.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.PurchaseDialog;

public class MainMIDlet extends MIDlet {
	public MainCanvas game;

	public static Display display;

	public static String qqaddr;

	public static MainMIDlet midlet;
	
		public static String[] url;
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public MainMIDlet() {
		qqaddr =getAppProperty("GameCenterUrl");
		
		game = new MainCanvas();
		display = Display.getDisplay(this);
		display.setCurrent( game);
		midlet = this;

	
	}

	public final void pauseApp() {
		// Pausing is skipped while a purchase dialog is active, and resuming happens only while
		// one is active.
		if( !PurchaseDialog.active )
			MainCanvas.pauseGame();
	}

	public final void startApp() {
		if( PurchaseDialog.active )
			MainCanvas.resumeFromBackground();
	}
	

}
