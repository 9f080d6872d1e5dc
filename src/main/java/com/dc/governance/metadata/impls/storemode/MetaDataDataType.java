/*
 * Describes a field's data type as a name compared without case plus a Properties bag of
 * attributes such as length, scale, encoding and format. The static constants serve as the
 * canonical types. integerType, decimalType and numberType compare names against them, so a type
 * built with its own properties still counts as, say, INT.
 */
package com.dc.governance.metadata.impls.storemode;

import java.util.Properties;

/**
 * 元数据类型定义
 * */
public class MetaDataDataType{
	//数据类型的名字
	private String  name="";
	//--定义实例--
	public static final MetaDataDataType STRING=new MetaDataDataType("string");
	/**
	 * Each constant has its own empty Properties, so getLength on it returns -1 and getProperty
	 * returns null.
	 */
	public static final MetaDataDataType INT=new MetaDataDataType("int");
	public static final MetaDataDataType DOUBLE=new MetaDataDataType("double");
	public static final MetaDataDataType SHORT=new MetaDataDataType("short");
	public static final MetaDataDataType FLOAT=new MetaDataDataType("float");
	public static final MetaDataDataType LONG=new MetaDataDataType("long");
	public static final MetaDataDataType BYTE=new MetaDataDataType("byte");
	public static final MetaDataDataType IMAGE=new MetaDataDataType("image");
	public static final MetaDataDataType DATE=new MetaDataDataType("date");
	public static final MetaDataDataType CHAR=new MetaDataDataType("char");
	//--end--
	
	private Properties pro=new Properties();
	
	public MetaDataDataType(String typeName){
		if(typeName == null ||typeName.length() <=0)
			throw new IllegalArgumentException("The name of metadata type  must not be empty");
		this.name = typeName;
	}
	
	public MetaDataDataType(String typeName,Properties pro){
		this(typeName);
		// Keeps the given Properties object itself, so later changes to it show through
		// getProperty; a null argument makes each later property lookup throw.
		this.pro = pro;
	}
	
	/**
	 * 获得类型的属性
	 * */
	public Properties getAttrs(){
		return this.pro;
	}
	
	/**
	 * 获得长度属性,未设置时为-1
	 * */
	public int getLength(){
		String property = this.getProperty("length");
		property = property == null ? "-1" : property;
		return Integer.parseInt(property);
	}
	
	public String getProperty(String prop){
		return pro.getProperty(prop);
	}
	
	public int getScale(){
		// A missing scale reaches parseInt as null and throws NumberFormatException.
		return Integer.parseInt(pro.getProperty("scale"));
	}

    public static boolean integerType(MetaDataDataType type){
    	return type.equals(MetaDataDataType.LONG) || type.equals(MetaDataDataType.INT) 
    			|| type.equals(MetaDataDataType.SHORT) || type.equals(MetaDataDataType.BYTE);
    }

    public static boolean decimalType(MetaDataDataType type){
    	return type.equals(MetaDataDataType.DOUBLE) || type.equals(MetaDataDataType.FLOAT);
    }
    
    public static boolean stringType(MetaDataDataType type){
    	// Compares by reference, unlike equals, so only the STRING constant itself matches; a new
    	// "string" type built with properties gives false.
    	return type==STRING;
    }

    public static boolean numberType(MetaDataDataType type){
    	return integerType(type) || decimalType(type);
    }

    /**
     * Maps exact lower-case names to the shared constants; "date", "char" and any other name give
     * null, and a null name throws.
     */
    public static MetaDataDataType getType(String type){
        if(type.equals("string")){
        	return STRING;
        }else if(type.equals("image")){
        	return IMAGE;
        }else if(type.equals("byte")){
        	return BYTE;
        }else if(type.equals("short")){
        	return SHORT;
        }else if(type.equals("int")){
        	return INT;
        }else if(type.equals("long")){
        	return LONG;
        }else if(type.equals("float")){
        	return FLOAT;
        }else if(type.equals("double")){
        	return DOUBLE;
        }
        return null;
    }
    
    /**
     * Takes a MetaDataDataType rather than Object, so it overloads Object.equals: calls with a
     * MetaDataDataType argument compare names ignoring case, while collections and equals(Object)
     * calls still compare identity.
     */
    public boolean equals(MetaDataDataType type){
    	return this.name.equalsIgnoreCase(type.name);
    }
}
