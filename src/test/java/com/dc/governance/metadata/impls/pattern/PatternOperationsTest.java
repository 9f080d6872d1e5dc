/*
 * Tests the split operations, which cut a parent value into children by their lengths, and the
 * combination operations, which join child values into one, both called directly and through a
 * generated fix packer. The factor helper builds each OperationFactor from a name, a value and
 * restriction properties given as key and value pairs.
 */
package com.dc.governance.metadata.impls.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

class PatternOperationsTest {

	/**
	 * keyValues alternate key and value, so their count must be even or the loop reads past the
	 * end.
	 */
	private static OperationFactor factor(String name, Object value, String... keyValues) {
		Properties restriction = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			restriction.setProperty(keyValues[i], keyValues[i + 1]);
		return new OperationFactor(name, restriction, value);
	}

	@Test
	void generatedFixPackerCombinesChildrenThroughTheNamedOperation() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/eyear", "2023");
		sdo.set("/emonth", "12");
		sdo.set("/eday", "05");
		// The E3 packer for ES3 joins year, month and day in order: "2023", "12" and "05" give
		// "20231205".
		assertEquals("20231205", new String(
				PackerManagerImpl.getInstance().getServiceSystemPacker("E3", "ES3").pack(sdo), StandardCharsets.UTF_8));
	}

	@Test
	void splitOperationsCutTheParentByTheChildLengths() throws Exception {
		List<OperationFactor> children = Arrays.asList(factor("y", null, "length", "4"), factor("m", null, "length", "2"));
		// The int 202401 is cut as the text "202401": y takes the first 4 characters "2024", m the
		// next 2 "01".
		Map<String, Object> packed = new XMLPackerSplitOperation().operate(factor("d", 202401, "type", "int"), children);
		assertEquals("2024", packed.get("y"));
		assertEquals("01", packed.get("m"));
		// An empty parent value yields an empty map, while a child without length fails on the
		// packer side.
		assertTrue(new XMLPackerSplitOperation().operate(factor("d", ""), children).isEmpty());
		assertThrows(OperationRunntimeException.class,
				() -> new XMLPackerSplitOperation().operate(factor("d", "2024"), Arrays.asList(factor("y", null))));

		// the parser side counts bytes of the encoding, and a child without length gets the whole value
		Map<String, Object> parsed = new XMLParserSplitPatternOperation().operate(factor("d", "中ab"),
				Arrays.asList(factor("c", null, "length", "3"), factor("a", null, "length", "2"), factor("all", null)));
		// "中" is 3 bytes in UTF-8, so length 3 takes it whole, "ab" fills the next 2, and the
		// child without length gets the entire value.
		assertEquals("中", parsed.get("c"));
		assertEquals("ab", parsed.get("a"));
		assertEquals("中ab", parsed.get("all"));
	}

	@Test
	void combinationOperationsJoinTextAndNumberChildrenInOrder() throws Exception {
		List<OperationFactor> children = Arrays.asList(factor("y", "2024"), factor("m", 1, "type", "int"),
				factor("b", new byte[] { 1 }, "type", "binary"), factor("d", 3.5, "type", "double"));
		// Children join in list order: "2024", "1" and "3.5" give "202413.5", the binary child
		// adding no text; packer and parser combinations give the same result.
		assertEquals("202413.5", new XMLPackerCombinationOperation().operate(factor("date", null), children).get("date"));
		assertEquals("202413.5", new XMLParserCombinationOperation().operate(factor("date", null), children).get("date"));
	}
}
