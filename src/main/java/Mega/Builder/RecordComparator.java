/*
 * Empty class with only a no-argument constructor; it holds no state.
 */
package Mega.Builder;

public class RecordComparator {

	public RecordComparator () {
		
	}
	
}
