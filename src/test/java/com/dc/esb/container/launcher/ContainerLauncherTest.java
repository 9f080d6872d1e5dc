package com.dc.esb.container.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;

class ContainerLauncherTest {

	private static final String SERVICE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<sdoroot><CustNo>C001</CustNo><Amount>12.50</Amount></sdoroot>";

	@Test
	void inNodeParsesTheExampleMessageIntoServiceXml() throws Exception {
		TestRoot.node("in");
		byte[] message = Files.readAllBytes(TestRoot.file("metadata/samples/C1_S1_request.xml").toPath());
		assertEquals(SERVICE_XML, text(ContainerLauncher.parse("C1", "S1", message, new MessageContext())));
	}

	@Test
	void outNodePacksTheExampleServiceXmlForTheSystem() throws Exception {
		TestRoot.node("out");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><body><cust_no>C001</cust_no><amt>12.50</amt></body></root>",
				text(ContainerLauncher.pack("S1", "SYS1", SERVICE_XML.getBytes(StandardCharsets.UTF_8), new MessageContext())));
	}

	@Test
	void anEditedServiceStructureRebuildsTheServiceParserAndTheSystemPacker() throws Exception {
		TestRoot.node("out");
		String serviceXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sdoroot><hdr></hdr><CustNo>C001</CustNo><Amount>12.50</Amount></sdoroot>";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><cust_no>C001</cust_no><amt>12.50</amt></root>",
				text(ContainerLauncher.pack("H1", "HSYS1", serviceXml.getBytes(StandardCharsets.UTF_8), new MessageContext())));
		File parserJar = new File(IParserGenerator.JAR_PATH, "SDOParser_H1.jar");
		File packerJar = new File(IPackerGenerator.JAR_PATH, "Packer_Service_H1_System_HSYS1.jar");
		long parserBuilt = parserJar.lastModified();
		long packerBuilt = packerJar.lastModified();
		ContainerLauncher.pack("H1", "HSYS1", serviceXml.getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals(parserBuilt, parserJar.lastModified());

		File service = TestRoot.file("metadata/host/service_H1.xml");
		String struct = new String(Files.readAllBytes(service.toPath()), StandardCharsets.UTF_8);
		Files.write(service.toPath(), struct.replace("<CustNo metadataid=\"CustNo\"/>\n\t\t\t<Amount metadataid=\"Amount\"/>",
				"<Amount metadataid=\"Amount\"/>\n\t\t\t<CustNo metadataid=\"CustNo\"/>").getBytes(StandardCharsets.UTF_8));
		service.setLastModified(Math.max(parserBuilt, packerBuilt) + 1000);

		String swapped = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sdoroot><hdr></hdr><Amount>12.50</Amount><CustNo>C001</CustNo></sdoroot>";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><cust_no>C001</cust_no><amt>12.50</amt></root>",
				text(ContainerLauncher.pack("H1", "HSYS1", swapped.getBytes(StandardCharsets.UTF_8), new MessageContext())));
		assertTrue(parserJar.lastModified() > parserBuilt);
		assertTrue(packerJar.lastModified() > packerBuilt);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}
}
