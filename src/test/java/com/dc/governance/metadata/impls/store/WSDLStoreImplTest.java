/*
 * Builds one small WSDL model in the WSDLStoreImpl singleton, made of a namespace, a complex type
 * with one element, a type element, a message, a port type, a binding and a service. It then reads
 * each part back under the key it was added with. Namespaces, messages, port types, bindings and
 * services are keyed by the WSDL name EWsdl. The type definition and type element are keyed by the
 * type namespace string instead. A lookup under a name that was never added, EOther, must give
 * null.
 */
package com.dc.governance.metadata.impls.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.impls.wsdl.WSDLAddress;
import com.dc.governance.metadata.impls.wsdl.WSDLBinding;
import com.dc.governance.metadata.impls.wsdl.WSDLMessage;
import com.dc.governance.metadata.impls.wsdl.WSDLNameSpaceItem;
import com.dc.governance.metadata.impls.wsdl.WSDLOperationItem;
import com.dc.governance.metadata.impls.wsdl.WSDLPort;
import com.dc.governance.metadata.impls.wsdl.WSDLPortType;
import com.dc.governance.metadata.impls.wsdl.WSDLService;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeDefine;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeElement;
import com.dc.governance.metadata.interfaces.store.IWSDLStore;

class WSDLStoreImplTest {

	@Test
	void whatIsAddedUnderAKeyComesBackUnderThatKeyOnly() {
		IWSDLStore store = WSDLStoreImpl.getInstance();
		String wsdl = "EWsdl";
		String types = "urn:e:types";
		store.addNamesapce(wsdl, new WSDLNameSpaceItem("tns", "urn:e"));
		store.addTypeNamespace(wsdl, types);
		WSDLTypeDefine request = new WSDLTypeDefine("ERequest");
		request.addElement(new WSDLTypeElement("custNo", "xsd:string"));
		// Types go under the types namespace, not under the WSDL name, so getComplexType and
		// getTypeElement must be asked with the same string.
		store.addDefineType(types, request);
		store.addTypeElement(types, new WSDLTypeElement("ERequestElement", "tns:ERequest"));
		WSDLMessage message = new WSDLMessage("EIn");
		message.addPart("body", "tns:ERequestElement");
		store.addMessage(wsdl, message);
		WSDLPortType portType = new WSDLPortType("EPortType");
		portType.addOperation("query", new WSDLOperationItem("query", "in", "out", "EIn", "EOut"));
		store.addPortType(wsdl, portType);
		store.addBinding(wsdl, new WSDLBinding("EBinding", "tns:EPortType"));
		WSDLService service = new WSDLService("EService");
		WSDLPort port = new WSDLPort("EPort", "tns:EBinding");
		port.setAddress(new WSDLAddress("http://localhost/e"));
		service.addPort(port);
		store.addSerivce(wsdl, service);

		// getNameSpace returns a map keyed by prefix, here tns, whose item holds the URI.
		assertEquals("urn:e", store.getNameSpace(wsdl).get("tns").getUri());
		assertEquals(types, store.getTypeNameSpace(wsdl));
		WSDLTypeElement element = store.getComplexType(types).get("ERequest").getElements().get("custNo");
		assertEquals("xsd:string", element.getType());
		assertEquals("tns:ERequest", store.getTypeElement(types).get("ERequestElement").getType());
		assertEquals("tns:ERequestElement", store.getMessage(wsdl).get("EIn").getParts().get("body"));
		assertEquals("EIn", store.getPortType(wsdl).get("EPortType").getOperations().get("query").getInputMsg());
		assertEquals("tns:EPortType", store.getBindings(wsdl).get("EBinding").getPortType());
		// A service keeps its ports in a list, so the first added port is index 0, and its address
		// location is the URL given to WSDLAddress.
		assertEquals("http://localhost/e",
				store.getService(wsdl).get("EService").getPorts().get(0).getAddresses().getLocation());
		assertNull(store.getBindings("EOther"));
	}
}
