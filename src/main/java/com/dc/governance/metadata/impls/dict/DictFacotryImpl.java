/*
 * Supplies the dictionary runtime manager from DictFactory, fetched when the class loads and
 * fetched again on a call that finds it null.
 */
package com.dc.governance.metadata.impls.dict;

import com.dc.governance.metadata.interfaces.dict.IDictFacotry;
import com.dc.sg.impls.dict.DictFactory;
import com.dc.sg.interfaces.dict.IDictRuntimeManager;

public class DictFacotryImpl implements IDictFacotry {

	private static IDictRuntimeManager manager = DictFactory
			.getDictRuntimeManager();

	@Override
	public IDictRuntimeManager getRuntimeManager() {
		if (manager == null) {
			manager = DictFactory.getDictRuntimeManager();
		}
		return manager;
	}

}
