package com.dc.governance.metadata.impls.generator;

import static com.dc.governance.metadata.impls.generator.FormatRuns.pack;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * The tuxedo FML packer: numbers are written with their bytes reversed (little-endian) into a
 * 4096-byte buffer.
 */
class TuxedoFormatTest {

	@Test
	void tuxedoPacksTheHeaderTheFieldsAndTheSequenceTable() throws Exception {
		// Expected layout, little-endian in a 4096-byte buffer: first word, a six-word header, the
		// fields, then the sequence table in the last bytes. Field 101 starts at 24, right after
		// the six header words.
		byte[] out = pack("K7", "KSYS7", "/kname", "Bob", "/kcnt", "5");

		ByteBuffer expected = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// the first word, then the header: end of the fields, buffer length, fields, sequence slots, interval
		expected.putInt(7).putInt(44).putInt(4096).putInt(2).putInt(2).putInt(16);
		// field 101: a string of 3 bytes (length word 4+4+3+1) padded to a word; field 102: an int
		expected.putInt(101).putInt(12).put("Bob".getBytes("UTF-8")).put((byte) 0).putInt(102).putInt(5);
		// the sequence table: field id, array index, offset, field number
		expected.position(4096 - 32);
		// Field 101 sits at offset 24. It takes 12 bytes (id, length and four data bytes), so
		// field 102 starts at 36 and the fields end at 44.
		expected.putInt(101).putInt(0).putInt(24).putInt(1).putInt(102).putInt(0).putInt(36).putInt(2);
		assertArrayEquals(expected.array(), out);
	}

	@Test
	void tuxedoPacksAShortInAWholeWord() throws Exception {
		byte[] out = pack("K29", "KSYS29", "/kshort29", "300", "/kcnt", "5");

		ByteBuffer expected = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// The fields end at 40 here: a short takes the same 8 bytes as an int (id plus one word).
		expected.putInt(7).putInt(40).putInt(4096).putInt(2).putInt(2).putInt(16);
		// field 101: a short, its two bytes and two zero bytes; field 102: an int
		expected.putInt(101).putShort((short) 300).putShort((short) 0).putInt(102).putInt(5);
		// Two sequence entries of four ints each fill the last 32 bytes of the buffer.
		expected.position(4096 - 32);
		// Field 102 follows the 8-byte short field, at 24 + 8 = 32.
		expected.putInt(101).putInt(0).putInt(24).putInt(1).putInt(102).putInt(0).putInt(32).putInt(2);
		assertArrayEquals(expected.array(), out);
	}
}
