/*
 * Runs the front-end menu as a small state machine held in the static byte state: a splash band, a
 * seven-item carousel menu, an intro of four comic panels that fade in one by one, paged help and
 * about text, and the more-games and exit confirmations drawn by LogoScreen. handleKey changes
 * state, selectedItem and showingDialog, and sets GameCanvas flags to start loading the game.
 * paint reads the same fields each frame to draw the current state, and also moves the frame
 * counter, the intro timer and the fade value. Images are loaded once in the constructor and
 * released by dispose.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import game.engine.Arena;

public class MenuScreen {
    private Image backgroundImage;
    private Image arrowImage;
    private Image selectorImage;
    private Image newGameImage;
    private Image loadGameImage;
    private Image soundImage;
    private Image aboutImage;
    private Image helpImage;
    private Image quitImage;
    /**
     * Intro panel images, one for each comic step. The intro loop in paint uses stepImages.length,
     * but its switch gives panel rectangles only for indices 0 to 3. Any extra entry would get a
     * zero-sized rectangle at 0,0.
     */
    private Image[] stepImages = new Image[4];

    public Image moreGamesImage;
    public Image cacheImage;

    /**
     * State codes compared against state by handleKey and paint; each screen must have a distinct
     * value.
     */
    public static byte STATE_MENU = 0;
    public static byte STATE_SPLASH = 1;
    public static byte STATE_INTRO = 2;
    public static byte STATE_BLANK = 3;
    public static byte STATE_INFO = 4;
    public static byte STATE_ABOUT = 5;
    public static byte STATE_RESERVED = 6;
    public static byte STATE_MORE_GAMES = 7;
    public static byte STATE_EXIT = 8;
    /**
     * Static, so the current screen is shared by all instances and keeps its value across dispose
     * and a new MenuScreen.
     */
    public static byte state;

    /**
     * Index of the menu item on show, kept in 0..6 by the wrap-around in handleKey: 0 new game, 1
     * load, 2 more games, 3 help, 4 about, 5 sound, 6 quit.
     */
    private byte selectedItem;
    /**
     * Animation counter that paint advances once per frame and wraps from 6 back to 0. It shifts
     * the two menu arrows by up to 5 pixels.
     */
    private byte frame;
    /**
     * Fade level that paint lowers by 32 per frame, never below 2, outside the splash. On the
     * splash, a value of 255 or more moves to the menu; the shown code never raises it, so any
     * raise comes from outside this class.
     */
    public short fadeAlpha;
    /**
     * Intro clock in paint: grows by 20 per frame while no dialog is open. Once it passes 850 it
     * resets and the next panel begins.
     */
    private short stepTimer;
    /**
     * Number of intro panels already fully shown; the panel at this index is the one fading in.
     */
    private byte currentStep;
    /**
     * True while the intro's text dialog is open. The panel clock is frozen then, and keys page or
     * close the dialog.
     */
    private boolean showingDialog;

    /**
     * Paged text box shared by the more-games and about screens; setText fills it when one of
     * those screens is chosen.
     */
    private PagedTextRenderer textBox;
    int[] layoutOffsets;

    static {
		// The program opens on the splash screen.
		state = STATE_SPLASH;
	}

    public MenuScreen() {
        selectedItem = 0;
        frame = 0;
        fadeAlpha = 2;
        stepTimer = 0;
        currentStep = 0;
        showingDialog = false;
        // Starts with no text; the more-games and about branches of handleKey give it text before
        // it is painted.
        textBox = new PagedTextRenderer(null, 0, 0);
        layoutOffsets = new int[]{0, 2, 0x22, 5, 0x4c, 8};

        // All loads share one try, so a failed load leaves that image and every later one null and
        // skips setPalette; the error is only printed.
        try {

            backgroundImage = Image.createImage("/im/m_menu.png");
            arrowImage = Image.createImage("/im/m_jian.png");
            selectorImage = Image.createImage("/im/m_select.png");
            newGameImage = Image.createImage("/im/m_new.png");
            loadGameImage = Image.createImage("/im/m_load.png");
            soundImage = Image.createImage("/im/m_sound.png");
            aboutImage = Image.createImage("/im/m_about.png");
            helpImage = Image.createImage("/im/m_help.png");
            quitImage = Image.createImage("/im/m_quit.png");
            
            stepImages[0] = Image.createImage("/im/s_1.png");
            stepImages[1] = Image.createImage("/im/s_2.png");
            stepImages[2] = Image.createImage("/im/s_3.png");
            stepImages[3] = Image.createImage("/im/s_4.png");
            
            moreGamesImage = Image.createImage("/im/gd.png");

            // Sets the two-colour palette used by PagedTextRenderer; it takes effect only if every
            // image above loaded.
            PagedTextRenderer.setPalette(new int[]{0xffffff, 0x000000});
        }
        catch (Exception ex) {
            System.out.println("Menu:" + ex.toString());
        }
        selectedItem = 0;
    }

    /**
     * Drops the images and releases the text box. After this, textBox is null, so paint in the
     * about state or any handleKey that calls setText would fail; the object must not be used
     * again.
     */
    public void dispose() {
        stepImages = null;
        selectorImage = null;
        backgroundImage = null;
        arrowImage = null;
        newGameImage = null;
        loadGameImage = null;
        soundImage = null;
        aboutImage = null;
        helpImage = null;
        quitImage = null;
        moreGamesImage = null;
        textBox.release();
        textBox = null;
        cacheImage = null;
    }

    /**
     * Handles one key press for the current state. Splash, help and about handle their keys and
     * return early. Exit and the open intro dialog are handled next. Every other key reaches the
     * shared menu handling below, which moves the selection, activates an item or skips the intro.
     */
    public void handleKey(int keyCode, MIDACT midlet) {
        if (state == STATE_SPLASH) {
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameUtil.leftKey) {
                state = STATE_MENU;
            }
            return;
        }
        else if (state == STATE_INFO) {
            // pageTurn returns false for a key it does not use for paging, and any such key leaves
            // the help text.
            if (!GameUtil.pageTurn(keyCode)) {
                state = STATE_MENU;
            }
            return;
        }
        else if (state == STATE_ABOUT) {
            if (keyCode == GameUtil.rightKey) {
                state = STATE_MENU;
            }
            else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                // Both paging moves check first, so the first and last pages stay put instead of
                // stepping out of range.
                if (textBox.hasPreviousPage()) {
                    textBox.previousPage();
                }
            }
            else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                if (textBox.hasNextPage()) {
                    textBox.nextPage();
                }
            }
            return;
        }
        else if (state == STATE_MORE_GAMES) {
            // A result of 0 from LogoScreen means the prompt was dismissed, so control goes back
            // to the menu.
            if (LogoScreen.handleExitKeyAlt(keyCode, GameUtil.leftKey, GameUtil.rightKey, Canvas.FIRE, Canvas.KEY_NUM5, midlet) == 0) {
                state = STATE_MENU;
            }
        }
        if (state == STATE_EXIT) {
            if (LogoScreen.handleExitKey(keyCode, GameUtil.leftKey, GameUtil.rightKey, Canvas.FIRE, Canvas.KEY_NUM5, midlet) == 0) {
                state = STATE_MENU;
            }
        }
        else if (state == STATE_INTRO && showingDialog) {
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameUtil.leftKey) {
                showingDialog = false;
            }
            else if (keyCode == GameUtil.rightKey) {
                showingDialog = false;
                state = STATE_MENU;
            }
            else {
                GameUtil.pageTurn(keyCode);
            }
            return;
        }
        // Left moves to the previous item and wraps: at item 0 it jumps to 6 (quit). Right mirrors
        // this, going from 6 back to 0.
        if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            if (GameUtil.mode == 1 && GameUtil.introFlags[0] == 0) {
                if (state == STATE_MENU && selectedItem > 0) {
                    selectedItem--;
                }
                else if (state == STATE_MENU && selectedItem <= 0) {
                    selectedItem = 6;
                }
            }
            else {
                if (state == STATE_MENU && selectedItem > 0) {
                    selectedItem--;
                }
                else if (state == STATE_MENU && selectedItem <= 0) {
                    selectedItem = 6;
                }
            }
        }
        else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            if (GameUtil.mode == 1 && GameUtil.introFlags[0] == 0) {
                if (state == STATE_MENU && selectedItem < 6) {
                    selectedItem++;
                }
                else if (state == STATE_MENU && selectedItem >= 6) {
                    selectedItem = 0;
                }
            }
            else {
                if (state == STATE_MENU && selectedItem < 6) {
                    selectedItem++;
                }
                else if (state == STATE_MENU && selectedItem >= 6) {
                    selectedItem = 0;
                }
            }
        }
        else if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameUtil.leftKey) {
            if (state == STATE_MENU) {
                if (GameUtil.mode == 1 && GameUtil.introFlags[0] == 0) {
                    if (selectedItem == 0) {
                        state = STATE_INTRO;
                        // Reads the first byte of save record 0. If it is -1, the intro starts at
                        // once with no dialog; otherwise the dialog text is paged before the
                        // panels play.
                        byte[] saveData = GameCanvas.saveRecord.getRecordBytes((byte)0, (short)1);
                        if (saveData[0] == -1) {
                            showingDialog = false;
                            return;
                        }
                        if (GameUtil.mode == 1) {
                            // This paging box must match the dialog that paint draws. For a
                            // 240-wide canvas, (240-128)/2 = 56 gives dialogX, and +22 puts the
                            // text at x 78 inside the 128x119 frame, in an 85x85 area.
                            GameUtil.initPaging(GameUtil.textLines[18].length(), 
                                (GameUtil.canvasWidth - 128) / 2 + 22, 
                                (GameUtil.canvasHeight - 119) / 2 + 17, 
                                85, 85);
                        }
                        else {
                            GameUtil.initPaging(GameUtil.textLines[17].length(), 
                                (GameUtil.canvasWidth - 128) / 2 + 22, 
                                (GameUtil.canvasHeight - 119) / 2 + 17, 
                                85, 85);
                        }
                        showingDialog = true;
                    }
                    else if (selectedItem == 1) {
                        // Loading needs a save whose first byte is not -1; otherwise the key is
                        // ignored and the menu stays.
                        byte[] saveData = GameCanvas.saveRecord.getRecordBytes((byte)0, (short)1);
                        if (saveData[0] == -1) {
                            return;
                        }
                        // Hands control to GameCanvas: its state is set to 1 with loading raised,
                        // and menuRequested and midiPrefix tell it what to load.
                        GameUtil.midiPrefix = "gmenu";
                        GameCanvas.menuRequested = true;
                        GameCanvas.loading = true;
                        GameCanvas.state = 1;
                    }
                    else if (selectedItem == 2) {
                        state = STATE_MORE_GAMES;
                        // The text box breaks lines at each #r mark. The text fills the screen
                        // less a 10-pixel margin at the sides and 30 pixels at top and bottom.
                        String moreGamesText = "\u66f4\u591a\u6e38\u620f\u8bf7\u767b\u5f55 #r" + GameUtil.introStrings[1];
                        textBox.setText(moreGamesText, 10, 30, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 60, false, 0);
                    }
                    else if (selectedItem == 3) {
                        state = STATE_INFO;
                        GameUtil.initPaging(GameUtil.textLines[0].length(), 20, 20, 
                            GameUtil.canvasWidth - 40, GameUtil.canvasHeight - 50);
                    }
                    else if (selectedItem == 4) {
                        state = STATE_ABOUT;
                        String aboutText = "\u4ee3\u7406\u53d1\u884c: #r" + GameUtil.introStrings[2] + " #r" + 
                            "\u5185\u5bb9\u63d0\u4f9b\uff1a#rExample Studio";
                        // The service-phone line is added only when introFlags[1] is 0.
                        if (GameUtil.introFlags[1] == 0) {
                            aboutText = aboutText + "#r\u5ba2\u670d\u7535\u8bdd\uff1a #r" + GameUtil.introStrings[3];
                        }
                        textBox.setText(aboutText, 10, 30, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 60, false, 0);
                    }
                    else if (selectedItem == 5) {
                        // Sound toggles on each press, and music starts or stops at once to match
                        // the new flag.
                        if (GameUtil.musicEnabled) {
                            GameUtil.musicEnabled = false;
                            GameUtil.stopMusic();
                        }
                        else {
                            GameUtil.musicEnabled = true;
                            GameUtil.playMusic();
                        }
                    }
                    else if (selectedItem == 6) {
                        state = STATE_EXIT;
                    }
                }
                else if (selectedItem == 0) {
                    state = STATE_INTRO;
                    byte[] saveData = GameCanvas.saveRecord.getRecordBytes((byte)0, (short)1);
                    if (saveData[0] == -1) {
                        showingDialog = false;
                        return;
                    }
                    if (GameUtil.mode == 1) {
                        GameUtil.initPaging(GameUtil.textLines[18].length(),
                            (GameUtil.canvasWidth - 128) / 2 + 22,
                            (GameUtil.canvasHeight - 119) / 2 + 17,
                            85, 85);
                    }
                    else {
                        GameUtil.initPaging(GameUtil.textLines[17].length(),
                            (GameUtil.canvasWidth - 128) / 2 + 22,
                            (GameUtil.canvasHeight - 119) / 2 + 17,
                            85, 85);
                    }
                    showingDialog = true;
                }
                else if (selectedItem == 1) {
                    byte[] saveData = GameCanvas.saveRecord.getRecordBytes((byte)0, (short)1);
                    if (saveData[0] == -1) {
                        return;
                    }
                    GameUtil.midiPrefix = "gmenu";
                    GameCanvas.menuRequested = true;
                    GameCanvas.loading = true;
                    GameCanvas.state = 1;
                }
                else if (selectedItem == 2) {
                    state = STATE_MORE_GAMES;
                }
                else if (selectedItem == 3) {
                    state = STATE_INFO;
                    GameUtil.initPaging(GameUtil.textLines[0].length(), 20, 20,
                        GameUtil.canvasWidth - 40, GameUtil.canvasHeight - 50);
                }
                else if (selectedItem == 4) {
                    state = STATE_ABOUT;
                    // Mode 1 builds the about text from introStrings. Any other mode shows
                    // GameCanvas.aboutText.
                    if (GameUtil.mode == 1) {
                        if (GameUtil.mode == 1) {
                            String aboutText = "\u4ee3\u7406\u53d1\u884c: #r" + GameUtil.introStrings[2] + 
                                " #r" + "\u5185\u5bb9\u63d0\u4f9b\uff1a#rExample Studio";
                            if (GameUtil.introFlags[1] == 0) {
                                aboutText = aboutText + "#r\u5ba2\u670d\u7535\u8bdd\uff1a #r" + GameUtil.introStrings[3];
                            }
                            textBox.setText(aboutText, 10, 30, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 60, false, 0);
                        }
                        else {
                            String serviceText = "Example Co.#r\u5ba2\u670d\u7535\u8bdd\uff1a #r 55501000 #r 000-55501000 #r \u5ba2\u670dEmail: #r service@support.example";
                            textBox.setText(serviceText, 10, 30, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 60, false, 0);
                        }
                    }
                    else {
                        textBox.setText(GameCanvas.aboutText, 10, 30, GameUtil.canvasWidth - 20, GameUtil.canvasHeight - 60, false, 0);
                    }
                }
                else if (selectedItem == 5) {
                    if (GameUtil.musicEnabled) {
                        GameUtil.musicEnabled = false;
                        GameUtil.stopMusic();
                    }
                    else {
                        GameUtil.musicEnabled = true;
                        GameUtil.playMusic();
                    }
                }
                else if (selectedItem == 6) {
                    state = STATE_EXIT;
                }
            }
            else if (state == STATE_INTRO) {
                GameCanvas.state = 1;
                GameUtil.midiPrefix = "jx";
                GameCanvas.loading = true;
            }
        }
        else if (keyCode == GameUtil.rightKey) {
            if (state == STATE_INFO) {
                state = STATE_MENU;
            }
            else if (state == STATE_ABOUT) {
                state = STATE_MENU;
            }
        }
    }

    /**
     * Draws one frame of the current state, then updates the fade. It is the only place where
     * frame, stepTimer and currentStep change, so the intro runs at the pace paint is called.
     */
    public void paint(Graphics g) {
        int xOffset = 96;
        // Menu row top, at two thirds of the screen height with integer division first: a
        // 320-pixel canvas gives 320/3 = 106, times 2 = 212.
        int yOffset = GameUtil.canvasHeight / 3 * 2;
        int arrowOffset = 8;

        // Counts 1 to 5 and then 0, a six-frame cycle.
        frame++;
        if (frame > 5) {
            frame = 0;
        }

        if (state == STATE_SPLASH) {
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setColor(0xda9719);
            g.fillRect(0, 35, GameUtil.canvasWidth, 165);
        }
        else if (state == STATE_MENU) {
            if (GameUtil.mode != 0 && GameUtil.introFlags[0] != 1) {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(selectorImage, 61, yOffset, 0);
                // The left arrow moves left as frame grows. Its mirrored copy at 182+frame moves
                // right, so the pair spreads and snaps back every six frames.
                g.drawImage(arrowImage, 42 - frame, yOffset + 6, 0);
                GameUtil.drawImageRegion(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, 182 + frame, yOffset + 6, 0);

                if (selectedItem == 0) {
                    g.drawImage(newGameImage, xOffset + 0, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 1) {
                    g.drawImage(loadGameImage, xOffset - 4, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 2) {
                    g.drawImage(moreGamesImage, xOffset - 3, yOffset + arrowOffset + 1, 0);
                }
                else if (selectedItem == 3) {
                    g.drawImage(helpImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 4) {
                    g.drawImage(aboutImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 5) {
                    // The sound label is shown as two clipped parts of one image: its first 30
                    // columns, then a 15-wide window at x+30. Music on shows image columns 30 to
                    // 44; off shifts the image 15 left and shows columns 45 to 59.
                    g.setClip(xOffset, yOffset + arrowOffset, 30, 30);
                    g.drawImage(soundImage, xOffset + 0, yOffset + arrowOffset, 0);
                    g.setClip(xOffset + 30, yOffset + arrowOffset, 15, 30);
                    if (GameUtil.musicEnabled) {
                        g.drawImage(soundImage, xOffset + 0, yOffset + arrowOffset, 0);
                    }
                    else {
                        g.drawImage(soundImage, xOffset - 30 + 15, yOffset + arrowOffset, 0);
                    }
                }
                else if (selectedItem == 6) {
                    g.drawImage(quitImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
            }
            else {
                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(selectorImage, 61, yOffset, 0);
                g.drawImage(arrowImage, 42 - frame, yOffset + 6, 0);
                GameUtil.drawImageRegion(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, 182 + frame, yOffset + 6, 0);

                if (selectedItem == 0) {
                    g.drawImage(newGameImage, xOffset + 0, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 1) {
                    g.drawImage(loadGameImage, xOffset - 4, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 2) {
                    g.drawImage(moreGamesImage, xOffset - 3, yOffset + arrowOffset + 1, 0);
                }
                else if (selectedItem == 3) {
                    g.drawImage(helpImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 4) {
                    g.drawImage(aboutImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
                else if (selectedItem == 5) {
                    g.setClip(xOffset, yOffset + arrowOffset, 30, 30);
                    g.drawImage(soundImage, xOffset + 0, yOffset + arrowOffset, 0);
                    g.setClip(xOffset + 30, yOffset + arrowOffset, 15, 30);
                    if (GameUtil.musicEnabled) {
                        g.drawImage(soundImage, xOffset + 0, yOffset + arrowOffset, 0);
                    }
                    else {
                        g.drawImage(soundImage, xOffset - 30 + 15, yOffset + arrowOffset, 0);
                    }
                }
                else if (selectedItem == 6) {
                    g.drawImage(quitImage, xOffset + 6, yOffset + arrowOffset, 0);
                }
            }
            // Restores the full-screen clip that the sound item narrowed, before anything else is
            // drawn.
            g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
        }
        else if (state == STATE_INTRO) {
            g.setColor(0xde9410);
            g.fillRect(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
            
            if (!showingDialog) {
                // The clock only runs once the dialog is closed, so panels never advance behind
                // it.
                stepTimer += 20;
            }
            // At +20 per frame, the clock first passes 850 at 860, so each panel takes 43 frames.
            if (stepTimer > 850) {
                stepTimer = 0;
                currentStep++;
                // After the fourth panel, currentStep is 4. Loading then starts the same way as a
                // skip from handleKey.
                if (currentStep > stepImages.length - 1) {
                    GameUtil.midiPrefix = "jx";
                    GameCanvas.state = 1;
                    GameCanvas.loading = true;
                }
            }
            
            // Each panel is a black 2-pixel frame filled with the background colour, with its
            // image placed 3 pixels in from the rectangle's corner.
            for (int i = 0; i < stepImages.length; i++) {
                int x = 0, y = 0, w = 0, h = 0;
                switch (i) {
                  case 0:
                    x = 1; y = 0; w = 146; h = 126;
                    break;
                  case 1:
                    x = 148; y = 0; w = 91; h = 126;
                    break;
                  case 2:
                    x = 2; y = 129; w = 236; h = 94;
                    break;
                  case 3:
                    x = 5; y = 226; w = 230; h = 94;
                }
                g.setColor(0, 0, 0);
                g.fillRect(x, y, w, h);
                g.setColor(0xde9410);
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                
                // Finished panels are drawn whole; the current one fades in; later ones stay as
                // empty frames.
                if (i < currentStep) {
                    g.drawImage(stepImages[i], x + 3, y + 3, 0);
                }
                else if (i == currentStep) {
                    // The clock is turned into an alpha value. 0 becomes 2 and draws nothing; 20
                    // to 240 draw the image at that alpha, for example 120 for a half fade; 260 or
                    // more becomes 253 and draws the image whole.
                    short fadeProgress = stepTimer;
                    if (fadeProgress < 2) {
                        fadeProgress = 2;
                    }
                    else if (fadeProgress > 250) {
                        fadeProgress = 253;
                    }
                    if (fadeProgress > 2 && fadeProgress <= 250) {
                        GameUtil.drawImageAlpha(g, stepImages[i], x + 3, y + 3, 0, 0, 
                            stepImages[i].getWidth(), stepImages[i].getHeight(), 0, 0, fadeProgress);
                    }
                    else if (fadeProgress > 250) {
                        g.drawImage(stepImages[i], x + 3, y + 3, 0);
                    }
                }
            }
            
            // With the panels playing, soft-key style 1 is drawn; with the dialog open, style 0 is
            // drawn over it.
            if (!showingDialog) {
                GameUtil.drawSoftKeyIcons(g, 1);
            }
            else {
                int dialogW = 128;
                int dialogH = 119;
                // Centres the 128x119 dialog. handleKey's initPaging uses the same sums for its
                // text area.
                int dialogX = (GameUtil.canvasWidth - dialogW) / 2;
                int dialogY = (GameUtil.canvasHeight - dialogH) / 2;
                
                // Draws the frame as six nested fills with insets 3, 9, 10, 12 and 13, each
                // painted over the last, leaving bands of colour as borders.
                g.setColor(0x2e160e);
                g.fillRect(dialogX, dialogY, dialogW, dialogH);
                g.setColor(0xebce84);
                g.fillRect(dialogX + 3, dialogY + 3, dialogW - 3 * 2, dialogH - 3 * 2);
                g.setColor(0xb7722f);
                g.fillRect(dialogX + 9, dialogY + 9, dialogW - 9 * 2, dialogH - 9 * 2);
                g.setColor(0x744c21);
                g.fillRect(dialogX + 10, dialogY + 10, dialogW - 10 * 2, dialogH - 10 * 2);
                g.setColor(0x2e160e);
                g.fillRect(dialogX + 12, dialogY + 12, dialogW - 12 * 2, dialogH - 12 * 2);
                g.setColor(0xe3af58);
                g.fillRect(dialogX + 13, dialogY + 13, dialogW - 13 * 2, dialogH - 13 * 2);
                
                // The dialog shows textLines[18] in mode 1 and textLines[17] otherwise, the same
                // choice handleKey made when it sized the paging.
                if (GameUtil.mode == 1) {
                    GameUtil.drawPagedText(g, GameUtil.textLines[18], 0);
                }
                else {
                    GameUtil.drawPagedText(g, GameUtil.textLines[17], 0);
                }
                GameUtil.drawSoftKeyIcons(g, 0);
            }
        }
        else if (state == STATE_BLANK) {
            // nothing to draw
        }
        else if (state == STATE_INFO) {
            // Help is drawn over the arena map, paged by the GameUtil state that initPaging set up
            // in handleKey.
            Arena.paintMap(g);
            GameUtil.drawPagedText(g, GameUtil.textLines[0], 0);
            GameUtil.drawSoftKeyIcons(g, 0);
        }
        else if (state == STATE_ABOUT) {
            Arena.paintMap(g);
            // Resets the clip so the text box is not cut off by a clip left from an earlier frame.
            g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
            textBox.paintPage(g, 0xffffff);
            GameUtil.drawSoftKeyIcons(g, 2);
        }
        else if (state == STATE_MORE_GAMES) {
            LogoScreen.drawExitConfirm(g);
        }
        else if (state == STATE_EXIT) {
            LogoScreen.drawExitScreen(g);
        }

        // Outside the splash the fade drops by 32 each frame down to a floor of 2. From 255 it
        // goes 223, 191 and so on to 31, then -1, which is raised back to 2.
        if (state != STATE_SPLASH) {
            if (fadeAlpha > 2) {
                fadeAlpha -= 32;
            }
            if (fadeAlpha < 2) {
                fadeAlpha = 2;
            }
        }
        else if (fadeAlpha >= 255) {
            state = STATE_MENU;
        }
    }
}
