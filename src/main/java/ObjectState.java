/**
 * Plain mutable holder for one object's tile position, layer, tick range, motion and timing
 * values.
 */
public final class ObjectState {
    boolean dirty;
    short tileX;
    byte layer;
    short tileY;
    short cols;
    int startTick;
    int endTick;
    int index;
    int angle;
    int speed;
    int count;
    int mode;
    int offset;
    int delay;
}
