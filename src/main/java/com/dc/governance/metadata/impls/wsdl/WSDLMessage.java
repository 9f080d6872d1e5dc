/*
 * Named message whose parts map part name to part type; adding a name again replaces its type,
 * Hashtable rejects null names or types, and getParts returns a shallow copy.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.Hashtable;

public class WSDLMessage {
    private String name;
    private Hashtable<String,String> parts =new Hashtable<String, String>();

    public WSDLMessage(String name){
        this.name = name;
    }

    public void addPart(String partName,String partType){
        parts.put(partName,partType);
    }

    public Hashtable<String, String> getParts() {
        return (Hashtable<String,String>) parts.clone();
    }

    public String getName() {
        return name;
    }
}
