package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Builds the file names shared by every store, so all stores look up the same names for the same
 * IDs.
 */
public class MetaStructFileNameGetter {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MetaStructFileNameGetter.class);

	/**
	 * 根据渠道号、服务号获取渠道服务元结构文件名
	 * 
	 * @param channelID
	 * @param serviceID
	 * @return 文件名
	 */
	public static String getChannelMetaStructFileName(String channelID,
			String serviceID) {
		// For channel "C01" and service "S01" this gives "channel_C01_service_S01.xml"; a null ID
		// becomes the text "null".
		String fileName = "channel_" + channelID + "_service_" + serviceID
				+ ".xml";
		return fileName;
	}

	/**
	 * 根据服务号获取服务元结构文件名
	 * 
	 * @param serviceID
	 * @return 文件名
	 */
	public static String getServiceMetaStructFileName(String serviceID) {
		// For service "S01" this gives "service_S01.xml".
		return "service_" + serviceID + ".xml";
	}

	/**
	 * 根据服务号、系统号获取服务系统元结构文件名
	 * 
	 * @param serviceID
	 * @param systemID
	 * @return 文件名
	 */
	public static String getServiceSystemMetaStructFileName(String serviceID,
			String systemID) {
		// For service "S01" and system "SYS" this gives "service_S01_system_SYS.xml".
		return "service_" + serviceID + "_system_" + systemID
				+ ".xml";
	}

	/**
	 * 获取元数据文件名
	 * 
	 * @return 文件名
	 */
	public static String getMetaDataFileName() {
		// A single fixed name for the overall metadata file.
		return "metadata.xml";
	}

}
