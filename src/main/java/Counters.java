/**
 * Final, with package-private mutable int fields; no synchronization here, so callers must
 * coordinate shared access.
 */
public final class Counters {
  int x;

  int y;
  int flags;

  int state;

  int speed;

  int offset;
}
