/*
 * Runs a scripted tutorial that filters key input. start loads teach<id>.bin, keeps each step's
 * command row and runs the first step; each command is split on '&' and executed at once. While
 * active, handleKey ends the tutorial on the break key, swallows every key for type 0, and for
 * type 1 waits for the step's key before moving on. After the last step or a break, steps are
 * cleared and the scene captured at start gets update().
 */
package unnamed;

public final class Tutorial implements KeyFilter
{
	private GameManager game;
	private String[][] steps;
	private String[][] currentStep;
	private int stepIndex;
	public boolean active;
	private int type;
	private int breakKeyCode;
	private int keyCode;
	private int tipX;
	private int tipY;
	private String tipText;
	private Updatable callback;

	public Tutorial(final GameManager game)
	{
		this.breakKeyCode = -1;
		this.game = game;
		// Registers itself with the shared toast queue.
		GameManager.toastMessages.tutorial = this;
	}

	private void loadStep(final int stepIndex)
	{
		this.currentStep = new String[this.steps[stepIndex].length][];
		for (int i = 0; i < this.currentStep.length; ++i)
		{
			this.currentStep[i] = UiUtil.splitNonEmpty(this.steps[stepIndex][i], "&");
			this.runCommand(this.currentStep[i]);
		}
	}

	/**
	 * Past the last step the tutorial stops and calls the callback; otherwise the next step's
	 * commands run.
	 */
	private void advance()
	{
		++this.stepIndex;
		if (this.stepIndex >= this.steps.length)
		{
			this.stop();
			if (this.callback != null)
			{
				this.callback.update();
				return;
			}
		}
		else
		{
			this.loadStep(this.stepIndex);
		}
	}

	/**
	 * Unrecognised names map to 0.
	 */
	private int keyToCode(final String s)
	{
		int code = 0;
		if (s.equals("key0"))
		{
			code = 1;
		}
		else if (s.equals("key1"))
		{
			code = 2;
		}
		else if (s.equals("key3"))
		{
			code = 4;
		}
		else if (s.equals("key7"))
		{
			code = 8;
		}
		else if (s.equals("key9"))
		{
			code = 10;
		}
		else if (s.equals("keyC"))
		{
			code = 19;
		}
		else if (s.equals("keyA"))
		{
			code = 17;
		}
		else if (s.equals("keyB"))
		{
			code = 18;
		}
		else if (s.equals("keyDown"))
		{
			code = 14;
		}
		else if (s.equals("keyLeft"))
		{
			code = 15;
		}
		else if (s.equals("keyRight"))
		{
			code = 16;
		}
		else if (s.equals("keyUp"))
		{
			code = 13;
		}
		return code;
	}

	/**
	 * Format tip&text&x&y: UIX+ and FX+ offsets add to MenuScreen.panelX, UIY+ and FY+ add to 50,
	 * and plain numbers are absolute, so UIY+30 gives y 80. Unknown commands are ignored; a
	 * non-number makes Integer.parseInt throw.
	 */
	private void runCommand(final String[] args)
	{
		if (args[0].equals("tip"))
		{
			int x = 0;
			int y = 0;
			if (args[2].startsWith("UIX+"))
			{
				x = MenuScreen.panelX + Integer.parseInt(args[2].substring(4));
			}
			else if (args[2].startsWith("FX+"))
			{
				x = MenuScreen.panelX + Integer.parseInt(args[2].substring(3));
			}
			else
			{
				x = Integer.parseInt(args[2]);
			}
			if (args[3].startsWith("UIY+"))
			{
				y = 50 + Integer.parseInt(args[3].substring(4));
			}
			else if (args[3].startsWith("FY+"))
			{
				y = 50 + Integer.parseInt(args[3].substring(3));
			}
			else
			{
				y = Integer.parseInt(args[3]);
			}
			this.tipX = x;
			this.tipY = y;
			this.tipText = args[1];
			GameManager.toastMessages.enqueueAt(this.tipText, this.tipX, this.tipY);
			return;
		}
		if (args[0].equals("breakKey"))
		{
			this.breakKeyCode = this.keyToCode(args[1]);
			return;
		}
		if (args[0].equals("setKey"))
		{
			this.keyCode = this.keyToCode(args[1]);
			return;
		}
		if (args[0].equals("pressKey"))
		{
			// Sends the key to the game right away, as if pressed.
			this.keyCode = this.keyToCode(args[1]);
			this.game.onKeyPressed(this.keyCode);
		}
	}

	public final void start(final int id)
	{
		final ConfigReader reader = ConfigReader.open(new StringBuffer().append("/res/data/teach").append(id).append(".bin").toString());
		this.type = reader.getInt("type");
		reader.getRow("init");
		this.steps = new String[reader.getInt("step")][];
		for (int i = 0; i < this.steps.length; ++i)
		{
			this.steps[i] = reader.getRow(new StringBuffer().append("step").append(i).toString());
		}
		this.active = true;
		this.callback = this.game.scene;
		this.stepIndex = 0;
		// Reset so a break key from an earlier tutorial does not carry over.
		this.breakKeyCode = -1;
		this.loadStep(this.stepIndex);
	}

	public final void stop()
	{
		this.steps = null;
		this.active = false;
	}

	public final boolean handleKey(final int key)
	{
		if (!this.active)
		{
			return false;
		}
		// Checked before the type, so the break key works in every mode.
		if (this.breakKeyCode != -1 && key == this.breakKeyCode)
		{
			this.stop();
			if (this.callback != null)
			{
				this.callback.update();
			}
			return true;
		}
		if (this.type == 0)
		{
			return true;
		}
		if (this.type == 1)
		{
			// A wrong key is consumed and the tip is shown again.
			if (key != this.keyCode)
			{
				GameManager.toastMessages.clear();
				GameManager.toastMessages.enqueueAt(this.tipText, this.tipX, this.tipY);
				return true;
			}
			// The matching key is the only case where an active tutorial returns false.
			this.advance();
			return false;
		}
		return true;
	}
}
