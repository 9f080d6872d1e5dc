package com.dc.sg.impls.dict;

import com.dc.governance.metadata.dict.BrDictFactoryImpl;
import com.dc.sg.interfaces.dict.IDictRuntimeManager;

/**
 * Stand-in for the service-governance dictionary factory: hands on to the module's dictionary
 * manager, which maps from the dictionary files under the install root.
 */
public class DictFactory {

	public static IDictRuntimeManager getDictRuntimeManager() {
		return new BrDictFactoryImpl().getRuntimeManager();
	}
}
