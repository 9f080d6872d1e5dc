/*
 * Parses rows into an SDO through one channel. The rows come either from an in-memory H2 ResultSet
 * or from a List of Map placed in the context under ORIGINALDATA. A "rows" context value picks
 * which branch is filled. Decimal values are converted and checked through the service XML. The
 * packing tests check the SQL text of mapped statements, where SDO values appear only as "?"
 * placeholders. Each array element yields its own statement, and statements are joined by "@".
 */
package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.esb.container.sclite.ContextConstants;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * sql: rows from a JDBC ResultSet or a List of Map become an SDO, the branch chosen by a context
 * value (switch mode, an optional field in one branch); the SDO becomes the SQL text of a mapped
 * statement whose values stay parameters.
 */
class SQLFormatTest {

	@Test
	void parsesResultSetRowsAndListRowsByTheSwitchBranch() throws Exception {
		TestRoot.node("in");
		IParser parser = ParserManagerImpl.getInstance().getChannelParser("LC3", "L1");
		// Closing the statement also closes its ResultSet, so the parse must run inside this
		// block.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:l1");
				Statement statement = db.createStatement()) {
			statement.execute("create table l_acct (acct varchar(10), name varchar(5))");
			statement.execute("insert into l_acct values ('A001', 'Ann'), ('A002', 'Bob')");
			MessageContext context = new MessageContext();
			// The "many" branch fills the row array and leaves the account field unset.
			context.setLocalizedValue("rows", "many");
			// Only name is selected, ordered by acct, so Ann comes before Bob.
			context.setLocalizedValue(ContextConstants.ORIGINALDATA, statement.executeQuery("select name from l_acct order by acct"));
			// The message bytes are null; the parser reads the rows from the context.
			IServiceDataObject sdo = parser.parse(null, context);
			assertEquals("Ann", sdo.get("/lrows[0]/lname"));
			assertEquals("Bob", sdo.get("/lrows[1]/lname"));
			assertEquals(null, sdo.get("/lacct"));
		}
		// This run needs no database: a List of Map replaces the ResultSet, and the "one" branch
		// reads ACCT into /lacct.
		MessageContext context = new MessageContext();
		context.setLocalizedValue("rows", "one");
		context.setLocalizedValue(ContextConstants.ORIGINALDATA, List.of(Map.of("ACCT", "A001")));
		IServiceDataObject sdo = parser.parse(null, context);
		assertEquals("A001", sdo.get("/lacct"));
		assertEquals(null, sdo.get("/lrows"));
	}

	/**
	 * Row values of any type (a database gives BigDecimal) become values of the metadata type;
	 * null stays null.
	 */
	@Test
	void listRowsWithADecimalComeOutAsServiceXmlWithTheNumber() throws Exception {
		TestRoot.node("in");
		MessageContext context = new MessageContext();
		context.setLocalizedValue(ContextConstants.ORIGINALDATA,
				List.of(Map.of("NAME", "Ann", "AMT", new BigDecimal("8.40")), Map.of("AMT", new BigDecimal("1.5"))));
		IServiceDataObject sdo = ParserManagerImpl.getInstance().getChannelParser("LC17", "L1").parse(null, context);
		assertNull(sdo.get("/lrows[1]/lname"));
		// BigDecimal 1.5 comes back as the double 1.5.
		assertEquals(1.5, sdo.get("/lrows[1]/lamt"));
		// The first row's amount appears in the XML as "8.40", keeping its trailing zero.
		assertTrue(new String(PackerManagerImpl.getInstance().getServicePacker("L1").pack(sdo), StandardCharsets.UTF_8)
				.contains("<LName>Ann</LName><LAmt>8.40</LAmt>"));
	}

	@Test
	void packsTheMappedStatementWithItsConditionsAsParameters() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/LAcct", "A001");
		// The value A001 does not appear in the text; only its placeholder does.
		assertEquals("select acct, name from l_acct WHERE acct = ?", new String(
				PackerManagerImpl.getInstance().getServiceSystemPacker("L1", "LSYS3").pack(sdo), StandardCharsets.UTF_8));
	}

	@Test
	void packsOneStatementPerElementOfEachArray() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/LRows[0]/LName", "Ann");
		sdo.set("/LRows[1]/LName", "Bob");
		sdo.set("/LItems[0]/LAcct", "A001");
		// The two LRows elements give one statement each, and these come before the single LItems
		// element's statement.
		assertEquals("select acct, name from l_acct WHERE  name = ?@select acct, name from l_acct WHERE  name = ?"
				+ "@select acct, name from l_acct WHERE acct = ?", new String(
				PackerManagerImpl.getInstance().getServiceSystemPacker("L1", "LSYS4").pack(sdo), StandardCharsets.UTF_8));
	}

	/** A plain field before an array: the array's values get names of their own in the packer. */
	@Test
	void packsAStatementPerElementOfAnArrayAfterAPlainField() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/LRows[0]/LName", "Ann");
		// With one row set, exactly one statement is written.
		assertEquals("select acct, name from l_acct WHERE  name = ?", new String(
				PackerManagerImpl.getInstance().getServiceSystemPacker("L1", "LSYS29").pack(sdo), StandardCharsets.UTF_8));
	}
}
