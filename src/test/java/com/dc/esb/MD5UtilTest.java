/*
 * Checks the MD5 hex of MD5Util against the well-known digest of the quick brown fox sentence, and
 * the comparison rules of MD5Validate.
 */
package com.dc.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MD5UtilTest {

	@Test
	void digestIsThirtyTwoLowerCaseHexCharacters() throws Exception {
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Util.getMsgDigestStr(
				"The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8), MD5Util.MD5_ALGORITHM, 32));
	}

	@Test
	void validateComparesTheDigestOfTheUtf8TextIgnoringCaseAndBlanks() throws Exception {
		String body = "<a>示例</a>";
		String digest = MD5Util.getMsgDigestStr(body.getBytes(StandardCharsets.UTF_8), MD5Util.MD5_ALGORITHM, 32);
		// An upper-case digest with blanks around it still matches.
		assertTrue(MD5Validate.validate(body, " " + digest.toUpperCase() + " "));
		// A single added trailing space in the text changes the digest.
		assertFalse(MD5Validate.validate(body + " ", digest));
		// A null digest gives false without an exception.
		assertFalse(MD5Validate.validate(body, null));
	}
}
