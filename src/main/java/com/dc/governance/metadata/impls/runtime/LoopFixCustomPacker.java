/*
 * Turns a service data object into fixed-width text by walking a metadata node tree depth-first
 * and writing each field's value padded to its configured length. pack sets the charset and
 * writer, then the walk sends array nodes and plain nodes to their writers. Both writers turn the
 * current indexed path into data paths, so fields inside repeated elements read the right element.
 * The writer and tree root are instance fields set by pack, so the helpers only work during a pack
 * call.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.ICustomPacker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class LoopFixCustomPacker extends AbstractCustomPacker implements ICustomPacker{
	private IMetaNode root ;
	/**
	 * A non-blank store-mode attribute replaces this value on a pack call, and it stays in place
	 * for later calls on the same instance; it names the charset of the output bytes.
	 */
	private String encoding ="utf-8";	
	private BufferedWriter outwriter = null;
	/**
	 * Closing the ByteArrayOutputStream has no effect on its contents, so toByteArray still
	 * returns everything flushed before the finally block.
	 */
	@Override
	public byte[] pack(IServiceDataObject sdo, IMetaNode struct) throws IOException{
		String encodingAttr =struct.getAttributes().getProperty("store-mode");
		encoding =(encodingAttr==null||encodingAttr.trim().length()==0)?encoding:encodingAttr;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		outwriter = new BufferedWriter(new OutputStreamWriter(out,encoding));
		try{			
			root =this.initMetaStruct(sdo, struct);	
			_traversal(root,"",sdo);	
			outwriter.flush();
			out.flush();
			}finally{
				out.close();
				outwriter.close();
			}
		return out.toByteArray();		
	}
	
	/**
	 * Writes the value's text in full, then pads it with fillchars repeated in order up to size; a
	 * longer value is not cut. For example, value "ab" with size 5 and fill "xy" gives "abxyx". A
	 * blank length or type writes nothing; type only needs a first character, since every type
	 * takes the default branch.
	 */
	private void writeContent(String length,String type,char fillchars[],Object value) throws IOException{
		if(length ==null||length.trim().length()<=0||type==null||type.trim().length()<=0)
			return;
		String  valueFormat =null;
		int size = Integer.parseInt(length);
		switch(type.toLowerCase().charAt(0)){
		default:
			if(value!=null){
				valueFormat=String.valueOf(value);
			}
			else{
				valueFormat="";
			}
			int valueLength = valueFormat.length();
			outwriter.write(valueFormat);	
			if(valueLength<size){
				int j=0,i=0,fillCharLength =fillchars.length;
				for(i=0;i< (size -valueLength);i++){
					if(j==fillCharLength){
						j=0;
					}
					outwriter.write(fillchars[j]);
					j++;
				}
			}
			break;
	  }
	}
	
	/**遍历组包结构中的数组元素和普通元素*/
	private void _traversal(IMetaNode root, String xpath,IServiceDataObject sdo) throws UnsupportedEncodingException, IOException{
		// An array node writes its own children once per element, so the walk stops here instead
		// of visiting them again.
		if(MetaStructHelper.isArray(root)){
			_writeArrayNode(root,xpath,sdo);
			return;						
		}
		_writeNormalNode(root,xpath,sdo);
		List<IMetaNode> children = root.getChildren();
		for(IMetaNode child:children){
			_traversal(child,xpath,sdo);
		}
	}
	
	/**打包数组元素*/
	private void _writeArrayNode(IMetaNode struct,String xpath,IServiceDataObject sdo) throws IOException{
		String mid = (String) struct.getAttributes().get("metadataid");
		String sdoXpath = getXpathInSDOWithMid(mid);
		// Turns the index-free form of the outer path into its indexed form, so nested lookups
		// stay inside the current element; for example, outer "/a[1]" turns "/a/b" into "/a[1]/b".
		if(xpath!=null&&xpath.trim().length()>0){
			sdoXpath = sdoXpath.replace(filterIndex(xpath),xpath);
		}
		List<IServiceDataObject> list = sdo.getList(sdoXpath);
		int arraysize = list.size();
		// The element count is written as width-2 text padded with spaces, so 3 becomes "3 ".
		writeContent("2","String",new char[]{' '},arraysize);
		for(int i=0;i< list.size();i++){	
		   // Element indices start at 0.
		   xpath = sdoXpath+"["+i+"]";
		   List<IMetaNode> children = struct.getChildren();
		   for(IMetaNode child:children){
			_traversal(child,xpath,sdo);
		   }
		}
	}
	
	/**写普通节点到请求报文*/
	private void _writeNormalNode(IMetaNode struct,String xpath,IServiceDataObject sdo) throws IOException, UnsupportedEncodingException{
		Properties attr = struct.getAttributes();
		String metadataid = attr.getProperty("metadataid");
		if(metadataid ==null) {
			//未配置metadataid，直接返回
			return;
		}
		String sdoXpath = getXpathInSDOWithMid(metadataid);
		if(xpath!=null&&xpath.trim().length()>0){
			String temp = filterIndex(xpath);
			sdoXpath = sdoXpath.replace(temp,xpath);
		}
		String length = attr.getProperty("length");
		String type = attr.getProperty("type");
		String fillChar = attr.getProperty("fill_char");	
		// A missing or empty fill_char pads with spaces.
		fillChar = (fillChar==null||fillChar.length()==0)?" ":fillChar;
		char [] fillchars = fillChar.toCharArray();
		Object value = sdo.get(sdoXpath);
		writeContent(length, type, fillchars, value);
	}

	/**过滤XPath中的下标
	 * @throws IOException */
	private String filterIndex(String text) throws IOException {
		// Drops every bracketed part, so "/a[2]/b[0]" becomes "/a/b". '[' sets the skip flag
		// before the check, and ']' clears it but is left out by the continue.
		BufferedReader reader = new BufferedReader(new StringReader(text));
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		char c;
		boolean skiped = false;
		// The read value is narrowed to char and then to byte, so end of input (-1) still compares
		// equal to -1.
		while((byte)(c = (char)reader.read())!=-1){
			switch(c){
			case '[':
				skiped = true;
				break;		
			case ']':
				skiped = false;
				continue;
			}
			if(!skiped){
				writer.write(c);
			}
		}
		writer.flush();
		writer.close();
		reader.close();
		return out.getBuffer().toString();
	}	
}
