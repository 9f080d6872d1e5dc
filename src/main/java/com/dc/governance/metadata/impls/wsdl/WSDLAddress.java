package com.dc.governance.metadata.impls.wsdl;

/**
 * The address of a WSDL port (soap:address location).
 */
public class WSDLAddress {
    private String location;

    public WSDLAddress(String location){
        // The location is held as given, without a check.
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
