package Mega.Builder;

/**
 * Game container for bricks
 *
 */
class SceneBrickContainer extends SceneNode
{    
    /**
     * A collapse starts only when the factor is strictly above this, so at 7 or more.
     */
    final static int INSTABILITY_BREAK_THRESHOLD = 6;
    /**
     * Frames of shaking before the unstable line is cleared.
     */
    final static int INSTABILITY_CLEAR_NEXT_DELAY = 15;
    /**
     * Fall offset removed per frame, out of 256 per row.
     */
    final static int BRICK_FALL_SPEED = 64;
    
    final static int FILLER_MAX_INSERT = 6;
    final static int FILLER_WIDTH = 3;
    final static int FILLER_DEPTH = 5;
    
    private Sprite2Data sprite;
    
    /**
     * Bricks are stored in a 1D array
     * Each integer contains:
     * Bits 0 - 3: Width of brick (15 marks a tail tile of a wider brick)
     * Bits 4 - 6: Color
     * Bits 8 - 15: Fall offset of the brick (0 - 255)
     * Bit 19: Set on placed bricks
     */
    int[] bricks;
    int cols;
    int rows;
    int maxHeight = 5;
    
    int instabilityRandomValue;
    int instabilityFactor;
    /**
     * Counts shake frames up to INSTABILITY_CLEAR_NEXT_DELAY.
     */
    int instabilityTimer;
    boolean instabilityShaking;
    /**
     * Lowest gapped line that carries bricks, or -1 for none.
     */
    int unstableBottomLine;
    /**
     * Smallest row index holding bricks, the top of the stack.
     */
    int topLineUsed;
    int projectionX;
    int projectionY;
    boolean projectionValid;
    int insertX;
    int insertY;
    
    SceneBrickContainer()
    {
        super();
        
        classType = CLASS_TYPE_BRICK_CONTAINER;
    }
    
    /**
     * Reset variables and remove sprite
     */
    @Override
    void destroy()
    {
        bricks = null;
        sprite = null;
    }
    
    /**
     * Let unsupported bricks fall and collapse unstable stacks
     */
    @Override
    void update()
    {
        if(enabled == false)
            return;
        
        instabilityFactor = 0;
        unstableBottomLine = -1;
        topLineUsed = 0;
        
        int x,y;
        int i;
        int size;
        int lastLineGaps = 0;
        boolean lastHadUnstable = false;
        boolean brickSupported;
        
        int brickTopA;
        
        // Only rows rows-1 down to 1 are scanned, so bricks in row 0 neither fall nor count.
        int smoothFall = BRICK_FALL_SPEED;
        
        // Loop bottom up
        for(y=rows - 1;y > 0;y--)
        {   
            x = 0;
            i = cols * y;
            size = 0;
            boolean foundBrick = false;
            int fullCount = 0;
            
            while(x < cols)
            {
                // Get brick size at this position
                size = bricks[i] & 0xf;
                
                // Bottom line, do not perform instability calculations
                if(y == rows - 1)
                {
                    // Every bottom-line tile counts as found, so topLineUsed is at least rows-1
                    // and an empty container never trips the height limit. Bottom-line bricks
                    // never fall.
                    foundBrick = true;
                    fullCount += size;
                }
                else
                {                    
                    // Found a brick
                    if(size != 0)
                    {
                        // Size 15 marks a tail tile
                        if(size != 15)
                        {
                            // Reset variable
                            brickSupported = false;

                            // Check below the brick to see if it is floating
                            for(int j=0;j<size;j++) 
                            {
                                // If there is a block below this brick, it is stable
                                if(bricks[cols + i + j] != 0)
                                {
                                    // Set when any tile under the brick's full width is occupied,
                                    // which holds the brick in place.
                                    brickSupported = true;
                                    break;
                                }
                            }

                            // Get brick animation offset value
                            brickTopA = (bricks[i] >> 8) & 0xff;

                            if(brickSupported == false)
                            {       
                                // Move the brickDown
                                brickTopA -= smoothFall;

                                // Has brick top crossed the zero bound
                                if(brickTopA < 0)
                                {
                                    // With a speed of 64 out of 256, an unsupported resting brick
                                    // goes 0, then -64 wrapped to 192 and down a row, then 128,
                                    // 64, 0. That is four frames per row. Paint draws 192 as
                                    // 192*13>>8 = 9 pixels above its row.
                                    brickTopA += 256;

                                    // Brick has crossed boundary, move it in the brick array                    
                                    if(y < rows - 2)
                                    {
                                        // The loop runs bottom up, so the row below was already
                                        // scanned this frame and a brick moved there drops at most
                                        // one row per frame. The mask 0x800ff keeps the placed
                                        // bit, color and width, and the old offset is replaced by
                                        // the wrapped one.
                                        bricks[cols + i] = (bricks[i] & 0x800ff) | (brickTopA << 8);
                                        bricks[i] = 0;

                                        // Move the tail down as well
                                        for(int j=1;j<size;j++)
                                        {
                                            // 524543 is 0x80000 | 0xff: the placed bit plus width
                                            // nibble 15, so the tile reads as a tail. Tails carry
                                            // no fall offset of their own.
                                            bricks[cols + i + j] = 524543;
                                            bricks[i + j] = 0;
                                        }
                                    }
                                    else
                                    { 
                                        // Reset the top
                                        bricks[cols + i] = (bricks[i] & 0x800ff);
                                        bricks[i] = 0;

                                        // Move the tail down as well
                                        for(int j=1;j<size;j++)
                                        {
                                            // A brick entering the bottom row lands at once with
                                            // offset 0. Its tails get 255, which reads as width 15
                                            // without the placed bit.
                                            bricks[cols + i + j] = 255;
                                            bricks[i + j] = 0;
                                        }                    
                                    }
                                }            
                                else
                                {
                                    // Permanently move the brick to its new height
                                    bricks[i] = (bricks[i] & 0x800ff) | (brickTopA << 8);
                                }
                            }
                            else
                            {
                                // If brick top is not zero animate it falling back to place
                                if(brickTopA != 0)
                                {
                                    brickTopA -= smoothFall;

                                    if(brickTopA < 0)
                                        brickTopA = 0;

                                    bricks[i] = (bricks[i] & 0x800ff) | (brickTopA << 8);
                                }
                            }
                        }
                        else
                        {
                            // Tail tile without a brick in front of it
                            bricks[i] = 0;
                        }
                        
                        // Register the fact that we found something on this line
                        foundBrick = true;
                        
                        fullCount += size;
                    }
                }

                // A head advances by its width, so its tail tiles are skipped.
                x += (size == 0 ? 1 : size);
                i += (size == 0 ? 1 : size);
            }
            
            // If we found some bricks on this line, mark the line as top of stack
            if(foundBrick == true)
            {
                topLineUsed = y;

                // lastLineGaps is the gap count of the line just below. With cols 10 and 7 tiles
                // filled below, 3 gaps add (3>>2)+1 = 1, and 9 gaps add 3.
                if(lastLineGaps > 0)
                    instabilityFactor += (lastLineGaps >> 2) + 1;
                
                // Set unstable bottom to one above
                if(lastHadUnstable && unstableBottomLine == -1)
                    unstableBottomLine = y + 1;
            }

            // Empty and full lines give 0, and a partial line gives its empty tile count.
            lastLineGaps = ((fullCount != 0) && (fullCount < cols) ? cols - fullCount : 0);
            lastHadUnstable = lastLineGaps > 0;
        }
        
        // If we've exceeded the maximum height, force unstable
        if(rows - topLineUsed > maxHeight)
        {
            // 7 exceeds the threshold of 6. With the timer already at the delay, the bottom line
            // is cleared this same frame without shaking.
            instabilityFactor = 7;
            unstableBottomLine = rows - 1;
            instabilityTimer = INSTABILITY_CLEAR_NEXT_DELAY;
        }

        if(instabilityFactor > INSTABILITY_BREAK_THRESHOLD)
        {
            // The stack shakes for INSTABILITY_CLEAR_NEXT_DELAY frames and is then cleared. A
            // fresh random value each frame drives the one-pixel jitter in paint.
            if(instabilityTimer < INSTABILITY_CLEAR_NEXT_DELAY)
            {
                instabilityShaking = true;
                instabilityRandomValue = random.nextInt();
                instabilityTimer++;
            }
            else
            {                
                instabilityShaking = false;
                instabilityTimer = 0;
                
                // Below, y walks the columns and x holds the last column that got a smash effect.
                // Starting x at -3 lets column 0 get one.
                i = cols * unstableBottomLine;
                x = -3;
                
                Game.playSound(Game.SFX_COLLAPSE);
                
                Screen.vibrate(200);
                
                Game.levelCollapseCount++;
                
                SceneParticles emitter;
                int pX;
                // World units are 64 per column and 69 per row, which is 12 and 13 pixels scaled
                // by 256/48 (64 and 69.33). The +32 and +34 aim at the tile centre.
                int pY = posY - cullingRect[3] + (unstableBottomLine * Game.BRICK_TILE_STACKED_HEIGHT_GAMESPACE) + 34;
                pX = posX - cullingRect[4] + 32;
                int r;
                
                // Clear the unstable line
                for(y=0;y<cols;y++)
                {
                    if(bricks[i + y] != 0)
                    {
                        r = random.nextInt();
                        
                        // Smash effect at most every third tile
                        if(y - x > 2)
                        {
                            x = y;
                            
                            emitter = (SceneParticles)Game.items[Game.itemOffsetParticlesSmash];
                            emitter.emitParticleAbs(pX, pY, 0, 0, 1, r & 3);
                        }
                        
                        emitter = (SceneParticles)Game.items[Game.itemOffsetParticlesSmoke2];
                        // Each velocity is (0..511 - 256)*48>>8, which lies in -48..47.
                        emitter.emitParticleAbs(pX, pY, (((r >> 4) & 0x1ff)-256)*48 >> 8, (((r >> 13) & 0x1ff)-256)*48 >> 8, 1, (r >> 2) & 3);

                        r = random.nextInt();
                        emitter.emitParticleAbs(pX, pY, (((r >> 4) & 0x1ff)-256)*48 >> 8, (((r >> 13) & 0x1ff)-256)*48 >> 8, 1, (r >> 2) & 3);
                    }
                    
                    // Reset brick
                    bricks[i + y] = 0;
                    
                    pX += Game.BRICK_TILE_WIDTH_GAMESPACE;
                }
            }
        }
        else
        {
            instabilityShaking = false;
            instabilityTimer = 0;
        }
        
        super.update();
    }
    
    /**
     * Draw bricks
     * @param g
     * @param asRoot 
     */
    @Override
    void paint(Graphics g, boolean asRoot)
    {
        if((asRoot == true && parentNode != null) || sprite == null || enabled == false || visible == false)
            return;
        
        int x;
        int y;
        int i;
        int size;
        int color;
        int brickTop, xS;
        
        // yOut starts at the bottom row, and each row above is 13 pixels higher.
        int yOut = outY + (rows * 13) - 17;
        int rowStart = cols * (rows - 1);
        
        for(y = rows - 1;y >= topLineUsed;y--)
        {
            if(yOut >= Screen.clipBottom)
            {
                rowStart -= cols;
                yOut -= 13;
                
                continue;
            }
            
            i = rowStart;
            xS = outX;
            
            // Loop for brick width
            for(x = 0;x < cols;x++)
            {
                // Get brick size at this position
                size = bricks[i] & 0xf;
                
                // Only the first tile of a brick is drawn
                if(size != 0 && size < 4)
                {
                    int sX = xS + (size * 12);
                    
                    // A brick is skipped when its right edge is not past clipLeft.
                    if(sX > Screen.clipLeft)
                    {
                        color = (bricks[i] >> 4) & 7;
                        // The offset 0..255 is a fraction of the 13-pixel row, so 128 draws 6
                        // pixels up.
                        brickTop = (((bricks[i] >> 8) & 0xff) * 13) >> 8;

                        // Is the brick set moving
                        if(instabilityShaking == true && y <= unstableBottomLine)
                        {
                            // The frame index is size + color*3, so color c uses frames
                            // 3c+1..3c+3. While shaking, rows at or above the unstable line take
                            // bit (i&31) of the random value as a 0 or 1 pixel x offset.
                            sprite.paint(g, xS + ((instabilityRandomValue >> (i&31)) & 1), yOut - brickTop, (size + (color * 3)), 0);
                        }
                        else
                            sprite.paint(g, xS, yOut - brickTop, (size + (color * 3)), 0);
                    }
                }
                
                // Increment screen
                xS += 12;
                
                if(xS >= Screen.clipRight)
                    break;
                
                i++;
            }
            
            // Go up a line
            yOut -= 13;
            
            // Move to the left hand side of the row above
            rowStart -= cols;
        }
    }
    
    @Override
    void postPaint(Graphics g)
    {
        if(Game.canInsertBrick == false)
            return;
        
        int recordOffset = Game.BRICK_CONFIG_BRICK_RECORD_OFFSET;
        int tX = outX + (insertX * 12);
        int tY = outY + (insertY * 13);
        
        g.setColor(0xffffff);
        
        // BRICK_CONFIGS entries as used here are [0] brick count, [1] set width, [2] set height in
        // rows, [3] color, then from index 4 a width and a column offset per row. One outline is
        // drawn per row.
        for(int k=0;k<Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_HEIGHT];k++)
        {
            g.drawRect(tX + (Game.BRICK_CONFIGS[Game.curBrickConfig][recordOffset + Game.BRICK_CONFIG_BRICK_PLACEMENT] * 12), tY, (Game.BRICK_CONFIGS[Game.curBrickConfig][recordOffset] * 12), 13);
            tY += 13;
            recordOffset += Game.BRICK_CONFIG_BRICK_RECORD_SIZE;
        }
    }
    
    /**
     * Set the sprite for the container
     * @param spriteData
     * @param id
     * @param setCollisionFromSpriteRect 
     */
    @Override
    void setSprite(Sprite2Data spriteData, int id, boolean setCollisionFromSpriteRect)
    {
        this.sprite = spriteData;
    }
    
    /**
     * Allocate internal brick memory
     * @param width
     * @param height
     */
    void createContainer(int width, int height)
    {
        System.out.println("SceneBrickContainer.createContainer() width=" + width + ", height=" + height);
        
        this.cols = width;
        this.rows = height;
        // A collapse is forced once the stack spans more than height-10 rows, counting the bottom
        // line.
        maxHeight = height - 10;
        
        bricks = new int[cols * rows];

        // At 256/48 scale, 12 pixels per column becomes 64 units, so 10 columns are 640 wide. The
        // anchor is at the bottom centre.
        int w = ((width * 12) << 8) / Game.TILE_PIXEL_WIDTH;
        int h = ((height * 13) << 8) / Game.TILE_PIXEL_HEIGHT;
        
        anchorX = (w >> 1);
        anchorY = h;

        setRects(0, 0, w, h, true);
        
        properties = FLAG_POST_PAINT;
    }
    
    /**
     * Check is an item collides with a brick
     * @param item
     * @return 
     */
    boolean checkCollision(SceneNode item)
    {
        if(containsPosition(item))
        {
            // Work out coordinates relative to container
            int iX = item.posX - (posX - collisionRect[2]);
            int iY = item.posY - (posY - collisionRect[3]);
            
            // Work out last coordinates relative to container
            int iXLast = item.lastX - (posX - collisionRect[2]);
            int iYLast = item.lastY - (posY - collisionRect[3]);
            
            int dX = item.posX - item.lastX;
            int dY = item.posY - item.lastY;
            
            int tX = posX - collisionRect[2];
            int tY = posY - collisionRect[3];
            
            // Translate coord to array space
            int bIX = ((iX * Game.TILE_PIXEL_WIDTH) >> 8) / 12;
            int bIY = ((iY * Game.TILE_PIXEL_HEIGHT) >> 8) / 13;
            
            int bIXLast = ((iXLast * Game.TILE_PIXEL_WIDTH) >> 8) / 12;
            int bIYLast = ((iYLast * Game.TILE_PIXEL_HEIGHT) >> 8) / 13;
            
            // Only the row is clamped, so items below the grid resolve against the bottom row.
            if(bIY >= rows)
                bIY = rows - 1;
            
            if(bIYLast >= rows)
                bIYLast = rows - 1;
            
            // Is the item in a different brick compared to the last frame?
            if(bIX != bIXLast || bIY != bIYLast)
            {
                // Did the item move diagonally
                if(bIX != bIXLast && bIY != bIYLast)
                {
                    int cornerX;
                    int cornerY;
                    
                    // Calculate corner point
                    if(bIX < bIXLast)
                        cornerX = (bIXLast * 12 << 8) / Game.TILE_PIXEL_WIDTH;
                    else
                        cornerX = ((bIXLast + 1) * 12 << 8) / Game.TILE_PIXEL_WIDTH;
                    
                    if(bIY < bIYLast)
                        cornerY = (bIYLast * 13 << 8) / Game.TILE_PIXEL_HEIGHT;
                    else
                        cornerY = ((bIYLast + 1) * 13 << 8) / Game.TILE_PIXEL_HEIGHT;
                        
                    int d2X = cornerX - iXLast;
                    int d2Y = cornerY - iYLast;
                    
                    // When the item crossed a tile corner, the sign of this cross product, turned
                    // for the direction of travel, is positive when the column edge is crossed
                    // first, and that axis is resolved first, in the row or column the item left.
                    // If that axis blocks, the other is checked from the last column or row.
                    int cross = (bIX > bIXLast) ? d2X * dY - d2Y * dX : d2Y * dX - d2X * dY;
                    
                    if(bIY > bIYLast)
                        cross = -cross;
                    
                    if(cross > 0)
                    {
                        if(resolveCollisionX(item, bIX, bIXLast, bIYLast, tX) == true)
                        {
                            resolveCollisionY(item, bIXLast, bIY, bIYLast, tY);
                            return true;
                        }
                        
                        // Switch X and Y
                        return resolveCollisionY(item, bIX, bIY, bIYLast, tY);
                    }
                    else
                    {
                        if(resolveCollisionY(item, bIXLast, bIY, bIYLast, tY) == true)
                        {
                            resolveCollisionX(item, bIX, bIXLast, bIYLast, tX);
                            return true;
                        }
                        else
                        {
                            return resolveCollisionX(item, bIX, bIXLast, bIY, tX);
                        }
                    }
                }
                else
                {
                    if(bIX != bIXLast)
                        return resolveCollisionX(item, bIX, bIXLast, bIY, tX);
                    else
                        return resolveCollisionY(item, bIX, bIY, bIYLast, tY);
                }
            }
            else
            {                
                // Does this brick tile have anything there?
                if(bricks[(bIY * cols) + bIX] != 0)
                {
                    // No horizontal collisions allowed for moveblocking
                    if(item.classType == CLASS_TYPE_ACTOR)
                    {
                        // Did we collide with the top side of a brick?
                        if(item.velY >= 0)
                            ((SceneActor)item).jump(256);
                    }
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Resolve horizontal collisions (brick walls)
     * @param item
     * @param gridCollisionX
     * @param gridLastX
     * @param gridY
     * @param originX
     * @return 
     */
    private boolean resolveCollisionX(SceneNode item, int gridCollisionX, int gridLastX, int gridY, int originX)
    {                
        if(gridCollisionX < cols && gridY <= rows && bricks[(gridY * cols) + gridCollisionX] != 0)
        {
            // Moving right
            if(gridLastX < gridCollisionX)
                item.posX = ((((gridLastX + 1) * 12) << 8) / Game.TILE_PIXEL_WIDTH) + originX - 1;
            // Moving left
            else
                item.posX = ((((gridLastX) * 12) << 8) / Game.TILE_PIXEL_WIDTH) + originX + 1;

            // Velocity reverses, scaled by bounce/256: a bounce of 128 halves it and 0 stops it.
            item.velX = -(item.velX * item.bounce >> 8);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Resolve vertical (brick ground) collisions
     * @param item
     * @param gridX
     * @param gridY
     * @param gridLastY
     * @param originY
     * @return 
     */
    private boolean resolveCollisionY(SceneNode item, int gridX, int gridY, int gridLastY, int originY)
    {
        // Didn't hit anything
        if(bricks[(gridY * cols) + gridX] == 0)
            return false;
        
        // Bounce off the top of the brick
        item.velY = -(item.velY * item.bounce >> 8);
                            
        if(gridLastY < gridY)
        {
            // Landing from row 5 gives (6*13<<8)/48 = 416, so the item rests 1 unit above the
            // blocking row's top.
            item.posY = ((((gridLastY + 1) * 13) << 8) / Game.TILE_PIXEL_HEIGHT) + originY - 1;

            // Only if the item settles
            if(item.velY == 0)
                item.isOnGround = true;

            return true;
        }
        else
        {
            // Actors are not pushed back from below
            if(item.classType != CLASS_TYPE_ACTOR)
            {
                item.posY = ((((gridLastY) * 13) << 8) / Game.TILE_PIXEL_HEIGHT) + originY + 1;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Work out if, and where a brick can be projected
     * @param item
     * @param projectY
     * @return 
     */
    boolean projectPosition(SceneNode item, int projectY)
    {
        projectionValid = false;
        
        int iX = item.posX;
        int iY = item.posY;
        
        if(containsPosition(item) && Game.brickSetPicked == true)
        {
            int tX = posX - collisionRect[2];
            int tY = posY - collisionRect[3];
            
            iX -= tX;
            iY -= tY;
            
            // Sets of even width are centred between two tiles
            if((Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_WIDTH] & 1) == 0)
                iX -= 32;
            
            // Translate coord to array space
            projectionX = ((iX * Game.TILE_PIXEL_WIDTH) >> 8) / 12;
            projectionY = ((iY * Game.TILE_PIXEL_HEIGHT) >> 8) / 13;
            
            int yCheck;
            
            // The scan goes at most projectY rows down. If it finds nothing in that range, the
            // projection stays invalid.
            if(projectionY + projectY < rows)
                yCheck = projectionY + projectY;
            else
                yCheck = rows;
            
            for(int i=projectionY;i < yCheck;i++)
            {
                if(bricks[projectionX + (i * cols)] != 0)
                {
                    projectionY = i;
                    projectionValid = true;
                    break;
                }
                else if(i == rows - 1)
                {
                    // When the bottom row is empty, the projection lies one row past the grid.
                    projectionY = i + 1;
                    projectionValid = true;
                }
            }
            
            // Adjust projection to set height
            if(projectionValid == true)
            {
                // For a set of height 2 with the first filled tile at row 8, the result is 7. The
                // clamp then keeps the whole set above the grid's bottom.
                projectionY -= Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_HEIGHT] - 1;
                
                projectionY = projectionY > rows - Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_HEIGHT] ? rows - Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_HEIGHT] : projectionY; 
            }
        }
        
        return projectionValid;
    }
    
    /**
     * Work out whether there is space for all bricks to be put into the grid
     * @param configId
     * @param curX
     * @param curY
     * @return true for passed false for failed
     */
    boolean canBrickBePlaced(int configId, int curX, int curY)
    {
        // Does the brick set fit in the stack?
        int bSizeX = Game.BRICK_CONFIGS[configId][Game.BRICK_CONFIG_WIDTH];
        int bSizeY = Game.BRICK_CONFIGS[configId][Game.BRICK_CONFIG_HEIGHT];
        
        // Pull brick over if it looks like it will not fit in
        int leftX = curX - (bSizeX -1 >> 1);
        
        if(leftX < 0)
            leftX = 0;
        if(leftX + bSizeX > cols)
            leftX = cols - bSizeX;
        
        // After clamping, this fails only when the set is wider than the grid or runs past the
        // bottom.
        if(leftX + bSizeX > cols || curY + bSizeY > rows)
            return false;
        
        boolean canBePlaced = true;
        int curRow = curY * cols;
        int recordOffset = Game.BRICK_CONFIG_BRICK_RECORD_OFFSET;
        
        // The insert position is stored from the projection and curBrickConfig whatever configId
        // is and whatever the result. insertBrickConfiguration and postPaint read it.
        insertX = projectionX - (Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_WIDTH] - 1 >> 1);
        insertY = projectionY;
				
        if(insertX < 0)
            insertX = 0;
        
        // If we're at the far right, keep the whole set inside the grid
        if(insertX > cols - Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_WIDTH])
            insertX = cols - Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_WIDTH];
            
        // Loop through all bricks
        for(int k=0;k<Game.BRICK_CONFIGS[configId][Game.BRICK_CONFIG_COUNT];k++)
        {                   
            // Loop on current line, check if this segment will fit
            for(int m=0;m<Game.BRICK_CONFIGS[configId][recordOffset + Game.BRICK_CONFIG_BRICK_SIZE];m++)
            {                
                // Each brick takes its own row: brick k is checked in row curY+k at its column
                // offset.
                if(bricks[(leftX + curRow) + m + Game.BRICK_CONFIGS[configId][recordOffset + Game.BRICK_CONFIG_BRICK_PLACEMENT]] != 0)
                {
                    canBePlaced = false;
                    break;
                }                    
            }
            
            recordOffset += Game.BRICK_CONFIG_BRICK_RECORD_SIZE;
            curRow += cols;

            if(canBePlaced == false)
                break;
        }
        
        return canBePlaced;
    }
    
    /**
     * Actually insert the brick configuration
     * @return The number of rows completed
     */
    int insertBrickConfiguration()
    {
        // Nothing is checked here. It writes at insertX/insertY as last set by canBrickBePlaced.
        int p = insertY * cols;     // Offset into array for current line
        int lX;                     // Position on current line
        int brickColor = Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_COLOR];
        
        // Loop through all bricks
        for(int i=0;i<Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_COUNT];i++)
        {
            lX = insertX + p + Game.BRICK_CONFIGS[Game.curBrickConfig][5 + (i << 1)];

            // Write the brick segment into the stack
            int brickSize = Game.BRICK_CONFIGS[Game.curBrickConfig][4 + (i << 1)];

            // Heads get the placed bit and offset 0. Tails get 524303 = 0x80000 | 15.
            bricks[lX] = 0x80000 | (brickColor << 4) | brickSize;
            
            // Add tails
            for(int j=1;j<brickSize;j++)
                bricks[lX + j] = 524303;
            
            p += cols;
        }
		
        Game.setStat(Game.STAT_BRICKS_PLACED_COUNT, Game.gameStats[Game.STAT_BRICKS_PLACED_COUNT] + Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_COUNT], true);
        
        int fullLineCount = 0;
        boolean lineFull;
        int x;
        
        // Loop through all rows looking for whole ones
        p = insertY * cols;
        
        // Only the new set's rows are checked. Full lines are counted but left in place.
        for(int i=0;i<Game.BRICK_CONFIGS[Game.curBrickConfig][Game.BRICK_CONFIG_HEIGHT];i++)
        {            
            lineFull = true;
            
            for(x=0;x<cols;x++)
            {
                if(bricks[p + x] == 0)
                {
                    lineFull = false;
                    break;
                }
            }
            
            // Line completed
            if(lineFull == true)
            {                               
                // Tell game object to emit star particles
                SceneParticles emitter = (SceneParticles)Game.items[Game.itemOffsetParticlesStars];
                int pX;
                int pY;
                int vX;
                int r;
                
                for(x=0;x<cols;x++)
                {
                    // The +138 is two rows (2*69).
                    pY = posY - cullingRect[3] + ((insertY + i) * Game.BRICK_TILE_STACKED_HEIGHT_GAMESPACE) + 138;
                    r = random.nextInt();
                    pX = (x * Game.BRICK_TILE_WIDTH_GAMESPACE) + (posX - cullingRect[4] + 32);
                    // vX lies in -32..31, and every star starts moving up at -112.
                    vX = (((r & 0x1ff) - 256) * 32) >> 8;
                    emitter.emitParticleAbs(pX, pY, vX, -112, 20, (r >> 9) & 3);
                }

                fullLineCount++;
            }
            
            p += cols;
        }
        
        return fullLineCount;
    }
    
    /**
     * Insert a brick directly into the grid
     * @param tileX
     * @param tileY
     * @param brickWidth
     * @param color
     * @return 
     */
    boolean insertBrick(int tileX, int tileY, int brickWidth, int color)
    {
        // Widths above 3 have no draw frame, and 15 would read as a tail.
        if(brickWidth > 3)
            return false;
        
        // Do we need to bounds check insert
        if(tileY < 0 || tileY >= rows || tileX < 0 || tileX + brickWidth > cols)
            return false;

        int bOfs = cols * tileY + tileX;
        
        // Loop on current line, check if this segment will fit
        for(int m=0;m<brickWidth;m++)
        {                
            if(bricks[bOfs + m] != 0)
                return false;
        }
        
        bricks[bOfs] = 0x80000 | (color << 4) | brickWidth;
        
        // Add tails
        for(int j=1;j<brickWidth;j++)
            bricks[bOfs + j] = 524303;
        
        return true;
    }
    
    /**
     * Fill empty tiles below the item with filler blocks
     * @param item
     * @return success of failure
     */
    boolean insertFillers(SceneNode item)
    {
        // Check if we're in same container
        if(containsPosition(item))
        {
            // Work out coordinates relative to container
            int iX = item.posX;
            int iY = item.posY;          
            
            int tX = posX - collisionRect[2];
            int tY = posY - collisionRect[3];
            
            iX -= tX;
            iY -= tY;
            
            // Translate coord to array space
            int itemAtTileX = ((iX * Game.TILE_PIXEL_WIDTH) >> 8) / 12;
            int itemAtTileY = ((iY * Game.TILE_PIXEL_HEIGHT) >> 8) / 13;
            
            int bottomTileY;
            
            if(itemAtTileY + FILLER_DEPTH < rows)
                bottomTileY = itemAtTileY + FILLER_DEPTH;
            else
                bottomTileY = rows -1;
           
            // Columns itemX-3 to itemX+2 (the right bound is exclusive), 6 at most. Rows go from
            // up to FILLER_DEPTH below the item up to its row, filled bottom up until
            // FILLER_MAX_INSERT.
            int leftTileX = itemAtTileX - FILLER_WIDTH;
            int rightTileX = itemAtTileX + FILLER_WIDTH;
            int tileIndex;
            int tileAt;
            int inserted = 0;
            
            if(leftTileX < 0)
                leftTileX = 0;
        
            if(rightTileX > cols)
                rightTileX = cols;
                
            tileIndex = bottomTileY * cols;
            // Fillers use color index BRICK_COLORS.length, one past the last entry. They are width
            // 1, so they have no tails.
            int fillerBrickValue = 0x80000 | (Game.BRICK_COLORS.length << 4) | 1;
            
            if(bottomTileY >= itemAtTileY)
            {         
                for(int y=bottomTileY;y>=itemAtTileY;y--)
                {
                    for(int x=leftTileX; x < rightTileX; x++)
                    {
                        tileAt = tileIndex + x;
                        
                        if(bricks[tileAt] == 0)
                        {
                            bricks[tileAt] = fillerBrickValue;
                            inserted++;            

                            // Tell particle emitter to emit particles
                            int pX = (x * Game.BRICK_TILE_WIDTH_GAMESPACE) + (posX - cullingRect[4] + 32);
                            int pY = (y * Game.BRICK_TILE_STACKED_HEIGHT_GAMESPACE) + (posY - cullingRect[3] + 34);
                            SceneParticles part = ((SceneParticles)(Game.items[Game.itemOffsetParticlesFiller]));
                            
                            int r;
                            int vX;
                            
                            // Add a few particles
                            r = random.nextInt();
                            vX = (((r & 0x1ff)-256)*96) >> 8;
                            part.emitParticleAbs(pX, pY, vX, ((((0x1ff000 & r) >> 12) - 256) * 96) >> 8, 20, r & 0xf);
                                            
                            r = random.nextInt();
                            vX = (((r & 0x1ff)-256)*96) >> 8;
                            part.emitParticleAbs(pX, pY, vX, ((((0x1ff000 & r) >> 12) - 256) * 96) >> 8, 20, r & 0xf);
                        }

                        // Have we reached the amount of fillers we can insert
                        if(inserted >= FILLER_MAX_INSERT)
                            break;
                    }
                    
                    tileIndex -= cols;
                    
                    // Have we reached the amount of fillers we can insert
                    if(inserted >= FILLER_MAX_INSERT)
                        break;
                }
            }
        
            // The sound plays and true is returned whenever the item is inside, even if nothing
            // was inserted.
            Game.playSound(Game.SFX_FILLER);
            
            return true;
        }
        
        return false;
    }
            
    /**
     * Remove a brick and its tail
     * @param x
     * @param y 
     */
    void removeBrick(int x, int y)
    {
        // The caller must pass coordinates inside the grid.
        int index = (y * cols) + x;
        
        if(bricks[index] != 0)
        {
            // Walk back from a tail tile to the start of the brick
            while((bricks[index] & 0xf) == 15)
                index--;
            
            int size = bricks[index] & 0xf;
            
            for(int i=0;i < size;i++)
                bricks[index + i] = 0;
        }
    }
    
    /**
     * Remove bricks from grid
     * @param item
     * @param size
     */
    void destroyBricks(SceneNode item, int size)
    {
        if(intersecting(item))
        {
            int iX = item.posX - (posX - collisionRect[2]);
            int iY = item.posY - (posY - collisionRect[3]);
            
            // The square of size tiles is centred on the item, so size 3 starts one tile left and
            // up.
            int bIX = (((iX * Game.TILE_PIXEL_WIDTH) >> 8) / 12) - (size >> 1);
            int bIY = (((iY * Game.TILE_PIXEL_HEIGHT) >> 8) / 13) - (size >> 1);
            
            int xC, yC;
            int yIdx;
            int index;
            
            yC = size;
            xC = size;
            
            // The square is clamped to the grid. xC or yC at 0 or below skips the loops.
            if(bIX < 0)
            {
                xC += bIX;
                bIX = 0;
            }
            else if(bIX + xC > cols)
                xC = cols - bIX;
            
            if(bIY < 0)
            {
                yC += bIY;
                bIY = 0;
            }
            else if(bIY + yC > rows)
                yC = rows - bIY;
            
            // Loop Y
            for(int y=0;y < yC;y++)
            {
                yIdx = ((y+bIY) * cols);
                
                // Loop X
                for(int x=0;x < xC;x++)
                {
                    index = bIX + x + yIdx;
                    
                    if(bricks[index] != 0)
                    {
                        // Walk back from a tail tile to the start of the brick
                        while((bricks[index] & 0xf) == 15)
                            index--;
                        
                        // The whole brick is cleared, so its tails may reach right of the square.
                        int brickSize = (bricks[index] & 0xf);
                        
                        for(int i=0;i < brickSize;i++)
                            bricks[index + i] = 0;
                    }
                }
            }
        }
    }
}
