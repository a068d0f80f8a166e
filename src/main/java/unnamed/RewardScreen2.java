/*
 * Shows a two-entry reward menu whose tiers unlock from GameManager.coinCount, and lets the player
 * claim an unlocked tier. State 0 draws the list and moves the selection; entering a tier calls
 * loadRewardDetails and switches to state 1, which scrolls the detail text and claims the reward.
 * Each tier's status lives in the shared GameManager.items array: 0 locked, 1 claimable, 2
 * claimed. While a DialogPanel opened by runCommand is showing, it takes every key, tick and final
 * draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RewardScreen2 implements Scene, EventListener {
   private GameManager game;
   private int state = 0;
   private String[] rewardNames;
   private String[] detailLines;
   private int[] detailColors;
   private int selectedIndex;
   private Image cursorImage;
   private DialogPanel subDialog;
   private boolean subDialogOpen;
   public int touchArea;
   public int scrollOffset;
   public int contentHeight = 0;
   public int visibleHeight;
   public int animFrame;
   public Image arrowImage;

   public RewardScreen2(GameManager gm) {
      this.game = gm;
      this.load(0);
   }

   public final boolean load(int mode) {
      this.rewardNames = new String[]{"4元奖励", "8元奖励"};
      this.cursorImage = StageScene.uiImages[0];

      // every 4 units spent unlocks the next reward tier
      for(int i = 0; i < GameManager.coinCount / 4 && i < this.rewardNames.length; ++i) {
         if(GameManager.items[i] == 0) {
            GameManager.items[i] = 1;
         }
      }

      return true;
   }

   /**
    * Only reached from state 1 after loadRewardDetails, so detailLines is already built. The prize
    * id is idx + 100, the same offset loadRewardDetails uses to describe it.
    */
   public final void claimReward(int idx) {
      GameManager.prizeTable.grantPrize(idx + 100, GameManager.getPlayerData(), GameManager.party, 1);
      this.game.saveGame(0);
      GameManager.items[idx] = 2;
      GameManager.saveSettings();
      // Status was just set to 2, so this always rewrites the footer to the claimed text.
      switch(GameManager.items[idx]) {
      case 0:
         this.detailLines[this.detailLines.length - 1] = "(未获得)";
         break;
      case 2:
         this.detailLines[this.detailLines.length - 1] = "(已领取)";
      }

      {
         Object pending = null;
         // Tier 1 adds a second dialog line matching the extra detail line that loadRewardDetails
         // appends for the same index.
         if(idx == 1) {
            String[] messages = new String[]{"该奖励领取成功，谢谢支持！已保存到第一个记录存储！", "额外获得御剑功能！"};
            GameManager.autoSave = true;
            this.runCommand(messages, (byte)7);
         } else {
            String[] messages = new String[]{"该奖励领取成功，谢谢支持！已保存到第一个记录存储！"};
            GameManager.autoSave = true;
            this.runCommand(messages, (byte)7);
         }

      }
   }

   /**
    * Layout is header at index 0, prize lines in the middle, footer last. Example: two prize lines
    * for idx 1 become three, giving five entries. If describePrize returns null, the previous
    * arrays stay unchanged.
    */
   public final void loadRewardDetails(int idx) {
      String[] texts = GameManager.prizeTable.describePrize(idx + 100);
      if(texts == null) {
         return;
      } else {
         if(idx == 1) {
            String[] extended = new String[texts.length + 1];

            int j;
            for(j = 0; j < texts.length; ++j) {
               extended[j] = texts[j];
            }

            extended[j] = "额外开通御剑飞行功能";
            texts = extended;
         }

         this.detailLines = new String[texts.length + 2];
         this.detailColors = new int[texts.length + 2];

         for(int i = 0; i < texts.length; ++i) {
            this.detailLines[i + 1] = texts[i];
            this.detailColors[i + 1] = UiUtil.colorGreen;
         }

         // Only header and footer get this colour; the prize lines keep the green set above.
         this.detailColors[this.detailColors.length - 1] = this.detailColors[0] = 16777215;
         this.detailLines[this.detailLines.length - 1] = "按确定键领取";
         switch(idx) {
         case 0:
            this.detailLines[0] = "为了感谢您对本游戏的支持，特对您推行大赠送，消费达4元，奖励：";
            break;
         case 1:
            this.detailLines[0] = "为了感谢您对本游戏的支持，特对您推行大赠送，消费达8元，奖励：";
         }

         // Status 1 keeps the claim prompt; other states replace it with a status label.
         switch(GameManager.items[idx]) {
         case 0:
            this.detailLines[this.detailLines.length - 1] = "(未获得)";
            break;
         case 2:
            this.detailLines[this.detailLines.length - 1] = "(已领取)";
         }

      }
   }

   /**
    * A status outside 0–2 leaves the bare name with no suffix.
    */
   private final String rewardLabel(int idx) {
      String label = this.rewardNames[idx];
      switch(GameManager.items[idx]) {
      case 0:
         label = label + "(未获得)";
         break;
      case 1:
         label = label + "(未领取)";
         break;
      case 2:
         label = label + "(已领取)";
      }

      return label;
   }

   public final void paintList(Graphics g, int startY, int lineSpacing) {
      for(int i = 0; i < this.rewardNames.length; ++i) {
         String label = this.rewardLabel(i);
         int x;
         // Centres on the 240-pixel width; the row y is startY plus (font height + lineSpacing)
         // per row.
         x = (240 - g.getFont().stringWidth(label)) >> 1;
         if(i == this.selectedIndex) {
            g.setColor(16763904);
            // The cursor is centred vertically on the text row. The helper's return value is kept
            // in touchArea and fed back on the next frame.
            this.touchArea = MenuScreen.drawBlinkArrows(g, x - 20, x + g.getFont().stringWidth(label) + 10, startY + (g.getFont().getHeight() + lineSpacing) * i + (g.getFont().getHeight() - this.cursorImage.getHeight()) / 2, this.cursorImage, this.touchArea);
         } else {
            g.setColor(16777215);
         }

         g.drawString(label, x, startY + (g.getFont().getHeight() + lineSpacing) * i, 0);
      }

   }

   private final void paintDetails(Graphics g, String[] texts, int[] colors) {
      // Example: a 16-pixel font gives 290 − 32 − 20 = 238 pixels of visible text.
      this.visibleHeight = 290 - 2 * g.getFont().getHeight() - 20;
      int top = 10 + g.getFont().getHeight() + 10;
      // Returns the total text height; a non-positive result means nothing scrolls, so the offset
      // resets below.
      this.contentHeight = UiUtil.drawTextBlocks(g, texts, 10, top, 220, this.visibleHeight, colors, this.scrollOffset);
      if(this.contentHeight > 0) {
         if(this.arrowImage == null) {
            this.arrowImage = StageScene.uiImages[9];
         }

         if(this.scrollOffset + this.visibleHeight < this.contentHeight) {
            // The arrow image is cut into four equal frames. The down indicator alternates frames
            // 2 and 3, and the up one alternates frames 0 and 1, every five paints of animFrame.
            UiUtil.drawImageVariant(g, this.arrowImage, 110, top + this.visibleHeight + 5, this.arrowImage.getWidth() >> 2, this.arrowImage.getHeight(), this.animFrame % 10 < 5?2:3, 1);
         }

         // Same test onKeyPressed uses before scrolling up, so the arrow only shows when a step
         // back is possible.
         if(this.scrollOffset - UiUtil.fontHeight >= 0) {
            UiUtil.drawImageVariant(g, this.arrowImage, 130, top + this.visibleHeight + 5, this.arrowImage.getWidth() >> 2, this.arrowImage.getHeight(), this.animFrame % 10 < 5?0:1, 1);
         }

         ++this.animFrame;
      } else {
         this.scrollOffset = 0;
      }

   }

   /**
    * Returns true only for key 18 in the list state; every other path returns false.
    */
   public final boolean onKeyPressed(int key) {
      if(this.subDialogOpen) {
         this.subDialog.onKeyPressed(key);
         return false;
      } else {
         switch(this.state) {
         case 0:
            switch(key) {
            case 13:
               --this.selectedIndex;
               if(this.selectedIndex < 0) {
                  this.selectedIndex = this.rewardNames.length - 1;
               }
               break;
            case 14:
               ++this.selectedIndex;
               if(this.selectedIndex > this.rewardNames.length - 1) {
                  this.selectedIndex = 0;
               }
               break;
            // Both keys open the details, but only key 17 claims inside state 1.
            case 17:
            case 19:
               this.state = 1;
               this.loadRewardDetails(this.selectedIndex);
               break;
            case 18:
               return true;
            }
            break;
         case 1:
            switch(key) {
            case 13:
               if(this.contentHeight > 0 && this.scrollOffset - UiUtil.fontHeight >= 0) {
                  this.scrollOffset -= UiUtil.fontHeight;
               }
               break;
            case 14:
               // Scrolls one font line at a time until the visible window reaches the end of the
               // content.
               if(this.contentHeight > 0 && this.scrollOffset + this.visibleHeight < this.contentHeight) {
                  this.scrollOffset += UiUtil.fontHeight;
               }
               break;
            case 17:
               // Only a claimable tier (status 1) can be claimed; locked or claimed tiers ignore
               // the key.
               if(GameManager.items[this.selectedIndex] == 1) {
                  this.claimReward(this.selectedIndex);
               }
               break;
            case 18:
               this.state = 0;
            }
         }

         return false;
      }
   }

   public final boolean onKeyHeld(int key) {
      return true;
   }

   public final void tick() {
      if(this.subDialogOpen && this.subDialog != null) {
         this.subDialog.tick();
      }
   }

   public final void render(Graphics gfx) {
      GameManager.frameRenderer.fillBlackMask(gfx, 0, 0, 240, 320);
      String text;
      int x;
      switch(this.state) {
      case 0:
         gfx.setColor(16777215);
         gfx.drawString("奖励", (240 - gfx.getFont().stringWidth("奖励")) >> 1, 5, 0);
         this.paintList(gfx, 10 + gfx.getFont().getHeight(), 10);
         text = "当前消费" + GameManager.coinCount + "元。";
         // The text is placed using CJK character widths, and the helper's result is stored in
         // touchArea as in paintList.
         x = 240 - 4 * UiUtil.cjkCharWidth - 20;
         this.touchArea = UiUtil.drawScrollingText(gfx, x, 2 * UiUtil.cjkCharWidth + 10, 310 - gfx.getFont().getHeight(), text, UiUtil.colorRed, this.touchArea, false);
         this.paintButtons(true, true, gfx);
         break;
      case 1:
         text = this.rewardLabel(this.selectedIndex);
         gfx.setColor(16777215);
         gfx.drawString(text, (240 - gfx.getFont().stringWidth(text)) >> 1, 10, 0);
         this.paintDetails(gfx, this.detailLines, this.detailColors);
         // The confirm label appears only while the selected tier is claimable.
         this.paintButtons(GameManager.items[this.selectedIndex] == 1, true, gfx);
      }

      // Drawn last so the dialog covers the screen beneath it.
      if(this.subDialogOpen && this.subDialog != null) {
         this.subDialog.render(gfx);
      }

   }

   private final void paintButtons(boolean showConfirm, boolean showBack, Graphics g) {
      int y;
      if(showConfirm) {
         g.setColor(16777215);
         y = 320 - g.getFont().getHeight() - 5;
         g.drawString("确定", 10, y, 0);
      }

      if(showBack) {
         g.setColor(16777215);
         y = 320 - g.getFont().getHeight();
         g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 10, y - 5, 0);
      }

   }

   public final void reset() {
   }

   /**
    * Showing the screen closes any dialog left open from an earlier visit.
    */
   public final void onShow() {
      this.onHide();
   }

   public final void onPress(int x, int y) {
   }

   public final void onHide() {
      if(this.subDialog != null) {
         this.subDialog.reset();
      }

      this.subDialogOpen = false;
   }

   public final void openSubDialog(NpcConfig stage) {
      this.subDialog = new DialogPanel();
      this.subDialog.setStage(stage);
      this.subDialog.menu = this;
      this.subDialogOpen = true;
   }

   /**
    * Wraps the message lines in an NpcConfig whose level carries the dialog type, then opens it as
    * the modal sub-dialog.
    */
   public final void runCommand(String[] texts, byte dialogType) {
      NpcConfig command;
      (command = new NpcConfig()).labels = texts;
      command.level = dialogType;
      this.openSubDialog(command);
   }
}
