package unnamed;

public interface SpriteHost {
	void refresh();
	void onPointer(int type, int x, int y);
	Character spriteAt(int slot);
}
