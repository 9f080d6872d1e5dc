package com.dc.governance.metadata.interfaces.runtime;

/**
 * 描述：所有打包类的祖先接口，目前提供以下几种类型的打包器：
 * <br>现有数据均为SDO格式
 * <ol>
 * <li>打包输出byte[]类型的打包器，比较典型的一些格式为Fix/ZJFix/CD等...
 * <li>打包输出Object类型的打包器，比较典型的一些格式为XML/SOAP?等...
 * </ol>
 * 
 */
public interface IPackerAncestor {

}
