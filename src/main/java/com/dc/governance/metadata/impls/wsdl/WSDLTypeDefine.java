package com.dc.governance.metadata.impls.wsdl;

import java.util.Hashtable;

/**
 * A type definition whose elements are keyed by element name.
 */
public class WSDLTypeDefine {
    private String name;
    public WSDLTypeDefine(String name){
        this.name = name;
    }

    private Hashtable<String, WSDLTypeElement> elements = new Hashtable<String, WSDLTypeElement>();

    public void addElement(WSDLTypeElement element){
        // An element with a repeated name replaces the earlier one, and a null name throws.
        elements.put(element.getName(),element);
    }

    public Hashtable<String, String> getElements() {
        // Because of erasure, the values are really WSDLTypeElement objects despite the declared
        // String type, so reading one as a String throws ClassCastException.
        return (Hashtable<String, String>) elements.clone();
    }

    public String getName() {
        return name;
    }
}
