/*
 * Loads a test table and checks three things: the row found by its first field, the values of
 * column 2, and null for an absent id.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DatabaseTest {
	@Test
	public void rowByIdAndColumn() throws Exception {
		Database db = Database.load("/unnamed/test.db");
		assertArrayEquals(new String[] { "2", "铁剑", "5", "1,2a3" }, db.findRow("2"));
		assertArrayEquals(new String[] { "1", "5" }, db.readColumn(2));
		assertNull(db.findRow("9"));
	}
}
