/*
 * Runs one scene node as either the player character or one of two robot enemies, with the type
 * choosing the behaviour each frame. update() first advances a per-type state machine. For nodes
 * with no parent it then applies gravity, integrates position, applies drag, resolves level and
 * brick collisions and sets the attach point before handing off to SceneNode.update(). The player
 * is steered from outside through pressedLeft/Right/Up and jump, and setState picks the frame
 * sequence that paint later indexes with animCount. Robots loop through waiting, gliding to a
 * brick, acting on it and waiting again; a bomb disables them, and once they land they explode.
 * setType and setSprite must run first, because update and paint index per-type tables and the
 * sprite.
 */
package Mega.Builder;


final class SceneActor extends SceneNode {


	////////////////
	// PROPERTIES
	////////////////
	// Movement
	static final int STATE_PLAYER_WALKING = 0;
	/**
	 * Player states 0 to 4 also index the three PLAYER_ANIM_ tables, so a new state needs an entry
	 * in each of them.
	 */
	static final int STATE_PLAYER_JUMPING = 1;
	static final int STATE_PLAYER_STUNNED = 2;
	static final int STATE_PLAYER_IDLE = 3;
	static final int STATE_PLAYER_INSERT_BRICK = 4;
	
	
	/**
	 * Robot states reuse the same numbers as player states in the one state field, so the meaning
	 * of state depends on type. setState only handles the player, and robot code assigns state
	 * directly.
	 */
	static final int STATE_AI_WAITING = 0;
	static final int STATE_AI_MOVING = 1;
	static final int STATE_AI_PERFORM_ACTION = 2;
	static final int STATE_AI_DISABLED = 3;
	static final int STATE_AI_SPAWNING = 4;

    /**
     * For the player this is fixed point with PLAYER_ANIM_SHIFT fraction bits, so frame =
     * animCount >> 6. Robots use (animCount >> 2) & 1 to alternate two frames.
     */
    int animCount;      
    boolean isMirrored;         

	static final int FLAG_DRAG = 0x200;
	static final int FLAG_GRAVITY = 0x100;
	
	
	// AI
	static final int FLAG_AI_01 = 0x1000;
	/**
	 * 160 << 2 = 640 units; robot type 1 glides to a point this far above its target brick, and
	 * its electricity bolt spans the same height.
	 */
	static final int AI_ROBOT_HOVER_YOFFSET = 160 << 2;
	

	//////////
	// TYPES
	//////////
	//	0: PLAYER
	//	1-2: ENEMY
	// - 1: ROBOT



	static final int TYPE_PLAYER = 0;

	/**
	 * Types index every per-type table below, each with three entries, so type must stay in 0..2.
	 */
	static final int TYPE_AI_01 = 1;
	static final int TYPE_AI_02 = 2;

	/**
	 * setType copies the entry into properties and masks collision bits out of it. Robots start
	 * without FLAG_GRAVITY or FLAG_DRAG, so they only fall once a bomb disables them.
	 */
	private static int[] propertiesSetup = { FLAG_DRAG | FLAG_GRAVITY | 0x1D, 
	                                        FLAG_AI_01,
									FLAG_AI_01};

	/**
	 * Drag factors are multipliers over 256 applied each tick; the player's horizontal 160 keeps
	 * 62.5%, e.g. velX 100 becomes 62.
	 */
	private static final int[] DRAGV = { 208, 227, 227 };
	private static final int[] DRAGH = { 160, 227, 227 };
	private static final int[] THRUSTH = { 14, 14, 14 };
	private static final int[] WALKSPEED = { 14, 14, 14 };
	private static final int[] JUMPVELOCITY = { 128, 128, 128 };
	private static final int[] BOUNCEPROPERTY = { 0, 240, 240 };

	
	private static final int[] GROUNDTHRESHOLD = { 0, 32, 32 };

	private Sprite2Data sprite;
	int state;
	int curFrameSequence;
    /**
     * When set, a grounded pressedUp gives 320/256 of the jump velocity (128 becomes 160), and the
     * rise emits trail particles.
     */
    boolean jumpBoost = false;

	/**
	 * Looping states wrap animCount while the others clamp on the last frame. Per-velocity states
	 * advance by velX, and mirrorable states use sequence +1 in paint and reference point +2 for
	 * attachments.
	 */
	private static final boolean[] PLAYER_ANIM_LOOPING =       { true, false, false, true,  false };			
	private static final boolean[] PLAYER_ANIM_PER_VELOCITY =  { true, false, false, false, false };
	private static final boolean[] PLAYER_ANIM_CAN_MIRROR =    { true, true,  true, false, false };
	private static final int PLAYER_ANIM_SHIFT = 6;
	

	

	static SceneNode standingOn;
	
	/**
	 * ravageCnt counts the brick visits left: while it is zero or more the robot picks bricks, and
	 * once it is negative the next target is its start point.
	 */
	private int targetX;
	private int targetY;
	private int targetBrickX;
	private int targetBrickY;
	private int fromX;
	private int fromY;
	private int moveCnt;
	private int moveCntDelta;
	private int ravageCnt;
	
	/**
	 * state is set directly rather than through setState; curFrameSequence already defaults to 0,
	 * the walking sequence.
	 */
	SceneActor() {
		classType = CLASS_TYPE_ACTOR;

		state = STATE_PLAYER_WALKING;
	}

	void destroy() {
		sprite = null;
	}

	void update() {
		if (enabled) {

			switch (type) {
				case TYPE_PLAYER:
					// The trail particle gets bits 2-10 of r re-centred to -256..255 and scaled by
					// 64/256, adding -64..63 to velX.
					if (jumpBoost && velY < 0) {
						int r = random.nextInt();
						((SceneParticles) Game.items[Game.itemOffsetParticlesJumpEx]).emitParticleAbs(posX, posY, velX + ((((r >> 2) & 0x1ff) - 256) * 64 >> 8), velY, 1, r & 3);
					}
					
					switch (state) {
						case STATE_PLAYER_WALKING:
							// The idle threshold is below 4 and the walking threshold above 4, so
							// a speed of exactly 4 keeps whichever state is current.
							if (Math.abs(velX) < 4 && isOnGround)
								setState(STATE_PLAYER_IDLE);				
							break;

						case STATE_PLAYER_JUMPING:
							// Jumping and brick insertion fall back to walking as soon as the
							// actor starts descending.
							if (velY > 0)
								setState(STATE_PLAYER_WALKING);
							break;
						case STATE_PLAYER_INSERT_BRICK:
							if (velY > 0)
								setState(STATE_PLAYER_WALKING);
							
							break;
							
						case STATE_PLAYER_STUNNED:
							// setState starts the stun timer at 10, so the stun lasts 11 updates.
							// While stunned the actor faces against its direction of travel.
							timer--;
							if (timer < 0) {
								setState(STATE_PLAYER_IDLE);
							} else if (velX < -3)
								isMirrored = false;
							else if (velX > 3)
								isMirrored = true;							
							break;
							
						case STATE_PLAYER_IDLE:
							if (Math.abs(velX) > 4)
								setState(STATE_PLAYER_WALKING);						
							break;
					}
					
					// A walking actor advances only on the ground, and by velX, so speed sets the
					// frame rate. An idle actor that holds something stays on frame 0, and every
					// other state advances half a frame per tick.
					if (PLAYER_ANIM_PER_VELOCITY[state]) {
						if (isOnGround)
							animCount += velX;
					} else if (state == STATE_PLAYER_IDLE && childNode != null) {
						animCount = 0;
					} else {
						animCount += 1 << (PLAYER_ANIM_SHIFT-1);
					}							
					
					int animLen = sprite.frameSequences[curFrameSequence].length; 
					
					// Example with animLen 8: the valid range is 0..511, so 520 wraps to 8 (frame
					// 0) and -10 wraps to 502.
					if (PLAYER_ANIM_LOOPING[state]) {
						if (animCount < 0)
							animCount += animLen << PLAYER_ANIM_SHIFT;
						
						if (animCount >= (animLen << PLAYER_ANIM_SHIFT))
							animCount -= animLen << PLAYER_ANIM_SHIFT;
					} else {
						// Non-looping sequences stop on the last frame, (animLen-1) << 6, rather
						// than running past the sequence.
						if (animCount < 0)
							animCount = 0;
						if (animCount >= (animLen << PLAYER_ANIM_SHIFT))
							animCount = (animLen - 1) << PLAYER_ANIM_SHIFT;
					}
					
					// A candidate is attached only when the hands are empty. While a brick-config
					// crate is carried, the current brick set and subset are written back into it,
					// so the crate keeps the selection when it is dropped.
					if (canPickup != null) {
						if (childNode == null) {
							
							// The item is hung at -anchorY above the actor's origin. The block
							// that follows resets a crate's parachute counter and, for a
							// brick-config crate, loads the crate's stored set into the game
							// state.
							canPickup.attachTo(this, 0, -anchorY);
							if (canPickup.classType == CLASS_TYPE_ITEM) {
								
								((SceneItem) canPickup).miscVar[SceneItem.MV_TYPE_CRATE_PARACHUTE_COUNT] = 0;
								Game.playSound(Game.SFX_PICKUP);
								if (canPickup.type == SceneItem.TYPE_CRATE_BRICKCONFIG) {
									Game.brickSetPicked = true;
									Game.curBrickSet = ((SceneItem) canPickup).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET];
									Game.curBrickSetSubSet = ((SceneItem) canPickup).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET];
									Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_CRATE);
								} else if(Game.tutorialMode) {
									Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_OTHER_CRATE);
								}
							
						
							}
							canPickup = null;
						}
					} else if (childNode != null && childNode.classType == CLASS_TYPE_ITEM && childNode.type == SceneItem.TYPE_CRATE_BRICKCONFIG) {
						((SceneItem) childNode).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET] = Game.curBrickSet;
						((SceneItem) childNode).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET] = Game.curBrickSetSubSet;
					}
					
					break;
					
				case TYPE_AI_01: 
				case TYPE_AI_02:
					switch (state) {
						case STATE_AI_WAITING:
							boolean targetFound = false;
							animCount++;
							timer--;
							// Once the timer runs negative it stays negative, so a column with no
							// usable brick makes the robot retry with a new random column every
							// tick.
							if (timer < 0) {
							    if (Game.brickContainer != null) {
    								if (ravageCnt >= 0) {
    									if (type == TYPE_AI_01) {
    										// Robot type 1 scans column x from the top, stepping
    										// one row of cols per pass, and targets the first
    										// non-empty cell, i.e. the topmost brick in that
    										// column.
    										int x = (random.nextInt() & 0xFF) % Game.brickContainer.cols;
    										int d = x;
    										for (int y = 0; y < Game.brickContainer.rows; ++y) {
    											if (Game.brickContainer.bricks[d] != 0) {
    												targetBrickX = x;
    												targetBrickY = y;
    												targetX = Game.brickContainer.posX - Game.brickContainer.cullingRect[4] + x*Game.BRICK_TILE_WIDTH_GAMESPACE + 32;
    												targetY = Game.brickContainer.posY - Game.brickContainer.cullingRect[3] + y*Game.BRICK_TILE_STACKED_HEIGHT_GAMESPACE;
    												targetFound = true;										
    												break;
    											}
    											d += Game.brickContainer.cols;
    										}			
    									} else {
    										// x is limited to cols-2 so x+1 stays in the row. The
    										// match needs a brick below row 2 with two empty cells
    										// above it, and the target is that two-wide gap one
    										// row up, centred on the seam of its two tiles.
    										int x = (random.nextInt() & 0xFF) % (Game.brickContainer.cols-1);
    										int d = (x) + Game.brickContainer.cols;
    										for (int y = 1; y < Game.brickContainer.rows; ++y) {
    											
    											if (Game.brickContainer.bricks[d] != 0 && y > 2 && Game.brickContainer.bricks[d - Game.brickContainer.cols] == 0 && Game.brickContainer.bricks[d + 1 - Game.brickContainer.cols] == 0) {
    												targetBrickX = x;
    												targetBrickY = y-1;
    												targetX = Game.brickContainer.posX - Game.brickContainer.cullingRect[4] + x*Game.BRICK_TILE_WIDTH_GAMESPACE + Game.BRICK_TILE_WIDTH_GAMESPACE;
    												targetY = Game.brickContainer.posY - Game.brickContainer.cullingRect[3] + (y-1)*Game.BRICK_TILE_STACKED_HEIGHT_GAMESPACE;
    												targetFound = true;										
    												break;
    											}
    											d += Game.brickContainer.cols;
    										}			
    									}								
    								} else {
    									targetX = initX;
    									targetY = initY;
    									targetFound = true;
    								}
    								
    								// moveCntDelta = 2^28 / dist, so moveCnt reaches 1 << 16 after
    								// about dist/4096 ticks; e.g. dist 2^20 gives delta 256 and
    								// 256 ticks. A zero distance arrives on the next tick.
    								if (targetFound) {
    									fromX = posX;
    									fromY = posY;
    									int dX = targetX - fromX;
    									int dY = targetY - fromY;
    									int dist = fpSqrtFast(dX * dX + dY * dY);
    									if (dist > 0)
    										moveCntDelta = (int) (((long) (1 << 16) << 12) / dist);
    									else
    										moveCntDelta = 1 << 16;
    									moveCnt = 0;
    									state = STATE_AI_MOVING;								
    								}
							    }
							}
							break;		
							
						case STATE_AI_MOVING:
						    
						    // The deltas come from the fixed start and target each tick, so the
						    // path does not drift while moving.
						    int dX = targetX - fromX;
						    int dY = targetY - fromY;
						    
						    if (type == TYPE_AI_01 && ravageCnt >= 0)
						        dY -= AI_ROBOT_HOVER_YOFFSET;
						        
							moveCnt += moveCntDelta;
							
						    // Arriving home sets ravageCnt to 1 or 2 and waits 256..511 ticks.
						    // Arriving at a brick spends one visit, so a count of n gives n+1
						    // brick visits before the robot heads home.
						    if (moveCnt > 1 << 16) {
						        
						        moveCnt = 1 << 16;
						        if (ravageCnt < 0) {
						            ravageCnt = (random.nextInt() & 1) + 1;
						            state = STATE_AI_WAITING;						            
						            timer = 256  + (random.nextInt() & 255);
						            						            
    						    } else {    						            
    						        ravageCnt--;
    						        state = STATE_AI_PERFORM_ACTION;
    						        timer = 20;
    						        
                                    if (type == TYPE_AI_01) {
                                        ((SceneParticles) Game.items[Game.itemOffsetParticlesElectricity]).emitElectricity(targetX, targetY - AI_ROBOT_HOVER_YOFFSET, targetX, targetY, 10, 8);
                                        Game.playSound(Game.SFX_ELECTRIC_SHOCK);
						            
						            }
    							}
						    }
						    
						    // moveCnt >> 8 gives progress 0..256, and the eased value is applied
						    // below as a fraction of 256 of the path.
						    int interpolationVal = getRestitutedValue2(moveCnt >> 8); // Convert to 24.8 fxd
						    
						    posX = fromX + ((dX * interpolationVal) >> 8);
						    posY = fromY + ((dY * interpolationVal) >> 8);
														
							// Velocity is zeroed so the physics step below cannot push the robot
							// off its interpolated path.
							velX = 0;
							velY = 0;
							
							animCount += 2;							
							break;		
							
						case STATE_AI_PERFORM_ACTION:
							timer--;
							// The action fires exactly once, in the middle of the 20-tick window;
							// the ticks before it animate faster.
							if (timer == 10) {
								if (type == TYPE_AI_01) {
									Game.brickContainer.removeBrick(targetBrickX, targetBrickY);
									Screen.vibrate(200);
									
                                    int r = random.nextInt();
                                    ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(targetX, targetY, ((((r >> 4) & 0x1ff) - 256) * 48) >> 8, ((((r >> 13) & 0x1ff) - 256) * 48) >> 8, 1, (r >> 2) & 3);
                                    r = random.nextInt();
                                    ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(targetX, targetY, ((((r >> 4) & 0x1ff) - 256) * 48) >> 8, ((((r >> 13) & 0x1ff) - 256) * 48) >> 8, 1, (r >> 2) & 3);								
								
								} else {
									// Both cells are checked again because the grid may have
									// changed while the robot was travelling. The variant passed
									// is (random & 255) % 3, i.e. 0..2.
									int i = targetBrickX + targetBrickY * Game.brickContainer.cols;
									if (Game.brickContainer.bricks[i] == 0 && Game.brickContainer.bricks[i+1] == 0) {
										Game.brickContainer.insertBrick(targetBrickX, targetBrickY, 2, (random.nextInt() & 255) % 3);
									}
								}
								
                                
							} else if (timer > 10) {
								
								animCount += 4;
								
								if (type == TYPE_AI_02) {
                                    int r = random.nextInt();
                                    ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(posX, posY, ((((r >> 4) & 0x1ff) - 256) * 64) >> 8, ((((r >> 13) & 0xff)) * 48) >> 8, 1, (r >> 2) & 0x1);								
								}
							}
							// This leaves timer at -1, so on the next tick the waiting state picks
							// a new target at once.
							if (timer < 0) {
								state = STATE_AI_WAITING;
							}
							break;	
							
						case STATE_AI_DISABLED:
						    // A disabled robot smokes every other game tick until it lands.
						    if ((Game.tick & 1) != 0) {
                                int r = random.nextInt();
                                ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(posX, posY, ((((r >> 4) & 0x1ff) - 256) * 64) >> 8, ((((r >> 13) & 0xff)) * 48) >> 8, 1, (r >> 2) & 0x1);								
						    
						    
						    }						    
						    
						    break;
                    }
					break;
				
	
				default:
					break;
			}

			// Attached nodes skip physics and collision entirely; their parent positions them.
			if (parentNode == null) {
				// Apply gravity
				if ((properties & FLAG_GRAVITY) != 0)
					velY += gravity;
	
				posX += velX;
				posY += velY;
	
				// Apply drag
				if ((properties & FLAG_DRAG) != 0) {
					velX = velX * DRAGH[type] >> 8;				
					velY = velY * DRAGV[type] >> 8;
					// Speeds under 8 snap to zero, so drag comes to a full stop instead of
					// decaying toward zero forever.
					if (Math.abs(velX) < 8) velX = 0;
					if (Math.abs(velY) < 8) velY = 0;							
				}
	
				// Reset ground collision status flag
				isOnGround = false;
					
				
				// Only robots react to level hits. A hit that leaves them on the ground destroys
				// them, with 1000 points only while the level is running; any other hit just
				// sparks and plays a crash sound.
				if ((collisionType & COLLIDE_LEVEL) != 0 && resolveLevelCollision(GROUNDTHRESHOLD[type]) && (type == TYPE_AI_01 || type == TYPE_AI_02)) {
					if (isOnGround) {
						Game.setCameraRandomShake(64, 64);
						int i;
						for (i = 0; i < 6; i++) {
				            int r = random.nextInt(); 												
				            ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke2]).emitParticleAbs(posX, posY, (((r & 0x1ff) - 256) * 128) >> 8, ((((r & 0x01ff000) >> 12) - 256) * 128) >> 8, 20, 0);
						}	       
						for (i = 0; i < 12; i++) {
				            int r = random.nextInt(); 												
				            ((SceneParticles) Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(posX, posY, (((r  & 0x1ff) - 256) * 96) >> 8, ((((r & 0x01ff000) >> 12) - 256) * 96) >> 8, 20, 0);
						}	       
						((SceneParticles) Game.items[Game.itemOffsetParticlesLeaves]).applyBlast(posX, posY, 128, 512);
						
					    Game.playSound(Game.SFX_EXPLOSION_AI);	 					
						enabled = false;
					
	                    if (Game.levelState == Game.LEVEL_STATE_GAME_RUNNING)
	                        Game.gameScore += 1000;
	                    
	                    Game.setStat(Game.STAT_ROBOTS_DESTROYED_COUNT, Game.gameStats[Game.STAT_ROBOTS_DESTROYED_COUNT] + 1, true);
					
					} else {		
						for (int i = 0; i < 4; i++) {
								
							int r = random.nextInt(); 												
					        ((SceneParticles) Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(posX, posY, velX + ((((r  & 0x1ff) - 256) * 48) >> 8), velY + (((((r & 0x01ff000) >> 12) - 256) * 96) >> 8), 20, 0);								
						}
					    Game.playSound(Game.SFX_CRASH);							

					}				
				}
				
				if ((properties & COLLIDE_BRICK_CONTAINER) != 0) {
					Game.brickContainer.checkCollision(this);				
				}
	
				if ((collisionType) != 0) {
					checkCollision = true;						
				}			
				
				// The attachment reference point uses sequence +2 when mirrored and +1 otherwise,
				// matching the pose that paint draws.
				if (childNode != null) {
					if (PLAYER_ANIM_CAN_MIRROR[state]) {
						attachX = sprite.refPoints[curFrameSequence + (isMirrored ? 2 : 1)][0];
						attachY = sprite.refPoints[curFrameSequence + (isMirrored ? 2 : 1)][1];
					} else {
						attachX = sprite.refPoints[curFrameSequence + 1][0];
						attachY = sprite.refPoints[curFrameSequence + 1][1];					
					}
				}	

				super.update();
			} else {
			    checkCollision = false;
			}          
		}
		// canPickup is cleared every tick, even when the actor is disabled, so a pickup candidate
		// counts only for the tick in which it was set.
		canPickup = null;	
	}

	void paint(Graphics g, boolean asRoot) {
		// A node with a parent is skipped when painted as a root, because its parent's paint pass
		// draws it.
		if (!(asRoot && parentNode != null)) {
			if (enabled && visible && sprite != null) {				
				switch (type) {
					case TYPE_PLAYER:
						if (PLAYER_ANIM_CAN_MIRROR[state]) {
							sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence + (isMirrored ? 1 : 0)][animCount >> PLAYER_ANIM_SHIFT], 0);
						} else {							
							sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence][animCount >> PLAYER_ANIM_SHIFT], 0);
						}
						break;
	
					case TYPE_AI_01:
					case TYPE_AI_02:
						// Robots alternate between the first two frames of their sequence every 4
						// animCount units.
						sprite.paint(g, outX, outY, sprite.frameSequences[curFrameSequence][(animCount >> 2) & 1], 0);
						break;				
				}
			}
			super.paint(g, asRoot);
		}
	}

	/**
	 * Stunned actors ignore input. Moving left sets isMirrored, so mirrored means facing left.
	 */
	void pressedLeft() {
		if (state == STATE_PLAYER_STUNNED)
			return;

		if (isOnGround)
			velX -= WALKSPEED[type];
		else
			velX -= THRUSTH[type];

		isMirrored = true;
	}

	void pressedRight() {
		if (state == STATE_PLAYER_STUNNED)
			return;

		if (isOnGround)
			velX += WALKSPEED[type];
		else
			velX += THRUSTH[type];

		isMirrored = false;
	}

	void pressedUp() {
		if (state == STATE_PLAYER_STUNNED)
			return;

		// Velocity is added only on the ground, but the state still switches to jumping when the
		// key is pressed in the air.
		if (isOnGround) {
		    if (!jumpBoost)
		        velY -= JUMPVELOCITY[type];
		    else
		        velY -= (JUMPVELOCITY[type] * 320) >> 8;
		}
		
		if (state != STATE_PLAYER_JUMPING)
			setState(STATE_PLAYER_JUMPING);
	}

	/**
	 * factor is over 256; 256 gives the full 128. The call is ignored while the actor is already
	 * rising, and isOnGround is cleared so a pressedUp later in the same tick adds nothing.
	 */
	void jump(int factor) {
		if (state == STATE_PLAYER_STUNNED || velY < 0)
			return;

		velY -= (JUMPVELOCITY[type] * factor) >> 8;
		isOnGround = false;
	}

	void switchedEnter() {
	}

	/**
	 * Repeating the current state is a no-op, so animCount is not reset every tick. Mirrorable
	 * states sit on even sequences whose odd neighbour is the mirrored copy.
	 */
	void setState(int stateRequest) {
		if (state != stateRequest) {
			state = stateRequest;

			switch (state) {
				case STATE_PLAYER_WALKING:
					curFrameSequence = 0;
					break;

				case STATE_PLAYER_JUMPING:
					curFrameSequence = 4;
					break;

				case STATE_PLAYER_STUNNED:
					curFrameSequence = 2;
					timer = 10;
					break;

				case STATE_PLAYER_IDLE:
					curFrameSequence = 7;
					break;

				case STATE_PLAYER_INSERT_BRICK:
					curFrameSequence = 6;
					break;
					
					
			
			}
			animCount = 0;

		}
	}
	
	void respawn() {

		// Only robots respawn. setType restores the properties a bomb overwrote, and the 32-tick
		// timer delays the first target search.
		if (type != TYPE_PLAYER) {
			setPosition(initX, initY, false);
			
			ravageCnt = (random.nextInt() & 3) + 1;
			state = STATE_AI_WAITING;
			timer = 32;						
			
			
			velX = 0;
			velY = 0;
			setType(type);	
			enabled = true;
	       // Nine particles are spread horizontally over roughly plus or minus the culling width
	       // (-16..15 times width / 16) and up to one culling height above the position.
	       for (int i = 0; i <= 8; i++) {
                int r = random.nextInt();                                   
                ((SceneParticles) Game.items[Game.itemOffsetParticlesJumpEx]).emitParticleAbs(posX + (((((r >> 22) & 0x1f) - 16) * cullingRect[4]) >> 4), posY - ((((r >> 27) & 0x1f) * cullingRect[3]) >> 5), ((((r >> 4) & 0x1ff) - 256) * 48) >> 8, ((((r >> 13) & 0x1ff) - 256) * 48) >> 8, 1, (r >> 2) & 3);    
		    }
		    
		}
	}


	boolean isIntersecting(SceneNode obj) {
		return false;
	}

	/**
	 * Must run after setSprite-independent setup and before update, which indexes DRAGH, DRAGV and
	 * GROUNDTHRESHOLD by type.
	 */
	void setType(int t) {
		super.setType(t);
		properties = propertiesSetup[t];
		bounce = BOUNCEPROPERTY[t];
		collisionType = properties & COLLISION_ALL_MASK;
	}

	/**
	 * The typed reference is kept because update and paint read frameSequences and refPoints
	 * directly.
	 */
	void setSprite(Sprite2Data s, int rootFrame, boolean setCollisionFromSpriteRect) {
		sprite = s;
		super.setSprite(s, rootFrame, setCollisionFromSpriteRect);
	}


	void eventInsideBombExplosion(int sqDist, int maxEnergy, SceneNode item) {
        int velTransferRate = 256;

	    // The player is stunned and takes a quarter of the push. Robots get 0x1301, which adds
	    // FLAG_GRAVITY and FLAG_DRAG to FLAG_AI_01 so they fall, and their state becomes disabled.
	    switch (type) {
	        case TYPE_PLAYER:
	            setState(STATE_PLAYER_STUNNED);
	            velTransferRate = 64;
	            break;
	            
            case TYPE_AI_01:
            case TYPE_AI_02:
                properties = 0x1301;
                collisionType = properties & COLLISION_ALL_MASK;
                state = STATE_AI_DISABLED;
                break;

	    }

	    // The push starts from last tick's displacement. Then it adds a kick away from the blast
	    // centre, scaled by energyFragment = (maxEnergy - dist) * 256 / maxEnergy, e.g. max 512,
	    // dist 128 → 192.
	    velX = posX - lastX;
	    velY = posY - lastY;

	    int dist = fpSqrtFast(sqDist) >> 8;
	    int energyFragment = ((maxEnergy - dist) << 8) / maxEnergy;

        int dX = (posX - item.posX) * energyFragment;
        int dY = (posY - item.posY) * energyFragment;
        // At dist 0 no direction exists and the division is skipped. Example: offset (128, 0),
        // dist 128 and fragment 192 give vX 192, of which the player receives 48.
        if (dist > 0) {
	        int vX = dX / dist; 
            int vY = dY / dist; 	        
            velX += (vX * velTransferRate) >> 8;
            velY += (vY * velTransferRate) >> 8;
	        
            for (int i = 0; i < 6; i++) {
	            int r = random.nextInt();                             
	            ((SceneParticles) Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(posX, posY, vX + ((((r  & 0x1ff) - 256) * 32) >> 8), vY + (((((r & 0x01ff000) >> 12) - 256) * 32) >> 8), 20, 0);								
            }
	    }	                      

	}	

}
