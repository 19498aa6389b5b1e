package app.script;

import java.io.DataInputStream;
import java.io.IOException;

//脚本字串表(.str)和脚本名表(.stn)的读取

public class ScriptFileReader {

	/**
	 * Same format as GameUtil.loadData: a 2-byte little-endian count, then per string a 2-byte
	 * little-endian length and that many UTF-8 bytes, trimmed.
	 */
	public static String[] readStrings(String path) throws IOException {
		DataInputStream dis = new DataInputStream(ScriptFileReader.class
				.getResourceAsStream(path));
		String[] strings = new String[readShort(dis)];
		for (int i = 0; i < strings.length; i++) {
			byte[] data = new byte[readShort(dis)];
			dis.readFully(data);
			strings[i] = new String(data, "UTF-8").trim();
		}
		dis.close();
		return strings;
	}

	private static int readShort(DataInputStream dis) throws IOException { //读取2字节小端无符号数
		int lo = dis.readUnsignedByte();
		return (dis.readUnsignedByte() << 8) | lo;
	}
}
