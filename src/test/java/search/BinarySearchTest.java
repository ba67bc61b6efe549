/*
 * Checks BinarySearch on int and long arrays: a hit returns the index, and a miss returns the
 * bitwise complement of the insertion point, so every miss is negative.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BinarySearchTest {
	@Test
	public void findsAndGivesInsertionPointOnMiss() {
		int[] ints = {1, 3, 5, 7, 99};
		// searchInts takes size, key, then array, while searchLongs takes array, size, key.
		assertEquals(2, BinarySearch.searchInts(4, 5, ints));
		// 4 falls between 3 and 5, so the insertion point is 2 and the result is ~2, that is -3.
		assertEquals(~2, BinarySearch.searchInts(4, 4, ints));
		// Only the first size entries are searched.
		assertEquals(~4, BinarySearch.searchInts(4, 99, ints));
		long[] longs = {-5L, 10L, 1L << 40};
		assertEquals(2, BinarySearch.searchLongs(longs, 3, 1L << 40));
		// -6 is below every entry, giving ~0 = -1; Long.MAX_VALUE is above all three, giving ~3 =
		// -4.
		assertEquals(~0, BinarySearch.searchLongs(longs, 3, -6L));
		assertEquals(~3, BinarySearch.searchLongs(longs, 3, Long.MAX_VALUE));
	}

	@Test
	public void rejectsNullLongArray() {
		// A null array must throw even when size is 0.
		assertThrows(NullPointerException.class, () -> BinarySearch.searchLongs(null, 0, 1L));
	}
}
