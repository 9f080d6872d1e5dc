/*
 * Reads the metadata files from disk. Each getter picks a root directory from ESBConfig, builds
 * the file name with MetaStructFileNameGetter and passes both to _readFile. _readFile searches the
 * whole tree below that root for the name and returns the file's bytes. The three structure
 * getters take the root from the install_root property and the metadata getter from metadataPath;
 * each falls back to the install root plus "/metadata" when its property is absent. Apart from the
 * lazily created shared instance, the store keeps no state.
 */
package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.store.IDataStore;
import com.dcfs.impls.esb.ESBConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读取器
 * 
 */
public class FileStore implements IDataStore {

	private static MyLog log = MyLogHelper.getFactory().getLog(FileStore.class);
	private static IDataStore dataStore = null;

	/**
	 * 构造函数
	 */
	private FileStore() {

	}

	public static IDataStore getInstance() {
		if (dataStore == null) {
			synchronized (FileStore.class) {
				if (dataStore == null)
					dataStore = new FileStore();
			}
		}
		return dataStore;
	}

	/**
	 * 从所有的元数据信息中找到一个项目
	 * 
	 * @param file
	 *            元数据根目录
	 * @param aimFileName
	 *            文件名
	 * @return 文件
	 */
	public static File resucFindFile(File file, String aimFileName) {
		// Depth-first search: a subdirectory is searched fully before its next sibling, and the
		// first case-insensitive name match in listFiles order wins, so "Metadata.XML" in a nested
		// folder matches "metadata.xml". Returns null when nothing matches.
		File[] children = file.listFiles();
		for (File child : children) {
			if (child.isDirectory()) {
				File aimfile = resucFindFile(child, aimFileName);
				if (aimfile != null) {
					return aimfile;
				}
			} else {
				String fileName = child.getName();
				if (fileName.equalsIgnoreCase(aimFileName)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * 根据文件名称获取文件的byte数组
	 * 
	 * @param fileName
	 *            文件名称
	 */
	private byte[] _readFile(File rootFile, String fileName)
			throws ReaderException {
		byte[] content = null;

		// The lookup goes below the root, so the file may sit in any subfolder. A missing root or
		// no match gives null, and then the ReaderException below, which names the absolute root
		// path.
		File file = lookupFile(rootFile, fileName);

		if (file == null) {
			throw new ReaderException("file " + fileName
					+ " does not exist in dir "
					+ rootFile.getAbsolutePath());
		}

		if (log.isDebugEnabled()) {
			log.debug("read content from file " + file.getAbsolutePath());
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		FileInputStream in = null;
		InputStream fin = null;
		try {
			in = new FileInputStream(file);
			fin = new BufferedInputStream(in);
			// A 3000-byte file takes two reads (2048 then 952) before -1 ends the loop.
			byte[] buffer = new byte[2048];
			int len;
			while ((len = fin.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}

			// set content
			content = bout.toByteArray();
			bout.flush();
		} catch (IOException e) {
			throw new ReaderException(e);
		} finally {
			// Each stream is closed in its own try, so one failing close does not stop the others;
			// close errors are only printed.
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

	/**
	 * Also accepts a plain file as root and returns it if its name matches case-insensitively. For
	 * a directory, each child is tried in listFiles order and the first hit is returned. Anything
	 * that is neither file nor directory gives null.
	 */
	private File lookupFile(File rootFile,String fileName){
		File destFile=null;
		if(rootFile.exists()==false)
			return null;
		
		if(rootFile.isDirectory()){
			File[] children = rootFile.listFiles();
			for (File file : children) {
				destFile=lookupFile(file, fileName);
				if(destFile!=null)
					return destFile;
			}
			return destFile;
		}else if(rootFile.isFile()){
			String name=rootFile.getName();
			if(name.equalsIgnoreCase(fileName)){
				destFile= rootFile;
			}
			return destFile;
		}else{
			return null;
		}
	}

	/**
	 * 根据渠道号、服务号读取渠道服务的元结构文件
	 * 
	 * @param channelID
	 *            渠道ID
	 * @param serviceID
	 *            服务ID
	 * @return 实际内容
	 */
	@Override
	public byte[] getChannelMetaStruct(String channelID, String serviceID)
			throws ReaderException {
		// A set install_root property is used as the search root itself, with no "/metadata"
		// appended. Only the fallback adds it, so install root "/esb" gives "/esb/metadata".
		String path = ESBConfig.getConfig().getProperty("install_root");
		File file = new File((path == null ? ESBConfig.getConfig()
				.getInstallRoot() + "/metadata" : path));
		return _readFile(file, MetaStructFileNameGetter
				.getChannelMetaStructFileName(channelID, serviceID));
	}

	@Override
	public byte[] getMetaDataContent() throws ReaderException {
		// Unlike the other getters, the metadata file's root comes from the metadataPath property.
		String path = ESBConfig.getConfig().getProperty("metadataPath");
		File file = new File((path == null ? ESBConfig.getConfig()
				.getInstallRoot() + "/metadata" : path));
		return _readFile(file, MetaStructFileNameGetter.getMetaDataFileName());
	}

	@Override
	public byte[] getServiceMetaStruct(String serviceID) throws ReaderException {
		String path = ESBConfig.getConfig().getProperty("install_root");
		File file = new File((path == null ? ESBConfig.getConfig()
				.getInstallRoot() + "/metadata" : path));
		return _readFile(file, MetaStructFileNameGetter
				.getServiceMetaStructFileName(serviceID));
	}

	@Override
	public byte[] getServiceSystemMetaStruct(String serviceID, String systemID)
			throws ReaderException {
		String path = ESBConfig.getConfig().getProperty("install_root");
		File file = new File((path == null ? ESBConfig.getConfig()
				.getInstallRoot() + "/metadata" : path));
		return _readFile(file, MetaStructFileNameGetter
				.getServiceSystemMetaStructFileName(serviceID, systemID));
	}

}
