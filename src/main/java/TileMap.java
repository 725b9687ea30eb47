import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of one level: packed tile grid, big multi-cell items from the sprite set, seven sprite
 * layers and the viewports that draw them. A layout or sprite set is parsed again only when a
 * level switches to a different one.
 */
public final class TileMap {

	
	public Pose[] tileLayers;
	
	
	public ImageGroup frames;
	
	
	/**
	 * Indexed [column][row]. Bits 0-6 tile type, bit 7 set by the modified-tiles list, bit 8
	 * solid, bits 9-12 kind (big-item index on a leading tile), bit 13 hidden, bit 14 locked, bit
	 * 15 leading tile of a big item.
	 */
	public short[][] tileData;
	
	private byte[] tileTypes;
	
	private byte layoutId = -1; 
	
	private byte setId = -1; 
	
	
	public byte scanUp, scanDown, scanLeft, scanRight, scratchCols, scratchRows;
		
	
	public boolean[] usedFlags;
	
	
	public short mapCols, mapRows;
	
	
	public byte cellW, cellH;
	
	
	public int pixelWidth, pixelHeight;
	
	
	public Actor[] sprites;
	
	
	public ImageGroup spriteSet;
	
	
	/**
	 * Nine bytes per cell: image set, image index, width and height in cells, vertical offset,
	 * usedFlags index, frame, then two nibbles from the level's per-cell table.
	 */
	public byte[][] spriteCells;
	
	
	public Actor[][] layerSprites;
	
	
	public ScrollLayer[] viewports = new ScrollLayer[0];
	
	
	private Actor probeSprite;
	
	
	private Image[] images;
	
	private byte[][] chunks;
	
	private short[] sectionOffsets;
	
	/**
	 * Start of each image set in the flat image array, as running sums of the per-set counts:
	 * counts 5, 3, 4 give starts 0, 5, 8.
	 */
	private static short[] imageStarts;

	
	public TileMap() {

		// read in main config pack file
		byte[]	b						= Engine.readResource("/gameconfig");
		int		off						= 0;
		// number of traversal types
		int		numTraversalTypes		= (b[ off++ ] & 0xFF);

		// read in generic tile pose
		tileLayers = new Pose[4];	// base pose plus up to three transformed copies
		tileLayers[ 0 ] = new Pose();

		int idx = 0;
		while(idx < numTraversalTypes)
		{
			// Each traversal type takes 9 bytes: a byte, a 4-byte int, then four bytes.
			tileLayers[0].addPart(b[off], Engine.readInt(b, off+1), new byte[] {b[off + 5], b[off + 6], b[off + 7], b[off + 8]});
			idx++;
			off += 9;
		}

		// read in the offsets of the different sections, for later reference
		int numSections = (b[ off++ ] & 0xFF);
		sectionOffsets = new short[ numSections ];
		for ( int i = 0; i < sectionOffsets.length; i++ ) {
			// Section offsets are one byte each, so no section can start past chunk 255.
			sectionOffsets[ i ] = (short)( b[ off++ ] & 0xFF );
		}

		int numImageSets = (b[ off++ ] & 0xFF);
		imageStarts = new short[ numImageSets ];
		int imgCnt = 0;
		for ( int i = 0; i < imageStarts.length; i++ ) {
			imageStarts[ i ] = (short)imgCnt;
			imgCnt += (b[ off++ ] & 0xFF);
		}

		Engine.openPack("/img.pak");
		images = new Image[ Engine.packEntries.length ];		
		Engine.openPack("/img.pak");
		for ( int i = 0; i < images.length; i++ ) {			
			images[ i ] = Engine.loadImage(i);
		}
		Engine.closePack();
		
		// allocate memory for the different sprite info lists
		initSpriteLists();
		
		// probe actor with a single one-by-one pose part
		probeSprite = new Actor();
		probeSprite.currentPose = new Pose();
		probeSprite.currentPose.addPart(0, 0, new byte[] {0, 0, 1, 1});
	}
	
	
	public final byte[] loadLevel( int index ) { 
		
		// clear old (un)viewport(s) from cache
		clearViewports();
		
		// allocate memory for the different sprite info lists
		initSpriteLists();
		
		// clear old map
		clearMapState();
		
		// clear active sprites
		sprites = null;
		
		// read in level config pack file
		chunks = Engine.openPack("/config.pak");
		
		Engine.closePack();

		// create a sprite box that is sure to be large enough
		sprites = new Actor[ chunks.length - sectionOffsets[ 3 ] ];

		byte[] b = chunks[ index ];
				
		// Header shorts: k locates the modified-tiles list, k5 the exceptional tiles, k2 and k3
		// bound the returned block (k3 also starts the per-cell nibbles), k4 the sprite type list.
		int k = Engine.readShort(b, 0) & 0xFFFF;

		int k5 = Engine.readShort(b, 2) & 0xFFFF;

		int k2 = Engine.readShort(b, 4) & 0xFFFF;
	
		int k3 = Engine.readShort(b, 6) & 0xFFFF;
	
		int k4 = Engine.readShort(b, 8) & 0xFFFF;
		

		// check if layout has to be reloaded
		int levelLayout = b[ 10 ];
		// Low five bits of byte 10 select the layout; its upper bits go to setLayerFlags.
		levelLayout = levelLayout & 0x1F;
		
		// only update if new layout differs from old
		if ( this.layoutId != levelLayout ) {
			clearTileData();
		}
		byte[] layoutData = chunks[ sectionOffsets[ 1 ] + levelLayout ];

		int levelSpriteSet = b[ 11 ];
		// only update if new sprite set differs from old
		if ( this.setId != levelSpriteSet ) {
			clearSprites();
		}
		byte[] spriteSetData = (levelSpriteSet != -1) ? 
				   chunks[ sectionOffsets[ 2 ] + levelSpriteSet ] : 
				   null;

		// load sprites

		byte[][] spriteData = new byte[ chunks.length - sectionOffsets[ 3 ] ][];
		System.arraycopy( chunks, sectionOffsets[ 3 ], spriteData, 0, spriteData.length );

		// Sprite chunks were copied out above, so the pack table is no longer needed.
		chunks = null;

		int idx = k4;

		byte count = b[ idx++ ];
		
		for ( int i = 0; i < count; i++ ) {

			byte type = b[ idx++ ];

			// The first byte of a sprite chunk selects its image set.
			sprites[ type ] = Actor.create( spriteData[ type ], images, imageStarts[ spriteData[ type ][ 0 ] ] );
		}

		// load layout
		byte c = layoutData[ 0 ];
		// layoutId still holds the old value here; it is updated only after the new layout is
		// parsed.
		if ( this.layoutId != levelLayout ) {
			idx = 1;

			// collect the layout's tile images
			frames = new ImageGroup();

			int added = 0;
			// Layout entries are triples: image set, first image in it, image count. c is the
			// total tile count.
			while ( added < c ) {

				for ( int j = 0; j < layoutData[ idx + 2 ]; j++ ) {

					frames.add( images[ imageStarts[ layoutData[ idx ] ] + ( layoutData[ idx + 1 ] & 0xFF ) + j ] );
					added++;
				}

				idx += 3;
			}

			// get tile types
			this.tileTypes = new byte[ c ];

			for ( int i = 0; i < c; i++ ) {

				// Two tile types per byte, high nibble first: byte 0x3A gives type 3 to an even
				// tile and 10 to the odd one after it.
				tileTypes[ i ] = (byte)( ( i & 1 ) == 0 ?
							                 ( ( layoutData[ idx ] & 0xFF ) >>> 4 ) :
							                 ( layoutData[ idx++ ] & 0x0F ) );
			}

			this.layoutId = (byte)levelLayout;
		}

		// load sprite data, if an active sprite is present and the set changed 
		if ( spriteSetData != null ) {

			if ( this.setId != levelSpriteSet ) {

				int cellCount = spriteSetData[ 0 ];
				allocSpriteCells( cellCount );

				// parse sprite cells
				spriteSet = new ImageGroup();

				idx = 1;

				for ( int i = 0; i < cellCount; i++ ) {

					int e = Engine.readInt( spriteSetData, idx );
					
					// Packed cell, high to low: 4 bits image set, 8 bits image index, 3 bits width
					// and 3 bits height in cells, 6 bits vertical offset, 2 bits usedFlags index,
					// 5 bits frame.
					spriteCells[ i ][ 0 ] = (byte)( ( e & 0x78000000 ) >>> 27 ); 
					spriteCells[ i ][ 1 ] = (byte)( ( e & 0x7F80000 ) >>> 19 ); 
					spriteCells[ i ][ 2 ] = (byte)( ( e & 0x70000 ) >>> 16 );
					spriteCells[ i ][ 3 ] = (byte)( ( e & 0xE000 ) >>> 13 );
					spriteCells[ i ][ 4 ] = (byte)( ( e & 0x1F80 ) >>> 7 );
					spriteCells[ i ][ 5 ] = (byte)( ( e & 0x60 ) >>> 5 );
					spriteCells[ i ][ 6 ] = (byte)( ( e & 0x1F ) >>> 0 );

					spriteSet.add( images[ imageStarts[ spriteCells[ i ][ 0 ] ] + 
					                     spriteCells[ i ][ 1 ] ] );

					idx += 4;
				}
			}

			// usedFlags exists only when the level has a sprite set. placeSprite writes it, so
			// exceptional tiles need one, with an entry for each value of the two-bit index.
			usedFlags = new boolean[ 4 ];
		}

		this.setId = (byte)levelSpriteSet;

		// map header
		this.scanUp = (byte)( ( b[ 12 ] & 0xF0 ) >>> 4 );
		this.scanDown = (byte)( ( b[ 12 ] & 0x0F ) >>> 0 );
		this.scanLeft = (byte)( ( b[ 13 ] & 0xF0 ) >>> 4 );
		this.scanRight = (byte)( ( b[ 13 ] & 0x0F ) >>> 0 );

		this.scratchCols = b[ 14 ];
		this.scratchRows = b[ 15 ];

		// map information
		this.mapCols = (short)( b[ 16 ] & 0xFF );
		this.mapRows = (short)( b[ 17 ] & 0xFF );
		this.cellW = b[ 18 ];
		this.cellH = b[ 19 ];

		// pixel dimensions
		this.pixelWidth = mapCols * cellW;
		this.pixelHeight = mapRows * cellH;

		// tile data
		this.tileData = new short[ mapCols ][ mapRows ];
		// The grid starts at byte 20, stored row by row, one byte per tile: low 7 bits type, high
		// bit solid.
		idx = 20;

		for ( int r = 0; r < mapRows; r++ ) {
			for ( int c2 = 0; c2 < mapCols; c2++ ) {

				// tile type and solid flag
				tileData[ c2 ][ r ] = (short)( b[ idx ] & 0x7F );
				if ( ( b[ idx++ ] & 0x80 ) != 0 ) tileData[ c2 ][ r ] |= 0x0100;

				// tile kind from the layout's type table
				this.tileData[ c2 ][ r ] |= this.tileTypes[ ( ( this.tileData[ c2 ][ r ] & 0x007F ) >>> 0 ) ] << 9;
			}
		}

		// modified tiles
		idx = k;

		k = Engine.readShort(b, idx);

		idx += 2;

		for ( int i = 0; i < k; i++ ) {

			// Each entry is a column byte, then a row byte.
			tileData[ b[ idx ] & 0xFF ][ b[ idx + 1 ] & 0xFF ] |= 0x80;
			idx += 2;
		}
		
		// create exceptional tiles
		idx = k5;

		k = Engine.readShort(b, idx);

		idx += 2;

		int i = 0;
		// k counts placed tiles, not entries: one entry with 3 columns and 2 rows uses up 6.
		while ( i < k ) {

			// Flags: 0x80 a column count follows, 0x40 a row count follows, 0x20 locked, 0x10
			// hidden, low four bits the sprite cell.
			byte flags = b[ idx++ ];

			// plural horizontally?
			int numCols;
			if ( ( flags & 0x80 ) == 0 ) {
				numCols = 1;
			}
			else {

				numCols = b[ idx++ ] & 0xFF;
			}

			// plural vertically?
			int numRows;
			if ( ( flags & 0x40 ) == 0 ) {
				numRows = 1;
			} 
			else {

				numRows = b[ idx++ ] & 0xFF;
			}

			// tile index in map grid
			int x2 = b[ idx++ ] & 0xFF;
			int y2 = b[ idx++ ] & 0xFF;

			// update cache
			int type = ( flags & 0x0F );
			boolean locked = ( flags & 0x20 ) != 0;
			boolean hidden = ( flags & 0x10 ) != 0;
			byte[] spriteInfo = spriteCells[ type ];

			for ( int j = 0; j < numRows; j++ ) {

				int x3 = x2;

				for ( int h = 0; h < numCols; h++ ) {

					placeSprite( type, x3, y2 );
					setTileLockedFlag( locked, x3, y2 );
					setTileHidden( hidden, x3, y2 );

					// go to next tile right
					x3 += spriteInfo[ 2 ];
					i++;
				}

				y2 += spriteInfo[ 3 ];
			}
		}

		// extract the trailing data block
		byte[] z = new byte[ k3 - k2 ];

		System.arraycopy( b, k2, z, 0, z.length );

		if ( spriteCells != null ) {

			idx = k3;

			for ( int j = 0; j < spriteCells.length; j++ ) {

				// One byte per sprite cell from k3: high nibble to slot 7, low nibble to slot 8.
				spriteCells[ j ][ 7 ] = (byte)( ( b[ idx ] >> 4 ) & 0x0F );
				spriteCells[ j ][ 8 ] = (byte)( ( b[ idx ] ) & 0x0F );
				idx++;
			}
		}

		// adapt layers for transforms visible in the current level
		setLayerFlags( b[ 10 ] >> 4 );
		
		return z;
	}

	/**
	 * b[0] is the total instance count, then groups of type and count, each instance giving
	 * column, row and a flags byte. Every group needs a non-zero count, since the loop ends only
	 * when the total reaches zero.
	 */
	public final void placeSprites( byte[] b ) {

		// create tile entities
		int idx = 1;
		int remaining = b[ 0 ];
		int type;
		byte count;
		while ( remaining > 0 )
		{
			type = b[ idx++ ];
			count = b[ idx++ ];

			for ( int i = 0; i < count; i++ ) {

				Actor e = sprites[ type ].copy();
				
				// Cell centre in 1/64 units: column 3 with 16-pixel cells gives (48 + 8) << 6 =
				// 3584.
				e.moveTo((((b[ idx ] & 0xFF) * cellW) + (cellW >> 1)) << 6, (((b[ idx + 1 ] & 0xFF) * cellH) + (cellH >> 1)) << 6);

				idx += 2;

				e.stepBits = (byte)( b[ idx ] & 0x03 );
				idx++;

				// The instance's layer is taken from its animSpeed field.
				addSprite( e.animSpeed, e );
			}
			remaining -= count;
		}
	}

	private void setLayerFlags( int levelTransform ) {

		// update/free layers
		for ( int h = 1; h < 4; h++ ) {

			// Layer h is kept only while its bit is requested; otherwise it is dropped.
			if ( ( levelTransform & ( 1 << h ) ) != 0 ) {
				if ( tileLayers[ h ] == null ) {

					// allocate a transformed copy of the base pose
					tileLayers[ h ] = tileLayers[ 0 ].copy();
					// Transforms around the cell centre, in 1/64 units.
					tileLayers[ h ].transform(h, (cellW << 6) >> 1, (cellH << 6) >> 1);
				}
			} else {

				if ( tileLayers[ h ] != null ) {

					tileLayers[ h ] = null;
				}
			}
		}
	}

	public final ScrollLayer addViewport() {
		
		// create new viewport
		ScrollLayer[] a =  new ScrollLayer[ viewports.length + 1 ];
		System.arraycopy( viewports, 0, a, 0, viewports.length);
		viewports = a;
		viewports[ viewports.length - 1 ] = new ScrollLayer( this ); 
		
		return viewports[ viewports.length - 1 ];
	}
	
	
	public final void clearViewports() {
		
		// clear (un)viewport(s) cache
		ScrollLayer.resetCache();
		
		// empty list of viewports
		viewports = new ScrollLayer[ 0 ];
	}

	public final void paint( Graphics g ) { 
		   
		// let each viewport render itself
		int i = 0;
		int t = 0;			
		
		while ( i < viewports.length ) {							
			
			// let viewports get their information automatically from this tile map
			viewports[ i ].clearSprites();								
			// Sprite lists are rebuilt from all seven layers every frame, lowest layer first.
			t = 0;	
			while ( t < layerSprites.length ) {
				int x = 0;			
				while ( x < layerSprites[ t ].length ) {					
					viewports[ i ].addSprite( layerSprites[ t ][ x ], layerSprites[ t ][ x ].scale );
					x++;												
				}			
				t++;	
			}							
			viewports[ i ].paint( g );
			i++;
		}
	}
	
	
	private void clearTileData() {
		
		this.frames = null;
		this.tileTypes = null;
	}

	
	private void clearMapState() {
		
		this.tileData = null;
		this.scanUp = this.scanDown = this.scanLeft = this.scanRight = this.scratchCols = this.scratchRows = 0;
		this.usedFlags = null;
		this.mapCols = this.mapRows = this.cellW = this.cellH = 0;
		this.pixelWidth = this.pixelHeight = 0;
	}
	
	
	public final int getTileType( int x, int y ) {
		
		return ( tileData[ x ][ y ] & 0x007F ) >>> 0;
	}
	
	
	public final void setTileType( int tileType, int x, int y ) {
		
		this.tileData[ x ][ y ] = (short)Engine.setBits( tileData[ x ][ y ], tileType, 0x007F, 0 );
	}
	
	
	public final int getTileVariant( int x, int y ) {
		
		return ( tileData[ x ][ y ] & 0x0180 ) >>> 7;
	}
	
	
	public final boolean isSolid( int x, int y ) {
		
		return ( this.tileData[ x ][ y ] & 0x0100 ) != 0;
	}
	
	
	public final void setSolid( boolean solid, int x, int y ) {
		
		this.tileData[ x ][ y ] = (short)Engine.setFlag( this.tileData[ x ][ y ], solid, 0x0100 );
	}
	
	
	public final int getTileFrame( int x, int y ) {

		// On a big item's leading tile the frame comes from the item's cell, not from the kind
		// bits.
		if ( ( tileData[ x ][ y ] & 0x8000 ) == 0 ) {

			// cell tile
			return ( tileData[ x ][ y ] & 0x1E00 ) >>> 9;
		}
		// big tile
		return this.spriteCells[ this.getTileSpriteIndex( x, y ) ][ 6 ];
	}

	
	public final void setTileFrame( int frame, int x, int y ) {
		
		this.tileData[ x ][ y ] = (short)Engine.setBits( this.tileData[ x ][ y ], frame, 0x1E00, 9 );
	}
	
	
	public final int getTileFacing( int x, int y ) {
		
		return ( tileData[ x ][ y ] & 0x6000 ) >>> 13;
	}
	
	
	public final boolean isTileLocked( int x, int y ) {
		
		return ( tileData[ x ][ y ] & 0x4000 ) != 0;
	}
	
	
	private void setTileLockedFlag( boolean lock, int x, int y ) {
		
		this.tileData[ x ][ y ] = (short)Engine.setFlag( this.tileData[ x ][ y ], lock, 0x4000 );
	}
	
	
	private void setTileHidden( boolean hide, int x, int y ) {
		
		this.tileData[ x ][ y ] = (short)Engine.setFlag( this.tileData[ x ][ y ], hide, 0x2000 );
	}
	
	
	private int getTileSpriteIndex( int x, int y ) {
		
		return ( tileData[ x ][ y ] & 0x1E00 ) >>> 9;
	}
	
	
	private void placeSprite( int spriteIndex, int c, int r ) {
		
		// A negative index removes the big item whose leading tile is at (c, r). Otherwise (c, r)
		// becomes the item's top-left tile. Covered cells are clipped at the map edge.
		if ( spriteIndex >= 0 ) {

			// big item to be placed?
			this.usedFlags[ this.spriteCells[ spriteIndex ][ 5 ] ] = true;

			// set properties in map
			int sc = this.spriteCells[ spriteIndex ][ 2 ];
			int sr = this.spriteCells[ spriteIndex ][ 3 ];

			int c2 = Math.min( c + sc, this.mapCols ) - 1;
			int r2 = Math.min( r + sr, this.mapRows ) - 1;

			// big
			this.tileData[ c ][ r ] = 
				(short)Engine.setFlag( this.tileData[ c ][ r ], true, 0x8000 ); 

			// leading tile
			this.tileData[ c ][ r ] = 
				(short)Engine.setBits( this.tileData[ c ][ r ], spriteIndex, 0x1E00, 9 );

			for ( int h = r2; h >= r; h-- ) {

				for ( int i = c2; i >= c; i-- ) {

					// every covered tile except the leading one
					if ( !( i == c && h == r ) ) {

						// set proper tile variants
						this.setTileFrame( this.spriteCells[ spriteIndex ][ 6 ], i, h );
					}
				}
			}
		} 
		else { // delete existing item
			
			// From here spriteIndex is the removed item's, so the repaint below uses its image
			// size.
			spriteIndex = this.getTileSpriteIndex( c, r );

			// set properties in map
			int sc = this.spriteCells[ spriteIndex ][ 2 ];
			int sr = this.spriteCells[ spriteIndex ][ 3 ];

			int c2 = Math.min( c + sc, this.mapCols ) - 1;
			int r2 = Math.min( r + sr, this.mapRows ) - 1;

			this.tileData[ c ][ r ] = 
				(short)Engine.setFlag( this.tileData[ c ][ r ], false, 0x8000 );

			for ( int h = r2; h >= r; h-- ) {

				for ( int i = c2; i >= c; i-- ) {

					this.resetTileKind( i, h );
				}
			}
		}

		// repaint the cells covered by the sprite image
		int w = this.spriteSet.getWidth( spriteIndex );
		int h = this.spriteSet.getHeight( spriteIndex );

		// The image is centred over the item's width and bottom-aligned above its offset: c 3,
		// width 2, 16-pixel cells and a 24-pixel image give x = 48 + 4 = 52.
		int x = c * this.cellW + ( ( this.spriteCells[ spriteIndex ][ 2 ] * this.cellW ) - w >> 1 );
		int y = ( r + this.spriteCells[ spriteIndex ][ 3 ] ) * this.cellH - h - this.spriteCells[ spriteIndex ][ 4 ];

		// Converted back to cells and clamped to the map for repainting.
		c = Math.max( x / this.cellW, 0 );
		r = Math.max( y / this.cellH, 0 );
		int c2 = Math.min( ( x + w - 1 ) / this.cellW, this.mapCols - 1 );
		int r2 = Math.min( ( y + h - 1 ) / this.cellH, this.mapRows - 1 );

		markDirty( c, r, c2, r2 );
	}
	
	
	private void resetTileKind( int c, int r ) {
		
		// remove big item from map
		this.setTileFrame( this.tileTypes[ this.getTileType( c, r ) ], c, r );
	}
	
	
	public final void markDirty( int c, int r, int c2, int r2 ) {

		// redraw the region in all viewports of this tile map
		for ( int h = this.viewports.length - 1; h >= 0; h-- ) {

			// viewport redraws its region
			this.viewports[ h ].repaintRegion( c, r, c2, r2 );
		}
	}
	
	
	private void clearSprites() {
		
		this.spriteSet = null;
		this.allocSpriteCells( 0 );
	}
	
	
	private void allocSpriteCells( int spriteCount ) {
		
		this.spriteCells = new byte[ spriteCount ][ 9 ];
	}
	
	
	public final void addSprite( int layer, Actor e ) {
		
		int idx = this.layerSprites[ layer ].length;

		this.layerSprites[ layer ] = Actor.insertSlots( this.layerSprites[ layer ], idx, 1 );
		
		this.layerSprites[ layer ][ idx ] = e;
	}
	
	
	public final void removeSprite( int layer, int idx ) {
		
		this.layerSprites[ layer ] = Actor.insertSlots( this.layerSprites[ layer ], idx, -1 );
	}
	
	
	private void initSpriteLists() {
		
		// create room for sprite lists needed
		this.layerSprites = new Actor[ 7 ][ 0 ];
	}
	
	
	public final void clearSpriteList( int layer ) {
		
		this.layerSprites[ layer ] = new Actor[ 0 ];
	}
	
	
	/**
	 * Moves e by its velocity in 1/64 units, colliding with tiles, layer 3 and optionally layer
	 * hurtMask (-1 for none). Returned flags: 0x01 blocked right, 0x02 left, 0x04 down, 0x08 up,
	 * 0x10 touched a hurtMask sprite. getEventsOnly stops at the first contact.
	 */
	public final int moveSprite( Actor e, int hurtMask, boolean getEventsOnly ) {
		
		int collisions = 0;

		// Nothing can collide while the whole-unit position stays the same.
		if ( GeoMath.unitsOf( e.worldX + e.deltaX ) == e.posX && 
			 GeoMath.unitsOf( e.worldY + e.deltaY ) == e.posY ) {
			
			// whole-unit position does not change, just apply the velocity
			e.moveByVelocity();
			return collisions;
		}
		
		int oldX, oldY, spX, spY;
		
		oldX = e.worldX;
		oldY = e.worldY;
		spX = e.deltaX;
		spY = e.deltaY;
		int stepX, stepY;
			 
		// needed for coordinates borders check
		int absSpX = Math.abs( spX );
		int absSpY = Math.abs( spY );
		
		int moveDelta = Math.max( absSpX, absSpY );
		
		// decide on movement delta of smaller axis
		stepX = GeoMath.safeRatio( spX, moveDelta );
		stepY = GeoMath.safeRatio( spY, moveDelta );
		
		int steps = 1;
		int px = spX, py = spY;
		
		// moving further than the pose size in one go?
		if ( absSpX > ( e.currentPose.partWidth( 0 ) << 6 ) || 
			 absSpY > ( e.currentPose.partHeight( 0 ) << 6 ) ) {
			
			// split the movement into smaller steps
			steps += Math.max( absSpX / ( e.currentPose.partWidth( 0 ) << 6 ), 
							   absSpY / ( e.currentPose.partHeight( 0 ) << 6 ) );
			px = spX / steps;
			py = spY / steps;
		}

		int cx, cy;
		for ( int i = 0; i <= steps; i++ ) {
			
			// last step?
			if ( i == steps ) {
				
				// remaining x or y delta still != 0?
				px = spX % steps;
				py = spY % steps;
				
				if ( ( px == 0 ) && ( py == 0 ) ) {
					
					return collisions;
				}
			}
			
			// potential new coordinates!
			cx = oldX + px;
			cy = oldY + py;
			
			int dx = stepX;
			int dy = stepY;
			int substeps = Math.max( Math.abs( px ), Math.abs( py ) ) >> 6;
			
			// set when a collision stopped the movement
			boolean stop = false;

			// try the full step first
			e.moveTo( cx, cy ); 

			// set correct boolean value depending on sprite->actor relation
			if ( collidesWithTiles( e, 0, -1, false ) ||
				 collidesWith( e, 0, this.layerSprites[ 3 ], 0, false ) ||
				 ( hurtMask != -1 && collidesWith( e, 0, this.layerSprites[ hurtMask ], 0, false ) ) ) {
				
				// put sprite back at its original position
				e.moveTo( oldX, oldY );

				// advance in unit steps to find the point of contact
				for ( int j = 0; j <= substeps; j++ ) {
					
					// last move?
					if ( j == substeps ) {
						
						// adjust stepping
				    		if ( dx != 0 ) 
				    			dx = px % stepX;
				    		if ( dy != 0 ) 
				    			dy = py % stepY;
					}
					
					if ( ( dx == 0 ) && ( dy == 0 ) ) {
						
						break;
					}
					
					// keep old position for later
					short oldPosX = e.posX;
					short oldPosY = e.posY;
					
					e.moveBy( dx, dy );
					
					boolean xMove = ( e.posX != oldPosX );
					boolean yMove = ( e.posY != oldPosY );
					
					if ( xMove || yMove ) {
						
						// An axis flag is cleared only when the unit position changed on that
						// axis.
						if ( xMove ) { 
							collisions &= ~( 0x03 );
						}
						if ( yMove ) {
							collisions &= ~( 0x0C );
						}
						
						boolean spriteCollide;
						
						if ( ( spriteCollide = ( ( hurtMask != -1 ) && 
								             collidesWith( e, 0, this.layerSprites[ hurtMask ], 0, true ) ) ) ) {
							
							// set flags returned
							collisions |= 0x10;
						}

						if ( spriteCollide || collidesWithTiles( e, 0, 1, true ) || 
							 collidesWith( e, 0, this.layerSprites[ 3 ], 0, true ) ) {

							// undo the x part of the step
							e.moveBy( -dx, 0 );
							
							// does undoing the x part clear the collision?
							if ( xMove && ( hurtMask == -1 || !collidesWith( e, 0, this.layerSprites[ hurtMask ], 0, true ) ) && 
								           !collidesWithTiles( e, 0, 1, true ) && 
								           !collidesWith( e, 0, this.layerSprites[ 3 ], 0, true ) ) {

								// set appropriate flags
								collisions |= ( spX > 0 ) ? 0x01 : 0x02;

								// now set final position
								e.worldX = oldPosX << 6;
							} 

							// try x movement only, undoing the y part
							else { 

								e.moveBy( dx, -dy );

								// set final position in worldcoords
								e.worldY = oldPosY << 6;

								// set flags returned
								collisions |= ( spY > 0 ) ? 0x04 : 0x08;
								
								// still colliding after a horizontal move: undo the x part as well
								if ( xMove && ( ( hurtMask != -1 && 
									              collidesWith( e, 0, this.layerSprites[ hurtMask ], 0, true ) ) || 
									            collidesWithTiles( e, 0, 1, true ) || 
									            collidesWith( e, 0, this.layerSprites[ 3 ], 0, true ) ) ) {

									e.moveBy( -dx, 0 );

									// set appropriate flags
									collisions |= ( spX > 0 ) ? 0x01 : 0x02;

									// now set final position
									e.worldX = oldPosX << 6;
								}
							}
							
							stop = true;
						}
					}
					
					// keep the velocity on each axis that was not blocked
					if ( ( collisions & 0x03 ) == 0 ) { 
						
						e.deltaX = spX;
					} else {
						
						e.deltaX = 0;
					}
					
					if ( ( collisions & 0x0C ) == 0 ) { 
						
						e.deltaY = spY;
					} else {
						
						e.deltaY = 0;
					}

					// no movement left?
					if ( ( e.deltaX == 0 ) && ( e.deltaY == 0 ) ) {
						break;
					}

					// return on this event?
					if ( stop && getEventsOnly ) {
						break;
					}
				}
			}
			
			// return on this event?
			if ( stop && getEventsOnly ) {
				break;
			}
			
			// next iteration needs fresh baseline
			oldX = e.worldX;
			oldY = e.worldY;
		}

		return collisions;
	}
	
	
	public static boolean collidesWith( Actor e1, int poseIndex1, Actor[] a2, int poseIndex2, boolean pixelLevel ) {

		// only valid pose parts of actors taking part in collisions
		if ( !( ( poseIndex1 < e1.currentPose.partCount ) && e1.flipX ) ) {

			return false;
		}

		for ( int j = a2.length - 1; j >= 0; j-- ) {

			if ( e1 == a2[ j ] ) {
				
				continue;
			} 
			
			if ( ( a2[ j ].flipX ) && 
				 Actor.overlap( e1, poseIndex1, a2[ j ], poseIndex2, pixelLevel ) ) {

				return true;
			}
		}

		return false;
	}
	
		
	private boolean collidesWithTiles( Actor e, int poseIndex, int bitmask, boolean pixelLevel ) {

		// only valid, non-empty pose parts of actors taking part in tile collisions
		if ( !( ( poseIndex < e.currentPose.partCount ) && e.flipY ) || ( e.currentPose.partMasks[ poseIndex ] == 0 ) ) {

			return false;
		}
		
		// verify if pose part intersects with a tile on the map
		// check all points around the tile's range (with the correct offsets)
		int x1s = ( ( e.posX + e.currentPose.partX( poseIndex ) ) / cellW );
		int y1s = ( ( e.posY + e.currentPose.partY( poseIndex ) ) / cellH );
		int x2s = ( ( e.posX + e.currentPose.partX( poseIndex ) + e.currentPose.partWidth( poseIndex ) - 1 ) / cellW );
		int y2s = ( ( e.posY + e.currentPose.partY( poseIndex ) + e.currentPose.partHeight( poseIndex ) - 1 ) / cellH );

		// Negative positions truncate toward zero, then both ends are clamped to the map.
		if ( x1s < 0 ) x1s = 0;
		if ( x2s >= mapCols ) x2s = mapCols - 1;
		if ( y1s < 0 ) y1s = 0;
		if ( y2s >= mapRows ) y2s = mapRows - 1;

		int ox = x1s * cellW;
		int oy = y1s * cellH;

		for ( int ht = y1s; ht <= y2s; ht++ ) {

			int ox2 = ox;

			for ( int i = x1s; i <= x2s; i++ ) {

				int f = getTileFrame( i, ht );
				// The mask comes from the base layer, the shape from the layer picked by tile bits
				// 7-8.
				if ( ( ( tileLayers[ 0 ].partMasks[ f ] & bitmask ) != 0 ) && 
					 Actor.overlap( e, poseIndex, 
							         tileLayers[ getTileVariant( i, ht ) ], f, 
							         ox2, oy, pixelLevel ) ) {

					return true;
				}

				ox2 += cellW;
			}

			oy += cellH;
		}

		return false;
	}
}
