/*
 * Acts as the host for a ScriptRunner. It loads a named script with its strings and names, and it
 * carries out the script's numbered commands against the shared game screen and sprite list, plus
 * one dialog box drawn over a pack image. handleCommand returns true once a command has finished
 * and false while it needs more calls, so movement commands step a sprite a little on each call.
 * index keeps the looked-up sprite slot between such calls.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.script.ScriptHost;
import app.script.ScriptRunner;

public class ScriptScreen implements ScriptHost {
	/**
	 * Result of the last command that breaks out of the switch. Unlisted command codes return this
	 * leftover value.
	 */
	public boolean result = false;

	public boolean ready = false;

	public short counter = 0;

	public boolean textShown = false;

	public Image packImage;

	private String text;

	public byte dialogValue = -1;

	public ScriptRunner script;

	/**
	 * Sprite list slot found for the current id. It is kept across calls while adjustItem is still
	 * moving, and -1 forces a fresh search.
	 */
	private short index = -1;

	public ScriptScreen(String script_name) {
		try {
			// The script, strings and names come from /im/<name>.sct, .str and .stn. Any failure
			// is logged and leaves whatever had loaded so far.
			script = new ScriptRunner(this, false, 3, 3);

			// Parse the scripts.
			script.loadScript("/im/" + script_name + ".sct");
			script.loadStrings("/im/" + script_name + ".str");
			script.loadNames("/im/" + script_name + ".stn");

			script.activate();
			script.setDebug(true);

			if (packImage == null) {
				try {
					packImage = Image.createImage("/im/pack.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("UseScript:" + e.toString());
		}
	}

	public void dispose() {
		this.script.shutdown();
		this.script = null;
		packImage = null;
	}

	public int queryValue(int scene) {
		return 0;
	}

	public boolean handleCommand(int command) {
		switch (command) {
		case 101:
			result = adjustPosition(script.readCmdArgInt(0), script
					.readCmdArgInt(1));
			break;
		case 102:
			GameCanvas.gameScreen.setValue(0, script.readCmdArgInt(0), 0);
			return true;

		case 103:
			if (script.readCmdArgInt(0) == 0) {
				GameCanvas.gameScreen.setDirection(0, true);
			} else {
				GameCanvas.gameScreen.setDirection(0, false);
			}
			return true;

		case 105:
			result = adjustItem(script.readCmdArgInt(0), script
					.readCmdArgInt(1), script.readCmdArgInt(2), script
					.readCmdArgInt(3), script.readCmdArgInt(4));
			break;

		case 106:
			result = setItemValue(script.readCmdArgInt(0), script
					.readCmdArgInt(1));
			break;

		case 108:
			GameCanvas.gameScreen.clearKeys();
			return true;

		case 110:
			result = setItemDirection(script.readCmdArgInt(0), script
					.readCmdArgInt(1));
			break;

		case 111:
			GameCanvas.gameScreen.moveTo(0, script.readCmdArgInt(0), script
					.readCmdArgInt(1));
			return true;

		case 112:
			result = setItemAt(script.readCmdArgInt(0), script
					.readCmdArgInt(1), script.readCmdArgInt(2));
			break;

		case 113:
			// Command 113 waits a number of calls. With argument 3, the first three calls return
			// false, and the fourth returns true and resets counter.
			counter = (short) (counter + 1);
			if (counter > script.readCmdArgInt(0)) {
				counter = 0;
				return true;
			}
			return false;

		case 114:
			GameCanvas.spriteList.addItem(script.readCmdArgInt(2), script
					.readCmdArgInt(3), (short) script.readCmdArgInt(0)
					, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
					(byte) script.readCmdArgInt(1));
			return true;

		case 115:
			result = showDialog(script.getString(script.readCmdArgInt(0)),
					script.readCmdArgInt(1));
			break;

		case 116:
			// Command 116 takes the MIDI prefix from the string table and raises the canvas
			// loading flag.
			GameUtil.midiPrefix = script.getString(script.readCmdArgInt(0));
			GameCanvas.loading = true;
			return true;

		}
		return result;
	}

	private boolean showDialog(String text, int value) {
		// Only the first dialog command takes effect. textShown is never cleared here, so later
		// calls return true without changing the text.
		if (textShown) {
			return true;
		}
		textShown = true;
		this.text = text;

		// The paging area starts 22 pixels right and 17 down from the centred pack image and is 85
		// by 85.
		GameUtil.initPaging(text.length(), (GameUtil.canvasWidth - packImage
				.getWidth()) / 2 + 22, (GameUtil.canvasHeight - packImage
				.getHeight()) / 2 + 17, 85, 85);
		dialogValue = (byte) value;
		return true;
	}

	public void paint(Graphics g) {

		// Needs the pack image and the text that showDialog sets.
		int baseX = (GameUtil.canvasWidth - packImage.getWidth()) / 2;
		int baseY = (GameUtil.canvasHeight - packImage.getHeight()) / 2;
		g.drawImage(packImage, baseX, baseY, 0);

		GameUtil.drawPagedText(g, text, 0);
		GameUtil.drawSoftKeyIcons(g, 0);

	}

	private boolean adjustPosition(int targetX, int offsetY) {

		if (GameCanvas.gameScreen.getPosition(0) == targetX) {
			return true;
		}

		boolean moving = false;
		// Outside a 5-pixel band the player turns and walks, and the method returns false. For
		// example, at 100 with target 110, 100 < 105, so direction is set false. At 107 the player
		// is inside the band and is snapped to 110.
		if (GameCanvas.gameScreen.getPosition(0) < (targetX - 5)) {
			// Ensure correct direction is set.

			GameCanvas.gameScreen.setDirection(0, false);
			moving = true;
		} else if (GameCanvas.gameScreen.getPosition(0) > (targetX + 5)) {
			GameCanvas.gameScreen.setDirection(0, true);
			moving = true;
		} else {
			GameCanvas.gameScreen.moveTo(0, targetX, GameCanvas.gameScreen
					.getY(0));
			// Snapping ends the walk: the walk state becomes stateIdleAlt, and any other state is
			// kept.
			if (GameCanvas.gameScreen.getValue(0) == GameCanvas.gameScreen.stateWalk) {
				GameCanvas.gameScreen.setValue(0, GameCanvas.gameScreen.stateIdleAlt, 0);
			}
		}

		// Did the item start moving?
		if (moving == true) {
			if (GameCanvas.gameScreen.getValue(0) != GameCanvas.gameScreen.stateWalk) {
				GameCanvas.gameScreen.setValue(0, GameCanvas.gameScreen.stateWalk, 0);
			}
			return false;
		}

		return true;
	}

	private boolean adjustItem(int id, int target, int valueArrived,
			int valueAtDestination, int valueAtStart) {

		// Find the sprite index in the sprite list if it is not known yet.
		if (index == -1) {
			for (int n = 0; n < GameCanvas.spriteList.getCount(); n++) {
				if (GameCanvas.spriteList.getId(n) == id) {
					index = (short) n;
					break;
				}
			}
		}

		// An exact match resets index and reports arrival without changing the sprite's value.
		if (GameCanvas.spriteList.getPosition(index) == target) {
			index = -1;
			return true;
		}
		// It's not in position, move the item towards the position.
		boolean moving = false;
		if (GameCanvas.spriteList.getPosition(index) < (target - 5)) {
			// Ensure correct direction is set.

			GameCanvas.spriteList.setDirection(index, false);
			moving = true;
		} else if (GameCanvas.spriteList.getPosition(index) > (target + 5)) {
			GameCanvas.spriteList.setDirection(index, true);
			moving = true;
		} else {
			GameCanvas.spriteList.moveTo(index, target, GameCanvas.spriteList
					.getY(index));
			// Uses the caller's values: valueAtStart while moving, and valueAtDestination after
			// snapping, but only if the sprite still shows valueAtStart.
			if (GameCanvas.spriteList.getValue(index) == valueAtStart) {
				GameCanvas.spriteList.setValue(index, valueAtDestination, 0);
			}
		}

		// Did the item start moving?
		if (moving == true) {
			if (GameCanvas.spriteList.getValue(index) != valueAtStart) {
				GameCanvas.spriteList.setValue(index, valueAtStart, 0);
			}
			return false;
		}

		index = -1;
		return true;
	}

	private boolean setItemValue(int id, int value) {
		if (index == -1) {
			for (int n = 0; n < GameCanvas.spriteList.getCount(); n++) {
				if (GameCanvas.spriteList.getId(n) == id) {
					index = (short) n;
					break;
				}
			}
		}
		// Like setItemDirection and setItemAt, this finishes in one call and resets index, so the
		// next command searches again.
		GameCanvas.spriteList.setValue(index, value, 0);

		index = -1;
		return true;
	}

	private boolean setItemDirection(int id, int direction) {
		if (index == -1) {
			for (int n = 0; n < GameCanvas.spriteList.getCount(); n++) {
				if (GameCanvas.spriteList.getId(n) == id) {
					index = (short) n;
					break;
				}
			}
		}
		if (direction == 0) {
			GameCanvas.spriteList.setDirection(index, true);
		} else {
			GameCanvas.spriteList.setDirection(index, false);
		}
		index = -1;
		return true;
	}

	private boolean setItemAt(int id, int positionX, int positionY) {
		if (index == -1) {
			for (int n = 0; n < GameCanvas.spriteList.getCount(); n++) {
				if (GameCanvas.spriteList.getId(n) == id) {
					index = (short) n;
					break;
				}
			}
		}
		GameCanvas.spriteList.moveTo(index, positionX, positionY);
		index = -1;
		return true;
	}

}
