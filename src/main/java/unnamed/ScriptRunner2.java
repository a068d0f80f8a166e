/*
 * Runs one cutscene script one command at a time, turning each command key read from a
 * ScriptRunner into changes to the stage scene, its player and NPCs, the camera, the party and the
 * quest log. update keeps reading commands for as long as processKey reports them as done at once,
 * and it stops at the first command that has to wait. That command leaves state at 1 with either a
 * pendingOp, which update steps every tick, or a subState, which render steps every frame. Each
 * wait ends when a handler sets state back to 0. render also draws the runner's own layers: screen
 * masks, script images, animated sprites and path-moving effects, each kept as a pair of parallel
 * Vectors whose indices must stay in step. runState becomes 1 when the script runs out or a scene
 * change begins.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptRunner2 {
   /**
    * Command cursor for this runner: processKey reads currentKey and args() from it, and it is
    * built with a back reference to this object.
    */
   public ScriptRunner script;
   private StageScene game;
   /**
    * NPCs created by add_npc. Each one is also added to the stage, and release removes them from
    * the stage again. Id lookups scan this list in insertion order.
    */
   public Vector sprites;
   /**
    * 0 lets update read the next command. 1 means a command is in progress, and update dispatches
    * on pendingOp. Any other value, such as 56 set by addEffect, matches no case in update, so
    * nothing runs there until drawing code sets it back to 0.
    */
   private int state = 0;
   /**
    * Chooses what render does for the running command: 1 flashes the screen, 2 shows the text box,
    * 3 waits and then clears faces, 12 plays flash sprites. processKey resets it to 0 for every
    * command.
    */
   private int subState = 0;
   /**
    * Selects the per-tick handler in update while state is 1. The values 16 and 56 also allow
    * updateSprites and drawEffects to resume the script once their sprites finish.
    */
   private int pendingOp = 0;
   /**
    * Set to 1 when the script has no more commands or goToScene starts a map change. Nothing in
    * this class sets it back to 0.
    */
   public int runState = 0;
   /**
    * Tick counter shared by delay, see_around, movePet, draw_flash_screen and the face wait. Most
    * of the commands that start such a wait zero it first.
    */
   private int counter;
   /**
    * The game's player as it was when this runner was built. setFaceOf uses it for type 0 ids
    * other than 1, even if game.player has changed since.
    */
   private CharacterSprite playerAtStart;
   /**
    * Characters driven by walk. moveParams holds {x, y, direction} at the same index, and
    * updateMoves clears both arrays once every character arrives.
    */
   private Character[] moveTargets;
   private int[][] moveParams;
   private TypewriterText textBox;
   /**
    * While true and state is 0, update reads no further commands. Handlers that are already
    * running still finish.
    */
   public boolean locked;
   /**
    * Static, so every runner shares it. 1 makes drawOverlay draw a black mask and 2 a solid black
    * fill. Any other value draws nothing.
    */
   public static int screenEffect;
   /**
    * One int[][] per moving effect, at the same index as its sprite in effectSprites. Rows after
    * the first are path steps of the form {dx, dy, ticks spent, tick limit}.
    */
   private Vector effectData = new Vector();
   private Vector effectSprites = new Vector();
   /**
    * Entries are {id, x, y, visible} in world coordinates, at the same index as the loaded Image
    * in images.
    */
   private Vector imageData = new Vector();
   private Vector images = new Vector();
   /**
    * Entries are {id, mode, duration, play count}, at the same index as the sprite in animSprites.
    * A play count of -1 marks a sprite that was created but not yet shown.
    */
   private Vector animData = new Vector();
   private Vector animSprites = new Vector();
   /**
    * Flash sprites currently playing. fxData holds {type, id} at the same index so drawFlashes
    * knows whom to show again.
    */
   private Vector fxSprites = new Vector();
   private Vector fxData = new Vector();
   /**
    * Loaded on the first flash and then copied for each new flash, so the files are read only once
    * per runner.
    */
   private AnimatedSprite2 baseSprite;
   /**
    * Shake state: the tick count since the shake started, the number of periods to run (0 means no
    * limit), the ticks per period, and the vertical offset in pixels.
    */
   private int shakeTick;
   private int shakeCount;
   private int shakePeriod;
   private int shakeAmplitude;
   private boolean shaking;

   /**
    * Produces a fresh sprite for a moving effect. It tries the battle sprite lookup, then copies
    * of sprites this runner already holds, and as a last resort loads the animation and image
    * files. The result is named imageName+animName, which is the name removeEffect matches.
    */
   private final AnimatedSprite2 findSprite(String imageName, String animName) {
      AnimatedSprite2 sprite = null;
      // Only a bare name, one that splits into a single nonempty part on "/", is offered to
      // BattleNavigator. A path goes straight to the local lists.
      if (UiUtil.splitNonEmpty(imageName, "/").length == 1) {
         sprite = BattleNavigator.findSprite(imageName, animName);
      }

      int n;
      if (sprite == null) {
         for(n = 0; n < this.animSprites.size(); ++n) {
            // Compares against animName+imageName. A match is copied rather than reused, and the
            // copy is renamed with the other order, imageName+animName.
            if (((AnimatedSprite2)this.animSprites.elementAt(n)).name.equals(animName + imageName)) {
               (sprite = new AnimatedSprite2((AnimatedSprite2)this.animSprites.elementAt(n))).name = imageName + animName;
               break;
            }
         }
      }

      if (sprite == null) {
         for(n = 0; n < this.effectSprites.size(); ++n) {
            if (((AnimatedSprite2)this.effectSprites.elementAt(n)).name.equals(animName + imageName)) {
               (sprite = new AnimatedSprite2((AnimatedSprite2)this.effectSprites.elementAt(n))).name = imageName + animName;
               break;
            }
         }
      }

      // With no match anywhere, both files are loaded with "/res" prepended, so the script gives
      // paths that start at a slash.
      if (sprite == null) {
         (sprite = new AnimatedSprite2("/res" + animName, "/res" + imageName)).name = imageName + animName;
      }

      return sprite;
   }

   /**
    * Registers a sprite that walks a repeating path and makes the script wait for it. loops is the
    * number of full passes, where 0 means endless; mode 0 draws through the camera and any other
    * value draws at the sprite's own position.
    */
   private final void addEffect(int loops, int x, int y, int[][] path, String imageName, String animName, int mode) {
      int[][] data;
      // row 0 holds {loops, current step, finished loops, draw mode}, the path steps follow
      (data = new int[path.length + 1][])[0] = new int[]{loops, 0, 0, mode};

      // Path rows are shifted down by one so that row 0 can hold the control values. The step
      // arrays themselves are kept, not copied.
      for(int n = 1; n < data.length; ++n) {
         data[n] = path[n - 1];
      }

      this.effectData.addElement(data);
      AnimatedSprite2 sprite;
      (sprite = this.findSprite(imageName, animName)).setPosition(x, y);
      this.effectSprites.addElement(sprite);
      // State 56 has no case in update, so command reading stops until drawEffects sees the
      // effects finish while pendingOp is 56.
      this.state = 56;
   }

   /**
    * Removes only the first effect whose name matches. It removes from both lists at the same
    * index so they stay paired, and an unknown name changes nothing.
    */
   private final void removeEffect(String imageName, String animName) {
      for(int n = 0; n < this.effectSprites.size(); ++n) {
         if (((AnimatedSprite2)this.effectSprites.elementAt(n)).name.equals(imageName + animName)) {
            this.effectSprites.removeElementAt(n);
            this.effectData.removeElementAt(n);
            return;
         }
      }

   }

   /**
    * Moves the sprite by one tick of its current step and returns true only when the last counted
    * loop ends. Example: loops 2 with the single step {3, 0, 0, 4}. The tick counter reaches 5
    * after five moves (15 px), which is more than 4, so the step ends and wraps to step 0 with 1
    * loop done. After a second such pass, 2 loops are done and the method returns true.
    */
   private static final boolean advanceEffect(AnimatedSprite2 sprite, int[][] data) {
      // The step in progress is row data[0][1]+1, because row 0 holds the control values.
      ++data[data[0][1] + 1][2];
      if (moveAndCheck(sprite, data[data[0][1] + 1][0], data[data[0][1] + 1][1], data[data[0][1] + 1][2], data[data[0][1] + 1][3])) {
         data[data[0][1] + 1][2] = 0;
         ++data[0][1];
         // Past the last path row, the step index wraps to the first step.
         if (data[0][1] + 1 >= data.length) {
            data[0][1] = 0;
            // A loop count of 0 never finishes, so such an effect stays until endMoveSprite
            // removes it.
            if (data[0][0] == 0) {
               data[0][1] = 0;
            } else {
               ++data[0][2];
               if (data[0][2] >= data[0][0]) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Draws each effect, advances its animation frame and path, and drops the effects that have
    * finished. It can also end the script's wait for moveSprite.
    */
   private final void drawEffects(Graphics g) {
      int finished = 0;
      boolean removed = false;
      if (this.effectData != null) {
         for(int n = 0; n < this.effectData.size(); ++n) {
            int[][] data = (int[][])this.effectData.elementAt(n);
            AnimatedSprite2 sprite = (AnimatedSprite2)this.effectSprites.elementAt(n);
            // The draw mode stored by addEffect picks drawing through the camera or plain
            // rendering.
            if (data[0][3] == 0) {
               sprite.drawWithCamera(g);
            } else {
               sprite.render(g);
            }

            sprite.tickForward();
            if (advanceEffect(sprite, data)) {
               this.effectData.removeElementAt(n);
               this.effectSprites.removeElementAt(n);
               ++finished;
               removed = true;
            }
         }

         // Resumes only when at least one effect ended this frame, the number ended this frame is
         // at least the number still left, and the running command is moveSprite. Example: with
         // three effects, if two end in one frame, 2 >= 1 and state returns to 0.
         if (removed && finished >= this.effectData.size() && finished > 0 && this.pendingOp == 56) {
            this.state = 0;
         }
      }

   }

   /**
    * Translates before comparing, so a step with a tick limit of N moves N+1 times.
    */
   private static final boolean moveAndCheck(AnimatedSprite2 sprite, int dx, int dy, int step, int steps) {
      sprite.translate(dx, dy);
      if (step > steps) {
         return true;
      }
      return false;
   }

   public static final void releaseList(Vector list) {
      if (list != null) {
         for(int n = 0; n < list.size(); ++n) {
            list.elementAt(n);
         }
      }

   }

   // "winx+N"/"winy-N" are offsets from the current window origin
   private final int parseCoord(String text) {
      // The sign is the character at index 4, and any character other than "+" subtracts. Example:
      // "winx+20" with cameraX 100 gives 120, and "winy-15" with cameraY 50 gives 35. Text without
      // a prefix must be a plain integer.
      if (text.startsWith("winx")) {
         return StageScene.cameraX + (text.substring(4, 5).equals("+") ? Integer.parseInt(text.substring(5)) : -Integer.parseInt(text.substring(5)));
      } else if (text.startsWith("winy")) {
         return StageScene.cameraY + (text.substring(4, 5).equals("+") ? Integer.parseInt(text.substring(5)) : -Integer.parseInt(text.substring(5)));
      } else {
         return Integer.parseInt(text);
      }
   }

   /**
    * Args are {id, path, x, y}. The image is loaded at once from "/res"+path. Ids are not checked
    * for duplicates, so a repeated id adds a second entry.
    */
   private final void addImage(String[] args, boolean visible) {
      int id = Integer.parseInt(args[0]);
      String path = args[1];
      int x = Integer.parseInt(args[2]);
      int y = Integer.parseInt(args[3]);
      Image image = UiUtil.loadImage("/res" + path);
      this.imageData.addElement(new int[]{id, x, y, visible ? 1 : 0});
      this.images.addElement(image);
   }

   /**
    * Args are {id, x, y}. Every entry with that id is moved and made visible, because the loop
    * does not stop at the first match.
    */
   private final void showImage(String[] args) {
      int id = Integer.parseInt(args[0]);
      int x = Integer.parseInt(args[1]);
      int y = Integer.parseInt(args[2]);

      for(int n = 0; n < this.imageData.size(); ++n) {
         int[] data;
         if ((data = (int[])this.imageData.elementAt(n))[0] == id) {
            data[1] = x;
            data[2] = y;
            data[3] = 1;
         }
      }

   }

   /**
    * Runs once per tick while pendingOp is 54. It moves the first visible image with the id toward
    * the target and ends the wait on arrival. If no visible image has that id, nothing moves and
    * state stays 1.
    */
   private final void moveImage(String[] args) {
      int id = Integer.parseInt(args[0]);
      int targetX = Integer.parseInt(args[1]);
      int targetY = Integer.parseInt(args[2]);
      int speed = Integer.parseInt(args[3]);
      if (this.imageData != null) {
         for(int n = 0; n < this.imageData.size(); ++n) {
            int[] data;
            if ((data = (int[])this.imageData.elementAt(n))[0] == id && data[3] == 1) {
               // Only one axis moves per tick, x before y, and each move is clamped so it cannot
               // pass the target. Example: from (0,0) to (10,4) at speed 4 gives x 4, 8, 10, then
               // y 4, so the move takes four ticks.
               if (targetX < data[1]) {
                  data[1] -= speed;
                  if (data[1] < targetX) {
                     data[1] = targetX;
                  }
               } else if (targetX > data[1]) {
                  data[1] += speed;
                  if (data[1] > targetX) {
                     data[1] = targetX;
                  }
               } else if (targetY < data[2]) {
                  data[2] -= speed;
                  if (data[2] < targetY) {
                     data[2] = targetY;
                  }
               } else if (targetY > data[2]) {
                  data[2] += speed;
                  if (data[2] > targetY) {
                     data[2] = targetY;
                  }
               }

               System.out.println("x" + data[1] + "y" + data[2]);
               // Arrival puts state back to 0 so that update reads the next command on the
               // following tick.
               if (data[1] == targetX && data[2] == targetY) {
                  this.state = 0;
               }

               return;
            }
         }

      }
   }

   /**
    * Converts world coordinates to screen coordinates by subtracting the camera. In MIDP an anchor
    * of 0 counts as top left.
    */
   private final void drawImages(Graphics g) {
      if (this.imageData != null) {
         for(int n = 0; n < this.imageData.size(); ++n) {
            int[] data;
            if ((data = (int[])this.imageData.elementAt(n))[3] == 1) {
               g.drawImage((Image)this.images.elementAt(n), data[1] - StageScene.cameraX, data[2] - StageScene.cameraY, 0);
            }
         }

      }
   }

   /**
    * Hides only the first entry with the id. The image stays loaded and can be shown again with a
    * three-argument drawImg.
    */
   private final void hideImage(String[] args) {
      int id = Integer.parseInt(args[0]);

      for(int n = 0; n < this.imageData.size(); ++n) {
         int[] data;
         if ((data = (int[])this.imageData.elementAt(n))[0] == id) {
            data[3] = 0;
            return;
         }
      }

   }

   /**
    * Same argument layout as addSprite, but the sprite is kept hidden with a play count of -1
    * until a one-argument drawSprite shows it.
    */
   private final void initSprite(String[] args) {
      this.addSprite(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4], args[5], Integer.parseInt(args[6]), Integer.parseInt(args[7]), false);
   }

   /**
    * With one argument, shows the first sprite that initSprite created with that id. With more
    * arguments, it creates and shows a new sprite.
    */
   private final void drawSprite(String[] args) {
      int n;
      int[] data;
      if (args.length == 1) {
         for(n = 0; n < this.animData.size(); ++n) {
            if ((data = (int[])this.animData.elementAt(n))[0] == Integer.parseInt(args[0])) {
               data[3] = 0;
               this.startSprite((AnimatedSprite2)this.animSprites.elementAt(n));
               // Mode 1 sprites do not hold up the script, so reading resumes right away.
               if (data[1] == 1) {
                  this.state = 0;
               }
               break;
            }
         }
      } else {
         this.addSprite(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4], args[5], Integer.parseInt(args[6]), Integer.parseInt(args[7]), true);
      }

   }

   /**
    * Each argument is an id, and only the first sprite with that id is removed.
    */
   private final void endSprite(String[] args) {
      for(int n = 0; n < args.length; ++n) {
         int id = Integer.parseInt(args[n]);

         for(int m = 0; m < this.animData.size(); ++m) {
            int[] data;
            if ((data = (int[])this.animData.elementAt(m))[0] == id) {
               this.removeSpriteAt(m);
               break;
            }
         }
      }

   }

   /**
    * Removes from both lists at the same index so that animData and animSprites stay paired. The
    * sprite is also deactivated.
    */
   private final void removeSpriteAt(int index) {
      this.animData.removeElementAt(index);
      ((AnimatedSprite2)this.animSprites.elementAt(index)).setActive(false);
      this.animSprites.removeElementAt(index);
   }

   /**
    * Script args are {id, mode, animation, image, x, y, sequence, duration}. x and y go through
    * parseCoord, so they may be relative to the window. The sprite is found or loaded in the same
    * order as findSprite.
    */
   private final void addSprite(int id, int mode, String animName, String imageName, String xText, String yText, int sequence, int duration, boolean show) {
      AnimatedSprite2 sprite = null;
      if (UiUtil.splitNonEmpty(imageName, "/").length == 1) {
         sprite = BattleNavigator.findSprite(imageName, animName);
      }

      if (sprite == null) {
         if (this.animSprites != null) {
            for(int n = 0; n < this.animSprites.size(); ++n) {
               AnimatedSprite2 other;
               if ((other = (AnimatedSprite2)this.animSprites.elementAt(n)) != null && other.name != null && other.name.equals(animName + imageName)) {
                  (sprite = new AnimatedSprite2((AnimatedSprite2)this.animSprites.elementAt(n))).name = imageName + animName;
                  break;
               }
            }
         }
      }

      if (sprite == null) {
         (sprite = new AnimatedSprite2("/res" + animName, "/res" + imageName)).name = imageName + animName;
      }

      // Mode 1 means the script does not wait for this sprite.
      if (mode == 1) {
         this.state = 0;
      }

      sprite.setSequence(sequence);
      sprite.setFrame(0);
      sprite.setPosition(this.parseCoord(xText), this.parseCoord(yText));
      if (show) {
         this.startSprite(sprite);
      }

      // A play count of 0 marks a shown sprite, and -1 marks one that is not shown yet, which
      // updateSprites then treats as finished.
      this.animData.addElement(new int[]{id, mode, duration, show ? 0 : -1});
      this.animSprites.addElement(sprite);
   }

   /**
    * Activates the sprite and hands it to the stage inside an Actor of kind 1, starting at the
    * sprite's current sequence and position.
    */
   private final void startSprite(AnimatedSprite2 sprite) {
      sprite.setActive(true);
      Actor actor;
      (actor = new Actor()).sprite = sprite;
      actor.sequence = sprite.sequenceIndex;
      actor.setPosition(sprite.x, sprite.y);
      actor.kind = 1;
      this.game.stage.addPiece(actor);
   }

   /**
    * Does bookkeeping only; nothing is drawn here. It counts the ticks each shown mode 0 sprite
    * spends on or past its last frame and removes the sprite once the count reaches its duration.
    */
   private final void updateSprites(Graphics g) {
      boolean removed = false;
      int finished = 0;
      if (this.animSprites != null) {
         for(int n = 0; n < this.animSprites.size(); ++n) {
            int[] data;
            // Hidden sprites count as finished so that they never hold up the script.
            if ((data = (int[])this.animData.elementAt(n))[3] == -1) {
               ++finished;
            } else {
               AnimatedSprite2 sprite;
               if ((sprite = (AnimatedSprite2)this.animSprites.elementAt(n)).frameIndex >= sprite.getFrameCount() - 1) {
                  // A duration of -1 is never reached, so such a sprite stays until endSprite
                  // removes it. Mode 1 sprites count as finished as soon as they reach their last
                  // frame.
                  if (data[1] == 0) {
                     ++data[3];
                     if (data[2] != -1 && data[3] >= data[2]) {
                        this.removeSpriteAt(n);
                        ++finished;
                        removed = true;
                     }
                  } else {
                     ++finished;
                  }
               }
            }
         }

         // Resumes only if something was removed this frame, the finished count covers every entry
         // still left, and the running command is drawSprite (pendingOp 16).
         if (removed && finished >= this.animData.size() && finished > 0 && this.pendingOp == 16) {
            this.state = 0;
         }
      }

   }

   /**
    * Each argument is "type&id", optionally followed by "&x&y". Missing coordinates default to 0.
    */
   private final void playShanFrames(String[] args) {
      for(int n = 0; n < args.length; ++n) {
         String[] parts = UiUtil.splitNonEmpty(args[n], "&");
         this.addShanEffect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0, parts.length > 3 ? Integer.parseInt(parts[3]) : 0);
      }

   }

   private final void addShanEffect(int type, int id, int x, int y) {
      // The base sprite is loaded lazily. Each flash is a copy, so playing one does not disturb
      // the others.
      if (this.baseSprite == null) {
         this.baseSprite = new AnimatedSprite2("/res/film/shan.a", "/res/film/shan.png");
      }

      AnimatedSprite2 flash = new AnimatedSprite2(this.baseSprite);
      Npc npc;
      switch(type) {
      // Type 0 places the flash over an NPC or the player, offset by the flash's own size, without
      // hiding anyone. If the id matches nobody, the flash keeps its copied position.
      case 0:
         flash.setSequence(1);
         if ((npc = this.findNpc(id)) != null) {
            flash.setPosition(npc.getX() + flash.getWidth(), npc.getY() + flash.getHeight());
         } else if (id == 1000 || id == this.game.player.owner.roleId) {
            flash.setPosition(this.game.player.getX() + flash.getWidth(), this.game.player.getY() + flash.getHeight());
         }

         this.fxSprites.addElement(flash);
         this.fxData.addElement(new int[]{type, id});
         break;
      // Type 1 hides the target under the flash, and drawFlashes does not show it again
      // afterwards.
      case 1:
         flash.setSequence(0);
         if ((npc = this.findNpc(id)) != null) {
            flash.setPosition(npc.getX() + npc.getWidth() / 2 + flash.getWidth(), npc.getY() + npc.getHeight());
            npc.setActive(false);
         } else if (id == 1000 || id == this.game.player.owner.roleId) {
            flash.setPosition(this.game.player.getX() + flash.getWidth() / 2, this.game.player.getY());
            this.game.player.setActive(false);
         }

         this.fxSprites.addElement(flash);
         this.fxData.addElement(new int[]{type, id});
         break;
      // Type 2 first moves the NPC to (x, y), then hides it under the flash. If no NPC has the id,
      // nothing is added.
      case 2:
         flash.setSequence(1);
         if ((npc = this.findNpc(id)) != null) {
            npc.setPosition(x, y);
            flash.setPosition(npc.getX() + flash.getWidth(), npc.getY() + flash.getHeight());
            this.fxSprites.addElement(flash);
            this.fxData.addElement(new int[]{type, id});
            npc.setActive(false);
         }
      }

   }

   /**
    * Draws each flash and steps its frame. Finished flashes are removed, and for types 0 and 2 the
    * hidden character is shown again.
    */
   private final boolean drawFlashes(Graphics g) {
      int processed = 0;

      for(int n = 0; n < this.fxSprites.size(); ++n) {
         AnimatedSprite2 flash;
         (flash = (AnimatedSprite2)this.fxSprites.elementAt(n)).drawWithCamera(g);
         flash.nextFrame();
         if (flash.frameIndex >= flash.getFrameCount() - 1) {
            flash.setActive(false);
            this.fxSprites.removeElementAt(n);
            int[] data;
            switch((data = (int[])this.fxData.elementAt(n))[0]) {
            // Types 0 and 2 fall through into the shared removal, so every finished flash loses
            // its fxData entry.
            case 0:
            case 2:
               if (data[1] != 1000 && data[1] != this.game.player.owner.roleId) {
                  Npc npc;
                  if ((npc = this.findNpc(data[1])) != null) {
                     npc.setActive(true);
                  }
               } else {
                  this.game.player.setActive(true);
               }
            case 1:
            default:
               this.fxData.removeElementAt(n);
               ++processed;
            }
         } else {
            ++processed;
         }
      }

      // processed goes up for every flash visited, finished or not. So the result is true only
      // when the list was already empty at the start of the call.
      if (processed == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes every NPC this runner added off the stage.
    */
   public final void release() {
      if (this.sprites != null) {
         for(int n = 0; n < this.sprites.size(); ++n) {
            this.game.stage.removePiece((Npc)this.sprites.elementAt(n));
         }
      }

      releaseList(this.sprites);
      releaseList(this.animData);
      releaseList(this.animSprites);
      releaseList(this.imageData);
      releaseList(this.images);
      releaseList(this.fxSprites);
   }

   /**
    * Builds the script reader with a back reference to this runner and captures the current player
    * for setFaceOf.
    */
   public ScriptRunner2(StageScene game, int scriptId) {
      this.game = game;
      this.script = new ScriptRunner(scriptId, this);
      this.sprites = new Vector();
      this.playerAtStart = game.player;
   }

   /**
    * Type 0 looks up animated sprites by script id. Type 1 maps ids 1 and 1000 to the player and
    * otherwise searches the runner's NPCs. Any other type, or no match, returns null.
    */
   private final AnimatedSprite2 findSpriteById(int type, int id) {
      int n;
      int[] data;
      if (type == 0) {
         for(n = 0; n < this.animData.size(); ++n) {
            if ((data = (int[])this.animData.elementAt(n))[0] == id) {
               return (AnimatedSprite2)this.animSprites.elementAt(n);
            }
         }
      } else if (type == 1) {
         if (id == 1 || id == 1000) {
            return this.game.player;
         }

         for(n = 0; n < this.sprites.size(); ++n) {
            Npc npc;
            if ((npc = (Npc)this.sprites.elementAt(n)).getId() == id) {
               return npc;
            }
         }
      }

      return null;
   }

   /**
    * Returns -100 if nothing has the id, -1 once the sprite is on or past its last frame, and
    * otherwise the current frame index.
    */
   public final int getSpriteFrameOf(int type, int id) {
      AnimatedSprite2 sprite;
      if ((sprite = this.findSpriteById(type, id)) != null) {
         if (sprite.frameIndex >= sprite.getFrameCount() - 1) {
            return -1;
         } else {
            return sprite.frameIndex;
         }
      } else {
         return -100;
      }
   }

   public final int getSpriteAction(int type, int id) {
      AnimatedSprite2 sprite;
      if ((sprite = this.findSpriteById(type, id)) != null) {
         return sprite.sequenceIndex;
      }

      return -1;
   }

   public final void resetState() {
      this.state = 0;
   }

   /**
    * Steps the shake every tick, then either reads commands (state 0) or runs the handler for
    * pendingOp (state 1).
    */
   public final void update() {
      if (this.shaking) {
         this.shakeStep();
      }

      // Commands pause while a talk or dialog is open, but the shake still advances.
      if (this.game.isTalk) {
         return;
      } else if (this.game.showDialog) {
         return;
      }

      switch(this.state) {
      case 0:
         if (this.locked) {
            return;
         }

         if (this.script.hasNext()) {
            if (this.script.next()) {
               // Keeps executing commands in this same tick as long as each one finishes
               // immediately. Running out of commands ends the script with runState 1.
               while(this.processKey(this.script.currentKey)) {
                  if (!this.script.hasNext()) {
                     this.runState = 1;
                     this.script.finish();
                     return;
                  }

                  this.script.next();
               }
               break;
            } else {
               this.runState = 1;
               this.script.finish();
               return;
            }
         } else {
            this.runState = 1;
            this.script.finish();
            return;
         }
      case 1:
         String[] cells;
         String[] lines;
         switch(this.pendingOp) {
         case 5:
            // move_window args are {target x, target y, speed, direction}. They are parsed again
            // on every tick.
            this.panCamera(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]));
            return;
         case 7:
            this.lookAround(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
            return;
         case 15:
            this.setFaceOf(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]));
            return;
         case 23:
            this.updateMoves();
            return;
         // Each argument is "id|type|face". Rows have three columns, so extra fields would
         // overflow and missing fields stay 0. After the faces are set, render's subState 3 takes
         // over the wait.
         case 42:
            lines = this.script.args();
            int[][] faces = new int[lines.length][3];

            for(int row = 0; row < lines.length; ++row) {
               cells = UiUtil.splitNonEmpty(lines[row], "|");

               for(int col = 0; col < cells.length; ++col) {
                  faces[row][col] = Integer.parseInt(cells[col]);
               }
            }

            this.setFaces(faces);
            this.pendingOp = 0;
            this.subState = 3;
            return;
         case 48:
            // Post-increment means args[0]=3 passes with counter values 0, 1, 2 and 3, so state
            // returns to 0 on the fourth tick.
            if (this.counter++ >= Integer.parseInt(this.script.args()[0])) {
               this.state = 0;
            }

            return;
         case 53:
            if (GameManager.sceneReady) {
               this.resetState();
            }

            return;
         case 54:
            this.moveImage(this.script.args());
            return;
         case 78:
            this.movePet(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
            return;
         case 79:
            this.sendMessage(UiUtil.splitNonEmpty(this.script.args()[0], "&"));
            return;
         // Starts all the flashes in one tick, then hands the waiting to render through subState
         // 12 so that they are not started again.
         case 89:
            this.playShanFrames(this.script.args());
            this.pendingOp = 0;
            this.subState = 12;
            return;
         case 179:
            return;
         }
      // Case 1 falls through here. A pendingOp with no case, such as 0 after shake_window or 4
      // after tip, leaves state at 1 until other code sets it back to 0.
      case 2:
      default:
         return;
      }
   }

   /**
    * Overlays come first, then the subState work for the running command.
    */
   public final void render(Graphics g) {
      this.drawOverlay(g);
      switch(this.subState) {
      case 1:
         String[] args = this.script.args();
         // draw_flash_screen args are {first colour, second colour, period}, parsed with
         // parseIntSafe. The flash ends once counter, which this command does not reset, passes
         // 20.
         this.flashScreen(g, UiUtil.parseIntSafe(args[0]), UiUtil.parseIntSafe(args[1]), UiUtil.parseIntSafe(args[2]));
         if (this.counter++ >= 20) {
            this.state = 0;
            return;
         }
         break;
      case 2:
         this.drawTextBox(g);
         return;
      case 3:
         this.waitAndEnd(g);
         return;
      // Clears fxData once drawFlashes reports that nothing is left, then falls through to the
      // empty cases.
      case 12:
         if (this.drawFlashes(g)) {
            this.fxData.removeAllElements();
            this.state = 0;
         }
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      default:
      }
   }

   /**
    * Builds the text box from args[0]. Extra args set the four layout numbers; otherwise 10, 10,
    * 210, 270 are used.
    */
   private final void loadTextBox() {
      String text = "";
      String[] parts;
      // Parts separated by "&" become separate lines, each ending in "\n". A single part is used
      // as it is, with no newline added.
      if ((parts = UiUtil.splitNonEmpty(this.script.args()[0].trim(), "&")).length == 1) {
         text = parts[0];
      } else {
         for(int n = 0; n < parts.length; ++n) {
            text = text + parts[n] + "\n";
         }
      }

      this.textBox = new TypewriterText();
      if (this.script.args().length > 1) {
         this.textBox.layout(text, UiUtil.smallFont, Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]), Integer.parseInt(this.script.args()[4]));
      } else {
         this.textBox.layout(text, UiUtil.smallFont, 10, 10, 210, 270);
      }

   }

   /**
    * Executes one command key. It returns true when the command is finished, so the caller may
    * read the next one in the same tick. It returns false when the script must wait, either
    * through state, pendingOp or subState, or because the command has handed control elsewhere.
    */
   public final boolean processKey(String key) {
      // Every command starts as pending with no render mode. Commands that finish at once leave
      // state at 1, but the caller goes on reading anyway.
      this.state = 1;
      this.subState = 0;
      this.pendingOp = 0;
      System.out.println("dealKey   " + key);
      // Lines starting with "//" are script comments and are skipped.
      if (key.startsWith("//")) {
         return true;
      } else if (key.equals("draw_flash_screen")) {
         this.subState = 1;
         return false;
      } else if (key.equals("teach")) {
         GameManager.tutorial.start(Integer.parseInt(this.script.args()[0]));
         return false;
      } else if (key.equals("lockEffect")) {
         GameManager.skipFade = true;
         GameManager.startFade(true, false);
         return true;
      } else {
         String[] parts;
         int n;
         boolean allDone;
         // Steps the cursor back onto the syn line, reads the block that follows it, and runs each
         // of its lines in this same tick. The block counts as done only if every line is done.
         if (key.equals("syn")) {
            this.script.moveCursor(-1);
            parts = this.script.readBlock(1);
            allDone = true;

            for(n = 0; n < parts.length; ++n) {
               this.script.setKey(parts[n]);
               // Each nested call resets state, subState and pendingOp first, so after the loop
               // they hold whatever the last line of the block left.
               if (!this.processKey(this.script.currentKey)) {
                  allDone = false;
               }
            }

            return allDone;
         } else if (key.equals("playSpriteAction")) {
            AnimatedSprite2 sprite;
            if ((sprite = this.findSpriteById(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]))) != null) {
               sprite.setSequence(Integer.parseInt(this.script.args()[2]));
            }

            this.resetState();
            return false;
         } else if (key.equals("endMoveSprite")) {
            this.removeEffect(this.script.args()[1], this.script.args()[0]);
            return true;
         } else {
            int count;
            // Args are {animation, image, x, y, loops, path}. The path is "dx|dy|ticks" steps
            // joined by "&".
            if (key.startsWith("moveSprite")) {
               this.pendingOp = 56;
               count = (parts = UiUtil.splitNonEmpty(this.script.args()[5], "&")).length;
               int[][] path = new int[count][];

               int[] point;
               for(int step = 0; step < parts.length; ++step) {
                  // The tick counter of each step starts at 0. The third number becomes the step's
                  // tick limit in column 3.
                  point = UiUtil.splitToInts(parts[step], "|");
                  path[step] = new int[4];
                  path[step][0] = point[0];
                  path[step][1] = point[1];
                  path[step][2] = 0;
                  path[step][3] = point[2];
               }

               this.addEffect(Integer.parseInt(this.script.args()[4]), Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]), path, this.script.args()[1], this.script.args()[0], this.script.args().length > 5 ? 1 : 0);
               return false;
            } else if (key.equals("blankScreen")) {
               // Value 2 also sets TileMap.blank, which drawTextBox checks before drawing its
               // mask.
               screenEffect = Integer.parseInt(this.script.args()[0]);
               if (screenEffect == 2) {
                  TileMap.blank = true;
               } else {
                  TileMap.blank = false;
               }

               return true;
            } else if (key.startsWith("shan")) {
               this.subState = 55;
               this.counter = 0;
               return true;
            } else if (key.startsWith("if ")) {
               // Moves the cursor back so that beginIf sees the if line itself. The while branch
               // does the same for beginWhile.
               this.script.moveCursor(-1);
               this.script.beginIf();
               return true;
            } else if (key.equals("else")) {
               this.script.beginElse();
               return true;
            } else if (key.startsWith("while")) {
               this.script.moveCursor(-1);
               this.script.beginWhile();
               // Returns false but sets state back to 0, so the loop body starts on the next tick
               // rather than in this one.
               this.resetState();
               return false;
            } else if (key.equals("drawSprite")) {
               this.pendingOp = 16;
               this.drawSprite(this.script.args());
               return false;
            } else if (key.equals("shi")) {
               // Args are passed to the canvas effect in the order 2, 3, 1, 0.
               this.game.mainCanvas.addEffect(Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]), this.script.args()[1], this.script.args()[0]);
               return true;
            } else if (key.equals("initSprite")) {
               this.initSprite(this.script.args());
               return true;
            } else if (key.equals("endSprite")) {
               this.endSprite(this.script.args());
               return true;
            } else if (key.equals("drawImg")) {
               // Three args {id, x, y} show an existing image at a new place. Four args {id, path,
               // x, y} load a new, visible one.
               if (this.script.args().length == 3) {
                  this.showImage(this.script.args());
               } else {
                  this.addImage(this.script.args(), true);
               }

               return true;
            } else if (key.equals("initImg")) {
               this.addImage(this.script.args(), false);
               return true;
            } else if (key.equals("endImg")) {
               this.hideImage(this.script.args());
               return true;
            } else if (key.equals("moveImg")) {
               this.pendingOp = 54;
               return false;
            } else if (key.equals("add_npc")) {
               this.addNpc(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]), Integer.parseInt(this.script.args()[4]), this.script.args()[5], Integer.parseInt(this.script.args()[6]), Integer.parseInt(this.script.args()[7]));
               return true;
            } else if (key.equals("role_stop")) {
               this.stopByType(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
               return true;
            } else if (key.equals("tip")) {
               // The message is shown with pendingOp 4, which has no case in update, so the script
               // stays in state 1 after the dialog.
               this.showMessage(this.script.args());
               this.pendingOp = 4;
               return false;
            } else if (key.equals("textBox")) {
               this.loadTextBox();
               this.subState = 2;
               return false;
            } else if (key.equals("move_window")) {
               this.pendingOp = 5;
               return false;
            } else if (key.equals("shake_window")) {
               this.startShake(this.script.args());
               return false;
            } else if (key.equals("close_shake")) {
               this.stopShake();
               return true;
            } else if (key.equals("see_around")) {
               this.counter = 0;
               this.pendingOp = 7;
               return false;
            } else if (key.equals("role_turn")) {
               this.roleTurn(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
               return true;
            } else if (key.equals("bind_film")) {
               this.bindFilm(Integer.parseInt(this.script.args()[0]));
               return true;
            } else if (key.equals("set_talk")) {
               // Stops all movement before the talk opens. update then returns early while
               // game.isTalk is true, and with state 0 reading goes on once the talk ends.
               this.startTalk(Integer.parseInt(this.script.args()[0]));
               this.state = 0;
               return false;
            } else if (key.equals("go_to_sence")) {
               // Optional args 1 to 3 give the arrival position and facing in the new map. With
               // them, the player is also made visible.
               if (this.script.args().length > 1) {
                  StageScene.savedX = Integer.parseInt(this.script.args()[1]);
                  StageScene.savedY = Integer.parseInt(this.script.args()[2]);
                  StageScene.savedDir = Integer.parseInt(this.script.args()[3]);
                  this.game.player.setActive(true);
                  this.game.player.onScreen = true;
               }

               this.goToScene(Integer.parseInt(this.script.args()[0]));
               return false;
            } else if (key.equals("release_film")) {
               this.releaseFilm();
               return true;
            } else if (key.equals("accept_main_mission")) {
               GameManager.questLog.changeStatus(Integer.parseInt(this.script.args()[0]), 0);
               return true;
            } else if (key.equals("close_map_name")) {
               StageScene.showMapName = false;
               return true;
            } else if (key.equals("open_map_name")) {
               StageScene.showMapName = true;
               return true;
            } else if (key.equals("hide_role")) {
               this.hideActor(Integer.parseInt(this.script.args()[0]));
               return true;
            } else if (key.equals("set_window")) {
               StageScene.cameraX = Integer.parseInt(this.script.args()[0]);
               StageScene.cameraY = Integer.parseInt(this.script.args()[1]);
               // Keeps a 240x320 view inside the map's right and bottom edges. Example: map width
               // 1000 with x 900 gives 760. Negative values are not clamped.
               if (StageScene.cameraX + 240 > this.game.getMapWidth()) {
                  StageScene.cameraX = -240 + this.game.getMapWidth();
               }

               if (StageScene.cameraY + 320 > this.game.getMapHeight()) {
                  StageScene.cameraY = -320 + this.game.getMapHeight();
               }

               this.game.stage.camera.setViewPosition(StageScene.cameraX, StageScene.cameraY);
               return true;
            } else if (key.equals("black_screen")) {
               screenEffect = 1;
               return true;
            } else if (key.equals("hide_all_role")) {
               // Every argument is an NPC id. Unlike hide_role, the player is not handled here.
               int[] ids = new int[this.script.args().length];

               for(n = 0; n < ids.length; ++n) {
                  ids[n] = Integer.parseInt(this.script.args()[n]);
               }

               this.hideActors(ids);
               return true;
            } else if (key.equals("hide_all_mapNpc")) {
               if (this.game.npcs != null) {
                  for(n = 0; n < this.game.npcs.length; ++n) {
                     this.game.npcs[n].setActive(false);
                  }
               }

               return true;
            } else if (key.equals("learnSkill")) {
               // args[1] lists skill ids separated by "|". Each one is upgraded on the role whose
               // id is args[0].
               String[] skills = UiUtil.splitNonEmpty(this.script.args()[1], "|");
               Role role = GameManager.party.findRole(Integer.parseInt(this.script.args()[0]));

               for(n = 0; n < skills.length; ++n) {
                  role.upgradeSkill(Integer.parseInt(skills[n]));
               }

               return true;
            } else if (!key.equals("addBox") && !key.equals("openBox")) {
               if (key.equals("removeGoods")) {
                  this.removeGoodsItem(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]));
                  return true;
               } else if (key.equals("moveNpc")) {
                  // moveNpc plays the flash effects through pendingOp 89 and subState 12.
                  this.pendingOp = 89;
                  return false;
               } else if (key.equals("set_all_face")) {
                  this.pendingOp = 42;
                  return false;
               } else if (key.equals("set_player_pos")) {
                  // Shows the player and places it. set_player_pos_ex places it hidden instead.
                  this.game.player.setActive(true);
                  this.game.player.setPosition(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
                  return true;
               } else if (key.equals("delay")) {
                  this.pendingOp = 48;
                  this.counter = 0;
                  return false;
               } else if (key.equals("over_mission")) {
                  GameManager.questLog.completeQuest(Integer.parseInt(this.script.args()[0]));
                  return true;
               } else if (key.equals("walk")) {
                  // Each argument is "id|x|y|direction". Every character must exist, because
                  // setMoveTargets calls into each one.
                  this.setMoveTargets(this.script.args());
                  this.pendingOp = 23;
                  return false;
               } else if (key.equals("roles_turn")) {
                  String[] entries = this.script.args();

                  for(n = 0; n < entries.length; ++n) {
                     String[] pair = UiUtil.splitNonEmpty(entries[n], "|");
                     this.roleTurn(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
                  }

                  return true;
               } else if (key.equals("load_pet")) {
                  StageScene.flying = true;
                  this.game.startSwordFlight();
                  return true;
               } else if (key.equals("close_pet")) {
                  this.game.endSwordFlight();
                  return true;
               } else if (key.equals("movePet")) {
                  // Starts the sword flight only if it is not already running, then steps it every
                  // tick through pendingOp 78.
                  if (!StageScene.flying) {
                     StageScene.flying = true;
                     this.game.startSwordFlight();
                  }

                  this.pendingOp = 78;
                  this.counter = 0;
                  return false;
               } else if (key.equals("repaint_black")) {
                  // Starts a fade and raises the sceneReady and fadeActive flags.
                  GameManager.startFade(false, true);
                  GameManager.sceneReady = true;
                  GameManager.fadeActive = true;
                  return true;
               } else if (key.equals("set_npcs_pos")) {
                  this.setNpcPositions();
                  return true;
               } else if (key.equals("show_npcs")) {
                  this.showNpcs();
                  return true;
               } else if (key.equals("set_player_pos_ex")) {
                  this.game.player.setActive(false);
                  this.game.player.setPosition(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]));
                  return true;
               } else if (key.equals("in_team")) {
                  GameManager.party.addMemberById(Integer.parseInt(this.script.args()[0]), this.game);
                  return true;
               } else if (key.equals("release_pet")) {
                  this.game.endSwordFlight();
                  return true;
               } else if (key.equals("go_to_fight")) {
                  this.game.mainCanvas.startBattle();
                  // Battle and menu commands return false so that no further command runs in this
                  // tick.
                  return false;
               } else if (key.equals("go_to_ui")) {
                  return false;
               } else if (key.equals("set_point")) {
                  GameManager.party.findRole(Integer.parseInt(this.script.args()[0])).addStatPoints(Integer.parseInt(this.script.args()[1]));
                  return true;
               } else if (key.equals("add_eq")) {
                  this.addEquipment(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]), Integer.parseInt(this.script.args()[3]), Integer.parseInt(this.script.args()[4]), Integer.parseInt(this.script.args()[5]));
                  return true;
               } else if (key.equals("add_things")) {
                  this.addGoodsItem(Integer.parseInt(this.script.args()[0]), Integer.parseInt(this.script.args()[1]), Integer.parseInt(this.script.args()[2]));
                  return true;
               } else if (key.equals("fight_boss")) {
                  this.fightBoss(this.script.args()[0]);
                  return true;
               } else if (key.equals("in_fight_team_sp")) {
                  int[] skillIds = new int[(parts = UiUtil.splitNonEmpty(this.script.args()[1], "|")).length];

                  for(n = 0; n < skillIds.length; ++n) {
                     skillIds[n] = Integer.parseInt(parts[n]);
                  }

                  this.addMemberWithSkills(Integer.parseInt(this.script.args()[0]), skillIds);
                  return true;
               } else if (key.equals("out_fight_team")) {
                  this.removeTeamMember(Integer.parseInt(this.script.args()[0]));
                  return true;
               } else if (key.equals("out_team")) {
                  GameManager.party.removeMember(Integer.parseInt(this.script.args()[0]));
                  return true;
               } else if (key.equals("in_fight_team")) {
                  GameManager.party.addToTeam(Integer.parseInt(this.script.args()[0]));
                  return true;
               } else if (key.equals("open_pet")) {
                  // The notice appears only when GameManager.useDefaults is set. Otherwise the
                  // command just continues.
                  if (GameManager.useDefaults) {
                     GameManager.autoSave = true;
                     this.game.showMessage(new String[]{"恭喜你获得御剑飞行，该功能按*键开启！"});
                     this.pendingOp = 4;
                     return false;
                  }

                  return true;
               } else if (key.equals("back_menu")) {
                  MainCanvas.subState = 2;
                  MainCanvas.setState(1);
                  return false;
               } else if (key.equals("add_money")) {
                  GameManager.getPlayerData().addPoints(Integer.parseInt(this.script.args()[0]));
                  return true;
               } else {
                  // An unknown key is logged and skipped, so the script goes on with the next
                  // command.
                  System.out.println("///////////////////");
                  System.out.println("error key " + key);
                  System.out.println("///////////////////");
                  return true;
               }
            } else {
               return true;
            }
         }
      }
   }

   /**
    * The face wait from set_all_face. setFaceOf zeroes counter, so the post-increment passes on
    * the eighth render. It then removes the faces from the player and from every runner NPC and
    * resumes the script.
    */
   private final void waitAndEnd(Graphics g) {
      int n;
      if (this.counter++ > 6) {
         if (this.game.player.hasFace) {
            this.game.player.setFace(false, -1);
         }

         for(n = 0; n < this.sprites.size(); ++n) {
            if (((Npc)this.sprites.elementAt(n)).hasFace) {
               ((Npc)this.sprites.elementAt(n)).setFace(false, -1);
            }
         }

         this.pendingOp = 0;
         this.state = 0;
      }

   }

   /**
    * Key code 18 dismisses the text box and resumes the script. Other keys, and any other state,
    * are ignored.
    */
   public final void keyPressed(int keyCode) {
      switch(this.state) {
      case 1:
         switch(this.subState) {
         case 2:
            if (keyCode == 18) {
               this.textBox.reset();
               this.state = 0;
            }
         default:
         }
      default:
      }
   }

   /**
    * Adds a script NPC. If one with the same name already exists, the new NPC is copied from it
    * under the new id. Otherwise it is built from files according to kind, which must then be 0 to
    * 3.
    */
   private final void addNpc(int kind, int id, int x, int y, int direction, String name, int frameWidth, int frameHeight) {
      Npc npc = null;

      for(int n = 0; n < this.sprites.size(); ++n) {
         if (((Npc)this.sprites.elementAt(n)).name.equals(name)) {
            npc = new Npc((Npc)this.sprites.elementAt(n), id);
            npc.moveStep = direction;
            npc.setPosition(x, y);
            // Kind 3 uses direction as the sequence number and switches to alternate coordinates.
            // Other kinds turn the NPC to face the direction.
            if (kind == 3) {
               npc.setSequence(direction);
               npc.moveStep = 0;
               npc.useAltCoords = true;
            } else {
               npc.stepToward(direction);
            }
            break;
         }
      }

      if (npc == null) {
         switch(kind) {
         case 0:
            // Kind 0 loads one sheet from "/res/npc/" with the given frame size. Kinds 1 and 2
            // split name on "|" into two file names. Kind 3 loads a hero png and .sprite pair.
            npc = new Npc(this.game, id, x, y, direction, 0, UiUtil.loadImage("/res/npc/" + name), frameWidth, frameHeight, null, null, null);
            break;
         case 1:
            String[] paths = UiUtil.splitNonEmpty(name, "|");
            npc = new Npc(this.game, id, x, y, direction, 0, paths[0], paths[1], null, null, null);
            break;
         case 2:
            String[] files = UiUtil.splitNonEmpty(name, "|");
            npc = new Npc(this.game, id, x, y, direction, files[0], files[1]);
            npc.setSequence(0);
            break;
         case 3:
            (npc = new Npc(this.game, id, x, y, "/res/fight/hero/" + name + ".png", "/res/fight/hero/" + name + ".sprite")).setSequence(direction);
            npc.useAltCoords = true;
         }
      }

      // The name is stored so that later add_npc calls with the same name can copy this NPC.
      npc.name = name;
      this.game.stage.addPiece(npc);
      this.sprites.addElement(npc);
      this.state = 0;
   }

   /**
    * Puts the player and every runner NPC into state 4. NPCs using alternate coordinates go back
    * to frame 0 instead.
    */
   private final void stopAll() {
      if (this.game.player != null) {
         this.game.player.setState((byte)4);
      }

      for(int n = 0; n < this.sprites.size(); ++n) {
         if (this.sprites.elementAt(n) != null) {
            Npc npc;
            if (!(npc = (Npc)this.sprites.elementAt(n)).useAltCoords) {
               npc.setState((byte)4);
            } else {
               npc.setFrame(0);
            }
         }
      }

   }

   /**
    * Type 0 acts only on id 10, the player. Type 1 stops every runner NPC with the id.
    */
   private final void stopByType(int type, int id) {
      switch(type) {
      case 0:
         if (id == 10) {
            this.game.player.setState((byte)4);
         }
         break;
      case 1:
         for(int n = 0; n < this.sprites.size(); ++n) {
            if (((Npc)this.sprites.elementAt(n)).getId() == id) {
               ((Npc)this.sprites.elementAt(n)).setState((byte)4);
            }
         }
      }

      this.state = 0;
   }

   /**
    * Opens a dialog with the given lines at level 1. The caller's state is left as it is.
    */
   private final void showMessage(String[] lines) {
      NpcConfig config;
      (config = new NpcConfig()).labels = lines;
      config.level = 1;
      this.game.startDialog(config);
   }

   /**
    * Same as showMessage but at level 5, and it resumes the script at once.
    */
   private final void sendMessage(String[] lines) {
      NpcConfig config;
      (config = new NpcConfig()).labels = lines;
      config.level = 5;
      this.game.startDialog(config);
      this.state = 0;
   }

   /**
    * Darkens the screen unless TileMap.blank is set, then draws the text box and a skip label in
    * white.
    */
   private final void drawTextBox(Graphics g) {
      if (!TileMap.blank) {
         GameManager.frameRenderer.fillBlackMask(g, 0, 0, 240, 320);
      }

      this.textBox.drawAnimated(g, 16777215);
      g.setColor(16777215);
      // The label is right-aligned and bottom-aligned on the 240x320 screen with a 5-pixel margin.
      g.drawString("跳过", 240 - g.getFont().stringWidth("跳过") - 5, 320 - g.getFont().getHeight() - 5, 0);
   }

   /**
    * Fills the screen with the first colour on ticks where counter is a multiple of period, and
    * with the second colour otherwise. Example: period 3 gives the first colour on ticks 0, 3 and
    * 6. The Graphics colour is restored afterwards.
    */
   private final void flashScreen(Graphics g, int firstColor, int secondColor, int period) {
      int oldColor = g.getColor();
      if (this.counter % period == 0) {
         g.setColor(firstColor);
         g.fillRect(0, 0, 240, 320);
         g.setColor(oldColor);
      } else {
         g.setColor(secondColor);
         g.fillRect(0, 0, 240, 320);
         g.setColor(oldColor);
      }

   }

   /**
    * Maps script directions 0 to 3 onto held key codes 14, 13, 15 and 16 and holds that key on the
    * sword sprite each tick. Other values pass through unchanged. Example: duration 5 ends after
    * seven ticks, counter values 0 to 6.
    */
   private final void movePet(int direction, int duration) {
      if (direction == 1) {
         direction = 13;
      } else if (direction == 0) {
         direction = 14;
      } else if (direction == 2) {
         direction = 15;
      } else if (direction == 3) {
         direction = 16;
      }

      StageScene.swordSprite.onKeyHeld(direction);
      if (this.counter++ > duration) {
         this.resetState();
      }

   }

   /**
    * Moves the camera by speed per tick until it reaches the target: direction 1 right, 2 down, 3
    * left, 4 up, and 5 to 8 the diagonals. Any other direction does nothing and leaves state at 1.
    */
   private final void panCamera(int targetX, int targetY, int speed, int direction) {
      switch(direction) {
      case 1:
         if (StageScene.cameraX < targetX) {
            this.game.stage.camera.moveCamera(null, speed, 0);
            // Panning right or down also stops at the map's edge, where the 240x320 view reaches
            // the map's width or height.
            if (StageScene.cameraX >= this.game.getMapWidth() - 240) {
               this.state = 0;
               return;
            }
         } else {
            this.state = 0;
         }
         break;
      case 2:
         if (StageScene.cameraY < targetY) {
            this.game.stage.camera.moveCamera(null, 0, speed);
            if (StageScene.cameraY >= this.game.getMapHeight() - 320) {
               this.state = 0;
               return;
            }
         } else {
            this.state = 0;
         }
         break;
      case 3:
         if (StageScene.cameraX > targetX) {
            this.game.stage.camera.moveCamera(null, -speed, 0);
            return;
         } else {
            this.state = 0;
            return;
         }
      case 4:
         if (StageScene.cameraY > targetY) {
            this.game.stage.camera.moveCamera(null, 0, -speed);
            return;
         } else {
            this.state = 0;
            return;
         }
      case 5:
         // A diagonal pan stops as soon as either axis has reached its target.
         if (StageScene.cameraX < targetX && StageScene.cameraY < targetY) {
            this.game.stage.camera.moveCamera(null, speed, speed);
            return;
         } else {
            this.state = 0;
            return;
         }
      case 6:
         if (StageScene.cameraX < targetX && StageScene.cameraY > targetY) {
            this.game.stage.camera.moveCamera(null, speed, -speed);
            return;
         } else {
            this.state = 0;
            return;
         }
      case 7:
         if (StageScene.cameraX > targetX && StageScene.cameraY < targetY) {
            this.game.stage.camera.moveCamera(null, -speed, speed);
            return;
         } else {
            this.state = 0;
            return;
         }
      case 8:
         if (StageScene.cameraX > targetX && StageScene.cameraY > targetY) {
            this.game.stage.camera.moveCamera(null, -speed, -speed);
            return;
         } else {
            this.state = 0;
            return;
         }
      default:
      }
   }

   /**
    * shake_window args are {amplitude, period, count}. A period of 0 would make shakeStep divide
    * by zero.
    */
   private final void startShake(String[] args) {
      this.shakeAmplitude = Integer.parseInt(args[0]);
      this.shakePeriod = Integer.parseInt(args[1]);
      this.shakeCount = Integer.parseInt(args[2]);
      this.shakeTick = 0;
      this.shaking = true;
   }

   private final void stopShake() {
      this.game.stage.camera.moveCamera(null, 0, 0);
      this.shaking = false;
   }

   /**
    * Example: amplitude 3, period 4. The camera offset is +3 on ticks 0, 4, 8 and -3 on ticks 3,
    * 7, 11, and with count 2 the shake stops after 8 ticks and resumes the script.
    */
   private final void shakeStep() {
      if (this.shakeTick % this.shakePeriod == 0) {
         this.game.stage.camera.setOffset(0, this.shakeAmplitude);
      } else if (this.shakeTick % this.shakePeriod == this.shakePeriod - 1) {
         this.game.stage.camera.setOffset(0, -this.shakeAmplitude);
      }

      ++this.shakeTick;
      // A count of 0 or less never ends the shake here. Only close_shake stops it.
      if (this.shakeCount > 0 && this.shakeTick >= this.shakePeriod * this.shakeCount) {
         this.state = 0;
         this.stopShake();
      }

   }

   /**
    * Type 0 with id 10 turns the player to directions 3, 2, 0 and 1 on ticks 10, 20, 30 and 40,
    * and ends the wait at tick 45.
    */
   private final void lookAround(int id, int type) {
      ++this.counter;
      switch(type) {
      case 0:
         if (id == 10) {
            switch(this.counter) {
            case 10:
               this.game.player.stepToward(3);
               break;
            case 20:
               this.game.player.stepToward(2);
               break;
            case 30:
               this.game.player.stepToward(0);
               break;
            case 40:
               this.game.player.stepToward(1);
            }
         }

         if (this.counter >= 45) {
            this.state = 0;
            return;
         }
      default:
      }
   }

   /**
    * Id 1000 or the player's owner id turns the player. Otherwise it turns the scene actor owned
    * by that id if there is one, or else the first runner NPC with that id.
    */
   private final void roleTurn(int id, int direction) {
      if (this.game.player.getOwnerId() != id && id != 1000) {
         int n;
         if (this.game.findActorByOwner(id) == null) {
            for(n = 0; n < this.sprites.size(); ++n) {
               Npc npc;
               if ((npc = (Npc)this.sprites.elementAt(n)).getId() == id) {
                  // NPCs using alternate coordinates take direction as a sequence number instead
                  // of turning.
                  if (npc.useAltCoords) {
                     npc.setSequence(direction);
                  } else {
                     npc.stepToward(direction);
                  }
                  break;
               }
            }
         } else {
            this.game.findActorByOwner(id).stepToward(direction);
         }

         this.state = 0;
      } else {
         this.game.player.stepToward(direction);
         this.state = 0;
      }

   }

   /**
    * Replaces the shared character sprite with the loaded film, then asks for garbage collection
    * so that the old one can be reclaimed.
    */
   private final void bindFilm(int filmId) {
      CharacterSprite.sharedSprite = FilmTrigger.load(filmId);
      this.state = 0;
      System.gc();
   }

   /**
    * Type 0 sets the face on the current player for id 1 and on playerAtStart for any other id.
    * Type 1 sets it on every runner NPC with the id. Counter is zeroed for waitAndEnd.
    */
   private final void setFaceOf(int id, int type, int face) {
      this.counter = 0;
      switch(type) {
      case 0:
         if (id == 1) {
            this.game.player.setFace(false, face);
            return;
         }

         this.playerAtStart.setFace(false, face);
         return;
      case 1:
         for(int n = 0; n < this.sprites.size(); ++n) {
            if (((Npc)this.sprites.elementAt(n)).getId() == id) {
               ((Npc)this.sprites.elementAt(n)).setFace(false, face);
            }
         }
         break;
      default:
      }
   }

   private final void setFaces(int[][] entries) {
      for(int n = 0; n < entries.length; ++n) {
         this.setFaceOf(entries[n][0], entries[n][1], entries[n][2]);
      }

   }

   /**
    * Sets the target map and enters it, then starts a fade and marks the script as ended so that
    * no more of it runs.
    */
   private final void goToScene(int sceneId) {
      StageScene.mapId = sceneId;
      this.game.mainCanvas.enterMap();
      GameManager.skipFade = true;
      GameManager.startFade(true, true);
      this.runState = 1;
   }

   /**
    * Clears the shared character sprite and asks for garbage collection.
    */
   private final void releaseFilm() {
      CharacterSprite.sharedSprite = null;
      this.state = 0;
      System.gc();
   }

   private final void startTalk(int talkId) {
      this.stopAll();
      this.game.onPress(talkId, 1);
   }

   /**
    * Drawn first on every frame: the screen mask, then the sprite bookkeeping, images and effects.
    * So the mask sits under the runner's own layers.
    */
   private final void drawOverlay(Graphics g) {
      if (screenEffect == 1) {
         FrameRenderer.fillScreenWithBlackMask(g);
      } else if (screenEffect == 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      this.updateSprites(g);
      this.drawImages(g);
      this.drawEffects(g);
   }

   /**
    * Returns the first runner NPC with the id, or null. NPCs of the map itself are not searched.
    */
   private final Npc findNpc(int id) {
      for(int n = 0; n < this.sprites.size(); ++n) {
         if (((Npc)this.sprites.elementAt(n)).getId() == id) {
            return (Npc)this.sprites.elementAt(n);
         }
      }

      return null;
   }

   // each entry is "id|x|y|direction"; ids 1 and 1000 mean the player
   private final void setMoveTargets(String[] entries) {
      this.moveTargets = new Character[entries.length];
      this.moveParams = new int[entries.length][3];

      for(int n = 0; n < entries.length; ++n) {
         String[] parts;
         int id;
         if ((id = Integer.parseInt((parts = UiUtil.splitNonEmpty(entries[n], "|"))[0])) != 1 && id != 1000) {
            this.moveTargets[n] = this.findNpc(Integer.parseInt(parts[0]));
         } else {
            this.moveTargets[n] = this.game.player;
         }

         this.moveParams[n][0] = Integer.parseInt(parts[1]);
         this.moveParams[n][1] = Integer.parseInt(parts[2]);
         this.moveParams[n][2] = Integer.parseInt(parts[3]);
         // Each character is told its target direction before updateMoves starts stepping it.
         this.moveTargets[n].setMovementLock(false, this.moveParams[n][2]);
      }

   }

   /**
    * Moves every walking character one step toward its target each tick. Once all have arrived,
    * the arrays are cleared and the script resumes.
    */
   private final void updateMoves() {
      boolean arrived = true;
      if (this.moveTargets != null) {
         for(int n = 0; n < this.moveTargets.length; ++n) {
            // Every character is called each tick, with no stop at the first one still walking, so
            // all of them keep moving together.
            if (!this.moveTargets[n].approachTarget(this.moveParams[n])) {
               arrived = false;
            }
         }
      }

      if (arrived) {
         this.moveTargets = null;
         this.moveParams = null;
         this.resetState();
      }

   }

   /**
    * Id 1000 or the player's owner id hides the player. Otherwise every map NPC and every runner
    * NPC with that id is hidden.
    */
   private final void hideActor(int id) {
      if (id != 1000 && this.game.player.getOwnerId() != id) {
         if (this.game.npcs != null) {
            for(int n = 0; n < this.game.npcs.length; ++n) {
               if (this.game.npcs[n].getId() == id) {
                  this.game.npcs[n].setActive(false);
               }
            }
         }

         for(int n = 0; n < this.sprites.size(); ++n) {
            if (((Npc)this.sprites.elementAt(n)).getId() == id) {
               ((Npc)this.sprites.elementAt(n)).setActive(false);
            }
         }
      } else {
         this.game.player.setActive(false);
      }

      this.state = 0;
   }

   /**
    * Hides every map NPC and runner NPC whose id is in the list.
    */
   private final void hideActors(int[] ids) {
      int n;
      if (this.game.npcs != null) {
         for(n = 0; n < ids.length; ++n) {
            for (int m = 0; m < this.game.npcs.length; ++m) {
                if (this.game.npcs[m].getId() == ids[n]) {
                    this.game.npcs[m].setActive(false);
                }
            }
         }
      }

      if (this.sprites.size() != 0) {
         for(n = 0; n < ids.length; ++n) {
            for (int m = 0; m < this.sprites.size(); ++m) {
                if (((Npc)this.sprites.elementAt(m)).getId() == ids[n]) {
                    ((Npc)this.sprites.elementAt(m)).setActive(false);
                }
            }
         }
      }

      this.state = 0;
   }

   /**
    * Gives the role a copy of each listed skill, taken through copyAt(0), before adding it to the
    * party.
    */
   private final void addMemberWithSkills(int roleId, int[] skillIds) {
      Role role = Role.getRole(roleId);
      if (skillIds != null) {
         for(int n = 0; n < skillIds.length; ++n) {
            role.addSkill(ItemManager.findSkill(skillIds[n]).copyAt(0));
         }
      }

      GameManager.party.addMember(null, role);
      this.state = 0;
   }

   private final void removeTeamMember(int roleId) {
      GameManager.party.removeFromTeam(roleId);
      this.state = 0;
   }

   /**
    * Each argument is "id|x|y" and moves every runner NPC with that id.
    */
   private final void setNpcPositions() {
      String[] entries = this.script.args();

      for(int n = 0; n < entries.length; ++n) {
         String[] parts = UiUtil.splitNonEmpty(entries[n], "|");

         for(int m = 0; m < this.sprites.size(); ++m) {
            if (((Npc)this.sprites.elementAt(m)).getId() == Integer.parseInt(parts[0])) {
               ((Npc)this.sprites.elementAt(m)).setPosition(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
         }
      }

      this.state = 0;
   }

   /**
    * Shows the player for id 1000 or the player's role id. For other ids, it shows the first
    * runner NPC with the id, or failing that every map NPC with it.
    */
   private final void showNpcs() {
      String[] ids = this.script.args();

      next:
      for(int n = 0; n < ids.length; ++n) {
         if (Integer.parseInt(ids[n]) != 1000 && Integer.parseInt(ids[n]) != this.game.player.owner.roleId) {
            for (int m = 0; m < this.sprites.size(); ++m) {
               if (((Npc)this.sprites.elementAt(m)).getId() == Integer.parseInt(ids[n])) {
                  ((Npc)this.sprites.elementAt(m)).setActive(true);
                  this.state = 0;
                  // Once a runner NPC matches, the map NPCs are skipped for this id.
                  continue next;
               }
            }

            for (int m = 0; this.game.npcs != null && m < this.game.npcs.length; ++m) {
               if (this.game.npcs[m].getId() == Integer.parseInt(ids[n])) {
                  this.game.npcs[m].setActive(true);
               }
            }
         } else {
            this.game.player.setActive(true);
         }
      }

      this.state = 0;
   }

   /**
    * The second argument is dropped. The others are passed on in order.
    */
   private final void addEquipment(int type, int unused, int id, int level, int slot, int count) {
      GameManager.getPlayerData().addEquipment(type, id, level, slot, count);
   }

   private final void addGoodsItem(int kind, int id, int count) {
      GameManager.getPlayerData().addItemByKind(kind, id, count);
   }

   private final void removeGoodsItem(int kind, int id, int count) {
      GameManager.getPlayerData().removeItemByKind(kind, id, count);
   }

   /**
    * Loads the battle script "/res/boss" + name + ".txt" and starts the battle. processKey still
    * returns true, so reading continues in the same tick.
    */
   private final void fightBoss(String bossName) {
      Battle.setScriptName("/res/boss" + bossName + ".txt");
      this.game.mainCanvas.startBattle();
   }
}
