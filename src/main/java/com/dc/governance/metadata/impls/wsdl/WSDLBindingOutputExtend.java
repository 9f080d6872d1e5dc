/*
 * WSDLBindingExtend subtype for an output's extension element; it only passes its arguments on.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Properties;

public class WSDLBindingOutputExtend extends WSDLBindingExtend{
    public WSDLBindingOutputExtend(String elementName, Properties attr){
        super(elementName, attr);
    }
}
