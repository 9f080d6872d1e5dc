/*
 * Turns a fixed-layout byte message into service data object values. A shared AtomicInteger cursor
 * is passed into every reader, and each successful read copies bytes and moves the cursor past
 * them, so callers must read fields in message order. Length-prefixed readers decode decimal
 * prefixes with the encoding field, while the flex-field methods read binary length bytes with
 * 0xFF continuation blocks. Field bytes are converted through the configured store mode and data
 * type, passed to the inherited setValue, written at their xpath, and may be overwritten by an
 * expression result. processKV handles a separate '|'-separated key=value layout with grouped and
 * repeated array entries, and fieldExist tests presence bits in one or two bitmaps.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.exception.EsbException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.storemode.MetaDataDataType;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Fix2SDOParser extends Xml2SDOParser {
	private static MyLog log = MyLogHelper.getFactory().getLog(Fix2SDOParser.class);

	/**
	 * Charset used only to decode the digits of LL and LLL length prefixes; it starts null, so it
	 * must be assigned before readLLvar or readLLLvar runs.
	 */
	protected String encoding = null;

	/**
	 * Reads a two-digit decimal length, checks it against maxLength before any doubling, then
	 * copies the body. With beAscii the byte count is doubled, so a prefix of "12" reads 24 bytes
	 * and moves the cursor by 26. A non-digit prefix fails in Integer.parseInt. If the body is
	 * short, ParserException is thrown with the cursor already past the prefix.
	 */
	protected byte[] readLLvar(int maxLength,boolean beAscii,byte[] byteMsg,AtomicInteger currentIndex) throws UnsupportedEncodingException, ParserException {
		byte[] llbytes = new byte[2];
		checkRemaining(byteMsg, currentIndex.get(), 2);
		System.arraycopy(byteMsg, currentIndex.get(), llbytes, 0, 2);
		currentIndex.addAndGet(2);
		int bodyLength = Integer.parseInt(new String(llbytes,encoding));
		if(bodyLength>maxLength)
			throw new com.dc.governance.metadata.interfaces.exception.ParserException("the length of body exceed max length...");
		if (beAscii)
			bodyLength *= 2;
		checkRemaining(byteMsg, currentIndex.get(), bodyLength);
		byte[] valuebytes = new byte[bodyLength];
		System.arraycopy(byteMsg, currentIndex.get(), valuebytes, 0, bodyLength);
		currentIndex.addAndGet(bodyLength);
		return valuebytes;
	}
	
	protected byte[] readLLvar(int maxLength,byte[] byteMsg,AtomicInteger currentIndex)throws UnsupportedEncodingException, ParserException{
		return readLLvar(maxLength,false,byteMsg,currentIndex);
	}

	/**
	 * Same steps with a three-digit prefix. A prefix of "105" with maxLength 100 fails before the
	 * body is read, after the cursor has already moved 3 bytes.
	 */
	protected byte[] readLLLvar(int maxLength,boolean beAscii,byte[] byteMsg,AtomicInteger currentIndex) throws UnsupportedEncodingException, ParserException {
		byte[] llbytes = new byte[3];
		checkRemaining(byteMsg, currentIndex.get(), 3);
		System.arraycopy(byteMsg, currentIndex.get(), llbytes, 0, 3);
		currentIndex.addAndGet(3);
		int bodyLength = Integer.parseInt(new String(llbytes,encoding));
		if(bodyLength>maxLength)
			throw new com.dc.governance.metadata.interfaces.exception.ParserException("the length of body exceed max length...");
		if (beAscii)
			bodyLength *= 2;
		checkRemaining(byteMsg, currentIndex.get(), bodyLength);
		byte[] valuebytes = new byte[bodyLength];
		System.arraycopy(byteMsg, currentIndex.get(), valuebytes, 0, bodyLength);
		currentIndex.addAndGet(bodyLength);
		return valuebytes;
	}
	
	protected byte[] readLLLvar(int maxLength,byte[] byteMsg,AtomicInteger currentIndex)throws UnsupportedEncodingException, ParserException{
		return readLLLvar(maxLength,false,byteMsg,currentIndex);
	}

	// src中目标字节数组的起始位置
	// bytes目标字节数组
	// beAscii是否将字节的长度*2
	protected byte[] readBytes(int length, boolean beAscii,
			byte[] byteMsg, AtomicInteger currentIndex) throws ParserException {
		// Doubling happens before the sign check, and an out-of-range copy is turned into
		// ParserException. The cursor advances only after a successful copy, so a failed read
		// leaves it where it was.
		if (beAscii)
			length *= 2;
		if (length < 0) {
			throw new ParserException("The length of message is not in accord with definition in metastruct!");
		}
		byte[] b = new byte[length];
		try {
			System.arraycopy(byteMsg, currentIndex.get(), b, 0, length);
		} catch (Throwable e) {
			String reason = "The length of message is not in accord with definition in metastruct!";
			throw new ParserException(reason);
		}
		currentIndex.addAndGet(length);
		return b;
	}
	
	protected byte[] readBytes(int length,byte[] byteMsg,AtomicInteger currentIndex)throws ParserException{
		// Unlike the four-argument form, a read past the end is reported here as an EsbException
		// carrying the index, requested length and total length.
		checkLength(byteMsg,currentIndex.get(),length);
		return readBytes(length,false,byteMsg,currentIndex);
	}
	
	/**
	 * Copies the half-open range from b up to e without touching any cursor; readByIndex(2, 5,
	 * src) returns 3 bytes.
	 */
	public byte[] readByIndex(int b,int e,byte[] src){
		int len = e-b;
		byte[] result = new byte[len];
		System.arraycopy(src, b, result, 0, len);
		return result;
	}
	
	public byte[] readToEnd(byte[] byteMsg,AtomicInteger currentIndex) throws ParserException{
		// Reads everything left, so afterwards the cursor equals byteMsg.length.
		return readBytes(byteMsg.length-currentIndex.get(),byteMsg,currentIndex);
	}
	
	public String compileArrayXpath(String desXpath){
		// Marks the parent path as repeating: "/a/b/c" becomes "/a/b[#]/c". The xpath must contain
		// '/', and every occurrence of the parent text is replaced, not only the last.
		String desarrayxpath = desXpath.substring(0,desXpath.lastIndexOf("/"));
		return desXpath.replace(desarrayxpath, desarrayxpath + "[#]");
	}
	
	// 是否读取完成
	public boolean isOver(AtomicInteger currentIndex,byte[] pkg){
		boolean end = false;
		// True once at most one byte remains; with a 10-byte message, cursor 9 already counts as
		// finished.
		end = currentIndex.get() >= pkg.length - 1;
		if(end){
			return true;
		}
		return false;
	}

        /**
	sdo合并
        */
	public void mergeSdo(IServiceDataObject desSDO,IServiceDataObject sourceSDO) throws CloneNotSupportedException{
		// Copies each non-null entry of the source's map into desSDO under the same xpath key.
		// Existing destination values are overwritten, and null source values never clear them;
		// the source must be an SDO.
		if(sourceSDO==null) return;
		SDO sdo = (SDO)sourceSDO;
		Map map= sdo.getMap();
		Set<Map.Entry> set = map.entrySet();
		for(Map.Entry entry:set){
			String xpath = (String)entry.getKey();
			Object value= entry.getValue();
			if(value!=null){
				desSDO.set(xpath,value);
			}
		}
	}

	//字节数组转二进制字符串
	protected static String bytes2binary(byte [] bs){
        	// Negative bytes widen to a 32-bit sign-extended string, so only its last 8 characters
        	// are kept, and short results are left-padded: (byte)-1 gives "11111111" and 5 gives
        	// "00000101".
        	String ZERO = "00000000";
	        StringBuffer sb = new StringBuffer();
        	for(int i=0;i<bs.length;i++){
			String s = Integer.toBinaryString(bs[i]);
	            	if(s.length() > 8){
	            	    s = s.substring(s.length() - 8);
	            	}else if(s.length() < 8){
	        	    s = (ZERO.substring(s.length())) + s;
			}
	            	sb.append(s);
		 }
	         return sb.toString();
             }
	
	//将一到两个字节按大端转换成无符号整数，其他长度返回-1
	public int hexByte2Int(byte[] data){
		// For {0x01, 0x2C} the result is 256 + 44 = 300.
		int sum = 0;
		if(data.length == 1){
			sum = data[0] & 0xFF ;
		}else if(data.length ==2){
			sum = (data[0] & 0xFF) << 8;
			sum = (data[1] & 0xFF) + sum;
		}else{			
			sum = -1;
		}
		return sum;
	}

	/**
	 * Skips one binary-length field without storing it. Each length of 0xFF is followed by a
	 * 250-byte block and another length, and the last length gives the final block size, which is
	 * read only to be logged. byteLen must be 1 or 2, since other sizes make hexByte2Int return -1
	 * and the read fail.
	 */
	public void processFlexField(int byteLen,byte[] byteMsg,AtomicInteger currentIndex) throws Exception {
		byte[] tempBytes = readBytes(byteLen,byteMsg,currentIndex);
		while(tempBytes[0]==(byte)0xFF){
			tempBytes = readBytes(250,byteMsg,currentIndex);
			tempBytes = readBytes(byteLen,byteMsg,currentIndex);
		}
		int tempInt = hexByte2Int(tempBytes);
		tempBytes = readBytes(tempInt, byteMsg,currentIndex);
		debugHex("******变长字段:长度["+tempInt+"],内容", tempBytes);
		return;
	}
	
	public void processFlexField(IServiceDataObject sdo, int byteLen,
			byte[] byteMsg, AtomicInteger currentIndex, String tempxpath,
			String type, String store_mode, Properties attrs) throws Exception {
		if (byteLen != 1) {
			throw new ParserException("无法处理变长字段,bytelenth:" + byteLen);
		}
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;
		Object tempObject = null;
		byte[] tempBytes = readBytes(byteLen,byteMsg,currentIndex);
		//叠包
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		// Example: FF, 250 bytes, FF, 250 bytes, 0A, 10 bytes produces a 510-byte value; the 0xFF
		// markers and length bytes are not kept.
		while(tempBytes[0]==(byte)0xFF){
			//先读到下一个长度后 再读一个长度
			tempBytes = readBytes(250,byteMsg,currentIndex);
			tmp.write(tempBytes);
			tempBytes = readBytes(byteLen,byteMsg,currentIndex);
		}
		int tempInt = hexByte2Int(tempBytes);
		tempBytes = readBytes(tempInt, byteMsg,currentIndex);
		debugHex("******变长字段:长度["+tempInt+"],内容", tempBytes);
		tmp.write(tempBytes);
		// The store mode and data type from the metadata turn the joined bytes into a value; a
		// null value stops here, so nothing is written.
		tempStoreMode = DataStoreModeConfigImpl.getInstance()
				.geMetadataMode(store_mode);
		tempDataType = new MetaDataDataType(type, attrs);
		tempBytes = tmp.toByteArray();
		tempObject = tempStoreMode.toValue(tempBytes, tempDataType);
		if (tempObject == null) {
			return;
		}
		setValue(tempxpath,tempObject);
		// The object is skipped when the xpath is null or the literal text "null", though setValue
		// has already received the value.
		if (tempxpath != null && !tempxpath.equals("null")) {
			sdo.set(tempxpath, tempObject);
		}
	}
	
	public void processFlexPrintField(IServiceDataObject sdo, int byteLen,
			byte[] byteMsg, AtomicInteger currentIndex, String tempxpath,
			String type, String store_mode, Properties attrs) throws Exception {
		if (byteLen != 1) {
			throw new ParserException("无法处理变长字段,bytelenth:" + byteLen);
		}
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;
		Object tempObject = null;
		//增加处理打印字段
		byte[] tempPrint =  readBytes(3,byteMsg,currentIndex);
		byte[] tempBytes1 = readBytes(byteLen,byteMsg,currentIndex);
		// 叠包处理算法，读到非ff为止。
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		tmp.write(tempPrint);
		tmp.write(tempBytes1);
		while (tempBytes1[0] == (byte) 0xFF) {
			tempBytes1 = readBytes(250, byteMsg,currentIndex);
			tmp.write(tempBytes1);
			tempBytes1 = readBytes(byteLen,byteMsg,currentIndex);
			tmp.write(tempBytes1);
		}
		int tempInt = hexByte2Int(tempBytes1);
		byte[] tempBytes = readBytes(tempInt, byteMsg,currentIndex);
		debugHex("读取到的变长数据:长度[" + tempInt + "],内容", tempBytes);
		tmp.write(tempBytes);
		tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(
				store_mode);
		tempDataType = new MetaDataDataType(type, attrs);
		tempBytes = tmp.toByteArray();
		tempObject = tempStoreMode.toValue(tempBytes, tempDataType);
		if (tempObject == null) {
			return;
		}
		setValue(tempxpath,tempObject);
		if (tempxpath != null && !tempxpath.equals("null")) {
			sdo.set(tempxpath, tempObject);
		}
	}
	
	public void processFixedField(IServiceDataObject sdo, byte[] tempBytes,
			String tempxpath, String type, String store_mode, Properties attrs)
			throws Exception {
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;
		Object tempString = null;
		// 二进制类型直接设置字节数组
		if ("binary".equalsIgnoreCase(type)) {
			sdo.set(tempxpath, tempBytes);  // set binary to the sdo.
		} else {
			tempStoreMode = DataStoreModeConfigImpl.getInstance()
					.geMetadataMode(store_mode);
			tempDataType = new MetaDataDataType(type, attrs);
			tempString = tempStoreMode.toValue(tempBytes, tempDataType);
			if (tempString != null) {
				setValue(tempxpath,tempString);
				if (tempxpath != null && !tempxpath.equals("null")) {
					sdo.set(tempxpath, tempString);
				}
			}
		}
		
		//增加表达式定制
		String expression = attrs.getProperty("expression");
		if(expression != null){
			sdo.set(tempxpath,operate(type,expression));
		}
	}
	
	/**
	 * dump the hex string of the data byte array
	 * 
	 * @param data
	 */
	protected void debugHex(String title, byte[] data) {
		if(data ==null){
			log.debug(title + "[byte[] data is null]");
			return;
		}else{
			// Each byte is masked to 0-255 and printed as two uppercase hex digits followed by a
			// space, so {0x0A, 0xFF} with title "x" logs "x[0A FF ]".
			StringBuilder sb = new StringBuilder(title + "[");
			for (int i = 0; i < data.length; i++) {
				String b = Integer.toHexString(data[i] & 0xFF);
				while (b.length() < 2) {
					b = "0" + b;
				}
				sb.append(b.toUpperCase() + " ");
			}
			log.debug(sb.toString() + "]");
		}
	}
	
	/**
	 * dump the hex string of the data byte array
	 * 
	 * @param data
	 */
	protected void debugHex(byte[] data) {
		debugHex("", data);
	}
	
	private void checkLength(byte[] byteMsg, int curIdx,int needLength){
		// Reports a short message as an unchecked EsbException; a null message passes here and is
		// left to the later copy.
		if(byteMsg!=null&& curIdx+needLength > byteMsg.length){
			throw new EsbException("报文长度不够,当前idx:"+curIdx+",读取len:"+needLength+",报文总长:"+byteMsg.length);
		}
	}

	private void checkRemaining(byte[] byteMsg, int curIdx, int needLength) throws ParserException {
		// Written as curIdx > length - needLength rather than curIdx + needLength > length, so a
		// huge needLength cannot overflow int and slip past the check.
		if (needLength < 0 || curIdx < 0 || curIdx > byteMsg.length - needLength) {
			throw new ParserException("The length of message is not in accord with definition in metastruct!");
		}
	}

	private void checkKVIndex(int idx, int len) {
		// Guards each strArr access in processKV, turning a group or array that runs past the
		// entries into an EsbException.
		if (idx < 0 || idx >= len) {
			throw new EsbException("KV字段数量不够,当前idx:" + idx + ",字段总数:" + len);
		}
	}
	
	public byte[] readByTag(byte[] byteMsg,byte[] tag,AtomicInteger currentIndex){
		// Returns the bytes from the cursor up to the next tag and moves the cursor past the tag:
		// for "AB|CD", cursor 0 and tag "|", it returns "AB" and leaves the cursor at 3.
		int startIndex = currentIndex.get();
		int index = indexOf(byteMsg,tag,startIndex);
		// A -1 from indexOf means the tag does not occur after the cursor.
		if(index < startIndex){
			throw new EsbException("报文中未找到分隔符,当前idx:"+startIndex+",报文总长:"+byteMsg.length);
		}
		int length = index-startIndex;
		byte[] result = new byte[length];
		System.arraycopy(byteMsg, startIndex, result, 0, length);
		currentIndex.addAndGet(length+tag.length);
		return result;
	}
	/**
	 * Byte-array form of the String.indexOf search: it scans for the first tag byte, then compares
	 * the rest, returning the match start or -1.
	 */
	private int indexOf(byte[] source,byte[] target, int fromIndex) {
        int targetCount = target.length;
        int sourceCount = source.length;
		
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        int i, j, k;
        byte first = target[0];
        // No match can start after max, where the tag would run past the end.
        int max = sourceCount - targetCount;
        for (i = fromIndex; i <= max; i++) {
            if (source[i] != first) {
                    while (++i <= max && source[i] != first); 
            }
            if (i <= max) {
                j = i + 1;
                int end = j + targetCount - 1;
                // j reaches end only when every remaining tag byte matched.
                for (k = 1; j < end && source[j] == target[k]; j++, k++);
                if (j == end) {
                    return i;
                }
           }
        }
        return -1;
    }

    /**
     * KV不定长字段
     * @param sdo
     * @param map
     * @param bytes1
     * @param encoding
     * @throws UnsupportedEncodingException
     */
    public void processKV(IServiceDataObject sdo,Map map,byte[] bytes1,String encoding) throws UnsupportedEncodingException{
    	// Decodes with the encoding argument, not the field, and splits on '|', which also drops
    	// trailing empty entries. Each key has its backslashes removed and is matched in lowercase
    	// against map; blank, '='-less or unconfigured entries are skipped with a log line.
    	String msg = new String(bytes1,encoding);
    	String[] strArr = msg.split("\\|");
    	Map stmap = null;
    	int len = strArr.length;
    	for(int i=0;i<len;i++){
    		String str = strArr[i];
    		int idx2 = str.indexOf("=");
    		if("".equals(str.trim()) || idx2 < 0){
    			log.error("无法处理的数据["+str+"]");
    			continue;
    		}
    		String key = str.substring(0,idx2);
    		key = key.replace("\\", "");
			Object obj = map.get(key.toLowerCase());
			if(obj==null){
				log.debug("******跳过字段：key:["+key+"], 在接口中没有配置该字段");
				continue;
			}
			// Only keys starting with listnm or vchrnm (case-sensitive) whose map value is a Map
			// take the array branch. Here an OperationFactor value is stored directly, and a
			// HashMap value starts a group of stmap.size() consecutive entries.
			if(!key.startsWith("listnm") && !key.startsWith("vchrnm") || !(obj instanceof Map)){
    			if(obj instanceof OperationFactor)
    				addKV2Sdo(sdo,map,str,encoding);
    			else if(obj instanceof HashMap){
    				stmap = (HashMap)obj;
    				for(int j=0;j<stmap.size(); j++){
    					checkKVIndex(j+i, len);
    					// The group's first entry carries the first field after its own key, so
    					// "grp=amt=10" is parsed as "amt=10"; later entries are plain key=value
    					// pairs looked up in stmap.
    					if(j==0){
    						str = strArr[j+i];
    						idx2 = str.indexOf("=");
    						String tmp = str.substring(idx2+1); 
    						addKV2Sdo(sdo,stmap,tmp,encoding);
    					}
    					else{
    						str = strArr[j+i];
    						addKV2Sdo(sdo,stmap,str,encoding);						
    					}
    				}
    				// Combined with the loop's i++, this moves past the group; for example with 3
    				// fields starting at i=4, the next entry read is i=7.
    				i+=stmap.size()-1;
    			}
    			else
    				log.debug("******跳过字段：key:["+key+"],str:["+str+"]");
    		}else{
    			// Array layout: the value is the element count, and each element starts with one
    			// entry that is skipped, followed by stmap.size() field entries. With count 2 and
    			// 3 fields, 8 entries after the count entry are consumed; a non-numeric count
    			// fails in Integer.valueOf.
    			idx2 = str.indexOf("=");
    			String size = str.substring(idx2+1);
    			int arraysize = Integer.valueOf(size);
    			stmap = (HashMap)obj;
    			i++;
    			for(int j=0;j<arraysize;j++){
    				checkKVIndex(i, len);
    				str = strArr[i++];
					for(int k=0;k<stmap.size();k++){
						checkKVIndex(i, len);
						str = strArr[i++];
						// A "2:" prefix is dropped by taking the text between the first and second
						// colon, so "2:amt=5" becomes "amt=5".
						if(str.startsWith("2:")){
							String[] column = str.split(":");
							addKVArray2Sdo(sdo,stmap,column.length > 1 ? column[1] : "",key,j,encoding); 
						}else{
							addKVArray2Sdo(sdo,stmap,str,key,j,encoding);
						}
					}
    			}
    			// i is on the entry after the array; the loop's i++ must not skip it.
    			i--;
    		}
    	}
    }
    
    /**
     * 把一个key、value类型的数据设置到sdo中
     * @param sdo
     * @param map
     * @param kv
     * @param encoding
     */
    private void addKV2Sdo(IServiceDataObject sdo,Map map,String kv,String encoding){
		String key = null;
		String value = null;
		// Splits at the first '='. Every backslash is removed from the value but only one trailing
		// backslash from the key, so amt\=1\0 gives key amt and value 10.
		int idx2 = kv.indexOf("=");
		if("".equals(kv.trim()) || idx2 < 0){
			log.error("无法处理的数据["+kv+"]");
			return ;
		}
		key = kv.substring(0,idx2);
		value = kv.substring(idx2+1).replace("\\", "");
		
		//去除key后面的'\'
		int keyLen = key.lastIndexOf('\\');
		if(keyLen != -1 && keyLen == key.length()-1){
			key = key.substring(0,key.length()-1);
		}
		
		Object obj = map.get(key.toLowerCase());
		if(obj==null){
			if(log.isDebugEnabled())
				log.debug("******处理KV字段：key:["+key+"] 在接口中没有配置");
			return;
		}
		// The map value must be an OperationFactor; its xpath restriction decides where the value
		// goes.
		OperationFactor factor = (OperationFactor)obj;
		String xpath = factor.getRestriction("xpath");
		Object sdovalue = setSdo(sdo,factor,value,xpath,encoding);
		if(log.isDebugEnabled())
			log.debug("******处理KV字段：key:["+key+"],value:["+sdovalue+"],xpath:"+xpath+"]");
    }

    /**
     * 把一个对象设置到sdo中
     * @param sdo
     * @param factor
     * @param value
     * @param xpath
     * @param encoding
     * @return
     */
    private Object setSdo(IServiceDataObject sdo,OperationFactor factor,String value,String xpath,String encoding){
		// Encodes the string back to bytes in the given encoding. Binary types pass those raw
		// bytes through dictmapping, while other types are converted by the store mode and then
		// mapped with the source_dict and dest_dict restrictions. The mapped value is returned so
		// callers can log it.
		String type = factor.getRestriction("type");
		String storemode = factor.getRestriction("store-mode");
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;
		Object sdoValue = null;
		byte[] tempBytes = null;
		try {
			tempBytes = value.getBytes(encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 二进制类型直接对字节数组做字典映射
		if("binary".equalsIgnoreCase(type)){
			if(xpath != null && !xpath.equals("null")){
				String source_dict = factor.getRestriction("source_dict");
				String dest_dict = factor.getRestriction("dest_dict");
				sdoValue = dictmapping(tempBytes,source_dict,dest_dict);
				sdo.set(xpath, sdoValue);
			}
		}else{
			try {
				tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(storemode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tempDataType = new MetaDataDataType(type,factor.getAllRestriction());
			sdoValue = tempStoreMode.toValue(tempBytes, tempDataType);
			String source_dict = factor.getRestriction("source_dict");
			String dest_dict = factor.getRestriction("dest_dict");
			sdoValue = dictmapping(sdoValue,source_dict,dest_dict);			
			if(sdoValue != null && xpath != null && !xpath.equals("null")){
				sdo.set(xpath, sdoValue);
			}
		}
		//增加处理表达式类型
		String expression = factor.getRestriction("expression");
		// An expression restriction overwrites the xpath with operate's result after any normal
		// store.
		if(expression != null){
			sdo.set(xpath,operate(type,expression));
		}
		return sdoValue;
    }
    
    /**
     *  把一个数组元素的key、value数据设置到sdo中
     * @param sdo
     * @param map
     * @param kv
     * @param arrayName
     * @param index
     * @param encoding
     */
    private void addKVArray2Sdo(IServiceDataObject sdo,Map map,String kv,String arrayName,int index,String encoding){
		String key = null;
		String value = null;
		String xpath = null;
		int idx2 = kv.indexOf("=");
		if("".equals(kv.trim()) || idx2 < 0){
			log.error("无法处理的数据["+kv+"]");
			return ;
		}
		// Here backslashes are removed from anywhere in the key, not only the end.
		key = kv.substring(0,idx2).replace("\\", "");
		value = kv.substring(idx2+1).replace("\\", "");
		
		Object obj = map.get(key.toLowerCase());
		if(obj==null){
			if(log.isDebugEnabled())
				log.debug("******处理KV字段：key:["+key+"] 在接口中没有配置");
			return;
		}
		OperationFactor factor = (OperationFactor)obj;
		xpath = factor.getRestriction("xpath");
		// Indexes the array segment: xpath "/body/listnm/amt" with arrayName "listnm" and index 0
		// becomes "/body/listnm[0]/amt". The factor must carry an xpath restriction.
		xpath = xpath.replace(arrayName, arrayName+"["+index+"]");
		Object sdovalue = setSdo(sdo,factor,value,xpath,encoding);
		if(log.isDebugEnabled())
			log.debug("******处理KV字段：key:["+key+"],value:["+sdovalue+"],xpath:"+xpath+"]");
    }
	
    /**
     * 判断field是否存在
     * @param i
     * @param bitMapList
     * @return
     */
	protected boolean fieldExist(int i ,List<byte[]> bitMapList){
		// Field numbers are 1-based and read from the high bit down. Field 1 tests the top bit of
		// byte 0 (bitIndex 1, shift 7); field 8 gives bitIndex 0, which becomes byte 0, bitIndex
		// 8, shift 0.
		int bitIndex = i%8;
		int byteIndex = i/8;
		if(bitIndex == 0){
			byteIndex = byteIndex-1;
			bitIndex = 8;
		}
		byte[] bitMap = bitMapList.get(0);
		// Positions past the first bitmap move to the second, and are absent without one. The byte
		// index is reduced by 8, which assumes an 8-byte first bitmap.
		if(i>bitMap.length*8){
			if(bitMapList.size() == 1)
				return false;
			bitMap = bitMapList.get(1);
			byteIndex = byteIndex - 8;
		}
		// With an 8-byte first bitmap, field 65 reads the top bit of byte 0 of the second bitmap.
		byte b = bitMap[byteIndex];		
    	byte re = (byte)( b >> (8-bitIndex));
    	re = (byte) (re&0x01);
    	return re == 0x01;
	}

}
