package com.dc.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MD5UtilTest {

	@Test
	void digestIsThirtyTwoLowerCaseHexCharacters() throws Exception {
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Util.getMsgDigestStr(
				"The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8), MD5Util.MD5_ALGORITHM, 32));
	}
}
