/*
 * Hands out one lazily created DictRuntimeManager held in a static field, so every factory
 * instance shares the same dictionary cache.
 */
package com.dc.governance.metadata.dict;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.dict.IDictFacotry;
import com.dc.sg.interfaces.dict.IDictRuntimeManager;

/**
 * 运行时映射字典运行时管理器工厂。
 * 
 */
public class BrDictFactoryImpl implements IDictFacotry {
	private static final MyLog log = MyLogHelper.getFactory().getLog(BrDictFactoryImpl.class);
	private static IDictRuntimeManager manager;

	@Override
	public IDictRuntimeManager getRuntimeManager() {
		// Checked again inside the class lock so that concurrent first calls create only one
		// manager.
		if (manager == null) {
			synchronized (BrDictFactoryImpl.class) {
				if (manager == null) {
					manager = new DictRuntimeManager();
					if (log.isInfoEnabled())
						log.info("映射字典管理器初始化:" + manager);
				}
			}
		}
		return manager;
	}
}
