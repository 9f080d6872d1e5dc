/*
 * Base for binding items: an operation name plus an ordered list of extension elements. addExtend
 * appends to the list, and getOperationExtends returns a shallow copy, so callers cannot change
 * the list itself.
 */
package com.dc.governance.metadata.impls.wsdl;

import java.util.ArrayList;

public class WSDLBindingItem {
    private ArrayList<WSDLBindingExtend> operationExtends = new ArrayList<WSDLBindingExtend>();
    private String operationName;

    public WSDLBindingItem(String operationName){
        this.operationName = operationName;
    }

    public void addExtend(WSDLBindingExtend oExtend){
        operationExtends.add(oExtend);
    }

    public ArrayList<WSDLBindingExtend> getOperationExtends() {
        return (ArrayList<WSDLBindingExtend>) operationExtends.clone();
    }

    public String getOperationName() {
        return operationName;
    }
}
