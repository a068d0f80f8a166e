/*
 * Polls two shared film triggers and, when all of a trigger's conditions hold, starts its film and
 * enters state 3. A trigger whose level is above the current difficulty instead switches to
 * another screen, passing this object as the key handler that receives the reply.
 */
package unnamed;

public final class AutoActionRunner implements KeyHandler {
   public InputHandler controller;
   private boolean halted;

   private final boolean checkConditions(FilmTrigger trigger) {
      // All seven checks must pass; they are tested in this order and stop at the first failure.
      return !this.controller.missionCompleted(trigger)?false:(!this.controller.missionAccepted(trigger)?false:(!this.controller.hasGoods(trigger)?false:(!this.controller.levelMet(trigger)?false:(!this.controller.inArea(trigger)?false:(!this.controller.inScene(trigger)?false:this.controller.nearNpc(trigger))))));
   }

   public final void update() {
      if(!this.halted) {
         // The sharedImage trigger takes priority; sharedSprite is checked only when sharedImage
         // is null or fails its checks.
         if(CharacterSprite.sharedImage != null && this.checkConditions(CharacterSprite.sharedImage)) {
            this.controller.startFilm(CharacterSprite.sharedImage);
            this.controller.enterState(3, -1, -1);
         } else if(CharacterSprite.sharedSprite != null && this.checkConditions(CharacterSprite.sharedSprite)) {
            if(!GameManager.useDefaults && CharacterSprite.sharedSprite.level > GameManager.difficulty) {
               MainCanvas.switchScreen(this, CharacterSprite.sharedSprite.level, GameManager.scores[CharacterSprite.sharedSprite.level]);
            } else {
               this.controller.startFilm(CharacterSprite.sharedSprite);
               this.controller.enterState(3, -1, -1);
            }
         }

      }
   }

   public final void onItemBought(int value) {
      // Stored as a byte, so a later update plays the film once the trigger level no longer
      // exceeds it.
      GameManager.difficulty = (byte)value;
   }

   public final void goBack() {
      // Once halted, update never fires a trigger again, and nothing here clears the flag.
      this.halted = true;
   }
}
