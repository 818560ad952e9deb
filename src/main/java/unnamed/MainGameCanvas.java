/*
 * Runs the whole game on one full-screen canvas. A thread started by startGameThread loops in
 * run(): each frame, updateGame polls input, lets an open message box block or pass the frame, and
 * runs the logic for the current GameLogic.state; then repaint and serviceRepaints make paint draw
 * the screen for that same state. State changes go through setState, which sends states 0, 97 and
 * later visits to 6 through loading state 98, where handleLoadingState frees and loads resources
 * across frame counts 5 to 30. Scores, players, level, message box and music player live in static
 * fields that other classes read. In multiplayer, handleBluetoothPacket replays the peer's actions
 * on players[GameLogic.remoteIndex].
 */
package unnamed;

import Default.MainMIDlet;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable, so logic and painting stay in step: serviceRepaints in run()
 * waits for paint before the frame's sleep is measured.
 */
public final class MainGameCanvas extends FullCanvas implements Runnable,
		CanvasEventListener {
	
	// Key feedback sounds
	public static boolean soundEnabled = false;
	// The first switch to the main menu skips the loading step
	private boolean firstRun = true;

	/**
	 * Chooses background music from GameLogic.state. For state 97 the track follows groups of
	 * three maps: mapId 1-3 plays level1, 4-6 level2, 7-9 level3 and 10-12 level4 (for mapId 8,
	 * (8-1)/3 = 2 gives level3). A mapId of 13 or more matches no case and leaves the music as it
	 * is. Tracks get a loop count of -1, while result jingles elsewhere pass 1.
	 */
	public void updateMusic(){
	    // MusicPlayer.enabled is set by the sound prompt in state 1; while it is false no track is
	    // started or stopped here.
	    if(!MusicPlayer.enabled)
	      return;  
		switch (GameLogic.state) {
		case 0:
			this.musicPlayer.play(MainGameCanvas.soundSplash,-1);
			this.musicPlayer.play(MainGameCanvas.soundSplash,-1);
			break;
		case 6:
			this.musicPlayer.play(MainGameCanvas.soundSplash,-1);
			break;
		case 11:
			// Lose screen 11 and credits 12 play no music.
			this.musicPlayer.stop();
			break;			
		case 12:			
			this.musicPlayer.stop();
			break;
		case 97:
			switch ((GameLogic.mapId - 1) / 3) {
			case 0:
				this.musicPlayer.play(MainGameCanvas.soundLevel1,-1);
				break;
			case 1:
				this.musicPlayer.play(MainGameCanvas.soundLevel2,-1);
				break;
			case 2:
				this.musicPlayer.play(MainGameCanvas.soundLevel3,-1);
				break;
			case 3:
				this.musicPlayer.play(MainGameCanvas.soundLevel4,-1);
				break;
			}
			break;
		}
	}
	/**
	 * Used to read the application property, to show the debug log and to exit when the main loop
	 * ends.
	 */
	private MainMIDlet midlet;
	private Thread gameThread;
	/**
	 * Created on demand by getBluetooth, which also hands it to NetworkSender; it stays null if
	 * construction throws.
	 */
	private BluetoothController bluetooth;

	// Whether the application descriptor supplies a URL
	public static boolean urlEnabled = true;
	public static boolean musicOn = true;
	/**
	 * Set at the start of every paint call, so the draw helpers in this class only have a valid
	 * target while paint is running.
	 */
	public static Graphics graphics;

	/**
	 * Owns menus, help, pause menu and the backdrop used by the result screens; many states hand
	 * their keys and drawing to it.
	 */
	private SceneManager sceneManager = new SceneManager();

	/**
	 * Both fonts are read once, when the class is initialised, and are shared by all drawing code
	 * here and in other classes.
	 */
	public static BitmapFont blueFont = new BitmapFont(new DataInputStream(MainGameCanvas.class.getResourceAsStream("/res/blue.ssf")),null);
	public static BitmapFont yellowFont = new BitmapFont(new DataInputStream(MainGameCanvas.class.getResourceAsStream("/res/yellow.ssf")),null);

	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);

	/**
	 * Target frame period in milliseconds. run() sleeps for whatever is left of it, so a frame
	 * that took 30 ms sleeps 60 ms, and a frame slower than 90 ms does not sleep.
	 */
	public static int frameDelay = 90;
	// Frame counter
	public static int frameCounter = 0;
	// Ends the main loop when set
	private boolean stopRequested = false;
	/**
	 * When true, updateGame returns at once; it is private and is only read in this class.
	 */
	private boolean paused = false;
	/**
	 * When set, updateLevel centres the camera on players[0] instead of the local player; it is
	 * private and stays false here.
	 */
	private boolean forceFirstTarget = false;
	/**
	 * Rolled once per level load in loading step 15; drawMeteorEvent clears it in multiplayer and
	 * otherwise uses mapId to pick rain, snow or meteors.
	 */
	private boolean meteorActive = false;

	/**
	 * Scores and per-level stats are reset by unloadLevel and turned into the result row by
	 * recordStats when the win or lose state starts.
	 */
	public static int playerScore = 0;
	public static int enemyScore = 0;
	public static int statKills;
	public static int statGold;
	public static byte statHits;

	/**
	 * Sum of the result totals of won levels. It is shown on the result screens in mode 1, saved
	 * as the high score after the last map, and reset by dialog command 0.
	 */
	public static int bonusTotal = 0;
	
	
	/**
	 * Sprite packs for the running level; unloadLevel drops them all so the collector can reclaim
	 * them between levels.
	 */
	public static ImageLoader propertyPack = null;
	public static ImageLoader spritesA[];
	public static ImageLoader spritesB[];
	public static ImageLoader spritesC[];
	
	/**
	 * Bubble shown over the level while player.visible is set; created on demand by
	 * updatePlayerBubble and freed again when it hides.
	 */
	public BonusSprite bonusSprite;
	public static ImageLoader bonusPack;
	/**
	 * The local unit; every check for the end of a level tests it first and treats null as
	 * finished.
	 */
	public static Unit2 player = null;
	/**
	 * All units in the level. Update and draw loops skip entries marked dead;
	 * GameLogic.playerIndex picks the local entry and GameLogic.remoteIndex the peer's.
	 */
	public static Unit2[] players = null;

	/**
	 * Built in loading step 15 from the mapId string and released in unloadLevel; it is null
	 * outside a level.
	 */
	public static Board level = null;
	/**
	 * tickSync counts level frames with it and sends a sync packet on every second frame.
	 */
	public static int syncCounter = 0;

	
	/**
	 * Built by setState(12) from Texts.creditsText plus a fixed trailer, and wrapped to 200 px by
	 * drawCredits.
	 */
	public String creditsText;
	

	/**
	 * Mode 1 is the map campaign with progression and unlocks. Mode 2 walks through mission help
	 * steps driven by missionIndex and filters which result messages may be shown.
	 */
	public static byte gameMode = 1;
	/**
	 * One-based step in mode 2; helpTexts[missionIndex - 1] is the help shown for it.
	 */
	public static byte missionIndex = 0;
	public static byte currentWorld = 1;

	/**
	 * Created in loading step 20 or when leaving pause state 101; most callers check for null
	 * before using it.
	 */
	public static MusicPlayer musicPlayer = null;
	/**
	 * Sound ids are indexes into soundFiles, soundTable and soundLoopFlags, so the three tables
	 * must keep the same order.
	 */
	public static byte soundSplash = 0;
	public static byte soundLevel1 = 1;
	public static byte soundLevel2 = 2;
	public static byte soundLevel3 = 3;
	public static byte soundLevel4 = 4;
	public static byte soundArrowMove = 5;
	public static byte soundConfirm = 6;
	public static byte soundLevelComplete = 7;
	public static byte soundMissionFailed = 8;
	public static String soundFiles[] = {
		"/res/sound/splash.MID",
		"/res/sound/level1.MID",
		"/res/sound/level2.MID",
		"/res/sound/level3.MID",
		"/res/sound/level4.MID",
		"/res/sound/arrow_move.mid",
		"/res/sound/confirm.mid",
		"/res/sound/level_complete.mid",
		"/res/sound/mission_failed.mid"
	};
	
	/**
	 * One row per sound: the first column repeats the sound id and the other two columns are zero
	 * for every entry.
	 */
	public static int soundTable[][] = {
			{soundSplash,0,0},
			{soundLevel1,0,0},
			{soundLevel2,0,0},
			{soundLevel3,0,0},
			{soundLevel4,0,0},
			{soundArrowMove,0,0},
			{soundConfirm,0,0},
			{soundLevelComplete,0,0},
			{soundMissionFailed,0,0},
		};   
	
	/**
	 * One flag per sound; all nine are true.
	 */
	public static boolean soundLoopFlags[] = {
			true,true,true,true,true,true,true,true,true,
	};
	  
	/**
	 * Holds the application property read in loadAppUrl, or null.
	 */
	public static String appUrl;
	/**
	 * Makes showNotify ignore its first call, so the first time the canvas is shown does not put
	 * the game into pause state 101.
	 */
	public boolean skipFirstShow = true;

	/**
	 * frameTimeAccum sums frame periods in milliseconds and frameCount counts frames; run() turns
	 * them into fps once more than 10 frames have passed.
	 */
	private int frameTimeAccum;
	private int frameCount;
	private int fps;
	private long paintTime;
	private long procTime;
	/**
	 * Counts splash frames in state 100 before moving on.
	 */
	private int idleFrames;
	/**
	 * Next mission step queued by setPendingChoice; after the blink, drawMessageBox copies it into
	 * missionIndex.
	 */
	public static byte pendingChoice = 0;

	/**
	 * Position of the last press; pointerReleased maps this stored point, not its own arguments,
	 * so a release always reaches the key that was pressed.
	 */
	public static int pointerX, pointerY;
	/**
	 * Counts frames while the bubble is shown; the bubble hides once the count is above 20.
	 */
	private static short flashTicks = 0;
	/**
	 * Step of the loading animation. It runs from 1 to 6, and on 7 it resets to 0 while keeping
	 * the last position.
	 */
	private int animStep = 0;
	private int spriteX;
	private int spriteY;

	public static Image bufferImage;
	/**
	 * Text of the open message box, or null when none is open. showMessage sets it;
	 * checkMessageBlocking, the key handlers and some setState paths clear it.
	 */
	private static String messageText;
	/**
	 * Type of the current message: 0 error, 1 timed notice, 2 yes/no
	 * dialog, 3 result, 4 mission help.
	 */
	public static byte messageType;
	/**
	 * Frame counter shared by timed notices (type 1) and the level start banner (command 2).
	 */
	private static short messageTimer = 0;
	/**
	 * Gates the actions for yes/no commands 0, 3 and 5; it is private and is never changed from
	 * true.
	 */
	private static boolean messageAllowed = true;
	/**
	 * Decides what confirming a message does; checkMessageBlocking reads it together with
	 * messageType, for example 5 returns to the menu and 6 replays the level.
	 */
	private static byte messageCommand;

	/**
	 * Frame counter for the blink of a finished help message.
	 */
	public int messageBlink = 0;
	/**
	 * Set by setPendingChoice when a mission step is done; drawMessageBox blinks the help text and
	 * then moves on to pendingChoice.
	 */
	public static boolean messageFinished = false;

	/**
	 * Five entries (score, kills, hits, gold, weighted total) built by recordStats; the result
	 * screens draw nothing below the frame while it is null.
	 */
	public static int[] lastStats = null;

	/**
	 * Created on the first credits frame and dropped when the credits are left, so the next visit
	 * starts scrolling from the top again.
	 */
	private CreditsScroll creditsScroll;
	/**
	 * Starts at -1. Values 0 and 1 tell the two ends of a link apart: side 0 sends the setup in
	 * loadNetworkState, side 1 echoes it from packet 18, and the multiplayer win checks swap which
	 * score counts as this side's.
	 */
	private static byte btMode = -1;

	/**
	 * Constructor.
	 * 
	 * @param midlet parent midlet
	 */
	public MainGameCanvas(MainMIDlet midlet) {
		// Asset set 100 matches splash state 100, so the splash image is ready before the first
		// paint.
		this.midlet = midlet;
		// Load start scene assets
		Assets.load((byte) 100);
		// Load url from application properties
		loadAppUrl();		
		
	}

	/**
	 * Reads the application property into appUrl and derives urlEnabled; a null midlet skips the
	 * read and leaves appUrl as it was.
	 */
	public final void loadAppUrl() {
		try {
			if (midlet != null) {
				appUrl = midlet.getAppProperty("URL_ECAP_GMG");
			}
			if (appUrl == null){
				urlEnabled = false;
			}
			else if (appUrl.equals("0") || appUrl.equals("null") ||appUrl.equals("")){
				urlEnabled = false;
			}
			else {
				urlEnabled = true;
			}
		} catch (Exception e) {
			// Any failure while reading the property counts as having no URL.
			e.printStackTrace();
			urlEnabled = false;
		}
	}

	/**
	 * Start the game main thread.
	 */
	public final void startGameThread() {
		// Each call starts a new thread on run(). The loop runs until stopRequested is set or an
		// exception leaves it, and then the midlet exits.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Handle midlet pause by user.
	 */
	public final void hideNotify() {
		// Pauses when the canvas is hidden, for example when an incoming call takes the screen.
		pauseGame();
		LogScreen.log("hide notify========" + GameLogic.state);
	}

	/**
	 * Moves to pause state 101 and remembers the state to return to. Keys are cleared first so
	 * held keys do not carry over. Loading state 98 is skipped so its counter steps can finish,
	 * and a second call while already paused keeps the saved state instead of overwriting it with
	 * 101.
	 */
	private final void pauseGame(){
		InputHandler.clearKeys();
		if (GameLogic.state == 98){
	        return;		
		}
		if (GameLogic.state != 101) {		
			GameLogic.previousState = GameLogic.state;
			GameLogic.state = 101;
			if (musicPlayer != null) {
				if(MusicPlayer.enabled){
				   this.musicPlayer.stop();
				}
			}
		}
	}
	/**
	 * Handle midlet normal mode.
	 */
	public final void showNotify() {
		// Coming back to the screen also lands in pause state 101, so the player resumes with a
		// key press.
		if(skipFirstShow){
			skipFirstShow = false;
			return ;
		}
		InputHandler.clearKeys();
		pauseGame();
		LogScreen.log("show notify========" + GameLogic.state);
	}

	/**
	 * Midlet paint method.
	 * 
	 * @param g parent graphics object
	 */
	public final void paint(Graphics g) {
		// Stores g in the static field before dispatching, since every helper draws through that
		// field.
		graphics = g;
		try {
			switch (GameLogic.state) {
			case 0:
				drawFlashScreen();
			    break;
			case 1:
				drawSoundPrompt();
			    break;
			case 6:
				sceneManager.paint(graphics);
				break;
			case 7:
				sceneManager.drawHelp(graphics);
				break;
			case 9:
			case 96:
			case 97:
				// The level scene is drawn under the minimap (96) and the pause menu (9) too. The
				// yes/no box over the pause menu is drawn here because the general message box
				// call below skips state 9.
				drawLevelScene();
				if(GameLogic.state == 96){
					drawMap();
				} else if (GameLogic.state == 9) {
					sceneManager.render(graphics);
					if(messageType == 2)
					   this.drawMessageBox();
				} else {
				    	// Entering the running level drops any leftover buffer image.
				    	if(bufferImage!=null){
						bufferImage = null;
					}				   
				}
				break;
			case 10:
				drawWinScreen();
				break;
			case 11:
				drawLoseScreen();
				break;
			case 12:
				drawCredits();
				break;
			case 95:
				drawUnlockScreen();
				break;
			case 98:				
				drawTransition();
				break;
			case 99:
				drawErrorInfo();
				break;				
			case 100:
				drawSplash();
				break;
			case 101:
 			   // Pause screen: the menu backdrop with a wrapped resume prompt over it.
 			   sceneManager.paintBackdrop(graphics);
			   blueFont.drawWrapped(graphics,"NHAN PHIM {5 HOAC PHIM GIUA} DE TIEP TUC",15,130,210,blueFont.height*6,Graphics.TOP | Graphics.HCENTER);
				break;	
			}
			// Cheat marker in the top left corner
			if (GameLogic.cheatEnabled) {
				// Drawn last among the scene layers, so the cheat marker stays on top.
				yellowFont.drawString(graphics, "CHEAT", 2, 2, Graphics.LEFT|Graphics.TOP);
			}

			// The message box is drawn over most states; state 9 drew its own above, and 96, 101
			// and 102 show none.
			if ((GameLogic.state != 9)
					&& (GameLogic.state != 101)
					&& (GameLogic.state != 96)
					&& (GameLogic.state != 102))
				this.drawMessageBox();
			// Debug figures come from run() and the runtime memory totals.
			if (GameLogic.showDebugInfo) {
				drawDebugInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Midlet thread run method.
	 */
	public final void run() {		
		// errorCode is shown on the error screen if the loop fails.
		GameLogic.errorCode = 1;
		long tBegin, tMax;
		try {
			while (!stopRequested) {
				tBegin = System.currentTimeMillis();				
				// tBegin and tMax are both taken right before updateGame, so paintTime covers
				// update, paint and sleep together.
				this.frameCounter = (this.frameCounter + 1) % 100000000;
				tMax = System.currentTimeMillis();
				updateGame();
				repaint();
				serviceRepaints();
	
				long t = System.currentTimeMillis() - tBegin;
				
				// Sleeping for the rest of the period keeps the frame rate near 1000 / 90, about
				// 11 frames a second. frameTimeAccum adds the nominal period when the frame was on
				// time and the real time when it overran.
				if (t < this.frameDelay) {
					Thread.sleep(this.frameDelay - t);
					this.frameTimeAccum += this.frameDelay;
				} else {
					this.frameTimeAccum += t;
				}
				this.paintTime = System.currentTimeMillis() - tMax;
				this.frameCount++;
				// Example: 11 frames of 90 ms give 990 ms, so fps = 11 * 1000 / 990 = 11, and both
				// counters restart.
				if (this.frameCount > 10 && this.frameTimeAccum > 0) {
					this.fps = this.frameCount * 1000 / this.frameTimeAccum;
					this.frameCount = 0;
					this.frameTimeAccum = 0;
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop. The state and message are kept in GameLogic and the
			// state is set to error screen 99, then midlet.exit() runs right away.
			LogScreen.log("run e1:" + e.toString());
			LogScreen.log("run e2:" + GameLogic.errorCode);
			LogScreen.log("state:" + GameLogic.state);
			GameLogic.errorState = GameLogic.state + "";
			GameLogic.errorMessage = e + "";
			GameLogic.state = 99;
			e.printStackTrace();
		}
		this.midlet.exit();
	}
	/**
	 * Update game run status
	 */
	private final void updateGame() {
		// One logic step per frame: input polling, the message box, music resume, key handling,
		// then the per-state update.
		if (paused) {
			return;
		}
		InputHandler.update();
		// While a blocking message is open, no game or key logic runs this frame.
		if (checkMessageBlocking())
			return;
		// 400 is the started state of the player
		if(musicOn && MusicPlayer.enabled && (musicPlayer != null) && ((GameLogic.state == 0)||
				(GameLogic.state == 97)||(GameLogic.state == 100)||(GameLogic.state == 6)))
			if(musicPlayer.getState() != 400 )   {
			   // Music that is not in the started state 400 is resumed in the title, level, splash
			   // and menu states, for example after a pause.
			   musicPlayer.resume();
			   LogScreen.log("resume music");
			}
		// Keys are handled before the per-state update, so a key press takes effect in the same
		// frame.
		handleInput();
		switch (GameLogic.state) {
		case 0:
			return;
		case 5:
			return;
		case 6:
			sceneManager.updateScroll();
			return;
		case 97:
			updateLevel();
			return;
		case 98:
			handleLoadingState();
			break;
		case 100:
			// The splash lasts 21 update frames, about 1.9 s at 90 ms, then goes to sound prompt
			// 1, or straight to the title load when musicOn is false.
			if (++idleFrames > 20) {
				if(musicOn)
					GameLogic.state = 1;
				else
					setState((byte) 0);
				// The splash image is not needed after this and is released.
				Assets.splashImage = null;
				return;
			}
			break;
		}
	}

	// Loads resources step by step while the transition screen is shown
	private final void handleLoadingState() {	
		// Loading runs one step per frame so the transition screen repaints between heavy steps.
		// For a level (next state 97): step 5 frees the old level and menu assets, 10 loads the
		// level assets, 15 builds the board and sprites, 20 lets the board settle, and 30 switches
		// state. The progress bar fills at step 20.
		if((musicPlayer != null ) && (GameLogic.state == 98)   )
		   this.musicPlayer.stop();
		                   
		// GameLogic.counter is reset to 0 by setState before each loading run.
		GameLogic.counter++;
		if (GameLogic.nextState == 97) {
			if (GameLogic.counter == 5) {
				// Both unload helpers sleep 1 s each on this thread, so the loading screen stands
				// still for about 2 s here.
				unloadLevel();
				unloadAssets();
			} else if (GameLogic.counter == 10) {
				Assets.load(GameLogic.nextState);
			} else if (GameLogic.counter == 15) {
				InputHandler.clearKeys();				
				propertyPack = ImageLoader.load("prop", Assets.propImage);//load property sprite
				// A meteor event is active when GameLogic.random returns below 40. Only maps 10-12
				// need the meteor sprite; rain and snow are drawn without one.
				if(GameLogic.random(0,100)<40){
				   meteorActive = true;
				   if((GameLogic.mapId > 9)&&(GameLogic.mapId < 13))
				        loadMeteor();
				}
				else
					meteorActive = false;
					
				// The board is named by the map id as a string, for example mapId 4 loads "4".
				level = new Board(GameLogic.mapId + "");
				if (!GameLogic.multiplayer) {
					level.initSinglePlayer();
				} else {
					level.initMultiplayer();
				}
				loadBonusSprite();
			} else if (GameLogic.counter == 20) {
				// One level update runs, then level.update repeats until the board clears busy, so
				// the level settles before it is shown. This blocks the game thread for as long as
				// that takes.
				updateLevel();
				this.level.busy = true;
				while (this.level.busy) {
					level.update();
				}
			} else if (GameLogic.counter == 30) {
				// The level is entered with a type 3 message carrying command 2;
				// checkMessageBlocking closes that banner by itself after more than 30 frames.
				GameLogic.state = GameLogic.nextState;
				if(musicPlayer != null)
			     updateMusic();
				if (gameMode == 2 ) {

					showMessage(
							Texts.mainMenu[11] + " ! " + "BAT DAU NHIEM VU",
							2,(byte) 3);
				} else {
					// Banner label from map group and position: mapId 5 gives mapNames[(5-1)/3] =
					// mapNames[1] followed by " 2", since 1 + (5-1) % 3 = 2.
					showMessage(
							Texts.mapNames[(GameLogic.mapId - 1) / 3]
									+ " "
									+ (1 + (GameLogic.mapId - 1) % 3) + " ! "
									+ "BAT DAU NHIEM VU",
							2,(byte) 3);
				}
			}
		} else if ((GameLogic.nextState == 0) || (GameLogic.nextState == 6)) {
			// Going back to the title (0) or the menu (6): step 5 frees the level, 10 loads the
			// menu assets, 20 makes sure a music player exists, and 30 switches state.
			if (GameLogic.counter == 5) {
				unloadLevel();
				if (GameLogic.nextState == 0) {
					 // Records are reloaded only when returning to the title.
					 ResourceLoader sl = new ResourceLoader();			 
					 sl.loadRecords();
				}
				// Leaving a multiplayer level drops the link and clears the multiplayer flag
				// before the menu loads.
				if (GameLogic.multiplayer) {
					getBluetooth().disconnect();
					GameLogic.multiplayer = false;
				}

			} else if (GameLogic.counter == 10) {
				Assets.load(GameLogic.nextState);
				sceneManager.init();
			} else if (GameLogic.counter == 20) {	  	
				if (musicPlayer == null)
 				    musicPlayer = new MusicPlayer(soundFiles,soundTable,soundLoopFlags,false);
 			} else if (GameLogic.counter == 30) {
				// Setting the counter to 100 makes drawFlashScreen's first check (101 > 14)
				// restart its blink cycle from 0.
				GameLogic.counter = 100;
				GameLogic.state = GameLogic.nextState;
				if(musicPlayer != null)
				   updateMusic();
				// The main menu is reset and opened only for state 6; the title has none.
				if(GameLogic.nextState != 0){
				   sceneManager.resetMenu();
				   sceneManager.openMainMenu();
				}
			}
		}
	}

		
	/**
	 * Returns true when the current frame must stop here because a message box is open. Types: 0
	 * error, 1 timed notice, 2 yes/no, 3 result, 4 mission help. Masks 65536 and 262144 confirm;
	 * mask 131072 on its own cancels. Types 1 and 4 let play go on under them.
	 */
	public final boolean checkMessageBlocking() {
		// Pause state 101 is never blocked, so the resume keys are always handled.
		if (GameLogic.state == 101) {
			return false;
		}
		if (messageText != null) {
			// No confirm mask is down. Mask 131072 closes types 1 and 2, is ignored but still
			// blocks for types 0 and 3, and does nothing for type 4.
			if (!InputHandler.isPressed(65536)
					&& !InputHandler.isPressed(262144)) {
				if (InputHandler.isPressed(131072)) {
					if (messageType == 0 || messageType == 3) {
						return true;
					}
					if (messageType != 4) {
						messageText = null;
						InputHandler.clearKeys();
						return true;
					}
				}
			} else {
				// Confirming an error message returns to the main menu.
				if (messageType == 0) {
					setState((byte) 6);
				}
				// Yes/no commands: 0 clears records, saves settings, resets the menu and zeroes
				// bonusTotal; 3 exits; 5 returns to the menu and, in multiplayer, tells the peer;
				// 6 replays the level through state 97.
				if (messageType == 2) {
					switch (messageCommand) {
					case 0:
						if (messageAllowed) {		
							 ResourceLoader sl = new ResourceLoader();			 
							 sl.clearRecords();
							saveSettings();
							System.gc();
							this.sceneManager.setState((byte) 1);
							this.sceneManager.setState((byte) 1);
						 	MainGameCanvas.bonusTotal = 0;
						}
						break;
					case 3:
						if (messageAllowed) {
							MainMIDlet.instance.exit();
						}
						break;
					case 5:
						if (messageAllowed) {
							if (GameLogic.multiplayer) {
								MainMIDlet.instance.gamecanvas
										.setState((byte) 6);
								NetworkSender.sendGameOver(true);
							} else
								MainMIDlet.instance.gamecanvas
										.setState((byte) 6);
						}
						break;
					case 6:
						MainMIDlet.instance.gamecanvas
								.setState((byte) 97);
						break;
					}
				} else if (messageType == 3) {
					// Result commands: 1 is single player, 2 is the level start banner and 7 is
					// multiplayer. Each one checks the scores in the same order as the check that
					// raised the message.
					switch (messageCommand) {
					case 1:
						if (playerScore >= GameLogic.targetScore) {
							setState((byte) 10);
						} else if (enemyScore >= GameLogic.targetScore) {
							setState((byte) 11);
						} else {
							if (player.lives <= 0) {
								setState((byte) 11);
							}
						}
						break;
					case 2:
						// In mode 2, confirming the banner starts help step 1 and zeroes the
						// counters the mission steps use. It returns false so the rest of the
						// frame still runs.
						if (gameMode == 2) {
							messageText = null;
							missionIndex = 1;
							showMessage(Texts.helpTexts[missionIndex - 1], -1,(byte) 4);
							player.stamina = 0;
							Unit2.walkFrames = 0;
							Unit2.jumpCount = 0;
							InputHandler.clearKeys();
							return false;
						}
						break;
					case 7:
						// In command 7, side 0 counts playerScore as its own and side 1 counts
						// enemyScore, so reaching the target means a win for one side and a loss
						// for the other. The peer is told through sendGameOver either way.
						if (playerScore >= GameLogic.targetScore) {
							if (getBtMode() == 0) {
								setState((byte) 10);
								NetworkSender.sendGameOver(false);
							} else {
								setState((byte) 11);
								NetworkSender.sendGameOver(true);
							}
						} else if (enemyScore >= GameLogic.targetScore) {

							if (getBtMode() == 1) {
								setState((byte) 10);
								NetworkSender.sendGameOver(false);
							} else {
								setState((byte) 11);
								NetworkSender.sendGameOver(true);
							}
						} else {
							if (player.lives <= 0) {
								setState((byte) 11);
								NetworkSender.sendGameOver(true);
							} else if (players[GameLogic.remoteIndex].lives <= 0) {
								setState((byte) 10);
								NetworkSender.sendGameOver(false);
							}
						}
						break;
					}
				}

				// Every type except help closes on confirm and clears keys, so the same press is
				// not read again by the game.
				if (messageType != 4) {
					messageText = null;
					InputHandler.clearKeys();
					return true;
				}
			}
			// A timed notice closes on the first frame the counter is above 20. Because the
			// increment follows the reset, the counter is left at 1 for the next notice.
			if (messageType == 1) {
				if (messageTimer > 20) {
					messageText = null;
					messageTimer = 0;
				}
				messageTimer++;
			} else {
				// The level start banner closes itself after more than 30 frames; in mode 2 it
				// then opens help step 1 in the same way as confirming it.
				if (messageCommand == 2) {
					if (messageTimer > 30) {
						messageText = null;
						messageTimer = 0;
						if (gameMode == 2) {
							messageText = null;
							missionIndex = 1;
							showMessage(Texts.helpTexts[missionIndex - 1], -1,(byte) 4);
							player.stamina = 0;
							Unit2.walkFrames = 0;
							Unit2.jumpCount = 0;
							InputHandler.clearKeys();
							return false;
						}
					}
					messageTimer++;
				}
			}
			// Only notices and help let the game keep running under the box.
			if (messageType != 1
					&& messageType != 4)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Resets scores and stats, releases the board and every level sprite pack and image, then asks
	 * for collection. The 1 s sleep runs on the game thread.
	 */
	public final void unloadLevel() {
		enemyScore = 0;
		playerScore = 0;
		statGold = 0;
		statKills = 0;
		statHits = 0;
		if (level != null) {
			this.level.release();
		}
		level = null;
		propertyPack = null;		
		
		spritesA = null;
		spritesB = null;
		spritesC = null;
		bonusSprite = null;
		bonusPack = null;
		System.gc();
		unloadUI();
		try {
			 Thread.sleep(1000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Drops the menu images and the menu scene's resources; only InterruptedException from the
	 * sleep is caught here.
	 */
	public final void unloadAssets() {
		try {
			sceneManager.release();			
			Assets.logoImage = null;
			Assets.menuBackgroundImage = null;
			Assets.menuTitleImage = null;
			Assets.menuFrameImage = null;
			Assets.menuArrowImage = null;
			Assets.menuButtonImage = null;
			Assets.menuTitleImage = null;
			Assets.menuFrameImage = null;
			Assets.menuCursorImage = null;
			Assets.menuIconsImage = null;
			Assets.menuPanelImage = null;
			// Character images are cleared slot by slot so the array stays for drawUnlockScreen,
			// which fills slots on demand.
			for (int i = 0; i < Assets.bodyImages.length; i++) {
				Assets.bodyImages[i] = null;
			}
			Assets.helpImage = null;
			Assets.mapSelectImage = null;
			Assets.characterSelectImage = null;
			Assets.menuStarsImage = null;
			Assets.menuLockImage = null;
			System.gc();
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the level images; loading step 10 loads them again for the next level.
	 */
	public final void unloadUI() {
		Assets.propImage = null;
		Assets.tilesImage = null;
		Assets.backgroundImage = null;
		Assets.playerImage = null;
		Assets.enemyImage = null;
		Assets.animalImage = null;
		Assets.bulletImage = null;
		Assets.mapIconsImage = null;
		Assets.meteorImage = null;
		Assets.bonusImage = null;
		Assets.effectImage = null;

		Assets.grassImage = null;		
		System.gc();
	}

	/**
	 * Order of one level frame: mission check, end check, camera, players, level objects, sync
	 * packet, board update. When a result message is raised, the rest of the frame is skipped and
	 * the following frames are blocked by checkMessageBlocking.
	 */
	private final void updateLevel() {
		if (gameMode == 2) {
			checkMissionProgress();
		}
		if (!GameLogic.multiplayer) {
			if (checkLevelEnd())
				return;
		} else {
			if (checkLevelEndMulti())
				return;
		}
		// The camera follows the local player, picked by GameLogic.playerIndex.
		if (this.forceFirstTarget) {
			level.centerCameraOn(players[0].sprite.x, players[0].sprite.y);
		} else {
			level.centerCameraOn(players[GameLogic.playerIndex].sprite.x,
					players[GameLogic.playerIndex].sprite.y);
		}
		updatePlayers();
		updateLevelView();
		if (GameLogic.multiplayer) {
			tickSync();
		}
		tickLevel();
	}

	/**
	 * Mission step 1 is finished by opening the minimap (handleInput, state 96), step 2 by more
	 * than 10 walk frames, step 3 by more than one jump, and step 5 by firing
	 * (handleGameplayInput). A finished step queues the next one through setPendingChoice.
	 */
	private final void checkMissionProgress() {
		if (missionIndex == 1)
			return;
		if (missionIndex == 2) {
			if (Unit2.walkFrames > 10) {
				setPendingChoice((byte) 3);
				return;
			}
		} else if (missionIndex == 3 && Unit2.jumpCount > 1) {
			setPendingChoice((byte) 4);
			// Resetting jumpCount keeps the next step from being finished by jumps counted
			// earlier.
			Unit2.jumpCount = 0;
			return;
		}
	}

	/**
	 * Queues the next mission step and starts the blink of the current help text; id 12 is
	 * ignored.
	 */
	public static final void setPendingChoice(byte id) {
		if (id == 12) return ;
		pendingChoice = id;
		messageFinished = true;
	}

	/**
	 * A win is tested before the losses, so reaching the target score in the same frame as losing
	 * the last life counts as a win. Command 1 makes checkMessageBlocking choose win screen 10 or
	 * lose screen 11 when the message is confirmed.
	 */
	private final boolean checkLevelEnd() {
		if (player == null)
			return true;
		if (playerScore >= GameLogic.targetScore) {
			musicPlayer.stop();
			this.musicPlayer.play(this.soundLevelComplete,1);			
			showMessage("HOAN THANH",1,(byte) 3);
			return true;
		}
		if (enemyScore >= GameLogic.targetScore) {
			musicPlayer.stop();
			this.musicPlayer.play(this.soundMissionFailed,1);
			showMessage("THAT BAI",1,(byte) 3);
			return true;
		}
		if (player.lives <= 0) {
			musicPlayer.stop();
			this.musicPlayer.play(this.soundMissionFailed,1);
			showMessage("THAT BAI",1,(byte) 3);
			return true;
		}
		return false;
	}

	/**
	 * Same checks as single player with command 7, but playerScore and enemyScore are read through
	 * btMode, and the peer running out of lives is a win for this side.
	 */
	private final boolean checkLevelEndMulti() {
		if (player == null)
			return true;
		if (playerScore >= GameLogic.targetScore) {
			musicPlayer.stop();
			if (getBtMode() == 0) {
				showMessage("HOAN THANH",7,(byte) 3);
				this.musicPlayer.play(this.soundLevelComplete,1);
			} else {
				showMessage("THAT BAI",7,(byte) 3);
				this.musicPlayer.play(this.soundMissionFailed,1);
			}
			return true;
		}
		if (enemyScore >= GameLogic.targetScore) {
			musicPlayer.stop();
			if (getBtMode() == 1) {
				showMessage("HOAN THANH",
						7,
						(byte) 3);
				this.musicPlayer.play(this.soundLevelComplete,1);
			} else {
				showMessage("THAT BAI",7,(byte) 3);
				this.musicPlayer.play(this.soundMissionFailed,1);
			}
			return true;
		}
		if (player.lives <= 0) {
			musicPlayer.stop();
			this.musicPlayer.play(this.soundMissionFailed,1);
			showMessage("THAT BAI",7,(byte) 3);
			return true;
		}
		if (players[GameLogic.remoteIndex].lives <= 0) {
			musicPlayer.stop();
			this.musicPlayer.play(this.soundLevelComplete,1);
			showMessage("HOAN THANH",7,(byte) 3);
			return true;
		}
		return false;
	}

	/**
	 * Objects, effects, bushes and bullets move before the board's own update in tickLevel.
	 */
	private final void updateLevelView() {
		level.updateObjects();
		level.updateEffects();
		this.level.updateBushes();
		level.updateBullets();
	}

	private void tickLevel() {
		level.update();
	}

	// Touch strip below the screen maps to number keys
	public final void pointerReleased(int x, int y) {
		// Only the 240 px wide strip below y 320 counts, cut into ten 24 px cells: x 1-24 is key
		// 0, 25-48 key 1, up to 217-240 key 9; x 130 gives key 5. A point at x 0 maps to no key.
		if (pointerY <= 320)
			return;
		if (pointerY > 320) {
			if (pointerX > 0 && pointerX <= 24) {
				InputHandler.keyReleased(KEY_NUM0);
				return;
			}
			if (pointerX > 24 && pointerX <= 48) {
				InputHandler.keyReleased(KEY_NUM1);
				return;
			}
			if (pointerX > 48 && pointerX <= 72) {
				InputHandler.keyReleased(KEY_NUM2);
				return;
			}
			if (pointerX > 72 && pointerX <= 96) {
				InputHandler.keyReleased(KEY_NUM3);
				return;
			}
			if (pointerX > 96 && pointerX <= 120) {
				InputHandler.keyReleased(KEY_NUM4);
				return;
			}
			if (pointerX > 120 && pointerX <= 144) {
				InputHandler.keyReleased(KEY_NUM5);
				return;
			}
			if (pointerX > 144 && pointerX <= 168) {
				InputHandler.keyReleased(KEY_NUM6);
				return;
			}
			if (pointerX > 168 && pointerX <= 192) {
				InputHandler.keyReleased(KEY_NUM7);
				return;
			}
			if (pointerX > 192 && pointerX <= 216) {
				InputHandler.keyReleased(KEY_NUM8);
				return;
			}
			if (pointerX > 216 && pointerX <= 240) {
				InputHandler.keyReleased(KEY_NUM9);
				return;
			}

		}

	}

	public final void pointerPressed(int x, int y) {
		// The position is kept so the matching release maps to the same key even if the pointer
		// moved.
		pointerX = x;
		pointerY = y;
		if (pointerY <= 320)
			return;
		if (pointerX > 0 && pointerX <= 24) {
			InputHandler.keyPressed(KEY_NUM0);
			return;
		}
		if (pointerX > 24 && pointerX <= 48) {
			InputHandler.keyPressed(KEY_NUM1);
			return;
		}
		if (pointerX > 48 && pointerX <= 72) {
			InputHandler.keyPressed(KEY_NUM2);
			return;
		}
		if (pointerX > 72 && pointerX <= 96) {
			InputHandler.keyPressed(KEY_NUM3);
			return;
		}
		if (pointerX > 96 && pointerX <= 120) {
			InputHandler.keyPressed(KEY_NUM4);
			return;
		}
		if (pointerX > 120 && pointerX <= 144) {
			InputHandler.keyPressed(KEY_NUM5);
			return;
		}
		if (pointerX > 144 && pointerX <= 168) {
			InputHandler.keyPressed(KEY_NUM6);
			return;
		}
		if (pointerX > 168 && pointerX <= 192) {
			InputHandler.keyPressed(KEY_NUM7);
			return;
		}
		if (pointerX > 192 && pointerX <= 216) {
			InputHandler.keyPressed(KEY_NUM8);
			return;
		}
		if (pointerX > 216 && pointerX <= 240) {
			InputHandler.keyPressed(KEY_NUM9);
			return;
		}

	}

	public final void keyPressed(int keyCode) {
		// Keys are only recorded here; InputHandler.update polls them once per frame in
		// updateGame.
		InputHandler.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		InputHandler.keyReleased(keyCode);
	}

	
	/**
	 * Dispatches keys by GameLogic.state; cheat keys are checked first in every state.
	 */
	private final void handleInput() {
		if (GameLogic.cheatEnabled) {
			handleDebugKeys();
		}
		switch (GameLogic.state) {
		case 0:
			// Confirm on the title opens the main menu and frees the title image.
			if (InputHandler.isPressed(262144) || InputHandler.isPressed(65536)) {				
				setState((byte) 6);
				Assets.flashImage = null;
				sceneManager.resetMenu();
				sceneManager.openMainMenu();
			}
			break;		
		case 1:
			// Sound prompt: masks 65536, 512 or 262144 turn music on and mask 131072 turns it off;
			// both then load the title through setState(0).
			if (InputHandler.isPressed(65536) || InputHandler.isPressed(512)
					|| InputHandler.isPressed(262144)) {
				MusicPlayer.enabled = true;
				setState((byte) 0);
			} else if (InputHandler.isPressed(131072)) {
				MusicPlayer.enabled = false;
				setState((byte) 0);
			}
			break;
		case 5:
			return;
		case 6:
			// The menu also advances GameLogic.tick once per frame.
			sceneManager.handleKeys();
			GameLogic.tick();
			return;
		case 7:
			sceneManager.handleKeys();
			return;
		case 9:
			sceneManager.handleMenuKeys();			
			return;
		case 10:
			handleWinScreenKeys();
			return;
		case 11:
			handleLoseKeys();
			return;
		case 12:
			handleCreditsKeys();
			return;
		case 95:
			handleUnlockKeys();
			return;
		case 96:
			// Mask 16 on the minimap returns to the level directly, without reloading; in mode 2
			// at step 1 this also finishes the step and queues step 2.
			if (InputHandler.isPressed(16)) {

				GameLogic.state = 97;
				if (gameMode == 2) {
					if (missionIndex == 1) {
						setPendingChoice((byte) 2);
						return;
					}
				}
			}
			break;

		case 97:
			handleGameInput();
			return;

		case 101:
			// Leaving pause restores the saved state; the music player is created first if the
			// game was paused before loading made one.
			if(InputHandler.isPressed(262144) ||InputHandler.isPressed(65536) ||
			InputHandler.isPressed(512)){
				if(musicPlayer == null)
				     musicPlayer = new MusicPlayer(soundFiles,soundTable,soundLoopFlags,false);
				GameLogic.state = GameLogic.previousState;
				LogScreen.log("back to ========" + GameLogic.state);

				// Music resumes only in states that play a track.
				if (musicOn && MusicPlayer.enabled && (musicPlayer != null) && ((GameLogic.state == 97)||
						(GameLogic.state == 100)||(GameLogic.state == 6))&& (GameLogic.state != 9))
				this.musicPlayer.resume();
				InputHandler.clearKeys();
			}
			
		    break;
		 default:
		     break;
			 
		}
		
	}

	/**
	 * Plays the key feedback sounds.
	 */
	public final void playKeySounds(){

	    // Plays a one-shot confirm sound for the confirm masks or a move sound for masks 64, 256,
	    // 1 and 2, stopping the current sound first.
	    if(!soundEnabled)
           return;		
	    if( InputHandler.isPressed(262144)||InputHandler.isPressed(512)||
		    InputHandler.isPressed(65536)) {
		   musicPlayer.stop();
           musicPlayer.play(this.soundConfirm,1);
	     }
		else if(InputHandler.isPressed(64)||InputHandler.isPressed(256)
				 ||InputHandler.isPressed(1)||InputHandler.isPressed(2)) {
			musicPlayer.stop();
	        musicPlayer.play(this.soundArrowMove,1);
		}
	}	
	// ------------------------------------------------------------------------
	// Scene Drawing
	private final void drawSplash() {
		// Example: a 200 px wide splash image is placed at x (240 - 200) / 2 = 20; the background
		// is filled first so the margins have a colour.
		DrawUtils.fillRect(0, 0, 240, 320, 0x700A31);
		if (Assets.splashImage != null) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(Assets.splashImage,
					(240 - Assets.splashImage.getWidth()) / 2,
					(320 - Assets.splashImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// Asks whether music should be switched on
	private final void drawSoundPrompt() {
		DrawUtils.fillRect(0, 0, 240, 320, 0);
		// The prompt sits at y 160 with OK/No labels on the soft keys.
		yellowFont.drawString(graphics, "BAT NHAC?",
				(240 - blueFont.stringWidth("BAT NHAC?".toCharArray())) / 2, 160,
				Graphics.TOP | Graphics.LEFT);
		SceneManager.drawSoftKeys(graphics, Texts.okNo[0], Texts.okNo[1]);
	}

	private final void drawLevelScene() {
		// Layers are drawn back to front. hudSlot is reset each frame before the players draw
		// their HUD, and the bottom bar goes last so it covers the level.
		GameLogic.hudSlot = 0;
		level.drawBackground(graphics);		
		graphics.setClip(0, 0, 240, 320);
		level.drawObjects();
		level.drawBullets();
		level.drawItems();
		this.level.drawEffects();
		drawMeteorEvent();
		drawPlayers();		
		updatePlayerBubble();
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(Assets.bottomBarImage, 0, (320 - Assets.bottomBarImage.getHeight()),
				Graphics.TOP | Graphics.LEFT);
		
	}

	// Weather effects for some maps
	public final void drawMeteorEvent() {
		// Maps 1-3 get rain, 7-9 snow and 10-12 meteors; maps 4-6 get no event. Multiplayer turns
		// the event off for good, until the next level load rolls it again.
		if (GameLogic.multiplayer) {
			this.meteorActive = false;
		}
		if (this.meteorActive) {
			if (GameLogic.mapId > 0 && GameLogic.mapId < 4) {
				DrawUtils.drawRain(10);
			} else if (GameLogic.mapId > 6 && GameLogic.mapId < 10) {
				DrawUtils.drawSnow(graphics, level.cameraX, level.cameraY, 240, 320);
			} else if (GameLogic.mapId > 9 && GameLogic.mapId < 13) {
				drawMeteor();
			}
		}
	}
	
	private final void updatePlayerBubble() {
		// While player.visible is set, the bubble is drawn at the screen centre (camera + 120, +
		// 160) with the animation chosen by statHits. It hides after more than 20 frames or on
		// mask 262144, and its sprite is freed until it is needed again.
		if (player.visible) {
			
			if (bonusSprite == null) {
				loadBonusSprite();
			}
			bonusSprite.x = level.cameraX + 120;
			bonusSprite.y = level.cameraY + 160;
			bonusSprite.setAnimation(statHits);
			bonusSprite.draw(graphics, level.cameraX, level.cameraY);
			bonusSprite.nextFrame();
			if (InputHandler.isPressed(262144)) {
				player.visible = false;
				flashTicks = 0;
				clearBonusSprite();
			}
			if (flashTicks > 20) {
				player.visible = false;
				flashTicks = 0;
				clearBonusSprite();
			}
			flashTicks++;
		}
	}
	
	
	private final void drawTransition(){
		// The bar grows with the loading counter: width counter * 240 / 20, so step 10 gives 120
		// px and step 20 fills the screen width.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);		
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 240, (GameLogic.counter) * 240 / 20,5);
		graphics.fillRect(0, 239, (GameLogic.counter) * 240 / 20,6);
		graphics.setColor(0xCCCCCC);				
		graphics.drawRect(-1, 239, 241,6);						
		if(GameLogic.nextState == 97)
	    if(gameMode == 2)
		     yellowFont.drawString(graphics, Texts.mainMenu[11], 120, 80, Graphics.TOP | Graphics.HCENTER);
	    else
	         yellowFont.drawString(graphics, Texts.mapNames[(GameLogic.mapId - 1) / 3]+ " "
	        		+ (1 + (GameLogic.mapId - 1) % 3) , 120, 80, Graphics.TOP | Graphics.HCENTER);
		// The loading image holds two halves side by side. Three copies are clipped to the left
		// half at the left, centre and raised positions; the moving copy cycles through the
		// raised, centre and left spots, two frames each.
		int X0 = 120 - Assets.loadingImage.getWidth()/2;
		int X1 = 120;
		int X2 = X0;
		int X3 = 120 - Assets.loadingImage.getWidth()/4 ;
		int Y0 = 160;
		int Y1 = 160;
		int Y2 = 160;
		int Y3 = 160-Assets.loadingImage.getHeight();			    		
	    animStep++;	
		if( animStep <=2){
			 spriteX = X3;
			 spriteY = Y3;
		}
		else if(animStep <=4) {
			    spriteX = X1;
			    spriteY = Y1; 
		}
		else if(animStep <=6) {
			 spriteX = X2;
			 spriteY = Y2; 
		}
		else {
			 animStep = 0;
		}	
	    
		
		graphics.setClip(X0, Y0, Assets.loadingImage.getWidth() / 2, Assets.loadingImage.getHeight());		
		graphics.drawImage(Assets.loadingImage, X0, Y0, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(X1, Y1, Assets.loadingImage.getWidth() / 2, Assets.loadingImage.getHeight());		
		graphics.drawImage(Assets.loadingImage, X1, Y1, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(X3, Y3, Assets.loadingImage.getWidth() / 2, Assets.loadingImage.getHeight());		
		graphics.drawImage(Assets.loadingImage, X3, Y3, Graphics.TOP | Graphics.LEFT);
		
		graphics.setClip(spriteX, spriteY, Assets.loadingImage.getWidth() / 2, Assets.loadingImage.getHeight());		
		// Drawing the image shifted left by half its width shows its right half through the clip.
		graphics.drawImage(Assets.loadingImage, spriteX-Assets.loadingImage.getWidth() / 2, spriteY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);  
	}
		
	private final void drawMap(){	
		// Minimap at 4 px per tile, centred on the 240x320 screen.
		graphics.setClip(0, 0, 240, 320);
		fillFrame(graphics, -1473172179, 0, 0, 240, 320);
		int offX = (240 - level.columns * 4) / 2;
		int offY = (320 - level.rows * 4) / 2;
		// Maps wider than 240 px scroll so the player stays near the centre while more than 30
		// columns lie to the player's right. Example: 80 columns give offX = (240 - 320) / 2 =
		// -40; with tileX 40, 160 > 120 and 40 > 30, so offX becomes -40 - 40 = -80.
		if(240 < level.columns * 4  && (player.tileX  * 4) > 120  && (level.columns - player.tileX ) * level.tileWidth > level.tileWidth * 30) {
			offX-=  (player.tileX  * 4 - 120);
		}
		// One 4x4 cell per solid tile

		for (int i = 0; i < level.rows; i++) {

			for (int j = 0; j < level.columns; j++) {				
				int tile;
				if ((tile = level.tileMap[i][j]) != -1) {
					// Only tiles carrying one of these six flag values are drawn, as green 4x4
					// cells.
					if (level.tileFlags[tile] == 0x40 || level.tileFlags[tile] == 0x80
							|| level.tileFlags[tile] == 0x04
							|| level.tileFlags[tile] == 0x01
							|| level.tileFlags[tile] == 0x02
							|| level.tileFlags[tile] == 0x08) {
						DrawUtils.fillRect(offX + j * 4, offY + i * 4, (4), (4), 0x0000FF00);
					}
				}
			}
		}
	    // mapIconsImage is a strip of five equal frames. Each icon clips a frame-wide box at its
	    // spot and draws the image shifted left by 0, 1, 2, 3 or 4 frame widths to pick a frame:
	    // frame 4 for goals, 0 for the local player, 1 for other players, 2 for the enemy flag and
	    // 3 for the player flag.
	    int	goalX = level.getPlayerGoal().getPosition().x;
	    int	goalY =  level.getPlayerGoal().getPosition().y;		
		graphics.setClip(offX + 4 * goalX
				/ level.tileWidth, offY + (goalY / level.tileHeight - 2) * 4,
				Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight());

		graphics.drawImage(Assets.mapIconsImage, offX
				+ 4 * goalX / level.tileWidth
				- Assets.mapIconsImage.getWidth() * 4 / 5,
				offY + 4 * (goalY/ level.tileHeight - 2),
				Graphics.TOP | Graphics.LEFT);
		DrawUtils.drawRegion(graphics, Assets.mapIconsImage, Assets.mapIconsImage.getWidth() * 4 / 5, 0,
				Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight(),0,
				offX + 4 * level.getEnemyGoal().getPosition().x
						/ level.tileWidth, offY
						+ 4 * (level.getEnemyGoal().getPosition().y / level.tileHeight - 2),				
				Graphics.TOP | Graphics.LEFT);
				
		// Icons are raised 3 tiles above players and 2 above goals; the clip is reset after each
		// player icon.
		for (int i = 0; i < players.length; i++) {
			if (i == GameLogic.playerIndex){
				if (players[i].dead)
					continue;
				graphics.setClip(offX + players[i].tileX * 4, 
						          offY + (players[i].tileY- 3) * 4,
						          Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight());
				graphics.drawImage(Assets.mapIconsImage,
						offX + players[i].tileX * 4,
						offY + (players[i].tileY - 3) * 4,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 240, 320);				
			} else {
			       if (players[i].dead)
				      continue;
				graphics.setClip(offX + players[i].tileX * 4, 
								 offY + (players[i].tileY- 3) * 4,
								 Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight());
				graphics.drawImage(Assets.mapIconsImage,
								   offX + players[i].tileX * 4 - Assets.mapIconsImage.getWidth()/5,
								   offY + (players[i].tileY - 3) * 4,
								   Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 240, 320);
			}
		}
               
	    	
	    	// Flag icons are raised one tile above their positions.
	    	int dx = level.getEnemyFlag().getPosition().x;
	    	int dy = level.getEnemyFlag().getPosition().y;

	    	int cx = level.getPlayerFlag().getPosition().x;
	    	int cy = level.getPlayerFlag().getPosition().y;
	    	graphics.setClip(offX + dx / level.tileWidth * 4, offY
				+ (dy / level.tileHeight - 1) * 4, Assets.mapIconsImage.getWidth() / 5,
				Assets.mapIconsImage.getHeight());
	    	graphics.drawImage(Assets.mapIconsImage, offX + dx / level.tileWidth * 4 - Assets.mapIconsImage.getWidth()* 2/ 5,
				offY + (dy / level.tileHeight - 1) * 4,
				Graphics.TOP | Graphics.LEFT);

	    	graphics.setClip(offX + cx / level.tileWidth * 4, offY
				+ ((cy / level.tileHeight - 1)) * 4,
				Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight());
	    	graphics.drawImage(Assets.mapIconsImage, offX + cx / level.tileWidth * 4 - Assets.mapIconsImage.getWidth()* 3/ 5,
				offY + (cy / level.tileHeight - 1) * 4,
				Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawMessageBox(){
		// Layout by type: yes/no uses a 100 px panel at the bottom with both soft key labels, help
		// uses an 80 px panel with yellow text, and the others use a 120 px panel with one label.
		// Style 0x40001 sets bit 1 for the gradientFillA border and bit 0x40000 for the
		// innerColorsH fill in drawPanel.
		if(messageText != null){
			if(messageType == 2){
				drawPanel(graphics, 0, 220, 240, 100, 0x40001);
				blueFont.drawWrapped(graphics,messageText, 10, 240, 220, 70, Graphics.TOP | Graphics.HCENTER);
				yellowFont.drawString(graphics,Texts.okBack[0], 10, 310 - blueFont.height + 5,Graphics.LEFT|Graphics.TOP);
				yellowFont.drawString(graphics, Texts.okBack[1] ,230 - blueFont.stringWidth(Texts.okBack[1].toCharArray()), 310 - blueFont.height + 5,Graphics.LEFT|Graphics.TOP);	
				return;
			} else if(messageType == 4){
				drawPanel(graphics, 0, 226, 240, 80, 0x40001);
				graphics.setClip(0,0,240,320);
				yellowFont.drawWrapped(graphics,messageText, 10, 236, 220, 113, Graphics.TOP | Graphics.HCENTER);
				if(messageFinished){
					// Once the step is done the text switches font every two frames; after more
					// than 20 frames the queued step replaces it. showMessage allows that because
					// an open help message may be replaced.
					if(messageBlink % 4 < 2){
						 blueFont.drawWrapped(graphics,messageText, 10, 236, 220, 113, Graphics.TOP | Graphics.HCENTER);
					}else{
						 yellowFont.drawWrapped(graphics,messageText, 10, 236, 220, 113, Graphics.TOP | Graphics.HCENTER);
					}
					messageBlink++;
					if(messageBlink > 20){
						missionIndex = pendingChoice;
						showMessage(Texts.helpTexts[missionIndex-1],-1,(byte) 4);
					    messageBlink = 0;
					    messageFinished = false;
					    return ;
					}
				}

			} else {
			 drawPanel(graphics, 0, 200, 240, 120, 0x40001);
			 blueFont.drawWrapped(graphics,messageText, 10, 210, 220, 100, Graphics.HCENTER | Graphics.VCENTER);
		      yellowFont.drawString(graphics, Texts.okBack[0], 10, 310 - blueFont.height + 5,Graphics.LEFT|Graphics.TOP);	     	
			}
		}
	}
	
	public static final void showMessage(String message,
			int command, byte messageType) {
		// In mode 2, result messages are only accepted with commands 1, 2 and 7. An open message
		// blocks a new one unless it is a timed notice or help; for example, an error raised while
		// a yes/no box is open is dropped.
		if (gameMode == 2) {
			if (messageType == 3) {
				if (command != 2
						&& command != 1
						&& command != 7){					
					return;
				}
			}
		}
		if (messageText != null) {
			if (MainGameCanvas.messageType != 1 
					&& MainGameCanvas.messageType != 4)
				return;
			messageText = null;
		}
		MainGameCanvas.messageType = messageType;
		messageText = message;
		messageCommand = (byte) command;
		
		LogScreen.log("Create a message{" + "messageType =="+ MainGameCanvas.messageType 
				        + "messageInfo =="+MainGameCanvas.messageText
				        +"messageComand ==" + messageCommand);

	}

	/**
	 * Weighted total = score * 50 + kills * 10 + hits * 25 - gold * 10, clamped at 0. Example: 3,
	 * 4, 2, 5 gives 150 + 40 + 50 - 50 = 190. Only a win (state 10) adds it to bonusTotal; side 1
	 * of a link scores with enemyScore.
	 */
	private final void recordStats(byte state) {
		if (!GameLogic.multiplayer) {
			lastStats = new int[] { playerScore, statKills, statHits, statGold,
					0 };
		} else {
			if (getBtMode() == 0) {
				lastStats = new int[] { playerScore, statKills, statHits,
						statGold, 0 };
			} else {
				lastStats = new int[] { enemyScore, statKills, statHits,
						statGold, 0 };
			}
		}
		lastStats[4] = lastStats[0] * 50 + lastStats[1] * 10 + lastStats[2]
				* 25 + lastStats[3] * -10;
		if (lastStats[4] < 0) {
			lastStats[4] = 0;
		}
		if (state == 10) {
			bonusTotal += lastStats[4];
		}
	}

	private final void drawWinScreen() {
		DrawUtils.fillRect(0, 0, 240, 320, 0);
		sceneManager.paintBackdrop(graphics);
		int y;
		if (gameMode == 1) {
			// mapId is already past lastMapId here only after the last map was won, since
			// setState(10) moves mapId on before this screen is drawn.
			if (GameLogic.mapId > GameLogic.lastMapId) {				
				DrawUtils.drawScreenFrame("{BAN THANG}", "TIEP THEO",
						Texts.okBack[1], 10, 10);

			} else {
				if (GameLogic.unlockedCharacters < (GameLogic.highestMapId - 1 )/2 +1) {
					if (GameLogic.unlockedCharacters < GameLogic.characterLimit)
						DrawUtils.drawScreenFrame("{BAN THANG}", "TIEP THEO",
								Texts.okBack[1], 10, 10);
					else
						DrawUtils.drawScreenFrame("{BAN THANG}", "TIEP THEO ",
								Texts.okBack[1], 10, 10);
				} else {
					DrawUtils.drawScreenFrame("{BAN THANG}", "TIEP THEO ",
							Texts.okBack[1], 10, 10);
				}
			}
		} else
			DrawUtils.drawScreenFrame("{BAN THANG}", null, Texts.okBack[1],10 ,10 );
		// Stat rows start three font heights down and are h = 15 + font height apart, with labels
		// on the left at x 20 and values right-aligned at x 220.
		y = 3 * blueFont.height;
		if(lastStats != null){
		int h = 15 + blueFont.height ;
		blueFont.drawString(graphics,Texts.statLabels[0], 20, h+  y,
				Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics,Texts.statLabels[1], 20, (2 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[0] + " X 50", 220, h + y,
				Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics, lastStats[1] + " X 10", 220,
				(2 * h) + y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics, Texts.statLabels[2], 20, (3 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[2] + " X 25", 220, (3 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics,Texts.statLabels[3], 20, (4 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[3] + " X -10", 220, (4 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics,Texts.statLabels[4], 20, (5 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[4] + "", 220, (5 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		if (gameMode == 1) {
			blueFont.drawString(graphics,Texts.statLabels[5], 20, (6 * h)
					+  y, Graphics.TOP | Graphics.LEFT);
			blueFont.drawString(graphics, bonusTotal + "", 220, (6 * h)
					+  y, Graphics.TOP | Graphics.RIGHT);
        }
      }
	}

	private final void drawUnlockScreen() {
		sceneManager.paintBackdrop(graphics);
		DrawUtils.drawScreenFrame("CHUC MUNG", "TIEP THEO ", Texts.okBack[1], 10, 95);

		// Character images are loaded on demand. The index is unlockedCharacters - 1, which
		// handleWinScreenKeys raises right after entering this state, so the newly unlocked
		// character is shown.
		if (Assets.bodyImages[GameLogic.unlockedCharacters - 1] == null) {
			Assets.bodyImages[GameLogic.unlockedCharacters - 1] = Assets.loadImage("res/ui/body"
							+ GameLogic.unlockedCharacters);
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(Assets.bodyImages[GameLogic.unlockedCharacters - 1], 120, 160,Graphics.HCENTER|Graphics.VCENTER);		
		blueFont.drawWrapped(graphics,"BAN DA MO KHOA 1 NHAN VAT MOI!", 20, 213, 200, 80, Graphics.HCENTER | Graphics.VCENTER);
		blueFont.drawString(graphics,Texts.characterNames[GameLogic.unlockedCharacters - 1],
				(240 - blueFont.stringWidth(Texts.characterNames[GameLogic.unlockedCharacters - 1].toCharArray()))/2,
				160 - Assets.bodyImages[GameLogic.unlockedCharacters - 1].getHeight(),Graphics.TOP|Graphics.LEFT);
			
	}

	private final void drawLoseScreen() {		
		DrawUtils.fillRect(0, 0, 240, 320, 0);
		sceneManager.paintBackdrop(graphics);
		int y;
		// Multiplayer shows no left soft key; in single player the right label comes from the
		// pause menu texts.
		if (GameLogic.multiplayer) {
			DrawUtils.drawScreenFrame("{THUA ROI}", null, Texts.okBack[1],
					10, 11);
		} else {
				DrawUtils.drawScreenFrame("{THUA ROI}", "MENU",
						Texts.pauseMenu[1], 10, 11);
		}

		y = 3 * blueFont.height;

		if (lastStats == null)
			return;
		int h = 15 + blueFont.height ;
		blueFont.drawString(graphics,Texts.statLabels[0], 20, h+  y,
				Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics,Texts.statLabels[1], 20, (2 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[0] + " X 50", 220, h + y,
				Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics, lastStats[1] + " X 10", 220,
				(2 * h) + y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics,Texts.statLabels[2], 20, (3 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[2] + " X 25", 220, (3 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics,Texts.statLabels[3], 20, (4 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[3] + " X -10", 220, (4 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		blueFont.drawString(graphics,Texts.statLabels[4], 20, (5 * h)
				+  y, Graphics.TOP | Graphics.LEFT);
		blueFont.drawString(graphics, lastStats[4] + "", 220, (5 * h)
				+  y, Graphics.TOP | Graphics.RIGHT);
		if (gameMode == 1) {
			blueFont.drawString(graphics,Texts.statLabels[5], 20, (6 * h)
					+  y, Graphics.TOP | Graphics.LEFT);
			blueFont.drawString(graphics, bonusTotal + "", 220, (6 * h)
					+  y, Graphics.TOP | Graphics.RIGHT);
		}

	}

	public final void drawCredits() {
		sceneManager.paintBackdrop(graphics);

		DrawUtils.drawScreenFrame("CHUC MUNG", "MENU", null, 10, 12);
		// h is the full height of the wrapped credits. The scroll starts at -h + 30, and the text
		// is clipped to the band between the title bar and the soft key bar.
		int h = blueFont.splitLines(creditsText, 200).length
				* (blueFont.height + 4);

		int b = Assets.titleBarImage.getHeight() + Assets.softKeyBarImage.getHeight() + 10;
		int t = 320 - b * 2;
		if (creditsScroll == null) {
			creditsScroll = new CreditsScroll();
			creditsScroll.start = -h + 30;
		}
		creditsScroll.scroll();
		blueFont.setClipArea(true, 20, b, 200, t);
		blueFont.drawWrapped(graphics, creditsText, 20, b * 3 + creditsScroll.offset, 200,h, Graphics.HCENTER | Graphics.VCENTER);
		blueFont.setClipArea(false, 0, 0, 0, 0);
	}

	private final void drawPlayers() {
		// Sprites are drawn first; the later passes draw every HUD and edge marker so they sit
		// above all players.
		for (int i = 0; i < players.length; i++) {
			if (players[i].dead)
				continue;
			if (players[i].inRange)
				players[i].render();
			else {
				drawEdgeMarker(i);
			}

			// Debug hit boxes
			if (GameLogic.showHitBoxes) {					
				graphics.setClip(0, 0, 500, 500);
				DrawUtils.fillRect(players[i].sprite.x -level.cameraX,
					   players[i].sprite.y -level.cameraY, 5, 5,0xFF);
                DrawUtils.fillRect(-level.cameraX  + players[i].sprite.x - players[i].bodyWidth / 2,
						-level.cameraY +    players[i].sprite.y - players[i].bodyHeight,
						players[i].bodyWidth, players[i].bodyHeight, 0xFF00FF);
			}
			if (players[i].behavior != null) {
				players[i].behavior.paint(graphics, level.cameraX, level.cameraY);
			}		
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i].dead)
				continue;
			players[i].drawHud();
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i].dead)
				continue;
			if (!players[i].inRange) {
				drawEdgeMarker(i);
			}
		}
	}

	// Draws an edge marker for a player outside the visible area
	private final void drawEdgeMarker(int index) {
		// Clamps the marker to the nearest edge or corner. 99999 marks "not outside", so nothing
		// is drawn when the player is inside the view; frame 0 is used for human players and frame
		// 1 for the rest.
		int x = players[index].sprite.x;
		int y = players[index].sprite.y;
		int dx = 99999;
		int dy = 99999;
		if (x > level.cameraX + 240) {
			if (y < level.cameraY) {
				dx = 240 - Assets.mapIconsImage.getWidth() / 5;
				dy = 0;
			} else if (y > level.cameraY + 320) {
				dx = 240 - Assets.mapIconsImage.getWidth() / 5;
				dy = 320 ;
			} else {
				dx = 240 - Assets.mapIconsImage.getWidth() / 5;
				dy = y - level.cameraY;
			}
		} else if (x < level.cameraX) {
			if (y < level.cameraY) {
				dx = 0;
				dy = 0;
			} else if (y > level.cameraY + 320) {
				dx = 0;
				dy = 320;
			} else {
				dx = 0;
				dy = y - level.cameraY;
			}
		} else {
			if (y < level.cameraY) {
				dx = x - level.cameraX;
				dy = 0;
			} else if (y > level.cameraY + 320) {
				dx = x - level.cameraX;
				dy = 320 - Assets.mapIconsImage.getHeight();
			}
		}
		if (dx != 99999 && dy != 99999)
			DrawUtils.drawRegion(graphics, Assets.mapIconsImage,
					((players[index].isHuman ) ? 0 : 1)
							* Assets.mapIconsImage.getWidth() / 5, 0,
					Assets.mapIconsImage.getWidth() / 5, Assets.mapIconsImage.getHeight(),0, dx, dy,
					Graphics.TOP | Graphics.LEFT);

	}

	private final void drawFlashScreen() {
		// The title image is loaded on demand and freed again when the title is left.
		if (Assets.flashImage == null) {
			Assets.flashImage = Assets.loadImage("res/ui/flash");
		}		
		graphics.drawImage(Assets.flashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(Assets.logoImage, 120, 318, Graphics.BOTTOM|Graphics.HCENTER);
		// Blink cycle of 15 paints: after the increment, counter values 1-6 show the prompt, 7-14
		// hide it, and 15 wraps to 0.
		GameLogic.counter++;
		    if (GameLogic.counter < 7) {
			yellowFont.drawWrapped(graphics,"NHAN PHIM {5 HOAC PHIM GIUA} DE TIEP TUC",10, 260, 220, yellowFont.height * 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (GameLogic.counter > 14)
			GameLogic.counter = 0;
	}

	private final void updatePlayers() {
		// Dead units are skipped; each living one advances its own phase.
		for (int i = 0; i < players.length; i++) {
			if (players[i].dead)
				continue;
			players[i].updatePhase();

		}
	}

	private final void handleGameInput() {
		// In mode 2 at step 1 only the minimap key works, and the help text is shown again
		// whenever no message is open.
		if (gameMode != 2) {
			handleGameplayInput();
		} else {
			if (missionIndex > 1) {
				handleGameplayInput();
			} else if (InputHandler.isPressed(16)) {
				if (GameLogic.state != 96)
					setState((byte) 96);
				else
					setState((byte) 97);
			}
			if (messageText == null) {			
				showMessage(Texts.helpTexts[missionIndex - 1], -1,(byte) 4);
			}
		}

	// Mask 65536 opens pause menu 9 directly, without setState, so level assets stay loaded; music
	// stops and a multiplayer peer is told.
	if (InputHandler.isPressed(65536)) {
			GameLogic.state = 9;			
			this.sceneManager.cursor = 0;
			this.sceneManager.scrollOffset = 0;
			if(this.sceneManager.pauseMenu !=null)
			 this.sceneManager.pauseMenu.setIndex(0);
			if(musicPlayer != null)
			  musicPlayer.stop();
			if(GameLogic.multiplayer)
			  NetworkSender.sendPause(true);
		}
	}	
	public final void startGameFromMenu(){				

		// Returns to the level without reloading and restarts the track for the map group, as
		// updateMusic does; nothing plays when there is no music player.
		GameLogic.state = 97;

		if(musicPlayer == null)
				return;
		else 
			switch((GameLogic.mapId - 1 )/3){
			case 0:
				 musicPlayer.play(this.soundLevel1,-1);				
			     break;
			case 1:
				 musicPlayer.play(this.soundLevel2,-1);
				 break;
			case 2:
				 musicPlayer.play(this.soundLevel3,-1);
				 break;
			case 3:
				 musicPlayer.play(this.soundLevel4,-1);
				 break;
			default:break;
			}
		
	}
	
	private final void handleDebugKeys() {
		// Cheat keys: 8192 unlocks every map and character, 2048 toggles invulnerability and shows
		// the log screen, 16384 forces a win and 32768 forces a loss.
		if (InputHandler.isPressed(8192)) {
			// Unlock all progress
			GameLogic.highestMapId = GameLogic.lastMapId;
			GameLogic.unlockedCharacters = GameLogic.characterLimit;
		}
		if (InputHandler.isPressed(2048)) {
			if (player != null) {
				player.invulnerable = !player.invulnerable;
			}
			if (InputHandler.isPressed(2048)) {
				
				LogScreen.log("current state ===" + GameLogic.state);
				LogScreen.show(midlet);
			}
		} else if (InputHandler.isPressed(16384)) {
			setState((byte) 10);
			if(musicPlayer!=null)
				this.musicPlayer.stop();
		} else if (InputHandler.isPressed(32768)) {
			setState((byte) 11);
		}
	}


	

	private final void handleGameplayInput() {
		// While stunned, only fire counts: each frame with fire pressed or held cuts recoverTimer
		// by 2 while it is above 5, so 9 goes to 7, then to 5, and stops there.
		if (player.isStunned()) {
			// Mashing fire shortens the recovery
			byte amount;
			if ((InputHandler.isPressed(512)
					|| InputHandler.isPressed(262144)
					|| InputHandler.isHeld(512)
					|| InputHandler.isHeld(262144))
					&& (amount = player.recoverTimer) > 5) {
				player.recoverTimer = ((byte) (amount - 2));
				player.flashing = true;
			}
			return;
		}

		// Movement keys are only read when neither phase nor actionState is 1.
		if (player.phase != 1 && player.actionState != 1) {

			// Each action sets Unit2 flag bits on the local player and, in multiplayer, sends the
			// matching packet that handleBluetoothPacket replays on the peer.
			if (InputHandler.isDoublePressed(2)) {
				if (!player.controlled)
					player.addFlag(16);
				if (GameLogic.multiplayer)
					NetworkSender.sendClimb();
			}

			if (InputHandler.isPressed(4)
					|| InputHandler.isHeld(4)) {
				player.addFlag(2);
				if (GameLogic.multiplayer)
					NetworkSender.sendMoveLeft();
				// walkFrames counts for mission step 2 and is reset when a direction key is
				// released.
				Unit2.walkFrames++;
			}
			else if (InputHandler.isPressed(8)
					|| InputHandler.isHeld(8)) {
				player.addFlag(4);
				if (GameLogic.multiplayer)
					NetworkSender.sendMoveRight();
				Unit2.walkFrames++;
			} else if (InputHandler.isPressed(2)
					|| InputHandler.isHeld(2)) {
				player.hidden = true;
			}

			if (InputHandler.isReleased(2)) {
				player.hidden = false;
			} else if (InputHandler.isReleased(8)
					|| InputHandler.isReleased(4)) {
				Unit2.walkFrames = 0;
			}
			if (InputHandler.isPressed(InputHandler.comboKeys[0])) {
				player.addFlag(8);
				player.addFlag(2);
				if (player.grabbing)
					player.grabbing = false;
				if (GameLogic.multiplayer)
					NetworkSender.sendJumpLeft();
			} else if (InputHandler.isPressed(InputHandler.comboKeys[1])) {
				player.addFlag(8);
				player.addFlag(4);
				if (player.grabbing)
					player.grabbing = false;
				if (GameLogic.multiplayer)
					NetworkSender.sendJumpRight();
			}
			if (InputHandler.isPressed(1)) {
				player.addFlag(8);
				if (player.grabbing)
					player.grabbing = false;

				if (GameLogic.multiplayer)
					NetworkSender.sendJump();
				// Jumps count toward mission step 3; checkCount is reset on every jump.
				Unit2.jumpCount++;
				Unit2.checkCount = 0;
			}
			if (InputHandler.isHeld(1)) {
				player.addFlag(32);
				if (GameLogic.multiplayer)
					NetworkSender.sendJumpBoost();

				Unit2.jumpCount++;
				Unit2.checkCount = 0;
			}
			if (InputHandler.isHeld(32)) {
				player.addFlag(32);
				player.addFlag(2);					
				if (GameLogic.multiplayer)
					NetworkSender.sendJumpBoostLeft();

				Unit2.jumpCount++;
				Unit2.checkCount = 0;
			} else if (InputHandler.isHeld(128)) {
				player.addFlag(32);
				player.addFlag(4);

				if (GameLogic.multiplayer)
					NetworkSender.sendJumpBoostRight();

				Unit2.jumpCount++;
				Unit2.checkCount = 0;
			}
			if (InputHandler.isPressed(32)) {
				player.addFlag(8);
				player.addFlag(2);					
				// moveDir is 1 for the left jump and 0 for the right, the same values the peer's
				// packets 3-6 set.
				player.moveDir = 1;
				if (player.grabbing)
					player.grabbing = false;

				if (GameLogic.multiplayer)
					NetworkSender.sendJumpLeft();
				Unit2.jumpCount++;
				Unit2.checkCount = 0;
			}
			else if (InputHandler.isPressed(128)) {
				player.addFlag(8);
				player.addFlag(4);					
				player.moveDir = 0;
				player.grabbing = false;
				if (GameLogic.multiplayer)
					NetworkSender.sendJumpRight();
				Unit2.jumpCount++;
				Unit2.checkCount = 0;
				
			}
			if (InputHandler.isPressed(512) || InputHandler.isPressed(262144)
					|| InputHandler.isHeld(512) || InputHandler.isHeld(262144)) {
				player.addFlag(1);// fire
				if (GameLogic.multiplayer)
					NetworkSender.sendFire(players[GameLogic.playerIndex].stamina);
				// Firing finishes mission step 5.
				if ((missionIndex == 5) && (gameMode == 2))
					setPendingChoice((byte) 6);
			}

			// Mask 16 toggles the minimap.
			if (InputHandler.isPressed(16)) {
				if (GameLogic.state != 96) {
					setState((byte) 96);
					return;
				}
				setState((byte) 97);
			}
			return;
		}
	}

	private final void handleWinScreenKeys() {
		// In mode 1 the win has already moved mapId on. If maps remain, one character is unlocked
		// per two maps reached: the required count is (highestMapId - 1) / 2 + 1, so highestMapId
		// 5 needs 3. Progress is saved either way. After the last map, the high score is saved and
		// the credits start.
		if (InputHandler.isPressed(65536)) {
			if (gameMode == 1) {
				if (GameLogic.mapId <= GameLogic.lastMapId) {
					if (GameLogic.unlockedCharacters < (GameLogic.highestMapId -1)/2 +1) {
						if (GameLogic.unlockedCharacters < GameLogic.characterLimit) {
							setState((byte) 95);
							GameLogic.unlockedCharacters = (byte) ((GameLogic.highestMapId - 1)/2 +1);
						} else {
							setState((byte) 97);
						}
					} else {
						setState((byte) 97);
					}
					ResourceLoader sl = new ResourceLoader();			 
					sl.saveProgress();
					saveUnlocks();
				} else {
					
					ResourceLoader sl = new ResourceLoader();			 
					sl.saveHighScore(SceneManager.nameLetters, bonusTotal);
					setState((byte) 12);
				}
			}
		}
		else if (InputHandler.isPressed(131072)) {
			
			MainMIDlet.instance.gamecanvas.setState((byte) 6);
		}
	}

	private final void handleUnlockKeys() {

		// Continues to the next level, or to the credits after the last map.
		if (InputHandler.isPressed(65536)) {
			if (gameMode == 1) {
				if (GameLogic.mapId <= GameLogic.lastMapId) {
					setState((byte) 97);
				} else
					setState((byte) 12);
			}
		}else if(InputHandler.isPressed(131072))
			MainMIDlet.instance.gamecanvas.setState((byte) 6);
	}

	private final void handleCreditsKeys() {
		if (InputHandler.isPressed(65536)
				|| InputHandler.isPressed(262144)) {
			// Dropping the scroll makes the next credits visit start from the top.
			creditsScroll = null;
			MainMIDlet.instance.gamecanvas.setState((byte) 6);
			creditsScroll = null;
			GameLogic.showingCredits = false;
		}
	}

	private final void handleLoseKeys() {
		// Both choices go through yes/no dialogs: command 5 back to the menu, command 6 replay;
		// multiplayer goes straight to the menu instead.
		if (InputHandler.isPressed(65536)) {
			showMessage("QUAY TRO LAI MENU CHINH ?", 5,(byte) 2);
		} else if (InputHandler.isPressed(131072)) {
			if (GameLogic.multiplayer) {
				MainMIDlet.instance.gamecanvas.setState((byte) 6);
			} else {
				showMessage("BAN MUON CHOI LAI?",6, (byte) 2);
			}
		}
	}	
	
	private final void drawDebugInfo() {
		int y;
		int w = this.getWidth();
		int h = this.getHeight();
		// On screens larger than 240x320 the area outside the game view is painted blue, then the
		// figures are drawn inside it.
		graphics.setClip(0, 0, 500, 500);
		DrawUtils.fillRect(240, 0, w - 240, 320, 0xFF);
		DrawUtils.fillRect(0, 320, w, h - 320, 0xFF);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFF0000);
		graphics.drawString("totalMemory:"
				+ String.valueOf(java.lang.Runtime.getRuntime().totalMemory()
						/ 1024L) + "K", 4, (y = 4), 0);
		graphics.drawString("freeMemory:"
				+ String.valueOf(java.lang.Runtime.getRuntime().freeMemory()
						/ 1024L) + "K", 4, (y += 20), 0);
		graphics.drawString(
				"useMemory:"
						+ String
								.valueOf((java.lang.Runtime.getRuntime()
										.totalMemory() - java.lang.Runtime
										.getRuntime().freeMemory())
										/ 1024L) + "K", 4, (y += 20), 0);
		graphics.drawString("FTP:"+String.valueOf(fps), 4, (y += 20), 0);
		graphics.drawString("paint time:"+String.valueOf(paintTime), 4, (y += 20), 0);
		graphics.drawString("proc time:"+String.valueOf(procTime), 4, (y += 20), 0);
	}

	private final void drawErrorInfo() {
		DrawUtils.fillRect(0, 0, 240, 80, 0xFFFFFF);
		graphics.setColor(0);
		int y;
		// Error screen: error code, exception text and the state it failed in.
		graphics.drawString("err1:" + GameLogic.errorCode, 0, (y = 20), 20);
		graphics.drawString("err2:" + GameLogic.errorMessage, 0, (y += 20), 20);
		graphics.drawString("game_state:" + GameLogic.errorState, 0, (y += 20), 20);

	}

	public final void setState(byte state) {
		// Keys are cleared so the press that changed state is not read by the new one. Assets are
		// released except for overlay states that keep the scene underneath (2, 3, 4, 7, 8, 9,
		// 96).
		InputHandler.clearKeys();
		switch (state) {
		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
		case 9:
		case 96:
			break;
		default:
			Assets.release();
		}
		switch (state) {
		case 0:
			// The title is reached through loading state 98, which switches at step 30.
			GameLogic.nextState = state;
			GameLogic.state = 98;
			GameLogic.counter = 0;
			return;
		case 6:
			if(firstRun)
				firstRun = false;
			else {
				ResourceLoader sl = new ResourceLoader();
				sl.loadRecords();
				GameLogic.nextState = state;
				GameLogic.state = 98;
				GameLogic.counter = 0;
			}
			// Menu choices start again from 1 on each return to the menu.
			SceneManager.characterChoice = 1;
			SceneManager.mapChoice = 1;
			SceneManager.startLivesChoice = 1;
			SceneManager.targetScoreChoice = 1;
			SceneManager.enemyCountChoice = 1;
			if (soundEnabled) {
				musicPlayer.stop();
			}
			return;
		case 9:
			// The pause menu stops music, then falls through to the direct state change below.
			musicPlayer.stop();
			break;
		case 10:
		case 11:
			// The stats are recorded before the message is dropped. A mode 1 win moves mapId on
			// only while mapId <= lastMapId; with lastMapId 12, winning map 12 gives 13, which the
			// win handlers treat as the end of the campaign.
			recordStats(state);
			if (messageText != null) {
				messageText = null;
			}
			if ((state == 10) && (gameMode == 1)) {
				if (GameLogic.mapId <= GameLogic.lastMapId)
					GameLogic.mapId++;
				if (GameLogic.highestMapId < (GameLogic.mapId))
					GameLogic.highestMapId = GameLogic.mapId;
			}
			break;
		case 12:			
			GameLogic.showingCredits = true;
		            creditsText = new String();
				creditsText = Texts.creditsText + "^^^^^^" + "TIM THEM GAME O^WWW.MOREGAMES.EXAMPLE";
			break;
		case 40:
			enableMultiplayer();
			break;
		case 97:
			System.out.println("STATE_GAME");
			// Levels always load through state 98, starting from counter 0, with the pause menu
			// reset.
			GameLogic.nextState = state;
			GameLogic.state = 98;
			GameLogic.counter = 0;
			sceneManager.pauseMenu = null;
			sceneManager.cursor = 0;
			
			 if(sceneManager.pauseMenu != null)
			     this.sceneManager.pauseMenu.setIndex(0);
			sceneManager.scrollOffset = 0;
			return;
		default:
			break;
		}		
		// States without an early return are entered directly here.
		System.gc();
		GameLogic.state = state;
		System.out.println("Goto state:" + state);
	}

	public final void loadBonusSprite() {
		// Built from Assets.bonusImage, which must be loaded; clearBonusSprite drops both again.
		bonusPack = ImageLoader.load("bonus", Assets.bonusImage);
	
		bonusSprite = new BonusSprite(bonusPack);
	}

	public final void clearBonusSprite() {
		bonusPack = null;
		bonusSprite = null;
	}

	public static final void resetScores() {
		playerScore = 0;
		enemyScore = 0;
	}

	public final void enableMultiplayer() {
		GameLogic.multiplayer = true;
	}

	public static final byte getBtMode() {
		return btMode;
	}

	public static final void setBtMode(byte btMode) {
		MainGameCanvas.btMode = btMode;
	}

	/**
	 * Created on first use. If construction throws, an error message is shown and null is
	 * returned.
	 */
	public final BluetoothController getBluetooth() {
		try {
			if (bluetooth == null) {
				bluetooth = new BluetoothController(this);
				NetworkSender.controller = bluetooth;
			}
		} catch (Exception e) {
			handleBluetoothError(e.getMessage(), (byte) 1,
					"Not support bluetooth");
			e.printStackTrace();
		}
		return bluetooth;
	}
	private final void tickSync() {
		// Sends a sync packet on every second level frame.
		syncCounter++;
		if (syncCounter > 1) {
			syncCounter = 0;
			NetworkSender.sendSync();
		}
	}

	public final void startBluetooth() {
		try {
			BluetoothController bluetooth = this.getBluetooth();
			if (bluetooth != null) {
				bluetooth.start();
			}
		} catch (Exception e) {
			handleBluetoothError(e.getMessage(), (byte) 1,
					"Not support bluetooth");
			e.printStackTrace();
		}
	}

	public final void stopBluetooth() {
		try {
			BluetoothController bluetooth = this.getBluetooth();
			if (bluetooth != null)
				bluetooth.stop();
		} catch (Exception e) {
			handleBluetoothError(e.getMessage(), (byte) 1,
					"Not support bluetooth");
			e.printStackTrace();
		}
	}

	public final void handleBluetoothPacket(byte[] data) {
		// Fields are read in order from the controller stream, so each case must read exactly what
		// the sender wrote. endPacket runs in finally even when a case throws. Actor and grass ids
		// are range-checked before use.
		try {
			byte packetId = getBluetooth().readByte();
			Unit2 enemy = null;
			if (players != null)
				enemy = players[GameLogic.remoteIndex];
			switch (packetId) {
			case 0:
				// Packet 0 carries a direction byte: 0 sets flag 2, anything else sets flag 4,
				// matching the local left and right moves.
				if (getBluetooth().readByte() == 0) {
					enemy.addFlag(2);
				} else
					enemy.addFlag(4);
				Unit2.walkFrames++;
				break;
			case 1:
				enemy.addFlag(8);
				break;
			case 2:
				enemy.addFlag(32);
				break;
			case 3:
				enemy.addFlag(8);
				enemy.addFlag(2);
				enemy.moveDir = 1;
				break;
			case 4:
				enemy.addFlag(8);
				enemy.addFlag(4);
				enemy.moveDir = 0;
				break;
			case 5:
				enemy.addFlag(32);
				enemy.addFlag(2);
				enemy.moveDir = 1;
				break;
			case 6:
				enemy.addFlag(32);
				enemy.addFlag(4);
				enemy.moveDir = 0;
				break;
			case 7:
				// The short after a fire packet is read and dropped so the stream stays in step.
				getBluetooth().readShort();
				enemy.addFlag(1);
				break;
			case 8:
				byte weapon = getBluetooth().readByte();
				byte actorId = getBluetooth().readByte();
				GameLogic.pendingHeal = weapon;
				if (actorId >= 0 && actorId < level.actors.length)
					level.actors[actorId].sprite.setAnimation(9);
				LogScreen.log("BT change gun====" + weapon);
				break;
			case 9:
				short curHP = getBluetooth().readShort();
				byte curLives = getBluetooth().readByte();
				enemy.hp = curHP;
				enemy.lives = curLives;
				break;
			case 10:
				int energy = getBluetooth().readInt();
				byte battleId = getBluetooth().readByte();
				if (battleId >= 0 && battleId < level.actors.length)
					level.actors[battleId].sprite.setAnimation(9);
				enemy.stamina = (short) energy;
				break;
			case 11:
				int newHp = getBluetooth().readInt();
				battleId = getBluetooth().readByte();
				if (battleId >= 0 && battleId < level.actors.length)
					level.actors[battleId].sprite.setAnimation(9);
				enemy.hp = (short) newHp;
				break;
			case 12:
				int tempx = getBluetooth().readInt();
				int tempy = getBluetooth().readInt();
				// Packet 12 brings position, hp and stamina. On side 1, unit positions follow only
				// when the sent count matches the local unit array.
				if (tempx != enemy.sprite.x) {
					enemy.sprite.x = tempx;
				}
				if (tempy != enemy.sprite.y) {
					enemy.sprite.y = tempy;
				}
				enemy.hp = (short) getBluetooth().readInt();
				enemy.stamina = getBluetooth().readShort();

				if (getBtMode() == 1) {
					Unit[] allEnemy = level.units;
					if (allEnemy != null) {

						if (this.bluetooth.readInt() == allEnemy.length) {
							for (int i = 0; i < allEnemy.length; i++) {
								if (allEnemy[i] != null) {
									allEnemy[i].sprite.x = this.bluetooth
											.readInt();
									allEnemy[i].sprite.y = this.bluetooth
											.readInt();
								}
							}
						}
					}
				}
				break;
			case 13:
				int battleId2 = getBluetooth().readInt();
				byte actionId = getBluetooth().readByte();
				byte bulletId = getBluetooth().readByte();
				if (battleId2 < 0 || battleId2 >= level.actors.length)
					break;
				// An action of 7 picks an animation by bullet id; every remote action then ends on
				// animation 8 and phase 1.
				Player remote = level.actors[battleId2];
				remote.action = actionId;
				if (actionId == 7) {

					switch (bulletId) {
					case 1:
						remote.sprite.setAnimation(16);
						break;
					case 2:
						remote.sprite.setAnimation(18);
						break;
					case 3:
						remote.sprite.setAnimation(20);
						break;
					default:
					}
					remote.pendingAction = bulletId;
					remote.lastAction = bulletId;

				}
				remote.sprite.setAnimation(8);
				remote.setPhase((byte) 1);
				break;
			case 14:
				// Packets 14 and 15 are flag events: a control id of 0 refers to the player flag
				// and goal, any other to the enemy's; 15 also adds a point to that side's score.
				byte myControlId = this.getBluetooth().readByte();
				if (myControlId == 0) {
					level.getPlayerFlag().setPhase((byte) 0);
					players[GameLogic.remoteIndex].setControlled(true);
					break;
				}
				level.getEnemyFlag().setPhase((byte) 0);
				players[GameLogic.remoteIndex].setControlled(true);
				break;
			case 15:
				myControlId = this.getBluetooth().readByte();
				if (myControlId == 0) {
					players[GameLogic.remoteIndex].setControlled(false);
					level.getPlayerFlag().setPhase((byte) 2);
					this.playerScore++;
					level.getPlayerGoal().sprite.setAnimation(14);
					break;
				}
				players[GameLogic.remoteIndex].setControlled(false);
				level.getEnemyFlag().setPhase((byte) 2);
				this.enemyScore++;
				level.getEnemyGoal().sprite.setAnimation(15);
				break;
			case 16:
				players[GameLogic.remoteIndex].setPhase((byte) 1);
				break;
			case 17:
				int collectId = this.getBluetooth().readInt();
				if (collectId >= 0 && collectId < level.actors.length)
					level.actors[collectId].sprite.setAnimation(9);
				break;
			case 18:
				// Setup values come as ints narrowed to bytes. Side 1 echoes the setup back, then
				// both sides load the level through state 97.
				currentWorld = (byte) this.getBluetooth().readInt();
				GameLogic.mapId = (byte) this.getBluetooth().readInt();
				GameLogic.enemyCount = (byte) this.getBluetooth().readInt();
				GameLogic.targetScore = (byte) this.getBluetooth().readInt();
				if (getBtMode() == 1)
					NetworkSender.sendSetup(GameLogic.characterId, GameLogic.mapId, GameLogic.enemyCount,
							GameLogic.targetScore);
				this.restartGame();
				break;
			case 19:
				byte index = (byte) this.getBluetooth().readInt();
				if (index < 0 || index >= this.level.grasses.length)
					break;
				if (this.level.grasses[index].state != 2)
					this.level.grasses[index].state = 2;
				break;
			case 20:
				enemy.addFlag(16);
				break;
			case 21:
				enemy.currentSpeed = (short) (enemy.baseSpeed + 4);
				enemy.shieldTimer = 200;
				break;
			case 22:
				// Game over: true enters win screen 10, false lose screen 11, and the link is
				// closed.
				if (getBluetooth().readBoolean()) {
					setState((byte) 10);
				} else {
					setState((byte) 11);
				}
				getBluetooth().disconnect();
				messageText = null;
				break;
			case 23:
				// Pause sync: true opens the pause menu with music stopped, false resumes the
				// level.
				if (getBluetooth().readBoolean()) {
					GameLogic.state = 9;
					this.sceneManager.cursor = 0;
					this.sceneManager.scrollOffset = 0;
					this.sceneManager.pauseMenu = null;		
					musicPlayer.stop();
					sceneManager.waitTicks = 0;
			   } else {
				   MainMIDlet.instance.gamecanvas.startGameFromMenu();
				   sceneManager.waitTicks = 0;
				}
				messageText = null;
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			LogScreen.log("Cyclesegment error");
			ex.printStackTrace();
		} finally {
			getBluetooth().endPacket();
		}
	}

	public final void loadNetworkState() {
		// Copies the menu choices into GameLogic; only side 0 sends them to the peer.
		try {
			GameLogic.characterId = SceneManager.characterChoice;
			GameLogic.mapId = SceneManager.mapChoice;
			GameLogic.startLives = SceneManager.startLivesChoice;
			GameLogic.enemyCount = SceneManager.enemyCountChoice;
			GameLogic.targetScore = SceneManager.targetScoreChoice;

			GameLogic.multiplayer = true;
			if (getBtMode() == 0)
				NetworkSender.sendSetup(GameLogic.characterId, GameLogic.mapId,
						GameLogic.enemyCount, GameLogic.targetScore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void restartGame() {
		setState((byte) 97) ;
	}

	public final void handleBluetoothError(String message, byte errorType,
			String logInfo) {
		LogScreen.log("bluetooth error ==========================================");
		LogScreen.log("this error's logInfo : " + logInfo);
		LogScreen.log("errorType:" + errorType + ">>>" + message);
		// Both branches show an error message whose confirm returns to the main menu; the default
		// branch also disconnects.
		switch (errorType) {
		case 1:
			showMessage("KET NOI THAT BAI. AN OK DE TRO VE MENU CHINH.", -1,(byte) 0);
			break;
		default:
			showMessage("KET NOI THAT BAI. AN OK DE TRO VE MENU CHINH.", -1,(byte) 0);
			getBluetooth().disconnect();
		}
	}

public final void loadMeteor() {
		
		// The meteor image is loaded here because unloadUI cleared it and loading step 10 is not
		// relied on for it.
		Assets.meteorImage = Assets.loadImage("res/meteor");
		meteorPack = ImageLoader.load("meteor", Assets.meteorImage);
	
		meteorSprite = new BonusSprite(meteorPack);
		meteorSprite.setAnimation(0);
	}

public ImageLoader meteorPack;
public BonusSprite meteorSprite;
public int meteorTicks;
public int meteorX;

public final void drawMeteor() {
	// Once the animation has ended, the meteor waits until the tick count passes 30, then restarts
	// at a new x between 10 and 240. It moves 10 px right and 20 px down per tick, so after 5
	// ticks it is 50 px right of meteorX and 100 px below the camera top.
	meteorTicks++;
	if (meteorSprite.isFinished()) {
		if (meteorTicks > 30) {
			meteorTicks = 0;
			meteorX = GameLogic.random(10, 240);
			meteorSprite.restart();
		}

	} else {
		meteorSprite.nextFrame();
	}
	meteorSprite.x = level.cameraX + meteorX
			+ meteorTicks * 10;
	meteorSprite.y = level.cameraY + 0
			+ meteorTicks * 20;
	meteorSprite.draw(graphics, level.cameraX, level.cameraY);			
	
}


/**
 * ARGB colour tables used by drawPanel: innerColors tables list interior frame colours from
 * outside in, with the last filling the rest.
 */
public static final int[] innerColorsA = { -1721106721 };

public static final int[] innerColorsB = { -11820306, -1721106721 };

public static final int[] innerColorsC = { -27280, -13649 };

public static final int[] innerColorsD = { -863568661 };

public static final int[] innerColorsE = { -671641 };

public static final int[] innerColorsF = { -8854420, -8854420, -5640031 };

public static final int[] innerColorsH = { -1473172179 };

public static final int[] innerColorsI = { -2131798320 };

public static final int[] innerColorsG = { -11820306, -1065222159 };

/**
 * Border ring tables for drawPanel's rounded style, outermost ring first; borderColors tables
 * serve the square styles.
 */
public static final int[] gradientFillA = { 10502920, 14061601, 15717718,
		8860168 };

public static final int[] gradientFillB = { 481140, 2210006, 5682415,
		1543578 };

public static final int[] borderColorsA = { 6897681, 12552498, 16245900 };

public static final int[] borderColorsB = { 1332008, 3646011, 11137185 };

public static final int[] borderColorsC = { 0, 16777215 };

public static final int[] gradientFillC = { 0, 5693679, 1546881 };

public static final int[] gradientFillD = { 0, 15685328, 9312154 };

	// Draws a panel; the style bits pick the border and the fill colours
	public static final void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
		// Bits 1, 2, 0x10000 and 0x20000 choose a rounded border, and the first one set wins.
		// Without them, bits 4, 8 and 0x10 choose a square border. Bits 0x200 to 0x80000 then
		// choose the interior. The clip stays on the panel afterwards.
		g.setClip(x, y, w, h);
		int fillX = x;
		int fillY = y;
		int fillW = w;
		int fillH = h;
		if ((style & 1) == 0 && (style & 2) == 0 && (style & 0x10000) == 0 && (style & 0x20000) == 0) {
			if ((style & 4) != 0) {
				g.setColor(borderColorsA[0]);
				g.drawRect(x, y, w - 1, h - 1);
				g.setColor(borderColorsA[1]);
				g.drawRect(x + 1, y + 1, w - 3, h - 3);
				g.setColor(borderColorsA[2]);
				g.drawLine(x + 2, y + 2, x + w - 3, y + 2);
				fillX += 2;
				fillY += 3;
				fillW -= 4;
				fillH -= 5;
			} else if ((style & 8) != 0) {
				g.setColor(borderColorsB[0]);
				g.drawRect(x, y, w - 1, h - 1);
				g.setColor(borderColorsB[1]);
				g.drawRect(x + 1, y, w - 3, h - 2);
				g.setColor(borderColorsB[2]);
				g.drawLine(x + 2, y + 1, x + w - 3, y + 1);
				fillX += 2;
				fillY += 2;
				fillW -= 4;
				fillH -= 4;
			} else if ((style & 0x10) != 0) {
				g.setColor(borderColorsC[0]);
				g.drawRect(x, y, w - 1, h - 1);
				g.setColor(borderColorsC[1]);
				g.drawRect(x + 1, y + 1, w - 3, h - 3);
				fillX += 2;
				fillY += 2;
				fillW -= 4;
				fillH -= 4;
			}
		} else {
			int[] border = null;
			if ((style & 1) != 0) {
				border = gradientFillA;
			} else if ((style & 2) != 0) {
				border = gradientFillB;
			} else if ((style & 0x10000) != 0) {
				border = gradientFillC;
			} else if ((style & 0x20000) != 0) {
				border = gradientFillD;
			}
			// Rounded border, one ring per colour
			for (int i = 0; i < border.length; i++) {
				g.setColor(border[i]);
				int left = x + i;
				int top = y + i;
				int spanW = w - 1 - (i << 1);
				int spanH = h - 1 - (i << 1);
				int corner = border.length - i - 1;
				g.drawLine(left + corner, top, left + spanW - corner, top);
				g.drawLine(left + spanW, top + corner, left + spanW, top + spanH - corner);
				g.drawLine(left, top + corner, left, top + spanH - corner);
				g.drawLine(left + corner, top + spanH, left + spanW - corner, top + spanH);
			}
			// The interior starts inside the rings: four rings on a 240x100 panel leave a 232x92
			// area at x + 4, y + 4.
			fillX += border.length;
			fillY += border.length;
			fillW -= border.length << 1;
			fillH -= border.length << 1;
		}
		// With no fill bit the array stays empty and no interior is drawn.
		int[] fill = new int[0];
		if ((style & 0x200) != 0) {
			fill = innerColorsA;
		} else if ((style & 0x400) != 0) {
			fill = innerColorsB;
		} else if ((style & 0x800) != 0) {
			fill = innerColorsC;
		} else if ((style & 0x1000) != 0) {
			fill = innerColorsD;
		} else if ((style & 0x2000) != 0) {
			fill = innerColorsE;
		} else if ((style & 0x4000) != 0) {
			fill = innerColorsF;
		} else if ((style & 0x8000) != 0) {
			fill = innerColorsG;
		} else if ((style & 0x40000) != 0) {
			fill = innerColorsH;
		} else if ((style & 0x80000) != 0) {
			fill = innerColorsI;
		}
		// Outer colours are frames, the last one fills the rest
		for (int i = 0; i < fill.length; i++) {
			if (i == fill.length - 1) {
				fillFrame(g, fill[i], fillX, fillY, fillW, fillH);
			} else {
				g.setColor(fill[i] & 0xffffff);
				g.drawRect(fillX, fillY, fillW - 1, fillH - 1);
			}
			fillX++;
			fillY++;
			fillW -= 2;
			fillH -= 2;
		}
	}

	// Fills a rectangle with an ARGB colour; fully transparent colours draw nothing
	public static final void fillFrame(Graphics g, int color, int x, int y, int w, int h) {
		// Colours with zero alpha draw nothing; fully opaque ones use a plain fillRect; any other
		// alpha goes through DirectGraphics fillPolygon, which takes the ARGB value, so 0x80FF0000
		// would be drawn half transparent.
		int alpha;
		if ((alpha = color & ~0xffffff) == 0) {
			return;
		}
		if (alpha == 0xFF000000) {
			g.setColor(color & 0xffffff);
			g.fillRect(x, y, w, h);
			return;
		}
		DirectUtils.getDirectGraphics(g)
				.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4, color);
	}

	public static final void saveUnlocks() {
		// Saves the unlocked characters through ResourceLoader; called after a campaign win.
		ResourceLoader sl = new ResourceLoader();
		sl.saveUnlocks();
	}

	public static final void saveSettings() {
		ResourceLoader sl = new ResourceLoader();
		sl.saveSettings();
	}

}
