/*
 * Parses every .xml service definition in the install's metadata directory when constructed. For
 * each service it walks the request and response node trees and fills four maps keyed
 * "request_<svc>" or "response_<svc>". SDORootXpath and SDORootArrayXpath map lowercased metadata
 * IDs to full node-name paths. midXpath and midArrayXpath are their inverses, built afterwards by
 * reversal. After construction the maps are only read through the getters, and getInstance hands
 * out one lazily created shared instance.
 */
package com.dc.governance.metadata.sdo;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ServiceDefinitionContainer {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceDefinitionContainer.class);

	private static ServiceDefinitionContainer instance = null;
	private int nodeType = ESBConfig.getConfig().getNodeType();

	private IMetaStructManager structManager = MetaStructManagerImpl.getInstance();

	private String metadataPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "metadata";

	/**
	 * Per service key, maps a lowercased node path to a metadata ID; it is the inverse of
	 * SDORootXpath.
	 */
	private Map<String, Map<String, String>> midXpath = new HashMap<String, Map<String, String>>();

	/**
	 * Per service key, maps a lowercased metadata ID to a full node-name path for non-array nodes.
	 */
	private Map<String, Map<String, String>> SDORootXpath = new HashMap<String, Map<String, String>>();

	private Map<String, Map<String, String>> midArrayXpath = new HashMap<String, Map<String, String>>();

	/**
	 * Per service key, maps a lowercased metadata ID to a full node path for array nodes;
	 * midArrayXpath holds its inverse.
	 */
	private Map<String, Map<String, String>> SDORootArrayXpath = new HashMap<String, Map<String, String>>();

	/**
	 * Creates the shared instance on first use under a class lock, so the definition files are
	 * parsed once. The constructor is public, so calling it directly parses them again into a
	 * separate instance.
	 */
	public static ServiceDefinitionContainer getInstance() {
		if (instance == null) {
			synchronized (ServiceDefinitionContainer.class) {
				if (instance == null) {
					instance = new ServiceDefinitionContainer();
				}
			}
		}
		return instance;
	}

	/**
	 * 作用：获取某个服务 节点路径——元数据ID所对应的Map
	 */
	public Map<String, String> getMidXpathByService(String serviceName) {
		// Each getter returns the internal map itself, or null for a service key that was never
		// loaded.
		return midXpath.get(serviceName);
	}
    /**
     * 作用：获取某个服务 元数据ID——节点全路径所对应的Map
     */
	public Map<String, String> getSDORootXpathByService(String serviceName) {
		return SDORootXpath.get(serviceName);
	}
    /**
     * 作用：获取某个服务数组节点 节点路径——元数据ID所对应的Map
     */
	public Map<String, String> getMidArrayXpathByService(String serviceName) {
		return midArrayXpath.get(serviceName);
	}
    /**
     * 作用：获取某个服务数组节点 元数据ID——节点全路径所对应的Map
     */
	public Map<String, String> getSDORootArrayXpathByService(String serviceName) {
		return SDORootArrayXpath.get(serviceName);
	}

	public ServiceDefinitionContainer() {
		loadServiceDefinition();
	}

	/**
	 * Loads the request and then the response of each definition; a LoadException for one service
	 * is logged and the remaining services still load.
	 */
	private void loadServiceDefinition() {
		List<String> definitions = collectServiceDefinition();
		for (String svc : definitions) {
			try {
				IMetaNode serviceStruct = structManager.getServiceMetaStruct(svc);
				buildXpath(svc, findNodeWithNodeName("request", serviceStruct), false);
				buildXpath(svc, findNodeWithNodeName("response", serviceStruct), true);
			} catch (LoadException e) {
				if (log.isErrorEnabled()) {
					log.error("解析" + svc + "服务定义文件出现异常", e);
				}
			}
		}
	}

	/**
	 * Builds paths from metadata IDs only: a node without metadata adds no segment, but its
	 * children are still visited. Array nodes go into midArrayXpath and other nodes into
	 * normalmap, each mapped to the lowercased ID.
	 */
	private void _midTraversal(IMetaNode node, String parentPath, Map normalmap, String serviceName) {
		parentPath = parentPath.equals("/") ? "" : parentPath;
		IMetaData metaData = node.getMetaData();
		String thePath = parentPath;
		if (metaData != null) {
			String metaDataID = metaData.getMetaDataID();
			thePath = parentPath + '/' + metaDataID;
			String attribute = metaData.getAttribute("type");
			if (attribute != null && attribute.equalsIgnoreCase("array")) {
				Map<String, String> arrayXpath = midArrayXpath.get(serviceName);
				if (arrayXpath == null) {
					arrayXpath = new HashMap<String, String>();
					midArrayXpath.put(serviceName, arrayXpath);
				}
				arrayXpath.put(thePath, metaDataID.toLowerCase());
			} else {
				normalmap.put(thePath, metaDataID.toLowerCase());
			}
		}
		List<IMetaNode> children = node.getChildren();
		if (children.size() == 0) {
			return;
		}
		for (IMetaNode iMetaNode : children) {
			_midTraversal(iMetaNode, thePath, normalmap, serviceName);

		}

	}

	/**
	 * Builds paths from node names, so nodes without metadata still add a segment but get no
	 * entry, and a later node with the same ID overwrites an earlier one. For example, body > acct
	 * (array, ID ACCT) > amt (ID AMT) gives the array entry "acct"→"/body/acct" and the field
	 * entry "amt"→"/body/acct/amt".
	 */
	private void _sdoRootTraversal(IMetaNode node, String parentPath, String serviceName) {
		parentPath = parentPath.equals("/") ? "" : parentPath;
		IMetaData metaData = node.getMetaData();
		String thePath = parentPath + "/" + node.getMetaNodeName();
		if (metaData != null) {
			String metaDataID = metaData.getMetaDataID();
			String attribute = metaData.getAttribute("type");
			if (attribute != null && attribute.equalsIgnoreCase("array")) {
				Map<String, String> arrayXpath = SDORootArrayXpath.get(serviceName);
				if (arrayXpath == null) {
					arrayXpath = new HashMap<String, String>();
					SDORootArrayXpath.put(serviceName, arrayXpath);
				}
				arrayXpath.put(metaDataID.toLowerCase(), thePath);
			} else {
				Map<String, String> normalmap = SDORootXpath.get(serviceName);
				if (normalmap == null) {
					normalmap = new HashMap<String, String>();
					SDORootXpath.put(serviceName, normalmap);
				}
				normalmap.put(metaDataID.toLowerCase(), thePath);
			}
		}
		List<IMetaNode> children = node.getChildren();
		if (children.size() == 0) {
			return;
		}
		for (IMetaNode iMetaNode : children) {
			_sdoRootTraversal(iMetaNode, thePath, serviceName);

		}

	}

	/**
	 * The root maps must be built first, because reverseSDORootXpath derives the mid maps from
	 * them.
	 */
	private void buildXpath(String serviceName, IMetaNode respStruct, boolean isResponse) {
		if(isResponse){
			serviceName = "response_"+serviceName;
		}else{
			serviceName = "request_"+serviceName;
		}
		buildSDORootXpath(respStruct, serviceName);
		reverseSDORootXpath(serviceName);

	}

	private void reverseSDORootXpath(String serviceName) {
		midXpath.put(serviceName, reverseMap(SDORootXpath.get(serviceName)));
		midArrayXpath.put(serviceName, reverseMap(SDORootArrayXpath.get(serviceName)));

	}

	/**
	 * Swaps keys and values, lowercasing the path. A null map gives an empty one, so the mid maps
	 * exist for every loaded service key even when it has no mapped nodes.
	 */
	private Map<String, String> reverseMap(Map<String,String> sourceMap) {
		Map<String, String> map = new HashMap<String, String>();
		if(sourceMap != null){
			Set<Entry<String, String>> entrySet = sourceMap.entrySet();
			Iterator<Entry<String, String>> iterator = entrySet.iterator();
			while(iterator.hasNext()){
				Entry<String, String> entry = iterator.next();
				map.put(entry.getValue().toLowerCase(), entry.getKey());
			}
		}
		return map;
	}

	/**
	 * Traverses from the given node itself with an empty parent path and returns the filled
	 * non-array map; a null node gives an empty map.
	 */
	private Map<String, String> buildMidXpath(IMetaNode reqStruct, String serviceName) {
		Map<String, String> nornalMap = new HashMap<String, String>();
		if (reqStruct != null) {
			_midTraversal(reqStruct, "", nornalMap, serviceName);
		}
		
		return nornalMap;

	}

	/**
	 * Only the first child of the request or response node is traversed, so its name becomes the
	 * first path segment; a null node or one without children adds nothing.
	 */
	private void buildSDORootXpath(IMetaNode reqStruct, String serviceName) {
		if (reqStruct != null) {
			List<IMetaNode> childs = reqStruct.getChildren();
			if (childs == null || childs.size() <= 0) {
				return;
			} else {
				_sdoRootTraversal(childs.get(0), "", serviceName);
			}

		}

	}

	/**
	 * Searches depth-first, each node before its children, for the first node whose name equals
	 * nodeName exactly, and returns null when none is found.
	 */
	public IMetaNode findNodeWithNodeName(String nodeName, IMetaNode struct) {
		IMetaNode des = null;
		if (struct == null) {
			return des;
		}
		String metaNodeName = struct.getMetaNodeName();
		if (metaNodeName.equals(nodeName)) {
			des = struct;
		} else {
			List<IMetaNode> children = struct.getChildren();
			for (int i = 0; i < children.size(); i++) {
				IMetaNode child = children.get(i);
				des = findNodeWithNodeName(nodeName, child);
				if (des != null) {
					return des;
				}
			}
		}
		return des;

	}

	/**
	 * Lists service names from the .xml files in the metadata directory, or returns an empty list
	 * if the directory is missing or has no such file. A name that splits into two parts on '_'
	 * gives its second part up to the first dot, so "x_SVC.xml" gives "SVC". A name with three
	 * parts gives everything between the first '_' and the last dot, so "x_SVC_v2.xml" gives
	 * "SVC_v2". Other names are skipped.
	 */
	private List<String> collectServiceDefinition() {
		List<String> list = new ArrayList<String>();
		File metaFile = new File(metadataPath);
		if (!metaFile.exists()) {
			return list;
		}
		String[] files = metaFile.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		if (files == null || files.length <= 0) {
			return list;
		}

		for (String file : files) {
			String[] split = file.split("_");
			if (split == null) {
				continue;
			}

			if (split.length == 2 || split.length == 3) {
				String service;
				if (split.length == 2) {
					service = split[1].split("\\.")[0];
					list.add(service);
				} else {
					service = file.substring(file.indexOf('_') + 1, file.lastIndexOf('.'));
					list.add(service);

				}
			}

		}

		return list;

	}
}
