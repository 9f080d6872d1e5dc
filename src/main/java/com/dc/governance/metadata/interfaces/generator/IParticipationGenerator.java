/*
 * Generates add, update, query and query-detail code from metadata, each reporting a boolean or
 * throwing GenerationException. It does not extend IGenerator, and it has two init forms: one from
 * input and output nodes with a path and name, and one from a single service node.
 */
package com.dc.governance.metadata.interfaces.generator;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

public interface IParticipationGenerator {
    public boolean Addgenerator() throws GenerationException;
    public boolean Updategenerator() throws GenerationException;
    public boolean Querygenerator() throws GenerationException;
    public boolean QueryDetailgenerator() throws GenerationException;
    public boolean createSql(String path,int type,String condition) throws Exception;
    public void init(IMetaNode input, IMetaNode output, String path, String name) throws IOException;
    public void init(IMetaNode serviceNode) throws IOException;
    
}
