/*
 * Parses a SEP-delimited record laid out as FixPack writes it into a service data object. After
 * skipping the 5-byte header it reads the column count, the row count and one name per column,
 * then rowCount × colSize values. Each value is stored at the xpath the map gives for its column
 * name. next is the only tokenizer: it returns the index just past the next separator, or the data
 * length when none remains.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Map;

public class FixUnPack {
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static MyLog log = MyLogHelper.getFactory().getLog(FixUnPack.class);
	
    public static void main(String[] args){
    	String ss = "";
    	FixUnPack unpack = new FixUnPack(new HashMap<String, String>());
    	unpack.unPack(ss.getBytes(), new SDO());
    }
	private Map<String, String> map = new HashMap<String, String>();

	public FixUnPack(Map<String, String> map) {
		this.map = map;
	}

	public FixUnPack() {
	}

	public void addToMap(String metadataid, String xpath) {
		map.put(metadataid, xpath);
		if (log.isDebugEnabled())
			log.debug("add metadataid [" + metadataid + "] with xpath ["
					+ xpath + "]");
	}
	
	private static final int PREFIX_LENGTH = "".length();
	private static final int HEADER_LENGTH = 5;
	// returns the position just after the next separator
	private int next(byte[] data, int cursor){
		for(int i=cursor;i<data.length;i++){
			if(data[cursor++] == SEP)
				break;
		}
		return cursor;
	}
	@SuppressWarnings("unchecked")
	public void unPack(byte[] data, IServiceDataObject sdo){
		int colSize,rowCount,cursor=0,temp;
		cursor +=PREFIX_LENGTH + HEADER_LENGTH;
		temp = cursor;
		cursor = next(data,cursor);		
		// Subtracting 1 drops the separator: bytes "3",SEP starting at index 5 make next return 7,
		// so the length is 7-5-1 = 1.
		colSize = Integer.parseInt(new String(data,temp,cursor-temp-1));//真正的数据字段数目
		temp = cursor;
		cursor = next(data,cursor);
		rowCount = Integer.parseInt(new String(data,temp,cursor-temp-1));//数据个数
		int remaining = data.length - cursor;
		if (colSize < 0 || colSize > remaining) {
			throw new IllegalArgumentException("invalid column count [" + colSize + "]");
		}
		// Each value but the last is followed by a separator byte, so n values need at least n-1
		// bytes; the long product keeps a huge count from overflowing.
		if (rowCount < 0 || (long) rowCount * colSize > (long) remaining + 1) {
			throw new IllegalArgumentException("invalid row count [" + rowCount + "]");
		}
		String []names = new String[colSize];
		int countID = 0;
		for(int j=colSize-1;j>=0;j--){
			temp = cursor;
			cursor = next(data,cursor);
			names[countID++] = new String(data,temp,cursor-temp-1);
		}
		for(int i =rowCount-1;i>=0;i--){
			// Values match column names by position, so the index restarts for each row.
			countID = 0;
			for(int j=colSize-1;j>=0;j--){
				temp = cursor;
				cursor = next(data,cursor);
				// drop the separator that ended the value; the last value may end the data without one
				String value = new String(data,temp,(cursor>temp && data[cursor-1]==SEP)?(cursor-temp-1):(cursor-temp));
				
				 String key = names[countID++];
				 String xpath = map.get(key);
				 
				// Columns with no mapped xpath, or a blank one, are read and dropped.
				if(xpath != null && xpath.trim().length() > 0){
					sdo.set(xpath,value);
				}
				
				
			}		
		}
	}
	private static final byte SEP = 1;

}
