/*
 * Builds ready-to-use code generators that convert between a message format and SDO. Each public
 * per-format method passes a fixed type key such as "fix", "sql" or "cd" to getParserGenerator or
 * getPackerGenerator. Those methods ask GeneratorFactory for the class name, create an instance
 * through its no-argument constructor by reflection, and call init with two metadata trees and the
 * target Java file name. The SDO-to-SDO packer and parser use fixed class names and do not consult
 * the factory. Failures are logged and returned as null, not thrown, so callers must check the
 * result.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.util.List;

public class GeneratorHelper {

	private static MyLog log = MyLogHelper.getFactory().getLog(GeneratorHelper.class);

	/**
	 * 通过金融报文生成解包器生成器
	 * @param channelStruct
	 * @param serviceStruct
	 * @param javaFileName
	 * @return
	 */
	public static IGenerator getFix2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName){
		// "fix" must match a type listed in preload.xml, with case ignored; the zhanjiangfix, sql,
		// xml, cd and soap methods differ from this one only in that key.
		return getParserGenerator(channelStruct,serviceStruct,"fix",javaFileName);
	}
	
	/**
	 * 通过金融报文生成解包器生成器
	 * @param channelStruct
	 * @param serviceStruct
	 * @param javaFileName
	 * @return
	 */
	public static IGenerator getZJFix2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName){
		return getParserGenerator(channelStruct,serviceStruct,"zhanjiangfix",javaFileName);
	}
	
	/**
	 * 通过sql生成解包器生成器
	 * @param channelStruct
	 * @param serviceStruct
	 * @param javaFileName
	 * @return
	 */
	public static IGenerator getSql2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName){
		return getParserGenerator(channelStruct,serviceStruct,"sql",javaFileName);
	}
	
	/**
	 * 生成sql打包器生成器
	 * @param serviceStruct
	 * @param systemStruct
	 * @param javaFileName
	 * @return
	 */
	public static IGenerator getSdo2SqlPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String javaFileName){
		return getPackerGenerator(serviceStruct,systemStruct,"sql",javaFileName);
	}
	
	/**
	 * 按报文类型获取打包器生成器
	 * @param serviceStruct
	 * @param systemStruct
	 * @param type
	 * @param javaFileName
	 * @return
	 */
	static IGenerator getPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String type,String javaFileName){
		IGenerator generator = null;
		// The name comes from the packer map, so the type needs a packer_generator entry. Any
		// failure in loading, instantiating or initialising is logged and makes the result null.
		String generatorClazzName = GeneratorFactory.getPackerGenerator(type);
		try {
			Class generatorClass = Class.forName(generatorClazzName);
			generator = (IGenerator) generatorClass.newInstance();
			generator.init(serviceStruct, systemStruct, javaFileName);
		} catch (Exception e) {
			log.error(e);
			generator = null;
		}
		return generator;
	}
	
	/**
	 * 按报文类型获取解包器生成器
	 * @param channelStruct
	 * @param serviceStruct
	 * @param type
	 * @param javaFileName
	 * @return
	 */
	static IGenerator getParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String type,String javaFileName){
		IGenerator generator = null;
		String generatorClazzName = GeneratorFactory.getParserGenerator(type);
		// A type with no parser_generator entry stops here with an error log and returns null,
		// without reaching Class.forName.
		if(generatorClazzName == null || generatorClazzName.trim().length() <=0){
			log.error("unsupport packagetype " + type + " please add item in file preload.xml.");
			return generator;
		}
		try {
			Class generatorClass = Class.forName(generatorClazzName);
			generator = (IGenerator) generatorClass.newInstance();
			// init gets the channel tree first and the service tree second, whereas the packer
			// path passes the service tree first.
			generator.init(channelStruct, serviceStruct, javaFileName);
		} catch (Exception e) {
			log.error(e);
			generator = null;
		}
		return generator;
	}
	
	public static IGenerator getSdo2FixPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String javaFileName){
		return getPackerGenerator(serviceStruct,systemStruct,"fix",javaFileName);
	}
	
	public static IGenerator getSdo2XmlPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String javaFileName){
		return getPackerGenerator(serviceStruct,systemStruct,"xml",javaFileName);
	}
	
	public static IGenerator getXml2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName){
		return getParserGenerator(channelStruct,serviceStruct,"xml",javaFileName);
	}
	
	public static IGenerator getSDOPacker(IMetaNode serviceStruct,String javaFileName) throws GenerationException{
		// The class is named directly and preload.xml is not consulted, so this works even when
		// that file failed to load.
		return getSDO2SDOGenerator(serviceStruct, "com.dc.governance.metadata.impls.generator.SDOPackerGenerator", javaFileName);
	}
	
	public static IGenerator getSDOParser(IMetaNode serviceStruct,String javaFileName) throws GenerationException{
		return getSDO2SDOGenerator(serviceStruct, "com.dc.governance.metadata.impls.generator.SDOParserGenerator", javaFileName);
	}
	
	private static IGenerator getSDO2SDOGenerator(IMetaNode serviceStruct,String className,String javaFileName){
		IGenerator generator = null;
		String generatorClazzName = null;
		generatorClazzName = className;
		
		try {
			Class generatorClass = Class.forName(generatorClazzName);
			generator = (IGenerator) generatorClass.newInstance();
			// Both init arguments are the service tree, because these generators take only one
			// structure.
			generator.init(serviceStruct, serviceStruct, javaFileName);
		} catch (Exception e) {
			log.error(e);
			generator = null;
		}
		return generator;
	}

	/**
	 * Depth-first, pre-order search that returns the first node whose name equals nodeName, or
	 * null for a null tree or no match. Given root "A" with children "B" (which holds "C") and
	 * "C", a search for "C" returns the C under B, because B's subtree is searched before the next
	 * sibling.
	 */
	public static IMetaNode findNodeWithNodeName(String nodeName,IMetaNode struct){
		IMetaNode des = null;
		
		if(struct == null){
			return des;
		}
		
		String metaNodeName = struct.getMetaNodeName();
		if(metaNodeName.equals(nodeName)){
			des = struct;
		}else{
			List<IMetaNode> children = struct.getChildren();
			for(int i=0;i<children.size();i++){
				IMetaNode child = children.get(i);
				// A miss in one subtree returns null, and the loop goes on to the next sibling.
				des = findNodeWithNodeName(nodeName,child);
				if(des != null){
					return des;
				}
			}
		}
		
		return des;
	}

	public static IGenerator getSdo2ZJFixPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String javaFileName){
		return getPackerGenerator(serviceStruct,systemStruct,"zhanjiangfix",javaFileName);
	}

	public static IGenerator getCD2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName){
		return getParserGenerator(channelStruct,serviceStruct,"cd",javaFileName);
	}
	
	public static IGenerator getSdo2CDPackerGenerator(IMetaNode serviceStruct,IMetaNode systemStruct,String javaFileName){
		return getPackerGenerator(serviceStruct,systemStruct,"cd",javaFileName);
	}

	public static IGenerator getSoap2SDOParserGenerator(IMetaNode channelStruct,IMetaNode serviceStruct,String javaFileName) {
		return getParserGenerator(channelStruct,serviceStruct,"soap",javaFileName);
	}
			
}
