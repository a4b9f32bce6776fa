package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A .db table: UTF-8 text, one row per line, cells separated by TAB, column 0 the row id.
// Empty lines and lines starting with ';' are skipped.
public class Database {
	private Vector rows = new Vector();

	public static Database load(String path) throws IOException {
		InputStream in = Database.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no table " + path);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			bytes.write(b);
		}
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Database db = new Database();
		String[] lines = GameUtil.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() > 0 && line.charAt(0) != ';') {
				db.rows.addElement(GameUtil.split(line, '\t'));
			}
		}
		return db;
	}

	// The row whose column 0 equals key, or null
	public String[] findRow(String key) {
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			if (row[0].equals(key)) {
				return row;
			}
		}
		return null;
	}

	// Column col of every row in file order; "" where a row is shorter
	public String[] readColumn(int col) {
		String[] column = new String[rows.size()];
		for (int i = 0; i < column.length; i++) {
			String[] row = (String[]) rows.elementAt(i);
			column[i] = col < row.length ? row[col] : "";
		}
		return column;
	}

	public void close() {
		rows.removeAllElements();
	}
}
