package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.runtime.AbstractPacker;
import com.dc.governance.metadata.impls.runtime.Fix2SDOParser;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.IPacker;

class FixFormatsTest {

	private static IServiceDataObject parse(String channel, String service, String message) throws Exception {
		TestRoot.node("in");
		return ParserManagerImpl.getInstance().getChannelParser(channel, service)
				.parse(message.getBytes(StandardCharsets.ISO_8859_1), new MessageContext());
	}

	private static byte[] packBytes(String service, String system, IServiceDataObject sdo) throws Exception {
		TestRoot.node("in");
		return PackerManagerImpl.getInstance().getServiceSystemPacker(service, system).pack(sdo);
	}

	private static String pack(String service, String system, IServiceDataObject sdo) throws Exception {
		return new String(packBytes(service, system, sdo), StandardCharsets.UTF_8);
	}

	@Test
	void fixParsesAndPacksFixedVariableAndArrayFields() throws Exception {
		IServiceDataObject sdo = parse("FC1", "F1", "AC000105Alice02ABC1CDE2XY");
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("Alice", sdo.get("/fname"));
		assertEquals(2, sdo.get("/fcnt"));
		assertEquals("CDE", sdo.get("/frows[1]/fcode"));
		assertEquals(2, sdo.get("/frows[1]/fqty"));
		// the size of the second array is the value read at an indexed path
		assertEquals("Y", sdo.get("/ftags[1]/ftag"));

		SDO out = sdo("/facct", "AC0001", "/fname", "Alice", "/fcnt", 2, "/frows[0]/fcode", "ABC", "/frows[0]/fqty", 1,
				"/frows[1]/fcode", "CDE", "/frows[1]/fqty", 2, "/fmemo", "\u4e2d");
		// a store-mode field with its own length converts with its own attributes: UTF-8, not the metadata's GBK
		assertEquals("AC000105Alice02ABC1CDE2\u4e2d", pack("F1", "FSYS1", out));
	}

	@Test
	void aFieldAfterANestedArrayIsReadForEachRow() throws Exception {
		IServiceDataObject sdo = parse("FC29A", "F1", "02ABCXY1DEFZW2");
		assertEquals("DEF", sdo.get("/frows[1]/fcode"));
		assertEquals(1, sdo.get("/frows[0]/fqty"));
		assertEquals(2, sdo.get("/frows[1]/fqty"));
	}

	@Test
	void aFieldAfterANestedArrayIsPackedForEachRow() throws Exception {
		SDO out = sdo("/frows[0]/fcode", "ABC", "/frows[0]/fqty", 1, "/frows[1]/fcode", "DEF", "/frows[1]/fqty", 2,
				"/ftags[0]/ftag", "X");
		assertEquals("ABCX1DEFX2", pack("F1", "FSYS29", out));
	}

	@Test
	void fixSwitchesOnAKeyInTheMessageAndMapsThroughADictionary() throws Exception {
		assertEquals("AC0001", parse("FC11", "F1", "AAC0001").get("/facct"));
		assertEquals("Bob", parse("FC11", "F1", "BAlice").get("/fname"));
	}

	@Test
	void asciiFieldsAreHexOnTheWire() throws Exception {
		assertEquals("ABC", parse("FC2", "F1", "03414243").get("/fhex"));
		SDO out = sdo("/fhex", "ABC");
		assertEquals("414243", pack("F1", "FSYS2", out));
	}

	@Test
	void variableFlag3ReadsAThreeDigitLengthAlsoForAscii() throws Exception {
		IServiceDataObject sdo = parse("FC3", "F1", "003414243005Alice");
		assertEquals("ABC", sdo.get("/fhex"));
		assertEquals("Alice", sdo.get("/fname"));
	}

	@Test
	void asciiLengthPrefixesCountTheValueBytes() throws Exception {
		// an LL and an LLL field: the prefix counts the value's bytes, not its hex text
		SDO out = sdo("/fhex", "Q9a", "/fmti", "0200");
		String message = pack("F1", "FSYS18A", out);
		assertEquals("03513961003513961", message);
		assertEquals("Q9a", parse("FC18A", "F1", message).get("/fhex"));
		// iso8583: fields 2 and 48
		message = latin1(packBytes("F1", "FSYS18B", out));
		assertEquals("0200" + latin1(new byte[] { 0x40, 0, 0, 0, 0, 0x01, 0, 0 }) + "03513961003513961", message);
		// nzx
		assertEquals("03513961", pack("F1", "FSYS18C", out));
	}

	@Test
	void aTwoDigitLengthFieldIsCutToTheNinetyNineBytesItsLengthCanTell() throws Exception {
		// 150 bytes fit twice the length of 99, but a two-digit length tells at most 99
		SDO out = sdo("/fname", "x".repeat(150), "/facct", "AC0001", "/fmti", "0200");
		String message = pack("F1", "FSYS31A", out);
		assertEquals("99" + "x".repeat(99) + "AC0001", message);
		assertEquals("AC0001", parse("FC31A", "F1", message).get("/facct"));
		// iso8583: field 2
		message = latin1(packBytes("F1", "FSYS31B", out));
		assertEquals("0200" + latin1(new byte[] { 0x40, 0, 0, 0, 0, 0, 0, 0 }) + "99" + "x".repeat(99), message);
	}

	@Test
	void aFixedAsciiFieldParsesToItsText() throws Exception {
		IServiceDataObject sdo = parse("FC18B", "F1", "417a7a31");
		assertEquals("zz1", sdo.get("/fhex"));
		assertEquals("A", sdo.get("/msg/h"));
		// iso8583 field 3, after a secondary bitmap
		byte[] bitmaps = { (byte) 0xA0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertEquals("zz1", parse("FC18C", "F1", "0200" + latin1(bitmaps) + "7a7a31").get("/fhex"));
	}

	@Test
	void iso8583PacksAFixedAsciiFieldToItsWholeHexText() throws Exception {
		byte[] message = packBytes("F1", "FSYS26A", sdo("/fmti", "0200", "/facct", "AC0001", "/fhex", "zz1"));
		// bits 2 and 3; field 3 holds 3 bytes, so 6 hex characters
		assertEquals("0200" + latin1(new byte[] { 0x60, 0, 0, 0, 0, 0, 0, 0 }) + "06AC00017a7a31", latin1(message));
		// FC18C reads the same fields, and a field 70 that is absent here
		IServiceDataObject sdo = parse("FC18C", "F1", latin1(message));
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("zz1", sdo.get("/fhex"));
	}

	@Test
	void aFixedAsciiSubFieldOfAn8583StructParsesToItsText() throws Exception {
		// field 60 is a struct of a fixed ascii sub-field and a plain one
		byte[] bitmap = { 0, 0, 0, 0, 0, 0, 0, 0x10 };
		IServiceDataObject sdo = parse("FC26B", "F1", "0200" + latin1(bitmap) + "7a7a31XYZ");
		assertEquals("zz1", sdo.get("/fst/h"));
		assertEquals("XYZ", sdo.get("/fst/c"));
	}

	@Test
	void twoStructFieldsOfAn8583MessageEachReadTheirSubFields() throws Exception {
		// fields 60 and 61 are structs; the sub-field of 61 has no length and takes the rest of it
		byte[] bitmap = { 0, 0, 0, 0, 0, 0, 0, 0x18 };
		IServiceDataObject sdo = parse("FC29B", "F1", "0200" + latin1(bitmap) + "7a7a31XYZHello");
		assertEquals("XYZ", sdo.get("/fst/c"));
		assertEquals("Hello", sdo.get("/fname/b"));
	}

	@Test
	void aShortFixedAsciiValueIsPaddedToItsField() throws Exception {
		String message = pack("F1", "FSYS2", sdo("/fhex", "z1"));
		assertEquals("7a3120", message);
		// the field keeps its padding, as a fixed string field does
		assertEquals("z1 ", parse("FC18B", "F1", "41" + message).get("/fhex"));
	}

	@Test
	void fixPatternsSplitOnPackAndCombineOnParse() throws Exception {
		assertEquals("20251107", pack("F1", "FSYS18D", sdo("/fname", "20251107")));
		assertEquals("20251107", parse("FC18D", "F1", "20251107").get("/fname"));
	}

	@Test
	void iso8583WithOnlyAPrimaryBitmapLeavesTheFieldsBeyondItAbsent() throws Exception {
		// bit 1 is off: no secondary bitmap, so field 70 is absent
		byte[] bitmap = { 0x40, 0, 0, 0, 0, 0, 0, 0 };
		IServiceDataObject sdo = parse("FC18C", "F1", "0200" + latin1(bitmap) + "06AC0001");
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals(null, sdo.get("/fname"));
	}

	@Test
	void fieldNumbersSetTheirBitsInALeadingBitmap() throws Exception {
		TestRoot.node("in");
		// an XML structure cannot carry 8583_field_number, so it is added to the tree that was read
		IMetaNode struct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct("F1", "FSYS3");
		struct.getChildren().get(0).addAttr("8583_field_number", "2");
		struct.getChildren().get(1).addAttr("8583_field_number", "70");
		SDO2FixPackerGenerator generator = new SDO2FixPackerGenerator();
		generator.init(MetaStructManagerImpl.getInstance().getServiceMetaStruct("F1"), struct, "FBitmapPacker");
		generator.generator();
		IPacker packer = (IPacker) JavaCompiler.loadClassFromClasses(generator.getFullJavaName()).newInstance();
		SDO out = sdo("/fhex", "ABC", "/fname", "Alice");
		byte[] bytes = packer.pack(out);
		// bit 1 announces the secondary bitmap, bit 2 and bit 70 are the two fields
		byte[] bitmap = new byte[16];
		bitmap[0] = (byte) 0xC0;
		bitmap[8] = 0x04;
		assertArrayEquals(bitmap, Arrays.copyOf(bytes, 16));
		assertEquals("414243Alice", new String(bytes, 16, bytes.length - 16, StandardCharsets.UTF_8));
	}

	@Test
	void iso8583ReadsAndWritesTheFieldsItsBitmapNames() throws Exception {
		// bits 2, 4 and 48 are set; 11 is a virtual field computed from field 2
		byte[] bitmap = { 0x50, 0, 0, 0, 0, 0x01, 0, 0 };
		IServiceDataObject sdo = parse("FC4", "F1", "0200" + latin1(bitmap) + "06AC0001XY12003414243");
		assertEquals("0200", sdo.get("/fmti"));
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("XY12", sdo.get("/fst"));
		assertEquals("AC", sdo.get("/fname"));
		assertEquals("ABC", sdo.get("/fhex"));

		SDO out = sdo("/fmti", "0210", "/facct", "AC0001", "/fname", "Alice", "/fst/q", 7, "/fst/c", "XYZ");
		// the structure switches on the MTI; field 4 has no value: its bit stays 0; field 60 is a
		// fixed compound field
		assertEquals("0210" + latin1(new byte[] { 0x40, 0, 0, 0, 0, 0x01, 0, 0x10 }) + "06AC0001005Alice7XYZ",
				latin1(packBytes("F1", "FSYS4", out)));
	}

	@Test
	void aVariableCompound8583FieldStatesTheLengthOfItsSubFields() throws Exception {
		// field 60 may hold up to 20 bytes; its sub-fields write 10
		byte[] message = packBytes("F1", "FSYS31", sdo("/fmti", "0200", "/fst/c", "XYZ", "/fst/n", "Alice"));
		assertEquals("0200" + latin1(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x10 }) + "10XYZ05Alice", latin1(message));
		assertEquals("Alice", parse("FC31", "F1", latin1(message)).get("/fst/n"));
	}

	@Test
	void zhanjiangFixPacksWhatItsParserReadsAndReadsEveryRow() throws Exception {
		SDO out = sdo("/facct", "AC0001", "/fname", "Alice");
		String message = latin1(packBytes("F1", "FSYS5", out));
		// a 5-byte header with the body length, then the field count and the row count, each
		// ended by 0x01
		assertEquals(message.length() - 5 + "", message.substring(0, 5).trim());
		assertEquals("2\u00011\u0001", message.substring(5, 9));
		IServiceDataObject sdo = parse("FC5", "F1", message);
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("Alice", sdo.get("/fname"));

		// two rows: the later row is read too
		sdo = parse("FC5", "F1", "\0\0\0\0\0" + "2\u00012\u0001FAcct\u0001FName\u0001A1\u0001N1\u0001A2\u0001N2");
		assertEquals("A2", sdo.get("/facct"));
		assertEquals("N2", sdo.get("/fname"));
	}

	@Test
	void zhanjiangFixKeepsTheValueBeforeAnEmptyLastField() throws Exception {
		// no separator follows the last value, so an empty one leaves 0x01 as the last byte
		IServiceDataObject sdo = parse("FC5", "F1", "\0\0\0\0\0" + "2\u00011\u0001FAcct\u0001FName\u0001A1\u0001");
		assertEquals("A1", sdo.get("/facct"));
		assertEquals("", sdo.get("/fname"));
	}

	@Test
	void nzxDispatchesEachRecordAndBackfillsNestedLengths() throws Exception {
		// records: 2-digit length, kind, body parsed by the fix sub-parser of that kind
		IServiceDataObject sdo = parse("FC6", "F1", "AC000106AAlice05B0200");
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("Alice", sdo.get("/fname"));
		assertEquals("0200", sdo.get("/fmti"));

		SDO out = sdo("/facct", "AC0001", "/fname", "Alice", "/fmti", "0210", "/msg/heads[0]/head", "H1",
				"/msg/heads[1]/head", "H2");
		// each length counts the field bytes below its node, the inner ones included; header
		// fields in an array are read at their row
		assertEquals("AC000111Alice06040210H1H2", pack("F1", "FSYS6", out));
	}

	@Test
	void czhxFixWritesTheRowCountBeforeTheRows() throws Exception {
		SDO out = sdo("/frows[0]/fcode", "ABC", "/frows[0]/fqty", 1, "/frows[1]/fcode", "CDE", "/frows[1]/fqty", 2);
		String message = pack("F1", "FSYS7", out);
		// the count is padded to the array's length attribute
		assertEquals(" 2ABC1CDE2", message);
		IServiceDataObject sdo = parse("FC7", "F1", message);
		assertEquals("CDE", sdo.get("/frows[1]/fcode"));
	}

	@Test
	void selfFixWritesTheMessageLengthIntoTheMessage() throws Exception {
		SDO out = sdo("/facct", "AC0001");
		String message = pack("F1", "FSYS8", out);
		// the length of what follows the first 4 bytes, written at index 0
		assertEquals("0006AC0001", message);
		assertEquals(6, parse("FC8", "F1", message).get("/flen"));
	}

	@Test
	void swiftReadsAndWritesTheBlocks() throws Exception {
		String message = "{1:AC0001}{3:{108:0200}}{4::20:Alice:23:XY12}{5:{CHK:ABC}}{S:}";
		IServiceDataObject sdo = parse("FC9", "F1", message);
		assertEquals("AC0001", sdo.get("/facct"));
		assertEquals("0200", sdo.get("/fmti"));
		assertEquals("Alice", sdo.get("/fname"));
		assertEquals("XY12", sdo.get("/fst"));
		assertEquals("ABC", sdo.get("/fmemo"));
		// the packer writes no {S: block
		assertEquals(message.substring(0, message.length() - 4), pack("F1", "FSYS9", sdo));
	}

	@Test
	void swiftReadsALineBrokenBodyWhoseValueHoldsAColon() throws Exception {
		IServiceDataObject sdo = parse("FC9", "F1", "{1:AC0001}{3:{108:0200}}{4:\r\n:20:Alice\r\n:23:12:30\r\n-}{5:{CHK:ABC}}");
		assertEquals("Alice", sdo.get("/fname"));
		assertEquals("12:30", sdo.get("/fst"));
	}

	@Test
	void splitPatternSplitsAtTheDelimiterAndReadsSizeRows() throws Exception {
		// a value of 513 bytes whose last two look like the start of the delimiter
		String big = "a".repeat(511) + "~X";
		IServiceDataObject sdo = parse("FC10", "F1", big + "~#2~#ABC~#DEF~#AC0001");
		assertEquals(big, sdo.get("/fbig"));
		assertEquals("DEF", sdo.get("/frows[1]/fcode"));
		assertEquals("AC0001", sdo.get("/facct"));
	}

	@Test
	void aFlexValueOfAMultipleOf250BytesEndsWithALengthByte() throws Exception {
		TestRoot.node("in");
		SDO values = sdo("/a", "x".repeat(250), "/b", "yz");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AbstractPacker packer = new AbstractPacker();
		packer.writeFlexField(out, values, "/a", "UTF-8");
		packer.writeFlexField(out, values, "/b", "UTF-8");
		byte[] bytes = out.toByteArray();
		// FF, 250 bytes, 00; then 02 yz
		assertEquals(0, bytes[251]);
		SDO read = new SDO();
		AtomicInteger index = new AtomicInteger();
		Fix2SDOParser parser = new Fix2SDOParser();
		parser.processFlexField(read, 1, bytes, index, "/a", "string", "standard", new Properties());
		parser.processFlexField(read, 1, bytes, index, "/b", "string", "standard", new Properties());
		assertEquals(values.get("/a"), read.get("/a"));
		assertEquals("yz", read.get("/b"));
	}

	private static SDO sdo(Object... pathsAndValues) {
		SDO sdo = new SDO();
		for (int i = 0; i < pathsAndValues.length; i += 2)
			sdo.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		return sdo;
	}

	private static String latin1(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
