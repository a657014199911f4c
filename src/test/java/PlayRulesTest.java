/*
 * Drives the game's play rules directly. Each case holds the game thread through the static
 * appHidden flag, clears the platform, hazard and shot queues, and places the ball and at most one
 * platform or monster by reflection. It then calls checkCollisions, updatePhysics, addAimShot,
 * updateGameFrame or spawnObstacles itself. Heights are given relative to cameraBase, so a case
 * works at whatever height an earlier case left the camera. A few cases release the thread
 * afterwards and wait for the running game to finish what the set-up started, such as the end of a
 * game or a monster killed by a shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Play (checkCollisions, updatePhysics, checkShotHit): landing on platforms, the score as the
 * height reached, touching a monster, and a shot that hits one. The game thread is held while a
 * case is set up and stepped through the game's own methods.
 */
public class PlayRulesTest {
  private static final int Y = 200000; // the platform's top, above the camera

  @Test
  public void fallingOntoAPlatformBouncesTheBallUp() throws Exception {
    int x = inPlay();
    // The largest ball x that still overlaps the platform is its centre plus half the platform and
    // half the ball; one unit further misses.
    int right = x + (getInt("platformWidth") >> 1) + (getInt("ballWidth") >> 1);
    // The landing band reaches this far below the top: the larger of the scaled band and the
    // platform thickness. One unit deeper misses.
    int depth = Math.max((Integer) Phone.call("fixedDiv", 22528, getInt("scaleY")), getInt("platformThickness"));
    platform(x, 1);
    // Falling from 1000 below the top counts as a landing: the ball is snapped onto the top and
    // leaves with bounceSpeed and the bounce deceleration.
    assertTrue(collides(x, Y - 1000, -300000));
    assertEquals("the ball sits on the top", Y, getInt("ballY"));
    assertEquals(getInt("bounceSpeed"), getInt("velocityY"));
    assertEquals(-getInt("bounceAccel"), getInt("accel"));
    assertFalse("rising through from below", collides(x, Y - 1000, 300000));
    assertEquals(300000, getInt("velocityY"));
    assertTrue("the right edge", collides(right, Y - depth, -300000));
    assertFalse(collides(right + 1, Y - 1000, -300000));
    assertFalse("below the landing band", collides(x, Y - depth - 1, -300000));
  }

  @Test
  public void aBreakingPlatformBearsOneBounceAndACrumblingOneNone() throws Exception {
    int x = inPlay();
    Object block = platform(x, 2);
    assertTrue(collides(x, Y - 1000, -300000));
    // The one bounce rewrites flags 2 to 1073741824, and after that the same landing is refused.
    assertEquals(1073741824, get(block, "flags"));
    assertFalse("broken", collides(x, Y - 1000, -300000));
    block = platform(x, 0x200000);
    // With flags 0x200000 the first landing already fails. The block's flags change to 4194304 and
    // its state records the current frameTime.
    assertFalse(collides(x, Y - 1000, -300000));
    assertEquals(4194304, get(block, "flags"));
    assertEquals(getInt("frameTime"), get(block, "state"));
  }

  @Test
  public void theScoreIsTheHeightReachedAndStaysWhileTheBallFalls() throws Exception {
    inPlay();
    // With the ball held at scrollLineY the whole rise goes to the camera: 204805 + 6144 = 210949,
    // and 210949 / 2048 rounds down to the asserted 103.
    Phone.set("cameraBase", 100 * 2048 + 5);
    Phone.set("ballY", getInt("scrollLineY"));
    Phone.set("velocityY", 370086); // 6144 (3 units) in a 34 step
    Phone.set("accel", 0);
    Phone.call("updatePhysics", 34);
    assertEquals("the camera takes the rise", 100 * 2048 + 5 + 6144, getInt("cameraBase"));
    assertEquals(getInt("scrollLineY"), getInt("ballY"));
    assertEquals(103, getInt("finalScore"));
    // A ball moving down fast with nothing under it sets bit 1024 of activeFlags. The next step
    // lowers the camera, while finalScore keeps the best height.
    Phone.set("ballY", 1000);
    Phone.set("velocityY", -2000000);
    Phone.call("updatePhysics", 34);
    assertTrue("nothing below: the fall begins", (getInt("activeFlags") & 1024) != 0);
    Phone.call("updatePhysics", 34);
    assertTrue(getInt("cameraBase") < 100 * 2048);
    assertEquals(103, getInt("finalScore"));
    // Releasing the thread lets the game play the fall out and open the name dialog, whose
    // confirmed entry carries the height into the table.
    hold(false);
    nameEntered();
    assertEquals("the table gets the height", 103, ((int[]) Phone.get("scoreValues"))[0]);
  }

  @Test
  public void aMonsterHitFromBelowEndsTheGameAndOneLandedOnBounces() throws Exception {
    int x = inPlay();
    Object monster = monster(x, 300000);
    // The same ball height serves both for the landing (moving down) and for the hit from below
    // (moving up); only velocityY differs.
    int y = 300000 - (getInt("aimOffset") >> 1);
    // Landing on the monster returns false, yet it bounces the ball at 1843200, stores the ball's
    // speed in impactSpeed and leaves activeFlags clear.
    assertFalse(collides(x, y, -100000));
    assertEquals("landed on: the ball bounces", 1843200, getInt("velocityY"));
    assertEquals(-100000, get(monster, "impactSpeed"));
    assertEquals(0, getInt("activeFlags"));
    assertFalse(collides(x, y, 100000));
    assertEquals("a squashed monster is harmless", 0, getInt("activeFlags"));
    monster(x, 300000);
    // accel is set as a bounce leaves it (see the first case) before the ball rises into a fresh
    // monster. The hit sets bit 2048 and stops the ball.
    Phone.set("accel", -getInt("bounceAccel"));
    assertFalse(collides(x, y, 100000));
    assertTrue("hit from below", (getInt("activeFlags") & 2048) != 0);
    assertEquals(0, getInt("velocityY"));
    hold(false);
    assertTrue("the ball drops and the game ends", Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is("actionInProgress");
      }
    }, 8000));
  }

  @Test
  public void aShotThatHitsAMonsterKillsItAndIsUsedUp() throws Exception {
    int x = inPlay();
    Object monster = monster(x, 500000);
    // The shot's reach from the monster's centre is rangeX less a sixteenth of it, plus half of
    // 16384 scaled by scaleX. A shot exactly on that edge misses, and one unit inside hits.
    int rangeX = (Integer) Phone.call("fixedDiv", 39936, getInt("scaleX"));
    int edge = x + rangeX - (rangeX >> 4) + ((Integer) Phone.call("fixedMul", 16384, getInt("scaleX")) >> 1);
    Object shot = ((Object[]) Phone.get("shots"))[0];
    set(shot, "y", 500000);
    Phone.set("shotCount", 1);
    set(shot, "x", edge);
    // The ball sits 300000 to the left at height 0, so only the shot can meet the monster.
    assertFalse(collides(x - 300000, 0, 0));
    assertEquals("on the edge is a miss", -1, getInt("hitShotIndex"));
    set(shot, "x", edge - 1);
    assertFalse(collides(x - 300000, 0, 0));
    assertEquals(0, getInt("hitShotIndex"));
    assertEquals(0, getInt("hitHazardIndex"));
    assertEquals("the ball is not touched", 0, getInt("activeFlags"));
    Phone.set("ballY", getInt("scrollLineY") / 2);
    Phone.set("velocityY", getInt("bounceSpeed"));
    hold(false);
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return get(monster, "type") == 20;
      }
    }, 3000));
    assertEquals(0, getInt("shotCount"));
  }

  @Test
  public void aShotAimsAtTheMonsterAheadEvenOneRightAtTheMuzzle() throws Exception {
    int x = inPlay();
    int muzzle = 100000 + getInt("aimOffset"); // the shot starts at ballY + aimOffset
    // A monster 100000 to the right and one 100000 to the left, both 400000 above the muzzle, then
    // one level with it. For the level one, addAimShot must still add a shot without an
    // ArithmeticException, and its speed is not checked.
    int[][] cases = {{100000, 400000}, {-100000, 400000}, {100000, 0}};
    for (int[] c : cases) {
      monster(x + c[0], muzzle + c[1]);
      // Each round starts with no shots, so shotCount reads 1 only if this call added the shot.
      Phone.call("resetShots");
      Phone.set("ballX", x);
      Phone.set("ballY", 100000);
      Phone.set("activeFlags", 0);
      try {
        Phone.call("addAimShot");
      } catch (ArithmeticException e) {
        throw new AssertionError("a monster " + c[1] + " above the muzzle: " + e);
      }
      assertEquals(1, getInt("shotCount"));
      int vx = get(((Object[]) Phone.get("shots"))[0], "velocityX");
      if (c[1] > 0) {
        // The horizontal gap is scaled by 2457600 over the height: 100000 × 2457600 / 400000 =
        // 614400, and -614400 for the monster on the left.
        assertEquals("towards a monster " + c[0] + " across and " + c[1] + " up", (int) ((long) c[0] * 2457600 / c[1]), vx);
      }
    }
  }

  @Test
  public void theBallAndBlocksMoveOnlyByTheTimeThatIsStepped() throws Exception {
    int x = inPlay();
    int brakeAccel = getInt("brakeAccelX");
    int speed = Math.min(100000, getInt("speedLimitX"));
    Object block = platform(x, 4);
    set(block, "speed", speed);
    Phone.set("brakeAccelX", 0); // no easing: the ball keeps its sideways speed
    Phone.set("ballSpeedX", speed);
    Phone.set("ballX", x);
    Phone.set("ballY", Y + 300000);
    Phone.set("velocityY", 300000);
    Phone.set("accel", 0);
    Phone.set("activeFlags", 0);
    Phone.set("accumulatedTime", 0);
    // Two frames add 51 + 51 = 102 units, which make two steps of 34 and leave 102 − 68 = 34. Ball
    // and block each move fixedMul(speed, 34) per step.
    Phone.set("frameDelta", 25); // 51 units a frame
    Phone.call("updateGameFrame");
    Phone.call("updateGameFrame");
    // The game's own value is restored, so later cases step with the normal easing again.
    Phone.set("brakeAccelX", brakeAccel);
    int moved = 2 * (Integer) Phone.call("fixedMul", speed, 34); // 102 units passed, two steps taken
    assertEquals(34, getInt("accumulatedTime"));
    assertEquals(x + moved, getInt("ballX"));
    assertEquals(x + moved, get(block, "x"));
  }

  @Test
  public void aPatternMarksOneOfItsNewPlainBlocksNeverTheOneBefore() throws Exception {
    int x = inPlay();
    // A fixed seed makes the 2000 rounds the same on every run.
    Phone.field("randomSource").set(null, new java.util.Random(7));
    Phone.set("cameraBase", 0x9C4000);
    Phone.set("nextBoostHeight", 1 << 30);
    Phone.set("nextRareBoostHeight", 1 << 30);
    Object[] platforms = (Object[]) Phone.get("platforms");
    int marked = 0;
    for (int i = 0; i < 2000; i++) {
      // Each round rebuilds a single plain block (flags 1) in slot 0 and spawns one pattern after
      // it. Slot 0 must keep flags 1, and the mark 0x80 is counted only on slots 1 to
      // platformTail, the new blocks.
      platform(x, 1);
      Phone.set("activeFlags", 0);
      Phone.call("spawnObstacles");
      assertEquals("the block before the pattern", 1, get(platforms[0], "flags"));
      for (int n = 1; n < getInt("platformTail"); n++) {
        marked += (get(platforms[n], "flags") & 0x80) != 0 ? 1 : 0;
      }
    }
    assertTrue(marked > 0);
  }

  /** Waits for the name dialog of the ended game and confirms it. */
  private static void nameEntered() throws Exception {
    // Waits up to 8 s because the fall has to play out first. The close after FIRE is waited for
    // but not asserted.
    assertTrue(Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return Phone.is("dialogOpen");
      }
    }, 8000));
    Phone.press(Phone.FIRE);
    Phone.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return !Phone.is("dialogOpen");
      }
    }, 3000);
  }

  /** Sets the ball and calls checkCollisions once. */
  private static boolean collides(int x, int y, int velocityY) throws Exception {
    Phone.set("ballX", x);
    Phone.set("ballY", y);
    Phone.set("velocityY", velocityY);
    // activeFlags is cleared each time, so bits left by an earlier call don't alter this call or
    // get read as its outcome.
    Phone.set("activeFlags", 0);
    return (Boolean) Phone.call("checkCollisions");
  }

  /** The only platform, at height Y above the camera. */
  private static Object platform(int x, int flags) throws Exception {
    Phone.call("resetPlatformQueue");
    // Clearing the queue first puts the block in slot 0, which is the element returned.
    Phone.call("addPlatform", x, getInt("cameraBase") + Y, flags, 0, 0);
    return ((Object[]) Phone.get("platforms"))[0];
  }

  /** The only monster (type 7), at height y above the camera, and no platforms. */
  private static Object monster(int x, int y) throws Exception {
    Phone.call("resetPlatformQueue");
    Phone.call("resetHazardQueue");
    Phone.call("addSprite", x, getInt("cameraBase") + y, 7);
    Object monster = ((Object[]) Phone.get("hazards"))[0];
    set(monster, "impactSpeed", 0);
    return monster;
  }

  /** A game in play with its thread held, nothing on the field; returns the middle x. */
  private static int inPlay() throws Exception {
    // Boots only when no game is in plain play: an ended game, its end sequence or a shown page
    // would otherwise get in the way.
    if (!Phone.running() || !Phone.is("inGameplay") || Phone.is("actionInProgress") || Phone.is("resultShown")) {
      Phone.boot();
      Phone.play();
    }
    hold(true);
    Phone.call("resetPlatformQueue");
    Phone.call("resetHazardQueue");
    Phone.call("resetShots");
    return getInt("worldWidth") >> 1;
  }

  private static void hold(boolean on) throws Exception {
    // While the static appHidden is true the game thread holds still; the sleeps give it time to
    // see the change either way.
    Phone.field("appHidden").setBoolean(null, on);
    Thread.sleep(on ? 300 : 100);
  }

  private static int getInt(String name) throws Exception {
    return Phone.getInt(name);
  }

  private static int get(Object o, String name) throws Exception {
    return field(o, name).getInt(o);
  }

  private static void set(Object o, String name, int value) throws Exception {
    field(o, name).setInt(o, value);
  }

  private static Field field(Object o, String name) throws Exception {
    // getDeclaredField finds only fields declared by the object's own class, not inherited ones.
    // setAccessible opens the private ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
