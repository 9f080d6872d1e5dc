/*
 * Turns a streamed XML message into a service data object. readZDXML reads the stream into a map
 * of xpaths to values, while push renames each "Property" element to its Name attribute during
 * that read. getSDO then walks the map: attribute sets go to "/attribute." paths, and other values
 * are converted and passed to process, with expressions applied last.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.interfaces.exception.ParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

public class ZDXMLParser extends XMLParser{
	 private static MyLog logger=MyLogHelper.getFactory().getLog(ZDXMLParser.class);
	 
	 /**
	  * Sets the inherited translation flag first, so the byte readers decode "&lt;"/"&gt;" escapes
	  * before readXmlContent reads the stream.
	  */
	 protected Map<String,Object> readZDXML(InputStream in,Stack stack,boolean isTranslation) throws IOException {
			this.isTranslation = isTranslation;
			return readXmlContent(in,false,stack);
		}
	 
	 @Override
	protected void push(XMLParser.StackItem item, boolean isCD, Stack stack) {
		String tagName=item.getTagName();
		if(tagName.equals("Property")){
			String nameAttr=item.getProperty("Name");
			item.SetTagName(nameAttr);
		}
		super.push(item, false, stack);
	}
	 
	@SuppressWarnings("unchecked")
	@Override
	protected IServiceDataObject getSDO(Map values, IBaseContext context, boolean hasExpression) throws ParserException {
			// The expression list is cleared on each call and refilled only when hasExpression is
			// set. operate2 then applies those expressions after every value is in the SDO.
			exp.clear();
			if (hasExpression) {
				extractExpression();
			}
			values = aliasMapping.filterXpathWithAlias(values);
			IServiceDataObject sdo = DataFactory.newServiceDataObject();
			Set<Map.Entry<String, Object>> entrySet = values.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				String xpathInInter = entry.getKey();
				Object value = entry.getValue();                                           
				// 因为接口内部xpath带有下标，在普通和返回模板中处理方法不一致，需要过滤掉
				// 可能是在<item>与<objectType>中有属性，要处理成xpath+"/attribute."+key这样的形式
				String xpath_inInter = MappingHelper.filterIndex(xpathInInter);
				// For an xpath that has attributes, the value is expected to be a Properties
				// object, and each entry becomes desXpath + "/attribute." + name. Any other value
				// type sets nothing.
				if (haveAttributes(xpath_inInter)) {
					String desXpath = mapping.getDesXpath(xpathInInter);
					if (value instanceof Properties) {
						Properties attrs = (Properties) value;
						for (Map.Entry<Object, Object> entry2 : attrs.entrySet()) {
							String attrName = (String) entry2.getKey();
							String attrValue = (String) entry2.getValue();
							String xpath = desXpath+"/attribute." + attrName;
							sdo.set(xpath, attrValue);
						}
					}
				} else {
					// Conversion and process use the indexed xpath for ordinary fields. A
					// self-child uses its leaf define path instead, and passes true.
					if (!prh.isSelfChild(xpathInInter)) {
						try {
							value=getValue(xpathInInter, String.valueOf(value));
							// A null converted value leaves the field out of the SDO. A
							// ParseException keeps the unconverted string.
							if(value==null)
								continue;
						} catch (ParseException e) {
						}
						String filterIndex = MappingHelper.filterIndex(xpathInInter);
						process(sdo, xpathInInter, value, filterIndex, false);
					} else {
						String leafDefinePath = prh.getLeafDefinePath(xpathInInter);
						try {
							value=getValue(leafDefinePath, String.valueOf(value));
							if(value==null)
								continue;
						} catch (ParseException e) {
						}
						process(sdo,xpathInInter, value, leafDefinePath, true);
					}
				}
			}
			if (hasExpression) {
				operate2(sdo, values, context);
			}
			if (sdo instanceof SDO) {
				if (((SDO) sdo).isEmpty())
					logger.warn("sdo is empty!");
			}
			return sdo;
		}
	 /**
	  * Command-line entry point that parses one file from disk and prints the resulting map.
	  */
	 static class Main{
		    public static void main(String[] args) throws IOException {
		    	ZDXMLParser parser=new ZDXMLParser();
		    	String fileName="C:\\dd.xml";
		    	InputStream in=readFile(fileName);
		    	Stack stack=new Stack<>();
				Map<String, Object> contextValues=parser.readZDXML(in, stack, false);
				System.out.println(contextValues);
			}
		    
		    /**
		     * Copies the file bytes into memory, giving the parser an in-memory stream.
		     */
		    private static InputStream readFile(String fileName) throws IOException{
		    	File file=new File(fileName);
		    	InputStream in=new FileInputStream(file);
		    	byte[] msg=new byte[(int) file.length()];
		    	in.read(msg);
		    	return new ByteArrayInputStream(msg);
		    }
	 }
}
