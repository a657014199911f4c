/**
 * One shot in the pool of ten that the player fires.
 */
public final class Enemy {
  /**
   * Position and velocity only; package-private fields with no methods or checks.
   */
  int x;
  int y;
  int velocityX;
  int velocityY;
}
