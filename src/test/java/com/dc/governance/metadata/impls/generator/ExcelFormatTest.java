/*
 * Tests the excel parser on workbooks built in memory with Apache POI, for channels LC4 and LC24.
 * The results are packed back as XML through the service packers of L1 and L24. Each test writes
 * the same sheet as HSSF and as XSSF, so both file kinds must yield the same SDO.
 */
package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * excel: the rows under the header of a sheet become array rows of the SDO, from .xls and .xlsx
 * bytes alike; a cell missing inside a row reads as no value.
 */
class ExcelFormatTest {

	@Test
	void parsesTheSheetRowsOfXlsAndXlsx() throws Exception {
		TestRoot.node("in");
		IParser parser = ParserManagerImpl.getInstance().getChannelParser("LC4", "L1");
		// Each pass builds a fresh workbook of one kind and writes it to bytes, so the parser sees
		// real .xls content, then .xlsx.
		for (Workbook book : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			Sheet sheet = book.createSheet();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("name");
			header.createCell(1).setCellValue("amount");
			Row ann = sheet.createRow(1);
			ann.createCell(0).setCellValue("Ann");
			ann.createCell(1).setCellValue(12.5);
			// Row 2 sets only cell 1, and as the string "3.00" rather than a number.
			sheet.createRow(2).createCell(1).setCellValue("3.00");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			book.write(bytes);

			IServiceDataObject sdo = parser.parse(bytes.toByteArray(), new MessageContext());
			assertEquals("Ann", sdo.get("/lrows[0]/lname"));
			// A numeric cell arrives in the SDO as Double 12.5.
			assertEquals(12.5, sdo.get("/lrows[0]/lamt"));
			assertNull(sdo.get("/lrows[1]/lname"));
			// The string 3.00 is still read as Double 3.0.
			assertEquals(3.0, sdo.get("/lrows[1]/lamt"));
			// The header row is not counted, so two data rows give two array rows.
			assertEquals(2, sdo.getList("/lrows").size());
			// The packer writes the amount with two decimals, so 12.5 becomes 12.50.
			assertTrue(new String(PackerManagerImpl.getInstance().getServicePacker("L1").pack(sdo), StandardCharsets.UTF_8)
					.contains("<LName>Ann</LName><LAmt>12.50</LAmt>"));
		}
	}

	/** Whole-number cells are read without ".0", so they parse into int fields; fractions keep their digits. */
	@Test
	void wholeNumberCellsParseIntoIntFields() throws Exception {
		TestRoot.node("in");
		for (Workbook book : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			Sheet sheet = book.createSheet();
			// The header names only column 0, yet columns 1 and 2 of the data rows are still read
			// into lqty and lamt.
			sheet.createRow(0).createCell(0).setCellValue("name");
			for (int i = 1; i <= 2; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue(i == 1 ? "bolt" : "nut");
				// 40 and 125 are whole, so they arrive as Integer; 0.35 and 1.2 keep their
				// fractions as Double.
				row.createCell(1).setCellValue(i == 1 ? 40 : 125);
				row.createCell(2).setCellValue(i == 1 ? 0.35 : 1.2);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			book.write(bytes);

			IServiceDataObject sdo = ParserManagerImpl.getInstance().getChannelParser("LC24", "L24")
					.parse(bytes.toByteArray(), new MessageContext());
			assertEquals(40, sdo.get("/lrows[0]/lqty"));
			assertEquals(125, sdo.get("/lrows[1]/lqty"));
			assertEquals(0.35, sdo.get("/lrows[0]/lamt"));
			// 1.2 is packed as 1.20, while 125 is packed with no fraction.
			assertTrue(new String(PackerManagerImpl.getInstance().getServicePacker("L24").pack(sdo), StandardCharsets.UTF_8)
					.contains("<LName>nut</LName><LQty>125</LQty><LAmt>1.20</LAmt>"));
		}
	}
}
