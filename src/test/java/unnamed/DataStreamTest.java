/*
 * Writes one value of each type into a record kept in memory, reads them back in the same order,
 * then deletes the record and checks that it is gone.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class DataStreamTest {
	@Test
	public void storeRoundTrip() throws Exception {
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		// The proxied emulator answers only getRecordStoreManager, with the memory manager; every
		// other method returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
		DataStream out = new DataStream();
		assertTrue(out.openRecord("record00", 6));
		out.writeBoolean(true);
		out.writeByte(-3);
		out.writeShort(1234);
		out.writeInt(70000);
		out.writeString("等级 3");
		// The record is closed before reopening, so the read sees the written bytes.
		out.close();
		DataStream in = new DataStream();
		assertTrue(in.openRecord("record00", 1));
		assertTrue(in.readBoolean());
		assertEquals(-3, in.readByte());
		assertEquals(1234, in.readShort());
		assertEquals(70000, in.readInt());
		assertEquals("等级 3", in.readString());
		in.close();
		// After deletion, hasRecord must report false for the same name.
		DataStream.deleteRecord("record00");
		assertFalse(new DataStream().hasRecord("record00", 1));
	}
}
