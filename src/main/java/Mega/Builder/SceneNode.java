/*
 * SceneNode is a scene object whose position is fixed point, 256 units to a map tile, so `>> 8`
 * yields a tile index. It links to other nodes through a single parent/child chain, projects
 * itself to screen pixels, culls against the camera rectangle and pushes itself out of colliding
 * map tiles. In a frame, update() derives the segment mask and movement changes the position.
 * resolveLevelCollision then compares the new position with lastX/lastY. postUpdate() must run
 * last, storing the position for the next frame. updateToScreen() and paint() start at a root node
 * and walk down the child chain.
 */
package Mega.Builder;


class SceneNode extends Entity {

    // Class types
    static final int CLASS_TYPE_NODE = 0;
    static final int CLASS_TYPE_ACTOR = 1;
    static final int CLASS_TYPE_ITEM = 2;
    static final int CLASS_TYPE_PARTICLES = 3;
    static final int CLASS_TYPE_BRICK_CONTAINER = 4;

    // Flags
    static final int FLAG_POST_PAINT = 0x0080;

    // Collision "message" types
    static final int SIGNAL_VOID = 0;
    static final int SIGNAL_ENTER = 1;
    static final int SIGNAL_UP = 2;
    static final int SIGNAL_DOWN = 3;

    // Collision Bitmasks
    static final int COLLIDE_VOID = 0x0000;
    static final int COLLIDE_LEVEL = 0x0001;
    static final int COLLIDE_STATIC = 0x0002;
    static final int COLLIDE_PICKUP = 0x0008;
    static final int COLLIDE_BRICK_CONTAINER = 0x0004;

    static final int COLLIDE_GROUP_1 = 0x0010;
    static final int COLLIDE_GROUP_2 = 0x0020;
    static final int COLLIDE_GROUP_3 = 0x0040;

    /**
     * Combines the three group bits into 0x0070, which sits above the four low collision bits in
     * COLLIDE_MASK.
     */
    static final int COLLIDE_GROUP_MASK = COLLIDE_GROUP_1
            | COLLIDE_GROUP_2
            | COLLIDE_GROUP_3;

    static final int COLLIDE_MASK = 0x000F;

    /**
     * Equals 0x007F, covering every defined collision bit.
     */
    static final int COLLISION_ALL_MASK = COLLIDE_MASK | COLLIDE_GROUP_MASK;

    /**
     * With 8 fractional bits per tile, shifting a position right by this amount gives its tile
     * column or row.
     */
    private static int segmentShift = 8;

    int type;
    static int numVisible;
    protected int segmentX, segmentY;
    protected int lastSegmentX, lastSegmentY;
    protected int attachX, attachY;
    int properties;
    protected int anchorX, anchorY;
    protected int frame, rootFrame;
    protected int currentFrameSequence;
    protected boolean hasFrameSequence;
    protected int velX, velY;
    protected int timer;
    protected int bounce;
    int segmentHeight;
    int segmentWidth;
    protected int initX, initY;
    protected int lastX, lastY;			// coords from last update
    protected int outX, outY;			// Screen coordinates of the scene node
    int classType = CLASS_TYPE_NODE;
    int[] cullingRect = new int[6];		// x,y,w,h,midx,midy,
    int gravity = 10;
    boolean checkCollision = false;
    int[] collisionRect = new int[5];	// x,y,half w,h,half h
    int collisionType = SIGNAL_VOID;
    /**
     * The default of 4 << 6 is 256, one tile. setRects restores this value when the rectangle has
     * zero size.
     */
    int radius = 4 << 6;
    boolean visible;
    boolean enabled;
    boolean debug;
    /**
     * Each node has at most one child, so attached nodes form a singly linked chain rather than a
     * tree.
     */
    protected SceneNode parentNode, childNode;
    SceneNode canPickup;
    boolean isOnGround;
    int ID;

    void destroy() {
        childNode = null;
    }

    /**
     * Records this frame's position and segments. resolveLevelCollision measures movement from
     * lastX/lastY, so this call must come after collision handling and before the next move.
     */
    void postUpdate() {
        lastX = posX;
        lastY = posY;
        lastSegmentX = segmentX;
        lastSegmentY = segmentY;
    }

    @Override
    void update() {
        // Only root nodes that are not particles get a segment here; children get theirs in
        // updateChild. The mask is shifted left by the tile column. For example, segmentWidth 15
        // at column 3 gives 15 << 3 = 120.
        if (parentNode == null && classType != CLASS_TYPE_PARTICLES) {
            segmentX = segmentWidth << (((posX - anchorX) >> segmentShift));
            segmentY = segmentHeight << (((posY - anchorY) >> segmentShift));
        }
        canPickup = null;
    }

    void updateToScreen() {
        // Particles are culled with a zero offset instead of their position minus the anchor.
        int rectX = 0, rectY = 0;
        if (classType != CLASS_TYPE_PARTICLES) {
            rectX = posX - anchorX;
            rectY = posY - anchorY;
        }

        // Children are repositioned before culling, so the whole chain is current even when this
        // node turns out to be invisible.
        if (childNode != null) {
            childNode.updateChild();
        }

        // Screen coordinates are recomputed only for visible nodes, so outX/outY keep stale values
        // while a node is culled.
        if (SceneNode.intersectingRect(cullingRect, rectX, rectY, Game.currentCameraRect)) {
            visible = true;
            toScreenSpace();
        } else {
            visible = false;
        }
    }

    // called to update a child node from its parent
    protected void updateChild() {

        // Children are moved by their parent and are excluded from collision checks.
        checkCollision = false;

        // children take their parent's velocity
        velX = parentNode.velX;
        velY = parentNode.velY;

        // The offset is read from the parent's attachX/attachY.
        posX = parentNode.posX + parentNode.attachX;
        posY = parentNode.posY + parentNode.attachY;

        // Unlike update(), the anchor is not subtracted here.
        segmentX = segmentWidth << ((posX >> segmentShift));
        segmentY = segmentHeight << ((posY >> segmentShift));

        toScreenSpace();
        if (childNode != null) {
            childNode.updateChild();
        }
    }

    void paint(Graphics pCanvas, boolean checkParent) {
        // Only a call on a root node, or a call with checkParent false, paints anything. The child
        // chain is therefore painted once, from its root downward.
        if (!checkParent || parentNode == null) {
            if (enabled) {
            }

            if (childNode != null) {
                childNode.paint(pCanvas, false);
            }
        }
    }

    void postPaint(Graphics pCanvas) {
        // Only actors repaint their children here, after the main paint pass.
        if (classType == SceneNode.CLASS_TYPE_ACTOR && childNode != null) {
            childNode.paint(pCanvas, false);
        }
    }

    void setSprite(Sprite2Data sprite, int frame, boolean setCollision) {
        if (sprite != null) {
            rootFrame = frame;

            // Sprite lookups use frame + 1. A frame without its own reference points falls back to
            // the sprite-wide ones.
            short[][] refPoints = sprite.getFrameRefPoints(frame + 1);
            if (refPoints == null) {
                refPoints = sprite.refPoints;
            }

            // The first reference point becomes the anchor, which is subtracted from the position
            // for culling and screen projection.
            if (refPoints != null && refPoints[0] != null) {
                anchorX = refPoints[0][0];
                anchorY = refPoints[0][1];
            }

            short[] frameRect;
            // A frame of -1 selects the sprite's whole box instead of a single frame's bounds.
            if (frame == -1) {
                frameRect = sprite.box;
            } else {
                frameRect = sprite.getImageBoundingRect(frame + 1);
            }

            // Converts pixels to fixed-point tile units. If TILE_PIXEL_WIDTH were 16, a 16-pixel
            // width would become (16 << 8) / 16 = 256, one tile.
            setRects(
                    (frameRect[0] << 8) / Game.TILE_PIXEL_WIDTH,
                    (frameRect[1] << 8) / Game.TILE_PIXEL_HEIGHT,
                    (frameRect[2] << 8) / Game.TILE_PIXEL_WIDTH,
                    (frameRect[3] << 8) / Game.TILE_PIXEL_HEIGHT,
                    setCollision);
        }
    }

    void setRects(int x, int y, int w, int h, boolean setCollision) {
        cullingRect[0] = x;
        cullingRect[1] = y;
        cullingRect[2] = w;
        cullingRect[3] = h;
        // Half extents are cached for the culling test.
        cullingRect[4] = (w >> 1);
        cullingRect[5] = (h >> 1);
        if (setCollision) {
            // The collision box always starts at offset 0,0 and uses the full culling size.
            setCollisionRect(0, 0, cullingRect[2], h);
        }
        int squaredDiameter = cullingRect[2] * cullingRect[2] + cullingRect[3] * cullingRect[3];

        if (squaredDiameter > 0) {
            // The radius comes from the squared diagonal w*w + h*h passed through fpSqrtFast and
            // then shifted right by 9.
            radius = SceneNode.fpSqrtFast(squaredDiameter) >> 9;
        } else {
            radius = 4 << 6;
        }
    }

    void setCollisionRect(int x, int y, int w, int h) {
        collisionRect[0] = x;
        collisionRect[1] = y;
        // Stores half the width but both the full and half height. The horizontal tests treat the
        // position as the centre, and the vertical tests extend the box upward from the position.
        collisionRect[2] = w >> 1;
        collisionRect[3] = h;
        collisionRect[4] = h >> 1;
    }

    void calcSegmentSize() {
        // The counts are the tiles spanned plus one. A width of 256 gives 2, so segmentWidth = (4
        // << 2) - 1 = 15, a mask of four low bits.
        int sWidth = (cullingRect[2] >> segmentShift) + 1;
        int sHeight = (cullingRect[3] >> segmentShift) + 1;

        segmentWidth = (4 << sWidth) - 1;
        segmentHeight = (4 << sHeight) - 1;
    }

    void setPosition(int x, int y, boolean initial) {
        posX = x;
        posY = y;
        // Resetting lastX/lastY makes the next resolveLevelCollision see no movement, so a placed
        // node is not swept across tiles.
        lastX = x;
        lastY = y;
        if (initial) {
            initX = x;
            initY = y;
        }
    }

    void setVelocity(int x, int y) {
        velX = x;
        velY = y;
    }

    void setTimer(int timer) {
        this.timer = timer;
    }

    void setType(int type) {
        this.type = type;
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void setGravity(int gravity) {
        this.gravity = gravity;
    }

    void setCollisionType(int type) {
        collisionType = type;
    }

    void toScreenSpace() {
        outX = (((posX - anchorX) * Game.TILE_PIXEL_WIDTH) >> 8) - Game.currentCameraX + Screen.left;
        outY = (((posY - anchorY) * Game.TILE_PIXEL_HEIGHT) >> 8) - Game.currentCameraY + Screen.top;
    }

    void attachTo(SceneNode parent) {
        attachTo(parent, posX - parent.posX, posY - parent.posY);
    }

    void attachTo(SceneNode parent, int relX, int relY) {
        // Inserts this node directly below the parent. If A already leads to B, attaching C gives
        // A -> C -> B.
        if (parent.childNode != null) {
            parent.childNode.parentNode = this;
            childNode = parent.childNode;
            parent.childNode = this;
            parentNode = parent;
        } else {
            parent.childNode = this;
            parentNode = parent;
        }

        // The offset is kept on this node, and the position and velocity are copied from the
        // parent right away.
        attachX = relX;
        attachY = relY;

        posX = parent.posX + relX;
        posY = parent.posY + relY;
        velX = parent.velX;
        velY = parent.velY;

        isOnGround = false;
    }

    void detachFromParent() {
        if (parentNode != null) {
            // Clears the parent's link only. This node keeps its own childNode.
            parentNode.childNode = null;
            parentNode = null;
        }
    }

    // detach child and return detached child
    SceneNode detachChild() {
        SceneNode child = null;
        if (childNode != null) {
            child = childNode;
            childNode.parentNode = null;
            childNode = null;
        }

        return child;
    }

    boolean intersecting(SceneNode other) {
        int cX1 = posX + collisionRect[0];
        int cX2 = other.posX + other.collisionRect[0];
        // Boxes overlap on an axis when the distance between centres is at most the sum of the
        // half extents. Half widths of 64 and 64 with centres 100 apart overlap, since 100 <= 128.
        if (Math.abs(cX2 - cX1) <= collisionRect[2] + other.collisionRect[2]) {
            int cY1 = posY + anchorY - collisionRect[4];
            int cY2 = other.posY + anchorY - other.collisionRect[4];
            return (Math.abs(cY2 - cY1) <= collisionRect[4] + other.collisionRect[4]);
        }
        return false;
    }

    boolean isIntersecting(SceneNode other) {
        return false;
    }

    boolean containsPosition(SceneNode other) {
        int cX1 = posX + collisionRect[0];
        if (Math.abs(other.posX - cX1) <= collisionRect[2]) {
            // The box runs from posY - h up to posY, with its middle at posY minus half the
            // height. The other node's position is tested as a single point.
            int cY1 = posY - collisionRect[4];
            return (Math.abs(other.posY - cY1) <= collisionRect[4]);
        }
        return false;
    }

    boolean resolveLevelCollision(int bounceMinThreshold) {
        boolean collisionX, collisionY;
        collisionX = collisionY = false;
        int bIX = posX >> 8, bIY = posY >> 8;
        int bIXLast = lastX >> 8, bIYLast = lastY >> 8;

        // check if we've definitely not collided to standardise collision check premises
        if (bIX == bIXLast && bIY == bIYLast) {
            // Leaving this early means that every test below can assume at least one tile index
            // changed.
            return false;
        }

        int dX = posX - lastX, dY = posY - lastY;
        // moved along one axis only: no swept collision needed
        if (bIX == bIXLast || bIY == bIYLast) {
            if (bIX != bIXLast) {
                collisionX = resolveLevelCollisionX(bIX, bIXLast, bIY);
            } else {
                collisionY = resolveLevelCollisionY(bIX, bIY, bIYLast, bounceMinThreshold);
            }
        } else {

            // use swept collision to determine which tile has the highest priority (closest to collision time)
            int cornerX = (bIX < bIXLast) ? (bIXLast << 8) : (((bIXLast + 1) << 8));
            int cornerY = (bIY < bIYLast) ? (bIYLast << 8) : (((bIYLast + 1) << 8));
            int d2X = cornerX - lastX;
            int d2Y = cornerY - lastY;

            // The sign of this cross product, turned for the direction of travel, picks which
            // axis is resolved first when both tile indices changed: positive when the column
            // edge is crossed first, and X is then tested in the row the node left. If X hits
            // first, Y is then tested in the previous column.
            int cross = (bIX > bIXLast) ? d2X * dY - d2Y * dX : d2Y * dX - d2X * dY;
            if (bIY > bIYLast) {
                cross = -cross;
            }
            // Example: last (448,384) and now (576,544) give tiles 1,1 to 2,2, with d = (128,160)
            // and d2 = (64,128). The cross product is 64*160 - 128*128 = -6144, negated to 6144
            // because Y increased. X therefore goes first, which matches X reaching its edge at
            // half the step and Y at 0.8 of it.
            if (cross > 0) {
                if (resolveLevelCollisionX(bIX, bIXLast, bIYLast)) {
                    resolveLevelCollisionY(bIXLast, bIY, bIYLast, bounceMinThreshold);
                    collisionX = true;
                } else if (resolveLevelCollisionY(bIX, bIY, bIYLast, bounceMinThreshold)) {
                    collisionY = true;
                }
            } else {
                // opposite
                if (resolveLevelCollisionY(bIXLast, bIY, bIYLast, bounceMinThreshold)) {
                    resolveLevelCollisionX(bIX, bIXLast, bIYLast);
                    collisionY = true;
                } else if (resolveLevelCollisionX(bIX, bIXLast, bIY)) {
                    collisionX = true;
                }
            }
        }

        return (collisionX || collisionY);
    }

    private boolean resolveLevelCollisionX(int bIX, int bIXLast, int bIY) {
        boolean collision = false;
        if (Game.collidingMap(bIX, bIY)) {
            if (bIXLast < bIX) {
                // Places the node one unit inside the tile it came from, on the side it was moving
                // toward.
                posX = ((bIXLast + 1) << 8) - 1;
            } else {
                posX = (bIXLast << 8) + 1;
            }
            // Reverses and scales the speed by bounce/256. With velX 100 and bounce 128 the result
            // is -50.
            velX = -((velX * bounce) >> 8);
            collision = true;
        }
        return collision;
    }

    private boolean resolveLevelCollisionY(int bIX, int bIY, int bIYLast, int bounceMinThreshold) {
        boolean collision = false;
        if (Game.collidingMap(bIX, bIY)) {
            // The speed is reflected before the threshold test, so grounding compares the rebound
            // speed.
            velY = -((velY * bounce) >> 8);
            if (bIYLast < bIY) {
                // box FROM above!
                posY = ((bIYLast + 1) << 8) - 1;
                // Only landing from above, with a rebound no larger than the threshold, marks the
                // node as on the ground.
                if (Math.abs(velY) <= bounceMinThreshold) {
                    isOnGround = true;
                }
            } else {
                // box FROM below!
                posY = (bIYLast << 8) + 1;
            }
            collision = true;
        }
        return collision;
    }

    protected int sqDistance(SceneNode c) {
        int d;
        if (c != null) {
            int dX = posX - c.posX;
            int dY = posY - c.posY;
            d = dX * dX + dY * dY;
        } else {
            // -1 reports a null node to the caller instead of a distance.
            d = -1;
        }
        return d;
    }

    public void paintSceneNodeRect(Graphics pCanvas, int cameraX, int cameraY) {
        int oldColour = pCanvas.getColor();

        // Here the camera is subtracted in fixed-point units before scaling to pixels, whereas
        // toScreenSpace subtracts the pixel camera offset after scaling. The previous colour is
        // restored afterwards.
        int x = (cullingRect[0] + posX - anchorX - cameraX) * Game.TILE_PIXEL_WIDTH >> 8;
        int y = (cullingRect[1] + posY - anchorY - cameraY) * Game.TILE_PIXEL_HEIGHT >> 8;
        int w = (cullingRect[2] * Game.TILE_PIXEL_WIDTH) >> 8;
        int h = (cullingRect[3] * Game.TILE_PIXEL_HEIGHT) >> 8;

        pCanvas.setColor(0xFF2020);
        pCanvas.drawRect(x, y, w, h);

        pCanvas.setColor(oldColour);
    }
}
