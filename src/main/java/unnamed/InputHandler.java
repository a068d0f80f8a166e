/*
 * Defines the checks for a FilmTrigger, each answering a yes/no condition, plus callbacks to enter
 * a state and start a film.
 */
package unnamed;

public interface InputHandler {
    boolean inScene(FilmTrigger trigger);

    boolean inArea(FilmTrigger trigger);

    boolean missionAccepted(FilmTrigger trigger);

    boolean missionCompleted(FilmTrigger trigger);

    boolean hasGoods(FilmTrigger trigger);

    boolean levelMet(FilmTrigger trigger);

    boolean nearNpc(FilmTrigger trigger);

    void enterState(int newState, int startIndex, int level);

    void startFilm(FilmTrigger trigger);
}
