package com.dc.governance.metadata.impls.generator;

import static com.dc.governance.metadata.impls.generator.FormatRuns.pack;
import static com.dc.governance.metadata.impls.generator.FormatRuns.parse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.ParserException;

/**
 * The SOP binary formats: sop (parse and pack) and sopfix (fixed fields behind a 2-byte length).
 */
class SopFormatsTest {

	private static String repeat(char c, int n) {
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Joins byte arrays, GBK text and single bytes (Integer).
	 */
	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.write(part instanceof Integer ? new byte[] { (byte) (int) (Integer) part }
					: part instanceof String ? ((String) part).getBytes("GBK") : (byte[]) part);
		return out.toByteArray();
	}

	/**
	 * The 89-byte head of the public config KP1 with the total length and the body length.
	 */
	private static byte[] head(int length) {
		// Bytes 0 and 1 hold the total length big-endian, and bytes 87 and 88 hold total minus 76.
		// For example, head(351) gives 0x01 0x5F and body length 275. All other bytes are zero.
		byte[] head = new byte[89];
		head[0] = (byte) (length >> 8);
		head[1] = (byte) length;
		// Subtraction binds tighter than the shift, so this is (length - 76) >> 8.
		head[87] = (byte) (length - 76 >> 8);
		head[88] = (byte) (length - 76);
		return head;
	}

	@Test
	void aFlexFieldOverTwoHundredFiftyBytesIsWrittenInTheSegmentsTheParserReads() throws Exception {
		String memo = repeat('a', 250) + repeat('b', 50);
		byte[] packed = pack("K6", "KSYS6", "/kmemo", memo);
		// 2-byte total length 304, then 0xFF and 250 bytes, then the length and the rest
		assertArrayEquals(bytes(0x01, 0x30, 0xFF, repeat('a', 250), 50, repeat('b', 50)), packed);
		// The split form must read back as the original 300 characters.
		assertEquals(memo, parse("KC6", "K6", packed).get("/kmemo"));
	}

	@Test
	@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
	void sopParsesThePublicHeadFieldsChecksAFormWhoseRowsCopyAColumnAndComputedFields() throws Exception {
		byte[] row1 = { 'R', '1', 0, 0, 0, 0 }, row2 = { 'R', '2', 0, 0, 0, 0 };
		// 张三 is 4 bytes in GBK, which is why the length byte before it is 4.
		IServiceDataObject sdo = parse("KC5", "K5", bytes(0, 0, "0000K001", 4, "张三", 2, "KF", 2, 2, row1, row2));
		assertEquals("0000", sdo.get("/kret"));
		assertEquals("K001", sdo.get("/kcode"));
		assertEquals("张三", sdo.get("/kname"));
		assertEquals("R1", sdo.get("/krows[0]/kcol"));
		assertEquals("R1", sdo.get("/krows[0]/kcopy"));
		assertEquals("R2", sdo.get("/krows[1]/kcopy"));
		assertEquals("00000007", sdo.get("/kacct"));
		assertEquals("0012", sdo.get("/kcity"));
	}

	@Test
	void sopPacksThePublicHeadWithTheLengthsAndTheFieldsInTheStructureEncodingWithComputedFormColumns() throws Exception {
		byte[] packed = pack("K5", "KSYS5", "/kret", "0000", "/kname", "张三", "/krows[0]/kcol", "R1", "/krows[1]/kcol", "R2");
		byte[] head = new byte[89];
		// 89 head + 4 + (1 + 4) + (1 + 2) + 2 + 24 row bytes = 127. That is below 256, so head[0]
		// stays 0.
		head[1] = 127; // the total length
		head[88] = 127 - 76; // the body length
		byte[] row1 = { 'R', '1', 0, 0, 0, 0 }, row2 = { 'R', '2', 0, 0, 0, 0 };
		assertArrayEquals(bytes(head, "0000", 4, "张三", 2, "KF", 2, 2, row1, row1, row2, row2), packed);
	}

	@Test
	void sopPacksAFlexFieldOfTwoHundredFiftyBytesWithAClosingLengthByte() throws Exception {
		String memo = repeat('a', 250);
		byte[] packed = pack("K19", "KSYS19B", "/kmemo", memo);
		// 0xFF and 250 bytes, then the length 0 of the rest, then the empty fields after it
		assertArrayEquals(bytes(head(351), new byte[4], 0xFF, memo, 0, new byte[6]), packed);
	}

	@Test
	void sopPacksFieldsInTheirStoreModes() throws Exception {
		byte[] packed = pack("K19", "KSYS19B", "/kcode", "300", "/kacct", "093005");
		// an empty flex field, sopshort 300 in 2 bytes, soptime 09:30:05 as the int 93005
		assertArrayEquals(bytes(head(100), new byte[4], 0, 0x01, 0x2C, 0, 0x01, 0x6B, 0x4D), packed);
	}

	@Test
	void sopPacksASopStringFieldInItsLengthPaddedWithZerosAndParsesItBack() throws Exception {
		byte[] packed = pack("K25", "KSYS25C", "/kname", "王五");
		// 89 + 4 + 4 GBK bytes + 6 = 103. The string has no length byte in front of it.
		assertArrayEquals(bytes(head(103), new byte[4], "王五", new byte[6]), packed);
		assertEquals("王五", parse("KC25", "K25", packed).get("/kname"));
	}

	@Test
	void sopRejectsAMessageShorterThanItsFields() throws Exception {
		// vaildpacket is not set on the channel: true by default
		assertThrows(ParserException.class, () -> parse("KC19B", "K19", bytes("K001Bo")));
	}

	@Test
	void sopReadsTheFormsOfARandomFormListToTheEndOfTheMessage() throws Exception {
		// the form name, 2 rows of 1 column; the rows go to the form's row paths
		IServiceDataObject sdo = parse("KC29", "K5", bytes(2, "KF", 2, 1, "R1", new byte[4], "R2", new byte[4]));
		// The rows land on paths with no array name in front of the index.
		assertEquals("R1", sdo.get("[0]/KCol"));
		assertEquals("R2", sdo.get("[1]/KCol"));
	}
}
