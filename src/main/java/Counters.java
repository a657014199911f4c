/**
 * One platform (block) in the ring of 100 that play adds above the ball and the ball lands on.
 */
public final class Counters {
  int x;

  int y;
  int flags;

  int state;

  int speed;

  int offset;
}
