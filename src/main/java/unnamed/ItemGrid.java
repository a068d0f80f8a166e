/*
 * Displays a paged grid of item icons inside a framed component and lets the keypad move a cursor
 * across cells and pages. setBounds calls layoutGrid, which derives the column and row counts from
 * the cell sprite size and gap, centres the grid and assigns the shared cursor. setItems and
 * refreshItems use those counts to derive the page count and lay out the scrollbar. They call
 * cursor.start(), so setBounds must run first. paint draws the cells, the current page's icons and
 * counts, the cursor, and a detail panel for the selected item. handleKey changes the row, column
 * and page that the next paint turns into selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid extends Component {
  /**
   * Cell size comes from frame 8 of the shared UI sprite sheet; every position below steps by a
   * stride of cellWidth + cellGap.
   */
  private static final int cellWidth = StageScene.uiSprites.cellWidth(8, 0);
  private static final int cellHeight = StageScene.uiSprites.cellHeight(8, 0);
  /**
   * Digit strip drawn by drawNumberLeft; paintItems treats its width as 11 equal glyphs.
   */
  private static Image digitImage = StageScene.numberImages[0];
  /**
   * Static, so every grid shares one scrollbar; it is created lazily the first time a grid has
   * pages.
   */
  private static Scrollbar scrollbar = null;
  private AnimatedSprite2 itemRenderer = StageScene.iconSprite;
  /**
   * Static and public; assigned in layoutGrid, so it stays null until some grid is laid out and is
   * shared by all instances.
   */
  public static AnimatedSprite cursor = null;
  private static int cellGap = 4;
  // -------------------------------------- Variables --------------------------------
  private int columns = 0;
  /**
   * Together with columns, set by layoutGrid; one page holds columns * rows slots.
   */
  private int rows = 0;

  /** The index of the currently selected column. */
  private int selectedColumn = 0;

  /** The index of the currently selected row. */
  private int selectedRow = 0;

  /** The X-position of the first column of icons. */
  private int gridX = 0;
  /**
   * Top-left of the first cell after centring, computed in layoutGrid.
   */
  private int gridY = 0;
  private int gridWidth = 0;
  private int gridHeight = 0;
  private int margin = 0;
  /**
   * Scroll position returned by the UiUtil detail panel; it is reset to 0 whenever the cursor
   * moves so a new item's text starts at the top.
   */
  private int textScroll = 0;
  /**
   * Ceiling of items.length / (columns * rows), 0 for an empty array, 1 when items is null,
   * unchanged while the layout has no cells.
   */
  private int pageCount = 0;
  /**
   * The index of the currently viewed page (start with 0).
   */
  private int pageIndex = 0;
  /**
   * The index of the selected item in the whole list (start with 0).
   */
  private int selectedIndex = 0;
  /**
   * Chooses the detail panel style (1, 101, 20) and whether counts are hidden (104, 9, 11, 7).
   */
  private int mode;
  public Item[] items = null;
  private boolean showCounts = true;
  /**
   * When false, no cursor or detail panel is drawn and handleKey reacts only to key 18.
   */
  private boolean focused = true;
  public Role role;
  /** The Y-coordinate of the selected item. */
  public int cursorY = 0;

//--------------------------------------- Constructors ---------------------------
  public ItemGrid(int mode)
  {
    this.mode = mode;
  }

  /**
   * Computes the grid layout from the bounds of the component.
   */
  public final void layoutGrid()
  {
    // Binds the static cursor to the stage's animated icon; every grid that lays out rebinds it.
    cursor = StageScene.animIcon;
    cursor.interval = 60;
    margin = cellGap;
    gridHeight = height - margin;
    // Four extra pixels are held back on the right for the scrollbar that updatePageScroll places
    // at x + width - 4.
    gridWidth = width - cellGap - 4;
    // Example with 24-pixel cells, a 200-pixel width and the gap of 4: gridWidth = 200 - 4 - 4 =
    // 192, so columns = 192 / 28 = 6.
    columns = gridWidth / (cellWidth + cellGap);
    rows = gridHeight / (cellHeight + cellGap);
    // Half the leftover height is added as a top offset; with height 150, gridHeight 146 gives 5
    // rows using 140 px, so gridY = y + 3 + 4.
    gridY = y + ((gridHeight - rows * (cellHeight + cellGap)) / 2) + cellGap;
    // Same centring horizontally: 192 - 6 * 28 = 24, halved by the shift to 12, so gridX = x + 12
    // + 4.
    gridX = x + ((gridWidth - columns * (cellWidth + cellGap)) >> 1) + cellGap;
  }
  /**
   * Moves the selection to the first cell of page 0. When pages exist, it first lays out the
   * scrollbar at the grid height without the trailing gap.
   */
  private final void resetSelection()
  {
    if (pageCount != 0)
    {
      if (scrollbar == null)
      {
        scrollbar = new Scrollbar();
      }
      updatePageScroll(rows * (cellHeight + cellGap) - cellGap);
    }
    selectedColumn = 0;
    selectedRow = 0;
    textScroll = 0;
    pageIndex = 0;
    selectedIndex = 0;
  }
  /**
   * Sets the location and size of the component.
   * 
   * @param x The X-location of the component
   * @param y The Y-location of the component
   * @param width The width of the component
   * @param height The height of the component
   */
  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    // Relayout keeps columns, rows and the grid origin in step with the new bounds.
    layoutGrid();
  }

  /**
   * Replaces the items but keeps the current row, column and page, unlike setItems, and does not
   * apply the mode-based count hiding.
   */
  public final void refreshItems(Item[] items)
  {
    this.items = items;
    cursor.start();
    focused = true;
    if (this.items != null)
    {
      focused = true;
      showCounts = true;
      if (columns * rows != 0)
      {
        // Ceiling division. With 30 slots per page, 31 items give 31 / 30 + 1 = 2 pages; 30 items
        // give 2 and then drop to 1 because the remainder is 0.
        pageCount = ((items.length) / (columns * rows)) + 1;
        if (((items.length) % (columns * rows)) == 0)
        {
          pageCount--;
        }
      }

      if (pageCount != 0)
      {
        if (scrollbar == null)
        {
          scrollbar = new Scrollbar();
        }
        // Here the scrollbar height includes the trailing gap, unlike the height used in
        // resetSelection.
        updatePageScroll(rows * (cellHeight + cellGap));
      }
      textScroll = 0;
      return;
    }
    // A null list counts as one page and hides counts.
    pageCount = 1;
    showCounts = false;
  }
  /**
   * Installs a new list, recomputes pages and returns the cursor to the first slot of page 0.
   */
  public final void setItems(Item[] items)
  {
    this.items = items;
    cursor.start();
    if (this.items != null)
    {
      focused = true;
      showCounts = true;
      // Number of pages
      if (columns * rows != 0)
      {
        pageCount = ((items.length) / (columns * rows)) + 1;
        if (((items.length) % (columns * rows)) == 0)
        {
          pageCount--;
        }
      }
      resetSelection();
      // These modes draw no count numbers on icons.
      if (mode == 104 || mode == 9 || mode == 11 || mode == 7)
      {
        showCounts = false;
        return;
      }
    }
    else
    {
      // A null list keeps the previous focused and showCounts values.
      pageCount = 1;
    }
  }

//--------------------------------------- Member functions -----------------------
  /**
   * Updates the position, size and range of the page scrollbar.
   */
  private final void updatePageScroll(int maxH)
  {
    // The bar sits in the reserved right strip. It is shown only while the current page is before
    // the last one, and its range runs from 0 to the last page index.
    int scrollX = x + width - 4;
    int scrollY = gridY;
    if (pageIndex < pageCount - 1)
    {
      scrollbar.setLayout(scrollX, scrollY, maxH);
      scrollbar.maxValue = (pageCount - 1);
      scrollbar.setValue(pageIndex);
      scrollbar.setVisible(true);
    }
    else
    {
      scrollbar.setVisible(false);
    }
  }
  /**
   * This method redraws the whole component.
   * 
   * @param g The graphics
   */
  public final void paint(Graphics g)
  {
	  // The detail panel is drawn last so it overlays the grid and cursor.
	  GameManager.frameRenderer.drawFrame(g, x, y, width, height);
    paintItems(g);
    paintDetail(g);
  }
  private final void paintItems(Graphics g)
  {
    // Every slot gets a cell background whatever the item count, so a short last page shows empty
    // cells.
    for (int col = columns - 1; col >= 0; col--)
    {
      for (int row = rows - 1; row >= 0; row--)
      {
        UiUtil.drawSpriteAt(g, StageScene.uiSprites, gridX + col
            * (cellWidth + cellGap), gridY + row * (cellHeight + cellGap), 8);
      }
    }
    // The scrollbar is drawn only when there is more than one page; its value is synced to the
    // page before painting.
    if (pageCount - 1 > 0 && scrollbar != null)
    {
      if (rows > 1 && scrollbar.isVisible())
      {
        scrollbar.setValue(pageIndex);
      }
      scrollbar.paint(g);
    }
    if (items != null)
    {
      int index = 0;
      if (pageIndex != 0)
      {
        // The first item on a page is pageIndex * columns * rows; for example, page 2 of a 6×5
        // grid starts at index 60.
        index += pageIndex * columns * rows;
      }
      for (int row = 0; row < rows; row++)
      {
        // The column loop stops at items.length, so the last page fills only partly.
        for (int col = 0; col < columns && index < items.length; col++)
        {
          // A null entry leaves its cell blank but still uses up its slot, because index still
          // advances below.
          if (items[index] != null)
          {
            // paint items on page //
            if (itemRenderer != null)
            {
              itemRenderer.setFrame((items[index]).iconId);
              // Centres the icon inside its cell using the icon's own frame size.
              itemRenderer.setPosition(gridX + col * (cellWidth + cellGap)
                  + (cellWidth - (itemRenderer.getWidth())) / 2, gridY
                  + row * (cellHeight + cellGap) + (cellHeight -
                  (itemRenderer.getHeight())) / 2);
              itemRenderer.render(g);
              if (showCounts && items[index].count > 0)
              {
                // Draw numbers
                UiUtil.drawNumberLeft(g, digitImage, items[index].count,
                    gridX + col * (cellWidth + cellGap)
                        + cellWidth
                        - (digitImage.getWidth()
                            / 11 * Integer.toString(items[index].count).length()) - 3,
                    gridY + row * (cellHeight + cellGap) + cellHeight - 7,
                    11);
              }
            }
          }
          index++;
        }
      }
    }
    if (focused)
    {
      if (items != null)
      {
        // The cursor frame sits 2 px up and left of the centred icon. Its Y is kept in cursorY so
        // paintDetail can anchor the panel there.
        cursor.setPosition(gridX + selectedColumn * (cellWidth + cellGap) - 2
            + (cellWidth - (itemRenderer.getWidth())) / 2, gridY
            + selectedRow * (cellHeight + cellGap) - 2 + (cellHeight -
            (itemRenderer.getHeight())) / 2);
        cursor.paint(g);
        cursorY = gridY + selectedRow * (cellHeight + cellGap) - 2 + (cellHeight -
            (itemRenderer.getHeight())) / 2;
      }
      else
      {
        // With no items, the cursor is moved to the raw cell corner but not painted.
        cursor.setPosition(gridX + selectedColumn * (cellWidth + cellGap) - 2 + 2,
            gridY + selectedRow * (cellHeight + cellGap) - 2 + 2);
      }
    }
  }
  /**
   * Needs focus, a list and the inherited selected flag, which setFocused sets along with focused.
   */
  private final void paintDetail(Graphics g)
  {
    if (!(focused && items != null && selected))
    {
      return;
    }
    // Recomputed on every paint from the cursor cell; column 2, row 1, page 1 of a 6×5 grid gives
    // 2 + 6 + 30 = 38. handleKey's confirm returns this value.
    selectedIndex = (selectedColumn + (selectedRow * columns) + (pageIndex * columns * rows));
    // On a short last page the cursor can sit past the end of items; then no panel is drawn.
    if (selectedIndex < items.length && items[selectedIndex] != null)
    {
      // Mode 1 consumables show the description in white and the effect text for role in red.
      if (mode == 1 && items[selectedIndex].kind == 0)
      {
        textScroll = UiUtil.drawInfoPanel(g, items[selectedIndex], itemRenderer, x,
            cursorY, width, new String[]
            { items[selectedIndex].description,
                MenuScreen.describeItemEffect(role, items[selectedIndex]) }, new int[]
            { 0xFFFFFF, 0xFF0000 }, textScroll);
      }
      else if (mode == 101)
      {
        // Mode 101 lists hold Skill objects and show their prepared tooltip lines and colours.
        Skill skill = (Skill) items[selectedIndex];
        textScroll = UiUtil.drawInfoPanel(g, items[selectedIndex], itemRenderer, x,
            cursorY, width, skill.tooltipLines, skill.tooltipColors, textScroll);
      }
      else if (mode == 20)
      {
        textScroll = UiUtil.drawInfoCard(g, role, items[selectedIndex], itemRenderer,
            x, cursorY, width, textScroll);
      }
      else
      {
        textScroll = UiUtil.drawInfoCard(g, role, items[selectedIndex], itemRenderer,
            x, cursorY, width, textScroll);
      }
    }
  }
  /**
   * Key 18 returns -2 even when unfocused; other keys return -1, and confirm keys return the index
   * of the last painted selection.
   */
  public final int handleKey(int key)
  {
    if (key==18)
    {
      return -2;
    }
    if (!focused)
    {
      return -1;
    }
    switch (key)
    {
      // Move cursor to a new row or column
      case 13: // Key up
        // Moving above row 0 goes back one page, clamped at page 0. The new row is the bottom row
        // if the move started on the last page, and the top row otherwise.
        textScroll = 0;
        selectedRow--;
        if (selectedRow < 0)
        {
          if (pageIndex == pageCount - 1)
          {
            selectedRow = rows - 1;
          }
          else
          {
            selectedRow = 0;
          }

          pageIndex--;
          if (pageIndex < 0)
          {
            pageIndex = 0;
          }
        }
        break;
      case 14: // Key down
        textScroll = 0;
        selectedRow++;
        // Moving past the bottom row advances one page, clamped at the last page. The row becomes
        // the bottom row if already on the last page, and the top row otherwise.
        if (selectedRow > rows - 1)
        {
          if (pageIndex == pageCount - 1)
          {
            selectedRow = rows - 1;
          }
          else
          {
            selectedRow = 0;
          }
          pageIndex++;
          if (pageIndex > pageCount - 1)
          {
            pageIndex = pageCount - 1;
          }
        }
        break;
      case 15: // Key left
        textScroll = 0;
        selectedColumn--;
        // Moving left of column 0 wraps to the last column of the row above. From page 0 above row
        // 0, it wraps to the bottom row of the last page.
        if (selectedColumn < 0)
        {
          selectedColumn = columns - 1;
          selectedRow--;
          if (selectedRow < 0)
          {
            if (pageIndex == 0)
            {
              selectedRow = 0;
            }
            else
            {
              selectedRow = rows - 1;
            }
            pageIndex--;
            if (pageIndex < 0)
            {
              pageIndex = pageCount - 1;
              selectedRow = rows - 1;
            }
          }
        }
        break;
      case 16: // Key right
        textScroll = 0;
        selectedColumn++;
        // Moving right of the last column wraps to column 0 of the next row. Past the last row of
        // the last page, it wraps to page 0, row 0.
        if (selectedColumn > columns - 1)
        {
          selectedRow++;
          if (selectedRow > rows - 1)
          {
            if (pageIndex == pageCount - 1)
            {
              selectedRow = rows - 1;
            }
            else
            {
              selectedRow = 0;
            }
            pageIndex++;
            if (pageIndex > pageCount - 1)
            {
              pageIndex = 0;
              selectedRow = 0;
            }
          }
          selectedColumn = 0;
        }
        break;
      case 17: // Key choice
      case 19: // Key fire
        // Range check, because the cursor can rest on an empty slot beyond the list's end.
        if (items == null)
        {
          return -1;
        }
        else if (selectedIndex >= items.length || selectedIndex < 0)
        {
          return -1;
        }
        return selectedIndex;
      case 18: // Key cancel
        return -2;
      default:
        break;
    }
    return -1;
  }
  /**
   * Removes the items from the grid.
   */
  public final void clearItems()
  {
    // Page count and selection are left as they were; paint then draws empty cells only.
    items = null;
  }
  // ------------------------------- Getters and Setters --------------
  public final void setFocused(boolean focus)
  {
    this.focused = focus;
    // Also drives the inherited selected flag that paintDetail requires.
    selected = focus;
  }
  /**
   * Returns the currently selected item.
   * 
   * @return One of the item objects or null
   */
  public final Label getSelectedItem()
  {
    // Relies on selectedIndex as computed by the most recent paintDetail.
    if ((items != null) && (selectedIndex < items.length))
    {
      return items[selectedIndex];
    }
    return null;
  }
}
