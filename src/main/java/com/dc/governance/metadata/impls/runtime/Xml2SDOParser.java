package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Xml2SDOParser extends SpecialBaseService {
	
	private Hashtable<String,AtomicInteger> arrayIndex= new Hashtable<String,AtomicInteger>();
	private static MyLog log=MyLogHelper.getFactory().getLog(Xml2SDOParser.class);
	protected String encoding="UTF-8";
	private byte[] tempBytes=new byte[2048];
	protected boolean isTranslation=false;
	protected boolean keyProperty=false;
	private int skipCount=0;
	
	/**
	 * Doubles the size of the read buffer, keeping its content.
	 */
	private final void enlargeTempBytes(){
		// Doubling keeps growth amortised; a 2048-byte buffer becomes 4096, then 8192.
		byte[] newBytes=new byte[tempBytes.length<<1];
		System.arraycopy(tempBytes, 0, newBytes, 0, tempBytes.length);
		tempBytes=newBytes;
	}
	
	protected String readContentText(InputStream in) throws IOException{
		String content=readToChar(in,(byte)'<');
		// A value in a CDATA section starts at the '<' just read: readToChar rewinds the section
		// start, which readAllToChar then reads whole; any other tag is rewound to the mark.
		if(content.length()==0){
			in.mark(in.available());
			if(readToChar(in,(byte)'>').equals("![CDATA]"))
				content=readAllToChar(in,(byte)'<');
			else
				in.reset();
		}
		if(log.isDebugEnabled())
			log.debug("the content been read is:"+content);
		return content;
	}
	
	/**
	 * Skips to the next "<" and returns the lower-cased text up to ">".
	 * @param in
	 * @return
	 * @throws IOException
	 */
	protected String readElementTag(InputStream in) throws IOException{
		skipToChar(in,'<');
		return readToCharLower(in,(byte)'>');
	}
	
	/**
	 * Reads the XML declaration and looks for its encoding attribute.
	 * @param in
	 * @throws IOException
	 */
	protected void readEncoding(InputStream in) throws IOException {
		String versionDesc=readToChar(in,(byte)'>');
		versionDesc=versionDesc.toLowerCase();
		int index_encoding=versionDesc.indexOf("encoding");
		if(index_encoding>0){
			String temp=versionDesc.substring(index_encoding+8);
			temp=temp.replaceAll(" ", "");
			char _char=temp.charAt(1);
			encoding=temp.split(_char+"")[1];
			if(log.isDebugEnabled()){
				log.debug("encoding is ["+encoding+"]");
			}
		}
	}
	
	/**
	 * Reads up to endChar, skipping tabs and line breaks. If the text read starts a CDATA
	 * section, the stream is reset to the mark and "![CDATA]" is returned.
	 * @param in
	 * @param endChar
	 * @return
	 * @throws IOException
	 */
	protected String readToChar(InputStream in,final byte endChar) throws IOException {
		// Marks with the bytes currently available so a CDATA start can be rewound by reset; the
		// stream must support mark.
		int limit=in.available();
		in.mark(limit);
		int count=0;
		byte bt;
		boolean beEnded=false;
		String charsequenceStr="";
		// The shared tempBytes and skipCount are guarded by this object's lock.
		synchronized(this){
		while((bt=(byte)in.read())!=-1){
			switch(bt){
				case '\n':
				case '\r':
				case '\t':continue;
				case '&':
					// With translation on, "&lt;" (or "&gt;" when the end char is '>') ends the
					// read like the end char itself; any other entity is kept in the buffer as raw
					// bytes, counted through skipCount.
					if(isTranslation&&readESC(in,count,endChar)){
						bt=endChar;
						beEnded=true;
						// The bytes readESC copied, if any, are kept before stopping.
						count+=skipCount;
					}else if(isTranslation){
						count+=skipCount;
						continue;
					}
				// Falls through from the escape case with bt set to the end char, so beEnded is
				// set here, or with translation off with bt still '&', which is stored.
				default:
					if(bt==endChar){
						beEnded=true;
					}else{
						tempBytes[count++]=bt;
						if(count==tempBytes.length){
							enlargeTempBytes();
						}
					}
			}
			if(beEnded)break;
		}
		// Only bytes before the end char are decoded; the end char itself is consumed and dropped.
		charsequenceStr=new String(tempBytes, 0, count, encoding);
		// A CDATA section is not consumed here, so a later readAllToChar can read it from the
		// mark.
		if(charsequenceStr.startsWith("![CDATA")){
			in.reset();
			return "![CDATA]";
		}
		return charsequenceStr;
		}
	}
	
	protected static final byte[] SMALLER={'&','l','t',';'};
	protected static final byte[] GREATER={'&','g','t',';'};
	
	/**
	 * Reads the rest of an escape sequence after "&". Returns true if it is the escape of
	 * endChar; otherwise the bytes read are copied into the buffer and skipCount tells how many.
	 * @param in
	 * @param count
	 * @return
	 * @throws IOException
	 */
	private boolean readESC(final InputStream in,int count,byte endChar) throws IOException{
		// skipCount always tells the caller how many bytes were copied into tempBytes at count.
		skipCount=0;
		// Up to four escape bytes are written at count, so the buffer must hold count+4.
		while(tempBytes.length<=count+4){
			enlargeTempBytes();
		}
		byte[] sign=null;
		byte[] escBytes=new byte[4];
		escBytes[0]='&';
		if(endChar==(byte)'<'){
			sign=SMALLER;
		}
		else if(endChar==(byte)'>')
			sign=GREATER;
		else {
			// Only '<' and '>' have escapes, so the '&' is copied as is.
			System.arraycopy(escBytes, 0, tempBytes, count, 1);
			skipCount=1;
			return false;
		}
		for(int i=1;i<4;i++){
			char ch=(char)in.read();
			escBytes[i]=(byte)ch;
			if(sign[i]!=ch){
				// The mismatching byte is kept too; for "&lx" all three bytes are copied and
				// skipCount is 3.
				System.arraycopy(escBytes, 0, tempBytes, count, i+1);
				skipCount=i+1;
				// If the mismatching byte is the end char it is not counted, so the caller stops
				// with the prior bytes kept.
				if(endChar==ch){
					skipCount=i;
					return true;
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads up to endChar, skipping tabs and line breaks. A CDATA section is read
	 * to its end and its content is returned.
	 * @param in
	 * @param endChar
	 * @return
	 * @throws IOException
	 */
	protected String readAllToChar(InputStream in,final byte endChar) throws IOException {
		int count=0;
		byte bt;
		boolean beEnded=false;
		String charsequenceStr="";
		synchronized(this){
		while((bt=(byte)in.read())!=-1){
			switch(bt){
				case '\n':
				case '\r':
				case '\t':continue;
				// Spaces share the escape path; without translation they fall through to default and
				// are stored.
				case ' ':
				case '&':
					if(isTranslation){
						boolean isEnd=readESC(in,count,endChar);
						// readESC copies '&' first: bt itself is kept there, with the bytes read
						// after it.
						tempBytes[count]=bt;
						count+=skipCount;
						if(!isEnd)
							continue;
						bt=endChar;
						beEnded=true;
					}
				default:
					if(bt==endChar){
						beEnded=true;
					}else{
						tempBytes[count++]=bt;
						if(count==tempBytes.length){
							enlargeTempBytes();
						}
					}
			}
			if(beEnded)break;
		}
		charsequenceStr=new String(tempBytes, 0, count, encoding);
		//CDATA content may contain the end char, e.g. <![CDATA[...]]>
		if(charsequenceStr.startsWith("![CDATA")){
			// CDATA holding no end char arrives whole, so only the wrapper is stripped.
			if(charsequenceStr.contains("]]")){//the whole section has been read
				charsequenceStr=filter(charsequenceStr);
			}else{//read on to the end of the section
				// The end char met inside the section is put back in front, then reading continues
				// to ']'; the next two bytes are taken as the rest of "]]>".
				String cDataContent=(char)bt+readAllToChar(in,(byte)']');
				byte[] cDataEnd=new byte[2];
				in.read(cDataEnd);
	       		charsequenceStr=charsequenceStr+(cDataContent+(']')+(new String(cDataEnd,encoding)));
				charsequenceStr=filter(charsequenceStr);
			}
		}
		return charsequenceStr;
		}
	}
	
	/**
	 * Returns the content of a CDATA section, or "" if it is "null".
	 * @param content
	 * @return String
	 */
	public static String filter(String content){
		String result="";
		if(content!=null){
			// For "![CDATA[abc]]" the content starts after the second '[' and ends before the last
			// "]]", giving "abc".
			int firstBegin=content.indexOf('[');
			int secondBegin=content.indexOf('[', firstBegin+1);
			int indexOf=content.lastIndexOf("]]");
			result=content.substring(secondBegin+1, indexOf);
			if(result.equalsIgnoreCase("null"))
				result="";
		}
		return result;
	}
	
	protected String readToCharLower(InputStream in,final byte endChar) throws IOException {
		byte bt;
		int count=0;
		boolean isEnded=false;
		String string="";
		synchronized(this){
		while((bt=(byte)in.read())!=-1){
			switch(bt){//skip tabs and line breaks
				case '\n':
				case '\r':
				case '\t':
				continue;
			}
			if(bt==endChar){
				isEnded=true;
			}else{
				tempBytes[count++]=(byte)Character.toLowerCase(bt);
				if(count==tempBytes.length){
					enlargeTempBytes();
				}
			}
			if (isEnded) {
				break;
			}
		}
		string=new String(tempBytes, 0, count, encoding);
		}
		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is " + string);
		}
		return string;
	}
	
	
	protected void skipToChar(InputStream in,char endChar) throws IOException {
		byte bt;
		int count=0;
		while((bt=(byte)in.read())!=-1){
			if(log.isDebugEnabled()){
				// Bytes are buffered only for the debug log; with debug off the skipped text is
				// dropped.
				tempBytes[count++]=(byte)Character.toLowerCase(bt);
				if(count==tempBytes.length){
					enlargeTempBytes();
				}
			}
			if(bt==endChar){
				break;
			}
		}
		if (log.isDebugEnabled()){
			log.debug("charsequence been skiped is "+new String(tempBytes, 0, count, encoding));
		}
	}
	
	
	/**
	 * Converts the value to the given type.
	 * @param value
	 * @param type
	 * @param format
	 * @return Object the converted value
	 * @throws ParseException
	 */
	@Override
	protected Object processData(String value,String type,String format) throws ParseException{
		if(type==null||type.trim().length()<=0){
			log.error("\u503c\u4e3a\""+value+"\"\u7684\u5b57\u6bb5\u5143\u6570\u636e\u672a\u914d\u7f6e");
			throw new ParseException("\u503c\u4e3a\""+value+"\"\u7684\u5b57\u6bb5\u5143\u6570\u636e\u672a\u914d\u7f6e",-1);
		}
		// Only the first letter selects the conversion, so any type starting with 'i' parses as
		// int and one starting with 'f' as float.
		switch(type.toLowerCase().charAt(0)){
		case 'i'://int
			return Integer.parseInt(value);
		case 'd'://date or double
			// Types starting with 'd' other than date or double return the text unchanged.
			if(type.equalsIgnoreCase("date")){
				SimpleDateFormat sd=new SimpleDateFormat(format);
				return sd.parse(value);
			}
			else if(type.equalsIgnoreCase("double")){
				return Double.parseDouble(value);
			}
			break;
		case 'f'://float
			return Float.parseFloat(value);
		}
		return value;
	}
	
	public String readByPatch(String xpath,InputStream in){
		boolean found=false;
		while(xpath.indexOf("/")!=-1&&found){
		}
		
		
		return null;
	}
	
	
	/**
	 * Also drops the array indexes, so the rows of the next message are counted from 0 again.
	 */
	@Override
	protected void clear(){
		super.clear();
		arrayIndex.clear();
	}
	
	protected void updateIndex(final String arrayXpath){
		AtomicInteger index=arrayIndex.get(arrayXpath);
		if(index==null){
			// The first occurrence of an array gets index 0; each later one adds 1.
			index=new AtomicInteger(0);
		}else{
			index.addAndGet(1);
		}
		arrayIndex.put(arrayXpath, index);
	}
	
	/**
	 * @param columnXpath
	 *            xpath with "[#]" array markers
	 * @return String the xpath with the current array indexes
	 */
	protected String getColumnXpath(String columnXpath){
		// A path starting with the marker is returned as is, since the loop below only finds
		// markers after position 0.
		if(columnXpath.indexOf("[#]") == 0)//if starts with "[#]"
			return columnXpath;
		LinkedList<String> arrayXpaths=new LinkedList<String>();
		String arrayxpath = "", tail = "";
		int bindex = 0;
		// Each prefix is the path up to a marker, taken from what the earlier cut left;
		// "a[#]/b[#]/c" gives prefixes "a" and "/b" and tail "/c".
		while ((bindex = columnXpath.indexOf("[#]")) > 0) {
			arrayxpath = columnXpath.substring(0, bindex);
			arrayXpaths.add(arrayxpath);
			columnXpath = columnXpath.substring(bindex + 3);
		}
		tail = columnXpath;
		StringBuffer realcolumnxpath=new StringBuffer();
		// replace each marker with the current index of its array
		while (arrayXpaths.size() > 0) {
			String xpath=arrayXpaths.removeFirst();
			realcolumnxpath.append(xpath);
			realcolumnxpath.append("[");
			AtomicInteger index = arrayIndex.get(xpath);
			if (index == null) {
				log.error("there is no index of array with xpath " + xpath);
				// An array never counted takes index 0.
				index=new AtomicInteger();
			}
			realcolumnxpath.append(index);
			realcolumnxpath.append("]");
		}
		realcolumnxpath.append(tail);
		return realcolumnxpath.toString();
	}

	
}
