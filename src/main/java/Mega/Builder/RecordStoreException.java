/*
 * Checked exception carrying only a message; RecordEnumeration throws it when reading past its
 * count.
 */
package Mega.Builder;

public class RecordStoreException extends Exception {
	public RecordStoreException(String err) {
		super(err);
	}
}
