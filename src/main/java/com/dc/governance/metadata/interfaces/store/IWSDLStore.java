/*
 * Interface for a store of parsed WSDL parts, each grouped under a parser key. The add methods put
 * namespaces, type definitions, type elements, messages, port types, bindings and services into
 * the group for that key. The getters return String-keyed Hashtables for the same key, except the
 * type namespace, which is a single String. Type definitions added through addDefineType come back
 * through getComplexType, since that getter's value type is WSDLTypeDefine. The same parser string
 * must be passed to the add and get calls, or the lookup misses what was stored.
 */
package com.dc.governance.metadata.interfaces.store;

import com.dc.governance.metadata.impls.wsdl.WSDLBinding;
import com.dc.governance.metadata.impls.wsdl.WSDLMessage;
import com.dc.governance.metadata.impls.wsdl.WSDLNameSpaceItem;
import com.dc.governance.metadata.impls.wsdl.WSDLPortType;
import com.dc.governance.metadata.impls.wsdl.WSDLService;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeDefine;
import com.dc.governance.metadata.impls.wsdl.WSDLTypeElement;

import java.util.Hashtable;

public interface IWSDLStore {
    public void addNamesapce(String parser, WSDLNameSpaceItem item);

    public void addTypeNamespace(String parser, String namespace);

    public void addDefineType(String parser, WSDLTypeDefine td);

    public void addTypeElement(String parser, WSDLTypeElement te);

    public void addMessage(String parser, WSDLMessage msg);

    public void addPortType(String parser, WSDLPortType pt);

    public void addBinding(String parser, WSDLBinding binding);

    public void addSerivce(String parser, WSDLService service);

    public Hashtable<String, WSDLBinding> getBindings(String parser);

    public Hashtable<String, WSDLTypeElement> getTypeElement(String parser);

    public Hashtable<String, WSDLTypeDefine> getComplexType(String parser);

    public Hashtable<String, WSDLMessage> getMessage(String parser);

    public Hashtable<String, WSDLPortType> getPortType(String parser);

    public Hashtable<String,WSDLService> getService(String parser);

    public String getTypeNameSpace(String parser);

    public Hashtable<String, WSDLNameSpaceItem> getNameSpace(String parser);
}
