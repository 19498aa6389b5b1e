/*
 * Static helpers for a game canvas: they parse binary resource files into lookup tables and string
 * lists, lay out and draw paged, wrapped and outlined text, run one looping MIDI player, test
 * hit-box overlap, and pack and unpack save bytes. loadTable fills private arrays that
 * getShortCell, getStringCell and the findRow methods read; loadData fills textLines, which
 * loadConfig turns into screen size, key codes, font height and options. Paging and scrolling keep
 * their position in static fields between frames, so initPaging must run before drawPagedText and
 * pageTurn, and resetScroll should run before new text goes to drawWrappedText. The hit tests and
 * the save code read and write GameCanvas.gameScreen and GameCanvas.spriteList directly.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.core.GameScreen;

// 游戏工具类：提供图片加载、绘制、资源管理等基础功能
public class GameUtil extends GameScreen {

	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE); // 游戏字体
	/**
	 * Set by loadConfig; most draw methods put the clip back to 0, 0, canvasWidth, canvasHeight
	 * when they finish.
	 */
	public static short canvasWidth; // 画布宽度
	public static short canvasHeight; // 画布高度
	/**
	 * Used as a divisor in initPaging and drawWrappedText, so it must be non-zero before either
	 * runs; zero throws ArithmeticException, which drawWrappedText catches and initPaging does
	 * not.
	 */
	public static byte fontWidth; // 字符宽度
	public static byte fontHeight; // 字符高度
	/**
	 * Read by drawSoftKeyIcons: 0 and 2 put the icons one way round, and every other value swaps
	 * the left and right positions.
	 */
	public static byte telType; // 手机型号标识
	/**
	 * leftKey and rightKey start at these defaults, and loadConfig overwrites them from the first
	 * two config lines; pageTurn compares raw key codes against them.
	 */
	public static byte leftKey = -6; // 左键码
	public static byte rightKey = -7; // 右键码
	public static final byte keyStar = 10;
	public static final byte keyPound = 11;
	public static final byte keyUp = 12;
	public static final byte keyDown = 13;
	public static final byte keyFire = 14;
	public static final byte keyCenter = 15;
	public static final byte keySoftLeft = 16;
	public static final byte keySoftRight = 17;
	public static final byte keyNum9 = 18;

	public static final byte dirNone = 0;
	public static final byte dirUp = 1;
	public static final byte dirRight = 2;
	public static final byte dirDown = 3;
	public static final byte dirLeft = 4;
	public static final byte stateIdle = 6;
	public static final byte stateMoving = 7;
	public static final byte stateAttacking = 8;
	public static final byte alignLeft = 0;
	public static final byte alignCenter = 1;
	public static final byte alignRight = 2;
	public static final byte alignJustify = 3;
	// 分页显示参数
	public static short pageX = 0; // 页面X坐标
	public static short pageY = 0; // 页面Y坐标
	/**
	 * pageCount, linesPerPage and charsPerLine are set together by initPaging and held in bytes,
	 * so a value above 127 wraps to a negative number.
	 */
	public static byte pageCount = 0; // 总页数
	public static byte linesPerPage = 0; // 每页行数
	public static byte charsPerLine = 0; // 每行字符数
	public static byte pageIndex = 0; // 当前页索引
	public static Image arrowImage; // 翻页箭头图片
	/**
	 * Cycles 0 to 5, one step per drawPagedText call; arrowTick / 2 gives 0, 0, 1, 1, 2, 2, so the
	 * arrows move outward by up to 2 pixels.
	 */
	public static byte arrowTick = 0; // 箭头动画计数
	public static byte selectIndex = -1;

	/**
	 * loadIntro sets this to true when the second flag byte is 0 and to false otherwise.
	 */
	public static boolean sfxEnabled = true;
	public static int fontSize = 12;
	public static int lastIndex = 0;
	
	/**
	 * Filled by loadIntro with exactly eight strings; entries 3 and 4 become serviceCode and
	 * fontSize.
	 */
	public static String[] introStrings;
	public static byte[] introFlags;

	public static boolean loadingFlag = false;
	public static Image bulletImage; // 子弹图片

	/**
	 * playMusic checks only the first character: "b" picks b.mid and anything else picks l.mid. An
	 * empty string makes substring throw, and playMusic swallows that, so no music starts.
	 */
	public static String midiPrefix = "l1"; // 音乐文件前缀
	public static byte shopOption = 0;
	public static String gameIndex = "";
	public static String monsterPath = "im/guaiwu";

	// 表格数据
	private static byte[] colTypes; // 列类型
	/**
	 * Maps each column to its slot in a row of shortTable (type 1) or stringTable (any other
	 * type), so one column number works for both arrays.
	 */
	private static byte[] colIndex; // 列在对应类型表中的下标
	/**
	 * Holds the table file after its 4-byte length header, so offset 0 is the column count; it
	 * exists only while loadTable runs, and readStringAt, readShortAt and readIntAt all index into
	 * it.
	 */
	private static byte[] tableBytes; // 原始数据
	private static short[][] shortTable;
	private static String[][] stringTable;
	private static int colCount;
	private static int rowCount;
	/**
	 * Fixed byte widths of string cells: type 0 cells take 20 bytes and type 2 cells take 80
	 * bytes, padding included, which trim removes.
	 */
	private static byte stringColLen = 20;
	private static byte longStrColLen = 80;

   
	public static void init() {
	}

	// 应用音量设置
	public static void applyVolume() {
		if (player != null) {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(volume);
		}
	}

 // 播放音乐
	public static void playMusic() {
		InputStream aIS = null;
		Object aExitObj = new Object();
		try {
			// The musicPlaying guard stops a second call from creating a second Player while one
			// is already looping.
			if (!musicEnabled || musicPlaying) {
				return;
			}
			volume = 30;
// 根据游戏状态加载不同音乐
			if (GameCanvas.state == 0) {
				aIS = aExitObj.getClass().getResourceAsStream("/im/m.mid");
			} else if (GameCanvas.state == 1 || GameCanvas.state == 2) {
				if (midiPrefix.substring(0, 1).equals("b")) { // 按前缀选择音乐
					aIS = aExitObj.getClass().getResourceAsStream("/im/b.mid");
				}else{    //非b,l
                  aIS = aExitObj.getClass().getResourceAsStream("/im/l.mid");

				}
			}
			player = Manager.createPlayer(aIS, "audio/midi");
			// A loop count of -1 makes the player repeat without end.
			player.setLoopCount(-1);
			player.start();
			player.realize();
			// The flags change only after start returns without throwing, so a failed attempt
			// leaves musicPlaying false and a later call tries again.
			musicPlaying = true;
			GameCanvas.needsResume = false;
		} catch (Exception e) {
		}
		;
	}

	public static void stopMusic() {
		try {

			// The flag is cleared before the close so that playMusic can start again even if close
			// throws; nulling player also makes applyVolume skip.
			musicPlaying = false;
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Exception error) {
			System.out.println("Close Mid Err " + error);
		}
	}

	// 基础图片绘制方法：封装drawRegion
	public static void drawImageRegion(Image src, Graphics g, int x_src, int y_src, int width, int height, int trans,
			int x_dest, int y_dest, int anchor) {
		g.drawRegion(src, x_src, y_src, width, height, trans, x_dest, y_dest, anchor);
	}
    // 释放表格数据
	public static void releaseData() {
		// Only the lookup arrays are dropped: rowCount keeps its old value, and the getters throw
		// NullPointerException until loadTable runs again.
		colTypes = null;
		colIndex = null;
		shortTable = null;
		stringTable = null;
	}

	/**
	 * Counts rows of the most recently loaded table.
	 */
	public static int getRowCount() {
		return rowCount;
	}

	// 加载表格数据
	public static void loadTable(String aPath) {
		// File layout, integers little-endian: a 4-byte total length that counts itself, a 2-byte
		// column count, one type byte per column, a 2-byte row count, then the cells row by row.
		// Example: types 0, 1, 1 and 2 rows give a 7-byte header plus 2 × (20 + 2 + 2) = 55 body
		// bytes, so the length field holds 59.
		int aPos = 0;
		InputStream aIS = null;
		Object aExitObj = new Object();
		try {
			aIS = aExitObj.getClass().getResourceAsStream(aPath);
			// 读取数据长度
			tableBytes = new byte[4];
			// The first 4 bytes go into a temporary buffer only so that readIntAt(0) can decode
			// the length; the buffer is then replaced by the body buffer that every later offset
			// refers to.
			aIS.read(tableBytes);
			tableBytes = new byte[readIntAt(0) - 4];
			// One read may return less than the table, as a jar's compressed entry does.
			new java.io.DataInputStream(aIS).readFully(tableBytes);
			aIS.close();
			aIS = null;
			colCount = readShortAt(0);
			aPos += 2;
			colTypes = new byte[colCount];
			System.out.println("cap:" + colCount);
			colIndex = new byte[colCount];
			// 解析列类型配置
			int aShortIndex = 0;
			int aStringIndex = 0;
			for (int t = 0; t < colCount; t++) {
				colTypes[t] = tableBytes[aPos];
				// Type 1 takes a short slot and every other type takes a string slot. A type other
				// than 0, 1 or 2 gets a slot but matches no case below, so its cell stays null and
				// uses up no bytes.
				if (colTypes[t] != 1) {
					colIndex[t] = (byte) aStringIndex;
					aStringIndex++;
				} else {
					colIndex[t] = (byte) aShortIndex;
					aShortIndex++;
				}
				aPos++;
			}
			// 解析行数据
			rowCount = readShortAt(aPos);
			// Column widths come from the slot counts of the first pass: aShortIndex short columns
			// and aStringIndex string columns in each row.
			shortTable = new short[rowCount][aShortIndex];
			stringTable = new String[rowCount][aStringIndex];
			aPos += 2;
			for (int r = 0; r < rowCount; r++) {
				int aRowSum = 0;
				for (int c = 0; c < colCount; c++) {
					switch (colTypes[c]) {
					case 0: {
						stringTable[r][colIndex[c]] = readStringAt(aPos, stringColLen).trim();
						aPos += stringColLen;
					}
						break;
					case 1: {
						shortTable[r][colIndex[c]] = readShortAt(aPos);
						aPos += 2;
					}
						break;
					case 2: {
						stringTable[r][colIndex[c]] = readStringAt(aPos, longStrColLen).trim();
						aPos += longStrColLen;
					}
						break;
					}
				}
			}
			// After parsing, the raw bytes are released; the read helpers would now hit a null
			// buffer.
			tableBytes = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("LoadData:" + e.toString());
			e.printStackTrace();
		}
	}

	// 获取字符串单元格值
	public static String getStringCell(int aRow, int aCol) {
		// Row -1, the not-found result of the findRow methods, and short columns both give the
		// string "-1" instead of throwing.
		if (aRow == -1 || colTypes[aCol] == 1) {
			return String.valueOf(-1);
		}
		return (stringTable[aRow][colIndex[aCol]]);
	}

	// 获取短整型单元格值
	public static short getShortCell(int aRow, int aCol) {
		// Mirrors getStringCell: row -1 or a string column gives -1. Since -1 can also be a stored
		// value, callers cannot tell the two cases apart by the result alone.
		if (aRow == -1 || colTypes[aCol] != 1) {
			return -1;
		}
		return (shortTable[aRow][colIndex[aCol]]);
	}

	// 设置字符串单元格值
	public static void setStringCell(int aRow, int aCol, String aValue) {
		// No type check is made: aCol must be a string column, because colIndex of a short column
		// counts positions in shortTable.
		stringTable[aRow][colIndex[aCol]] = aValue;
	}

	// 设置短整型单元格值
	public static void setShortCell(int aRow, int aCol, short aValue) {
		// Likewise, aCol must be a type 1 column.
		shortTable[aRow][colIndex[aCol]] = aValue;
	}

	// 获取列类型
	public static byte getColType(int aCol) {
		return colTypes[aCol];
	}

	// 按字符串查找行索引
	public static short findRowByString(int aCol, String aName) {
		// A linear scan that returns the first matching row. A short column, a null cell or a bad
		// column index gives -1, the last two by way of the catch.
		try {
			if (colTypes[aCol] == 1) {
				return -1;
			}
			for (int t = 0; t < rowCount; t++) {
				if (stringTable[t][colIndex[aCol]].equals(aName)) {
					return (short) t;
				}
			}
		} catch (Exception e) {
			System.out.println("RowIndex:" + e.toString() + ",aCol=" + aCol + ",aName:" + aName);
			return -1;
		}
		return -1;
	}

	// 按短整型查找行索引
	public static short findRowByShort(int aCol, short aValue, int aOffset) {
		// aOffset lets a caller find later duplicates: after a hit at row r, calling again with r
		// + 1 continues the search. Negative offsets are clamped to 0.
		try {
			if (colTypes[aCol] != 1) {
				return -1;
			}
			if (aOffset < 0) {
				aOffset = 0;
			}
			for (int t = aOffset; t < rowCount; t++) {
				if (shortTable[t][colIndex[aCol]] == aValue) {
					return (short) t;
				}
			}
		} catch (Exception e) {
			System.out.println("RowIndex:" + e.toString() + ",aCol=" + aCol + ",aName:" + aValue);
			return -1;
		}
		return -1;
	}
    // 读取字符串
	public static String readStringAt(int aPos, int aLen) {
		// Copies aLen bytes starting at aPos, decodes them as UTF-8 and trims them. A range past
		// the end of tableBytes is caught, logged and returned as "".
		String aValueStr = "";
		try {
			byte[] aData = new byte[aLen];
			for (int t = 0; t < aLen; t++) {
				aData[t] = tableBytes[aPos + t];
			}
			aValueStr = new String(aData, "UTF-8").trim();
		} catch (Exception e) {
			System.out.println("getString:" + e.toString());
		}
		return aValueStr;
	}

	// 读取Short
	public static short readShortAt(int aPos) {
		// Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660. The short cast makes
		// values from 0x8000 up negative, so 0xFF 0xFF reads as -1.
		int a = 0;
		a = tableBytes[aPos] & 0xff;
		return (short) ((short) a | ((short) (tableBytes[aPos + 1] & 0xff) << 8));
	}

	// 读取Int
	public static int readIntAt(int aPos) {
		// Little-endian 4-byte read: bytes 0x3B 0 0 0 give 59.
		int a = 0;
		a = ((tableBytes[aPos + 3] & 0xff) << 24) | ((tableBytes[aPos + 2] & 0xff) << 16)
				| ((tableBytes[aPos + 1] & 0xff) << 8) | (tableBytes[aPos] & 0xff);

		return a;
	}

	// 分页初始化
	public static short initPaging(int aTotalChars, int aX, int aY, int aWidth, int aHeight) {
		// Each character cell is fontWidth + 1 wide and fontHeight + 1 high. Example: width 120
		// with fontWidth 11 gives 10 characters per line, and height 60 with fontHeight 14 gives 4
		// lines; for 95 characters, 95 / 10 / 4 = 2 and 80 < 95, so there are 3 pages. A box
		// narrower or shorter than one cell makes a divisor zero and throws uncaught.
		charsPerLine = (byte) (aWidth / (fontWidth + 1));
		linesPerPage = (byte) (aHeight / (fontHeight + 1));
		pageCount = (byte) (aTotalChars / charsPerLine / linesPerPage);
		if (pageCount * charsPerLine * linesPerPage < aTotalChars) {
			pageCount++;
		}
		pageIndex = 0;
		// Centres the grid by splitting the unused width and height; with the numbers above the
		// grid fills all 120 pixels, so pageX equals aX.
		pageX = (short) (aX + (aWidth - charsPerLine * (fontWidth + 1)) / 2);
		pageY = (short) (aY + (aHeight - linesPerPage * (fontHeight + 1)) / 2);
		// Returns the total line count, rounded up: 95 characters at 10 per line give 9 full lines
		// plus 1 partial line, so 10.
		if ((aTotalChars / charsPerLine) * charsPerLine < aTotalChars) {
			return (short) ((aTotalChars / charsPerLine) + 1);
		}
		return (short) (aTotalChars / charsPerLine);
	}

	// 绘制分页文本
	public static void drawPagedText(Graphics g, String aText, int aStyle) {
		// Draws each character on its own at the fixed cell pitch from initPaging, so glyph widths
		// never shift the grid. initPaging must have been called with this text's length.
		try {
			String aShowText = "";
			// The arrow is loaded the first time it is needed; a failed load jumps to the catch
			// before any text of that frame is drawn.
			if (arrowImage == null) {
				arrowImage = Image.createImage("/im/jian.png");
			}
			for (int t = pageIndex * linesPerPage; t < (pageIndex + 1) * linesPerPage; t++) {
				// Only the last line of the text can be shorter than charsPerLine.
				if ((t + 1) * charsPerLine > aText.length()) {
					aShowText = aText.substring(t * charsPerLine, aText.length());
				} else {
					aShowText = aText.substring(t * charsPerLine, charsPerLine * (t + 1));
				}
				for (int k = 0; k < aShowText.length(); k++) {
					drawStyledText(g, aShowText.substring(k, k + 1), (short) (pageX + k * (fontWidth + 1)),
							(short) (pageY + (t - pageIndex * linesPerPage) * (fontHeight + 1)), aStyle, true);
				}
				// Stops once the line that reaches the end of the text is drawn, so later rows of
				// the page do not slice past the end.
				if ((t + 1) * charsPerLine > aText.length()) {
					break;
				}
			}
			arrowTick++;
			if (arrowTick > 5) {
				arrowTick = 0;
			}
// 绘制翻页箭头
			if (pageIndex > 0) { // 左箭头（镜像）
				// The mirror transform flips the image, so the same arrow points the other way.
				drawImageRegion(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
						Sprite.TRANS_MIRROR,
						pageX - arrowImage.getWidth() - 1 - arrowTick / 2,
						pageY + (linesPerPage * (fontHeight + 1) - arrowImage.getHeight()) / 2, 0);
			}
			// The right arrow shows while later pages remain; it sits 1 pixel plus the tick nudge
			// to the right of the grid and is centred on the page height.
			if (pageIndex < pageCount - 1) {
				g.drawImage(arrowImage,
						(pageX + charsPerLine * (fontWidth + 1) + 1 + arrowTick / 2),
						pageY + (linesPerPage * (fontHeight + 1) - arrowImage.getHeight()) / 2,
						0);
			}
		} catch (Exception error) {
			System.out.println("text:" + error.toString());
		}
	}

	// 分页翻页处理
	public static boolean pageTurn(int aKeyCode) {
		// Returns false when the paged view should close and true otherwise. Both Canvas
		// game-action constants and the characters '4', '5' and '6' are matched, so callers may
		// pass either kind of code.
		if ((aKeyCode == Canvas.LEFT || aKeyCode == '4') && pageIndex > 0) {
			pageIndex--;
		} else if (aKeyCode == Canvas.RIGHT || aKeyCode == '6') {
			if (pageIndex < pageCount - 1) {
				pageIndex++;
			}
		} else if (aKeyCode == rightKey) {
			pageIndex = 0;
			return false;
		} else if (aKeyCode == leftKey || aKeyCode == '5' || aKeyCode == Canvas.FIRE) {
			// Confirm advances one page, and on the last page it rewinds to 0 and closes. Example:
			// with pageCount 3, pageIndex 1 becomes 2 and the result is true; from 2, it resets to
			// 0 and the result is false.
			if (pageIndex >= pageCount - 1) {
				pageIndex = 0;
				return false;
			} else {
				pageIndex++;
			}
		}
		return true;
	}

	// 自定义锚点（用于对齐方式）
	public static final int flagBold = 1;
	public static final int flagOutline = 4;
	public static final int flagUnderline = 8;
	public static final int flagShadow = 0x10;
	public static final int flagItalic = 2;
	public static final int flagCenter = 0x20;

	// 绘制带描边的文本
	public static void drawStyledText(Graphics g, String aText, int aX, int aY, int aStyle, boolean aCharStop) {
		try {
			int aOutLineColor = 0;
			int aTextColor = 0;
			boolean aOutLine = false;
			// Only aStyle 3 gets the eight-neighbour outline. aStyle 1 and 3 draw white, all
			// other values black.
			if (aStyle == 3) {
				aOutLine = true;
			}
			// The caller's clip is replaced by the full canvas and left that way.
			g.setClip(0, 0, canvasWidth, canvasHeight);
			switch (aStyle) {
			case 1:
				aTextColor = 0xffffff;
				break;
			case 3:
				aTextColor = 0xffffff;
				aOutLineColor = 0xA24700;
				break;
			}
			if (aOutLine) {
				// Eight copies offset by one pixel in every direction form the outline ring, and
				// the fill colour is drawn last, on top.
				g.setColor(aOutLineColor);
				g.drawString(aText, aX - 1, aY - 1, 0);
				g.drawString(aText, aX - 0, aY - 1, 0);
				g.drawString(aText, aX + 1, aY - 1, 0);
				g.drawString(aText, aX - 1, aY - 0, 0);
				g.drawString(aText, aX + 1, aY - 0, 0);
				g.drawString(aText, aX - 1, aY + 1, 0);
				g.drawString(aText, aX - 0, aY + 1, 0);
				g.drawString(aText, aX + 1, aY + 1, 0);
			}
			g.setColor(aTextColor);
			g.drawString(aText, aX, aY, 0);
		} catch (Exception error) {
			System.out.println("paintBulletText:" + error.toString());
		}
	}

	/**
	 * Scroll state shared across frames by drawWrappedText; resetScroll puts text back at the top
	 * and restarts the delay before scrolling.
	 */
	public static short scrollOffset = 0;
	public static byte scrollCount = 0;

	public static void resetScroll() {
		scrollOffset = 0;
		scrollCount = 0;
	}

	// 绘制软键图标
	public static void drawSoftKeyIcons(Graphics g, int aIcons) {
		// bulletImage is one strip, and each icon is a window of it: a 13 or 17 pixel wide clip
		// plus an image offset that slides the wanted columns into the clip. A failed load leaves
		// it null, and the draws below throw.
		if (bulletImage == null) {
			try {
				bulletImage = Image.createImage("/im/bullet.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// aIcons 0, 3 and 4 draw two windows, 1 and 2 draw one, and any other value draws nothing.
		if (aIcons == 0) {
			if (telType == 0 || telType == 2) {
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(),
						0);
				g.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 17,
						15);
				// The clip starts at canvasWidth - 22 and the image 26 pixels further left, so
				// image columns 26 to 42 show. The other branch draws the image at x = -21 under a
				// clip at x = 5, which shows the same columns on the left side.
				g.drawImage(bulletImage, canvasWidth - 5 - 17 - 26, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			} else {
				g.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				// The same window as column 0 to 12 in the other branch, moved to the right edge.
				g.drawImage(bulletImage, canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(),
						0);
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
				g.drawImage(bulletImage, -21, canvasHeight - 5 - bulletImage.getHeight(), 0);
			}
		} else if (aIcons == 1) {
			if (telType == 0 || telType == 2) {
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			} else {
				g.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			}
		} else if (aIcons == 2) {
			if (telType == 0 || telType == 2) {
				g.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 17,
						15);
				g.drawImage(bulletImage, canvasWidth - 5 - 17 - 26, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			} else {
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
				g.drawImage(bulletImage, -21, canvasHeight - 5 - bulletImage.getHeight(), 0);
			}
		} else if (aIcons == 3) {
			if (telType == 0 || telType == 2) {
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(),
						0);
				g.setClip(canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(),
						13, 15);
				// Clip at canvasWidth - 18 with the image 13 pixels further left shows columns 13
				// to 25; at x = -8 under a clip at 5 the same columns show on the left.
				g.drawImage(bulletImage, canvasWidth - 5 - 26, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			} else {
				g.setClip(canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(), 13,
						15);
				g.drawImage(bulletImage, canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(),
						0);

				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, -8, canvasHeight - 5 - bulletImage.getHeight(), 0);
			}
		} else if (aIcons == 4) {
			if (telType == 0 || telType == 2) {
				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(),
						0);
				g.setClip(canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(),
						13, 15);
				// Clip at canvasWidth - 21 with the image 43 pixels further left shows columns 43
				// to 55, and x = -38 with a clip at 5 repeats this on the left.
				g.drawImage(bulletImage, canvasWidth - 5 - 16 - 43, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			} else {
				g.setClip(canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(),
						13, 15);
				g.drawImage(bulletImage, canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(),
						0);

				g.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
				g.drawImage(bulletImage, -38, canvasHeight - 5 - bulletImage.getHeight(),
						0);
			}
		}
		// Restores the full-canvas clip the other draw helpers expect.
		g.setClip(0, 0, canvasWidth, canvasHeight);

	}

	// 绘制自动换行文本，超出区域高度时滚动显示，返回行数
	public static byte drawWrappedText(Graphics g, String aText, int aX, int aY, int aWidth, int aHeight,
			int aStyle, boolean aOutLine) {
		// Characters per line here is aWidth / fontWidth, with no extra pixel as paging adds.
		// Example: 50 characters, width 100 and fontWidth 12 give 8 per line and 7 lines; aOffsetX
		// = (100 - 96) / 2 = 2. The returned count is narrowed to a byte.
		byte aLineCount = 0;

		try {
			int aOutLineColor = 0;
			int aTextColor = 0;
			boolean aOutlined = false;
			// Only aStyle 3 outlines. Values other than 0, 1 and 3 draw black.
			if (aStyle == 3) {
				aOutlined = true;
			}
			switch (aStyle) {
			case 0:
				aTextColor = 0xA24700;
				break;
			case 1:
				aTextColor = 0xffffff;
				break;
			case 3:
				aOutLineColor = 0xA24700;
				aTextColor = 0xffffff;
				break;
			}
			String aShowText = "";
			int aTotalLength = aText.length();
			int aPerLineLen = aWidth / fontWidth;
			// 输出行数,最后一行也需要显示
			int aLineDraw = aTotalLength / aPerLineLen;
			if (aPerLineLen * aLineDraw < aTotalLength) {
				aLineDraw++;
			}
			// 文本左右空白处理
			aLineCount = (byte) aLineDraw;
			int aOffsetX = (aWidth - aPerLineLen * fontWidth) / 2;  //左右居中 
			int aOffsetY = 0;
			g.setClip(0, 0, canvasWidth, canvasHeight);
			//文字滚动
			if (aLineDraw * fontHeight > aHeight) {
				if (scrollCount < 40) {
					scrollCount++;
				}
               //指定多少桢开始滚动
				if (scrollCount > 15) {
					scrollOffset--;
				}
				// 文字全部滚出后从底部重新开始
				if (aY + aLineDraw * fontHeight + scrollOffset < aY) {
					scrollOffset = (short) aHeight;
				}
				// The text is clipped to the box only while it scrolls; otherwise the full canvas
				// clip set above stays in place.
				g.setClip(aX, aY, aWidth, aHeight);
			}else{
				// Short text sits still, so a leftover offset from longer text is cleared.
				scrollOffset = 0;
			}
			for (int k = 0; k < aLineDraw; k++) {
				if ((k + 1) * aPerLineLen > aText.length()) {
					aShowText = aText.substring(k * aPerLineLen, aText.length());
				} else {
					aShowText = aText.substring(k * aPerLineLen, aPerLineLen * (k + 1));
				}
				for (int t = 0; t < aShowText.length(); t++) {
					if (aOutlined) { // 描边
						g.setColor(aOutLineColor);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth - 1,
								aY + aOffsetY + k * fontHeight + scrollOffset, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth + 1,
								aY + aOffsetY + k * fontHeight + scrollOffset, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth,
								aY + aOffsetY + k * fontHeight + scrollOffset - 1, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth,
								aY + aOffsetY + k * fontHeight + scrollOffset + 1, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth + 1,
								aY + aOffsetY + k * fontHeight + scrollOffset + 1, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth - 1,
								aY + aOffsetY + k * fontHeight + scrollOffset + 1, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth + 1,
								aY + aOffsetY + k * fontHeight + scrollOffset - 1, 0);
						g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth - 1,
								aY + aOffsetY + k * fontHeight + scrollOffset - 1, 0);
					}
					g.setColor(aTextColor);
					g.drawString(aShowText.substring(t, t + 1), aX + aOffsetX + t * fontWidth, aY + aOffsetY
							+ k * fontHeight + scrollOffset, 0);
				}
			}

		} catch (Exception error) {
			System.out.println("text:" + error.toString());
			error.printStackTrace();
		}

		return aLineCount;

	}

	// 判断主角（或携带物）是否碰到目标
	public static boolean isInAttackRange(MonsterAi aNpc, int aIndex) {
		// Compares hit boxes, x + hitOffset with width hitWidth, on both axes. The attacker is the
		// carried sprite from spriteList when carriedSprite is not -1 and entry 0 of gameScreen
		// otherwise. Touching edges count: a box ending at 30 and one starting at 30 overlap.
		if (GameCanvas.gameScreen.carriedSprite != -1) {
			if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
					+ GameCanvas.spriteList.getHitOffsetX(GameCanvas.gameScreen.carriedSprite)
					+ GameCanvas.spriteList.getHitWidth(GameCanvas.gameScreen.carriedSprite) < aNpc.getX(aIndex)
					+ aNpc.getHitOffsetX(aIndex)
					|| GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetX(GameCanvas.gameScreen.carriedSprite) > aNpc.getX(aIndex)
							+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
					|| GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitHeight(GameCanvas.gameScreen.carriedSprite) < aNpc.getY(aIndex)
							+ aNpc.getHitOffsetY(aIndex)
					|| GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetY(GameCanvas.gameScreen.carriedSprite) > aNpc.getY(aIndex)
							+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
				return false;
			}
		} else {
			if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getHitOffsetX(0) + GameCanvas.gameScreen.getHitWidth(0) < aNpc.getX(aIndex)
					+ aNpc.getHitOffsetX(aIndex) || GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getHitOffsetX(0) > aNpc.getX(aIndex)
					+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
					|| GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getHitOffsetY(0) + GameCanvas.gameScreen.getHitHeight(0) < aNpc.getY(aIndex)
					+ aNpc.getHitOffsetY(aIndex)
					|| GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getHitOffsetY(0) > aNpc.getY(aIndex)
					+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
				return false;
			}

		}
		return true;
	}

	// 判断是否可攻击
	public static boolean canAttack(MonsterAi aNpc, int aIndex) {
		// An NPC with zero body width can never be attacked.
		if (aNpc.getBodyWidth(aIndex) == 0) {
			return false;
		}
		// carriedSprite is compared with aIndex: kinds 301, 305 and 307 cannot be hit while that
		// same index is the carried one.
		if (GameCanvas.gameScreen.carriedSprite == aIndex
				&& (aNpc.getKind(aIndex) == 301 || aNpc.getKind(aIndex) == 305 || aNpc
						.getKind(aIndex) == 307)) {
			return false;
		}
		// With nothing carried, no attack lands while the hero is hurt.
		if (GameCanvas.gameScreen.carriedSprite == -1 && GameCanvas.gameScreen.getAction(0) == GameCanvas.gameScreen.stateHurt) {
			return false;
		}
		// The NPC's body box, not its hit box, is tested against the attacker's hit box, with
		// touching edges counting as contact.
		if (GameCanvas.gameScreen.carriedSprite != -1) {
			if (aNpc.getX(aIndex) + aNpc.getBodyOffsetX(aIndex) + aNpc.getBodyWidth(aIndex) < GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
					+ GameCanvas.spriteList.getHitOffsetX(GameCanvas.gameScreen.carriedSprite)
					|| aNpc.getX(aIndex) + aNpc.getBodyOffsetX(aIndex) > GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetX(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitWidth(GameCanvas.gameScreen.carriedSprite)
					|| aNpc.getY(aIndex) + aNpc.getBodyOffsetY(aIndex) + aNpc.getBodyHeight(aIndex) < GameCanvas.spriteList
							.getY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetY(GameCanvas.gameScreen.carriedSprite)
					|| aNpc.getY(aIndex) + aNpc.getBodyOffsetY(aIndex) > GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitOffsetY(GameCanvas.gameScreen.carriedSprite)
							+ GameCanvas.spriteList.getHitHeight(GameCanvas.gameScreen.carriedSprite)) {
				return false;
			}
		} else {
			if (aNpc.getX(aIndex) + aNpc.getBodyOffsetX(aIndex) + aNpc.getBodyWidth(aIndex) < GameCanvas.gameScreen.getX(0)
					+ GameCanvas.gameScreen.getHitOffsetX(0)
					|| aNpc.getX(aIndex) + aNpc.getBodyOffsetX(aIndex) > GameCanvas.gameScreen.getX(0)
							+ GameCanvas.gameScreen.getHitOffsetX(0) + GameCanvas.gameScreen.getHitWidth(0)
					|| aNpc.getY(aIndex) + aNpc.getBodyOffsetY(aIndex) + aNpc.getBodyHeight(aIndex) < GameCanvas.gameScreen
							.getY(0)
							+ GameCanvas.gameScreen.getHitOffsetY(0)
					|| aNpc.getY(aIndex) + aNpc.getBodyOffsetY(aIndex) > GameCanvas.gameScreen.getY(0)
							+ GameCanvas.gameScreen.getHitOffsetY(0) + GameCanvas.gameScreen.getHitHeight(0)) {
				return false;
			}

		}
		return true;
	}

	// 计算对目标造成的伤害值，未命中返回0
	public static short getHitDamage(MonsterAi aNpc, int aIndex) {
		try {
			// The checks run in order and the first one that decides the result ends the method.
			// Any exception, including a failed parse of the value text, gives 0.
			if ((aNpc.getKind(aIndex) == 301 || aNpc.getKind(aIndex) == 305 || aNpc
					.getKind(aIndex) == 307)) {
				if (aIndex == GameCanvas.gameScreen.carriedSprite) {
					return 0;
				}

			}
			// A focus entry that is alive, in action 0 and overlapping the NPC deals damage once:
			// slot 1 is set to 0, the damage is parsed from its value text, and focusIndex is
			// cleared, so the next call skips this block.
			if (GameCanvas.gameScreen.focusIndex != -1
					&& !GameCanvas.gameScreen.isDead(GameCanvas.gameScreen.focusIndex)
					&& GameCanvas.gameScreen.getAction(GameCanvas.gameScreen.focusIndex) == 0) {
				// The empty branch means no overlap, and control falls through to the normal
				// attacker checks.
				if (GameCanvas.gameScreen.getX(GameCanvas.gameScreen.focusIndex)
						+ GameCanvas.gameScreen.getHitOffsetX(GameCanvas.gameScreen.focusIndex)
						+ GameCanvas.gameScreen.getHitWidth(GameCanvas.gameScreen.focusIndex) < aNpc.getX(aIndex)
						+ aNpc.getHitOffsetX(aIndex)
						|| GameCanvas.gameScreen.getX(GameCanvas.gameScreen.focusIndex)
								+ GameCanvas.gameScreen.getHitOffsetX(GameCanvas.gameScreen.focusIndex) > aNpc.getX(aIndex)
								+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
						|| GameCanvas.gameScreen.getY(GameCanvas.gameScreen.focusIndex)
								+ GameCanvas.gameScreen.getHitOffsetY(GameCanvas.gameScreen.focusIndex)
								+ GameCanvas.gameScreen.getHitHeight(GameCanvas.gameScreen.focusIndex) < aNpc.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex)
						|| GameCanvas.gameScreen.getY(GameCanvas.gameScreen.focusIndex)
								+ GameCanvas.gameScreen.getHitOffsetY(GameCanvas.gameScreen.focusIndex) > aNpc.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
				} else {
					GameCanvas.gameScreen.setSlotValue(GameCanvas.gameScreen.focusIndex, 1, 0);
					byte aHurt = (byte) Integer.parseInt(GameCanvas.gameScreen.getValueText(GameCanvas.gameScreen.focusIndex));
					GameCanvas.gameScreen.focusIndex = -1;
					return aHurt;
				}
			}
			// Zero body width on the attacker means no hit.
			if (GameCanvas.gameScreen.getBodyWidth(0) == 0 && GameCanvas.gameScreen.carriedSprite == -1) {
				return 0;
			}
			if (GameCanvas.gameScreen.carriedSprite != -1) {
				if (GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite) == 0) {
					return 0;
				}
			}
			if (GameCanvas.gameScreen.carriedSprite != -1) {
				// The attacker must face the NPC. Example: attacker x 50 and NPC x 80 while facing
				// left gives 0; equal x passes in either facing.
				if ((GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) < aNpc.getX(aIndex) && GameCanvas.gameScreen
						.isFacingLeft(0))
						|| (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite) > aNpc.getX(aIndex) && !GameCanvas.gameScreen
								.isFacingLeft(0))) {
					return 0;
				}
				// The attacker's body box against the NPC's hit box, touching edges included.
				if (GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
						+ GameCanvas.spriteList.getBodyOffsetX(GameCanvas.gameScreen.carriedSprite)
						+ GameCanvas.spriteList.getBodyWidth(GameCanvas.gameScreen.carriedSprite) < aNpc.getX(aIndex)
						+ aNpc.getHitOffsetX(aIndex)
						|| GameCanvas.spriteList.getX(GameCanvas.gameScreen.carriedSprite)
								+ GameCanvas.spriteList.getBodyOffsetX(GameCanvas.gameScreen.carriedSprite) > aNpc.getX(aIndex)
								+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
						|| GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
								+ GameCanvas.spriteList.getBodyOffsetY(GameCanvas.gameScreen.carriedSprite)
								+ GameCanvas.spriteList.getBodyHeight(GameCanvas.gameScreen.carriedSprite) < aNpc.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex)
						|| GameCanvas.spriteList.getY(GameCanvas.gameScreen.carriedSprite)
								+ GameCanvas.spriteList.getBodyOffsetY(GameCanvas.gameScreen.carriedSprite) > aNpc.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
					return 0;
				} else {
					// 携带物的伤害取自表格第3列
					return (byte) getShortCell(GameCanvas.spriteList.getItemCode(GameCanvas.gameScreen.carriedSprite), 3);
				}
			} else {
				if ((GameCanvas.gameScreen.getX(0) < aNpc.getX(aIndex) && GameCanvas.gameScreen.isFacingLeft(0))
						|| (GameCanvas.gameScreen.getX(0) > aNpc.getX(aIndex) && !GameCanvas.gameScreen.isFacingLeft(0))) {
					return 0;
				}
				if (GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBodyOffsetX(0) + GameCanvas.gameScreen.getBodyWidth(0) < aNpc
						.getX(aIndex)
						+ aNpc.getHitOffsetX(aIndex)
						|| GameCanvas.gameScreen.getX(0) + GameCanvas.gameScreen.getBodyOffsetX(0) > aNpc.getX(aIndex)
								+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
						|| GameCanvas.gameScreen.getY(0) + GameCanvas.gameScreen.getBodyOffsetY(0) + GameCanvas.gameScreen.getBodyHeight(0) < aNpc
								.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex)
						|| GameCanvas.gameScreen.getY(0)
								+ GameCanvas.gameScreen.getBodyOffsetY(0) > aNpc.getY(aIndex)
								+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
					return 0;
				} else {
					return GameCanvas.gameScreen.heroAttack;

				}
			}
		} catch (Exception e) {
			System.out.println("playAttackNpc=" + e.toString());
			return 0;
		}
	}

	// 碰撞判断
	public static boolean isOverlappingItem(MonsterAi aNpc, int aIndex, MonsterAi aNpc1, int aIndex1) {
		// 是否碰到
		if (aNpc1.getX(aIndex1) + aNpc1.getHitOffsetX(aIndex1) + aNpc1.getHitWidth(aIndex1) >= aNpc
				.getX(aIndex)
				+ aNpc.getHitOffsetX(aIndex)
				&& aNpc1.getX(aIndex1) + aNpc1.getHitOffsetX(aIndex1) <= aNpc.getX(aIndex)
						+ aNpc.getHitOffsetX(aIndex) + aNpc.getHitWidth(aIndex)
				&& aNpc1.getY(aIndex1) + aNpc1.getHitOffsetY(aIndex1) + aNpc1.getHitHeight(aIndex1) >= aNpc
						.getY(aIndex)
						+ aNpc.getHitOffsetY(aIndex)
				&& aNpc1.getY(aIndex1) + aNpc1.getHitOffsetY(aIndex1) <= aNpc.getY(aIndex)
						+ aNpc.getHitOffsetY(aIndex) + aNpc.getHitHeight(aIndex)) {
			// Reached when the two hit boxes meet on both axes, touching edges included, the same
			// rule as isRectOverlap.
			return true;
		}
		return false;
	}
	// 矩形碰撞检测
	public static boolean isRectOverlap(int aX1, int aY1, int aW1, int aH1, int aX2, int aY2, int aW2,
			int aH2) {
		// Inclusive bounds: (0, 0, 10, 10) and (10, 5, 4, 4) count as overlapping because 10 >=
		// 10.
		if (aX1 + aW1 >= aX2 && aX1 <= aX2 + aW2 && aY1 + aH1 >= aY2 && aY1 <= aY2 + aH2) {
			return true;
		}
		return false;
	}
	
	// 绘制平铺图片,第一张为0.
	/**
	 * image 大图
	 * x,y 位置
	 * tW 单张宽
	 * tH 单张高
	 * imageIndex 大图中的第几张，从0开始
	 * tileCount 横向显示的张数
	 * */
	public static void drawTiledImage(Graphics g, Image image, int x, int y, int tW, int tH, int imageIndex,
			int tileCount) {

		// A negative index is a request to draw nothing.
		if (imageIndex < 0) {
			return;
		}
		// Tiles per row, rounded up. Example: a 100-pixel-wide image with tW 32 gives 3, and 96 <
		// 100 raises it to 4; index 5 is then row 1, column 1, drawn at x - 32 and y - tH.
		int xC = image.getWidth() / tW;
		if (xC * tW < image.getWidth()) {
			xC++;
		}
		int aRow = imageIndex / xC;
		int aCol = imageIndex % xC;
		// The clip is tileCount tiles wide, so tiles to the right of the chosen one show too.
		g.setClip(x, y, tW * tileCount, tH);
		g.drawImage(image, x - tW * aCol, y - tH * aRow, 0);
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	//横线纹，高度是 count/maxCount*16
	public static void drawScanLines(Graphics g, int x, int y, int count, int maxCount) {
		if (count <= 0) {
			return;
		}

		// Scales count / maxCount to 0 to 16 pixels in integer math, multiplying by 1000 first to
		// keep the fraction. Example: count 3 and maxCount 8 give 375 × 16 / 1000 = 6, so lines
		// are drawn at y, y + 2 and y + 4, each 16 pixels wide. maxCount 0 throws
		// ArithmeticException.
		int height = count * 1000 / maxCount * 16 / 1000;
		g.setColor(0, 0, 0);
		for (int i = 0; i < height; i = i + 2) {
			g.drawLine(x, y + i, x + 15, y + i);
		}
	}

	public static byte volume = 0; // 音量大小:分0~100
	public static boolean musicEnabled = false; // 是否播放音乐
	/**
	 * True from a successful playMusic until stopMusic.
	 */
	public static boolean musicPlaying; // 是否正在播放
	public static Player player = null;

	/**
	 * Filled by loadData and used by loadConfig, which sets it back to null afterwards.
	 */
	public static String[] textLines;

	// 载入数据
	public static void loadData(String aPath) {
		// Format: a 2-byte little-endian count, then for each entry a 2-byte little-endian length
		// followed by that many UTF-8 bytes. A new DataInputStream for each entry loses nothing,
		// because it reads straight through aIS without buffering ahead.
		int aPos = 0;
		InputStream aIS = null;
		Object aExitObj = new Object();
		try {
			aIS = aExitObj.getClass().getResourceAsStream(aPath);

			byte[] aBB = new byte[2];
			aIS.read(aBB);
			short aValue = readShort(aBB);
			textLines = new String[aValue];
			for (int t = 0; t < aValue; t++) {
				byte[] tt = new byte[2];
				aIS.read(tt);
				short aLen = readShort(tt);
				byte[] aByte = new byte[aLen];
				new java.io.DataInputStream(aIS).readFully(aByte);
				textLines[aPos] = readString(aByte);
				System.out.println("data=" + textLines[aPos]);
				aPos++;
			}
			aIS.close();

			aIS = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("LoadData:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Little-endian from the first two bytes of the array: 0x05, 0x00 gives 5.
	 */
	public static short readShort(byte[] aData) {
		int aPos = 0;
		short a = 0;
		a = (short) (aData[aPos] & 0xff);
		aPos++;
		a = (short) (((short) (aData[aPos] & 0xff) << 8) | a);
		aPos++;
		return a;
	}

	/**
	 * Decodes the whole array as UTF-8 and trims it; a decoding failure is logged and gives "".
	 */
	public static String readString(byte[] aData) {
		String aValueStr = "";
		try {
			aValueStr = new String(aData, "UTF-8").trim();
		} catch (Exception e) {
			System.out.println("getString:" + e.toString());
		}
		return aValueStr;
	}

	// 存档数据写入字节数组
	public static byte[] buildSaveData() {
		// Bytes after the last item count stay 0, because a new Java array starts zero-filled.
		byte[] aData = new byte[200];
		int aPos = 0;
		// Save layout, big-endian: 2 bytes progress, 4 bytes score, 1 byte stage, stageRecords row
		// by row, then itemCounts. loadSaveData must read the same order, and everything must fit
		// in the 200 bytes.
		aData[aPos++] = (byte) (GameCanvas.gameScreen.collectedCount >> 8 & 0xff);
		aData[aPos++] = (byte) (GameCanvas.gameScreen.collectedCount & 0xff);
		aData[aPos++] = (byte) (GameCanvas.gameScreen.score >> 24 & 0xff);
		aData[aPos++] = (byte) (GameCanvas.gameScreen.score >> 16 & 0xff);
		aData[aPos++] = (byte) (GameCanvas.gameScreen.score >> 8 & 0xff);
		aData[aPos++] = (byte) (GameCanvas.gameScreen.score & 0xff);
		aData[aPos++] = GameCanvas.gameScreen.menuIndex;
		for (int t = 0; t < GameCanvas.gameScreen.stageRecords.length; t++) {
			for (int k = 0; k < GameCanvas.gameScreen.stageRecords[t].length; k++) {
				aData[aPos++] = GameCanvas.gameScreen.stageRecords[t][k];
			}
		}
		for (int t = 0; t < GameCanvas.gameScreen.itemCounts.length; t++) {
			aData[aPos++] = GameCanvas.gameScreen.itemCounts[t];
		}
		// 额外等级单独保存
		if (shopOption == 1) {
			// Written as power, speed, shield into record 0 of settingsRecord, the same order
			// loadSaveData reads back.
			byte[] aLevels = new byte[3];
			aLevels[0] = GameCanvas.gameScreen.powerLevel;
			aLevels[1] = GameCanvas.gameScreen.speedLevel;
			aLevels[2] = GameCanvas.gameScreen.shieldFlag;
			GameCanvas.settingsRecord.setRecordBytes(aLevels, (byte) 0);
		}
		return aData;
	}

	// 从字节数组读取存档数据
	public static void loadSaveData(byte[] aData) {
		int aPos = 0;
		// Fields are read in the same order buildSaveData writes them. Java evaluates aPos++ from
		// left to right, so the first byte in each expression is the high byte.
		GameCanvas.gameScreen.collectedCount = (byte) (aData[aPos++] << 8 & 0xff00 | aData[aPos++] & 0xff);
		// The masks stop each signed byte from spreading its sign bits into the higher bytes: 00
		// 00 01 2C rebuilds as 300.
		GameCanvas.gameScreen.score = aData[aPos++] << 24 & 0xff000000 | aData[aPos++] << 16 & 0xff0000
				| aData[aPos++] << 8 & 0xff00 | aData[aPos++] & 0xff;
		GameCanvas.gameScreen.menuIndex = aData[aPos++];
		for (int t = 0; t < GameCanvas.gameScreen.stageRecords.length; t++) {
			for (int k = 0; k < GameCanvas.gameScreen.stageRecords[t].length; k++) {
				GameCanvas.gameScreen.stageRecords[t][k] = aData[aPos++];
			}
		}
		for (int t = 0; t < GameCanvas.gameScreen.itemCounts.length; t++) {
			GameCanvas.gameScreen.itemCounts[t] = aData[aPos++];
		}
		// A first byte of -1 in the record, or a power byte of -1, or state 8 skips the restore.
		// Otherwise attack becomes 30 × powerLevel and maximum HP 300 × speedLevel, so power 2 and
		// speed 3 give 60 and 900.
		if (shopOption == 1 && GameCanvas.settingsRecord.getRecordBytes((byte) 0, (short) 1)[0] != -1) {
			byte[] aLevels = GameCanvas.settingsRecord.getRecordBytes((byte) 0, (short) 3);
			if (aLevels[0] != -1 && GameCanvas.state != 8) {
				GameCanvas.gameScreen.powerLevel = aLevels[0];
				GameCanvas.gameScreen.speedLevel = aLevels[1];
				GameCanvas.gameScreen.shieldFlag = aLevels[2];
				GameCanvas.gameScreen.heroAttack = 30;
				GameCanvas.gameScreen.heroMaxHp = 300;
				GameCanvas.gameScreen.heroAttack = (short) (GameCanvas.gameScreen.heroAttack * GameCanvas.gameScreen.powerLevel);
				GameCanvas.gameScreen.heroMaxHp = (short) (GameCanvas.gameScreen.heroMaxHp * GameCanvas.gameScreen.speedLevel);
			}
		}
	}

	// 按透明度绘制图片区域
	public static void drawImageAlpha(Graphics g, Image image, int aX, int aY, int aSrcX, int aSrcY, int aWidth,
			int aHeight, int aTrans, int aAnchor, int aAlpha) {
		// Copies the source region into an ARGB array, scales its alpha, and draws it with alpha
		// processing on. A w × h int array is allocated on every call.
		int[] aRGB = new int[aWidth * aHeight];
		image.getRGB(aRGB, 0, aWidth, aSrcX, aSrcY, aWidth, aHeight);
		applyAlpha(aRGB, aWidth, aHeight, aAlpha);
		g.drawRGB(aRGB, 0, aWidth, aX, aY, aWidth, aHeight, true);
		aRGB = null;
	}

	// 按比例调整像素透明度，0和255时不处理
	private static void applyAlpha(int[] aRGB, int aWidth, int aHeight, int aAlpha) {
		// Because 0 is skipped like 255, aAlpha 0 draws the pixels unchanged rather than hiding
		// them. Otherwise a transparent pixel stays transparent, an opaque one gets aAlpha, and a
		// partial one scales: 128 with aAlpha 100 gives 128 × 100 / 255 = 50.
		if (aAlpha != 255 && aAlpha != 0) {
			int aCount = aWidth * aHeight;
			for (int t = 0; t < aCount; t++) {
				int aOldAlpha = aRGB[t] >> 24 & 0xff;
				aRGB[t] &= 0xffffff;
				if (aOldAlpha != 0) {
					int aNewAlpha;
					if (aOldAlpha == 255) {
						aNewAlpha = aAlpha;
					} else {
						aNewAlpha = aOldAlpha * aAlpha / 255;
					}
					aRGB[t] |= (aNewAlpha & 0xff) << 24;
				}
			}
			return;
		}
	}

	// 用当前颜色按透明度填充矩形
	public static void fillTransparentRect(Graphics g, int aX, int aY, int aWidth, int aHeight, int aAlpha) {
		if (aAlpha == 0) {
			return;
		}
		if (aAlpha == 255) {
			g.fillRect(aX, aY, aWidth, aHeight);
		}
		// The current RGB colour takes aAlpha as its alpha byte, so drawRGB blends it over what is
		// already drawn.
		int aColor = g.getColor() | aAlpha << 24;
		// Trims the rectangle to start at 0 and end at the clip width and height: x = -10 with
		// width 50 becomes x = 0 with width 40.
		if (aX < 0) {
			aWidth += aX;
			aX = 0;
		}
		if (aX + aWidth > g.getClipWidth()) {
			aWidth = g.getClipWidth() - aX;
		}
		if (aY < 0) {
			aHeight += aY;
			aY = 0;
		}
		if (aY + aHeight > g.getClipHeight()) {
			aHeight = g.getClipHeight() - aY;
		}
		if (aWidth >= 0 && aHeight >= 0 && aX <= g.getClipWidth() && aY <= g.getClipHeight() && aX + aWidth >= 0
				&& aY + aHeight >= 0) {
			int aCount = aWidth * aHeight;
			int[] aRGB = new int[aCount];
			fillArray(aRGB, aCount, aColor);
			g.drawRGB(aRGB, 0, aWidth, aX, aY, aWidth, aHeight, true);
			aRGB = null;
			return;
		}
	}

	// 用倍增复制的方式填充数组前aCount个元素
	public static void fillArray(int[] aArray, int aCount, int aValue) {
		// Fills by doubling: the first two slots are written directly, then runs of 2, 4, 8 and so
		// on are copied from the start. Example: aCount 10 copies 2 to position 2, 4 to position
		// 4, then the remaining 2 to position 8. aCount 0 writes nothing.
		int aLen = 1;
		int aPos = 0;
		int aNext = 1;
		while (aPos < aCount) {
			if (aLen == 1) {
				aArray[aPos] = aValue;
			} else {
				System.arraycopy(aArray, 0, aArray, aPos, aLen);
			}
			aPos = aNext;
			aLen = aPos;
			aNext = aPos + aLen;
			if (aNext >= aCount) {
				aLen = aCount - aPos;
				aNext = aCount;
			}
		}
	}

	// 读取机型配置
	public static void loadConfig(String aPath) {
		// Nine lines are expected, in order: left key, right key, canvas width, canvas height,
		// telType, font height, shopOption, gameIndex and phone name. Only loadData catches its
		// own errors, so a short list, a missing file or a non-numeric line throws out of this
		// method.
		loadData(aPath);
		leftKey = (byte) Integer.parseInt(textLines[0]);
		System.out.println("Left=" + leftKey);
		rightKey = (byte) Integer.parseInt(textLines[1]);
		System.out.println("Right=" + rightKey);
		canvasWidth = (short) Integer.parseInt(textLines[2]);
		System.out.println("CanvasW=" + canvasWidth);
		canvasHeight = (short) Integer.parseInt(textLines[3]);
		System.out.println("CanvasH=" + canvasHeight);
		telType = (byte) Integer.parseInt(textLines[4]);
		System.out.println("TelType=" + telType);
		fontHeight = (byte) Integer.parseInt(textLines[5]);
		System.out.println("FontH=" + fontHeight);
		shopOption = (byte) Integer.parseInt(textLines[6]);
		System.out.println("DuanDaiOpen=" + shopOption);
		gameIndex = textLines[7];
		System.out.println("GameIndex=" + gameIndex);
		phoneName = textLines[8];
		System.out.println("PhoneName=" + phoneName);
		// The list is released once every value has been copied into a field.
		textLines = null;
	}


	// 手机型号名称
	public static String phoneName = "N7370";

	/**
	 * Replaced by the fourth intro string in loadIntro.
	 */
	public static String serviceCode = "00000000";

	/**
	 * Format: two flag bytes, eight length-prefixed UTF-8 strings, then a 2-byte little-endian
	 * image length followed by that many image bytes. Length 0 returns null. introStrings and
	 * introFlags are replaced before reading, so a failed load still leaves them new and partly
	 * empty.
	 */
	public static Image loadIntro(String aRMSName) {
		Image image = null;
		int aPos = 0;
		String aString = null;
		InputStream aIS = null;
		Object aExitObj = new Object();
		int Len = 8;
		introStrings = new String[Len];
		introFlags = new byte[2];
		try {
			aIS = aExitObj.getClass().getResourceAsStream(aRMSName);

			byte[] aBB = new byte[1];
			aIS.read(aBB);
			byte aValue1 = aBB[0];
			introFlags[0] = aValue1;
			aIS.read(aBB);
			byte aValue = aBB[0];
			introFlags[1] = aValue;

			for (int t = 0; t < Len; t++) {
				byte[] tt = new byte[2];
				aIS.read(tt);
				short aLen = readShort(tt);
				byte[] aByte = new byte[aLen];
				new java.io.DataInputStream(aIS).readFully(aByte);
				introStrings[t] = readString(aByte);
				System.out.println("data=" + introStrings[t]);
				aPos++;
			}
			byte[] lenByte = new byte[2];
			aIS.read(lenByte);
			short imageLen = readShort(lenByte);
			if (imageLen != 0) {
				byte[] imageByte = new byte[imageLen];
				new java.io.DataInputStream(aIS).readFully(imageByte);
				// The image is built before the later parsing, so a bad fontSize string is caught
				// and logged but the image is still returned.
				image = Image.createImage(imageByte, 0, imageByte.length);
			}
			aIS.close();

			aIS = null;
			aString = null;

			// A second flag byte of 0 means sound effects on, and any other value means off.
			if (introFlags[1] == 0) {
				sfxEnabled = true;
			} else {
				sfxEnabled = false;
			}
			serviceCode = introStrings[3];
			fontSize = Integer.parseInt(introStrings[4]);
			System.gc();
		} catch (Exception e) {
			System.out.println("LoadData:" + e.toString());
			e.printStackTrace();
		}
		return image;
	}

}
