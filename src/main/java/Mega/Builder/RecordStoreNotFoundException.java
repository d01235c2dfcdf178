/*
 * Subtype of RecordStoreException that passes its message up, so handlers catching the parent also
 * catch it.
 */
package Mega.Builder;

public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException(String err) {
		super(err);
	}
}
