/*
 * Static helper functions for an expression layer, covering string and number conversion,
 * fixed-width formatting, a conditional pick, checks and defaults on response fields,
 * serial-number trimming, conversion between packed HHmmss integers and text, and merging of
 * sub-service error entries from an SDO into one length-limited message. The methods hold no state
 * of their own beyond the shared logger and the xpath constants. The simple converters report
 * their result at debug level through the private log helper. combRetMsg reads the error array,
 * joins its parts and hands the text to checkString, which cuts it to a byte budget.
 */
package com.dc.governance.metadata.impls.expression.function;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class DefaultFunction
{
	private static MyLog log = MyLogHelper.getFactory().getLog(DefaultFunction.class);
	/**
	 * 将字符串转换为大写字母。
	 * @param str 待转换的字符串。
	 * @return 转换后的大写字母的字符串。
	 */
	public static String upper(String str)
	{
		// Uses the default locale's case rules, so output can vary with the JVM locale.
		String upperCase=str.toUpperCase();
		log("upper(str)",upperCase);
		return upperCase;
	}
	
	private static void log(String function,Object result) {
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("the result of calling function named "+function+" is:["+result+"]");
		}
	}

	/**
	 * 将字符串转换为小写字母。
	 * @param str 待转换的字符串。
	 * @return 转换后的小写字母的字符串。
	 */
	public static String lower(String str)
	{
		// Uses the default locale's case rules, as upper does.
		String lowerCase=str.toLowerCase();
		log("lower(str)",lowerCase);
		return lowerCase;
	}
	
	/**
	 * 将两个字符串连接起来。
	 * @param str1 连接的第一个字符串。
	 * @param str2 连接的第二个字符串。
	 * @return 一个新的连接起来的字符串。
	 */
	public static String append(String str1,String str2){
		String string=str1+str2;
		log("append(str1,str2)",string);
		return string;
	}
	
	/**
	 * 将字符串去掉首尾的空白字符
	 * @param str 原始字符串
	 * @return 去掉首尾的空白字符的字符串
	 */
	public static String trim(String str){
		String trim=str.trim();
		log("trim(str)",trim);
		return trim;
	}
	
	
	
	/**
	 * 从一个字符串中截取一段
	 * @param str 原始字符串
	 * @param beginindex 截取开始位置
	 * @param endindex 截取终止位置
	 * @return 截取的字符串
	 */
	public static String substring(String str,int beginindex,int endindex){
		String result=str;
		try {
			// If the indexes are out of range, the exception is printed and the input string comes
			// back unchanged.
			result = str.substring(beginindex, endindex);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		log("substring(str,bindex,eindex)",result);
		return result;
	}
	
	
	
	/**
	 * 获取字符串的长度
	 * @param str 字符串
	 * @return 字符串的长度
	 */
	public static int length(String str) {
		int length = 0;
		if (str != null) {
			length = str.length();
		}
		log("length(str)",length);
		return length;
	}
	
	
	/**
	 * 将字符串转化为整数
	 * @param str 转化为字符串
	 * @return 转化的整数
	 */
	public static int string2int(String str) {
		int result=0;
		try {
			// On unparsable input, including null, the trace is printed and 0 is returned.
			result = Integer.parseInt(str);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		log("string2int(str)",result);
		return result;
	}
	
	
	
	/**
	 * 将整数转化为字符串
	 * @param i 整数
	 * @return 转化为字符串
	 */
	public static String int2string(int i) {
		String result=String.valueOf(i);
		log("int2string(i)",result);
		return result;
	}
	
	
	/**
	 * 表达式语句
	 * @param expr 表达式
	 * @param a 当表达式为<code>true</code>时的返回值
	 * @param b 当表达式为<code>false</code>时的返回值
	 * @return 返回值
	 */
	public static Object iff(boolean expr,Object a,Object b){
		Object result;
		// Both a and b have already been evaluated by the caller, since Java evaluates all
		// arguments before the call.
		if(expr){
			result = a;
		}else{
			result = b;
		}
		log("iff(expr,a,b)",result);
		return result;
	}

	/**
	 * 格式化浮点数
	 * @param d 要格式化的浮点数
	 * @param length 格式化的长度
	 * @param scale 精度
	 * @return 格式化的浮点数
	 */
	public static String dbl2str(double d, int length ,int scale){
		// fixed width: no grouping, "." as the decimal point, exactly scale decimals
		NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
		// length counts integer plus fraction digits and excludes the point. For example,
		// dbl2str(10, 8, 3) sets five minimum integer digits and gives "00010.000". Larger values
		// are not cut, and extra decimals are rounded half-even.
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		//整数部分最少位数为长度减去精度
		format.setMinimumIntegerDigits(length - scale);
		String str = format.format(d);
		log("dbl2str(d,length,scale)",str);
		return str;
	}
	
	/**
	 * 字符串转换为双精度浮点数
	 * @param s 字符串
	 * @return 双精度浮点数
	 */
	public static double str2dbl(String s){
		// Unlike string2int, a parse failure propagates as NumberFormatException.
		double d=Double.parseDouble(s);
		log("str2dbl(str)",d);
		return d;
	}
	
	/**
	 * list的索引
	 * @param list list
	 * @param index 索引号
	 * @return 该索引对应的值
	 */
	public static Object indexOf (List list, int index) {
		// An out-of-range index throws IndexOutOfBoundsException.
		return list.get(index);
	}
	
	/**
	 * 异常服务调用，为避免报文类型错误不符合schema定义，进行数据过滤
	 * @param data 数据
	 * @return 过滤后的数据
	 */
	public static String filter(String data) {
		// Only null, "1" and "0" pass through, and every other value becomes "-1".
		if(data == null || data.equalsIgnoreCase("1") || data.equalsIgnoreCase("0")) {
			return data;
		} else {
			return "-1";
		}
	}
	
	/**
	 * 根据xpath检查SDO中交易状态，若等于指定交易成功值，则认为交易成功，否则交易失败
	 * @param sdo 标准SDO
	 * @param xpath 原始SDO上的成功标识路径
	 * @param successValue 交易成功值
	 * @return true交易成功，false交易失败
	 */
	public static boolean checkSDOStatus(IServiceDataObject sdo, String xpath,String successValue) {
		boolean flag=false;
		if(log.isInfoEnabled()){
			log.info("检查交易状态,xpath:"+xpath);
			log.info("检查交易状态,successValue:"+successValue);
			log.info("检查交易状态,sdo:"+sdo);
		}
		
		if(successValue.equals(sdo.get(xpath))){
			flag = true;
			if(log.isInfoEnabled()){
				log.info("检查交易状态结果：交易成功,xpath.value:"+sdo.get(xpath));
			}
		}
		else{
			if(log.isInfoEnabled()){
				log.info("检查交易状态结果：交易失败,xpath.value:"+sdo.get(xpath));
			}
		}
		return flag;
	}

	public static String getData(String data) {
		String message = null;
		message = data;
		// A null value, an empty string or the literal text "null" is replaced by a string of
		// twelve zeros.
		if (message == null || message.equals("") || message.equals("null")) {
			message = "000000000000";
		}
		return message;
	}
	/**
	 * 返回信息，为空时默认为交易成功
	 * @param message
	 * @return
	 */
	public static String getMessage(String message) {
		String returnMessage = null;
		returnMessage = message;
		// The same three cases as getData fall back to the default success text.
		if (returnMessage == null || returnMessage.equals("") || returnMessage.equals("null")) {
			returnMessage = "交易成功";
		}
		return returnMessage;
	}
	

	/**
	 * 应答报文交易时间转换
	 * @param origData 原始时间
	 * @param origLen 原始时间数据长度
	 * @param targetLen 目标时间数据长度
	 * @return 目标时间串
	 */
	public static String changeTranTime(String origData, int origLen,
			int targetLen) {
		// Lengths are taken from the parameters, not from origData itself.
		if (origLen == targetLen) {
			return origData;
		} else {
			// 数据长度不同
			if (origLen < targetLen) {
				// 在右边补零
				for(int i=0;i<targetLen-origLen; i++){
					// For example, "1230" with lengths 4 and 6 becomes "123000".
					origData=origData+"0";//在字符串后添加0
				}
			}
			if(origData!=null){
				if (origLen > targetLen) {
					// Drops origLen minus targetLen characters from the front. For example,
					// "12345678" with lengths 8 and 6 keeps "345678".
					origData = origData.substring(origData.length()
							+ targetLen - origLen, origData.length());
				}
			}

			return origData;

		}

	}
	
	/**
	 * 渠道流水号超过12位时截取后12位，出现异常时返回空串
	 * @param serialNo 渠道流水号
	 */
	public static String getRspSerialNo(String serialNo){
		try{
			// A null serialNo throws inside the try and yields "".
			if(serialNo.length() <= 12){
				return serialNo;
			}else{
				int strLen = serialNo.length();
				// For example, a 15-character number keeps characters 3 to 14.
				serialNo = serialNo.substring(strLen-12, strLen);
				return serialNo;
			}
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	 * 流水号超过7位时截取后7位，为空时返回空串
	 */
	public static String getBIPRspSerialNo(String serialNo){
		if(serialNo==null)
			serialNo="";
		else if(serialNo.length()>7)//截取后7位
			serialNo = serialNo.substring(serialNo.length()-7);
		return serialNo;
	}
	
	
	/**
	 * 将逗号分隔的数值串转换为字节数组
	 * @param bepwkd
	 * @return
	 */
	public static byte[] setPwd(String bepwkd) {
		String[] arr = bepwkd.split(",");
		byte[] tmpData = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			// Integer.decode accepts decimal, "0x" hex and leading-zero octal tokens, and
			// byteValue keeps the low 8 bits, so "255" gives -1. Tokens are not trimmed, so "1, 2"
			// throws NumberFormatException.
			tmpData[i] = Integer.decode(arr[i]).byteValue();
		}
		return tmpData;
	}
	public static String getSystemDate(){
		// Returns the current time of day with milliseconds, nine digits, and no date part.
		return new java.text.SimpleDateFormat("HHmmssSSS").format(new java.util.Date());
	}
	public static String getDate() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(new java.util.Date());
	}
	//完整的日期时间
	public static String getTime(){
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new java.util.Date());
	}
	
	
	/**
	 * The code and message paths below are read relative to each entry of this array.
	 */
	private static String retArrXpath = "/sdoroot/rspsvcheader/SubSvcRetInfo";
	private static String SubSvcRetCode = "/SubSvcRetCode";
	private static String SubSvcRetMsg = "/SubSvcRetMsg";
	private static String retMsgXpath = "/sdoroot/rspsvcheader/returnmsg";
	public static String combRetMsg(IServiceDataObject sdo, int maxLength) {
		if (log.isDebugEnabled()) {
			log.debug("开始合并SDO中的错误数组["+retArrXpath+"]中的["+SubSvcRetCode+"]值");
			log.debug("开始合并SDO中的错误数组["+retArrXpath+"]中的["+SubSvcRetMsg+"]值");
			log.debug("原始SDO:"+sdo);
		}
		String result = null;
		// sdo.get is called again on the next line, so the path is looked up twice.
		if(sdo != null && sdo.get(retArrXpath) != null) {
			Object tmp = sdo.get(retArrXpath);
			if(tmp instanceof List) {
				StringBuilder sb = new StringBuilder();
				StringBuilder msgsb = new StringBuilder();
				for (Object tmpObj: (List)tmp) {
					if(tmpObj instanceof IServiceDataObject) {
						IServiceDataObject tmpSdo = (IServiceDataObject) tmpObj;
						tmp = tmpSdo.get(SubSvcRetCode);
						String subSvcRetCode = tmp==null?"":(String)tmp;
						tmp = tmpSdo.get(SubSvcRetMsg);
						String subSvcRetMsg = tmp==null?"":(String)tmp;
						// The message must hold at least two "|"-separated parts. Entries without
						// them are skipped with a warning.
						String[] tmpArr = subSvcRetMsg.split("\\|");
						if (tmpArr==null || tmpArr.length<2) {
							log.warn("字段"+SubSvcRetMsg+"的值格式错误:"+subSvcRetMsg);
							continue;
						}
						// Leading parts and codes come first, then all second parts. For example,
						// entries "A|e1" with code "01" and "B|e2" with code "02" give
						// "A|01|B|02|e1|e2".
						sb.append(tmpArr[0] + "|" + subSvcRetCode + "|");
						msgsb.append(tmpArr[1] + "|");
					}
					else {
						log.error("获取retArrXpath中的"+SubSvcRetCode+"/"+SubSvcRetMsg+"字段类型错误"+tmpObj.getClass());
					}
				}
				String msg = msgsb.toString();
				if(msg.length() > 0) {
					// Removes the trailing "|" left by the last appended message part.
					msg = msg.substring(0, msg.length() - 1);
				}
				sb.append(msg);
				result = checkString(sb.toString(), 0, maxLength);
				if (log.isDebugEnabled()) {
					log.debug("截取后的字符串:"+result);
				}
			}
			else {
				log.error("获取SDO中的retArrXpath:"+retArrXpath+"类型错误:"+tmp.getClass());
			}
			
		}
		else {
			log.error("原始SDO为空或者从SDO获取到"+retArrXpath+"为空");
		}

		// The fallback applies only when no list was processed. A list whose entries were all
		// skipped yields "", not returnmsg.
		if(result == null) {
			result = sdo==null||sdo.get(retMsgXpath)==null?"":(String)sdo.get(retMsgXpath);
		}
		
		return result;
	}

	private static String checkString(String orgString, int currLen, int maxLength) {
		// Byte lengths use the platform default charset.
		if (orgString.getBytes().length <= maxLength) {
			return orgString;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxLength; i++) {
			String str = orgString.substring(i, i + 1);

			// Each character adds its encoded width, and the loop stops before the budget is
			// exceeded. For example, under UTF-8 with maxLength 5, "ab中文" keeps "ab中" (1+1+3
			// bytes). Characters of other widths are logged and left out.
			if (str.getBytes().length == 1) {
				currLen += 1;
				if (currLen > maxLength) {
					break;
				} else {
					sb.append(str);
				}
			} else if (str.getBytes().length == 2) {
				currLen += 2;
				if (currLen > maxLength) {
					break;
				} else {
					sb.append(str);
				}
			} else if (str.getBytes().length == 3) {
				currLen += 3;
				if (currLen > maxLength) {
					break;
				} else {
					sb.append(str);
				}
			} else {
				log.error("无法识别的数据:" + str);
			}

		}

		return sb.toString();
	}
	
	public static String sop2stdTime(byte[] sopTime) {
		String stdTime = null;
		if (log.isDebugEnabled()) {
			log.debug("转换前数据:"+ProtocolUtil.printToHex(sopTime));
		}
		// The integer holds the time as decimal HHMMSS.
		int intTime = ProtocolUtil.byte2Int(sopTime, 0);
		int hh = intTime / 10000;
		int tmp = intTime % 10000;
		int mm = tmp / 100;
		int ss = tmp % 100;
		// Each part is padded to two digits. For example, 93005 splits into 9, 30 and 5 and gives
		// "093005".
		stdTime = (hh<10?"0"+hh:hh)+""+(mm<10?"0"+mm:mm)+""+(ss<10?"0"+ss:ss);
		return stdTime;
	}
	
	public static byte[] std2sopTime(IServiceDataObject sdo, String xpath) {
		String stdTime = null;
		byte[] data = null;
		if(sdo != null && xpath != null && sdo.get(xpath) != null) {
			stdTime = (String) sdo.get(xpath);
			
			// The value must be a string whose first six characters are digits in HHmmss order.
			int hh = Integer.parseInt(stdTime.substring(0, 2));
			int mm = Integer.parseInt(stdTime.substring(2, 4));
			int ss = Integer.parseInt(stdTime.substring(4, 6));
			
			// For example, "093005" gives 9*10000 + 30*100 + 5 = 93005, which is written into a
			// four-byte array.
			int tt = hh * 10000 + mm * 100 + ss;
			data = new byte[4];
			ProtocolUtil.int2Byte(tt, data, 0);
			
			if (log.isDebugEnabled()) {
				log.debug("SOP时间转换,原始数据:"+stdTime+",转换后数据:"+ProtocolUtil.printToHex(data));
			}
		}
		else {
			log.error("无法获取到时间,sdo:"+sdo);
		}
		// Null is returned when sdo, xpath or the value at xpath is missing.
		return data;
	}
	
	/**
	 * PIN 密码Bytes转HEX字符串
	 * @param data
	 * @return
	 */
	public static String pinConvert(byte[] data) {
		String hexStr = null;
		StringBuilder sb = new StringBuilder();//Hex字符串
		
		int len = data.length;
		String b = null;
		for (int i = 0; i < len; i++) {
			//两位16进制
			b = Integer.toHexString(data[i] & 0xFF);
			while (b.length() < 2) {
				b = '0' + b;
			}
			sb.append(b.toUpperCase());
		}
		
		hexStr = sb.toString();
		return hexStr;
	}
	
	public static void main(String[] args) {
		// Prints "00010.000".
		System.out.println(dbl2str(10, 8, 3));
	}
	
}
