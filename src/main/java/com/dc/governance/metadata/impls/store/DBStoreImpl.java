package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.interfaces.config.IConfig;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.store.IDataStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the metadata contents from one database table, METADATA_STORE(FILE_NAME, CONTENT), where
 * FILE_NAME holds the file names MetaStructFileNameGetter gives (e.g. "service_S01.xml",
 * "metadata.xml") and CONTENT the bytes FileStore would read from that file. The connection comes
 * from conf.properties: data.store.db.url, data.store.db.user, data.store.db.password and, for a
 * driver that does not register itself, data.store.db.driver.
 */
public class DBStoreImpl implements IDataStore {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			DBStoreImpl.class);

	private static final String SELECT_CONTENT = "select CONTENT from METADATA_STORE where FILE_NAME = ?";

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

	/**
	 * Reads the content stored under the file name; a missing row, a missing url or any database
	 * error gives ReaderException.
	 */
	private byte[] _readContent(String fileName) throws ReaderException {
		IConfig config = Config.getInstance();
		String url = config.getProperty("data.store.db.url");
		if (url == null || url.trim().length() == 0) {
			throw new ReaderException("property data.store.db.url is not set");
		}
		try {
			String driver = config.getProperty("data.store.db.driver");
			if (driver != null && driver.trim().length() > 0) {
				Class.forName(driver.trim());
			}
			try (Connection conn = DriverManager.getConnection(url.trim(),
					config.getProperty("data.store.db.user"),
					config.getProperty("data.store.db.password"));
					PreparedStatement ps = conn.prepareStatement(SELECT_CONTENT)) {
				ps.setString(1, fileName);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new ReaderException("file " + fileName
								+ " does not exist in table METADATA_STORE");
					}
					if (log.isDebugEnabled()) {
						log.debug("read content of " + fileName + " from table METADATA_STORE");
					}
					return rs.getBytes(1);
				}
			}
		} catch (SQLException e) {
			throw new ReaderException(e);
		} catch (ClassNotFoundException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public byte[] getChannelMetaStruct(String channelID, String serviceID)
			throws ReaderException {
		return _readContent(MetaStructFileNameGetter.getChannelMetaStructFileName(
				channelID, serviceID));
	}

	@Override
	public byte[] getMetaDataContent() throws ReaderException {
		return _readContent(MetaStructFileNameGetter.getMetaDataFileName());
	}

	@Override
	public byte[] getServiceMetaStruct(String serviceID) throws ReaderException {
		return _readContent(MetaStructFileNameGetter
				.getServiceMetaStructFileName(serviceID));
	}

	@Override
	public byte[] getServiceSystemMetaStruct(String serviceID, String systemID)
			throws ReaderException {
		return _readContent(MetaStructFileNameGetter
				.getServiceSystemMetaStructFileName(serviceID, systemID));
	}

}
