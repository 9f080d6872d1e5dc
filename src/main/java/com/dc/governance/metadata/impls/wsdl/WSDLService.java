/*
 * Service with a name and an ordered list of ports; addPort appends, duplicates included, and
 * getPorts returns a shallow copy of the list.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.ArrayList;

public class WSDLService {
    private String serviceName;
    private ArrayList<WSDLPort> ports = new ArrayList<WSDLPort>();

    public WSDLService(String serviceName){
        this.serviceName = serviceName;
    }

    public void addPort(WSDLPort port){
       ports.add(port);
    }

    public String getServiceName() {
        return serviceName;
    }

    public ArrayList<WSDLPort> getPorts() {
        return (ArrayList<WSDLPort>)ports.clone();
    }
}
