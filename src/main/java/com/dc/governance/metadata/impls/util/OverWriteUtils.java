/*
 * Copies the top-level entries of an SDO into a newly created SDO, one set call per entry. main is
 * a standalone demo that loads an ESB configuration, copies a one-key object and then sets that
 * key on the copy.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.governance.metadata.impls.SDO;
import com.dcfs.impls.esb.ESBConfig;

import java.util.Iterator;
import java.util.Map;

public class OverWriteUtils {

	/**
	 * The argument must be an SDO because its map is read through a cast; on
	 * CloneNotSupportedException the trace is printed and the entries copied so far are returned.
	 */
	public static IServiceDataObject overWrite(IServiceDataObject sdo) {
		IServiceDataObject childSDO = new SDO();
		try {
			Map map = ((SDO) sdo).getMap();
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				Object value = entry.getValue();
				childSDO.set(key, value);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return childSDO;
	}

	public static void main(String[] args) {
		ESBConfig.setRoot("E:\\SmartESB\\SmartESB\\configs\\in_conf");
		ESBConfig.getConfig().reload();
		IServiceDataObject data = DataFactory.newServiceDataObject();
		data.set("aa", "bbb");
		IServiceDataObject sdo = OverWriteUtils.overWrite(data);
		sdo.set("aa", "ccc");
		System.out.println(sdo);
	}

}
