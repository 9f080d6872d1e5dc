/*
 * Holds parsed WSDL pieces in memory for the whole process. Bindings, messages, port types,
 * services and namespace prefixes are filed by WSDL namespace, type definitions and type elements
 * by type namespace, and addTypeNamespace links a WSDL namespace to its type namespace. Each add
 * method fetches or creates the inner table for the namespace, stores the item under its own name
 * or prefix, and puts the table back; each get method looks up that inner table. Callers can chain
 * lookups, for example getTypeNameSpace of a WSDL namespace, then getComplexType or getTypeElement
 * with the result.
 */
package com.dc.governance.metadata.impls.store;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.wsdl.WSDLBinding;
import com.dc.governance.metadata.impls.wsdl.WSDLMessage;
import com.dc.governance.metadata.impls.wsdl.WSDLNameSpaceItem;
import com.dc.governance.metadata.impls.wsdl.WSDLPortType;
import com.dc.governance.metadata.impls.wsdl.WSDLService;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeDefine;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeElement;
import com.dc.governance.metadata.interfaces.store.IWSDLStore;

import java.util.Hashtable;

/**
 * WSDLStore的实现类
 */
public class WSDLStoreImpl implements IWSDLStore {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			WSDLStoreImpl.class);

	private static IWSDLStore store = null;

	/**
	 * Double-checked creation, so every caller shares the same tables.
	 */
	public static IWSDLStore getInstance() {
		if (store == null) {
			synchronized (WSDLStoreImpl.class) {
				if (store == null) {
					store = new WSDLStoreImpl();
				}
			}
		}
		return store;
	}

	/**
	 * 命名空间
	 */
	private Hashtable<String, Hashtable<String, WSDLNameSpaceItem>> namespaces = new Hashtable<String, Hashtable<String, WSDLNameSpaceItem>>();

	/**
	 * 类型命名空间
	 */
	private Hashtable<String, String> typesNamespaces = new Hashtable<String, String>();

	/**
	 * 类型定义
	 */
	private Hashtable<String, Hashtable<String, WSDLTypeDefine>> typesDefine = new Hashtable<String, Hashtable<String, WSDLTypeDefine>>();
	/**
	 * 类型元素
	 */
	private Hashtable<String, Hashtable<String, WSDLTypeElement>> typeElements = new Hashtable<String, Hashtable<String, WSDLTypeElement>>();

	/**
	 * 消息定义
	 */
	private Hashtable<String, Hashtable<String, WSDLMessage>> messages = new Hashtable<String, Hashtable<String, WSDLMessage>>();

	/**
	 * 端口定义
	 */
	private Hashtable<String, Hashtable<String, WSDLPortType>> porttypes = new Hashtable<String, Hashtable<String, WSDLPortType>>();

	/**
	 * 服务绑定定义
	 */
	private Hashtable<String, Hashtable<String, WSDLBinding>> bindings = new Hashtable<String, Hashtable<String, WSDLBinding>>();

	/**
	 * 服务定义
	 */
	private Hashtable<String, Hashtable<String, WSDLService>> services = new Hashtable<String, Hashtable<String, WSDLService>>();

	private WSDLStoreImpl() {
	}

	@Override
	public void addBinding(String wsdlNameSpace, WSDLBinding wsdlbinding) {
		Hashtable<String, WSDLBinding> binding = bindings.get(wsdlNameSpace);
		if (binding == null) {
			binding = new Hashtable<String, WSDLBinding>();
		}
		String bindingName = wsdlbinding.getBindingName();
		// A binding whose name is already in the namespace replaces the earlier one. Hashtable
		// rejects null keys and values, so a null namespace or a null binding name throws
		// NullPointerException.
		binding.put(bindingName, wsdlbinding);
		// Putting the table back is what registers a newly created table; for an existing one it
		// stores the same object again.
		bindings.put(wsdlNameSpace, binding);
		if (log.isDebugEnabled()) {
			log.debug("add binding named " + bindingName + " to "
					+ wsdlNameSpace + " finished...");
		}
	}

	@Override
	public void addDefineType(String typeNameSpace, WSDLTypeDefine complexType) {
		Hashtable<String, WSDLTypeDefine> complextypes = typesDefine
				.get(typeNameSpace);
		if (complextypes == null) {
			complextypes = new Hashtable<String, WSDLTypeDefine>();
		}
		String name = complexType.getName();
		// With the type namespace as outer key, a type of the same name in two type namespaces is
		// kept twice, once under each.
		complextypes.put(name, complexType);
		typesDefine.put(typeNameSpace, complextypes);
		if (log.isDebugEnabled()) {
			log.debug("add complextype named " + name + " to " + typeNameSpace
					+ " finished...");
		}
	}

	@Override
	public void addMessage(String wsdlNameSpace, WSDLMessage message) {
		Hashtable<String, WSDLMessage> messageSet = messages
				.get(wsdlNameSpace);
		if (messageSet == null) {
			messageSet = new Hashtable<String, WSDLMessage>();
		}
		String name = message.getName();
		messageSet.put(name, message);
		messages.put(wsdlNameSpace, messageSet);
		if (log.isDebugEnabled()) {
			log.debug("add message named " + name + " to " + wsdlNameSpace
					+ " finished...");
		}
	}

	@Override
	public void addNamesapce(String wsdlnamespace, WSDLNameSpaceItem nameSpace) {
		Hashtable<String, WSDLNameSpaceItem> spaceSet = namespaces
				.get(wsdlnamespace);
		if (spaceSet == null) {
			spaceSet = new Hashtable<String, WSDLNameSpaceItem>();
		}
		// Namespace items are filed by their prefix, so two declarations of one prefix in the same
		// WSDL namespace keep only the later one.
		String profix = nameSpace.getProfix();
		spaceSet.put(profix, nameSpace);
		namespaces.put(wsdlnamespace, spaceSet);
		if (log.isDebugEnabled()) {
			log.debug("add namespace named " + profix + " to " + wsdlnamespace
					+ " finished...");
		}
	}

	@Override
	public void addPortType(String wsdlNameSpace, WSDLPortType portType) {
		Hashtable<String, WSDLPortType> portTypeSet = porttypes
				.get(wsdlNameSpace);
		if (portTypeSet == null) {
			portTypeSet = new Hashtable<String, WSDLPortType>();
		}
		String portTypeName = portType.getPortTypeName();
		portTypeSet.put(portTypeName, portType);
		porttypes.put(wsdlNameSpace, portTypeSet);
		if (log.isDebugEnabled()) {
			log.debug("add porttype named " + portTypeName + " to "
					+ wsdlNameSpace + " finished...");
		}
	}

	@Override
	public void addSerivce(String wsdlName, WSDLService service) {
		// getService reads this table with whatever key it is given, so the key used here must
		// match the one used to look it up.
		Hashtable<String, WSDLService> ServiceSet = services.get(wsdlName);
		if (ServiceSet == null) {
			ServiceSet = new Hashtable<String, WSDLService>();
		}
		String serviceName = service.getServiceName();
		ServiceSet.put(serviceName, service);
		services.put(wsdlName, ServiceSet);
		if (log.isDebugEnabled()) {
			log.debug("add service named " + serviceName + " to " + wsdlName
					+ " finished...");
		}
	}

	@Override
	public Hashtable<String, WSDLBinding> getBindings(String wsdlNameSpace) {
		// Returns the live inner table, or null when nothing was added for the namespace; changes
		// the caller makes to it change the store.
		return bindings.get(wsdlNameSpace);
	}

	@Override
	public Hashtable<String, WSDLTypeDefine> getComplexType(String typeNameSpace) {
		return typesDefine.get(typeNameSpace);
	}

	@Override
	public Hashtable<String, WSDLMessage> getMessage(String wsdlNameSpace) {
		return messages.get(wsdlNameSpace);
	}

	@Override
	public Hashtable<String, WSDLPortType> getPortType(String wsdlNameSpace) {
		return porttypes.get(wsdlNameSpace);
	}

	@Override
	public Hashtable<String, WSDLService> getService(String wsdlNameSpace) {
		return services.get(wsdlNameSpace);
	}

	@Override
	public String getTypeNameSpace(String wsdlNameSpace) {
		// Null until addTypeNamespace has linked this WSDL namespace.
		return typesNamespaces.get(wsdlNameSpace);
	}

	@Override
	public Hashtable<String, WSDLNameSpaceItem> getNameSpace(String wsdlnamespace) {
		return namespaces.get(wsdlnamespace);
	}

	@Override
	public void addTypeNamespace(String wsdlnamespace, String typenamespace) {
		// A later call for the same WSDL namespace replaces the earlier type namespace.
		typesNamespaces.put(wsdlnamespace, typenamespace);
	}

	@Override
	public void addTypeElement(String typeNameSpace, WSDLTypeElement element) {
		Hashtable<String, WSDLTypeElement> portTypeSet = typeElements
				.get(typeNameSpace);
		if (portTypeSet == null) {
			portTypeSet = new Hashtable<String, WSDLTypeElement>();
		}
		String name = element.getName();
		portTypeSet.put(name, element);
		typeElements.put(typeNameSpace, portTypeSet);
		if (log.isDebugEnabled()) {
			log.debug("add type element named " + name + " to "
					+ typeNameSpace + " finished...");
		}
	}

	@Override
	public Hashtable<String, WSDLTypeElement> getTypeElement(String typeNameSpace) {
		Hashtable<String, WSDLTypeElement> elementSet = typeElements
				.get(typeNameSpace);
		if (elementSet == null) {
			return null;
		}
		// Only this getter returns a copy. Hashtable.clone is shallow, so adding or removing
		// entries in the result leaves the store alone, while the element objects are still
		// shared.
		return (Hashtable<String, WSDLTypeElement>) elementSet.clone();
	}
}
