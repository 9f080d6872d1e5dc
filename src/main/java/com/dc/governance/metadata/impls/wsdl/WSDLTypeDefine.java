/*
 * Named type definition holding elements keyed by each element's getName(); an element whose name
 * is already present replaces the earlier one, and getElements returns a shallow copy.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Hashtable;

public class WSDLTypeDefine {
    private String name;
    public WSDLTypeDefine(String name){
        this.name = name;
    }

    private Hashtable<String, WSDLTypeElement> elements = new Hashtable<String, WSDLTypeElement>();

    /**
     * Hashtable throws NullPointerException if the element's name is null.
     */
    public void addElement(WSDLTypeElement element){
        elements.put(element.getName(),element);
    }

    public Hashtable<String, WSDLTypeElement> getElements() {
        return (Hashtable<String, WSDLTypeElement>) elements.clone();
    }

    public String getName() {
        return name;
    }
}
