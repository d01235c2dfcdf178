/*
 * Steps forward through a list of byte-array records one at a time, bounded by the given count
 * rather than the list's size.
 */
package Mega.Builder;

import java.util.List;

public class RecordEnumeration {
	private List <byte[]> data;
	private int num = 0;
	private int current = 0;

	public RecordEnumeration(List <byte[]> data, int num) {
		this.data = data;
		this.num = num;
	}

	public boolean hasNextElement() {
		return current < num;
	}

	public byte[] nextRecord() throws RecordStoreException {
		if (current >= num)
			throw new RecordStoreException("Error in reading the next Record!");
		else
			current = current + 1;
		// Current was already advanced, so index current minus one is the record just consumed;
		// the first call returns element 0.
		return data.get(current - 1);
	}

	/**
	 * Returns the position of the next record without advancing; 0 before any nextRecord call.
	 */
	public int nextRecordId() throws RecordStoreException {
		if (current >= num)
			throw new RecordStoreException("Error in nextRecordId");
		else
			return current;
	}
}
