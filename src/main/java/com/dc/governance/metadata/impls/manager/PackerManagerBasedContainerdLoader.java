/*
 * Supplies packers for services by taking them from the ServiceInterfaceManager rules. On a miss,
 * it generates and loads the packer, then looks it up again. getServiceSystemPacker first lets an
 * SG interface mapping replace the system ID, and then uses that ID in both the class name and the
 * jar file name. getInstance lazily creates one instance.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.manager.IPackerManager;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;

public class PackerManagerBasedContainerdLoader extends PackerManagerImpl implements IPackerManager{
	
	private static MyLog log = MyLogHelper.getFactory().getLog(PackerManagerBasedContainerdLoader.class);

	private static IPackerManager packerManager;
	
	private ServiceInterfaceManager container = ServiceInterfaceManager.getInstance();

	private PackerManagerBasedContainerdLoader(){
		
	};
	
	public static IPackerManager getInstance(){
		if(packerManager == null){
			synchronized(PackerManagerBasedContainerdLoader.class){
				if(packerManager == null){
					packerManager = new PackerManagerBasedContainerdLoader();
				}
			}
		}
		return packerManager;
	}

	public IPacker getServicePacker(String serviceID) 
							throws JavaCompilerException,LoadException,GenerationException{
		String packerFullName = finder.getPackerFullName(serviceID);
		// A hit returns at once. Otherwise the SDO packer is regenerated, loaded from the jar path
		// and looked up a second time.
		IPacker packer = (IPacker)container.getRule(packerFullName);
		if(packer != null){
			return packer;
		}else{
			reGenerateSDOPacker(serviceID);
			JarLoadUtils.loadServiceInterface(null, IPackerGenerator.JAR_PATH, packerFullName);
			packer = (IPacker)container.getRule(packerFullName);
		}
		
		return packer;
	}
	
	public IPacker getServiceSystemPacker(String serviceID, String systemID) throws JavaCompilerException, LoadException,GenerationException {
		// 1.通过服务id和系统id查询是否存在sg配置,返回对应的接口id
		String interfaceType=String.valueOf(ESBConfig.getConfig().getNodeType()-1);
		SgInterfaceReflect reflect = new SgInterfaceReflect(serviceID, systemID, interfaceType);
		String interfaceID = SGInterfaceContainer.getInstance().getInterfaceID(reflect);
		// When a mapping exists, its interface ID replaces systemID in every name built below.
		if(interfaceID!=null)
			systemID=interfaceID;
		
		// 2.获取打包器全名称
		String packerFullName = finder.getSystemServicePackerFullName(serviceID, systemID);
		IPacker packer = (IPacker) container.getRule(packerFullName);
		if (packer != null) {
			return packer;
		} else {
			synchronized (this) {
				// Checked again under the lock, so the first of several concurrent callers for the
				// same packer generates and loads it; the others skip generation.
				if (container.getRule(packerFullName) == null) {
					String jarFileName = "Packer_Service_" + serviceID + "_System_" + systemID + ".jar" ;
					
					// 3.生成打包器
					reGenerateServicePacker(serviceID, systemID);

					// 4.加载该打包器
					JarLoadUtils.loadServiceInterface(null, IPackerGenerator.JAR_PATH + File.separatorChar + jarFileName, packerFullName);
				}
			}
			
			packer = (IPacker)container.getRule(packerFullName);
		}		
		return packer;
	}
}
