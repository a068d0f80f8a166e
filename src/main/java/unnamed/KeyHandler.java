/*
 * Callbacks of PurchaseDialog to the screen that opened it: onItemBought when a purchase is
 * complete, goBack when the player leaves the dialog. Dialog, DialogPanel, Battle, ItemList and
 * AutoActionRunner implement both; Dialog's onItemBought opens save slots 1 and 2.
 */
package unnamed;

public interface KeyHandler {
	void onItemBought( int mode );

	void goBack();
}
