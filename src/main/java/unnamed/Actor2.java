/*
 * Plays an AnimatedSprite2 through a list of steps, advancing one frame per render in the step's
 * direction. Each step is a sequence index, a stop mode and a direction. Scripts tied to a step
 * call the owner with their argument once all their &-joined conditions hold. Conditions can
 * test position or frame, or move the sprite as a side effect. After the last step the actor
 * deactivates itself, and isDone reports whether it finished; if moveQueue is set, the same sprite
 * is drawn at each queued point instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor2 
  implements Attackable
{
  public boolean active = true;
  private AnimatedSprite2 sprite;
  /**
   * Each row is {sequence, mode, direction}. Mode 1 holds at the end frame, mode 2 moves on to the
   * next step, and direction 0 plays forward while 1 plays backward.
   */
  private int[][] steps;
  private int stepCount;
  private int stepIndex;
  private int driftX;
  private int driftY;
  private int exTicks;
  private int exLimit;
  public int[][] moveQueue;
  public boolean drifting;
  private Vector scripts;
  private int scriptIndex;
  private ScriptEntry currentScript;
  public SelectListener owner;
  private boolean finished;
  /**
   * Marks a move or mto condition of the current script as done; from then on it counts as met.
   */
  private boolean moveDone;
  /**
   * Counts satisfied conditions of the current script in one paint, a done move or mto included.
   */
  private int conditionsMet = 0;
  private Motion pathMover;

  public Actor2(AnimatedSprite2 sprite)
  {
    this.sprite = sprite;
  }

  /**
   * Grows the queue by one row through UiUtil.resizeMatrix and puts the point last. Once any point
   * is queued, render draws only at queued points and ignores the drift.
   */
  public final void addMove(int x, int y)
  {
    if (this.moveQueue == null) {
      this.moveQueue = new int[1][];
      this.moveQueue[0] = new int[] { x, y };
    } else {
      this.moveQueue = UiUtil.resizeMatrix(this.moveQueue, 1);
      this.moveQueue[(this.moveQueue.length - 1)] = new int[] { x, y };
    }
  }

  /**
   * Keeps stepCount equal to the number of steps. refreshStep reapplies the current step's
   * sequence, so adding to an empty actor starts its first step at once.
   */
  public final void addStep(int step, int mode, int direction)
  {
    if (this.steps == null) {
      this.steps = new int[][] { { step, mode, direction } };
    } else {
      this.steps = UiUtil.resizeMatrix(this.steps, 1);
      this.steps[(this.steps.length - 1)] = new int[] { step, mode, direction };
    }
    this.stepCount += 1;
    refreshStep();
  }

  /**
   * Copies each row so later changes to the caller's array do not affect playback. stepIndex is
   * left as it was.
   */
  public final void setScript(int[][] steps)
  {
    this.stepCount = steps.length;
    this.steps = new int[this.stepCount][];
    for (int i = 0; i < this.stepCount; i++) {
      int[] cell = new int[steps[i].length];
      for (int j = 0; j < cell.length; j++)
        cell[j] = steps[i][j];
      this.steps[i] = cell;
    }
    refreshStep();
  }

  public final void nextStep()
  {
    this.stepIndex += 1;

    if (this.stepIndex >= this.stepCount) {
      this.stepIndex = 0;
    }
    refreshStep();
  }

  /**
   * Direction 1 starts from the last frame so that a backward step plays the whole sequence.
   */
  private final void refreshStep()
  {
    if (this.stepIndex >= this.steps.length) {
      return;
    }
    this.sprite.setSequence(this.steps[this.stepIndex][0]);
    if (this.steps[this.stepIndex][2] == 1)
      this.sprite.setFrame(this.sprite.getFrameCount() - 1);
  }

  /**
   * Sets the offset applied on each render while drifting holds; ticks of 0 clears the drift.
   */
  public final void setDrift(int dx, int dy, int ticks)
  {
    this.driftX = dx;
    this.driftY = dy;
    this.exLimit = ticks;
    this.exTicks = 0;
    this.drifting = (ticks > 0);
  }

  /**
   * Every render first advances the scripts and the animation, then draws. While drifting, the
   * sprite is translated and its frame advanced after drawing.
   */
  public final void render(Graphics g)
  {
    if (!this.active) { return;
    }
    updateStep();
    if (this.moveQueue != null) {
      for (int i = 0; i < this.moveQueue.length; i++) {
        this.sprite.setPosition(this.moveQueue[i][0], this.moveQueue[i][1]);
        this.sprite.render(g);
      }
    } else {
      this.sprite.render(g);
      if (this.drifting) {
        this.sprite.translate(this.driftX, this.driftY);
        this.sprite.nextFrame();
      }
    }
  }

  private final void updateStep()
  {
    checkScriptTrigger();

    // Direction 0 plays forward and 1 backward; any other value leaves the frame unchanged.
    switch (this.steps[this.stepIndex][2]) {
    case 0:
      playForward();
      break;
    case 1:
      playBackward();
    }
  }

  private final void parseExMove(String s)
  {
    int length = this.sprite.getFrameCount();
    // The condition text is exmove, one separator character, then endX,endY. The distance is
    // divided by the frame count so the target is reached over one pass. For example, going from x
    // 10 to 70 over 6 frames moves 10 per tick, and the division truncates.
    int exIndex = "exmove".length() + 1;
    String sub = s.substring(exIndex);
    String[] xy = UiUtil.splitNonEmpty(sub, ",");
    int endX = Integer.parseInt(xy[0]);
    int endY = Integer.parseInt(xy[1]);
    setDrift((endX - this.sprite.x) / length, (endY - this.sprite.y) / length, length);
  }

  /**
   * Scripts run in insertion order, and the first one added becomes current at once. An exmove
   * condition sets the drift target when it is added, not when its script becomes current.
   */
  public final void addCommand(String condition, int step, int args)
  {
    ScriptEntry entry = new ScriptEntry();
    entry.condition = condition;
    if (condition.startsWith("exmove"))
      parseExMove(condition);
    entry.step = step;
    entry.arg = args;
    if (this.scripts == null) {
      this.scripts = new Vector();
      this.currentScript = entry;
      this.scriptIndex = 0;
    }
    this.scripts.addElement(entry);
    if ((this.currentScript == null) && (this.scripts.size() > this.scriptIndex))
      this.currentScript = ((ScriptEntry)this.scripts.elementAt(this.scriptIndex));
  }

  private final void checkScriptTrigger()
  {
    // A script is checked only while the actor is on its step. Its conditions are evaluated every
    // render, and their side effects happen even before all of them pass.
    if ((this.currentScript == null) || (this.currentScript.step != this.stepIndex) || 
      (!checkConditions(this.currentScript.condition))) {
      return;
    }
    this.scriptIndex += 1;
    this.owner.onSelect(this.currentScript.arg);
    // Setting step to -1 keeps the fired entry from matching again.
    this.currentScript.step = -1;
    this.currentScript = null;
    if (this.scriptIndex < this.scripts.size()) {
      this.currentScript = ((ScriptEntry)this.scripts.elementAt(this.scriptIndex));
    }
    resetScript();
    System.gc();
  }

  private final void playForward()
  {
    // Mode 1 holds on the last frame. Mode 2 at the last frame moves to the next step, or after
    // the final step marks the actor finished and inactive. In every other case the frame ticks
    // forward.
    switch (this.steps[this.stepIndex][1]) {
    case 1:
      if (this.sprite.frameIndex >= this.sprite.getFrameCount() - 1)
        return;
      break;
    case 2:
      if (this.sprite.frameIndex >= this.sprite.getFrameCount() - 1) {
        if (this.stepIndex >= this.stepCount - 1) {
          this.finished = true;
          this.active = false;
          return;
        }
        nextStep();
        return;
      }
    }
    this.sprite.tickForward();
  }

  private final void playBackward()
  {
    // Mirrors playForward at frame 0. Mode 1 resets to sequence 0 and deactivates on the last step
    // without setting finished, while mode 2 also sets finished.
    switch (this.steps[this.stepIndex][1]) {
    case 1:
      if (this.sprite.frameIndex <= 0) {
        if (this.stepIndex >= this.stepCount - 1) {
          this.sprite.setSequence(0);
          this.active = false; }
        return;
      }
      break;
    case 2:
      if (this.sprite.frameIndex <= 0) {
        if (this.stepIndex >= this.stepCount - 1) {
          this.finished = true;
          this.sprite.setSequence(0);
          this.active = false;
          return;
        }
        nextStep();
        return;
      }
    }
    this.sprite.tickBackward();
  }

  private final void resetScript()
  {
    this.moveDone = false;
    this.conditionsMet = 0;
  }

  private final boolean checkConditions(String script)
  {
    // Each condition is matched by its prefix, and each one that passes adds to conditionsMet. The
    // script passes once that total reaches the condition count. For example, x>100&f==fLast with
    // both true adds 2 and passes.
    String[] conditions = UiUtil.splitNonEmpty(script, "&");
    this.conditionsMet = this.moveDone ? 1 : 0;
    for (int i = 0; i < conditions.length; i++)
      if (conditions[i].startsWith("x")) {
        if (checkCondition(conditions[i].substring(1), this.sprite.x))
          this.conditionsMet += 1;
      }
      else if (conditions[i].startsWith("y")) {
        if (checkCondition(conditions[i].substring(1), this.sprite.y))
          this.conditionsMet += 1;
      }
      else if (conditions[i].startsWith("f")) {
        if (checkCondition(conditions[i].substring(1), this.sprite.frameIndex))
          this.conditionsMet += 1;
      }
      else if (conditions[i].startsWith("move")) {
        if ((checkCondition(conditions[i].substring(4), 0)) && (!this.moveDone)) {
          this.moveDone = true;
          this.conditionsMet += 1;
        }
      }
      else if (conditions[i].startsWith("exmove")) {
        // Counts ticks; once they exceed the limit set by parseExMove, the drift stops and the
        // condition counts as met.
        this.exTicks += 1;
        if (this.exTicks > this.exLimit) {
          setDrift(0, 0, 0);
          this.conditionsMet += 1;
        }
      }
      else if ((!this.moveDone) && (conditions[i].startsWith("mto")))
      {
        String[] xy = UiUtil.splitNonEmpty(conditions[i].substring(4), ",");
        // The Motion is created once, from the actor's current position to the target at speed
        // 20,20, and reused by later checks.
        if (this.pathMover == null) {
          this.pathMover = new Motion();
          this.pathMover.setDestination(UiUtil.parseIntSafe(xy[0]), UiUtil.parseIntSafe(xy[1]));
          this.pathMover.setStart(this.sprite.x, this.sprite.y);
          this.pathMover.setLimit(20, 20);
          this.pathMover.setStep(this.pathMover.computeStep());
        }

        // Direction -5 completes once x is at or below the target x, and 5 once it is at or above
        // it. The sprite is translated by the mover's current offsets on every check.
        switch (this.pathMover.direction) {
        case -5:
          if (this.sprite.x <= UiUtil.parseIntSafe(xy[0])) {
            this.conditionsMet += 1;
            this.moveDone = true;
          }
          break;
        case 5:
          if (this.sprite.x >= UiUtil.parseIntSafe(xy[0])) {
            this.conditionsMet += 1;
            this.moveDone = true;
          }
        }

        this.sprite.translate(this.pathMover.getDx(), this.pathMover.getDy());
      }
      else if ((conditions[i].startsWith("act")) && (this.sprite.boxWidth(0) > 0)) {
        this.conditionsMet += 1;
      }

    if (this.conditionsMet >= conditions.length) {
      return true;
    }
    return false;
  }

  /**
   * Compares the value with the operators >, >=, <, <=, <> (not equal) and ==. The form ==fLast
   * matches at or after the last frame. A single = followed by dx,dy instead translates the sprite
   * and always succeeds; "=5,0" moves it by 5,0.
   */
  private final boolean checkCondition(String condition, int value)
  {
    if (condition.startsWith(">")) {
      if (condition.startsWith("=", 1)) {
        if (value >= UiUtil.parseIntSafe(condition.substring(2))) {
          return true;
        }
      }
      else if (value > UiUtil.parseIntSafe(condition.substring(1)))
        return true;
    }
    else if (condition.startsWith("<")) {
      if (condition.startsWith(">", 1)) {
        if (value != UiUtil.parseIntSafe(condition.substring(2))) {
          return true;
        }
      }
      else if (condition.startsWith("=", 1)) {
        if (value <= UiUtil.parseIntSafe(condition.substring(2))) {
          return true;
        }
      }
      else if (value < UiUtil.parseIntSafe(condition.substring(1)))
        return true;
    }
    else if (condition.startsWith("="))
    {
      String[] xy;
      if (condition.startsWith("=", 1)) {
        if (condition.substring(2).equals("fLast")) {
          if (value >= this.sprite.getFrameCount() - 1)
            return true;
        }
        else if (condition.substring(2).equals("fFrist")) {
          if (value == 0)
            return true;
        }
        else if (value == UiUtil.parseIntSafe(condition.substring(2)))
          return true;
      }
      else {
        xy = UiUtil.splitNonEmpty(condition.substring(1), ",");
        this.sprite.translate(UiUtil.parseIntSafe(xy[0]), UiUtil.parseIntSafe(xy[1]));

        return true;
      }
    }
    return false;
  }

  public final void setPosition(int x, int y)
  {
    this.sprite.setPosition(x, y);
  }

  public final int getFrameWidth()
  {
    return this.sprite.getPartWidth();
  }

  @Override
  public final boolean isDone()
  {
    return this.finished;
  }

  /**
   * Keeps the sprite's visibility and the gate checked by render in step.
   */
  public final void setActive(boolean active)
  {
    this.sprite.setVisible(active);
    this.active = active;
  }
}
