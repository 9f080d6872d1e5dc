/*
 * Writes and compiles a packer whose pack method copies values from a service data object into
 * nested maps shaped like the destination meta tree. It then stores the top map in the context
 * under originalData and returns null. init stores both trees and the file name; generator writes
 * the imports, the class and pack, closes the writer and compiles. _traversal walks the tree and
 * hands each node to dealTable, dealStructure or dealField, which emit code that puts values into
 * out or into the map variable named by outMap. Generated variable names are kept unique through
 * count and arrayVariableIndex, and row indexes travel inside xpath as Java concatenation
 * fragments.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SDO2LDAPPackerGenerator extends BasePackerGenerator {

    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2JcoDataPackerGenerator.class);

    /**
     * Node attribute that marks a structure when set to true, ignoring case.
     */
    public static String TYPE_STRUCTURE = "is_struct";
    /**
     * Type value, compared ignoring case, that marks a table.
     */
    public static String TYPE_TABLE = "array";

    protected IMetaNode jcoDataRoot;

    private CodeTemplate code;

    /**
     * Incremented once per table; it numbers that table's list, size, tableData, loop index and
     * rowdata variables in the generated code.
     */
    protected int arrayVariableIndex;

    @Override
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {
        this.sdoRoot = sourceStruct;
        this.javaFileName = javaFileName;
        this.jcoDataRoot = desStruct;
        super.init();
        code = new CodeTemplate(writer);
    }

    @Override
    protected void generateCommonImportDeclare() throws IOException {
        // Unlike the key-value generator, this keeps the inherited imports and only adds to them.
        super.generateCommonImportDeclare();
        writer.write("\n import com.dc.governance.metadata.impls.runtime.*;");
        writer.write("\n import java.util.Map;");
        writer.write("\n import java.util.HashMap;");
        writer.write("\n import com.dc.esb.container.core.sclite.IBaseContext;");
        writer.write("\n import java.util.ArrayList;");
        writer.write("\n import java.util.List;");
    }

    @Override
    public boolean generator() throws GenerationException {
        try {
            this.generateCommonImportDeclare();
            // The generated pack produces no bytes; its real output is the out map placed in the
            // context.
            writer.write("\n public class " + this.javaFileName + " extends AbstractPackerExtends {");
            writer.write("\n public byte[] pack(IServiceDataObject sdo,IBaseContext context) throws PackerException{");
            writer.write("\n try{ ");
            generatorPackMethodBody();
            writer.write("\n }catch(Exception e){");
            writer.write("\n throw new PackerException(e);");
            writer.write("\n }");
            writer.write("\n}");
            writer.write("\n}");
            writer.flush();
        } catch (IOException e) {
            log.error("SDOPackerGenerator generate failed.", e);
            throw new GenerationException(e);
        } finally {
            try {
                this.writer.close();
            } catch (IOException e) {
                throw new GenerationException(e);
            }
        }
        try {
            JavaCompiler.compile(JAR_PATH, this.javaFileName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GenerationException(e);
        }
    }

    protected void generatorPackMethodBody() throws IOException, PatternOperationException {
        writer.write("\n Map<String, Object> out = new HashMap<String, Object>();");
        // The walk starts at the destination root with an empty path and a null outMap, so
        // top-level entries go into out.
        _traversal(jcoDataRoot, "", null);
        // With a null context, the map is built and then dropped.
        writer.write("\n  if(context!=null){");
        writer.write("\n  \t\tcontext.setLocalizedValue(\"originalData\", out);");
        writer.write("\n  }");
        writer.write("\n return null;");
    }

    protected void _traversal(IMetaNode node, String xpath, String outMap) throws IOException {
        Properties nodeAttr = node.getAttributes();
        IMetaData metaData = node.getMetaData();
        
        // A type on the node overrides the metadata's type, and is_struct defaults to false.
        String type = nodeAttr.getProperty("type");
        String is_struct = nodeAttr.getProperty(TYPE_STRUCTURE, "false");
        if (metaData != null) {
            String metadtaid = metaData.getMetaDataID();

            type = type == null ? metaData.getAttribute("type") : type;

            //type is not null
            if (type != null) {
                //Table
                if (type.equalsIgnoreCase(TYPE_TABLE)) {
                	
                	// A node whose type is array is treated as a table even when is_struct is also
                	// true.
                	dealTable(node, xpath, outMap);
                    	
                } //Structure
                  else if ("true".equalsIgnoreCase(is_struct)) {
                      dealStructure(node, xpath, outMap);
                } //field
                  else {
                    // Inside a table or structure, xpath holds the parent path, possibly with
                    // index fragments, and only the last segment of the field's own mapped path is
                    // appended. For example, parent T[" + i1+ "] and mapped T/NAME give T[" + i1+
                    // "]/NAME. If the mapping is null, the parent path is kept.
                    if (xpath != null && xpath.trim().length() > 0) {//xpath is not null,we need find sdo xpath.
                        String pathWithIndex = xpath;
                        xpath = this.mepToSDOXpath(metadtaid);
                        String tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/"));
                        xpath = pathWithIndex + tempXpath;
                    }
                    dealField(node, xpath, outMap);
                }
            } else {
                // When neither the node nor its metadata has a type, the node acts only as a
                // container, and its children are walked with the same path and map.
                List<IMetaNode> childrens = node.getChildren();
                for (IMetaNode iMetaNode : childrens) {
                    _traversal(iMetaNode, xpath, outMap);
                }
            }
        } else {
            // Without metadata, is_struct is the only way to get a structure, and the type
            // attribute is not consulted.
            if ("true".equalsIgnoreCase(is_struct)) {
                dealStructure(node, xpath, outMap);
            } else {
                List<IMetaNode> childrens = node.getChildren();
                for (IMetaNode iMetaNode : childrens) {
                    _traversal(iMetaNode, xpath, outMap);
                }
            }
        }
    }

    /**
     * An empty path falls back to the node's own mapping. Because xpath may carry text like [" +
     * i1+ "], placing it inside a string literal produces runtime concatenation, so the generated
     * lookup reads the current row.
     */
    private void dealField(IMetaNode node, String xpath, String outMap) throws IOException {
        count++;
        String nodeName = node.getMetaNodeName();
        IMetaData metaData = node.getMetaData();
        String metadataId = metaData.getMetaDataID();
        if (xpath == null || xpath.trim().length() == 0) {
            xpath = mepToSDOXpath(metadataId);
        }

        // count makes each xpathN and valueN name unique within pack; dealTable and dealStructure
        // advance the same counter.
        writer.write("\n String xpath" + count + " = \"" + xpath + "\";");
        writer.write("\n Object value" + count + " = " + "sdo" + ".get(xpath" + count + ");");
        if (outMap != null) {
            writer.write("\n  " + outMap + ".put(\"" + nodeName + "\", value" + count + ");");
        } else {
            writer.write("\n  out.put(\"" + nodeName + "\", value" + count + ");");
        }
    }

    @SuppressWarnings("unchecked")
    private void dealTable(IMetaNode node, String xpath, String outMap) throws IOException {
        count++;
        String nodeName = node.getMetaNodeName();
        IMetaData metaData = node.getMetaData();
        String metaDataName = metaData.getMetaDataID();
        // Under an enclosing table, the mapped path has the indexed parent path spliced back in.
        // When the node has no metadata ID, its path comes from MetaStructHelper instead.
        if (xpath != null && xpath.trim().length() > 0) {
            String pathWithIndex = xpath;
            if (metaDataName == null) {
                xpath = MetaStructHelper.getXpath(node, jcoDataRoot);
            } else {
                xpath = this.mepToSDOXpath(metaDataName);
            }
            // removeIndex turns T[" + i1+ "] into T, and every occurrence of T in the mapped path
            // is then replaced by the indexed form.
            String old = removeIndex(pathWithIndex);
            xpath = xpath.replace(old, pathWithIndex);
        } else {
            if (metaDataName == null) {
                xpath = MetaStructHelper.getXpath(node, jcoDataRoot);
            } else {
                xpath = this.mepToSDOXpath(metaDataName);
            }
        }

        arrayVariableIndex++;
        
        writer.write("\n List list" + arrayVariableIndex + " =" + "sdo" + ".getList(\"" + xpath + "\");");
        // When the list is null, no entry is put for this table; an empty list yields an empty
        // tableData list.
        writer.write("\n if(list" + arrayVariableIndex + "!=null){");
        writer.write("\n int size" + arrayVariableIndex + " = list" + arrayVariableIndex + ".size();");
        writer.write("\n List<Map<String, Object>> tableData" + arrayVariableIndex + " = new ArrayList<Map<String, Object>>(size" + arrayVariableIndex + ");");
        writer.write("\n for (int i" + arrayVariableIndex + " = 0; i" + arrayVariableIndex + " < size" + arrayVariableIndex + "; i" + arrayVariableIndex + "++) {");
        // Each table has its own row variable; nested tables advance arrayVariableIndex, so this
        // table keeps its number in current.
        int current = arrayVariableIndex;
        writer.write("\n Map<String, Object> rowdata" + current + " = new HashMap<String, Object>();");
        writer.write("\n tableData" + current + ".add(rowdata" + current + ");");
        List<IMetaNode> children = node.getChildren();
        for (IMetaNode iMetaNode : children) {
            // Children receive the table path with this table's loop index appended, and their
            // values go into this row's map.
            _traversal(iMetaNode, xpath + "[\" + i" + current + "+ \"]", "rowdata" + current);
        }
        writer.write("\n}");
        // The table map goes into the enclosing row or structure, or into "out" at the top; the
        // same holds for structures below.
        writer.write("\n  " + (outMap == null ? "out" : outMap) + ".put(\"" + nodeName + "\", tableData" + current + ");");
        writer.write("\n }");
    }

    private void dealStructure(IMetaNode node, String xpath, String outMap) throws IOException {
        count++;
        // A structure gets its own map named by count, and its children write into it. No loop or
        // index is added, so fields below still read the enclosing row, if any.
        writer.write("\n Map<String, Object> structure" + count + " = new HashMap<String, Object>();");
        IMetaData metadata = node.getMetaData();
        String nodeName = node.getMetaNodeName();
        String metaDataName = null;
        if (metadata != null) {
            metaDataName = metadata.getMetaDataID();
        }
        if (xpath != null && xpath.trim().length() > 0) {
            String pathWithIndex = xpath;

            // Without a metadata ID, the incoming path is kept as the structure's path.
            if (metaDataName != null) {
                xpath = this.mepToSDOXpath(metaDataName);
            }
            String old = removeIndex(pathWithIndex);
            xpath = xpath.replace(old, pathWithIndex);
        } else {
            if (metaDataName != null) {
                xpath = this.mepToSDOXpath(metaDataName);
            }
        }

        // Children advance count, so the structure's own number is saved for the final put.
        int current = count;
        List<IMetaNode> children = node.getChildren();
        for (IMetaNode iMetaNode : children) {
            _traversal(iMetaNode, xpath, "structure" + current);
        }
        writer.write("\n  " + (outMap == null ? "out" : outMap) + ".put(\"" + nodeName + "\", structure" + current + ");");
    }

    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException, GenerationException {
    }

    /**
     * Copies every node attribute into metaAttrs, overwriting keys present in both, and returns
     * that same object; a null nodeAttrs leaves metaAttrs as is.
     */
    protected Properties merge(Properties nodeAttrs, Properties metaAttrs) {
        if (nodeAttrs != null) {

            Set<Map.Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {

                Object key = entry.getKey();
                Object value = entry.getValue();

                metaAttrs.put(key, value);
            }
        }
        return metaAttrs;
    }

    protected String removeIndex(String xpath) {
        int idx;
        // Deletes each bracket pair and its content from left to right, pairing the first [ with
        // the first ] on each pass; for example, a[1]/b[2]/c becomes a/b/c.
        while ((idx = xpath.indexOf("[")) != -1) {
            String parentPath = xpath.substring(0, idx);
            int endidx = xpath.indexOf("]");
            xpath = parentPath + xpath.substring(endidx + 1);
        }

        return xpath;
    }

    /**
     * 当xpath表示数组时，对xpath做一个改造
     * 认为是，最后[]前面的索引是对应的列id,所以取出进行组装的时候，使用变量
     */
    protected String compositeRuntimeXpath(String xpath) {
        // For example, a/b[i1]/c becomes a/b["+i1+"]/c. A null path, or one without ], is returned
        // unchanged.
        String result = xpath;
        if (xpath != null && xpath.indexOf("]") != -1) {
            int lastBegin = xpath.lastIndexOf("[");
            int lastEnd = xpath.lastIndexOf("]");

            String prefix = xpath.substring(0, lastBegin);
            String mid = xpath.substring(lastBegin + 1, lastEnd);
            String profix = xpath.substring(lastEnd + 1);
            result = prefix + "[\"+" + mid + "+\"]" + profix;
        }
        return result;
    }

}
