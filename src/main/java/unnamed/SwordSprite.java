/*
 * Sprite that stands in for the hero: attachTo places it where the hero stands, hides the hero and
 * copies its facing, while reset hands position and facing back and deactivates the sword. Key
 * handling follows the hero's latch-and-move scheme but moves through tryMoveWithOffset with a
 * step size of 12 and never reports being blocked.
 */
package unnamed;

public final class SwordSprite extends Character {

	private CharacterSprite hero;
	/**
	 * 0 marks the slot pressed last and -1 the rest, so a held key sets facing and state only
	 * once.
	 */
	private int[] slotState = { -1, -1, -1, -1, -1 };

	public SwordSprite(StageScene map, CharacterSprite hero) {
		super(map, "/res/npc/jian.sprite", "/res/npc/jian.png");
		moveStep = 12;
		attachTo(hero);
		showShadow = false;
	}

	public final void attachTo(CharacterSprite hero) {
		// Offsets from each sprite's position to its box corner, so the two boxes line up rather
		// than the raw positions.
		int gx = boxLeft(0) - x;
		int gy = boxTop(0) - y;
		setPosition(hero.boxLeft(0) - gx, hero.boxTop(0) - gy);
		hero.setVisible(false);
		faceDirection(hero.animIndex);
		this.hero = hero;
		stage = hero.stage;
		hero.setFrame(0);
		activate();
	}

	public final void press(int button) {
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

	public final void stepToward(int direction) {
		switch (direction) {
			case 0: if (tryMoveWithOffset(0))
				return;
			
					break;

			case 1: if (tryMoveWithOffset(1))
				return;
			
					break;

			case 2: if (tryMoveWithOffset(2))
				return;
			
					break;

			case 3: if (tryMoveWithOffset(3))
				return;
					break;
		}

		// Runs only when tryMoveWithOffset returns false or the direction is outside 0 to 3.
		stage.stage.updateCamera();
	}

    public final boolean isBlocked() {
        return false;
    }

    public final void stepMovement() {
    }

	public final boolean load(int id) {
		return false;
	}

	public final boolean onKeyPressed(int index) {
		return false;
	}

	public final void reset() {
		int gx = hero.boxLeft(0) - hero.x;
		int gy = hero.boxTop(0) - hero.y;
		setFrame(0);
		// Places the hero so its box corner matches the sword's, which reverses the alignment done
		// in attachTo.
		hero.setPosition(boxLeft(0) - gx, boxTop(0) - gy);
		hero.activate();
		hero.faceDirection(animIndex);
		deactivate();
	}

	public final int getLayer() {
		return 3;
	}

	public final boolean isVisible() {
		return onScreen;
	}
}
