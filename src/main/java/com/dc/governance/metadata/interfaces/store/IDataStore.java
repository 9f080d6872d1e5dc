/*
 * Interface for reading stored metadata as raw byte arrays, either by channel and service, by
 * service, by service and system, or as the whole content, with read failures reported as
 * ReaderException.
 */
package com.dc.governance.metadata.interfaces.store;

import com.dc.governance.metadata.interfaces.exception.ReaderException;

public interface IDataStore {
    byte[] getChannelMetaStruct(String channelID, String serviceID) throws ReaderException;

    byte[] getServiceMetaStruct(String serviceName) throws ReaderException;

    byte[] getServiceSystemMetaStruct(String serviceName, String systemName) throws ReaderException;

    byte[] getMetaDataContent() throws ReaderException;

    public static final String file_type = "file";
    public static final String db_type = "db";
}
