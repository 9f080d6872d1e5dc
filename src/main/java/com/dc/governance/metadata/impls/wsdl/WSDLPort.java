/*
 * Service port with a name and binding name fixed at construction and one address set later;
 * getAddresses returns null before setAddress is called.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLPort {
    private String portName;
    private String bindingName;
    private WSDLAddress address;


    public WSDLPort(String portName,String bindingName){
        this.portName = portName;
        this.bindingName = bindingName;
    }

    public void setAddress(WSDLAddress address) {
        this.address = address;
    }

    public String getBindingName() {
        return bindingName;
    }

    public String getPortName() {
        return portName;
    }

    public WSDLAddress getAddresses() {
        return address;
    }
}
