/*
 * Checks that CompressionFormat.fromString matches names regardless of case and answers null for
 * an unknown name or for null.
 */
package com.lanlevel.nxsignal.config.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CompressionFormatTest {

	@Test
	public void fromStringIgnoresCaseAndAnswersNullForUnknown() {
		assertEquals(CompressionFormat.RAW, CompressionFormat.fromString("raw"));
		assertEquals(CompressionFormat.COMPRESSED, CompressionFormat.fromString("Compressed"));
		assertNull(CompressionFormat.fromString("zip"));
		assertNull(CompressionFormat.fromString(null));
	}
}
