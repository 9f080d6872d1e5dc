/*
 * Tests how SDO addresses values by slash paths. Segment names match regardless of case, and [n]
 * picks an array row, which is created on set. A bare sdo segment stands for the first row. The
 * tests also cover getList, add, remove and clone on the same tree.
 */
package com.dc.governance.metadata.impls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;

class SDOTest {

	@Test
	void indexedPathsBuildRowsThatReadBackIgnoringCase() {
		SDO sdo = new SDO();
		sdo.set("/SdoRoot/Name", "tom");
		// Row 1 is set before row 0. Once row 0 is set too, the array holds both, as the size
		// check below shows.
		sdo.set("/sdoroot/rows[1]/amt", "2");
		sdo.set("/sdoroot/rows[0]/amt", "1");
		sdo.set("/sdoroot/rows[1]/items[0]/qty", "5");
		assertEquals("tom", sdo.get("/sdoroot/name"));
		assertEquals("1", sdo.get("/SDOROOT/ROWS[0]/AMT"));
		assertEquals("2", sdo.get("/sdoroot/rows[1]/amt"));
		assertEquals("5", sdo.get("/sdoroot/rows[1]/items[0]/qty"));
		// A path through an array that was never set reads as null.
		assertNull(sdo.get("/sdoroot/other[0]/amt"));

		List<IServiceDataObject> rows = sdo.getList("/sdoroot/rows");
		assertEquals(2, rows.size());
		// Clearing the returned list leaves the SDO's own rows in place, so getList hands out a
		// list separate from the one it holds.
		rows.clear();
		assertEquals(2, sdo.getList("/sdoroot/rows").size());
	}

	@Test
	void sdoSegmentsAddressTheFirstRow() {
		SDO sdo = new SDO();
		sdo.set("/sdoroot/rows/sdo/amt", "1");
		sdo.set("/sdoroot/rows/sdo/lines/sdo/qty", "3");
		assertEquals("1", sdo.get("/sdoroot/rows/sdo/amt"));
		// The sdo segment is also accepted after an index and names the same row.
		assertEquals("1", sdo.get("/sdoroot/rows[0]/sdo/amt"));
		assertEquals("3", sdo.get("/sdoroot/rows[0]/sdo/lines[0]/sdo/qty"));
		assertEquals(1, sdo.getList("/sdoroot/rows").size());
	}

	@Test
	void addAppendsRowsRemoveTakesOneOutAndCloneKeepsTopLevelKeysApart() throws Exception {
		SDO sdo = new SDO();
		SDO first = new SDO();
		first.set("/amt", "1");
		SDO second = new SDO();
		second.set("/amt", "2");
		sdo.add("/sdoroot/rows", first);
		sdo.add("/SDOROOT/ROWS", second);
		assertEquals("2", sdo.get("/sdoroot/rows[1]/amt"));

		// remove returns the very row object that was added, and the later row moves down to index
		// 0.
		assertSame(first, sdo.remove("/sdoroot/rows[0]"));
		assertEquals("2", sdo.get("/sdoroot/rows[0]/amt"));

		sdo.set("/sdoroot/name", "tom");
		// Only the top-level name is changed in the copy; its rows are just read back.
		IServiceDataObject copy = sdo.clone();
		copy.set("/sdoroot/name", "ann");
		assertEquals("tom", sdo.get("/sdoroot/name"));
		assertEquals("2", copy.get("/sdoroot/rows[0]/amt"));
	}
}
