/*
 * Checks two wording helpers against fixed answers: Utils.getSuffix picks a Lithuanian ending from
 * a count and a case flag, and Utils.getDistance writes whole metres below a kilometre and
 * kilometres with one decimal after a comma.
 */
package com.pelrero.omniid.omnitel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wording rules the lists' distances and "load more" counts rest on. */
public class UtilsTest {

	@Test
	public void suffixFollowsTheLithuanianCountForms() {
		// Read in pairs with the next line: 1, 21 and 101 take "as"; 2, 9 and 22 take "ai"; 0, 10
		// to 20 and 111 take "ų".
		int[] counts = { 1, 21, 101, 2, 9, 22, 0, 10, 11, 12, 19, 20, 111 };
		String[] nominative = { "as", "as", "as", "ai", "ai", "ai", "ų", "ų", "ų", "ų", "ų", "ų", "ų" };
		for (int i = 0; i < counts.length; i++)
			assertEquals("count " + counts[i], nominative[i], Utils.getSuffix(counts[i], true));
		assertEquals("ą", Utils.getSuffix(31, false));
		assertEquals("us", Utils.getSuffix(3, false));
		assertEquals("ų", Utils.getSuffix(15, false));
	}

	@Test
	public void distanceShowsMetresBelowAKilometreAndKilometresWithACommaFrom() {
		assertEquals("350 m", Utils.getDistance(350.4));
		assertEquals("0 m", Utils.getDistance(Double.NaN));
		assertEquals("1,0 km", Utils.getDistance(1000));
		assertEquals("1,3 km", Utils.getDistance(1250.1));
		assertEquals("90,5 km", Utils.getDistance(90546));
	}
}
