package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.store.IDataStore;

/**
 * Every read method throws ReaderException, so callers selecting this store always get an error.
 */
public class DBStoreImpl implements IDataStore {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			DBStoreImpl.class);

	private static IDataStore dataStore = null;

	/**
	 * Holds no state, so building more than one instance is harmless here.
	 */
	public static IDataStore getInstance() {
		if (dataStore == null) {
			synchronized (DBStoreImpl.class) {
				dataStore = new DBStoreImpl();
			}
		}
		return dataStore;
	}

	private DBStoreImpl() {

	}

	@Override
	public byte[] getChannelMetaStruct(String channelID, String serviceID)
			throws ReaderException {
		throw new ReaderException("this method has been not implement");
	}

	@Override
	public byte[] getMetaDataContent() throws ReaderException {
		throw new ReaderException("this method has been not implement");
	}

	@Override
	public byte[] getServiceMetaStruct(String serviceID) throws ReaderException {
		throw new ReaderException("this method has been not implement");
	}

	@Override
	public byte[] getServiceSystemMetaStruct(String serviceID, String systemID)
			throws ReaderException {
		throw new ReaderException("this method has been not implement");
	}

}
