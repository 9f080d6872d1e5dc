package com.dc.governance.metadata.interfaces.runtime;

/**
 * 描述：所有解包类的祖先接口，目前提供以下几种类型的解包器：
 * <br>现有数据均为SDO格式
 * <ol>
 * <li>解包输入byte[]类型的解包器，比较典型的一些格式为Fix/ZJFix/CD等...
 * <li>解包输入Object类型的解包器，比较典型的一些格式为XML/SOAP?等...
 * </ol>
 * 
 */
public interface IParserAncestor {


}
