/*
 * Builds fixed-head messages whose head is a code followed by the digest of the XML body, and
 * parses them through two channels. Each parse test then changes one body byte and expects null.
 * The other tests compare the exact text two cics system packers produce. Every call goes through
 * FormatRuns, which selects the in-node first.
 */
package com.dc.governance.metadata.impls.generator;

import static com.dc.governance.metadata.impls.generator.FormatRuns.pack;
import static com.dc.governance.metadata.impls.generator.FormatRuns.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.dc.esb.MD5Util;
import com.dc.esb.container.core.data.IServiceDataObject;

/**
 * Fixed head plus XML body: cics (parse and pack) and fixxml (parse, three classes), with the
 * MD5 of the body in the head.
 */
class FixedHeadXmlFormatsTest {

	/**
	 * The string ends in "</city></KMsg>", so the byte 12 from the end that the helper overwrites
	 * always falls inside the body, not the head.
	 */
	private static final String BODY = "<KMsg><name>Bob</name><city>Paris</city></KMsg>";

	private static String md5(String body) throws Exception {
		// The digest is taken over the UTF-8 bytes, the same encoding used to build and decode the
		// messages below.
		return MD5Util.getMsgDigestStr(body.getBytes(StandardCharsets.UTF_8), MD5Util.MD5_ALGORITHM, 32);
	}

	/**
	 * Parses code, digest and body, then the same message with one body byte changed.
	 */
	private static void parsesAndRejectsAChangedBody(String channel, String code, String body) throws Exception {
		// The head is the code directly followed by the body digest, with no separator.
		byte[] msg = (code + md5(body) + body).getBytes(StandardCharsets.UTF_8);
		IServiceDataObject sdo = parse(channel, "K3", msg);
		assertEquals(code, sdo.get("/kcode"));
		assertEquals("Bob", sdo.get("/kname"));
		assertEquals("Paris", sdo.get("/kcity"));

		// Turns the "c" of "</city>" into "X" while the head keeps the old digest, so the parse is
		// expected to return null.
		msg[msg.length - 12] = 'X';
		assertNull(parse(channel, "K3", msg));
	}

	@Test
	void cicsParsesTheHeadAndTheBodyOfACapitalisedRootAndRejectsAnMd5Mismatch() throws Exception {
		parsesAndRejectsAChangedBody("KC3", "K001", BODY);
	}

	@Test
	void fixxmlParsesTheHeadAndTheBodyAndRejectsAnMd5Mismatch() throws Exception {
		// The digest here also covers the XML declaration, because the whole string is passed as
		// the body.
		parsesAndRejectsAChangedBody("KC4", "K002", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + BODY);
	}

	@Test
	void cicsPacksAStoreModeFieldADateAndTheBodyDigestBehindTheTotalLength() throws Exception {
		byte[] out = pack("K3", "KSYS3", "/kcode", "K001", "/kdate", new GregorianCalendar(2024, 0, 2).getTime(), "/kname", "Bob", "/kasc", "Hi");
		String body = "<KMsg><name>Bob</></KMsg>";
		// 0073 counts what follows it: code 4, date 8 (month 0 is January), "Hi" as the hex 4869
		// in 4, digest 32 and body 25.
		assertEquals("0073K001202401024869" + md5(body) + body, new String(out, StandardCharsets.UTF_8));
	}

	@Test
	void cicsPacksAnXmlRootWithEndTagWithNameAsPlainTags() throws Exception {
		byte[] out = pack("K3", "KSYS19C", "/kcode", "K001", "/kname", "Bob");
		assertEquals("K001<KMsg ver=\"1\"><name>Bob</name></KMsg>", new String(out, StandardCharsets.UTF_8));
	}
}
