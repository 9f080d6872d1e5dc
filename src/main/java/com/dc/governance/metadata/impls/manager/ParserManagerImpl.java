/*
 * Hands out parser instances for a service alone or for one channel of a service, generating,
 * compiling and loading the parser class on demand. Each parser is keyed by its fully qualified
 * class name. getServiceParser and getChannelParser resolve that name and pass it to getParser,
 * which looks in a class cache. Outside product mode, getParser regenerates when the class is
 * absent or its metadata files are newer than the parser jar. Regeneration goes through
 * _getInstance, where one thread per name generates and loads while others for that name wait on a
 * shared Condition. In product mode nothing is generated, so classes must already be cached, for
 * example through addPreParser.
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
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.manager.IJavaNameManager;
import com.dc.governance.metadata.interfaces.manager.IParserManager;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParserManagerImpl implements IParserManager {
    private static MyLog log = MyLogHelper.getFactory().getLog(ParserManagerImpl.class);
    
    private static IParserManager parserManager;
    
    /**
     * 
     * @return manager
     */
    public static IParserManager getInstance() {
        if(parserManager == null) {
            synchronized(ParserManagerImpl.class) {
                if(parserManager == null) {
                    parserManager = new ParserManagerImpl();                    
                }
            }
        }
        return parserManager;
    }
    
    /**
     * Loaded parser classes by fully qualified name; filled by generation or by addPreParser and
     * read by every getParser call.
     */
    private ConcurrentHashMap<String, Class> container = new ConcurrentHashMap<String, Class>();
    
    /**
     * One Condition per parser name, used so that concurrent regenerations of the same name run
     * only once.
     */
    private ConcurrentHashMap<String, Condition> flags = new ConcurrentHashMap<String, Condition>();
    
    protected IJavaNameManager finder;
    
    private IMetaStructManager structManager = MetaStructManagerImpl.getInstance();

    protected ParserManagerImpl() {
        this.finder = JavaFileNameManagerImpl.getInstance();
    }
    
    /**
     * True when the service meta struct file is newer than the parser jar. A missing jar has
     * lastModified 0, so any existing struct file counts as modified; a struct that is no file
     * (another store, or none) counts as unmodified.
     */
    protected boolean beModified(String serviceID) {
        // 判断service对应的meta文件的修改时间是否晚于对应的parser jar文件

        File rootFile = new File(ESBConfig.getConfig().getInstallRoot() + "/metadata");

        File serviceStructFile = FileStore.resucFindFile(rootFile, MetaStructFileNameGetter.getServiceMetaStructFileName(serviceID));
        
        long modifiedTime = serviceStructFile == null ? 0 : serviceStructFile.lastModified();
        String parserFullName = JavaFileNameManagerImpl.getInstance().getParserFullName(serviceID);
        File parserClassFile = new File(IParserGenerator.JAR_PATH, parserFullName.substring(parserFullName.lastIndexOf(".") + 1) + ".jar");
        long parserClassModifiedTime = parserClassFile.lastModified();        
        
        if (modifiedTime > parserClassModifiedTime) {
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * True when the service struct, channel struct or metadata.xml is newer than the channel
     * parser jar. The jar name is the simple class name, e.g. "a.b.FooParser" gives FooParser.jar.
     * A struct that is no file is not compared.
     */
    protected boolean beModified(String channelID, String serviceID) {
        // 判断service、channel对应的meta文件及metadata.xml的修改时间是否晚于对应的parser jar文件

        File rootFile = new File(ESBConfig.getConfig().getInstallRoot() + "/metadata");

        File channelStructFile = FileStore.resucFindFile(rootFile, MetaStructFileNameGetter.getChannelMetaStructFileName(channelID, serviceID));

        File serviceStructFile = FileStore.resucFindFile(rootFile, MetaStructFileNameGetter.getServiceMetaStructFileName(serviceID));

        File metadataFile = new File(rootFile, "metadata.xml");

        String channelParserFullName = JavaFileNameManagerImpl.getInstance().getChannelParserFullName(channelID, serviceID);
        int lastIndexOf = channelParserFullName.lastIndexOf(".");
        String jarName = channelParserFullName.substring(lastIndexOf + 1);      
        File parserClassFile = new File(IParserGenerator.JAR_PATH, jarName + ".jar");

        long lastModified = parserClassFile.lastModified();
        if (serviceStructFile != null && serviceStructFile.lastModified() > lastModified) {
            return true;

        }
        if (channelStructFile != null && channelStructFile.lastModified() > lastModified) {
            return true;

        }
        if (metadataFile.lastModified() > lastModified) {
            return true;
        }

        return false;

    }

    @Override
    
    public IParser getChannelParser(String channelID, String serviceID)
        throws JavaCompilerException, LoadException, GenerationException {
        // The interface type is the node type minus one, as text: node type 2 gives "1". When the
        // SG container maps this service, channel and type to an interface ID, that ID replaces
        // channelID for naming and generation.
        String interfaceType = String.valueOf(ESBConfig.getConfig().getNodeType() - 1);
        SgInterfaceReflect reflect = new SgInterfaceReflect(serviceID, channelID, interfaceType);
        String interfaceID = SGInterfaceContainer.getInstance().getInterfaceID(reflect);
        if (interfaceID != null)
            channelID = interfaceID;
        String fullName = finder.getChannelParserFullName(channelID, serviceID);
        return getParser(channelID, serviceID, fullName);
    }
    
    /**
     * Loads the custom generator by name through reflection. Any failure in loading, instantiating
     * or init is logged and null is returned, which reGenerateChannelParser turns into a
     * LoadException.
     */
    private IGenerator getCustomParserGenerator(
        IMetaNode channelStruct,
        IMetaNode sdoStruct, String javaFileName) {
        IGenerator generator = null;
        String generatorClazzName = "com.dc.governance.metadata.impls.generator.CustomParserGenerator";
        try {
            Class generatorClass = Class.forName(generatorClazzName);
            generator = (IGenerator) generatorClass.newInstance();
            generator.init(channelStruct, sdoStruct, javaFileName);
        } catch (Exception e) {
            log.error(e);
        }
        return generator;
    }

    private boolean isProductMode() {
        return ContainerLauncherMode.getInstance().isProductMode();
    }

    private IParser getParser(String channelID, String serviceID,
        String fullName) throws LoadException, GenerationException, JavaCompilerException {
        // A null channelID marks the service-level SDO parser, which depends on the service file
        // alone.
        boolean issdoparser = (channelID == null); // 如果是SdoParser，则 channelID
        // 应该为null
        Class clazz = container.get(fullName);
        log.debug("parser class is : " + clazz);
        // Outside product mode the class is built when missing, and otherwise rebuilt when
        // beModified reports a newer struct or metadata file; the SDO form checks the service
        // struct only. In product mode the cached class is used as it is, with no file checks.
        if (!isProductMode() && clazz == null) {
            clazz = _getInstance(channelID, serviceID, fullName,
                issdoparser, clazz);
        } else if (!isProductMode() && (issdoparser ? beModified(serviceID) : beModified(channelID, serviceID))) {
            clazz = _getInstance(channelID, serviceID, fullName,
                issdoparser, clazz);
        }
        // Dropping the finished Condition lets the next detected modification trigger a new
        // generation; a finished entry left in place would make _getInstance skip generation and
        // return the old cached class.
        if (flags.containsKey(fullName)) {
            flags.remove(fullName);
        }
        // Each call returns a new instance. A class that cannot be instantiated, including none
        // cached in product mode, is reported as GenerationException.
        try {
            return (IParser) clazz.newInstance();
        } catch (Exception e) {
            throw new GenerationException(e);
        }
    }

    /**
     * Registers an already built channel parser class from the given loader under its computed
     * name, so getParser can use it without generating. The name comes straight from finder,
     * without the SG interface mapping that getChannelParser applies.
     */
    public void addPreParser(String channelID, String serviceID, ClassLoader clazzLoader) throws ClassNotFoundException {
        
        String fullName = finder.getChannelParserFullName(channelID, serviceID);
        container.put(fullName, clazzLoader.loadClass(fullName));
    }

    /**
     * Returns the cached class for fullName, generating and loading it first if the Condition for
     * that name is unfinished; the clazz argument is replaced either way.
     */
    private Class _getInstance(String channelID, String serviceID,
        String fullName, boolean issdoparser, Class clazz)
        throws LoadException, GenerationException, JavaCompilerException {
        Condition condition = flags.get(fullName);
        if (condition == null) {
            synchronized (this) {
                // Creation is guarded by this lock so two threads cannot install different
                // Conditions for the same name; the one read or stored here is kept and used.
                condition = flags.get(fullName);
                if (condition == null) {
                    condition = new Condition();
                    flags.put(fullName, condition);
                } 
            }
        }

        
        // Double check under the Condition's monitor: the first thread generates, compiles and
        // caches the class, then marks the Condition finished. Threads that waited find it
        // finished and go straight to reading the cache. If generation or loading throws, the
        // Condition stays unfinished, so the next caller tries again.
        if (!condition.isFinish()) {
            synchronized(condition) {
                if (!condition.isFinish()) {
                    if (issdoparser) {
                              log.debug("reGenerateSDOParser.......[serviceID = " + serviceID + "]");
                        this.reGenerateSDOParser(serviceID);
                    } else {
                        log.debug("reGenerateChannelParser.......[channelID = " + channelID + "   serviceID = " + serviceID + "]");
                        this.reGenerateChannelParser(channelID, serviceID);    
                    }
                    
                    try {
                        clazz = JavaCompiler.loadClassFromClasses(fullName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new JavaCompilerException(e);
                    }
                    // The class is cached before finish(), so a thread that sees the finished flag
                    // outside the lock always finds it in the container.
                    container.put(fullName, clazz);
                    condition.finish();                    
                } 
            }
        }

        clazz = container.get(fullName);
        return clazz;
    }

    /**
     * Chooses the generator for the given package type through GeneratorHelper;
     * reGenerateChannelParser treats a null result as LoadException.
     */
    public IGenerator getParserGenerator(IMetaNode channelStruct, IMetaNode serviceStruct, String packeageType, String javaFileName){
        IGenerator generator = null;

        generator =  GeneratorHelper.getParserGenerator( channelStruct, serviceStruct, packeageType,
				javaFileName);

        
        return generator;

    }

    @Override
    public IParser getServiceParser(String serviceID)
        throws JavaCompilerException, LoadException, GenerationException {
        // A null channelID tells getParser this is the service-level SDO parser.
        String classfullName = finder.getParserFullName(serviceID);
        return getParser(null, serviceID, classfullName);
    }

    public void reGenerateChannelParser(String channelID, String serviceID)
        throws LoadException, GenerationException, JavaCompilerException {
        IGenerator generator = null;
        IMetaNode channelStruct = null;
        IMetaNode serviceStruct = null;

        channelStruct = this.structManager.getChannelMetaStruct(channelID, serviceID);
        serviceStruct = this.structManager.getServiceMetaStruct(serviceID);
        
        Properties attributes = channelStruct.getAttributes();
        
        if (channelStruct != null) {
            String rootName = channelStruct.getMetaNodeName();
            // A root name starting with soap-env in any case, such as SOAP-ENV:Envelope, forces
            // package type soap and overrides any stored package_type.
            if (rootName.toLowerCase().startsWith("soap-env")) {
                attributes.put("package_type", "soap");
            }
        }

        String type = attributes.getProperty("package_type");
        log.debug("package_type is " + type);

        String channelParserFullName = JavaFileNameManagerImpl.getInstance().getChannelParserFullName(channelID, serviceID);
        
        int lastIndexOf = channelParserFullName.lastIndexOf(".");
        String javaFileName = channelParserFullName.substring(lastIndexOf + 1);

        // A non-blank impl_class selects the custom generator. A blank one leaves generator null
        // and ends in LoadException; only a missing impl_class falls through to the package-type
        // generator.
        Object impl_class = attributes.get("impl_class");
        if (impl_class != null) {
            String impl = (String) impl_class;
            if (impl.trim().length() > 0) {
                generator = getCustomParserGenerator(channelStruct, serviceStruct, javaFileName);

            }
        } else {
            // A missing or empty package_type is logged as a warning and treated as xml.
            if (type == null || type.length() == 0) {
                log
                    .warn(new GenerationException(
                        "metastruct of channel[" + channelID + "] service["
                            + serviceID + "] has no attribute "
                            + "package_type"));
                type = "xml"; // 设置默认值
                log.info("set package_type to xml.");
            }
                                  

            generator = getParserGenerator( channelStruct, serviceStruct, type,
					javaFileName);
        }

        if (generator != null) {
            log.debug("ParserGenerator is : " + generator.getClass());
            // A false result from generator() is raised as JavaCompilerException; compiling and
            // loading happen afterwards in _getInstance.
            boolean result = generator.generator();
            if (!result) {
                throw new JavaCompilerException("generator failed...");
            }
        } else {
            throw new LoadException(" can not find suitable generator.");
        }
    }

    protected void reGenerateSDOParser(String serviceID)
        throws LoadException, GenerationException, JavaCompilerException {
        IGenerator generator = null;
        IMetaNode serviceStruct = this.structManager.getServiceMetaStruct(serviceID);
        boolean result = false;
        String fullJavaName = JavaFileNameManagerImpl.getInstance().getParserFullName(serviceID);
                
        int lastIndexOf = fullJavaName.lastIndexOf(".");
        String javaFileName = fullJavaName.substring(lastIndexOf + 1);

        // The SDO parser source is built from the service struct alone and named by the simple
        // class name, so a.b.FooParser gives FooParser.
        generator = GeneratorHelper.getSDOParser(serviceStruct, javaFileName);
        result = generator.generator();
        if (!result) {
            throw new JavaCompilerException("generator failed...");
        }
    }
    
    /**
     * One-shot completion flag per parser name. finish() only ever moves it from false to true,
     * and isFinish() can be read without holding the Condition's lock.
     */
    class Condition {
       private AtomicBoolean isfinish = new AtomicBoolean();
       public boolean isFinish() {
           return isfinish.get();
       }
       public void finish() {
           isfinish.compareAndSet(false, true);
       }
        
    }
}
