/*
 * Static helpers over a MIDP RecordStore that store each string as its getBytes bytes. j(name)
 * opens or creates the store, L adds a record or, given an id, overwrites one, j with an id reads
 * one back, and L(rs) closes the store.
 */
import javax.microedition.rms.RecordStore;

// Одно значение в RecordStore
public class RS {
	public static RecordStore j(String name) throws Exception {
		return RecordStore.openRecordStore(name, true);
	}

	// 1, если записей нет, иначе 0
	public static int Lja(RecordStore rs) throws Exception {
		return rs.getNumRecords() == 0 ? 1 : 0;
	}

	public static void L(RecordStore rs, String s) throws Exception {
		byte[] b = s.getBytes();
		rs.addRecord(b, 0, b.length);
	}

	public static void L(RecordStore rs, String s, int id) throws Exception {
		byte[] b = s.getBytes();
		rs.setRecord(id, b, 0, b.length);
	}

	public static String j(RecordStore rs, int id) throws Exception {
		byte[] b = rs.getRecord(id);
		// getRecord gives null for a record stored with no bytes, read here as "".
		if(b == null) return "";
		return new String(b);
	}

	public static void L(RecordStore rs) throws Exception {
		rs.closeRecordStore();
	}
}
