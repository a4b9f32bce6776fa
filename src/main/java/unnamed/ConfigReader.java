/*
 * Parses key=value text from a stream into a Hashtable, one line at a time. On the first line of a
 * stream, readEntry detects whether the text is single-byte or two-byte little-endian, and keeps
 * that in format for later lines. load clears old entries and the detected format first. It skips
 * empty lines, lines starting with ';' and lines without '=', and trims keys and values. getInt
 * and getString fall back to a default only when a key is absent.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ConfigReader {
    Hashtable table = new Hashtable();
    /**
     * -1 means not yet detected, 0 single-byte, 1 two-byte little-endian; clear resets it to -1.
     */
    byte format = -1;

    public void clear() {
        this.table.clear();
        this.format = -1;
    }

    public boolean load(InputStream in) {
        // Resetting format here makes each new stream be detected again.
        clear();
        if (in == null) {
            return false;
        }
        while (true) {
            try {
                String line = readEntry(in);
                if (line == null) {
                    return true;
                }
                if (!line.equals("")) {
                    if (line.charAt(0) != ';') {
                        // Splits at the first '=', so "a = b=c" gives key "a" and value "b=c".
                        int sep = line.indexOf("=");
                        if (sep != -1) {
                            String key = line.substring(0, sep);
                            String value = line.substring(sep + 1, line.length());
                            // A repeated key replaces the earlier value.
                            this.table.put(key.trim(), value.trim());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Entries parsed before the error stay in the table.
                return false;
            }
        }
    }

    public boolean loadResource(String resName) {
        InputStream in = getClass().getResourceAsStream(resName);
        if (in == null) {
            GameCanvas.showMessage(new StringBuffer().append("KConfig open() can not found !").append(resName).toString());
            return false;
        }
        boolean result = load(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String readEntry(InputStream is) throws IOException {
        StringBuffer result = new StringBuffer();
        int c1 = is.read();
        int c2 = 0;
        if (c1 == -1) {
            return null;
        }
        if (this.format == -1) {
            // A leading 0xFF marks a UTF-16LE stream; otherwise single-byte text
            if (c1 == 255) {
                // Drops the byte after 0xFF, then reads both bytes of the first character.
                is.skip(1);
                c1 = is.read();
                c2 = is.read();
                this.format = (byte) 1;
            } else {
                this.format = (byte) 0;
            }
        } else if (this.format == 1) {
            c2 = is.read();
        }
        switch (this.format) {
            case 0:
                while (c1 != -1) {
                    // Carriage return (13) ends a line, and the byte after it is skipped. Text
                    // after the last CR is returned when the stream ends. Each byte becomes one
                    // char without further decoding.
                    if (c1 == 13) {
                        is.skip(1);
                        return result.toString();
                    }
                    result.append((char) c1);
                    c1 = is.read();
                }
                return result.toString();
            case 1:
                while (c1 != -1 && c2 != -1) {
                    if (c1 == 13 && c2 == 0) {
                        is.skip(2);
                        return result.toString();
                    }
                    // Low byte first: bytes 0x41, 0x00 give 'A'.
                    result.append((char) ((c1 & 255) | ((c2 & 255) << 8)));
                    c1 = is.read();
                    c2 = is.read();
                }
                return result.toString();
            case 2:
                return result.toString();
            default:
                return null;
        }
    }

    public int getInt(String key, int defaultValue) {
        String str = (String) this.table.get(key);
        if (str == null) {
            return defaultValue;
        }
        // A present but non-numeric value makes parseInt throw NumberFormatException instead of
        // returning the default.
        return Integer.parseInt(str);
    }

    public String getString(String key, String defaultValue) {
        String str = (String) this.table.get(key);
        return str == null ? defaultValue : str;
    }
}
