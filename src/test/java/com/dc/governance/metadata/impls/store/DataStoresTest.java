/*
 * Checks that three metadata stores, namely the configured file store, the class-loader store and
 * the database store, give back the channel, service and service-system structure files and
 * metadata.xml byte for byte. The shared helper compares each store's result with the same file
 * read straight from the test tree, and expects a ReaderException for the service id ENONE. Each
 * test calls TestRoot.node("in") before it builds or fetches its store.
 */
package com.dc.governance.metadata.impls.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.store.IDataStore;
import com.dcfs.impls.esb.ESBConfig;

/** Each store reads the four kinds of content: channel, service and service-system structures and metadata.xml. */
class DataStoresTest {

	/**
	 * Expected content is the raw bytes of a file under the test tree's metadata folder, read with
	 * no store in between.
	 */
	private static byte[] file(String path) throws Exception {
		return Files.readAllBytes(TestRoot.file("metadata/" + path).toPath());
	}

	private static void assertReadsTheShippedExample(IDataStore store) throws Exception {
		assertArrayEquals(file("channel_C1_service_S1.xml"), store.getChannelMetaStruct("C1", "S1"));
		assertArrayEquals(file("service_S1.xml"), store.getServiceMetaStruct("S1"));
		assertArrayEquals(file("service_S1_system_SYS1.xml"), store.getServiceSystemMetaStruct("S1", "SYS1"));
		assertArrayEquals(file("metadata.xml"), store.getMetaDataContent());
		// The lookup of ENONE must throw ReaderException; a store that returned null or any bytes
		// would fail here.
		assertThrows(ReaderException.class, () -> store.getServiceMetaStruct("ENONE"));
	}

	@Test
	void theConfiguredFileStoreSearchesTheMetadataFolderTree() throws Exception {
		TestRoot.node("in");
		IDataStore store = Config.getInstance().getDataStore();
		assertInstanceOf(FileStore.class, store);
		assertReadsTheShippedExample(store);
		// The lower-case id e1 must give the bytes of expr/service_E1.xml, a file in a subfolder
		// whose name is upper-case.
		assertArrayEquals(file("expr/service_E1.xml"), store.getServiceMetaStruct("e1"));
	}

	@Test
	void theClassLoaderStoreReadsResourcesUnderAnAbsoluteRoot() throws Exception {
		TestRoot.node("in");
		ClassLoaderStore store = ClassLoaderStore.getInstance();
		// With the file-system root as the only URL and a null parent, resources resolve only from
		// absolute paths under /, not from the test classpath.
		store.setClassLoader(new URLClassLoader(new URL[] { new File("/").toURI().toURL() }, null));
		assertReadsTheShippedExample(store);
	}

	@Test
	void theDatabaseStoreReadsOneTableKeyedByFileName() throws Exception {
		TestRoot.node("in");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after a connection closes, so
		// the store can open its own connection to this url and still see the rows.
		String url = "jdbc:h2:mem:EStore;DB_CLOSE_DELAY=-1";
		try (Connection conn = DriverManager.getConnection(url)) {
			try (Statement st = conn.createStatement()) {
				st.execute("create table METADATA_STORE(FILE_NAME varchar(200) primary key, CONTENT blob)");
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into METADATA_STORE values(?, ?)")) {
				for (String name : new String[] { "channel_C1_service_S1.xml", "service_S1.xml",
						"service_S1_system_SYS1.xml", "metadata.xml" }) {
					ps.setString(1, name);
					ps.setBytes(2, file(name));
					ps.executeUpdate();
				}
			}
			// The database store takes its JDBC url from this property; the finally block sets it
			// back to null so that no later code sees this database.
			ESBConfig.getConfig().setPoperValue("data.store.db.url", url);
			assertReadsTheShippedExample(DBStoreImpl.getInstance());
		} finally {
			ESBConfig.getConfig().setPoperValue("data.store.db.url", null);
		}
		// without a url there is no database to read
		assertThrows(ReaderException.class, () -> DBStoreImpl.getInstance().getMetaDataContent());
	}
}
