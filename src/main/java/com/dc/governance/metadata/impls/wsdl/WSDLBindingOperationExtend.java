/*
 * WSDLBindingExtend subtype for an operation's extension element; it only passes its arguments on.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Properties;

public class WSDLBindingOperationExtend extends WSDLBindingExtend  {
    public WSDLBindingOperationExtend(String elementName, Properties attr){
        super(elementName, attr);
    }
}
