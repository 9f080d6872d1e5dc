package com.dc.governance.metadata.impls.wsdl;

import java.util.Hashtable;

/**
 * Port type holding operations keyed by operation name. Adding the same name again replaces the
 * entry, Hashtable rejects null keys or values, and getOperations returns a shallow copy.
 */
public class WSDLPortType {
    private String portTypeName;
    private Hashtable<String,WSDLOperationItem> operations =new Hashtable<String, WSDLOperationItem>();

    public WSDLPortType(String portTypeName){
        this.portTypeName = portTypeName;
    }

    public void addOperation(String operationName,WSDLOperationItem operation){
        operations.put(operationName,operation);
    }

    public Hashtable<String, WSDLOperationItem> getOperations() {
        return (Hashtable<String,WSDLOperationItem>)operations.clone();
    }

    public String getPortTypeName() {
        return portTypeName;
    }
}
