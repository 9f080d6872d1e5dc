/*
 * Thrown when a named metadata item is missing; the message embeds that name as given.
 */
package com.dc.governance.metadata.interfaces.exception;

public class RequiredMetaDataNotExistException extends Exception {

    public RequiredMetaDataNotExistException(String metaDataName) {
        super("requried metadata with name " + metaDataName + " not exist");
    }
    
}
