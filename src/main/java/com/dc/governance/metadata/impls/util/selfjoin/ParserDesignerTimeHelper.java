package com.dc.governance.metadata.impls.util.selfjoin;

import com.dc.governance.metadata.impls.generator.CD2SDOParserGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the self-join mapping code that is emitted into a generated parser; each call writes Java
 * source text to the given writer.
 */
public class ParserDesignerTimeHelper {
	private CD2SDOParserGenerator generator;

  
    
    public ParserDesignerTimeHelper(CD2SDOParserGenerator generator){
    	this.generator=generator;
    }
    
    /**
     * Returns an empty map when the tree walk finds no self-join child under root, so callers
     * check its size.
     */
    private Map<String, Properties> getSelfJoinXpathMapping(IMetaNode root,IMetaNode sdo)
    {
    	 Map<String, Properties> mappings = new HashMap<String, Properties>();
    	 PackerDesignerTimeHelper dh=new PackerDesignerTimeHelper(generator);
    	 dh._trasvalSelfJoinChildNode(mappings,root ,sdo, root);
         return mappings;
        
    }
    /**
     * generate mappings that have selfjoinchild path which defined in cd.xml   
     * @param writer
     * @throws IOException
     */
    public void generateInitSelfJoinMappings(Writer writer,String switchFieldAttr,IMetaNode cdStruct) throws IOException {
    	  
          writer.write("\n private void initJoinSelf(){");
    	  // Switch fields are set up again on every call, before the switchs table is read in the
    	  // else branch; the switch expression is assigned inside initJoinSelf.
    	  generator.initSwitchField();
          CodeTemplate  codeTemplate=new CodeTemplate(writer);
          
          // Without a switch field, one flat map is emitted as joinSelfmappings; with one, the
          // output is keyed by case as mappingList.
          if(switchFieldAttr==null){
          // no switch field: collect the mappings of the whole cd structure
	          Map<String, Properties> joinSelfmappings=this.getSelfJoinXpathMapping(cdStruct,generator.getInnerSDORoot());
	          // An empty map writes no copy statement, so initJoinSelf is emitted with an empty
	          // body.
	          if (joinSelfmappings.size() > 0)
	        	  codeTemplate.copyMapStringProperties("joinSelfmappings",joinSelfmappings);
	      } else {
	          // Assumes switchFieldAttr has an entry in switchs; an unknown attribute gives null
	          // here, and size() then throws NullPointerException.
	          Map<String, String> exprValue = generator.switchs.get(switchFieldAttr);
	          String[] keys = new String[exprValue.size()];
	          keys = exprValue.keySet().toArray(keys);
	          
	          Map<String, Map<String, Properties>> mappingList=new HashMap<String, Map<String,Properties>>();
	          
	          // collect the mappings separately for each switch case
	          for (String key : keys) {
	        	  String nodeName=key;
	        	  IMetaNode	root=SwitchFieldHelper.findSwitchNode(nodeName,cdStruct);
	        	  // Only the cases named abnormal and normal, in any letter case, are collected;
	        	  // every other switch key is skipped without a message.
	        	  if(nodeName.equalsIgnoreCase("abnormal"))
	        	  {
	        		  // The abnormal case is matched against the error SDO root rather than the
	        		  // normal one.
	        		  mappingList.put(nodeName, this.getSelfJoinXpathMapping(root,generator.getInnerErrorSDORoot()));
	        	  }
	        	  else if(nodeName.equalsIgnoreCase("normal"))
	        	  {
	        		  mappingList.put(nodeName, this.getSelfJoinXpathMapping(root, generator.getInnerSDORoot()));
	        	  }
	          }
	          // Unlike the flat branch, this is written even when mappingList is empty.
	          codeTemplate.copyMapStringMapStringProperties("mappingList",mappingList);
	          
	      }
          // Closes the initJoinSelf method that was opened above.
          writer.write("\n}");        
    }
    
    /**
     * call  initJoinSelf to generate mappings(xpath _attribute)
     * @param writer
     * @throws IOException
     */
    public void initSelfJoinMappings(Writer writer) throws IOException{
       // Emits only the call; generateInitSelfJoinMappings must also run so the method it calls
       // exists.
       writer.write("\n initJoinSelf();");
    }
}
