/**
 * Package-access field holder for one cell of the hex board.
 */
public final class Player {
    int index;
    int column;
    int row;
    boolean shifted;
    short x;
    short y;
    int state;
    int distance;
    int reach;
    boolean queued;
    boolean highlighted;
    int sprite;
    int altSprite;
    int overlay;
}
