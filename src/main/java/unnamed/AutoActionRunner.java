package unnamed;

public final class AutoActionRunner implements KeyHandler {
   public InputHandler controller;
   private boolean halted;

   private final boolean checkConditions(FilmTrigger trigger) {
      return !this.controller.onPass(trigger)?false:(!this.controller.onInteract(trigger)?false:(!this.controller.onEnter(trigger)?false:(!this.controller.onLeave(trigger)?false:(!this.controller.onTouchEnd(trigger)?false:(!this.controller.onTouchBegin(trigger)?false:this.controller.onHit(trigger))))));
   }

   public final void update() {
      if(!this.halted) {
         if(CharacterSprite.sharedImage != null && this.checkConditions(CharacterSprite.sharedImage)) {
            this.controller.onEvent(CharacterSprite.sharedImage);
            this.controller.onKeyEvent(3, -1, -1);
         } else if(CharacterSprite.sharedSprite != null && this.checkConditions(CharacterSprite.sharedSprite)) {
            if(!GameManager.useDefaults && CharacterSprite.sharedSprite.level > GameManager.difficulty) {
               MainCanvas.switchScreen(this, CharacterSprite.sharedSprite.level, GameManager.scores[CharacterSprite.sharedSprite.level]);
            } else {
               this.controller.onEvent(CharacterSprite.sharedSprite);
               this.controller.onKeyEvent(3, -1, -1);
            }
         }

      }
   }

   public final void onItemBought(int value) {
      GameManager.difficulty = (byte)value;
   }

   public final void goBack() {
      this.halted = true;
   }
}
