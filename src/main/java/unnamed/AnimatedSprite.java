/*
 * Plays a strip animation from one image split into equal cells, drawing one cell per paint call
 * at the sprite's x and y. The constructor fixes the cell size and loop mode, and start() enables
 * advancing. Each paint or paintAt first advances the frame once the interval in milliseconds has
 * passed, then draws it. Advancing follows frameSequence when that is set and otherwise steps
 * through the cell count. On reaching the end, loop mode -1 wraps to the start, while any other
 * mode clears active until start() is called again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Drawable {
   private Image image;
   /**
    * Minimum milliseconds between frame changes, measured from the time of the previous change, so
    * a zero lastTime lets the first advance happen immediately.
    */
   public int interval;
   private int columns;
   private int rows;
   private int tick;
   private int subTick;
   public int frame;
   private boolean active;
   private boolean advancing;
   private boolean doubled;
   private long lastTime;
   private int loopMode;
   private int[] frameSequence;

   public AnimatedSprite(Image image, int columns, int rows, int loopMode) {
      if(image != null) {
         this.image = image;
         if(columns != 0) {
            // A zero count uses the whole image size: a 128-pixel-wide image with 4 columns gives
            // 32-pixel cells, and with 0 columns it gives one 128-pixel cell.
            this.width = image.getWidth() / columns;
         } else {
            this.width = image.getWidth();
         }

         if(rows != 0) {
            this.height = image.getHeight() / rows;
         } else {
            this.height = image.getHeight();
         }

         // any loop mode other than 0 starts the animation right away
         this.loopMode = loopMode;
         if(this.loopMode != 0) {
            // Only active is set here; advancing stays false until start(), and paint needs both
            // before it animates.
            this.active = true;
         }

         this.columns = columns;
         this.rows = rows;
      }

   }

   public AnimatedSprite() {
   }

   // loopMode -1 repeats from the start; any other mode stops after the last frame
   private final void advanceFrame() {
      // Both the sequence path and the count path run only when the interval has elapsed, and
      // lastTime is refreshed before any stepping.
      if(System.currentTimeMillis() - this.lastTime > this.interval) {
         this.lastTime = System.currentTimeMillis();
         if(this.frameSequence != null) {
            // tick indexes the sequence for the displayed frame, while subTick counts separately
            // when rows is non-zero; either one reaching the sequence length triggers the end
            // handling below.
            if(this.columns != 0 && this.tick < this.frameSequence.length) {
               this.frame = this.frameSequence[this.tick];
               ++this.tick;
            }

            if(this.rows != 0 && this.subTick < this.frameSequence.length) {
               ++this.subTick;
            }

            if(this.subTick == this.frameSequence.length) {
               if(this.loopMode == -1) {
                  this.subTick = 0;
               } else {
                  this.advancing = false;
                  this.active = false;
                  this.subTick = 0;
               }
            }

            if(this.tick == this.frameSequence.length) {
               if(this.loopMode == -1) {
                  this.tick = 0;
               } else {
                  this.advancing = false;
                  this.active = false;
                  this.frame = 0;
                  this.tick = 0;
               }
            }
         } else {
            this.advanceByCount();
         }

      }
   }

   private final void advanceByCount() {
      // With rows set, tick counts steps up to rows while frame cycles through subTick modulo
      // columns: rows 6 and columns 4 show 0,1,2,3,0,1. subTick is not reset, so a wrapped loop
      // continues the column cycle where it left off.
      if(this.rows != 0) {
         if(this.tick < this.rows) {
            ++this.tick;
            if(this.subTick < this.columns) {
               this.frame = this.subTick;
               this.subTick = (this.subTick + 1) % this.columns;
            }
         }

         if(this.tick == this.rows) {
            if(this.loopMode == -1) {
               this.tick = 0;
            } else {
               this.advancing = false;
               this.active = false;
               this.tick = 0;
            }
         }
      } else {
         // Without rows the frame equals tick, so 4 columns show 0,1,2,3; a stopping mode then
         // resets frame to 0.
         if(this.tick < this.columns) {
            this.frame = this.tick;
            ++this.tick;
         }

         if(this.tick == this.columns) {
            if(this.loopMode == -1) {
               this.tick = 0;
            } else {
               this.advancing = false;
               this.active = false;
               this.frame = 0;
               this.tick = 0;
            }
         }
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   private final void drawFrame(Graphics graphics) {
      // Only the top row of cells is drawn, with the cell offset by frame times width from the
      // left and the top-left anchor (20) at x, y.
      graphics.drawRegion(this.image, this.frame * this.width, 0, this.width, this.height, 0, this.x, this.y, 20);
      if(this.doubled) {
         // When doubled is set, a horizontally mirrored copy of the same cell is drawn immediately
         // to its right.
         graphics.drawRegion(this.image, this.frame * this.width, 0, this.width, this.height, 2, this.x + this.width, this.y, 20);
      }

   }

   public final void paint(Graphics graphics) {
      // Nothing is advanced or drawn while hidden or without an image.
      if(this.visible && this.image != null) {
         if(this.advancing && this.active) {
            this.advanceFrame();
         }

         this.drawFrame(graphics);
      }

   }

   public final void paintAt(Graphics graphics, int x, int y) {
      // The position is updated even when the sprite is hidden, so the next paint uses it.
      this.setPosition(x, y);
      if(this.visible && this.image != null) {
         if(this.advancing && this.active) {
            this.advanceFrame();
         }

         this.drawFrame(graphics);
      }

   }

   public final void start() {
      // Unlike the constructor, this sets advancing, and it also makes the sprite visible.
      this.advancing = true;
      this.active = true;
      this.visible = true;
   }

   public final void stop() {
      // Frame and visibility are left as they are, so paint keeps drawing the last frame shown.
      this.advancing = false;
      this.active = false;
   }
}
