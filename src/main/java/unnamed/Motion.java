package unnamed;

/*
 * Straight-line movement toward a destination in equal steps. setDestination takes the point to reach,
 * setStart the point moved from, setLimit the largest step along x and y; computeStep gives the
 * number of steps those limits need, setStep fixes the step count, and getDx/getDy are the
 * per-step offsets. direction is -5 when the move goes toward smaller x, else 5.
 */
public final class Motion {
    private int destX;
    private int destY;
    private int fromX;
    private int fromY;
    private int limitX;
    private int limitY;
    private int dx;
    private int dy;
    public int direction;

    public static final int distance(int dx, int dy) {
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    public final void setDestination(int x, int y) {
        destX = x;
        destY = y;
    }

    public final void setStart(int x, int y) {
        fromX = x;
        fromY = y;
    }

    public final void setLimit(int limitX, int limitY) {
        this.limitX = limitX;
        this.limitY = limitY;
    }

    public final int computeStep() {
        int stepsX = limitX > 0 ? (Math.abs(destX - fromX) + limitX - 1) / limitX : 0;
        int stepsY = limitY > 0 ? (Math.abs(destY - fromY) + limitY - 1) / limitY : 0;
        return Math.max(stepsX, stepsY);
    }

    public final void setStep(int steps) {
        direction = destX < fromX ? -5 : 5;
        if (steps <= 0) {
            dx = 0;
            dy = 0;
        } else {
            dx = (destX - fromX) / steps;
            dy = (destY - fromY) / steps;
        }
    }

    public final int getDx() {
        return dx;
    }

    public final int getDy() {
        return dy;
    }
}
