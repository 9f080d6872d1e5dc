/*
 * Tests that the parser and packer rule loaders hand back working parsers and packers, that a
 * parser kept by a loader starts each message empty, and that product mode serves only classes
 * registered from jars compiled earlier. The first test chains its calls: the parsed request feeds
 * the service packer, and the parsed service answer feeds the system packer. Product mode is a
 * global switch, so the third test turns it off again in a finally block, letting the other tests
 * generate classes as usual.
 */
package com.dc.governance.metadata.impls.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IParser;

class ContainerLoaderTest {

	/**
	 * Declaration that the packed XML output starts with; the expected strings put it in front of
	 * their body.
	 */
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	@Test
	void theRuleLoadersHandBackWorkingParsersAndPackers() throws Exception {
		TestRoot.node("in");
		IParser channelParser = ParserManagerBasedContainerLoader.getInstance().getChannelParser("TC1", "T1");
		// assertSame shows the loader keeps one parser per channel and service pair, so asking
		// again returns the same instance instead of a new one.
		assertSame(channelParser, ParserManagerBasedContainerLoader.getInstance().getChannelParser("TC1", "T1"));
		IServiceDataObject request = channelParser.parse(bytes("<msg><cust>C9</cust></msg>"), new MessageContext());
		assertEquals("C9", request.get("/CustNo"));

		IPacker servicePacker = PackerManagerBasedContainerdLoader.getInstance().getServicePacker("T1");
		// The request gave only cust, yet two empty TItemName elements come out under TItems, so
		// the T1 service packer writes those nodes without values in the request.
		assertEquals(XML_HEAD + "<sdoroot><CustNo>C9</CustNo><TItems><TItemName></TItemName><TItemName></TItemName></TItems></sdoroot>",
				new String(servicePacker.pack(request), StandardCharsets.UTF_8));

		IParser serviceParser = ParserManagerBasedContainerLoader.getInstance().getServiceParser("T1");
		// Parses the sdoroot XML of the service answer; its result is the input of the system
		// packer below.
		IServiceDataObject response = serviceParser.parse(bytes(XML_HEAD + "<sdoroot><RetCode>000000</RetCode></sdoroot>"),
				new MessageContext());
		assertEquals("000000", response.get("/RetCode"));
		assertSame(serviceParser, ParserManagerBasedContainerLoader.getInstance().getServiceParser("T1"));

		// The TSYS1 packer writes /RetCode into ans/code, as "000000" shows.
		IPacker systemPacker = PackerManagerBasedContainerdLoader.getInstance().getServiceSystemPacker("T1", "TSYS1");
		assertEquals(XML_HEAD + "<ans><code>000000</code></ans>", new String(systemPacker.pack(response), StandardCharsets.UTF_8));
	}

	@Test
	void aSharedParserKeepsNoValuesOfAnEarlierMessage() throws Exception {
		TestRoot.node("in");
		IParser parser = ParserManagerBasedContainerLoader.getInstance().getChannelParser("JC1", "JS1");
		String first = "{\"name\":\"Ann\",\"note\":\"n1\",\"head\":{\"code\":\"00\"}}";
		assertEquals("n1", parser.parse(bytes(first), new MessageContext()).get("/JNote"));
		// The second message has no note, so the null below proves /JNote is not carried over from
		// the first parse by the shared parser.
		IServiceDataObject second = parser.parse(bytes("{\"name\":\"Bob\",\"head\":{\"code\":\"01\"}}"), new MessageContext());
		assertEquals("Bob", second.get("/JName"));
		assertNull(second.get("/JNote"));
	}

	@Test
	void productModeServesPreRegisteredClassesAndGeneratesNothing() throws Exception {
		TestRoot.node("in");
		ParserManagerImpl parsers = (ParserManagerImpl) ParserManagerImpl.getInstance();
		PackerManagerImpl packers = (PackerManagerImpl) PackerManagerImpl.getInstance();
		// Regenerating first puts the jars under JAR_PATH; the URLClassLoader built next loads its
		// classes from exactly those two files.
		parsers.reGenerateChannelParser("TC1", "T1");
		packers.reGenerateServicePacker("T1", "TSYS1");
		URLClassLoader compiledBefore = new URLClassLoader(new URL[] {
				new File(IParserGenerator.JAR_PATH, "Parser_Channel_TC1_Service_T1.jar").toURI().toURL(),
				new File(IPackerGenerator.JAR_PATH, "Packer_Service_T1_System_TSYS1.jar").toURI().toURL() },
				getClass().getClassLoader());
		// TC2 with T1 is never generated here; the test later checks that product mode does not
		// write this jar.
		File notGenerated = new File(IParserGenerator.JAR_PATH, "Parser_Channel_TC2_Service_T1.jar");
		ContainerLauncherMode.getInstance().setProductMode(true);
		try {
			// Registers the earlier compiled classes; in product mode the lookups below must
			// return instances from this loader.
			parsers.addPreParser("TC1", "T1", compiledBefore);
			packers.addPrePacker("T1", "TSYS1", compiledBefore);

			IParser parser = parsers.getChannelParser("TC1", "T1");
			// The same class loader proves the parser came from the registered jar, not from a new
			// generation.
			assertSame(compiledBefore, parser.getClass().getClassLoader());
			assertEquals("C7", parser.parse(bytes("<msg><cust>C7</cust></msg>"), new MessageContext()).get("/CustNo"));
			SDO response = new SDO();
			response.set("/RetCode", "000001");
			IPacker packer = packers.getServiceSystemPacker("T1", "TSYS1");
			assertSame(compiledBefore, packer.getClass().getClassLoader());
			assertEquals(XML_HEAD + "<ans><code>000001</code></ans>", new String(packer.pack(response), StandardCharsets.UTF_8));

			// An unregistered pair fails with GenerationException in product mode, and the next
			// assert shows no jar file was written for it.
			assertThrows(GenerationException.class, () -> parsers.getChannelParser("TC2", "T1"));
			assertFalse(notGenerated.exists());
		} finally {
			ContainerLauncherMode.getInstance().setProductMode(false);
		}
	}

	/**
	 * UTF-8, the encoding named by XML_HEAD.
	 */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
