/*
 * Player-controlled sprite whose art files are picked by a 1-based id and which is driven by held
 * and pressed key codes. Held direction keys go through press, which changes facing and state only
 * on a slot's first press, and then try a move. The blocked check activates treasure chests it
 * overlaps before it asks the stage for collisions. While waiting is set, pressing key 19 clears
 * it.
 */
package unnamed;

public final class CharacterSprite extends Character {

	public Role owner;
	/**
	 * Indexed by id - 1, so the constructor accepts ids 1 to 5; ids 4 and 5 load the same files.
	 */
	private static final String[] spritePaths = { "/res/npc/1", "/res/fight/hero/2", "/res/fight/hero/3", "/res/npc/2", "/res/npc/2" };
	public static FilmTrigger sharedSprite, sharedImage;

	/**
	 * Per-slot latch where 0 marks the slot pressed last and -1 every other slot; slots 0 to 3 are
	 * directions and slot 4 belongs to key -2.
	 */
	private int[] slotState = { -1, -1, -1, -1, -1 };
	public boolean waiting;

	public CharacterSprite(StageScene map, int id) {
		super(map, new StringBuffer().append(spritePaths[id - 1]).append(".sprite").toString(), new StringBuffer().append(spritePaths[id - 1]).append(".png").toString());
		activate();
	}

	public final void stepToward(int direction) {
		switch(direction) {
			case 0: if (tryMove(0))
				return;
					break;
			case 1: if (tryMove(1))
				return;
					break;
			case 2: if (tryMove(2))
				return;
					break;
			case 3: if (tryMove(3))
				return;
					break;
		}

		// Reached only when tryMove returns false or the direction is outside 0 to 3.
		stage.stage.updateCamera();
	}

	public final boolean load(int id) {
		return false;
	}

	public final void press(int button) {
		// Holding the same key keeps its slot at 0, so facing and state 5 are set once until
		// another slot is pressed.
		if (slotState[button] != 0) {
			clearOtherSlots(button);
			slotState[button] = 0;
			faceDirection(button);
			setState((byte) 5);
		}
	}

	// resets every slot except the given one
	private final void clearOtherSlots(int button) {
		for (int i = 0; i < slotState.length; i++)
			if (i != button)
				slotState[i] = -1;
	}

	public final boolean onKeyHeld(int index) {
		if (!enabled)
			return false;

		switch (index) {
			case -2: if (slotState[4] != 0) {
						clearOtherSlots(4);
						slotState[4] = 0;
						setState((byte) 4);
					}
					break;

			case 13: press(1);
					stepToward(1);
					break;

			case 14: press(0);
					stepToward(0);
					break;

			case 15: press(2);
					stepToward(2);
					break;

			case 16: press(3);
					stepToward(3);
					break;
		}

		return false;
	}

	public final boolean onKeyPressed(int index) {
		if (!enabled)
			return false;

		if (waiting) {
			switch (index) {
				case 19: waiting = false;
						return true;
			}
		}

		return false;
	}

	public final void reset() {
	}

	public final boolean isBlocked() {
		// Chests before the first overlapping one are deactivated, that one is activated and ends
		// the check, and later chests are left as they were.
		if (stage.treasureChests != null) {
			for (int i = 0; i < stage.treasureChests.length; ++i)
				if (intersects(stage.treasureChests[i])) {
					stage.treasureChests[i].activate();
					return true;
				} else
					stage.treasureChests[i].deactivate();
		}

		return stage.stage.collides(this);
	}

	public final void stepMovement() {
	}

	public final int getOwnerId() {
		return owner.roleId;
	}

	public final boolean isVisible() {
		return onScreen;
	}
}
