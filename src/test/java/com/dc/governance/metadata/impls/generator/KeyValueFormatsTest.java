package com.dc.governance.metadata.impls.generator;

import static com.dc.governance.metadata.impls.generator.FormatRuns.pack;
import static com.dc.governance.metadata.impls.generator.FormatRuns.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;

/**
 * The key-value formats: kv (fixed head plus key=value| pairs) and keyvalue (fixed head plus a
 * name:value; body behind a length prefix).
 */
class KeyValueFormatsTest {

	@Test
	void kvParsesTheFixedHeadThePairsAndAStructWithCapitals() throws Exception {
		IServiceDataObject sdo = parse("KC1", "K1", "A0000001name=Bob|KAddr=city=Paris||".getBytes(StandardCharsets.UTF_8));
		assertEquals("A0000001", sdo.get("/kacct"));
		assertEquals("Bob", sdo.get("/kname"));
		assertEquals("Paris", sdo.get("/kcity"));
	}

	@Test
	void kvPacksFixedAsciiHeaderAndStructFieldsBehindTheKvLength() throws Exception {
		byte[] out = pack("K1", "KSYS1", "/kret", "0000", "/kname", "AB", "/kmsg", "hello", "/kcity", "Paris");
		// the length of the key=value part, the fixed fields (AB as hex), a header without metadata
		assertEquals("35  00004142src=|msg=hello|KAddr=city\\=Paris\\||", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void kvPacksAStructMemberWithoutMetadataFromItsExpression() throws Exception {
		byte[] out = pack("K1", "KSYS31B", "/kmsg", "hello", "/kcity", "Paris");
		assertEquals("41  msg=hello|KAddr=city\\=Paris\\|chan\\=web\\||", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void kvPacksAnArrayWithoutMetadataFromItsPathInTheStructure() throws Exception {
		byte[] out = pack("K19", "KSYS31A", "/root/rows[0]/kcol", "A1", "/root/rows[0]/kcopy", "C1", "/root/rows[1]/kcol", "A2",
				"/root/rows[1]/kcopy", "C2", "/kmsg", "hello");
		assertEquals("59  rows=2|1:=|2:col=A1|copy=C1|1:=|2:col=A2|copy=C2|msg=hello|", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void kvAndSopPackTheIntAndDoubleValuesOfTheServiceXml() throws Exception {
		TestRoot.node("out");
		byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sdoroot><KName>Ann</KName><KCnt>07</KCnt><NAmt>12.50</NAmt></sdoroot>".getBytes(StandardCharsets.UTF_8);
		assertEquals("33  name=Ann|cnt=7|KAddr=amt\\=12.5\\||",
				new String(ContainerLauncher.pack("K25", "KSYS25A", xml, new MessageContext()), StandardCharsets.UTF_8));
		byte[] sop = ContainerLauncher.pack("K25", "KSYS25B", xml, new MessageContext());
		// behind the head and return code of KP1 (93 bytes): two fixed fields of 4 bytes, a flex field
		assertEquals("Ann\0" + "7\0\0\0" + "\u000412.5", new String(sop, 93, sop.length - 93, StandardCharsets.ISO_8859_1));
	}

	@Test
	void kvReadsTheKeyAfterAnArray() throws Exception {
		IServiceDataObject sdo = parse("KC19A", "K19",
				"12345A0000001listnmK19=2|1:=|2:col=A1|copy=C1|1:=|2:col=A2|copy=C2|msg=rush order|".getBytes(StandardCharsets.UTF_8));
		assertEquals("C2", sdo.get("/listnmk19[1]/kcopy"));
		assertEquals("rush order", sdo.get("/kmsg"));
	}

	@Test
	void kvReadsTheKeyAfterAStructOfPlainPairs() throws Exception {
		IServiceDataObject sdo = parse("KC19A", "K19", "12345A0000001KAddr=city=Paris|name=Bob|msg=rush order|".getBytes(StandardCharsets.UTF_8));
		assertEquals("Paris", sdo.get("/kcity"));
		assertEquals("Bob", sdo.get("/kname"));
		assertEquals("rush order", sdo.get("/kmsg"));
	}

	@Test
	void kvHeaderNodeSkipsTheKvLengthThePackerWrites() throws Exception {
		byte[] out = pack("K19", "KSYS19A", "/kacct", "A0000001", "/kmsg", "hello");
		assertEquals("45   A0000001KAddr=city\\=\\|name\\=\\||listnmK19=0|msg=hello|", new String(out, StandardCharsets.UTF_8));
		IServiceDataObject sdo = parse("KC19A", "K19", out);
		assertEquals("A0000001", sdo.get("/kacct"));
		assertEquals("hello", sdo.get("/kmsg"));
	}

	@Test
	void kvStructValuesLoseThePackersEscapes() throws Exception {
		IServiceDataObject sdo = parse("KC19A", "K19", "12345A0000001KAddr=city\\=Elm Rd\\|name\\=Bob\\||".getBytes(StandardCharsets.UTF_8));
		assertEquals("Elm Rd", sdo.get("/kcity"));
		assertEquals("Bob", sdo.get("/kname"));
	}

	@Test
	void keyvaluePacksTheHeaderWithAThreeDigitLengthAndTheBodyBehindTheTotalLength() throws Exception {
		byte[] out = pack("K2", "KSYS2", "/kret", "0000", "/kmsg", "hello", "/kname", "Bob");
		// the flag-3 field keeps its 3-digit length and is cut to twice its length
		assertEquals("00420000004ABCDKMsg:hello ;KName:Bob       |+|", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void keyvalueCutsAFlagTwoValueToTwiceItsLength() throws Exception {
		byte[] out = pack("K2", "KSYS29A", "/kret", "0000", "/kmsg", "hello", "/kname", "Bob");
		// the 2-digit length tells the 4 bytes that are written
		assertEquals("0041000004ABCDKMsg:hello ;KName:Bob       |+|", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void keyvalueCutsAFlagTwoValueToTheNinetyNineBytesItsLengthCanTell() throws Exception {
		byte[] out = pack("K2", "KSYS31", "/kret", "x".repeat(120), "/kname", "Bob");
		// 120 bytes fit twice the length of 60, but a two-digit length tells at most 99
		assertEquals("0120" + "99" + "x".repeat(99) + "KName:Bob       |+|", new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void keyvaluePacksABodyExpressionWithADoubleQuotedString() throws Exception {
		byte[] out = pack("K2", "KSYS29B", "/kret", "0000", "/kname", "Bob");
		assertEquals("00350000KMsg:hi    ;KName:Bob       |+|", new String(out, StandardCharsets.UTF_8));
	}
}
