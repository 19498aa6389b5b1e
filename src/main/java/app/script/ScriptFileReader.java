package app.script;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a .str or .stn file: a little-endian u16 count, then per string a little-endian u16
 * byte length and that many UTF-8 bytes.
 */
public class ScriptFileReader {
    public static String[] readStrings(String path) throws IOException {
        InputStream is = ScriptFileReader.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("no resource " + path);
        }
        try {
            String[] strings = new String[readShort(is)];
            for (int i = 0; i < strings.length; i++) {
                byte[] bytes = new byte[readShort(is)];
                int n = 0;
                while (n < bytes.length) {
                    int r = is.read(bytes, n, bytes.length - n);
                    if (r < 0) {
                        throw new IOException("truncated " + path);
                    }
                    n += r;
                }
                strings[i] = new String(bytes, "UTF-8").trim();
            }
            return strings;
        } finally {
            is.close();
        }
    }

    private static int readShort(InputStream is) throws IOException {
        return is.read() | is.read() << 8;
    }
}
