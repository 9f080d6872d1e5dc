/*
 * Binding operation that adds input, output and fault items to WSDLBindingItem; each starts null,
 * and calling its setter again replaces it.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLBindingOperation extends WSDLBindingItem {
    private WSDLBindingInput input;
    private WSDLBindingOutput output;
    private WSDLBindingFault fault;

    public WSDLBindingOperation(String operationName){
        super(operationName);
    }

    public void setFault(WSDLBindingFault fault) {
        this.fault = fault;
    }

    public void setInput(WSDLBindingInput input) {
        this.input = input;
    }

    public void setOutput(WSDLBindingOutput output) {
        this.output = output;
    }
}
