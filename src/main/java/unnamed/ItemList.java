/*
 * Draws a vertical, scrollable list in two styles: icon rows for Item arrays (drawMode 1) and
 * plain text rows (drawMode 2, from setTextRows or setItems mode 5). The inherited state field is
 * the selected entry and scrollOffset the first visible one. handleKey moves both, then keeps the
 * scrollbar and description message in step. paint draws the frame, rows, scrollbar, a
 * self-scrolling description in the bottom margin and a detail panel for the selection. In mode
 * 41, confirming opens a feature screen through MainCanvas, or shows a dialog through the owning
 * StageScene if it is already unlocked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends Component implements KeyHandler
{
  /**
   * Colour for unselected text rows; the selected row uses 0xFFCC00.
   */
  public int textColor = 0xFFFFFF;
  /**
   * Parallel to the rows. Indexed by state and by visible row to check unlock status, and to
   * choose the screen that mode 41 opens.
   */
  public int[] itemIds;
  /** The draw mode. (1 = item list with icons; 2 = text list) */
 private byte drawMode;
  // --------------------------------------- Variables --------------------------------
  private int mode = 0;

  /** The scroll position of the description text. */
  private int textScroll = 0;
  /**
   * Horizontal offset of the selected row's overlong text, fed back through drawScrollingText on
   * each paint.
   */
  private int textOffset = 0;

  /** The item icon sprite. */
 private AnimatedSprite2 itemIcons;

  private AnimatedSprite cursor;
  private Scrollbar scrollbar;
  /**
   * Rows that are filled and iterated; updateScrollbar caps it at itemCount, while rowCount keeps
   * the number of framed slots.
   */
  private int rowsVisible;
  /** The number of entries in the list. */
  private int itemCount;
  /** The number of row frames that are drawn. */
  private int rowCount;
  // The index of the first visible row
  public  int scrollOffset;
  // Items
  private Item[] items;
  // Message text
  private String message;
  /**
   * When true, refresh updates the message and paintMessage draws it. setAutoScroll(false) also
   * zeroes bottomMargin so the panel disappears.
   */
  private boolean autoScroll = true;
  /** The bottom margin. */
 private int bottomMargin;
  /**
   * Needed by showMessage to start a dialog; the no-argument constructor leaves it null.
   */
  private StageScene screen;
  /** The spacing between the rows. */
 private int spacing = 3;
  private int cursorX;
  /**
   * Top-left of the first row inside the frame; all row positions are offsets from these.
   */
  private int cursorY;
  /** The width of the tiled rectangle. */
 private int itemWidth;
  /** The height of the tiled rectangle. */
 private int lineHeight;
  public boolean showBackground = true;
 public Role role;

  /**
   * Set only for mode 14. A false row gets a black mask over its icon and cannot be confirmed.
   */
  private boolean[] enabledFlags;
  public boolean focused;
  /** The Y-coordinate of the selected item. */
 public int selectedY = 0;
  /**
   * Counts paints spent waiting before the description starts scrolling.
   */
  public int scrollTicks = 0;
  /**
   * With items and textRows both null, handleKey then ignores every key.
   */
  public final void clear()
  {
    scrollbar = null;
    items = null;
    mode = 0;
    textScroll = 0;
    textRows = null;
    message = null;
  }
  public ItemList(StageScene screen)
  {
    setFocused(false);
    this.screen = screen;
    // Reserves room below the rows for two text lines plus 10 px of padding.
    bottomMargin = 2 * UiUtil.fontHeight + 10;
  }
  public ItemList()
  {
    setFocused(false);
    bottomMargin = 2 * UiUtil.fontHeight + 10;
  }
  //--------------------------------------- Member functions --------------------------
  private final void showMessage(String[] text, byte type)
  {
    // Wraps the lines in a kind-2 NpcConfig whose level carries the given type, and hands it to
    // the owning screen.
    NpcConfig d = new NpcConfig();
    d.labels = text;
    d.level = type;
    d.kind = 2;
    screen.startDialog(d);
  }
  private String[][] textRows;
  /**
   * Each row is a pair: index 0 is the label and index 1 the description shown below the list.
   */
  public final void setTextRows(String[][] text, int mode)
  {
    setFocused(true);
    textRows = text;
    lineHeight = UiUtil.fontHeight;
    this.mode = mode;
    // Compared against the old itemCount, so it must run before itemCount is updated. If the list
    // shrank, selection and scroll step back one, which keeps a selected last row in range.
    state = (itemCount > text.length && state > 0 ? state - 1 : state);
    scrollOffset = (itemCount > text.length && scrollOffset > 0 ? scrollOffset - 1 : scrollOffset);
    cursorX = x + 10;
    cursorY = y + spacing;
    cursor = new AnimatedSprite(StageScene.uiImages[8], 2, 0, 0);
    cursor.frame = 1;
    itemCount = text.length;
    // refresh reads textRows[state][1], so state must already be valid here.
    refresh();
    scrollbar = new Scrollbar();
    // Row count fills the height above the bottom margin; height 200 with a 42-pixel margin and
    // 16-pixel font gives 158 / 19 = 8 rows.
    rowsVisible = rowCount = (height - bottomMargin) / (lineHeight + spacing);
    updateScrollbar();

    drawMode = 2;
  }
  public final void refresh()
  {
    if (!autoScroll)
    {
      return;
    }
    // The description column of the selected text row, restarted from the top.
    message = textRows[state][1];
    textScroll = (textOffset = 0);
  }
  public final void goBack()
  {
  }
  private final int openFeature()
  {
    // Opens the screen for the selected row's id with that id's score, then returns -1 so the
    // caller treats it as no selection.
    MainCanvas.switchScreen(this, itemIds[(state)],
        GameManager.scores[(itemIds[(state)])]);
    return -1;
  }
  private final boolean showAlreadyEnabled()
  {
    // If already unlocked, a dialog is shown and true is returned; handleKey then falls through
    // and returns the row index.
    if (PurchaseDialog.isUnlocked(itemIds[(state)]))
    {
      showMessage(new String[]
      { "您已经开启过此功能，谢谢支持！" }, (byte) 7);
      return true;
    }
    return false;
  }
  public final void onItemBought(int handler)
  {
    refresh();
  }
  /**
   * Mode 5 builds its own text-style cursor and drops the bottom margin. Mode 14 computes
   * enabledFlags and drops the margin too. Other modes use the given cursor and icon rows.
   */
  public final void setItems(Item[] items, int mode, AnimatedSprite2 itemIcons, AnimatedSprite cursor)
  {
    this.mode = mode;
    this.itemIcons = itemIcons;
    if (mode == 5)
    {
      this.cursor = new AnimatedSprite(StageScene.uiImages[8], 2, 0, 0);
      this.cursor.frame = 1;
      drawMode = 2;
      bottomMargin = 0;
      layoutItems(items);
      return;
    }
    else if (mode == 14)
    {
      bottomMargin = 0;
      // Mode 14 reads items.length here, so it needs a non-null array; every flag is true when no
      // role is set.
      enabledFlags = new boolean[items.length];
      for (int index = 0; index < items.length; index++)
      {
        enabledFlags[index] = (role == null ? true : role
            .hasSkillChain(items[index].id));
      }
    }
    // For every mode except 5, the cursor argument must be non-null because it is started here.
    this.cursor = cursor;
    this.cursor.start();
    drawMode = 1;
    layoutItems(items);
  }
  private final void layoutItems(Item[] items)
  {
    this.items = null;
    this.items = items;
    // Icon rows are fixed at 26 px; a height of 180 with no margin gives 180 / 29 = 6 rows.
    lineHeight = 26;
    itemWidth = width - 10;
    rowsVisible = rowCount = (height - bottomMargin) / (lineHeight + spacing);
    // An empty list disables the component and picks a mode-specific empty message; focus and
    // selection stay as they were.
    if (items == null)
    {
      enabled = false;
      switch (mode)
      {
        case 5:
          message = "没有接任务！";
          break;
        case 14:
        case 101:
          message = "没有学会的技能！";
          break;
        default:
          message = "背包没有物品！";
      }
    }
    else
    {
      setFocused(true);
      enabled = true;

      itemCount = items.length;
      // A new list always starts at the top.
      state = 0;
      scrollOffset = 0;
      cursorX = x + 5 + 5;
      cursorY = y + spacing;
      scrollbar = new Scrollbar();
      // The scrollbar is laid out before the message, and both depend on the reset state.
      updateScrollbar();
      updateMessage();
    }
  }
  /**
   * The background is drawn even when the list is invisible. The detail panel is painted last so
   * it overlays rows and description.
   */
  public final void paint(Graphics g)
  {
    if(showBackground)GameManager.frameRenderer.drawFrame(g, x, y, width, height);
    if (!visible)
    {
      return;
    }
    switch (drawMode)
    {
      case 1:
        paintItemList(g);
        break;
      case 2:
        paintItems(g);
        break;
    }
    if(enabled&&scrollbar!=null){
    	scrollbar.paint(g);
    }
    paintMessage(g);
    paintDetail(g);
  }
  public final void updateMessage()
  {
    if (items != null)
    {
      // For mode 101 the plain description is immediately replaced by the Skill's own text.
      message = (items[state]).description;
    }
    if (items != null && mode == 101)
    {
      message = ((Skill) items[state]).getDescription();
    }
    textScroll = (textOffset = 0);
  }
  /**
   * Handles a key press.
   * 
   * @param key The key code
   * @return The selected index, -1 for nothing or -2 for cancel
   */
  public final int handleKey(int key)
  {
    if (!focused)
    {
      return -1;
    }
    if (items == null && textRows == null)
    {
      return -1;
    }
    switch (key)
    {
      // Horizontal keys are consumed without effect.
      case 15:
        return -1;
      case 16:
        return -1;
      case 18: // Key Cancel
      {
        return -2;
      }
      case 17: // Key choice
      case 19: // Key fire
      {
        if (mode == 41 && !showAlreadyEnabled())
        {
          return openFeature();
        }
        // A disabled mode-14 row ignores confirm and returns -1.
        if (enabledFlags != null && !enabledFlags[state])
        {
          break;
        }
        return state;
      }
      case 13: // Key up
      {
        // When the selection is on the top visible row and the list is scrolled, the window moves
        // up one before the selection does.
        if (scrollOffset != 0 && state <= scrollOffset)
        {
          scrollOffset--;
        }
        state = UiUtil.cycleIndex(state, itemCount, 0);
        if (state == itemCount - 1)
        {
          // When the selection lands on the last entry, the window jumps to show the final rows;
          // 10 items with 6 visible gives offset 4.
          scrollOffset = itemCount - rowsVisible;
        }
        if (scrollbar != null)
        {
          if (scrollbar.isVisible())
          {
            // The value follows state directly, because maxValue is itemCount - 1.
            scrollbar.setValue(state);
          }
        }
        if (textRows != null)
        {
          refresh();
        }
        else
        {
          updateMessage();
        }
        break;
      }
      case 14: // Key down
      {
        // At the bottom visible row the window scrolls down one; with 6 visible rows, offset 0 and
        // state 5, the offset becomes 1.
        if (scrollOffset != itemCount - 1 && state >= rowsVisible - 1 + scrollOffset)
        {
          scrollOffset++;
        }
        state = UiUtil.cycleIndex(state, itemCount, 1);
        if (state == 0)
        {
          // Returning to entry 0 also resets the window to the top.
          scrollOffset = 0;
        }
        if (scrollbar != null)
        {
          if (scrollbar.isVisible())
          {
            scrollbar.setValue(state);
          }

        }
        if (textRows != null)
        {
          refresh();
        }
        else
        {
          updateMessage();
        }
        break;
      }
    }
    return -1;
  }
  private final void updateScrollbar()
  {
    // Caps rowsVisible so the paint loops never index past the list; 3 entries in 8 slots gives 3
    // rows.
    if ((itemCount < rowsVisible))
    {
      rowsVisible = itemCount;
    }
    int scrollX = x + width - 5;
    int scrollY = y + spacing;
    if (itemCount > rowsVisible)
    {
      // Shown only when entries outnumber rows. Its height spans the visible rows without the
      // trailing gap, and the item width shrinks by 10 px to leave room for it.
      scrollbar.setLayout(scrollX, scrollY, rowsVisible * (lineHeight + spacing)
          - spacing);
      scrollbar.maxValue = (itemCount - 1);
      scrollbar.setValue(state);
      scrollbar.setVisible(true);
      itemWidth = width - 20;
    }
    else
    {
      scrollbar.setVisible(false);
      itemWidth = width - 10;
    }
  }
  /**
   * Paints the items as a text list.
   * 
   * @param g The graphics
   */
  private final void paintItems(Graphics g)
  {
    // With no content, only the message is drawn.
    if ((items == null && textRows == null))
    {
      g.setColor(0xFFFFFF);
      g.drawString(message, x + 15, y + 10,
          Graphics.TOP | Graphics.LEFT);
      return;
    }
    // Text starts 5 px after the cursor sprite.
    int textX = cursorX + (cursor != null ? cursor.getWidth() : 0) + 5;
    int textY = cursorY + (lineHeight - UiUtil.fontHeight) / 2;
    if (items != null)
    {
      for (int row = 0; row < rowCount; row++)
      {
        // Row frames are drawn only for Item lists; text rows from setTextRows have no frames.
        GameManager.frameRenderer.drawFrame(g, x + 5, cursorY
            + row * (lineHeight + spacing), width - 10, lineHeight);
      }
    }
    if (focused)
    {
      // Places the cursor on the selected row relative to the window, centred vertically in the
      // row.
      cursor.setPosition(cursorX, cursorY + (state - scrollOffset)
          * (lineHeight + spacing) + (lineHeight - cursor.getHeight()) / 2);
      cursor.paint(g);
    }
    for (int row = 0; row < rowsVisible; row++)
    {
      if (state == row + scrollOffset && focused)
      {
        g.setColor(0xFFCC00);
      }
      else
      {
        g.setColor(textColor);
      }
      // Unlocked entries are drawn green, overriding the selection colour.
      if ((itemIds != null) && PurchaseDialog.isUnlocked(itemIds[row + scrollOffset]))
      {
        g.setColor(UiUtil.colorGreen);
      }
      String str;
      if (textRows != null)
      {
        str = textRows[(row + scrollOffset)][0];
      }
      else
      {
        str = (items[row + scrollOffset]).getName();
      }
      // The width left for text is the component width minus the text's left offset and 10 px of
      // right padding.
      drawText(g, textX, textY + row * (lineHeight + spacing), width
          - (textX - x) - 10, str, state == row + scrollOffset && focused);
    }
  }
  private final void drawText(Graphics g, int x, int y, int availableWidth,
                              String text, boolean animateScroll)
  {
    // Text that fits is drawn plainly. Overlong text scrolls only on the selected row; on other
    // rows it is clipped.
    if (availableWidth >= g.getFont().stringWidth(text))
    {
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (animateScroll)
    {
      textOffset = UiUtil.drawScrollingText(g, availableWidth, x, y, text, g
          .getColor(), textOffset, true);
      return;
    }
    g.setClip(x, y, availableWidth, g.getFont().getHeight());
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    // Resets the clip to a fixed 240×320 area after clipping the row.
    g.setClip(0, 0, 240, 320);
  }
  /**
   * Paints the item list.
   * 
   * @param g The graphics
   */
  private final void paintItemList(Graphics g)
  {
    GameManager.frameRenderer.drawFrame(g, x, y, width, getHeight());

    if (items != null)
    {
      for (int row = 0; row < rowCount; row++)
      {
        GameManager.frameRenderer.drawFrame(g, x + 5, cursorY
            + row * (lineHeight + spacing), itemWidth, lineHeight);
      }
      for (int row = 0; row < rowsVisible; row++)
      {
        // Each icon gets a cell background from sprite frame 8, offset 2 px up and left.
        UiUtil.drawSpriteAt(g, StageScene.uiSprites, cursorX - 2, cursorY + row
            * (lineHeight + spacing) + (lineHeight - itemIcons.getHeight()) / 2 - 2,
            8);
        UiUtil.drawSpriteFrame(g, itemIcons, cursorX, cursorY + row
            * (lineHeight + spacing) + (lineHeight - itemIcons.getHeight()) / 2,
            items[row + scrollOffset].iconId);
        if (enabledFlags != null && !enabledFlags[row + scrollOffset])
        {
          // Masks the icon of a skill that the role cannot use.
          GameManager.frameRenderer.fillBlackMask(g, cursorX, cursorY + row
              * (lineHeight + spacing) + (lineHeight - itemIcons.getHeight()) / 2,
              itemIcons.getWidth(), itemIcons.getHeight());
        }
        if (state == row + scrollOffset && focused)
        {
          // Selected item font color
          g.setColor(0xFFCC00);
        }
        else
        {
          // Unselected names use each item's own colour.
          g.setColor(items[row + scrollOffset].textColor);
        }
        // Draw item name
        drawText(g, cursorX + 20, cursorY + row * (lineHeight + spacing)
            + (lineHeight - UiUtil.fontHeight) / 2, width - 20 - 10, items[row
            + scrollOffset].getName(), state == row + scrollOffset && focused);
       
      }
      // Draw cursor
      if (cursor != null && focused)
      {
        // Calculate cursor position
        int cursorTop = cursorY + (state - scrollOffset) * (lineHeight + spacing)
            + (lineHeight - itemIcons.getHeight()) / 2 - 2;
        cursor.setPosition(cursorX - 2, cursorTop);
        cursor.paint(g);
        // Stored so paintDetail can anchor its panel at the selected row.
        selectedY = cursorTop;
      }
    }
    else
    {
      g.setColor(0xFFFFFF);
      g.drawString(message, x + 15, y + 10,
          Graphics.TOP | Graphics.LEFT);
    }
  }
  /**
   * Paints item details
   * 
   * @param g The graphics
   */
  private final void paintDetail(Graphics g)
  {
    // Needs the inherited selected flag. Modes 1 (consumables only), 101 and 14 use the tooltip
    // panel; any other mode needs both a role and icons for the info card.
    if(!selected)return;
	if(items!=null&&getSelected()!=null){
		if (mode == 1 && getSelected().kind == 0)
		{
		  textScroll = UiUtil.drawInfoPanel(g, getSelected(), itemIcons, x, selectedY, width,
		      new String[]
		      { getSelected().description, MenuScreen.describeItemEffect(role, getSelected()) },
		      new int[]
		      { 0xFFFFFF, 0xFF0000 }, textScroll);
		}
		else if (mode == 101)
		{
		  Skill skill = (Skill) getSelected();
		  textScroll = UiUtil.drawInfoPanel(g, skill, itemIcons, x, selectedY, width,
		      skill.tooltipLines, skill.tooltipColors, textScroll);
		}
		else if (mode == 14)
		{
			  Skill skill = (Skill) getSelected();
			  textScroll = UiUtil.drawInfoPanel(g, skill, itemIcons, x, selectedY, width,
			      skill.tooltipLines, skill.tooltipColors, textScroll);
		}
		else if (role != null && itemIcons != null)
		{
		    textScroll = UiUtil.drawInfoCard(g, role, getSelected(), itemIcons, x, selectedY, width,
		        textScroll);
		}
    }
  }
  /**
   * Paints the scrolling description text below the list.
   * 
   * @param g The graphics
   */
  private final void paintMessage(Graphics g)
  {
    // Skipped when the margin is zero, as in modes 5 and 14 and after setAutoScroll(false).
    if (bottomMargin <= 0)
    {
      return;
    }
    if (autoScroll)
    {
      // The margin is recomputed as the space below the framed rows minus 10; height 200 with 6
      // rows of 29 px gives 200 - 184 = 16.
      bottomMargin = height - (rowCount * (lineHeight + spacing) + 10);
      int maxH = bottomMargin;
      int r = y + (height - bottomMargin);
      // A one-pixel tiled strip separates the list from the description.
      GameManager.frameRenderer.drawTiledBackground(g, x + 5, r, width - 10, 1);
      r += 5;
      maxH -= 10;
      int lines = 0;
      // A positive return starts the scroll. textScroll waits 10 paints at position 0, then
      // advances one step per paint.
      if ((lines = UiUtil.drawClippedText(g, message, 10 + x, r, width
          - 20, maxH, 0xFFFFFF, textScroll)) > 0)
      {
        // Pause briefly before the text starts scrolling
        if (textScroll == 0&&scrollTicks<10)
        {
          scrollTicks++;
          return;
        }
        else
        {
          scrollTicks = 0;
          textScroll++;
        }
        if (textScroll >= lines)
        {
          // After reaching the returned count, the scroll restarts at -maxH.
          textScroll = -maxH;
        }
      }
      else
      {
        textScroll = 0;
      }
    }
  }
  //--------------------------------------- Getters and Setters ---------------------------
  /**
   * Sets the selected index and the scroll offset.
   * 
   * @param newState
   * @param newOffset
   */
  public final void setSelection(int newState, int newOffset)
  {
    this.state = newState;
    this.scrollOffset = newOffset;
    // A null list or an out-of-range index falls back to the top entry with no scrolling.
    if ((items == null) || (newState >= items.length))
    {
      this.state = 0;
      this.scrollOffset = 0;
    }
    updateMessage();
  }
  /**
   * Sets the flag 'autoScroll'.
   * 
   * @param state The new value for the flag
   */
  public final void setAutoScroll(boolean state)
  {
    autoScroll = state;
    // Because paintMessage returns early at a zero margin, the description panel stays hidden
    // until a layout restores the margin.
    bottomMargin = 0;
  }
  /**
   * Returns the selected item.
   * 
   * @return The item
   */
  public final Item getSelected()
  {
    // No range or null check; callers check items first.
    return items[(state)];
  }
  public final void setFocused(boolean focus)
  {
    this.focused = focus;
    if (cursor != null)
    {
      // The cursor animation runs only while the list has focus.
      cursor.setActive(focus);
    }
  }
}
