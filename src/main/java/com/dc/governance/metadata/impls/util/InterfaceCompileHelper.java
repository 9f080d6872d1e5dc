/*
 * Writes settings built from the given paths into the shared ESBConfig, then regenerates a channel
 * parser, a service packer or a service cast regulation. Afterwards it removes the "jar"
 * subdirectory under destPath. In the parser and packer paths, the configuration is set and the
 * metadata loaded before regeneration runs. The configuration is global state reached through
 * ESBConfig.setRoot and getConfig, so each call overwrites the settings left by the previous one.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.esb.monitor.impls.server.InvokerUtil;
import com.dc.governance.metadata.impls.generator.RegulationEngine;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaDataManagerImpl;
import com.dc.governance.metadata.interfaces.exception.CastExcetpion;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.parser.IMetaDataManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;

public class InterfaceCompileHelper
{
    /**
     * Points the configuration root and install_root at interfacePath, with destPath as the output
     * directory and libPath as the compile classpath. It then regenerates the parser for the given
     * channel and service pair.
     */
    public static void compileParser(String channelID, String serviceID, String nodeType, String metadataPath,
                                     String interfacePath, String destPath, String libPath, boolean regenerator)
                                                                                                                throws JavaCompilerException,
                                                                                                                LoadException,
                                                                                                                GenerationException
    {
        ESBConfig.setRoot(interfacePath);
        ESBConfig config = ESBConfig.getConfig();
        config.setPoperValue("node.type", nodeType);
        config.setPoperValue("destDir", destPath);
        config.setPoperValue("metadata.compile.classpath", libPath);
        // The data store type is always fixed to "file" here, whatever the caller passes.
        config.setPoperValue("data.store.type", "file");
        config.setPoperValue("metadataPath", metadataPath);
        config.setPoperValue("install_root", interfacePath);
        try
        {
            IMetaDataManager metaManager = MetaDataManagerImpl.getInstance();
            metaManager.loadMetaData();
        } catch (ReaderException e)
        {
            e.printStackTrace();
        }
        ((ParserManagerImpl) ParserManagerImpl.getInstance()).reGenerateChannelParser(channelID, serviceID);
        // There is no finally block, so the jar directory is removed only when regeneration
        // returns normally.
        delete(destPath);
    }

    /**
     * Follows the same steps as compileParser, but regenerates the packer for the serviceID and
     * systemID pair.
     */
    public static void compilePacker(String serviceID, String systemID, String nodeType, String metadataPath,
                                     String interfacePath, String destPath, String libPath, boolean regenerator)
                                                                                                                throws JavaCompilerException,
                                                                                                                LoadException,
                                                                                                                GenerationException
    {
        ESBConfig.setRoot(interfacePath);
        ESBConfig config = ESBConfig.getConfig();
        config.setPoperValue("node.type", nodeType);
        config.setPoperValue("destDir", destPath);
        config.setPoperValue("metadata.compile.classpath", libPath);
        config.setPoperValue("data.store.type", "file");
        config.setPoperValue("metadataPath", metadataPath);
        config.setPoperValue("install_root", interfacePath);
        try
        {
            IMetaDataManager metaManager = MetaDataManagerImpl.getInstance();
            metaManager.loadMetaData();
        } catch (ReaderException e)
        {
            e.printStackTrace();
        }
        ((PackerManagerImpl) PackerManagerImpl.getInstance()).reGenerateServicePacker(serviceID, systemID);
        delete(destPath);
    }

    /**
     * Uses destPath as both root and install_root. It sets no node type, metadata path or store
     * type and loads no metadata before running the RegulationEngine.
     */
    public static void compileServiceCastRegulation(String serviceName, String srcFile, String destPath, String libPath)
                                                                                                                        throws CastExcetpion
    {
        ESBConfig.setRoot(destPath);
        ESBConfig config = ESBConfig.getConfig();
        config.setPoperValue("destDir", destPath);
        config.setPoperValue("install_root", destPath);
        config.setPoperValue("metadata.compile.classpath", libPath);
        // The thread-local value is destPath/jar, the same directory that delete removes once
        // generation finishes.
        InvokerUtil.setThreadLocalValue(destPath + File.separatorChar + "jar");
        RegulationEngine gen = new RegulationEngine(serviceName, srcFile, destPath);
         gen.generator();
        delete(destPath);
    }

    // Removes the temporary "jar" directory below the given path
    private static void delete(String filePath)
    {
        deleteFile(new File(filePath + File.separatorChar + "jar"));
    }

    /**
     * Deletes depth-first: nested directories are emptied before their own delete, and plain files
     * are deleted directly. The boolean results of delete are ignored, so a failed removal leaves
     * entries in place.
     */
    private static void deleteFile(File file)
    {
        if (file.exists())
        {
            File[] listFiles = file.listFiles();
            for (File ff : listFiles)
            {
                if (ff.isDirectory())
                    deleteFile(ff);
                else
                    ff.delete();
            }
            // Runs after the loop because File.delete removes a directory only once it is empty.
            file.delete();
        }
    }

    /**
     * Sample run with fixed Windows paths and node type "1".
     */
    public static void main(String[] args) throws GenerationException, LoadException, JavaCompilerException
    {
        compileParser("JournalChannel_QueryJournalInfo", "QueryJournalInfo", "1", "F:\\user01\\metadata",
                      "F:\\user01\\out_config", "F:\\test", "F:\\ESB\\server\\lib", true);
    }
}
