/**
 * Package-access field holder for one level's data bytes.
 */
public final class FrameSet {
    byte[] data;
}
