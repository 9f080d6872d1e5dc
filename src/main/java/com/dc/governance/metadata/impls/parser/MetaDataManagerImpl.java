/*
 * Reads the data store's metadata.xml into an id-keyed map, and reloads only when the bytes differ
 * from those of the last load. loadMetaData parses the bytes with dom4j and fills a new map
 * through the recursive read. It swaps in the map and the bytes only after the parse succeeds, so
 * a failed load keeps the previous entries. refresh compares the stored bytes with the store's
 * current content. getMetaData loads only when nothing was loaded yet, so MetaStructManagerImpl,
 * which calls refresh before it builds each tree, is what notices a changed file.
 */
package com.dc.governance.metadata.impls.parser;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaDataManager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads metadata.xml through the configured data store: every element with an id attribute is
 * one metadata entry holding all its attributes. It loads on first use, and again when the
 * content of metadata.xml has changed.
 */
public class MetaDataManagerImpl implements IMetaDataManager {
	private static MyLog log = MyLogHelper.getFactory().getLog(MetaDataManagerImpl.class);

	private static final MetaDataManagerImpl instance = new MetaDataManagerImpl();

	/**
	 * Volatile so getMetaData, which reads it without the lock, sees the map that a synchronized
	 * load published.
	 */
	private volatile Map<String, MetaDataImpl> metaDatas;

	/**
	 * Bytes of the last successful load; refresh compares them with the store's current content.
	 */
	private byte[] content;

	private MetaDataManagerImpl() {
	}

	public static IMetaDataManager getInstance() {
		return instance;
	}

	@Override
	public synchronized void loadMetaData() throws ReaderException, LoadException {
		// The store is asked again on every load, so a store swapped into Config is used from the
		// next load on.
		byte[] bytes = Config.getInstance().getDataStore().getMetaDataContent();
		Map<String, MetaDataImpl> map = new HashMap<String, MetaDataImpl>();
		try {
			Element root = new SAXReader().read(new ByteArrayInputStream(bytes)).getRootElement();
			read(root, map);
		} catch (DocumentException e) {
			throw new LoadException("metadata.xml is not well-formed", e);
		}
		// Assigned only after the whole document was read, so a parse failure leaves both fields
		// as they were.
		content = bytes;
		metaDatas = map;
		if (log.isDebugEnabled())
			log.debug("load " + map.size() + " metadata finished...");
	}

	/**
	 * Walks depth first and records an element before its children, so a later element with the
	 * same id replaces an earlier one. For example, a child with id A under a parent with id A
	 * leaves the child's attributes under A.
	 */
	private void read(Element element, Map<String, MetaDataImpl> map) {
		String id = element.attributeValue("id");
		if (id != null) {
			Properties attributes = new Properties();
			for (Iterator<Attribute> it = element.attributeIterator(); it.hasNext();) {
				Attribute attribute = it.next();
				// Keys keep the prefix of a qualified name, and the id attribute is stored too.
				attributes.setProperty(attribute.getQualifiedName(), attribute.getValue());
			}
			map.put(id, new MetaDataImpl(id, attributes));
		}
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			read(it.next(), map);
		}
	}

	/**
	 * Loads metadata.xml when it was not loaded yet or when its content has changed since.
	 */
	synchronized void refresh() throws ReaderException, LoadException {
		// Reads the full content from the store on every call and compares it byte for byte.
		if (metaDatas == null
				|| !Arrays.equals(content, Config.getInstance().getDataStore().getMetaDataContent())) {
			loadMetaData();
		}
	}

	@Override
	public IMetaData getMetaData(String metaDataID) {
		// A failed first load returns null, just as an unknown id does.
		if (metaDatas == null) {
			try {
				refresh();
			} catch (Exception e) {
				log.error("load metadata failed", e);
				return null;
			}
		}
		return metaDatas.get(metaDataID);
	}
}
