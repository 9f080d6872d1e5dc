/*
 * Reads mode.xml into lookup tables of store modes. Entries under metadata-mode become live
 * IDataStoreMode objects built from their class name and given properties from their attribute
 * children. Entries under channel-mode's package-mode and field-store-mode sections keep only the
 * class name, keyed by mode name. The single instance is published in a finally block, so if the
 * first load throws, that caller gets the exception, but later callers get the partly filled
 * instance. Reloading adds to the maps without clearing them, so entries absent from a new
 * document stay.
 */
package com.dc.governance.metadata.impls.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.storemode.StandardStoreModeImpl;
import com.dc.governance.metadata.interfaces.config.IDataStoreModeConfig;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataStoreModeConfigImpl implements IDataStoreModeConfig {
	/**
	 * Top-level element names, matched without regard to case.
	 */
	private static final String CHANNEL_MODE = "channel-mode";
	private static volatile IDataStoreModeConfig config = null;
	private static MyLog log = MyLogHelper.getFactory().getLog(DataStoreModeConfigImpl.class);
	private static final String METADATA_MODE = "metadata-mode";
	
	public static IDataStoreModeConfig getInstance() throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		if(config == null) {
			synchronized(DataStoreModeConfigImpl.class) {
				if(config == null) {
					IDataStoreModeConfig created = new DataStoreModeConfigImpl();
					try {
						created.reload();
					} finally {
						config = created;
					}
				}
			}
		}
		return config;
	}
	/**
	 * Maps field-store-mode names to class names, which are never loaded here.
	 */
	private Map<String, String> fieldStoreModes =  new HashMap<String,String>();
	
	/**
	 * Maps metadata-mode names to ready instances; a repeated name overwrites the earlier one.
	 */
	private Map<String, IDataStoreMode> metadataStoreImpls = new HashMap<String, IDataStoreMode>();
	private Map<String, String> packageStoreModes = new HashMap<String,String>();
	/**
	 * The raw channel-mode element, kept so callers can read it themselves; with several such
	 * elements the last one wins.
	 */
	private Node channel_mode;
	
	private DataStoreModeConfigImpl() {
	}

	@Override
	public IDataStoreMode geMetadataMode(String modeName) {
		// An unknown or null name yields a fresh StandardStoreModeImpl on every call; it is not
		// stored in the map.
		IDataStoreMode iDataStoreMode = metadataStoreImpls.get(modeName);
		if(iDataStoreMode == null) {
			iDataStoreMode = new StandardStoreModeImpl();
		}
		return iDataStoreMode;
	}
	
	public String getChannelMode(String modeName, String modeType) {
		// modeType must be non-null; only "package_mode" or "field_mode", in any case, select a
		// table, and anything else gives null.
		if(modeType.equalsIgnoreCase("package_mode")) {
			return this.packageStoreModes.get(modeName);
		}
		if(modeType.equalsIgnoreCase("field_mode")) {
			return this.fieldStoreModes.get(modeName);
		}
		return null;
	}
	
	public Node getChannelMode() {
		return this.channel_mode;
	}
	
	/**
	 * Only element children named package-mode or field-store-mode are read; text nodes and other
	 * elements are skipped.
	 */
	private void parseChannelNode(Node channelNode) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		NodeList children = channelNode.getChildNodes(); 
		for(int i =0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();
				if(nodeName.equalsIgnoreCase("package-mode"))
					parseMetaDataMode(child, "package_mode");
				else if(nodeName.equalsIgnoreCase("field-store-mode")) {
					parseMetaDataMode(child, "field_mode");
				}
			}
		}
	}
	
	
	@SuppressWarnings("rawtypes")
	private void parseMetaDataMode(Node metadataModeNode, String nodeType) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		NodeList children = metadataModeNode.getChildNodes(); 
		for(int i =0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				if(child.getNodeName().equalsIgnoreCase("mode")) {
					NamedNodeMap attributes = child.getAttributes();
					// Both the name and impl-class-name attributes must be present, since
					// getNamedItem returns null for a missing attribute.
					String modeName = attributes.getNamedItem("name").getNodeValue();
					String implClass = attributes.getNamedItem("impl-class-name").getNodeValue();
					// Package and field modes with a non-blank class only record the class name;
					// the else branch loads the class, creates it with its no-arg constructor and
					// casts it to IDataStoreMode.
					if(nodeType.equalsIgnoreCase("package_mode") && implClass != null && implClass.trim().length() > 0) {
						this.packageStoreModes.put(modeName, implClass);
					} else if(nodeType.equalsIgnoreCase("field_mode") && implClass != null && implClass.trim().length() > 0) {
						this.fieldStoreModes.put(modeName, implClass);
					} else {
						// An exception from here on stops the rest of this section, because reload
						// catches it only around the whole section.
						Class clazz = Class.forName(implClass);
						Object newInstance = clazz.newInstance();
						IDataStoreMode modeImpl = (IDataStoreMode)newInstance;
						setProperties(child, modeImpl);
						this.metadataStoreImpls.put(modeName, modeImpl);
					} 
				}
			}
		}
	}
	
	@Override
	public void reload() throws ParserConfigurationException, SAXException, IOException {
		String root = ESBConfig.getConfig().getInstallRoot();
		// A null or empty install root falls back to the process working directory.
		root = root == null || root.length() == 0 ? System.getProperty("user.dir") : root;
		String modeConfigPath = root + File.separator + "metadata";
		
		// If mode.xml is missing, FileNotFoundException goes to the caller; otherwise the stream
		// is closed whether parsing succeeds or not.
		InputStream in = new FileInputStream(new File(modeConfigPath, "mode.xml"));
		try {
			reload(in);
		} finally{
			in.close();
		}
		
	}

	@Override
	public void reload(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		// external entities and DTDs are never fetched
		builder.setEntityResolver(new EntityResolver() {
			// Every entity reference resolves to empty input.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = builder.parse(in);
		Element root = document.getDocumentElement();
		NodeList children = root.getChildNodes();
		// Only direct element children of the root are examined. Errors in a channel-mode section
		// are logged and errors in a metadata-mode section are printed, and in both cases only
		// that section is cut short.
		for(int i =0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = child.getNodeName();
				if(nodeName.equalsIgnoreCase(CHANNEL_MODE)) {
					this.channel_mode = child;
					try {
						parseChannelNode(child);
					} catch(Exception e) {
						log.error(e);
					}
				} else if(nodeName.equalsIgnoreCase(METADATA_MODE)) {
					try {
						parseMetaDataMode(child, METADATA_MODE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Each child element named "attribute", after trimming and in any case, must carry name and
	 * value attributes, which are passed on to setProperty in document order.
	 */
	private void setProperties(Node modeNode, IDataStoreMode modeImpl) {
		NodeList children = modeNode.getChildNodes();
		for(int i = 0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				if(child.getNodeName().trim().equalsIgnoreCase("attribute")) {
					NamedNodeMap attributes = child.getAttributes();
					String name = attributes.getNamedItem("name").getNodeValue();
					String value = attributes.getNamedItem("value").getNodeValue();
					modeImpl.setProperty(name, value);
					if(log.isDebugEnabled()) {
						log.debug("add property with name "+ name + " value "+value+" finish.");
					}
				}
			}
		}
	}
}
