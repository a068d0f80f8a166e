/*
 * Wraps a ScriptRunner2 that plays a scripted scene inside a StageScene. The caller constructs it,
 * calls runInit, and then calls tick each frame until the runner reports state 1. At that point
 * the stage film ends and a fade starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {
   public ScriptRunner2 film;
   public StageScene game;

   public BattleScene(StageScene game, FilmTrigger trigger) {
      this.game = game;
      if(StageScene.flying) {
         game.endSwordFlight();
      }

      // The player is hidden and sword flight ended so that the script controls the scene.
      game.player.setVisible(false);
      this.film = new ScriptRunner2(game, trigger.scriptId);
      this.film.runState = 2;
      GameManager.startFade(false, true);
      GameManager.fadeActive = true;
   }

   public final void runInit() {
      String[] commands = null;
      // Block 0 holds setup commands, each applied as a key before playback; afterwards runState 0
      // marks the film as running.
      if((commands = this.film.script.readBlock(0)) != null) {
         for(int i = 0; i < commands.length; ++i) {
            this.film.script.setKey(commands[i]);
            this.film.processKey(this.film.script.currentKey);
         }
      }

      this.film.resetState();
      this.film.runState = 0;
   }

   public final void tick() {
      // runState 1 means the script has finished.
      if(this.film.runState == 1) {
         this.game.endFilm();
         if(!GameManager.skipFade) {
            GameManager.fadeActive = true;
            GameManager.startFade(false, true);
         }
      } else {
         this.film.update();
      }

   }

   public final void dispose() {
      // film is null afterwards, so tick, paint and handleKey must not be called after dispose.
      this.film.release();
      this.film = null;
   }

   public final void paint(Graphics graphics) {
      this.film.render(graphics);
   }

   public final void handleKey(int key) {
      this.film.keyPressed(key);
   }
}
