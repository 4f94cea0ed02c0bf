/**
 * Plain mutable holder of package-visible frame size, origin, score, lives, timers, velocity and
 * flags.
 */
public final class FrameState {
    short width;
    short height;
    int score;
    int lives;
    int health;
    int timer;
    int frame;
    boolean active;
    short originX;
    short originY;
    boolean paused;
    int velocityX;
    int velocityY;
    boolean visible;
}
