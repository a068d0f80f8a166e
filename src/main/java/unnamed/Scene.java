package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {

    boolean isAvailable(int id);

    boolean isDone(int id);

    boolean isBlocked(int id);

    void update2();

    void render(Graphics g);

    void reset();
}
