import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] intTable;
	private static int stateCode;
	private static byte[] dataBuffer = new byte[4096];
	private static Image[] images = new Image[348];
	private static int frameTime;
	private static int frameDelta;
	private static int screenX;
	private static int screenY;
	private static boolean frameDone;
	private static boolean redrawPending;
	private static int[] slotValues = new int[5];
	private static int gameTimer;
	private static int stageIndex;
	private static int scoreTotal;
	private static int bonusCount;
	private static int menuIndex;
	private static int menuCount;
	private static String messageText;
	private static String titleText;
	private static int gravity2;
	private static int maxSpeed;
	private static int frictionA;
	private static int baseSpeed;
	private static int cullMargin;
	private static int rngSeed;
	private static int perspectiveDistance;
	private static int accelY;
	private static boolean gameOver;
	private static int hazardHead;
	private static int hazardTail;
	private static int kickX;
	private static int kickY;
	private static int ballX;
	private static int activeFlags;
	private static int distanceTravelled;
	private static int fireTimer;
	private static int activeStart;
	private static int activeEnd;
	private static int boxWidth;
	private static Counters[] blocks;
	private static boolean isBusy;
	private static boolean canMove;
	private static short helpStep;
	private static boolean finished;
	private static boolean fireHeld;
	private static int accumulatedTime;
	private static int cameraBase;
	private static int scrollPhase;
	private static boolean onGround;
	private static boolean actionInProgress;
	private static boolean hasSeenHazard;
	private static boolean hasSeenEnemy;

	private static boolean updateFrame2()
	{
		if (fireHeld)
		{
			fireHeld = false;
			
			if (actionInProgress)
			{
				continueAfterScore();
				
			}

		}

		if (finished)
		{
			return false;
		}

		if (actionInProgress || isBusy)
		{
			frameDone = true;
			return true;
		}
		
		spawnObstacles();

		// Converts frameDelta to 1/2048 units, so 100 gives 204 and 16 gives 32.
		int timestep =  (frameDelta * 2048)/1000 ;

		if (canMove && helpStep == 0)
		{
			showMessage();
		}

		if (gameOver)
		{
			frameDone = true;
			return true;
		}
	
		// Caps one frame at 204 units, about 100 of frameDelta, so a long stall cannot make a huge
		// jump.
		if (timestep>204)
		{
			timestep = 204;
		}

		accumulatedTime += timestep;

		//limit frame rate
		if ( accumulatedTime < 34  )
		{
			return true;
		}

		// The ball integrates over all the banked time at once. The block physics below uses fixed
		// 34-unit steps instead.
		int dt = accumulatedTime;
		///////////////// Change velocity of the ball
		
		if (!actionInProgress)
		{
			boolean stay = false;

			if ((activeFlags & 0x4900) == 0)
				if (isKeyPressed(131076))

				{
					if (kickX > 0)
					{
						kickY = -maxSpeed;
					}
					else
					{
						kickY = -gravity2;
					}

				}
				else if (isKeyPressed(131078))
				{

					if (kickX < 0)
					{
						kickY = maxSpeed;
					}
					else
					{
						kickY = gravity2;
					}

				}
				// Other wise slow down to the middle point
				else
				{
					if (kickX > 0)
					{
						kickY =    -maxSpeed;
					}
					else if (kickX < 0)
					{
						kickY = maxSpeed;
					}
					else
					{
						kickY = 0;
					}
					stay = true;
				}



			if ((activeFlags & 0x10c00) != 0)

			{
				if (kickX > 0)
				{
					kickY =    -maxSpeed;
				}
				else if (kickX < 0)
				{
					kickY = maxSpeed;
				}
				else
				{
					kickY = 0;
				}
				stay = true;
			}	

			//  v = acceleration* time
			int prevSpeedX = kickX;
			kickX += fixedMul( kickY, dt);

			// We use stay to sto pat zero exactly
			if (stay){
				// When easing to rest, a sign change means zero was overshot, so the speed snaps
				// to exactly zero.
				if (((prevSpeedX > 0) && (kickX < 0)) || ((prevSpeedX < 0) && (kickX > 0)))
				{
					kickX = 0;
				}
			}

			// Limit max speed
			if (kickX > frictionA)
			{
				kickX = frictionA;
			}
			else if (kickX < -frictionA)
			{
				kickX =  -frictionA;
			}


			// change the position of the ball
			// s = v * time
			ballX+=fixedMul(kickX, dt);

			// ballX wraps around the range 0..baseSpeed instead of stopping at an edge.
			if (ballX  < 0  )
			{

				ballX = baseSpeed;
			}
			if (ballX >  baseSpeed)
			{

				ballX = 0;
			}
			

		}

		int dt_box = accumulatedTime; 

		//Move the stones and make them fall

		boolean isKill=false;

		// Walk the ring of active blocks from activeStart up to activeEnd
		for (int i = activeStart ; i < (activeEnd + 100); i++)
		{
			int  n;
			if (activeStart < activeEnd)
			{
				n = i;
			}
			else if (i < 100)
			{
				n = i;
			}
			else
			{
				n = i - 100;

			}

			if (n == activeEnd)
			{
				
				break;
			}

			if ((blocks[n].third >= 4194304) && (blocks[n].third < 16777216) && ((frameTime - blocks[n].fourth) > 30))
			{
				// Advance the stage bit once per 30 ms, keeping bit 4 in place
				while ((frameTime - blocks[n].fourth)  > 30  && ((blocks[n].third) <  16777216))
				{
					int v = blocks[n].third;

					int b1 = (v & 4);
					v = v & ~4;

					v = v << 1;
					v |= b1 ;
					
					blocks[n].third = v;
					
					blocks[n].fourth += 30;
					
				}

				
			} // if its not been shaked and spawned change position
			else if ((blocks[n].third &  0x1000000) ==  16777216 )
			{
				blocks[n].second =  blocks[n].second  - fixedMul(accelY, dt_box);

				
			}

			
			// Moving blocks bounce between the edges
			if ((blocks[n].third &  4) ==  4 )
			{
				blocks[n].first  =  blocks[n].first  + fixedMul(blocks[n].fifth, dt_box);
								
				if ((blocks[n].first -  (boxWidth>>1)) < 0)
				{
					//inverse speed
					blocks[n].fifth = (-blocks[n].fifth) > (blocks[n].fifth)  ? (-blocks[n].fifth) : (blocks[n].fifth);
				}
				else if ((blocks[n].first  + (boxWidth>>1)) >  baseSpeed)
				{
					
					//inverse speed
					
					blocks[n].fifth = (-blocks[n].fifth) < (blocks[n].fifth)  ? (-blocks[n].fifth) : (blocks[n].fifth);
	  			  		
				}
				
			}


			// Stages run 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x40000000.
			// The waits are 150, 150, 150, 450, 100, 100, 100 frameTime units. Each step replaces
			// third, dropping flag 4.
			if ((blocks[n].third &  0x100) == 256)
			{
				if ((blocks[n].sixth == 0 )  && blocks[n].second  < (cameraBase +  307200 ))
				{
					blocks[n].third = 512;
					blocks[n].fourth = frameTime;
					

				}
				else
				{
					// fourth == 0 means the timer has not started. It starts once the block comes
					// within cullMargin of cameraBase and fires after sixth.
					if ((blocks[n].fourth == 0)
							&&
							(blocks[n].sixth > 0))
					{
						if (  (blocks[n].second -  cameraBase) < (cullMargin) )
						{
							blocks[n].fourth = frameTime;
						} 

					}
					else if ((blocks[n].fourth > 0) && (blocks[n].sixth > 0)  && (frameTime - blocks[n].fourth  ) >  blocks[n].sixth ) 
					{
						blocks[n].third = 512;
						blocks[n].fourth = frameTime;
						

					}
				}


			}
			else  if ((blocks[n].third &  0x200)==512)
			{
				if ((frameTime - blocks[n].fourth) > 150)
				{
					blocks[n].third = 1024;
					blocks[n].fourth = frameTime;
				}



			}
			else  if ((blocks[n].third &  0x400)== 1024)
			{
				if ((frameTime - blocks[n].fourth) > 150)
				{
					blocks[n].third = 2048;
					blocks[n].fourth = frameTime;
				}



			}
			else  if ((blocks[n].third &  0x800)== 2048)
			{
				if ((frameTime - blocks[n].fourth) > 150)
				{
					blocks[n].third = 4096;
					blocks[n].fourth = frameTime;
					
				}

			}
			else  if ((blocks[n].third &  0x1000)==4096)
			{
				if ((frameTime - blocks[n].fourth) > 450)
				{
					blocks[n].third = 8192;
					blocks[n].fourth = frameTime;
					if ((nextRandom()%2)==1)
					{
					}
				}
			}
		
			else  if ((blocks[n].third &  0x2000)==8192)
			{
				if ((frameTime - blocks[n].fourth) > 100)
				{
					blocks[n].third = 16384;
					blocks[n].fourth = frameTime;
				}
			}
			else  if ((blocks[n].third &  0x4000)==16384)
			{
				if ((frameTime - blocks[n].fourth) > 100)
				{
					blocks[n].third = 32768;
					blocks[n].fourth = frameTime;
				}
			}
			else  if ((blocks[n].third &  0x8000)==32768 && ((frameTime - blocks[n].fourth) > 100))
			{
				blocks[n].third  = 1073741824;

			}
		
		}

		// Consumes fixed 34-unit steps and leaves at most 34 for the next frame. A kill stops
		// stepping early.
		while ((accumulatedTime > 34)&& (!isKill)) // delta
		{
			int ff  = 34;

			int et=ff;


			updatePhysics(et);
		

			// collistion detects with box
			if  ((activeFlags & 0x14d00) == 0)
			{
				isKill = checkCollisions();
			}



			distanceTravelled += ff;

			if ( (activeFlags & 0x3000) != 0)
			{
				fireTimer +=ff;
			}

			accumulatedTime-=ff;

			// Seen flags reset only when the hazard ring is empty.
			if (hazardHead == hazardTail)
			{
				clearFlags();
			}
		}

	

		spawnObstacles();
		recycleOldPlatforms();

		frameDone = true;

		return true;
		
	}

	private static void drawHud() // draw background in the form of parallax
	{
		int camerax;

		
		camerax  = 0 -  scrollPhase;

			//Draw the background top
		 fillTiled(2, 0, camerax, 19 , 389);

		//Draw the background bottom
		 fillTiled(0, 19, camerax, 240, 389);
		 
		if (actionInProgress || onGround)
		{

			int ix = 18;
			for (int x = 0; x < 240 ; x+=38 )
			{

				drawTransformed(ix,x, 320+scrollPhase, 36, 0);
				ix++;
				
				if (ix > 20)
				{
					ix = 18;
				}

			}
			
		}
		
	}

	private static int scaledX(int x)
	{
		int s;
		s = fixedMul (x, rngSeed);
		return  s >> 11; 
		
	}

	private static int scaledY(int y)
	{

		int s;
		s =fixedMul (y,perspectiveDistance) ;
		s = s >>11;
		// Inverts y so that larger values sit higher, measured from row 320.
		s = 0 - s;
		s = s + 320;
		return s;
	}

	private static void clearFlags()
	{
		if (  hasSeenEnemy)
		{

			hasSeenEnemy = false;
		}

		if (  hasSeenHazard)
		{
			hasSeenHazard = false;
		}

	}

}
