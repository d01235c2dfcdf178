/*
 * Simulates and draws the game's loose scene items: bombs, parachute crates, doors, plain animated
 * objects and looped repeaters. setType picks a per-type properties word from a table; its high
 * bits are behaviour flags and its low bits the collision type. update runs the per-tick
 * behaviour, timeout, gravity, drag, frame stepping and level or brick collision in that order,
 * then hands off to the base class. disableItem switches an item off, and for bombs triggers the
 * explosion that hurts nearby actors and breaks bricks, while paint draws crates with their brick
 * layout, item icon and parachute.
 */
package Mega.Builder;

final class SceneItem extends SceneNode {

    /**
     * Flag bits start at bit 8 so they never overlap the collision-type bits kept in the low bits
     * of the same properties word; the squared radius lets the blast test compare against squared
     * distance without a square root.
     */
    static final int FLAG_GRAVITY = 1 << 8,
                     FLAG_TIMEOUT = 1 << 9,
                     FLAG_DRAG = 1 << 10,
                     FLAG_PLAY_FRAMES = 1 << 11,
                     FLAG_UPDATE_WHILE_ATTACHED = 1 << 12,
                     FLAG_DIE_ON_COLLISION = 1 << 13,
                     FLAG_DISABLE_WHEN_NOT_VISIBLE = 1 << 14,
                     TYPE_STATIC_OBJECT = 0,
                     TYPE_BOMB = 1,
                     TYPE_CRATE_BRICKCONFIG = 2,
                     TYPE_CRATE_FILLER = 3,
                     TYPE_CRATE_SHOES = 4,
                     TYPE_DOOR = 5,
                     TYPE_STATIC_REPEATER = 6,
                     BOMB_EXPLODE_RADIUS = 512,
                     BOMB_EXPLODE_SQRADIUS = 512 * 512;
    /**
     * Indices into the crate sprite's frameSequences: the animated crate body, the item icons and
     * the parachute frames.
     */
    private static final int CRATE_SEQUENCE = 0,
                             CRATE_SEQUENCE_ITEMS = 1,
                             CRATE_SEQUENCE_PARACHUTE  = 2,
                             CRATE_ITEM_SHOE = 0,
                             CRATE_ITEM_TROWEL = 1;
    /**
     * Per-type scratch slots; the crate and blower index sets both start at 0, so a slot's meaning
     * depends on the item's type.
     */
    int[] miscVar;
    int subType;
    /**
     * CRATE
     */
    static final int MV_TYPE_CRATE_PARACHUTE_COUNT = 0,
                     MV_TYPE_CRATE_BRICKCONFIG_CUR_SET = 1,
                     MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET = 2,
                     MV_TYPE_CRATE_FRAME = 3;
    /**
     * BLOWER_ANIMATION
     */
    static final int MV_TYPE_BLOWER_MOVE_CNT = 0,
                     MV_TYPE_BLOWER_MOVE_CNT_DELTA = 1,
                     MV_TYPE_BLOWER_STATE = 2,
                     MV_TYPE_BLOWER_FROM_Y = 3,
                     MV_TYPE_BLOWER_TO_Y = 4;
    /**
     * Ground state from the previous tick, used so landing effects fire on the transition rather
     * than every tick spent resting.
     */
    boolean wasOnGround;
    private Sprite2Data sprite;
    // low 7 bits hold the collision type
    private static int propertiesSetup[] = {
        0,
        FLAG_UPDATE_WHILE_ATTACHED | FLAG_DRAG | FLAG_TIMEOUT | FLAG_GRAVITY | 13,
        /**
         * CRATE
         */
        FLAG_TIMEOUT | 8,
        /**
         * CRATE
         */
        FLAG_TIMEOUT | 8,
        /**
         * CRATE
         */
        FLAG_TIMEOUT | 16,
        FLAG_DRAG | 16 | 3,
        0,
    };
    /**
     * Per-type fixed-point drag factors out of 256, indexed by type 0 to 6; a bomb with velX 100
     * keeps 100 * 232 >> 8 = 90.
     */
    private static final int DRAGH[] = {
        0,
        232, 232, 232, 232, 0, 0
    };
    private static final int DRAGV[] = {
        0,
        220, 179, 179, 179, 248, 0
    };
    /**
     * Per-type value copied into bounce by setType, indexed like the drag tables.
     */
    private static final int BOUNCEPROPERTY[] = {
        0,
        248, 256, 256, 256, 128, 0
    };

    SceneItem() {
        // Five slots cover the largest scratch index, MV_TYPE_BLOWER_TO_Y = 4.
        miscVar = new int[5];
        super.classType = CLASS_TYPE_ITEM;
    }

    void destroy() {
        sprite = null;
        miscVar = null;
    }

    void update() {
        // Disabled items do nothing; attached items only continue when their type sets
        // FLAG_UPDATE_WHILE_ATTACHED, as the bomb does.
        if (!enabled || (parentNode != null && (properties & FLAG_UPDATE_WHILE_ATTACHED) == 0)) {
            return;
        }
        switch (type) {
            case TYPE_BOMB:
                // Bomb smoke is emitted every fourth tick on the ground and every second tick in
                // the air; the low nibble of r shifts velX by -8..7 and the next nibble shifts
                // velY the same way.
                if ((Game.tick & (isOnGround ? 0x03 : 0x01)) == 0) {
                    int r = random.nextInt();
                    ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(posX, posY, velX + (r & 0x0f) - 8, velY + ((r & 0xf0) >> 4) - 8, 1, 0);
                }
                break;
            /**
             * CRATE
             */
            case TYPE_CRATE_BRICKCONFIG:
            case TYPE_CRATE_FILLER:
            case TYPE_CRATE_SHOES:
                // Crate types start without gravity or drag, so they hang in place until this
                // countdown reaches zero and the flags are added; a count of 0 means no parachute
                // and nothing changes.
                if (miscVar[MV_TYPE_CRATE_PARACHUTE_COUNT] > 0) {
                    miscVar[MV_TYPE_CRATE_PARACHUTE_COUNT]--;
                    if (miscVar[MV_TYPE_CRATE_PARACHUTE_COUNT] == 0) {
                        properties |= FLAG_DRAG | FLAG_GRAVITY;
                    }
                }
                break;
        }
        if ((properties & FLAG_TIMEOUT) != 0) {
            // With timer 0 the first update drops it to -1, so the item fires eventTimeOut and is
            // disabled that same tick, skipping all movement.
            timer--;
            if (timer < 0) {
                eventTimeOut();
                disableItem();
                return;
            }
        }
        // Attached items still count down their timeout, but skip physics, animation and
        // collision.
        if (parentNode != null) {
            return;
        }
        if ((properties & FLAG_GRAVITY) != 0) {
            velY += gravity;
        }
        posX += velX;
        posY += velY;
        // The sign is split off before scaling because an arithmetic shift rounds toward negative
        // infinity: -1 * 232 >> 8 stays -1 forever, while -(1 * 232 >> 8) decays to 0.
        if ((properties & FLAG_DRAG) != 0) {
            if (velX < 0) {
                velX = -(-velX * DRAGH[type] >> 8);
            } else {
                velX = (velX * DRAGH[type] >> 8);
            }
            if (velY < 0) {
                velY = -(-velY * DRAGV[type] >> 8);
            } else {
                velY = (velY * DRAGV[type] >> 8);
            }
        }
        if ((properties & FLAG_PLAY_FRAMES) != 0 && sprite != null) {
            // Frames advance on even timer values only, so animation speed is tied to the timeout
            // countdown.
            if ((timer & 0x01) == 0) {
                frame++;
                if (hasFrameSequence) {
                    // Running past the end of the sequence, or beyond frameCount without one,
                    // disables the item, making the animation one-shot.
                    if (frame >= (sprite.frameSequences[currentFrameSequence].length)) {
                        enabled = false;
                    }
                } else {
                    if ((frame - rootFrame) > sprite.frameCount) {
                        enabled = false;
                    }
                }
            }
        }
        // Cleared each tick so ground contact must be found again by this tick's collision
        // handling.
        isOnGround = false;
        if ((collisionType & COLLIDE_LEVEL) != 0) {
            // Items flagged for the brick container test bricks first; level geometry is resolved
            // only when no brick was hit.
            if ((properties & COLLIDE_BRICK_CONTAINER) != 0) {
                if (!Game.brickContainer.checkCollision(this)) {
                    if (resolveLevelCollision(64)) {
                        if ((properties & FLAG_DIE_ON_COLLISION) != 0) {
                            disableItem();
                        } else {

                            // The bounce sound plays only when the bomb is airborne or has just
                            // landed, not while it rests on the ground.
                            if (!isOnGround || !wasOnGround) {
                                if (type == TYPE_BOMB) {
                                    Game.playSound(Game.SFX_GRENADE_BOUNCE);
                                }
                            }
                        }
                    }
                } else if (velY < -(1 << 4)) {
                    if (type == TYPE_BOMB) {
                        Game.playSound(Game.SFX_GRENADE_BOUNCE);
                    }
                }
            } else {
                if (resolveLevelCollision(64)) {
                    if (!isOnGround || !wasOnGround) {
                        // Landing puff of four smoke particles: (r & 0x1ff) - 256 spans -256..255,
                        // scaled by 96 >> 8 to -96..95 horizontally; bits 12 to 20 are scaled by
                        // 16 >> 8 to -16..15 vertically.
                        for (int i = 0; i < 4; i++) {
                            int r = random.nextInt();
                            ((SceneParticles) Game.items[Game.itemOffsetParticlesSmoke]).emitParticleAbs(posX - 128, posY,
                                    (((r & 0x1ff) - 256) * 96 >> 8),
                                    ((((r & 0x1ff000) >> 12) - 256) * 16 >> 8),
                                    20, 0);
                        }
                    }
                }
            }
        }
        if (collisionType != 0) {
            checkCollision = true;
        }
        // Stored before the base update so the next tick can compare against it.
        wasOnGround = isOnGround;
        super.update();
    }

    /**
     * Shoe crates give the player a jump boost and remove themselves; doors act as solid blocks
     * for the player; all other pairs report no hit.
     */
    boolean isIntersecting(SceneNode obj) {
        switch (type) {
            case TYPE_CRATE_SHOES:
                if ((obj.classType == CLASS_TYPE_ACTOR) && obj.type == SceneActor.TYPE_PLAYER) {
                    ((SceneActor) obj).jumpBoost = true;
                    Game.tutorialCheckState(Game.TUTORIAL_ACTION_PICKUP_SHOES);
                    enabled = false; // OBJ_DEL
                    return true;
                }
                break;
            case TYPE_DOOR:
                if (obj.classType == CLASS_TYPE_ACTOR && obj.type == SceneActor.TYPE_PLAYER) {
                    if (!containsPosition(obj)) {
                        break;
                    }
                    // A player whose previous Y exceeds the door's is snapped to the door's Y, and
                    // counts as handled if horizontally within collisionRect[4] of it.
                    if (obj.lastY > lastY) {
                        obj.posY = posY; // ON_TOP_OF_COLLISION
                        if (Math.abs(lastX - obj.lastX) < collisionRect[4]) {
                            return true;
                        }
                    }
                    // Otherwise the player is pushed out sideways by collisionRect[2] toward the
                    // side it is already on.
                    if (obj.posX < posX) {
                        obj.posX = posX - collisionRect[2]; // CADDYXCOLLISION
                    } else {
                        obj.posX = posX + collisionRect[2]; // CADDYXCOLLISION
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    void signalUse(SceneNode user, int signal) {
    }

    void disableItem() {
        // Repeat calls do nothing, so the bomb explosion can run only once per enable.
        if (!enabled) {
            return;
        }
        detachFromParent();
        enabled = false;
        int i;
        switch (type) {
            case TYPE_BOMB:
                System.out.println("blow up bomb");
                Game.setCameraRandomShake(128, 128);
                Screen.vibrate(1000);
                // Five stars and five sparks each get velocities of -96..95 on both axes from
                // separate 9-bit fields of r.
                for (i = 0; i < 5; i++) {
                    int r = random.nextInt();
                    ((SceneParticles) Game.items[Game.itemOffsetParticlesStars]).emitParticleAbs(posX, posY,
                            ((r & 0x1ff) - 256) * 96 >> 8,
                            (((r & 0x1ff000) >> 12) - 256) * 96 >> 8,
                            20, 0);
                }
                for (i = 0; i < 5; i++) {
                    int r = random.nextInt();
                    ((SceneParticles) Game.items[Game.itemOffsetParticlesSparks]).emitParticleAbs(posX, posY,
                            ((r & 0x1ff) - 256) * 96 >> 8,
                            (((r & 0x1ff000) >> 12) - 256) * 96 >> 8,
                            20, 0);
                }
                Game.brickContainer.destroyBricks(this, 3);
                Game.playSound(Game.SFX_EXPLOSION);
                game.set(512, true);
                // Actors are hit when their squared distance is below 262144; one 300 and 400
                // units away gives 90000 + 160000 = 250000 and is caught.
                for (i = 0; i < Game.items.length; i++) {
                    if (Game.items[i] != null && Game.items[i].classType == CLASS_TYPE_ACTOR) {
                        int sqDist = Game.items[i].sqDistance(this);
                        if (sqDist < BOMB_EXPLODE_SQRADIUS) {
                            ((SceneActor) Game.items[i]).eventInsideBombExplosion(sqDist, BOMB_EXPLODE_RADIUS, this);
                        }
                    }
                }
                ((SceneParticles) Game.items[Game.itemOffsetParticlesLeaves]).applyBlast(posX, posY, 128, BOMB_EXPLODE_RADIUS);
                Game.tutorialCheckState(Game.TUTORIAL_ACTION_BOMB_EXPLODE);
                break;
        }
    }

    void updateToScreen() {
        super.updateToScreen();
        // Runs after the base class has updated visibility, so off-screen items with this flag are
        // switched off on the same frame.
        if ((properties & FLAG_DISABLE_WHEN_NOT_VISIBLE) != 0) {
            if (!visible) {
                disableItem();
            }
        }
    }

    void paint(Graphics g, boolean asRoot) {
        // When painting as root, attached items are skipped; they are drawn only through a call
        // with asRoot false.
        if (!asRoot || parentNode == null) {
            if (sprite == null || !enabled || !visible) {
                return;
            }
            switch (type) {
                case TYPE_CRATE_BRICKCONFIG:
                    sprite.paint(g, outX, outY, sprite.frameSequences[CRATE_SEQUENCE][0], 0);
                    int x = outX;
                    int y = outY;
                    // Each brick set owns two entries in BRICK_BINDINGS, so set 3 starts at index
                    // 6 and the subset is added to it.
                    int brickConfig = Game.BRICK_BINDINGS[miscVar[MV_TYPE_CRATE_BRICKCONFIG_CUR_SET] << 1] + miscVar[MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET];
                    // Neighbouring bricks share a one-pixel edge, so with crateBrickWidth 5 and a
                    // width of 3 units the span is 4 * 3 + 1 = 13.
                    int totalWidth = ((Game.crateBrickWidth - 1) * Game.BRICK_CONFIGS[brickConfig][Game.BRICK_CONFIG_WIDTH]) + 1;
                    int totalHeight = ((Game.crateBrickHeight - 1) * Game.BRICK_CONFIGS[brickConfig][Game.BRICK_CONFIG_HEIGHT]) + 1;
                    // Centres the brick layout inside the crate sprite's box.
                    x += ((Game.sprites[Game.SPRITE_CRATE].box[2] - totalWidth) >> 1);
                    y += ((Game.sprites[Game.SPRITE_CRATE].box[3] - totalHeight) >> 1);
                    int bOfs = Game.BRICK_CONFIG_BRICK_RECORD_OFFSET;
                    int bw;
                    for (int b = 0; b < Game.BRICK_CONFIGS[brickConfig][Game.BRICK_CONFIG_COUNT]; b++) {
                        // Each brick is drawn as a shadow rectangle with a colour rectangle inset
                        // one pixel; rows step by crateBrickHeight - 1 so their borders overlap.
                        bw = (((Game.crateBrickWidth - 1) * Game.BRICK_CONFIGS[brickConfig][bOfs + Game.BRICK_CONFIG_BRICK_SIZE]) + 1);
                        int bx = x + (Game.BRICK_CONFIGS[brickConfig][bOfs + Game.BRICK_CONFIG_BRICK_PLACEMENT] * (Game.crateBrickWidth - 1));
                        g.setColor(Game.BRICK_SHADOW_COLORS[Game.BRICK_CONFIGS[brickConfig][Game.BRICK_CONFIG_COLOR]]);
                        g.fillRect(bx, y, bw, (Game.crateBrickHeight));
                        g.setColor(Game.BRICK_COLORS[Game.BRICK_CONFIGS[brickConfig][Game.BRICK_CONFIG_COLOR]]);
                        g.fillRect(bx + 1, y + 1, bw - 2, Game.crateBrickHeight - 2);
                        y += Game.crateBrickHeight - 1; // +=BrickH(+1)-2
                        bOfs += Game.BRICK_CONFIG_BRICK_RECORD_SIZE;
                    }
                    paintParachute(g);
                    break;
                case TYPE_CRATE_FILLER:
                case TYPE_CRATE_SHOES:
                    // The crate body animates once per paint call, wrapping at the end of its
                    // sequence.
                    miscVar[MV_TYPE_CRATE_FRAME]++;
                    if (miscVar[MV_TYPE_CRATE_FRAME] >= sprite.frameSequences[CRATE_SEQUENCE].length) {
                        miscVar[MV_TYPE_CRATE_FRAME] = 0;
                    }
                    int frame = sprite.frameSequences[CRATE_SEQUENCE][miscVar[MV_TYPE_CRATE_FRAME]];
                    sprite.paint(g, outX, outY, frame, 0);
                    sprite.paint(g, outX, outY, sprite.frameSequences[CRATE_SEQUENCE_ITEMS][(type == TYPE_CRATE_SHOES) ? CRATE_ITEM_SHOE : CRATE_ITEM_TROWEL], 0);
                    paintParachute(g);
                    break;
                default:
                    // A sequence entry above frameCount falls back to frame 0; without sequences,
                    // the frame is taken relative to rootFrame, plus one.
                    int f = 0;
                    if (hasFrameSequence) {
                        if (this.frame < sprite.frameSequences[currentFrameSequence].length) {
                            f = sprite.frameSequences[currentFrameSequence][this.frame];
                            if (f > sprite.frameCount) {
                                f = 0;
                            }
                        }
                    } else {
                        f = this.frame + rootFrame + 1;
                    }
                    if (type == TYPE_STATIC_REPEATER) {
                        sprite.paintLooped(g, outX, outY, f, 0, 0, 1);
                    } else {
                        sprite.paint(g, outX, outY, f, 0);
                    }
                    break;
            }
            // The base class paint then runs with asRoot false.
            super.paint(g, false);
        }
    }

    private void paintParachute(Graphics g) {
        if (miscVar[MV_TYPE_CRATE_PARACHUTE_COUNT] > 0) {
            // Bits 2 and 3 of the countdown pick one of four parachute frames, changing every four
            // ticks; a count of 13 gives 13 >> 2 & 3 = 3. It is drawn one sprite-box height above
            // the crate.
            int f = (((miscVar[MV_TYPE_CRATE_PARACHUTE_COUNT] >> 2) & 0x03));
            int frame = sprite.frameSequences[CRATE_SEQUENCE_PARACHUTE][f];
            sprite.paint(g, outX, outY - sprite.box[3], frame, 0);
        }
    }

    private void eventTimeOut() {
    }

    void setType(int t) {
        super.setType(t);
        // Replaces the whole properties word, so any flags added since, such as a crate's gravity
        // after its parachute, are lost.
        properties = propertiesSetup[t];
        collisionType = properties & COLLISION_ALL_MASK;
        bounce = BOUNCEPROPERTY[t];
    }

    void setSprite(Sprite2Data s, int rootFrame, boolean setCollisionFromSpriteRect) {
        // A null sprite is ignored and the current one is kept.
        if (s != null) {
            sprite = s;
            super.setSprite(s, rootFrame, setCollisionFromSpriteRect);
            if (s.frameSequences != null) {
                super.hasFrameSequence = true;
            } else {
                super.hasFrameSequence = false;
            }
        }
    }
}
