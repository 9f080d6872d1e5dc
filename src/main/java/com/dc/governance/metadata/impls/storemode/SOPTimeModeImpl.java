/*
 * Converts an hhmmss time string to a 4-byte integer and back, keeping each part as two decimal
 * digits of the number.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

public class SOPTimeModeImpl implements IDataStoreMode{
	private static final MyLog log = MyLogHelper.getFactory().getLog(SOPTimeModeImpl.class);
	@Override
	public void setProperty(String propertyName, String propertyValue) {
		
	}

	/**
	 * hhmmss 转成整数 hh*10000+mm*100+ss, 写入4字节
	 * */
	@Override
	public byte[] toBytes(Object value, MetaDataDataType valueType) {
		String time = (String) value;// hhmmss
		// The value must be a String of at least six characters, else this throws; e.g. "093015"
		// gives 9*10000+30*100+15 = 93015.
		int hh = Integer.parseInt(time.substring(0,2)) ;
		int mm = Integer.parseInt(time.substring(2,4)) ;
		int ss = Integer.parseInt(time.substring(4,6)) ;
		int tt = hh*10000+mm*100+ss;
		byte[] data = new byte[4];
		ProtocolUtil.int2Byte(tt, data, 0);
		if(log.isDebugEnabled()){
			log.debug("SOP时间转换,原始数据:"+time+",转换后数据:"+ProtocolUtil.printToHex(data));
		}
		return data;
	}

	/**
	 * 4字节整数还原为 hhmmss, 各段不足两位时补0
	 * */
	@Override
	public <T> T toValue(byte[] value, MetaDataDataType valueType) {
		int intTime = ProtocolUtil.byte2Int(value, 0);
		int hh = intTime/10000;
		int tmp = intTime%10000;
		int mm = tmp/100;
		int ss = tmp%100;
		// The padding restores the leading zero the integer drops: 93015 splits into 9, 30 and 15
		// and comes back as "093015".
		return (T)((hh<10?"0"+hh:hh)+""+(mm<10?"0"+mm:mm)+""+(ss<10?"0"+ss:ss));	
	}

}
