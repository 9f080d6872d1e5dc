/*
 * Holds a byte array plus a charset name used to turn Strings into bytes and back. Every append
 * and substring returns a new BString rather than changing this one. Those results are built with
 * the one-array constructor, so they carry utf-8 whatever this instance's encoding is. Searches,
 * equals and hashCode compare raw bytes, and char arguments are narrowed to their low eight bits,
 * so they match single-byte characters only.
 */
package com.dc.governance.metadata.impls.util;

import java.io.UnsupportedEncodingException;

public class BString
{
	private byte[] bytes;
	/**
	 * Charset for the String constructor, indexOf(String), endsWith(String) and toString.
	 */
	private String encoding = "utf-8";

	public BString(byte[] bytes)
	{
		// The array is kept, not copied, so later changes made by the caller show through.
		this.bytes = bytes;
	}

	public BString()
	{
		bytes = new byte[0];
	}

	public BString(String str)
	{

		try
		{
			bytes = str.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			
			e.printStackTrace();
		}
	}
	
	public BString(byte[] bytes,int offset,int len,String encoding){
		byte[] bb = new byte[len];
		// Copies len bytes from offset, so the new instance does not share the caller's array;
		// this is the only constructor that takes a charset.
		System.arraycopy(bytes, offset, bb, 0, len);
		this.bytes = bb;
		this.encoding = encoding;
	}

	public BString append(BString bs)
	{
		byte[] before = bytes;
		byte[] after = bs.getBytes();
		return _append(before, after);
	}

	private BString _append(byte[] before, byte[] after)
	{
		// A fresh array holding before's bytes, then after's, e.g. "hell" and "world" give the
		// nine bytes "hellworld".
		byte[] result = new byte[before.length + after.length];
		for (int i = 0; i < before.length; i++)
		{
			result[i] = before[i];
		}
		for (int i = 0; i < after.length; i++)
		{
			result[before.length + i] = after[i];
		}
		return new BString(result);
	}

	public BString append(byte[] bb)
	{
		
		return _append(bytes,bb);
	}

	public BString append(String str)
	{

		return append(new BString(str));
	}

	public BString append(int index)
	{
		// Appends the decimal text of the int, e.g. 42 adds the two bytes '4' and '2'.
		String str = String.valueOf(index);
		return append(new BString(str));
	}

	public BString append(char c)
	{
		byte[] b = new byte[bytes.length+1];
		for(int i = 0;i<bytes.length;i++){
			b[i] = bytes[i];
		}
		// The char is narrowed to one byte, so only characters up to 0xFF keep their value.
		b[bytes.length] = (byte) c;
		return new BString(b);
	}

	public byte[] getBytes()
	{

		return bytes;
	}

	public int indexOf(char c)
	{
		int position = -1;
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == (byte) c)
			{
				position = i;
				break;
			}
		}
		return position;
	}

	

	public String[] split(String token)
	{

		// token is a regular expression, applied to the decoded text rather than to the bytes.
		return toString().split(token);
	}

	public BString substring(int b, int e)
	{
		// Indexes are byte offsets, with e exclusive as in String.substring, e.g. substring(1,3)
		// of "abcd" gives "bc".
		int length = e-b;
		byte[] bb = new byte[length];
		System.arraycopy(bytes, b, bb, 0, length);
		return new BString(bb);
	}

	public int length()
	{
		return bytes.length;
	}

	public int indexOf(String str)
	{
		int position = -1;
		try
		{

			byte[] bb = str.getBytes(encoding);
			// str must be non-empty. Only positions whose byte equals str's first byte get a full
			// comparison, and the loop stops where fewer than str's length bytes remain.
			byte first = bb[0];
			for (int i = 0; i <= bytes.length - bb.length; i++)
			{
				if (bytes[i] == first)
				{
					byte[] cc = new byte[bb.length];
					System.arraycopy(bytes, i, cc, 0, cc.length);
					
					if(bytesEquals(cc, bb)){
						return i;
					}
					
				}
			}

		}
		catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}
		return position;
	}

	private boolean bytesEquals(byte[] a, byte[] b)
	{
		if(a == null || b == null)
			return false;

		if(a.length != b.length){
			return false;
		}

		for(int i = 0;i<b.length;i++){
			if(b[i] != a[i]){
				return false;
			}
		}
		
		return true;
	}

	public BString substring(int beginIndex)
	{
		int i = bytes.length-beginIndex;
		byte[] bb = new byte[i];
		System.arraycopy(bytes, beginIndex, bb, 0, i);
		return new BString(bb);
	}

	public boolean endsWith(String str)
	{
		try
		{
			byte[] bb = str.getBytes(encoding);
			byte[] cc = new byte[bb.length];
			if(bytes.length>=cc.length){
				System.arraycopy(bytes, bytes.length-cc.length, cc, 0, cc.length);
				for(int i = 0;i<cc.length;i++){
					if(bb[i] != cc[i]){
						return false;
					}
				}
				return true;
			}
			else{
				return false;
			}
			
		}
		catch (UnsupportedEncodingException e)
		{
			
			e.printStackTrace();
		}
		return false;
	}

	public boolean endsWith(char c)
	{
		// The BString must be non-empty.
		return bytes[bytes.length-1] == (byte)c;
		
	}

	public int hashCode()
	{
		int i = 0;
		
		for(byte b : bytes){
			// Sum of the signed byte values, so it agrees with equals: equal byte arrays always
			// give equal sums.
			i += b;
		}
		return i;
	}

	public String toString()
	{
		try
		{
			return new String(bytes, encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			
			e.printStackTrace();
		}
		return "";
	}

	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		if(!(obj instanceof BString))
			return false;
		
		BString o =(BString) obj;
		byte[] ob = o.getBytes();
		if (ob.length != bytes.length)
		{
			return false;
		}
		for (int i = 0; i < ob.length; i++)
		{
			if (ob[i] != bytes[i])
			{
				return false;
			}
		}
		return true;
	}

	
	public int lastIndexOf(char c)
	{
		byte b = (byte) c;
		for (int i = bytes.length - 1; i >= 0; i--)
		{
			if (bytes[i] == b)
			{
				return i;
			}
		}
		return -1;
	}
	
	public static void main(String[] args)
	{
		BString s1 = new BString("hell"
				.getBytes());
		BString s2 = new BString("world"
				.getBytes());
		BString s3 = s1.append(s2);
		System.out.println(s3);
	}
}
