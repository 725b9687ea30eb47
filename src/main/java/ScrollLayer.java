/*
 * Renders a scrolling window onto a tile map into an off-screen buffer that wraps around in both
 * axes, so a scroll repaints only the tile columns and rows that become exposed. setSize must run
 * before scrolling or painting: it sizes the view, takes a back buffer from a static pool shared
 * by all layers, and paints every buffer cell through initWrap. centerOn and scrollTo move the
 * view, update the wrap offsets and call paintTiles for the new cells, while repaintRegion
 * repaints given map tiles. paint copies the buffer to the screen in four pieces, draws the
 * sprites of each layer, redraws overlay sprite cells from the map over them, and adds black
 * borders when the map is smaller than the view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class which can render a tiled map, plus sprites.
 * <p> The class can perform scrolling and keeps a wrap-around
 *      back buffer, so only newly exposed tiles are painted.
 * <p> All rendering is done through javax.microedition.lcdui.Graphics.
 * <p> Dirty Rects are available as repaintRegion() for partial redraw.
 * <p> Sprites are kept sorted by y per layer on <b>add</b>.
 */
public final class ScrollLayer
{

    /**
     * Layer views one onto a TileMap.
     */
    private TileMap map;

    // these are all in pixels
    /** Position of top-left corner. */
    public short screenX, screenY;
    /** We display a part of the map, this is its size. */
    public short viewWidth, viewHeight;
    /** We may be placed partially outside the screen. */
    public short drawWidth, drawHeight;
    /** Distance from origin in buffer. */
    public short scrollX, scrollY;

    // border padding and scroll limits in pixels, first visible tile in tiles
    private short padX, padY;
    /**
     * Map column and row of the tile at the view's top-left, which is scrollX/cellW and
     * scrollY/cellH.
     */
    private short tileX, tileY;
    /**
     * Largest scroll in each axis, which is map size minus view size, or 0 when the map is smaller
     * and padX/padY centre it instead.
     */
    private short maxScrollX, maxScrollY;

    // wrap-around offset inside the back buffer, in pixels and in tiles
    private short pixelOffX, pixelOffY;
    /**
     * Buffer column and row that hold map tile tileX/tileY. pixelOffX/pixelOffY is the pixel
     * position of the view's top-left inside the buffer, kept by scrollTo in 0..buffer size-1;
     * these tile values are the pixel offsets divided by the cell size.
     */
    private byte tileWrapX, tileWrapY;

    // sprites per layer, sorted by y
    public Actor sprites [][];

    /**
     * Underlying backbuffer image.
     */
    private Image buffer;
    /**
     * Graphics of buffer, used by paintTiles for all tile and overlay drawing; it is null while no
     * buffer is held.
     */
    private Graphics graphics;

    /**
     * How big is it, in tiles.
     */
    private byte cols, rows;

    /**
     * Back buffers shared by all ScrollLayers.
     * <br>A released buffer is reused by the next layer of the same size.
     */
    private static Image images[] = new Image[0];
    /**
     * Parallel to images: slot i is in use by owner[i], or free when null. Both arrays only grow,
     * one slot at a time.
     */
    private static ScrollLayer owner[] = new ScrollLayer[0];

    /**
     * On resize, we'd wanna release ours.
     */
    private void release()
    {
        // Frees only this layer's slot; the image stays in images so that a later acquireImage of
        // the same size can reuse it.
        for (int i=0; i<owner.length; i++)
        {
            if (owner[i]==this) 
            {
                owner[i] = null;
                break;
            }
        }

        graphics = null;
        buffer = null;
    }

    private void acquireImage(int width, int height)
    {
        int i;
        int chosen = -1;

        // Reuse takes the first free slot whose image matches both width and height exactly; a
        // free image of any other size is left alone.
        for (i=0; i<owner.length; i++)
            if (owner[i]==null)
                if (images[i].getWidth()==width 
                && images[i].getHeight()==height)
                { chosen = i; break; }

        if (chosen<0)
        {
            // With no match, both arrays grow by one and the new last slot is used, leaving
            // images[chosen] null so that a fresh image is created below.
            chosen = images.length;

            ScrollLayer [] newOwner = new ScrollLayer[owner.length+1];
            System.arraycopy(owner,0,newOwner,0,owner.length);
            owner = newOwner;

            Image [] newImages = new Image[images.length+1];
            System.arraycopy(images,0,newImages,0,images.length);
            images = newImages;
        }

        owner[chosen] = this;
        // Only a new slot has a null image; a reused slot keeps its image and whatever it last
        // held, which initWrap paints over after setSize.
        if (images[chosen] == null) 
            images [chosen] = Image.createImage(width,height);

        buffer = images[chosen];
        graphics = buffer.getGraphics();
    }


    /**
     * Release. View 0x0, no resize.
     */
    private void reset()
    {
        // reset leaves buffer null, so setSize must be called before paint, which reads the
        // buffer's size.
        release();

        clearSprites();

        cols=0;
        rows=0;

        viewWidth=viewHeight=0; 
        drawWidth=drawHeight=0;

        scrollX = scrollY = 0;

        tileX = 0;
        tileY = 0;
        maxScrollX = 0;
        padX = 0;
        maxScrollY = 0;
        padY = 0;

        pixelOffX= pixelOffY= 0;

        tileWrapX=0; tileWrapY=0;
    }

    /**
     * Create an empty sprite list for each layer.
     */
    public final void clearSprites()
    {
        // Five layers, indices 0 to 4; paint draws layers 1 through 4.
        sprites = new Actor[5][0];
    }

    public final void addSprite(Actor sprite,int layer) 
    {
        // Only visible sprites are added, and only when their box (posX+minX, posY+minY, getWidth
        // by getHeight) overlaps scrollX..scrollX+drawWidth and scrollY..scrollY+drawHeight in map
        // pixels.
        if (sprite.visible
        &&  sprite.posX + sprite.minX < scrollX + drawWidth
        &&  sprite.posX + sprite.minX + sprite.getWidth()  > scrollX
        &&  sprite.posY + sprite.minY < scrollY + drawHeight
        &&  sprite.posY + sprite.minY + sprite.getHeight() > scrollY)
        {
            // The sprite is inserted before the first sprite with a posY greater or equal, or at
            // the end. With posY values 10, 20, 30, a new sprite at 20 goes to index 1, ahead of
            // the existing one, so paint draws lower-y sprites first.
            int lowestUp=sprites[layer].length;
            for (int i=0; i<sprites[layer].length; i++) 
            {
                if (sprite.posY <= sprites[layer][i].posY) 
                { lowestUp = i; break; }
            }
            // The array returned by insertSlots replaces the layer's array, and its slot at
            // lowestUp receives the sprite.
            sprites[layer] = Actor.insertSlots
                (sprites[layer],lowestUp,1);
            sprites[layer][lowestUp] = sprite;
        }
    }

    /**
     * A new one.
     * @param map To work on.
     */
    public ScrollLayer(TileMap map)
    {
        // map is set first because ensureSharedImage reads its scratch and cell sizes.
        this.map = map;
        reset();
        // The scratch image is only allocated when the map has nonzero scratchCols and scratchRows.
        ensureSharedImage();
    }

    /**
     * Mark all back buffers as free, so they can be handed out again.
     */
    public static void resetCache()
    {
        // Every slot becomes free while the images stay for reuse; the layers' own buffer and
        // graphics fields are not touched.
        owner = new ScrollLayer[owner.length];
    }

    /**
     * Scratch image for sprite cells reaching over the painted region.
     */
    private static Image   sharedImage    = null;
    /**
     * Shared by every ScrollLayer; paintTiles composes a facing sprite cell here when its box is
     * not wholly inside the painted region.
     */
    private static Graphics sharedGraphics  ;

    private void ensureSharedImage()
    {
        // The size needed is scratchCols by scratchRows cells in pixels; when either count is
        // zero, the scratch image is left as it is.
        if (map.scratchCols > 0
        && map.scratchRows > 0)
        {
            int                  width = map.scratchCols * map.cellW;
            int                  height=map.scratchRows * map.cellH;

            if ( sharedImage == null
            ||   width  > sharedImage. getWidth()
            ||   height > sharedImage.getHeight())
            {
                // The image only grows: each side becomes the larger of the need and the old size,
                // so a 64x32 image with 48x48 needed becomes 64x48.
                if ( sharedImage != null)
                {
                    width   = Math.max(width,   sharedImage. getWidth());
                    height  = Math.max(height,  sharedImage.getHeight());
                }

                 sharedGraphics = null;
                 sharedImage = null;

                 sharedImage = Image.createImage (width, height);
                 sharedGraphics  = sharedImage.getGraphics  ();
            }
        }
    }    


    public final void setPosition(int x,int y)
    {
        // Screen position of the view's top-left corner, used by paint; it is truncated to short.
        this.screenX = (short)x;
        this.screenY = (short)y;
    }

    /**
     * Set the view size in pixels and acquire a matching back buffer.
     */
    public final void setSize(int width,int height)
    {
        // The old buffer returns to the pool before a new one is acquired, so a layer resized to
        // its current size can get its own image back.
        release();
        clearSprites();
        viewWidth=(short)width; viewHeight=(short)height;

        // one tile more than the view, or the whole map if that is about as big
        this.cols =(byte)
              ((width>= map.pixelWidth-            map.cellW)
            ?(map.mapCols)
            :((width+map.cellW-1) / map.cellW + 1));

        // As for cols: with cellH 16 and height 100 on a map 640 pixels high, rows is
        // (100+15)/16+1 = 8, enough for a view whose top edge sits partway into a tile. A map at
        // most one cell taller than the view gets all its rows.
        this.rows =(byte)
              ((height>=map.pixelHeight-           map.cellH)
            ?(map.mapRows)
            :((height+map.cellH-1) / map.cellH + 1));

        // The buffer is cols by rows cells, so its width is a multiple of cellW, which keeps
        // tileWrapX derived from pixelOffX consistent with tileX.
        acquireImage(cols* map.cellW,rows* map.cellH);

        // When the map is smaller than the view, only the map's size is drawn.
        drawWidth = (short)Math.min(viewWidth, map.pixelWidth);
        drawHeight= (short)Math.min(viewHeight,map.pixelHeight);
        // Example: with a map 80 pixels wide and a view of 100, maxScrollX is -20, so padX becomes
        // 10 to centre the map and horizontal scrolling stays at 0.
        maxScrollX=(short)( map.pixelWidth-width);
        if (maxScrollX<0) 
        {
            padX=(short)(-maxScrollX>>1);
            maxScrollX=0;
        }
        else
        {
            padX=0;
        }
        maxScrollY=(short)( map.pixelHeight-height);
        if (maxScrollY<0) 
        {
            padY=(short)(-maxScrollY>>1);
            maxScrollY=0;
        }
        else
        {
            padY=0;
        }

        // Paints the whole buffer for the current scroll position.
        initWrap();
    }

    /**
     * In pixels.
     */
    private void scrollTo(int x,int y) 
    {
        // Clamps to 0..maxScroll; an unchanged position returns without repainting.
        if (x<0) x=0; else if (x>maxScrollX) x=maxScrollX;
        if (y<0) y=0; else if (y>maxScrollY) y=maxScrollY;

        if (x==scrollX && y==scrollY) return;

        // dx and dy are added to the buffer offsets, which moves the view's top-left inside the
        // wrapping buffer by the same distance.
        int dx=x-scrollX, dy=y-scrollY;

        scrollX =(short)x; scrollY =(short)y;
        tileX = (short)(scrollX/map.cellW);
        tileY = (short)(scrollY/map.cellH);

        // The old wrap cells are kept because the cells between the old and new wrap positions are
        // the ones that now show new tiles.
        byte oldTileWrapX = tileWrapX;
        byte oldTileWrapY = tileWrapY;

        pixelOffX += dx;
        // Floor division, also for negative offsets: with cellW 16, -1 gives 0/16-1 = -1, and -17
        // gives -16/16-1 = -2, matching floor(-17/16).
        if (pixelOffX>=0)
             tileWrapX = (byte)(pixelOffX/map.cellW);
        else tileWrapX = (byte)((pixelOffX+1)/map.cellW-1);

        pixelOffY += dy;
        if (pixelOffY>=0)
             tileWrapY = (byte)(pixelOffY/map.cellH);
        else tileWrapY = (byte)((pixelOffY+1)/map.cellH-1);

        // The cell shift is counted before the wraps below bring tileWrapX/Y back into range. All
        // corrections happen before any paintTiles call, because paintTiles reads tileWrapX,
        // tileWrapY, tileX and tileY.
        int shiftX = tileWrapX - oldTileWrapX;
        int shiftY = tileWrapY - oldTileWrapY;

        if (shiftX==0 && shiftY==0) return;

        // A shift of a full buffer width or height or more leaves no cell worth keeping.
        if (Math.abs(shiftX)>=cols
        ||  Math.abs(shiftY)>=rows)
        {
            // moved too far: repaint the whole buffer
            initWrap();
            return;
        }

        // column ranges of newly exposed tiles, over all rows
        byte x1=-1; int x2=-1;
        // A start of -1 marks a range as unused. x1..x2 and x3..x4 are buffer columns that get new
        // tiles in every row; x5..x6 and x7..x8 are the remaining columns, which need painting
        // only in newly exposed rows. Each range lies wholly on one side of the new tileWrapX.
        byte x3=-1; int x4=-1;

        // column ranges to use for newly exposed rows
        byte x5=-1; int x6=-1;
        byte x7=-1; int x8=-1;

        if (shiftX>0)
        { 
            // Example: cols 8, cellW 16, pixelOffX 120 so tileWrapX 7; dx 20 makes pixelOffX 140
            // and tileWrapX 8, which wraps to 12 and 0. Column 7 gets new tiles (x1..x2 = 7..7),
            // x3..x4 = 0..-1 is empty, and columns 0..6 are painted only in new rows.
            x1=oldTileWrapX;
            if (tileWrapX>=cols) 
            { 
                pixelOffX -= buffer.getWidth();
                tileWrapX-= cols;
                x2=cols-1;
                x3 = 0; x4=tileWrapX-1;

                x5 = tileWrapX; x6=oldTileWrapX-1;
            }
            else
            { 
                // With no wrap, columns oldTileWrapX..tileWrapX-1 are new, and the columns to
                // their left and right keep their tiles.
                x2=tileWrapX-1;
                x5 = 0; x6=oldTileWrapX-1;
                x7 = tileWrapX; x8=cols-1;
            }
        }
        else if (shiftX<0)
        {
            // Moving left, the new columns end just before the old wrap column; if the wrap drops
            // below 0, it re-enters from the right end of the buffer.
            x4=oldTileWrapX-1;
            if (tileWrapX<0)
            { 
                pixelOffX += buffer.getWidth();
                tileWrapX+= cols;
                x3 = 0; x2=cols-1;
                x1 = tileWrapX;

                x5 = oldTileWrapX; x6=tileWrapX-1;
            }
            else
            { 
                x3=tileWrapX;
                x5 = 0; x6=tileWrapX-1;
                x7=oldTileWrapX; x8=cols - 1; 
            }
        }
        else
        {
            // no change in x
            x5 = 0; x6=tileWrapX-1;
            // With no column shift, every column needs only its newly exposed rows, split at
            // tileWrapX.
            x7 = tileWrapX; x8=cols - 1;
        }

        // row ranges of newly exposed tiles
        byte y1=-1; int y2=-1;
        byte y3=-1; int y4=-1;
        // Rows follow the same scheme as columns: y1..y2 and y3..y4 are the buffer rows that now
        // show new map rows, -1 when unused.
        if (shiftY>0)
        {
            y1=oldTileWrapY;
            if (tileWrapY>=rows) 
            { 
                pixelOffY -= buffer.getHeight();
                tileWrapY -= rows;
                y2=rows-1;
                y3=0; y4 = tileWrapY-1;
            }
            else
            { 
                y2=tileWrapY-1;
            }
        }
        else if (shiftY<0)
        {
            y4=oldTileWrapY-1;
            if (tileWrapY<0)
            { 
                pixelOffY += buffer.getHeight();
                tileWrapY += rows;

                y3 = 0; 
                y2=rows-1; y1 = tileWrapY;
            }
            else
            {
                y3 = tileWrapY;
            }
        }


        if (x1 >= 0)
        {
            // Each new column range is painted in two parts split at tileWrapY, since one
            // paintTiles range must not cross the wrap row.
            paintTiles(x1, 0, x2, tileWrapY-1);
            paintTiles(x1, tileWrapY, x2, rows-1);
        }

        if (x3 >= 0)
        {
            paintTiles(x3, 0, x4, tileWrapY-1);
            paintTiles(x3, tileWrapY, x4, rows-1);
        }

        // New rows in the other columns. Cells already painted by the column pass are not
        // repainted, because x5..x8 cover exactly the columns outside x1..x4.
        if (y1 >= 0)
        {
            if (x5 >= 0)
            { 
                paintTiles(x5, y1, x6, y2);
            }
            if (x7 >= 0)
            { 
                paintTiles(x7, y1,x8, y2); 
            }
        }
        if (y3 >= 0)
        {
            if (x5 >= 0) 
            { 
                paintTiles(x5, y3, x6, y4); 
            }
            if (x7 >= 0) 
            { 
                paintTiles(x7, y3,x8, y4); 
            }
        }
    }


    /**
     * Center this view on a world position.
     * @param x new center.
     * @param y new center.
     */
    public final void centerOn(int x, int y) 
    {
        // Example: with a view 176 wide, padX 0 and x 300, the left edge becomes 212, which
        // scrollTo then clamps to 0..maxScrollX.
        x -= viewWidth >>1; x+=padX;
        y -= viewHeight>>1; y+=padY;
        scrollTo(x,y);
    }


    private void initWrap()
    {
        // With scrollX 300, cellW 16 and an 8-column, 128-pixel buffer, pixelOffX is 44 and
        // tileWrapX is 2, the same as tileX 18 modulo 8.
        pixelOffX = (short)(scrollX%buffer.getWidth());
        pixelOffY = (short)(scrollY%buffer.getHeight());

        tileWrapX = (byte)(pixelOffX/map.cellW); 
        // The four blocks below meet at the wrap cell, so none of them crosses it; a block with an
        // empty range returns at once inside paintTiles.
        tileWrapY = (byte)(pixelOffY/map.cellH);

        // up-left
        paintTiles(0, 0, tileWrapX-1, tileWrapY - 1);

        // up-right
        paintTiles(tileWrapX, 0, cols-1, tileWrapY - 1);

        // down-left
        paintTiles(0, tileWrapY, tileWrapX - 1, rows-1);

        // down-right
        paintTiles(tileWrapX, tileWrapY, cols-1, rows-1);
    }


    /**
     * Paint a range of buffer cells with the map tiles they currently show.
     */
    private void paintTiles(int x1, int y1, int x2, int y2)
    {
        // Empty ranges do nothing, such as x2 = tileWrapX-1 = -1 when the wrap column is 0.
        if (x1 > x2 || y1 > y2) return;

        int tx, ty;
        int dy, dx;
        int y3, y4, x3, x4;

        // Get pixel offset
        ty = y1 * map.cellH;

        // Buffer row to map row: on or after the wrap row, the map row is tileY + (y1 -
        // tileWrapY); before it, rows is added. With rows 8, tileWrapY 3 and tileY 10, buffer row
        // 3 shows map row 10 and buffer row 0 shows 15. The choice comes from y1 alone, so the
        // whole range must sit on one side of the wrap row.
        y3 = ( y1>= tileWrapY)
           ? (y1 + tileY-tileWrapY)
           : (y1 + tileY-tileWrapY+rows);
        y4 = ( y1>= tileWrapY)
           ? (y2 + tileY-tileWrapY)
           : (y2 + tileY-tileWrapY+rows);

        // Rows beyond the map's end are dropped, which happens when the buffer holds more rows
        // than remain below tileY.
        if (y4>=map.mapRows)
        { 
            y4 = map.mapRows-1; 
        }

        // Get pixel offset
        tx = x1 * map.cellW;
        // Columns map the same way as rows, using tileWrapX, tileX and cols.
        x3 = (x1>= tileWrapX)
           ? (x1 + tileX-tileWrapX)
           : (x1 + tileX-tileWrapX+cols);
        x4 = (x1>= tileWrapX)
           ? (x2 + tileX-tileWrapX)
           : (x2 + tileX-tileWrapX+cols);

        if (x4>=map.mapCols)
        { 
            x4 = map.mapCols-1; 
        }

        dy = ty;

        for (int y=y3; y<=y4; y++)
        {
            dx = tx;
            for (int x=x3; x<=x4; x++)
            {
                // Tiles are drawn into the buffer from the range's pixel position (tx from x1, ty
                // from y1), one cell per map tile.
                map.frames.drawTransformed(graphics,map.getTileType(x,y),dx,dy,
                                             map.getTileVariant(x,y));

                dx += map.cellW;
            }

            dy += map.cellH;
        }

        // Overlay pass, run only for maps with usedFlags: sprite cells anchored on nearby tiles
        // are drawn for overlay layers 0 to 2 in order, so a higher layer covers a lower one.
        if (map.usedFlags!=null)
        {
            // cw by ch is the buffer area just painted, used as the clip for every overlay draw.
            int cw =(x4-x3+1)*map.cellW;           //clipW
            int ch =(y4-y3+1)*map.cellH;           //clipH

            // sprite cells can reach into the region from neighbouring tiles
            int top = y3-map.scanUp;
            // The scan starts scanUp rows above. If that is above the map, top is clamped to 0 and
            // topY moves down by the same number of cells, so topY stays the buffer y of row top;
            // with y3 1 and scanUp 3, top is -2 and topY gains 2*cellH.
            int topY = ty-map.scanUp*map.cellH;
            if (top<0)
            {
                topY += -top*map.cellH;
                top = 0;
            }
            int bottom = y4+map.scanDown;
            if (bottom>=map.mapRows)
            {
                bottom = map.mapRows-1;
            }
            int left = x3-map.scanLeft;
            // left and leftX are clamped the same way as top and topY.
            int leftX = tx-map.scanLeft*map.cellW;
            if (left<0)
            {
                leftX += -left*map.cellW;
                left = 0;
            }
            int right = x4+map.scanRight;
            if (right>=map.mapCols)
            {
                right = map.mapCols-1;
            }

            for (int i=0; i<3; i++)
            {
                if (map.usedFlags[i])
                {
                    int forward = topY;
                    for (int y=top; y<=bottom; y++)
                    {
                        int across = leftX;
                        for (int x=left; x<=right; x++)
                        {
                            // Only tiles with bit 0x8000 set carry a sprite cell; the bits in
                            // 0x1E00, shifted down 9, give its index, 0 to 15, into spriteCells.
                            if ((map.tileData [x][y] & 0x8000) != 0) 
                            {
                                int cell = (map.tileData[x][y] & 0x1E00) >>> 9;

                                // A cell is drawn when its entry [5] names this overlay layer and
                                // its tile span overlaps the painted range: [2] columns wide plus
                                // [8] columns on each side, from [7] rows above the anchor row to
                                // [3] rows from it.
                                if (i == map.spriteCells[cell][5]
                                && x - map.spriteCells[cell][8] <= x4
                                && x + map.spriteCells[cell][2] + map.spriteCells[cell][8] > x3
                                && y - map.spriteCells[cell][7] <= y4
                                && y + map.spriteCells[cell][3] > y3)
                                {
                                    // Clipping to the painted region limits drawing to the cells
                                    // that were just repainted.
                                    graphics.setClip(tx, ty, cw, ch);
                                    int facing;
                                    if ((facing = map.getTileFacing(x, y)) == 0)
                                    {
                                        // Facing 0 draws a box of [2] by [3] cells, less [4]
                                        // pixels in height, at the anchor tile's buffer position.
                                        map.spriteSet.drawInBox
                                        (graphics, cell,
                                            across,
                                            forward,
                                            map.cellW * map.spriteCells[cell][2],
                                            map.cellH * map.spriteCells[cell][3] - map.spriteCells[cell][4],
                                            0,
                                            33);
                                    }
                                    else
                                    {
                                        // Other facings use a box widened by [8] cells on both
                                        // sides and raised by [7] cells.
                                        int w = map.cellW * (map.spriteCells[cell][2] + (map.spriteCells[cell][8] << 1));
                                        int h = map.cellH * (map.spriteCells[cell][3] + map.spriteCells[cell][7]) - map.spriteCells[cell][4];
                                        int sx = across - map.cellW * map.spriteCells[cell][8];
                                        int sy = forward - map.cellH * map.spriteCells[cell][7];
                                        // A box wholly inside the painted region is drawn
                                        // directly.
                                        if (sx >= tx && sy >= ty
                                        && sx + w <= tx + cw
                                        && sy + h <= ty + ch)
                                        {
                                            map.spriteSet.drawInBox(graphics, cell, sx, sy, w, h, facing, 33);
                                        }
                                        else
                                        {
                                            // compose in the scratch image, then copy back clipped
                                            sharedGraphics.setClip(0, 0, w, h);
                                            // The scratch image, clipped to the part of the box
                                            // inside the region, first receives the buffer pixels
                                            // under the box and then the sprite cell. Copying it
                                            // back clipped to the box within the region puts only
                                            // that part into the buffer. sharedImage must be at
                                            // least w by h, and 20 is TOP|LEFT.
                                            sharedGraphics.clipRect(tx - sx, ty - sy, cw, ch);
                                            sharedGraphics.drawImage(buffer, -sx, -sy, 20);
                                            map.spriteSet.drawInBox(sharedGraphics, cell, 0, 0, w, h, facing, 33);
                                            graphics.clipRect(sx, sy, w, h);
                                            graphics.drawImage(sharedImage, sx, sy, 20);
                                        }
                                    }
                                }
                            }
                            across+=map.cellW;
                        }
                        forward+=map.cellH;
                    }
                }
            }
            // Restores the full-buffer clip for later tile drawing.
            graphics.setClip(0,0,buffer.getWidth(),
                          buffer.getHeight());
        }
    }


    public final void repaintRegion(int x1, int y1, int x2, int y2) 
    {
        // Arguments are inclusive map tile coordinates; subtracting tileX/tileY makes them
        // relative to the view, and they are then clamped to the buffer's cols and rows.
        x1 -= tileX;
        y1 -= tileY;
        x2 -= tileX;
        y2 -= tileY;

        if (x1<0) x1=0;
        if (x2>=cols) x2=cols-1;
        if (y1<0) y1=0;
        if (y2>=rows) y2=rows-1;

        // Check to see if the area is valid
        if (x1>x2 || y1>y2) return;

        // A view-relative cell becomes a buffer cell by adding the wrap offset and subtracting
        // cols if it passes the end; tx1 wraps only when tx2 does, since tx1 <= tx2. Example: cols
        // 8, tileWrapX 6, view columns 1..3 give 7..9, and tx2 becomes 1, so tx1 > tx2.
        int tx1=x1+tileWrapX, tx2=x2+tileWrapX;
        int ty1=y1+tileWrapY, ty2=y2+tileWrapY;
        if (tx2>=cols) { tx2-=cols; if (tx1>=cols) tx1-=cols; }
        if (ty2>=rows) { ty2-=rows; if (ty1>=rows) ty1-=rows; }

        // A range split by the wrap is painted as the two ends of the buffer: in the example,
        // cells 0..1 and 7..7. When both axes are split, four blocks are needed.
        if (tx1>tx2)
        {
            if (ty1>ty2)
            {
            paintTiles(0,0,tx2,ty2);
            paintTiles(tx1,0,cols-1,ty2);
            paintTiles(0,ty1,tx2,rows-1);
            paintTiles(tx1,ty1,cols-1,rows-1);
            }
            else
            {
            paintTiles(0,ty1,tx2,ty2);
            paintTiles(tx1,ty1,cols-1,ty2);
            }
        }
        else
        {
            if (ty1>ty2)
            {
            paintTiles(tx1,0,tx2,ty2);
            paintTiles(tx1,ty1,tx2,rows-1);
            }
            else
            {
            paintTiles(tx1,ty1,tx2,ty2);
            }
        }
    }


    /**
     * Update Graphics with current image.
     * @param g Graphics for visual output.
     */
    public final void paint(Graphics g) 
    {
        // Clip save
        int clipHeight=g.getClipHeight(),
            clipWidth =g.getClipWidth(),
            clipX =g.getClipX(), 
            clipY =g.getClipY();

        int drawX = screenX + padX;
        int drawY = screenY + padY;

        // Intersects the caller's clip with the map part of the view, offset by the padding; the
        // saved clip is restored after the sprites.
        g.clipRect(screenX + padX, screenY + padY, 
                                   drawWidth,
                                   drawHeight);

        // the buffer wraps around, so copy it in four parts
        Engine.drawRegion(g,buffer,
                pixelOffX
                ,pixelOffY
                ,buffer.getWidth()-pixelOffX
                ,buffer.getHeight()-pixelOffY,
                drawX,
                drawY);

        // With a 128x96 buffer and offsets (44, 20), the first copy moves the 84x76 block at (44,
        // 20) to the top-left. This one moves the 84x20 strip at (44, 0) to 76 pixels lower, the
        // next moves the 44x20 corner to (84, 76), and the last moves the 44x76 strip at (0, 20)
        // to (84, 0).
        Engine.drawRegion(g,buffer,
                pixelOffX, 0, 
                buffer.getWidth()-pixelOffX,pixelOffY,
                drawX,
                drawY+buffer.getHeight()-pixelOffY);

        Engine.drawRegion(g,buffer,
            0, 0, 
            pixelOffX,pixelOffY,
            drawX+buffer.getWidth()-pixelOffX,
            drawY+buffer.getHeight()-pixelOffY);

        Engine.drawRegion(g,buffer,
            0,pixelOffY, 
            pixelOffX,buffer.getHeight()-pixelOffY,
            drawX+buffer.getWidth()-pixelOffX,
            drawY);


        // Screen position of map pixel (0, 0); sprite positions and overlay tiles are in map
        // pixels and are shifted by it.
        int xOrigo = drawX - scrollX;
        int yOrigo = drawY - scrollY;

        // overlay layers to paint again over the sprites of a layer
        boolean[] hasStuffBelow = new boolean[3];
        // hasStuffBelow copies the first three usedFlags, so usedFlags needs at least three
        // entries.
        if (map.usedFlags!=null)
        {
            System.arraycopy(map.usedFlags, 0, hasStuffBelow, 0, 3);
        }

        // Sprite layers 1 to 4 are drawn, each in the posY order from addSprite; layer 0 is not
        // drawn here.
        for (int z=1; z<=         4; z++)
        {
            if (map.usedFlags!=null)
            {
                // higher sprite layers are covered by fewer overlay layers
                switch (z)
                {
                    // Layers 1 and 2 share a case that clears overlay 0 only; layer 3 keeps only
                    // overlay 2, and layer 4 keeps none. A flag once cleared stays cleared for
                    // later layers.
                    case 1:

                    case 2:
                        hasStuffBelow[0]=   false;
                        hasStuffBelow[1]&=  true;
                        hasStuffBelow[2]&=  true;
                    break;

                    case 3:
                        hasStuffBelow[0]=   false;
                        hasStuffBelow[1]=   false;
                        hasStuffBelow[2]&=  true;
                    break;

                    case 4:
                        hasStuffBelow[0]=   false;
                        hasStuffBelow[1]=   false;
                        hasStuffBelow[2]=   false;
                    break;

                    default:
                    break;
                }
            }

            for (int i=0; i<sprites[z].length; ++i) 
            {
                sprites[z][i].draw(g, xOrigo, yOrigo);

                if (map.usedFlags!=null)
                {
                    // Layer 4 sprites get no overlay.
                    if (z>=4) 
                        continue;

                    // The current clip is saved, and intersecting it with the sprite's box limits
                    // the overlay redraw to the pixels the sprite just covered.
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();

                    g.clipRect(sprites[z][i].posX + sprites[z][i].minX + xOrigo,
                               sprites[z][i].posY + sprites[z][i].minY + yOrigo,
                               sprites[z][i].getWidth(),
                               sprites[z][i].getHeight());

                    // tiles covered by the sprite
                    int x1t=(sprites[z][i].posX + sprites[z][i].minX)/map.cellW;
                    // Map tiles under the sprite's box, inclusive: a box at x 40, 20 wide, with
                    // cellW 16, covers columns 2 to 3, since (40+19)/16 = 3.
                    int y1t=(sprites[z][i].posY + sprites[z][i].minY)/map.cellH;
                    int x2t=(sprites[z][i].posX + sprites[z][i].minX + sprites[z][i].getWidth() -1 
                      )/map.cellW;
                    int y2t=(sprites[z][i].posY + sprites[z][i].minY + sprites[z][i].getHeight() -1
                      )/map.cellH;

                    if (hasStuffBelow[0])
                    {
                    paintLayer(g, xOrigo,yOrigo, x1t,y1t, x2t,y2t, 0);
                    }

                    if (hasStuffBelow[1])
                    {
                        // For layer 2, the overlay-1 range starts at posY/cellH rounded to the
                        // nearest row: with cellH 16, posY 37 gives row 2 (remainder 5, 10 < 16)
                        // and posY 45 gives row 3 (remainder 13, 26 >= 16).
                        if (z == 2)
                        {
                            // start from the row nearest to the sprite's position
                            paintLayer(g, xOrigo,yOrigo, x1t,
                                sprites[z][i].posY/map.cellH
                                + ( (sprites[z][i].posY%map.cellH<<1) >= map.cellH?1:0),
                                x2t,y2t, 1);
                        }
                        else
                        {
                            paintLayer(g, xOrigo,yOrigo, x1t,y1t, x2t,y2t, 1);
                        }
                    }

                    if (hasStuffBelow[2])
                    {
                        paintLayer( g, xOrigo,yOrigo, x1t,y1t, x2t,y2t, 2 );
                    }

                    // Returns to the clip saved before this sprite, which is the view rectangle.
                    g.setClip(cx, cy, cw, ch);
                }
            }
        }

        // Clip restore
        g.setClip(clipX, clipY, 
                  clipWidth, clipHeight);

        // Paint left and right hand borders
        if ((padX > 0))
        {
           // Black bars fill the padding around a map smaller than the view: left and right strips
           // when padX > 0.
           g.setColor(0); // black
           g.fillRect(screenX, screenY + padY, padX, viewHeight - padY);
           g.fillRect(screenX + viewWidth - padX,
                      screenY, padX, viewHeight - padY);
        }
        
        // Paint top and bottom borders
        if ((padY > 0))
        {
           // Top and bottom strips are drawn when padY > 0.
           g.setColor(0); // black
           g.fillRect(screenX, 
                      screenY, padX + drawWidth, padY);
           g.fillRect(screenX + padX,
                      screenY + viewHeight - padY, padX + drawWidth, padY);
        }
    }

    /**
     * Paint the sprite cells of one overlay layer that reach into a tile range.
     */
    private void paintLayer(Graphics g, int xOrigo,int yOrigo,
    
           int x1t,int y1t, int x2t,int y2t, int layerInt)
    {
        // widen by how far sprite cells can reach, clamped to the map
        int top = y1t - map.scanUp;
        // Rows and columns outside the map are clamped off; y and leftX are screen positions of
        // row top and column left, shifted from map pixels by yOrigo/xOrigo.
        if (top<0) 
        {
            top=0;
        }
        int y = yOrigo + top*map.cellH;

        int bottom = y2t + map.scanDown;
        if (bottom>=map.mapRows)
        {
            bottom=map.mapRows-1;
        }

        int left = x1t - map.scanLeft;
        if (left<0) 
        {
            left=0;
        }
        int leftX = xOrigo + left*map.cellW;

        int right = x2t + map.scanRight;
        if (right>=map.mapCols)
        {
            right=map.mapCols-1;
        }

        for (int Y=top; Y<= bottom; Y++)
        {
            int x3 = leftX;

            for (int x=left; x<=right; x++)
            {
                // Cells are chosen as in paintTiles: flagged tiles whose cell's [5] equals
                // layerInt and whose span overlaps x1t..x2t, y1t..y2t. The draw uses the tile's
                // facing and the unwidened box at the anchor tile, clipped by the caller.
                if ((map.tileData [x][Y] & 0x8000) != 0)
                {
                    int cell = (map.tileData [x][Y] & 0x1E00) >>> 9;
                    if (layerInt==map.spriteCells[cell][5]
                    && x - map.spriteCells[cell][8] <= x2t
                    && x + map.spriteCells[cell][2] + map.spriteCells[cell][8] > x1t
                    && Y - map.spriteCells[cell][7] <= y2t
                    && Y + map.spriteCells[cell][3] > y1t)
                    {
                        map.spriteSet.drawInBox
                        (g, cell, 
                            x3,
                            y,
                            map.cellW * map.spriteCells[cell][2],
                            map.cellH * map.spriteCells[cell][3] - map.spriteCells[cell][4],
                            map.getTileFacing            (x  , Y  ), 
                            33);
                    }
                }
                // x3 and y advance one cell per column and row, so they stay the screen position
                // of tile (x, Y).
                x3 += map.cellW;
            }
            y+= map.cellH;
        }
    }
}
