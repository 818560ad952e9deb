/*
 * Runs the front-end menus and the in-game pause screen of a 240x320 MIDP game: it builds menu
 * models, animates the button rows, paints each screen and turns key presses into state changes. A
 * byte state field picks the screen: main list, character, map and match settings, help, about,
 * high scores, name entry, and two Bluetooth screens. setState does the entry work for each
 * screen, and paint and handleKeys dispatch on the same value. Choices are held in static fields
 * and only copied into GameLogic by saveSettings before play starts. The pause screen is separate:
 * render and drawPauseMenu paint it from screenState, cursor and scrollOffset, and handleMenuKeys
 * reads the labels and menu that drawPauseMenu sets up, so the pause menu must be drawn once
 * before its keys are handled. Layout values come from image sizes in Assets, so those images must
 * be loaded before init runs.
 */
package unnamed;

import Default.MainMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneManager {

	/**
	 * Selected pause-menu row, counted from the first item; handleMenuKeys keeps it between 0 and
	 * the last label, and drawPauseMenu highlights the row where row plus scrollOffset equals it.
	 */
	public byte cursor = 0;
	/**
	 * Number of pause rows shown at once; drawPauseMenu draws exactly this many labels, so each
	 * pause item list needs at least this many entries.
	 */
	private byte visibleCount = 4;
	/**
	 * First pause item in the visible window. Example: cursor 5 with four visible rows gives 5 - 4
	 * + 1 = 2, so items 2 to 5 show.
	 */
	public byte scrollOffset = 0;
	/**
	 * Pause screen drawn by render and handled by handleMenuKeys: 0 is the item list, 1 the help
	 * text.
	 */
	public byte screenState = 0;
	/**
	 * Settings row that takes left and right presses in state 3: 1 edits targetScoreChoice, 2
	 * startLivesChoice, 3 enemyCountChoice.
	 */
	private byte focusMode = 1;
	/**
	 * Front-end screen chosen by setState and read by paint and handleKeys; handleKeys lets value
	 * 7 skip its wait for row animations.
	 */
	private byte state = 0;
	/**
	 * Menu whose items are listed; OK moves it to a submenu, back moves it to the parent, and
	 * drawPauseMenu points it at pauseMenu.
	 */
	public MenuModel currentMenu;
	private MenuModel mainMenu;
	public MenuModel pauseMenu;
	/**
	 * Created by resetMenu and cleared by release; drawHighScores draws nothing while it is null.
	 */
	public static HighScores rankings;

	private BitmapFont font;
	private BitmapFont highlightFont;

	private ImageLoader buttonSprites;
	/**
	 * Number of button rows on screen: 3 for the root and three-item menus, 2 for two-item menus.
	 * setState zeroes it before entering any screen.
	 */
	private byte itemCount;
	/**
	 * One animated button per visible row, indexed top to bottom; scrolling rotates this array
	 * rather than creating new rows.
	 */
	private BonusSprite[] rowSprites;
	/**
	 * Extra row that slides in during a scroll and becomes the new top or bottom row once the
	 * shift completes.
	 */
	private BonusSprite transitionSprite;
	/**
	 * Y of transitionSprite, moved 10 pixels per updateScroll step together with the rows.
	 */
	private int sliderY;

	private BonusSprite cursorSprite;
	private BonusSprite leftSprite;
	private BonusSprite rightSprite;

	/**
	 * Set when the last row's intro animation has finished; until then handleKeys drops input and
	 * drawSlidingRowsWithCheck keeps animating.
	 */
	private boolean animDone = false;
	/**
	 * True while rows slide down after a previous press, until shiftRowsUp ends the scroll.
	 */
	private boolean scrollDown = false;
	/**
	 * True while rows slide up after a next press, until shiftRowsDown ends the scroll.
	 */
	private boolean scrollUp = false;

	/**
	 * All five choices are 1-based and survive between menu visits; saveSettings copies them to
	 * GameLogic.
	 */
	public static byte characterChoice = 1;
	public static byte mapChoice = 1;
	public static byte enemyCountChoice = 1;
	public static byte targetScoreChoice = 1;
	public static byte startLivesChoice = 1;

	/**
	 * Maps each visible row to an index in itemLabels; it starts as 0, 1, 2 and every finished
	 * scroll shifts each entry by one, wrapping.
	 */
	private int[] itemOrder;

	private String[] itemLabels;
	private String soundLabel;
	private String[] buttonLabels;
	
	private TextPanel helpPanel;
	private TextPanel aboutPanel;
	/**
	 * Cloud positions are picked at random on the first drawClouds call and then kept.
	 */
	private boolean needsCloudInit = true;
	private byte cloudCount = 2;
	private int[] cloudX1 = new int[cloudCount];
	private int[] cloudY1 = new int[cloudCount];
	private int[] cloudX2 = new int[cloudCount];
	private int[] cloudY2 = new int[cloudCount];
	private int backdropX;
	private int backdropY;
	
	/**
	 * Layout values derived from image sizes by initLayout and setRowCount; rowY holds the current
	 * y of each visible row and rowYBase the positions saved when a scroll starts.
	 */
	private int headerY;
	private int[] rowY;
	private int[] rowYBase;
	private int leftX;
	private int rightX;
	private int iconY;
	private int menuX;
	private int labelY;
	private int footerY;
	private int cursorX;

	/**
	 * Staggered intro flags: row N+1 starts animating only after row N is flagged done, and
	 * row3Done sets animDone.
	 */
	private boolean row1Done;
	private boolean row2Done;
	private boolean row3Done;

	/**
	 * Pause item ids chosen by drawPauseMenu; the same values index Texts.pauseMenu for the
	 * labels.
	 */
	private int[] menuOrder;

	/**
	 * Indices into HighScores.letters for the three name slots.
	 */
	public static int[] nameLetters;
	public String[] nameEntry;
	public byte nameCursor;
	/**
	 * Index of the highlighted Bluetooth device in state 11; it wraps within the device count.
	 */
	public int menuSelection = 0;
	public int waitTicks;

	/**
	 * Copies the two font references once, so MainGameCanvas must have set them before this object
	 * is built.
	 */
	public SceneManager() {
		font = MainGameCanvas.blueFont;
		highlightFont = MainGameCanvas.yellowFont;
	}

	/**
	 * This copies the menu choices into GameLogic for the chosen mode. Mode 1 forces type 1 and
	 * sets both settings to 3. Mode 2 sets up the training course: one flag, the first character,
	 * the training map 0 and no enemies. Mode 3 leaves
	 * GameLogic unchanged.
	 */
	public final void saveSettings() {
		switch (MainGameCanvas.gameMode) {
		// Free play: all five menu choices are copied as they are.
		case 0:
			GameLogic.characterId = characterChoice;
			GameLogic.mapId = mapChoice;
			GameLogic.enemyCount = enemyCountChoice;
			GameLogic.startLives = startLivesChoice;
			GameLogic.targetScore = targetScoreChoice;
			break;

		// Map, lives and target are fixed here; only character and enemy count come from the
		// menus.
		case 1:
			GameLogic.characterId = characterChoice;
			GameLogic.mapId = (byte) 1;
			GameLogic.enemyCount = enemyCountChoice;
			GameLogic.startLives = 3;
			GameLogic.targetScore = (byte) 3;
			break;

		// startLives is not written in this mode, so GameLogic keeps its previous value.
		case 2:
			GameLogic.targetScore = (byte) 1;
			GameLogic.characterId = (byte) 1;
			GameLogic.mapId = (byte) 0;
			GameLogic.enemyCount = (byte) 0;
			break;

		case 3:
			break;
		}
	}

	/**
	 * handleKeys only acts while GameLogic.state is 6, so both states are set together.
	 */
	public final void openMainMenu() {
		GameLogic.state = (byte) 6;
		setState((byte) 0);
	}

	/**
	 * Rebuilds the whole menu tree on each call, so the submenu contents follow the current option
	 * flags and whether a save exists.
	 */
	public final void buildMainMenu() {
		mainMenu = new MenuModel(null, -1);

		// item ids of the main menu; which ones appear depends on the URL and sound options
		int[] primaryIds;
		if (MainGameCanvas.urlEnabled && MainGameCanvas.musicOn) {
			// Id 8 is listed only with the URL enabled and id 5 only with music on; with music on,
			// id 5 is always at index 4, which drawMenuRow relies on.
			primaryIds = new int[] { 0, 1, 2, 18, 5, 4, 8, 6, 7 };
		} else if (MainGameCanvas.urlEnabled && !MainGameCanvas.musicOn) {
			primaryIds = new int[] { 0, 1, 2, 18, 4, 8, 6, 7 };
		} else if (!MainGameCanvas.urlEnabled && MainGameCanvas.musicOn) {
			primaryIds = new int[] { 0, 1, 2, 18, 5, 4, 6, 7 };
		} else {
			primaryIds = new int[] { 0, 1, 2, 18, 4, 6, 7 };
		}

		int[] tertiaryIds = { 15, 16 };

		int[] secondaryIds;
		// Id 10 is offered only when ResourceLoader reports a save; handleKeys checks again before
		// loading it.
		if (new ResourceLoader().exists()) {
			secondaryIds = new int[] { 9, 10, 11 };
		} else {
			secondaryIds = new int[] { 9, 11 };
		}

		mainMenu.setItems(primaryIds);
		// In every variant above, index 1 holds id 1 and index 2 holds id 2, so these two items
		// become the submenus that refreshMenu and drawAnimatedRows recognise by those ids.
		mainMenu.getItem(1).setItems(secondaryIds);
		mainMenu.getItem(2).setItems(tertiaryIds);

		currentMenu = mainMenu;
	}

	/**
	 * Replaces the row sprites with one per row, each at x 120 and its row's y; itemCount must be
	 * set first because both arrays are sized from it.
	 */
	public final void initButtons()
	{
		setRowCount(itemCount);

		if (rowSprites != null) { 
			rowSprites = null;
		}
		rowSprites = new BonusSprite[itemCount];
		for (int i = 0; i < itemCount; i++) { 
			rowSprites[i] = new BonusSprite(buttonSprites); 
			rowSprites[i].setAnimation(GameLogic.buttonAnim);
			rowSprites[i].x = 120;
			rowSprites[i].y = rowY[i];
		}
	}

	/**
	 * Resizes rowY for count rows and fills it only for 2 or 3 rows; any other count leaves every
	 * entry 0. rowYBase is reallocated only for 3 or more rows, the case the scroll code uses.
	 */
	public final void setRowCount(byte count)
	{
		itemCount = count;

		if (rowY != null) {
			rowY = null;
		}
		rowY = new int[count];

		if (count >= 3) {
			if (rowYBase != null) {
				rowYBase = null;
			}
			rowYBase = new int[count];
		}

		switch (count) {
		case 2:
			for (int v = 0; v < count; ++v) {
				// Two rows sit at 50% and 80% of the panel below headerY; with headerY 40 and a
				// 200-pixel panel they land at 140 and 200.
				rowY[v] = headerY + Assets.panel.getHeight() * (50 + v * 30) / 100;
			}
			break;

		case 3:
			for (int v = 0; v < count; v++) {
				// Three rows at 40%, 63% and 86%: with headerY 40 and a 200-pixel panel, y is 120,
				// 166 and 212, 46 pixels apart.
				rowY[v] = headerY + Assets.panel.getHeight() * (40 + v * 23)
						/ 100;
			}
			return;
		}
	}

	/**
	 * Builds menus, layout and sprites; it leaves state and GameLogic.state as they are, so
	 * openMainMenu is still needed to show the main menu.
	 */
	public final void init() {
		initMenu();
	}

	/**
	 * Labels come from Texts.mainMenu indexed by item id, and id 5 gets the sound text appended.
	 * This runs on each menu refresh, so the suffix reflects MusicPlayer.enabled at that moment.
	 */
	private final void buildLabels() {
		soundLabel = MusicPlayer.enabled ? Texts.openClose[0] : Texts.openClose[1];

		itemLabels = new String[currentMenu.size()];
		for (int n = 0; n < currentMenu.size(); n++) {
			if (currentMenu.getItem(n).id == 5) {
				itemLabels[n] = Texts.mainMenu[currentMenu.getItem(n).id] + ": " + soundLabel;
			} else {
				itemLabels[n] = Texts.mainMenu[currentMenu.getItem(n).id];
			}
		}
	}

	/**
	 * Order matters: initLayout sets menuX before resetMenu uses it for cursorX, resetMenu sets
	 * itemCount to 3 and currentMenu before setRowCount and buildLabels, and buttonSprites must
	 * exist before initCursor and computeLayout build sprites from it.
	 */
	private final void initMenu()
	{
		initLayout();
		resetMenu();
		setRowCount(itemCount);

		if (buttonSprites == null) {
			buttonSprites = ImageLoader.load("ui/button", Assets.logoAnim);
		}

		initCursor();

		computeLayout();
		loadImages();
		buildLabels();

		// Identity mapping: row i shows label i before any scroll.
		itemOrder = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemOrder[i] = i;
		}
	}

	/**
	 * Runs the entry step for each screen; negative values are ignored and leave the current
	 * screen. itemCount is zeroed first, so only the main-menu branch, through refreshMenu,
	 * rebuilds rows.
	 */
	public final void setState(byte newState) {
		if (newState < 0) {
			return;
		}

		state = newState;
		itemCount = 0;

		switch (newState)
		{
		case 0:
			currentMenu = mainMenu;
			refreshMenu();
			break;

		case 1:
			resetCharacter();
			break;

		case 2:
			resetCursor();
			break;

		case 3:
			resetSettings();
			break;

		case 4:
			// Reopening help scrolls back to the top; the panel is created lazily in drawHelp, so
			// it may not exist yet.
			if (helpPanel != null) {
				helpPanel.scroll = 0;
				helpPanel.atBottom = false;
				helpPanel.atTop = true;
			}
			break;

		case 5:
			if (aboutPanel != null) {
				aboutPanel.scroll = 0;
				aboutPanel.atBottom = false;
				aboutPanel.atTop = true;
			}
			break;

		case 6:
			break;

		case 8:
			// Entering the high-score screen writes the scores and refreshes the table before
			// drawHighScores runs.
			saveRecord();
			break;

		case 9:
			initNameEntry();
			break;

		// Music is stopped and the host or join role is fixed in GameLogic before the connection
		// is started.
		case 10:
			if (MainGameCanvas.musicPlayer != null) {
				MainGameCanvas.musicPlayer.stop();
			}
			GameLogic.playerIndex = 0;
			GameLogic.remoteIndex = 1;
			MainMIDlet.instance.gamecanvas.startBluetooth();
			break;

		case 11:
			if (MainGameCanvas.musicPlayer != null) {
				MainGameCanvas.musicPlayer.stop();
			}

			GameLogic.playerIndex = 1;
			GameLogic.remoteIndex = 0;
			// The device list starts at its first entry.
			menuSelection = 0;
			MainMIDlet.instance.gamecanvas.startBluetooth();
			break;
		}
	}

	/**
	 * Rebuilds labels and rows for currentMenu and sets gameMode from which menu it is: the root
	 * resets the whole tree, id 1 gives mode 1 and id 2 gives mode 3 with two rows. It is called
	 * after every move between menus.
	 */
	public final void refreshMenu() {
		buildLabels();

		switch (currentMenu.id) {
		case -1:
			// resetMenu rebuilds mainMenu and points currentMenu at it, so returning to the root
			// lands on item index 1 with the row intro restarted.
			resetMenu();
			break;

		case 0:
			MainGameCanvas.gameMode = 0;
			break;

		case 1:
			openSubMenu();
			break;

		case 2:
			animDone = false;
			// The second submenu has two items, so two rows with the first item selected.
			itemCount = 2;
			currentMenu.setIndex(0);
			MainGameCanvas.gameMode = 3;
			break;
		}

		initButtons();

		// Row order restarts at identity whenever a menu is entered.
		itemOrder = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemOrder[i] = i;
		}
	}

	private final void initLayout() {
		// headerY places the panel 20 pixels above the logo's bottom edge, and footerY puts the
		// selector frame 8 pixels above the panel's bottom. Example: logo 60, panel 200 and
		// selector 20 give headerY 40 and footerY 212.
		headerY = Assets.logo.getHeight() - 20;
		// menuX puts one strip column in the centre of the screen. With lastMapId 12 the divisor is
		// 8, so a strip 180 pixels wide gives 45-pixel columns and menuX = 120 - 22 = 98.
		menuX = 120 - Assets.mapSelectImage.getWidth() / (2 * GameLogic.lastMapId / 3);
		labelY = Assets.logo.getHeight() + Assets.titleBarImage.getHeight()
				+ Assets.sideOrnament.getHeight() / 2 - 8;
		footerY = headerY + Assets.panel.getHeight() - Assets.selectorFrame.getHeight() - 8;
		backdropX = 14;
		backdropY = Assets.logo.getHeight();
	}

	/**
	 * Entering settings resets the three values to 1, lays out three rows for drawSettings and
	 * focuses the first row.
	 */
	private final void resetSettings() {
		enemyCountChoice = 1;
		targetScoreChoice = 1;
		startLivesChoice = 1;
		setRowCount((byte) 3);
		focusMode = 1;
	}

	/**
	 * Restarts the root menu: a new high-score table, rebuilt menus, cleared intro flags so the
	 * rows animate in again, and index 1 selected to match the highlighted middle row.
	 */
	public final void resetMenu() {
		rankings = new HighScores();
		buildMainMenu();

		animDone = false;
		row1Done = false;
		row2Done = false;
		row3Done = false;
		itemCount = 3;
		currentMenu.setIndex(1);

		// cursorX puts the selector frame 2 pixels left of the strip column; with menuX 98 and a
		// 20-pixel frame it is 76, and drawSelector mirrors it at 240 - 76 - 20 = 144.
		cursorX = menuX - Assets.selectorFrame.getWidth() - 2;
	}

	/**
	 * Sets mode 1 and restarts the row intro; a submenu of three or more items gets three rows, a
	 * smaller one two.
	 */
	private final void openSubMenu() {
		MainGameCanvas.gameMode = 1;
		animDone = false;
		row2Done = false;
		row3Done = false;
		row1Done = false;

		if (currentMenu.size() >= 3) {
			itemCount = 3;
		} else {
			itemCount = 2;
		}

		currentMenu.setIndex(0);
		System.out.println("setIndex ==" + currentMenu.index);
	}

	/**
	 * Each visit to the character screen starts at character 1.
	 */
	private final void resetCharacter() {
		characterChoice = 1;
		cursorX = menuX - Assets.selectorFrame.getWidth() - 2;
	}

	private final void resetCursor()
	{
		cursorX = menuX - Assets.selectorFrame.getWidth() - 2;
	}

	/**
	 * cursorSprite is drawn twice beside the selected row, at leftX 52 and rightX 189.
	 */
	private final void initCursor() {
		cursorSprite = new BonusSprite(buttonSprites);
		cursorSprite.setAnimation(GameLogic.cursorAnim);
		leftX = 52;
		rightX = 189;
	}

	/**
	 * Creates plain row sprites only if none exist; initButtons later replaces them with
	 * positioned, animated ones.
	 */
	private final void loadImages() {
		if (Assets.logoAnim == null) {
			Assets.logoAnim = Assets.loadImage("res/ui/logo_ani");
		}

		if (rowSprites == null) {
			rowSprites = new BonusSprite[itemCount];
			for (int v = 0; v < itemCount; ++v) {
				rowSprites[v] = new BonusSprite(buttonSprites);
			}
		}
	}

	/**
	 * The arrow sprites sit at 6/7 of the logo height (y 60 for a 70-pixel logo), at the same x
	 * values as the row cursors.
	 */
	private final void computeLayout() {
		iconY = (Assets.logo.getHeight() * 6) / 7;

		leftSprite = new BonusSprite(buttonSprites);
		leftSprite.setAnimation(GameLogic.leftArrowAnim);

		rightSprite = new BonusSprite(buttonSprites);
		rightSprite.setAnimation(GameLogic.rightArrowAnim);

		leftSprite.x = leftX;
		leftSprite.y = iconY;

		rightSprite.x = rightX;
		rightSprite.y = iconY;
	}

	/**
	 * Draws the screen for state; in state 0 the layout also depends on currentMenu's id, and only
	 * the root covers the area below the panel and redraws the footer.
	 */
	public final void paint(Graphics graphics) {
		if (state == 0) {
			switch (currentMenu.id) {
				case -1:
					drawFrame(graphics);
					drawClouds(graphics);
					drawMenuList(graphics);
					drawBanner(graphics, Assets.banner);
					// Covers everything from the panel's bottom edge to the screen bottom: height
					// 320 - headerY - panel height.
					DrawUtils.fillRect(
						0,
						headerY + Assets.panel.getHeight(),
						240,
						(320 - headerY) - Assets.panel.getHeight(),
						20
					);
					drawFooter(graphics);
					drawScrollArrows(graphics);
					drawLogoAndSprites(graphics);
					break;
					
				case 1:
					drawFrame(graphics);
					drawClouds(graphics);
					drawMenuList(graphics);
					drawBanner(graphics, Assets.banner);
					drawScrollArrows(graphics);
					drawLogoAndSprites(graphics);
					break;

				case 2:
					drawFrame(graphics);
					drawClouds(graphics);
					drawMenuList(graphics);
					drawBanner(graphics, Assets.banner);
					drawScrollArrows(graphics);
					drawLogoAndSprites(graphics);
					break;
			}

			// Each call draws only one soft key, so a menu can show OK, back, both or neither.
			if (currentMenu.showBack()) {
				drawSoftKeys(graphics, "", Texts.okBack[1]);
			}

			if (currentMenu.showOk()) {
				drawSoftKeys(graphics, Texts.okBack[0], "");
			}
		} else if (state == 1) {
			drawFrame(graphics);
			drawBanner(graphics, Assets.titleBarImage);
			drawLogoAndSprites(graphics);
			drawHeader(graphics);
			drawSelector(graphics, cursorX, footerY);
			drawCharacterChoice(graphics);
		} else if (state == 2) {
			drawFrame(graphics);
			drawSideBanners(graphics);
			drawBanner(graphics, Assets.titleBarImage);
			drawLogoAndSprites(graphics);
			drawLevelBar(graphics);
			drawSelector(graphics, cursorX, footerY);
			highlightFont.drawString(
				graphics,
				Texts.mainMenu[13],
				120,
				Assets.logo.getHeight() + Assets.titleBarImage.getHeight() / 2 - 2,
				3
			);
			drawSoftKeys(graphics, Texts.okBack[0], Texts.okBack[1]);
		} else if (state == 3) {
			drawFrame(graphics);
			drawBanner(graphics, Assets.titleBarImage);
			drawLogoAndSprites(graphics);
			drawSettings(graphics);
			highlightFont.drawString(
				graphics,
				Texts.mainMenu[14],
				120,
				Assets.logo.getHeight() + Assets.titleBarImage.getHeight() / 2 - 2,
				3
			);
			drawSoftKeys(graphics, Texts.okBack[0], Texts.okBack[1]);
		} else if (state == 10) {
			drawFrame(graphics);
			drawBanner(graphics, Assets.titleBarImage);
			drawLogoAndSprites(graphics);
			highlightFont.drawString(
				graphics,
				Texts.mainMenu[15],
				120,
				Assets.logo.getHeight() + Assets.titleBarImage.getHeight() / 2 - 2,
				3
			);
			drawSearchingMessage();
			drawSoftKeys(graphics, "", Texts.okBack[1]);
		} else if (state == 11) {
			drawFrame(graphics);
			drawBanner(graphics, Assets.titleBarImage);
			drawLogoAndSprites(graphics);
			highlightFont.drawString(
				graphics,
				Texts.mainMenu[16],
				120,
				Assets.logo.getHeight() + Assets.titleBarImage.getHeight() / 2 - 2,
				3
			);
			drawBluetoothList();

			if (MainMIDlet.instance.gamecanvas.getBluetooth().searchState == 0) {
				drawSoftKeys(graphics, null, Texts.okBack[1]);
			} else {
				drawSoftKeys(graphics, Texts.okBack[0], Texts.okBack[1]);
			}
		} else if (state == 4) {
			drawHelp(graphics);
		} else if (state == 5) {
			drawAbout(graphics);
		} else if (state == 8) {
			drawHighScores(graphics);
		} else if (state == 9) {
			drawNameEntry(graphics);
		}
	}

	/**
	 * The left ornament starts at 120 minus half the map image's height and the right one ends at
	 * 120 plus that, both 10 pixels below the logo.
	 */
	private final void drawSideBanners(Graphics g) {
		if (Assets.sideOrnament != null)
		{
			g.drawImage(
				Assets.sideOrnament,
				120 - Assets.mapSelectImage.getHeight() / 2,
				Assets.logo.getHeight() + 10,
				20
			);

			g.drawImage(
				Assets.sideOrnament,
				120 + Assets.mapSelectImage.getHeight() / 2 - Assets.sideOrnament.getWidth(),
				Assets.logo.getHeight() + 10,
				20
			);
		}
	}

	
	/**
	 * Draws label, value and arrows on rowY[0], rowY[1] and rowY[2], so rowY needs three entries,
	 * which resetSettings gives on entering state 3. The focused row uses highlightFont. The third
	 * row is left out in gameMode 3 or when maxEnemies is 1, matching the focus cycle in
	 * handleKeys.
	 */
	private final void drawSettings(Graphics g) {
		if (Assets.arrowLeft != null) {
			// valX puts the right arrow 7 pixels past a one-digit value drawn at x 141; target and
			// lives wrap within 1 to 9.
			int valX = 148 + font.stringWidth("0".toCharArray());

			g.drawImage(Assets.arrowLeft, 128, rowY[0], Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(Assets.arrowLeft, 128, rowY[1], Graphics.VCENTER | Graphics.LEFT);

			if (MainGameCanvas.gameMode != 3 && GameLogic.maxEnemies != 1) {
				g.drawImage(Assets.arrowLeft, 128, rowY[2], Graphics.VCENTER | Graphics.LEFT);
			}

			g.drawImage(Assets.arrowRight, valX, rowY[0], Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(Assets.arrowRight, valX, rowY[1], Graphics.VCENTER | Graphics.LEFT);

			if (MainGameCanvas.gameMode != 3 && GameLogic.maxEnemies != 1) {
				g.drawImage(Assets.arrowRight, valX, rowY[2], Graphics.VCENTER | Graphics.LEFT);
			}

			BitmapFont curFont1 = (focusMode == 1) ? highlightFont : font;
			curFont1.drawString(
				g,
				Texts.factions[0] + " :",
				110,
				rowY[0],
				Graphics.RIGHT | Graphics.VCENTER
			);
			curFont1.drawString(
				g,
				"" + targetScoreChoice,
				141,
				rowY[0],
				Graphics.VCENTER | Graphics.LEFT
			);

			BitmapFont curFont2 = (focusMode == 2) ? highlightFont : font;
			curFont2.drawString(
				g,
				Texts.factions[1] + " :",
				110,
				rowY[1],
				Graphics.RIGHT | Graphics.VCENTER
			);
			curFont2.drawString(
				g,
				"" + startLivesChoice,
				141,
				rowY[1],
				Graphics.VCENTER | Graphics.LEFT
			);

			if (MainGameCanvas.gameMode != 3 && GameLogic.maxEnemies != 1) {
				BitmapFont curFont3 = (focusMode == 3) ? highlightFont : font;
				curFont3.drawString(
					g,
					Texts.factions[2] + " :",
					110,
					rowY[2],
					Graphics.RIGHT | Graphics.VCENTER
				);
				curFont3.drawString(
					g,
					"" + enemyCountChoice,
					141,
					rowY[2],
					Graphics.VCENTER | Graphics.LEFT
				);
			}
		}
	}


	/**
	 * Draws the frame at (x, y) and a mirrored copy at 240 - x - width, so the pair is symmetric
	 * about the screen centre; the clip is widened to the full screen first.
	 */
	private final void drawSelector(Graphics g, int x, int y) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(
			Assets.selectorFrame,
			x,
			y,
			20
		);

		// mirrored copy on the right side
		DrawUtils.drawRegion(
			g,
			Assets.selectorFrame,
			0, 0,
			Assets.selectorFrame.getWidth(), Assets.selectorFrame.getHeight(),
			2,
			240 - x - Assets.selectorFrame.getWidth(),
			y,
			20
		);
	}

	/**
	 * mapSelectImage is split into lastMapId / 3 columns, and each column covers three consecutive
	 * mapChoice values. Columns are picked in reverse order. With lastMapId 12 and mapChoice 5, the
	 * group is 1, the column is 4 - 1 - 1 = 2, and the shown number is 1 + 4 % 3 = 2. lastMapId
	 * must be at least 3 because it is used as a divisor.
	 */
	private final void drawLevelBar(Graphics g) {
		int columns = GameLogic.lastMapId / 3;
		int labelWidth;
		// With lastMapId 3 there is a single column, so the first column and the first map name
		// are shown whatever mapChoice is.
		if (GameLogic.lastMapId <= 3) { 
			DrawUtils.drawRegion(
				g,
				Assets.mapSelectImage, 0, 0,
				Assets.mapSelectImage.getWidth() / columns,
				Assets.mapSelectImage.getHeight(),
				0,
				menuX,
				labelY + 1,
				20
			);

			labelWidth = font.stringWidth(Texts.mapNames[0].toCharArray());
		} else {
			int column = (columns - 1) - (((mapChoice - 1) / 3));
			DrawUtils.drawRegion(
				g,
				Assets.mapSelectImage, (column * Assets.mapSelectImage.getWidth()) / columns, 0,
				Assets.mapSelectImage.getWidth() / columns, Assets.mapSelectImage.getHeight(),
				0,
				menuX,
				labelY + 1,
				20
			);

			labelWidth = font.stringWidth(Texts.mapNames[(mapChoice - 1) / 3].toCharArray());
		}

		// Names wider than the column minus 3 pixels go through drawInWidth with a limit of
		// maxLabelWidth - 9, starting half that width left of centre; shorter names are centred at
		// 120. A 45-pixel column gives a limit of 42 and a drawn width of 33.
		int maxLabelWidth = (Assets.mapSelectImage.getWidth() / (GameLogic.lastMapId / 3)) - 3;

		if (labelWidth > maxLabelWidth) {
			String txt = GameLogic.lastMapId <= 3 ? Texts.mapNames[0] : Texts.mapNames[(mapChoice - 1) / 3];
			font.drawInWidth(
				g, 
				txt,
				120 - (maxLabelWidth / 2),
				footerY + font.height,
				maxLabelWidth - 9
			);

			highlightFont.drawString(
				g,
				" " + (1 + ((mapChoice - 1) % 3)),
				menuX + (Assets.mapSelectImage.getWidth() / (GameLogic.lastMapId / 3)) - 15,
				labelY + 5,
				Graphics.TOP | Graphics.LEFT
			);

		} else if (GameLogic.lastMapId <= 3) { 
			font.drawString(
				g,
				Texts.mapNames[0],
				120,
				footerY + (Assets.selectorFrame.getHeight() / 2),
				3
			);

			highlightFont.drawString(
				g,
				" " + (1 + ((mapChoice - 1) % 3)),
				menuX + (Assets.mapSelectImage.getWidth() / (GameLogic.lastMapId / 3)) - 15,
				labelY + 5,
				Graphics.TOP | Graphics.LEFT
			);

		} else { 
			font.drawString(
				g,
				Texts.mapNames[(mapChoice - 1) / 3],
				120,
				footerY + (Assets.selectorFrame.getHeight() / 2),
				3
			);

			highlightFont.drawString(
				g,
				" " + (1 + ((mapChoice - 1) % 3)),
				menuX + (Assets.mapSelectImage.getWidth() / (GameLogic.lastMapId / 3)) - 15,
				labelY + 5,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}

	/**
	 * Characters above unlockedCharacters show the locked image and no OK key label. Unlocked ones use
	 * bodyImages with a 1-based index.
	 */
	private final void drawCharacterChoice(Graphics g) {
		// The lock image is centred by its own width, while unlocked bodies use anchor 17 (TOP |
		// HCENTER) at x 120.
		int imageX = (240 - Assets.menuLockImage.getWidth()) / 2;
		int imageY = Assets.logo.getHeight() + Assets.titleBarImage.getHeight() + 10;

		if (characterChoice > GameLogic.unlockedCharacters) { 
			g.drawImage(
				Assets.menuLockImage,
				imageX,
				imageY,
				20
			);

			drawSoftKeys(g, null, Texts.okBack[1]);
		} else {
			g.drawImage(
				Assets.bodyImages[characterChoice - 1],
				120,
				imageY,
				17
			);

			drawSoftKeys(
				g,
				Texts.okBack[0],
				Texts.okBack[1]
			);
		}

		// The name is shown for locked characters too; characterNames is indexed by the 1-based
		// choice minus 1.
		font.drawString(
			g, 
			Texts.characterNames[characterChoice - 1],
			120,
			footerY + (Assets.selectorFrame.getHeight() / 2),
			3 
		);
	}

	/**
	 * The title is centred in the title bar, 2 pixels above its middle, the same placement the
	 * other titled screens use.
	 */
	private final void drawHeader(Graphics g) {
		highlightFont.drawString(
			g,
			Texts.mainMenu[12],
			120,
			Assets.logo.getHeight() + Assets.titleBarImage.getHeight() / 2 - 2,
			3
		);
	}

	/**
	 * Both arrows are centred horizontally; the down arrow's top sits 37/57 of the bottom bar's
	 * height above the screen bottom, 37 pixels for a 57-pixel bar.
	 */
	private final void drawScrollArrows(Graphics g) {
		if (Assets.arrowUp != null) {
			g.drawImage(
				Assets.arrowUp,
				(240 - Assets.arrowUp.getWidth()) / 2,
				Assets.logo.getHeight(),
				20
			);
		}

		if (Assets.arrowDown != null) {
			g.drawImage(
				Assets.arrowDown,
				(240 - Assets.arrowDown.getWidth()) / 2,
				(320 - ((Assets.bottomBar.getHeight() * 37) / 57)),
				20
			);
		}
	}

	/**
	 * Draws the image ending at the centre line, then again with transform 2 starting at x 120, so
	 * one half-width image makes a band centred on the screen just below the logo.
	 */
	private final void drawBanner(Graphics graphics, Image bannerImage) {
		if (bannerImage != null) {
			graphics.drawImage(
				bannerImage,
				120 - bannerImage.getWidth(),
				Assets.logo.getHeight(),
				20
			);

			DrawUtils.drawRegion(
				graphics,
				bannerImage,
				0, 0,
				bannerImage.getWidth(), bannerImage.getHeight(),
				2,
				120,
				Assets.logo.getHeight(),
				20
			);
		}
	}

	/**
	 * Loads the logo on first use and draws it centred at the top with anchor 17. Both arrow
	 * sprites advance one frame per call, so their animation speed follows the paint rate.
	 */
	private final void drawLogoAndSprites(Graphics g) {
		if (Assets.logo == null) { 
			Assets.logo = Assets.loadImage("res/ui/logo");
		}

		if (Assets.logo != null) { 
			g.drawImage(Assets.logo, 120, 0, 17);
		}

		if (leftSprite != null) { 
			leftSprite.nextFrame();
			leftSprite.draw(g, 0, 0);
		}

		if (rightSprite != null) { 
			rightSprite.nextFrame();
			rightSprite.draw(g, 0, 0);
		}
	}

	/**
	 * Large clouds get a y from the logo height plus half the panel height minus 20 down to the
	 * top of the bottom bar, small clouds from 5 pixels below the logo down to that same start;
	 * both keep a third of the panel's width from each side.
	 */
	private final void drawClouds(Graphics g) {
		if (needsCloudInit) {
			for (int i = 0; i < cloudCount; ++i) {
				cloudX1[i] = GameLogic.random(
					Assets.panel.getWidth()/3,
					240 - Assets.cloud.getWidth() - (Assets.panel.getWidth()/3)
				);

				cloudX2[i] = GameLogic.random(
					Assets.panel.getWidth()/3,
					240 - Assets.cloud.getWidth() - (Assets.panel.getWidth()/3)
				);

				cloudY1[i] = GameLogic.random(
					Assets.logo.getHeight() + (Assets.panel.getHeight()/2) -20,
					320 - Assets.bottomBar.getHeight()
				);

				cloudY2[i] = GameLogic.random(
					Assets.logo.getHeight() + 5,
					Assets.logo.getHeight() + (Assets.panel.getHeight()/2) -20
				);
			}

			needsCloudInit = false;
		}

		for (int i = 0; i < cloudCount; ++i) {
			g.drawImage(Assets.cloud, cloudX1[i], cloudY1[i], 20);
			g.drawImage(Assets.smallCloud, cloudX2[i], cloudY2[i], 20);
		}
	}

	/**
	 * Draws the label that itemOrder maps to row rowIdx, moved by the row sprite's offset. Labels
	 * over 106 pixels go through drawInWidth from x 63 within 92 pixels; shorter ones are centred
	 * at 120.
	 */
	private final void drawMenuRow(Graphics graphics, BitmapFont menuFont, int rowIdx) {
		String[] labels = new String[itemLabels.length];
		for (int i = 0; i < itemLabels.length; i++) {
			labels[i] = itemLabels[i];
		}

		// Index 4 is id 5 in both music-on main-menu lists, so this picks up a sound toggle made
		// in handleKeys without rebuilding itemLabels.
		if (labels.length > 3 && MainGameCanvas.musicOn) {
			labels[4] = Texts.mainMenu[5] + ": " + soundLabel;
		}

		if (menuFont.stringWidth(labels[itemOrder[rowIdx]].toCharArray()) > 106) {
			menuFont.drawInWidth(
				graphics, 
				labels[itemOrder[rowIdx]],
				63 + rowSprites[rowIdx].getOffsetX(),
				rowY[rowIdx] + rowSprites[rowIdx].getOffsetY() - 0,
				92
			);
		} else {
			menuFont.drawString(
				graphics,
				labels[itemOrder[rowIdx]],
				120 + rowSprites[rowIdx].getOffsetX(),
				rowY[rowIdx] + rowSprites[rowIdx].getOffsetY() - 0,
				Graphics.VCENTER | Graphics.HCENTER
			);
		}
	}

	/**
	 * Picks the highlighted row: with exactly three items it follows the menu index; with more it
	 * is the middle row, or the row sliding into the middle during a scroll (row 2 moving up, row
	 * 0 moving down). Rows 1 and 2 get labels only after their intro flags are set.
	 */
	private final void drawMenuItems(Graphics graphics) {
		if (font != null) {
			for (int i = 0; i < itemCount; ++i) {
				BitmapFont menuFont;

				if (currentMenu.size() == 3) {
					menuFont = (i == currentMenu.index) ? highlightFont : font;
				} else if (scrollUp) {
					menuFont = (i == 2) ? highlightFont : font;
				} else if (scrollDown) {
					menuFont = (i == 0) ? highlightFont : font;
				} else {
					menuFont = (i == 1) ? highlightFont : font;
				}

				if (i == 0) {
					drawMenuRow(graphics, menuFont, 0);

				} else if (i == 1 && row1Done) {
					drawMenuRow(graphics, menuFont, 1);

				} else if (i == 2 && row2Done) {
					drawMenuRow(graphics, menuFont, 2);
				}
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Intro and idle drawing for menus with fewer than three items: row 0 plays first, row 1
	 * starts once row 0 reaches its last frame, and animDone is set when row 1 finishes. The
	 * selected row gets cursorSprite on both sides, the other row a centred idleMarker (anchor 3).
	 */
	private final void drawAnimatedRows(Graphics graphics) {
		if (rowSprites != null) {
			if (rowSprites[1].isAtLastFrame()) {
				animDone = true;
			}

			if (rowSprites[0].isAtLastFrame()) {
				if (!rowSprites[1].isAtLastFrame()) {
					rowSprites[1].nextFrame();
				}

				rowSprites[1].draw(graphics, 0, 0);
			}

			if (!rowSprites[0].isAtLastFrame()) {
				rowSprites[0].nextFrame();
			}

			rowSprites[0].draw(graphics, 0, 0);
		}

		// These menus use fixed labels rather than itemLabels: ids 9 and 11 for the first submenu
		// when no save exists, ids 15 and 16 for the other, the items buildMainMenu gives them.
		if (currentMenu.id == 1) {
			drawRowLabels(graphics, Texts.mainMenu[9], Texts.mainMenu[11]);
		} else {
			drawRowLabels(graphics, Texts.mainMenu[15], Texts.mainMenu[16]);
		}

		if (rowSprites[0].isAtLastFrame()) {
			if (currentMenu.index == 0) {
				cursorSprite.nextFrame();
				cursorSprite.y = rowY[0];
				cursorSprite.x = leftX;
				cursorSprite.draw(graphics, 0, 0);
				cursorSprite.x = rightX;
				cursorSprite.draw(graphics, 0, 0);
			} else {
				graphics.drawImage(Assets.idleMarker, leftX, rowY[0], 3);
				graphics.drawImage(Assets.idleMarker, rightX, rowY[0], 3);
			}
		}

		if (rowSprites[1].isAtLastFrame()) {
			if (currentMenu.index == 1) {
				cursorSprite.nextFrame();
				cursorSprite.y = rowY[1];
				cursorSprite.x = leftX;
				cursorSprite.draw(graphics, 0, 0);
				cursorSprite.x = rightX;
				cursorSprite.draw(graphics, 0, 0);
			} else {
				graphics.drawImage(Assets.idleMarker, leftX, rowY[1], 3);
				graphics.drawImage(Assets.idleMarker, rightX, rowY[1], 3);
			}
		}
	}

	/**
	 * The right label appears only after row 0's animation ends, so labels follow the staggered
	 * intro; long labels are drawn within 99 pixels from x 67.
	 */
	private final void drawRowLabels(Graphics graphics, String leftLabel, String rightLabel) {
		if (leftLabel != null) {
			BitmapFont menuFont = 
				(currentMenu.index == 0) ? highlightFont : font;

			if (menuFont.stringWidth(leftLabel.toCharArray()) > 106) {
				menuFont.drawInWidth(
					graphics, 
					leftLabel, 
					67, 
					rowY[0] + rowSprites[0].getOffsetY(), 
					99
				);
			} else {
				menuFont.drawString(
					graphics, 
					leftLabel, 
					rowSprites[0].getOffsetX() + 120, 
					rowY[0] + rowSprites[0].getOffsetY(), 
					Graphics.VCENTER | Graphics.HCENTER
				);
			}
		}

		if (rowSprites[0].isAtLastFrame() && rightLabel != null) {
			BitmapFont menuFont = (currentMenu.index == 1) ? highlightFont : font;

			if (font.stringWidth(rightLabel.toCharArray()) > 106) {
				menuFont.drawInWidth(
					graphics, 
					rightLabel, 
					67, 
					rowY[1] + rowSprites[1].getOffsetY(), 
					99
				);
			} else {
				menuFont.drawString(
					graphics, 
					rightLabel, 
					rowSprites[1].getOffsetX() + 120, 
					rowY[1] + rowSprites[1].getOffsetY() -2, 
					Graphics.VCENTER | Graphics.HCENTER
				);
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * One intro step for three-row menus. Each row animates to its last frame; when row 0 ends,
	 * row1Done lets row 1 start, and so on until row3Done sets animDone. Finished rows are held at
	 * frame count - 2, the unselected look also used after the intro.
	 */
	public final void drawSlidingRows(Graphics graphics) {
		if (!rowSprites[2].isAtLastFrame() && row2Done) {
			rowSprites[2].nextFrame();
			rowSprites[2].draw(graphics, 0, 0);
		} else if (rowSprites[2].frame >= rowSprites[2].getFrameCount() - 2) {
			row3Done = true;
		}

		if (!rowSprites[1].isAtLastFrame() && row1Done) {
			rowSprites[1].nextFrame();
			rowSprites[1].draw(graphics, 0, 0);
		} else if (rowSprites[1].frame >= rowSprites[1].getFrameCount() - 2) {
			row2Done = true;
		}

		if (!rowSprites[0].isAtLastFrame()) {
			rowSprites[0].nextFrame();
			rowSprites[0].draw(graphics, 0, 0);
		} else if (rowSprites[0].frame >= rowSprites[0].getFrameCount() - 2) {
			row1Done = true;
		}

		// Finished rows are redrawn on every call so they stay visible while later rows still
		// animate.
		if (row3Done) {
			rowSprites[2].frame = rowSprites[2].getFrameCount() - 2;
			rowSprites[2].draw(graphics, 0, 0);
			animDone = true;
		}

		if (row2Done) {
			rowSprites[1].frame = rowSprites[1].getFrameCount() - 2;
			rowSprites[1].draw(graphics, 0, 0);
		}

		if (row1Done) {
			rowSprites[0].frame = rowSprites[0].getFrameCount() - 2;
			rowSprites[0].draw(graphics, 0, 0);
		}
	}

	/**
	 * Menus of three or more items use the sliding three-row layout, smaller ones the two-row
	 * layout.
	 */
	public final void drawMenuList(Graphics graphics) {
		if (currentMenu.size() >= 3) {
			drawSlidingRowsWithCheck(graphics);
		} else {
			drawAnimatedRows(graphics);
		}
	}

	/**
	 * After the intro, draws the settled rows: the selected one at frame count - 1 with
	 * cursorSprite beside it, the others at count - 2. transitionSprite is drawn before the rows
	 * while scrolling up and after them while scrolling down, so it passes behind or in front of
	 * them.
	 */
	public final void drawSlidingRowsWithCheck(Graphics graphics) {
		if (!animDone) {
			drawSlidingRows(graphics);
		} else {
			if (scrollUp) {
				transitionSprite.draw(graphics, 0, 0);
			}

			// In long menus the selection stays in the middle row, because scrolling moves the
			// list rather than the highlight.
			if (currentMenu.size() > 3) {
				rowSprites[2].frame = rowSprites[2].getFrameCount() - 2;
				rowSprites[2].draw(graphics, 0, 0);

				rowSprites[1].frame = rowSprites[1].getFrameCount() - 1;
				rowSprites[1].draw(graphics, 0, 0);

				cursorSprite.nextFrame();
				cursorSprite.y = rowSprites[1].y;
				cursorSprite.x = leftX;
				cursorSprite.draw(graphics, 0, 0);

				cursorSprite.x = rightX;
				cursorSprite.draw(graphics, 0, 0);

				rowSprites[0].frame = rowSprites[0].getFrameCount() - 2;
				rowSprites[0].draw(graphics, 0, 0);
			} else if (currentMenu.size() == 3) {
				for (int v = 2; v >= 0; --v) {
					if (v == currentMenu.index) {
						rowSprites[v].frame = rowSprites[v].getFrameCount() - 1;
						rowSprites[v].draw(graphics, 0, 0);

						cursorSprite.nextFrame();
						cursorSprite.y = rowSprites[v].y;
						cursorSprite.x = leftX;
						cursorSprite.draw(graphics, 0, 0);

						cursorSprite.x = rightX;
						cursorSprite.draw(graphics, 0, 0);
						continue;
					}

					rowSprites[v].frame = rowSprites[v].getFrameCount() - 2;
					rowSprites[v].draw(graphics, 0, 0);
				}
			}

			if (scrollDown) {
				transitionSprite.draw(graphics, 0, 0);
			}
		}

		drawMenuItems(graphics);
	}

	/**
	 * Static and uses MainGameCanvas.blueFont directly. A null label is skipped; OK is
	 * left-aligned at x 2 and back right-aligned to x 238, both 3 pixels above the screen bottom.
	 */
	public final static void drawSoftKeys(Graphics graphics, String okLabel, String backLabel) {
		BitmapFont fontRef = MainGameCanvas.blueFont;

		if (okLabel != null) {
			fontRef.drawString(
				graphics,
				okLabel,
				2,
				320 - fontRef.height - 3,
				20
			);
		}

		if (backLabel != null) {
			fontRef.drawString(
				graphics,
				backLabel,
				238 - fontRef.stringWidth(backLabel.toCharArray()),
				320 - fontRef.height - 3,
				20
			);
		}
	}

	/**
	 * Ends a downward scroll: rows move one slot down, transitionSprite becomes the top row, and
	 * each row's label index drops by one, wrapping to the last item. Example: itemOrder 0, 1, 2
	 * in a nine-item menu becomes 8, 0, 1.
	 */
	private final void shiftRowsUp() {
		rowSprites[2] = null;
		rowSprites[2] = rowSprites[1];
		rowSprites[1] = rowSprites[0];
		rowSprites[0] = transitionSprite;
		transitionSprite = null;

		scrollDown = false;

		// setRowCount rebuilds rowY from the resting layout, undoing the 10-pixel steps applied by
		// updateScroll.
		setRowCount(itemCount);

		for (int v = 0; v < itemCount; ++v) {
			itemOrder[v]--;
			if (itemOrder[v] < 0) {
				itemOrder[v] = currentMenu.size() - 1;
			} else if (itemOrder[v] > currentMenu.size()) {
				itemOrder[v] = 0;
			}
		}
	}

	/**
	 * Ends an upward scroll the other way: transitionSprite becomes the bottom row and each index
	 * rises by one, so 6, 7, 8 in a nine-item menu becomes 7, 8, 0.
	 */
	private final void shiftRowsDown() {
		rowSprites[0] = null;
		rowSprites[0] = rowSprites[1];
		rowSprites[1] = rowSprites[2];
		rowSprites[2] = transitionSprite;
		transitionSprite = null;

		setRowCount(itemCount);

		scrollUp = false;

		for (int v = 0; v < itemCount; ++v) {
			itemOrder[v]++;
			if (itemOrder[v] < 0) {
				itemOrder[v] = currentMenu.size() - 1;
			} else if (itemOrder[v] > currentMenu.size() - 1) {
				itemOrder[v] = 0;
			}
		}
	}

	/**
	 * Moves an active scroll 10 pixels per call and ends it once the middle row reaches a
	 * neighbour's saved position; it does nothing with fewer than three rows. With rows at 120,
	 * 166 and 212, an upward scroll ends on the fifth call, when rowY[1] is 116, not above
	 * rowYBase[0] = 120.
	 */
	public final void updateScroll() {
		int v = 0;

		if (itemCount >= 3) {
			if (scrollUp) {
				for (v = 0; v < itemCount; ++v) {
					rowY[v] -= 10;
				}

				sliderY -= 10;

				if (rowY[1] <= rowYBase[0]) {
					shiftRowsDown();
				}

				// Sprites are placed after a possible shift, so they take the rowY values that
				// setRowCount has just restored.
				for (v = 0; v < itemCount && itemCount <= rowSprites.length; ++v) {
					rowSprites[v].x = 120;
					rowSprites[v].y = rowY[v];
					rowSprites[v].setAnimation(GameLogic.buttonAnim);
				}

				if (transitionSprite != null) {
					transitionSprite.y = sliderY;
				}
			}

			if (scrollDown) {
				for (v = 0; v < itemCount; ++v) {
					rowY[v] += 10;
				}

				sliderY += 10;

				if (rowY[1] >= rowYBase[2]) {
					shiftRowsUp();
				}

				for (v = 0; v < itemCount; ++v) {
					rowSprites[v].setAnimation(GameLogic.buttonAnim);
					rowSprites[v].x = 120;
					rowSprites[v].y = rowY[v];
				}

				if (transitionSprite != null) {
					transitionSprite.y = sliderY;
				}
			}
		}
	}

	/**
	 * Builds the extra row at sliderY showing frame count - 2, the same look as the settled
	 * unselected rows.
	 */
	private final void createTransitionSprite() {
		transitionSprite = new BonusSprite(buttonSprites);
		transitionSprite.setAnimation(GameLogic.buttonAnim);
		transitionSprite.frame = transitionSprite.getFrameCount() - 2;
		transitionSprite.x = 120;
		transitionSprite.y = sliderY;
	}

	/**
	 * Acts only while GameLogic.state is 6, and drops input while rows animate or scroll unless
	 * state is 7. Keys are tested in a fixed order and the first match wins: the confirm branch
	 * (262144 or 65536), back (131072), then 2, 1, 4 and 8.
	 */
	public final void handleKeys() {
		if (state != 7) {
			if (!animDone) {
				return;
			}

			if (scrollUp) {
				return;
			}

			if (scrollDown) {
				return;
			}
		}

		MainMIDlet.instance.gamecanvas.playKeySounds();

		if (GameLogic.state == 6) {
			// Name entry has its own key handler.
			if (state == 9) {
				handleNameKeys();
				return;
			}

			if (InputHandler.isPressed(262144) || InputHandler.isPressed(65536)) {
				switch (state) {
					case 0:
						// Main menu: acts on the selected item's id.
						switch ((byte) currentMenu.getSelected().id) {

							case 0:
								MainGameCanvas.gameMode = 0;
								// Free play clears optionsPending and moves on to choosing a
								// character.
								setState((byte) 1);
								GameLogic.optionsPending = false;
								break;

							case 1:
								// Enters the submenu; refreshMenu then sets gameMode for it.
								currentMenu = currentMenu.getSelected();
								refreshMenu();
								GameLogic.optionsPending = false;
								break;

							case 2:
								currentMenu = currentMenu.getSelected();
								refreshMenu();
								GameLogic.optionsPending = false;
								break;

							case 4:
								setState((byte) 4);
								break;

							case 5:
								// The label is updated here as well, because buildLabels only runs
								// on a menu refresh. Music is only started or stopped when
								// MusicPlayer.enabled is false.
								if (!MusicPlayer.enabled) {
									MusicPlayer.enabled = !MusicPlayer.enabled;

									soundLabel = Texts.openClose[0];

									if (!MainGameCanvas.soundEnabled) {
										if (MainGameCanvas.musicPlayer != null) {
											MainGameCanvas.musicPlayer.play(MainGameCanvas.soundSplash, -1);
										}
									}
								} else {
									soundLabel = Texts.openClose[1];
									MusicPlayer.enabled = !MusicPlayer.enabled;

									if (!MainGameCanvas.soundEnabled) {
										MainGameCanvas.musicPlayer.stop();
									}
								}

								break;

							case 6:
								setState((byte) 5);
								break;

							case 7:
								MainGameCanvas.showMessage("MUON THOAT HA?", 3, (byte) 2);
								break;

							case 8:
								// Only with a URL set: the platform is asked to open it, and the
								// MIDlet exits even when the request throws.
								if (MainGameCanvas.appUrl != null) {
									try {
										MainMIDlet.instance.platformRequest(MainGameCanvas.appUrl);
									} catch (ConnectionNotFoundException e) {
										e.printStackTrace();
									}

									MainMIDlet.instance.exit();
								}

								break;

							case 9:
								if (new ResourceLoader().exists()) {
									MainGameCanvas.showMessage("MUON XOA PHAN SAVE TRUOC THAT K0?", 0, (byte) 2);
								} else {
									setState((byte) 1);
								}

								// bonusTotal is reset whether or not the confirmation message is
								// shown.
								MainGameCanvas.bonusTotal = 0;
								break;

							case 10:
								saveSettings();
								// Continue only starts the game when a save exists, at its map and character.
								if (new ResourceLoader().exists()) {
									new ResourceLoader().loadRecords();
									MainMIDlet.instance.gamecanvas.setState((byte) 97);
								}
								break;

							case 11:
								// gameMode must be 2 before saveSettings so that it sets up the
								// training course.
								MainGameCanvas.gameMode = 2;
								saveSettings();
								MainMIDlet.instance.gamecanvas.setState((byte) 97);
								break;

							case 15:
								// btMode 0 later goes through map and settings to hosting in state
								// 10; btMode 1 goes from the character screen straight to the
								// device list in state 11.
								MainGameCanvas.setBtMode((byte) 0);
								setState((byte) 1);
								break;

							case 16:
								MainGameCanvas.setBtMode((byte) 1);
								setState((byte) 1);
								break;

							case 18:
								setState((byte) 8);
								break;
						}

						break;

					case 1:
						// The next screen depends on gameMode: 0 goes to the map, 1 to name entry,
						// 3 to the map when hosting or to the device list when joining.
						switch (MainGameCanvas.gameMode) {
							case 0:
								if (characterChoice <= GameLogic.unlockedCharacters) {
									setState((byte) 2);
								}

								return;

							case 1:
								if (characterChoice <= GameLogic.unlockedCharacters) {
									setState((byte) 9);
								}

								return;

							case 3:
								if (MainGameCanvas.getBtMode() == 0) {
									if (characterChoice <= GameLogic.unlockedCharacters) {
										setState((byte) 2);
									}

									return;
								}

								if (characterChoice <= GameLogic.unlockedCharacters) {
									setState((byte) 11);
								}

								return;
						}

						break;

					case 2:
						setState((byte) 3);
						return;

					case 3:
						// In gameMode 3, OK opens the hosting wait instead of saving and starting
						// play.
						if (MainGameCanvas.gameMode == 3) {
							setState((byte) 10);
						} else {
							saveSettings();
							MainMIDlet.instance.gamecanvas.setState((byte) 97);
						}

						break;

					case 11:
						// With no device found, OK starts a new search; otherwise it connects to
						// the highlighted device.
						if (MainMIDlet.instance.gamecanvas.getBluetooth().getDeviceCount() < 1) {
							MainMIDlet.instance.gamecanvas.getBluetooth().startSearch();
						} else {
							MainMIDlet.instance.gamecanvas.getBluetooth().connect((menuSelection));
						}

						break;
				}

				return;
			}

			// Back goes one screen back: to the parent menu, or to the previous step of the
			// start-game chain.
			if (InputHandler.isPressed(131072)) {
				switch (state) {
					case 0:
						if (currentMenu.parent != null) {
							currentMenu = currentMenu.parent;
							refreshMenu();
						}

						return;

					case 1:
						setState((byte) 0);
						return;

					case 2:
						setState((byte) 1);
						return;

					case 3:
						setState((byte) 2);
						return;

					case 4:
						setState((byte) 0);
						return;

					case 5:
						setState((byte) 0);
						return;

					case 8:
						setState((byte) 0);
						return;

					case 10:
						// Leaving hosting closes the server and returns to settings; leaving the
						// device list cancels the search and returns to characters.
						MainMIDlet.instance.gamecanvas.getBluetooth().closeServer();
						setState((byte) 3);
						return;

					case 11:
						MainMIDlet.instance.gamecanvas.getBluetooth().cancelSearch();
						setState((byte) 1);
						return;
				}

				return;
			}

			// Key 2 moves to the next item, the next settings row or the next device.
			if (InputHandler.isPressed(2)) {
				switch (state) {
					case 0:
						// Long menus start a slide: the current rows are saved as scroll targets,
						// the extra row is placed, and the menu index advances at once while
						// updateScroll animates the rows.
						if (currentMenu.size() > 3) {
							for (int i = 0; i < itemCount; ++i) {
								rowYBase[i] = rowY[i];
							}

							// Example: rowY[0] 120, headerY 40 and a 200-pixel panel give sliderY
							// = 120 - 40 + 218 = 298.
							sliderY = rowY[0] - headerY + Assets.panel.getHeight() * 109 / 100;
							createTransitionSprite();
							scrollUp = true;
							currentMenu.next(true);

						} else {
							currentMenu.next(true);
						}

						return;

					case 3:
						// focusMode cycles through the visible settings rows. There are only two
						// when gameMode is 3 or maxEnemies is 1, matching the rows drawSettings
						// shows.
						++focusMode;

						if (MainGameCanvas.gameMode == 3 || GameLogic.maxEnemies == 1) {
							focusMode = focusMode > 2 ? (byte) 1 : focusMode;
							return;
						}

						focusMode = focusMode > 3 ? (byte) 1 : focusMode;
						return;

					case 11:
						if (MainMIDlet.instance.gamecanvas.getBluetooth().getDeviceCount() > 0) {
							menuSelection++;
							menuSelection = ((menuSelection) > (MainMIDlet.instance.gamecanvas
									.getBluetooth().getDeviceCount() - 1))
									? 0
									: menuSelection;

						}

						return;
				}

				return;
			}

			if (InputHandler.isPressed(1)) {
				switch (state) {
					case 0:
						if (currentMenu.size() > 3) {
							for (int i = 0; i < itemCount; ++i) {
								rowYBase[i] = rowY[i];
							}

							// The same formula with 17% of the panel: 120 - 40 + 34 = 114 in that
							// example.
							sliderY = rowY[0] - headerY + (Assets.panel.getHeight() * 17) / 100;
							createTransitionSprite();
							scrollDown = true;
							currentMenu.previous(true);

						} else {
							currentMenu.previous(true);
						}

						return;

					case 3:
						--focusMode;

						if (MainGameCanvas.gameMode == 3 || GameLogic.maxEnemies == 1) {
							focusMode = focusMode < 1 ? (byte) 2 : focusMode;
							return;
						}

						focusMode = focusMode < 1 ? (byte) 3 : focusMode;
						return;

					case 11:
						if (MainMIDlet.instance.gamecanvas.getBluetooth().getDeviceCount() > 0) {
							menuSelection--;
							menuSelection = ((menuSelection) < 0)
									? (MainMIDlet.instance.gamecanvas.getBluetooth().getDeviceCount() - 1)
									: menuSelection;

						}

						return;
				}

				return;
			}

			if (InputHandler.isPressed(4)) {
				switch (state) {
					case 1:
						--characterChoice;
						// characterChoice is 1-based and wraps between 1 and characterLimit. Locked ones
						// can still be browsed, but OK ignores them.
						characterChoice = characterChoice < 1 ? GameLogic.characterLimit : characterChoice;
						return;

					case 2:
						// mapChoice wraps between 1 and highestMapId.
						--mapChoice;
						mapChoice = mapChoice < 1 ? GameLogic.highestMapId : mapChoice;
						return;

					case 3:
						switch (focusMode) {
							case 1:
								--targetScoreChoice;
								// Target score and lives wrap between 1 and 9.
								targetScoreChoice = targetScoreChoice < 1 ? (byte) 9 : targetScoreChoice;
								break;

							case 2:
								--startLivesChoice;
								startLivesChoice = startLivesChoice < 1 ? (byte) 9 : startLivesChoice;
								break;

							case 3:
								// In gameMode 3 the enemy count is held at 1.
								if (MainGameCanvas.gameMode == 3) {
									enemyCountChoice = (byte) 1;
									break;
								}

								--enemyCountChoice;
								enemyCountChoice = enemyCountChoice < 1 ? GameLogic.maxEnemies : enemyCountChoice;
								break;
						}

						return;
				}

				return;
			}

			if (InputHandler.isPressed(8)) {
				switch (state) {
					case 1:
						++characterChoice;
						characterChoice = characterChoice > GameLogic.characterLimit ? (byte) 1 : characterChoice;
						return;

					case 2:
						++mapChoice;
						mapChoice = mapChoice > GameLogic.highestMapId ? (byte) 1 : mapChoice;
						return;

					case 3:
						switch (focusMode) {
							case 1:
								++targetScoreChoice;
								targetScoreChoice = targetScoreChoice > 9 ? (byte) 1 : targetScoreChoice;
								break;

							case 2:
								++startLivesChoice;
								startLivesChoice = startLivesChoice > 9 ? (byte) 1 : startLivesChoice;
								break;

							case 3:
								if (MainGameCanvas.gameMode == 3) {
									enemyCountChoice = (byte) 1;
									break;
								}

								++enemyCountChoice;
								enemyCountChoice = enemyCountChoice > GameLogic.maxEnemies ? (byte) 1 : enemyCountChoice;
								break;
						}

						return;
				}

				return;
			}
		}
	}

	/**
	 * Handles the pause screen that drawPauseMenu sets up; that method must run first, because it
	 * makes pauseMenu the currentMenu and fills buttonLabels. Keys 1 and 2 move cursor and the
	 * menu index together and adjust scrollOffset so cursor stays inside the four-row window.
	 */
	public final void handleMenuKeys() {
		if (GameLogic.showDebugInfo) {
			System.out.println("Menu index =" + currentMenu.getSelected().id);
			System.out.println(" index =" + cursor);
		}
		switch (screenState) {
			case 0:
				if (InputHandler.isPressed(262144) || InputHandler.isPressed(512) || InputHandler.isPressed(65536)) {
					switch ((byte) currentMenu.getSelected().id) {
						// Resuming also tells the other side in multiplayer and clears
						// optionsPending.
						case 0:
							MainMIDlet.instance.gamecanvas.startGameFromMenu();
							if (GameLogic.multiplayer) {
								NetworkSender.sendPause(false);
							}

							if (GameLogic.optionsPending) {
								GameLogic.optionsPending = false;
							}
							break;
						case 1:
							// Items 1, 4 and 5 only open a confirmation message; its code (6, 5 or
							// 3) decides what happens after the answer.
							MainGameCanvas.showMessage("MUON CHOI LAI THAT KO?", 6, (byte) 2);
							break;

						case 2:
							// Turning sound on stops the player, waits 100 ms, then plays
							// soundConfirm with count 1; turning it off only clears the flag.
							if (!MusicPlayer.enabled) {
								MusicPlayer.enabled = !MusicPlayer.enabled;
								MainGameCanvas.musicPlayer.stop();
								try {
									Thread.sleep(100L);
								} catch (InterruptedException e) {
								}
								MainGameCanvas.musicPlayer.play(MainGameCanvas.soundConfirm, 1);
							} else {
								MusicPlayer.enabled = !MusicPlayer.enabled;
							}

							break;

						case 3:
							screenState = 1;
							if (helpPanel != null) {
								helpPanel.scroll = 0;
							}
							break;

						case 4:
							MainGameCanvas.showMessage("TRO LAI MENU CHINH KO?", 5, (byte) 2);
							break;

						case 5: 
							MainGameCanvas.showMessage("MUON THOAT HA?", 3, (byte) 2);
							break;
					}
				} else if (InputHandler.isPressed(131072)) {
					MainMIDlet.instance.gamecanvas.startGameFromMenu();
					if (GameLogic.multiplayer) {
						NetworkSender.sendPause(false);
					}
					if (GameLogic.optionsPending) {
						GameLogic.optionsPending = false;
					}
				} else if (InputHandler.isPressed(1)) {
					if (cursor > 0) {
						currentMenu.previous(false);
						--cursor;
					}

					// Once cursor passes row 3 the window keeps it on the bottom row: cursor 4
					// gives offset 1, so items 1 to 4 show.
					if (cursor < visibleCount) {
						scrollOffset = 0;
					} else {
						scrollOffset = (byte) (cursor - visibleCount + 1);
					}
				} else if (InputHandler.isPressed(2)) {
					if (cursor < buttonLabels.length - 1) {
						currentMenu.next(false);
						cursor++;
					}

					if (cursor-visibleCount>=0) {
						scrollOffset = (byte) (cursor - visibleCount + 1);
					} else {
						scrollOffset = 0;
					}
				}
				break;

			case 1:
				if (InputHandler.isPressed(131072)) {
					screenState = 0;
				}
				break;
		}
	}

	/**
	 * Clears the whole screen with one fill before the pause screen draws.
	 */
	public final void paintBackdrop(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		MainGameCanvas.fillFrame(graphics, -1473172179, 0, 0, 240, 320);
	}

	/**
	 * On the first call it builds pauseMenu from the music and gameMode flags, makes it
	 * currentMenu and sizes buttonLabels. Labels are refreshed on every call so the sound entry
	 * shows the current state. Four rows are drawn from scrollOffset; the shortest item list also
	 * has four entries, so the window stays in range.
	 */
	public final void drawPauseMenu(Graphics g) {
		int middleX = (240 - Assets.menuRow.getWidth()) / 2;
		int upArrowY = Assets.logo.getHeight() - 3;
		// Each row is placed its height minus 2 below the previous one, so neighbouring rows
		// overlap by 2 pixels.
		int rowHeight = Assets.menuRow.getHeight() - 2 - 0;

		for (int i2 = visibleCount; i2 > 0; --i2) {
			g.drawImage(Assets.menuRow, middleX, upArrowY + (i2 - 1) * rowHeight, 20);
		}

		if (pauseMenu == null) {
			pauseMenu = new MenuModel(null, -1);

			// Id 1 is left out in gameMode 3 and id 2 when music is off.
			if (MainGameCanvas.musicOn && MainGameCanvas.gameMode != 3) {
				menuOrder = new int[] { 0, 1, 2, 3, 4, 5 };

			} else if (MainGameCanvas.musicOn && MainGameCanvas.gameMode == 3) {
				menuOrder = new int[] { 0, 2, 3, 4, 5 };

			} else if (!MainGameCanvas.musicOn && MainGameCanvas.gameMode != 3) {
				menuOrder = new int[] { 0, 1, 3, 4, 5 };

			} else {
				menuOrder = new int[] { 0, 3, 4, 5 };
			}

			pauseMenu.setItems(menuOrder);
			pauseMenu.setIndex(0);
			currentMenu = pauseMenu;
			buttonLabels = null;

			if (buttonLabels == null) {
				buttonLabels = new String[menuOrder.length];
			}
		}

		if (menuOrder != null && buttonLabels != null) {
			for (int v2 = 0; v2 < menuOrder.length; ++v2) {
				// Id 2 gets Texts.openClose[0] appended while MusicPlayer.enabled is true and [1]
				// otherwise.
				if (currentMenu.getItem(v2).id == 2) {
					if (MusicPlayer.enabled) {
						buttonLabels[v2] =
							Texts.pauseMenu[menuOrder[v2]] + ": " + Texts.openClose[0];
					} else {
						buttonLabels[v2] =
							Texts.pauseMenu[menuOrder[v2]] + ": " + Texts.openClose[1];
					}

				} else {
					buttonLabels[v2] = Texts.pauseMenu[menuOrder[v2]];
				}
			}
		}

		for (int v2 = 0; v2 < visibleCount; ++v2) {
			BitmapFont rowFont;
			if (v2 + scrollOffset == cursor) {
				rowFont = MainGameCanvas.yellowFont;

			} else {
				rowFont = font;
			}

			rowFont.drawString(
				g, 
				buttonLabels[v2 + scrollOffset], 
				120,
				upArrowY + rowHeight * v2 + Assets.menuRow.getHeight() - font.height - 2, 
				Graphics.VCENTER | Graphics.HCENTER 
			);
		}

		if (cursor != 0) {
			g.drawImage(
				Assets.arrowUp, 
				(240 - Assets.arrowUp.getWidth()) >> 1,
				upArrowY + 5,
				20
			);
		}

		if (cursor != buttonLabels.length - 1) {
			g.drawImage(
				Assets.arrowDown, 
				((240 - Assets.arrowUp.getWidth()) >> 1),
				320 - Assets.arrowDown.getHeight() - Assets.bottomBar.getHeight() / 2 + 3,
				20
			);
		}

		drawSoftKeys(
			g, 
			Texts.okBack[0],
			Texts.okBack[1]
		);
	}

	/**
	 * All three slots start at letter index 0, with the cursor on the first slot.
	 */
	public final void initNameEntry() {
		nameLetters = new int[3];
		nameLetters[0] = 0;
		nameLetters[1] = 0;
		nameLetters[2] = 0;

		nameEntry = new String[3];
		nameCursor = 0;
	}

	/**
	 * Rebuilds nameEntry from nameLetters on every frame, so it is only current after a paint.
	 * Slots are spaced by the width of W plus 15: with W 10 pixels wide, x is 90, 115 and 140. The
	 * active slot is highlighted, with markers above and below.
	 */
	public final void drawNameEntry(Graphics g) {
		drawFrame(g);
		drawLogoAndSprites(g);

		int start = 120 - font.stringWidth("W".toCharArray()) / 2 - font.stringWidth("W".toCharArray()) - 15;
		int offset = font.stringWidth("W".toCharArray()) + 15;

		for (int i = 0; i < 3; i++) {
			nameEntry[i] = HighScores.letters[nameLetters[i]];

			if (i == nameCursor) {
				highlightFont.drawString(
					g, 
					nameEntry[i],
					(start + i * offset),
					215,
					3
				);

				g.setClip(0, 0, 240, 320);

				g.drawImage(
					Assets.markerBelow,
					start + nameCursor * offset,
					215 + font.height + 5,
					3
				);

				g.drawImage(
					Assets.markerAbove,
					start + nameCursor * offset,
					203,
					3
				);

			} else {
				font.drawString(
					g, 
					nameEntry[i],
					(start + i * offset),
					215,
					3 
				);
			}
		}

		// Shift binds looser than subtraction, so the x below is (240 - width) / 2.
		font.drawString(
			g, 
			" NHAP TEN",
			240 - font.stringWidth(" NHAP TEN".toCharArray()) >> 1,
			160,
			20
		);

		drawSoftKeys(
			g, 
			Texts.okBack[0],
			Texts.okBack[1]
		);
	}

	/**
	 * OK saves the settings and starts the game at once; back returns to the main menu. Keys 4 and
	 * 8 move between the three slots without wrapping, and keys 1 and 2 cycle the letter with
	 * wrap-around.
	 */
	public final void handleNameKeys() {
		if (InputHandler.isPressed(262144) || 
			InputHandler.isPressed(512) || 
			InputHandler.isPressed(65536)) 
		{
			saveSettings();
			MainMIDlet.instance.gamecanvas.setState((byte) 97);

		} else if (InputHandler.isPressed(131072)) {
			setState((byte) 0);

		} else if (InputHandler.isPressed(4)) {
			if (nameCursor > 0) {
				nameCursor--;
			}

		} else if (InputHandler.isPressed(8)) {
			if (nameCursor < 2) {
				nameCursor++;
			}

		} else if (InputHandler.isPressed(1)) {
			nameLetters[nameCursor]++;
			nameLetters[nameCursor] = 
				(nameLetters[nameCursor] > HighScores.letters.length - 1) ? 0 : nameLetters[nameCursor];

		} else if (InputHandler.isPressed(2)) {
			nameLetters[nameCursor]--;
			nameLetters[nameCursor] = 
				(nameLetters[nameCursor] < 0) ? (byte) (HighScores.letters.length - 1) : nameLetters[nameCursor];
		}
	}

	public final void saveRecord() {
		new ResourceLoader().saveScores();
		HighScores.refresh();
	}

	/**
	 * Each of HighScores.count rows shows its rank, entry column 0 anchored at x 108 and column 1
	 * at x 200, with lines the font height plus 10 apart.
	 */
	public final void drawHighScores(Graphics graphics) {
		if (rankings == null) {
			return;
		}

		drawBackdrop(graphics);
		highlightFont.drawString(graphics, Texts.mainMenu[18], 120, Assets.titleBarImage.getHeight() / 2, 3);

		int lineHeight = font.height + 10;
		int top = Assets.titleBarImage.getHeight() + 20;

		for (int i = 0; i < HighScores.count; ++i) {
			font.drawString(graphics, (i + 1) + ".", 30, top + i * lineHeight, 20);
			font.drawString(graphics, HighScores.entries[i][0], 108, top + i * lineHeight, 18);
			font.drawString(graphics, HighScores.entries[i][1], 200, top + i * lineHeight, 18);
		}

		drawSoftKeys(
			graphics, 
			null,
			Texts.okBack[1]
		);
	}

	/**
	 * Pause-screen frame: bottomBar and logo are loaded on first use because drawFooter and
	 * drawLogoAndSprites read their sizes, then screenState picks the item list or the help text.
	 */
	public final void render(Graphics g) {
		if (Assets.bottomBar == null) {
			Assets.bottomBar = Assets.loadImage("res/ui/bottom_bt2");
		}

		if (Assets.logo == null) {
			Assets.logo = Assets.loadImage("res/ui/logo");
		}

		paintBackdrop(g);
		switch (screenState) {
			case 0:
				drawPauseMenu(g);
				drawFooter(g);
				drawSoftKeys(
					g,
					Texts.okBack[0],
					Texts.okBack[1]
				);
				drawLogoAndSprites(g);
				break;

			case 1:
				drawHelp(g);
				break;
		}
	}

	/**
	 * Frame for the full-screen text pages: a row of top tiles, the corners with transform 2
	 * copies on the right, and the title bar in two halves on either side of x 120.
	 */
	public final void drawBackdrop(Graphics g) {
		if (Assets.topTile != null) {
			for (int i = 0; i < 240 / Assets.topTile.getWidth(); ++i) {
				g.drawImage(
					Assets.topTile,
					Assets.topCorner.getWidth() + (i * Assets.topTile.getWidth()),
					0,
					20
				);
			}
		}

		g.drawImage(Assets.topCorner, 0, 0, 20);

		DrawUtils.drawRegion(
			g,
			Assets.topCorner,
			0, 0,
			Assets.topCorner.getWidth(),
			Assets.topCorner.getHeight(),
			2,
			240 - Assets.topCorner.getWidth(),
			0,
			20
		);

		g.drawImage(
			Assets.bottomCorner, 0,
			320 - Assets.bottomCorner.getHeight(),
			20
		);

		DrawUtils.drawRegion(
			g,
			Assets.bottomCorner, 
			0, 0,
			Assets.bottomCorner.getWidth(), Assets.bottomCorner.getHeight(),
			2,
			240 - Assets.bottomCorner.getWidth(),
			320 - Assets.bottomCorner.getHeight(),
			20
		);

		DrawUtils.drawRegion(
			g,
			Assets.bottomCorner, 
			0, 0,
			Assets.bottomCorner.getWidth(), Assets.bottomCorner.getHeight(),
			2,
			240 - Assets.bottomCorner.getWidth(),
			320 - Assets.bottomCorner.getHeight(),
			20
		);

		if (Assets.titleBarImage != null) {
			g.drawImage(
				Assets.titleBarImage,
				120 - Assets.titleBarImage.getWidth(),
				0,
				20
			);

			DrawUtils.drawRegion(
				g,
				Assets.titleBarImage,
				0, 0,
				Assets.titleBarImage.getWidth(), Assets.titleBarImage.getHeight(),
				2,
				120,
				0,
				20
			);
		}
	}

	/**
	 * Creates the credits panel once, then paints and updates it each frame. The text area keeps
	 * equal margins: textTop sits below the title bar and up arrow, and the height is 320 - 2 *
	 * textTop. A 30-pixel title bar and 10-pixel arrow give textTop 45 and height 230. Each arrow
	 * shows only while the panel is not at that end.
	 */
	public final void drawAbout(Graphics graphics) {
		drawBackdrop(graphics);
		highlightFont.drawString(graphics, Texts.mainMenu[6], 120, Assets.titleBarImage.getHeight() / 2, 3);
		int arrowTop = Assets.titleBarImage.getHeight() + 2;
		int textTop = arrowTop + Assets.arrowUp.getHeight() + 3;
		int textHeight = 320 - textTop * 2;
		if (aboutPanel == null) {
			aboutPanel = new TextPanel(Texts.creditsText, MainGameCanvas.blueFont);
			aboutPanel.setBounds(20, textTop, 200, textHeight);
			aboutPanel.footerY = 320 - font.height - 3;
			aboutPanel.layout();
		}

		aboutPanel.paint(graphics, 3);
		aboutPanel.update();

		if (!aboutPanel.atTop && Assets.arrowUp != null) {
			graphics.drawImage(
				Assets.arrowUp,
				120 - Assets.arrowUp.getWidth() / 2, arrowTop, 20
			);
		}

		if (!aboutPanel.atBottom && Assets.arrowDown != null) {
			graphics.drawImage(
				Assets.arrowDown,
				120 - Assets.arrowUp.getWidth() / 2,
				textTop + textHeight + 3,
				20
			);
		}

		drawSoftKeys(
			graphics, 
			null, 
			Texts.okBack[1] 
		);
	}

	/**
	 * Same layout as drawAbout, with a slightly wider text area (x 18, width 204) and the help
	 * text built in.
	 */
	public final void drawHelp(Graphics graphics) {
		drawBackdrop(graphics);
		highlightFont.drawString(graphics, Texts.mainMenu[4], 120, Assets.titleBarImage.getHeight() / 2, 3);
		int arrowTop = Assets.titleBarImage.getHeight() + 2;
		int textTop = arrowTop + Assets.arrowUp.getHeight() + 3;
		int textHeight = 320 - textTop * 2;

		if (helpPanel == null) {
			helpPanel = new TextPanel(
				"{PHIM 4 & 6:}SANG TRAI, PHAI^{PHIM 1, 2, 3:} NHAY^{PHIM 5:} BAN^"
				+ "<{PHIM 0}: MO/DONG BAN DO NHO^" + ">PHIM {8} DE NHAT VU KHI KHI "
				+ "NHIN THAY.^AN PHIM {8 2 LAN} DE NHAY XUONG TU.^^TRO CHOI CUNG CO "
				+ "THE DIEU KHIEN BANG PHIM MEM.^DUNG NHU SAU:^{5} = PHIM GIUA^{4} "
				+ "= PHIM SANG TRAI^{6} = PHIM SANG PHAI^{2} = PHIM LEN^{8} = PHIM XUONG",
				MainGameCanvas.blueFont
			);

			helpPanel.setBounds(18, textTop, 204, textHeight);
			helpPanel.footerY = 320 - font.height - 3;
			helpPanel.layout();
		}

		helpPanel.paint(graphics, 3);
		helpPanel.update();

		if (!helpPanel.atTop && Assets.arrowUp != null) {
			graphics.drawImage(
				Assets.arrowUp,
				120 - Assets.arrowUp.getWidth() / 2,
				arrowTop,
				20
			);
		}

		if (!helpPanel.atBottom && Assets.arrowDown != null) {
			graphics.drawImage(
				Assets.arrowDown,
				120 - Assets.arrowUp.getWidth() / 2,
				textTop + textHeight + 3,
				20
			);
		}

		drawSoftKeys(
			graphics,
			null,
			Texts.okBack[1]
		);
	}

	/**
	 * Common menu background: a full-screen fill, the moving backdrop with its mirrored copy, the
	 * side panels, the panel at headerY in two halves, and the footer. Nothing is drawn before a
	 * menu exists.
	 */
	public final void drawFrame(Graphics g) {
		if (currentMenu == null) {
			return;
		}

		DrawUtils.fillRect(
			0, 0,
			240, 320, 
			1514279
		);		

		// This moves the backdrop slowly. backdropY drops by 1 each frame and jumps back up by a fifth
		// of the backdrop height when that keeps it at or below the logo height. A 50-pixel
		// backdrop cycles through ten y values, from the logo height down to 9 pixels above it.
		if (backdropY + ((Assets.backdrop.getHeight()) / 5) <= Assets.logo.getHeight()) {
			backdropY += ((Assets.backdrop.getHeight()) / 5);
		}

		if (Assets.backdrop != null) {
			// The clip limits the backdrop to its own rectangle and is widened back to the full
			// screen after the two copies are drawn.
			g.setClip(backdropX, backdropY, Assets.backdrop.getWidth(), Assets.backdrop.getHeight());
			g.drawImage(Assets.backdrop, backdropX, backdropY, 20);

			DrawUtils.drawRegion(
				g,
				Assets.backdrop, 
				0, 0,
				Assets.backdrop.getWidth(), Assets.backdrop.getHeight(),
				2, 
				240 - backdropX - Assets.backdrop.getWidth(),
				backdropY,
				20
			);

			g.setClip(0, 0, 240, 320);
			backdropY -= 1;
		}

		if (Assets.sidePanel != null) {
			g.drawImage(Assets.sidePanel, 0, 10, 20);
			g.drawImage(
				Assets.sidePanel,
				240 - Assets.sidePanel.getWidth(),
				10,
				20
			);
		}

		if (Assets.panel != null) {
			g.drawImage(Assets.panel, 0, headerY, 20);

			DrawUtils.drawRegion(
				g, 
				Assets.panel,
				0, 0,
				Assets.panel.getWidth(), Assets.panel.getHeight(), 
				2, 
				120, 
				headerY, 
				20
			);
		}

		drawFooter(g);
	}

	/**
	 * The bottom bar sits flush with the screen bottom, left half at x 0 and the transform 2 half
	 * from x 120.
	 */
	public final void drawFooter(Graphics g) {
		int v = 320 - Assets.bottomBar.getHeight();

		if (Assets.bottomBar != null) {
			g.drawImage(
				Assets.bottomBar,
				0,
				320 - Assets.bottomBar.getHeight(),
				20
			);

			DrawUtils.drawRegion(
				g, 
				Assets.bottomBar,
				0, 0,
				Assets.bottomBar.getWidth(), Assets.bottomBar.getHeight(),
				2, 
				120, 
				v, 
				20
			);
		}
	}

	/**
	 * Device list for state 11, drawn on MainGameCanvas.graphics rather than a passed Graphics. It
	 * shows a searching message while searchState is 0, a retry prompt when no device was found,
	 * and otherwise a heading and one name per line.
	 */
	public final void drawBluetoothList() {
		Box area;
		(area = new Box()).y = headerY + 2 * Assets.titleBarImage.getHeight();
		area.width = 2 * Assets.titleBarImage.getWidth() * 3 / 4;
		area.height = Assets.panel.getHeight() * 1 / 2;
		area.x = 120 - Assets.banner.getWidth();

		MainGameCanvas canvas = MainMIDlet.instance.gamecanvas;

		if (canvas.getBluetooth().searchState == 0) {
			font.drawWrapped(MainGameCanvas.graphics,
				"DANG TIM DOI THU. DOI TI...",
				area.x,
				area.y,
				area.width,
				area.height,
				20
			);
			return;
		}

		if (canvas.getBluetooth().getDeviceCount() < 1) {
			font.drawWrapped(MainGameCanvas.graphics,
				"KO CO THANG NAO. THU LAI?",
				area.x,
				area.y,
				area.width,
				area.height,
				20
			);
			return;
		}

		font.drawWrapped(MainGameCanvas.graphics, 
			"TIM THIET BI BLUETOOTH: ",
			area.x, 
			area.y,
			area.width,
			area.height,
			20
		);

		int space = highlightFont.height / 2;

		// Names start two lines below the top of the area: with a 12-pixel highlight font, space
		// is 6 and device i sits at area.y + (i + 2) * 18.
		for (int i = 0; i < canvas.getBluetooth().getDeviceCount(); ++i) {
			if (menuSelection == i) {
				MainGameCanvas.graphics.setClip(0, 0, 240, 320);
				// The arrow sits 2 pixels left of the selected device's centred name.
				MainGameCanvas.graphics.drawImage(Assets.arrowRight,
						(240 - highlightFont.stringWidth(canvas.getBluetooth().getDeviceName(i).toUpperCase().toCharArray())) / 2
								- Assets.arrowRight.getWidth() - 2,
						area.y
								+ (i + 2) * (space + highlightFont.height)
								+ highlightFont.height / 2 - Assets.arrowRight.getHeight() / 2,
						20);

				String name = (canvas.getBluetooth().getDeviceName(i)).toUpperCase();

				// Names under 96 pixels are centred at x 120 with anchor 17; longer ones go
				// through drawInWidth limited to 96 pixels.
				if (highlightFont.stringWidth(name.toCharArray()) < 96) {
					highlightFont.drawString(MainGameCanvas.graphics, canvas.getBluetooth().getDeviceName(i).toUpperCase(), 120,
							area.y + (i + 2) * (space + highlightFont.height),
							17);
				} else {
					highlightFont.drawInWidth(MainGameCanvas.graphics, name,
							(240 - highlightFont.stringWidth(canvas.getBluetooth().getDeviceName(i).toUpperCase().toCharArray())) / 2
									- Assets.arrowRight.getWidth(),
							area.y + (i + 2) * (space + highlightFont.height) + highlightFont.height / 2, 96);
				}
			} else {
				String name = (canvas.getBluetooth().getDeviceName(i)).toUpperCase();

				if (font.stringWidth(name.toCharArray()) < 96) {
					font.drawString(MainGameCanvas.graphics,
							canvas.getBluetooth().getDeviceName(i).toUpperCase(), 120,
							area.y + (i + 2) * (space + highlightFont.height),
							17);
				} else {
					font.drawInWidth(MainGameCanvas.graphics, name,
							(240 - highlightFont.stringWidth(canvas.getBluetooth().getDeviceName(i).toUpperCase().toCharArray())) / 2
									- Assets.arrowRight.getWidth(),
							area.y + (i + 2) * (space + highlightFont.height) + highlightFont.height / 2, 96);
				}
			}
		}
	}

	/**
	 * Wait message for state 10, wrapped into 3/4 of the area width and 2/3 of the panel height.
	 */
	public final void drawSearchingMessage() {
		Box area;
		(area = new Box()).x = 120 - Assets.banner.getWidth();
		area.y = headerY + 2 * Assets.titleBarImage.getHeight();
		area.width = 2 * Assets.titleBarImage.getWidth();
		area.height = Assets.panel.getHeight();
		font.drawWrapped(
			MainGameCanvas.graphics,
			"DOI NGUOI CHOI KHAC 1 LAT NHA...",
			area.x,
			area.y,
			area.width * 3 / 4,
			area.height * 2 / 3,
			20
		);
	}

	/**
	 * Drops the sprite, ranking and menu references and releases the main menu; init rebuilds them
	 * before the menus are used again.
	 */
	public final void release() {
		buttonSprites = null;
		rowSprites = null;
		transitionSprite = null;
		cursorSprite = null;
		rankings = null;

		if (mainMenu != null) {
			mainMenu.release();
		}

		mainMenu = null;
	}
}
