/*
 * Runs the player character as sprite 0 of a FrontSpriteList, along with the screens drawn around
 * it: the stage-select map, the HUD, a 3x3 key puzzle, timed messages, the pause menu and the
 * shop. Key events land in updateKeyState as held flags and a keyCode. handleKeys turns them into
 * state changes for sprite 0, or for the mount in carriedSprite. updateHero then moves the hero
 * each frame, follows it with the camera and runs moveWithCollision, which reads tiles through
 * Arena and the probe methods. GameUtil.midiPrefix names the current level or the stage menu
 * ("gmenu"), setting GameCanvas.loading requests a reload, and enterLevel resets per-level state,
 * loads images and places the hero.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Arena;
import game.engine.FrontSpriteList;

public class Hero extends FrontSpriteList {

    public short lastDirection = -1;
    /**
     * The held flags share one scheme: 0 means a press not yet consumed and -1 means released or
     * consumed. updateKeyState sets them, and handleKeys puts them back to -1 once a move has used
     * them. updateHero counts actionHeld upward each frame from 0, so its value is how many frames
     * the action press has been pending.
     */
    private byte leftHeld = -1;
    private byte rightHeld = -1;
    private byte upHeld = -1;
    private byte downHeld = -1;
    private byte actionHeld = -1;
    /**
     * Last key code, cast to a byte. Game action codes and number keys 48 to 57 fit unchanged.
     * Codes 10 to 13 act as releases for left, right, up and down, and 14 is tested by the ride
     * code. handleKeys sets it back to 0 at the end of each call, so one press acts on one call.
     */
    private byte keyCode = 0;
    /**
     * Index of a sprite the hero stands on, -1 for none; moveWithCollision starts a fall from a
     * grounded state only while it is -1.
     */
    public short supportSprite = -1;
    public short touchedItem = -1;
    /**
     * State ids passed to setState. States 21 to 24 (swim, swim up, swim down, swim forward) are tested as a
     * range (> 20 and < 25), so renumbering them breaks those checks. States below 5, together
     * with stateIdleAlt, are treated as grounded states in many places.
     */
    private byte stateStand = 0;
    private byte stateIdlePose1 = 1;
    private byte stateIdlePose2 = 2;
    private byte stateIdlePose3 = 3;
    public byte stateWalk = 4;
    private byte stateJump = 5;
    private byte stateFall = 6;
    private byte stateDoubleJump = 7;
    private byte stateFastFall = 8;
    private byte stateHang = 9;
    private byte stateHangMove = 10;
    private byte stateHangJump = 11;
    public byte statePush = 12;
    private byte stateAttack = 13;
    private byte stateStrike = 14;
    private byte stateAirAttack = 15;
    public byte stateCapture = 16;
    public byte stateRide = 17;
    private byte stateHangDrop = 18;
    public byte stateHurt = 19;
    public byte stateIdleAlt = 20;
    public byte stateSwim = 21;
    public byte stateSwimUp = 22;
    public byte stateSwimDown = 23;
    public byte stateSwimForward = 24;
    /**
     * stateLand is 25, just above the swim range, so the tests against 20 and 25 leave it out.
     * moveWithCollision enters it on touchdown, and updateHero treats it as the end of a tracked
     * fall.
     */
    private byte stateLand = 25;
    public byte stateCaptureHold = 26;
    /**
     * In stateDead, handleKeys reads only the death choice, damageHero returns at once and
     * paintHud grows the black circle.
     */
    private byte stateDead = 27;
    /**
     * HP, max HP and attack start at 300, 300 and 30. The constructor multiplies them by saved
     * levels and the shop doubles them, so powerLevel 2 gives heroAttack 60.
     */
    public short heroHp = 300;
    public short heroMaxHp = 300;
    public short heroAttack = 30;
    /**
     * Points restored by one heal item (key 1), capped at the target's max HP.
     */
    public byte healAmount = 100;
    public int score = 0;
    /**
     * spriteList index of the mount being ridden (type 301, 305 or 307), -1 for none. While it is
     * set, handleKeys drives the mount instead of the hero, updateHero pins the hero on it and
     * damageHero hits the mount.
     */
    public short carriedSprite = -1;
    /**
     * spriteList index that key 0 opens the puzzle on, -1 for none. updateHero clears it once that
     * sprite is removed or out of range, except while the puzzle is open.
     */
    public short focusedSprite = -1;
    public byte moveTick = 0;
    /**
     * True while tile 2 lies at mid-height under either side of the hero box. moveWithCollision
     * recomputes it outside the swim states and uses it to suppress landing and falling.
     */
    public boolean inWater = false;
    public byte bubbleTick = 0;
    /**
     * Respawn queue of 10 rows. Column 0 is a sprite type (-1 for an empty row), 1 is passed on as
     * a byte argument, 2 and 3 are x and y, and 4 counts up. Column 5 picks backSpriteList when 0
     * and spriteList otherwise. updateHero re-adds the sprite and empties the row once column 4
     * passes 200.
     */
    public short[][] slotTable = new short[10][6];
    /**
     * Level images, loaded by enterLevel outside the stage menu and dropped by releaseImages.
     */
    public Image bgImage;
    public Image mapImage;
    public Image headImage;
    public Image backImage;
    public Image puzzleImage;
    public Image puzzleCell;
    public Image numberImage;
    public Image uiIcon;
    public Image hpIcon;
    public Image progressNumImage;
    /**
     * Tutorial step in level jx. It rises by one when a dialog with dialogValue below 20 closes,
     * and at 11 the stage menu loads. Several key paths test it to gate moves and queue scripts.
     */
    public byte teacherStep = 0;
    /**
     * Stage-select data, 12 rows of 7 bytes. Row menuIndex * 4 + row holds one menu row. Column 0
     * is how many entries it shows, and entry k keeps an icon frame at 1 + 2k and a flag at 2 +
     * 2k, so at most three entries fit. Rows 3, 7 and 11 are the fourth row of each page.
     */
    public byte[][] stageRecords = new byte[12][7];
    /**
     * At exactly 30 the fourth menu column (boss) becomes reachable. From 30 up, paintScene draws
     * menuBgImage2.
     */
    public byte collectedCount = 0;
    public byte menuHeight = 30;
    /**
     * Item counts. Index 0 holds heal items, capped at 99 when paintHud draws it. Indexes 1, 2 and
     * 3 hold mounts of types 301, 305 and 307, capped at 9.
     */
    public byte[] itemCounts = new byte[4];
    /**
     * Fall tracking. jumpArmed is set when the hero leaves the ground in a jump or fall state, and
     * jumpStartY holds the height where that happened.
     */
    private boolean jumpArmed = false;
    private short jumpStartX = 0;
    private short jumpStartY = 0;
    /**
     * Radius of the black death circle. paintHud grows it by 10 a frame from 0, and handleKeys
     * ignores input until it reaches the canvas width or height.
     */
    private short deathRadius = 0;
    /**
     * Fade of menuBgImage2 when collectedCount is 30. Alpha goes 2, 22, ... 242 over 13 frames,
     * then resets to 2 and clears the flag, after which the image is drawn opaque.
     */
    public boolean unlockFadeActive = false;
    private short unlockFadeAlpha = 2;
    /**
     * Index in this list, not in spriteList, of the last live non-hero sprite updateHero
     * processed. updateHero removes that sprite once it leaves the screen on the side it faces.
     * The 307 mount attacks only while no such sprite is live.
     */
    public short focusIndex = -1;
    /**
     * Message box state. messageType -1 means nothing is shown, messageTimer counts frames up to
     * 60, and messageLines 0 means the text has not been measured yet.
     */
    public byte messageType = -1;
    private byte messageTimer = 0;
    private String messageText;
    private byte messageLines = 0;
    /**
     * Puzzle state. There are two 9-cell patterns where 0 is empty, 1 a target and 2 a target
     * already hit. puzzleIndex picks the pattern in play and puzzleMoves counts hits.
     */
    public boolean puzzleActive = false;
    public byte puzzleMoves = 0;
    private byte puzzleIndex = 0;
    private byte[][] puzzleState = new byte[2][9];
    /**
     * 0 while idle. Any other value counts up each frame in updateHero, and past 50 the stage menu
     * loads unless the level is boss. While it is non-zero the pause key is ignored.
     */
    public byte escapeTimer = 0;
    private Image menuBgImage;
    private Image menuBgImage2;
    private Image packImage;
    private Image selectImage;
    private Image jianImage;
    private Image lockIcon;
    private Image giconImage;
    /**
     * Stage-menu cursor. menuIndex is the column (0 to 3), menuOpen is 1 while the row panel is
     * open and subIndex is the row (0 to 3). blinkTick cycles 0 to 5 while the panel is open, and
     * scrollOffset drives the marquee.
     */
    public byte menuIndex = 0;
    private byte menuOpen = 0;
    public byte subIndex = 0;
    private byte subCounter = 0;
    private byte blinkTick = 0;
    private short scrollOffset = 0;
    /**
     * Death-screen choice: 0 restores full HP and 1 returns to the main menu.
     */
    private byte deathChoice = 0;
    int hiddenCounter = 0;
    Random random = new Random();
    /**
     * 0 when the hero can be hit. damageHero sets it to 1, and updateHero raises it each call
     * until it passes 50 and drops to 0, so hits are ignored for 50 updates.
     */
    private byte hitCooldown = 0;
    /**
     * panelOffset slides the top HUD panel between 0 and -56 in steps of 8. panelTick cycles 0 to
     * 3 to bob the soft-key arrow.
     */
    private byte panelOffset = 0;
    private byte panelTick = 0;
    /**
     * Screen shake. shakeTicks counts down from 16 and shakeAmount is the current amplitude.
     */
    private boolean shakeActive = false;
    private byte shakeAmount = 0;
    private byte shakeTicks = 0;
    /**
     * Pause screen. pauseMode 0 is the option list, 1 the help pages and 2 the quit prompt;
     * pauseCursor is the list row.
     */
    public byte pauseMode = 0;
    public byte pauseCursor = 0;
    private Image optionsBg;
    private Image optionsSelect;
    private Image loadText;
    private Image helpText;
    private Image soundIcon;
    private Image quitIcon;
    private Image mjIcon;
    /**
     * optionCount is the index of the last pause row: 3 plus optionBase. optionBase is
     * GameUtil.shopOption outside jx and 0 in jx. When optionBase is 1, every row moves down one
     * and row 0 opens the shop. handleMenuKey and paintMenu both recompute these two values.
     */
    private byte optionCount = (byte) (3 + GameUtil.shopOption);
    private byte optionBase = 0;
    public byte optionTick = 0;
    /**
     * Shop state. shopState -1 is closed, 0 the item list, 1 and 2 a detail page, and 3 and 4 a
     * purchase in progress through GameCanvas.audioPlayer. itemCursor is the selected item and
     * itemScroll the list scroll.
     */
    public byte itemCursor = 0;
    public byte shopState = -1;
    public byte unusedState = -1;
    /**
     * paintShop sets visibleItems from the screen height and caps it at totalItems.
     */
    public byte visibleItems = 0;
    public byte totalItems = 6;
    /**
     * speedLevel and powerLevel start at 1 and double with each purchase; they multiply max HP and
     * attack. shieldFlag is 1 once the shield is bought, and priceScroll drives the price-limit
     * marquee.
     */
    public byte speedLevel = 1;
    public byte powerLevel = 1;
    public byte shieldFlag = 0;
    public short priceScroll = 0;
    public byte itemScroll = 0;

    /**
     * Reserves the list, adds sprite 0 at (50, 50) as the hero that every getX(0) and setState(0,
     * ...) refers to, and reports two loading steps. When GameUtil.shopOption is 1 and both saved
     * records start with something other than -1, it restores the shop upgrades. Any exception is
     * printed and the defaults stay.
     */
    public Hero(GameCanvas canvas) {
        try {
            allocate(5, (byte) 4);
            canvas.loadStep = "NewSpriteList";
            canvas.advanceLoading();
            addSprite(50, 50, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 1);
            canvas.loadStep = "NewBeginHero";
            canvas.advanceLoading();
            if (GameUtil.shopOption == 1) {
                byte[] saved = GameCanvas.settingsRecord.getRecordBytes((byte) 0, (short) 1);
                if (saved[0] != -1) {
                    saved = GameCanvas.settingsRecord.getRecordBytes((byte) 0, (short) 3);
                    if (saved[0] != -1) {
                        // saved[0], [1] and [2] are powerLevel, speedLevel and shieldFlag, the
                        // order paintShop writes them in. The base values are reset before
                        // scaling, so saved levels 2 and 4 give heroAttack 60 and heroMaxHp 1200,
                        // and HP starts full.
                        shieldFlag = saved[2];
                        powerLevel = saved[0];
                        heroAttack = 30;
                        heroMaxHp = 300;
                        heroAttack = (short) (powerLevel * heroAttack);
                        speedLevel = saved[1];
                        heroMaxHp = (short) (speedLevel * heroMaxHp);
                        heroHp = heroMaxHp;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("NewHero=" + ex.toString());
        }
    }

    /**
     * Drops the level and menu images so they can be collected. slotTable is dropped too, and
     * enterLevel and updateHero both read it, so it needs a new array before either runs again.
     */
    public void releaseImages() {
        bgImage = null;
        mapImage = null;
        headImage = null;
        backImage = null;
        menuBgImage = null;
        menuBgImage2 = null;
        packImage = null;
        giconImage = null;
        selectImage = null;
        jianImage = null;
        slotTable = null;
        hpIcon = null;
        progressNumImage = null;
        lockIcon = null;
        puzzleImage = null;
        puzzleCell = null;
        numberImage = null;
        uiIcon = null;
        optionsBg = null;
        optionsSelect = null;
        loadText = null;
        helpText = null;
        soundIcon = null;
        quitIcon = null;
        mjIcon = null;
    }

    /**
     * Loads the stage-menu images that paintScene draws. An IOException stops at the failing
     * image, so the images after it keep their previous values.
     */
    public void loadImages() {
        try {
            menuBgImage = Image.createImage("/im/g_menu.png");
            menuBgImage2 = Image.createImage("/im/g_menu0.png");
            selectImage = Image.createImage("/im/g_select.png");
            jianImage = Image.createImage("/im/p_jian.png");
            lockIcon = Image.createImage("/im/ljicon.png");
            packImage = Image.createImage("/im/pack.png");
            giconImage = Image.createImage("/im/gicon.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops only the stage-menu images and leaves the level images loaded.
     */
    public void releaseMenuImages() {
        menuBgImage = null;
        menuBgImage2 = null;
        giconImage = null;
        selectImage = null;
        packImage = null;
        jianImage = null;
        lockIcon = null;
    }

    /**
     * Draws the stage menu: the background, a scrolling text line, the boss image once
     * collectedCount reaches 30, and the cursor at fixed pixel positions for each menuIndex. While
     * menuOpen is 1 it also draws the panel with four rows of icons and record entries.
     */
    public void paintScene(Graphics g) {
        g.drawImage(menuBgImage, 0, 0, 0);
        // The marquee moves 3 pixels a frame in from the right edge, and restarts once it has
        // moved its own width plus the screen width. With a 10-character line, fontWidth 11 and a
        // 176-pixel canvas, the limit is 10 * 12 + 176 = 296.
        if (scrollOffset < GameUtil.textLines[3].length() * (GameUtil.fontWidth + 1) + GameUtil.canvasWidth) {
            scrollOffset = (short) (scrollOffset + 3);
        } else {
            scrollOffset = 0;
        }
        GameUtil.drawStyledText(g, GameUtil.textLines[3], GameUtil.canvasWidth - scrollOffset, 10, 3, true);
        if (collectedCount >= 30) {
            // The fade plays only when unlockFadeActive is set and collectedCount is exactly 30;
            // above 30 the image is drawn opaque.
            if (unlockFadeActive && collectedCount == 30) {
                GameUtil.drawImageAlpha(g, menuBgImage2, 0, 184, 0, 0, menuBgImage2.getWidth(), menuBgImage2.getHeight(), 0, 0, unlockFadeAlpha);
                if (unlockFadeAlpha < 250) {
                    unlockFadeAlpha = (short) (unlockFadeAlpha + 20);
                }
                if (unlockFadeAlpha >= 250) {
                    unlockFadeAlpha = 2;
                    unlockFadeActive = false;
                }
            } else {
                g.drawImage(menuBgImage2, 0, 184, 0);
            }
        }
        if (menuIndex == 3) {
            g.drawImage(selectImage, 73, 210, 0);
        } else if (menuIndex == 0) {
            g.drawImage(selectImage, 43, 120, 0);
        } else if (menuIndex == 1) {
            g.drawImage(selectImage, 187, 131, 0);
        } else if (menuIndex == 2) {
            g.drawImage(selectImage, 156, 199, 0);
        }
        // The panel is centred, and its top-left corner and height place the four rows below.
        int packX = (GameUtil.canvasWidth - packImage.getWidth()) / 2;
        int packY = (GameUtil.canvasHeight - packImage.getHeight()) / 2;
        int rectHeight = packImage.getHeight();
        if (menuOpen > 0) {
            if (menuOpen == 1) {
                g.drawImage(packImage, packX, packY, 0);
            }
            blinkTick = (byte) (blinkTick + 1);
            if (blinkTick > 5) {
                blinkTick = 0;
            }
        }
        if (menuOpen == 1) {
            byte rows = 3;
            int rowSpacing = 22;
            boolean maxedRow = false;
            // maxedRow holds when the flag columns 2, 4 and 6 of the page's three stage rows add
            // up to 9. Page 0 sums rows 0 to 2, page 1 rows 4 to 6 and page 2 rows 8 to 10.
            // handleKeys uses the same test to unlock the fourth row.
            if ((menuIndex == 0 && stageRecords[0][2] + stageRecords[0][4] + stageRecords[0][6] + stageRecords[1][2] + stageRecords[1][4] + stageRecords[1][6] + stageRecords[2][2] + stageRecords[2][4] + stageRecords[2][6] == 9) || (menuIndex == 1 && stageRecords[4][2] + stageRecords[4][4] + stageRecords[4][6] + stageRecords[6][2] + stageRecords[6][4] + stageRecords[6][6] + stageRecords[5][2] + stageRecords[5][4] + stageRecords[5][6] == 9) || (menuIndex == 2 && stageRecords[8][2] + stageRecords[8][4] + stageRecords[8][6] + stageRecords[9][2] + stageRecords[9][4] + stageRecords[9][6] + stageRecords[10][2] + stageRecords[10][4] + stageRecords[10][6] == 9)) {
                maxedRow = true;
            }
            byte row = 0;
            // rows is 3, but the loop runs to rows + 1, so rows 0 to 3 are drawn.
            while (row < rows + 1) {
                int rowX = packX + 22 + 2;
                // Four rows 22 pixels apart are centred in the panel. With a 120-pixel panel, (120
                // - 88) / 2 = 16, so row 2 starts at packY + 16 + 44 + 1.
                int rowY = packY + (rectHeight - rowSpacing * 4) / 2 + row * rowSpacing + 1;
                if (row == subIndex) {
                    GameUtil.drawImageRegion(jianImage, g, 0, 0, jianImage.getWidth(), jianImage.getHeight(), 5, rowX - 8, rowY + 4, 0);
                }
                g.setColor(3347725);
                g.fillRect(rowX, rowY, 20, 20);
                g.setColor(15584642);
                g.fillRect(rowX + 1, rowY + 1, 18, 18);
                // giconImage is a strip of 16-pixel frames. The clip shows one cell and the image
                // is shifted left by frame * 16. Rows 0 to 2 show frames 0 to 2, and row 3 shows
                // frame 3, or frame 4 when maxedRow holds. The full clip is restored afterwards.
                g.setClip(rowX + 2, rowY + 2, 16, 16);
                if (row < 3) {
                    g.drawImage(giconImage, rowX + 2 - row * 16, rowY + 2, 0);
                } else if (maxedRow == true) {
                    g.drawImage(giconImage, rowX + 2 - (row + 1) * 16, rowY + 2, 0);
                } else {
                    g.drawImage(giconImage, rowX + 2 - row * 16, rowY + 2, 0);
                }
                g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                // Entries come from stageRecords row menuIndex * 4 + row, so menuIndex 1 with row
                // 2 reads row 6. Each entry is a 20-pixel framed box starting 26 pixels right of
                // the row icon, and lockIcon frames are 16 pixels wide.
                byte item = 0;
                // Draws stageRecords[row][0] entries 20 pixels apart. Entry k reads its icon frame
                // from column 1 + 2k and its flag from column 2 + 2k. A flag of 0 draws the icon
                // at alpha 100, anything else at 255.
                while (item < stageRecords[menuIndex * 4 + row][0]) {
                    g.setColor(3347725);
                    g.fillRect(rowX + 26 + item * 20, rowY, 20, 20);
                    g.setColor(15584642);
                    g.fillRect(rowX + 26 + item * 20 + 1, rowY + 1, 18, 18);
                    if (stageRecords[menuIndex * 4 + row][1 + item * 2 + 1] == 0) {
                        GameUtil.drawImageAlpha(g, lockIcon, rowX + 26 + item * 20 + 2, rowY + 2, stageRecords[menuIndex * 4 + row][1 + item * 2] * 16, 0, 16, 16, 0, 0, 100);
                    } else {
                        GameUtil.drawImageAlpha(g, lockIcon, rowX + 26 + item * 20 + 2, rowY + 2, stageRecords[menuIndex * 4 + row][1 + item * 2] * 16, 0, 16, 16, 0, 0, 255);
                    }
                    item = (byte) (item + 1);
                }
                row = (byte) (row + 1);
            }
            GameUtil.drawSoftKeyIcons(g, 0);
        }
    }

    /**
     * Draws a framed box from six nested fills, inset by 0, 1, 4, 5, 6 and 7 pixels. The fills at
     * insets 1 and 4 share a colour, so they form one band. The innermost fill is w - 14 by h -
     * 14.
     */
    public void drawFrame(Graphics g, int left, int top, int w, int h) {
        g.setColor(3347725);
        g.fillRect(left, top, w, h);
        g.setColor(15584642);
        g.fillRect(left + 1, top + 1, w - 2, h - 2);
        g.setColor(15584642);
        g.fillRect(left + 4, top + 4, w - 8, h - 8);
        g.setColor(8014368);
        g.fillRect(left + 5, top + 5, w - 10, h - 10);
        g.setColor(3347725);
        g.fillRect(left + 6, top + 6, w - 12, h - 12);
        g.setColor(15052374);
        g.fillRect(left + 7, top + 7, w - 14, h - 14);
    }

    /**
     * Places the hero at (x, y) in stateIdleAlt. It sets the camera so the hero sits at a screen
     * offset that depends on the canvas size, clamped to the map. The flag goes straight to
     * setFlipped, and handleKeys flips the hero on a left press, so true faces left. Errors are
     * printed and skip the rest of the call.
     */
    public void setSpawnPoint(int x, int y, boolean facingRight) {
        try {
            // The default offsets are 114 and 150, and the listed canvas sizes use their own. On a
            // 176-wide canvas with x = 76, camX = 76 - 98 = -22, which the clamp below raises to
            // 0.
            int camX = x - 114;
            int camY = y - 150;
            if (GameUtil.canvasHeight == 208) {
                camY = y - 114;
            } else if (GameUtil.canvasHeight == 240) {
                camY = y - 122;
            }
            if (GameUtil.canvasWidth == 176) {
                camX = x - 98;
            } else if (GameUtil.canvasWidth == 320) {
                camX = x - 150;
            } else if (GameUtil.canvasWidth == 208) {
                camX = x - 110;
            }
            // The camera stays inside the map. A value below 0 becomes 0, and one past the right
            // or bottom edge is pulled back by the view size.
            if (camX < 0) {
                camX = 0;
            } else if (camX + Arena.getViewWidth() > Arena.getMapWidth()) {
                camX = Arena.getMapWidth() - Arena.getViewWidth();
            }
            if (camY < 0) {
                camY = 0;
            } else if (camY + Arena.getViewHeight() > Arena.getMapHeight()) {
                camY = Arena.getMapHeight() - Arena.getViewHeight();
            }
            setPosition(0, x, y);
            setFlipped(0, facingRight);
            Arena.setCamera(camX, camY);
            setState(0, stateIdleAlt, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("SetBeginSpace=" + ex.toString());
        }
    }

    /**
     * Prepares the level named by GameUtil.midiPrefix. It seeds the stage records on first use,
     * resets per-level state, loads level images outside the menu, empties slotTable and places
     * the hero at the level's spawn point. Errors are printed and skip the remaining steps.
     */
    public void enterLevel() {
        try {
            // Entering the stage menu puts the cursor back on column 0, row 0.
            if (GameUtil.midiPrefix.equals("gmenu")) {
                System.out.println("biegngmenu");
                menuIndex = 0;
                subIndex = 0;
            }
            // Column 0 of row 0 being 0 marks the records as never filled. Seeding gives each of
            // the nine stage rows three entries and rows 3, 7 and 11 one entry each. It writes
            // only icon frames in the odd columns and leaves the flag columns as they are.
            if (stageRecords[0][0] == 0) {
                stageRecords[0][0] = 3;
                stageRecords[4][0] = 3;
                stageRecords[8][0] = 3;
                stageRecords[0][1] = 0;
                stageRecords[4][1] = 1;
                stageRecords[8][1] = 8;
                stageRecords[0][3] = 1;
                stageRecords[4][3] = 3;
                stageRecords[8][3] = 4;
                stageRecords[0][5] = 2;
                stageRecords[4][5] = 4;
                stageRecords[8][5] = 3;
                stageRecords[1][0] = 3;
                stageRecords[5][0] = 3;
                stageRecords[9][0] = 3;
                stageRecords[1][1] = 3;
                stageRecords[5][1] = 0;
                stageRecords[9][1] = 1;
                stageRecords[1][3] = 4;
                stageRecords[5][3] = 8;
                stageRecords[9][3] = 7;
                stageRecords[1][5] = 5;
                stageRecords[5][5] = 2;
                stageRecords[9][5] = 2;
                stageRecords[2][0] = 3;
                stageRecords[6][0] = 3;
                stageRecords[10][0] = 3;
                stageRecords[2][1] = 6;
                stageRecords[6][1] = 5;
                stageRecords[10][1] = 0;
                stageRecords[2][3] = 7;
                stageRecords[6][3] = 7;
                stageRecords[10][3] = 2;
                stageRecords[2][5] = 8;
                stageRecords[6][5] = 6;
                stageRecords[10][5] = 6;
                stageRecords[3][0] = 1;
                stageRecords[7][0] = 1;
                stageRecords[11][0] = 1;
                stageRecords[3][1] = 9;
                stageRecords[7][1] = 9;
                stageRecords[11][1] = 9;
            }
            // Resets per-level state, so an open panel, a puzzle, a mount or fall tracking does
            // not carry over from the last level.
            menuOpen = 0;
            subCounter = 0;
            blinkTick = 0;
            jumpArmed = false;
            jumpStartX = 0;
            puzzleActive = false;
            escapeTimer = 0;
            focusedSprite = -1;
            carriedSprite = -1;
            setState(0, stateIdleAlt, 0);
            if (!GameUtil.midiPrefix.equals("gmenu")) {
                // The background depends on the level group. jx, lv1 to lv3, b1 and boss share one
                // image, lv4 to lv6 with b2 use another, and lv7 to lv9 with b3 a third. A prefix
                // outside these groups keeps the previous bgImage.
                if (GameUtil.midiPrefix.equals("jx") || GameUtil.midiPrefix.equals("lv1") || (GameUtil.midiPrefix.equals("lv2") | GameUtil.midiPrefix.equals("lv3")) || GameUtil.midiPrefix.equals("b1") || GameUtil.midiPrefix.equals("boss")) {
                    bgImage = Image.createImage("/im/beijingl1.png");
                } else if (GameUtil.midiPrefix.equals("lv4") || (GameUtil.midiPrefix.equals("lv5") | GameUtil.midiPrefix.equals("lv6")) || GameUtil.midiPrefix.equals("b2")) {
                    bgImage = Image.createImage("/im/l3.png");
                } else if (GameUtil.midiPrefix.equals("lv7") || (GameUtil.midiPrefix.equals("lv8") | GameUtil.midiPrefix.equals("lv9")) || GameUtil.midiPrefix.equals("b3")) {
                    bgImage = Image.createImage("/im/l4.png");
                }
                mapImage = Image.createImage("/im/level12.png");
                headImage = Image.createImage("/im/u_tou.png");
                backImage = Image.createImage("/im/u_back.png");
                puzzleImage = Image.createImage("/im/zhua.png");
                puzzleCell = Image.createImage("/im/zhuaback.png");
                numberImage = Image.createImage("/im/number1.png");
                uiIcon = Image.createImage("/im/uiicon.png");
                hpIcon = Image.createImage("/im/g_tou.png");
                progressNumImage = Image.createImage("/im/p_number.png");
                optionsBg = Image.createImage("/im/m_select.png");
                optionsSelect = Image.createImage("/im/m_jian.png");
                loadText = Image.createImage("/im/m_load.png");
                helpText = Image.createImage("/im/m_help.png");
                soundIcon = Image.createImage("/im/m_sound.png");
                quitIcon = Image.createImage("/im/quit.png");
                mjIcon = Image.createImage("/im/mj.png");
                jianImage = Image.createImage("/im/p_jian.png");
            }
            // Only column 0 is reset, and updateHero skips any row with -1 there.
            byte idx = 0;
            while (idx < slotTable.length) {
                slotTable[idx][0] = -1;
                idx = (byte) (idx + 1);
            }
            // Spawn point for each level, all unflipped. jx also queues the teacher0 script, and
            // gmenu matches no branch, so the hero stays where it is.
            if (GameUtil.midiPrefix.equals("jx")) {
                setSpawnPoint(32, 405, false);
                GameCanvas.stageScreen.script.addScriptByName("teacher0");
            } else if (GameUtil.midiPrefix.equals("lv1")) {
                setSpawnPoint(76, 325, false);
            } else if (GameUtil.midiPrefix.equals("lv2")) {
                setSpawnPoint(84, 277, false);
            } else if (GameUtil.midiPrefix.equals("lv3")) {
                setSpawnPoint(73, 709, false);
            } else if (GameUtil.midiPrefix.equals("b1")) {
                setSpawnPoint(83, 261, false);
            } else if (GameUtil.midiPrefix.equals("lv4")) {
                setSpawnPoint(86, 501, false);
            } else if (GameUtil.midiPrefix.equals("lv5")) {
                setSpawnPoint(102, 517, false);
            } else if (GameUtil.midiPrefix.equals("lv6")) {
                setSpawnPoint(75, 469, false);
            } else if (GameUtil.midiPrefix.equals("b2")) {
                setSpawnPoint(67, 232, false);
            } else if (GameUtil.midiPrefix.equals("lv7")) {
                setSpawnPoint(75, 837, false);
            } else if (GameUtil.midiPrefix.equals("lv8")) {
                setSpawnPoint(95, 821, false);
            } else if (GameUtil.midiPrefix.equals("lv9")) {
                setSpawnPoint(80, 645, false);
            } else if (GameUtil.midiPrefix.equals("b3")) {
                setSpawnPoint(67, 245, false);
            } else if (GameUtil.midiPrefix.equals("boss")) {
                setSpawnPoint(49, 277, false);
            }
            // Closes any open shop on level entry.
            shopState = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("beginHero:" + ex.toString());
        }
    }

    public void paintFade(Graphics g, int level) {
        if (level > 0) {
            return;
        }
    }

    /**
     * Turns a key code into held flags. Left, right, fire, up and down set their flag to 0,
     * whether they come as game actions or as number keys 4, 6, 5, 2 and 8. Codes 10 to 13 release
     * left, right, up and down. No code releases action here, so actionHeld stays set until
     * handleKeys or clearKeys clears it.
     */
    public void updateKeyState(int key) {
        keyCode = (byte) key;
        if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            leftHeld = 0;
        }
        if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            rightHeld = 0;
        }
        if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            actionHeld = 0;
        }
        if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            upHeld = 0;
        }
        if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            downHeld = 0;
        }
        if (keyCode == 10) {
            leftHeld = -1;
        }
        if (keyCode == 11) {
            rightHeld = -1;
        }
        if (keyCode == 12) {
            upHeld = -1;
        }
        if (keyCode == 13) {
            downHeld = -1;
        }
    }

    /**
     * Marks every flag released and clears keyCode. Release branches in handleKeys then see -1, so
     * calling it partway through also ends a walk or a swim-up.
     */
    public void clearKeys() {
        leftHeld = -1;
        rightHeld = -1;
        actionHeld = -1;
        downHeld = -1;
        upHeld = -1;
        keyCode = 0;
    }

    /**
     * Handles one round of input in a fixed order: the death choice, the stage menu, the puzzle, a
     * dialog, the shop, the pause key, riding or normal movement, and the heal key last. The death
     * and menu branches return. The puzzle, dialog and shop branches clear the keys and carry on,
     * so the later release branches still run with every flag at -1.
     */
    public void handleKeys() {
        try {
            // After death, input is ignored until the black circle from paintHud covers the
            // screen. Up and down move the choice between deathChoice 0 and 1. A confirm then either
            // restores full HP (0) or returns to the main menu (1), both through a reload.
            if (getState(0) == stateDead) {
                if (deathRadius < GameUtil.canvasWidth && deathRadius < GameUtil.canvasHeight) {
                    return;
                }
                if (upHeld == 0 && deathChoice > 0) {
                    deathChoice = 0;
                    upHeld = -1;
                }
                if (downHeld == 0 && deathChoice == 0) {
                    deathChoice = 1;
                    downHeld = -1;
                }
                // Only a pending action flag, key 5 or the left soft key confirms; any other key
                // leaves the choice open.
                if (actionHeld != 0 && keyCode != Canvas.KEY_NUM5 && keyCode != GameUtil.leftKey) {
                    return;
                }
                actionHeld = -1;
                keyCode = 0;
                // Both choices request a reload. Choice 0 only refills HP first, while choice 1
                // also sets GameCanvas.state 0 and the main-menu state.
                GameCanvas.loading = true;
                if (deathChoice == 0) {
                    heroHp = heroMaxHp;
                    return;
                }
                GameCanvas.loading = true;
                GameCanvas.state = 0;
                MenuScreen.state = MenuScreen.STATE_MENU;
                return;
            }
            // Stage-menu input. Left and right move between columns and wrap, so left on column 0
            // goes to maxCol (2 or 3). Up and down move between rows only while the panel is open.
            // Every key is consumed at the end.
            if (GameUtil.midiPrefix.equals("gmenu")) {
                int maxCol = 2;
                int maxRow = 3;
                boolean fullPage = false;
                // The fourth column, menuIndex 3, which loads the boss level, is reachable only
                // while collectedCount is 30.
                if (collectedCount == 30) {
                    maxCol = 3;
                }
                if ((menuIndex == 0 && stageRecords[0][2] + stageRecords[0][4] + stageRecords[0][6] + stageRecords[1][2] + stageRecords[1][4] + stageRecords[1][6] + stageRecords[2][2] + stageRecords[2][4] + stageRecords[2][6] == 9) || (menuIndex == 1 && stageRecords[4][2] + stageRecords[4][4] + stageRecords[4][6] + stageRecords[6][2] + stageRecords[6][4] + stageRecords[6][6] + stageRecords[5][2] + stageRecords[5][4] + stageRecords[5][6] == 9) || (menuIndex == 2 && stageRecords[8][2] + stageRecords[8][4] + stageRecords[8][6] + stageRecords[9][2] + stageRecords[9][4] + stageRecords[9][6] + stageRecords[10][2] + stageRecords[10][4] + stageRecords[10][6] == 9)) {
                    fullPage = true;
                }
                // While a message is shown, only fire or key 5 closes it, and that press does
                // nothing else.
                if (messageType != -1) {
                    if (keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                        return;
                    }
                    messageType = -1;
                    clearKeys();
                    return;
                }
                if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    if (menuOpen == 0) {
                        if (menuIndex > 0) {
                            menuIndex = (byte) (menuIndex - 1);
                        } else {
                            menuIndex = (byte) maxCol;
                        }
                    }
                } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    if (menuOpen == 0) {
                        if (menuIndex < maxCol) {
                            menuIndex = (byte) (menuIndex + 1);
                        } else {
                            menuIndex = 0;
                        }
                    }
                } else if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                    if (menuOpen == 1) {
                        if (subIndex == 0 && subCounter > 0) {
                            subCounter = (byte) (subCounter - 1);
                        } else if (subIndex > 0) {
                            subIndex = (byte) (subIndex - 1);
                        }
                    }
                } else if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                    if (menuOpen == 1 && subIndex < maxRow) {
                        subIndex = (byte) (subIndex + 1);
                    }
                } else if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameUtil.leftKey) {
                    // Confirm opens the panel for columns 0 to 2, and column 3 loads boss
                    // directly. In the panel, rows 0 to 2 load a stage. Row 3 loads the page's
                    // boss level only when fullPage holds; otherwise a message is shown.
                    if (menuOpen == 0) {
                        if (menuIndex != 3) {
                            menuOpen = 1;
                        } else {
                            GameCanvas.loading = true;
                            GameUtil.midiPrefix = "boss";
                        }
                    } else if (menuOpen == 1) {
                        // Stage names by page: page 0 gives lv1 to lv3, page 1 gives lv7 to lv9
                        // and page 2 gives lv4 to lv6. For example, menuIndex 1 with subIndex 2
                        // gives 6 + 2 + 1, which is lv9.
                        if (subIndex < 3) {
                            if (menuIndex == 0) {
                                GameUtil.midiPrefix = "lv" + (menuIndex * 3 + subIndex + 1);
                            } else if (menuIndex == 1) {
                                GameUtil.midiPrefix = "lv" + (6 + subIndex + 1);
                            } else if (menuIndex == 2) {
                                GameUtil.midiPrefix = "lv" + (3 + subIndex + 1);
                            }
                            GameCanvas.loading = true;
                        } else if (fullPage == true) {
                            if (menuIndex == 0) {
                                GameUtil.midiPrefix = "b" + (menuIndex + 1);
                            } else if (menuIndex == 1) {
                                GameUtil.midiPrefix = "b3";
                            } else if (menuIndex == 2) {
                                GameUtil.midiPrefix = "b2";
                            }
                            GameCanvas.loading = true;
                        } else {
                            showMessage(0, GameUtil.textLines[1]);
                        }
                    }
                } else if (keyCode == GameUtil.rightKey && menuOpen == 1) {
                    menuOpen = 0;
                    subIndex = 0;
                }
                clearKeys();
                return;
            }
            if (puzzleActive) {
                if (keyCode != 0) {
                    // number keys '1'..'9' pick a cell of the 3x3 grid
                    switch (keyCode) {
                        case 49: //'1'
                            keyCode = 0;
                            break;

                        case 50: //'2'
                            keyCode = 1;
                            break;

                        case 51: //'3'
                            keyCode = 2;
                            break;

                        case 52: //'4'
                            keyCode = 3;
                            break;

                        case 53: //'5'
                            keyCode = 4;
                            break;

                        case 54: //'6'
                            keyCode = 5;
                            break;

                        case 55: //'7'
                            keyCode = 6;
                            break;

                        case 56: //'8'
                            keyCode = 7;
                            break;

                        case 57: //'9'
                            keyCode = 8;
                            break;

                        default:
                            keyCode = -1;
                            break;
                    }
                    // A cell that is not a target ends the puzzle as a failure, and that includes
                    // a target already hit, which holds 2. The focused sprite goes to state 0 and
                    // effect 102 plays. In jx the teacher21 script is also queued unless a dialog
                    // is open. Keys other than 1 to 9 map to -1 and are ignored.
                    if (keyCode != -1) {
                        if (puzzleState[puzzleIndex][keyCode] != 1) {
                            puzzleActive = false;
                            GameCanvas.spriteList.setState(focusedSprite, 0, 0);
                            GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(focusedSprite), GameCanvas.spriteList.getY(focusedSprite), (short) 102, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                            if (GameUtil.midiPrefix.equals("jx") && !GameCanvas.stageScreen.textShown) {
                                GameCanvas.stageScreen.script.addScriptByName("teacher21");
                            }
                        } else {
                            // A target cell becomes 2 and counts as a move. Pattern 0 has three
                            // targets, so the third hit completes it. The count for the sprite's
                            // type then rises if it is below 9, and the sprite is removed. Effects
                            // 102 and 115 are spawned, 115 with argument 1, 5 or 7 by type.
                            puzzleMoves = (byte) (puzzleMoves + 1);
                            puzzleState[puzzleIndex][keyCode] = 2;
                            if (puzzleIndex == 0 && puzzleMoves == 3) {
                                if (GameCanvas.spriteList.getType(focusedSprite) == 301 && itemCounts[1] < 9) {
                                    itemCounts[1] = (byte) (itemCounts[1] + 1);
                                } else if (GameCanvas.spriteList.getType(focusedSprite) == 305 && itemCounts[2] < 9) {
                                    itemCounts[2] = (byte) (itemCounts[2] + 1);
                                } else if (GameCanvas.spriteList.getType(focusedSprite) == 307 && itemCounts[3] < 9) {
                                    itemCounts[3] = (byte) (itemCounts[3] + 1);
                                }
                                GameCanvas.spriteList.setRemoved(focusedSprite, true);
                                GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(focusedSprite), GameCanvas.spriteList.getY(focusedSprite), (short) 102, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                                if (GameCanvas.spriteList.getType(focusedSprite) == 301) {
                                    GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(focusedSprite), GameCanvas.spriteList.getY(focusedSprite) + GameCanvas.spriteList.getBoxY(focusedSprite), (short) 115, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 1, (byte) 0);
                                } else if (GameCanvas.spriteList.getType(focusedSprite) == 305) {
                                    GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(focusedSprite), GameCanvas.spriteList.getY(focusedSprite) + GameCanvas.spriteList.getBoxY(focusedSprite), (short) 115, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 5, (byte) 0);
                                } else if (GameCanvas.spriteList.getType(focusedSprite) == 307) {
                                    GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(focusedSprite), GameCanvas.spriteList.getY(focusedSprite) + GameCanvas.spriteList.getBoxY(focusedSprite), (short) 115, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 7, (byte) 0);
                                }
                                puzzleActive = false;
                                if (GameUtil.midiPrefix.equals("jx") && teacherStep == 7) {
                                    GameCanvas.stageScreen.script.addScriptByName("teacher7");
                                }
                            }
                        }
                    }
                }
                // The puzzle consumes the key whether or not it hit.
                clearKeys();
            }
            // While a dialog is shown, keys turn its pages, and the dialog closes when pageTurn
            // reports no next page.
            if (GameCanvas.stageScreen.textShown) {
                if (!GameUtil.pageTurn(keyCode)) {
                    GameCanvas.stageScreen.textShown = false;
                    if (GameCanvas.stageScreen.dialogValue < 20) {
                        teacherStep = (byte) (teacherStep + 1);
                    }
                    // At step 11 the tutorial ends and the stage menu loads.
                    if (teacherStep == 11) {
                        GameUtil.midiPrefix = "gmenu";
                        GameCanvas.loading = true;
                    }
                }
                clearKeys();
                System.out.println("showTeacher.........");
            }
            if (keyCode != 0) {
                System.out.println("Key=================" + keyCode);
            }
            // While the shop is open, keys go to handleShopKey and are then cleared, so the hero
            // does not move.
            if (shopState != -1) {
                handleShopKey(keyCode);
                clearKeys();
            }
            // The pause key is the left soft key when telType is 0 and the right one otherwise,
            // and it works only while escapeTimer is 0. It sets GameCanvas.state to 2. && binds
            // tighter than ||, so each key is paired with its own telType test.
            if (escapeTimer == 0 && (keyCode == GameUtil.leftKey && GameUtil.telType == 0 || keyCode == GameUtil.rightKey && GameUtil.telType != 0)) {
                GameCanvas.state = 2;
                clearKeys();
            }
            // Riding. Input drives the mount in carriedSprite through its own state numbers, and
            // key 0 dismounts. Type 301 turns with left and right, type 305 also moves up and
            // down, and type 307 adds up, down and attack states.
            if (getState(0) == stateRide) {
                short spriteType = GameCanvas.spriteList.getType(carriedSprite);
                if (spriteType == 301) {
                    // Type 301. A side press moves the mount from state 9 to 8, and turns hero and
                    // mount while the mount is below state 10. Releasing the key it faces returns
                    // it from 8 to 9.
                    if (leftHeld == 0) {
                        if (GameCanvas.spriteList.getState(carriedSprite) == 9) {
                            GameCanvas.spriteList.setState(carriedSprite, 8, 0);
                        }
                        if (GameCanvas.spriteList.getState(carriedSprite) < 10) {
                            setFlipped(0, true);
                            GameCanvas.spriteList.setFlipped(carriedSprite, true);
                        }
                    }
                    if (rightHeld == 0) {
                        if (GameCanvas.spriteList.getState(carriedSprite) == 9) {
                            GameCanvas.spriteList.setState(carriedSprite, 8, 0);
                        }
                        if (GameCanvas.spriteList.getState(carriedSprite) < 10) {
                            setFlipped(0, false);
                            GameCanvas.spriteList.setFlipped(carriedSprite, false);
                        }
                    }
                    if (leftHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 8 && GameCanvas.spriteList.isFlipped(carriedSprite)) {
                        GameCanvas.spriteList.setState(carriedSprite, 9, 0);
                    }
                    if (rightHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 8 && !GameCanvas.spriteList.isFlipped(carriedSprite)) {
                        GameCanvas.spriteList.setState(carriedSprite, 9, 0);
                    }
                    if (actionHeld != -1 && keyCode == 14) {
                        if (GameCanvas.spriteList.getState(carriedSprite) < 10) {
                            // actionHeld has counted frames since the press. A press pending more
                            // than 30 updateHero calls picks state 11 and a shorter one picks
                            // state 10. This runs only when keyCode 14 arrives.
                            if (actionHeld > 30) {
                                GameCanvas.spriteList.setState(carriedSprite, 11, 0);
                            } else {
                                GameCanvas.spriteList.setState(carriedSprite, 10, 0);
                            }
                        }
                        actionHeld = -1;
                    }
                    // Key 0 dismounts. The hero is placed at the mount's x and the top of its box
                    // and starts a jump with argument 3. Effect 102 gets the mount's index as
                    // text, and the mount is removed. In jx at step 9, a fresh 301 appears at the
                    // mount's origin first.
                    if (keyCode == Canvas.KEY_NUM0) {
                        if (GameUtil.midiPrefix.equals("jx") && teacherStep == 9) {
                            GameCanvas.spriteList.addSprite(GameCanvas.spriteList.getOriginX(carriedSprite), GameCanvas.spriteList.getOriginY(carriedSprite), (short) 301, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                        }
                        setPosition(0, GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite));
                        setState(0, stateJump, 3);
                        GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite) / 2, (short) 102, (byte) 0, (byte) 0, false, String.valueOf(carriedSprite), (byte) 0, (byte) 0, (byte) 0);
                        GameCanvas.spriteList.setRemoved(carriedSprite, true);
                        carriedSprite = -1;
                    }
                } else if (spriteType == 305) {
                    // Type 305. Up and down pick states 9 and 10 from any state below 6, and
                    // releasing them returns to 5. A side press turns state 5 into 4 and turns
                    // hero and mount. Releasing the key it faces returns 4 to 5.
                    if (upHeld == 0 && GameCanvas.spriteList.getState(carriedSprite) < 6) {
                        GameCanvas.spriteList.setState(carriedSprite, 9, 0);
                    }
                    if (downHeld == 0 && GameCanvas.spriteList.getState(carriedSprite) < 6) {
                        GameCanvas.spriteList.setState(carriedSprite, 10, 0);
                    }
                    if (upHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 9) {
                        GameCanvas.spriteList.setState(carriedSprite, 5, 0);
                    }
                    if (downHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 10) {
                        GameCanvas.spriteList.setState(carriedSprite, 5, 0);
                    }
                    if (leftHeld == 0) {
                        if (GameCanvas.spriteList.getState(carriedSprite) == 5) {
                            GameCanvas.spriteList.setState(carriedSprite, 4, 0);
                        }
                        if (!GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            setFlipped(0, true);
                            GameCanvas.spriteList.setFlipped(carriedSprite, true);
                        }
                    }
                    if (rightHeld == 0) {
                        if (GameCanvas.spriteList.getState(carriedSprite) == 5) {
                            GameCanvas.spriteList.setState(carriedSprite, 4, 0);
                        }
                        if (GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            setFlipped(0, false);
                            GameCanvas.spriteList.setFlipped(carriedSprite, false);
                        }
                    }
                    if (leftHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 4 && GameCanvas.spriteList.isFlipped(carriedSprite)) {
                        GameCanvas.spriteList.setState(carriedSprite, 5, 0);
                    }
                    if (rightHeld == -1 && GameCanvas.spriteList.getState(carriedSprite) == 4 && !GameCanvas.spriteList.isFlipped(carriedSprite)) {
                        GameCanvas.spriteList.setState(carriedSprite, 5, 0);
                    }
                    if (actionHeld == 0) {
                        // tile 2 under either lower corner, so under the front edge whichever way
                        // it faces, switches to state 6, otherwise state 8
                        if (GameCanvas.spriteList.getState(carriedSprite) < 6
                                && (Arena.getTile(GameCanvas.spriteList.getX(carriedSprite) + GameCanvas.spriteList.getBoxX(carriedSprite) + GameCanvas.spriteList.getBoxWidth(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite)) == 2
                                || Arena.getTile(GameCanvas.spriteList.getX(carriedSprite) + GameCanvas.spriteList.getBoxX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite)) == 2)) {
                            GameCanvas.spriteList.setState(carriedSprite, 6, 0);
                        } else if (GameCanvas.spriteList.getState(carriedSprite) < 6) {
                            GameCanvas.spriteList.setState(carriedSprite, 8, 0);
                        }
                        actionHeld = -1;
                    }
                    if (keyCode == Canvas.KEY_NUM0) {
                        // Dismounting a 305 drops the hero 3 pixels below the mount's box, in
                        // stateSwim.
                        setPosition(0, GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite) + 3);
                        setState(0, stateSwim, 3);
                        GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite) / 2, (short) 102, (byte) 0, (byte) 0, false, String.valueOf(carriedSprite), (byte) 0, (byte) 0, (byte) 0);
                        GameCanvas.spriteList.setRemoved(carriedSprite, true);
                        carriedSprite = -1;
                    }
                } else if (spriteType == 307) {
                    // carryState is read once, so every test below sees the state from before this
                    // call, even after an earlier branch sets a new one. With up and left both
                    // pressed in state 14, up sets 19, then left still sees 14 and sets 10.
                    int carryState = GameCanvas.spriteList.getState(carriedSprite);
                    if (upHeld == 0) {
                        if (carryState == 8 || carryState == 9 || carryState == 10 || carryState == 14 || carryState == 20) {
                            GameCanvas.spriteList.setState(carriedSprite, 19, 0);
                        }
                    } else if (upHeld == -1 && carryState == 19) {
                        GameCanvas.spriteList.setState(carriedSprite, 14, 0);
                    }
                    if (downHeld == 0) {
                        if (carryState == 14 || carryState == 19) {
                            GameCanvas.spriteList.setState(carriedSprite, 20, 0);
                        }
                    } else if (downHeld == -1 && carryState == 20) {
                        GameCanvas.spriteList.setState(carriedSprite, 14, 0);
                    }
                    if (leftHeld == 0) {
                        if (carryState == 14 || carryState == 19 || carryState == 20) {
                            GameCanvas.spriteList.setState(carriedSprite, 10, 0);
                        } else if (carryState == 8) {
                            GameCanvas.spriteList.setState(carriedSprite, 9, 0);
                        }
                        if (carryState == 14 || carryState == 19 || carryState == 20 || carryState == 10 || carryState == 9) {
                            GameCanvas.spriteList.setFlipped(carriedSprite, true);
                        }
                    } else if (leftHeld == -1) {
                        if (carryState == 10 && GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            GameCanvas.spriteList.setState(carriedSprite, 14, 0);
                        } else if (carryState == 9 && GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            GameCanvas.spriteList.setState(carriedSprite, 8, 0);
                        }
                    }
                    if (rightHeld == 0) {
                        if (carryState == 14 || carryState == 19 || carryState == 20) {
                            GameCanvas.spriteList.setState(carriedSprite, 10, 0);
                        } else if (carryState == 8) {
                            GameCanvas.spriteList.setState(carriedSprite, 9, 0);
                        }
                        if (carryState == 14 || carryState == 19 || carryState == 20 || carryState == 10 || carryState == 9) {
                            GameCanvas.spriteList.setFlipped(carriedSprite, false);
                        }
                    } else if (rightHeld == -1) {
                        if (carryState == 10 && !GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            GameCanvas.spriteList.setState(carriedSprite, 14, 0);
                        } else if (carryState == 9 && !GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            GameCanvas.spriteList.setState(carriedSprite, 8, 0);
                        }
                    }
                    // keyCode 14 attacks only when focusIndex is -1 or its sprite is removed. It
                    // gives state 7 from 8 or 9, and state 11 from 10, 14, 19 or 20.
                    if (keyCode == 14) {
                        if (focusIndex == -1 || (focusIndex != -1 && isRemoved(focusIndex))) {
                            if (carryState == 8 || carryState == 9) {
                                GameCanvas.spriteList.setState(carriedSprite, 7, 0);
                            } else if (carryState == 10 || carryState == 14 || carryState == 19 || carryState == 20) {
                                GameCanvas.spriteList.setState(carriedSprite, 11, 0);
                            }
                        }
                        actionHeld = -1;
                    }
                    if (keyCode == Canvas.KEY_NUM0) {
                        // Dismounting a 307 puts the hero at the mount's position with no box
                        // offset and starts a jump.
                        setPosition(0, GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite));
                        setState(0, stateJump, 3);
                        GameCanvas.effectList.addSprite(GameCanvas.spriteList.getX(carriedSprite), GameCanvas.spriteList.getY(carriedSprite) + GameCanvas.spriteList.getBoxY(carriedSprite) + GameCanvas.spriteList.getBoxHeight(carriedSprite) / 2, (short) 102, (byte) 0, (byte) 0, false, String.valueOf(carriedSprite), (byte) 0, (byte) 0, (byte) 0);
                        GameCanvas.spriteList.setRemoved(carriedSprite, true);
                        carriedSprite = -1;
                    }
                }
            } else {
                if (upHeld == 0) {
                    // In the jx tutorial, up is ignored before step 2. Before step 4 it is also
                    // ignored while jumping or falling.
                    if (GameUtil.midiPrefix.equals("jx")) {
                        if (teacherStep < 2) {
                            clearKeys();
                            return;
                        }
                        if (teacherStep < 4 && (getState(0) == stateJump || getState(0) == stateFall)) {
                            clearKeys();
                            return;
                        }
                    }
                    // In states 21 to 24, up keeps swimming up only while tile 2 is at mid-height.
                    // Otherwise the hero jumps out (stateJump) and the press is consumed.
                    if (getState(0) > 20 && getState(0) < 25) {
                        if (Arena.getTile(getX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2) {
                            setState(0, stateJump, 0);
                            upHeld = -1;
                            keyCode = 0;
                        } else if (getState(0) != stateSwimUp) {
                            setState(0, stateSwimUp, 0);
                        }
                    } else if (getState(0) != stateStand && getState(0) != stateIdlePose1 && getState(0) != stateIdlePose2 && getState(0) != stateIdlePose3 && getState(0) != stateIdleAlt) {
                        if (getState(0) == stateJump) {
                            setState(0, stateDoubleJump, 0);
                        } else if (getState(0) == stateHangMove || getState(0) == stateHang) {
                            setState(0, stateHangJump, 0);
                        }
                    } else {
                        setState(0, stateJump, 0);
                    }
                    // Up is consumed once it has produced a jump, double jump or hang jump, so a held key does
                    // not repeat the move.
                    if (getState(0) == stateJump || getState(0) == stateDoubleJump || getState(0) == stateHangJump) {
                        upHeld = -1;
                    }
                }
                // Down in a hang or hang move drops the hero, and in a swim state other than
                // swimDown it dives. The flag stays 0 only in swimDown or hangDrop, so the dive
                // lasts until release; any other result consumes the press.
                if (downHeld == 0) {
                    if (getState(0) != stateHangMove && getState(0) != stateHang) {
                        if (getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimDown) {
                            setState(0, stateSwimDown, 0);
                        } else if (getState(0) == stateHangMove || getState(0) == stateHang) {
                            setState(0, stateHangDrop, 0);
                        }
                    } else {
                        setState(0, stateHangDrop, 0);
                    }
                    if (getState(0) != stateSwimDown && getState(0) != stateHangDrop) {
                        downHeld = -1;
                    }
                }
                // Left switches to stateSwimForward in states 21 to 24. It nudges 2 pixels in fast fall and
                // hang jump, and starts a walk from states below 4 and stateIdleAlt. Facing does not
                // change during attack, strike or air attack.
                if (leftHeld == 0) {
                    if (getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimForward) {
                        setState(0, stateSwimForward, 0);
                    } else if (getState(0) >= 4 && getState(0) != stateIdleAlt) {
                        if (getState(0) == stateFastFall) {
                            setPosition(0, getX(0) - 2, getY(0));
                        } else if (getState(0) == stateHang) {
                            setState(0, stateHangMove, 0);
                        } else if (getState(0) == stateHangJump) {
                            setPosition(0, getX(0) - 2, getY(0));
                        }
                    } else {
                        setState(0, stateWalk, 0);
                    }
                    // Pressing left while pushing right turns the push into a walk the other way;
                    // the right-key block below does the mirror case.
                    if (getState(0) == statePush && !isFlipped(0)) {
                        setState(0, stateWalk, 0);
                    }
                    if (getState(0) != stateAttack && getState(0) != stateStrike && getState(0) != stateAirAttack) {
                        setFlipped(0, true);
                    }
                }
                if (rightHeld == 0) {
                    if (getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimForward) {
                        setState(0, stateSwimForward, 0);
                    } else if (getState(0) >= 4 && getState(0) != stateIdleAlt) {
                        if (getState(0) == stateFastFall) {
                            setPosition(0, getX(0) + 2, getY(0));
                        } else if (getState(0) == stateHang) {
                            setState(0, stateHangMove, 0);
                        } else if (getState(0) == stateHangJump) {
                            setPosition(0, getX(0) + 2, getY(0));
                        }
                    } else {
                        setState(0, stateWalk, 0);
                    }
                    if (getState(0) == statePush && isFlipped(0)) {
                        setState(0, stateWalk, 0);
                    }
                    if (getState(0) != stateAttack && getState(0) != stateStrike && getState(0) != stateAirAttack) {
                        setFlipped(0, false);
                    }
                }
                // A release ends walk, swim forward, push or hang move only while the hero still faces that
                // direction, so releasing the opposite key does not stop the movement.
                if (leftHeld == -1) {
                    if (getState(0) == stateWalk && isFlipped(0)) {
                        setState(0, stateIdleAlt, 0);
                    } else if (getState(0) == stateSwimForward && isFlipped(0)) {
                        setState(0, stateSwim, 0);
                    } else if (getState(0) == statePush && isFlipped(0)) {
                        setState(0, stateIdleAlt, 0);
                    } else if (getState(0) == stateHangMove && isFlipped(0)) {
                        setState(0, stateHang, 0);
                    }
                }
                if (rightHeld == -1) {
                    if (getState(0) == stateWalk && !isFlipped(0)) {
                        setState(0, stateIdleAlt, 0);
                    } else if (getState(0) == stateSwimForward && !isFlipped(0)) {
                        setState(0, stateSwim, 0);
                    } else if (getState(0) == statePush && !isFlipped(0)) {
                        setState(0, stateIdleAlt, 0);
                    } else if (getState(0) == stateHangMove && !isFlipped(0)) {
                        setState(0, stateHang, 0);
                    }
                }
                if (upHeld == -1 && getState(0) == stateSwimUp) {
                    setState(0, stateSwim, 0);
                }
                if (downHeld == -1 && getState(0) == stateSwimDown) {
                    setState(0, stateSwim, 0);
                }
                if (actionHeld == 0) {
                    // Outside states 21 to 24, action starts an attack from states below 5 or
                    // stateIdleAlt. During an attack it queues a strike, and from a jump or double
                    // jump it goes to an air attack.
                    if (getState(0) >= 5 && getState(0) != stateIdleAlt && (getState(0) <= 20 || getState(0) >= 25)) {
                        if (getState(0) == stateAttack) {
                            setNextState(0, stateStrike);
                        } else if (getState(0) == stateJump || getState(0) == stateDoubleJump) {
                            setState(0, stateAirAttack, 0);
                        }
                    } else {
                        setState(0, stateAttack, 0);
                    }
                    // The action press is consumed, so holding the key does not repeat the attack.
                    actionHeld = -1;
                }
                // Key '0' (48) starts the puzzle on the focused sprite, but only from states below
                // 5, stateIdleAlt or stateSwim, and not while a puzzle is already running.
                if (keyCode == Canvas.KEY_NUM0 && focusedSprite != -1 && (getState(0) < 5 || getState(0) == stateIdleAlt || getState(0) == stateSwim) && !puzzleActive) {
                    initPuzzle();
                }
                // Key 3 puts out a type 301 mount from standing, idle or walk, if one is in stock.
                // It checks three points 8, 16 and 24 pixels left of the box, 12 pixels above its
                // bottom. If any of them is blocked, the mount goes 24 pixels right. Otherwise, if
                // any matching right-side point is blocked, it goes 24 pixels left. Otherwise it
                // appears at the hero. In jx, when GameCanvas.gameScreen.teacherStep is 8, the
                // teacher8 script is also queued.
                if (keyCode == Canvas.KEY_NUM3 && (getState(0) < 5 || getState(0) == stateIdleAlt)) {
                    if (itemCounts[1] <= 0) {
                        return;
                    }
                    if (GameUtil.midiPrefix.equals("jx") && GameCanvas.gameScreen.teacherStep == 8) {
                        GameCanvas.stageScreen.script.addScriptByName("teacher8");
                    }
                    if (!isBlocked(getX(0) + getBoxX(0) - 8, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0) && !isBlocked(getX(0) + getBoxX(0) - 16, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0) && !isBlocked(getX(0) + getBoxX(0) - 24, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0)) {
                        if (!isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 8, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0) && !isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 16, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0) && !isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + 24, getY(0) + getBoxY(0) + getBoxHeight(0) - 12, (byte) 0)) {
                            GameCanvas.spriteList.addSprite(getX(0), getY(0), (short) 301, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 9);
                        } else {
                            GameCanvas.spriteList.addSprite(getX(0) - 24, getY(0), (short) 301, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 9);
                        }
                    } else {
                        GameCanvas.spriteList.addSprite(getX(0) + 24, getY(0), (short) 301, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 9);
                    }
                    GameCanvas.effectList.addSprite(getX(0), getY(0), (short) 102, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 0);
                    itemCounts[1] = (byte) (itemCounts[1] - 1);
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
                // Key 7 puts out a type 305 mount, but only in the swim states. The spawn point
                // moves 10 pixels away from any wall found 10 pixels beyond the box on each side.
                // Blocked above moves it down and blocked below moves it up, so both together
                // cancel out.
                if (keyCode == Canvas.KEY_NUM7 && getState(0) >= 21 && getState(0) <= 24) {
                    if (itemCounts[2] <= 0) {
                        return;
                    }
                    int anchorCheckX = getX(0) + getBoxX(0);
                    int anchorCheckY = getY(0) + getBoxY(0);
                    byte sw = getBoxWidth(0);
                    byte sh = getBoxHeight(0);
                    int spawnX = getX(0);
                    int spawnY = getY(0);
                    if (isBlocked(anchorCheckX, anchorCheckY - 10, (byte) 0) || isBlocked(anchorCheckX + sw, anchorCheckY - 10, (byte) 0)) {
                        spawnY += 10;
                    }
                    if (isBlocked(anchorCheckX, anchorCheckY + sh + 10, (byte) 0) || isBlocked(anchorCheckX + sw, anchorCheckY + sh + 10, (byte) 0)) {
                        spawnY -= 10;
                    }
                    if (isBlocked(anchorCheckX - 10, anchorCheckY, (byte) 0) || isBlocked(anchorCheckX - 10, anchorCheckY + sh, (byte) 0)) {
                        spawnX += 10;
                    }
                    if (isBlocked(anchorCheckX + sw + 10, anchorCheckY, (byte) 0) || isBlocked(anchorCheckX + sw + 10, anchorCheckY + sh, (byte) 0)) {
                        spawnX -= 10;
                    }
                    GameCanvas.spriteList.addSprite(spawnX, spawnY, (short) 305, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 5);
                    GameCanvas.effectList.addSprite(getX(0), getY(0), (short) 102, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 0);
                    itemCounts[2] = (byte) (itemCounts[2] - 1);
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
                // Key 9 puts out a type 307 mount at the hero's position, from standing, idle or
                // walk.
                if (keyCode == Canvas.KEY_NUM9 && (getState(0) < 5 || getState(0) == stateIdleAlt)) {
                    if (itemCounts[3] <= 0) {
                        return;
                    }
                    GameCanvas.spriteList.addSprite(getX(0), getY(0), (short) 307, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 8);
                    GameCanvas.effectList.addSprite(getX(0), getY(0), (short) 102, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 0);
                    itemCounts[3] = (byte) (itemCounts[3] - 1);
                    setState(0, stateRide, 0);
                    keyCode = 0;
                }
            }
            // Key 1 uses a heal item, in both riding and normal play. Without a mount it heals the
            // hero only when hurt: 250 of 300 becomes 300, and one item is spent. With a mount it
            // reads the max HP from data cell 2. A gap of 100 or less fills it and a larger gap
            // adds 100. An item is spent only if the mount was hurt.
            if (keyCode == Canvas.KEY_NUM1) {
                if (itemCounts[0] <= 0) {
                    return;
                }
                if (carriedSprite == -1) {
                    if (heroHp < heroMaxHp) {
                        itemCounts[0] = (byte) (itemCounts[0] - 1);
                        heroHp += healAmount;
                        if (heroHp > heroMaxHp) {
                            heroHp = heroMaxHp;
                        }
                    }
                } else {
                    short spriteData = GameCanvas.spriteList.getDataIndex(carriedSprite);
                    if (GameCanvas.spriteList.getHp(carriedSprite) < GameUtil.getShortCell(spriteData, 2)) {
                        if (GameUtil.getShortCell(spriteData, 2) - GameCanvas.spriteList.getHp(carriedSprite) <= healAmount) {
                            GameCanvas.spriteList.setHp(carriedSprite, GameUtil.getShortCell(spriteData, 2));
                        } else {
                            GameCanvas.spriteList.setHp(carriedSprite, GameCanvas.spriteList.getHp(carriedSprite) + healAmount);
                        }
                        itemCounts[0] = (byte) (itemCounts[0] - 1);
                    }
                }
                keyCode = 0;
            }
            keyCode = 0;
        } catch (Exception ex) {
            System.out.println("HeroKeyPress=" + ex.toString());
        }
    }

    /**
     * Draws the puzzle over the scene when active. The board is centred at alpha 190, then each
     * target cell is drawn at alpha 127 from puzzleCell: the left half for 1 and the right half
     * for 2. Cell i sits at column i % 3 and row i / 3, 32 pixels apart with a 6-pixel margin, so
     * cell 5 lands at (dx + 70, dy + 38).
     */
    public void paintPuzzle(Graphics g) {
        if (!puzzleActive) {
            return;
        }
        g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        int dx = (GameUtil.canvasWidth - puzzleImage.getWidth()) / 2;
        int dy = (GameUtil.canvasHeight - puzzleImage.getHeight()) / 2;
        GameUtil.drawImageAlpha(g, puzzleImage, dx, dy, 0, 0, puzzleImage.getWidth(), puzzleImage.getHeight(), 0, 0, 190);
        for (int i = 0; i < puzzleState[puzzleIndex].length; i++) {
            if (puzzleState[puzzleIndex][i] == 1) {
                GameUtil.drawImageAlpha(g, puzzleCell, dx + 6 + (i % 3) * 32, dy + 6 + (i / 3) * 32, 0, 0, 32, 32, 0, 0, 127);
            } else if (puzzleState[puzzleIndex][i] == 2) {
                GameUtil.drawImageAlpha(g, puzzleCell, dx + 6 + (i % 3) * 32, dy + 6 + (i / 3) * 32, 32, 0, 32, 32, 0, 0, 127);
            }
        }
    }

    /**
     * Starts a new puzzle. Pattern 0 gets one target per row and pattern 1 two different targets
     * per row, all picked at random. Math.abs of nextInt() % 3 gives 0 to 2, since the remainder
     * keeps the sign. A pick of 1 in row 1 marks cell 4.
     */
    public void initPuzzle() {
        puzzleActive = true;
        puzzleMoves = 0;
        puzzleIndex = 0;
        puzzleState = null;
        puzzleState = new byte[2][9];
        for (int row = 0; row < 3; row++) {
            puzzleState[0][Math.abs(random.nextInt() % 3) + row * 3] = 1;
            puzzleState[1][Math.abs(random.nextInt() % 3) + row * 3] = 1;
            // the second pattern gets one more marked cell in this row
            while (true) {
                int pick = Math.abs(random.nextInt() % 3) + row * 3;
                if (puzzleState[1][pick] != 1) {
                    puzzleState[1][pick] = 1;
                    break;
                }
            }
        }
    }

    /**
     * When the hero is in stateIdleAlt, picks one of three idle poses at random and queues
     * stateIdleAlt after it, so idle time cycles through poses. It also removes any non-hero index
     * that is in state 1.
     */
    public void updateWander(int index) {
        if (getState(0) == stateIdleAlt) {
            switch (Math.abs(random.nextInt() % 3)) {
                case 0:
                    setState(0, stateStand, 0);
                    break;

                case 1:
                    setState(0, stateIdlePose1, 0);
                    break;

                case 2:
                    setState(0, stateIdlePose2, 0);
                    break;

                default:
                    break;
            }
            setNextState(0, stateIdleAlt);
        }
        if (index != 0 && getState(index) == 1) {
            setRemoved(index, true);
        }
    }

    /**
     * Per-frame update for one index of this list. Index 0 gets the full hero update. Every call
     * also checks the focus sprite, runs the respawn queue and animates non-hero indexes. Errors
     * are printed and end the call.
     */
    public void updateHero(int index) {
        try {
            // With GameCanvas.state 0, only the walk drift and the animation run: 2 pixels left
            // when unflipped and 3 pixels right when flipped.
            if (GameCanvas.state == 0) {
                if (!isFlipped(0) && getState(0) == stateWalk) {
                    setPosition(0, getX(0) - 2, getY(0));
                } else if (isFlipped(0) && getState(0) == stateWalk) {
                    setPosition(0, getX(0) + 3, getY(0));
                }
                animate(0);
                return;
            }
            if (index == 0) {
                // With shopOption 1 and no shield, outside the stage menu, jx and lv1, the shield
                // page opens. openShop(6) sets shopState 2 and itemCursor 6 again on every call
                // while these conditions hold.
                if (GameUtil.shopOption == 1 && shieldFlag == 0 && !GameUtil.midiPrefix.equals("gmenu") && !GameUtil.midiPrefix.equals("jx") && !GameUtil.midiPrefix.equals("lv1")) {
                    openShop(6);
                }
                if (escapeTimer != 0) {
                    escapeTimer = (byte) (escapeTimer + 1);
                }
                if (escapeTimer > 50 && !GameUtil.midiPrefix.equals("boss")) {
                    GameCanvas.loading = true;
                    GameUtil.midiPrefix = "gmenu";
                }
                if (hitCooldown != 0) {
                    hitCooldown = (byte) (hitCooldown + 1);
                }
                if (hitCooldown > 50) {
                    hitCooldown = 0;
                }
                // Clears a carried or focused index once that sprite is removed or out of range,
                // so -1 means none in the code below. An open puzzle keeps its focused sprite.
                if (carriedSprite != -1 && (GameCanvas.spriteList.isRemoved(carriedSprite) || !GameUtil.isInAttackRange(GameCanvas.spriteList, carriedSprite))) {
                    carriedSprite = -1;
                }
                if (focusedSprite != -1 && !puzzleActive && (GameCanvas.spriteList.isRemoved(focusedSprite) || !GameUtil.isInAttackRange(GameCanvas.spriteList, focusedSprite))) {
                    focusedSprite = -1;
                }
                if (actionHeld != -1) {
                    actionHeld = (byte) (actionHeld + 1);
                }
                // Riding pins the hero above the mount: 54 pixels up on a 301 and 34 pixels up on
                // a 305 or 307. It also sits 5 pixels toward the back, at x - 5 for an unflipped
                // mount and x + 5 for a flipped one.
                if (getState(0) == stateRide && carriedSprite != -1) {
                    if (GameCanvas.spriteList.getType(carriedSprite) == 301) {
                        if (!GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) - 5, GameCanvas.spriteList.getY(carriedSprite) - 54);
                        } else {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) + 5, GameCanvas.spriteList.getY(carriedSprite) - 54);
                        }
                    } else if (GameCanvas.spriteList.getType(carriedSprite) == 305) {
                        if (!GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) - 5, GameCanvas.spriteList.getY(carriedSprite) - 34);
                        } else {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) + 5, GameCanvas.spriteList.getY(carriedSprite) - 34);
                        }
                    } else if (GameCanvas.spriteList.getType(carriedSprite) == 307) {
                        if (!GameCanvas.spriteList.isFlipped(carriedSprite)) {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) - 5, GameCanvas.spriteList.getY(carriedSprite) - 34);
                        } else {
                            setPosition(0, GameCanvas.spriteList.getX(carriedSprite) + 5, GameCanvas.spriteList.getY(carriedSprite) - 34);
                        }
                    }
                }
                // The camera scroll is chosen from the position before this frame's step, then the
                // hero animates and collision runs. updateShake comes last and replaces the
                // vertical scroll while a shake runs.
                centerCamera();
                animate(index);
                moveWithCollision();
                updateShake();
                // Arms fall tracking when the hero is in jump, double jump, fall or fast fall with neither
                // lower corner over ground, and remembers the start height.
                if (!jumpArmed && !probeBelowLeft() && !probeBelowRight() && (getState(0) == stateJump || getState(0) == stateDoubleJump || getState(0) == stateFall || getState(0) == stateFastFall)) {
                    jumpArmed = true;
                    jumpStartX = (short) getX(0);
                    jumpStartY = (short) getY(0);
                    System.out.println("Jump==" + jumpStartY);
                } else if (jumpArmed && (getState(0) == stateLand || getState(0) == stateIdleAlt || getState(0) < 5)) {
                    jumpArmed = false;
                    // a fall of more than 200 pixels is fatal
                    if (getY(0) > jumpStartY + 200) {
                        setState(0, stateDead, 0);
                        deathRadius = 0;
                    }
                }
                // Entering water cancels the tracking, so a long drop into water is not fatal.
                if (jumpArmed && getState(0) >= 21 && getState(0) <= 24) {
                    jumpArmed = false;
                }
                // Spawns type 117 particles every fifth frame in states 21 to 24 or while carrying
                // a 305, plus one every frame while that 305 is in state 6. bubbleTick runs 1 to
                // 100, and 0 means inactive.
                if ((getState(0) >= 21 && getState(0) <= 24) || carriedSprite != -1 && GameCanvas.spriteList.getType(carriedSprite) == 305) {
                    if (carriedSprite != -1 && GameCanvas.spriteList.getType(carriedSprite) == 305 && GameCanvas.spriteList.getState(carriedSprite) == 6) {
                        GameCanvas.spriteList.addSprite(getX(0) + getBoxX(0) + random.nextInt() % 10, getY(0) + getBoxY(0) + getBoxHeight(0) / 2 + random.nextInt() % 10, (short) 117, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) Math.abs(random.nextInt() % 4));
                    }
                    bubbleTick = (byte) (bubbleTick + 1);
                    if (bubbleTick > 100) {
                        bubbleTick = 1;
                    }
                    if (bubbleTick % 5 == 0) {
                        GameCanvas.spriteList.addSprite(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + random.nextInt() % 20, getY(0) + getBoxY(0) + getBoxHeight(0) / 2 + random.nextInt() % 10, (short) 117, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) Math.abs(random.nextInt() % 4));
                    }
                } else {
                    bubbleTick = 0;
                }
            }
            // Removes the focus sprite once its box has fully left the screen on the side it
            // faces: past the left edge when flipped, past the right edge when unflipped.
            if (focusIndex != -1 && index == focusIndex && ((isFlipped(index) && getX(index) + getBoxX(index) + getBoxWidth(index) - Arena.getCameraX() < 0) || (!isFlipped(index) && getX(index) + getBoxX(index) - Arena.getCameraX() > GameUtil.canvasWidth))) {
                setRemoved(index, true);
            }
            // focusIndex follows the last live non-hero index processed.
            if (index != 0 && !isRemoved(index)) {
                focusIndex = (short) index;
            }
            if (index != 0 && !isRemoved(index)) {
                System.out.println("Index====" + index);
            }
            // Respawn queue; in jx only type 301 rows count. The loop runs on every updateHero
            // call, not only for index 0, so a row counts once per processed index. After a row
            // passes 200, its sprite is re-added at the stored place with effect 102 and the row
            // is emptied.
            for (int i = 0; i < slotTable.length; i++) {
                if (slotTable[i][0] != -1 && (!GameUtil.midiPrefix.equals("jx") || (GameUtil.midiPrefix.equals("jx") && slotTable[i][0] == 301))) {
                    slotTable[i][4] = (short) (slotTable[i][4] + 1);
                    if (slotTable[i][4] > 200) {
                        if (slotTable[i][5] == 0) {
                            GameCanvas.backSpriteList.addSprite(slotTable[i][2], slotTable[i][3], slotTable[i][0], (byte) slotTable[i][1], (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                        } else {
                            GameCanvas.spriteList.addSprite(slotTable[i][2], slotTable[i][3], slotTable[i][0], (byte) slotTable[i][1], (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                        }
                        GameCanvas.effectList.addSprite(slotTable[i][2], slotTable[i][3], (short) 102, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
                        slotTable[i][0] = -1;
                    }
                }
            }
            if (index != 0) {
                animate(index);
            }
        } catch (Exception ex) {
            System.out.println("HeroMove=" + ex.toString());
        }
    }

    /**
     * The collision probes sample the hero box at the horizontal position after the next step,
     * with getSpeedX added. This one is the upper-left corner, probe id 0. The ids matter only for
     * isBlocked's tile-3 rule.
     */
    private boolean probeUpLeft() {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0), (byte) 0);
    }

    /**
     * Lower-left corner at the box bottom, id 2; true means that foot is inside something solid.
     */
    public boolean probeDownLeft() {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte) 2);
    }

    private boolean probeUpRight() {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0), (byte) 1);
    }

    public boolean probeDownRight() {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte) 3);
    }

    /**
     * One pixel below the lower-left corner, id 4; true means there is ground under that foot.
     */
    private boolean probeBelowLeft() {
        return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte) 4);
    }

    private boolean probeBelowRight() {
        return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte) 5);
    }

    /**
     * Extra probes by number: 1 is top centre, 2 bottom centre, and 3 and 4 the left and right
     * sides 8 pixels above the bottom. 5 is the centre 8 pixels above the bottom, 6 one pixel
     * below the bottom centre, and 7 and 8 the left and right sides at mid-height. They pass ids 6
     * to 13, and any other number returns false.
     */
    public boolean probeDirection(byte direction) {
        if (direction == 1) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0), (byte) 6);
        }
        if (direction == 2) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0), (byte) 7);
        }
        if (direction == 3) {
            return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte) 8);
        }
        if (direction == 4) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte) 9);
        }
        if (direction == 5) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) - 8, (byte) 10);
        }
        if (direction == 6) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) / 2 + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) + 1, (byte) 11);
        }
        if (direction == 7) {
            return isBlocked(getX(0) + getBoxX(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2, (byte) 12);
        }
        if (direction == 8) {
            return isBlocked(getX(0) + getBoxX(0) + getBoxWidth(0) + getSpeedX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2, (byte) 13);
        }
        return false;
    }

    /**
     * Tests one probe point for the hero. probeId is passed by the probe methods, and it only
     * matters for tile 3.
     */
    public boolean isBlocked(int x, int y, byte probeId) {
        // Points left of or above the map, beyond the map size, or past the right or bottom of the
        // screen count as blocked, so the screen edge stops the hero. Points that toScreenX or
        // toScreenY places left of or above the screen count as open.
        try {
            if (x < 0 || y < 0) {
                return true;
            }
            if (x - Arena.getCameraX() >= GameUtil.canvasWidth) {
                return true;
            }
            if (y - Arena.getCameraY() >= GameUtil.canvasHeight || x >= Arena.getMapWidth() || y >= Arena.getMapHeight()) {
                return true;
            }
            if (Arena.toScreenX(x) < 0) {
                return false;
            }
            if (Arena.toScreenX(x) > GameUtil.canvasWidth) {
                return false;
            }
            if (Arena.toScreenY(y) < 0) {
                return false;
            }
            if (Arena.toScreenY(y) > GameUtil.canvasHeight) {
                return false;
            }
            // tile 1 is solid from every side
            if (Arena.getTile(x, y) == 1) {
                return true;
            }
            // tile 3 only blocks lower probes while not moving upwards
            if (getSpeedY(0) > 0 || getSpeedY(0) == 0) {
                if (probeId == 4 || probeId == 5 || probeId == 11 || probeId == 2 || probeId == 3 || probeId == 7) {
                    // A tile-3 point blocks only at the top of its column. The tile 10 pixels
                    // above must be neither 1 nor 3, and the tile 20 pixels above must not be 1.
                    // With two tile-3 cells stacked, the lower one has a 3 above it, so the hero
                    // passes through it.
                    if (Arena.getTile(x, y) != 3) {
                        return false;
                    }
                    if (Arena.getTile(x, y - 10) == 1) {
                        return false;
                    }
                    if (Arena.getTile(x, y - 20) == 1) {
                        return false;
                    }
                    if (Arena.getTile(x, y - 10) == 3) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            System.out.println("playisWith:" + ex.toString());
            return false;
        }
    }

    /**
     * Applies map collision to the step the hero has just taken. It undoes or snaps the position
     * and switches between swim, land, hang and fall states. It returns true when a sideways or
     * vertical step was undone. Attack and strike skip all of this and return false.
     */
    public boolean moveWithCollision() {
        boolean stepUndone = false;
        if (getState(0) == stateAttack || getState(0) == stateStrike) {
            return false;
        }
        try {
            // Tile 2 at mid-height on either side switches a falling or grounded hero into
            // stateSwim, which is in the 21 to 24 group. A hero already in stateSwimDown is left as it
            // is.
            if (Arena.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2
                    || Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) == 2) {
                if ((getSpeedY(0) > 0 || getState(0) < 5 || getState(0) == stateIdleAlt) && getState(0) != stateSwimDown) {
                    setState(0, stateSwim, 0);
                }
            }
            // In the swim states, a step into a wall or floor is undone on each axis, and the
            // checks further down do not run.
            if (getState(0) > 20 && getState(0) < 25) {
                if (getSpeedY(0) > 0 && (probeBelowLeft() || probeBelowRight()) || getSpeedY(0) < 0 && (probeUpLeft() || probeUpRight())) {
                    setPosition(0, getX(0), getY(0) - getSpeedY(0));
                    stepUndone = true;
                }
                if (getSpeedX(0) > 0 && (probeUpRight() || probeDownRight()) || getSpeedX(0) < 0 && (probeUpLeft() || probeDownLeft())) {
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    stepUndone = true;
                }
                // Losing tile 2 at mid-height on both sides while in stateSwimUp ends the swim up in
                // stateJump.
                if (getState(0) == stateSwimUp) {
                    if (Arena.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2) {
                        if (Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2) {
                            setState(0, stateJump, 0);
                        }
                        return stepUndone;
                    }
                }
                return stepUndone;
            }
            // inWater means tile 2 at mid-height on either side.
            if (Arena.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2) {
                if (Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2) {
                    inWater = false;
                } else {
                    inWater = true;
                }
            } else {
                inWater = true;
            }
            // Moving up, a sideways step is undone when the leading upper corner hits a wall while
            // the top centre is clear. If any top probe is blocked, the box top moves to 1 pixel
            // below the next tile row. If toTile gives 6, the top goes to 7 * 16 + 1 = 113.
            if (getSpeedY(0) < 0) {
                if (getSpeedX(0) > 0 && (probeUpRight() && !probeDirection((byte) 1) || probeUpRight() && (probeDirection((byte) 4) || probeDownRight()) && !probeDirection((byte) 1) && !probeUpLeft())) {
                    stepUndone = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
                if (getSpeedX(0) < 0 && (probeUpLeft() && !probeDirection((byte) 1) || probeUpLeft() && (probeDirection((byte) 3) || probeDownLeft()) && !probeDirection((byte) 1) && !probeUpRight())) {
                    stepUndone = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
                if (probeUpLeft() || probeDirection((byte) 1) || probeUpRight()) {
                    int heroX = getX(0);
                    setPosition(0, heroX, (Arena.toTile(getY(0) + getBoxY(0)) + 1) * 16 + 1 - getBoxY(0));
                }
            } else if (getSpeedY(0) > 0) {
                // When falling while crouched with the side key held, a wall on that side pushes
                // the hero back 2 extra pixels. This cancels the 2-pixel nudge that handleKeys
                // applies in stateFastFall.
                if ((getSpeedX(0) > 0 || getState(0) == stateFastFall && rightHeld == 0) && (probeDirection((byte) 4) || probeUpRight()) && !probeDirection((byte) 2) && !probeDownLeft()) {
                    stepUndone = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    if (getState(0) == stateFastFall && rightHeld == 0) {
                        setPosition(0, getX(0) - 2, getY(0));
                    }
                }
                if ((getSpeedX(0) < 0 || getState(0) == stateFastFall && leftHeld == 0) && (probeDirection((byte) 3) || probeUpLeft()) && !probeDirection((byte) 2) && !probeDownRight()) {
                    stepUndone = true;
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    if (getState(0) == stateFastFall && leftHeld == 0) {
                        setPosition(0, getX(0) + 2, getY(0));
                    }
                }
                // Touchdown happens with ground one pixel below the centre, or below the foot on
                // the facing side when that side is not against a wall.
                if (probeDirection((byte) 6) || (isFlipped(0) && probeBelowLeft() && !probeDirection((byte) 3)) || (!isFlipped(0) && probeBelowRight() && !probeDirection((byte) 4))) {
                    // Only hang drop, fall and fast fall turn into stateLand on touchdown. Every other
                    // state keeps playing and only has its feet snapped.
                    if (!inWater && (getState(0) == stateHangDrop || getState(0) == stateFall || getState(0) == stateFastFall)) {
                        setState(0, stateLand, 0);
                    }
                    // snap the feet onto the top of the tile below
                    setPosition(0, getX(0), (getY(0) + getBoxY(0) + getBoxHeight(0) + 1) / 16 * 16 - 1 - getBoxHeight(0) - getBoxY(0));
                }
                // Falling with both upper corners on tile 4 and down not held grabs a hang. The
                // box top snaps to its tile row, so 70 becomes 64, and the state becomes
                // stateHang.
                if (Arena.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0)) == 4) {
                    if (Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0)) == 4 && downHeld == -1) {
                        setPosition(0, getX(0), (getY(0) + getBoxY(0)) / 16 * 16 - getBoxY(0));
                        setState(0, stateHang, 0);
                    }
                }
            }
            // Final sideways check for any state: a blocked side probe in the moving direction
            // undoes the whole x step.
            if (getSpeedX(0) > 0) {
                if (probeDirection((byte) 4) || probeDownRight() || probeUpRight() || probeDirection((byte) 4) || probeDownRight()) {
                    stepUndone = true;
                    System.out.println("vx>0");
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
            } else if (getSpeedX(0) < 0 && (probeDirection((byte) 3) || probeDownLeft() || probeUpLeft() || probeDirection((byte) 3) || probeDownLeft())) {
                stepUndone = true;
                System.out.println("vx<0");
                setPosition(0, getX(0) - getSpeedX(0), getY(0));
            }
            // In stateHangMove the hero may move sideways only while the leading upper corner is on
            // tile 4. Otherwise the step is undone.
            if (getState(0) == stateHangMove) {
                if (getSpeedX(0) < 0) {
                    if (Arena.getTile(getX(0) + getBoxX(0), getY(0) + getBoxY(0)) != 4) {
                        setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    }
                }
                if (getSpeedX(0) > 0) {
                    if (Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0), getY(0) + getBoxY(0)) != 4) {
                        setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    }
                }
            }
            // With no vertical speed, a foot that is both inside and just below solid ground, away
            // from a wall, lifts the hero onto the tile top as a landing does. A box bottom at 130
            // moves to 127.
            if (getSpeedY(0) == 0 && (probeDownLeft() && probeBelowLeft() && !probeDirection((byte) 3) || probeDownRight() && probeBelowRight() && !probeDirection((byte) 4))) {
                setPosition(0, getX(0), (getY(0) + getBoxY(0) + getBoxHeight(0) + 1) / 16 * 16 - 1 - getBoxHeight(0) - getBoxY(0));
            }
            // The hero starts falling (stateFall) when no foot probe finds ground and it is not on
            // tile 2. This happens only while supportSprite is -1.
            if (supportSprite == -1 && (getState(0) < 5 || getState(0) == stateAttack || getState(0) == stateStrike || getState(0) == stateIdleAlt) && !probeBelowLeft() && !probeBelowRight() && !probeDirection((byte) 6)) {
                if (Arena.getTile(getX(0) + getBoxX(0) + getBoxWidth(0) / 2, getY(0) + getBoxY(0) + getBoxHeight(0) / 2) != 2 && !inWater) {
                    setState(0, stateFall, 0);
                }
            }
        } catch (Exception ex) {
            System.out.println("HeroWithMap=" + ex.toString());
        }
        return stepUndone;
    }

    /**
     * Scrolls the camera toward the hero when the hero leaves a 20-pixel band around the screen
     * centre, by at most 8 pixels a frame on each axis. Scroll is set to 0 first, so inside the
     * band the camera holds still. On a 176-wide canvas the band is 78 to 98, so a hero at screen
     * x 120 scrolls 8 and one at 101 scrolls 3.
     */
    private void centerCamera() {
        Arena.setScrollX(0);
        Arena.setScrollY(0);
        if (getX(0) - Arena.getCameraX() > GameUtil.canvasWidth / 2 + 10) {
            if (getX(0) - Arena.getCameraX() - (GameUtil.canvasWidth / 2 + 10) > 8) {
                Arena.setScrollX(8);
            } else {
                Arena.setScrollX(getX(0) - Arena.getCameraX() - (GameUtil.canvasWidth / 2 + 10));
            }
        } else if (getX(0) - Arena.getCameraX() < GameUtil.canvasWidth / 2 - 10) {
            if (getX(0) - Arena.getCameraX() - (GameUtil.canvasWidth / 2 - 10) < -8) {
                Arena.setScrollX(-8);
            } else {
                Arena.setScrollX(getX(0) - Arena.getCameraX() - (GameUtil.canvasWidth / 2 - 10));
            }
        }
        if (getY(0) - Arena.getCameraY() > GameUtil.canvasHeight / 2 + 10) {
            if (getY(0) - Arena.getCameraY() - (GameUtil.canvasHeight / 2 + 10) > 8) {
                Arena.setScrollY(8);
            } else {
                Arena.setScrollY(getY(0) - Arena.getCameraY() - (GameUtil.canvasHeight / 2 + 10));
            }
        } else if (getY(0) - Arena.getCameraY() < GameUtil.canvasHeight / 2 - 10) {
            if (getY(0) - Arena.getCameraY() - (GameUtil.canvasHeight / 2 - 10) < -8) {
                Arena.setScrollY(-8);
            } else {
                Arena.setScrollY(getY(0) - Arena.getCameraY() - (GameUtil.canvasHeight / 2 - 10));
            }
        }
    }

    /**
     * Applies damage points of damage, to the carried sprite if there is one and otherwise to
     * the hero. Nothing happens during hitCooldown or after death. In jx the hero still reacts but
     * loses no HP.
     */
    public void damageHero(int damage) {
        if (hitCooldown != 0) {
            return;
        }
        if (getState(0) == stateDead) {
            return;
        }
        int damageX = 0;
        int damageY = 0;
        if (carriedSprite == -1) {
            damageX = getX(0);
            damageY = getY(0);
            // Without a mount, stateRide takes no damage and starts no cooldown, but the hit
            // effect at the end still plays.
            if (hitCooldown == 0 && getState(0) != stateDead && getState(0) != stateRide) {
                if (getState(0) != stateHurt) {
                    setState(0, stateHurt, 0);
                }
                if (!GameUtil.midiPrefix.equals("jx")) {
                    heroHp = (short) (heroHp - damage);
                }
                // HP stops at 0 and the hero dies; deathRadius 0 starts the circle in paintHud.
                if (heroHp <= 0) {
                    heroHp = 0;
                    setState(0, stateDead, 0);
                    deathRadius = 0;
                }
                hitCooldown = 1;
            }
        } else {
            damageX = GameCanvas.spriteList.getX(carriedSprite);
            damageY = GameCanvas.spriteList.getY(carriedSprite);
            if (hitCooldown == 0 && getState(0) != stateDead) {
                // When the carried sprite's HP reaches 0 it is removed. The hero then drops into
                // stateSwim for type 305, or stateJump for other types.
                GameCanvas.spriteList.setHp(carriedSprite, GameCanvas.spriteList.getHp(carriedSprite) - damage);
                if (GameCanvas.spriteList.getHp(carriedSprite) <= 0) {
                    GameCanvas.spriteList.setRemoved(carriedSprite, true);
                    if (GameCanvas.spriteList.getType(carriedSprite) != 305) {
                        setState(0, stateJump, 0);
                    } else {
                        setState(0, stateSwim, 0);
                    }
                    carriedSprite = -1;
                }
                hitCooldown = 1;
            }
        }
        // Effect 100 marks each hit that passed the two early returns, at the position of the hero
        // or the mount.
        GameCanvas.effectList.addSprite(damageX, damageY, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Draws a 47 by 6 bar filled in proportion to current / max, with a 1-pixel line under the
     * fill and a current/max label in digit glyphs. The ratio is taken in thousandths so integer
     * division keeps precision: 150 of 300 gives 500, which fills 23 pixels. A max of 0 leaves the
     * bar empty.
     */
    public void drawProgressBar(Graphics g, int x, int y, int current, int max, int theme) {
        int fillColor = 15537243;
        int borderColor = 10354745;
        final int barWidth = 47;
        final int barHeight = 6;
        if (theme == 1) {
            fillColor = 16760862;
            borderColor = 9856267;
        }
        int percent = 0;
        if (max > 0) {
            percent = current * 1000 / max;
        }
        int fill = percent * barWidth / 1000;
        // The label takes 4 pixels per character. "150/300" has 7 characters, or 28 pixels, so it
        // starts (47 - 28) / 2 = 9 pixels in. Each digit uses its own frame of progressNumImage,
        // and '/' uses frame 10.
        int labelW = (String.valueOf(current).length() + String.valueOf(max).length() + 1) * 4;
        int labelOffset = (barWidth - labelW) / 2;
        String label = current + "/" + max;
        g.setColor(fillColor);
        g.fillRect(x, y, fill, barHeight);
        g.setColor(borderColor);
        g.fillRect(x, y + barHeight, fill, 1);
        for (int i = 0; i < label.length(); i++) {
            g.setClip(x + i * 3, y + 2, 3, 5);
            if (label.substring(i, i + 1).equals("/")) {
                GameUtil.drawTiledImage(g, progressNumImage, x + labelOffset + i * 4, y + 1, 3, 5, 10, 1);
            } else {
                GameUtil.drawTiledImage(g, progressNumImage, x + labelOffset + i * 4, y + 1, 3, 5, Integer.parseInt(label.substring(i, i + 1)), 1);
            }
        }
    }

    /**
     * Draws the HUD: the top panel with the hero's HP, item icons with counts along the bottom,
     * the puzzle, the mount panel, the soft-key arrow in state 1 and the death screen. Counts
     * above their caps are lowered here, so drawing also clamps the stored values.
     */
    public void paintHud(Graphics g) {
        try {
            g.drawImage(backImage, 0, panelOffset, 0);
            g.drawImage(headImage, 13, 1 + panelOffset, 0);
            drawProgressBar(g, 44, 12 + panelOffset, heroHp, heroMaxHp, 0);
            // Icons come from uiIcon in 16-pixel frames. The clip keeps one cell and the image is
            // shifted by frame * 16, giving frames 0, 1, 3 and 2 for counts 0 to 3.
            g.setClip(20, GameUtil.canvasHeight - 20, 16, 16);
            g.drawImage(uiIcon, 20, GameUtil.canvasHeight - 20, 0);
            if (itemCounts[0] > 99) {
                itemCounts[0] = 99;
            }
            drawNumber(g, itemCounts[0], 36, GameUtil.canvasHeight - 17);
            g.setClip(GameUtil.canvasWidth - 104, GameUtil.canvasHeight - 20, 16, 16);
            g.drawImage(uiIcon, GameUtil.canvasWidth - 104 - 16, GameUtil.canvasHeight - 20, 0);
            if (itemCounts[1] > 9) {
                itemCounts[1] = 9;
            }
            drawNumber(g, itemCounts[1], GameUtil.canvasWidth - 104 + 17, GameUtil.canvasHeight - 17);
            g.setClip(GameUtil.canvasWidth - 76, GameUtil.canvasHeight - 20, 16, 16);
            g.drawImage(uiIcon, GameUtil.canvasWidth - 76 - 48, GameUtil.canvasHeight - 20, 0);
            if (itemCounts[2] > 9) {
                itemCounts[2] = 9;
            }
            drawNumber(g, itemCounts[2], GameUtil.canvasWidth - 76 + 17, GameUtil.canvasHeight - 17);
            g.setClip(GameUtil.canvasWidth - 48, GameUtil.canvasHeight - 20, 16, 16);
            g.drawImage(uiIcon, GameUtil.canvasWidth - 48 - 32, GameUtil.canvasHeight - 20, 0);
            if (itemCounts[3] > 9) {
                itemCounts[3] = 9;
            }
            drawNumber(g, itemCounts[3], GameUtil.canvasWidth - 48 + 17, GameUtil.canvasHeight - 17);
            paintPuzzle(g);
            // With a mount, the hero panel slides up 8 pixels a frame to -56, which takes 7
            // frames, while a mount panel slides down from above to 0. Without a mount, the hero
            // panel slides back. The mount's max HP comes from data cell 2, and its portrait is a
            // slice of hpIcon chosen by type.
            if (carriedSprite != -1) {
                if (panelOffset > -56) {
                    panelOffset = (byte) (panelOffset - 8);
                }
                int imgW = 0;
                int imgX = 0;
                short spriteData = GameCanvas.spriteList.getDataIndex(carriedSprite);
                short spriteHp = GameCanvas.spriteList.getHp(carriedSprite);
                short spriteMax = GameUtil.getShortCell(spriteData, 2);
                g.drawImage(backImage, 0, -56 - panelOffset, 0);
                if (GameUtil.getShortCell(spriteData, 0) == 301) {
                    imgW = 24;
                    imgX = 0;
                } else if (GameUtil.getShortCell(spriteData, 0) == 305) {
                    imgW = 28;
                    imgX = 76;
                } else if (GameUtil.getShortCell(spriteData, 0) == 307) {
                    imgW = 25;
                    imgX = 129;
                }
                g.setClip(15, -57 - panelOffset, imgW, hpIcon.getHeight());
                g.drawImage(hpIcon, 15 - imgX, -57 - panelOffset, 0);
                g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                drawProgressBar(g, 44, -44 - panelOffset, spriteHp, spriteMax, 0);
            } else if (panelOffset < 0) {
                panelOffset = (byte) (panelOffset + 8);
            }
            panelTick = (byte) (panelTick + 1);
            if (panelTick > 3) {
                panelTick = 0;
            }
            // In state 1 the soft-key arrow bobs by panelTick, in the left corner when telType is
            // below 2 and in the right corner otherwise.
            if (GameCanvas.state == 1) {
                if (GameUtil.telType < 2) {
                    GameUtil.drawImageRegion(jianImage, g, 0, 0, jianImage.getWidth(), jianImage.getHeight(), 3, 2, GameUtil.canvasHeight - jianImage.getHeight() - panelTick, 0);
                } else {
                    GameUtil.drawImageRegion(jianImage, g, 0, 0, jianImage.getWidth(), jianImage.getHeight(), 3, GameUtil.canvasWidth - jianImage.getWidth() - 2, GameUtil.canvasHeight - jianImage.getHeight() - panelTick, 0);
                }
            }
            if (getState(0) == stateDead) {
                // The circle grows by 10 pixels per frame. On a 176 by 208 canvas it covers the
                // screen after 18 frames, when the radius reaches 180. deathChoice is held at 0 while
                // it grows.
                if (deathRadius < GameUtil.canvasWidth && deathRadius < GameUtil.canvasHeight) {
                    deathRadius = (short) (deathRadius + 10);
                    deathChoice = 0;
                }
                g.setColor(0, 0, 0);
                // A 360-degree fillArc in a square 2 * deathRadius wide draws a filled circle
                // centred on the screen.
                g.fillArc(GameUtil.canvasWidth / 2 - deathRadius, GameUtil.canvasHeight / 2 - deathRadius, deathRadius * 2, deathRadius * 2, 0, 360);
                if (deathRadius >= GameUtil.canvasWidth || deathRadius >= GameUtil.canvasHeight) {
                    // The arrow is drawn one fontHeight lower for deathChoice 1, next to the second
                    // line.
                    GameUtil.drawImageRegion(jianImage, g, 0, 0, jianImage.getWidth(), jianImage.getHeight(), 5, GameUtil.canvasWidth / 2 - GameUtil.fontWidth * 2 - 3 - jianImage.getHeight(), GameUtil.canvasHeight - GameUtil.fontHeight * 3 + deathChoice * GameUtil.fontHeight, 0);
                    GameUtil.drawWrappedText(g, GameUtil.textLines[15], GameUtil.canvasWidth / 2 - GameUtil.fontWidth * 2, GameUtil.canvasHeight - GameUtil.fontHeight * 3, 100, 100, 0, true);
                    GameUtil.drawWrappedText(g, GameUtil.textLines[16], GameUtil.canvasWidth / 2 - GameUtil.fontWidth * 2, GameUtil.canvasHeight - GameUtil.fontHeight * 2, 100, 100, 0, true);
                    GameUtil.drawSoftKeyIcons(g, 1);
                }
                // Once the screen is black, the hero is moved to the horizontal centre, a third of
                // the way down, and drawn on top. Both death choices then set GameCanvas.loading.
                if (deathRadius >= GameUtil.canvasWidth || deathRadius >= GameUtil.canvasHeight) {
                    setPosition(0, GameUtil.canvasWidth / 2 + Arena.getCameraX(), GameUtil.canvasHeight / 3 + Arena.getCameraY());
                    paintSprite(g, 0);
                }
            }
        } catch (Exception ex) {
            System.out.println("pantUI:" + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Draws value in 10-pixel digits from numberImage. Each digit gets a 10 by 10 clip, and the
     * strip is shifted left by digit * 10. For 47, '4' is drawn with the strip at x - 40, and '7'
     * with it at x + 10 - 70. The full clip is restored at the end.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            g.setClip(x + i * 10, y, 10, 10);
            g.drawImage(numberImage, x + i * 10 - Integer.parseInt(s.substring(i, i + 1)) * 10, y, 0);
        }
        g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
    }

    /**
     * Starts a 16-frame shake; a call while one is running is ignored.
     */
    public void startShake() {
        if (shakeActive) {
            return;
        }
        shakeActive = true;
        shakeAmount = 16;
        shakeTicks = 16;
    }

    /**
     * Shakes the screen for 16 frames, flipping the sign each frame. The amplitude is set to ticks
     * / 4 on every fourth tick, so it steps through 4, 3, 2 and 1. The 16 set by startShake is
     * overwritten before its first use. The shake pauses while the shop is open.
     */
    private void updateShake() {
        if (shakeActive && GameCanvas.gameScreen.shopState == -1) {
            Arena.updateCamera();
            if (shakeTicks % 4 == 0) {
                shakeAmount = (byte) (shakeTicks / 4);
            }
            // Ticks 16, 15, 14 and 13 give +4, -4, +4 and -4, then tick 12 sets the amplitude to
            // 3.
            if (shakeTicks % 2 == 0) {
                Arena.setScrollY(shakeAmount);
            } else {
                Arena.setScrollY(-shakeAmount);
            }
            Arena.updateCamera();
            shakeTicks = (byte) (shakeTicks - 1);
            if (shakeTicks == 0) {
                shakeActive = false;
            }
        }
    }

    /**
     * Shows text for 60 frames, and resets the line count to 0 so the next paint measures the new
     * text.
     */
    public void showMessage(int type, String text) {
        messageType = (byte) type;
        messageTimer = 0;
        messageText = text;
        messageLines = 0;
    }

    /**
     * Draws the current message until its timer passes 60, then clears it. Multi-line text gets a
     * full-width box, and a single line gets a box fitted to its length and centred.
     */
    public void paintMessage(Graphics g) {
        try {
            if (messageType == -1) {
                return;
            }
            messageTimer = (byte) (messageTimer + 1);
            if (messageTimer > 60) {
                messageType = -1;
                messageText = "";
                return;
            }
            int left = 0;
            int top = 0;
            left = 20;
            top = (GameUtil.canvasHeight - (GameUtil.fontHeight + 1) * messageLines) / 2;
            // The first drawWrappedText call measures the line count. On that frame the text is
            // drawn without its box, and top is computed as if there were 0 lines.
            if (messageLines == 0) {
                messageLines = GameUtil.drawWrappedText(g, messageText, left, top, GameUtil.canvasWidth - 40, GameUtil.canvasHeight, 0, true);
            }
            if (messageLines > 1) {
                g.setColor(3347725);
                g.fillRect(left - 10, top - 5, GameUtil.canvasWidth - 20, (GameUtil.fontHeight + 1) * messageLines + 10);
                g.setColor(15584642);
                g.fillRect(left - 10 + 1, top - 5 + 1, GameUtil.canvasWidth - 20 - 2, (GameUtil.fontHeight + 1) * messageLines + 10 - 2);
                GameUtil.drawWrappedText(g, messageText, left, top, GameUtil.canvasWidth - 40, GameUtil.canvasHeight, 0, true);
            } else {
                // A single line is measured in fixed-width cells. 6 characters with fontWidth 11
                // take 72 pixels, so on a 176-wide canvas the text starts at 52.
                left = (GameUtil.canvasWidth - (GameUtil.fontWidth + 1) * messageText.length()) / 2;
                g.setColor(3347725);
                g.fillRect(left - 10, top - 5, (GameUtil.fontWidth + 1) * messageText.length() + 20, (GameUtil.fontHeight + 1) * messageLines + 10);
                g.setColor(15584642);
                g.fillRect(left - 10 + 1, top - 5 + 1, (GameUtil.fontWidth + 1) * messageText.length() + 20 - 2, (GameUtil.fontHeight + 1) * messageLines + 10 - 2);
                GameUtil.drawWrappedText(g, messageText, left, top, GameUtil.canvasWidth - 40, GameUtil.canvasHeight, 0, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("paintMessger=" + ex.toString());
        }
    }

    /**
     * Pause-menu keys. In the list, up and down move the cursor between 0 and optionCount, and the
     * right soft key resumes. With optionBase 1, row 0 opens the shop, 1 resumes, 2 shows help, 3
     * toggles music and 4 asks to quit. With base 0, rows 0 to 3 are resume, help, music and quit.
     */
    public void handleMenuKey(int key) {
        if (GameUtil.midiPrefix.equals("jx")) {
            optionBase = 0;
        } else {
            optionBase = (byte) GameUtil.shopOption;
        }
        optionCount = (byte) (3 + optionBase);
        if (pauseMode == 0) {
            if (key == Canvas.UP) {
                if (pauseCursor > 0) {
                    pauseCursor = (byte) (pauseCursor - 1);
                }
            } else if (key == Canvas.DOWN) {
                if (pauseCursor < optionCount) {
                    pauseCursor = (byte) (pauseCursor + 1);
                }
            } else if (key == Canvas.FIRE || key == GameUtil.leftKey || key == Canvas.KEY_NUM5) {
                if (pauseCursor == (0 + optionBase)) {
                    GameCanvas.state = 1;
                    GameUtil.playMusic();
                } else if (pauseCursor == (2 + optionBase)) {
                    GameUtil.musicEnabled = !GameUtil.musicEnabled;
                    if (GameUtil.musicEnabled) {
                        GameUtil.playMusic();
                    } else {
                        GameUtil.stopMusic();
                    }
                } else if (pauseCursor == (1 + optionBase)) {
                    // Help paging is set up for textLines[0] inside the stage panel, 22 and 17
                    // pixels in from its corner, in an 85 by 85 area.
                    GameUtil.initPaging(GameUtil.textLines[0].length(), (GameUtil.canvasWidth - GameCanvas.stageScreen.packImage.getWidth()) / 2 + 22, (GameUtil.canvasHeight - GameCanvas.stageScreen.packImage.getHeight()) / 2 + 17, 85, 85);
                    pauseMode = 1;
                    pauseCursor = 0;
                } else if (pauseCursor == (3 + optionBase)) {
                    pauseMode = 2;
                } else if (pauseCursor == 0) {
                    openShop(0);
                    GameCanvas.state = 1;
                    GameUtil.playMusic();
                }
            } else if (key == GameUtil.rightKey) {
                GameCanvas.state = 1;
                GameUtil.playMusic();
            }
            return;
        } else if (pauseMode == 1) {
            // Any key turns a help page, and when there is no next page the list returns with the
            // cursor at 0.
            if (!GameUtil.pageTurn(key)) {
                pauseMode = 0;
                pauseCursor = 0;
            }
            return;
        } else if (pauseMode == 2) {
            // At the quit prompt, confirm goes to the main menu with a reload, and the right soft
            // key goes back to the list.
            if (key == Canvas.FIRE || key == GameUtil.leftKey || key == Canvas.KEY_NUM5) {
                GameCanvas.state = 0;
                MenuScreen.state = MenuScreen.STATE_MENU;
                GameCanvas.loading = true;
            } else if (key == GameUtil.rightKey) {
                pauseMode = 0;
            }
            return;
        }
    }

    /**
     * Draws the pause screen for the current pauseMode: the option rows with bobbing arrows, the
     * help page inside the stage panel, or a black screen with one centred line.
     */
    public void paintMenu(Graphics g) {
        try {
            if (GameUtil.midiPrefix.equals("jx")) {
                optionBase = 0;
            } else {
                optionBase = (byte) GameUtil.shopOption;
            }
            optionCount = (byte) (3 + optionBase);
            optionTick = (byte) (optionTick + 1);
            if (optionTick > 5) {
                optionTick = 0;
            }
            if (pauseMode == 0) {
                int itemH = optionsBg.getHeight();
                int startX = (GameUtil.canvasWidth - optionsBg.getWidth()) / 2;
                // Draws optionCount + 1 rows, each the option image's height plus 10, centred on
                // the screen. With 30-pixel rows and 4 of them on a 208-pixel canvas, the first
                // starts at (208 - 160) / 2 = 24.
                int startY = (GameUtil.canvasHeight - (itemH + 10) * (optionCount + 1)) / 2;
                for (int row = 0; row < optionCount + 1; row++) {
                    g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                    g.drawImage(optionsBg, startX, startY + (optionsBg.getHeight() + 10) * row, 0);
                    if (row == pauseCursor) {
                        g.drawImage(optionsSelect, startX - optionsSelect.getWidth() - 5 + optionTick, startY + 8 + (optionsBg.getHeight() + 10) * row, 0);
                        GameUtil.drawImageRegion(optionsSelect, g, 0, 0, optionsSelect.getWidth(), optionsSelect.getHeight(), 2, startX + optionsBg.getWidth() + 5 - optionTick, startY + 8 + (optionsBg.getHeight() + 10) * row, 0);
                    }
                    if (row == (0 + optionBase)) {
                        g.drawImage(loadText, startX + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                    } else if (row == (1 + optionBase)) {
                        g.setClip(startX + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 80, 16);
                        g.drawImage(loadText, startX - 29 + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                        g.drawImage(helpText, startX + 29 + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                    } else if (row == (2 + optionBase)) {
                        g.setClip(startX + 37, startY + 9 + (optionsBg.getHeight() + 10) * row, 45, 16);
                        g.drawImage(soundIcon, startX + 37, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                        if (!GameUtil.musicEnabled) {
                            g.setClip(startX + 29 + 37, startY + 9 + (optionsBg.getHeight() + 10) * row, 40, 16);
                            g.drawImage(soundIcon, startX + 29 - 43 + 37, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                        }
                    } else if (row == (3 + optionBase)) {
                        g.drawImage(quitIcon, startX + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                    } else if (row == 0) {
                        g.drawImage(mjIcon, startX + 29, startY + 9 + (optionsBg.getHeight() + 10) * row, 0);
                    }
                }
            } else if (pauseMode == 1) {
                int packX = (GameUtil.canvasWidth - GameCanvas.stageScreen.packImage.getWidth()) / 2;
                int packY = (GameUtil.canvasHeight - GameCanvas.stageScreen.packImage.getHeight()) / 2;
                g.drawImage(GameCanvas.stageScreen.packImage, packX, packY, 0);
                GameUtil.drawPagedText(g, GameUtil.textLines[0], 0);
            } else if (pauseMode == 2) {
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                g.setColor(16777215);
                // Anchor 17 is TOP | HCENTER, so the text is centred on the given x.
                g.drawString("返回主菜单", GameUtil.canvasWidth >> 1, GameUtil.canvasHeight >> 1, 17);
            }
            GameUtil.drawSoftKeyIcons(g, 0);
        } catch (Exception ex) {
            System.out.println("pause=" + ex.toString());
        }
    }

    /**
     * Draws the shop for the current shopState: the item list at 0, a detail text at 1 and 2, and
     * at 3 and 4 the audioPlayer purchase screen, where a completed purchase is applied.
     */
    public void paintShop(Graphics g) {
        Arena.setScrollX(0);
        Arena.setScrollY(0);
        g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        int backColor = 15912599;
        int innerColor = 4463616;
        int borderColor = 5055249;
        int outerColor = 8277038;
        int x = 0;
        int y = 0;
        short w = GameUtil.canvasWidth;
        short h = GameUtil.canvasHeight;
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(innerColor);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(backColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        int listX = 10;
        int listY = 10 + GameUtil.fontHeight + 5;
        int itemH = 25;
        int itemW = GameUtil.canvasWidth - 20;
        int listHeight = GameUtil.canvasHeight - 20;
        // Rows are 25 pixels high. On a 208-pixel canvas, 188 / 25 gives 7, which is capped to
        // totalItems 6. listY moves down by half of the 13 leftover pixels, which is 6.
        visibleItems = (byte) ((GameUtil.canvasHeight - 20) / itemH);
        if (visibleItems > totalItems) {
            visibleItems = totalItems;
        }
        listY += (listHeight - listHeight / itemH * itemH) / 2;
        if (shopState == 0) {
            GameUtil.drawStyledText(g, "秘籍商店", (short) ((GameUtil.canvasWidth - (GameUtil.fontWidth + 1) * 4) / 2), (short) listY, 0, true);
            if (itemCursor > visibleItems - 1) {
                itemCursor = (byte) (visibleItems - 1);
            }
            for (int i = 0; i < visibleItems; i++) {
                // The selected row swaps its fill and text colours.
                if (itemCursor == i) {
                    g.setColor(10379057);
                } else {
                    g.setColor(14857594);
                }
                g.fillRect(listX, listY + GameUtil.fontHeight + 5 + i * itemH, itemW, itemH - 2);
                if (itemCursor == i) {
                    g.setColor(14857594);
                } else {
                    g.setColor(10379057);
                }
                // Row labels are textLines 8 + i + itemScroll, so each scroll step shifts every
                // label by one.
                g.drawString(GameUtil.textLines[8 + i + itemScroll], listX + 10, listY + GameUtil.fontHeight + 5 + i * itemH + 2, 0);
            }
            g.setColor(10635008);
            // Small triangles show that more items lie above (itemScroll above 0) or below.
            if (itemScroll > 0) {
                g.drawLine(GameUtil.canvasWidth / 2 - 4, listY + GameUtil.fontHeight + 4, GameUtil.canvasWidth / 2 + 4, listY + GameUtil.fontHeight + 4);
                g.drawLine(GameUtil.canvasWidth / 2 - 4, listY + GameUtil.fontHeight + 4, GameUtil.canvasWidth / 2, listY + GameUtil.fontHeight);
                g.drawLine(GameUtil.canvasWidth / 2 + 4, listY + GameUtil.fontHeight + 4, GameUtil.canvasWidth / 2, listY + GameUtil.fontHeight);
            }
            if (itemScroll + visibleItems < totalItems) {
                g.drawLine(GameUtil.canvasWidth / 2 - 4, GameUtil.canvasHeight - 15, GameUtil.canvasWidth / 2 + 4, GameUtil.canvasHeight - 15);
                g.drawLine(GameUtil.canvasWidth / 2 - 4, GameUtil.canvasHeight - 15, GameUtil.canvasWidth / 2, GameUtil.canvasHeight - 11);
                g.drawLine(GameUtil.canvasWidth / 2 + 4, GameUtil.canvasHeight - 15, GameUtil.canvasWidth / 2, GameUtil.canvasHeight - 11);
            }
            // The price line scrolls 2 pixels a frame whenever priceLimit is non-zero, but is
            // drawn only while priceLimit is below 999.
            if (GameUtil.priceLimit != 0) {
                if (GameUtil.priceLimit < 999) {
                    g.drawString("本游戏消费上限" + GameUtil.priceLimit + "元，达到上限后将不再收取任何费用。", GameUtil.canvasWidth - priceScroll, 12, 0);
                }
                priceScroll = (short) (priceScroll + 2);
                if (priceScroll > g.getFont().stringWidth("本游戏消费上限" + GameUtil.priceLimit + "元，达到上限后将不再收取任何费用。") + GameUtil.canvasWidth) {
                    priceScroll = 0;
                }
            }
        } else if (shopState == 1 || shopState == 2) {
            // The detail page refuses items already maxed: power or speed at level 4, the shield
            // owned, heal items at 99 or more, or a mount count at 9. handleShopKey uses the same
            // limits.
            if (itemCursor == 1 && powerLevel == 4 || itemCursor == 2 && speedLevel == 4 || itemCursor == 6 && shieldFlag == 1) {
                drawWrappedText(g, "已拥有此功能！无需再购买！", itemW, listX, 10, 25, 10635008);
            } else if (itemCursor == 0 && GameCanvas.gameScreen.itemCounts[0] >= 99 || itemCursor == 3 && GameCanvas.gameScreen.itemCounts[1] == 9 || itemCursor == 4 && GameCanvas.gameScreen.itemCounts[2] == 9 || itemCursor == 5 && GameCanvas.gameScreen.itemCounts[3] == 9) {
                drawWrappedText(g, "已达到数量上限！无需再购买！", itemW, listX, 10, 25, 10635008);
            } else {
                drawWrappedText(g, GameCanvas.audioPlayer.describeItem(itemCursor), itemW, listX, 10, 25, 10635008);
            }
        } else if (shopState == 3 || shopState == 4) {
            GameCanvas.audioPlayer.paint(g);
            // The purchase result is applied from the paint path. Resetting the player state to
            // STATE_OVER_LIMIT first makes it apply once per completed purchase.
            if (GameCanvas.audioPlayer.state == GameCanvas.audioPlayer.STATE_SENT_OK) {
                GameCanvas.audioPlayer.state = GameCanvas.audioPlayer.STATE_OVER_LIMIT;
                // Item effects: 0 adds 10 heal items, which paintHud caps at 99. Items 1 and 2
                // double a level along with attack or max HP, so levels go 1, 2, 4 and current HP
                // stays as it is. Items 3 to 5 fill a mount count to 9, and 6 sets the shield.
                // Attack 60 at level 2 becomes 120 at level 4.
                switch (itemCursor) {
                    case 0: // '\0'
                        GameCanvas.gameScreen.itemCounts[0] += 10;
                        break;

                    case 1: // '\001'
                        powerLevel += powerLevel;
                        GameCanvas.gameScreen.heroAttack += GameCanvas.gameScreen.heroAttack;
                        break;

                    case 2: // '\002'
                        speedLevel += speedLevel;
                        GameCanvas.gameScreen.heroMaxHp += GameCanvas.gameScreen.heroMaxHp;
                        break;

                    case 3: // '\003'
                        GameCanvas.gameScreen.itemCounts[1] = 9;
                        break;

                    case 4: // '\004'
                        GameCanvas.gameScreen.itemCounts[2] = 9;
                        break;

                    case 5: // '\005'
                        GameCanvas.gameScreen.itemCounts[3] = 9;
                        break;

                    case 6: // '\006'
                        shieldFlag = 1;
                        break;

                    default:
                        break;
                }
                // The save is rewritten after each purchase. Upgrades 1, 2 and 6 also write power,
                // speed and shield in the order the constructor reads them.
                GameCanvas.saveRecord.setRecordBytes(GameUtil.buildSaveData(), (byte) 0);
                if (itemCursor == 1 || itemCursor == 2 || itemCursor == 6) {
                    byte[] option = new byte[3];
                    option[0] = powerLevel;
                    option[1] = speedLevel;
                    option[2] = shieldFlag;
                    GameCanvas.settingsRecord.setRecordBytes(option, (byte) 0);
                }
            }
        }
        if (shopState < 3) {
            GameUtil.drawSoftKeyIcons(g, 0);
        }
    }

    /**
     * Shop keys: 1, 6 and 8 are the UP, DOWN and FIRE game action codes, and 53 is key 5. Confirm
     * goes from the list to a detail page. From a detail page it picks the slot and moves to
     * purchase (state + 2), or steps back one state when the item is maxed. Back closes the list
     * (0 to -1) and leaves a detail page (1 to 0). On page 2 it reloads: the stage menu, or lv1
     * again when already in lv1.
     */
    public void handleShopKey(int key) {
        if (key == 1) {
            if (shopState == 0) {
                if (itemCursor > 0) {
                    itemCursor = (byte) (itemCursor - 1);
                } else if (itemScroll > 0) {
                    itemScroll = (byte) (itemScroll - 1);
                }
            }
        } else if (key == 6) {
            if (shopState == 0) {
                if (itemCursor < visibleItems - 1) {
                    itemCursor = (byte) (itemCursor + 1);
                } else if (itemCursor + itemScroll < totalItems - 1) {
                    itemScroll = (byte) (itemScroll + 1);
                }
            }
        } else if (key == 8 || key == GameUtil.leftKey || key == 53) {
            if (shopState == 0) {
                shopState = 1;
            } else if (shopState == 1 || shopState == 2) {
                if (itemCursor == 1 && powerLevel == 4 || itemCursor == 2 && speedLevel == 4 || itemCursor == 6 && shieldFlag == 1 || itemCursor == 0 && GameCanvas.gameScreen.itemCounts[0] >= 99 || itemCursor == 3 && GameCanvas.gameScreen.itemCounts[1] == 9 || itemCursor == 4 && GameCanvas.gameScreen.itemCounts[2] == 9 || itemCursor == 5 && GameCanvas.gameScreen.itemCounts[3] == 9) {
                    shopState -= 1;
                    return;
                }
                GameCanvas.audioPlayer.setPendingSlot(itemCursor, 0);
                shopState += 2;
                return;
            }
        } else if (key == GameUtil.rightKey) {
            if (shopState < 2) {
                shopState -= 1;
            } else if (shopState == 2) {
                if (!GameUtil.midiPrefix.equals("lv1")) {
                    GameUtil.midiPrefix = "gmenu";
                    GameCanvas.loading = true;
                } else {
                    GameCanvas.loading = true;
                }
            }
        }
        // Purchase states follow the audio player's state: case 3 resumes or cancels sending, and
        // case 5 finishes. The confirm branch above returns, so the key that starts a purchase is
        // not read here a second time.
        if (shopState == 3 || shopState == 4) {
            System.out.println("State==" + GameCanvas.audioPlayer.state);
            switch (GameCanvas.audioPlayer.state) {
                // In audio player state 1, confirm starts sending: the player's next paint sends on
                // its own thread and ends in STATE_SENT_OK, STATE_READY or STATE_FAILED. Back
                // returns to the detail page.
                case 1: // '\001'
                    if (key == 8 || key == GameUtil.leftKey || key == 53) {
                        GameCanvas.audioPlayer.state = GameCanvas.audioPlayer.STATE_DONE;
                    } else if (key == GameUtil.rightKey) {
                        shopState -= 2;
                    }
                    break;

                case 3: // '\003'
                    if (key == 8 || key == GameUtil.leftKey || key == 53) {
                        GameCanvas.audioPlayer.resumeSending();
                    } else if (key == GameUtil.rightKey) {
                        GameCanvas.audioPlayer.cancelSending();
                        shopState -= 2;
                    }
                    break;

                case 5: // '\005'
                    // On finishing, items 0 to 5 go back to the list. The shield closes the shop,
                    // and in lv1 it also loads the stage menu.
                    if (key == GameUtil.leftKey || key == 8 || key == 53) {
                        if (itemCursor < 6) {
                            shopState = 0;
                            break;
                        }
                        if (GameUtil.midiPrefix.equals("lv1")) {
                            GameUtil.midiPrefix = "gmenu";
                            GameCanvas.loading = true;
                        }
                        shopState = -1;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens the shop list at the first item, or for item 6 goes straight to the shield detail page
     * (shopState 2).
     */
    public void openShop(int item) {
        itemCursor = 0;
        if (item != 6) {
            shopState = 0;
        } else {
            shopState = 2;
            itemCursor = 6;
        }
    }

    /**
     * Draws text in lines no wider than width, using GameCanvas.defaultFont widths, and returns
     * the line count. A line ends at a newline, which is dropped, or just before the first
     * character that overflows, and the remainder that fits is drawn as the last line. Text with
     * one newline between two short words draws two lines; text ending in a newline also counts 2,
     * the second line empty. Lines at or below the canvas bottom are counted but not drawn.
     */
    public static int drawWrappedText(Graphics g, String text, int width, int x, int y, int lineSpacing, int color) {
        int lineCount = 0;
        int top = y;
        g.setColor(color);
        do {
            int lineLen = measureLine(text, GameCanvas.defaultFont, width);
            if (lineLen == 0) {
                break;
            }
            String line;
            if (text.charAt(lineLen - 1) == '\n') {
                line = text.substring(0, lineLen - 1);
            } else {
                line = text.substring(0, lineLen);
            }
            if (y >= top && y < GameUtil.canvasHeight) {
                g.drawString(line, x, y, 0);
            }
            lineCount++;
            text = text.substring(lineLen, text.length());
            y += lineSpacing;
        } while (true);
        if (y >= top && y < GameUtil.canvasHeight) {
            g.drawString(text, x, y, 0);
        }
        lineCount++;
        return lineCount;
    }

    /**
     * Returns where the first line of s ends: the index just after the first newline, or the index
     * of the first character that pushes the width past maxWidth. It returns 0 when the whole
     * string fits. With 6-pixel characters and maxWidth 20, the fourth character reaches 24, so it
     * returns 3.
     */
    public static int measureLine(String s, Font f, int maxWidth) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i + 1;
            }
            width += f.charWidth(c);
            if (width > maxWidth) {
                return i;
            }
        }

        return 0;
    }

}
