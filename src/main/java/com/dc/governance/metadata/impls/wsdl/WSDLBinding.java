/*
 * Holds one WSDL binding: a name and port type fixed at construction, plus a binding-type
 * extension and a single operation set afterwards.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLBinding {
    private String bindingName;
    private String portType;
    private WSDLBindingExtend bindingType;
    private WSDLBindingOperation operation;

    public WSDLBinding(String bindingName, String portType){
        this.bindingName = bindingName;
        this.portType = portType;
    }

    public void setBindingType(WSDLBindingExtend bindingType) {
        this.bindingType = bindingType;
    }

    /**
     * Replaces any earlier operation, because the binding keeps only one; the operation stays null
     * until this is called.
     */
    public void setOperation(WSDLBindingOperation operation) {
        this.operation = operation;
    }

    public String getBindingName() {
        return bindingName;
    }

    public WSDLBindingExtend getBindingType() {
        return bindingType;
    }

    public WSDLBindingOperation getOperation() {
        return operation;
    }

    public String getPortType() {
        return portType;
    }
}
