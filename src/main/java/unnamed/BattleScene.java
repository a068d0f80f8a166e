package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {
   public ScriptRunner2 battleMenu;
   public StageScene game;

   public BattleScene(StageScene game, FilmTrigger trigger) {
      this.game = game;
      if(StageScene.fighting) {
         game.hidePlayerPreview();
      }

      game.player.setVisible(false);
      this.battleMenu = new ScriptRunner2(game, trigger.scriptId);
      this.battleMenu.waiting = 2;
      GameManager.startFade(false, true);
      GameManager.fadeActive = true;
   }

   public final void endBattle() {
      String[] commands = null;
      if((commands = this.battleMenu.script.readBlock(0)) != null) {
         for(int i = 0; i < commands.length; ++i) {
            this.battleMenu.script.setKey(commands[i]);
            this.battleMenu.processKey(this.battleMenu.script.currentKey);
         }
      }

      this.battleMenu.resetState();
      this.battleMenu.waiting = 0;
   }

   public final void tick() {
      if(this.battleMenu.waiting == 1) {
         this.game.endBattle();
         if(!GameManager.soundMuted) {
            GameManager.fadeActive = true;
            GameManager.startFade(false, true);
         }
      } else {
         this.battleMenu.update();
      }

   }

   public final void dispose() {
      this.battleMenu.release();
      this.battleMenu = null;
   }

   public final void paint(Graphics graphics) {
      this.battleMenu.render(graphics);
   }

   public final void handleKey(int key) {
      this.battleMenu.keyPressed(key);
   }
}
