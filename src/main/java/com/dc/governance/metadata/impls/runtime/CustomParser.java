/*
 * Copies a parsed nested map of values into an SDO. Each interface xpath becomes a metadata id
 * through _imap, and each id becomes an SDO xpath through _smap. initMap selects both maps by the
 * switch node named for the value of the switch field, and getSDO reads them while it recurses
 * through nested lists.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class CustomParser {
	protected Map<String, Map<String, String>> sdoXpaths = new HashMap<String, Map<String, String>>() ;
	protected Map<String, Map<String, String>> interXpaths = new HashMap<String, Map<String, String>>() ;
	protected String switchFieldAttr; 
	protected Properties switchs = new Properties();
	protected Map values ;
	protected Map _imap;
	protected Map _smap;
	
	/**
	 * With no interface xpaths the maps keep their previous values. A switch value that switchs
	 * does not list gives null maps.
	 */
	protected void initMap(){
		if (interXpaths.size() > 0) {
			String switchKeyValue = (String) values.get(this.switchFieldAttr);
			String switchNodeName = (String) this.switchs.get(switchKeyValue);
			this._imap = this.interXpaths.get(switchNodeName);
			this._smap = this.sdoXpaths.get(switchNodeName);
		}
	}
	
	/**
	 * Keys are prefixed with interParentPath before lookup, and unmapped scalars are skipped. An
	 * unmapped list recurses only into its last element, writing into the same SDO. A mapped list
	 * adds one new SDO per element at "xpath[i]", and a mapped scalar is set directly.
	 */
	protected IServiceDataObject getSDO(IServiceDataObject sdo, Map values, String interParentPath, String sdoParentPath){
		Set<Entry<String, Object>> entrySet = values.entrySet();
		for(Iterator<Entry<String, Object>> iterator = entrySet.iterator();iterator.hasNext() ;){
			Entry<String, Object> entry = iterator.next();
			String xpathInInter = entry.getKey();			
			xpathInInter = interParentPath + xpathInInter;			
			String metadataid = (String) this._imap.get(xpathInInter);
			Object value = entry.getValue();	
			if (metadataid == null) 
				if (value instanceof java.util.List) {
					List<Map> list = (List<Map>) value;
					if (!list.isEmpty())
						getSDO(sdo, list.get(list.size() - 1), xpathInInter, "");
					continue;
				} else continue;
			String sdoXapth = (String) this._smap.get(metadataid);
			// Removes each occurrence of the parent SDO path, so parent "/body/list" turns child
			// "/body/list/name" into "/name".
			sdoXapth = sdoXapth.replace(sdoParentPath, "");
			if (value instanceof java.util.List) {
				List<Map> list = (List<Map>) value;
				for (int i = 0; i < list.size(); i++) {
					IServiceDataObject subSdo = new SDO();					
					sdo.add(sdoXapth + "[" + i + "]", getSDO(subSdo, list.get(i), xpathInInter, sdoXapth));
				}
			} else {
				sdo.set(sdoXapth, value);
			}
		}

		return sdo;
	}
}
