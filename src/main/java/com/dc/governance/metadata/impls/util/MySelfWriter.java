/*
 * An OutputStreamWriter on a file that can flush after each write(String), plus a separate
 * StringBuffer that collects text until flushBuffer writes it through that same write and empties
 * it.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MySelfWriter extends  OutputStreamWriter{

    private static MyLog log = MyLogHelper.getFactory().getLog(
            MySelfWriter.class);
    
    private boolean autoFlush = false;
    
    private StringBuffer buffer = new StringBuffer();
	/**
	 * @param out
	 *            完整的write，不采用BufferReader
	 * @throws IOException
	 */
    public MySelfWriter(File out, boolean autoFlush) throws IOException {
        // Uses UTF-8, and the file is truncated.
        this(out,autoFlush,"utf-8");
    }
    
    /**
     * flag is FileOutputStream's append switch, and the encoding is fixed at UTF-8.
     */
    public MySelfWriter(File out, boolean autoFlush,boolean flag) throws IOException {
    	super(new FileOutputStream(out,flag),"utf-8");
    	this.autoFlush = autoFlush;
    }
    
    public MySelfWriter(File out, boolean autoFlush, String encoding) throws IOException {
    	super(new FileOutputStream(out),encoding);
    	this.autoFlush = autoFlush;
    }

    @Override
    public void write(String s) throws IOException{
    	// Only this overload flushes automatically; the char-array and int write methods are
    	// inherited unchanged.
    	super.write(s);
    	if(autoFlush) {
    		flush();
    	}
    }
    
    public void writeBuffer(String s) {
    	buffer.append(s);
    }
    
    public void clearBuffer() {
    	buffer.delete(0, buffer.length());
    }
    
    /**
     * Returns the live buffer, not a copy.
     */
    public StringBuffer getBuffer() {
    	return this.buffer;
    }
    
    public long getBufferSize() {
    	return buffer.length();
    }
    
    /**
     * Because it goes through write, autoFlush applies here too.
     */
    public void flushBuffer() throws IOException {
    	write(buffer.toString());
    	clearBuffer();
    }
    
    
}
