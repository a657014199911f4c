/**
 * One hazard in the ring of ten that play moves and the ball runs into.
 */
public final class Bullet {
  /**
   * Fields only, with package access and no methods; other code reads and sets them directly.
   */
  int type;
  int x;
  int y;
  int phaseX;
  int phaseY;
  int offsetX;
  int offsetY;
  int speedY;
  int impactSpeed;
  int timer;
}
