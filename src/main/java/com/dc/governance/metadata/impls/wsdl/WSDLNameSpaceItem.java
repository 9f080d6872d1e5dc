/*
 * Pairs the value held as profix with a namespace URI; both are set at construction and only read
 * afterwards.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLNameSpaceItem {
    private String profix;
    private String uri;

    public WSDLNameSpaceItem(String profix,String URI){
        this.profix = profix;
        this.uri = URI;
    }

    public String getProfix() {
        return profix;
    }

    public String getUri() {
        return uri;
    }
}
