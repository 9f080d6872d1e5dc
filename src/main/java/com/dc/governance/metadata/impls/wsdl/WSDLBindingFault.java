/*
 * WSDLBindingItem subtype for a binding fault, adding no members.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLBindingFault extends WSDLBindingItem{
    public WSDLBindingFault(String operationName){
        super(operationName);
    }
}
