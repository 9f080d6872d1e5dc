/*
 * Attribute-name keys read from IMetaNode properties, covering layout such as indexes, length,
 * alignment and fill characters, array handling, patterns and their implementation classes, switch
 * and cbr fields, and dictionary flags. Several entries are aliases: TYPE, SCALE and LENGTH take
 * their values from IMetaDataAttr, so a node and its metadata use identical keys.
 */
package com.dc.governance.metadata.interfaces.parser;

public interface IMetaNodeAttr {

	public final static String PACKAGE_TYPE = "package_type";

	public final static String IMPL_CLASS = "impl_class";

	/**
	 * This and INDEX_END share values with IFixMetaNodeAttr.BEGIN_POSITION and END_POSITION, so
	 * either name reads the same attribute.
	 */
	public final static String INDEX_BEGIN = "begin_index";

	public final static String INDEX_END = "end_index";

	public final static String ARRAY = "array";

	/**
	 * The array size is stored under the key size, not array.
	 */
	public final static String ARRAY_SIZE = "size";

	public final static String ARRAY_MAPPING_INDEX = "arraymappingindex";

	public final static String METADATA_ID = "metadataid";

	public final static String NAME = "name";

	public final static String DISC = "disc";

	public final static String TYPE = IMetaDataAttr.TYPE;

	public final static String SCALE = IMetaDataAttr.SCALE;

	public final static String LENGTH = IMetaDataAttr.LENGTH;

	public final static String PATTERN = "pattern";

	public final static String COMBINATION_PATTERN = "combination";

	public final static String SPLIT_PATTERN = "split";

	public final static String EXPRESSION = "expression";

	public final static String PARSER_PATTERN_ALGORITHMIC_IMPL = "pattern_algorithmic_impl";

	/**
	 * Same string as PARSER_PATTERN_ALGORITHMIC_IMPL, so a node stores a single value that answers
	 * both the parser and the packer lookup.
	 */
	public final static String PACKER_PATTERN_ALGORITHMIC_IMPL = "pattern_algorithmic_impl";

	public final static String PATTERN_CODE_GENERATOR_IMPL = "pattern_code_generator_impl";

	public final static String SWITCH_FIELD = "switchfield";

	public final static String SWITCHMODE = "switchmode";

	public final static String FROMCONTEXT = "fromContext";

	/**
	 * The constant name differs from its key: the attribute is stored as store-mode.
	 */
	public final static String ENCODING = "store-mode";
	
	public final static String BE_VIRTUAL = "bevirtual";
	
	public final static String BE_REQUIRED = "required";
	
	public final static String SDOHEADER = "isSdoHeader";
	
	public final static String FILL_CHAR = "fill_char";
	
	public final static String CBR_FIELD = "cbrfield";

	public final static String CBRMODE = "cbrmode";
	
	public final static String FORMAT = "format";
	/**
	 * 是否允许为空
	 */
	public final static String NULLABLE = "nullable";
	
	public final static String LENGTH_EXPR = "length_expr";
	/**
	 * 分隔字符
	 */
	public final static String SPLIT_CHAR = "splitChar";

	/**
	 * 该属性表明本节点是否表示报文标准体的长度，true则表示本节点是动态报文的长度，false则不是动态报文的长度节点。
	 */
	public final static String LENGTH_OF_DYNAMIC_BODY = "is_body_length";

	/**
	 * 解析时，是否源数据字典字段。
	 */
	public final static String ATTR_SOURCE_DICT = "source_dict";

	/**
	 * 打包时，是否目的数据字典字段。
	 */
	public final static String ATTR_DEST_DICT = "dest_dict";

	/**
	 * 是否为结构体数组
	 */
	public final static String IS_STRUCT_ARRAY = "is_struct";
	
	/**
	 * 是否为记录
	 */
	public final static String IS_RECORD = "is_record";

	/**
	 * 左右补齐
	 */
	public final static String ALIGN = "align";
	/**
	 * 对应位图
	 */
	public final static String BITMAP = "bitmap";
	
	/**
	 * 字段索引
	 */
	public final static String FIELD_INDEX = "field_index";
}
