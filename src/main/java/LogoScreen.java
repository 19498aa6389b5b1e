/*
 * Shows a startup splash in three phases, driven by repeated paint calls. The first is a logo page
 * with an optional five-mark rating and a soft-key prompt, the second a still picture, and the
 * third a frame-table animation that sets done when it finishes. paint dispatches on state and
 * counts its calls in timer, which each phase uses to decide when to move on. Once the prompt is
 * ready, handleKey calls setMusicPlaying to start or stop the MIDI track and leave the logo page.
 * The static methods draw and handle exit confirmation screens and use the static screen size,
 * soft-key layout and back image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class LogoScreen {

	/**
	 * Twelve images loaded from /logo/0.png to /logo/11.png. Index 0 is the backdrop of the still
	 * and animation phases, 1 and 2 are the unfilled and filled rating marks, and 8 to 11 are the
	 * prompt, bar and soft-key images.
	 */
	Image[] images;

	Image gameLogo;

	Image cpLogo;

	Image spLogo;

	/**
	 * Static so that the static exit screens use the size set by the most recently constructed
	 * LogoScreen.
	 */
	static int screenWidth;

	static int screenHeight;

	/* Number of filled stars, -1 hides the rating */
	byte level;

	/* 0 logo, 1 still frame, 2 animation */
	byte state = 0;

	/**
	 * Counts paint calls since the last phase change. The logo and still phases move on once it
	 * passes 15, and the animation cannot finish before it passes 60.
	 */
	int timer = 0;

	/* Current animation frame */
	byte frame = 0;

	/* A timer for animation. */
	int tick = 0;

	/**
	 * When true, the confirm label is drawn at the left. When false, every key handler swaps its
	 * left and right key arguments, so that leftKey always means the confirm side.
	 */
	static boolean softKeySwapped = true;

	/**
	 * Set once the prompt is drawn. handleKey ignores every key until then.
	 */
	boolean ready = false;

	boolean done = false;
	
	boolean showButtons = false;

	Player music = null;

	static Image backImage;

	/**
	 * Value[x][y][0]:Index Value[x][y][1]:PositionX Value[x][y][2]:PositionY
	 */
	int[][][] animation = new int[][][] {
			{ { 3, 14, 81 }, { 4, 66, 87 } }, { { 3, 14, 91 }, { 4, 66, 97 } },
			{ { -1 } }, { { 5, 64, 68 } }, { { -1 } },
			{ { 5, 64, 68 }, { 6, 114, 73 } },
			{ { 6, 10, 73 }, { 7, 114, 73 } },
			{ { 7, 10, 73 }, { 6, 114, 73 }, { 5, 64, 68 } },
			{ { 6, 10, 73 }, { 7, 114, 73 } }, { { 3, 64, 95 }, { 5, 115, 70 } },
			{ { 3, 64, 81 }, { 5, 12, 70 } },
			{ { 3, 64, 81 }, { 5, 115, 70 } },
			{ { 3, 64, 81 }, { 30, 12, 90 } },
			{ { 3, 64, 81 }, { 30, 12, 81 }, { 5, 115, 70 } },
			{ { 3, 64, 81 }, { 30, 12, 81 }, { 31, 115, 90 } },
			{ { 3, 64, 81 }, { 30, 12, 81 }, { 31, 115, 81 } } };

	/**
	 * Stores the shared static values, then loads the images and the music. Image loading stops at
	 * the first failure and is only logged.
	 */
	public LogoScreen(int width, int height, int level, boolean swap, boolean showButtons) {
		screenWidth = width;
		screenHeight = height;
		this.level = (byte) level;
		softKeySwapped = swap;
		this.showButtons = showButtons;

		// Initialising animation images, sounds etc.
		this.images = new Image[12];

		try {

			for (int n = 0; n < images.length; n++) {
				images[n] = Image.createImage("/logo/" + n + ".png");
			}
			gameLogo = Image.createImage("/logo/GameLogo.png");

			cpLogo = Image.createImage("/logo/CPLogo.png");

			spLogo = Image.createImage("/logo/SPLogo.png");

			backImage = Image.createImage("/logo/back.png");
		} catch (Exception e) {
			System.out.println("ShowLogo Load Image Error");
		}

		try {
			// The player is only realized and its volume set to 50 here. Playback starts in
			// setMusicPlaying.
			music = Manager.createPlayer("".getClass().getResourceAsStream(
					"/logo/sound1.mid"), "audio/midi");
			music.realize();
			((VolumeControl) music.getControl("VolumeControl")).setLevel(50);
		} catch (Exception e) {
			System.out.println("ShowLogo Load mid Error");
		}
	}

	/**
	 * Drops every image reference, including the static back image, which the exit screens reload
	 * on demand, and stops and closes the player. paint needs the images and the animation table,
	 * so it must not run after this.
	 */
	public void release() {
		// Cleanup unused resources.
		if (images != null) {
			for (int n = 0; n < images.length; n++) {
				images[n] = null;
			}
			images = null;
		}
		gameLogo = null;
		spLogo = null;

		cpLogo = null;

		animation = null;

		backImage = null;

		if (music != null) {
			try {
				music.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			music.close();
			music = null;
		}
	}

	public void paint(Graphics g) {

		switch (state) {
		case 0:
			paintLogoState(g);
			break;
		case 1:
			paintStill(g);
			break;
		case 2:
			paintAnimation(g);
			break;
		}

		// Counts every paint, whichever phase drew.
		timer++;
	}

	private void paintLogoState(Graphics g) {
		// Draw black background
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int startX;
		int startY;

		int totalHeight = gameLogo.getHeight() + 10 + images[3].getHeight();
		// Centres the logo block with an extra half-logo offset. For example, a 208-pixel screen,
		// a 60-pixel logo and a 20-pixel icon give totalHeight 90 and startY (208 - 90 - 30) / 2 =
		// 44.
		startY = (screenHeight - totalHeight - gameLogo.getHeight() / 2) / 2;
		g.drawImage(gameLogo, screenWidth / 2, startY, Graphics.HCENTER
				| Graphics.TOP);

		// Draw the stars.
		int totalWidth = images[3].getWidth() + 3 + images[1].getWidth() * 5
				+ 5;
		// The rating row is the icon, a 3-pixel gap, then five marks each followed by a 1-pixel
		// gap, centred as a whole.
		startX = (screenWidth - totalWidth) / 2;
		if (level != -1) {

			for (int n = 0; n < 5; n++) {
				// Marks below level are filled, so level 3 gives three filled and two empty. Level
				// -1 skips the row.
				if (n < level) {
					g.drawImage(images[2], startX + images[3].getWidth() + 3
							+ n * images[1].getWidth() + n, startY
							+ gameLogo.getHeight() + 20, 0);
				} else {
					g.drawImage(images[1], startX + images[3].getWidth() + 3
							+ n * images[1].getWidth() + n, startY
							+ gameLogo.getHeight() + 20, 0);
				}
			}
			g.drawImage(images[3], startX, startY + gameLogo.getHeight() + 10,
					0);
		}

		g.drawImage(images[3], screenWidth / 2, startY + gameLogo.getHeight()
				+ 10, Graphics.HCENTER | Graphics.TOP);

		// draw selection button Ok etc.
		if (timer > 15)
			if(!showButtons){
				// Without the prompt, the logo page moves straight to the still phase once timer
				// passes 15.
				state = 1;
				timer = 0;
			}else{
			// With the prompt, the page stays here and redraws the prompt on every paint. Marking
			// ready lets handleKey act, and that call is what moves state on.
			ready = true;
			g.drawImage(images[8], screenWidth / 2, screenHeight
					- images[10].getHeight() - 5 - images[9].getHeight()
					- images[8].getHeight(), Graphics.HCENTER
					| Graphics.TOP);

			// The extra tile covers the remainder. A 176-pixel screen with 16-pixel tiles draws 12
			// tiles, 192 pixels in all.
			for (int n = 0; n < screenWidth / images[9].getWidth() + 1; n++) {
				g.drawImage(images[9], n * images[9].getWidth(), screenHeight
						- images[10].getHeight() - 4 - images[9].getHeight(), 0);
			}

			if (softKeySwapped) {
				g.drawImage(images[10], 2, screenHeight
						- images[10].getHeight() - 2, 0);
				g.drawImage(images[11], screenWidth - images[11].getWidth() - 2,
						screenHeight - images[11].getHeight() - 2, 0);
			} else {
				g.drawImage(images[11], 2,
						screenHeight - images[11].getHeight() - 2, 0);

				g.drawImage(images[10], screenWidth - images[10].getWidth() - 2,
						screenHeight - images[10].getHeight() - 2, 0);
			}
			}
	}

	private void paintStill(Graphics g) {
		// Draw black background
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int startX;
		int startY;
		startX = (screenWidth - images[0].getWidth()) / 2;
		startY = (screenHeight - images[0].getHeight()) / 2;

		g.drawImage(images[0], startX, startY, 0);

		g.drawImage(images[3], startX + 14, startY + 81, 0);
		g.drawImage(images[4], startX + images[3].getWidth() + 18, startY + 87,
				0);

		// The still frame holds until timer passes 15, then the animation starts with timer reset.
		if (timer > 15) {
			state = 2;
			timer = 0;
		}
	}

	private void paintAnimation(Graphics g) {
		// Draw black background
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int startX;
		int startY;

		startX = (screenWidth - images[0].getWidth()) / 2;
		startY = (screenHeight - images[0].getHeight()) / 2;

		// Draw the background.
		g.drawImage(images[0], startX, startY, 0);

		// Each frame lists sprites as {image index, x, y}, relative to the backdrop's top-left
		// corner. A {-1} entry draws nothing, and indices 30 and 31 select spLogo and cpLogo
		// instead of images.
		for (int n = 0; n < animation[frame].length; n++) {
			// Draw all sprites from the current frame.
			if (animation[frame][n][0] != -1) {
				if (animation[frame][n][0] == 30) {
					g.drawImage(spLogo, startX + animation[frame][n][1], startY
							+ animation[frame][n][2], 0);
				} else {
					if (animation[frame][n][0] == 31) {
						g.drawImage(cpLogo, startX + animation[frame][n][1],
								startY + animation[frame][n][2], 0);
					} else {
						g.drawImage(images[animation[frame][n][0]], startX
								+ animation[frame][n][1], startY
								+ animation[frame][n][2], 0);
					}
				}
			}
		}
		// The frame advances on every second paint and is clamped at the last frame.
		tick++;
		if ((tick % 2) == 0) {
			frame++;
			frame = frame > animation.length - 1 ? (byte) (animation.length - 1)
					: frame;
			// Compares the frame number with the entry count of the frame it now points to. At the
			// last frame, 15, which has 3 entries, 15 > 2 holds, so done is set once timer passes
			// 60.
			if (frame > animation[frame].length - 1 && timer > 60) {
				done = true;
			}
		}
	}

	/**
	 * Acts only on the logo page. It moves to the still phase with timer reset, then starts or
	 * stops the music if it loaded. Any later call returns at once.
	 */
	public void setMusicPlaying(boolean on) {
		if (state != 0) {
			return;
		}
		state = 1;
		timer = 0;
		try {
			if (music == null) {
				return;
			}
			if (on) {
				music.start();
			} else {
				music.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a single-step exit prompt over the back image, reloading the image if release dropped
	 * it. The labels switch sides with softKeySwapped.
	 */
	public static void drawExitConfirm(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		if (backImage == null) {
			try {
				backImage = Image.createImage("/logo/back.png");
			} catch (Exception e) {
				System.out.println("DrawExit Load Image Error");
			}
		}
		// 整张背景
		g.setColor(0x00000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(backImage, screenWidth / 2, screenHeight / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(0xFFFFFF);

		g.drawString("你确定要访问", screenWidth / 2, screenHeight / 2 - 25,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("游戏频道并退", screenWidth / 2, screenHeight / 2,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("出游戏吗？", screenWidth / 2, screenHeight / 2 + 25,
				Graphics.HCENTER | Graphics.TOP);

		if (softKeySwapped) {
			g.drawString("确认", 2, screenHeight - 25, 0);
			g.drawString("返回", screenWidth - 2 - g.getFont().stringWidth("退出"),
					screenHeight - 25, 0);
		} else {
			g.drawString("返回", 2, screenHeight - 25, 0);
			g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"),
					screenHeight - 25, 0);
		}
	}
	/**
	 * 0 shows the first confirmation page and 1 the follow-up page. handleExitKey sets it to 1,
	 * and nothing in this class resets it.
	 */
	static int exitMode = 0;
	public static void drawExitScreen(Graphics g) {

		if (exitMode == 0) {
			g.setColor(0x00000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);

			g.drawString("确认退出", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);

			if (LogoScreen.softKeySwapped) {
				g.drawString("确认", 2, screenHeight - 25, 0);
				g.drawString("返回", screenWidth - 2
						- g.getFont().stringWidth("返回"), screenHeight - 25, 0);

			} else {
				g.drawString("返回", 2, screenHeight - 25, 0);
				g.drawString("确认", screenWidth - 2
						- g.getFont().stringWidth("确认"), screenHeight - 25, 0);

			}
		} else {

			if (backImage == null) {
				try {
					backImage = Image.createImage("/logo/back.png");
				} catch (Exception e) {
					System.out.println("DrawExit Load Image Error");
				}
			}
			// 整张背景
			g.setColor(0x00000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);

			g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 25,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("wap.portal.example", screenWidth / 2, screenHeight / 2 + 25,
					Graphics.HCENTER | Graphics.TOP);

			if (softKeySwapped) {
				g.drawString("确认", 2, screenHeight - 25, 0);
				g.drawString("退出", screenWidth - 2
						- g.getFont().stringWidth("退出"), screenHeight - 25, 0);
			} else {
				g.drawString("退出", 2, screenHeight - 25, 0);
				g.drawString("确认", screenWidth - 2
						- g.getFont().stringWidth("确认"), screenHeight - 25, 0);
			}
		}
	}

	/**
	 * Returns -1 for unhandled keys, 0 when back is pressed on the first page, and 1 after
	 * exiting. On the second page both soft keys exit the game. Confirm first sends the platform
	 * request, and if that throws, the game still stops and exits.
	 */
	public static int handleExitKey(int keyTyped, int leftKey, int rightKey,
			int keyOK, int keySelect, MIDACT game) {

		if (!LogoScreen.softKeySwapped) {
			int temp = leftKey;
			leftKey = rightKey;
			rightKey = temp;
		}

		if (exitMode == 0) {
			// 如果确认退出
			if (keyTyped == keyOK || keyTyped == leftKey
					|| keyTyped == keySelect) {
				exitMode = 1;
			} else if (keyTyped == rightKey) {
				return 0;
			}
		} else {
			if (keyTyped == keyOK || keyTyped == leftKey
					|| keyTyped == keySelect) {
				try {
					game.platformRequest("wap.portal.example");
					GameCanvas.running = false;
					game.exit();
				} catch (Exception e) {
					GameCanvas.running = false;
					game.exit();
					e.printStackTrace();
				}

				return 1;
			} else if (keyTyped == rightKey) { 
				GameCanvas.running = false;
				game.exit();

				return 1;
			}
		}
		return -1;
	}

	/**
	 * Single-step variant. Confirm sends the platform request and exits, returning 1. Back drops
	 * the back image and returns 0. Any other key returns -1.
	 */
	public static int handleExitKeyAlt(int keyTyped, int leftKey, int rightKey,
			int keyOK, int keySelect, MIDACT game) {

		if (!LogoScreen.softKeySwapped) {
			int temp = leftKey;
			leftKey = rightKey;
			rightKey = temp;
		}

	
			if (keyTyped == leftKey || keyTyped == keyOK
					|| keyTyped == keySelect) {
				try {
					game.platformRequest("wap.portal.example");
					GameCanvas.running = false;
					game.exit();
				} catch (Exception e) {

					GameCanvas.running = false;
					game.exit();
					e.printStackTrace();
				}
				return 1;
			} else if (keyTyped == rightKey) {
				backImage = null;
				return 0;
			}
		
		return -1;
	}
	/**
	 * @param keyOK
	 *            select key confirmation
	 * @param keySelect
	 *            confirm for other phones.
	 * @return true: Logo should be skipped and program carried on, false OK
	 *         button was not pressed.
	 */
	public boolean handleKey(int keyTyped, int leftKey, int rightKey, int keyOK, int keySelect) {
		
		if (!LogoScreen.softKeySwapped) {
			int temp = leftKey;
			leftKey = rightKey;
			rightKey = temp;
		}
		
		if (ready) {
			if (keyTyped == leftKey || keyTyped == keyOK
					|| keyTyped == keySelect) {
				setMusicPlaying(true);
				return true;
			}
			// Back also leaves the logo page through setMusicPlaying, but with the music stopped,
			// and it still returns false.
			if (keyTyped == rightKey) {
				setMusicPlaying(false);
			}
		}
		return false;
	}
	
}
