/*
 * Produces IPacker instances for a service, or for a service paired with a system. It looks up a
 * cached packer class by its generated full name. Outside product mode it generates and loads that
 * class when it is not cached yet or when its metastruct file is newer than its jar. Generation
 * goes through GeneratorHelper or a reflectively created custom generator, chosen from the system
 * metastruct's attributes, and loading goes through JavaCompiler.loadClassFromClasses. The class
 * cache is shared by every caller of the single instance, and each request returns a fresh
 * instance of the cached class.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.store.FileStore;
import com.dc.governance.metadata.impls.store.MetaStructFileNameGetter;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.manager.IJavaNameManager;
import com.dc.governance.metadata.interfaces.manager.IPackerManager;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PackerManagerImpl implements IPackerManager {

	private static MyLog log = MyLogHelper.getFactory().getLog(PackerManagerImpl.class);
	
	/**
	 * Lazily built singleton, filled by getInstance.
	 */
	private static IPackerManager packerManager = null;
	private IMetaStructManager structManager = null;

	protected IJavaNameManager finder = null;

	
	/**
	 * Cache from packer full class name to loaded class, shared by the service lookup, the
	 * service-system lookup and addPrePacker. Entries are replaced when a class is regenerated and
	 * are never removed here.
	 */
	private ConcurrentHashMap<String,Class> container = new ConcurrentHashMap<String,Class>();

	/**
	 * Protected, so getInstance stays the usual entry point while subclasses can still be built.
	 * It binds the metastruct manager and the name finder singletons used by every lookup.
	 */
	protected PackerManagerImpl() {
		structManager = MetaStructManagerImpl.getInstance();
		finder = JavaFileNameManagerImpl.getInstance();
	}

	/**
	 * Double-checked locking on the class object. The outer check skips the lock once the instance
	 * exists, and the inner check stops two threads that both saw null from each building a
	 * manager.
	 */
	public static IPackerManager getInstance() {
		if (packerManager == null) {
			synchronized (PackerManagerImpl.class) {
				if (packerManager == null) {
					packerManager = new PackerManagerImpl();
				}
			}

		}

		return packerManager;
	}

	public IPacker getServicePacker(String serviceID)
			throws JavaCompilerException, LoadException, GenerationException {
		// Computed before the lock so the else branch can decide without locking. It is evaluated
		// again under the lock before any rebuild.
		boolean beModified = beModified(serviceID);
		String classfullName = finder.getPackerFullName(serviceID);
		Class clazz = container.get(classfullName);
		// Outside product mode a missing class is generated, compiled and cached under the
		// instance lock. The second get stops a thread that waited on the lock from generating the
		// same packer again.
		if (!isProductMode() && clazz==null) {
			synchronized (this) {
				if ((clazz = container.get(classfullName)) == null) {
					this.reGenerateSDOPacker(serviceID);
					try {
						clazz = JavaCompiler.loadClassFromClasses(classfullName);
					} catch (Exception e) {
						log.error(e);
						throw new JavaCompilerException(e);
					}
					container.put(classfullName, clazz);
				}
			}
		} else if (!isProductMode() && beModified){
			synchronized (this) {
				if (beModified(serviceID)) {
					this.reGenerateSDOPacker(serviceID);
					try {
						clazz = JavaCompiler.loadClassFromClasses(classfullName);
						container.put(classfullName, clazz);
					} catch (Exception e) {
						log.error(e);
						throw new JavaCompilerException(e);
					}
				}
			}
		}
		
		try {
			// Each call builds a new packer through the class's no-argument constructor, so
			// callers never share a packer object.
			return (IPacker)clazz.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new GenerationException("Instance class named ["+classfullName+"] failed.");
		}
		
		
	}
	
	/**
	 * Builds the SDO packer for the service from its metastruct, naming it after the simple part
	 * of the packer full name. A generator that returns false is reported as a
	 * JavaCompilerException.
	 */
	protected void reGenerateSDOPacker(String serviceID)
	throws LoadException, GenerationException, JavaCompilerException {
		IGenerator generator = null;
		IMetaNode serviceStruct = structManager.getServiceMetaStruct(serviceID);
		String fullJavaName = JavaFileNameManagerImpl.getInstance().getPackerFullName(serviceID);
		// lastIndexOf plus one points just past the last dot, so a.b.PackerX gives PackerX. A name
		// with no dot gives -1 + 1 = 0 and is kept whole.
		String javaFileName = fullJavaName.substring(fullJavaName.lastIndexOf(".")+1);
		boolean result = false;
		generator = GeneratorHelper.getSDOPacker(serviceStruct, javaFileName);
			result = generator.generator();
		if (!result)
			throw new JavaCompilerException("generator failed...");
	}
	

	/**
	 * True when the service metastruct file under installRoot/metadata is newer than its packer
	 * jar in JAR_PATH. A missing jar reports lastModified 0, so any existing metastruct counts as
	 * modified; a metastruct that is no file (another store, or none) counts as unmodified.
	 */
	protected boolean beModified(String serviceID) {

		File rootFile = new File(ESBConfig.getConfig().getInstallRoot()+"/metadata");
		File serviceStructFile = FileStore
				.resucFindFile(rootFile, MetaStructFileNameGetter
						.getServiceMetaStructFileName(serviceID));
		long modifiedTime = serviceStructFile == null ? 0 : serviceStructFile.lastModified();


		
		
		String packerFullName = JavaFileNameManagerImpl.getInstance().getPackerFullName(serviceID);
		String jarName =packerFullName.substring(packerFullName.lastIndexOf(".")+1);
		
		File parserClassFile = new File(
				IPackerGenerator.JAR_PATH,
				jarName+".jar");
		long parserClassModifiedTime = parserClassFile.lastModified();

		// Strictly greater, so equal times count as unmodified. For example, a metastruct at 2000
		// ms against a jar at 1500 ms returns true, while 1500 against 1500 returns false.
		if (modifiedTime > parserClassModifiedTime)
			return true;
		return false;
	}
	
	
	/**
	 * Same check for a service-system packer, comparing the service and service-system metastruct
	 * timestamps against the jar named from the system-service packer.
	 */
	protected boolean beModified(String serviceID, String systemID) {
		File rootFile = new File(ESBConfig.getConfig().getInstallRoot()+"/metadata");
		File serviceStructFile = FileStore
				.resucFindFile(rootFile, MetaStructFileNameGetter.getServiceMetaStructFileName(serviceID));
		File systemStructFile = FileStore
				.resucFindFile(rootFile, MetaStructFileNameGetter.getServiceSystemMetaStructFileName(serviceID, systemID));
		
		String systemServicePackerFullName = JavaFileNameManagerImpl.getInstance().getSystemServicePackerFullName(serviceID,systemID);
		String jarName = systemServicePackerFullName.substring(systemServicePackerFullName.lastIndexOf(".")+1);
		File packerClassFile = new File(
				IPackerGenerator.JAR_PATH,
				jarName+".jar");
		
		
		long lastModified = packerClassFile.lastModified();
		// Precedence groups this as (service file exists and is newer) or (system file exists and
		// is newer). Either metastruct being newer than the jar triggers a rebuild, while a
		// metastruct that is not found never does.
		if (serviceStructFile != null && serviceStructFile.lastModified() > lastModified
				|| systemStructFile != null && systemStructFile.lastModified() > lastModified)
			return true;
		return false;
	}

	/**
	 * Registers a class from the caller's loader under the service-system packer name, so
	 * getServiceSystemPacker finds it cached and skips generation. loadClass runs before put, so a
	 * ClassNotFoundException leaves the cache unchanged.
	 */
	public void addPrePacker(String service, String system, ClassLoader clazzLoader) throws ClassNotFoundException{
		String fullName = finder.getSystemServicePackerFullName(service, system);
		container.put(fullName, clazzLoader.loadClass(fullName));
	}
	
	private boolean isProductMode() {
		return ContainerLauncherMode.getInstance().isProductMode();
	}
	
	public IPacker getServiceSystemPacker(String serviceID,
			String systemID) throws JavaCompilerException,
			LoadException, GenerationException {
		
		// The interface type is the node type minus one, as text; node type 2 gives "1". If the SG
		// interface container maps service, system and type to an interface ID, that ID replaces
		// the system ID for naming and generation.
		String interfaceType = String.valueOf((ESBConfig.getConfig().getNodeType()) - 1);
		SgInterfaceReflect reflect = new SgInterfaceReflect(serviceID, systemID, interfaceType);
		String interfaceID = SGInterfaceContainer.getInstance().getInterfaceID(reflect);
		if (interfaceID != null) {
			systemID = interfaceID;
		}
		
		String fullName = finder.getSystemServicePackerFullName(serviceID,
				systemID);
		Class clazz = container.get(fullName);
		// Same lazy generate-then-cache under the instance lock as getServicePacker. Here the
		// modification check runs only in the else branch, after the cache lookup.
		if (clazz == null && !isProductMode()) {
			synchronized (this) {
				if ((clazz = container.get(fullName)) == null) {
					// 运行期编译类文件
					this.reGenerateServicePacker(serviceID, systemID);

					try {
						clazz = JavaCompiler.loadClassFromClasses(fullName);
					} catch (Exception e) {
						e.printStackTrace();
						throw new JavaCompilerException(e);
					}
					container.put(fullName, clazz);
				}
			}

		} else if (!isProductMode() && beModified(serviceID, systemID)) { 
			synchronized (this) {
				if (beModified(serviceID, systemID)) {
					this.reGenerateServicePacker(serviceID, systemID);

					try {
						clazz = JavaCompiler.loadClassFromClasses(fullName);
						container.put(fullName, clazz);
					} catch (Exception e) {
						e.printStackTrace();
						throw new JavaCompilerException(e);
					}
				}
			}

		}
		
		try {
			return (IPacker)clazz.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new GenerationException("Instance class named ["+fullName+"] failed.");
		}
	}
	
	public void reGenerateServicePacker(String serviceID,
			String systemID) throws LoadException,
			GenerationException, JavaCompilerException {
		IGenerator generator = null;
		IMetaNode serviceStruct = null;
		IMetaNode systemStruct = null;
		
		// Repeats the interface-ID substitution so a direct call names and generates the same
		// packer that getServiceSystemPacker would.
		String interfaceType = String.valueOf((ESBConfig.getConfig().getNodeType()) - 1);
		SgInterfaceReflect reflect = new SgInterfaceReflect(serviceID, systemID, interfaceType);
		String interfaceID = SGInterfaceContainer.getInstance().getInterfaceID(reflect);
		if (interfaceID != null) {
			systemID = interfaceID;
		}

		serviceStruct = structManager.getServiceMetaStruct(serviceID);
		systemStruct = structManager.getServiceSystemMetaStruct(serviceID,
				systemID);
		
		String systemServicePackerFullName = JavaFileNameManagerImpl.getInstance().getSystemServicePackerFullName(serviceID, systemID);
		String javaFileName = systemServicePackerFullName.substring(systemServicePackerFullName.lastIndexOf(".")+1);
		
		Properties attributes = systemStruct.getAttributes();
		if (systemStruct != null) {
			String rootName = systemStruct.getMetaNodeName();
			// A system root node name starting with soap-env, in any letter case, gets
			// package_type soap written into the attributes.
			if (rootName.toLowerCase().startsWith("soap-env")) {
				attributes.put("package_type", "soap");
			}
		}
		// A non-blank impl_class selects the custom generator. A present but blank one leaves
		// generator null, which ends in the LoadException below. Only an absent impl_class falls
		// through to the package_type path.
		Object impl_class = attributes.get("impl_class");
		if (impl_class != null) {
			String impl = (String) impl_class;
			if (impl.trim().length() > 0) {
				generator = getCustomPackerGenerator(systemStruct,
						serviceStruct, javaFileName);
			}
		} else {
			String type = systemStruct.getAttributes().getProperty(
					"package_type");
			// A missing or empty package_type is logged as a warning and defaults to xml.
			if (type == null || type.length() == 0) {
				log.warn(new GenerationException("metastruct of service ["
						+ serviceID + "]system[" + systemID + "] has no attribute "
						+ "package_type"));
				type = "xml";
				log.info("set package_type to xml.");
			}
			generator = getPackerGenerator(serviceStruct, systemStruct, type,
					javaFileName);
		}
		// A null generator becomes a LoadException, and a generator that returns false becomes a
		// JavaCompilerException.
		if (generator != null) {
			if (!generator.generator())
				throw new JavaCompilerException("generator failed...");
				
		
		} else
			throw new LoadException("can not find generator for service "
					+ serviceID + " system " + systemID);

	}

	public IGenerator getPackerGenerator(IMetaNode serviceStruct,
			IMetaNode systemStruct, String packeageType,String javaFileName) {
		IGenerator generator = null;

		generator = GeneratorHelper.getPackerGenerator(serviceStruct,
					systemStruct, packeageType, javaFileName);

		return generator;
	}

	private IGenerator getCustomPackerGenerator(IMetaNode systemStruct,
			IMetaNode sdoStruct, String javaFileName) {
		IGenerator generator = null;
		// The custom generator is created by name through reflection. Any failure in loading,
		// instantiating or init is logged and swallowed, so the result may be null, or an instance
		// whose init threw.
		String generatorClazzName = "com.dc.governance.metadata.impls.generator.CustomPackerGenerator";
		try {
			Class generatorClass = Class.forName(generatorClazzName);
			generator = (IGenerator) generatorClass.newInstance();
			generator.init(sdoStruct, systemStruct, javaFileName);
		} catch (Exception e) {
			log.error(e);
		}
		return generator;
	}
}
