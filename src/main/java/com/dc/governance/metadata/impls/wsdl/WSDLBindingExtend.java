/*
 * Pairs an extension element's name with its attribute Properties; getAttr returns that same
 * Properties object.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Properties;

public class WSDLBindingExtend {
    private String elementName;
    private Properties attr;

    public WSDLBindingExtend(String elementName, Properties attr){
        this.elementName = elementName;
        this.attr = attr;
    }

    public Properties getAttr() {
        return attr;
    }

    public String getElementName() {
        return elementName;
    }
}
