/*
 * Shows either a scrollable help text list or a fixed about text. setPage picks the content and
 * the mode. paint draws the PagedList in mode 0 or the wrapped aboutText in mode 1, and handleKey
 * forwards keys to the list in both modes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen {
   private PagedList list;
   /**
    * 0 draws the list, 1 draws aboutText.
    */
   public int mode = 0;
   public String aboutText = "公司名称：示例游戏公司\n公司邮箱：support@studio.example\n客服电话：000-00000000\n本游戏由示例游戏公司提供";

   public HelpScreen(int x, int y, int width, int height) {
      this.list = new PagedList();
      this.list.setBounds(x, y, width, height);
   }

   public final void setPage(int page) {
      this.mode = 0;
      String[] texts;
      int[] colors;
      switch(page) {
      case 1:
         // The soft-key line mentions the store only when GameManager.useDefaults is false.
         texts = new String[]{"-背景介绍-", " 后世小子陆羽枫，在看流星雨的夜晚阴差阳错穿越到古代。", " 在众好友帮助下辅周，灭商，从无名小辈到力挽狂澜，左右天下大势。", "一步步将失控时局导向历史的最终轨迹，与传说中的人物决一死战", "没有家仇国恨的历史，原来也可以这么精彩…", "-基本操作之章-", "“2”、“8”、“4”、“6”键或 “上”、“下”、“左”、“右”键控制人物行走。", "“确定键”或“5”键触发对话，打开宝箱，继续对话等。", " 左软键打开菜单" + (GameManager.useDefaults?"。":"，右软键（或触摸屏点击右下角)打开商城。"), "按“*”键在任何地图都能“御剑飞行”。", "-套装介绍-", "通过附魔功能将每一样装备附上相同的前缀，即可合成一套。", "魔套装：每回合回复魔法值，攻击时有一定概率带上电击效果，暴击增加。", "和套装：每回合回血，攻击时有一定概率带上禁魔效果，速度提升。", "金套装：物理和魔法防御增加，拥有反弹BUFF，每回合会反弹敌人一定伤害。", "狂套装：每回合吸血，暴击增加，攻击时有一定概率击晕敌人。", "-状态(BUFF)介绍-", "灼热：火的图标", "眩晕：黄色旋转的图标", "毒：紫色带一道光的图标", "致盲：眼睛画把叉的图标", "加攻：双刀的图标", "禁魔：绿色圆圈的图标", "反弹：一把小刀的图标 "};
         // Entries at heading positions share one colour value and body lines share another.
         colors = new int[]{16711680, 16777215, 16777215, 16777215, 16777215, 16711680, 16777215, 16777215, 16777215, 16777215, 16711680, 16777215, 16777215, 16777215, 16777215, 16777215, 16711680, 16777215};
         break;
      default:
         // Any page other than 1 selects mode 1, where paint ignores the list texts set below and
         // draws aboutText instead.
         this.mode = 1;
         texts = new String[]{"-关于-", "公司名称：示例游戏公司", "本游戏由示例游戏公司提供", "客服邮箱：support@studio.example", "客服电话：000-00000000"};
         colors = new int[]{16711680, 16777215};
      }

      this.list.setTexts(texts, colors);
   }

   public final void paintText(Graphics graphics) {
      int offsetX = 0;
      int offsetY = 0;
      graphics.setColor(255, 255, 255);
      // Draws at (10, 20) in a 220 by 260 box; the returned height is discarded.
      wrapText(graphics, this.aboutText, 10 + offsetX, 20 + offsetY, 220, 260, 16777215);
   }

   // Draws the text wrapped to the box; returns the full text height once it no longer fits, else 0
   public static final int wrapText(Graphics graphics, String text, int x, int y, int width, int height, int color) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      Font font;
      int lineHeight = (font = graphics.getFont()).getHeight();
      int overflow = 0;
      int length = text.length();
      int start = 0;
      int count = 0;
      int reserved = 0;
      int line = 0;

      while(start < length) {
         char ch;
         // Grows the line one character at a time while the next prefix still fits and no newline
         // is reached, stopping at the end of the text.
         while((ch = text.charAt(count + start)) != '\n' && font.substringWidth(text, start, count + 1) < width) {
            ++count;
            if(count + start >= length) {
               break;
            }
         }

         graphics.drawSubstring(text, start, count, x, y + lineHeight * line, 20);
         // A newline is consumed so that it does not begin the next line.
         start += ch == '\n'?count + 1:count;
         count = 0;
         // Once the lines exceed the number that fit, overflow is flagged but drawing continues
         // and is cut off by the clip.
         if(++line > height / lineHeight) {
            overflow = 1;
         }
      }

      if(overflow == 1) {
         // Equals line times lineHeight: with 20-pixel lines in a 260 box 13 lines fit, and 15
         // lines return 13*20 + 2*20 = 300. Empty text returns 0.
         overflow = height / lineHeight * lineHeight + (line - height / lineHeight) * lineHeight;
      }

      // Sets a fixed 240 by 320 clip rather than restoring the caller's previous clip.
      graphics.setClip(0, 0, 240, 320);
      return overflow;
   }

   public final void paint(Graphics graphics) {
      if(this.mode == 0) {
         this.list.paint(graphics);
      } else {
         this.paintText(graphics);
      }

   }

   public final void release() {
      // paint in mode 0 and handleKey both use list, so call them only before release.
      this.list = null;
      System.gc();
   }

   public final int handleKey(int key) {
      return this.list.handleKey(key);
   }
}
