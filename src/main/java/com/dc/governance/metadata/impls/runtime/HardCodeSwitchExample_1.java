/*
 * Compares two switch-field values read from the message against fixed codes to choose a delegate
 * IParser, then passes it the whole message and the context. The byte array is wrapped in one
 * buffered stream that both reads share and that finally always closes.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HardCodeSwitchExample_1 implements IParser
{

	public HardCodeSwitchExample_1()
	{

	}

	@Override
	public IServiceDataObject parse(byte[] byteMsg,	IBaseContext context) throws ParserException
	{
		IParser parser = null;
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new ByteArrayInputStream(byteMsg));
			/** 开关的域 */
    		String switchField1 ="";
    		/** 开关读取到的值 */
    		String switchValue1 = readByPath(switchField1,in);
    		/** 开关的域 */
    		String switchField2 = "";
    		/** 开关读取到的值 */
    		String switchValue2 = readByPath(switchField2, in);
    		
    		// Comparisons ignore case, so "AAA" matches "aaa".
    		if (switchValue1.equalsIgnoreCase("000"))
    			;
    		if (switchValue2.equalsIgnoreCase("aaa"))
    			;
    		else if (switchValue2.equalsIgnoreCase("bbb"))
    			;
    		
    		if (parser == null)
    		{
    			try
    			{
    				// Raised when no branch chose a parser; the catch below handles only the
    				// encoding error, so this ParserException leaves parse after finally closes
    				// the stream.
    				throw new ParserException("can not find suitable parser for switchStruct with message " + new String(byteMsg,"utf-8"));
    			} catch (UnsupportedEncodingException e)
    			{

    			}
    		}
    		
    		return parser.parse(byteMsg, context);
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{

				}
			}
		}
		
	}

	private String readByPath(String path , InputStream in)
	{
		String value = "";
		
		return value;
	}
	
}
