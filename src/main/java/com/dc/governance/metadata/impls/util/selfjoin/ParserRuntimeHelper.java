/*
 * Decides whether runtime xpaths fall under self-join child nodes, those whose "type" attribute is
 * selfjoinchild, and maps such paths to des paths. The static isFullSelfChild checks a path
 * against the plain mappings first, then against each switch case. An instance collects the
 * self-join define paths once, at construction. isSelfChild tests for any define path the filtered
 * runtime path starts with, while SelfJoinChildMapping and getLeafDefinePath take the first such
 * path and read its data from selfChildInnerXpath.
 */
package com.dc.governance.metadata.impls.util.selfjoin;

import com.dc.governance.metadata.impls.util.MappingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ParserRuntimeHelper {
	private Map<String, Properties> xpath_nodeAttr;
	/**
	 * Keyed by self-join define path, each entry holds Properties mapping inner source paths to
	 * des paths; getLeafDefinePath also reads its "repeat" key.
	 */
	private Map<String, Properties> selfChildInnerXpath=null;
	/**
	 * Filled from xpath_nodeAttr once in the constructor, so later changes to that map are not
	 * seen here.
	 */
	private List<String> selfJoinXpaths;
	
	public static boolean isFullSelfChild(String xpath,Map<String, Properties> joinSelfmappings,
			Map<String, Map<String, Properties>> mappingList,Map<String, Properties> xpath_nodeAttr,
			Map<String, Map<String, Properties>> switchMap_xpath_nodeAttr){
		if(isFullSelfChild(xpath,xpath_nodeAttr,joinSelfmappings))
			return true;
		
		if(isFullSelfChildInSwitch(xpath,mappingList,switchMap_xpath_nodeAttr))
			return true;
		return false;
	}
	
	/**
	 * Pairs each switch case's mappings with the node attributes stored under the same switch name
	 * in switchMap_xpath_nodeAttr; a null or empty mappingList gives false.
	 */
	private	static boolean isFullSelfChildInSwitch(String xpath,Map<String, Map<String, Properties>> mappingList,
			Map<String, Map<String, Properties>> switchMap_xpath_nodeAttr){
		if(mappingList==null||mappingList.size()==0)
		      return false;
		Set<Map.Entry<String, Map<String, Properties>>> entrySet=mappingList.entrySet();
		for(Map.Entry<String, Map<String, Properties>> entry:entrySet){
			
			String switchName=entry.getKey();
			Map<String, Properties>  xpath_nodeAttr=switchMap_xpath_nodeAttr.get(switchName);
			if(isFullSelfChild(xpath,xpath_nodeAttr,entry.getValue()))
				return true;
		}
		return false;
	}
	
	/**
	 * Matches when the filtered xpath starts with a self-join define path and ends with that
	 * path's "repeat" value from joinSelfmappings; define paths with no entry there are skipped.
	 * With define path /A/child and repeat /child, /A/child/child matches but /A/child/x does not.
	 */
	private static boolean isFullSelfChild(String xpath,Map<String, Properties> xpath_nodeAttr,
			Map<String, Properties> joinSelfmappings
			){
		List<String>  selfJoinXpaths= getSelfJoinXpaths(xpath_nodeAttr);
		for(String selfJoinXpath:selfJoinXpaths){
			xpath=MappingHelper.filterIndex(xpath);
			if(xpath.startsWith(selfJoinXpath)){
				 Properties properties=joinSelfmappings.get(selfJoinXpath);
				 if(properties!=null){
					 String repeatPath=(String)properties.get("repeat");
					 if(xpath.endsWith(repeatPath))
						 return true;
				 }
			}
		}
		return false;
	}

    public ParserRuntimeHelper(Map<String, Properties> xpath_nodeAttr,Map<String, Properties> selfChildInnerXpath){
    	this.xpath_nodeAttr=xpath_nodeAttr;
    	selfJoinXpaths= getSelfJoinXpaths(xpath_nodeAttr);
    	this.selfChildInnerXpath=selfChildInnerXpath;
    }

    /**
     * get the self join xpaths.
     * @param xpath_nodeAttr
     * @return
     */
    private static List<String> getSelfJoinXpaths(Map<String, Properties> xpath_nodeAttr) {
    	List<String> selfJoinXpaths=new ArrayList<String>();
    	 Set<Map.Entry<String, Properties>> set = xpath_nodeAttr.entrySet();
         for (Map.Entry<String, Properties> entry : set) {
             Properties pro = entry.getValue();
             if(pro.getProperty("type")!=null&&pro.getProperty("type").trim().equalsIgnoreCase("selfjoinchild"))
             {
            	 selfJoinXpaths.add(entry.getKey());
             }
         }
		return selfJoinXpaths;
	}
    
    /**
     * check runtime path is self child
     * @param xpath
     * @return
     */
    public boolean isSelfChild(String xpath)
    {
    	xpath=MappingHelper.filterIndex(xpath);
    	for(String str:selfJoinXpaths)
    	{
    		if(xpath.startsWith(str))
    			return true;
    	}
    	return false;
    }
    
    
    /**
     * Returns an empty string when nothing matches, and mapping then returns the runtime path
     * unchanged.
     */
    private String getDefinePath(String runtimePath)
    {
    	runtimePath=MappingHelper.filterIndex(runtimePath);
    	for(String str:selfJoinXpaths)
    	{
    		if(runtimePath.startsWith(str))
    			return str;
    	}
    	return"";
    }
    
    /**
     * map a self join child runtime path to its des path
     * @param runtimePath
     * @param mapping 
     * @return
     */
    public String SelfJoinChildMapping(String runtimePath,MappingHelper mapping)
    {
    	  String definePath=getDefinePath(runtimePath);
    	return mapping(runtimePath,definePath,mapping);
    }
    
    private String mapping(String runtimePath,String definePath,MappingHelper mapping)
    {
    	String sdoXpath=runtimePath;
    	
    	// Keeps one leading segment fewer than the define path has tokens and maps that prefix. For
    	// example, /a/b has 2 tokens, so /a/b/c/d splits at its second slash into /a and /b/c/d.
    	if(definePath!=null&&definePath.trim().length()>0)
		  {
			  
	    	     StringTokenizer token=new StringTokenizer(definePath,"/");
	    	      int tokenCount=token.countTokens();
	    	      int readToFlag=readToFlag(runtimePath,"/",tokenCount);
	    	      String profix=runtimePath.substring(0,readToFlag);
	    	      String iteratPathPost=runtimePath.substring(readToFlag);
	    	      
	    	      // The head goes through MappingHelper.getDesXpath and the tail through the inner
	    	      // replacements, then the two are joined.
	    	      StringBuffer desProfix=new StringBuffer(mapping.getDesXpath(profix));
	    	      sdoXpath= desProfix.append(getRuntimePostPath(iteratPathPost,definePath)).toString();
	    	      
		  }
    	return sdoXpath;
    }
    
    /**
     * replaces the inner source paths of the self join child with their des paths
     * @param iteratPath
     * @param selfChildDefinePath
     * @return
     */
    private String getRuntimePostPath(String iteratPath,String selfChildDefinePath)
    {
    	// Each source-to-des pair is applied with String.replace to the result of the one before,
    	// replacing every occurrence, in the Properties' iteration order.
    	String desPost=iteratPath;
    	Properties mapPro=selfChildInnerXpath.get(selfChildDefinePath);
    	Set<Map.Entry<Object, Object>> entrySet=mapPro.entrySet();
    	
    	for(Map.Entry<Object, Object> entry:entrySet)
    	{
    		String sourcePath=(String)entry.getKey();
    		String desPath=(String)entry.getValue();
    		
    		desPost=desPost.replace(sourcePath, desPath);
    	}
    	return desPost;
    	
    }
    
    /**
     * 
     * @param str
     * @param c
     * @param count
     * @return return the flag 's index
     */
    private int readToFlag(String str,String c,int count)
    {
    	// The search starts at index 1, so a separator at index 0 is never counted. It returns the
    	// index of the (count-1)th separator after that, 0 when count is 1 or less, and -1 once
    	// the string runs out. For "/a/b/c" with count 3 the result is 4.
    	int currentIndex=0;
    	for(int times=0;times<count-1;times++)
    	{
    		currentIndex=str.indexOf(c,currentIndex+1);
    		if(currentIndex==-1)
    			break;
    	}
    	return currentIndex;
    }
    
   /**
    * Removes every occurrence of the define path's repeat value from the filtered path; if
    * filterIndex leaves /A/child/child/Id and the repeat is /child, the result is /A/Id.
    */
   public String getLeafDefinePath(String xpathInInter){
    	 String childPath=getDefinePath(xpathInInter);
    	 Properties pro=selfChildInnerXpath.get(childPath);
    	 String repeatPath=pro.getProperty("repeat");
    	 xpathInInter=MappingHelper.filterIndex(xpathInInter);
    	 xpathInInter=xpathInInter.replace(repeatPath,"");
    	 return xpathInInter;
    	 
     }
    /**
     * Standalone sample that scans a fixed path for '/' and prints currentIndex; it uses no member
     * of the class.
     */
    public static void main(String[] args){
    	int count=5;
    	String str="/Envelope/Body/RspAuthrQuery/SvcBody/UserExnInfo[0]/child[0]/child[0]/InstId";
    	char c='/';
    	int currentIndex=0,temp=0;
    	for(int times=0;times<count;times++)
    	{
    		temp=str.indexOf(c);
    		if(temp==-1)
    			break;
    	}
    	
    	System.out.println(currentIndex);
    }
	
}
