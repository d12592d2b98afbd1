package csdc.nlp.lda.util;

import java.util.Arrays;
import java.util.Collections;

/**
 * Keeps the heap array's length of smallest items by compareTo; sort() leaves them largest first.
 * The filled part of the array is a max-heap, its root the worst item kept.
 */
public class HeapSelect<T extends Comparable<? super T>> {

	/**
	 * Filled in place; its length is the number of items kept.
	 */
	private final T[] heap;
	private int size;

	public HeapSelect(T[] heap) {
		this.heap = heap;
	}

	public void add(T datum) {
		if (size < heap.length) {
			int i = size++;
			// Sift up: parents smaller than datum move down until datum fits.
			for (; i > 0 && heap[(i - 1) / 2].compareTo(datum) < 0; i = (i - 1) / 2) {
				heap[i] = heap[(i - 1) / 2];
			}
			heap[i] = datum;
		} else if (datum.compareTo(heap[0]) < 0) {
			int i = 0;
			// Sift down from the root, which datum replaces, moving the larger child up each step.
			for (int child; (child = 2 * i + 1) < size; i = child) {
				if (child + 1 < size && heap[child + 1].compareTo(heap[child]) > 0) {
					child++;
				}
				if (heap[child].compareTo(datum) <= 0) {
					break;
				}
				heap[i] = heap[child];
			}
			heap[i] = datum;
		}
	}

	/** Sorts the filled part largest first, which is still a max-heap. */
	public void sort() {
		Arrays.sort(heap, 0, size, Collections.reverseOrder());
	}
}
