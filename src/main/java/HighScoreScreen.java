/*
 * Drives a high-score screen for a MIDP game through a static state code that init, update and
 * paint all switch on: init redraws a shared offscreen buffer for the current state, update reads
 * keys and moves between states or screens, and paint copies the buffer and overlays only the
 * parts that change each frame. enterScore must run before the screen is shown, since it records
 * where scores and names live in GameScreen's int and string slots and works out the new entry's
 * row. From the leaderboard the player can submit online; submitScore starts an HttpDownloader
 * request, update polls its progress, and parseConfig writes the server's table and rank into
 * fixed GameScreen slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Manages the high-score display with name entry, leaderboard rankings and submission status.
 */
public final class HighScoreScreen implements Listener {

	/** Background image for this screen */
	private Image backImage = null;
	/** Offscreen graphics context */
	private Graphics graphics = null;
	/** Rank labels and status messages */
	private String[] labels;
	/** Cursor position in the letter grid */
	private int cursorCol = 0, cursorRow = 0;
	/** Text box for server result messages */
	public TextBox messageBox = new TextBox(0, 154, Engine.viewHeight - 11 - 13, 0xff000000, 0xff000000, 0, 0); 
	/** Whether to return to the calling screen right after a name is entered. */
	private static boolean fromGame = false;
	/** Screen code to return to after this screen. */
	private static int returnCode;
	/** Total number of high-score entries */
	private static int entryCount;
	/** Number of rows requested from the server (entry count plus one) */
	private static int levelParam;
	/** Record IDs of the first score, the first name and the new score */
	private static int scoreIndex, nameIndex, newScoreIndex;
	/** Whether the new score record is cleared when the leaderboard is shown */
	private static boolean canReplay;
	/** Whether score values are passed through the number formatter */
	private static boolean formatScores;
		
	/**
	 * Created by submitScore whenever the submitting state is drawn; update and paint in that
	 * state read its progress and cancelled flag, so it must be non-null there.
	 */
	public HttpDownloader connection;
	/**
	 * Name typed in the entry state; it is created only when init draws a new entry, and update
	 * and paint read it in that state.
	 */
	private StringBuffer nameInput = null;

	/** Image groups: menu panels, cursor, letters, name placeholder, digits, buttons, frame */
	private ImageGroup menuIcons, cursorSprite, letterGlyphs, placeholderGlyph, digitGlyphs, buttonBar, headerBar;
	
	/** Row of the new entry, or -1 if none */
	private static int selectedIndex = -1;
	
	/** View states: name entry, leaderboard, submitting, rank message, online leaderboard, server notice, failure */
	private static final int STATE_ENTER_NAME = 0, STATE_LEADERBOARD = 1, STATE_SUBMITTING = 3, 
		STATE_MSG = 4, STATE_ACHIEVEMENT_LEADERBOARD = 5, STATE_CHECK_VERSION = 6, STATE_NO_NETWORK = 7; 
	/**
	 * Static, so the state and the record set by enterScore outlive any single screen instance.
	 */
	private static int state = STATE_ENTER_NAME;
	
	/** Top of the letter grid */
	private static final int listTop = (Engine.viewHeight - 59 - 58 - 84 >> 1) + 59;
	/**
	 * Both heights equal the view height less 12; they size the two button images in the
	 * name-entry state.
	 */
	private static final int headerHeight = Engine.viewHeight - 12, footerHeight = Engine.viewHeight - 12;

	/** Vertical layout for the leaderboard rows. */
	private static final int rowSpacing = 0, rowHeight = Math.min((Engine.viewHeight - 10 - 38 - 6 - 15) / 5, 24), listY = 53 + (Engine.viewHeight - 10 - 38 - 5 - 15 - rowHeight * 5 >> 1);
	
	/** Background colors for leaderboard rows. */
	private static final int[] backgroundColors = { 0xffffddb9, 0xfff0f0f0, 0xffd1ffcb, 0xfff0f0f0, 0xffffcbcb };

	/** Name row text position and size. */
	private static final int nameBorder = 1;
	/**
	 * Names are inset by one pixel inside each row; with a 24-pixel row, name text is 22 pixels
	 * tall starting one pixel below the row top.
	 */
	private static final int nameY = nameBorder + listY, nameHeight = rowHeight - 2 * nameBorder;
				
	/** Score row text position and size. */
	private static final int scoreBorder = 1;		
	/**
	 * Scores use the same one-pixel inset as names but are drawn against the row's other edge
	 * through a different anchor.
	 */
	private static final int scoreY = scoreBorder + listY, scoreHeight = rowHeight - 2 * scoreBorder;

	/** Height of the button panel */
	private static final int panelHeight = Engine.viewHeight - 10;
	
	/**
	 * Creates a highscore screen and loads its resources.
	 */
	public HighScoreScreen() {
		
		// Lays out an empty message so the text box has content before any message state fills it.
		messageBox.layout("");
		
		loadResources();		
		// init needs graphics, labels and the image groups, so it can only run after
		// loadResources.
		init();
	}
	
	/**
	 * Initializes the high-score record before showing the screen.
	 * 
	 * @param isFromGame true to return to the calling screen right after name entry.
	 * @param screenCode screen code to return to after this screen.
	 * @param count number of score-table entries.
	 * @param scoreV ID of the first score value.
	 * @param nameV ID of the first name.
	 * @param newScoreV ID of the newly submitted score, or -1 if none.
	 * @param showReplay true if the new score record is cleared when the leaderboard is shown.
	 * @param formatNumber true if scores should be passed through the number formatter.
	 * @return index of the newly submitted score, or -1 if not in the table.
	 */
	public static int enterScore(boolean isFromGame, int screenCode, int count, int scoreV, int nameV, int newScoreV, boolean showReplay, boolean formatNumber) {
		// Every new record starts in name entry; init falls through to the leaderboard when no row
		// was won.
		state = STATE_ENTER_NAME;

		fromGame = isFromGame;
		returnCode = screenCode;
		entryCount = count;
		scoreIndex = scoreV;
		nameIndex = nameV;
		newScoreIndex = newScoreV;
		canReplay = showReplay;
		formatScores = formatNumber;
		// One row more than the table is requested so the server can report the player's own rank
		// in the extra row.
		levelParam = entryCount + 1;
		selectedIndex = -1;

		// Finds the first row the new score strictly beats: with scores 500, 300, 100 and a new
		// 400, row 1 is chosen; a tie with 300 moves on and a score that beats no row leaves -1.
		if (newScoreV >= 0) {
			for (int i = 0; i < count; i ++) {
				if (GameScreen.getInt(newScoreV) > GameScreen.getInt(scoreV + i)) {
					selectedIndex = i;
					break;
				}
			}
		}

		return selectedIndex;
	}

	/**
	 * Loads background and sprite image groups.
	 */
	private void loadResources() { 
		// A non-null buffer means resources are loaded, so a second call does nothing.
		if (backImage != null) return;
		
		GameScreen.startLoading();
		
		Engine.loadProgress = 10;

		// Every loadImage and packData call below reads from this pack, which must stay open until
		// closePack.
		Engine.openPack("/highscore.pak");

		Engine.loadProgress = 40;
		menuIcons = new ImageGroup();
		menuIcons.add(Engine.loadImage(42));
		menuIcons.add(Engine.loadImage(41));
		menuIcons.add(Engine.loadImage(38));
		menuIcons.add(Engine.loadImage(54));
		menuIcons.add(Engine.loadImage(55));
		menuIcons.add(Engine.loadImage(51));
		menuIcons.add(Engine.loadImage(46));

		cursorSprite = new ImageGroup();
		cursorSprite.add(Engine.loadImage(50));

		Engine.loadProgress = 60;
		letterGlyphs = new ImageGroup();
		/** Letters A-Z */
		for (int i = 1; i <= 26; i ++)
			letterGlyphs.add(Engine.loadImage(i));
		placeholderGlyph = new ImageGroup();
		placeholderGlyph.add(Engine.loadImage(37));

		Engine.loadProgress = 70;
		digitGlyphs = new ImageGroup();
		/** Digits 0-9 */
		for (int i = 27; i <= 36; i ++)
			digitGlyphs.add(Engine.loadImage(i));					

		buttonBar = new ImageGroup();
		buttonBar.add(Engine.loadImage(45));
		buttonBar.add(Engine.loadImage(43));
		buttonBar.add(Engine.loadImage(0));
		buttonBar.add(Engine.loadImage(47));
		buttonBar.add(Engine.loadImage(44));

		Engine.loadProgress = 80;

		Engine.loadProgress = 90;
		headerBar = new ImageGroup();
		headerBar.add(Engine.loadImage(40));
		headerBar.add(Engine.loadImage(49));
		headerBar.add(Engine.loadImage(48));
		headerBar.add(Engine.loadImage(39));
		headerBar.add(Engine.loadImage(52));
		headerBar.add(Engine.loadImage(53));		
		
		// Labels come from one text entry, one per line; the rest of the class reads them by
		// index, so their order matters.
		labels = Engine.split(Engine.decodeText(Engine.packData(56)), '\n');
		
		Engine.closePack();
							
		// The screen draws into GameScreen's shared buffer image rather than allocating its own.
		backImage = GameScreen.getBufferImage();
		graphics = backImage.getGraphics();
		Engine.loadProgress = 100;
	}
		
	/**
	 * Only stores the code; redrawing the buffer for the new state is left to the caller.
	 */
	public final void setState(int s) { state = s; }
	
	/**
	 * Draws the background buffer for the current state.
	 */
	public final void init() {
		
		// Drops any previous request; only the submitting branch below creates a new one.
		connection = null;
		
		graphics.setColor(0xffffffff);
		graphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());

		// Frame layers common to every state are drawn first, and each state's branch paints over
		// them.
		headerBar.fill(graphics, 0, 0, 0, 176, headerBar.getHeight(0), 0);
		headerBar.fill(graphics, 1, 0, 0, headerBar.getWidth(1), Engine.viewHeight, 0);
		headerBar.fill(graphics, 1, 176 - headerBar.getWidth(1), 0, headerBar.getWidth(1), Engine.viewHeight, 2);
		headerBar.drawInBox(graphics, 3, 0, 0, 176, Engine.viewHeight, 0, 20);
		headerBar.drawInBox(graphics, 3, 0, 0, 176, Engine.viewHeight, 2, 24);
				
		switch (state) {
			case STATE_ENTER_NAME: {
				// Without a winning row this case falls through to the leaderboard.
				if (selectedIndex >= 0) {
					// Shifts lower entries down one slot from the end, dropping the last: with
					// five entries and row 1 won, slots 4, 3 and 2 take the values of 3, 2 and 1.
					for (int i = (entryCount - 1); i > selectedIndex; i --) {
						GameScreen.setInt(scoreIndex + i, GameScreen.getInt(scoreIndex + i - 1));
						GameScreen.setString(nameIndex + i, GameScreen.getString(nameIndex + i - 1));
					}
					// Only the score is written here; the name slot keeps its old text until
					// update saves the typed name.
					GameScreen.setInt(scoreIndex + selectedIndex, GameScreen.getInt(newScoreIndex));
					
					nameInput = new StringBuffer("");
				
					/** Display new highscore  */
					menuIcons.drawInBox(graphics, 0, 10, 10, 156, 30, 0, 6);
					menuIcons.fill(graphics, 5, 67, 38, 98, menuIcons.getHeight(5), 0);
					menuIcons.drawInBox(graphics, 2, 10, 40, 156, 19, 0, 36);
					menuIcons.fill(graphics, 5, 67, 57, 98, menuIcons.getHeight(5), 0);
					menuIcons.drawInBox(graphics, 4, 0, 0, 176, Engine.viewHeight, 0, 33);

					String newScoreValue;
					if (formatScores) newScoreValue = Engine.formatNumber(GameScreen.getInt(newScoreIndex));
					else newScoreValue = String.valueOf(GameScreen.getInt(newScoreIndex));
					Engine.drawNumber(graphics, digitGlyphs, '0', 1, newScoreValue, 67, 40, 98, 17, 33);

					// Draws a 7 by 4 grid of 20 by 21 pixel cells; of its 28 cells only the first
					// 26 hold letters.
					for (int x = 0; x < 7; x ++) {
						for (int y = 0; y < 4; y ++) {
							int objectIndex = y * 7 + x;
							if (objectIndex < letterGlyphs.count())
								letterGlyphs.drawInBox(graphics, objectIndex, 18 + x * 20, listTop + y * 21, 20, 21, 0, 3);
						}
					}

					/** Heads-up display */
					buttonBar.drawInBox(graphics, 0, 11, 11, 154, headerHeight, 0, 36);
					buttonBar.drawInBox(graphics, 1, 11, 11, 154, footerHeight, 0, 40);
					// Returns so the state is not changed and no later case runs.
					return;
				}
				// no new entry: show the leaderboard instead
				state = STATE_LEADERBOARD;
			}
			// Falls through from name entry when no row was won.
			case STATE_LEADERBOARD:
			case STATE_ACHIEVEMENT_LEADERBOARD: {
				
				// The online table uses fixed slots written by parseConfig: names from 5 and
				// scores from 21, with the player's rank in slot 26; enterScore restores the local
				// slots.
				if (state == STATE_ACHIEVEMENT_LEADERBOARD) {
					nameIndex = 5;
					scoreIndex = 21;					
					// Highlighting stays off when there was no local row or the server rank lies
					// outside the table.
					if (selectedIndex < 0 || GameScreen.getInt(26) < 0 || GameScreen.getInt(26) >= entryCount)
						selectedIndex = -1;
					else selectedIndex = GameScreen.getInt(26);
				}				
				
				// Clears the stored new score so reopening the local table does not show it as new
				// again.
				if (state == STATE_LEADERBOARD && canReplay) {
					GameScreen.setInt(newScoreIndex, 0);
				}

				// The header picks a different anchor for the local and the online table.
				menuIcons.drawInBox(graphics, 1, 10, 10, 104, 38, 0, (state == STATE_LEADERBOARD ? 3 : 10));
				if (state == STATE_ACHIEVEMENT_LEADERBOARD) {
					menuIcons.drawInBox(graphics, 6, 10, 10, 104, 38, 0, 6);					
				}
				menuIcons.drawInBox(graphics, 3, 0, 0, 176, Engine.viewHeight, 0, 24);
				headerBar.fill(graphics, 4, 10, 48, 104, headerBar.getHeight(4), 0);
				headerBar.draw(graphics, 5, 10 - headerBar.getWidth(5), 48);
				
				/** Summarize leaderboard rankings */
				for (int i = 0; i < entryCount; i ++) {
					graphics.setColor(backgroundColors[i]);
					graphics.fillRect(10, listY + (rowHeight + rowSpacing) * i, 156, rowHeight);
					Engine.drawNumber(graphics, letterGlyphs, 'A', 1, GameScreen.getString(nameIndex + i), 10, nameY + (nameHeight + 2 * nameBorder) * i, 154, nameHeight, 6);

					String scoreValue;
					if (formatScores) scoreValue = Engine.formatNumber(GameScreen.getInt(scoreIndex + i));
					else scoreValue = String.valueOf(GameScreen.getInt(scoreIndex + i));
					Engine.drawNumber(graphics, digitGlyphs, '0', 1, scoreValue, 11, scoreY + (scoreHeight + 2 * scoreBorder) * i, 154, scoreHeight, 10);						
				}
				
				// Both tables draw this button, but only the local one adds the submit button and
				// returns; the online table goes on to the break.
				buttonBar.drawInBox(graphics, 2, 10, 10, 156, panelHeight, 0, 40);
				
				if (state == STATE_LEADERBOARD) {
					Engine.setFont(8);
					buttonBar.drawInBox(graphics, 3, 10, 10, 156, panelHeight, 0, 36);
					return;
				}				
			}
			break;
			// Starts the request as the buffer is drawn, sending the new row's name and score, or
			// an empty name and zero with no row.
			case STATE_SUBMITTING: {

				if (selectedIndex >= 0)
					submitScore(GameScreen.getString(nameIndex + selectedIndex), GameScreen.getInt(scoreIndex + selectedIndex));
				else submitScore("", 0); 
				
			}

			break;
			case STATE_MSG: {
				// Builds the rank message: name, score, a label line, then the 1-based rank from
				// slot 26 wrapped in two fixed characters.
				messageBox.layout("\n" + GameScreen.getString(nameIndex + selectedIndex) + "\n" + GameScreen.getInt(scoreIndex + selectedIndex) + '\n' + '\n' + labels[9] + '\n' + '\u7b2c' + (GameScreen.getInt(26) + 1) + '\u540d');
				messageBox.textAnchor = 3;			
			}																			
			break;
			// Joins a label with the server notice that parseConfig stores in string slot 10.
			case STATE_CHECK_VERSION:
				/** Display status message */
				messageBox.layout(labels[11] + '\n' + '\n' + GameScreen.getString(10));
				messageBox.textAnchor = 3;						
				break;
		}	
	}

	/**
	 * Runs once per frame; each key branch returns or ends the switch, so at most one key action
	 * happens per frame.
	 */
	public final void update() {

		switch (state) {
			case STATE_ENTER_NAME: {
				// cursor keys: left, right, up, down
				if (GameScreen.isPressed(16400)) {
					// Moving past either edge wraps to the far column, so the cursor always stays
					// inside the grid.
					cursorCol --;
					if (cursorCol < 0) {
						cursorCol = 6;
						return;
					}
				}
				else if (GameScreen.isPressed(32832)) {
					cursorCol ++;
					if (cursorCol >= 7) {
						cursorCol = 0;
						return;
					}
				}
				else if (GameScreen.isPressed(4100)) {
					cursorRow --;
					if (cursorRow < 0) {
						cursorRow = 3;
						return;
					}
				}
				else if (GameScreen.isPressed(8448)) {
					cursorRow ++;
					if (cursorRow >= 4) {
						cursorRow = 0;
						return;
					}
				}
				else if (GameScreen.isPressed(4456480)) {
					// Cell index is column plus seven per row; cells 26 and 27 have no letter and
					// are ignored.
					final int objectIndex = cursorCol + cursorRow * 7;
					// Names are capped at six letters, and extra presses do nothing.
					if (nameInput.length() < 6 && objectIndex < 26) {
						nameInput.append((char)('A' + objectIndex));
						return;
					}
				} 
				else if (GameScreen.isPressed(2228224)) {
					// On an empty name this key fills in a default name rather than deleting.
					if (nameInput.length() == 0) {
						nameInput.append("SOTODO");
						return;
					}
					nameInput.setLength(nameInput.length() - 1);
					return;
				}
				else if (GameScreen.isPressed(65536)) {				
					// An empty name is never saved; the first press fills in the default, and a
					// second press saves it.
					if (nameInput.length() == 0) {
						nameInput.append("SOTODO");
						return;
					}
					// Writes the typed name into the row whose score init already moved, then
					// persists the settings.
					GameScreen.setString(nameIndex + selectedIndex, nameInput.toString());		
					GameScreen.saveSettings();
					if (fromGame) {
						GameScreen.changeScreen(returnCode);
						return;
					}
					GameScreen.changeState(STATE_LEADERBOARD);
					return;
				}
			}
			break;
			case STATE_LEADERBOARD: {
				// One key leaves the screen and another starts an online submission.
				if (GameScreen.isPressed(131072)) {	
					GameScreen.changeScreen(returnCode);
					return;
				}
				else if (GameScreen.isPressed(65536)) {
					GameScreen.setTransitionType(-1);
					GameScreen.changeState(STATE_SUBMITTING);
					return;
				}
			}
			break;
			case STATE_SUBMITTING: {										
				// Only a finished download is parsed; a number that fails to parse leaves parsed
				// false, sending the player to the failure state.
				if ((connection.progress >= 100)) {			
					boolean parsed = false;
					try { parsed = HighScoreScreen.parseConfig(connection.getText()); } catch (NumberFormatException e) {}
					if (parsed == true) {				
						GameScreen.setTransitionType(5);
						// With a local row the rank message is shown first; without one the online
						// table is shown straight away.
						if (selectedIndex >= 0) GameScreen.changeState(STATE_MSG);
						else GameScreen.changeState(STATE_ACHIEVEMENT_LEADERBOARD);						
					}
					else {
						GameScreen.changeState(STATE_NO_NETWORK); 
					}							
				}
				else if (GameScreen.isPressed(131072)) {
					GameScreen.setTransitionType(5);
					// Marks the request as cancelled so paint switches to the cancelled label.
					connection.cancelled = true;				
					GameScreen.changeState(STATE_LEADERBOARD); 
				}
			}
			break;
			case STATE_MSG:
			case STATE_ACHIEVEMENT_LEADERBOARD: {
				
				if (state == STATE_MSG)
					messageBox.update();
				
				if (GameScreen.isPressed(131072)) {
					// Advances by one state code: the rank message (4) leads to the online table
					// (5), which leads to the server notice (6).
					GameScreen.changeState(state + 1);	
					return;
				}
			}
			break;
			case STATE_CHECK_VERSION: {
				
				messageBox.update();
				
				if (GameScreen.isPressed(131072)) {	
					GameScreen.changeScreen(returnCode);
					return;
				}
			}
			break;
			case STATE_NO_NETWORK: {
				
				messageBox.update();
				
				if (GameScreen.isPressed(131072)) {
					GameScreen.setTransitionType(5);
					GameScreen.changeState(STATE_LEADERBOARD);
					return;
				}
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		// Static parts come from the prebuilt buffer; the cases below draw only what changes each
		// frame.
		g.drawImage(backImage, Engine.offsetX, Engine.offsetY, Graphics.TOP | Graphics.LEFT);

		switch (state) {
			case STATE_ENTER_NAME: {	
				if (nameInput.length() <= 0)
					placeholderGlyph.drawInBox(g, 0, Engine.offsetX + 67, Engine.offsetY + 10, 98, 28, 0, 33);
				else Engine.drawNumber(g, letterGlyphs, 'A', 1, nameInput.toString(), Engine.offsetX + 67, Engine.offsetY + 10, 98, 28, 33);

				// The cursor image is picked by frame tick modulo its frame count; with one frame
				// it is always frame 0.
				cursorSprite.drawInBox(g, Engine.frameTick % cursorSprite.count(), Engine.offsetX + 18 + cursorCol * 20, Engine.offsetY + listTop + cursorRow * 21 + 8, 20, 21, 0, 3);				
			}
			break;
			case STATE_LEADERBOARD:
			case STATE_ACHIEVEMENT_LEADERBOARD: {
				// Redrawing only the highlighted row over the buffer makes it flash without
				// rebuilding the whole table.
				if (selectedIndex >= 0 && selectedIndex < entryCount) {
					/** Flash the highlighted row */
					int phase;
					// Phase rises 0 to 3 over four ticks and then falls 3 to 0 over the next four,
					// so the flash ramps up and back.
					if (Engine.frameTick / 4 % 2 == 0) phase = Engine.frameTick % 4;
					else phase = 3 - Engine.frameTick % 4;

					// Blends from white at phase 0 to (23, 198, 254) at phase 3; at phase 1 the
					// color is (178, 236, 255), using integer division.
					g.setColor(255 + -232 * phase / 3, 255 + -57 * phase / 3, 255 + -1 * phase / 3);
					g.fillRect(Engine.offsetX + 10, Engine.offsetY + listY + (rowHeight + rowSpacing) * selectedIndex, 156, rowHeight);
					Engine.drawNumber(g, letterGlyphs, 'A', 1, GameScreen.getString(nameIndex + selectedIndex), Engine.offsetX + 10, Engine.offsetY + nameY + (nameHeight + 2 * nameBorder) * selectedIndex, 154, nameHeight, 6);

					String scoreValue;
					if (formatScores) scoreValue = Engine.formatNumber(GameScreen.getInt(scoreIndex + selectedIndex));
					else scoreValue = String.valueOf(GameScreen.getInt(scoreIndex + selectedIndex));
					Engine.drawNumber(g, digitGlyphs, '0', 1, scoreValue, Engine.offsetX + 11, Engine.offsetY + scoreY + (scoreHeight + 2 * scoreBorder) * selectedIndex, 154, scoreHeight, 10);		
				}
			}
			break;				
			case STATE_SUBMITTING: {
				String out = null;
				if (!connection.cancelled) {
					out = labels[7] + connection.progress + "%";
					
					// The progress panel shows only while the download is under 100 percent.
					if (connection.progress < 100)
						buttonBar.drawInBox(g, 4, Engine.offsetX + 10, Engine.offsetY + 10, 156, panelHeight, 0, 40);
				}
				else {
					out = labels[7] + labels[8];
				}

				Engine.setFont(8);	
				Engine.drawText(g, out, 0xff000000, 0xff000000, Engine.offsetX + 10, Engine.offsetY + 10, 156, Engine.viewHeight - 10 - 13, 0, 3);				
			}
			break;
			case STATE_MSG: {
				messageBox.paint(g, Engine.offsetX + 11, Engine.offsetY + 11);
				
				buttonBar.drawInBox(g, 2, Engine.offsetX + 10, Engine.offsetY + 10, 156, panelHeight, 0, 40);
			}
			break;
			case STATE_CHECK_VERSION: {
				messageBox.paint(g, Engine.offsetX + 11, Engine.offsetY + 11);
				
				buttonBar.drawInBox(g, 2, Engine.offsetX + 10, Engine.offsetY + 10, 156, panelHeight, 0, 40);
			}
			break;
			case STATE_NO_NETWORK: {
				Engine.setFont(8);	
				Engine.drawText(g, labels[12], 0xff000000, 0xff000000, Engine.offsetX + 10, Engine.offsetY + 10, 156, Engine.viewHeight - 10 - 13, 0, 3);				

				buttonBar.drawInBox(g, 2, Engine.offsetX + 10, Engine.offsetY + 10, 156, panelHeight, 0, 40);
			}
			break;
		}
	}
	
	public final void hideNotify() { }
	
	public final void showNotify() { }
	
	private void submitScore(String result, int score) { 	
		// The score goes into the query both as is and encoded with four random digits, and those
		// digits are sent through randomPad in the key field.
		final int r = HttpDownloader.randomDigits(4); 
		final String encryptOut = HttpDownloader.xorHex(r, score);
		final String keyOut = HttpDownloader.randomPad(r);

		connection = new HttpDownloader();

		String urlName = "";
		// The host depends on the downloader's state, and an app property of the same name
		// overrides both choices.
		if (connection.state == 1) {
			urlName = "http://10.0.0.172";
		}
		else urlName = "http://scores.example:8008";
		if (Engine.midlet.getAppProperty("Score-Server") != null) urlName = Engine.midlet.getAppProperty("Score-Server");

		// The name is put into the query as it stands, and l carries levelParam so the server
		// returns that many rows.
		result = urlName + "/gs/score.php?v=" + "20" + "&cd=" + "CHANNEL_ID" + "&pd=" + "PRODUCT_ID" + 
		"&ud=" + result 	+ 
		"&pn=" + score + 
		"&ts=" + GameScreen.getString(11) + 
		"&en=" + encryptOut + 
		"&k=" + keyOut + 
		"&l=" + levelParam;				

		// Only starts the request; update polls the connection to learn when it ends.
		connection.download(result);			
	}
		
	/**
	 * Reads a reply of '#'-separated key=value pairs, storing table rows and rank data in
	 * GameScreen slots, and returns true only if a bg key was seen.
	 */
	private static boolean parseConfig(String result) {
		boolean config = false; int newIndex = -1;
		
		// A null reply is treated as empty, so nothing is stored and false is returned.
		if (result == null) result = "";

		String[] objectIndices = null, variable = null, data = null, values = null;
		objectIndices = Engine.split(result, '#');
		for (int i = 0; i < objectIndices.length; i ++) {
			variable = Engine.split(objectIndices[i], '=');
			if (variable.length >= 2) {
				for (int j = 0; j < variable.length; j ++)
					variable[j] = variable[j].trim();
				
				// Keys are trimmed and lowercased before matching, so " BG = ..." is read as bg.
				variable[0] = variable[0].toLowerCase();
				
				if (variable[0].equals("bg")) {
					values = Engine.split(variable[1], ';');
					// Reads at most levelParam rows; rows with fewer than three fields are
					// skipped.
					final int max = (values.length < levelParam ? values.length : levelParam);
					for (int j = 0; j < max; j ++) {
						data = Engine.split(values[j], ',');
						if (data.length >= 3) {
							// The extra last row gives the player's 1-based rank, so with five
							// entries row index 5 holding "8" stores 7; earlier rows fill name
							// slots 5 upward and score slots 21 upward.
							if (j == levelParam - 1) newIndex = Integer.valueOf(data[0]).intValue() - 1;
							else {
								GameScreen.setString(5 + j, data[1].toUpperCase());
								GameScreen.setInt(21 + j, Integer.valueOf(data[2]).intValue());
							}
						}
					}

					config = true;
				}				
				else if (variable[0].equals("ui")) {
					// The ui value is 1-based and is stored 0-based in slot 26.
					GameScreen.setInt(26, Integer.valueOf(variable[1]).intValue() - 1);
				}
				else if (variable[0].equals("st")) {
					GameScreen.setString(11, variable[1]);
				}
				else if (variable[0].equals("ni")) {
					// An empty value leaves the previous notice in place.
					if (!variable[1].equals("")) GameScreen.setString(10, variable[1]);
				}
				else if (variable[0].equals("ip")) {
				}
			}
		}

		// A rank past the shown rows is replaced by the rank from the extra row, or by -1 if none
		// came; with levelParam 6, a stored rank of 5 or higher is replaced.
		if (GameScreen.getInt(26) >= levelParam - 1) GameScreen.setInt(26, newIndex);
		
		return config;
	}
}
