/*
 * Maps message types to the class names of their parser and packer generators, read from an XML
 * file when the class is first used. The static block loads metadata/preload.xml under the
 * configured install root through preload. preload fills two maps keyed by the lower-cased type,
 * and the two getters look names up there, so the caller's case does not matter. A file that
 * cannot be parsed is only logged, which leaves both maps empty and every lookup returning null.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GeneratorFactory {

	private static MyLog log = MyLogHelper.getFactory().getLog(GeneratorFactory.class);

	/**
	 * Lower-cased message type mapped to the parser generator class name; written by preload and
	 * read by getParserGenerator.
	 */
	private static HashMap<String, String> parserGenerators = new HashMap<String, String>();

	private static HashMap<String, String> packerGenerators = new HashMap<String, String>();

	/**
	 * Returns null for a type the file does not list; "FIX" and "fix" both find an entry that was
	 * stored from type="Fix".
	 */
	public static String getParserGenerator(String messageType) {
		String parserGenerator = null;
		if (parserGenerators.containsKey(messageType.toLowerCase())) {
			parserGenerator = parserGenerators.get(messageType.toLowerCase());
		}
		return parserGenerator;
	}

	public static String getPackerGenerator(String messageType) {
		String packerGenerator = null;
		if (packerGenerators.containsKey(messageType.toLowerCase())) {
			packerGenerator = packerGenerators.get(messageType.toLowerCase());
		}
		return packerGenerator;
	}

	/**
	 * Each direct child of the root is one entry, stored only when type, parser_generator and
	 * packer_generator are all non-blank; a repeated type overwrites the earlier names. Nothing is
	 * cleared first, so a second call adds to the maps.
	 */
	public static void preload(File metadataPreLoad) throws DocumentException {
		if (log.isInfoEnabled()) {
			log.info("begin to load all generator class from file "
					+ metadataPreLoad.getAbsolutePath());
		}
		SAXReader reader = new SAXReader();
		Document doc = reader.read(metadataPreLoad);
		Element root = doc.getRootElement();
		List<Element> children = root.elements();
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			String type = child.attributeValue(TYPE);
			String parser_generator = child
					.attributeValue(PARSER_GENERATOR);
			String packer_generator = child
					.attributeValue(PACKER_GENERATOR);
			if (isValid(type) && isValid(parser_generator)
					&& isValid(packer_generator)) {
				parserGenerators.put(type.toLowerCase(), parser_generator);
				packerGenerators.put(type.toLowerCase(), packer_generator);
				if (log.isInfoEnabled()) {
					log.info("add package type " + type
							+ " with parser_generator [" + parser_generator
							+ "]; packer_generator [" + packer_generator + "];");
				}
			}
		}
	}

	private static boolean isValid(String value) {
		if (value != null && value.trim().length() > 0) {
			return true;
		}
		return false;
	}

	private static final String PARSER_GENERATOR = "parser_generator";

	private static final String PACKER_GENERATOR = "packer_generator";

	private static final String TYPE = "type";
	
	static {
		// Static initializers run in textual order, so the maps above already exist when preload
		// fills them.
		File file = new File(ESBConfig.getConfig().getInstallRoot()
				+ "/metadata", "preload.xml");
		try {
			GeneratorFactory.preload(file);
		} catch (DocumentException e) {
			log
					.error("load file " + file.getAbsolutePath()
							+ " failed.", e);
		}
	}

}
