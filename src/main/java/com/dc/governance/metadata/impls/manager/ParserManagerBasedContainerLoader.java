/*
 * Serves IParser instances from the shared ServiceInterfaceManager rule store rather than a local
 * class cache. When a rule is absent, it generates the parser with the inherited generation
 * methods and loads its jar through JarLoadUtils. Channel parsers are built only outside product
 * mode, after the channel ID is replaced by any mapped SG interface ID. Service parsers are also
 * rebuilt when beModified reports a newer metastruct, with the old rule removed first.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.manager.IParserManager;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dcfs.impls.esb.ESBConfig;

public class ParserManagerBasedContainerLoader extends ParserManagerImpl
		implements IParserManager {
	private static MyLog log = MyLogHelper.getFactory().getLog(ParserManagerBasedContainerLoader.class);

	
	private ServiceInterfaceManager container = ServiceInterfaceManager.getInstance();
	private static IParserManager parserManager = null;

	/**
	 * Private, so callers go through getInstance. Setup comes from the field initializers.
	 */
	private ParserManagerBasedContainerLoader() {
	}

	public static IParserManager getInstance() {

		if (parserManager == null) {
				parserManager = new ParserManagerBasedContainerLoader();
		}
		return parserManager;

	}

	

	public IParser getChannelParser(String channelID, String serviceID)
			throws JavaCompilerException, LoadException, GenerationException {
		// As with packers, the node type minus one is the interface type, and any mapped interface
		// ID replaces the channel ID.
		String interfaceType = String.valueOf((ESBConfig.getConfig().getNodeType()) - 1);
		SgInterfaceReflect reflect = new SgInterfaceReflect(serviceID, channelID, interfaceType);
		String interfaceID = SGInterfaceContainer.getInstance().getInterfaceID(reflect);
		if (interfaceID != null) {
			channelID = interfaceID;
		}
		
		IParser parser = null;
		String parserFullName = finder.getChannelParserFullName(
				channelID, serviceID);
		parser = (IParser)container.getRule(parserFullName);
		// Outside product mode the rule is generated and its jar loaded under the instance lock.
		// The rule is read again afterwards, so null is returned if loading did not register it.
		// In product mode a missing rule returns null.
		if(parser==null && !isProductMode()){
			synchronized (this) {
				if( container.getRule(parserFullName)==null ){
					// Built from the mapped channel ID and the service ID and appended to
					// JAR_PATH. For example, channel C1 and service S1 give
					// Parser_Channel_C1_Service_S1.jar.
					String jarFileName = "Parser_Channel_"+channelID+"_Service_"+serviceID+".jar";
					this.reGenerateChannelParser(channelID,serviceID);
					JarLoadUtils.loadServiceInterface(null, IParserGenerator.JAR_PATH + jarFileName, parserFullName);
				}
			}
			parser = (IParser)container.getRule(parserFullName);
		}
		return parser;
	}

	
	
	public IParser getServiceParser(String serviceID)
			throws JavaCompilerException, LoadException, GenerationException {
		String parserFullName = finder.getParserFullName(serviceID);
		IParser parser = (IParser)container.getRule(parserFullName);
		if( parser==null ){
			synchronized (this) {
				if( container.getRule(parserFullName)==null ){
					this.reGenerateSDOParser(serviceID);
					JarLoadUtils.loadServiceInterface(null, IParserGenerator.JAR_PATH, parserFullName);
				}
			}
			parser = (IParser)container.getRule(parserFullName);
		}else if( beModified(serviceID) ){
			container.removeRule(parserFullName);
			this.reGenerateSDOParser(serviceID);
			JarLoadUtils.loadServiceInterface(null, IParserGenerator.JAR_PATH, parserFullName);
			parser = (IParser)container.getRule(parserFullName);
		}
		return parser;
	}
	
	private boolean isProductMode(){
		return ContainerLauncherMode.getInstance().isProductMode();
	}
	
	
}
