/*
 * WSDLBindingItem subtype for a binding input, adding no members.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLBindingInput extends WSDLBindingItem {
    public WSDLBindingInput(String operationName){
        super(operationName);
    }
}
