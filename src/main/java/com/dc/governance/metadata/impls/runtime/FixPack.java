/*
 * Packs the fields listed in a metadata-id-to-xpath map from a service data object into one
 * SEP-delimited byte record. The record is a 5-byte length header, the field count, a row count of
 * 1, every key, then each key's value in the same order. The header is written as zeros first and
 * overwritten with the body length once the record is complete.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//--------------------------------------------------
//@description:报文组包函数
//--------------------------------------------------
public class FixPack {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static MyLog log = MyLogHelper.getFactory().getLog(FixPack.class);
	/**
	 * Keys are metadata ids, written as column names; values are the xpaths each field is read
	 * from.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	public FixPack(Map<String, String> map) {
		this.map = map;
	}

	public FixPack() {
	}

	public void addToMap(String metadataid, String xpath) {
		map.put(metadataid, xpath);
		if (log.isDebugEnabled())
			log.debug("add metadataid [" + metadataid + "] with xpath ["
					+ xpath + "]");
	}

	private static final String PREFIX = "";
	private static final int HEADER_LENGTH = 5;

	public byte[] pack(IServiceDataObject sdo) {
		MyBinOutputStream bout = new MyBinOutputStream();
		try {
			bout.write(PREFIX.getBytes("8859_1"));
			byte[] head = new byte[HEADER_LENGTH];
			bout.write(head);
			// Keys are copied here during the key loop so the value loop reads them in the same
			// iteration order.
			String[] names = new String[map.size()];

			bout.write(String.valueOf(names.length).getBytes());
			bout.write(SEP);
			bout.write('1');
			bout.write(SEP);
			int countID = 0;
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				names[countID++] = key;
				bout.write(key.getBytes());
				bout.write(SEP);
			}
			for (int i = 0; i < names.length; i++) {
				// A null value writes nothing, leaving an empty field between two separators.
				String value = (String) sdo.get(map.get(names[i]));
				if (value != null)
					bout.write(value.getBytes());
				if (i != names.length - 1)
					bout.write(SEP);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] ret = bout.toByteArray();
		// Example: a 12-byte body gives "12", placed at ret[3] and ret[4], while ret[0..2] stay
		// zero bytes.
		int headlen = (PREFIX.length() + HEADER_LENGTH);
		// write the body length right-aligned into the header
		byte[] bLen = String.valueOf((ret.length - headlen)).getBytes();
		int count = 0;
		for (int i = (bLen.length - 1); i >= 0; i--) {
			ret[headlen - 1 - (count++)] = bLen[i];
		}
		return ret;
	}
	private static final byte SEP = 1;

}
