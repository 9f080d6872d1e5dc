/*
 * Splits a large block of generated Java source text by cutting out the text between a begin
 * marker and an end marker. That text becomes the body of a new private method, and a call to that
 * method takes its place. _refactArray reads index variable names from an xpath and hands them to
 * _refact. _refact edits the buffer in place, and getRefactMethod builds the method text, which
 * goes into the caller's list. Each generated method takes an output stream, the service data
 * object and one int parameter per index name.
 */
package com.dc.governance.metadata.impls.util;

import java.util.LinkedList;
import java.util.List;

public class HugeMethodTool
{

    /**
     * The same hugeCode buffer is edited in place and then returned. The new method text is only
     * added to refactMethods, so the caller must write those methods out itself.
     */
    public static StringBuffer _refactArray(String arrayXpath, StringBuffer hugeCode,
                                            String beginFlag, String endFlag,LinkedList<StringBuffer>refactMethods,
                                            String arrayXpathWithIndex)
    {
        String[] _arrayVariableIndex = getArrayLevels(arrayXpathWithIndex);
        StringBuffer refactMethod=_refact(arrayXpath, hugeCode, beginFlag, endFlag, _arrayVariableIndex);
        refactMethods.add(refactMethod);
        return hugeCode;
    }

    // Moves the code between beginFlag and endFlag into a separate method and replaces it with a call to that method
    private static StringBuffer _refact(String arrayXpath, StringBuffer hugeCode, String beginFlag, String endFlag,
                                        String[] _arrayVariableIndex)
    {
        // Strips every "/", "-" and ":" from the xpath, so "/service/sys-header/sss" becomes
        // "servicesysheadersss".
        String methodName = arrayXpath.replaceAll("/", "").replaceAll("-", "").replaceAll(":", "");
        // Only the first occurrence of each marker is used. Both markers must be present with the
        // begin marker first, or substring throws StringIndexOutOfBoundsException.
        int bi = hugeCode.indexOf(beginFlag);
        int ei = hugeCode.indexOf(endFlag);
        String methodBody = hugeCode.substring(bi + beginFlag.length(), ei);
        StringBuffer refactMethod = getRefactMethod(methodName, methodBody, _arrayVariableIndex);
        // Each name gets a leading comma because out and sdo always come first in the argument
        // list.
        StringBuffer indexs = new StringBuffer();
        for (String variableIndex : _arrayVariableIndex)
        {
            indexs.append(",").append(variableIndex);
        }
        // The range runs from the start of the begin marker to the end of the end marker, so both
        // markers are removed. In main, "@@ddd...$$" becomes "\nservicesysheadersss(out,sdo);".
        hugeCode.replace(bi, ei + endFlag.length(), "\n" + methodName+"(out,sdo"
                + indexs + ");");
        return refactMethod;
    }

    private static StringBuffer getRefactMethod(String methodName, String methodBody, String[] _arrayVariableIndex)
    {
        StringBuffer method = new StringBuffer();
        StringBuffer indexDeclare = new StringBuffer();
        for (String variableIndex : _arrayVariableIndex)
        {
            indexDeclare.append(",").append("int ").append(variableIndex);
        }
        // The body is copied verbatim between newlines, inside a signature that declares the
        // checked exceptions.
        method.append("\n private void " + methodName + "(ByteArrayOutputStream out,IServiceDataObject sdo")
                .append(indexDeclare).append(")").append(" throws UnsupportedEncodingException, IOException, PackerException {")
                .append("\n").append(methodBody).append("\n").append("}");
        return method;
    }

    // Collects the index variable names written between [\"+ and +\"] in the xpath
    public static String[] getArrayLevels(String xpath)
    {
        // A null or blank xpath becomes "", so the loop does not run and an empty array comes
        // back.
        xpath = xpath == null || xpath.trim().length() < 1 ? "" : xpath;
        List<String> temp = new LinkedList<String>();
        int b, c;
        // Each pass cuts the xpath after the closing marker, so /a["+i+"]/b["+j+"] yields
        // {"i","j"}. The loop stops when either marker is missing.
        while ((b = xpath.indexOf("[\"+")) != -1 && (c = xpath.indexOf("+\"]")) != -1)
        {
            String index = xpath.substring(b + 3, c);
            temp.add(index);
            xpath = xpath.substring(c + 3);
        }
        String[] indexs = new String[temp.size()];
        return temp.toArray(indexs);
    }

    /**
     * Passes an empty index array, so the generated call is just (out,sdo).
     */
    public static void main(String[] args)
    {
        String arrayX = "/service/sys-header/sss";
        StringBuffer hugeCode = new StringBuffer();
        hugeCode.append("@@ddddddddddddddddddddd$$");
        String bF = "@@";
        String ef = "$$";
        String[] indexs = {};
        StringBuffer m =_refact(arrayX, hugeCode, bF, ef,indexs);
        System.out.println(hugeCode);
        System.out.println(m);

    }

}
