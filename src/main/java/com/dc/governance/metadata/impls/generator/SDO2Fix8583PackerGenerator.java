/*
 * Generates the pack method of an ISO 8583-style packer on top of the inherited fix-format
 * generator, with a bitmap, fixed-length fields and fields with two- or three-digit length
 * prefixes. generatorPackMethod writes the method frame and calls _switch, which writes the
 * starting bitmap and the field code either once or once per switch mode. The overridden hooks
 * packMetaData and processFieldData emit each field's code. They share the inherited count, whose
 * value suffixes every generated variable, and the generated locals out, bitMapChar and
 * bitMapStartIndex. A bitmap field writes a placeholder and records its offset, and after all
 * fields are written, pack overwrites that placeholder with the final bitmap, in which each
 * present field has set its own bit.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SDO2Fix8583PackerGenerator extends SDO2FixPackerGenerator implements IPackerGenerator {

    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2Fix8583PackerGenerator.class);

    /**
     * Adds the imports the 8583 code needs to the base list; the repeated identical imports still
     * compile, since Java ignores an exact duplicate single-type import.
     */
    @Override
    protected void generateCommonImportDeclare() throws IOException {
        super.generateCommonImportDeclare();
        writer.write("\n import java.util.List;");
        writer.write("\n import java.util.Properties;");
        writer.write("\n import java.util.Hashtable;");
        writer.write("\n import java.util.ArrayList;");
        writer.write("\n import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
        writer.write("\n import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
        writer.write("\n import com.dc.governance.metadata.interfaces.expression.*;");
        writer.write("\n import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;");
        writer.write("\n import com.dc.governance.metadata.interfaces.pattern.OperationFactor;");
        writer.write("\n import com.dc.governance.metadata.impls.storemode.*;");
        writer.write("\n import java.util.LinkedList;");

        writer.write("\n import java.util.LinkedList;");
        writer.write("\n import java.text.SimpleDateFormat;");
        writer.write("\n import com.dc.governance.metadata.impls.runtime.BinaryConvert;");
    }

    @Override
    protected void generatorPackMethod() throws IOException, GenerationException {
        writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
        writer.write("\n byte[] msg = null;");
        // Starts at 0 and is set by the generated code of a bitmap field to the offset of its
        // placeholder.
        writer.write("\n int bitMapStartIndex = 0;");
        writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
        writer.write("\n try{");
        // bitMapChar is declared here, so the debug and overwrite code below sees it; _switch must
        // assign it before any field code that sets bitMapChar entries.
        writer.write("\n char[] bitMapChar = null;");
        _switch();
        // 8583报文是64或者128位的字符0或1
        writer.write("\n log.debug(\"位图信息：\" + new String(bitMapChar));");
        writer.write("\n msg = out.toByteArray();");
        // 将位图信息转换为字节后，覆盖掉预留的位图空位
        writer.write("\n byte[] bitMapBytes = BinaryConvert.binary2bcd(new String(bitMapChar));");
        // The placeholder was written with the same conversion of the same array, whose length
        // never changes after _switch assigns it, so the copy replaces exactly those bytes, now
        // with the bits that the field code set afterwards.
        writer.write("\n System.arraycopy(bitMapBytes, 0, msg, bitMapStartIndex, bitMapBytes.length);");
        writer.write("\n out.flush();");
        writer.write("\n }catch(Exception e){");
        writer.write("\n e.printStackTrace();");
        writer.write("\n throw new PackerException(e);");
        writer.write("\n }");
        writer.write("\n finally{");
        writer.write("\n try{");
        writer.write("\n out.close();");
        writer.write("\n }catch(Exception e1){");
        writer.write("\n e1.printStackTrace();");
        writer.write("\n throw new PackerException(e1);");
        writer.write("\n }");
        writer.write("\n }");
        writer.write("\n return msg;");
        writer.write("\n }");
    }

    /**
     * Without a switch field, writes one bitmap and the code of every field under fixRoot. With
     * one, the generated code reads the switch value, throws PackerException when it is missing,
     * and compares it as a String against each mode key. Each mode then gets its own if block,
     * with a bitmap built from that mode's single child and the code of the fields under the mode
     * node.
     */
    @Override
    protected void _switch() throws IOException, GenerationException {
        String switchField = SwitchFieldHelper.getSwitchFieldName(fixRoot);
        if (switchField == null || switchField.trim().length() == 0) {
            pack8583BitMap();
            _traversalFixStruct(fixRoot, "");
        } else {
            // The code that getSwitchFieldValue writes runs inside this block and has to assign
            // retValueObj; if it leaves it null, the next block throws.
            writer.write("\n Object retValueObj = null;");
            writer.write("\n if(retValueObj == null){");
            this.getSwitchFieldValue(switchField);
            writer.write("\n }");
            writer.write("\n if(retValueObj == null){");
            writer.write("\n throw new PackerException(\"there is no switch key with name " + switchField
                    + " in context and sdo\");");
            writer.write("\n }");
            // The cast requires the switch value to be a String at run time; any other type throws
            // ClassCastException, which the catch in pack turns into a PackerException.
            writer.write("\n String retValueInContext =(String)retValueObj;");
            // 找到所有mode，形成一个mode to mode node的Map
            Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(fixRoot);
            Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
            // Each mode becomes a separate if block in the map's iteration order; since map keys
            // are distinct, at most one block runs for a given value.
            for (Map.Entry<String, IMetaNode> entry : entrySet) {
                String fieldValue = entry.getKey();
                IMetaNode switchNode = entry.getValue();
                writer.write("\n if(retValueInContext.equals(\"" + fieldValue + "\")){");
                List<IMetaNode> children = switchNode.getChildren();
                if (children.size() > 1) {
                    String string = "node named " + switchNode.getMetaNodeName()
                            + " must have only one child named fixmessage";
                    log.error(string);
                    throw new GenerationException(string);
                }
                // fixRoot is reassigned because pack8583BitMap reads it; after the loop it is left
                // at the last mode's child.
                fixRoot = children.get(0);
                pack8583BitMap();
                _traversalFixStruct(switchNode, "");
                writer.write("\n }");
            }
        }
    }

    /**
     * Emits the code for one simple field from its valueN variable. The node's type and length win
     * over the metadata's, and a bitmap field becomes a placeholder. Any other field becomes
     * valueBytesN, which is written to out, and then the field's bit is set in bitMapChar.
     */
    @Override
    protected void processFieldData(IMetaNode metaNode, IMetaData metaData) throws IOException, NumberFormatException {
        Properties attributes = metaNode.getAttributes();
        String type = attributes.getProperty("type");
        if (metaData != null && (type == null || type.trim().length() == 0)) {
            type = metaData.getAttribute("type");
        }
        // A field that is neither required nor a bitmap is wrapped in if(valueN!=null), so a
        // missing optional value writes no bytes and leaves its bit at 0.
        if (!isRequired(metaNode) && !type.equalsIgnoreCase("bitmap"))// 非必填字段
        {
            writer.write("\n  if(value" + count + "!=null){");
        }
        // Both null and the literal string null become an empty string, so a required field with
        // no value is still written.
        writer.write("\n value" + count + " = value" + count + " != null && !value" + count
                + ".equals(\"null\") ? value" + count + ":\"\";");
        String variableFlag = attributes.getProperty("variable_flag", "0");
        String lengthDesc = attributes.getProperty("length");
        if (metaData != null) {
            lengthDesc = lengthDesc != null && lengthDesc.trim().length() != 0 ? lengthDesc : metaData
                    .getAttribute("length");
        }
        // Both type and length must be known, or the else branch throws IOException naming the
        // metadata ID, or the node when there is no metadata.
        if (type != null && lengthDesc != null) {
            int length = 0;
            if (lengthDesc != null && lengthDesc.length() > 0) {
                length = Integer.parseInt(lengthDesc);
            }

            Properties attributes2 = new Properties();
            if (metaData != null) {
                attributes2 = metaData.getAttributes();
            }
            // 针对于8583做一些特殊处理
            if (type.equalsIgnoreCase("bitmap")) {
                // 先写入位图占位，最后再用实际位图覆盖
                writer.write("\n bitMapStartIndex = out.size();");
                writer.write("\n out.write(BinaryConvert.binary2bcd(new String(bitMapChar)));");
                // Returning here skips the closing brace below, which matches, because no null
                // check was opened for a bitmap field; a bitmap sets no bit of its own.
                return;
            }

            if (variableFlag.equals("0")) // 定长
            {
                String lowerCase = type.toLowerCase();
                // 对于8583报文ascii字符类型做特殊处理
                if (lowerCase.equalsIgnoreCase("ascii")) {
                    // The configured length of an ascii field is doubled before it goes into the
                    // format properties; length 8 becomes 16.
                    length += length;
                }
                writer.write("\n byte[] valueBytes" + count + " = new byte[0];");

                // The code below uses allbytesN, which the code emitted by object2bytes has to
                // define.
                object2bytes(lowerCase, attributes, attributes2);
                Properties pro = this.merge(attributes, attributes2);
                String proName = "mergeProperties" + count;
                (new CodeTemplate(writer)).copyProperties(proName, pro);// 将属性写入生成的代码
                // The merged attributes were copied into a generated mergePropertiesN object; its
                // length is replaced with the value computed here, already doubled for ascii,
                // before format runs.
                writer.write("\n " + proName + ".setProperty(\"length\", \"" + length + "\");");
                writer.write("\n valueBytes" + count + "= format(allbytes" + count + "," + proName + ");");
            } else if (variableFlag.equals("2")) // 二位变长
            {
                String lowerCase = type.toLowerCase();
                object2bytes(lowerCase, attributes, attributes2);
                // A two-digit prefix tells at most 99 bytes (of an ascii value, 198 hex characters).
                int maxLength = Math.min(2 * length, lowerCase.equals("ascii") ? 198 : 99);
                // For example, a non-ascii field of length 60 gets maxLength min(120, 99) = 99, so
                // a 120-byte value is cut to 99 bytes with prefix 99; an ascii field of length 50
                // gets maxLength 100.
                writer.write("\n int length" + count + " = allbytes" + count + ".length;");
                writer.write("\n if(length" + count + " > " + maxLength + "){ length" + count + " = " + maxLength + "; }");
                // The length prefix holds the byte count of the value after it is limited to
                // maxLength bytes (of an ascii value, before its hex encoding). The copy below
                // truncates to maxLength bytes.
                writer.write("\n byte[] valueBytes" + count + " = new byte[2+length" + count + "];");

                // For an ascii value the prefix states half the byte count, so 40 bytes give 20; a
                // count of 0 to 9 is padded to two digits, so 7 gives 07.
                writer.write("\n String lengthStr" + count + " = String.valueOf(length" + count + (lowerCase.equals("ascii") ? "/2" : "") + ");");
                writer.write("\n if (lengthStr" + count + ".length() == 1) {");
                writer.write("\n lengthStr" + count + " = \"0\" + lengthStr" + count + ";");
                writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
                writer.write("\n lengthStr" + count + " = lengthStr" + count + ";");
                writer.write("\n }");

                // The digits are encoded with the platform default charset, and their bytes fill
                // the first two slots of valueBytesN ahead of the value.
                writer.write("\n byte[] lengthbytes" + count + " = lengthStr" + count + ".getBytes();");
                writer.write("\n valueBytes" + count + "[0] = lengthbytes" + count + "[0];");
                writer.write("\n valueBytes" + count + "[1] = lengthbytes" + count + "[1];");
                // The truncation limit is twice the declared length, within maxLength; with length
                // 10, at most 20 bytes are copied after the prefix.
                writer.write("\n if(allbytes" + count + ".length > " + maxLength + "){");
                writer.write("\n System.arraycopy(allbytes" + count + ",0,valueBytes" + count + ",2," + maxLength
                        + ");");
                writer.write("\n} else{");
                writer.write("\n System.arraycopy(allbytes" + count + ",0,valueBytes" + count + ",2,length" + count
                        + ");");
                writer.write("\n }");
            } else if (variableFlag.equals("3")) // 三位变长
            {
                String lowerCase = type.toLowerCase();
                object2bytes(lowerCase, attributes, attributes2);
                // For example, a non-ascii field of length 400 gets maxLength min(800, 999) = 800,
                // so a 950-byte value is cut to 800 bytes with prefix 800.
                int maxLength = Math.min(2 * length, lowerCase.equals("ascii") ? 1998 : 999);
                writer.write("\n int length" + count + " = allbytes" + count + ".length;");
                writer.write("\n if(length" + count + " > " + maxLength + "){ length" + count + " = " + maxLength + "; }");
                // The same scheme with a 3-digit zero-padded prefix, which tells at most 999
                // bytes. For example, a 7-byte value gets the prefix "007".
                writer.write("\n byte[] valueBytes" + count + " = new byte[3+length" + count + "];");

                // The prefix is padded with zeros to three digits; an ascii value again states
                // half its byte count, so 30 bytes give 015.
                writer.write("\n String lengthStr" + count + " = String.valueOf(length" + count + (lowerCase.equals("ascii") ? "/2" : "") + ");");
                writer.write("\n if (lengthStr" + count + ".length() == 1) {");
                writer.write("\n lengthStr" + count + " = \"00\"+lengthStr" + count + ";");
                writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
                writer.write("\n lengthStr" + count + " = \"0\"+lengthStr" + count + ";");
                writer.write("\n }");
                writer.write("\n byte[] lengthbytes" + count + " = lengthStr" + count + ".getBytes();");
                writer.write("\n valueBytes" + count + "[0] = lengthbytes" + count + "[0];");
                writer.write("\n valueBytes" + count + "[1] = lengthbytes" + count + "[1];");
                writer.write("\n valueBytes" + count + "[2] = lengthbytes" + count + "[2];");
                writer.write("\n if(allbytes" + count + ".length > " + maxLength + "){");
                writer.write("\n System.arraycopy(allbytes" + count + ",0,valueBytes" + count + ",3," + maxLength
                        + ");");
                writer.write("\n} else{");
                writer.write("\n System.arraycopy(allbytes" + count + ",0,valueBytes" + count + ",3,length" + count
                        + ");");
                writer.write("\n }");
            }
            // Every fixed or prefixed field ends here: its whole valueBytesN array, prefix
            // included, goes to out.
            writer.write("\n out.write(valueBytes" + count + ",0,valueBytes" + count + ".length);");
            String fieldIndex = attributes.getProperty("field_index");
            // The bit is set only after the bytes are written and inside the optional-field block;
            // field_index 35 sets element 34, since the array is zero-based.
            if (!(fieldIndex == null)) {
                writer.write("\n bitMapChar[" + fieldIndex + " - 1]='1';");// 在位图中标记为1，代表这域存在
            }
            if (!isRequired(metaNode) && !type.equalsIgnoreCase("bitmap"))// 非必填字段
            {
                writer.write("\n  }");
            }
        } else {
            if (metaData != null) {
                String metaDataId = metaData.getMetaDataID();
                throw new IOException(metaDataId + " has no attribute " + "type" + " or " + "length");
            } else {
                throw new IOException(metaNode + " has no attribute " + "type" + " or " + "length");
            }
        }
    }

    /**
     * Writes the starting bitMapChar literal for the structure under fixRoot: 64 zeros when every
     * field number is at most 64, otherwise 128 characters whose first is 1 to mark the second
     * bitmap half. For example, field numbers 2, 3 and 70 give 128 characters with only the first
     * set. Field bits are set later by the generated field code; when no node has a field_index,
     * nothing is written.
     */
    private void pack8583BitMap() throws IOException {
        ArrayList<String> _8583_field_numbers = get8583FieldNumbers(fixRoot);
        if (_8583_field_numbers.size() > 0) {
            // 处理掉数字
            char[] _64bitMap = new char[64];
            for (int i = 0; i < 64; i++) {
                _64bitMap[i] = '0';
            }
            while (_8583_field_numbers.size() > 0) {
                // Numbers are parsed one by one, so a non-numeric field_index throws
                // NumberFormatException; the loop stops at the first number above 64, since the
                // map is then at its largest size.
                int number = Integer.parseInt(_8583_field_numbers.remove(0));
                if (number > 64 && _64bitMap[0] == '0') {
                    _64bitMap[0] = '1';// 16进制最高的第一位必须是1，否则位图后面的64位会解析错
                    char[] temp = _64bitMap;
                    _64bitMap = new char[128];
                    for (int i = 0; i < 128; i++) {
                        _64bitMap[i] = '0';
                    }
                    // The first 64 characters, including the leading 1, are carried into the
                    // larger array.
                    System.arraycopy(temp, 0, _64bitMap, 0, 64);
                    break;
                }
            }
            writer.write("\n bitMapChar = new char[]{ ");
            for (int i = 0; i < _64bitMap.length; i++) {
                if (i == _64bitMap.length - 1) {
                    writer.write("'" + _64bitMap[i] + "'};");
                } else {
                    writer.write("'" + _64bitMap[i] + "', ");
                }
            }
        }
    }

    /**
     * Collects field_index values in pre-order, the node's own first and then each child's
     * subtree; empty or missing values are skipped and duplicates are kept.
     */
    private ArrayList<String> get8583FieldNumbers(IMetaNode fixNode) {
        ArrayList<String> _8583_field_numbers = new ArrayList<String>();
        String fieldNumber = fixNode.getAttributes().getProperty("field_index");
        if (fieldNumber != null && fieldNumber.length() > 0) {
            _8583_field_numbers.add(fieldNumber);
        }
        List<IMetaNode> children = fixNode.getChildren();
        for (IMetaNode child : children) {
            _8583_field_numbers.addAll(get8583FieldNumbers(child));
        }
        return _8583_field_numbers;
    }

    /**
     * Only a required attribute equal to true in any case makes a field required; a missing
     * attribute counts as optional.
     */
    private boolean isRequired(IMetaNode node) {
        String attr_berequired = node.getAttributes().getProperty("required", "false");
        return attr_berequired.equalsIgnoreCase("true");
    }


    /**
     * Emits the code that reads one field's value into a new valueN variable. It then either packs
     * a compound field's children behind a length prefix or hands the field to processFieldData.
     */
    @Override
    protected void packMetaData(IMetaNode metaNode, boolean bePattern, String sourceName, String xpath)
            throws IOException {
        // A node marked is_body_length is skipped before count is raised, so it gets no variable
        // and writes no bytes.
        String is_length_of_body = metaNode.getAttributes().getProperty("is_body_length");
        if (is_length_of_body != null && is_length_of_body.equalsIgnoreCase("true")) {
            return;
        }
        // Each field gets a fresh count, so its generated names such as valueN and valueBytesN
        // never clash with those of another field.
        count++;
        IMetaData metaData = metaNode.getMetaData();
        String metaDataId = metaData.getMetaDataID();
        String expression = metaNode.getAttributes().getProperty("expression");
        if (expression != null && expression.trim().length() > 0) {
            // The default string null marks a missing type, which then falls back to the
            // metadata's type.
            String type = metaNode.getAttributes().getProperty("type", "null");
            type = type.equals("null") ? metaData.getAttribute("type") : type;
            // Expression fields are computed by operate on the sdo, with the path filled in by
            // arrayExpressionFillIndex, instead of being read from the source.
            expression = this.arrayExpressionFillIndex(expression, xpath);
            writer.write("\n Object value" + count + "= operate(sdo,\"" + type + "\",\"" + expression + "\");");
        } else {
            // Without a path, the SDO path is derived from the metadata ID; a node with a pattern
            // is read by its metadata ID instead of by path.
            if (xpath == null || xpath.trim().length() == 0) {
                xpath = mepToSDOXpath(metaDataId);
            }
            if (!bePattern) {
                writer.write("\n Object value" + count + " = " + sourceName + ".get(\"" + xpath + "\");");
            } else {// 当结点具有模式时
                writer.write("\n Object value" + count + " = " + sourceName + ".get(\"" + metaDataId + "\");");
            }
        }

        // 增加字典表的映射
        this.dictMapping(metaNode, "value" + count);

        Properties attributes = metaNode.getAttributes();
        String isStruct = attributes.getProperty("is_struct");
        // A compound field writes its length prefix here, from the configured length; its children
        // are then packed one after another, and the prefix is overwritten with the length they
        // wrote.
        if ("true".equalsIgnoreCase(isStruct)) // 如果是复合域
        {
            String lengthDesc = attributes.getProperty("length");
            String variableFlag = attributes.getProperty("variable_flag", "0");
            int length = 0;
            if (lengthDesc != null && lengthDesc.length() > 0) {
                length = Integer.parseInt(lengthDesc);
            }
            // A fixed-length compound field has no length prefix.
            writer.write("\n byte[] valueBytes" + count + " = new byte[0];");
            if (variableFlag.equals("2")) {
                // With variable_flag 2 the configured length is written as two digits, so length 5
                // gives 05; the later overwrite keeps the same width.
                writer.write("\n String lengthStr" + count + " = String.valueOf(" + length + ");");
                writer.write("\n if (lengthStr" + count + ".length() == 1) {");
                writer.write("\n lengthStr" + count + " = \"0\" + lengthStr" + count + ";");
                writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
                writer.write("\n lengthStr" + count + " = lengthStr" + count + ";");
                writer.write("\n }");

                writer.write("\n valueBytes" + count + " = lengthStr" + count + ".getBytes();");
            } else if (variableFlag.equals("3")) {
                writer.write("\n String lengthStr" + count + " = String.valueOf(" + length + ");");
                writer.write("\n if (lengthStr" + count + ".length() == 1) {");
                writer.write("\n lengthStr" + count + " = \"00\"+lengthStr" + count + ";");
                writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
                writer.write("\n lengthStr" + count + " = \"0\"+lengthStr" + count + ";");
                writer.write("\n }");

                writer.write("\n valueBytes" + count + " = lengthStr" + count + ".getBytes();");
            }
            writer.write("\n out.write(valueBytes" + count + ",0,valueBytes" + count + ".length);");
            // structStartN is the offset just after the prefix, where the children's bytes begin.
            writer.write("\n int structStart" + count + " = out.size();");
            // structCount keeps this field's suffix, because the children raise count; the code
            // after the loop uses it to name structStartN and structBytesN.
            int structCount = count;

            String fieldIndex = attributes.getProperty("field_index");
            if (!(fieldIndex == null)) {
                writer.write("\n bitMapChar[" + fieldIndex + " - 1]='1';");// 在位图中标记为1，代表这域存在
            }

            List<IMetaNode> list = metaNode.getChildren();
            for (IMetaNode iMetaNode : list) {
                // count is raised here and again inside the recursive call, so children's suffixes
                // skip numbers but stay unique; each child is read by path with no pattern, the
                // path extended by its name.
                count++;
                this.packMetaData(iMetaNode, false, sourceName, xpath + "/" + iMetaNode.getMetaNodeName());
            }
            // The parser reads the prefix as the number of bytes that follow, so it must state
            // what the children wrote, not the configured length.
            if (variableFlag.equals("2") || variableFlag.equals("3")) {
                writer.write("\n byte[] structBytes" + structCount + " = out.toByteArray();");
                // For example, with flag 2 and 37 bytes written after structStartN, %02d gives 37,
                // which is copied over the two placeholder bytes just before structStartN.
                writer.write("\n System.arraycopy(String.format(\"%0" + variableFlag + "d\", structBytes" + structCount
                        + ".length - structStart" + structCount + ").getBytes(), 0, structBytes" + structCount
                        + ", structStart" + structCount + " - " + variableFlag + ", " + variableFlag + ");");
                // out is emptied and refilled from the patched copy, since ByteArrayOutputStream
                // offers no way to change bytes already written.
                writer.write("\n out.reset();");
                writer.write("\n out.write(structBytes" + structCount + ",0,structBytes" + structCount + ".length);");
            }
        } else {
            // A field whose is_struct is not true goes to processFieldData, which reads the valueN
            // declared above.
            this.processFieldData(metaNode, metaData);
        }
    }
}
