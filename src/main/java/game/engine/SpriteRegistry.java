package game.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Maps sprite types to their loaded animations (skeleton: members only, behaviour to follow).
 */
public class SpriteRegistry {
    public static void init(int capacity, int count) {
    }

    public static void register(short type, String name, int slot) {
    }

    public static void setPaused(boolean release) {
    }

    /**
     * The whitespace-separated tokens of a text resource; '#' starts a comment that runs to the
     * end of its line.
     */
    static String[] readTokens(String path) throws IOException {
        InputStream is = SpriteRegistry.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("no resource " + path);
        }
        Vector tokens = new Vector();
        StringBuffer token = new StringBuffer();
        boolean comment = false;
        try {
            for (int c = is.read(); ; c = is.read()) {
                if (c == '\n') {
                    comment = false;
                }
                if (c < 0 || c <= ' ' || c == '#') {
                    if (token.length() > 0) {
                        tokens.addElement(token.toString());
                        token.setLength(0);
                    }
                    if (c < 0) {
                        break;
                    }
                    comment |= c == '#';
                } else if (!comment) {
                    token.append((char)c);
                }
            }
        } finally {
            is.close();
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }
}
