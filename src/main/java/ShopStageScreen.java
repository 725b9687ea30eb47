/*
 * Runs one shop stage. init reads the saved stage number, the stage record and the level, then
 * builds template actors and the view; after that, update and paint run once per frame. update
 * lets handleMode read keys for the current phase. In BROWSE it also spawns customer and cart
 * pairs from timed events, walks them over the tile board, lets placed goods cards serve customers
 * in their 5×5 reach, and flies the served goods to the carts. Buying, placing, serving, returning
 * and closing all share boardSlots, whose {kind, stock, placed cards} entries tie shop stock to
 * the cards on layer 4. Once elapsedTicks×66 reaches targetTicks the phase runs through FINISH,
 * REVENUE, REVENUING, STATISTIC and AWARDING, which refund stock, rate the stage and save results,
 * while paint draws the board, the HUD and the panel or result screen the phase selects.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopStageScreen implements Listener, Layout
{

/**
 * Tile size in pixels and the board width. Sprite posX/posY are in pixels, while worldX/worldY and
 * moveBy use 1/64 pixel. One tile step is therefore 22<<6 = 1408 across and 16<<6 = 1024 down, the
 * constants moveCursor uses.
 */
private static final int TILE_W = 22, TILE_H = 16, BOARD_W = 176;

/**
 * Holds the tile map and the sprite layers this class reads: 0 goods in flight, 1 player and
 * cursor, 2 reach highlights, 3 entrance and exit markers, 4 placed cards, 5 customers, 6 carts.
 */
private TileMap board = new TileMap();
/**
 * Set by setupView and nulled when the pause menu opens. The menu's close result -2 calls
 * setupView again before the view is used.
 */
private ScrollLayer mapView;
/**
 * player is the movable board cursor taken from layer 1. cursor is a copy of template 1 that
 * handleMode moves onto it each BROWSE frame.
 */
private Actor player;
private Actor cursor;
/**
 * Found in layer 3 by their layer tags 13 and 12, which createUnit sets to the template index.
 */
private Actor exitMarker, entranceMarker;

/**
 * Template actors indexed by sprite number. createUnit fills their per-kind buffers, and every
 * customer, cart, card, highlight and ghost on the board is a copy of one of them.
 */
private Actor[] units;

// stage phases
private static final byte INTRO = 0, BROWSE = 1, NEW_GOODS = 2, BUYING = 3, RESTOCKING = 4,
						  SIGN_SELECT = 5, UPGRADING = 6, MOVING = 7, SIGN_ACTION = 8, FINISH = 9,
						  REVENUE = 10,
						  REVENUING = 11,
						  STATISTIC = 12,
						  AWARDING = 13;
/**
 * Selects which branch of handleMode reads keys, which simulation runs in update, and which panel
 * drawPanel and drawStatus draw.
 */
private byte phase = INTRO;
// game speed
private static final byte SPEED_PAUSED = 0, SPEED_SLOW = 1, SPEED_NORMAL = 2;
/**
 * In BROWSE, paused stops the simulation and the clock, slow runs them on even frames and normal
 * runs them every frame. handleMode clamps the value to 0..2.
 */
private byte gameSpeed = SPEED_NORMAL;

/**
 * Tile under the player. tileCode is that tile's frame and decides what the confirm key does in
 * handleSelection.
 */
private int playerCol, playerRow, tileCode;

/**
 * Line height of font 8. It is the height of the top ticker bar and the offset of everything drawn
 * below it.
 */
private int hudHeight;

private int stageNo = 0;
/**
 * Both are stage values ×100, so a stored 30 starts the stage with 3000.
 */
private int money, goalMoney;
/**
 * targetTicks is the stage length ×1000 and is compared with elapsedTicks×66: a stored 60 gives
 * 60000, reached after 910 ticks because 909×66 = 59994. cardLimit caps placed cards and
 * cardLimitMax caps its upgrades; maxSlots caps the number of board slots.
 */
private int targetTicks, maxClients, cardLimit, cardLimitMax, maxSlots;
/**
 * cardsInUse counts cards on layer 4. clientsLeft counts customer events not yet spawned.
 * pendingRevenue and revenueStep drive the end-of-stage count-up. tickStep is the fast-forward
 * stride of advanceTime.
 */
private int elapsedTicks, tickStep, cardsInUse, clientsLeft, pendingRevenue, revenueStep;
/**
 * approvalsLeft drops by one for each customer who pays with a full cart. flashTimer and infoTimer
 * are counted down once per paint by drawPanel. selectedUnit is an index into layer 4, or -1.
 */
private int leftoverClients, approvalsLeft, flashTimer, infoTimer, selectedUnit = -1;
/**
 * lastKeys and keyRepeat are shared by every key-repeat block: a held key mask repeats its move
 * once it has stayed unchanged for more than 5 frames. totalScore is summed by computeRating.
 */
private int lastKeys = 0, keyRepeat = 0, rating, totalScore;
private int shopCursor = 0, tierCursor = 0;
/**
 * stockOption 0 restocks and 1 returns the stock. bagCursor indexes bagCounts and upgradeCursor
 * indexes prices; all of them wrap.
 */
private int stockOption = 0, boardCursor = 0, bagCursor = 0, upgradeCursor = 0;
/**
 * idleTicks paces the STATISTIC reveal. actionKind is the sign kind used from the bag, and
 * drawPanel shows it bottom left.
 */
private int idleTicks = 0, actionKind = 0;
/**
 * Rebuilt before entering MOVING or SIGN_ACTION. A 1 enables the matching action key and its
 * marker in drawPanel.
 */
private byte[] cursorMask = {1, 1, 1, 1};
/**
 * serveClients unlocks the next tier of a group when a count reaches exactly 50.
 */
private int[][] soldCounts = { // sold amount per goods kind and tier
		new int[3], new int[3], new int[3], new int[3],
		new int[3], new int[3], new int[3], new int[3],
		new int[3], new int[3], new int[3]
};

/**
 * Left edge of the scrolling prompt. setTicker and showMessage reset it to the right edge of the
 * board.
 */
private int tickerX;
/**
 * While message is set, it replaces the ticker for messageTimer paint calls.
 */
private int messageTimer;
private String tickerText;
private String message;
/**
 * Ticker prompts, picked through the promptIdx fields. Entries 8 to 11 and 12 to 15 are joined,
 * one per cursorMask flag, to list the enabled actions.
 */
private String[] promptTexts = {
		"\u6b22\u8fce\u5149\u4e34\u672c\u4fbf\u5229\u5e97",
		"\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\uff0c*\u3001#\u952e\u6539\u53d8\u8981\u64cd\u4f5c\u7684\u4ed3\u5e93\uff0c\uff10\u952e\u5bf9\u4ed3\u5e93\u8fdb\u884c\u64cd\u4f5c\uff0c1\u30013\u952e\u63a7\u5236\u6e38\u620f\u901f\u5ea6\uff0c7\u952e\u9009\u62e9\u6307\u793a\u724c\uff0c9\u952e\u9009\u62e9\u4ed3\u5e93\u548c\u62d6\u8f66",
		"\u63095\u952e\u8fdb\u8d27\uff0c\u6bcf\u6b21\u8fdb\u8d27\u6570\u91cf\u4e3a50",
		"\u63095\u952e\u8865\u8d27\uff0c\u6bcf\u6b21\u8865\u8d27\u6570\u91cf\u4e3a50",
		"\u63095\u952e\u9000\u8d27\uff0c\u9000\u8d27\u53ea\u80fd\u6536\u56de\u4e00\u534a\u6210\u672c",
		"\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6307\u793a\u724c",
		"\u9009\u62e9\u5bf9\u4ed3\u5e93\u6216\u62d6\u8f66\u5347\u7ea7",
		"\u672c\u4fbf\u5229\u5e97\u505c\u6b62\u8425\u4e1a",
		"\u4e0a\u952e\u5546\u54c1\u4e0b\u67b6,",
		"\u5de6\u952e\u5546\u54c1\u66ff\u6362,",
		"\u53f3\u952e\u5546\u54c1\u7ffb\u8f6c,",
		"\u4e0b\u952e\u53d6\u6d88\u64cd\u4f5c",
		"\u4e0a\u952e\u6307\u793a\u724c\u79fb\u9664,",
		"\u5de6\u952e\u6307\u793a\u724c\u66ff\u6362,",
		"\u53f3\u952e\u6307\u793a\u724c\u7ffb\u8f6c,",
		"\u4e0b\u952e\u53d6\u6d88\u64cd\u4f5c"
};
/**
 * promptIdxSlot + stockOption selects entry 3 or 4, so the restock and return prompts must stay
 * next to each other in promptTexts.
 */
private int promptIdxWelcome = 0,
		promptIdxStart = 1, promptIdxEmpty = 2, promptIdxSlot = 3,
		promptIdxSigns = 5, promptIdxUpgrade = 6,
		promptIdxDone = 7,
		promptIdxCardActions = 8, promptIdxSignActions = 12;
/**
 * Callers of showMessage use msgGained and msgSpent as prefixes and append the amount.
 */
private String[] messages = {
		"\u4f59\u989d\u4e0d\u8db3", "\u83b7\u5f97", "\u82b1\u6389",
		"\u6b64\u79cd\u8d27\u7269\u4e0d\u4f9b\u5e94", "\u6b64\u79cd\u6307\u793a\u724c\u4e0d\u591f",
		"\u6570\u91cf\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650",
		"\u62d6\u8f66\u5df2\u7ecf\u7528\u5b8c",
		"\u65b0\u7684\u5546\u54c1\u53ef\u4ee5\u8fdb\u8d27",
		"\u83b7\u5f97\u65b0\u7684\u6307\u793a\u724c"
};
private int msgNoMoney = 0,
		msgGained = 1, msgSpent = 2,
		msgSoldOut = 3, msgNoTicket = 4,
		msgLimit = 5, msgNoSpace = 6, msgNewGoods = 7, msgNewTicket = 8;

/**
 * Loaded once per instance: each loader skips its work while the first group of its set is
 * non-null.
 */
private ImageGroup imgTiles, imgHud, imgCursor, imgSide, imgDigits, imgUnitFrames, imgBagFrames,
				   imgCardFrames, imgUpgradeFrames, imgMarkers, imgCounter, imgScoreDigits, imgFlash,
				   imgTitle, imgResult, fontTitle, fontResult, fontSmall;

/**
 * Number of shop rows drawn at once, at most 3.
 */
private int visibleRows;
/**
 * kind is group×3 + tier, or -1 for an empty slot. Placed cards count against the stock, and a
 * slot resets to {-1, 0, 0} when it is emptied.
 */
private int[][] boardSlots; // [goods kind, stock, cards placed]
/**
 * Each row is {group, tier 0 open, tier 1 open, tier 2 open}. Only groups whose first tier byte is
 * non-zero get a row, so shopCursor indexes rows, not groups.
 */
private byte[][] shopRows; // [goods group, tier availability...]
/**
 * Times are the stored value ×15, in elapsedTicks units. Codes below 10 are customers.
 */
private short[][] events; // [time, event code]
private byte[] bagCounts = new byte[3];
/**
 * Prices of the two upgrades, indexed by upgradeCursor.
 */
private short[] prices = {200, 500};
private String[] tutorialTexts;

/**
 * While non-null, update only waits on the dialog and paint draws it over the board.
 */
private TextBox dialog = null;

/**
 * spawnUnits stops at the first event whose time lies ahead, so events fire in array order.
 */
private int eventIndex;

public boolean stageCleared;

/**
 * Unit cost per item, by goods group and tier. Buying charges 50× the entry, salePrice derives the
 * sale money, and refunds pay half. Groups 4, 5, 7 and 10 hold zeros.
 */
private static final short[][] unitCosts = {
	{10, 15, 20}, {12, 18, 24}, {14, 21, 28}, {16, 24, 30},
	new short[3], new short[3], {4, 8, 12}, new short[3], {6, 10, 14}, {8, 12, 20}, new short[3]
};

/**
 * Two side-image indices per goods group, drawn beside its shop row; -1 skips the images.
 */
private static final byte[][] unitKinds = {
	{0, 2}, {1, 3}, {2, 1}, {3, 0},
	{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}
};

public ShopStageScreen()
{
	init();
}

/**
 * Loads the saved stage and builds everything for it, reporting progress through
 * Engine.loadProgress. With the pause menu open it only re-enters the menu. The order matters:
 * resetStage needs stageNo, setupPlayer needs the sprites placed by loadSprites, and setupView
 * needs the player to centre on.
 */
public final void init()
{
	if (GameScreen.menuItems != null)
	{
		GameScreen.enterMenuPhase();
		return;
	}

	GameScreen.startLoading();
	Engine.loadProgress = 5;

	// Saved byte 2 holds the stage to play; finishStage writes the next one there.
	stageNo = GameScreen.getByte(2);

	releaseAccountImages();

	resetStage();
	Engine.loadProgress = 10;
	resetText();

	loadShopImages();
	Engine.loadProgress = 30;
	loadAccountImages();
	Engine.loadProgress = 45;
	Engine.paused = false;

	phase = INTRO;
	gameSpeed = SPEED_NORMAL;
	loadSprites();
	Engine.loadProgress = 80;
	setupPlayer();
	Engine.loadProgress = 90;
	setupView();
	Engine.loadProgress = 100;
}

/**
 * Loads the level and turns each non-null level sprite into a configured template through
 * createUnit. Then the board places sprites from the level's raw data.
 */
private final void loadSprites()
{
	byte[] rawData = board.loadLevel(stageNo);
	units = new Actor[board.sprites.length];
	for (int i = 0; i < board.sprites.length; ++i)
	{
		if (board.sprites[i] != null)
		{
			createUnit(i);
		}
	}
	board.placeSprites(rawData);
}

private final void setupPlayer()
{
	// The first sprite of layer 1 acts as the player. Dividing its pixel position by the tile size
	// gives its tile.
	player = board.layerSprites[1][0];
	playerCol = player.posX / TILE_W;
	playerRow = player.posY / TILE_H;

	tileCode = board.getTileFrame(playerCol, playerRow);

	// The extra cursor actor is a copy of template 1, added beside the player in layer 1.
	cursor = units[1].copy();
	board.addSprite(1, cursor);

	for (int i = 0; i < board.layerSprites[3].length; ++i)
	{
		if (board.layerSprites[3][i].layer == 13)
		{
			exitMarker = board.layerSprites[3][i];
			// posY + 8 << 6 parses as (posY + 8) << 6, so the exit marker moves 8 pixels down in
			// world units and keeps its worldX.
			exitMarker.moveTo(exitMarker.worldX, exitMarker.posY + 8 << 6);
		}
		else if (board.layerSprites[3][i].layer == 12)
		{
			entranceMarker = board.layerSprites[3][i];
		}
	}
}

/**
 * Creates the board viewport between the top ticker plus 19 pixels of panel and the bottom 34
 * pixels, then centres it on the player. It runs again when the pause menu closes, because opening
 * the menu clears the viewports.
 */
private final void setupView()
{
	board.addViewport();
	mapView = board.viewports[0];

	Engine.setFont(8);
	hudHeight = Engine.lineGap;

	mapView.setSize(BOARD_W, Layout.VIEW_H - hudHeight - 19 - 34);
	mapView.setPosition(Layout.VIEW_X, Layout.VIEW_Y + hudHeight + 19);

	updateView();
}

/**
 * Clears the per-stage counters and reads the stage record as shorts in this fixed order:
 * money/100, goal/100, length/1000, customers, bag kinds 0 and 1, card limit and its maximum, slot
 * count, slot maximum, 11×3 shop bytes, then (time/15, code) event pairs to the end.
 */
private final void resetStage()
{
	flashTimer = 0;
	infoTimer = 0;
	selectedUnit = -1;
	lastKeys = 0;
	keyRepeat = 0;
	rating = 0;
	shopCursor = 0;
	tierCursor = 0;
	stockOption = 0;
	boardCursor = 0;
	bagCursor = 0;
	upgradeCursor = 0;
	idleTicks = 0;
	actionKind = 0;
	cursorMask = new byte [] {1, 1, 1, 1};
	soldCounts = new int[][] {
			new int[3], new int[3], new int[3], new int[3],
			new int[3], new int[3], new int[3], new int[3],
			new int[3], new int[3], new int[3]
	};

	// The stage's tutorial entry, split into lines. An event with code 20 or above opens line
	// code−20.
	tutorialTexts = Engine.split(Engine.decodeText(Engine.readEntry("/tutorial.pak", stageNo)), '\n');

	short[] rawData = Engine.toShorts(Engine.readEntry("/stageinfo.pak", stageNo));
	int index = 0;
	money = rawData[index++] * 100;
	goalMoney = rawData[index++] * 100;
	pendingRevenue = 0;
	revenueStep = 0;
	totalScore = 0;
	targetTicks = rawData[index++] * 1000;
	elapsedTicks = 0;
	tickStep = 0;
	// These three values are overwritten after the events are read, where maxClients becomes the
	// count of customer events.
	maxClients = rawData[index++];
	clientsLeft = maxClients;
	leftoverClients = 0;
	approvalsLeft = maxClients;

	bagCounts[0] = (byte)rawData[index++];
	bagCounts[1] = (byte)rawData[index++];
	// Arrows (kind 2) come only from grants and pick-ups.
	bagCounts[2] = 0;

	cardLimit = rawData[index++];
	cardLimitMax = rawData[index++];
	cardsInUse = 0;

	// The stage starts with slotCount empty slots; each addBoardSlot call grows the array by one.
	short slotCount = rawData[index++];
	boardSlots = new int[0][];
	for (int i = 0; i < slotCount; ++i)
	{
		addBoardSlot();
	}

	maxSlots = rawData[index++];

	{	byte[][] rows = new byte[11][3];

		// Reads 11 groups of 3 availability bytes, one per tier.
		for (byte i = 0; i < rows.length; ++i)
		{
			for (byte j = 0; j < rows[i].length; ++j)
			{
				rows[i][j] = (byte)rawData[index++];
			}
		}

		// Example: group 2 stored as {1, 0, 1} becomes row {2, 1, 0, 1}, with tiers 0 and 2 open
		// and tier 1 closed until sales unlock it. A group stored as {0, x, x} gets no row.
		shopRows = new byte[0][];
		for (byte i = 0; i < rows.length; ++i)
		{
			if (rows[i][0] == 0)
				continue;

			int length = shopRows.length;
			byte[][] bakVec = shopRows;

			shopRows = new byte[length + 1][];
			System.arraycopy(bakVec, 0, shopRows, 0, length);

			shopRows[length] = new byte[] {i, rows[i][0], 0, 0};
			for (byte j = 1; j < rows[i].length; ++ j)
			{
				if (rows[i][j] != 0)
				{
					shopRows[length][j + 1] = rows[i][j];
				}
			}
		}

		// With fewer than 3 rows, the buy panel draws only that many.
		visibleRows = Math.min(shopRows.length, 3);
	}

	// client total counts only the customer events
	maxClients = 0;
	events = new short[0][];
	while (index < rawData.length)
	{
		int length = events.length;
		short[][] bakVec = events;

		events = new short[length + 1][];
		System.arraycopy(bakVec, 0, events, 0, length);

		events[length] = new short[] { (short)(rawData[index++] * 15), rawData[index++]};
		if (events[length][1] < 10)
		{
			++maxClients;
		}
	}
	clientsLeft = maxClients;
	leftoverClients = 0;
	approvalsLeft = maxClients;
	eventIndex = 0;
}

/**
 * Starts the ticker with the welcome prompt at the right edge of the board and clears any message.
 */
private final void resetText()
{
	message = null;
	messageTimer = 0;
	tickerText = promptTexts[promptIdxWelcome];
	tickerX = Layout.VIEW_X + BOARD_W;
}

/**
 * Loads the board goods images and the HUD groups. The 33 tile images 61..93 cover 11 groups × 3
 * tiers, so drawPanel indexes them by kind = group×3 + tier.
 */
private final void loadShopImages()
{
	if (imgTiles == null)
	{
		Engine.openPack("/img.pak");
		imgTiles = new ImageGroup();
		for (int i = 61; i <= 93; ++i)
		{
			imgTiles.add(Engine.loadImage(i));
		}
		Engine.closePack();

		Engine.openPack("/list.pak");

		imgHud = new ImageGroup();
		for (int i = 0; i <= 10; ++i)
			imgHud.add(Engine.loadImage(i));
		imgCursor = new ImageGroup();
		for (int i = 11; i <= 12; ++i)
			imgCursor.add(Engine.loadImage(i));
		imgSide = new ImageGroup();
		for (int i = 13; i <= 19; ++i)
			imgSide.add(Engine.loadImage(i));
		imgDigits = new ImageGroup();
		for (int i = 20; i <= 31; ++i)
			imgDigits.add(Engine.loadImage(i));
		imgUnitFrames = new ImageGroup();
		for (int i = 32; i <= 33; ++i)
			imgUnitFrames.add(Engine.loadImage(i));
		imgBagFrames = new ImageGroup();
		for (int i = 34; i <= 36; ++i)
			imgBagFrames.add(Engine.loadImage(i));
		imgCardFrames = new ImageGroup();
		for (int i = 37; i <= 39; ++i)
			imgCardFrames.add(Engine.loadImage(i));
		imgUpgradeFrames = new ImageGroup();
		for (int i = 40; i <= 42; ++i)
			imgUpgradeFrames.add(Engine.loadImage(i));
		imgMarkers = new ImageGroup();
		for (int i = 43; i <= 46; ++i)
			imgMarkers.add(Engine.loadImage(i));
		imgCounter = new ImageGroup();
		for (int i = 47; i <= 49; ++i)
			imgCounter.add(Engine.loadImage(i));
		imgScoreDigits = new ImageGroup();
		for (int i = 50; i <= 59; ++i)
			imgScoreDigits.add(Engine.loadImage(i));
		imgFlash = new ImageGroup();
		for (int i = 60; i <= 61; ++i)
			imgFlash.add(Engine.loadImage(i));
		Engine.closePack();
	}
}

/**
 * Loads the title and result images and the digit fonts that drawStatus and the pause screen use.
 */
private final void loadAccountImages()
{
	if (imgTitle == null)
	{
		Engine.openPack("/account.pak");

		imgTitle = new ImageGroup();
		for (int i = 0; i <= 1; ++i)
			imgTitle.add(Engine.loadImage(i));
		fontTitle = new ImageGroup();
		for (int i = 2; i <= 11; ++i)
			fontTitle.add(Engine.loadImage(i));

		imgResult = new ImageGroup();
		for (int i = 12; i <= 20; ++i)
			imgResult.add(Engine.loadImage(i));
		fontResult = new ImageGroup();
		for (int i = 21; i <= 31; ++i)
			fontResult.add(Engine.loadImage(i));
		fontSmall = new ImageGroup();
		for (int i = 32; i <= 34; ++i)
			fontSmall.add(Engine.loadImage(i));

		Engine.closePack();
	}
}

/**
 * Drops the result images and the two result fonts, leaving imgTitle and fontTitle loaded.
 */
private final void releaseAccountImages()
{
	imgResult = null;
	fontResult = null;
	fontSmall = null;
}

/**
 * Configures template index from the level sprite and tags it with layer = index. Later code reads
 * this tag to tell templates apart: markers 12 and 13, and customer template 11.
 */
private final void createUnit(int index)
{
	units[index] = board.sprites[index];
	units[index].layer = (byte)index;
	switch (index)
	{
	case 0:
	case 1:
		units[index].animSpeed = 1;
		return;
	case 2:
		units[index].animSpeed = 2;
		return;
	case 3:
	// Cart buffer: turn side, state, items carried. intBuffer: speed X and Y, copied from the
	// customer by spawnPair; sale money owed, paid at the counter; and the refund total paid for
	// unpaid carts at closing.
	case 4:
		// carts
		units[index].animSpeed = 6;
		units[index].buffer = new byte[3];
		units[index].buffer[0] = 0;
		units[index].buffer[1] = 0;
		units[index].buffer[2] = 0;
		units[index].intBuffer = new int[4];
		units[index].intBuffer[0] = 0;
		units[index].intBuffer[1] = 0;
		units[index].intBuffer[2] = 0;
		units[index].intBuffer[3] = 0;
		return;
	case 5:
		// customers: turn side, state, liked group, disliked group, capacity
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 0, 5, 12};
		// setDirection turns these per-axis speeds into deltas.
		units[index].intBuffer = new int[] {Layout.CLIENT0_SPEED_X, Layout.CLIENT0_SPEED_Y};
		return;
	case 6:
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 1, 2, 10};
		units[index].intBuffer = new int[] {Layout.CLIENT1_SPEED_X, Layout.CLIENT1_SPEED_Y};
		return;
	case 7:
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 2, 4, 16};
		units[index].intBuffer = new int[] {Layout.CLIENT2_SPEED_X, Layout.CLIENT2_SPEED_Y};
		return;
	case 8:
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 3, 0, 14};
		units[index].intBuffer = new int[] {Layout.CLIENT3_SPEED_X, Layout.CLIENT3_SPEED_Y};
		return;
	case 9:
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 4, 3, 12};
		units[index].intBuffer = new int[] {Layout.CLIENT4_SPEED_X, Layout.CLIENT4_SPEED_Y};
		return;
	case 10:
		units[index].animSpeed = 5;
		units[index].buffer = new byte[] {1, 0, 5, 1, 10};
		units[index].intBuffer = new int[] {Layout.CLIENT5_SPEED_X, Layout.CLIENT5_SPEED_Y};
		return;
	case 11:
		units[index].animSpeed = 5;
		// Template 11 has no liked or disliked group (-1), so every card serves it and none serves
		// it twice. spawnPair gives it cart template 4, placed above it.
		units[index].buffer = new byte[] {1, 0, -1, -1, 10};
		units[index].intBuffer = new int[] {Layout.CLIENT6_SPEED_X, Layout.CLIENT6_SPEED_Y};
		return;
	case 12:
	case 13:
		units[index].animSpeed = 3;
		break;
	// Templates 14..46 are the 33 goods cards.
	case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21:
	case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29:
	case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
	case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45:
	case 46:
		// goods cards: delay, group, tier, board slot
		units[index].animSpeed = 4;
		units[index].buffer = new byte[4];
		units[index].buffer[0] = 10;
		// Group and tier come from the template index: index 20 gives (20−14)/3 = 2 and (20−14)%3
		// = 0.
		units[index].buffer[1] = (byte)((index - 14) / 3);
		units[index].buffer[2] = (byte)((index - 14) % 3);
		units[index].buffer[3] = -1;

		units[index].byteBuffer = unitShape(units[index].buffer[2]);
		units[index].intBuffer = new int[3];
		// 384 is the speed of goods flying to a cart. intBuffer[1] is the sale money per item and
		// intBuffer[2] is half the unit cost, added to the cart's refund total. For group 0 tier
		// 1: cost 15, sale 37, refund 7.
		units[index].intBuffer[0] = 384;
		units[index].intBuffer[1] = salePrice(units[index]);
		units[index].intBuffer[2] = unitCosts[units[index].buffer[1]][units[index].buffer[2]] / 2;
		return;
	default:
		break;
	}
}

/**
 * Returns the sale money per item. It is the unit cost ×2, ×2.5 or ×3 by tier, with
 * halves dropped: costs 10, 15, 20 give 20, 37, 60.
 */
private static int salePrice(Actor self)
{
	short price = unitCosts[self.buffer[1]][self.buffer[2]];
	switch (self.buffer[2])
	{
	case 0:
		return price << 1;
	case 1:
		return (price << 1) + (price >> 1);
	case 2:
		return (price << 1) + price;
	default:
		return price;
	}
}

// 5x5 reach of a goods card per tier
private static byte[] unitShape(int tier)
{
	// Tier 0 reaches 12 tiles, tier 1 the 8 neighbours and tier 2 the 4 orthogonal neighbours; the
	// centre is always 0. Index i maps to column offset i%5−2 and row offset i/5−2.
	switch (tier)
	{
	case 0: return new byte[] {
			0, 0, 1, 0, 0,
			0, 1, 1, 1, 0,
			1, 1, 0, 1, 1,
			0, 1, 1, 1, 0,
			0, 0, 1, 0, 0 };
	case 1: return new byte[] {
			0, 0, 0, 0, 0,
			0, 1, 1, 1, 0,
			0, 1, 0, 1, 0,
			0, 1, 1, 1, 0,
			0, 0, 0, 0, 0 };
	case 2: return new byte[] {
			0, 0, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 1, 0, 1, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 0, 0 };
	default:
		return null;
	}
}

/**
 * Runs one frame. A dialog, the menu or pause each take over the whole frame; otherwise handleMode
 * reads keys first and then the phase's simulation runs.
 */
public final void update()
{
	if (dialog != null)
	{
		// 262176 is the confirm mask used throughout. The dialog closes only when its update
		// returns true and confirm is pressed.
		if (dialog.update() && GameScreen.isPressed(262176))
		{
			dialog = null;
			Engine.paused = false;
			return;
		}
	}
	else
	{
		if (GameScreen.menuItems != null)
		{
			switch (GameScreen.updateMenu())
			{
			case -2:
				GameScreen.releaseMenu();
				Engine.paused = false;
				setupView();
				return;
			case 18:
				GameScreen.releaseMenu();
				GameScreen.changeScreen(2);
				return;
			case 19:
				GameScreen.releaseMenu();
				GameScreen.changeState(0);
				break;
			default:
				break;
			}
			return;
		}

		if (!Engine.paused)
		{
			// Opening the menu drops the viewport, so paint skips the HUD until setupView runs
			// when the menu closes with -2.
			if (GameScreen.isPressed(65536))
			{
				mapView = null;
				board.clearViewports();
				GameScreen.initMenu(false, 1);
				return;
			}

			// Pausing takes effect from the next frame; the rest of this frame still runs.
			if (GameScreen.isPressed(131072))
			{
				Engine.paused = true;
			}

			handleMode();

			// Customers, carts and cards move only in BROWSE and FINISH. Every menu phase,
			// NEW_GOODS and the card and sign action phases freeze the shop and its clock.
			switch (phase)
			{
			case BROWSE:
				// Slow speed runs the simulation on even frames and paused runs none. The cursor,
				// highlights and view still update at every speed.
				switch (gameSpeed)
				{
				case SPEED_SLOW:
					if (Engine.frameCount % 2 == 0)
					{
						spawnUnits();
						updateUnits();
						updateMoves();
						serveClients();
						updateBodies();
						updateEffects();
					}
					break;
				case SPEED_NORMAL:
					spawnUnits();
					updateUnits();
					updateMoves();
					serveClients();
					updateBodies();
					updateEffects();
					break;
				default:
					break;
				}

				animateCursor();
				drawHighlights();
				updateView();
				advanceTime();

				// Closing happens once: applyRevenue sends queuing customers away and refunds
				// stock, then FINISH waits for the customers to leave.
				if (elapsedTicks * 66 >= targetTicks)
				{
					phase = FINISH;
					setTicker(promptTexts[promptIdxDone]);
					applyRevenue();
				}
				break;
			case FINISH:
				updateUnits();
				updateMoves();
				updateBodies();
				updateEffects();
				// Moves on only when no customer remains on layer 5. No spawning or serving runs
				// in FINISH.
				if (board.layerSprites[5].length == 0)
				{
					phase = REVENUE;
				}
				break;
			case REVENUE:
				// With nothing to collect, REVENUING starts without a key press. Otherwise
				// handleMode waits for confirm and sets revenueStep.
				if (pendingRevenue == 0)
				{
					phase = REVENUING;
				}
				break;
			case REVENUING:
				// Clamps the last step so pendingRevenue reaches exactly 0; 940 with step 20
				// finishes after 47 frames.
				if (pendingRevenue < revenueStep)
				{
					revenueStep = pendingRevenue;
				}
				pendingRevenue -= revenueStep;
				money += revenueStep;
				break;
			case STATISTIC:
				// Counts frames for the staged reveal in drawStatus.
				idleTicks++;
				break;
			default:
				break;
			}
			// frameCount advances only while unpaused and with no dialog or menu.
			Engine.frameCount++;
			return;
		}

		if (GameScreen.isPressed(131072))
		{
			Engine.paused = false;
		}
	}
}

/**
 * Advances elapsedTicks according to gameSpeed. Once no customer is left to spawn or still
 * walking, the remaining time passes in large strides.
 */
private void advanceTime()
{
	if (clientsLeft <= 0 && board.layerSprites[5].length == 0)
	{
		// no more customers: run the clock out fast
		switch (gameSpeed)
		{
		case SPEED_SLOW:
		case SPEED_NORMAL:
			if (tickStep == 0)
				tickStep = Math.max(1, (targetTicks / 66 - elapsedTicks) / 5);
			elapsedTicks += tickStep;
			break;
		default:
			break;
		}
	}
	else
	{
		switch (gameSpeed)
		{
		case SPEED_SLOW:
			// Slow speed adds a tick on even frames only.
			if (Engine.frameCount % 2 == 0)
			{
				elapsedTicks++;
				return;
			}
			break;
		case SPEED_NORMAL:
			elapsedTicks++;
			return;
		default:
			return;
		}
	}
}

/**
 * Stores results and moves to the next screen, then advances the saved stage. When stageCleared is
 * set it stores totalScore in int 15 and offers a high-score entry. Stage 13 is the last and also
 * sets GameScreen.needsReset.
 */
private void finishStage() {
	if (stageCleared) {
		GameScreen.needsReset = stageNo == 13;
		GameScreen.setInt(15, totalScore);
		if (HighScoreScreen.enterScore(false, stageNo != 13 ? 10 : 2, 5, 16, 0, 15, true, false) >= 0) {
			GameScreen.changeScreen(4);
		} else {
			GameScreen.changeScreen(stageNo != 13 ? 10 : 2);
		}
	} else {
		GameScreen.changeScreen(10);
	}
	// next stage
	if (stageNo < 13) {
		++stageNo;
		GameScreen.setByte(2, stageNo);
		if (stageNo > GameScreen.getByte(3))
			GameScreen.setByte(3, stageNo);
	}

	GameScreen.saveSettings();
}

/**
 * Called once, when the clock runs out.
 */
private final void applyRevenue()
{
	Actor[] clients;
	for (int i = (clients = board.layerSprites[5]).length - 1; i >= 0; --i)
	{
		// customers still queuing leave with their carts
		if (clients[i].buffer[1] == 0)
		{
			// leftoverClients counts customers still queuing at closing, and a stage with none earns a
			// rating point. Their carts get state 4, which updateUnits leaves untouched.
			++leftoverClients;
			// The cart's refund total, half the cost of each item it carries, joins
			// pendingRevenue. Its sale money owed at the counter is not earned.
			pendingRevenue += clients[i].parent.intBuffer[3];
			clients[i].buffer[1] = 3;
			// The customer rises straight up, and updateMoves state 3 adds −64 more per frame, so
			// it speeds up until it leaves the board.
			clients[i].deltaX = 0;
			clients[i].deltaY = -64;
			clients[i].setPoseFrame(5, 0);
			clients[i].scale = 3;
			clients[i].parent.buffer[1] = 4;
		}
	}

	// unsold stock is refunded at half price
	for (int i = boardSlots.length - 1; i >= 0; --i)
	{
		if (boardSlots[i][0] != -1)
		{
			// Example: kind 4 is group 1 tier 1 with cost 18, so 30 items left refund 18×30/2 =
			// 270.
			pendingRevenue += unitCosts[boardSlots[i][0] / 3][boardSlots[i][0] % 3] * boardSlots[i][1] / 2;
		}
	}
}

private final void computeRating()
{
	// rating is -1 when the goal is missed. Otherwise it is 0, plus a point for approvalsLeft ≤ 0
	// and one for leftoverClients ≤ 0, so 2 at most. The stored rating only rises.
	if (money >= goalMoney)
	{
		rating = 0;
		if (approvalsLeft <= 0)
		{
			++rating;
		}
		if (leftoverClients <= 0)
		{
			++rating;
		}
	}
	else
	{
		rating = -1;
	}

	if (money >= goalMoney)
	{
		// stageCleared is true only when this money beats the stored best for the stage (int
		// 1+stageNo); that best is then replaced.
		stageCleared = money > GameScreen.getInt(1 + stageNo);
		if (stageCleared)
		{
			GameScreen.setInt(1 + stageNo, money);
		}
	}
	// Saved byte 4+stageNo keeps the best rating.
	if (rating > GameScreen.getByte(4 + stageNo))
	{
		GameScreen.setByte(4 + stageNo, rating);
	}

	// totalScore sums the stored best money of every stage up to saved byte 3, including the value
	// just written.
	for (int i = 0; i <= GameScreen.getByte(3); ++i)
	{
		totalScore += GameScreen.getInt(1 + i);
	}
}

/**
 * Reads keys for the current phase. Each menu phase runs its own cursor repeat, handleCursor for
 * the slot keys, and handleNavigation to switch menus.
 */
private final void handleMode()
{
	switch (phase)
	{
	case INTRO:
		if (GameScreen.isPressed(262176))
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
			return;
		}
		break;
	case BROWSE:
	{
		// keys 1 and 3 change the game speed
		if (GameScreen.isPressed(2))
		{
			// gameSpeed is a byte, so stepping below paused gives −1, which is clamped back to 0.
			if (--gameSpeed < 0)
				gameSpeed = SPEED_PAUSED;
		}
		else if (GameScreen.isPressed(8) && ++gameSpeed > SPEED_NORMAL)
		{
			gameSpeed = SPEED_NORMAL;
		}

		// 0xf154 combines the four direction masks moveCursor tests: 0x4010 left, 0x8040 right,
		// 0x1004 up, 0x2100 down. A press moves at once, and a held mask repeats after 5 unchanged
		// frames.
		if ((GameScreen.pressedKeys & 0xf154) != 0)
		{
			moveCursor(GameScreen.pressedKeys);
		}
		int keyPads;
		if ((keyPads = GameScreen.heldKeys & 0xf154) != 0)
		{
			if (lastKeys == keyPads)
			{
				if (++keyRepeat > 5)
				{
					moveCursor(GameScreen.heldKeys);
				}
			}
			else
			{
				lastKeys = keyPads;
				keyRepeat = 0;
			}
		}
		if ((GameScreen.releasedKeys & 0xf154) != 0)
		{
			keyRepeat = 0;
		}

		cursor.moveTo(player.worldX, player.worldY);
		// On tile codes 1 to 7 the player actor is hidden, leaving only the cursor copy.
		if (tileCode != 0 && tileCode < 8)
		{
			player.visible = false;
		}
		else
		{
			player.visible = true;
		}

		selectedUnit = -1;
		Actor[] cards;
		// Finds the topmost card on the player's tile by searching layer 4 from the end;
		// selectedUnit stays -1 when there is none.
		for (int i = (cards = board.layerSprites[4]).length - 1; i >= 0; --i)
		{
			if (cards[i].posX / TILE_W == playerCol && cards[i].posY / TILE_H == playerRow)
			{
				selectedUnit = i;
				break;
			}
		}

		handleCursor();

		if (GameScreen.isPressed(262176))
		{
			handleSelection();
		}

		handleNavigation();
		return;
	}
	case NEW_GOODS:
		if (GameScreen.isPressed(262176))
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
			return;
		}
		break;
	case BUYING:
	{
		if ((GameScreen.pressedKeys & 0xf154) != 0)
		{
			moveShopCursor(GameScreen.pressedKeys);
		}
		int keyPads;
		if ((keyPads = GameScreen.heldKeys & 0xf154) != 0)
		{
			if (lastKeys == keyPads)
			{
				if (++keyRepeat > 5)
				{
					moveShopCursor(GameScreen.heldKeys);
				}
			}
			else
			{
				lastKeys = keyPads;
				keyRepeat = 0;
			}
		}
		if ((GameScreen.releasedKeys & 0xf154) != 0)
		{
			keyRepeat = 0;
		}

		handleCursor();

		// The slot under the slot cursor decides the panel. A stocked slot switches straight to
		// RESTOCKING, so the slot keys flip between the two panels.
		if (boardSlots[boardCursor][0] != -1)
		{
			phase = RESTOCKING;
			setTicker(promptTexts[promptIdxSlot + stockOption]);
		}
		else if (GameScreen.isPressed(262176))
		{
			buyUnit();
		}

		handleNavigation();
		return;
	}
	case RESTOCKING:
	{
		// 0xc050 holds only the left and right masks, because the two options sit side by side.
		if ((GameScreen.pressedKeys & 0xc050) != 0)
		{
			moveSlotCursor(GameScreen.pressedKeys);
		}
		int keyPads;
		if ((keyPads = GameScreen.heldKeys & 0xc050) != 0)
		{
			if (lastKeys == keyPads)
			{
				if (++keyRepeat > 5)
				{
					moveSlotCursor(GameScreen.heldKeys);
				}
			}
			else
			{
				lastKeys = keyPads;
				keyRepeat = 0;
			}
		}
		if ((GameScreen.releasedKeys & 0xc050) != 0)
		{
			keyRepeat = 0;
		}

		handleCursor();

		// Once the slot is emptied, for example by returning its stock, the buy panel takes over.
		if (boardSlots[boardCursor][0] == -1)
		{
			phase = BUYING;
			setTicker(promptTexts[promptIdxEmpty]);
		}
		else if (GameScreen.isPressed(262176))
		{
			sellUnit();
		}

		handleNavigation();
		return;
	}
	case SIGN_SELECT:
	{
		// 0x3104 holds only the up and down masks, for the vertical bag list.
		if ((GameScreen.pressedKeys & 0x3104) != 0)
		{
			moveBagCursor(GameScreen.pressedKeys);
		}
		int keyPads;
		if ((keyPads = GameScreen.heldKeys & 0x3104) != 0)
		{
			if (lastKeys == keyPads)
			{
				if (++keyRepeat > 5)
				{
					moveBagCursor(GameScreen.heldKeys);
				}
			}
			else
			{
				lastKeys = keyPads;
				keyRepeat = 0;
			}
		}
		if ((GameScreen.releasedKeys & 0x3104) != 0)
		{
			keyRepeat = 0;
		}

		// The highlighted bag kind is selected as the cursor moves, before confirm is pressed.
		actionKind = bagCursor;
		handleCursor();

		if (GameScreen.isPressed(262176))
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
		}

		handleNavigation();
		return;
	}
	case UPGRADING:
	{
		if ((GameScreen.pressedKeys & 0x3104) != 0)
		{
			moveUpgradeCursor(GameScreen.pressedKeys);
		}
		int keyPads;
		if ((keyPads = GameScreen.heldKeys & 0x3104) != 0)
		{
			if (lastKeys == keyPads)
			{
				if (++keyRepeat > 5)
				{
					moveUpgradeCursor(GameScreen.heldKeys);
				}
			}
			else
			{
				lastKeys = keyPads;
				keyRepeat = 0;
			}
		}
		if ((GameScreen.releasedKeys & 0x3104) != 0)
		{
			keyRepeat = 0;
		}

		handleCursor();

		if (GameScreen.isPressed(262176))
		{
			buyUpgrade();
		}

		handleNavigation();
		return;
	}
	case MOVING:
		handleCursor();

		// Recomputed each frame because the slot cursor can move in this phase. Replacing needs a
		// stocked slot, other than the card's own slot, whose stock is above its placed cards.
		if (boardSlots[boardCursor][0] != -1
		 && boardSlots[boardCursor][1] > boardSlots[boardCursor][2]
		 && board.layerSprites[4][selectedUnit].buffer[3] != boardCursor)
		{
			cursorMask = new byte[]{1, 1, 0, 1};
		}
		else
		{
			cursorMask = new byte[]{1, 0, 0, 1};
		}

		handleMove();
		handleNavigation();
		return;
	case SIGN_ACTION:
		handleCursor();
		handleSignAction();
		handleNavigation();
		break;
	case REVENUE:
		if (GameScreen.isPressed(262176))
		{
			phase = REVENUING;
			// The count-up runs in 47 steps: 940 gives 20 per frame. Below 47 the division gives
			// 0, so the whole sum is used as a single step.
			revenueStep = pendingRevenue / 47;
			if (revenueStep == 0)
			{
				revenueStep = pendingRevenue;
				return;
			}
		}
		break;
	case REVENUING:
		// Confirm skips the count-up by adding the rest at once, then rates the stage.
		if (GameScreen.isPressed(262176))
		{
			phase = STATISTIC;
			money += pendingRevenue;
			pendingRevenue = 0;
			idleTicks = 0;
			computeRating();
			return;
		}
		break;
	case STATISTIC:
		if (GameScreen.isPressed(262176))
		{
			// first press shows all lines at once
			if (idleTicks < 50)
			{
				idleTicks = 50;
				return;
			}
			// A missed goal skips finishStage, so neither the results nor the next stage are
			// saved.
			if (rating != -1)
			{
				phase = AWARDING;
				return;
			}
			GameScreen.changeScreen(2);
			return;
		}
		break;
	case AWARDING:
		if (GameScreen.isPressed(262176))
		{
			finishStage();
			return;
		}
		break;
	default:
		break;
	}
}

// keys 0, 7 and 9 toggle the slot, sign and upgrade menus
private final void handleNavigation()
{
	// Key mask 1 toggles the panel for the slot under the slot cursor: buy for an empty slot,
	// restock or return for a stocked one. From any other phase it opens that panel.
	if (GameScreen.isPressed(1))
	{
		if (boardSlots[boardCursor][0] == -1)
		{
			if (phase == BUYING)
			{
				phase = BROWSE;
				setTicker(promptTexts[promptIdxStart]);
				return;
			}
			phase = BUYING;
			setTicker(promptTexts[promptIdxEmpty]);
			return;
		}
		if (phase == RESTOCKING)
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
			return;
		}
		phase = RESTOCKING;
		setTicker(promptTexts[promptIdxSlot + stockOption]);
		return;
	}
	// Mask 128 toggles the sign bag and 512 the upgrade list; either one opens from any other
	// phase.
	if (GameScreen.isPressed(128))
	{
		if (phase == SIGN_SELECT)
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
			return;
		}
		phase = SIGN_SELECT;
		setTicker(promptTexts[promptIdxSigns]);
		return;
	}
	if (GameScreen.isPressed(512))
	{
		if (phase == UPGRADING)
		{
			phase = BROWSE;
			setTicker(promptTexts[promptIdxStart]);
			return;
		}
		phase = UPGRADING;
		setTicker(promptTexts[promptIdxUpgrade]);
	}
}

// keys * and # pick the board slot
private void handleCursor()
{
	// 0x800 steps the slot cursor back and 0x400 forward, with the same press-then-repeat rule as
	// the direction keys.
	if ((GameScreen.pressedKeys & 0xc00) != 0)
	{
		moveBoardCursor(GameScreen.pressedKeys);
	}
	int keyPads;
	if ((keyPads = GameScreen.heldKeys & 0xc00) != 0)
	{
		if (lastKeys == keyPads)
		{
			if (++keyRepeat > 5)
			{
				moveBoardCursor(GameScreen.heldKeys);
			}
		}
		else
		{
			lastKeys = keyPads;
			keyRepeat = 0;
		}
	}
	if ((GameScreen.releasedKeys & 0xc00) != 0)
	{
		keyRepeat = 0;
	}
}

/**
 * Moves the player one tile, in the first matching direction only and clamped to the map, then
 * rereads tileCode.
 */
private final void moveCursor(int dirs)
{
	if ((dirs & 0x4010) != 0)
	{
		if (playerCol > 0)
		{
			player.moveBy(-1408, 0);
			playerCol = player.posX / TILE_W;
		}
	}
	else if ((dirs & 0x8040) != 0)
	{
		if (playerCol < board.mapCols - 1)
		{
			player.moveBy(1408, 0);
			playerCol = player.posX / TILE_W;
		}
	}
	else if ((dirs & 0x1004) != 0)
	{
		if (playerRow > 0)
		{
			player.moveBy(0, -1024);
			playerRow = player.posY / TILE_H;
		}
	}
	else if ((dirs & 0x2100) != 0 && playerRow < board.mapRows - 1)
	{
		player.moveBy(0, 1024);
		playerRow = player.posY / TILE_H;
	}

	tileCode = board.getTileFrame(playerCol, playerRow);
}

private final void moveShopCursor(int dirs)
{
	if ((dirs & 0x4010) != 0)
	{
		// Adding 3 keeps the value non-negative before the modulo, so moving left from tier 0
		// gives 2.
		tierCursor = (tierCursor - 1 + 3) % 3;
		return;
	}
	if ((dirs & 0x8040) != 0)
	{
		tierCursor = (tierCursor + 1) % 3;
		return;
	}
	if ((dirs & 0x1004) != 0)
	{
		// Rows wrap; with 4 rows, moving up from 0 gives 3.
		shopCursor = (shopCursor - 1 + shopRows.length) % shopRows.length;
		return;
	}
	if ((dirs & 0x2100) != 0)
	{
		shopCursor = (shopCursor + 1) % shopRows.length;
	}
}

private final void moveSlotCursor(int dirs)
{
	if ((dirs & 0x4010) != 0)
	{
		stockOption = (stockOption - 1 + 2) % 2;
	}
	else if ((dirs & 0x8040) != 0)
	{
		stockOption = (stockOption + 1) % 2;
	}

	// The ticker follows the option: prompt 3 for restock, 4 for return.
	setTicker(promptTexts[promptIdxSlot + stockOption]);
}

private final void moveBoardCursor(int dirs)
{
	if ((dirs & 0x800) != 0)
	{
		boardCursor = (boardCursor - 1 + boardSlots.length) % boardSlots.length;
		return;
	}
	if ((dirs & 0x400) != 0)
	{
		boardCursor = (boardCursor + 1) % boardSlots.length;
	}
}

private final void moveBagCursor(int dirs)
{
	if ((dirs & 0x1004) != 0)
	{
		bagCursor = (bagCursor - 1 + bagCounts.length) % bagCounts.length;
		return;
	}
	if ((dirs & 0x2100) != 0)
	{
		bagCursor = (bagCursor + 1) % bagCounts.length;
	}
}

private final void moveUpgradeCursor(int dirs)
{
	if ((dirs & 0x1004) != 0)
	{
		upgradeCursor = (upgradeCursor - 1 + prices.length) % prices.length;
		return;
	}
	if ((dirs & 0x2100) != 0)
	{
		upgradeCursor = (upgradeCursor + 1) % prices.length;
	}
}

/**
 * Acts on the tile under the player. Codes 2 to 7 take cards, 0 takes a sign from the bag, 8 and 9
 * hold placed signs and 10 to 12 hold arrows; 1 and 13 do nothing.
 */
private final void handleSelection()
{
	switch (tileCode)
	{
	case 1:
	case 13:
		return;
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 7:
		// With a card on this tile, confirm opens MOVING. Remove and cancel are always offered;
		// replace is offered only when the cursor slot could supply a different card.
		if (selectedUnit != -1)
		{
			if (boardSlots[boardCursor][0] != -1
			 && boardSlots[boardCursor][1] > boardSlots[boardCursor][2]
			 && board.layerSprites[4][selectedUnit].buffer[3] != boardCursor)
			{
				cursorMask = new byte []{1, 1, 0, 1};
			}
			else
			{
				cursorMask = new byte []{1, 0, 0, 1};
			}

			phase = MOVING;
			// cursorMask order up, left, right, down matches promptTexts 8..11 and 12..15, marker
			// images 0..3, the drawn offsets and the key masks in handleMove and handleSignAction.
			String text = "";
			for (int i = 0; i < cursorMask.length; ++i)
			{
				if (cursorMask[i] == 1)
				{
					text += promptTexts[promptIdxCardActions + i];
				}
			}
			setTicker(text);
			return;
		}

		// Placing needs a stocked slot, a free card under cardLimit, and more stock than cards
		// already placed from that slot. If only the last fails, nothing happens.
		if (boardSlots[boardCursor][0] != -1 && cardsInUse < cardLimit
		 && boardSlots[boardCursor][1] > boardSlots[boardCursor][2])
		{
			placeUnit();
			return;
		}

		// With an empty slot, confirm opens the buy panel instead.
		if (boardSlots[boardCursor][0] == -1)
		{
			phase = BUYING;
			setTicker(promptTexts[promptIdxEmpty]);
			return;
		}
		if (cardsInUse >= cardLimit)
		{
			showMessage(messages[msgNoSpace]);
			return;
		}
		break;
	default:
		// Signs cannot be placed or changed under a customer or cart.
		if (isBlocked())
		{
			return;
		}
		switch (tileCode)
		{
		case 0:
			// Uses one sign of the selected kind from the bag on this empty tile.
			if (bagCounts[actionKind] > 0)
			{
				useTicket();
				return;
			}
			showMessage(messages[msgNoTicket]);
			return;
		case 8:
		case 9:
		{
			// Swapping needs a sign of the selected kind in the bag that differs from this one.
			// Taking the sign back is always offered.
			if (bagCounts[actionKind] > 0 && actionKind != tileCode - 8)
			{
				cursorMask = new byte[]{1, 1, 0, 1};
			}
			else
			{
				cursorMask = new byte []{1, 0, 0, 1};
			}

			phase = SIGN_ACTION;
			String text = "";
			for (int i = 0; i < cursorMask.length; ++i)
			{
				if (cursorMask[i] == 1)
				{
					text += promptTexts[promptIdxSignActions + i];
				}
			}
			setTicker(text);
			return;
		}
		case 10:
		case 11:
		case 12:
		{
			// Turning (right) is always offered on arrows; replacing is offered only when
			// actionKind is 1.
			if (actionKind > 0 && actionKind != 2)
			{
				cursorMask = new byte[]{1, 1, 1, 1};
			}
			else
			{
				cursorMask = new byte []{1, 0, 1, 1};
			}

			phase = SIGN_ACTION;
			String text = "";
			for (int i = 0; i < cursorMask.length; ++i)
			{
				if (cursorMask[i] == 1)
				{
					text += promptTexts[promptIdxSignActions + i];
				}
			}
			setTicker(text);
			return;
		}
		default:
			return;
		}
	}
}

/**
 * True when the player overlaps any cart or customer.
 */
private final boolean isBlocked()
{
	return TileMap.collidesWith(player, 0, board.layerSprites[6], 0, true)
		|| TileMap.collidesWith(player, 0, board.layerSprites[5], 0, true);
}

/**
 * Card actions: up removes the selected card, freeing a card and lowering the placed count of its
 * slot. Left replaces it with a new card from the cursor slot on the same tile. Confirm or down
 * (the combined mask 270624 = 0x2100 | 262176) cancels.
 */
private final void handleMove()
{
	if (GameScreen.isPressed(4100) && cursorMask[0] == 1)
	{
		--cardsInUse;
		--boardSlots[board.layerSprites[4][selectedUnit].buffer[3]][2];
		board.removeSprite(4, selectedUnit);
		selectedUnit = -1;

		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
		return;
	}
	if (GameScreen.isPressed(16400) && cursorMask[1] == 1)
	{
		--cardsInUse;
		--boardSlots[board.layerSprites[4][selectedUnit].buffer[3]][2];
		board.removeSprite(4, selectedUnit);
		// placeUnit adds the new card at the end of layer 4 and selects it, so the index removed
		// just above no longer matters.
		placeUnit();

		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
		return;
	}
	if (GameScreen.isPressed(270624))
	{
		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
	}
}

/**
 * Places a copy of the card template for the cursor slot's kind: kind 5 uses template 19, group 1
 * tier 2. The slot index is kept in buffer[3] so that serving and removal can reach the slot's
 * counters.
 */
private final void placeUnit()
{
	++cardsInUse;
	++boardSlots[boardCursor][2];

	Actor sprite;
	sprite = units[14 + boardSlots[boardCursor][0]].copy();

	sprite.buffer[3] = (byte)boardCursor;
	// filterShape ANDs the tile's mask into the given reach array in place and returns that array.
	sprite.byteBuffer = filterShape(sprite.byteBuffer, tileCode);
	sprite.moveTo(player.worldX, player.worldY);
	board.addSprite(4, sprite);
	selectedUnit = board.layerSprites[4].length - 1;
}

/**
 * Sign actions on the tile under the player, using the masks set by handleSelection or useTicket.
 */
private final void handleSignAction()
{
	if (GameScreen.isPressed(4100) && cursorMask[0] == 1)
	{
		// Tile 8 is kind 0, tile 9 is kind 1, and every arrow from 10 to 12 is kind 2.
		int idx = Math.min(tileCode - 8, 2);
		++bagCounts[idx];
		actionKind = idx;

		board.setTileFrame(0, playerCol, playerRow);
		board.setTileType(0, playerCol, playerRow);
		board.markDirty(playerCol, playerRow, playerCol, playerRow);
		tileCode = board.getTileFrame(playerCol, playerRow);

		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
		return;
	}
	if (GameScreen.isPressed(16400) && cursorMask[1] == 1)
	{
		// Puts this tile's sign back in the bag, then useTicket lays one of the selected kind on
		// the same tile.
		int idx = Math.min(tileCode - 8, 2);
		++bagCounts[idx];
		useTicket();
		actionKind = idx;
		return;
	}
	// Turning cycles the arrow through the directions updateUnits reads: 10 (dir 2) → solid 12
	// (dir 1) → 11 (dir 0) → non-solid 12 (dir 3) → 10. The phase stays SIGN_ACTION so the arrow
	// can be turned again.
	if (GameScreen.isPressed(32832) && cursorMask[2] == 1)
	{
		actionKind = 2;

		switch (tileCode)
		{
		case 10:
			board.setTileFrame(12, playerCol, playerRow);
			board.setTileType(5, playerCol, playerRow);
			board.setSolid(true, playerCol, playerRow);
			break;
		case 11:
			board.setTileFrame(12, playerCol, playerRow);
			board.setTileType(5, playerCol, playerRow);
			break;
		case 12:
			if (board.isSolid(playerCol, playerRow))
			{
				board.setTileFrame(11, playerCol, playerRow);
				board.setTileType(4, playerCol, playerRow);
				board.setSolid(false, playerCol, playerRow);
				break;
			}
			board.setTileFrame(10, playerCol, playerRow);
			board.setTileType(3, playerCol, playerRow);
			break;
		default:
			break;
		}

		board.markDirty(playerCol, playerRow, playerCol, playerRow);
		tileCode = board.getTileFrame(playerCol, playerRow);
		return;
	}
	if (GameScreen.isPressed(270624))
	{
		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
	}
}

/**
 * Lays a sign of actionKind on the player's tile as frame 8+kind and type 1+kind, and takes it
 * from the bag. Kinds 0 and 1 return to BROWSE. A new arrow (frame 10, type 3) stays in
 * SIGN_ACTION, offering only turn and cancel.
 */
private final void useTicket()
{
	int new_type = 1 + actionKind;
	int new_form = 8 + actionKind;
	switch (actionKind)
	{
	case 0:
	case 1:
		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
		break;
	case 2:
	{
		cursorMask = new byte []{0, 0, 1, 1};

		phase = SIGN_ACTION;
		String text = "";
		for (int i = 0; i < cursorMask.length; ++i)
		{
			if (cursorMask[i] == 1)
			{
				text += promptTexts[promptIdxSignActions + i];
			}
		}
		setTicker(text);
		break;
	}
	default:
		break;
	}

	--bagCounts[actionKind];

	board.setTileFrame(new_form, playerCol, playerRow);
	board.setTileType(new_type, playerCol, playerRow);
	board.markDirty(playerCol, playerRow, playerCol, playerRow);
	tileCode = board.getTileFrame(playerCol, playerRow);
}

// masks a card's reach by the shape of the shelf tile it is placed on
private final byte[] filterShape(byte[] src, int tileCode)
{
	byte[] tileShape = null;
	switch (tileCode)
	{
	case 2:
		tileShape = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
		};
		break;
	case 3:
		tileShape = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				0, 0, 0, 0, 0,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
		};
		break;
	case 4:
		tileShape = new byte[] {
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
				1, 1, 0, 1, 1,
		};
		break;
	case 5:
		tileShape = new byte[] {
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
		};
		break;
	case 6:
		tileShape = new byte[] {
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				1, 1, 1, 1, 1,
				1, 1, 1, 1, 1,
		};
		break;
	case 7:
		// A locked tile 7 keeps the right two columns; an unlocked one keeps the left two.
		if (board.isTileLocked(playerCol, playerRow))
		{
			tileShape = new byte[] {
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
					0, 0, 0, 1, 1,
			};
			break;
		}
		tileShape = new byte[] {
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
				1, 1, 0, 0, 0,
		};
		break;
	default:
		break;
	}

	// Cells are ANDed one by one. On tile 3, whose middle row is 0, a tier 0 reach of 12 tiles
	// keeps 8.
	for (int i = 0; i < src.length; i++)
	{
		src[i] &= tileShape[i];
	}

	return src;
}

/**
 * Both actors loop pose 0, driven by frameCount.
 */
private final void animateCursor()
{
	player.setPoseFrame(0, Engine.frameCount % player.frameList[player.poseId].length);
	cursor.setPoseFrame(0, Engine.frameCount % cursor.frameList[cursor.poseId].length);
}

// marks the tiles a card placed under the cursor would serve
private final void drawHighlights()
{
	// Layer 2 is rebuilt on every call.
	board.clearSpriteList(2);

	if (tileCode >= 2 && tileCode <= 7)
	{
		byte[] tileShape = null;
		// A selected card shows its own trimmed reach; otherwise a fixed preview for the tile code
		// is used.
		if (selectedUnit != -1)
		{
			tileShape = board.layerSprites[4][selectedUnit].byteBuffer;
		}

		if (tileShape == null)
		{
			switch (tileCode)
			{
			case 2:
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 1, 0, 0,
						0, 1, 0, 1, 0,
						0, 0, 1, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			case 3:
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 1, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 1, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			case 4:
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 1, 0, 1, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			case 5:
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 1, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			case 6:
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 1, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			case 7:
				if (board.isTileLocked(playerCol, playerRow))
				{
					tileShape = new byte[] {
							0, 0, 0, 0, 0,
							0, 0, 0, 0, 0,
							0, 0, 0, 1, 0,
							0, 0, 0, 0, 0,
							0, 0, 0, 0, 0,
					};
					break;
				}
				tileShape = new byte[] {
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 1, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
				};
				break;
			default:
				break;
			}
		}

		int code;
		for (int i = 0; i < tileShape.length; ++i)
		{
			// Only tiles with code 0, or 8 and above, are marked, which skips codes 1 to 7 and
			// off-map (-1). Example: i = 7 gives offset (0, −1), the tile above.
			if (tileShape[i] == 1
			 && ((code = tileAt(playerCol + (i % 5 - 2), playerRow + (i / 5 - 2))) == 0 || code >= 8))
			{
				Actor tmp = units[2].copy();
				tmp.moveTo(player.posX + (i % 5 - 2) * TILE_W << 6, player.posY + (i / 5 - 2) * TILE_H << 6);
				tmp.setPoseFrame(0, Engine.frameCount % tmp.frameList[tmp.poseId].length);
				board.addSprite(2, tmp);
			}
		}
	}
}

private final void spawnUnits()
{
	for (int i = eventIndex; i < events.length; ++i)
	{
		if (events[i][0] > elapsedTicks)
		{
			return;
		}

		// eventIndex moves past each handled event so that none fires twice.
		eventIndex = i + 1;

		// codes 20+ open a tutorial text, 10+ grant a sign, others spawn a customer
		if (events[i][1] >= 20)
		{
			openEvent(events[i][1] - 20);
		}
		else if (events[i][1] >= 10)
		{
			grantTicket(events[i][1] - 10);
		}
		else
		{
			spawnPair(events[i][1]);
			--clientsLeft;
		}
	}
}

/**
 * Spawns a customer of type 0..6 from template type+5, 16 pixels above the exit marker, and its
 * cart 8 pixels below it (above for type 6). Both get turn side 1, heading 0 and equal speeds, and
 * they are linked through parent both ways.
 */
private final void spawnPair(int type)
{
	// Starts the exit marker's countdown in updateEffects and the arrival flash in drawPanel.
	exitMarker.frame = 20;
	infoTimer = 30;

	type += 5;
	Actor tmpClient;
	tmpClient = units[type].copy();
	tmpClient.buffer[0] = 1;
	tmpClient.stepBits = 0;
	tmpClient.moveTo(exitMarker.worldX, exitMarker.posY - 16 << 6);
	board.addSprite(5, tmpClient);

	Actor tmpStuff;
	tmpStuff = units[type == 11 ? 4 : 3].copy();
	tmpStuff.buffer[0] = tmpClient.buffer[0];
	tmpStuff.intBuffer[0] = tmpClient.intBuffer[0];
	tmpStuff.intBuffer[1] = tmpClient.intBuffer[1];
	tmpStuff.stepBits = tmpClient.stepBits;
	tmpStuff.moveTo(tmpClient.worldX, tmpClient.posY + (type == 11 ? -8 : 8) << 6);
	board.addSprite(6, tmpStuff);

	tmpClient.parent = tmpStuff;
	tmpStuff.parent = tmpClient;
}

private final void grantTicket(int type)
{
	// Makes drawPanel flash for 40 paint calls.
	flashTimer = 40;
	++bagCounts[type];

	showMessage(messages[msgNewTicket]);
}

/**
 * Opens tutorial line type in a dialog; update does nothing else until the dialog is dismissed.
 */
private final void openEvent(int type)
{
	Engine.setFont(8);
	dialog = new TextBox(0, 158, Engine.viewHeight >> 1, -10864376, -4350870, 14601636, 2);
	dialog.layout(tutorialTexts[type]);
	dialog.textStyle = 256;
}

// carts
private final void updateUnits()
{
	// Moves carts in states 0 and 2. A cart chooses its way only at tile centres, once per tile:
	// an arrow forces a direction if that way is free, otherwise the cart turns to its preferred
	// side and keeps turning until a move succeeds. State 0 carts stop at the counter.
	Actor[] carts;
	for (int i = (carts = board.layerSprites[6]).length - 1; i >= 0; --i)
	{
		switch (carts[i].buffer[1])
		{
		case 0:
		case 2:
		{
			// Pose 2 when full, pose 1 when carrying anything.
			if (carts[i].buffer[2] == carts[i].parent.buffer[4])
			{
				carts[i].setPose(2);
			}
			else if (carts[i].buffer[2] > 0)
			{
				carts[i].setPose(1);
			}

			boolean halfSpeed = false;
			int posCol = carts[i].posX / TILE_W;
			int posRow = carts[i].posY / TILE_H;
			int tile;
			// Off the map the cart keeps its heading until its box leaves the board, then it is
			// removed.
			if ((tile = tileAt(posCol, posRow)) == -1)
			{
				if (isOffscreen(carts[i]))
				{
					board.removeSprite(6, i);
					break;
				}
				board.moveSprite(carts[i], -1, false);
				break;
			}

			// Tile 9 halves the speed through the correction move further down.
			if (tile == 9)
			{
				halfSpeed = true;
			}

			// entered a new tile centre
			if (carts[i].posX % TILE_W == 11 && carts[i].posY % TILE_H == 8
			 && (carts[i].prevCol != posCol || carts[i].prevRow != posRow))
			{
				carts[i].prevCol = (byte)posCol;
				carts[i].prevRow = (byte)posRow;
				// Snaps the cart to the centre pixel (11, 8) of the tile.
				carts[i].moveTo(carts[i].posX / TILE_W * TILE_W + 11 << 6, carts[i].posY / TILE_H * TILE_H + 8 << 6);

				// At the counter (tile 13) a state 0 cart with items stops to pay and starts the
				// entrance marker's animation; an empty cart passes in state 2. A cart whose
				// customer has layer 11 (spawn type 6) never stops.
				if (carts[i].buffer[1] == 0 && tile == 13 && carts[i].parent.layer != 11)
				{
					if (carts[i].buffer[2] != 0)
					{
						carts[i].buffer[1] = 1;
						carts[i].parent.buffer[1] = 1;
						carts[i].parent.setPoseFrame(4, 0);
						entranceMarker.setPoseFrame(1, 0);
					}
					else
					{
						carts[i].buffer[1] = 2;
						carts[i].parent.buffer[1] = 2;
					}
				}

				if (tile >= 10 && tile <= 12 || tile == 15)
				{
					int dir = 0;
					switch (tile)
					{
					case 10:
						dir = 2;
						break;
					case 11:
					case 15:
						dir = 0;
						break;
					case 12:
						// A solid 12 sends walkers right and a non-solid 12 sends them left. This
						// must match the rotation in handleSignAction and the same switch in
						// updateMoves.
						if (board.isSolid(posCol, posRow))
						{
							dir = 1;
							break;
						}
						dir = 3;
						break;
					default:
						break;
					}

					setDirection(carts[i], dir);
					// A zero result is taken as a successful move.
					if (board.moveSprite(carts[i], -1, false) == 0)
					{
						// Turn frames 4..7 show when the new direction is one step either way from
						// the old heading; a straight or reverse move shows frame dir.
						if ((carts[i].stepBits + 1) % 4 == dir)
						{
							carts[i].setPoseFrame(carts[i].poseId, carts[i].stepBits + 4);
						}
						else if ((carts[i].stepBits + 3) % 4 == dir)
						{
							carts[i].setPoseFrame(carts[i].poseId, (carts[i].stepBits + 3) % 4 + 4);
						}
						else
						{
							carts[i].setPoseFrame(carts[i].poseId, dir);
						}
						carts[i].stepBits = (byte)dir;
						break;
					}
				}

				// turn to the preferred side until a free way is found
				byte dir;
				int turn;
				// Turn side 0 tries heading+1 first and then steps by 3 (one back); side 1 tries
				// heading+3 and then steps by 1. From heading 0, side 1 tries 3, 0, 1, 2.
				if (carts[i].buffer[0] == 0)
				{
					dir = (byte)((carts[i].stepBits + 1) % 4);
					turn = 3;
				}
				else
				{
					dir = (byte)((carts[i].stepBits + 3) % 4);
					turn = 1;
				}
				while (true)
				{
					setDirection(carts[i], dir);
					if (board.moveSprite(carts[i], -1, false) == 0)
					{
						if ((carts[i].stepBits + 1) % 4 == dir)
						{
							carts[i].setPoseFrame(carts[i].poseId, carts[i].stepBits + 4);
						}
						else if ((carts[i].stepBits + 3) % 4 == dir)
						{
							carts[i].setPoseFrame(carts[i].poseId, (carts[i].stepBits + 3) % 4 + 4);
						}
						else
						{
							carts[i].setPoseFrame(carts[i].poseId, dir);
						}
						carts[i].stepBits = dir;
						break;
					}
					dir = (byte)((dir + turn) % 4);
				}
			}
			else
			{
				setDirection(carts[i], carts[i].stepBits);
				board.moveSprite(carts[i], -1, false);
				carts[i].setPoseFrame(carts[i].poseId, carts[i].stepBits);
			}

			if (halfSpeed)
			{
				// Moves back half of this frame's step: deltaX 128 becomes −64, leaving a net 64.
				carts[i].deltaX = -carts[i].deltaX >> 1;
				carts[i].deltaY = -carts[i].deltaY >> 1;
				board.moveSprite(carts[i], -1, false);
			}
			break;
		}
		default:
			break;
		}
	}
}

// customers
private final void updateMoves()
{
	// Customers follow the same centre and arrow rules as carts, but keep their heading in
	// stepBits during the search and play the pose matching their heading.
	Actor[] clients;
	for (int i = (clients = board.layerSprites[5]).length - 1; i >= 0; --i)
	{
		switch (clients[i].buffer[1])
		{
		case 0:
		case 2:
		{
			boolean halfSpeed = false;
			int posCol = clients[i].posX / TILE_W;
			int posRow = clients[i].posY / TILE_H;
			int tile;
			if ((tile = tileAt(posCol, posRow)) == -1)
			{
				if (isOffscreen(clients[i]))
				{
					board.removeSprite(5, i);
					break;
				}
				board.moveSprite(clients[i], -1, false);
				clients[i].advanceFrame();
				break;
			}

			if (tile == 9)
			{
				halfSpeed = true;
			}

			if (clients[i].posX % TILE_W == 11 && clients[i].posY % TILE_H == 8
			 && (clients[i].prevCol != posCol || clients[i].prevRow != posRow))
			{
				clients[i].prevCol = (byte)posCol;
				clients[i].prevRow = (byte)posRow;
				clients[i].moveTo(clients[i].posX / TILE_W * TILE_W + 11 << 6, clients[i].posY / TILE_H * TILE_H + 8 << 6);

				if (tile >= 10 && tile <= 12 || tile == 15)
				{
					int dir = 0;
					switch (tile)
					{
					case 10:
						dir = 2;
						break;
					case 11:
					case 15:
						dir = 0;
						break;
					case 12:
						if (board.isSolid(posCol, posRow))
						{
							dir = 1;
							break;
						}
						dir = 3;
						break;
					default:
						break;
					}

					setDirection(clients[i], dir);
					if (board.moveSprite(clients[i], -1, false) == 0)
					{
						clients[i].stepBits = (byte)dir;
						clients[i].setPose(clients[i].stepBits);
						clients[i].advanceFrame();
						break;
					}
				}

				// turn to the preferred side until a free way is found
				int turn;
				if (clients[i].buffer[0] == 0)
				{
					clients[i].stepBits = (byte)((clients[i].stepBits + 1) % 4);
					turn = 3;
				}
				else
				{
					clients[i].stepBits = (byte)((clients[i].stepBits + 3) % 4);
					turn = 1;
				}
				while (true)
				{
					setDirection(clients[i], clients[i].stepBits);
					if (board.moveSprite(clients[i], -1, false) == 0)
					{
						clients[i].setPose(clients[i].stepBits);
						clients[i].advanceFrame();
						break;
					}
					clients[i].stepBits = (byte)((clients[i].stepBits + turn) % 4);
				}
			}
			else
			{
				setDirection(clients[i], clients[i].stepBits);
				board.moveSprite(clients[i], -1, false);
				clients[i].advanceFrame();
			}

			if (halfSpeed)
			{
				clients[i].deltaX = -clients[i].deltaX >> 1;
				clients[i].deltaY = -clients[i].deltaY >> 1;
				board.moveSprite(clients[i], -1, false);
			}
			break;
		}
		case 1:
			// paying at the counter
			if (clients[i].nextFrame())
			{
				clients[i].buffer[1] = 2;
				clients[i].setPoseFrame(clients[i].stepBits, 0);

				clients[i].parent.buffer[1] = 2;
				money += clients[i].parent.intBuffer[2];

				if (clients[i].parent.buffer[2] >= clients[i].buffer[4])
				{
					--approvalsLeft;
					new StringBuffer("clientNoApprovingNum:").append(approvalsLeft).toString();
				}
			}
			break;
		case 3:
			// leaving upwards at closing time
			clients[i].deltaY -= 64;
			clients[i].moveByVelocity();
			clients[i].advanceFrame();
			if (isOffscreen(clients[i]))
			{
				board.removeSprite(5, i);
			}
			break;
		default:
			break;
		}
	}
}

/**
 * Turns a heading into velocity from the intBuffer speeds: 0 is +Y, 1 is +X, 2 is −Y, 3 is −X.
 */
private static void setDirection(Actor self, int orientation)
{
	switch (orientation)
	{
	case 0:
		self.deltaX = 0;
		self.deltaY = self.intBuffer[1];
		return;
	case 1:
		self.deltaX = self.intBuffer[0];
		self.deltaY = 0;
		break;
	case 2:
		self.deltaX = 0;
		self.deltaY = -self.intBuffer[1];
		return;
	case 3:
		self.deltaX = -self.intBuffer[0];
		self.deltaY = 0;
		return;
	default:
		break;
	}
}

// cards hand goods to customers in their reach
private final void serveClients()
{
	// Each card serves at most one customer per cycle of buffer[0] frames: the first reach cell,
	// in index order, that holds an eligible customer. A customer is eligible when its cart has
	// room and the card's group is not the one it dislikes.
	Actor[] cards = board.layerSprites[4];
	Actor[] clients = board.layerSprites[5];

	for (int a = cards.length - 1; a >= 0; --a)
	{
		boolean removeCard = false;

		// Cards of an emptied slot are dropped here, including a slot whose stock was returned.
		// selectedUnit shifts because removing index a moves later cards down.
		if (boardSlots[cards[a].buffer[3]][1] <= 0)
		{
			if (a == selectedUnit)
			{
				selectedUnit = -1;
			}
			else if (a < selectedUnit)
			{
				--selectedUnit;
			}

			--cardsInUse;
			board.removeSprite(4, a);
		}
		else
		{
			// frame counts up between serves and is reset to 0 after each one.
			if (cards[a].frame >= cards[a].buffer[0])
			{
				for (int i = 0; i < cards[a].byteBuffer.length; ++i)
				{
					if (cards[a].byteBuffer[i] == 1)
					{
						boolean served = false;
						int b = clients.length - 1;
						while (b >= 0)
						{
							if (clients[b].posX / TILE_W != cards[a].posX / TILE_W + (i % 5 - 2)
							 || clients[b].posY / TILE_H != cards[a].posY / TILE_H + (i / 5 - 2)
							 || clients[b].parent.buffer[2] >= clients[b].buffer[4]
							 || clients[b].buffer[3] == cards[a].buffer[1])
							{
								b--;
								continue;
							}

							served = true;
							Actor ghost;
							// A ghost copy flies from the card to the customer's cart in
							// updateBodies.
							ghost = cards[a].copy();
							ghost.scale = 3;
							ghost.moveTo(cards[a].worldX, cards[a].worldY);
							ghost.parent = clients[b].parent;
							board.addSprite(0, ghost);

							clients[b].parent.buffer[2]++;
							clients[b].parent.intBuffer[2] += cards[a].intBuffer[1];
							clients[b].parent.intBuffer[3] += cards[a].intBuffer[2];

							if (++soldCounts[cards[a].buffer[1]][cards[a].buffer[2]] == 50 && cards[a].buffer[2] != 2)
							{
								// unlocks the next tier of this goods group
								for (int d = 0; d < shopRows.length; ++d)
								{
									if (shopRows[d][0] == cards[a].buffer[1])
									{
										if (shopRows[d][cards[a].buffer[2] + 2] == 0)
										{
											shopRows[d][cards[a].buffer[2] + 2] = 1;
											shopCursor = d;
											tierCursor = cards[a].buffer[2] + 1;
											phase = NEW_GOODS;
											showMessage(messages[msgNewGoods]);
										}
										break;
									}
								}
							}

							// Stock falls by one per item. At 0 the slot resets and the card goes;
							// if stock drops below the number of cards placed from the slot, this
							// card goes.
							if (--boardSlots[cards[a].buffer[3]][1] <= 0)
							{
								boardSlots[cards[a].buffer[3]] = new int[] {-1, 0, 0};
								removeCard = true;
							}
							else if (boardSlots[cards[a].buffer[3]][1] < boardSlots[cards[a].buffer[3]][2])
							{
								removeCard = true;
							}
							else if (clients[b].parent.buffer[2] < clients[b].buffer[4]
									&& clients[b].buffer[2] == cards[a].buffer[1])
							{
								// liked goods are handed twice
								ghost = cards[a].copy();
								ghost.scale = 3;
								ghost.moveTo(cards[a].worldX, cards[a].worldY);
								ghost.parent = clients[b].parent;
								// The second item flies at double speed, 768.
								ghost.intBuffer[0] <<= 1;
								board.addSprite(0, ghost);

								clients[b].parent.buffer[2]++;
								clients[b].parent.intBuffer[2] += cards[a].intBuffer[1];
								clients[b].parent.intBuffer[3] += cards[a].intBuffer[2];

								if (++soldCounts[cards[a].buffer[1]][cards[a].buffer[2]] == 50 && cards[a].buffer[2] != 2)
								{
									for (int d = 0; d < shopRows.length; ++d)
									{
										if (shopRows[d][0] == cards[a].buffer[1])
										{
											if (shopRows[d][cards[a].buffer[2] + 2] == 0)
											{
												shopRows[d][cards[a].buffer[2] + 2] = 1;
												shopCursor = d;
												tierCursor = cards[a].buffer[2] + 1;
												phase = NEW_GOODS;
												showMessage(messages[msgNewGoods]);
											}
											break;
										}
									}
								}

								if (--boardSlots[cards[a].buffer[3]][1] <= 0)
								{
									boardSlots[cards[a].buffer[3]] = new int[] {-1, 0, 0};
									removeCard = true;
								}
								else if (boardSlots[cards[a].buffer[3]][1] < boardSlots[cards[a].buffer[3]][2])
								{
									removeCard = true;
								}
							}
							break;
						}

						if (served)
						{
							cards[a].frame = 0;
							break;
						}
					}
				}

				if (removeCard)
				{
					if (a == selectedUnit)
					{
						selectedUnit = -1;
					}
					else if (a < selectedUnit)
					{
						--selectedUnit;
					}

					--cardsInUse;
					// Dropping the card also lowers the placed count of its slot; continue skips
					// the frame increment.
					--boardSlots[cards[a].buffer[3]][2];
					board.removeSprite(4, a);
					continue;
				}
			}
			cards[a].frame++;
		}
	}
}

// goods flying to the carts
private final void updateBodies()
{
	// Moves each goods ghost on layer 0 toward its cart and removes it on arrival.
	Actor[] clients;
	for (int i = (clients = board.layerSprites[0]).length - 1; i >= 0; --i)
	{
		int distX = clients[i].parent.posX - clients[i].posX;
		int distY = clients[i].parent.posY - clients[i].posY;
		if (distX != 0)
		{
			// Off the cart's column, the step follows the angle to the cart, scaled by
			// intBuffer[0]>>6. Straight above or below, the ghost moves by intBuffer[0] directly.
			int angle = GeoMath.angleOf(distY, distX);
			clients[i].deltaX = GeoMath.cosine(angle) * (clients[i].intBuffer[0] >> 6);
			clients[i].deltaY = GeoMath.sine(angle) * (clients[i].intBuffer[0] >> 6);
		}
		else
		{
			clients[i].deltaX = 0;
			if (clients[i].posY > clients[i].parent.posY)
			{
				clients[i].deltaY = -clients[i].intBuffer[0];
			}
			else if (clients[i].posY < clients[i].parent.posY)
			{
				clients[i].deltaY = clients[i].intBuffer[0];
			}
			else
			{
				clients[i].deltaY = 0;
			}
		}

		// snap onto the target instead of overshooting
		if (clients[i].posX != clients[i].parent.posX)
		{
			if (clients[i].worldX <= clients[i].parent.posX << 6
			  && clients[i].worldX + clients[i].deltaX >= clients[i].parent.posX << 6
			 || clients[i].worldX >= clients[i].parent.posX << 6
			  && clients[i].worldX + clients[i].deltaX <= clients[i].parent.posX << 6)
			{
				clients[i].deltaX = clients[i].parent.posX - clients[i].posX << 6;
				clients[i].deltaY = clients[i].parent.posY - clients[i].posY << 6;
			}
		}
		else if (clients[i].worldY <= clients[i].parent.posY << 6
			  && clients[i].worldY + clients[i].deltaY >= clients[i].parent.posY << 6
			 || clients[i].worldY >= clients[i].parent.posY << 6
			  && clients[i].worldY + clients[i].deltaY <= clients[i].parent.posY << 6)
		{
			clients[i].deltaX = clients[i].parent.posX - clients[i].posX << 6;
			clients[i].deltaY = clients[i].parent.posY - clients[i].posY << 6;
		}

		clients[i].moveByVelocity();

		if (clients[i].posX == clients[i].parent.posX && clients[i].posY == clients[i].parent.posY)
		{
			board.removeSprite(0, i);
		}
	}
}

/**
 * Animates the markers. The entrance plays pose 1 once, then returns to pose 0. The exit marker,
 * given frame 20 by spawnPair, steps forward while frame is positive and back otherwise, with
 * frame decremented each call.
 */
private final void updateEffects()
{
	Actor[] clients;
	for (int i = (clients = board.layerSprites[3]).length - 1; i >= 0; --i)
	{
		switch (clients[i].layer)
		{
		case 12:
			if (clients[i].poseId == 1 && clients[i].nextFrame())
			{
				clients[i].setPoseFrame(0, 0);
			}
			break;
		case 13:
			if (clients[i].frame > 0)
			{
				clients[i].nextFrame();
			}
			else
			{
				clients[i].prevFrame();
			}
			clients[i].frame--;
			break;
		default:
			break;
		}
	}
}

private final void updateView()
{
	// Centres the board view on the player's pixel position.
	mapView.centerOn(player.posX, player.posY);
}

/**
 * Tile frame at (col, row), or -1 off the map, which the movers treat as leaving.
 */
private final int tileAt(int col, int row)
{
	if (col >= 0 && col < board.mapCols && row >= 0 && row < board.mapRows)
	{
		return board.getTileFrame(col, row);
	}
	return -1;
}

/**
 * True only when the actor's box lies wholly outside the board's pixel area; touching an edge
 * still counts as inside.
 */
private final boolean isOffscreen(Actor self)
{
	if (self.posX + self.minX + self.getWidth() >= 0 && self.posX + self.minX <= board.pixelWidth
	 && self.posY + self.minY + self.getHeight() >= 0 && self.posY + self.minY <= board.pixelHeight)
	{
		return false;
	}
	return true;
}

/**
 * Buys 50 items of the highlighted group and tier, checking money before availability. If that
 * kind already sits in any slot, the 50 are added there and the phase stays BUYING; otherwise the
 * empty cursor slot receives them. Group 1 tier 2 costs 24×50 = 1200 and is kind 5.
 */
private final void buyUnit()
{
	int totalCost = unitCosts[shopRows[shopCursor][0]][tierCursor] * 50;
	if (money < totalCost)
	{
		showMessage(messages[msgNoMoney]);
		return;
	}

	if (shopRows[shopCursor][tierCursor + 1] == 0)
	{
		showMessage(messages[msgSoldOut]);
		return;
	}

	money -= totalCost;
	showMessage(messages[msgSpent] + totalCost);

	int kind = shopRows[shopCursor][0] * 3 + tierCursor;

	// same goods already on the board are restocked there
	for (int i = 0; i < boardSlots.length; ++i)
	{
		if (boardSlots[i][0] == kind)
		{
			boardSlots[i][1] += 50;
			return;
		}
	}

	boardSlots[boardCursor] = new int [] {kind, 50, 0};

	phase = BROWSE;
	setTicker(promptTexts[promptIdxStart]);
}

private final void sellUnit()
{
	// Restocking adds 50 items at full cost. Returning pays half the cost of all stock, rounded
	// down, and empties the slot.
	switch (stockOption)
	{
	case 0:
	{
		// restock
		int totalCost = unitCosts[boardSlots[boardCursor][0] / 3][boardSlots[boardCursor][0] % 3] * 50;
		if (money >= totalCost)
		{
			money -= totalCost;
			showMessage(messages[msgSpent] + totalCost);
			boardSlots[boardCursor][1] += 50;
			return;
		}
		showMessage(messages[msgNoMoney]);
		break;
	}
	case 1:
	{
		// return the stock for half the cost
		int totalCost = unitCosts[boardSlots[boardCursor][0] / 3][boardSlots[boardCursor][0] % 3] * boardSlots[boardCursor][1] / 2;
		money += totalCost;
		showMessage(messages[msgGained] + totalCost);
		boardSlots[boardCursor] = new int [] {-1, 0, 0};

		phase = BROWSE;
		setTicker(promptTexts[promptIdxStart]);
		return;
	}
	default:
		break;
	}
}

/**
 * Appends one empty slot by copying into a larger array.
 */
private final void addBoardSlot()
{
	int len = boardSlots.length;
	int[][] bak = boardSlots;

	boardSlots = new int[len + 1][];
	System.arraycopy(bak, 0, boardSlots, 0, len);
	boardSlots[len] = new int [] {-1, 0, 0};
}

private final void buyUpgrade()
{
	if (money < prices[upgradeCursor])
	{
		showMessage(messages[msgNoMoney]);
		return;
	}

	switch (upgradeCursor)
	{
	case 0:
		// Upgrade 0 raises the card limit up to cardLimitMax, and upgrade 1 adds an empty slot up
		// to maxSlots. Money is taken only when the upgrade applies.
		if (cardLimit < cardLimitMax)
		{
			++cardLimit;
			money -= prices[upgradeCursor];
			showMessage(messages[msgSpent] + prices[upgradeCursor]);
			return;
		}
		showMessage(messages[msgLimit]);
		return;
	case 1:
		if (boardSlots.length < maxSlots)
		{
			addBoardSlot();
			money -= prices[upgradeCursor];
			showMessage(messages[msgSpent] + prices[upgradeCursor]);
			return;
		}
		showMessage(messages[msgLimit]);
		break;
	default:
		break;
	}
}

/**
 * Restarts the scroll from the right edge.
 */
private void setTicker(String text)
{
	tickerText = text;
	tickerX = Layout.VIEW_X + BOARD_W;
}

/**
 * Shows text for 30 paint calls in place of the ticker.
 */
private void showMessage(String text)
{
	message = text;
	messageTimer = 30;
	tickerX = Layout.VIEW_X + BOARD_W;
}

/**
 * Draws the board, then the HUD while a viewport exists. A dialog, the menu or the pause screen is
 * drawn on top, in that order of priority.
 */
public final void paint (Graphics g)
{
	board.paint(g);

	if (board.viewports.length > 0)
	{
		drawHeat(g);
		drawTicker(g);
		drawPanel(g);
		drawStatus(g);
	}

	if (dialog != null)
	{
		// Centres the dialog on the board width and the view height.
		int dx = Engine.offsetX + (BOARD_W - dialog.textWidth >> 1);
		int dy = Engine.offsetY + (Engine.viewHeight - dialog.viewHeight >> 1);

		Engine.fillBorder(g, dx - 2, dy - 2, dialog.textWidth + 4, dialog.viewHeight + 4, 1, -7048374);
		Engine.fillBox(g, dx - 1, dy - 1, dialog.textWidth + 2, dialog.viewHeight + 2, -2175580);
		dialog.paint(g, dx, dy);
		return;
	}

	if (GameScreen.menuItems != null)
	{
		GameScreen.fillScreen(g, -16777216);
		GameScreen.paintMenu(g);
		return;
	}

	if (Engine.paused)
	{
		// The pause screen repeats the intro title and the goal.
		g.drawImage(imgTitle.get(0), Layout.VIEW_X + 88, Layout.VIEW_Y + (Layout.VIEW_H >> 1), Graphics.BOTTOM | Graphics.HCENTER);
		Engine.drawNumber(g, fontTitle, '0', 1, String.valueOf(goalMoney), Layout.VIEW_X,
				Layout.VIEW_Y + (Layout.VIEW_H + imgTitle.getHeight(0) >> 1), BOARD_W, Layout.VIEW_H, 17);
		Engine.drawImageInBox(g, imgTitle.get(1), Engine.offsetX, Engine.offsetY, BOARD_W, Engine.viewHeight, 0, 40);
	}
}

// fill bars above queuing customers
private final void drawHeat(Graphics g)
{
	Actor[] clients;
	for (int i = (clients = board.layerSprites[5]).length - 1; i >= 0; --i)
	{
		// Only visible customers in state 0 get a bar, 42 pixels above them: white as wide as the
		// capacity in pixels, red as wide as the items carried.
		if (clients[i].posX + clients[i].minX < mapView.scrollX + mapView.drawWidth
		 && clients[i].posX + clients[i].minX + clients[i].getWidth() > mapView.scrollX
		 && clients[i].posY + clients[i].minY < mapView.scrollY + mapView.drawHeight
		 && clients[i].posY + clients[i].minY + clients[i].getHeight() > mapView.scrollY
		 && clients[i].buffer[1] == 0)
		{
			g.setColor(-1);
			g.fillRect(mapView.screenX + clients[i].posX + clients[i].currentPose.partX(0) + (clients[i].currentPose.partWidth(0) - clients[i].buffer[4] >> 1) - mapView.scrollX,
					mapView.screenY + clients[i].posY - 42 - mapView.scrollY, clients[i].buffer[4], 3);
			g.setColor(-65536);
			g.fillRect(mapView.screenX + clients[i].posX + clients[i].currentPose.partX(0) + (clients[i].currentPose.partWidth(0) - clients[i].buffer[4] >> 1) - mapView.scrollX,
					mapView.screenY + clients[i].posY - 42 - mapView.scrollY, clients[i].parent.buffer[2], 3);
		}
	}
}

/**
 * Draws the message or the scrolling ticker in the top bar. Both count per paint call, not per
 * update.
 */
private final void drawTicker(Graphics g)
{
	Engine.setFont(8);

	g.setColor(-16777216);
	g.fillRect(Layout.VIEW_X, Layout.VIEW_Y, BOARD_W, hudHeight);
	if (message != null)
	{
		Engine.drawText(g, message, -16711681, -1, Layout.VIEW_X, Layout.VIEW_Y, BOARD_W, hudHeight, 0, 3);

		if (--messageTimer <= 0)
		{
			message = null;
			return;
		}
	}
	else
	{
		Engine.drawText(g, tickerText, -256, -1, tickerX, Layout.VIEW_Y, BOARD_W, hudHeight, 0, 6);
		// Scrolls 2 pixels per paint and wraps once the text's right end passes x 0.
		tickerX -= 2;
		if (tickerX + Engine.stringWidth(tickerText) < 0)
			tickerX = Layout.VIEW_X + BOARD_W;
	}
}

private final void drawPanel(Graphics g)
{
	g.drawImage(imgHud.get(9), Layout.VIEW_X, Layout.VIEW_Y + hudHeight, Graphics.TOP | Graphics.LEFT);
	g.drawImage(imgHud.get(10), Layout.VIEW_X, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9), Graphics.TOP | Graphics.LEFT);
	// clock hand
	g.setColor(-15073167);
	// The hand angle is the elapsed fraction of the stage ×360, shifted left 6; halfway gives
	// 180<<6 = 11520.
	int angle = elapsedTicks * 66 * 360 / targetTicks << 6;
	int centerX = Layout.VIEW_X + 16;
	int centerY = Layout.VIEW_Y + hudHeight + 16;
	g.drawLine(centerX, centerY, centerX + (10 * GeoMath.sine(angle) >> 6), centerY - (10 * GeoMath.cosine(angle) >> 6));
	g.drawImage(imgCounter.get(gameSpeed), Layout.VIEW_X + 54, Layout.VIEW_Y + hudHeight + 10, Graphics.VCENTER | Graphics.HCENTER);

	Engine.drawNumber(g, imgScoreDigits, '0', 1, String.valueOf(money), Layout.VIEW_X + 97, Layout.VIEW_Y + hudHeight + 4, 49, 12, 3);
	Engine.drawNumber(g, imgDigits, '0', 1, String.valueOf(clientsLeft), Layout.VIEW_X + 162, Layout.VIEW_Y + hudHeight + 7, 9, 7, 3);

	// infoTimer counts down on every paint, and the flash shows on 4 of every 6 frames.
	if (--infoTimer > 0 && Engine.frameCount % 6 > 1)
	{
		g.drawImage(imgFlash.get(1), Layout.VIEW_X + 151, Layout.VIEW_Y + hudHeight + 4, Graphics.TOP | Graphics.LEFT);
	}

	g.drawImage(imgHud.get(0), Layout.VIEW_X, Layout.VIEW_Y + Layout.VIEW_H, Graphics.BOTTOM | Graphics.LEFT);
	int x = Layout.VIEW_X + 88 - (imgHud.getWidth(1) + 2 << 1);
	int y = Layout.VIEW_Y + Layout.VIEW_H - 30;

	// off decides which of the five cells hold slots: cells 2 and 3 with 2 slots, cells 1 to 3 or
	// 1 to 4 with 3 or 4, and all five with 5 or more. The centre cell is always boardCursor.
	int off = 0;
	if (boardSlots.length >= 3 && boardSlots.length <= 4)
	{
		off = 1;
	}
	else if (boardSlots.length >= 5)
	{
		off = 2;
	}

	// five board slots centred on the cursor
	for (int i = 0; i < 5; ++i)
	{
		int row = (i - 2 + boardCursor + boardSlots.length) % boardSlots.length;
		if (i - 2 + off >= 0 && i - 2 + off <= boardSlots.length - 1)
		{
			g.drawImage(imgHud.get(1), x + i * (imgHud.getWidth(1) + 2), y, Graphics.TOP | Graphics.HCENTER);

			if (boardSlots[row][0] != -1)
			{
				g.drawImage(imgTiles.get(boardSlots[row][0]), x + i * (imgHud.getWidth(1) + 2), y + 21, Graphics.BOTTOM | Graphics.HCENTER);
				Engine.drawNumber(g, imgDigits, '0', 1, String.valueOf(boardSlots[row][1]),
						x + i * (imgHud.getWidth(1) + 2) - (imgHud.getWidth(1) >> 1), y + 23, imgHud.getWidth(1), 5, 17);
			}
		}
		else
		{
			g.drawImage(imgHud.get(2), x + i * (imgHud.getWidth(1) + 2), y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Bottom corners show the bag count of the selected sign kind and the cards still free under
	// cardLimit.
	g.drawImage(imgCardFrames.get(actionKind), Layout.VIEW_X + 9, Layout.VIEW_Y + Layout.VIEW_H - 15, Graphics.BOTTOM | Graphics.HCENTER);
	Engine.drawNumber(g, imgDigits, '0', 1, String.valueOf(bagCounts[actionKind]), Layout.VIEW_X + 5, Layout.VIEW_Y + Layout.VIEW_H - 13, 9, 10, 3);
	Engine.drawNumber(g, imgDigits, '0', 1, String.valueOf(cardLimit - cardsInUse), Layout.VIEW_X + BOARD_W - 5 - 9, Layout.VIEW_Y + Layout.VIEW_H - 13, 9, 10, 3);

	if (--flashTimer > 0)
	{
		g.drawImage(imgFlash.get(0), Layout.VIEW_X, Layout.VIEW_Y + Layout.VIEW_H - 34 + (Engine.frameCount % 2 == 0 ? 0 : 2), Graphics.BOTTOM | Graphics.LEFT);
	}

	switch (phase)
	{
	case NEW_GOODS:
	case BUYING:
	{
		x = Layout.VIEW_X + 88;
		// y is the centre of the top drawn row. Rows sit the cell height plus 1 apart, above the
		// bottom bar.
		y = Layout.VIEW_Y + Layout.VIEW_H - imgHud.getHeight(0) - visibleRows * (imgHud.getHeight(3) + 1) + (imgHud.getHeight(3) >> 1) + 1;

		for (int k = 0; k < visibleRows; ++k)
		{
			// The middle of the drawn rows is shopCursor, and the cursor is drawn one row below y.
			int r = (k + shopCursor - 1 + shopRows.length) % shopRows.length;
			for (int i = 0; i < 3; ++i)
			{
				// A closed tier draws the blank cell.
				if (shopRows[r][i + 1] == 0)
				{
					g.drawImage(imgHud.get(4), x + i * (imgHud.getWidth(3) + 1), y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
				}
				else
				{
					g.drawImage(imgHud.get(3), x + i * (imgHud.getWidth(3) + 1), y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
					g.drawImage(imgTiles.get(3 * shopRows[r][0] + i),
								x + i * (imgHud.getWidth(3) + 1),
								y + k * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 26,
								Graphics.BOTTOM | Graphics.HCENTER);

					Engine.drawNumber(g, imgDigits, '0', 1, ";" + unitCosts[shopRows[r][0]][i],
								x + i * (imgHud.getWidth(3) + 1) - (imgHud.getWidth(3) >> 1),
								y + k * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 28,
								imgHud.getWidth(3), 5, 33);
				}
			}

			if (unitKinds[shopRows[r][0]][0] != -1)
			{
				g.drawImage(imgHud.get(5), x - (imgHud.getWidth(5) << 1) - 4, y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(imgHud.get(6), x - imgHud.getWidth(5) - 4, y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(imgSide.get(unitKinds[shopRows[r][0]][0]), x - (imgHud.getWidth(5) << 1) - 4, y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(imgSide.get(unitKinds[shopRows[r][0]][1]), x - imgHud.getWidth(5) - 4, y + k * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		if (phase == NEW_GOODS)
		{
			g.drawImage(imgFlash.get(0), x + tierCursor * (imgHud.getWidth(3) + 1), y + (imgHud.getHeight(3) + 1) + (Engine.frameCount % 2 == 0 ? 0 : 2), Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			g.drawImage(imgCursor.get(Engine.frameCount % 2), x + tierCursor * (imgHud.getWidth(3) + 1), y + (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
		}

		g.drawImage(imgHud.get(7), x + 2 * (imgHud.getWidth(3) + 1) + (imgHud.getWidth(3) >> 1), y - (imgHud.getHeight(3) >> 1), Graphics.BOTTOM | Graphics.RIGHT);
		return;
	}
	case RESTOCKING:
	{
		x = Layout.VIEW_X + 88;
		y = Layout.VIEW_Y + Layout.VIEW_H - imgHud.getHeight(0) - (imgHud.getHeight(3) + 1) + (imgHud.getHeight(3) >> 1) + 1;

		for (int i = 0; i < 2; ++i)
		{
			g.drawImage(imgHud.get(3), x + i * (imgHud.getWidth(3) + 1), y, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(imgUnitFrames.get(i), x + i * (imgHud.getWidth(3) + 1), y - (imgHud.getHeight(3) >> 1) + 26, Graphics.BOTTOM | Graphics.HCENTER);
			// Restock shows the full unit cost and return shows half of it.
			Engine.drawNumber(g, imgDigits, '0', 1,
					";" + unitCosts[boardSlots[boardCursor][0] / 3][boardSlots[boardCursor][0] % 3] / (i == 0 ? 1 : 2),
					x + i * (imgHud.getWidth(3) + 1) - (imgHud.getWidth(3) >> 1), y - (imgHud.getHeight(3) >> 1) + 28,
					imgHud.getWidth(3), 5, 33);
		}
		g.drawImage(imgCursor.get(Engine.frameCount % 2), x + stockOption * (imgHud.getWidth(3) + 1), y, Graphics.VCENTER | Graphics.HCENTER);
		return;
	}
	case SIGN_SELECT:
	{
		x = Layout.VIEW_X + (imgCursor.getWidth(0) >> 1);
		y = Layout.VIEW_Y + Layout.VIEW_H - imgHud.getHeight(0) - (imgHud.getHeight(3) + 1) + (imgHud.getHeight(3) >> 1) + 1;

		for (int i = 0; i < bagCounts.length; ++i)
		{
			g.drawImage(imgHud.get(3), x, y - i * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(imgBagFrames.get(i),
						x,
						y - i * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 26,
						Graphics.BOTTOM | Graphics.HCENTER);

			Engine.drawNumber(g, imgDigits, '0', 1, String.valueOf(bagCounts[i]),
						x - (imgHud.getWidth(3) >> 1),
						y - i * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 28,
						imgHud.getWidth(3), 5, 33);
		}
		g.drawImage(imgCursor.get(Engine.frameCount % 2), x, y - bagCursor * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
		return;
	}
	case UPGRADING:
	{
		x = Layout.VIEW_X + BOARD_W - (imgCursor.getWidth(0) >> 1);
		y = Layout.VIEW_Y + Layout.VIEW_H - imgHud.getHeight(0) - (imgHud.getHeight(3) + 1) + (imgHud.getHeight(3) >> 1) + 1;

		for (int i = 0; i < prices.length; ++i)
		{
			g.drawImage(imgHud.get(3), x, y - i * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(imgUpgradeFrames.get(i),
						x,
						y - i * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 26,
						Graphics.BOTTOM | Graphics.HCENTER);

			Engine.drawNumber(g, imgDigits, '0', 1, ";" + prices[i],
						x - (imgHud.getWidth(3) >> 1),
						y - i * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(3) >> 1) + 28,
						imgHud.getWidth(3), 5, 33);

			// current and maximum level
			g.drawImage(imgHud.get(8), x - (imgCursor.getWidth(0) + imgHud.getWidth(8) >> 1),
						y - i * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);

			// Shows each upgrade's level against its cap: cardLimit against cardLimitMax, and slot
			// count against maxSlots.
			Engine.drawNumber(g, imgDigits, '0', 1,
					i == 0 ? cardLimit + ":" + cardLimitMax : boardSlots.length + ":" + maxSlots,
					x - (imgCursor.getWidth(0) >> 1) - imgHud.getWidth(8),
					y - i * (imgHud.getHeight(3) + 1) - (imgHud.getHeight(8) >> 1) + 5,
					imgHud.getWidth(8), 9, 3);
		}

		g.drawImage(imgCursor.get(Engine.frameCount % 2), x, y - upgradeCursor * (imgHud.getHeight(3) + 1), Graphics.VCENTER | Graphics.HCENTER);
		return;
	}
	case MOVING:
	case SIGN_ACTION:
	{
		// Markers sit one tile away from the player in each enabled direction, raised 8 pixels
		// while moving a card.
		x = mapView.screenX + player.posX - mapView.scrollX;
		y = mapView.screenY + player.posY - mapView.scrollY;

		if (phase == MOVING)
		{
			y -= 8;
		}

		for (int i = 0; i < cursorMask.length; ++i)
		{
			if (cursorMask[i] == 1)
			{
				int x_1 = x;
				int y_1 = y;
				switch (i)
				{
				case 0:
					y_1 -= TILE_H;
					break;
				case 1:
					x_1 -= TILE_W;
					break;
				case 2:
					x_1 += TILE_W;
					break;
				case 3:
					y_1 += TILE_H;
					break;
				default:
					break;
				}

				g.drawImage(imgMarkers.get(i), x_1, y_1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		break;
	}
	default:
		break;
	}
}

/**
 * Draws the full-screen parts of the intro and end-of-stage phases.
 */
private void drawStatus(Graphics g)
{
	switch (phase)
	{
	case INTRO:
		g.drawImage(imgTitle.get(0), Layout.VIEW_X + 88, Layout.VIEW_Y + (Layout.VIEW_H >> 1), Graphics.BOTTOM | Graphics.HCENTER);
		Engine.drawNumber(g, fontTitle, '0', 1, String.valueOf(goalMoney), Layout.VIEW_X,
				Layout.VIEW_Y + (Layout.VIEW_H + imgTitle.getHeight(0) >> 1), BOARD_W, Layout.VIEW_H, 17);
		return;
	case REVENUE:
	case REVENUING:
		g.drawImage(imgResult.get(0), Layout.VIEW_X + 88, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(imgResult.get(1), Layout.VIEW_X + 88, Layout.VIEW_Y + (Layout.VIEW_H >> 1), Graphics.BOTTOM | Graphics.HCENTER);

		Engine.drawNumber(g, fontResult, '0', 1, String.valueOf(pendingRevenue),
				Layout.VIEW_X,
				Layout.VIEW_Y + (Layout.VIEW_H + imgResult.getHeight(1) >> 1),
				BOARD_W, Layout.VIEW_H, 17);
		return;
	case STATISTIC:
		// lines appear one after another
		g.drawImage(imgResult.get(0), Layout.VIEW_X + 88, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2, Graphics.TOP | Graphics.HCENTER);
		// The idleTicks thresholds 10 to 50 add, in turn, money, goal, approvals, leftover
		// customers, and then the rating or failure line.
		if (idleTicks < 10)
		{
			return;
		}
		g.drawImage(imgResult.get(2), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2), Graphics.TOP | Graphics.LEFT);
		Engine.drawNumber(g, fontResult, '0', 1, String.valueOf(money), Layout.VIEW_X + 88,
				Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2), 88, imgResult.getHeight(2), 3);
		if (idleTicks < 20)
		{
			return;
		}
		g.drawImage(imgResult.get(3), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2), Graphics.TOP | Graphics.LEFT);
		Engine.drawNumber(g, fontResult, '0', 1, String.valueOf(goalMoney), Layout.VIEW_X + 88,
				Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2), 88, imgResult.getHeight(2), 3);
		if (idleTicks < 30)
		{
			return;
		}
		g.drawImage(imgResult.get(4), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 2, Graphics.TOP | Graphics.LEFT);
		Engine.drawNumber(g, fontResult, '0', 1, approvalsLeft + ":" + maxClients, Layout.VIEW_X + 88,
				Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 2, 88, imgResult.getHeight(2), 3);
		if (idleTicks < 40)
		{
			return;
		}
		g.drawImage(imgResult.get(5), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 3, Graphics.TOP | Graphics.LEFT);
		Engine.drawNumber(g, fontResult, '0', 1, leftoverClients + ":" + maxClients, Layout.VIEW_X + 88,
				Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 3, 88, imgResult.getHeight(2), 3);
		if (idleTicks < 50)
		{
			return;
		}
		if (rating != -1)
		{
			g.drawImage(imgResult.get(6), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 4, Graphics.TOP | Graphics.LEFT);
			Engine.drawNumber(g, fontSmall, '0', 1, String.valueOf(rating), Layout.VIEW_X + 88,
					Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 4, 88, imgResult.getHeight(2), 3);
			return;
		}
		g.drawImage(imgResult.get(7), Layout.VIEW_X + 4, Layout.VIEW_Y + hudHeight + imgHud.getHeight(9) + 2 + (imgResult.getHeight(0) + 2) + (imgResult.getHeight(2) + 2) * 4, Graphics.TOP | Graphics.LEFT);
		return;
	case AWARDING:
		// Shows the totalScore computed in computeRating.
		g.drawImage(imgResult.get(8), Layout.VIEW_X + 88, Layout.VIEW_Y + (Layout.VIEW_H >> 1), Graphics.BOTTOM | Graphics.HCENTER);
		Engine.drawNumber(g, fontTitle, '0', 1, String.valueOf(totalScore), Layout.VIEW_X,
				Layout.VIEW_Y + (Layout.VIEW_H + imgResult.getHeight(8) >> 1), BOARD_W, Layout.VIEW_H, 17);
		break;
	default:
		break;
	}
}

/**
 * No work is done on hide or show.
 */
public final void hideNotify() {
}

public final void showNotify() {
}

/**
 * While the menu is open, sets its phase directly.
 */
public final void setState(int id) {
	if (GameScreen.menuItems != null)
	{
		GameScreen.menuPhaseNext = (byte)id;
		GameScreen.menuPhase = GameScreen.menuPhaseNext;
	}
}

}
