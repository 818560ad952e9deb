/*
 * Holds the game's images in static fields that other classes read directly, and fills them one
 * screen group at a time when load is called with a state byte. Each image comes through
 * loadImage, which turns a path into /path.png and logs and yields null when the read fails, so a
 * missing file leaves its field null instead of stopping the rest of the group. A field keeps its
 * image until a later load of the same group reassigns it; release drops only the splash and flash
 * images. The level group reads GameLogic.mapId, so the map must be chosen before that load runs.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's images, held statically and loaded per screen group by load(state): 100 the splash
 * and loading screens, 0 and 6 the front end, 97 the level.
 */
public final class Assets {
    // Splash, title and loading.
    public static Image splashImage;
    public static Image flashImage;
    public static Image logoImage;
    public static Image loadingImage;

    // Front end.
    public static Image logo;
    public static Image logoAnim;
    public static Image panel;
    public static Image titleBarImage;
    public static Image softKeyBarImage;
    public static Image sideOrnament;
    public static Image selectorFrame;
    public static Image mapSelectImage;
    public static Image backdrop;
    public static Image sidePanel;
    public static Image bottomBar;
    public static Image banner;
    public static Image cloud;
    public static Image smallCloud;
    public static Image arrowUp;
    public static Image arrowDown;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image idleMarker;
    public static Image markerAbove;
    public static Image markerBelow;
    public static Image menuRow;
    public static Image topTile;
    public static Image topCorner;
    public static Image bottomCorner;
    public static Image menuLockImage;
    /**
     * Sized by GameLogic.characterLimit; slot i holds res/ui/body(i+1), one per selectable
     * character.
     */
    public static Image[] bodyImages = new Image[GameLogic.characterLimit];
    public static Image menuBackgroundImage;
    public static Image menuTitleImage;
    public static Image menuFrameImage;
    public static Image menuArrowImage;
    public static Image menuButtonImage;
    public static Image menuCursorImage;
    public static Image menuIconsImage;
    public static Image menuPanelImage;
    public static Image menuStarsImage;
    public static Image helpImage;
    public static Image characterSelectImage;

    // Level.
    public static Image propImage;
    public static Image tilesImage;
    public static Image backgroundImage;
    public static Image playerImage;
    public static Image enemyImage;
    public static Image animalImage;
    public static Image bulletImage;
    public static Image mapIconsImage;
    public static Image meteorImage;
    public static Image bonusImage;
    public static Image bonusData;
    public static Image effectImage;
    public static Image effectData;
    public static Image grassImage;
    public static Image bottomBarImage;
    public static Image markerIcons;
    public static Image respawnIcon;
    /**
     * Slot 0 is the HUD frame, slot 1 the stamina bar, filled by the level load.
     */
    public static Image[] hudFrames = new Image[2];
    /**
     * Slot i holds res/ui/face(i+1), so portraits and bodyImages share the same character
     * numbering.
     */
    public static Image[] portraits = new Image[GameLogic.characterLimit];

    /**
     * Only static members, so no instances are made.
     */
    private Assets() {
    }

    /**
     * A state other than 100, 0, 6 or 97 loads nothing and leaves every field as it was.
     */
    public static final void load(byte state) {
        switch (state) {
            case 100:
                splashImage = loadImage("res/ui/splash");
                loadingImage = loadImage("res/ui/loading");
                break;
            case 0:
            case 6:
                logoImage = loadImage("res/ui/logo");
                // Both names refer to the same image object, so the logo is read from the file
                // once.
                logo = logoImage;
                logoAnim = loadImage("res/ui/logo_ani");
                panel = loadImage("res/ui/panel");
                titleBarImage = loadImage("res/ui/title_bar");
                softKeyBarImage = loadImage("res/ui/softkey_bar");
                sideOrnament = loadImage("res/ui/side_ornament");
                selectorFrame = loadImage("res/ui/selector");
                mapSelectImage = loadImage("res/ui/map_select");
                backdrop = loadImage("res/ui/backdrop");
                sidePanel = loadImage("res/ui/side_panel");
                bottomBar = loadImage("res/ui/bottom_bt2");
                banner = loadImage("res/ui/banner");
                cloud = loadImage("res/ui/cloud");
                smallCloud = loadImage("res/ui/cloud_small");
                arrowUp = loadImage("res/ui/arrow_up");
                arrowDown = loadImage("res/ui/arrow_down");
                arrowLeft = loadImage("res/ui/arrow_left");
                arrowRight = loadImage("res/ui/arrow_right");
                idleMarker = loadImage("res/ui/idle_marker");
                markerAbove = loadImage("res/ui/marker_above");
                markerBelow = loadImage("res/ui/marker_below");
                menuRow = loadImage("res/ui/menu_row");
                topTile = loadImage("res/ui/top_tile");
                topCorner = loadImage("res/ui/top_corner");
                bottomCorner = loadImage("res/ui/bottom_corner");
                menuLockImage = loadImage("res/ui/lock");
                for (int i = 0; i < bodyImages.length; i++) {
                    // Names start at 1: with a limit of 3 the files are body1, body2 and body3.
                    bodyImages[i] = loadImage("res/ui/body" + (i + 1));
                }
                break;
            case 97:
                propImage = loadImage("res/prop");
                bonusImage = loadImage("res/bonus");
                // Shares the bonus image rather than reading the file a second time.
                bonusData = bonusImage;
                // Goes through loadResource, which reads it as the PNG res/effect.png like any
                // other image.
                effectData = loadResource("res/effect");
                // Tiles and backdrop per world of three maps.
                tilesImage = loadImage("res/tiles" + ((GameLogic.mapId - 1) / 3 + 1));
                // Maps 1 to 3 give world 1 and maps 4 to 6 world 2; for mapId 5, (5 - 1) / 3 + 1 =
                // 2 picks tiles2 and background2.
                backgroundImage = loadImage("res/background" + ((GameLogic.mapId - 1) / 3 + 1));
                playerImage = loadImage("res/hero");
                enemyImage = loadImage("res/enemy");
                animalImage = loadImage("res/animal");
                bulletImage = loadImage("res/weapon");
                grassImage = loadImage("res/grass");
                bottomBarImage = loadImage("res/ui/bottom_bt");
                mapIconsImage = loadImage("res/ui/map_icons");
                markerIcons = loadImage("res/ui/markers");
                respawnIcon = loadImage("res/ui/respawn");
                hudFrames[0] = loadImage("res/ui/hud");
                hudFrames[1] = loadImage("res/ui/stamina");
                for (int i = 0; i < portraits.length; i++) {
                    portraits[i] = loadImage("res/ui/face" + (i + 1));
                }
                break;
        }
    }

    /** Drops the splash and title images, which each screen change leaves behind. */
    public static final void release() {
        splashImage = null;
        flashImage = null;
        // Runs after the references are cleared, so the freed images can be collected right away.
        System.gc();
    }

    /** The PNG at /path.png, or null when it cannot be read. */
    public static final Image loadImage(String path) {
        try {
            // The leading slash makes the path start at the root of the application's resources.
            return Image.createImage("/" + path + ".png");
        } catch (IOException e) {
            // The failure is logged and not thrown, so the load goes on to the next image.
            LogScreen.logError("cannot load " + path, e);
            return null;
        }
    }

    /**
     * Reads the resource the same way as loadImage, as a PNG image.
     */
    public static final Image loadResource(String path) {
        return loadImage(path);
    }
}
