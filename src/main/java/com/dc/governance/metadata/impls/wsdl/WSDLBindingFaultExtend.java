/*
 * WSDLBindingExtend subtype for a fault's extension element; it only passes its arguments on.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Properties;

public class WSDLBindingFaultExtend extends WSDLBindingExtend {
    public WSDLBindingFaultExtend(String elementName, Properties attr){
        super(elementName, attr);
    }
}
