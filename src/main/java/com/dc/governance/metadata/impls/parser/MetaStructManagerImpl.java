/*
 * Each public lookup passes build a label and a lambda that reads the structure bytes from the
 * current data store. build parses the bytes, refreshes the metadata manager and then turns the
 * root element into nodes recursively. The lambda runs inside build's try, so failures of the
 * store end up in a LoadException that names the structure. The result is never cached.
 */
package com.dc.governance.metadata.impls.parser;

import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.RequiredMetaDataNotExistException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dc.governance.metadata.interfaces.store.IDataStore;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;

/**
 * Reads the channel, service and service-system structures through the configured data store.
 * Every call builds a new tree: one element gives one node named with its qualified name and
 * carrying all its attributes, namespace declarations as xmlns attributes, and for a metadataid
 * its own copy of that metadata.
 */
public class MetaStructManagerImpl implements IMetaStructManager {

	private static final MetaStructManagerImpl instance = new MetaStructManagerImpl();

	private MetaStructManagerImpl() {
	}

	public static IMetaStructManager getInstance() {
		return instance;
	}

	@Override
	public IMetaNode getServiceMetaStruct(String serviceID) throws LoadException {
		// store() asks Config each time, so a data store swapped into Config is used by the next
		// call.
		return build("service " + serviceID, () -> store().getServiceMetaStruct(serviceID));
	}

	@Override
	public IMetaNode getServiceSystemMetaStruct(String serviceID, String systemID) throws LoadException {
		return build("service " + serviceID + " system " + systemID,
				() -> store().getServiceSystemMetaStruct(serviceID, systemID));
	}

	@Override
	public IMetaNode getChannelMetaStruct(String channelID, String serviceID) throws LoadException {
		return build("channel " + channelID + " service " + serviceID,
				() -> store().getChannelMetaStruct(channelID, serviceID));
	}

	private IDataStore store() {
		return Config.getInstance().getDataStore();
	}

	/**
	 * Lets the store read throw checked exceptions, which java.util.function.Supplier cannot.
	 */
	private interface StructContent {
		byte[] read() throws Exception;
	}

	private IMetaNode build(String struct, StructContent content) throws LoadException {
		try {
			// The structure is parsed before the metadata refresh, and the refresh comes before
			// any metadataid lookup in build(root).
			Element root = new SAXReader().read(new ByteArrayInputStream(content.read())).getRootElement();
			((MetaDataManagerImpl) MetaDataManagerImpl.getInstance()).refresh();
			return build(root);
		} catch (LoadException e) {
			// Passed on unchanged, so a missing-metadata error keeps its own cause instead of
			// being wrapped again.
			throw e;
		} catch (Exception e) {
			// The message names the structure, for example "load struct of service S1 system SYS1
			// failed".
			throw new LoadException("load struct of " + struct + " failed", e);
		}
	}

	private MetaNodeImpl build(Element element) throws LoadException {
		MetaNodeImpl node = new MetaNodeImpl(element.getQualifiedName());
		// Namespace declarations go in first; dom4j does not list them among the attributes, so
		// this loop is the only thing that keeps them on the node.
		for (Iterator<Namespace> it = element.declaredNamespaces().iterator(); it.hasNext();) {
			Namespace namespace = it.next();
			String prefix = namespace.getPrefix();
			node.addAttr(prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, namespace.getURI());
		}
		for (Iterator<Attribute> it = element.attributeIterator(); it.hasNext();) {
			Attribute attribute = it.next();
			node.addAttr(attribute.getQualifiedName(), attribute.getValue());
		}
		// The metadataid attribute also stays among the node's attributes.
		String metaDataID = element.attributeValue("metadataid");
		if (metaDataID != null) {
			// Null means an unknown id or a failed metadata load; both end in
			// RequiredMetaDataNotExistException.
			MetaDataImpl metaData = (MetaDataImpl) MetaDataManagerImpl.getInstance().getMetaData(metaDataID);
			if (metaData == null) {
				throw new LoadException(new RequiredMetaDataNotExistException(metaDataID));
			}
			// A per-node copy, so changes to this node's attributes do not reach the cached entry
			// or other nodes.
			node.setMetaData(metaData.copy());
		}
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			node.addChild(build(it.next()));
		}
		return node;
	}
}
