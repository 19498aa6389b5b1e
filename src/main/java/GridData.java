/*
 * Stores a grid of short item numbers in which -1 marks an empty cell, next to an optional flat
 * byte array that holds a fixed-width record of extra bytes per item. The constructor sizes both
 * arrays and fills the grid with -1. getExtra, setExtra and the row copies all address a record as
 * index * dataSize + offset. The current selection is the cell at currentRow and column rowIndex *
 * columnStride + cursorColOffset, a formula shared by getIndex, getSelectedValue and
 * clearSelected. loadGrid fills one row from a little-endian resource, and clear drops both
 * arrays.
 */
import java.io.InputStream;

// 通用二维数据模型
public class GridData {
	private short[][] data; // 数据
	private byte[] dataEx; // 扩展
	public short gridWidth;
	public short gridHeight;
	public byte EMPTY = -1; // 空值
	public byte dataSize = 0; // 扩展
	public byte currentRow = 0; // 当前行
	public byte page = 0;
	public byte level = 0;
	public byte rowCount = 0;
	public byte cursorColOffset = 0;
	public byte columnStride = 0;
	public byte flag = 0;
	public byte rowIndex = 0;
	public byte attr = 0;
	public byte flagTwo = 0;
	public byte xOffset = 0;
	public byte columnCount = 0;
	public byte yOffset = 0;
	public byte accumulatedColumn = 0;
	public short cursorRow = 0;
	public short cursorCol = 0;
	public byte extraStride;

	// 两维数据
	public GridData(int numRows, short numCols, byte columns, byte dataNum, byte extra) {
		// The byte fields keep numRows and numCols cast to a byte, so sizes above 127 differ from
		// the real array sizes; rowCount's first value is overwritten two lines down.
		rowCount = 1;
		columnCount = columns;
		rowCount = (byte) numRows;
		accumulatedColumn = (byte) numCols;
		data = new short[numRows][numCols];
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				data[r][c] = -1; // 初始化为空
			}
		}
		dataSize = extra;
		extraStride = extra;
		// With dataNum 0, dataEx stays null and getExtra returns 0. Otherwise, for example,
		// dataNum 4 and extra 3 give 12 bytes, with record 2 at bytes 6 to 8.
		if (dataNum != 0) {
			// 按一维数据顺序存放
			dataEx = new byte[dataNum * extra];
		}
	}

	// 清除
	public void clear() {
		data = null;
		dataEx = null;
	}

	// 读当前矩阵的次序
	public int getIndex() {
		// Example: rowIndex 2, columnStride 5 and cursorColOffset 1 give column 11 in currentRow.
		return rowIndex * columnStride + cursorColOffset;
	}

	// 读当前选择的数据
	public short getSelectedValue() {
		// An out-of-range position is only logged here; the same access below then throws to the
		// caller.
		try {
			if (data[currentRow][rowIndex * columnStride + cursorColOffset] == -1)
				return -1;
		} catch (Exception e) {
			System.out.println("getSelectData:" + e.toString());
		}
		return data[currentRow][rowIndex * columnStride + cursorColOffset];
	}

	// 获取索引值
	public short getValue(int row, int index) {
		try {
			// Index -1 stands for no selection and returns -1 without touching the array.
			if (index == -1)
				return -1;
			if (data[row][index] == -1)
				return -1;
		} catch (Exception e) {
			System.out.println("getSelectData:Index=," + index + "," + e.toString());
		}
		return data[row][index];
	}

	// 清除当前选择
	public void clearSelected() {
		data[currentRow][rowIndex * columnStride + cursorColOffset] = -1;
	}

	// 清除指定格
	public void clearCell(int row, int col) {
		data[row][col] = -1;
	}

	// 读扩展信息
	public byte getExtra(int index, int col) {
		if (index == -1 || dataSize <= 0 || dataEx == null)
			return 0;
		return dataEx[index * dataSize + col];
	}

	// 写扩展信息
	public void setExtra(int index, int col, byte val) {
		if (index == -1 || dataSize == 0)
			return;
		dataEx[index * dataSize + col] = val;
	}

	public byte[] getExtraRow(int index) {
		byte[] d = new byte[dataSize];
		for (int i = 0; i < dataSize; i++) {
			d[i] = dataEx[index * dataSize + i];
		}
		return d;
	}

	public void setExtraRow(int col, int row, byte[] d) {
		for (int i = 0; i < dataSize; i++) {
			dataEx[row * dataSize + i] = d[i];
		}
	}

	// 写入数据
	public void setCell(int row, int col, short itemNumber, short extraIndex, byte[] extraData) {
		data[row][col] = itemNumber;
		if (extraData != null) {
			for (int i = 0; i < dataSize; i++) {
				dataEx[extraIndex * dataSize + i] = extraData[i];
			}
		}
	}

	// 读取2个字节的short
	public short readShort(byte[] b) {
		short r = 0;
		// Little-endian: b = {0x34, 0x12} gives 0x1234.
		r = (short) (((b[1] & 0x00ff) << 8) | (b[0] & 0x00ff));
		return r;
	}

	// 字节转换为字符串
	public String readString(byte[] data) {
		String s = "";
		try {
			s = new String(data, "utf-8");
			s = s.trim();
		} catch (Exception ex) {
			System.out.println("getString:" + ex.toString());
		}
		return s;
	}

	// 载入一行网格数据
	public void loadGrid(String name, int row) {
		InputStream is = null;
		Object o = new Object();
		try {
			byte[] b = new byte[2];
			is = o.getClass().getResourceAsStream(name);
			// Layout: a two-byte count, one skipped byte, one byte kept in yOffset, then count
			// little-endian shorts stored into data[row] from column 0. More values than the row
			// holds throw and are logged below, and cells already written keep their new values.
			is.read(b); // 首先读入两字节的记录数目
			short count = readShort(b);
			is.read();
			yOffset = (byte) is.read();
			GameUtil.getColType(yOffset);
			b = new byte[2];
			for (int i = 0; i < count; i++) {
				is.read(b);
				data[row][i] = readShort(b);
			}
			is.close();
			is = null;
		} catch (Exception e) {
			System.out.println("LoadGod=name=" + name + "," + e.toString());
		}
		System.gc();
	}
}
