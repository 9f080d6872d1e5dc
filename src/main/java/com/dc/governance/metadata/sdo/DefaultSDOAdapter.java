/*
 * Rewrites the keys of a service data object for the current service, using path maps that
 * ServiceDefinitionContainer prepared under a "request_" or "response_" service key.
 * transferMidXPath turns node paths into paths of metadata IDs, and transferSDORootXpath turns
 * metadata IDs into full node paths. Each public method first loads its maps into this object's
 * fields. It then builds a new object by walking the source's keys and recursing into lists,
 * adding an index for each element. The private build methods read those fields, so they work only
 * after the matching transfer method has set them.
 */
package com.dc.governance.metadata.sdo;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.governance.metadata.impls.SDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultSDOAdapter implements ISDOAdapter {

	/**
	 * Node path to metadata ID for non-array nodes of the current service; transferMidXPath
	 * replaces it on each call, as it does midArrayXpath for array nodes.
	 */
	Map<String, String> midXpath;

	Map<String, String> midArrayXpath;

	/**
	 * Metadata ID to full node path for the current service; transferSDORootXpath replaces it on
	 * each call, as it does sdoRootArrayXpath for array nodes.
	 */
	Map<String, String> sdoRootXpath;

	Map<String, String> sdoRootArrayXpath;

	@Override
	public IServiceDataObject transferMidXPath(IBaseContext context, IServiceDataObject sourceSDO) {
		ServiceDefinitionContainer instance = ServiceDefinitionContainer.getInstance();

		String serviceName = getCurrentService(context);
		// The container keys its maps by direction plus service name, so a reply and a request of
		// the same service use different maps.
		if (checkIsReply(context)) {
			serviceName = "response_" + serviceName;
		} else {
			serviceName = "request_" + serviceName;
		}
		midXpath = instance.getMidXpathByService(serviceName);
		midArrayXpath = instance.getMidArrayXpathByService(serviceName);

		IServiceDataObject destSDO = DataFactory.newServiceDataObject();
		// A CloneNotSupportedException is only printed, and the possibly partial destSDO is still
		// returned.
		try {
			buildMidSDO(sourceSDO, destSDO);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return destSDO;
	}

	@Override
	public IServiceDataObject transferSDORootXpath(IBaseContext context, IServiceDataObject sourceSDO) {
		ServiceDefinitionContainer instance = ServiceDefinitionContainer.getInstance();

		String serviceName = getCurrentService(context);
		if (checkIsReply(context)) {
			serviceName = "response_" + serviceName;
		} else {
			serviceName = "request_" + serviceName;
		}
		sdoRootXpath = instance.getSDORootXpathByService(serviceName);
		sdoRootArrayXpath = instance.getSDORootArrayXpathByService(serviceName);

		IServiceDataObject destSDO = DataFactory.newServiceDataObject();
		try {
			buildSDORootSDO(sourceSDO, destSDO);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return destSDO;
	}

	/**
	 * Copies each top-level entry. Scalars whose path is in midXpath go to the compiled
	 * metadata-ID path, and lists with an array ID are expanded element by element. Anything
	 * unmapped keeps its original key.
	 */
	private void buildMidSDO(IServiceDataObject sourceSDO, IServiceDataObject destSDO) throws CloneNotSupportedException {
		HashMap map = ((SDO) sourceSDO).getMap();
		Set keySet = map.keySet();
		Iterator iterator = keySet.iterator();

		while (iterator.hasNext()) {
			String next = (String) iterator.next();
			Object value = sourceSDO.get(next);
			if (value instanceof List) {
				List<IServiceDataObject> list = (List<IServiceDataObject>) value;
				String arrayMeta = midArrayXpath.get(next);
				if (arrayMeta != null && arrayMeta.trim().length() > 0) {
					// The array's path is rebuilt from its ancestors only, and then its array ID
					// is appended. For example, key "/body/acct" with "/body" mapped to "bd" and
					// array ID "ac" gives "/bd/ac".
					String arrayXpath = compileXpath(next.substring(0, next.lastIndexOf('/')));
					buildMidArraySDO(list, destSDO, next, arrayXpath + '/' + arrayMeta);
				} else {
					destSDO.set(next, value);
				}
			} else {
				String metadata = midXpath.get(next);
				if (metadata != null) {
					String xpath = compileXpath(next);
					destSDO.set(xpath, value);
				} else {
					destSDO.set(next, value);
				}
			}

		}
	}

	/**
	 * Walks from the full path up through each ancestor prefix, collecting the metadata ID of
	 * every prefix found in midXpath, then joins them root first. For example, "/body/cust/name"
	 * with "/body"→"bd" and "/body/cust/name"→"nm" but no entry for "/body/cust" gives "/bd/nm".
	 * Returns "" when no prefix is mapped.
	 */
	private String compileXpath(String next) {
		List<String> metaArray = new ArrayList<String>();
		while (next.indexOf('/') != -1) {
			if (next != null && next.trim().length() > 0) {
				String metadata = midXpath.get(next);
				if (metadata != null && metadata.trim().length() > 0) {
					metaArray.add(metadata);
				}
			}
			next = next.substring(0, next.lastIndexOf('/'));
		}
		String xpath = "";
		for (int i = metaArray.size() - 1; i >= 0; i--) {
			String array_element = metaArray.get(i);
			xpath += '/' + array_element;
		}
		return xpath;
	}

	/**
	 * Writes each element's fields under metaPath plus "[index]". For the lookup, field keys are
	 * appended directly to parentXpath, the array's source path, so they must carry their own
	 * leading separator. Fields or nested lists with no mapping are not copied. For example, with
	 * metaPath "/bd/ac", a field of the second element mapped to "amt" is set at "/bd/ac[1]/amt".
	 */
	private void buildMidArraySDO(List<IServiceDataObject> tempList, IServiceDataObject destSDO, String parentXpath, String metaPath) throws CloneNotSupportedException {
		int arrayIndex = 0;
		for (IServiceDataObject sdo : tempList) {
			metaPath += "[" + arrayIndex++ + "]";
			HashMap map = ((SDO) sdo).getMap();
			Set keySet = map.keySet();
			Iterator iterator = keySet.iterator();

			while (iterator.hasNext()) {
				String next = (String) iterator.next();
				Object value = sdo.get(next);
				if (value instanceof List) {
					List<IServiceDataObject> list = (List<IServiceDataObject>) value;
					String arrayMeta = midArrayXpath.get(parentXpath + next);
					if (arrayMeta != null && arrayMeta.trim().length() > 0) {
						buildMidArraySDO(list, destSDO, parentXpath + next, metaPath + '/' + arrayMeta);
					}
				} else {
					String metadata = midXpath.get(parentXpath + next);
					if (metadata != null) {
						destSDO.set(metaPath + '/' + metadata, value);
					}
				}
			}
			// Strips the "[index]" just added, so the next element starts again from the unindexed
			// path.
			metaPath = metaPath.substring(0, metaPath.lastIndexOf('['));
		}

	}


	/**
	 * Drops every bracketed index, pairing each '[' with the first ']' left in the string, so
	 * "/a[0]/b[12]/c" becomes "/a/b/c".
	 */
	protected String removeIndex(String xpath) {
		int idx;
		String parentPath;
		int endidx;
		while ((idx = xpath.indexOf("[")) != -1) {
			parentPath = xpath.substring(0, idx);
			endidx = xpath.indexOf("]");
			xpath = parentPath + xpath.substring(endidx + 1);
		}

		return xpath;

	}

	/**
	 * Uses only the last segment of each key as the metadata ID; the container stores IDs
	 * lowercased, so only lowercase segments match. Unmatched scalars keep their key, and every
	 * list goes to buildSDORootArray with the array's full node path.
	 */
	private void buildSDORootSDO(IServiceDataObject dataObj, IServiceDataObject destSDO) throws CloneNotSupportedException {
		HashMap map = ((SDO) dataObj).getMap();
		Set keySet = map.keySet();
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String next = (String) iterator.next();
			Object value = dataObj.get(next);
			if (value instanceof List) {
				List<IServiceDataObject> list = (List<IServiceDataObject>) value;
				String metadata = next.substring(next.lastIndexOf("/") + 1, next.length());
				String arrayPath = sdoRootArrayXpath.get(metadata);
				buildSDORootArray(list, arrayPath, destSDO, metadata);
			} else {
				String metadata = next.substring(next.lastIndexOf("/") + 1, next.length());
				String xpath = sdoRootXpath.get(metadata);
				if (xpath != null) {
					destSDO.set(xpath, value);
				} else {
					destSDO.set(next, value);
				}
			}
		}
	}

	/**
	 * Places each element under parentXpath plus "[index]". A field's place inside the element is
	 * its full node path minus the enclosing array's full node path. For example, array "ac" at
	 * "/body/acct" and field "amt" at "/body/acct/amt" give "/body/acct[0]/amt" for the first
	 * element. Both IDs must be present in the maps, because substring is called on the looked-up
	 * paths.
	 */
	private void buildSDORootArray(List<IServiceDataObject> tempList, String parentXpath, IServiceDataObject destSDO, String arrayMeta) throws CloneNotSupportedException {
		int arrayIndex = 0;
		for (IServiceDataObject sdo : tempList) {
			parentXpath += "[" + arrayIndex++ + "]";
			HashMap map = ((SDO) sdo).getMap();
			Set keySet = map.keySet();
			Iterator iterator = keySet.iterator();

			while (iterator.hasNext()) {
				String next = (String) iterator.next();
				Object value = sdo.get(next);
				String metadata;
				String currentXpath;
				String lastXpath;
				String middleXpath;
				if (value instanceof List) {
					List<IServiceDataObject> list = (List<IServiceDataObject>) value;
					metadata = next.substring(next.lastIndexOf("/") + 1, next.length());
					currentXpath = sdoRootArrayXpath.get(metadata);
					lastXpath = sdoRootArrayXpath.get(arrayMeta);
					// arrayMeta names the array that encloses the current element's fields. It is
					// switched to the nested array for the recursive call and restored afterwards,
					// so later fields of this element still subtract the outer array's path.
					String tempMeta = arrayMeta;
					middleXpath = currentXpath.substring(lastXpath.length());
					arrayMeta = next.substring(next.lastIndexOf("/") + 1, next.length());
					buildSDORootArray(list, parentXpath + middleXpath, destSDO, arrayMeta);
					arrayMeta = tempMeta;
				} else {
					metadata = next.substring(next.lastIndexOf("/") + 1, next.length());
					currentXpath = sdoRootXpath.get(metadata);
					lastXpath = sdoRootArrayXpath.get(arrayMeta);
					middleXpath = currentXpath.substring(lastXpath.length());
					destSDO.set(parentXpath + middleXpath, value);
				}
			}
			// Removes this element's index before moving to the next element.
			parentXpath = parentXpath.substring(0, parentXpath.lastIndexOf('['));
		}
	}

	/**
	 * A missing isReply value counts as a request, and a non-Boolean value fails the cast.
	 */
	private boolean checkIsReply(IBaseContext context) {
		Object reply = context.getLocalizedValue("isReply");
		return reply == null ? false : (Boolean) reply;
	}

	/**
	 * Prefers proxy_current_service and falls back to immuneServiceid.
	 */
	private String getCurrentService(IBaseContext context) {
		String proxy_current_service = context.getDelocalizedValue("proxy_current_service");
		if (proxy_current_service != null) {
			return proxy_current_service;
		}
		return context.getDelocalizedValue("immuneServiceid");
	}

}
