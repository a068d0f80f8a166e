/*
 * Callback interface with one notification, sent when a dialog closes.
 */
package unnamed;

public interface GameListener
{
  public void onDialogClosed();
}
