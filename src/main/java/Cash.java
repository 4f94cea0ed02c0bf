/**
 * Package-access field holder for an actor on the board: the runner, the cursor, the message
 * panel or the level picker's scroller.
 */
public final class Cash {
    boolean visible;
    int index;
    short type;
    int sprite;
    int anchor;
    short tileX;
    short tileY;
    int moveState;
    int moveTime;
    int moveTotal;
    int startX;
    int startY;
    int stepX;
    int stepY;
}
