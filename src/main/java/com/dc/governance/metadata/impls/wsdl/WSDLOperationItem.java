/*
 * Holds a port type operation: its name, its input and output names with their message names, and
 * optionally a fault message and fault name.
 */
package com.dc.governance.metadata.impls.wsdl;

public class WSDLOperationItem {
    private String inputMsg;
    private String outputMsg;
    private String operationName;
    private String inputName;
    private String outputName;
    
    //------------------fault------------------
    private String faultMessage;
    private String faultName;

    /**
     * Hands the five shared values to the shorter constructor, then sets the two fault fields.
     */
    public WSDLOperationItem(String operationName,String inputName,String outPutName,String inputMsg,String outMsg,String faultMsg,String faultName) {
    	this(operationName, inputName, outPutName, inputMsg, outMsg);
    	this.faultMessage = faultMsg;
    	this.faultName = faultName;
    }
    
    /**
     * Parameters run operation, input name, output name, input message, output message, so names
     * come before messages; faultMessage and faultName stay null here.
     */
    public WSDLOperationItem(String operationName,String inputName,String outPutName,String inputMsg,String outMsg){
        this.operationName = operationName;
        this.inputMsg = inputMsg;
        this.outputMsg =outMsg;
        this.outputName = outPutName;
        this.inputName = inputName;
    }

    public String getInputMsg() {
        return inputMsg;
    }

    public String getInputName() {
        return inputName;
    }

    public String getOutputName() {
        return outputName;
    }

    public String getOutputMsg() {
        return outputMsg;
    }

    public String getOperationName() {
        return operationName;
    }
    
    
}
