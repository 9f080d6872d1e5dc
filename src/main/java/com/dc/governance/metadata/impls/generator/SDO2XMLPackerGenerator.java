/*
 * Generates Java source text for a method that packs an SDO object into an XML byte message. init
 * keeps both trees and reads the isServicePacker flag from the XML root. getSDORoot uses that flag
 * and the ESB node type to narrow SDO path lookups to the request or response subtree.
 * generatorPackMethodBody writes the XML declaration, and _generatorPackMethod then emits either a
 * runtime if/else chain over switch-field modes or one plain traversal. _traversal sends nodes
 * that carry a pattern attribute to patternOperate and all other nodes to _travalNormalNode. The
 * shared counter count gives each emitted variable a unique suffix, and the generated text expects
 * variables named sdo, out and encoding in scope.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.pattern.IPatternCodeGenerator;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * @Description: 实现SDO转XML报文的生成代码
 */
public class SDO2XMLPackerGenerator extends SDOPackerGenerator implements
        IPackerGenerator {
    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2XMLPackerGenerator.class);
    /**
     * Target XML tree; _generatorPackMethod reassigns it to the "other" mode node and does not
     * restore it, so later uses of xmlRoot see that node.
     */
    protected IMetaNode xmlRoot;

    /**
     * Whole SDO tree; getSDORoot narrows it to a request or response child for path lookups.
     */
    protected IMetaNode sdoRoot;
    private boolean isServicePacker;

    @Override
    public void init(IMetaNode sdoRoot, IMetaNode xmlRoot, String javaFileName)
            throws IOException {
        super.init(sdoRoot, xmlRoot, javaFileName);
        this.sdoRoot = sdoRoot;
        this.xmlRoot = xmlRoot;
        String _isSP = xmlRoot.getAttributes().getProperty("isServicePacker");
        // True only for a value that equals "true" after trimming, ignoring case: " TRUE " gives
        // true, while "yes" or a missing attribute gives false.
        isServicePacker = _isSP != null && _isSP.trim().equalsIgnoreCase("true") ? true : false;
    }

    @Override
    protected void generateCommonImportDeclare() throws IOException {
        // The imports added after the superclass's are types that the code emitted by
        // patternOperate refers to, such as List and ArrayList for the operation factor lists.
        super.generateCommonImportDeclare();
        writer.write("\n import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;");
        writer.write("\n import java.util.Properties;");
        writer.write("\n import com.dc.governance.metadata.interfaces.pattern.OperationFactor;");
        writer.write("\n import java.util.List;");
        writer.write("\n import java.util.ArrayList;");
        writer.write("\n import java.util.Hashtable;");
    }

    @Override
    protected String mepToSDOXpath(String metaDataName) {
        String xpath = "";
        IMetaNode root = getSDORoot();
        // The lookup is scoped to the direction subtree, and a blank or null result is turned into
        // null, so callers only need to test for null.
        xpath = this.mepToSDOXpath(metaDataName, root);

        if (xpath != null && xpath.trim().length() != 0) {
            return xpath;
        }
        return null;
    }

    protected IMetaNode getSDORoot() {
        IMetaNode root = null;
        String rootName = null;
        // Node type 1 maps a service packer to "request" and any other packer to "response"; type
        // 2 swaps these. Any other type leaves rootName null for the search below.
        int nodeType = ESBConfig.getConfig().getNodeType();
        switch (nodeType) {
            case 1:
                if (isServicePacker) {
                    rootName = "request";
                } else {
                    rootName = "response";
                }
                break;
            case 2:
                if (isServicePacker) {
                    rootName = "response";
                } else {
                    rootName = "request";
                }
                break;
            default:
                break;
        }

        root = findNodeWithNodeName(rootName, sdoRoot);
        return root;
    }

    @Override
    protected List<String> mepToSDOXpaths(String metaDataName) {
        // Uses the same direction scoping as mepToSDOXpath, but returns every matching path
        // instead of one.
        IMetaNode root = getSDORoot();
        return this.mepToSDOXpaths(metaDataName, root);
    }


    @Override
    protected void generatorPackMethodBody() throws IOException, PatternOperationException {
        // These declarations must come first, because every out.write emitted by the traversal
        // appends to this stream.
        writer.write("\n byte[] xmlMsg = null;");
        writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");

        // The escaped quotes become \" inside the generated string literal, so at runtime the
        // message starts with <?xml version="1.0" encoding="..."?> carrying this generator's
        // encoding value.
        String version = "<?xml version=\\\"1.0\\\" encoding=\\\"" + encoding + "\\\"?>";
        writer.write("\n out.write(\"" + version + "\".getBytes(encoding));");

        _generatorPackMethod(xmlRoot);

        // Runs only after the traversal has emitted every write, so the returned bytes hold the
        // whole document.
        writer.write("\n xmlMsg = out.toByteArray();");
        writer.write("\n return xmlMsg;");
    }

    protected void _generatorPackMethod(IMetaNode root) throws IOException, PatternOperationException {
        String switchField = SwitchFieldHelper.getSwitchFieldName(root);
        if (switchField != null && switchField.trim().length() != 0) {
            // At runtime the switch field's value is read from sdo and must be a String or null,
            // because of the cast on the next emitted line.
            writer.write("\n Object retValueObj = sdo.get(\"" + switchField + "\");");
            writer.write("\n String retValueInContext = retValueObj == null ? null : (String)retValueObj;");


            IMetaNode other = null;
            // Each mode maps a field value to a subtree. Map iteration order sets branch order:
            // modes {"0":A,"1":B,"other":C} give if("0"...){A} else if("1"...){B} else {C}.
            Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(root);
            Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
            IMetaNode switchNode;
            String fieldValue;
            String metaNodeName;
            int index = 0;
            for (Map.Entry<String, IMetaNode> entry : entrySet) {
                fieldValue = entry.getKey();
                switchNode = entry.getValue();
                metaNodeName = switchNode.getMetaNodeName();
                // Adding the mode node's name to filtNodeNames makes filtNodeName return false for
                // it.
                this.addFiltNodeName(metaNodeName);

                // "other" is matched ignoring case and kept aside, so that it always becomes the
                // final else no matter where it appears in the map.
                if (fieldValue.equalsIgnoreCase("other")) {
                    other = switchNode;
                } else {
                    // The first branch opens with "if" and later ones chain with "else if";
                    // index counts these branches only, not the "other" entry.
                    if (index == 0) {
                        writer.write("\n if(\"" + fieldValue + "\".equals(retValueInContext)){");
                    } else {
                        writer.write("\n else if(\"" + fieldValue + "\".equals(retValueInContext)){");
                    }

                    _traversal(switchNode);
                    ((MySelfWriter) writer).flushBuffer();
                    // The branch's traversal output is flushed before this closing brace, so its
                    // code lands inside the branch.
                    writer.write("\n }");
                    index++;
                }
            }
            // This else ends the chain. It runs when the field is absent or no listed value
            // matched, and it stays empty when there is no "other" mode.
            writer.write(index == 0 ? "\n {" : "\n else {");
            if (other != null) {
                // The fallback subtree is traversed as the new root, inside the final else.
                xmlRoot = other;
                this._traversal(other);
                ((MySelfWriter) writer).flushBuffer();
            }
            writer.write("\n }");

        } else {
            // Without a switch field the whole XML tree is traversed once, with no runtime
            // branching.
            _traversal(root);
        }
    }


    @Override
    protected boolean filtNodeName(String nodeName) {
        // beWritten is always true, so the result depends only on whether the name was registered
        // through addFiltNodeName.
        boolean beWritten = true;
        boolean isContained = this.filtNodeNames.contains(nodeName);

        return beWritten && !isContained;
    }

    protected void _traversal(IMetaNode node) throws IOException, PatternOperationException {
        Properties nodeAttr = node.getAttributes();

        // A node with a non-empty pattern is handled entirely by patternOperate, and its children
        // are not traversed here.
        String pattern = nodeAttr.getProperty("pattern", "");
        if (pattern.length() > 0) {
            patternOperate(node, pattern);
            return;
        } else {
            // befill is written into the node's own attribute set before normal traversal starts
            // with an empty xpath.
            nodeAttr.setProperty("befill", "false");
            _travalNormalNode(node, "");
        }
    }

    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException {
        // Both class names come from node attributes. A code generator that fails to load or
        // instantiate is only logged and left null.
        String codeGeneratorClazz = node.getAttributes().getProperty("pattern_code_generator_impl", "");
        String operationClazz = node.getAttributes().getProperty("pattern_algorithmic_impl", "");

        IPatternCodeGenerator codeGenerator = null;
        try {
            codeGenerator = (codeGeneratorClazz.length() > 0) ? (IPatternCodeGenerator) Class.forName(codeGeneratorClazz).newInstance() : null;
        } catch (Exception e) {
            String string = ("instance pattern algorithmic implemention class failed");
            log.error(string);
        }
        // At least one of the code generator or the operation class name must be present;
        // otherwise generation stops with an exception.
        if (codeGenerator == null && operationClazz.length() == 0) {
            throw new PatternOperationException("there is no code generator or algorithmic implemention...");
        }

        String nodeMetaId = node.getMetaData().getMetaDataID();

        // One increment per pattern node keeps the emitted names unique: with count 3 the code
        // declares parent3, children3 and the factor variables ending in 3.
        count++;
        writer.write("\n String parent" + count + " = \"" + nodeMetaId + "\";");

        writer.write("\n String " + getParentOperationFacotrValueName() + count + "=null; ");
        writer.write("\n List " + getChildrenOperationFactorSetName() + count + "= new ArrayList();");
        writer.write("\n List<String> children" + count + " = new ArrayList<String>();");

        if (model.equalsIgnoreCase("split")) {
            List<IMetaNode> virtual_children = node.getChildren();
            String type = node.getMetaData().getAttribute("type");
            // A missing or empty type counts as string. The first letter picks the read: "int"
            // gives 'i' and String.valueOf, so a null value becomes "null", while 's' casts to
            // String. Any other letter leaves the factor variable null.
            type = (type == null || type.length() == 0) ? "string" : type;
            switch (type.toLowerCase().charAt(0)) {
                case 'd':
                case 'f':
                case 'i':
                    writer.write("\n " + getParentOperationFacotrValueName() + count + " = String.valueOf(" + "sdo" + ".get(\"" + mepToSDOXpath(nodeMetaId) + "\"));");
                    break;
                case 's':
                    writer.write("\n " + getParentOperationFacotrValueName() + count + " = ((String)" + "sdo" + ".get(\"" + mepToSDOXpath(nodeMetaId) + "\"));");
                    break;
                default:
                    break;
            }
            // After this, each virtual child's text is read from the return hashtable with the
            // same count suffix, keyed by the child's metadata id.
            generateOperation(node, operationClazz, codeGenerator, virtual_children, "sdo");


            //write virtual node
            for (IMetaNode child : virtual_children) {
                String metaDataID = child.getMetaData().getMetaDataID();
                String beginTag = "<" + metaDataID + ">";
                String endTag = "</" + metaDataID + ">";
                // Each virtual child becomes <id>value</id>. Here the generator's encoding is
                // embedded as a literal, unlike the declaration, which uses the runtime variable.
                writer.write("\n out.write(\"" + beginTag + "\".getBytes(\"" + encoding + "\"));");
                writer.write("\n out.write(((String)" + getPatternOperationReturnHashtableName() + count + ".get(\"" + metaDataID + "\")).getBytes(\"" + encoding + "\"));");
                writer.write("\n out.write(\"" + endTag + "\".getBytes(\"" + encoding + "\"));");
            }
        } else if (model.equalsIgnoreCase("combination")) {
            // In combination mode, each child's SDO value is added to the factor list in child
            // order, and the single result is written as one element named by the node's metadata
            // id.
            List<IMetaNode> child = node.getChildren();

            for (IMetaNode childItem : child) {
                writer.write("\n " + getChildrenOperationFactorSetName() + count + ".add(" + "sdo" + ".get(\"" + mepToSDOXpath(childItem.getMetaData().getMetaDataID()) + "\"));");
            }
            generateOperation(node, operationClazz, codeGenerator, child, "sdo");

            IMetaData metaData = node.getMetaData();
            String metaDataID = metaData.getMetaDataID();
            String beginTag = "<" + metaDataID + ">";
            String endTag = "</" + metaDataID + ">";
            writer.write("\n out.write(\"" + beginTag + "\".getBytes(\"" + encoding + "\"));");
            writer.write("\n out.write(((String)" + getPatternOperationReturnHashtableName() + "" + count + ".get(\"" + metaDataID + "\")).getBytes(\"" + encoding + "\"));");
            writer.write("\n out.write(\"" + endTag + "\".getBytes(\"" + encoding + "\"));");
        } else {
            // Any model other than split or combination, matched ignoring case, is logged and
            // rejected.
            String string = ("unspport pattern !");
            log.error(string);
            throw new PatternOperationException(string);
        }
    }

}
