/*
 * Declares extra attribute-name keys for fixed-format message nodes; begin_index and end_index
 * repeat the values of the inherited INDEX_BEGIN and INDEX_END.
 */
package com.dc.governance.metadata.interfaces.message;

import com.dc.governance.metadata.interfaces.parser.IMetaNodeAttr;

public interface IFixMetaNodeAttr extends IMetaNodeAttr{
	String HEADERLEN = "headerLen";
	String ALIGN = "align";
	String COMPENSATION = "compensation";
	String INDEX = "index";
	String BEGIN_POSITION = "begin_index";
	String END_POSITION = "end_index";
	String VARIABLE_FLAG = "variable_flag";
	String _8583_FIELD_NUMBER="8583_field_number";
}
