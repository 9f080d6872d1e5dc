/*
 * Reads an XML message once into a flat map from element path to text, then answers lookups by
 * path. preRead reads the encoding declaration and calls readXmlContent, which scans tag by tag,
 * pushing start tags onto a stack and popping on end tags; at each end tag the text read since the
 * previous tag is stored under the current path. getValue returns trimmed strings or numbers, so
 * preRead must run first: values is null until then.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.runtime.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public class XMLPreReader extends XMLParser implements IPreReader{

	/**
	 * Path to value: a String, or a LinkedList once the same path closes more than once.
	 */
	private Map<String,Object> values=null;
	private static MyLog logger = MyLogHelper.getFactory().getLog(XMLPreReader.class);
	/**
	 * 获取响应xml的值
	 */
	public void preRead(byte[] xmlBytes) throws IOException {
		InputStream in=new ByteArrayInputStream(xmlBytes);
		readEncoding(in);
		Stack  stack= new Stack();
		values=readXmlContent(in,false,stack);
		if( logger.isDebugEnabled()){
			logger.debug("values are :"+values);
		}
	}

	/**
	 * content holds the text between the previous '>' and the current '<', null on the first pass,
	 * so only end tags record values; a parent's entry gets the text after its last child, often
	 * empty.
	 */
	protected  Map<String,Object> readXmlContent(InputStream in,boolean isCD,Stack stack) throws IOException {
		Map<String,Object> contextValues=new HashMap<String, Object>();
		String tag="",content=null;
	

		while ((tag = readToChar(in, (byte) '>')).length() > 0) {
			int openBracket,spaceIndex;
			if((openBracket = tag.indexOf('<')) != -1) {
				tag = tag.substring(openBracket + 1);
			}

			// is this an empty, leaf element
			boolean isLeaf = tag.endsWith("/");
			Properties properties=null;
			if ((spaceIndex = tag.indexOf(" ")) != -1) {
				// read all tag attributes from xml file
				properties = getProperties(tag);

				// remove attributes
				tag = tag.substring(0, spaceIndex);
			}

			// pop from stack if this is an end tag, otherwise push
			StackItem item=null;
			// Self-closing elements are pushed and popped at once, so they record no value.
			if (isLeaf) {
				if(tag.equals("array")){
					item = new StackItem(tag, true);
				}else{
					item = new StackItem(tag);
				}
				push(item, isCD,stack);
				pop(isCD,stack);
			} else {
				if(tag.indexOf("/")!=0){// start tag
					if(isArray(tag,isCD,stack)){
						item = new StackItem(tag, true, properties);
					}else{
						item = new StackItem(tag,properties);
					}
					push(item, isCD,stack);
				}else{		//end tag;
					tag=tag.substring(1);
					// Taken before pop, so the path ends with the element being closed.
					String xpath=getXpath(stack);
					
					// Text containing CRLF is not stored.
					if(content !=null && content.indexOf("\r\n")==-1){
						// A repeated path turns into a list: the first value is kept and later
						// ones are appended, e.g. two closes of item holding a and b give [a, b].
						if(contextValues.containsKey(xpath)){
							Object obj=contextValues.get(xpath);
							if(obj!=null){
								List list=null;
								if(obj instanceof List){
									list=(List)obj;
									list.add(content);
								}else{
									list=new LinkedList();
									list.add(obj);
									list.add(content.trim());
								}
								contextValues.put(xpath, list);
							}
							
						}else{
							contextValues.put(xpath, content.trim());
						}
					}
					pop(isCD,stack);
				}
				
			}

			content=readAllToChar(in, (byte) '<');
			
		}
		return contextValues;
	}
	
	/**
	 * Never true here, so every start tag becomes a plain item; subclasses can override it.
	 */
	protected boolean isArray(String tagName,boolean isCD,Stack stack) {
		return false;
	}
	/**
	 *  获取指定xpath的值
	 * @param xpath 路径信息
	 */
	public String getValue(String xpath) {
		String value=null;
		if(isValid(xpath)){
			Object rawValue=values.get(xpath);
			value=(rawValue instanceof String)?(String)rawValue:null;
		}
		else{
			logger.error("xpath is invalid.");
		}
		if(value!=null){
			value=value.trim();
		}
		
		return value;
	}
	/**
	 *  获取指定xpath的值
	 * @param xpath 路径信息
	 */
	public <T> T getValue(String xpath,Class<T> type) {
		T value=null;
		if(isValid(xpath)){
			Object rawValue=values.get(xpath);
			if(!(rawValue instanceof String)){
				return null;
			}
			String trim=((String)rawValue).trim();
			if(type==int.class){
				value=(T)new Integer(trim);
			}else
			if(type==double.class){
				value=(T)new Double(trim);
			}else
			if(type==float.class){
				value=(T)new Float(trim);
			}else{
				logger.error("unsupport type "+ type);
			}
		}
		else{
			logger.error("xpath is invalid.");
		}
		
		return value;
	}
	/**
	 * 检查xpath是否有效
	 * @param xpath
	 */
	private boolean isValid(String xpath){
		// Blank paths and indexed paths such as /a/b[1] are rejected.
		if(xpath==null ||xpath.trim().length()==0){
			String msg="xpath is invalid";
			logger.error(msg);
			return false;
		}
		
		if(xpath.indexOf("[")>0 && xpath.indexOf("]")>0){
			logger.error("xpath "+xpath +" is invalid , now unsupported xpath with index.");
			return false;
		}
		
		return true;
	}
	/**
	 * Demo: parses a sample response and prints one trimmed value.
	 */
	public static void main(String[]args) throws UnsupportedEncodingException, IOException{
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><CtaisSession><serivce><RtnMsg><rtn_code>                              </rtn_code><ret_msg>服务计费成功                        </ret_msg></RtnMsg><Argument><ROOT><map><rtn_compid>1                               </rtn_compid><rtn_compname>示例公司5                                                                                               </rtn_compname><rtn_credentialcode>2                               </rtn_credentialcode><rtn_name>                                                            </rtn_name><rtn_accfundid>3                               </rtn_accfundid><rtn_mobil>4                               </rtn_mobil><rtn_address>null                                                                                                </rtn_address><rtn_postalcode>null      </rtn_postalcode><rtn_billadd>null                                                                                                </rtn_billadd><rtn_billpost>          </rtn_billpost><rtn_payttlmth>null  </rtn_payttlmth><rtn_isloan>null</rtn_isloan></map></ROOT></Argument></serivce></CtaisSession>";
		XMLPreReader parser=new XMLPreReader();
		parser.preRead(xml.getBytes("utf-8"));
		String xpath="/CtaisSession/serivce/RtnMsg/ret_msg";
		System.out.println(xpath +" -> ["+parser.getValue(xpath)+"]");
	}
	
	

}
