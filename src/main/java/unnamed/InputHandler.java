package unnamed;

public interface InputHandler {
    boolean onTouchBegin(FilmTrigger trigger);

    boolean onTouchEnd(FilmTrigger trigger);

    boolean onInteract(FilmTrigger trigger);

    boolean onPass(FilmTrigger trigger);

    boolean onEnter(FilmTrigger trigger);

    boolean onLeave(FilmTrigger trigger);

    boolean onHit(FilmTrigger trigger);

    void onKeyEvent(int newState, int startIndex, int level);

    void onEvent(FilmTrigger trigger);
}
