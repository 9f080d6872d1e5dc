/*
 * Checks the data store modes that turn field values into bytes and back, looked up by name from
 * DataStoreModeConfigImpl. The modes covered are standard and length text, SOP zero-ended text and
 * big-endian numbers, and EBCDIC text and packed digits. One test also runs a generated channel
 * parser and service-system packer over a mixed EBCDIC and ASCII message. Each field type is built
 * by the type helper from a name and attribute pairs such as length or gbkLength.
 */
package com.dc.governance.metadata.impls.storemode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

class StoreModesTest {

	/** name: 4 EBCDIC bytes; num: 3 bytes packed decimal; cnt: 3 standard digits */
	private static final byte[] EBCDIC_MESSAGE = { (byte) 0xC1, (byte) 0xC2, 0x40, 0x40, 0x01, 0x23, 0x4F };

	/**
	 * Runs TestRoot.node("in") first on every call. An unknown mode name gives the standard mode,
	 * as the no-such-mode check shows.
	 */
	private static IDataStoreMode mode(String name) throws Exception {
		TestRoot.node("in");
		return DataStoreModeConfigImpl.getInstance().geMetadataMode(name);
	}

	/**
	 * keyValues must come in key and value pairs, for example "length", "3".
	 */
	private static MetaDataDataType type(String name, String... keyValues) {
		Properties attrs = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			attrs.setProperty(keyValues[i], keyValues[i + 1]);
		return new MetaDataDataType(name, attrs);
	}

	@Test
	void generatedFixParserAndPackerConvertFieldsByTheirStoreMode() throws Exception {
		TestRoot.node("in");
		byte[] message = new byte[10];
		System.arraycopy(EBCDIC_MESSAGE, 0, message, 0, 7);
		// Bytes 7 to 9 carry the count as the three ASCII digits 010, which the parser must read
		// as int 10.
		System.arraycopy("010".getBytes(StandardCharsets.US_ASCII), 0, message, 7, 3);
		IServiceDataObject parsed = ParserManagerImpl.getInstance().getChannelParser("EC2", "E2")
				.parse(message, new MessageContext());
		assertEquals("AB  ", parsed.get("/ename"));
		assertEquals(1234, parsed.get("/enum"));
		assertEquals(10, parsed.get("/ecnt"));

		SDO sdo = new SDO();
		sdo.set("/ename", "AB");
		sdo.set("/enum", 1234);
		// The E2/ES2 packer must produce exactly the seven name and num bytes. "AB" is padded to
		// four bytes, as in the ebcdic test, and 1234 becomes 0x01,0x23,0x4F.
		assertArrayEquals(EBCDIC_MESSAGE, PackerManagerImpl.getInstance().getServiceSystemPacker("E2", "ES2").pack(sdo));
	}

	@Test
	void standardAndLengthModesWriteTextAndNumbers() throws Exception {
		IDataStoreMode standard = mode("standard");
		assertEquals("7", new String(standard.toBytes((byte) 7, type("byte")), StandardCharsets.UTF_8));
		assertEquals("中", standard.toValue("中".getBytes(StandardCharsets.UTF_8), type("string")));
		// Leading zeros are dropped: "0042" reads as 42.
		assertEquals(42, (int) standard.toValue("0042".getBytes(StandardCharsets.UTF_8), type("int")));
		assertInstanceOf(StandardStoreModeImpl.class, mode("no-such-mode"));

		IDataStoreMode length = mode("length");
		// Length mode writes a four-digit length and then the text: "44444" has 5 characters,
		// giving 0005 followed by 44444.
		assertEquals("000544444", new String(length.toBytes("44444", type("string")), StandardCharsets.UTF_8));
		// With required false, " ab " is written as "ab" with length 0002, so its spaces are not
		// counted.
		assertEquals("0002ab", new String(length.toBytes(" ab ", type("string", "required", "false")),
				StandardCharsets.UTF_8));
		assertEquals("00017", new String(length.toBytes((byte) 7, type("byte")), StandardCharsets.UTF_8));
	}

	@Test
	void sopModesReadZeroEndedTextAndBigEndianNumbers() throws Exception {
		IDataStoreMode sopString = mode("SopString");
		// Reading stops at the first zero byte, so the 'c' after it is lost.
		assertEquals("ab", sopString.toValue(new byte[] { 'a', 'b', 0, 'c' }, type("string")));
		// The leading space is dropped and reading ends at the zero byte, so the digits 12 give
		// int 12.
		assertEquals(12, (int) sopString.toValue(new byte[] { ' ', '1', '2', 0 }, type("int")));

		IDataStoreMode sopShort = mode("sopshort");
		byte[] shortBytes = sopShort.toBytes("12311", type("string", "length", "2"));
		// 12311 is 0x3017, written high byte first into the two bytes of length 2.
		assertArrayEquals(new byte[] { 0x30, 0x17 }, shortBytes);
		assertEquals("12311", sopShort.toValue(shortBytes, type("string", "length", "2")));

		IDataStoreMode sopTime = mode("soptime");
		byte[] timeBytes = sopTime.toBytes("093005", type("string"));
		// "093005" is the number 93005, which is 0x00016B4D in four big-endian bytes; reading it
		// back restores the leading zero to six digits.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x6B, 0x4D }, timeBytes);
		assertEquals("093005", sopTime.toValue(timeBytes, type("string")));

		// 0x01,0x02 read big-endian is 1*256+2 = 258.
		assertEquals(258, (int) mode("bytes2int").toValue(new byte[] { 0x01, 0x02 }, type("int")));
	}

	@Test
	void ebcdicModesPadTextAndPackDigits() throws Exception {
		IDataStoreMode ebcdic = mode("ebcdic");
		byte[] text = ebcdic.toBytes("AB", type("string", "length", "4"));
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xC2, 0x40, 0x40 }, text);
		assertEquals("AB  ", ebcdic.toValue(text, type("string", "length", "4")));

		IDataStoreMode packed = mode("ebcdicp");
		byte[] digits = packed.toBytes("1234", type("string", "length", "3"));
		// Three bytes hold five digit nibbles and one sign nibble: "1234" is padded to 01234, and
		// the last nibble F is the sign.
		assertArrayEquals(new byte[] { 0x01, 0x23, 0x4F }, digits);
		// without gbkLength the field holds 2*3-1 digits; gbkLength 4 drops the pad digit
		assertEquals("01234", packed.toValue(digits, type("string", "length", "3")));
		assertEquals("1234", packed.toValue(digits, type("string", "length", "3", "gbkLength", "4")));
		assertEquals(1234, (int) packed.toValue(digits, type("int", "length", "3")));
	}

	@Test
	void ebcdicpPacksAndReadsANegativeNumber() throws Exception {
		IDataStoreMode packed = mode("ebcdicp");
		byte[] digits = packed.toBytes(-1234, type("int", "length", "3"));
		// The negative sign goes into the last nibble as D instead of F, and reading it back gives
		// -1234 again.
		assertArrayEquals(new byte[] { 0x01, 0x23, 0x4D }, digits);
		assertEquals(-1234, (int) packed.toValue(digits, type("int", "length", "3")));
	}
}
