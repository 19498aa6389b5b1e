/*
 * Drives the whole game from one MIDP full-screen canvas. startGame launches a thread whose loop
 * runs any pending load, repaints, then waits out a fixed frame interval. paint chooses what to
 * draw from the static state byte: logo splash (7), start screen (3), sound prompt (4), title menu
 * (0), and otherwise the level, menu or gmenu scene owned by the Hero in gameScreen, with a block
 * fade over it. Setting loading makes the loop call loadGame when state is 1 and loadMenu
 * otherwise; each tears down the other mode's sprite lists, registry and scripts, builds its own,
 * and raises loadProgress for the bar drawn by drawFade. Key, release and pointer events become
 * MIDP key or game-action codes and go by state to gameScreen, titleScene or startScreen, while
 * hideNotify pauses and a soft key resumes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Arena;
import game.engine.FrontSpriteList;
import game.engine.SpriteRegistry;

/**
 * Doubles as the Runnable for its own game thread, so run and paint share the static fields below
 * without locking; the loader work in run and the drawing in paint meet through loading,
 * loadProgress and fadeLevel.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Start of the current one-second window used to count frames in run.
     */
    private static long lastSecondTime;
    /**
     * Time the current loop pass began; run busy-waits until frameDelay milliseconds have passed
     * since it.
     */
    private static long frameStartTime;
    /**
     * Minimum length of a loop pass in milliseconds, so the game runs at no more than about 1000 /
     * 55 ≈ 18 frames per second.
     */
    private static long frameDelay = 55L;
    /**
     * run loops while this is true; startGame sets it back to true before starting a new thread.
     */
    public static boolean running = true;
    /**
     * Static, so startGame creates at most one thread for as long as this stays non-null.
     */
    public static Thread gameThread;
    /**
     * frameCount counts passes inside the current second and fps receives that count when the
     * second ends.
     */
    private static int frameCount;
    private static int fps;
    
    /**
     * While true, run calls loadGame or loadMenu each pass, input is ignored and paint shows only
     * the fade and progress screen.
     */
    public static boolean loading = false;
    /**
     * Loading progress as a percentage from 0 to 100; a byte, so advanceLoading and drawFade clamp
     * it before it can grow past 100.
     */
    public static byte loadProgress = 0;
    /**
     * Screen selector read by paint, handleKey, pointerPressed and run: 7 logo, 3 start screen, 4
     * sound prompt, 0 title menu, 1 selects loadGame, and 2 draws gameScreen's menu over the
     * arena.
     */
    public static byte state = 3;

    /**
     * The Hero that owns the play scene, shop, HUD and messages; rebuilt by loadMenu and loadGame
     * and set to null when loadGame leaves the menu.
     */
    public static Hero gameScreen;
    /**
     * The three MonsterAi lists and the FrontSpriteList are painted in this order from back to
     * front, and both loaders release and rebuild them together.
     */
    public static MonsterAi backSpriteList;
    public static MonsterAi spriteList;
    public static MonsterAi effectList;
    public static FrontSpriteList frontObjects;
    /**
     * Script screen whose script is polled at the start of each paint while not loading; its
     * script name depends on the mode ("menu", "mission" or "teacher").
     */
    public static ScriptScreen stageScreen;
    public static Arena map;
    public static MenuScreen titleScene;
    public static Font monospaceFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public ItemCell touchPanel = new ItemCell(8, 15, 0xf0, 320, this);
    public static byte phase = 0;
    public byte pendingAction = 0;
    public byte lastAction = 0;
    static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static ArchiveStore saveRecord;
    public byte previousKey = -1;
    /**
     * Horizontal offset of the parallax overlay strip, recomputed on each level paint.
     */
    public short scrollX = 0;
    /**
     * Chooses what a fresh loadGame does: true gives the "gmenu" prefix and loads save record 0,
     * false gives "jx" and writes a new save; loadGame clears it after the gmenu branch.
     */
    public static boolean menuRequested = false;
    public static ArchiveStore settingsRecord;
    public static SmsPaymentScreen audioPlayer;
    public Image logoImage;
    public Image logoImageLarge;
    public MIDACT midlet;
    /**
     * Set by hideNotify; while true paint shows only the centred pause string and keys do nothing
     * except the resume soft key.
     */
    public boolean paused = false;
    /**
     * Asks run to restart the music each pass while not paused; set when a paused canvas is
     * resumed outside a load, or by hideNotify when music is enabled.
     */
    public static boolean needsResume = false;
    public static LogoScreen startScreen;
    private boolean startPending = false;
    /**
     * Result of the start screen's key handling, copied into GameUtil.musicEnabled once the start
     * screen reports done.
     */
    public boolean startChoice = false;
    /**
     * Lets the start screen take exactly one qualifying key; handleKey sets it after the first
     * accepted press.
     */
    public static boolean startInputDone = false;
    public static String aboutText = "";
    public Image overlayImage;
    /**
     * 1 between a keyPressed and the next keyReleased, 0 otherwise; it is set even when the press
     * is ignored during loading.
     */
    public byte keyDown = 0;
    public String loadStep = "";
    /**
     * Set to 10 by hideNotify when music should resume; loadGame changes 10 to 20 when it finds a
     * resume pending.
     */
    int resumeTimer;
    private byte pendingTick = 0;
    /**
     * Size in pixels, from 0 to 16 in steps of 2, of the black squares drawFade paints in each
     * 16-pixel cell; 16 covers the screen.
     */
    private byte fadeLevel = 0;
    private Random random;
    /**
     * Index into GameUtil.textLines of the tip shown on the loading screen, always 5, 6 or 7.
     */
    private byte tipIndex;
    private Image tempImage;
    private Image tempImage2;
    /**
     * Counts paints of the logo splash; after 46 paints the splash hands over to the start screen.
     */
    private byte logoFrame;

    public GameCanvas(MIDACT midlet) {
        this.random = new Random();
        // random.nextInt() % 3 lies between -2 and 2, so its absolute value is 0 to 2 and the
        // index is 5 to 7; for example -7 % 3 = -1 gives index 6.
        this.tipIndex = (byte)(5 + Math.abs(random.nextInt() % 3));
        this.tempImage = null;
        this.tempImage2 = null;
        this.logoFrame = 0;

        try {
            this.setFullScreenMode(true);
            // The layout assumes a fixed 240 × 320 screen whatever size the device reports; paint
            // and pointerPressed use these values for all placement.
            GameUtil.canvasWidth = 240;
            GameUtil.canvasHeight = 320;
            this.midlet = midlet;
            // fontWidth is the width of one monospace character. It is used as the per-character
            // width everywhere text is centred.
            GameUtil.fontWidth = (byte)monospaceFont.charWidth('\u5927');

            // textLines is read straight after loadData, so loadData fills it; aboutText keeps the
            // first line of about.dat, and nulling textLines before word.dat is read means indexes
            // 2, 4 and 5–7 used later refer to whatever that second load leaves there.
            GameUtil.loadConfig("/im/Creat.dat");
            GameUtil.loadData("/im/about.dat");
            aboutText = GameUtil.textLines[0];
            GameUtil.textLines = null;
            GameUtil.loadData("/im/word.dat");

            // Two record stores that each hold a single archive; loadGame uses index 0 of
            // saveRecord for the save game.
            saveRecord = new ArchiveStore("guaisave");
            saveRecord.setArchiveAmount((byte)1, false);

            settingsRecord = new ArchiveStore("GWLR");
            settingsRecord.setArchiveAmount((byte)1, false);

            // The shop's SMS billing: the phone model routes the messages, and the free limit is
            // the spending cap the shop shows.
            audioPlayer = new SmsPaymentScreen();
            // telType 0 or 2 gives ALIGN_LEFT and any other value ALIGN_RIGHT, the same split that
            // keyPressed and handleKey use to decide which soft key resumes from pause.
            audioPlayer.init(midlet, GameUtil.gameIndex, GameUtil.phoneName, "im/smc.dat", "im/smcf.dat",
                GameUtil.serviceCode, GameUtil.sfxEnabled, GameUtil.priceLimit,
                GameUtil.telType == 0 || GameUtil.telType == 2 ? SmsPaymentScreen.ALIGN_LEFT : SmsPaymentScreen.ALIGN_RIGHT,
                GameUtil.canvasWidth, GameUtil.canvasHeight);

            startScreen = new LogoScreen(GameUtil.canvasWidth, GameUtil.canvasHeight, -1, true, true);
        }
        catch (Exception ex) {
            System.out.println("NewDisAct=" + ex.toString());
        }
    }

    /**
     * Each paint clears to black, polls the stage script, then draws one screen chosen by paused,
     * loading and state, and ends with the fade overlay; the pause screen and an open shop return
     * before the fade is drawn.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(defaultFont);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        
        try {
            // Script commands are processed at paint rate, so they advance only while the canvas
            // is being repainted and no load is running.
            if (stageScreen != null && !loading) {
                stageScreen.script.pollCommands();
            }

            // Centres the pause string using the monospace character width, e.g. a 2-character
            // string with fontWidth 12 starts at x = (240 - 24) / 2 = 108.
            if (paused) {
                String pauseText = "\u6682\u505c";
                graphics.setColor(255, 255, 255);
                graphics.drawString(pauseText, 
                    (short)((GameUtil.canvasWidth - pauseText.length() * GameUtil.fontWidth) / 2), 
                    (short)((GameUtil.canvasHeight - GameUtil.fontHeight) / 2), 0);
                GameUtil.drawSoftKeyIcons(graphics, 1);
                return;
            }

            // During a load only the fade screen is drawn; drawFade grows the squares each paint
            // until the screen is covered, which is what loadGame waits for.
            if (loading) {
                this.drawFade(graphics);
                return;
            }

            // Reset here so the next load starts its progress bar from 0.
            loadProgress = 0;
            // In screenMode 1 the background colour comes from introStrings 5, 6 and 7 parsed as
            // red, green and blue, and logoImage is drawn for the whole splash.
            if (state == 7) {
                if (GameUtil.screenMode == 1) {
                    graphics.setColor(Integer.parseInt(GameUtil.introStrings[5]), 
                        Integer.parseInt(GameUtil.introStrings[6]), 
                        Integer.parseInt(GameUtil.introStrings[7]));
                }
                else {
                    graphics.setColor(255, 255, 255);
                }

                graphics.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                if (GameUtil.screenMode == 1) {
                    graphics.drawImage(logoImage, 
                        (GameUtil.canvasWidth - logoImage.getWidth()) / 2, 
                        (GameUtil.canvasHeight - logoImage.getHeight()) / 2, 0);
                }
                else if (logoFrame < 23) {
                    if (logoFrame == 0) {
                        logoImage = Image.createImage("/im/logo3.png");
                    }
                    graphics.drawImage(logoImage, 
                        (GameUtil.canvasWidth - logoImage.getWidth()) / 2, 
                        (GameUtil.canvasHeight - logoImage.getHeight()) / 2, 0);
                }
                else {
                    if (logoImageLarge == null) {
                        logoImageLarge = Image.createImage("/im/logo4.png");
                    }
                    graphics.drawImage(logoImageLarge, 
                        (GameUtil.canvasWidth - logoImageLarge.getWidth()) / 2, 
                        (GameUtil.canvasHeight - logoImageLarge.getHeight()) / 2, 0);
                }

                logoFrame++;
                // The check after the increment ends the splash on the 46th paint, about 46 × 55
                // ms ≈ 2.5 s at the frame interval.
                if (logoFrame > 45) {
                    logoImage = null;
                    logoImageLarge = null;
                    logoFrame = 0;
                    state = 3;
                }
            }
            else if (state == 3) {
                this.drawStartScreen(graphics);
            }
            else if (state == 4) {
                this.drawSoundPrompt(graphics);
            }
            else if (state == 0) {
                System.out.println("sssssssssssssssssss");
                titleScene.paint(graphics);
                if (MenuScreen.state == MenuScreen.STATE_SPLASH) {
                    Arena.draw(graphics);
                    
                    graphics.setColor(0xda9719);
                    graphics.fillRect(0, 35, GameUtil.canvasWidth, 165);
                    
                    backSpriteList.paint(graphics);
                    spriteList.paint(graphics);
                    gameScreen.paintSprites(graphics);
                    effectList.paint(graphics);
                    frontObjects.paint(graphics);
                }
                
                // fadeAlpha above 250 fills the screen with solid white; from 3 to 250 a
                // translucent white rectangle is drawn at that alpha.
                if (titleScene.fadeAlpha > 2) {
                    if (titleScene.fadeAlpha > 0xfa) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
                    }
                    else {
                        graphics.setColor(0xffffff);
                        GameUtil.fillTransparentRect(graphics, 0, 0, 240, 320, titleScene.fadeAlpha);
                        graphics.setColor(0xffffff);
                        GameUtil.fillTransparentRect(graphics, 0, 0, 240, 320, titleScene.fadeAlpha);
                    }
                }
            }
            else {
                // The "gmenu" prefix takes precedence over state: the hero scene is drawn whatever
                // state 1 or 2 says.
                if (GameUtil.midiPrefix.equals("gmenu")) {
                    gameScreen.handleKeys();
                    gameScreen.paintScene(graphics);
                    
                    if (gameScreen.messageType != -1) {
                        gameScreen.paintMessage(graphics);
                    }
                }
                else if (state == 2) {
                    graphics.drawImage(gameScreen.bgImage, 0, 0, 0);
                    graphics.drawImage(gameScreen.bgImage, gameScreen.bgImage.getWidth(), 0, 0);
                    Arena.draw(graphics);
                    gameScreen.paintMenu(graphics);
                    gameScreen.handleKeys();
                }
                else {
                    graphics.drawImage(gameScreen.bgImage, 0, 0, 0);
                    graphics.drawImage(gameScreen.bgImage, gameScreen.bgImage.getWidth(), 0, 0);
                    
                    // The arena advances only while the shop is closed, so an open shop freezes
                    // the world while it is drawn on top.
                    if (gameScreen.shopState == -1) {
                        Arena.advance();
                    }

                    Arena.draw(graphics);
                    
                    // With the shop open, only keys and the shop are handled and the method
                    // returns before the sprites, HUD and fade are drawn.
                    if (gameScreen.shopState != -1) {
                        gameScreen.handleKeys();
                        gameScreen.paintShop(graphics);
                        return;
                    }
                    
                    // 0x131 is the type registered with "dawugui". A carried sprite of that type
                    // takes its frame's step here, since MonsterAi does not commit it.
                    if (gameScreen.carriedSprite != -1 && spriteList.getType(gameScreen.carriedSprite) == 0x131) {
                        spriteList.remove(gameScreen.carriedSprite);
                    }
                    
                    // Layer order sets draw order: background sprites, sprites, the hero, effects,
                    // then front objects; keys are handled between sprite and hero painting.
                    backSpriteList.paint(graphics);
                    spriteList.paint(graphics);
                    gameScreen.handleKeys();
                    gameScreen.paintSprites(graphics);
                    effectList.paint(graphics);
                    frontObjects.paint(graphics);
                    
                    // Only these level prefixes get the overlay strip of mapImage tiles.
                    if (GameUtil.midiPrefix.equals("lv1") || GameUtil.midiPrefix.equals("lv2") 
                            || GameUtil.midiPrefix.equals("lv3") || GameUtil.midiPrefix.equals("b1")) {
                        // Two spare tiles cover the partial tile at each edge; with a 100-pixel
                        // image, 240 / 100 + 2 = 4 tiles.
                        int tileCount = GameUtil.canvasWidth / gameScreen.mapImage.getWidth() + 2;
                        // Unary minus binds first, so with a 100-pixel image and arena scroll 250:
                        // -250 % 200 = -50, halved to -25; the strip moves at half the arena's
                        // speed and wraps after two image widths of arena scroll.
                        scrollX = (short)(-Arena.getScrollX() % (gameScreen.mapImage.getWidth() * 2) / 2);
                        
                        for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                            Image tile = gameScreen.mapImage;
                            // With the numbers above the tiles land at x = -25, 75, 175 and 275,
                            // covering 0 to 240; vertically the strip follows the arena scroll at
                            // full speed.
                            int tileX = gameScreen.mapImage.getWidth() * tileIndex + scrollX;
                            graphics.drawImage(tile, tileX, -Arena.getScrollY(), 0);
                        }
                    }
                    
                    // HUD, stage text and pop-up message are drawn last so they stay above every
                    // sprite layer and the overlay strip.
                    gameScreen.paintHud(graphics);
                    if (stageScreen.textShown) {
                        stageScreen.paint(graphics);
                    }
                    
                    if (gameScreen.messageType != -1) {
                        gameScreen.paintMessage(graphics);
                    }
                }
            }
            
            // Runs after every screen that did not return early, so the fade-in after a load plays
            // over the newly loaded scene.
            this.drawFade(graphics);
            graphics.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
            graphics.setColor(0xffffff);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("paint:" + ex.toString());
        }
    }

    /**
     * Starts the loop only if no thread exists yet; a second call while gameThread is set does
     * nothing.
     */
    public void startGame() {
        try {
            if (gameThread == null) {
                gameThread = new Thread(this);
                running = true;
                gameThread.start();
            }
        }
        catch (Exception ex) {
            System.out.println("start:" + ex.toString());
        }
    }

    /**
     * Each pass runs any pending load step, restarts music when needed, repaints and waits for the
     * paint to finish, then busy-waits out the rest of frameDelay before updating the frame
     * counter.
     */
    public void run() {
        lastSecondTime = System.currentTimeMillis();
        while (running) {
            frameStartTime = System.currentTimeMillis();
            
            // state 1 chooses loadGame and every other state loadMenu; both clear loading when
            // they finish or fail, which stops the per-pass calls.
            if (loading) {
                if (state == 1) {
                    this.loadGame();
                }
                else {
                    this.loadMenu();
                }
            }
            
            // stopMusic followed by playMusic restarts the track from a clean state.
            if (needsResume && !this.paused) {
                GameUtil.stopMusic();
                GameUtil.playMusic();
            }
            
            // serviceRepaints blocks until the paint has run, so the frame time measured below
            // includes drawing.
            this.repaint();
            this.serviceRepaints();
            
            // Yields instead of sleeping, so a pass that took 20 ms spins for about 35 ms more; a
            // pass longer than frameDelay moves on at once.
            while (System.currentTimeMillis() - frameStartTime < frameDelay) {
                Thread.yield();
            }
            
            // When a full second has passed, fps takes the count collected in that second and a
            // new window begins.
            if (System.currentTimeMillis() - lastSecondTime >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                lastSecondTime = System.currentTimeMillis();
            }
            else {
                frameCount++;
            }
        }
    }

    /**
     * Keys the game knows by raw code (digits, star, pound, both soft keys and the five
     * game-action values) pass through unchanged; any other code is converted with getGameAction,
     * so a device arrow key arrives as UP, DOWN, LEFT, RIGHT or FIRE.
     */
    public int translateKey(int keyCode) {
        if (keyCode != KEY_NUM0 && keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 
                && keyCode != KEY_NUM4 && keyCode != KEY_NUM5 && keyCode != KEY_NUM6 && keyCode != KEY_NUM7 
                && keyCode != KEY_NUM8 && keyCode != KEY_NUM9 && keyCode != KEY_POUND && keyCode != KEY_STAR 
                && keyCode != GameUtil.leftKey && keyCode != GameUtil.rightKey 
                && keyCode != UP && keyCode != DOWN && keyCode != LEFT && keyCode != RIGHT && keyCode != FIRE) {
            return this.getGameAction(keyCode);
        }
        return keyCode;
    }

    /**
     * Turns a key press into one of the codes handleKey understands and passes it on; unrecognised
     * keys, including pound, become 0.
     */
    public void keyPressed(int keyCode) {
        int key = this.translateKey(keyCode);
        
        // Resume is bound to the left soft key for telType 0 and 2 and to the right soft key for
        // telType 1; the music restart is deferred when a load is still running.
        if (paused) {
            if ((key == GameUtil.leftKey && (GameUtil.telType == 0 || GameUtil.telType == 2)) 
                    || (key == GameUtil.rightKey && GameUtil.telType == 1)) {
                paused = false;
                if (!loading) {
                    needsResume = true;
                }
            }
            return;
        }
        
        if (loading) {
            return;
        }

        // Each branch copies a known code into a byte, so only the listed keys reach handleKey
        // with a non-zero value.
        byte b = 0;
        keyDown = 1;
        
        if (key == UP) {
            b = UP;
        }
        else if (key == DOWN) {
            b = DOWN;
        }
        else if (key == LEFT) {
            b = LEFT;
        }
        else if (key == RIGHT) {
            b = RIGHT;
        }
        else if (key == FIRE) {
            b = FIRE;
        }
        else if (key == GameUtil.leftKey) {
            b = GameUtil.leftKey;
        }
        else if (key == GameUtil.rightKey) {
            b = GameUtil.rightKey;
        }
        else if (key == KEY_NUM0) {
            b = KEY_NUM0;
        }
        else if (key == KEY_NUM1) {
            b = KEY_NUM1;
        }
        else if (key == KEY_NUM2) {
            b = KEY_NUM2;
        }
        else if (key == KEY_NUM3) {
            b = KEY_NUM3;
        }
        else if (key == KEY_NUM4) {
            b = KEY_NUM4;
        }
        else if (key == KEY_NUM5) {
            b = KEY_NUM5;
        }
        else if (key == KEY_NUM6) {
            b = KEY_NUM6;
        }
        else if (key == KEY_NUM7) {
            b = KEY_NUM7;
        }
        else if (key == KEY_NUM8) {
            b = KEY_NUM8;
        }
        else if (key == KEY_NUM9) {
            b = KEY_NUM9;
        }
        else if (key == KEY_STAR) {
            b = KEY_STAR;
        }

        // Reaches handleKey while not paused and not loading; handleKey repeats those two checks
        // for taps.
        this.handleKey(b);
    }

    /**
     * Releases map to action codes 12 up, 13 down, 10 left, 11 right and 14 fire, for the arrow
     * keys and their digit twins 2, 8, 4, 6 and 5; any other key sends 0.
     */
    protected void keyReleased(int keyCode) {
        int key = this.translateKey(keyCode);
        int action = 0;
        // keyDown is cleared before the loading check, so a release during a load still ends the
        // held state.
        keyDown = 0;
        
        if (loading) {
            return;
        }
        
        // The code is passed to updateKeyState, the same method that receives pressed keys in
        // state 1.
        if (key == UP || key == KEY_NUM2) {
            action = 12;
        }
        else if (key == DOWN || key == KEY_NUM8) {
            action = 13;
        }
        else if (key == LEFT || key == KEY_NUM4) {
            action = 10;
        }
        else if (key == RIGHT || key == KEY_NUM6) {
            action = 11;
        }
        else if (key == FIRE || key == KEY_NUM5) {
            action = 14;
        }
        
        if (gameScreen != null) {
            gameScreen.updateKeyState(action);
        }
    }

    /**
     * Touches are converted to key codes and sent through handleKey as if they were key presses; a
     * touch that hits no region sends 0.
     */
    protected void pointerPressed(int x, int y) {
        byte b = 0;
        
        // In play with no puzzle, the bottom 20-pixel strip has four buttons: x 21 to 44 acts as
        // 1, and three 19-pixel buttons starting after x = width - 104, - 76 and - 48 act as 3, 7
        // and 9; on a 240-wide screen those are x 137 to 155, 165 to 183 and 193 to 211.
        if (state == 1) {
            if (!gameScreen.puzzleActive) {
                if (x > 20 && y > GameUtil.canvasHeight - 20 && x < 45) {
                    b = KEY_NUM1;
                }
                else if (x > GameUtil.canvasWidth - 104 && y > GameUtil.canvasHeight - 20 
                        && x < GameUtil.canvasWidth - 104 + 20) {
                    b = KEY_NUM3;
                }
                else if (x > GameUtil.canvasWidth - 76 && y > GameUtil.canvasHeight - 20 
                        && x < GameUtil.canvasWidth - 76 + 20) {
                    b = KEY_NUM7;
                }
                else if (x > GameUtil.canvasWidth - 48 && y > GameUtil.canvasHeight - 20 
                        && x < GameUtil.canvasWidth - 48 + 20) {
                    b = KEY_NUM9;
                }
            }
            else {
                int puzzleX = (GameUtil.canvasWidth - gameScreen.puzzleImage.getWidth()) / 2;
                int puzzleY = (GameUtil.canvasHeight - gameScreen.puzzleImage.getHeight()) / 2;
            }
        }
        
        // The soft-key corners are checked last and override any button above; the left corner is
        // the bottom 15 pixels with x below 20, the right corner is the bottom-right 20 × 20
        // square, and telType 1 swaps which soft key each corner sends.
        if (y > GameUtil.canvasHeight - 15 && x < 20) {
            if (GameUtil.telType == 1) {
                b = GameUtil.rightKey;
            }
            else {
                b = GameUtil.leftKey;
            }
        }
        else if (x > GameUtil.canvasWidth - 20 && y > GameUtil.canvasHeight - 20) {
            if (GameUtil.telType == 1) {
                b = GameUtil.leftKey;
            }
            else {
                b = GameUtil.rightKey;
            }
        }
        
        this.handleKey(b);
    }

    /**
     * Shared by key presses and taps: resume handling and the loading check come first, then the
     * code goes to whichever object owns the current state.
     */
    private void handleKey(int keyCode) {
        if (paused) {
            if ((keyCode == GameUtil.leftKey && (GameUtil.telType == 0 || GameUtil.telType == 2)) 
                    || (keyCode == GameUtil.rightKey && GameUtil.telType == 1)) {
                paused = false;
                if (!loading) {
                    needsResume = true;
                }
            }
            return;
        }
        
        if (loading) {
            return;
        }
        
        // On the sound prompt the left soft key turns music on and the right turns it off; either
        // one starts loading the title menu, because run calls loadMenu for state 0.
        if (state == 4) {
            if (keyCode == GameUtil.leftKey) {
                GameUtil.musicEnabled = true;
            }
            else if (keyCode == GameUtil.rightKey) {
                GameUtil.musicEnabled = false;
            }
            if (keyCode == GameUtil.leftKey || keyCode == GameUtil.rightKey) {
                state = 0;
                loading = true;
            }
        }
        else if (state == 1) {
            gameScreen.updateKeyState(keyCode);
        }
        else if (state == 2) {
            gameScreen.handleMenuKey(keyCode);
        }
        else if (state == 0) {
            titleScene.handleKey(keyCode, midlet);
        }
        else if (state == 3 && !startInputDone && startScreen.ready 
                && (keyCode == GameUtil.leftKey || keyCode == GameUtil.rightKey 
                || keyCode == FIRE || keyCode == KEY_NUM5)) {
            startChoice = startScreen.handleKey(keyCode, 
                GameUtil.leftKey, GameUtil.rightKey, FIRE, KEY_NUM5);
            startInputDone = true;
        }
    }

    /**
     * Run once per loop pass while loading with state 1; it does nothing until the fade has
     * covered the screen, then tears down the menu or revives the current lists, builds level
     * resources on a fresh start, and finally enters either the gmenu scene or the map named by
     * the prefix.
     */
    private void loadGame() {
        try {
            // fadeLevel grows only in drawFade, so returning here and repainting lets the fade
            // reach 16 over several passes before any resource is released.
            if (this.fadeLevel < 16) {
                this.repaint();
                return;
            }
            
            // A resume left pending by hideNotify restarts the music here; it is stopped again
            // just below, before loading begins.
            if (needsResume) {
                if (this.resumeTimer == 10) {
                    this.resumeTimer = 20;
                }
                GameUtil.stopMusic();
                GameUtil.playMusic();
            }
            
            GameUtil.stopMusic();
            loadProgress = 0;
            this.advanceLoading();
            
            // Coming from the title menu: each menu resource is disposed or released and nulled,
            // including gameScreen, so the fresh-load branch below always runs afterwards.
            if (titleScene != null) {
                stageScreen.dispose();
                this.advanceLoading();
                stageScreen = null;
                
                titleScene.dispose();
                this.advanceLoading();
                titleScene = null;
                
                backSpriteList.release();
                this.advanceLoading();
                
                spriteList.release();
                this.advanceLoading();
                
                effectList.release();
                this.advanceLoading();
                
                frontObjects.release();
                this.advanceLoading();
                
                Arena.setPaused(true);
                this.advanceLoading();
                
                gameScreen.release();
                gameScreen.releaseImages();
                gameScreen = null;
                backSpriteList = null;
                spriteList = null;
                effectList = null;
                frontObjects = null;
                map = null;
                
                SpriteRegistry.setPaused(true);
                this.advanceLoading();
            }
            
            // A surviving gameScreen means the level lists are reused, so they are updated and the
            // arena and registry unpaused instead of being rebuilt.
            if (gameScreen != null) {
                backSpriteList.update();
                this.advanceLoading();
                
                spriteList.update();
                this.advanceLoading();
                
                effectList.update();
                this.advanceLoading();
                
                frontObjects.update();
                this.advanceLoading();
                
                Arena.setPaused(false);
                this.advanceLoading();
                
                SpriteRegistry.setPaused(false);
                this.advanceLoading();
                
                if (GameUtil.midiPrefix.equals("gmenu")) {
                    gameScreen.loadImages();
                }
                this.advanceLoading();
            }
            else {
                // A fresh start picks the mode: without a menu request the game begins at the "jx"
                // map, with one at the "gmenu" scene.
                if (!menuRequested) {
                    GameUtil.midiPrefix = "jx";
                }
                else {
                    GameUtil.midiPrefix = "gmenu";
                }
                this.advanceLoading();
                
                GameUtil.loadTable("/im/goods.dat");
                this.advanceLoading();
                System.out.println("goods.dat");
                
                stageScreen = new ScriptScreen("mission");
                this.advanceLoading();
                System.out.println("mission");
                
                // The second argument equals the number of register calls that follow, indices 0
                // to 28; registering another type means raising it and keeping the indices
                // consecutive.
                SpriteRegistry.init(50, 29);
                this.advanceLoading();
                System.out.println("newAnimationt");
                
                SpriteRegistry.register((short)0, "hero", 0);
                this.advanceLoading();
                System.out.println("hero");
                
                SpriteRegistry.register((short)0x64, "txaida", 1);
                this.advanceLoading();
                System.out.println("txaida");
                
                SpriteRegistry.register((short)0x65, "txyun", 2);
                this.advanceLoading();
                System.out.println("txyun");
                
                SpriteRegistry.register((short)0x66, "txsiwang", 3);
                this.advanceLoading();
                System.out.println("txsiwang");
                
                SpriteRegistry.register((short)0x67, "txdaizi", 4);
                this.advanceLoading();
                System.out.println("txdaozi");
                
                SpriteRegistry.register((short)0x68, "txqiguai", 5);
                this.advanceLoading();
                System.out.println("txqiguai");
                
                SpriteRegistry.register((short)0x131, "dawugui", 6);
                this.advanceLoading();
                
                SpriteRegistry.register((short)50, "daizi", 7);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1ab, "paodanzidan", 8);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a4, "txpao", 9);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x6a, "txbao", 10);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a5, "huazidan", 11);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a6, "futou", 12);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a7, "txyuncai", 13);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a8, "txjingleiniao", 14);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1a9, "txziyouniao", 15);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x12d, "xx", 16);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x34, "tishi", 17);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x6e, "number", 18);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x6f, "number1", 19);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x70, "ad", 20);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x71, "luobing", 21);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1ac, "zyzidan", 22);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1ad, "pxzidan", 23);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x73, "kapian", 24);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x1f5, "txboss", 25);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x133, "jingleiniao", 26);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x74, "shiqu", 27);
                this.advanceLoading();
                
                SpriteRegistry.register((short)0x75, "shuipao", 28);
                this.advanceLoading();
                
                // The experience table is loaded before the sprite lists and map are created,
                // matching the order in loadMenu.
                Arena.loadExpTable("guaiwu.exp");
                this.advanceLoading();
                
                // Level capacities: 40 background sprites, 80 sprites, 40 front objects and 30
                // effects, on layers 0, 1, 2 and 3.
                backSpriteList = new MonsterAi(true);
                backSpriteList.init(40, (byte)0);
                this.advanceLoading();
                
                spriteList = new MonsterAi(true);
                spriteList.init(80, (byte)1);
                this.advanceLoading();
                
                frontObjects = new FrontSpriteList(false);
                frontObjects.init(40, (byte)2);
                this.advanceLoading();
                
                effectList = new MonsterAi(true);
                this.advanceLoading();
                
                effectList.init(30, (byte)3);
                this.advanceLoading();
                
                // The map is built for the fixed canvas size with 16 as its third argument; the
                // map file itself is loaded later by prefix.
                map = new Arena(GameUtil.canvasWidth, GameUtil.canvasHeight, 16, true);
                this.advanceLoading();
            }
            
            if (GameUtil.midiPrefix.equals("gmenu")) {
                if (gameScreen == null) {
                    gameScreen = new Hero(this);
                }
                this.advanceLoading();
                
                gameScreen.loadImages();
                this.advanceLoading();
                
                if (!menuRequested) {
                    saveRecord.setRecordBytes(GameUtil.buildSaveData(), (byte)0);
                    gameScreen.showMessage(0, GameUtil.textLines[2]);
                }
                else {
                    GameUtil.loadSaveData(saveRecord.getRecordBytes((byte)0, (short)200));
                }
                
                menuRequested = false;
            }
            else {
                // For a level the map file is the prefix plus ".map", and the arena is given the
                // back, sprite and front lists but not the effect list.
                Arena.loadMap(GameUtil.midiPrefix + ".map");
                this.advanceLoading();
                
                Arena.setLayers(null, backSpriteList, spriteList, frontObjects);
                this.advanceLoading();
                
                // A newly created hero ends the mission script screen; only the "jx" map then gets
                // a new "teacher" script screen.
                if (gameScreen == null) {
                    gameScreen = new Hero(this);
                    this.advanceLoading();
                    
                    stageScreen.script.shutdown();
                    stageScreen = null;
                }
                
                if (GameUtil.midiPrefix.equals("jx")) {
                    stageScreen = new ScriptScreen("teacher");
                }
                
                // The bar is set full and repainted before enterLevel places the hero.
                loadProgress = 100;
                this.repaint();
                gameScreen.enterLevel();
            }
            
            // Clearing loading stops run from calling loadGame again and starts the fade-in in
            // drawFade; music restarts only if the canvas was not paused meanwhile.
            loading = false;
            if (!paused) {
                GameUtil.playMusic();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("LoadGame:" + ex.toString());
            loading = false;
        }
    }

    /**
     * Adds 4 percent per step and requests a repaint; the clamp keeps the byte at 100 at most,
     * e.g. 96 goes to 100 and 100 stays 100.
     */
    public void advanceLoading() {
        loadProgress += 4;
        if (loadProgress > 100) {
            loadProgress = 100;
        }
        this.repaint();
    }

    /**
     * Builds the title-menu mode: releases level lists if a hero exists, then creates the menu, a
     * "menu" script screen, a six-type sprite registry, small sprite lists, the "menu" map and a
     * hero at (0, -30).
     */
    public void loadMenu() {
        try {
            loadProgress = 0;
            this.repaint();
            GameUtil.stopMusic();
            
            // Unlike loadGame, this path does not wait for the fade to cover the screen before
            // releasing resources.
            if (gameScreen != null) {
                backSpriteList.release();
                this.advanceLoading();
                
                spriteList.release();
                this.advanceLoading();
                
                effectList.release();
                this.advanceLoading();
                
                frontObjects.release();
                this.advanceLoading();
                
                Arena.setPaused(true);
                this.advanceLoading();
                
                stageScreen.dispose();
                this.advanceLoading();
                
                backSpriteList = null;
                spriteList = null;
                effectList = null;
                frontObjects = null;
                map = null;
                stageScreen = null;
                
                SpriteRegistry.setPaused(true);
                this.advanceLoading();
            }
            
            titleScene = new MenuScreen();
            this.loadStep = "newMenu";
            this.advanceLoading();
            
            stageScreen = new ScriptScreen("menu");
            this.loadStep = "newuSrc";
            this.advanceLoading();
            
            // Six slots for the six register calls that follow, indices 0 to 5.
            SpriteRegistry.init(15, 6);
            this.loadStep = "newAnimation";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0, "hero", 0);
            this.loadStep = "LoadHero";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0x64, "txaida", 1);
            this.loadStep = "txaida";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0x66, "txsiwang", 2);
            this.loadStep = "txsiwang";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0x70, "ad", 3);
            this.loadStep = "ad";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0x72, "txmenu", 4);
            this.loadStep = "txmenu";
            this.advanceLoading();
            
            SpriteRegistry.register((short)0x1f5, "txboss", 5);
            this.loadStep = "txboss";
            this.advanceLoading();
            
            Arena.loadExpTable("guaiwu.exp");
            this.loadStep = "ExpLoad";
            this.advanceLoading();
            
            // Menu capacities: 5 background sprites, 20 sprites, 5 front objects and 10 effects;
            // the effect list uses layer 5 here and 3 in loadGame.
            backSpriteList = new MonsterAi(true);
            backSpriteList.init(5, (byte)0);
            this.loadStep = "NewBackobject";
            this.advanceLoading();
            
            System.out.println("newSpriteList");
            spriteList = new MonsterAi(true);
            spriteList.init(20, (byte)1);
            this.loadStep = "NewNpc";
            this.advanceLoading();
            
            System.out.println("set Npc");
            frontObjects = new FrontSpriteList(false);
            System.out.println("new FrontObject");
            
            frontObjects.init(5, (byte)2);
            this.loadStep = "NewFrontObject";
            this.advanceLoading();
            
            System.out.println("set FrontObject");
            effectList = new MonsterAi(true);
            this.loadStep = "NewTeXiao";
            this.advanceLoading();
            
            System.out.println("new texiao");
            effectList.init(10, (byte)5);
            this.advanceLoading();
            
            System.out.println("set texiao");
            map = new Arena(GameUtil.canvasWidth, GameUtil.canvasHeight, 16, true);
            this.loadStep = "NewMap";
            this.advanceLoading();
            
            System.out.println("new map");
            this.loadStep = "NewExp";
            this.advanceLoading();
            
            System.out.println("load Exp");
            Arena.loadMap("menu.map");
            this.loadStep = "LoadMap";
            this.advanceLoading();
            
            System.out.println("loadmap");
            Arena.setLayers(null, backSpriteList, spriteList, frontObjects);
            this.loadStep = "LoadMob";
            this.advanceLoading();
            
            gameScreen = new Hero(this);
            this.loadStep = "NewHero";
            System.out.println("NewHero");
            // The hero and one sprite from spriteList are both placed at (0, -30).
            gameScreen.setSpawnPoint(0, -30, false);
            
            System.out.println("SetHero");
            // The menu has no level prefix, so enterLevel keeps the hero at the menu spawn point.
            GameUtil.midiPrefix = "menu";
            gameScreen.enterLevel();
            spriteList.spawnAt(0, -30, 0);
            
            System.out.println("SetNpc");
            loadProgress = 100;
            this.repaint();
            
            // The "menu" script is queued only when the menu is in its splash state.
            if (MenuScreen.state == MenuScreen.STATE_SPLASH) {
                stageScreen.script.addScriptByName("menu");
            }
            
            // Clearing loading stops run from calling loadMenu again; music restarts only if the
            // canvas is not paused.
            loading = false;
            System.out.println("LoadOk");
            
            if (!paused) {
                GameUtil.playMusic();
            }
        }
        catch (Exception ex) {
            System.out.println("LoadMenu=" + ex.toString());
            // As in loadGame, run() would otherwise call loadMenu again every frame.
            loading = false;
        }
    }

    protected void showNotify() {
    }

    /**
     * Called when the canvas is hidden; it stops music, clears held play keys, and pauses with a
     * pending music resume when music is enabled.
     */
    protected void hideNotify() {
        // With the shop open the canvas is left unpaused and the music keeps playing.
        if (gameScreen != null && gameScreen.shopState != -1) {
            return;
        }
        
        GameUtil.stopMusic();
        if (state == 1 && gameScreen != null) {
            gameScreen.clearKeys();
        }
        
        // paused is cleared only by the resume soft key in keyPressed or handleKey.
        paused = true;
        if (GameUtil.musicEnabled) {
            needsResume = true;
            this.resumeTimer = 10;
        }
    }

    /**
     * Each call moves fadeLevel 2 pixels toward 16 while loading and toward 0 otherwise, then
     * draws a grid of centred black squares of that size; at full size it also draws the loading
     * title, a tip and the progress bar.
     */
    private void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        
        if (loading && this.fadeLevel < 16) {
            this.fadeLevel += 2;
            // In the menu's splash state the fade jumps straight to full cover instead of growing
            // over eight paints.
            if (MenuScreen.state == MenuScreen.STATE_SPLASH) {
                this.fadeLevel = 16;
            }
        }
        else if (!loading && this.fadeLevel > 0) {
            this.fadeLevel -= 2;
        }
        
        if (this.fadeLevel == 0) {
            return;
        }
        
        // One extra column and row cover the edges: 240 / 16 + 1 = 16 columns and 320 / 16 + 1 =
        // 21 rows, 256 × 336 pixels in all.
        int cols = GameUtil.canvasWidth / 16 + 1;
        int rows = GameUtil.canvasHeight / 16 + 1;
        
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                graphics.setColor(0, 0, 0);
                // The square sits centred in its cell; with fadeLevel 6 the offset is (16 - 6) / 2
                // = 5, so the first cell's square spans 5 to 10.
                graphics.fillRect(col * 16 + (16 - this.fadeLevel) / 2, 
                    row * 16 + (16 - this.fadeLevel) / 2, this.fadeLevel, this.fadeLevel);
            }
        }
        
        if (this.fadeLevel == 16) {
            graphics.setColor(0xffffff);
            graphics.drawString(GameUtil.textLines[4], 
                (GameUtil.canvasWidth - GameUtil.fontWidth * GameUtil.textLines[4].length()) / 2, 5, 0);
            GameUtil.drawWrappedText(graphics, GameUtil.textLines[this.tipIndex], 
                10, 10 + GameUtil.fontHeight, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 35 - GameUtil.fontHeight, 1, false);
            graphics.setColor(0xeff6e5);
            graphics.fillRect(0, GameUtil.canvasHeight - 20, GameUtil.canvasWidth, 2);
            graphics.setColor(0x58fa11);
            if (loadProgress > 100) {
                loadProgress = 100;
            }
            // The bar is 2 pixels high, 20 pixels above the bottom, and its width is proportional
            // to progress, e.g. 48 % of 240 is 115 pixels after integer division.
            graphics.fillRect(0, GameUtil.canvasHeight - 20, GameUtil.canvasWidth * loadProgress / 100, 2);
        }
        else {
            // While the fade is partial the tip is chosen again on each paint, so the tip shown is
            // the one chosen just before the screen became fully covered.
            this.tipIndex = (byte)(5 + Math.abs(this.random.nextInt() % 3));
        }
    }

    /**
     * Paints the start screen and, once it reports done, moves to state 0 with loading set so run
     * loads the title menu, releasing the start screen and applying the player's music choice.
     */
    private void drawStartScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        startScreen.paint(graphics);
        
        if (startScreen.done) {
            System.out.println("ssssssssssssss");
            state = 0;
            loading = true;
            this.startPending = false;
            startScreen.release();
            GameUtil.musicEnabled = this.startChoice;
        }
    }

    /**
     * Draws the sound prompt: a centred string with soft-key icons set 3; handleKey reads the
     * soft-key answer for state 4.
     */
    private void drawSoundPrompt(Graphics graphics) {
        // The two temporary images are dropped on the first prompt paint so they can be collected.
        if (this.tempImage != null) {
            this.tempImage = null;
            this.tempImage2 = null;
        }
        
        graphics.setColor(0xffffff);
        String promptText = "\u5f00\u542f\u58f0\u97f3\uff1f";
        graphics.drawString(promptText, 
            (short)((GameUtil.canvasWidth - promptText.length() * GameUtil.fontWidth) / 2), 
            (short)((GameUtil.canvasHeight - GameUtil.fontHeight) / 2), 0);
        GameUtil.drawSoftKeyIcons(graphics, 3);
    }
}
