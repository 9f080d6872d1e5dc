/*
 * Holds either a begin and end index with the bytes to write back there, or a set of attributes.
 * Each constructor fills only its own fields, so a Properties-built object has null content and
 * zero indexes, and a range-built one has null properties.
 */
package com.dc.governance.metadata.impls.runtime;

import java.util.Properties;

public class BackFillObj {
	
	int beginIndex;
	int endIndex;
	byte[] backFillcontent;
	Properties pro = null;
	
	public BackFillObj(int beginIndex,int endIndex,byte[] content){
		this.backFillcontent = content;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
	}
	
	public BackFillObj(Properties attrs){
		this.pro = attrs;
	}

	public byte[] getBackFillcontent() {
		return backFillcontent;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
	
	public Properties getProperties(){
		return pro;
	}

	public void setBackFillcontent(byte[] backFillcontent) {
		this.backFillcontent = backFillcontent;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}
	

}
