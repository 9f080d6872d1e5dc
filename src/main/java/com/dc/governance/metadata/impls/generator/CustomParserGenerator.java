/*
 * Generates and compiles a parser class that extends CustomParser. At run time the generated class
 * instantiates the ICustomParser named by impl_class and lets it turn the bytes into a map of
 * values, which are then mapped into an SDO. The mapping uses a path-to-metadata-id map and a
 * metadata-id-to-SDO-xpath map. When the struct names a switch field, one such pair is built per
 * branch, and initMap chooses a pair at run time; otherwise a single pair is written as _imap and
 * _smap.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CustomParserGenerator extends BaseParserGenerator implements
IParserGenerator
{
/**
 * Per-branch maps, keyed by the branch node names held in switchs. sdoXpaths maps metadata id to
 * SDO xpath, and interXpaths maps struct path to metadata id. Both are filled only when a switch
 * field is set.
 */
protected Map<String,Map<String,String>> sdoXpaths    = new HashMap<String,Map<String,String>>();
protected Map<String,Map<String,String>> interXpaths    = new HashMap<String,Map<String,String>>();
private String switchFieldAttr;
/**
 * Maps each switch value to a branch node name, both taken from the switchmode attribute.
 */
protected Properties switchs = new Properties();
private CodeTemplate codeTemplate;
/**
 * The source struct is the fixed layout and the destination is the SDO root. Must run before
 * generator.
 */
public void init(IMetaNode sourceStruct, IMetaNode desStruct,
String javaFileName) throws IOException
{
// switch root (inter struct)
fixStruct = sourceStruct;
sdoRoot = desStruct;
this.javaFileName = javaFileName;
super.init();
}
protected void generateCommonImportDeclare() throws IOException
{
super.generateCommonImportDeclare();
writer.write("\n import com.dc.governance.metadata.interfaces.runtime.ICustomParser;");
writer.write("\n import com.dc.governance.metadata.interfaces.parser.*;");
writer.write("\n import com.dc.governance.metadata.impls.parser.MetaNodeImpl;");
}
public boolean generator() throws GenerationException
{
try
{
generateCommonImportDeclare();
codeTemplate = new CodeTemplate(writer);
writer.write("\n public class " + javaFileName
+ " extends CustomParser implements IParser{");
generateInterfaceMethodDeclare();
generatorParseMethodBody();
writer.write("\n}");
writer.write("\n }");
writer.flush();
}
catch (Exception e)
{
String errorMessage = "CustomParserGenerator execute method generator failed!";

log.error(errorMessage);
throw new GenerationException(e, errorMessage);
}
finally
{
try
{
writer.close();
}
catch (IOException e)
{
}
}
try
{
JavaCompiler.compile(JAR_PATH, javaFileName);
}
catch (Exception e)
{
String errorMessage = "load and instance class failed!";
log.error(errorMessage);
throw new GenerationException(e, errorMessage);
}
return true;
}
private void generatorParseMethodBody() throws IOException,
GenerationException
{
// Has to run before copyPorperties, because it fills switchs and switchFieldAttr.
initSwitchField(fixStruct);
copyPorperties(switchs, "switchs");
writer.write("\n this.switchs = switchs;");
if (switchFieldAttr != null && switchFieldAttr.trim().length() > 0)
{
writer.write("\n switchFieldAttr = \"" + switchFieldAttr + "\";");
// Each branch is searched under the switch root; fixStruct points at the branch while its maps
// are loaded and at the root again afterwards.
IMetaNode switchRootNode = fixStruct;
Iterator it = switchs.values().iterator();
while(it.hasNext())
{
String switchRoot = (String) it.next();
fixStruct = SwitchFieldHelper.findSwitchNode(switchRoot,
switchRootNode);
interXpaths.put(switchRoot, loadInterXpathMap());
// The branch named "abnormal" (any case) maps to error SDO xpaths, and every other branch uses the
// normal ones. Two values naming the same branch load it twice, with the second replacing the
// first.
if (switchRoot.equalsIgnoreCase("abnormal"))
{
sdoXpaths.put(switchRoot, loadSdoXpathMap(true));
}
else
{
sdoXpaths.put(switchRoot, loadSdoXpathMap(false));
}
}
fixStruct = switchRootNode;
codeTemplate.copyMapStringMapStringString("sdoXpaths", sdoXpaths);
codeTemplate.copyMapStringMapStringString("interXpaths", interXpaths);
}
else
{
// Without a switch field, the whole struct yields a single pair of maps.
_imap = loadInterXpathMap();
_smap = loadSdoXpathMap();
codeTemplate.copyMapStringString("_imap", _imap);
codeTemplate.copyMapStringString("_smap", _smap);
}
// Read after fixStruct has been restored, so impl_class always comes from the root struct.
String impl = (String) fixStruct.getAttributes().get("impl_class");
writer.write("\n IServiceDataObject sdoo = null;");
writer.write("\n try{");
writer.write("\n ICustomParser parser = (ICustomParser) Class.forName(\""
+ impl + "\").newInstance();");
codeTemplate.copyTree(null, fixStruct);
writer
.write("\n Map<String,Object> values = parser.parse(byteMsg,"
+ fixStruct.getMetaNodeName() + ");");
// initMap picks the branch maps by the switch value among the parsed values
writer.write("\n this.values = values;");
writer.write("\n initMap(); ");
writer.write("\n sdoo = new SDO();");
writer.write("\n sdoo = getSDO(sdoo,values,\"\",\"\");");
// In the generated code, a parse failure is printed and null is returned.
writer.write("\n }catch(Exception e){");
writer.write("\n e.printStackTrace();");
writer.write("\n }");
writer.write("\n return sdoo;");
}
/**
 * Parses switchmode as "value:node" entries separated by semicolons. For example, "0:normal;
 * 1:abnormal" gives {0=normal, 1=abnormal}. When switchfield is set, switchmode must be present
 * and every entry must contain a colon.
 */
private void initSwitchField(IMetaNode root) throws IOException
{
Properties attributes = root.getAttributes();
switchFieldAttr = (String) attributes.get("switchfield");
if (switchFieldAttr != null && switchFieldAttr.trim().length() > 0)
{
String switchFiledMode = attributes.getProperty("switchmode");
String[] mode = switchFiledMode.split(";");
for (int i = 0; i < mode.length; i++)
{
String modeDesc = mode[i].trim();
String[] items = modeDesc.split(":");
String value = items[0].trim();
String switchNodeName = items[1].trim();
switchs.put(value, switchNodeName);
}
}
}
HashMap loadSdoXpathMap()
{
return loadSdoXpathMap(false);
}
/**
 * Returns null when either root is missing. Ids are converted in the pre-order in which they were
 * collected. Keys are metadata ids, so an id found on several nodes yields one entry.
 */
HashMap loadSdoXpathMap(boolean isError)
{
if (fixStruct == null || sdoRoot == null)
return null;
HashMap map = new HashMap();
HashMap map1 = new HashMap();
String xpath = null;
LinkedList<String> metadataids = new LinkedList<String>();
findallMetadata(fixStruct, metadataids, "", map1);
while(metadataids.size() > 0)
{
String metadtaid = metadataids.remove();
if (isError)
{
xpath = mepToErrorSDOXpath(metadtaid);
}
else
{
xpath = mepToSDOXpath(metadtaid);
}
map.put(metadtaid, xpath);
}
return map;
}
/**
 * Keys start with the root's own name. For example, root Msg with child Head holding a node Code
 * that has metadata gives the key "/Msg/Head/Code".
 */
HashMap loadInterXpathMap()
{
if (fixStruct == null || sdoRoot == null)
return null;
HashMap map1 = new HashMap();
LinkedList<String> metadataids = new LinkedList<String>();
findallMetadata(fixStruct, metadataids, "", map1);
return map1;
}
/**
 * Pre-order walk. A null list is replaced by a local one, so the collected ids then reach no
 * caller. Nodes without metadata only add their names to paths, and a repeated path keeps the
 * later id.
 */
static void findallMetadata(IMetaNode fixStruct,
LinkedList<String> metadatas, String xpath, Map map)
{
if (metadatas == null)
metadatas = new LinkedList<String>();
xpath = xpath + "/" + fixStruct.getMetaNodeName();

IMetaData metadata = fixStruct.getMetaData();

if (metadata != null)
{

String metaDataID = metadata.getMetaDataID();
metadatas.add(metaDataID);
map.put(xpath, metaDataID);
}

List<IMetaNode> children = fixStruct.getChildren();
Iterator iterator = children.iterator();
while(iterator.hasNext())
{
IMetaNode iMetaNode = (IMetaNode) iterator.next();
findallMetadata(iMetaNode, metadatas, xpath, map);
}
}
@Override
protected void patternOperate(IMetaNode node, String model)
throws PatternOperationException, IOException,
GenerationException
{

}

/**
 * Used only when no switch field is set.
 */
private Map<String, String> _imap = new HashMap<String, String>();

private Map<String, String> _smap = new HashMap<String, String>();

/**
 * Normally the root struct; it points at a single branch only while that branch's maps are loaded.
 */
private IMetaNode fixStruct;

private static MyLog log = MyLogHelper.getFactory().getLog(CustomParserGenerator.class);

}
