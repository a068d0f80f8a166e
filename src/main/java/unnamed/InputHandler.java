package unnamed;

public interface InputHandler {
    boolean onTouchBegin(FilmTrigger trigger);

    boolean onTouchEnd(FilmTrigger trigger);

    boolean onInteract(FilmTrigger trigger);

    boolean onPass(FilmTrigger trigger);

    boolean onEnter(FilmTrigger trigger);

    boolean onLeave(FilmTrigger trigger);

    boolean onHit(FilmTrigger trigger);

    void onKeyEvent(int keyCode, int extra, int width);

    void onEvent(FilmTrigger trigger);
}
