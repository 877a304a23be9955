/*
 * Runs the per-frame behaviour of one on-screen hazard, pickup or gate piece. `render` first calls
 * the private `update`, which switches on `type` to move the object, step its animation and test
 * overlap with `game.hero`. Those overlap tests change the shared health, score and state on
 * `GameCanvas`. `update` then sets `drawFlip` and `frameIndex`, which `render` uses to cut the
 * current frame out of `images[imageIndex]` through the `GameCanvas` frame tables. `loadImages`
 * must have filled the static `images` array before any enemy is rendered. When an object dies it
 * queues an `Element`, and when it leaves view alive it writes its tile back into the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy 
{
	/**
	 * Canvas that owns the hero, health, score, tile map and gate flags that every update reads
	 * and changes.
	 */
	private GameCanvas game;
	int posX;
	int posY;
	/**
	 * `offsetX` and `gapY` hold the centre-to-centre x distance and the y gap to the hero; only
	 * type 16 writes them.
	 */
	int width,height,offsetX,gapY;
	byte direction;
	byte type;
	/**
	 * `countingUp` drives the back-and-forth frame cycle of types 0, 2 and 11; `dead` set during
	 * an update makes that same update add an effect `Element`.
	 */
	boolean dead,hit,countingUp;
	private int centerX,cooldown;
	public byte variant = 1;
	private byte imageIndex,drawFlip,frameIndex,frameDelay;
	public byte frame,animTimer,speedY,kind;
	/**
	 * Tile-map cell and character this object came from; they are written back to `game.tileMap`
	 * when it scrolls out of view alive.
	 */
	int col,row;
	char tileChar;
        /**
         * Static, so shared by every enemy: type 7 sets `hitPlayer`, type 9 sets `reachedGoal`,
         * type 14 sets and clears `retreating`, and type 3 reads `retreating`.
         */
        static boolean hitPlayer,reachedGoal,retreating;
	/**
	 * Counts the updates in which type 7 touches the hero; the 10-point health loss at the end of
	 * `update` applies only while it equals 1.
	 */
	private byte hitCount;
	/**
	 * Indexed by `imageIndex`; slots 0, 4, 5 and 6 are loaded on every level, 1 to 3 only on level
	 * 2, and the rest stay null.
	 */
	public static  Image[] images;

	/**
	 * `dir`, `var`, `enemyType`, `imageIdx` and `ekind` are narrowed to byte, so values outside
	 * -128..127 wrap.
	 */
	public Enemy(int x, int y, int w, int h, int dir, int var, int enemyType, int imageIdx,int ekind, GameCanvas game,int col,int row,char tilechar) {
		this.game = game;
		this.posX = x;
		this.posY = y;
		this.width = w;
		this.height = h;
		this.direction = (byte)dir;
		this.type = (byte)enemyType;
		this.imageIndex = (byte)imageIdx;
		this.kind=(byte)ekind;
		this.variant = (byte)var;
		this.col=col;
		this.row=row;
		this.tileChar=tilechar;
	}

	/**
	 * Reads `GameCanvas.currentLevel`, so it must run after the level is set for the level-2
	 * images to load; one failed load skips every slot after it and is only logged.
	 */
	public static void loadImages()
    {
        try
        {
        	images = new Image[10];
        	images[0] = Image.createImage("/OT.png");
        	images[4] = Image.createImage("/spider.png");
        	images[5]=Image.createImage("/Lamp.png");
        	images[6]=Image.createImage("/enemy_bats.png");
        	if(GameCanvas.currentLevel==2)
        	{
        		images[1] = Image.createImage("/car_level_elements.png");
        		images[2] =Image.createImage("/Car_Explosion.png");
        		images[3] = Image.createImage("/zebracross.png");

        	}
        	
        } catch(Exception e)
        {
            System.out.println("Error in Enemy Image Creation :" + e.toString());
        }
    }

    /**
     * Called from `render` once per drawn frame; `g` is used only by type 12 to paint its fill
     * strip.
     */
    private void update(Graphics g) 
    {
	{
	 try{
		switch (type)
			{
			// Frame ping-pong starting from defaults: frame 0 with `countingUp` false sets
			// `countingUp` and `frameDelay` to 1, then ten updates count `frameDelay` 1→10→0,
			// frame climbs 1..4 one per update, holds ten updates, then falls back to 0.
			case 0:
                if (frameDelay == 0)
                {
                    if (countingUp)
                    {
                        frame = (frame < 4) ? (byte)(frame + 1) : (byte)4;
                        countingUp = (frame != 4);
                        frameDelay = (byte)((countingUp) ? 0 : 1);
                    }
                    else
                    {
                        frame = (frame > 0) ? (byte)(frame - 1) : (byte)0;
                        countingUp = (frame == 0);
                        frameDelay = (byte)((countingUp) ? 1 : 0);
                    }
                }
                else
                    frameDelay = (frameDelay < 10) ? (byte)(frameDelay + 1) : (byte)0;

                // Damage only in frames 0 and 1; the hitbox is the frame rectangle shifted by the
                // plain or flipped offset table chosen by `direction`, and only `damaged` is set
                // here, not health.
                if (frame < 2 && !game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height,
                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] : GameCanvas.frameOffsets[frameIndex * 2])), (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] : GameCanvas.frameOffsets[frameIndex * 2 + 1])), GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
               {
                   game.hero.damaged = true;
               }
                break;
			// Falling object: on hit it steps frames 1..3 on updates where `animTimer` is 0, then
			// respawns above the top at its column's screen x.
			case 1:
				if (hit)
				{
					if (animTimer == 0)
					{
						frame++;
						if (frame > 3)
						{
							frame = 0;
							cooldown = 0;
							hit = false;
							// Example: col 3, `tileSize` 16, `scrollX` 10 gives `posX` 38, and
							// `posY` of minus `height` hides it just above the screen.
							posX = this.col*this.game.tileSize-this.game.scrollX;
							posY = -(this.height);

						}
					}
				}
				else
				{
					// Falls 18 pixels per update.
					posY += 18;

                    centerX = posX + (width >> 1);
                    cooldown = 0;

					if (checkHit())
					{
						hit = true;
						game.score += 100;
					}
					else
					{
						// The canvas is handed the enemy before the hero test on this update.
						game.handleEnemy(this);

						if (!game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height,
		                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] : GameCanvas.frameOffsets[frameIndex * 2])), (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] : GameCanvas.frameOffsets[frameIndex * 2 + 1])), GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
                       {
							game.hero.damaged = true;
							// Setting `hit` sends it into the respawn animation, so one fall costs
							// the hero at most 2 health.
							game.health -= 2;
							hit = true;
						}
					}
				}
				break;
			// Same cycle and frame-0/1 damage rule as type 0.
			case 2:
				if (frameDelay == 0)
                {
                    if (countingUp)
                    {
                        frame = (frame < 4) ? (byte)(frame + 1) : (byte)4;
                        countingUp = (frame != 4);
                        frameDelay = (byte)((countingUp) ? 0 : 1);
                    }
                    else
                    {
                        frame = (frame > 0) ? (byte)(frame - 1) : (byte)0;
                        countingUp = (frame == 0);
                        frameDelay = (byte)((countingUp) ? 1 : 0);
                    }
                }
                else
                    frameDelay = (frameDelay < 10) ? (byte)(frameDelay + 1) : (byte)0;

                if (frame < 2 && !game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height,
                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] : GameCanvas.frameOffsets[frameIndex * 2])), (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] : GameCanvas.frameOffsets[frameIndex * 2 + 1])), GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
               {
                  game.hero.damaged = true;
               }
				break;
			
			case 3:
				{
					// Falls 14 per update while any type 14 is retreating or the screen is
					// scrolling, and otherwise rises 2.
					if (retreating)
					{
						speedY = 14;

					}
					else if(!GameCanvas.scrolling)
					{
						speedY = -2;

					}
					else
					{
						speedY = 14;
					}
					posY += speedY;
					frame = 11;

                    // Fixed 5×16 box against the hero box grown 2 pixels in height; `dead` stops a
                    // second 15-point loss.
                    if (!dead && GameCanvas.intersects(posX, posY,5,16, game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height+2))
                    {
                        game.health -= 15;
                        dead = true;
                    }
				}
				break;
			
			// Types 4, 5, 6, 9 and 15 drift down 3 only while scrolling, keeping pace with the
			// background, and differ only in frame, hitbox size and penalty; the hero width is
			// reduced by `widthInset`.
			case 4:
				speedY = 3;
				if (GameCanvas.scrolling)
					posY += speedY;

				frame = 0;
												
                if (!dead && GameCanvas.intersects(posX, posY,28,67, game.hero.xPos, game.hero.yPos, game.hero.width-game.hero.widthInset, game.hero.height+2))
                {
                    game.health -= 15;
                    dead = true;
                }
				break;
			
			case 5:
				speedY = 3;
				if (GameCanvas.scrolling)
					posY += speedY;

				frame = 2;
									
                if (!dead && GameCanvas.intersects(posX, posY, 28,61, game.hero.xPos, game.hero.yPos, game.hero.width-game.hero.widthInset, game.hero.height+2))
                {
                    game.health -= 15;
                    dead = true;
                }
				break;
			
			case 6:
				speedY = 3;
				if (GameCanvas.scrolling)
					posY += speedY;

				frame = 4;
									
                if (!dead && GameCanvas.intersects(posX, posY,27,29, game.hero.xPos, game.hero.yPos, game.hero.width-game.hero.widthInset, game.hero.height+2))
                {
                    game.health -= 10;
                    dead = true;
                }
				break;
			
			case 7:
				// `speedY` is not assigned in types 7, 8 and 10, so they move by whatever value
				// the field already holds.
				posY += speedY;
				frame = 5;
				// Type 7 never sets `dead`; it only flags the shared `hitPlayer` and counts
				// contacts.
				if(!dead&& GameCanvas.intersects(posX, posY,42,23, game.hero.xPos, game.hero.yPos, game.hero.width-game.hero.widthInset, game.hero.height+2))
                {
                    hitPlayer = true;
                    hitCount++;
                }
				break;
			
			case 8:
				posY += speedY;
				frame = 6;
				if (!dead && GameCanvas.intersects(posX, posY,17,17, game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height+2))
                {
                    // Heals 10 only below 100, so 95 becomes 105; type 8 dies without an effect
                    // `Element`.
                    if(game.health<100) game.health+=10;
                    
                    dead = true;
                }
				break;
			
			case 9:
				speedY = 3;
				if (GameCanvas.scrolling)
					posY += speedY;

				frame = 3;
									
                if (!dead && GameCanvas.intersects(posX, posY,38,107, game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height+2))
                {
                	// Touching this object raises the shared `reachedGoal` flag and removes it.
                	reachedGoal = true;
                    dead = true;
                }
				break;
			
			case 10:
				posY += speedY;
				frame = 8;				
				break;
			
			case 11:
				// Two-frame version of the ping-pong cycle, 0 and 1 only, so the `frame < 2` test
				// below holds on every frame.
				if (frameDelay == 0)
                {
                    if (countingUp)
                    {
                        frame = (frame < 1) ? (byte)(frame + 1) : (byte)1;
                        countingUp = (frame != 1);
                        frameDelay = (byte)((countingUp) ? 0 : 1);
                    }
                    else
                    {
                        frame = (frame > 0) ? (byte)(frame - 1) : (byte)0;
                        countingUp = (frame == 0);
                        frameDelay = (byte)((countingUp) ? 1 : 0);
                    }
                }
                else
                    frameDelay = (frameDelay < 10) ? (byte)(frameDelay + 1) : (byte)0;

                if (frame < 2 && !game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height,
                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] : GameCanvas.frameOffsets[frameIndex * 2])), (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] : GameCanvas.frameOffsets[frameIndex * 2 + 1])), GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
               {
                   game.hero.damaged = true;
               }
				break;
			
			
			case 12:
				{
					// fill from the top of this element down past the bottom of the screen
					for(int y=posY;y<GameCanvas.screenHeight+8;y+=8)
						g.drawRegion(images[0], 0, 98, 240, 8, 0, 0, y, 0);

					// Frames 0..2 advance on updates where `animTimer` is 0.
					if (animTimer == 0)
					{
						frame++;
						if (frame > 2)
						{
							frame = 0;
							
						}
					}
					
					// While the gate runs, the top rises 3 and `height` grows 3, so the bottom
					// edge stays put.
					if (!game.gateStopped)
					{
                        
						posY-=3;
                        height+=3;


					}

                    // Reaching the target tile sets `game.gateReached`, which starts type 13
                    // falling; the hero's upper half touching it sets `game.state` 9 with a
                    // 48-step animation.
                    if (GameCanvas.intersects(game.targetX, game.targetY, game.tileSize, game.tileSize, posX, posY, width, height))
                    {
                        game.gateReached = true;
                    }
                    if (GameCanvas.intersects(game.hero.xPos, game.hero.yPos,game.hero.width,game.hero.height/2,posX, posY, width, height))
                    {
                    	game.state=9;
                    	
                    	game.animFrame=0;
                    	game.animLength=24*2;
                    	
                    }
					
				}
				
				
				break;
			// Waits until `game.gateReached`, then falls 18 per update; after its hit animation it
			// clears the flag and dies.
			case 13:
				if (hit)
				{
					if (animTimer == 0)
					{
						frame++;
						if (frame > 2)
						{
							frame = 0;
							game.gateReached=false;
							dead=true;

						}
					}
				}
				else
				{
					if(game.gateReached)
					{
					posY += 18;

                    centerX = posX + (width >> 1);
					}
					if (checkHit())
					{
						hit = true;
						game.score += 100;
					}
					else
					{
						game.handleEnemy(this);

						if (!game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos, game.hero.width, game.hero.height,
		                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] : GameCanvas.frameOffsets[frameIndex * 2])), (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] : GameCanvas.frameOffsets[frameIndex * 2 + 1])), GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
                       {
							game.hero.damaged = true;
							hit = true;
						}
					}
				}
				break;
			
			case 14:
				// Above -15 the first update sets the shared `retreating` flag; from `posY` 0 the
				// retreat then goes 0, -18, -36, -54, -72, and at -72 it dies and clears the flag.
				if (!retreating)
				{
					if (posY <= -15)
					{
					speedY = -2;
					posY += speedY;
					}
					else
					retreating=true;

				}
				else
				{
					if (posY > -60)
					{
						speedY = 18;
						posY -= speedY;

					}
					else
					{
						dead =true;
						retreating=false;
					}
				}
				
				frame = 10;
				
				break;
			case 15:
				speedY = 3;
				if (GameCanvas.scrolling)
					posY += speedY;
				frame = 1;
											
				if(!dead&&GameCanvas.intersects(posX, posY,30,59, game.hero.xPos, game.hero.yPos, game.hero.width-game.hero.widthInset, game.hero.height+2))
                {
                    game.health -= 15;
                    dead = true;
                }
				break;
			
			// Patrols horizontally 6 pixels per update, looping frames 0..3; when hit it shows
			// frame 5 and dies once `animTimer` passes 1.
			case 16:
				if (hit)
				{
					frame = 5;
					animTimer++;
						if (animTimer > 1)
						{
							dead=true;
						}				
				}
				else
				{
					offsetX = (posX + (width >> 1)) - (game.hero.xPos + (game.hero.width >> 1));
					gapY = posY - game.hero.yPos;
                    
					frame = frame > 2 ? (byte)0 : (byte)(frame + 1);
					posX += (direction * 6);
					if (Math.abs(offsetX) > (game.hero.width << 1))
					{
					}
					// In hero state 30 only the lower half of the hero box is tested; contact
					// shows frame 4 and marks the hero damaged.
					if (!game.hero.damaged&&GameCanvas.intersects(game.hero.xPos, game.hero.yPos+((game.hero.state==30)?game.hero.height/2:1), game.hero.width, game.hero.height / ((game.hero.state==30)?2:1),
                		(posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2] 
                        : GameCanvas.frameOffsets[frameIndex * 2])),
                        (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[frameIndex * 2 + 1] 
                        : GameCanvas.frameOffsets[frameIndex * 2 + 1])),
                        GameCanvas.frameRects[frameIndex * 4 + 2], GameCanvas.frameRects[frameIndex * 4 + 3]))
					{
						frame=4;
						game.hero.damaged = true;
					}
					
					
					// Reverses at the screen edges; for example `posX` -4 moving left flips
					// `direction` from -1 to 1.
					if ((posX < 0 && direction < 0)||((posX + width) > GameCanvas.screenWidth && direction > 0))
					direction *= -1;

				

				}
				break;
		}

        // Transform 2 is `Sprite.TRANS_MIRROR`, so `direction` 1 draws the frame mirrored.
        if (direction == 1)
            drawFlip = 2;
        else
            drawFlip = 0;

        // `frameIndex` picks four `frameRects` entries (x, y, w, h) and two offset entries; it is
        // set after the collision tests, so those tests use the previous update's frame.
        frameIndex = (byte)(GameCanvas.kindFirstFrame[kind] + frame);

        // On level 2 anything at or below the bottom edge dies.
        if(GameCanvas.currentLevel==2&&posY>=GameCanvas.screenHeight)
        {
        	dead=true;
        }
        // Deaths add an `Element` of kind 5, type 3 uses kind 13, and type 8 adds none.
        if(dead&&type!=8&&type!=3)
        {
        	game.addElement(new Element(posX, posY, 0, 0, 0, 0, false, 5, 0, 0, game));
        }
        if(dead&&type==3)
        {
        	game.addElement(new Element(posX, posY, 0, 0, 0, 0, false, 13, 0, 0, game));
        }
        // `hitPlayer` is static, so whichever enemy updates next can apply the loss, but only if
        // its own `hitCount` is exactly 1.
        if(hitPlayer&&hitCount==1)
        {
	        game.health-=10;
	        hitPlayer = false;
	    }
      }catch(Exception e)
  		{
  			System.out.println("err in Enemy update in "+type+" type>>"+e);
  		}
	}
		// Outside the try, so it runs even after an exception; an object leaving view alive puts
		// its `tileChar` back into `tileMap` at `row`, `col`.
		if (!dead && !game.inView(posX, posY, width, height))
                {
                    dead = true;
                    game.tileMap[row][col] = tileChar;
                }
	}

	/**
	 * Runs `update` before drawing so position, flip and `frameIndex` are current; the source
	 * rectangle comes from `frameRects` and the anchor from the direction-chosen offsets.
	 */
	public void render(
			Graphics g) {
	    try
        {
            update(g);


            g.drawRegion(images[imageIndex], 
            		GameCanvas.frameRects[(frameIndex * 4)], 
            		GameCanvas.frameRects[(frameIndex * 4) + 1], 
            		GameCanvas.frameRects[(frameIndex * 4) + 2], 
            		GameCanvas.frameRects[(frameIndex * 4) + 3], 
            		drawFlip, 
                    (posX + ((direction == 1) ? GameCanvas.flippedFrameOffsets[(frameIndex * 2)] 
                        : GameCanvas.frameOffsets[(frameIndex * 2)])), 
                    (posY + ((direction == 1) ? GameCanvas.flippedFrameOffsets[(frameIndex * 2) + 1] 
                        : GameCanvas.frameOffsets[(frameIndex * 2) + 1])), 
                    0);

            		
        }
        catch(Exception e)
        {
            System.out.println("err in Enemy in "+type+" type draw>>" + e);
        }
    }

	private boolean checkHit() {

		return false;
	}

}
