/*
 * Turns a hand-scanned XML message into a flat map from runtime xpath (array nodes carry "[n]") to
 * text, then builds a service data object from that map using per-path node and metadata
 * attributes. Before building, init must run: it picks one set of mapping tables from the switch
 * maps using values in the parsed map and creates the MappingHelper that getSDO and operate use.
 * getSDO converts each value by its configured type, applies dictionary mapping, translates the
 * interface path to an SDO path and sets it; operate then applies expressions and content-based
 * routing. Array indexes are tracked in two modes: "CD" mode advances an array's index as each
 * child closes, while the other mode uses per-path counters kept on the instance, so those
 * counters persist across parses.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.ISDOWithAttr;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.interfaces.exception.InvalidDataException;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class SFXMLParser extends SFXml2SDOParser {
      private static MyLog logger= MyLogHelper.getFactory().getLog(SFXMLParser.class);
      /**
       * Keys are index-free interface paths; init may swap the whole map for one switch branch,
       * and getValueType and getSDO read it as a fallback for type and as SDO attributes.
       */
      protected  Map<String, Properties> xpath_midAttr = new HashMap<String, Properties>();//接口xpath到元数据属性

      protected  Map<String, Properties> xpath_nodeAttr = new HashMap<String, Properties>();//接口xpath到节点属性

      protected Map<String,String> mid_sdoXpath= new HashMap<String,String>();// mid到sdoXpath的映射
      /**
       * Outer key is a switch key (possibly "normal"); init copies the chosen inner map into
       * mid_sdoXpath, alongside the matching entries of the four switch maps below.
       */
      protected Map<String,Map<String,String>> mid_sdoXpaths= new HashMap<String,Map<String,String>>();// 支持动态改变
      protected String switchFieldExpression;//switchField
      protected Map<String, Map<String, Properties>> switchMap_xpath_midAttr = new HashMap<String, Map<String,Properties>>();//switch下接口xpath到元数据属性
      protected Map<String, Map<String, Properties>> switchMap_xpath_nodeAttr = new HashMap<String, Map<String,Properties>>();//switch下接口xpath到节点属性
      protected Map<String,Map<String,String>> src_path_mid_arrays= new HashMap<String,Map<String,String>>();//switch下的上送报文路径到mid
      protected Map<String,Map<String,String>> des_mid_path_arrays= new HashMap<String,Map<String,String>>();//switch下的中心sdo报文mid到xpath

      /**
       * Outer key is a switch field name looked up in the parsed values; the inner map goes from
       * switch key to its accepted values, which may be pipe-separated alternatives such as "0|1".
       */
      protected Map<String,Map<String,String>> switchs= new HashMap<String,Map<String,String>>();// values 0|1 ==> serviceid
      /**
       * When a switch key has an entry here, the value is another switch field name, so
       * _travalExpr selects again one level deeper instead of loading that key's tables.
       */
      protected Map<String,String> nodenameExpr= new HashMap<String,String>();// values 0|1 ==> serviceType 如果报文中有层次，则用此字段以点隔开

      protected Map<String,String> src_path_mid_array= new HashMap<String,String>();//上送报文路径到mid重新封装
      protected Map<String,String> des_mid_path_array= new HashMap<String,String>();//中心sdo报文mid到xpath重新封装
      private MappingHelper mapping=null;
      private HashMap<String,StackItem> xmlArrayNode=new HashMap<String,StackItem>();
      /**
       * Index counters for array nodes in non-CD mode, keyed by the array's runtime path without
       * its own index; nothing in this class clears them, so they keep counting across parses on
       * the same instance.
       */
      private HashMap<String,AtomicInteger> indexs=new HashMap<String,AtomicInteger>();
      /**
       * Scratch holder for the name and value children of the property element currently being
       * read by readProperty.
       */
      private Map<String,String> temp=new HashMap<String,String>();
      /**
       * Selects the active mapping tables and must run before getSDO or operate, which dereference
       * the MappingHelper built here. With no switch field configured, the tables already held in
       * the fields are used unchanged.
       */
      protected void init(Map<String,Object> contextValues) throws ParserException{
           if(switchFieldExpression!=null){//如果配置了根据值转换
               Map<String, String>expreValues=switchs.get(switchFieldExpression);
               Object switchValue = contextValues.get(switchFieldExpression);
               if(switchValue!=null){
                   _travalExpr(expreValues,switchValue,contextValues);//根据值选择是否转换
               }else{//如果没有传入选择值则采用normal
                   // With no switch value in the input, the "normal" branch is used if configured;
                   // otherwise the current tables stay in place.
                   String switchKey="normal";
                    if(this.mid_sdoXpaths.containsKey(switchKey)){//如果输入中不包含投产参数，有可能是直接调用
                        this.mid_sdoXpath=this.mid_sdoXpaths.get(switchKey);
                        this.xpath_midAttr=this.switchMap_xpath_midAttr.get(switchKey);
                        this.xpath_nodeAttr=this.switchMap_xpath_nodeAttr.get(switchKey);
                        this.src_path_mid_array=this.src_path_mid_arrays.get(switchKey);
                        this.des_mid_path_array=this.des_mid_path_arrays.get(switchKey);
                    }
               }
           }
          // Every interface path with a metadataid is also passed to the MappingHelper, so parts
          // of the interface outside the chosen switch branch still get mapped.
          Map<String,String> src_path_mid_normal=this.loadNormalMap(xpath_nodeAttr);//为接口中不需要转换的部分准备
           mapping=new MappingHelper(this.src_path_mid_array,src_path_mid_normal,des_mid_path_array, mid_sdoXpath);
      }

      /**
       * Resolves the switch value to a switch key and loads that key's tables, recursing while
       * nodenameExpr chains to a further switch field. Example: switchs {"svc" -> {A: "0|1"}},
       * input svc = 1 gives key A; with no nodenameExpr entry for A, A's five tables become
       * active.
       */
      private void _travalExpr(Map<String, String> expreValues, Object switchValue, Map<String, Object> contextValues) throws ParserException {
          String switchKey=this.getSwitchKey(switchValue,expreValues);
          if(switchKey==null){//如果配置的投产参数根据所给值无法取到service则采用源报文全量转换
               switchKey="normal";
               if(this.mid_sdoXpaths.containsKey(switchKey)){//如果输入中不包含投产参数，有可能是直接调用
                   this.mid_sdoXpath=this.mid_sdoXpaths.get(switchKey);
                   this.xpath_midAttr=this.switchMap_xpath_midAttr.get(switchKey);
                   this.xpath_nodeAttr=this.switchMap_xpath_nodeAttr.get(switchKey);
                   this.src_path_mid_array=this.src_path_mid_arrays.get(switchKey);
                   this.des_mid_path_array=this.des_mid_path_arrays.get(switchKey);
               }
              return;
          }
          // A non-null expr means the selection is nested: the next switch field's value must also
          // be present in contextValues.
          String expr=nodenameExpr.get(switchKey);
          if(expr==null){
             this.mid_sdoXpath=this.mid_sdoXpaths.get(switchKey);
             this.xpath_midAttr=this.switchMap_xpath_midAttr.get(switchKey);
             this.xpath_nodeAttr=this.switchMap_xpath_nodeAttr.get(switchKey);
             this.src_path_mid_array=this.src_path_mid_arrays.get(switchKey);
             this.des_mid_path_array=this.des_mid_path_arrays.get(switchKey);
          }else{
              Map<String, String>_expreValues=switchs.get(expr);
              Object _switchValue = contextValues.get(expr);
              // A nested switch field with no value is an error, unlike the top level, which falls
              // back to "normal".
              if(_switchValue==null){
                  String string="the value of switchField "+expr+" is null!";
                  logger.error(string);
                  throw new ParserException(string);
              }
              _travalExpr(_expreValues,_switchValue,contextValues);
          }
    }

      /**
       * Returns the key of the first entry whose value, or one of its pipe-separated alternatives,
       * equals the switch value ignoring case, or null if none matches. Entries are visited in
       * HashMap order, so when two keys accept the same value, which one wins is not fixed.
       */
      protected String getSwitchKey(Object switchValue, Map<String, String> exprValues) {
          String value=String.valueOf(switchValue);
          Set<Map.Entry<String, String>> entrySet = exprValues.entrySet();
          for(Iterator<Map.Entry<String, String>> iter=entrySet.iterator();iter.hasNext();){
              Map.Entry<String, String> entry=iter.next();
              String vs=entry.getValue();
              //容许上送报文配置选择控制值为0|1
              if(vs.split("|").length>1){
                  // The escaped pipe splits on the literal "|" character, so "0|1" yields "0" and
                  // "1".
                  String[]values=vs.split("\\|");
                  for(String v:values){
                      if(v.equalsIgnoreCase(value)){
                          return entry.getKey();
                      }
                  }
              }else{
                  if(entry.getValue()!=null&&entry.getValue().equalsIgnoreCase(value))
                      return entry.getKey();
              }
          }
          return null;
      }
    /**
     * 如果接口中的信息不需要过滤，但也要加入mapping中
     */
    private  Map<String, String> loadNormalMap(Map<String, Properties> _xpath_nodeAttr) {
        // Collects path-to-metadataid pairs from the given node attributes; paths without a
        // metadataid are left out.
        Map<String, String> pat_mid_normal=new HashMap<String,String>();
        Set<Map.Entry<String, Properties>> entrySet = _xpath_nodeAttr.entrySet();
        for(Iterator<Map.Entry<String, Properties>> iter=entrySet.iterator();iter.hasNext();){
                Map.Entry<String, Properties> entry=iter.next();
                String path=entry.getKey();
                Properties attr=entry.getValue();
                String mid=attr.getProperty("metadataid");
                if(mid!=null){
                      pat_mid_normal.put(path,mid);
                }
        }
        return pat_mid_normal;
    }

    /**
     * Builds the SDO from the parsed path/value map. An entry is dropped when it has no configured
     * type, is typed "array", has no node attributes, or has no SDO path and is not an SDO header;
     * hasExpression then lets operate overwrite or add fields.
     */
    protected  IServiceDataObject getSDO(Map values, IBaseContext context,boolean hasExpression) throws ParserException {
         IServiceDataObject sdo=DataFactory.newServiceDataObject();
        Set<Map.Entry<String, Object>> entrySet = values.entrySet();
         for(Iterator<Map.Entry<String, Object>> iter=entrySet.iterator();iter.hasNext();){
                Map.Entry<String, Object> entry=iter.next();
                 String xpathInInter=entry.getKey();
                 Object value=entry.getValue();
                 try{
                     // getValue returns null when the path has no type (or is an array), which
                     // skips the entry; a date without a format surfaces as ParserException from
                     // here.
                     value=this.getValue(xpathInInter,String.valueOf(entry.getValue()));
                     // On a parse failure the catch blocks below leave value as the raw entry
                     // value, so a bad number or date is stored unconverted.
                     if(value==null)
                         continue;
                 }catch(ParseException e){
                     //解析失败时保留原值
                 }catch(NumberFormatException e){
                     //解析失败时保留原值
                 }
                 // Attributes are keyed by the index-free path, so a runtime path with array
                 // indexes is filtered before lookup.
                 String filterIndex=MappingHelper.filterIndex(xpathInInter);
                 Properties nodeAttrs=this.xpath_nodeAttr.get(filterIndex);
                 if(nodeAttrs==null){
                     continue;
                 }
                 String source_dict=nodeAttrs.getProperty("source_dict");
                 String dest_dict=nodeAttrs.getProperty("dest_dict");
                 // Dictionary translation runs after type conversion, so it receives the converted
                 // value.
                 value=dictmapping(value,source_dict,dest_dict);
                 String desXpath;
                    Object object=nodeAttrs.get("isSdoHeader");
                    // SDO header fields keep their interface path unchanged instead of going
                    // through the mapping.
                    if(object!=null&&((String)object).equalsIgnoreCase("true")){
                        desXpath=xpathInInter;
                    }else{
                        desXpath=mapping.getDesXpath(xpathInInter);
                    }
                    if(desXpath==null){
                        logger.warn("no mapping node in SDO metastruct relation to xpath  ["+xpathInInter+"] in interface metastruct,or not be sdoheader.");
                        continue;
                    }
                 // SDOs that carry attributes get the metadata attributes when present, otherwise
                 // the node attributes of the same path.
                 if(sdo instanceof ISDOWithAttr){
                         Properties attrs=this.xpath_midAttr.get(filterIndex) ;
                         attrs=attrs==null? this.xpath_nodeAttr.get(filterIndex):attrs;
                         ((ISDOWithAttr) sdo).set(desXpath, value,attrs);
                 }else
                     sdo.set(desXpath, value);
         }
         // Runs after all plain fields are set, so expression results overwrite values mapped
         // above for the same SDO path.
         if(hasExpression)
            this.operate(sdo,values,context);

         return sdo;
    }
    /**
     * Walks every configured node; a non-blank expression is evaluated against the whole parsed
     * map and written to the SDO, and only nodes without one are considered for content-based
     * routing. Expression results are set without attributes, using the mapped SDO path or, when
     * none exists, the interface path itself.
     */
    protected void operate(IServiceDataObject sdo,Map values, IBaseContext context) throws ParserException {//设置字典，用表达式中的值覆盖原来的值
         //mapping spcial attr , such as dictionary,expression and so on
          Set<Map.Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
           for(Iterator<Map.Entry<String, Properties>> iter=entrySet.iterator();iter.hasNext();){
                Map.Entry<String, Properties> entry=iter.next();
                String xpath=entry.getKey();
                Properties pro=entry.getValue();
               String property = pro.getProperty("expression");
               if(property!=null&&property.trim().length()>0){
                               IExpressionEngine  expressionEngine=JEXLExpressionImpl.getExpressionEngine();
                                Object value=null;
                                // The result class comes from the node's type, so the engine is
                                // asked for an Integer, Float, Double or String.
                                value=expressionEngine.evulate(property,values, getValueTypeClass(xpath)/*javabean转换类*/);

                                String source_dict=pro.getProperty("source_dict");
                                String dest_dict=pro.getProperty("dest_dict");
                                value=dictmapping(value,source_dict,dest_dict);
                               String sdoxpath=mapping.getDesXpath(xpath);
                               if(sdoxpath==null)
                                   sdoxpath=xpath;
                              sdo.set(sdoxpath, value);
                   }
               else if(pro.getProperty("cbrfield")!=null){
                   this.setCBRField(sdo,values,xpath, pro,context);
                }
            }
    }
    /**
     * Maps a configured type to a value class by its first letter only, so "double" and "date"
     * both give Double.class and an unrecognised letter gives String.class. A date type without a
     * format still throws through getValueType.
     */
    private Class getValueTypeClass(String xpath) throws ParserException {
        Class cls=String.class;
        String xpath_inInter=xpath;
        xpath_inInter=MappingHelper.filterIndex(xpath);
        Properties pro=this.xpath_nodeAttr.get(xpath_inInter);
        String type=getValueType(xpath_inInter,pro);
        if(type!=null&&type.trim().length()>0){
            // Lowercasing makes "Int" and "int" equivalent.
            char c=type.toLowerCase().charAt(0);
            switch (c){
                case 'i': return  Integer.class;
                default:
                case 's': return  String.class ;
                case 'f': return  Float.class;
                case 'd': return  Double.class;
            }
        }
        return cls ;
    }

    /**
     * Looks up the value of the field named by cbrfield in the parsed map and maps it through
     * cbrmode to a service id, which is written at the node's interface path and, when a context
     * exists, set as the routed service. Example: cbrmode "0:S1;1:S2" and a field value of 1 give
     * S1 mapped from "0" and S2 from "1", so S2 is chosen.
     */
    private void setCBRField(IServiceDataObject sdo, Map values, String xpath,  Properties pro,IBaseContext context) {
         //set cbrfield value
        String cbrField=pro.getProperty("cbrfield");
        String cbrMode=pro.getProperty("cbrmode");
        if(cbrField!=null&&cbrMode!=null){
            Map <String,String> cbrs=_parseCBRMode(cbrMode);
            // The field is looked up by exact key; a missing field becomes the string "null",
            // which only matches a cbrmode entry literally keyed "null".
            String value=String.valueOf(values.get(cbrField));
            String serviceid=cbrs.get(value);
            // If the value has no cbrmode entry, serviceid is null and null is what gets set.
            sdo.set(xpath,serviceid);
            if(context !=null){
                // The immune service id is cleared before the new service id is stored on the
                // context.
                context.removeDelocalizedValue("immuneServiceid");
                AdaptorHelper.setServiceid(context,serviceid);
            }
        }
    }

    /**
     * Parses "value:service" pairs separated by semicolons into a map, trimming both sides; a
     * repeated value keeps its last service. Every segment needs a colon, or reading items[1]
     * throws.
     */
    @Override
    Map<String,String> _parseCBRMode(String cbrmode) {
         Map<String,String> cbrs=new HashMap<String,String>();
         String[] mode=cbrmode.split(";");
         for(int i=0;i<mode.length;i++){
             String modeDesc=mode[i].trim();
             // Example: segment " 1 : S2 " gives key "1" and service "S2".
             String[] items=modeDesc.split(":");
             String value=items[0].trim();
             String cbrservicename=items[1].trim();
             cbrs.put(value,cbrservicename);
         }
         return cbrs;
    }

    /**
     * Validates the parsed map against every non-array node; it either returns true or throws on
     * the first violation found in HashMap order.
     */
    protected boolean check(Map values) throws InvalidDataException {
        //check null and requied etc.
        Set<Map.Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
        for(Iterator<Map.Entry<String, Properties>> iter=entrySet.iterator();iter.hasNext();){
            Map.Entry<String, Properties> entry=iter.next();
            String xpath=entry.getKey();
            Properties pro=entry.getValue();
            String requiredAttr=pro.getProperty("required");
            String nullableAttr=pro.getProperty("nullable");
            String type=(String)pro.get("type")==null ? "" : (String)pro.get("type");
            if(!type.equals("array")){
                // Required is satisfied by any parsed path whose index-filtered form equals the
                // configured path, so one array element is enough.
                if(requiredAttr!=null&&requiredAttr.trim().equalsIgnoreCase("true")&&!containsPath(values,xpath)){
                    logger.error("the field named "+pro.getProperty("name")+" is required!");
                    throw new InvalidDataException("element with xpath "+xpath+" in data "+" is required!");
                }
                // Nullable is checked by exact key, so only a value stored under the unindexed
                // path counts as present.
                if(nullableAttr!=null&&nullableAttr.trim().equalsIgnoreCase("false")&&values.get(xpath)==null){
                    throw new InvalidDataException("element with xpath "+xpath+" in data "+" is not nullable!");
                }
            }
        }
        return true;
    }
    /**
     * Linear scan over all parsed keys, comparing each after index filtering.
     */
    private boolean containsPath(Map values,String xpath){
        for(Object key:values.keySet()){
            if(xpath.equals(MappingHelper.filterIndex(String.valueOf(key))))
                return true;
        }
        return false;
    }
    /**
     * CD mode: arrays are recognised by the "array" tag name and indexed as their children close.
     */
    protected Map<String, Object> readCD(InputStream in, Stack stack) throws IOException {
        return this.readXmlContent(in, stack);
     }
    /**
     * Non-CD mode with a caller-supplied stack, which may already hold parent items that become
     * part of every path.
     */
    protected  Map<String,Object> readXml(InputStream in, Stack stack) throws IOException {
           return  readXmlContent(in,false,stack);
    }
    /**
     * Uses a fresh stack and empties it afterwards even when reading throws.
     */
    protected  Map<String,Object> readXml(InputStream in) throws IOException {
        Stack stack=new Stack();
        try{
            return  readXmlContent(in,false,stack);
        }finally{
            stack.clear();
        }
    }
    /**
     * Same as readCD: CD mode with the caller's stack.
     */
    protected Map<String,Object> readXmlContent(InputStream in,Stack stack) throws IOException {
          return  readXmlContent(in,true,stack);
    }
    /**
     * Scans the stream tag by tag, keeping open elements on the stack so getXpath can name each
     * one. Leaf text is stored under the path of its closing tag; a later element with the same
     * runtime path overwrites the earlier value. Reading ends when readToChar returns an empty
     * string.
     */
    public Map<String,Object>  readXmlContent(InputStream in,boolean isCD,Stack stack) throws IOException {
        Map<String,Object> contextValues=new HashMap<String,Object>();
        String tag="";
        String content=null;
        // readToChar returns text up to '>'; any text before '<' in it is dropped, leaving only
        // the tag body.
        while((tag=readToChar(in,(byte)'>')).length()>0) {
            int l;
            // A closing tag comes before its '<' only after text, which is what content captured;
            // stripping here leaves just the tag.
            if((l=tag.indexOf('<'))!=-1)
                tag=tag.substring(l+1);
            // Comments are skipped, as XMLParser does.
            if(tag.startsWith("!--")||tag.endsWith("--"))
                continue;
            // A self-closing element is pushed and popped at once, so in CD mode it still advances
            // its parent array's index.
            boolean isLeaf=tag.endsWith("/");
            Properties pro=null;
            int i;
            // Attributes are parsed from the full tag before it is cut to its name at the first
            // space.
            if((i=tag.indexOf(" "))!=-1){
                pro=getProperties(tag);
                tag=tag.substring(0,i);
            }
            StackItem item=null;
            if(isLeaf){
                // In this branch only the literal tag name "array" marks an array; configured
                // types are not consulted.
                if(tag.equals("array")) {
                    item=new StackItem(tag,true);
                }else{
                    item=new StackItem(tag);
                }
                push(item,isCD,stack);
                pop(isCD,stack);
            }else{
                // Closing tag: content is the text read after the previous tag, i.e. this
                // element's own text when it has no children.
                if(tag.indexOf("/")==0){
                    tag=tag.substring(1);
                    // Text containing CRLF, such as whitespace between nested tags, is not stored;
                    // blank text is not stored either.
                    if(content.indexOf("\r\n")==-1){//如果不为分行
                        String xpath=this.getXpath(stack);
                        if(content!=null&&content.trim().length()>0)
                             contextValues.put(xpath,content);
                    }
                    pop(isCD,stack);
                }else{
                    // A property element holds name/value children and is stored as one field
                    // named by its name child.
                    if( tag.equals("property") ){
                        item=new StackItem(tag);
                        push(item,isCD,stack);
                        readProperty(in,stack,contextValues);
                        // Popped without CD handling, so closing a property never advances a
                        // parent array's index.
                        pop(false,stack);
                    }
                    else  {//普通开始标签
                        // Attributes go onto the pushed item so a later CD-mode child can read the
                        // parent's name attribute.
                        if(isArray(tag,isCD,stack))
                            item=new StackItem(tag,true,pro);
                        else
                            item=new StackItem(tag,pro);
                        push(item,isCD,stack);
                    }
                }
            }
            // Captures the text between this tag and the next '<' for the following iteration.
            content=readAllToChar(in,(byte)'<');
        }
          return contextValues;
      }

    /**
     * Consumes tags up to and including the closing property tag, recording the text after name
     * and value open tags. If both were seen, value is stored under the current path plus the
     * name, e.g. name "acct" under /req/property gives /req/property/acct.
     */
    private void readProperty(InputStream in, Stack stack, Map<String, Object> contextValues) throws IOException {
        // Clearing first keeps a name or value from an earlier property from leaking into this
        // one.
        temp.clear();
        String tag="";
        String content=null;
        while((tag=readToChar(in,(byte)'>')).length()>0) {
            int l;
            if((l=tag.indexOf('<'))!=-1)
                tag=tag.substring(l+1);
            // indexOf(...)==0 means the tag starts with the closing property tag.
            if(tag.indexOf("/property")==0){
                String name=temp.get("name");
                String value=temp.get("value");
                // Without both parts nothing is stored, but the property is still fully consumed.
                if(name!=null&&value!=null){
                    StackItem item=new StackItem(name);
                    push(item,stack);
                    String xpath=this.getXpath(stack);
                    contextValues.put(xpath,value);
                    pop(false,stack);
                }
                return ;
            }
            // Closing tags such as "/name" also read text here, but it is ignored because only
            // exact "name" and "value" tags are recorded.
            content=readAllToChar(in,(byte)'<');
            if(tag.equals("name")){
                temp.put("name",content);
            }else if(tag.equals("value")){
                temp.put("value",content);
            }
        }
    }

    /**
     * Decides whether a newly opened tag is an array node, using the index-free path it would have
     * under the current stack.
     */
    protected boolean isArray(String tagName,boolean isCD,Stack stack) {
        String xpath=this.getXpath(stack)+"/"+tagName;
        xpath=MappingHelper.filterIndex(xpath);
        // CD mode recognises arrays by tag name alone, ignoring case.
        if(isCD){
            if(tagName.equalsIgnoreCase("array"))
                return true;
        }else{
            Properties pro=this.xpath_nodeAttr.get(xpath);
            // Paths outside the active tables are looked up across all switch branches so arrays
            // from any branch are recognised.
            if(pro==null) pro=this.getAttributesInSwitchMode(xpath,this.switchMap_xpath_nodeAttr);
            Properties pro1=this.xpath_midAttr.get(xpath);
            if(pro1==null) pro1=this.getAttributesInSwitchMode(xpath,this.switchMap_xpath_midAttr);
            if((pro!=null)&&(pro.get("type")!=null)&&((String)pro.get("type")).trim().equalsIgnoreCase("array"))
                return true;
            if((pro1!=null)&&(pro1.get("type")!=null)&&((String)pro1.get("type")).trim().equalsIgnoreCase("array"))
                return true;
        }
        return false;
    }
    /**
     * Returns the attributes from the first switch branch, in HashMap order, that defines the
     * path, or null if none does.
     */
    public Properties getAttributesInSwitchMode(String xpath,Map<String,Map<String,Properties>> switchMap){
        Properties pro=null;
        if(switchMap.size()==0)return null;
        Set<Map.Entry<String, Map<String, Properties>>> entrySet = switchMap.entrySet();
            for(Iterator<Map.Entry<String, Map<String, Properties>>> iter=entrySet.iterator();iter.hasNext();){
            Map.Entry<String, Map<String, Properties>> entry=iter.next();
            Map<String,Properties> _interface= entry.getValue();
            if(_interface.containsKey(xpath)) return _interface.get(xpath);
        }
        return pro;
    }
    /**
     * Splits the tag on spaces and reads each key="value" token into Properties; a value
     * containing a space would be split across tokens. Returns null when only the tag name is
     * present, e.g. data name="acct" gives {name=acct}.
     */
    protected Properties getProperties(String tagWithAttr) throws IOException {
        //get attr properties
        Properties pro=null;
        LinkedList<String> strSplitBySpace=new LinkedList<String>();
        String[] array = tagWithAttr.split(" ");
        for(int i=0;i<array.length;i++){
            String item=array[i];
            if(item.trim().length()>0)
                strSplitBySpace.add(item);
        }
        // Properties exist only when there is more than one token, which any token with ="
        // requires.
        if(strSplitBySpace.size()>1){
            pro=new Properties();
        }
        while(!strSplitBySpace.isEmpty()){
            String str=strSplitBySpace.remove();
            if(str.contains("=\"")){
                String[] expressions=str.split("=\"");
                String key=expressions[0].trim();
                String value=expressions[1].trim();
                // Drops the closing quote; the opening one was consumed by the split on =".
                value=value.substring(0,value.length()-1);
                pro.setProperty(key,value);
            }
        }
        return pro;
    }
    /**
     * Converts the raw string by the path's configured type; null means no type is configured, and
     * processData also gives null for arrays.
     */
    private Object getValue(String xpath,String value) throws ParseException, ParserException {
        String xpath_inInter=xpath;
        xpath_inInter=MappingHelper.filterIndex(xpath);
        Properties pro=this.xpath_nodeAttr.get(xpath_inInter);
        String type=getValueType(xpath_inInter,pro);

        // A blank or missing type makes the caller skip the value.
        if(type!=null&&type.trim().length()>0){
            return  processData(value,type,pro);
        }
        return  null;
    }
    /**
     * Resolves the type from node attributes, falling back to metadata attributes. For dates it
     * also settles the format and copies it onto the node attributes, which processData later
     * reads, so the two calls must stay in this order.
     */
    private String getValueType(String xpath, Properties nodeAttr) throws ParserException {
        String format=null;
        String type=null;
        Properties midAttr=null;
        if(nodeAttr!=null){
            type= (String)nodeAttr.get("type");
            format=nodeAttr.getProperty("format");
            // Node attributes win; metadata attributes are read only when the node has no type.
            if(type==null||type.trim().length()==0){
                midAttr=this.xpath_midAttr.get(xpath);
                if(midAttr!=null) type=midAttr.getProperty("type");
            }
            // A date format on the node is pushed onto the metadata attributes, but only when
            // those were loaded by the fallback above.
            if(type!=null&&type.equalsIgnoreCase("date")&&format!=null&&format.trim().length()>0&&midAttr!=null)
                midAttr.setProperty("format",format);
        }
        // Only reachable with non-null nodeAttr, because the type can only be found when node
        // attributes exist.
        if(type!=null&&type.equalsIgnoreCase("date")){
           if(midAttr==null) midAttr=this.xpath_midAttr.get(xpath);
           format=(format!=null&&format.trim().length()>0)? format:(midAttr!=null?midAttr.getProperty("format"):null);
            // A date must have a format from the node or from the metadata, or conversion cannot
            // proceed.
            if(format==null)
                 throw  new ParserException("the field with xpath "+xpath+" is dateType,but has no format attr!");
            nodeAttr.setProperty("format",format);//供processData按格式解析日期
        }
        return type;
    }
    /**
     * Converts by the type's first letter: 'i' to Integer, 'f' to Float, "date" via
     * SimpleDateFormat and "double" to Double. Other types, including other 'd' words, keep the
     * string, except "array", which gives null. Example: type "int" and "42" give Integer 42;
     * "abc" throws NumberFormatException, which getSDO catches.
     */
    private Object processData(String value, String type, Properties pro) throws ParseException {
         // valueType declared from attr "type"
         char c=type.toLowerCase().charAt(0);
         switch(c){
             // Any type starting with 'i', such as "int" or "integer", is parsed as an int.
             case 'i': return  Integer.parseInt(value);
             default:break;
             case 's':break;
             case 'f': return  Float.parseFloat(value);
             // Only the exact words "date" and "double" convert; another 'd' type falls through
             // and returns the raw string.
             case 'd':
                 if(type.equalsIgnoreCase("date")){//尝试转换
                     String format=(String)pro.get("format");
                     SimpleDateFormat sd=new SimpleDateFormat(format);
                     return sd.parse(value);
                 }else if(type.equalsIgnoreCase("double")) {
                     return  Double.parseDouble(value);
                 }
         }
         // Array nodes carry no scalar value, so a null here tells getSDO to skip them.
         if(type.equalsIgnoreCase("array"))
             return null;
        return value;
     }
    /**
     * Joins stack items from bottom to top, adding [index] after array items. Example: root, list
     * (array, index 2), item gives /root/list[2]/item.
     */
    protected String getXpath(Stack stack){
        StringBuffer xpath=new StringBuffer("");
        for(int i=0;i<stack.size();i++){
            StackItem item=(StackItem)stack.get(i);
            String tagName=item.getTagName();
            if(item.isArray)
                xpath=xpath.append("/").append(tagName).append("[").append(item.getArrayIndex()).append("]");
            else
                xpath=xpath.append("/").append(tagName);
        }
        if(logger.isInfoEnabled())
              logger.info("xpath is "+xpath);
         return xpath.toString();
    }

    /**
     * Non-CD push: before adding, assigns array indexes from the counters when the new path is a
     * record. A record under an array advances the parent array's counter, and an array node takes
     * the next value of its own counter.
     */
    protected void push(StackItem item,boolean isCD,Stack stack){
        if(isCD)
             push(item,stack);
        else{
            String runtimeparentxpath=getXpath(stack);
            String parentxpath=MappingHelper.filterIndex(runtimeparentxpath);
            String tagName=item.getTagName();
            String currentxpath=parentxpath+"/"+tagName;
            if(stack.size()>0){
                StackItem top=(StackItem)stack.peek();
                if(top!=null){
                    String arrayRuntimeXpath="";
                    // Record child of an array: the parent's runtime path ends in "[n]" because
                    // getXpath appends it for array items, so lastIndexOf("[") is safe here.
                    if(isRecord(currentxpath)&&top.isArray&&!item.isArray){
                        // Example: parent /root/list[0] gives counter key /root/list; a stored
                        // counter of 0 moves to 1 and the array item's index becomes 1.
                        arrayRuntimeXpath=runtimeparentxpath.substring(0,runtimeparentxpath.lastIndexOf("["));//去除上次的index
                        this.resetArrayIndex(arrayRuntimeXpath,top);
                    }else if(isRecord(currentxpath)&&item.isArray){
                        // Array node itself: the counter key is the full runtime path, so arrays
                        // under different parent elements count separately.
                        arrayRuntimeXpath=runtimeparentxpath+"/"+tagName;//数组节点自身的路径
                        this.resetArrayIndex(arrayRuntimeXpath,item);
                    }
                }
            }
            stack.add(item);
             if(logger.isInfoEnabled()) logger.info("push "+item+" finish.");
        }
     }
    /**
     * Starts a new counter at 0 or advances an existing one by one, and stores the result on the
     * item. Example: three calls with the same path give 0, 1, 2.
     */
    private void resetArrayIndex(String xpath, StackItem arrayitem) {
        AtomicInteger currentIndex = indexs.get(xpath);
        if(currentIndex==null)
            currentIndex=new AtomicInteger(0);
        else
            currentIndex.addAndGet(1);
        arrayitem.setArrayIndex(currentIndex.get());
        indexs.put(xpath,currentIndex);
    }

     /**
      * CD push: a field or array element directly under a data element takes the data element's
      * name attribute as its tag name. The stack must not be empty for these tags, since peek
      * would throw.
      */
     private void push(StackItem item,Stack stack) {
        //tagname
        String tagName=item.getTagName();
        // Other tag names are pushed unchanged.
        if(tagName.equals("field")||tagName.equals("array")){
            StackItem top=(StackItem)stack.peek();
            if(top.getTagName().equals("data")){
                String nameAttr=top.getProperty("name");
                item.SetTagName(nameAttr);
            }
        }
        stack.add(item);
        if(logger.isInfoEnabled()) logger.info("push "+item+" finish.");
    }
    /**
     * Pops the current element and, if the new top is an array, advances that array's index, so
     * consecutive children get indexes 0, 1, 2.
     */
    private void cdpop(Stack stack) {
        //<spd><sp></sp><sp></sp></spd>序列化成cd后<spd><sp></sp></spd>
        StackItem it = (StackItem)stack.pop();
        if(stack.size()>0){
            StackItem top=(StackItem)stack.peek();
            if(top.isArray) top.indexAdd();//父节点为数组时下标递增
        }
            if(logger.isInfoEnabled())
                logger.info("pop "+it+" finish.");
    }
    /**
     * Outside CD mode popping has no side effects; indexes there come from the counters in push.
     */
    protected  void pop(boolean isCD,Stack stack){
        if(isCD)
            cdpop(stack);
        else{
             StackItem item =(StackItem) stack.pop();
        }
    }

    /**
     * Decides whether a path counts as a record for array indexing. An explicit is_record of
     * "false" in the active node attributes gives false; otherwise attributes from the active
     * tables or any switch branch decide, and no attributes anywhere gives false.
     */
    private boolean isRecord(String xpath) {
        Properties attrs = xpath_nodeAttr.get(xpath);
        //IS_RECORD
        String property=attrs==null?null:attrs.getProperty("is_record");
        // This check sees only the active node attributes, not the switch-branch fallback below.
        if(property!=null&&property.equalsIgnoreCase("false"))
             return false;
        boolean result=false;
        boolean isRecord=false;
        boolean noAttrs=false;
        // Branch attributes are consulted only after the explicit false check, so is_record false
        // there is read by the later test instead.
        if(attrs==null) attrs=this.getAttributesInSwitchMode(xpath,this.switchMap_xpath_nodeAttr);
        if(attrs!=null)	{
            //IS_STRUCT
            String _isStructArray=attrs.getProperty("is_struct");
            // is_struct false marks a plain array of values, which is treated as a record.
            if(_isStructArray!=null&&_isStructArray.equalsIgnoreCase("false")){
                isRecord=true;//纯数组
            }else{
                String _isRecord=attrs.getProperty("is_record","false");
                isRecord=_isRecord.equalsIgnoreCase("true");
            }

            String _metadataid=attrs.getProperty("metadataid","");
            String _isSdoheader=attrs.getProperty("isSdoHeader","");
            // A node with neither metadataid nor isSdoHeader is also treated as a record.
            noAttrs=_metadataid.length()==0&&_isSdoheader.length()==0;
            result = isRecord||noAttrs;
        }
        return result;
    }
    /**
     * One open element on the parse stack: its tag name (which CD push may rename), its
     * attributes, and for arrays the index that getXpath appends.
     */
    public class StackItem{
        private String imteName;
        private Properties pro =new Properties();
        private boolean isArray=false;
        /**
         * Read by getXpath only when isArray is set; CD pops and non-CD counters are what change
         * it.
         */
        private int arrayIndex=0;
        public StackItem(String itmeName,boolean isArray){
            this.imteName=itmeName;
            this.isArray=isArray;
        }
        public StackItem(String itmeName,boolean isArray,Properties pro){
            this.imteName=itmeName;
            this.isArray=isArray;
            this.pro=pro;
        }
        public  StackItem(String itmeName,Properties pro){
            this(itmeName,false,pro);
        }
        public  StackItem(String itmeName){
            this(itmeName,false);
        }
        /**
         * Used by CD push to replace field and array tags with the parent data element's name.
         */
        public void SetTagName(String tag){
            this.imteName=tag;
        }
        public void addProperty(String key,String value){
            pro.setProperty(key,value);
        }
        public String getProperty(String proName){
            return pro.getProperty(proName);
        }
        public boolean isArray(){
            return isArray;
        }
        public int getArrayIndex(){
            return arrayIndex;
        }
        /**
         * Called from cdpop when one of this array's children closes.
         */
        public void indexAdd(){
               arrayIndex++;
        }
        public  String getTagName(){
            return imteName;
        }
        /**
         * Array items print their index right after the name, e.g. list2.
         */
        @Override
        public String toString(){
            String value="";
            if(isArray)
                value=imteName+this.arrayIndex;
            else
                value=imteName;
            return value;
        }

        public void setArrayIndex(int currentIndex) {
               this.arrayIndex=currentIndex;
        }
    }
    /**
     * Reads a sample file into memory and prints the map produced by a CD-mode parse.
     */
    static class Main{
         public static void main(String[] args) throws IOException {
             SFXMLParser parser=new SFXMLParser();
             String fileName="C:\\Documents and Settings\\user01\\桌面\\示例报文拆包\\2K非标准报文.xml";
             InputStream in=readFile(fileName);
             Stack stack=new Stack();
             // readEncoding is called first so the encoding declaration is consumed before the
             // content scan starts.
             parser.readEncoding(in);
               Map<String, Object> contextValues = parser.readXmlContent(in, true,stack);
             System.out.println(contextValues);
         }

        private static InputStream readFile(String fileName) throws IOException {
            File file=new File(fileName);
            InputStream in=new FileInputStream(file);
            // The whole file is read into one byte array and re-served from memory.
            byte[] msg=new byte[(int)file.length()];
             in.read(msg);
            return   new ByteArrayInputStream(msg);
        }
    }
}
