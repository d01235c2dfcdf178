/*
 * Simulates a fixed pool of particles stored flat in one int array and draws them either as sprite
 * frames or as connected electricity bolt lines. create allocates the pool, and the emit methods
 * claim free slots (a TIME of zero). Each update moves every live slot, converts its fixed-point
 * world position to screen pixels and rebuilds the node's culling rectangle. paint or postPaint
 * then draws from those cached screen coordinates, using the frame data and draw offsets that
 * setSprite stores and the behaviour flags that setProperties unpacks.
 */
package Mega.Builder;

final class SceneParticles extends SceneNode
{
	// Types
	static final int TYPE_STARS = 0;
	static final int TYPE_SMOKE = 1;
	static final int TYPE_FIRE = 3;
	static final int TYPE_BUBBLES = 4;
	static final int TYPE_ELECTRICITY = 5;
	static final int TYPE_LEAVES = 6;
	static final int TYPE_MENU_BRICKS = 7;

	// Flags
	static final int FLAG_GRAVITY = 1 << 0;
	static final int FLAG_TIMEOUT = 1 << 1;
	static final int FLAG_COLLIDE_LEVEL = 1 << 2;
	static final int FLAG_DRAG = 1 << 3;
	static final int FLAG_PLAY_FRAMES = 1 << 4;
	
	static final int SUB_TYPE_VOID = 0;
	static final int SUB_TYPE_LEAVES = 1;
	static final int SUB_TYPE_ELECTRICITY = 2;	
	
	// Particle variables
	private static final int PARTICLE_NUM_VAR = 9;
	private static final int PARTICLE_VAR_TIME = 0;
	private static final int PARTICLE_VAR_X = 1;
	private static final int PARTICLE_VAR_Y = 2;
	private static final int PARTICLE_VAR_VELX = 3;
	private static final int PARTICLE_VAR_VELY = 4;
	private static final int PARTICLE_VAR_FRAME = 5;
	private static final int PARTICLE_VAR_OUTX = 6;
	private static final int PARTICLE_VAR_OUTY = 7;
	private static final int PARTICLE_VAR_INITDELAY = 8;
	
	// Properties
	private boolean applyGravity;
	private boolean timeOut;
	private boolean collide;
	private boolean applyDrag;
	private boolean playFrames;
	private boolean noParticles; 
	/**
	 * Share of vertical speed kept after hitting the level, out of 256; the constructor's 224
	 * turns a fall at velY 64 into a rebound at -56.
	 */
	int bounce;

	/**
	 * Countdown reloaded into bits 8-15 of FRAME whenever a frame advances, so each frame shows
	 * for animSpeed + 1 updates.
	 */
	int animSpeed;
	
	/**
	 * Entries 0-3 hold the sprite box converted to world units by setSprite; entries 4 and 5 hold
	 * its half width and half height.
	 */
	private int[] spriteRect = new int[6];
	/**
	 * Subtracted before projecting, so a particle's position lies half a sprite box right of and
	 * below its drawn point.
	 */
	private int spriteOffsetX;
	private int spriteOffsetY;
	
	// Sprite
	private Sprite2Data sprite;

	private int[] particles;
	private int numParticles;

	/**
	 * SUB_TYPE_LEAVES switches on the wind and camera-bound logic in update; SUB_TYPE_ELECTRICITY
	 * switches paintParticles to line drawing.
	 */
	int subType;
	/**
	 * Velocity multiplier out of 256 per update; with 230, a speed of 100 becomes 89.
	 */
	int drag;
	
	int boltColor; // Electricity bolt: the centre line and the two edge lines
	int boltEdgeColor;
	int misc3;

	SceneParticles()
	{
		classType = CLASS_TYPE_PARTICLES;
		
		bounce = 224;
	}
	
	/**
	 * The new array is zeroed, so every slot starts free; calling create again discards all live
	 * particles.
	 */
	void create(int particles)
	{
		numParticles = particles;
		this.particles = new int[numParticles * PARTICLE_NUM_VAR];
	}

	void destroy()
	{
		sprite = null;
		particles = null;
	}

	void update()
	{
		if (!enabled)
			return;

		// The node's velocity moves only its origin, which emitParticle adds to new particles;
		// particles already emitted are not carried along.
		posX += velX;
		posY += velY;

		// Bounding box helpers
		boolean minMaxInvalid = true;
		int minX = 0, minY = 0, maxX = 0, maxY = 0;
		
		int p = 0;
		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			if (particles[p + PARTICLE_VAR_TIME] > 0)
			{
				// Has init delay?
				if (particles[p + PARTICLE_VAR_INITDELAY] > 0)
				{
					particles[p + PARTICLE_VAR_INITDELAY]--;
					continue;					
				}

				if (applyGravity)
					particles[p + PARTICLE_VAR_VELY] += gravity;

				// Apply drag
				if (applyDrag)
				{
					particles[p + PARTICLE_VAR_VELX] = (particles[p + PARTICLE_VAR_VELX] * drag) >> 8;
					particles[p + PARTICLE_VAR_VELY] = (particles[p + PARTICLE_VAR_VELY] * drag) >> 8;
				}
				
				// With FLAG_TIMEOUT the lifetime counts down to zero and frees the slot; without
				// it TIME only grows, so another rule must zero it.
				if (timeOut)
					particles[p + PARTICLE_VAR_TIME]--;
				else
					particles[p + PARTICLE_VAR_TIME]++;

				if (playFrames && sprite != null)
				{
					// FRAME packs the frame index in bits 0-7 and the remaining hold countdown in
					// bits 8-15; for example, 0x0302 is frame 2 with 3 ticks left.
					int frameDelay = (particles[p + PARTICLE_VAR_FRAME] & 0xFF00) >> 8;
					int f = particles[p + PARTICLE_VAR_FRAME] & 0xFF;
						
					if (frameDelay == 0)
					{
						frameDelay = animSpeed;
						f++;

						// Running past the last frame frees a particle without a timeout, so its
						// life ends with the animation, and wraps a timed particle back to frame
						// 0.
						if (hasFrameSequence)
						{		
							if (f >= sprite.frameSequences[currentFrameSequence].length)
							{
								// Loop frames?
								if (!timeOut)
									particles[p + PARTICLE_VAR_TIME] = 0;
								else
									f = 0;
							}
						}
						else if (f >= sprite.frameCount)
						{
							// Loop frames?
							if (!timeOut)
								particles[p + PARTICLE_VAR_TIME] = 0;
							else
								f = 0;
						}
					}
					else
						frameDelay--;
						
					particles[p + PARTICLE_VAR_FRAME] = (f & 0xFF) | ((frameDelay & 0xFF) << 8);
				}
					
				// This is the tile row before the move; collision is tested only when the move
				// carries the particle into a lower row.
				int oY = particles[p + PARTICLE_VAR_Y] & ~0xFF;
				
				if (subType == SUB_TYPE_LEAVES)
				{
					// Leaves live only inside the camera rectangle grown by one tile on each side;
					// leaving it frees the slot.
					if (	particles[p + PARTICLE_VAR_X] <= Game.camRect[0] + Game.camRect[2] + (1 << 8) && particles[p + PARTICLE_VAR_Y] <= Game.camRect[1] + Game.camRect[3] + (1 << 8) &&
							particles[p + PARTICLE_VAR_X] >= Game.camRect[0] - (1 << 8) && particles[p + PARTICLE_VAR_Y] >= Game.camRect[1] - (1 << 8))
					{
						// Update 'leaf state'
						int v = (particles[p + PARTICLE_VAR_TIME] & 0xFFFF) - 32768;
						// Random walk: each update shifts v by -256..255 and clamps it to ±2048. v
						// is kept in TIME's low 16 bits offset by 32768, with bit 16 also set.
						v += ((random.nextInt() & 0x1FF) - 256);
						if (v < -2048)
							v = -2048;
						if (v > 2048)
							v = 2048;
						
						particles[p + PARTICLE_VAR_TIME] = 32768 + v;
						particles[p + PARTICLE_VAR_TIME] |= 0x10000; // Timeout
						
						// Wind
						particles[p + PARTICLE_VAR_VELX] += Game.windVelX + ((Game.windVelX * v) >> 10);
						// The wind gain is 1 + v/1024, so v = 2048 triples windVelX and v = -2048
						// reverses it. f is the resulting velocity clamped to ±16.
						int f = particles[p + PARTICLE_VAR_VELX];
						if (f > 16)
							f = 16;
						if (f < -16)
							f = -16;
						// Vertical wind is full at f = 0 and gone at |f| = 16. The frame ((f + 16)
						// * (frameCount - 1)) >> 5 maps f = -16 to frame 0 and f = 16 to the last
						// frame. Drag here ignores FLAG_DRAG, and the slide factor (160 +
						// 2|f|)/256 keeps 62.5% of vertical speed at f = 0 and 75% at |f| = 16.
						particles[p + PARTICLE_VAR_VELY] += (Game.windVelY * (16 - Math.abs(f))) >> 4;
	
						// Update frame
						particles[p + PARTICLE_VAR_FRAME] = ((f + 16) * (sprite.frameCount - 1)) >> 5;
						
						// Apply drag
						particles[p + PARTICLE_VAR_VELX] = (particles[p + PARTICLE_VAR_VELX] * drag) >> 8;
	
						// Sliding
						particles[p + PARTICLE_VAR_VELY] = (particles[p + PARTICLE_VAR_VELY] * (160 + (Math.abs(f) << 1))) >> 8;
					}
					else
						particles[p + PARTICLE_VAR_TIME] = 0; // Remove
				}
				
				particles[p + PARTICLE_VAR_X] += particles[p + PARTICLE_VAR_VELX];
				particles[p + PARTICLE_VAR_Y] += particles[p + PARTICLE_VAR_VELY];
				
				int x = particles[p + PARTICLE_VAR_X];
				int y = particles[p + PARTICLE_VAR_Y]; 
				
				// Collide level
				if (collide)
				{
					if ((particles[p + PARTICLE_VAR_Y] & ~0xFF) > oY)
					{
						// On a solid tile, the particle is put one unit above that tile row's top
						// and its vertical speed is reversed and scaled by bounce.
						if (Game.collidingMap(x, y))
						{
							y = y & ~0xFF;
							particles[p + PARTICLE_VAR_Y] = y - 1;
							particles[p + PARTICLE_VAR_VELY] = -((particles[p + PARTICLE_VAR_VELY] * bounce) >> 8);
						}
					}
				}
				
				// The first counted particle seeds all four bounds; later ones widen them.
				if (minMaxInvalid)
				{
					maxX = minX = x;
					maxY = minY = y;
					
					minMaxInvalid = false;
				} else
				{
					if (x < minX)
						minX = x;
					else if (x > maxX)
						maxX = x;
						
					if (y < minY)
						minY = y;
					else if (y > maxY)
						maxY = y;
				}

				// Get screen outX and outY			
				particles[p + PARTICLE_VAR_OUTX] = (((x - spriteOffsetX) * Game.TILE_PIXEL_WIDTH) >> 8) - Game.currentCameraX;
				// World units times tile pixel size over 256, minus the camera: with 16-pixel
				// tiles and a zero offset, x = 640 (2.5 tiles) gives 40 pixels before the camera
				// shift.
				particles[p + PARTICLE_VAR_OUTY] = (((y - spriteOffsetY) * Game.TILE_PIXEL_HEIGHT) >> 8) - Game.currentCameraY;
			}
		}
		
		// When no particle moved this update, paint and postPaint draw nothing.
		noParticles = minMaxInvalid; 

		// Set culling info
		cullingRect[0] = minX; // x
		cullingRect[1] = minY; // y
		cullingRect[2] = maxX - minX; // Width
		cullingRect[3] = maxY - minY; // Height

		// Sprite support
		if (!minMaxInvalid)
		{
			// The box spans particle positions; growing it by half a sprite on the top-left and a
			// full sprite in size covers the sprites drawn at the extremes.
			cullingRect[0] -= spriteRect[4];
			cullingRect[1] -= spriteRect[5];
			cullingRect[2] += spriteRect[2];
			cullingRect[3] += spriteRect[3];
		}
		
		cullingRect[4] = cullingRect[2] >> 1; // Half width
		cullingRect[5] = cullingRect[3] >> 1; // Half height		
		
		super.update();
	}

	void paint(Graphics g, boolean asRoot)
	{
		// In a root pass, a node with a parent draws nothing; postPaint likewise draws only
		// parentless nodes.
		if (asRoot && parentNode != null)
			return;
		
		if (!enabled || noParticles || !visible)
			return;

		paintParticles(g);		
	}

	void postPaint(Graphics g)
	{
		if (parentNode != null)
			return;

		if (!enabled || noParticles || !visible)
			return;

		paintParticles(g);		
	}	
	
	void paintParticles(Graphics g)
	{
		int p = 0;
		
		// Live particles are walked in slot order. One without bit 0x80 in FRAME starts a bolt,
		// and one with it draws a segment from the previous live particle's screen point, so
		// emitElectricity's consecutive slots form a single polyline.
		if (subType == SUB_TYPE_ELECTRICITY)
		{
			int lX = 0, lY = 0, c1 = 0, c2 = 0;
			
			for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
			{
				if (particles[p + PARTICLE_VAR_TIME] > 0)
				{	
					if ((particles[p +  PARTICLE_VAR_FRAME] & 0x80) != 0)
					{
						// Fork
						g.setColor(c2);
						// The edge colour goes one pixel above and below, then the centre colour
						// is drawn over the middle.
						g.drawLine(lX, lY + 1, particles[p + PARTICLE_VAR_OUTX], particles[p + PARTICLE_VAR_OUTY] + 1);
						g.drawLine(lX, lY - 1, particles[p + PARTICLE_VAR_OUTX], particles[p + PARTICLE_VAR_OUTY] - 1);
						g.setColor(c1);
						g.drawLine(lX, lY, particles[p + PARTICLE_VAR_OUTX], particles[p + PARTICLE_VAR_OUTY]);
					} else
					{			
						// Apply alpha
						int s = (particles[p + PARTICLE_VAR_TIME] << 6) + 64;
						// The start particle's TIME sets the brightness: s = TIME * 64 + 64, so
						// TIME 1 gives 128, and TIME 3 or more reaches the cap of 256.
						if (s > 256)
							s = 256;
						c1 = scaleColor(0, boltColor, s);
						c2 = scaleColor(0, boltEdgeColor, s);
					}
				
					lX = particles[p + PARTICLE_VAR_OUTX];
					lY = particles[p + PARTICLE_VAR_OUTY];
				}
			}
			
			return;
		}

		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			// Delayed particles are skipped, and so are particles still holding the OUTX sentinel
			// set at emit time, which update has not yet replaced.
			if (particles[p + PARTICLE_VAR_TIME] > 0 && particles[p + PARTICLE_VAR_INITDELAY] == 0)
			{	
				int outX = particles[p + PARTICLE_VAR_OUTX];
				if (outX == -6581) // Hidden?
					continue;

				int outY = particles[p + PARTICLE_VAR_OUTY];
				
				// Get frame
				int f = 0;
				int fr = particles[p + PARTICLE_VAR_FRAME] & 0xFF; 
				
				// With a frame sequence, the index looks up a sprite frame, and an index past the
				// sequence or a frame above frameCount draws frame 0; without one, the index plus
				// one is passed on.
				if (hasFrameSequence)
				{
					if (fr < sprite.frameSequences[currentFrameSequence].length)
					{
						f = sprite.frameSequences[currentFrameSequence][fr];						
						if (f > sprite.frameCount)
							f = 0;
					}
				}
				else
				{
					f = fr + 1;
				}

				sprite.paint(g, outX, outY, f, 0);
			}
		}			
	}
	
	/**
	 * Claims the first run of numSegments consecutive free slots; without such a run the bolt is
	 * dropped. Coordinates are absolute world units. The step divides by numSegments - 1, so at
	 * least two segments are needed.
	 */
	void emitElectricity(int fromX, int fromY, int toX, int toY, int timeOut, int numSegments)
	{
		// Find empty spots in segment list
		boolean foundStart = false;
		int particleStart = 0;
		int particleCnt = 0;
		
		int p = 0;
		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			if (particles[p + PARTICLE_VAR_TIME] == 0)
			{
				if (!foundStart)
				{
					foundStart = true;
					particleStart = i;
					particleCnt = 1;
				}
				else
					particleCnt++;
				
				if (particleCnt == numSegments)
				{
					// We've found enough
					boolean hasVelocity;
					p = particleStart * PARTICLE_NUM_VAR;
					int pX, pY, dX, dY;
					int segCountSub1 = numSegments - 1;
					
					// The step keeps 8 extra fractional bits: from 0 to 1024 over 5 segments, dX =
					// 65536 and segment 2 lands at 512.
					dX = ((toX - fromX) << 8) / segCountSub1;
					dY = ((toY - fromY) << 8) / segCountSub1;
					
					for (int j = 0; j < numSegments; j++, p += PARTICLE_NUM_VAR)
					{
						// The first slot starts the bolt and later slots carry bit 0x80. Both
						// endpoints stay fixed, while inner points are jittered by -64..63 units
						// and drift at -16..15 units per update.
						if (j == 0)
						{
							particles[p + PARTICLE_VAR_FRAME] = 0;
							hasVelocity = false;
						}
						else
						{
							particles[p + PARTICLE_VAR_FRAME] = 1 << 7;
							if (j == segCountSub1)
								hasVelocity = false;
							else
								hasVelocity = true;
						}
							
						pX = fromX + ((dX * j) >> 8);
						pY = fromY + ((dY * j) >> 8);
						
						if (hasVelocity)
						{
							particles[p + PARTICLE_VAR_X] = pX + ((((random.nextInt() & 0x1FF) - 256) * 64) >> 8);
							particles[p + PARTICLE_VAR_Y] = pY + ((((random.nextInt() & 0x1FF) - 256) * 64) >> 8);
							particles[p + PARTICLE_VAR_VELX] = (((random.nextInt() & 0x1FF) - 256) * 16) >> 8;
							particles[p + PARTICLE_VAR_VELY] = (((random.nextInt() & 0x1FF) - 256) * 16) >> 8;
						}
						else
						{
							particles[p + PARTICLE_VAR_X] = pX;
							particles[p + PARTICLE_VAR_Y] = pY;
							particles[p + PARTICLE_VAR_VELX] = 0;
							particles[p + PARTICLE_VAR_VELY] = 0;
						}
							
						particles[p + PARTICLE_VAR_TIME] = timeOut;
					}
					
					return;
				}
			}
			else if (foundStart)
				foundStart = false;
		}
	}

	/**
	 * Takes the first free slot, or drops the particle when the pool is full. A timeOut of zero or
	 * less is refused, since TIME 0 would mark the slot free. Position and velocity are relative
	 * to the node, and the hold countdown starts at animSpeed on frame 0.
	 */
	void emitParticle(int ofsX, int ofsY, int vX, int vY, int timeOut, int delay)
	{
		if (timeOut <= 0)
			return;
		
		int p = 0;
		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			if (particles[p + PARTICLE_VAR_TIME] == 0)
			{
				particles[p + PARTICLE_VAR_INITDELAY] = delay;
				particles[p + PARTICLE_VAR_X] = posX + ofsX;
				particles[p + PARTICLE_VAR_Y] = posY + ofsY;
				particles[p + PARTICLE_VAR_VELX] = velX + vX; 
				particles[p + PARTICLE_VAR_VELY] = velY + vY;
				particles[p + PARTICLE_VAR_OUTX] = -6581;
				particles[p + PARTICLE_VAR_FRAME] = animSpeed << 8;
				particles[p + PARTICLE_VAR_TIME] = timeOut;

				return;
			}
		}		
	}

	/**
	 * Works like emitParticle, but position and velocity are absolute and the node's own are
	 * ignored.
	 */
	void emitParticleAbs(int x, int y, int vX, int vY, int timeOut, int delay)
	{
		if (timeOut <= 0)
			return;
		
		int p = 0;
		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			if (particles[p + PARTICLE_VAR_TIME] == 0)
			{
				particles[p + PARTICLE_VAR_INITDELAY] = delay;
				particles[p + PARTICLE_VAR_X] = x;
				particles[p + PARTICLE_VAR_Y] = y;
				particles[p + PARTICLE_VAR_VELX] = vX; 
				particles[p + PARTICLE_VAR_VELY] = vY;
				particles[p + PARTICLE_VAR_OUTX] = -6581;
				particles[p + PARTICLE_VAR_FRAME] = animSpeed << 8;
				particles[p + PARTICLE_VAR_TIME] = timeOut;

				return;
			}
		}		
	}
	
	/**
	 * Every live particle strictly inside the radius, delayed ones included, gains the unit
	 * direction away from the blast times blastVel, so the push is equally strong at any distance.
	 * A particle exactly at the blast point, or whose computed dist is zero, is left alone.
	 */
	void applyBlast(int blastX, int blastY, int blastVel, int radius)
	{
		int p = 0;
		int sqRadius = radius * radius;
		
		for (int i = 0; i < numParticles; i++, p += PARTICLE_NUM_VAR)
		{
			if (particles[p + PARTICLE_VAR_TIME] > 0)
			{
				int dX = particles[p + PARTICLE_VAR_X] - blastX;
				int dY = particles[p + PARTICLE_VAR_Y] - blastY;
				int sqDist = dX * dX + dY * dY;

				if (sqDist < sqRadius && sqDist > 0)
				{
					int dist = fpSqrtFast(sqDist) >> 8;
					
					if (dist > 0)
					{
						particles[p + PARTICLE_VAR_VELX] += (dX * blastVel) / dist;
						particles[p + PARTICLE_VAR_VELY] += (dY * blastVel) / dist;
					}
				}
			}
		}
	}
	
	/**
	 * A null sprite keeps the previous one. A 16-pixel box with 16-pixel tiles becomes 256 world
	 * units, which is halved to 128 for the draw offset.
	 */
	@Override
	void setSprite(Sprite2Data s, int rootFrame, boolean setCollision)
	{
		if (s == null)
			return;

		sprite = s;				
		if (s.frameSequences != null)
			hasFrameSequence = true;
		else
			hasFrameSequence = false;

		// Sprite box converted to world units
		spriteRect[0] = (sprite.box[0] << 8) / Game.TILE_PIXEL_WIDTH;
		spriteRect[1] = (sprite.box[1] << 8) / Game.TILE_PIXEL_HEIGHT;
		spriteRect[2] = (sprite.box[2] << 8) / Game.TILE_PIXEL_WIDTH;
		spriteRect[3] = (sprite.box[3] << 8) / Game.TILE_PIXEL_HEIGHT;
		
		spriteRect[4] = spriteRect[2] >> 1; // Half width
		spriteRect[5] = spriteRect[3] >> 1; // Half height
		
		spriteOffsetX = spriteRect[4];
		spriteOffsetY = spriteRect[5];	
	}

	/**
	 * Only the FLAG_POST_PAINT bit of p reaches the base node's properties; every other base
	 * property bit is cleared.
	 */
	void setProperties(int p)
	{
		applyGravity = (p & FLAG_GRAVITY) != 0;
		timeOut = (p & FLAG_TIMEOUT) != 0;
		collide = (p & FLAG_COLLIDE_LEVEL) != 0;
		applyDrag = (p & FLAG_DRAG) != 0;
		playFrames = (p & FLAG_PLAY_FRAMES) != 0;
		
		properties = p & FLAG_POST_PAINT;
	}	
}
