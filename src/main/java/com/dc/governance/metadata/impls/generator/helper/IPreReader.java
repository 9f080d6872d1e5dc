package com.dc.governance.metadata.impls.generator.helper;

import java.io.IOException;

/**
 * 预读接口
 */
public interface IPreReader {
	/**
	 * 前预读
	 * @param buffer 流数组
	 * @throws IOException 异常
	 */
	public void preRead(byte[] buffer) throws IOException;
	/**
	 * 获取预读值
	 * @param pre 预读值key
	 * @return 预读value
	 */
	public String getValue(String pre);
	/**
	 * 获取预读值
	 * @param key 预读值key
	 * @param clz 预读值结果类型
	 * @return 预读值
	 */
	public <T> T getValue(String key,Class<T> clz);
}
