package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// A save record: one record store holding one record, the bytes of a DataOutputStream.
// Mode bits: 1 read, 2 write, 4 create (6 = write a new record, 1 = read it back).
// The store is open only inside openRecord and close, so it can be deleted at any time.
public class DataStream {
	private String name;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	private DataInputStream in;

	// False if the store cannot be opened, or mode reads and there is no record
	public boolean openRecord(String name, int mode) {
		close();
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, (mode & 4) != 0);
			if (store.getNumRecords() > 0) {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				data = records.nextRecord();
				records.destroy();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		if ((mode & 2) != 0) {
			this.name = name;
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
		}
		if ((mode & 1) != 0) {
			if (data == null) {
				return false;
			}
			in = new DataInputStream(new ByteArrayInputStream(data));
		}
		return true;
	}

	public boolean hasRecord(String name, int mode) {
		boolean found = openRecord(name, mode);
		close();
		return found;
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		out.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeString(String v) throws IOException {
		out.writeUTF(v == null ? "" : v);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public String readString() throws IOException {
		return in.readUTF();
	}

	// Stores what was written as the store's only record
	public void close() {
		if (out != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(name, true);
				byte[] data = bytes.toByteArray();
				if (store.getNumRecords() > 0) {
					RecordEnumeration records = store.enumerateRecords(null, null, false);
					store.setRecord(records.nextRecordId(), data, 0, data.length);
					records.destroy();
				} else {
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		name = null;
		bytes = null;
		out = null;
		in = null;
	}
}
