/*
 * Generates a fixed-format packer whose pack method lets the inherited _switch write the message
 * into a byte stream, then can write the message's own length back into it. The length field is
 * described by the first direct child of fixRoot whose totallength attribute is true. Its
 * beginindex, index and length attributes give where counting starts, where the field sits and how
 * wide it is.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class SDO2SelfFixGenerator extends SDO2FixPackerGenerator implements
		IPackerGenerator {
	

	@Override
	protected void generatorPackMethod() throws IOException,
			GenerationException {
		writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		writer.write("\n byte[] msg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		writer.write("\n try{");

		_switch();

		writer.write("\n msg = out.toByteArray();");
		Properties attr = getPackageLengthAttr(fixRoot);
		if (attr != null) {
			int _bindex = getIntAttr(attr, "beginindex");
			int _index = getIntAttr(attr, "index");
			// A missing length attribute fails here with a NullPointerException, and a non-numeric
			// one with NumberFormatException, both at generation time.
			String length = (String) attr.get("length");
			int _bits = Integer.parseInt(length.trim());

			// The generated code overwrites bits bytes of msg at index, in place. For example,
			// beginindex 4, index 0 and length 4 on a 100-byte message count 96 and write the
			// FixHelper text into bytes 0 to 3. The encoding is fixed as a literal at generation
			// time.
			writer.write("\n int _packageLen = msg.length - " + _bindex + ";");
			writer.write("\n String _packageLenStr = FixHelper.getLenStr(_packageLen,"
					+ _bits + ");");
			writer.write("\n byte[] packageSeqs = _packageLenStr.getBytes(\""
					+ encoding + "\");");
			writer.write("\n System.arraycopy(packageSeqs, 0, msg, " + _index
					+ "," + _bits + ");");
		}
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



	private int getIntAttr(Properties attr, String attrName)
			throws NumberFormatException {
		String bindex = (String) attr.get(attrName);
		// Missing or blank values read as 0, and other non-numeric text throws
		// NumberFormatException.
		bindex = (bindex == null || bindex.trim().length() == 0) ? "0" : bindex
				.trim();
		return Integer.parseInt(bindex);
	}

	private Properties getPackageLengthAttr(IMetaNode node) {
		// Only direct children are checked and the first match wins. When none matches, the null
		// result means no length is written.
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode child : children) {
			Properties attributes = child.getAttributes();
			String totalLength = attributes.getProperty("totallength", "false");
			if (totalLength.equalsIgnoreCase("true"))
				return attributes;
		}
		return null;
	}
	

}
