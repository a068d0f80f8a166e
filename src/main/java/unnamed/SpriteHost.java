/*
 * Contract to refresh, switch state with a selection and page, and fetch sprites by slot.
 */
package unnamed;

public interface SpriteHost {
	void refresh();
	void switchState(int state, int select, int page);
	Character spriteAt(int slot);
}
