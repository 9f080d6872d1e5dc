/*
 * WSDLBindingExtend subtype for an input's extension element; it only passes its arguments on.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Properties;

public class WSDLBindingInputExtend extends WSDLBindingExtend {
    public WSDLBindingInputExtend(String elementName, Properties attr){
        super(elementName, attr);
    }
}
