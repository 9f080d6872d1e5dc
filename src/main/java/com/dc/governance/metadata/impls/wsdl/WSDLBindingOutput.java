/*
 * WSDLBindingItem subtype for a binding output, adding no members.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLBindingOutput extends WSDLBindingItem {
    public WSDLBindingOutput(String operationName){
        super(operationName);
    }
}
