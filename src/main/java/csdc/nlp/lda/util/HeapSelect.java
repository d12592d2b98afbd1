package csdc.nlp.lda.util;

/**
 * Keeps the heap array's length of smallest items by compareTo; sort() leaves them largest first.
 */
public class HeapSelect<T extends Comparable<? super T>> extends smile.sort.HeapSelect<T> {

	public HeapSelect(T[] heap) {
		super(heap);
	}
}
