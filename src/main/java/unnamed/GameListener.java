package unnamed;

/**
 * Told by GameManager when its message box closes (Battle listens while it shows its rewards).
 */
public interface GameListener
{
	void onDialogClosed();
}
