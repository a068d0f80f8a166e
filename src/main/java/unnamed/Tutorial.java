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

	private int keyToCode(final String s)
	{
		int n = 0;
		if (s.equals("key0"))
		{
			n = 1;
		}
		else if (s.equals("key1"))
		{
			n = 2;
		}
		else if (s.equals("key3"))
		{
			n = 4;
		}
		else if (s.equals("key7"))
		{
			n = 8;
		}
		else if (s.equals("key9"))
		{
			n = 10;
		}
		else if (s.equals("keyC"))
		{
			n = 19;
		}
		else if (s.equals("keyA"))
		{
			n = 17;
		}
		else if (s.equals("keyB"))
		{
			n = 18;
		}
		else if (s.equals("keyDown"))
		{
			n = 14;
		}
		else if (s.equals("keyLeft"))
		{
			n = 15;
		}
		else if (s.equals("keyRight"))
		{
			n = 16;
		}
		else if (s.equals("keyUp"))
		{
			n = 13;
		}
		return n;
	}

	private void runCommand(final String[] array)
	{
		if (array[0].equals("tip"))
		{
			int n = 0;
			int n2 = 0;
			if (array[2].startsWith("UIX+"))
			{
				n = MenuScreen.panelX + Integer.parseInt(array[2].substring(4));
			}
			else if (array[2].startsWith("FX+"))
			{
				n = MenuScreen.panelX + Integer.parseInt(array[2].substring(3));
			}
			else
			{
				n = Integer.parseInt(array[2]);
			}
			if (array[3].startsWith("UIY+"))
			{
				n2 = 50 + Integer.parseInt(array[3].substring(4));
			}
			else if (array[3].startsWith("FY+"))
			{
				n2 = 50 + Integer.parseInt(array[3].substring(3));
			}
			else
			{
				n2 = Integer.parseInt(array[3]);
			}
			final int tipX = n;
			this.tipX = tipX;
			final int tipY = n2;
			this.tipY = tipY;
			this.tipText = array[1];
			GameManager.toastMessages.enqueueMove(this.tipText, this.tipX, this.tipY);
			return;
		}
		if (array[0].equals("breakKey"))
		{
			this.breakKeyCode = this.keyToCode(array[1]);
			return;
		}
		if (array[0].equals("setKey"))
		{
			this.keyCode = this.keyToCode(array[1]);
			return;
		}
		if (array[0].equals("pressKey"))
		{
			this.keyCode = this.keyToCode(array[1]);
			this.game.isDone(this.keyCode);
		}
	}

	public final void start(final int n)
	{
		final ConfigReader load = ConfigReader.open(new StringBuffer().append("/res/data/teach").append(n).append(".bin").toString());
		this.type = load.getInt("type");
		load.getRow("init");
		this.steps = new String[load.getInt("step")][];
		for (int i = 0; i < this.steps.length; ++i)
		{
			this.steps[i] = load.getRow(new StringBuffer().append("step").append(i).toString());
		}
		this.active = true;
		this.callback = this.game.scene;
		this.stepIndex = 0;
		this.breakKeyCode = -1;
		this.loadStep(this.stepIndex);
	}

	public final void stop()
	{
		this.steps = null;
		this.active = false;
	}

	public final boolean handleKey(final int n)
	{
		if (!this.active)
		{
			return false;
		}
		if (this.breakKeyCode != -1 && n == this.breakKeyCode)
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
			if (n != this.keyCode)
			{
				GameManager.toastMessages.clear();
				GameManager.toastMessages.enqueueMove(this.tipText, this.tipX, this.tipY);
				return true;
			}
			this.advance();
			return false;
		}
		return true;
	}
}
