/*
 * Serves the metadata files through the class loader instead of the file system. Each of the four
 * IDataStore getters builds a file name with MetaStructFileNameGetter and hands it to _readFile,
 * which resolves it under the install root's metadata folder and returns the whole contents as
 * bytes. One lazily created instance is shared. It reads through the first calling thread's
 * context class loader unless setClassLoader is called before the first read.
 */
package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.store.IDataStore;
import com.dcfs.impls.esb.ESBConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads metadata files as class-loader resources under <install root>/metadata rather than from
 * the file system.
 */
public class ClassLoaderStore implements IDataStore {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			FileStore.class);

	private static ClassLoaderStore dataStore = null;

	/**
	 * Double-checked creation, so concurrent first calls end up with one instance; later calls
	 * return it without locking.
	 */
	public static ClassLoaderStore getInstance() {
		if (dataStore == null) {
			synchronized (FileStore.class) {
				if (dataStore == null) {
					dataStore = new ClassLoaderStore();
				}
			}
		}
		return dataStore;
	}

	private ClassLoaderStore() {

	}

	/**
	 * Null until the first read or setClassLoader. Once set it is kept for every later read, so a
	 * loader set after the first read replaces the captured one.
	 */
	private ClassLoader loader = null;

	private byte[] _readFile(String fileName) throws ReaderException {
		if(loader==null){
			loader=Thread.currentThread().getContextClassLoader();
		}
		byte[] content = null;

		if (log.isDebugEnabled()) {
			log.debug("read content from file " + fileName);
		}
		// Resource path is install root plus "/metadata/" plus file name, as FileStore reads it;
		// e.g. root "/esb" and "metadata.xml" give "esb/metadata/metadata.xml", since a resource
		// name has no leading "/".
		String resource = (ESBConfig.getConfig().getInstallRoot() + "/metadata/" + fileName)
				.replaceFirst("^/+", "");
		InputStream in = loader.getResourceAsStream(resource);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream fin = null;
		try {
			fin = new BufferedInputStream(in);
			// Copies in 2048-byte chunks until read returns -1. A 5000-byte resource takes three
			// reads (2048, 2048, 904) and yields a 5000-byte array.
			byte[] buffer = new byte[2048];
			int len;
			while ((len = fin.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}

			// set content
			content = bout.toByteArray();
			bout.flush();
		} catch (IOException e) {
			// Read failures reach the caller as ReaderException, and the close steps below still
			// run.
			throw new ReaderException(e);
		} finally {
			try {
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	@Override
	public byte[] getChannelMetaStruct(String channelID, String serviceID)
			throws ReaderException {
		return _readFile(MetaStructFileNameGetter.getChannelMetaStructFileName(
				channelID, serviceID));

	}

	@Override
	public byte[] getServiceMetaStruct(String serviceID) throws ReaderException {
		return _readFile(MetaStructFileNameGetter
				.getServiceMetaStructFileName(serviceID));

	}

	@Override
	public byte[] getServiceSystemMetaStruct(String serviceID, String systemID)
			throws ReaderException {
		return _readFile(MetaStructFileNameGetter
				.getServiceSystemMetaStructFileName(serviceID, systemID));
	}

	@Override
	public byte[] getMetaDataContent() throws ReaderException {
		return _readFile(MetaStructFileNameGetter.getMetaDataFileName());
	}

	public void setClassLoader(ClassLoader loader){
		this.loader=loader;
	}
}
