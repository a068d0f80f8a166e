package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Queue of short tips that slide in, stay for a while and slide out.
 */
public final class TipQueue
{
  /**
   * Pending tips; each entry is {text, type, x, y}. x and y place a tip of type 5: enqueue gives
   * the centre, where the other types hold.
   */
  public Vector queue = new Vector();
  /**
   * Phase of the current tip: 0 sliding in, 1 holding, 2 leaving.
   */
  private int mode;
  /**
   * Frames left in the current phase.
   */
  private int timer;
  /**
   * X position of the current tip.
   */
  private int offsetX;
  /**
   * Y position of the current tip.
   */
  private int offsetY;
  /**
   * Horizontal movement per frame.
   */
  private int stepX;
  /**
   * Vertical movement per frame.
   */
  private int stepY;
  /**
   * Text of the current tip.
   */
  private String currentMessage;
  /**
   * Entry direction of the current tip (1 top, 2 bottom, 3 left, 4 right),
   * or 5 for a tip at a fixed position.
   */
  private int messageType;
  /**
   * Index of the tip being shown.
   */
  private int queueIndex;
  /**
   * Whether a tip is being shown.
   */
  private boolean active;
  public KeyFilter tutorial;
  
  public TipQueue() {}
  
  /**
   * Enters the given phase for a queued tip.
   * @param state
   * @param data
   */
  private final void runEntry(int state, String[] data)
  {
    mode = state;
    if (mode > 2)
    {
      queue.removeElementAt(queueIndex);
      queueIndex = 0;
      if (queue.size() <= 0)
      {
        clear();
        return;
      }
      mode = 0;
      showCurrent();
      return;
    }
    currentMessage = data[0];
    messageType = Integer.parseInt(data[1]);
    if (messageType == 5)
    {
      showAt(currentMessage, Integer.parseInt(data[2]), Integer.parseInt(data[3]));
      return;
    }
    switch (mode)
    {
    case 0: 
      switch (messageType)
      {
      case 1: 
        offsetX = 120;
        offsetY = -40;
        break;
      case 2: 
        offsetX = 120;
        offsetY = 360;
        break;
      case 3: 
        offsetX = -120;
        offsetY = 160;
        break;
      case 4: 
        offsetX = 360;
        offsetY = 160;
      }
      timer = 8;
      stepX = ((120 - offsetX) / timer);
      stepY = ((160 - offsetY) / timer);
      break;
    case 1: 
      offsetX = 120;
      offsetY = 160;
      timer = 64;
      break;
    case 2: 
      timer = 8;
    }
  }
  
  /**
   * Starts showing the current tip of the queue.
   */
  public final void showCurrent()
  {
    if ((queue != null) && (queue.size() > 0))
    {
      active = true;
      runEntry(mode, (String[])queue.elementAt(queueIndex));
    }
  }
  
  /**
   * Stops showing tips and empties the queue.
   */
  public final void clear()
  {
    active = false;
    queue.removeAllElements();
    stepY = (this.stepX = this.timer = this.mode = this.offsetY = this.offsetX = 0);
  }
  
  /**
   * Adds a tip; type 0 picks a random entry direction.
   * @param msg
   * @param type
   */
  public final void enqueue(String msg, int type)
  {
    if (type == 0) {
      type = UiUtil.randomInRange(1, 4);
    }
    queue.addElement(new String[] { msg, new StringBuffer().append("").append(type).toString(), "120", "160" });
    if (type == 5)
    {
      queueIndex = queue.size() - 1;
      showCurrent();
      timer = (4 * msg.length());
      mode = 2;
    }
  }
  
  /**
   * Adds a tip shown at a fixed position.
   */
  public final void enqueueAt(String msg, int x, int y)
  {
    queue.addElement(new String[] { msg, "5", new StringBuffer().append("").append(x).toString(), new StringBuffer().append("").append(y).toString() });
    queueIndex = queue.size() - 1;
    showCurrent();
    showAt(msg, x, y);
  }
  
  private final void showAt(String msg, int x, int y)
  {
    timer = (4 * msg.length());
    mode = 2;
    offsetX = x;
    offsetY = y;
    stepX = stepY = 0;
  }
  
  /**
   * Skips to the next phase of the current tip.
   * @param tag
   */
  public final void advanceEntry(int tag)
  {
    if ((!active) || (queue.size() <= 0))
    {
      return;
    }
    runEntry(mode + 1, (String[])queue.elementAt(queueIndex));
  }
  
  public final void update()
  {
    if (!active)
    {
      return;
    }
    if (queue.size() <= 0) {
      active = false;
    }
    switch (mode)
    {
    case 0: 
    case 2: 
      offsetX += stepX;
      offsetY += stepY;
    }
    timer -= 1;
    if (timer < 0) {
      runEntry(mode + 1, (String[])queue.elementAt(queueIndex));
    }
  }
  
  public final void paint(Graphics g)
  {
    if ((!active) || (queue.size() <= 0))
    {
      return;
    }
    if (messageType == 5)
    {
      GameManager.frameRenderer.drawBubble(g, currentMessage, offsetX, offsetY, 240, 0);
      return;
    }
    GameManager.frameRenderer.drawWrappedFrameText(g, currentMessage, offsetX, offsetY, 200, 16777215);
  }
}
