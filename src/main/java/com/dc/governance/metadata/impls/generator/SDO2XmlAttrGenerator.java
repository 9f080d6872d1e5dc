/*
 * Generates Java source that writes SDO fields as XML attributes of the form name="value" instead
 * of as child elements. Structure nodes still open and close elements. _travalNormalNode walks the
 * metadata tree, resolves each leaf's SDO xpath and buffers the generated out.write calls through
 * MySelfWriter. Nodes that are not required are wrapped in a runtime if that checks their
 * descendants' paths. dealArray emits a size-driven loop over sdo.getList and traverses its
 * children with an indexed xpath. It marks its code span with flag strings and passes that span to
 * HugeMethodTool._refactArray.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.HugeMethodTool;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * 生成SDO转XML报文的代码，字段值写为XML属性
 */
public class SDO2XmlAttrGenerator extends SDO2NormalXmlGenerator {

    @Override
    protected void _travalNormalNode(IMetaNode node, String xpath) throws IOException, PatternOperationException {
        if(codeT == null){
            // The CodeTemplate is created on the first node visited and is reused afterwards,
            // writing into the same writer.
            codeT = new CodeTemplate(writer,true);
        }
        String nodeName = node.getMetaNodeName();
        Properties attributes = node.getAttributes();
        // A missing required attribute counts as "true".
        String beRequired = attributes.getProperty("required", "true");

        // When notRequired holds, all of this node's code sits inside an if, and every return path
        // below closes that brace. With descendant paths, a string array named offspringxpaths0,
        // offspringxpaths1 and so on is declared and filter decides; otherwise the guard is
        // if(true).
        if (notRequired(node, beRequired)) {
            LinkedList<String> offspringXpaths = new LinkedList<String>();
            _checkMiddleNode(node, offspringXpaths,xpath);
            if (offspringXpaths.size() > 0) {
                String arrayName = "offspringxpaths" + offspringxpathsIndex++;
                codeT.newStringArray(arrayName, offspringXpaths);
                ((MySelfWriter)writer).writeBuffer("\n if(!filter("+arrayName+","+"sdo"+")){");
            } else {
                ((MySelfWriter)writer).writeBuffer("\n if(true){");
            }
        }
        String type = attributes.getProperty("type");
        String expression = attributes.getProperty("expression");
        // The header flag is read with get rather than getProperty and counts only when it equals
        // "true", ignoring case.
        String issdoHeader= (String)attributes.get("isSdoHeader");
        boolean isSDOHeader =  (issdoHeader!= null &&
                issdoHeader.equalsIgnoreCase("true")) ? true : false;
        IMetaData metaData = node.getMetaData();
        // 取值的key
        String metaDataName = null;
        if (metaData != null) {
            metaDataName = metaData.getMetaDataID();
        }
        List<IMetaNode> children = node.getChildren();
        // A non-empty metadata id marks a leaf field that becomes an attribute; nodes without one
        // go to the structure branch below.
        if (metaDataName != null && metaDataName.length() > 0) {
            /**
             * 判断当前节点是否是数组型的某一个属性，如果是哪就不用字符串取值
             * 而是从从列表中取值.
             */
            if (type == null || type.trim().length() == 0) {
                // The type falls back to the metadata's own type attribute when the node has none.
                type = metaData.getAttribute("type");
            }

            if ((type != null && type.equalsIgnoreCase("array")) ||
                    (type != null && type.equalsIgnoreCase("selfjoinarray"))) {
                // Array types go to dealArray even for leaves, and the guard brace is closed here
                // because of the early return.
                dealArray(node, xpath, attributes, metaDataName, children);
                if (notRequired(node, beRequired)) {
                    ((MySelfWriter)writer).writeBuffer("\n }");
                }
                return;
            }

            if (!isSDOHeader) {
                if (xpath != null && xpath.trim().length() > 0) {
                    /**
                     * 该节点离数组比较远，需要组合xpath路径.
                     */
                    String pathWithIndex = xpath;
                    // Inside an array the incoming xpath carries an index. Only the last "/"
                    // segment of the mapped path is appended: "/a/list[i1]" with mapped
                    // "/a/list/name" gives "/a/list[i1]/name". A null mapping leaves just the
                    // indexed path.
                    xpath = getSuitPath(metaDataName, xpath, node, xmlRoot,sdoRoot);
                    String tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/"));
                    xpath = pathWithIndex + tempXpath;
                } else {// 非数组中的字段
                    xpath = mepToSDOXpath(metaDataName);
                }
            } else{
                // Header fields take their path from their position under xmlRoot rather than from
                // the SDO mapping.
                String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
                xpath = sdoheaderPath;
            }

            if (xpath != null) {
                xpath = compositeRuntimeXpath(xpath);
            } else {
                // An unmapped not-required leaf closes the guard opened above and returns.
                // Unmapped required leaves are still written, with an empty xpath.
                if(notRequired(node, beRequired)){
                    ((MySelfWriter)writer).writeBuffer("\n }");
                    // An unmapped leaf that is not required closes its guard and returns; an
                    // unmapped required leaf is still written, using an empty xpath.
                    return;
                }
                xpath = "";
            }
            // count goes up before getContentValue, and the emitted lines below refer to
            // value<count>, so they share the same suffix.
            count++;
            // For nodeName "code" this produces code, then the getAttributesCDFormat text, then
            // "="; the quoted value and a trailing space follow, giving code="..." .
            String beginTag = "" + nodeName+ getAttributesCDFormat(node, metaDataName) + "=";

            String endTag = " ";

            getContentValue(xpath, expression, type);

            // Only a required value of exactly "false" (ignoring case) adds a runtime skip for a
            // null or blank value, separate from the notRequired guard.
            if (beRequired.equalsIgnoreCase("false")) {
                ((MySelfWriter)writer).writeBuffer("\n if(value" + count + " != null && String.valueOf(value" +
                count + ").trim().length() > 0){");
            }
            String isCDataNode = node.getAttributes().getProperty("isCDATA");
            if (isCDataNode != null && isCDataNode.equalsIgnoreCase("true")) {
                // The CDATA markers sit outside the quotes, so the output reads
                // name=<![CDATA["value"]]> followed by a space.
                beginTag += "<![CDATA[";
                endTag = "]]>" + endTag;
            }
            ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
            //过滤原来的attrs
            Properties pro = filterAttrs(attributes);
            // Both attribute sets, after filterAttrs, are copied into generated Properties with
            // the same suffix, so that format can use them at runtime.
            codeT.copyProperties("nodeAttributes_" + count, pro);
            codeT.copyProperties("metaAttributes_"+count, filterAttrs(node.getMetaData().getAttributes()));
            ((MySelfWriter)writer).writeBuffer("\n out.write(\"\\\"\".getBytes(encoding));");
            ((MySelfWriter)writer).writeBuffer("\n out.write( format(value" + count + ","
                    + "nodeAttributes_" + count + ","
                    + "metaAttributes_"+count+").trim().getBytes(encoding));");
            ((MySelfWriter)writer).writeBuffer("\n out.write(\"\\\"\".getBytes(encoding));");
            ((MySelfWriter)writer).writeBuffer("\n out.write(\""+ endTag + "\".getBytes(encoding));");
            if (beRequired.equalsIgnoreCase("false")) {
                ((MySelfWriter)writer).writeBuffer("\n}");
            }

            // Closes the notRequired guard opened at the start of this method.
            if (notRequired(node, beRequired)) {
                ((MySelfWriter)writer).writeBuffer("\n }");
            }
        } else {
            /**
             * 处理数组中的结构或者小数组
             */
            if ((type != null && type.equalsIgnoreCase("array")) ||
                    (type != null && type.equalsIgnoreCase("selfjoinarray"))) {
                dealArray(node, xpath, attributes, metaDataName, children );
                if (notRequired(node, beRequired)) {
                    ((MySelfWriter)writer).writeBuffer("\n }");
                }
                return;
            }
            /**
             * 处理实体字段中的自关联结构
             */
            if (type != null && type.equalsIgnoreCase("selfjoinchild")) {
                // Self-join child structures go to dealJoinSelfChild, and the guard is closed here
                // because of the early return.
                dealJoinSelfChild(node, xpath);
                if (notRequired(node, beRequired)) {
                    ((MySelfWriter)writer).writeBuffer("\n }");
                }
                return;
            }

            /**
             * 一般结构
             */
            String isCDataNode = node.getAttributes().getProperty("isCDATA");
            // When filtNodeName returns false, as for registered switch mode names, no wrapper
            // tags are written, but the children are still traversed.
            if (filtNodeName(nodeName)) {
                String middleNode = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
                if (isCDataNode != null && isCDataNode.equalsIgnoreCase("true")) {
                    middleNode += "<![CDATA[";
                }
                ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + middleNode + "\".getBytes(encoding));");
            }
            // A header structure also writes its own formatted value inside its element, using its
            // xmlRoot-relative path with the indexed form of xpath put back.
            if(isSDOHeader){
                String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
                xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath),xpath);
                if (xpath != null) {
                    xpath = compositeRuntimeXpath(xpath);
                }
                count++;
                getContentValue(xpath, expression, type);
                codeT.copyProperties("nodeAttributes"+count, filterAttrs(attributes));
                ((MySelfWriter)writer).writeBuffer("\n out.write(format(value" + count + ", nodeAttributes"+count+",null"
                + ").getBytes(encoding));");
            }
            for (IMetaNode iMetaNode : children) {
                // Children receive this node's xpath, so an enclosing array index carries down to
                // their fields.
                _traversal(iMetaNode, xpath);
            }
            if (filtNodeName(nodeName)) {
                String middleNodeEnd = "</" + nodeName + ">";
                if (isCDataNode != null && isCDataNode.equalsIgnoreCase("true")) {
                    middleNodeEnd = "]]>" + middleNodeEnd;
                }
                ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + middleNodeEnd + "\".getBytes(encoding));");
            }
            if(notRequired(node,beRequired)){
                ((MySelfWriter)writer).writeBuffer("\n }");
                // refact runs only for nodes outside any array whose parent is required; in the
                // notRequired case the guard brace is closed first.
                if (!MetaStructHelper.descendantOfArray(node, xmlRoot) && parentIsRequired(node)) {
                    refact();
                }
            }else{
                if (!MetaStructHelper.descendantOfArray(node, xmlRoot) && parentIsRequired(node)) {
                    refact();
                }
            }
        }
    }

    @Override
    protected void dealArray(IMetaNode node, String xpath, Properties attributes, String metaDataName, List<IMetaNode> children) throws IOException, PatternOperationException {
        // flagIndex gives each array its own marker pair, such as @@3 and $$3, around its code in
        // the buffer.
        int i = flagIndex++;
        String beginFlag = "@@" + i;
        String endFlag = "$$" + i;
        ((MySelfWriter)writer).writeBuffer(beginFlag);

        String nodeName = node.getMetaNodeName();

        String isstructArray = node.getAttributes().getProperty("is_struct");
        String filtTag = node.getAttributes().getProperty("filtTag","false");
        // Only is_struct "false" makes a simple array, which writes its tags once per element
        // inside the loop. Other arrays write one tag pair around the loop, unless filtTag is
        // "true".
        boolean simpleArray = (isstructArray != null &&
                isstructArray.trim().equalsIgnoreCase("false")) ? true : false;
        String beginTag = null;
        if (metaDataName != null) {
            // With a metadata id, the tag is left open as "<name attrs " and closed with "/>", so
            // the children's name="value" attributes land inside it.
            beginTag = "<" + nodeName + getAttributesCDFormat(node, metaDataName) + " ";
        } else {
            beginTag = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
        }
        String endTag = metaDataName != null ? "/>" : "</" + nodeName + ">";
        if (xpath != null && xpath.trim().length() > 0) {
            String pathWithIndex = xpath;
            if (metaDataName == null) {
                xpath = MetaStructHelper.getXpath(node, xmlRoot);
            } else {
                xpath = mepToSDOXpath(metaDataName);
            }
            String old = removeIndex(pathWithIndex);
            // The full path is rebuilt, and the unindexed form of the incoming path is swapped for
            // the indexed form, so an outer loop index is kept.
            xpath = xpath.replace(old, pathWithIndex);
        } else {
            if (metaDataName == null) {
                xpath = MetaStructHelper.getXpath(node, xmlRoot);
            } else {
                xpath = mepToSDOXpath(metaDataName);
            }
        }
        xpath = compositeRuntimeXpath(xpath);

        // Each array gets its own sizeN and iN variables, so nested loops do not clash. size stays
        // 0 when getList returns null, and the loop is then skipped.
        arrayVariableIndex++;
        int varIndex = arrayVariableIndex;
        ((MySelfWriter)writer).writeBuffer("\n int size" + varIndex + " = 0;");
        ((MySelfWriter)writer).writeBuffer("\n if(sdo.getList(\"" + xpath + "\") != null)");
        ((MySelfWriter)writer).writeBuffer("\n  size" + varIndex + " = " + "sdo"
                + ".getList(\"" + xpath + "\").size();;");
        if (!simpleArray) {
            if (!filtTag.equalsIgnoreCase("true")) {
                ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
            }

        }

        ((MySelfWriter)writer).writeBuffer("\n for (int i" + varIndex + " = 0; i" + varIndex
                + " < size" + varIndex + "; i" + varIndex + "++) {");
        if (simpleArray) {
            ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
        }
        for (IMetaNode iMetaNode : children) {
            // Each child's xpath ends in [iN], so its generated reads address the current element.
            _traversal(iMetaNode, xpath + "[i" + varIndex + "]");
        }
        if (simpleArray) {
            ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
        }

        ((MySelfWriter)writer).writeBuffer("\n}");
        if (!simpleArray) {
            if (!filtTag.equalsIgnoreCase("true")) {
                ((MySelfWriter)writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
            }

        }
        ((MySelfWriter)writer).writeBuffer(endFlag);

        // The array's XML path, the buffer, the marker pair and refactMethods are passed together
        // to _refactArray.
        String arrayXpath = MetaStructHelper.getXpath(node, xmlRoot);
        HugeMethodTool._refactArray(arrayXpath, ((MySelfWriter)writer).getBuffer(), beginFlag, endFlag, refactMethods,xpath );
    }
}
