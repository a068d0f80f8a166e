/*
 * Scrolls a list in two modes that share one cursor and one scrollbar. setTexts (mode 0) lays out
 * wrapped text lines, and selectedIndex is the first visible line. setItems (mode 1) lays out
 * reward rows for money, experience and items in pages, and selectedIndex is the chosen row. paint
 * draws according to the mode, and handleKey moves selectedIndex, keeps the page and scrollbar in
 * step, toggles an item detail popup, and returns a code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedList extends Component {
   private Scrollbar scrollBar = new Scrollbar();
   private String[] texts;
   private int[] colors;
   /**
    * Pixel height of the visible rows, which getHeight returns.
    */
   public int contentHeight;
   private int textWidth;
   private int selectedIndex;
   public boolean popupShown;
   /**
    * Scroll state of the detail popup; drawInfoCard returns it on each paint and receives it back
    * on the next.
    */
   public int popupScroll;
   private int perPage;
   /**
    * In mode 0 this counts wrapped lines; in mode 1 it counts rows, including the money and
    * experience rows.
    */
   private int itemCount;
   private int pageIndex;
   private int pageCount;
   private Image digitImage;
   private AnimatedSprite cursor;
   public Item[] items;
   public int money;
   public int exp;
   private AnimatedSprite2 frameSprite;
   private AnimatedSprite2 iconSprite;
   private int mode;
   private int rowHeight;
   private int padding;

   public final void setItems(Item[] items, int money, int exp, AnimatedSprite2 frameSprite, AnimatedSprite2 iconSprite) {
      this.mode = 1;
      this.selectedIndex = 0;
      this.padding = 4;
      this.money = money;
      this.exp = exp;
      this.frameSprite = frameSprite;
      this.iconSprite = iconSprite;
      this.items = items;
      // Money and experience each take a row only when positive.
      this.itemCount = 0;
      if(money > 0) {
         ++this.itemCount;
      }

      if(exp > 0) {
         ++this.itemCount;
      }

      if(items != null) {
         this.itemCount += items.length;
      }

      // Row height is a frame cell height plus 4 plus padding. height must hold at least one row,
      // because perPage is used as a divisor below.
      this.rowHeight = this.frameSprite.cellHeight(8, 0) + 4 + this.padding;
      this.perPage = this.height / this.rowHeight;
      this.contentHeight = this.perPage * this.rowHeight;
      this.textWidth = this.width - 4 - this.scrollBar.width;
      this.pageIndex = 0;
      // Ceiling of itemCount / perPage: 7 rows at 3 per page give 3 pages, 6 give 2, and 0 give 0.
      this.pageCount = this.itemCount / this.perPage + 1;
      if(this.itemCount % this.perPage == 0) {
         --this.pageCount;
      }

      // In mode 1 the scrollbar counts pages, not rows.
      if(this.pageCount > 1) {
         this.scrollBar.setLayout(this.x + this.width - 2, this.y, this.contentHeight - this.padding / 2);
         this.scrollBar.maxValue = this.pageCount;
         this.scrollBar.setValue(this.pageIndex);
         this.scrollBar.setVisible(true);
      } else {
         this.scrollBar.setVisible(false);
         // Without a scrollbar, the text area also takes its width plus 2 pixels.
         this.textWidth += this.scrollBar.width + 2;
      }

      // The cursor is the shared StageScene.animIcon, so setting its interval here changes that
      // shared sprite.
      this.cursor = StageScene.animIcon;
      this.cursor.interval = 100;
      this.cursor.start();
      this.digitImage = StageScene.numberImages[2];
   }

   public final void setTexts(String[] texts, int[] colors) {
      this.selectedIndex = 0;
      this.texts = texts;
      // Text lines have no gap, so each row is exactly the font height.
      this.padding = 0;
      this.colors = colors;
      this.rowHeight = UiUtil.fontHeight + this.padding;
      this.perPage = this.height / this.rowHeight;
      this.contentHeight = this.perPage * this.rowHeight;
      this.textWidth = this.width - 10 - this.scrollBar.width;
      this.itemCount = 0;

      for(int i = 0; i < texts.length; ++i) {
         // Counts wrapped lines rather than strings, so scrolling moves one line at a time.
         this.itemCount += UiUtil.countLines(texts[i], this.textWidth, UiUtil.cjkCharWidth);
      }

      // The scrollbar range is the number of lines that can scroll off the top: 30 lines with 10
      // per page give 20.
      if(this.itemCount > this.perPage) {
         this.scrollBar.setLayout(this.x + this.width - 5, this.y, this.contentHeight);
         this.scrollBar.maxValue = this.itemCount - this.perPage;
         this.scrollBar.setValue(this.selectedIndex);
         this.scrollBar.setVisible(true);
      } else {
         this.scrollBar.setVisible(false);
         // When everything fits, the content height shrinks to the lines actually present.
         this.contentHeight = this.itemCount * this.rowHeight;
      }

   }

   public final void paint(Graphics graphics) {
      this.scrollBar.paint(graphics);
      switch(this.mode) {
      case 0:
         // selectedIndex becomes a pixel offset, so the text scrolls by whole lines.
         UiUtil.drawTextBlocks(graphics, this.texts, this.x, this.y, this.textWidth, this.contentHeight, this.colors, this.selectedIndex * this.rowHeight);
         break;
      case 1:
         // the rows for money and exp come before the items
         int offset = 0;
         int row = 0;
         if(this.money > 0) {
            ++offset;
         }

         if(this.exp > 0) {
            ++offset;
         }

         // Every slot on the page gets a frame, including empty slots past the last row.
         for(row = 0; row < this.perPage; ++row) {
            GameManager.frameRenderer.drawFrameWithFill(graphics, this.x, this.y + row * this.rowHeight, this.textWidth, this.rowHeight - this.padding, 1377542, null);
            UiUtil.drawSpriteAt(graphics, this.frameSprite, this.x + 2, this.y + 2 + row * this.rowHeight, 8);
         }

         for(row = 0; row < this.itemCount; ++row) {
            // Only rows on the current page are drawn, each in the slot given by row modulo
            // perPage.
            if(row >= this.perPage * this.pageIndex && row < this.perPage * (this.pageIndex + 1)) {
               if(row == 0 && this.money > 0) {
                  UiUtil.drawSpriteFrame(graphics, this.iconSprite, this.x + 2 + 2, this.y + 2 + 2 + row % this.perPage * this.rowHeight, 59);
                  UiUtil.drawNumberLeft(graphics, this.digitImage, this.money, this.x + 2 + 2 + 20, this.y + row % this.perPage * this.rowHeight + (this.rowHeight - this.digitImage.getHeight()) / 2 - 1, 11);
               } else if(row == offset - 1 && this.exp > 0) {
                  UiUtil.drawSpriteFrame(graphics, this.iconSprite, this.x + 2 + 2, this.y + 2 + 2 + row % this.perPage * this.rowHeight, 60);
                  UiUtil.drawNumberLeft(graphics, this.digitImage, this.exp, this.x + 2 + 2 + 20, this.y + row % this.perPage * this.rowHeight + (this.rowHeight - this.digitImage.getHeight()) / 2 - 1, 11);
               } else if(this.items != null) {
                  // Items start after the money and experience rows; with both shown, row 2 draws
                  // items[0].
                  UiUtil.drawSpriteFrame(graphics, this.iconSprite, this.x + 2 + 2, this.y + 2 + 2 + row % this.perPage * this.rowHeight, this.items[row - offset].iconId);
                  graphics.setColor(this.items[row - offset].textColor);
                  graphics.drawString(this.items[row - offset].getName(), this.x + 2 + 2 + 20, this.y + row % this.perPage * this.rowHeight + (this.rowHeight - UiUtil.fontHeight) / 2 - 1, 0);
               }
            }
         }

         int cursorY = this.y + 2 + this.selectedIndex % this.perPage * this.rowHeight;
         int cursorX = this.x + 2;
         this.cursor.paintAt(graphics, cursorX, cursorY);
         // The popup is drawn only while the cursor is on an item row, never on the money or
         // experience rows.
         if(this.popupShown && cursorY >= 0 && this.selectedIndex - offset >= 0) {
            this.popupScroll = UiUtil.drawInfoCard(graphics, null, this.items[this.selectedIndex - offset], this.iconSprite, this.x, cursorY, this.width, this.popupScroll);
         }
      }

   }

   public final int handleKey(int key) {
      switch(key) {
      case 13:
         // Key 13 moves back one row or line; in mode 1 the page follows the cursor.
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         if(this.mode == 1) {
            this.pageIndex = this.selectedIndex / this.perPage;
            if(this.scrollBar.isVisible()) {
               this.scrollBar.setValue(this.pageIndex);
            }
         } else if(this.scrollBar.isVisible()) {
            this.scrollBar.setValue(this.selectedIndex);
         }
         break;
      case 14:
         if(this.mode == 1) {
            if(this.selectedIndex < this.itemCount - 1) {
               ++this.selectedIndex;
            }

            this.pageIndex = this.selectedIndex / this.perPage;
            if(this.scrollBar.isVisible()) {
               this.scrollBar.setValue(this.pageIndex);
            }
         } else {
            // The top line advances only while another line remains below the page, so it stops at
            // itemCount - perPage, the scrollbar maximum: 10 lines at 4 per page stop at 6.
            if(this.selectedIndex <= this.itemCount - 1 - this.perPage) {
               ++this.selectedIndex;
            }

            if(this.scrollBar.isVisible()) {
               this.scrollBar.setValue(this.selectedIndex);
            }
         }
         break;
      case 17:
         // Opens the popup even when the cursor is on a money or experience row; paint then skips
         // drawing it.
         if(this.items != null && !this.popupShown) {
            this.popupShown = true;
         }
         break;
      case 18:
         if(this.popupShown) {
            this.popupShown = false;
         } else {
            // Returns -2 when there is no popup to close, 0 for key 19, and -1 for every other key
            // and handled case.
            return -2;
         }
         break;
      case 19:
         return 0;
      }

      return -1;
   }

   public final int getHeight() {
      return this.contentHeight;
   }
}
