/*
 * Generates implementation sources, a table SQL script and bean jars for the Add, Update, Query
 * and Detail services of table DCUST with ParticipationImplHelper, then compiles and loads them
 * once for the whole class. The tests reach the compiled classes only by reflection through the
 * shared class loader, using bean, row and invoke to build beans and call a service. The second
 * test depends on its order of steps: rows added by D2 are changed by D3, read back by D6 and
 * counted by D4. A separate test checks that metadata is read from the folder given to setMetaPath
 * and that the configured compile jar names include the persistence library.
 */
package com.dc.governance.metadata.impls.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dc.governance.metadata.DesignRoot.create;
import static com.dc.governance.metadata.DesignRoot.get;
import static com.dc.governance.metadata.DesignRoot.set;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Table;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.DesignRoot;
import com.dcfs.impls.esb.ESBConfig;
import com.dcits.esb.database.impls.DbOperate;
import com.dcits.saturn.runtime.interfaces.IService;
import com.dcits.saturn.runtime.interfaces.metadata.runtime.IServiceBean;

class ParticipationImplHelperTest {

	/**
	 * Package prefix of the generated beans; a service bean is <prefix><service>Bean, its request
	 * Request<service>Bean, and its row type a nested class such as RequestD2Bean$rows.
	 */
	private static final String BEANS = "com.dcits.saturn.runtime.impl.metadata.runtime.";

	/** Add, Update, Query and Detail services of table DCUST. */
	private static final String[] SERVICES = { "D2", "D3", "D4", "D6" };

	/**
	 * Both fields are set once in the BeforeAll method and shared by every test of the class.
	 */
	private static File out;

	private static ClassLoader loader;

	@BeforeAll
	static void generateAndCompileEachType() throws Exception {
		out = DesignRoot.out("participation");
		File impl = new File(out, "impl");
		File sql = new File(out, "sql");
		File beans = new File(out, "beans");
		impl.mkdirs();
		sql.mkdirs();
		DesignRoot.run(() -> {
			ParticipationImplHelper helper = ParticipationImplHelper.getHelper();
			helper.setPath(DesignRoot.DIR.getPath());
			helper.setImplPath(impl.getPath());
			helper.setSqlPath(sql.getPath());
			helper.setTablenamePath(sql.getPath());
			// All four services go through one helper with system DSYS, so the table script is
			// written for the first service of the table only, as the first test checks.
			for (String service : SERVICES)
				helper.createImplsByFile(service, "DSYS", beans.getPath(), 1, true);
		});
		List<File> jars = new ArrayList<File>();
		File[] sources = new File[SERVICES.length];
		// Each service yields <service>Bean.jar in beans and <service>.java in impl; the jars form
		// the compile classpath for the sources.
		for (int i = 0; i < SERVICES.length; i++) {
			jars.add(new File(beans, SERVICES[i] + "Bean.jar"));
			sources[i] = new File(impl, SERVICES[i] + ".java");
		}
		File services = new File(out, "services");
		DesignRoot.javac(services, jars, sources);
		// The compiled services folder goes first on the loader path, ahead of the bean jars.
		jars.add(0, services);
		loader = DesignRoot.loader(jars.toArray(new File[0]));
	}

	@Test
	void theTableSqlIsWrittenOnceForTheFirstServiceOfTheTableTheBeansMapTo() throws Exception {
		// The D2 row class and the D6 response bean both carry the Table annotation for DCUST, so
		// the beans of different services map to one table.
		assertEquals("DCUST", loader.loadClass(BEANS + "RequestD2Bean$rows").getAnnotation(Table.class).name());
		assertEquals("DCUST", loader.loadClass(BEANS + "ResponseD6Bean").getAnnotation(Table.class).name());
		// The script holds a single create table with DCustNo as primary key; the text is compared
		// exactly, whitespace included.
		assertEquals("\n create table DCUST \n (\n  DCustNo     VARCHAR2(20) not null,\n  DCustName     VARCHAR2(40),"
				+ "\n  DQty     INTEGER(8),\n  primary key (DCustNo)\n );",
				new String(Files.readAllBytes(new File(out, "sql/dbscript.sql").toPath()), "utf-8"));
	}

	@Test
	void theServicesAddUpdateFindAndQueryTheRowsOfTheirTable() throws Exception {
		Object add = bean("D2");
		Object request = get(add, "Request");
		List<Object> rows = new ArrayList<Object>();
		rows.add(row("RequestD2Bean$rows", "C001", "Ann", 1));
		rows.add(row("RequestD2Bean$rows", "C002", "Bob", 2));
		set(request, "rows", rows);
		// Add answers errorcode "0"; rows C001 Ann and C002 Bob are now stored.
		assertEquals("0", get(get(invoke("D2", add), "Response"), "errorcode"));

		Object update = bean("D3");
		rows = new ArrayList<Object>();
		// Update changes C002 from Bob with 2 to Bea with 5, which the Detail call below reads
		// back.
		rows.add(row("RequestD3Bean$rows", "C002", "Bea", 5));
		set(get(update, "Request"), "rows", rows);
		assertEquals("0", get(get(invoke("D3", update), "Response"), "errorcode"));

		Object detail = bean("D6");
		set(get(detail, "Request"), "DCustNo", "C002");
		Object found = get(invoke("D6", detail), "Response");
		assertEquals("Bea", get(found, "DCustName"));
		assertEquals(5, get(found, "DQty"));
		set(get(detail, "Request"), "DCustNo", "C009");
		// A key with no row, C009, gives a null response.
		assertNull(get(invoke("D6", detail), "Response"));

		// C003 is saved straight through DbOperate, built as a D4 request bean without DQty, so
		// the query sees three rows.
		new DbOperate().save(row("RequestD4Bean", "C003", "Cy", null));
		Object query = bean("D4");
		Object criteria = get(query, "Request");
		set(criteria, "pageNumber", 10);
		set(criteria, "PageIndex", 1);
		Object page = get(invoke("D4", query), "Response");
		assertEquals(3, get(page, "total"));
		// The query reports total 3 and lists the rows in this order, C002 already updated to Bea.
		assertEquals("[C001 Ann, C002 Bea, C003 Cy]", names((List<?>) get(page, "rows")));
	}

	/**
	 * The install path holds only the structures, metadata.xml lies in the folder given to
	 * setMetaPath; the jar that gives the build javax.persistence is one the helper names.
	 */
	@Test
	void theMetadataFolderSetByTheDesignToolIsReadAndTheBeansLibraryIsNamed() throws Exception {
		File out = DesignRoot.out("participationMetaPath");
		File sql = new File(out, "sql");
		sql.mkdirs();
		// A one-element array lets the lambda hand the configuration value out.
		String[] jarnames = new String[1];
		DesignRoot.run(() -> {
			ParticipationImplHelper helper = ParticipationImplHelper.getHelper();
			// The install path points to the participation structures, while setMetaPath names the
			// METADATA folder that holds metadata.xml.
			helper.setPath(new File(DesignRoot.METADATA, "participation").getPath());
			helper.setMetaPath(DesignRoot.METADATA.getPath());
			helper.setImplPath(out.getPath());
			helper.setSqlPath(sql.getPath());
			helper.setTablenamePath(sql.getPath());
			helper.createImplsByFile("D2", "DSYS", out.getPath(), 1, true);
			jarnames[0] = ESBConfig.getConfig().getProperty("metadata.compile.jarnames");
		});
		assertTrue(new File(out, "D2.java").isFile());
		assertTrue(new File(out, "D2Bean.jar").isFile());
		assertTrue(new File(sql, "dbscript.sql").isFile());
		// Takes the file name of the jar holding javax.persistence Table; without its extension it
		// must be one of the semicolon-separated jarnames, so a jar x-1.0.jar must appear as
		// x-1.0.
		String jar = new File(Table.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		assertTrue(Arrays.asList(jarnames[0].split(";")).contains(jar.substring(0, jar.lastIndexOf('.'))), jar);
	}

	private static Object bean(String service) throws Exception {
		// Creates <service>Bean and sets its Request to a new Request<service>Bean.
		Object bean = create(loader, BEANS + service + "Bean");
		set(bean, "Request", create(loader, BEANS + "Request" + service + "Bean"));
		return bean;
	}

	/**
	 * A null qty leaves DQty unset, as for the C003 row.
	 */
	private static Object row(String type, String custNo, String name, Integer qty) throws Exception {
		Object row = create(loader, BEANS + type);
		set(row, "DCustNo", custNo);
		set(row, "DCustName", name);
		if (qty != null)
			set(row, "DQty", qty);
		return row;
	}

	private static Object invoke(String service, Object bean) throws Exception {
		// The generated implementation is class com.dc.service.<service>, called through IService
		// with the bean cast to IServiceBean.
		IService impl = (IService) create(loader, "com.dc.service." + service);
		return impl.invoke((IServiceBean) bean);
	}

	/**
	 * Joins each row's number and name with a space; the List toString gives the "[a, b]" form the
	 * query test compares.
	 */
	private static String names(List<?> rows) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object row : rows)
			names.add(get(row, "DCustNo") + " " + get(row, "DCustName"));
		return names.toString();
	}
}
