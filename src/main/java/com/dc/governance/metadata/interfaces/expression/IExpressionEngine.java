package com.dc.governance.metadata.interfaces.expression;

import com.dc.esb.container.core.data.IServiceDataObject;

import java.util.Map;

/**
 * 表达式引擎接口
 * 
 */
public interface IExpressionEngine {

	/**
	 * 执行表达式
	 * 
	 * @param str
	 *            表达式字符串
	 * @param data
	 *            表达式执行时的参笥
	 * @param returnType
	 *            返回值的类型
	 * @return 表达式执行的返回值
	 */
	public <T> T evulate(String str, IServiceDataObject data, Class<T> returnType);

	/**
	 * Same as the other evulate, but the parameters come from a plain map.
	 */
	public <T> T evulate(String str, Map<String, Object> data, Class<T> returnType);

}
