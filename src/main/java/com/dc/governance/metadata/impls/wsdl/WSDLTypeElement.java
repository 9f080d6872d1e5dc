package com.dc.governance.metadata.impls.wsdl;

/**
 * An element of a WSDL type definition: its name and its type.
 */
public class WSDLTypeElement {
    private String name;
    private String type;

    public WSDLTypeElement(String name,String type){
        // Both values are held as given, without checks.
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
