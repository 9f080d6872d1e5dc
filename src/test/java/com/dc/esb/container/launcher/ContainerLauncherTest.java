/*
 * End-to-end tests of ContainerLauncher parse and pack against the test root's metadata, each
 * first switching the node with TestRoot.node. They cover the sample request parsed into service
 * XML and service XML packed for a system. They also cover rebuilding of the generated parser and
 * packer jars after a service structure is made newer, and the database store. The tests share
 * process-wide configuration, so the last one swaps Config's data store by reflection and puts it
 * back in a finally block.
 */
package com.dc.esb.container.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.store.DBStoreImpl;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dcfs.impls.esb.ESBConfig;

class ContainerLauncherTest {

	/**
	 * Serves as the parse result expected for the sample request and as the input to pack.
	 */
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
		// Pack renames the fields for the system (CustNo to cust_no, Amount to amt) and wraps them
		// in root/body.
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
		// Jar times after the first pack, which builds the jars when needed.
		long parserBuilt = parserJar.lastModified();
		long packerBuilt = packerJar.lastModified();
		ContainerLauncher.pack("H1", "HSYS1", serviceXml.getBytes(StandardCharsets.UTF_8), new MessageContext());
		// With nothing changed, a second pack leaves the parser jar as it was.
		assertEquals(parserBuilt, parserJar.lastModified());

		File service = TestRoot.file("metadata/host/service_H1.xml");
		String struct = new String(Files.readAllBytes(service.toPath()), StandardCharsets.UTF_8);
		// Swaps CustNo and Amount in the service structure. The search text must match the file's
		// newlines and tabs exactly, or nothing is replaced.
		Files.write(service.toPath(), struct.replace("<CustNo metadataid=\"CustNo\"/>\n\t\t\t<Amount metadataid=\"Amount\"/>",
				"<Amount metadataid=\"Amount\"/>\n\t\t\t<CustNo metadataid=\"CustNo\"/>").getBytes(StandardCharsets.UTF_8));
		// One second past both jars, so the structure counts as newer even where file times are
		// kept to the second.
		service.setLastModified(Math.max(parserBuilt, packerBuilt) + 1000);

		// The service XML follows the swapped order, while the packed output keeps cust_no before
		// amt.
		String swapped = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sdoroot><hdr></hdr><Amount>12.50</Amount><CustNo>C001</CustNo></sdoroot>";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><cust_no>C001</cust_no><amt>12.50</amt></root>",
				text(ContainerLauncher.pack("H1", "HSYS1", swapped.getBytes(StandardCharsets.UTF_8), new MessageContext())));
		assertTrue(parserJar.lastModified() > parserBuilt);
		assertTrue(packerJar.lastModified() > packerBuilt);
	}

	/**
	 * Structures that are no files under the metadata folder have no timestamps to check: an
	 * unknown one ends in LoadException, and the database store serves message after message.
	 */
	@Test
	void structuresThatAreNoFilesServeMessageAfterMessage() throws Exception {
		TestRoot.node("in");
		// An unknown service ends in LoadException rather than a packer.
		assertThrows(LoadException.class, () -> PackerManagerImpl.getInstance().getServicePacker("NOSVC16"));

		// An in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it alive after each connection closes,
		// while the JVM runs.
		String url = "jdbc:h2:mem:Store16;DB_CLOSE_DELAY=-1";
		// the node chose its store at start; this one serves the database store instead
		Field store = Config.class.getDeclaredField("dataStore");
		store.setAccessible(true);
		Object fileStore = store.get(Config.getInstance());
		try (Connection conn = DriverManager.getConnection(url)) {
			conn.createStatement().execute("create table METADATA_STORE(FILE_NAME varchar(200) primary key, CONTENT blob)");
			PreparedStatement ps = conn.prepareStatement("insert into METADATA_STORE values(?, ?)");
			// Stores the contents of the C1, S1 and SYS1 files under the new ids DC16, DS16 and
			// DSYS16, so the same message gives the same results.
			for (String[] row : new String[][] { { "channel_DC16_service_DS16.xml", "channel_C1_service_S1.xml" },
					{ "service_DS16.xml", "service_S1.xml" }, { "service_DS16_system_DSYS16.xml", "service_S1_system_SYS1.xml" },
					{ "metadata.xml", "metadata.xml" } }) {
				ps.setString(1, row[0]);
				ps.setBytes(2, Files.readAllBytes(TestRoot.file("metadata/" + row[1]).toPath()));
				ps.executeUpdate();
			}
			ESBConfig.getConfig().setPoperValue("data.store.db.url", url);
			store.set(Config.getInstance(), DBStoreImpl.getInstance());
			byte[] message = Files.readAllBytes(TestRoot.file("metadata/samples/C1_S1_request.xml").toPath());
			// The second round parses and packs again from the database store, which has no file
			// times to check.
			for (int i = 0; i < 2; i++) {
				TestRoot.node("in");
				assertEquals(SERVICE_XML, text(ContainerLauncher.parse("DC16", "DS16", message, new MessageContext())));
				TestRoot.node("out");
				assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><body><cust_no>C001</cust_no><amt>12.50</amt></body></root>",
						text(ContainerLauncher.pack("DS16", "DSYS16", SERVICE_XML.getBytes(StandardCharsets.UTF_8), new MessageContext())));
			}
		} finally {
			// Restored even when an assertion fails, so later tests run against the file store and
			// without the database url.
			store.set(Config.getInstance(), fileStore);
			ESBConfig.getConfig().setPoperValue("data.store.db.url", null);
		}
	}

	/**
	 * Trims surrounding whitespace from the output before it is compared.
	 */
	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}
}
