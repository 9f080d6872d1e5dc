/*
 * Writes the Java source of a packer class whose pack method turns a service data object into SQL
 * text, then compiles that source. init stores the SDO root, the SQL root and the class name
 * before calling super.init(). generator then writes the imports, the class and its pack method,
 * closes the writer and calls JavaCompiler. The SQL root's queryname attribute becomes the query
 * ID, and scalar children become named conditions for SQLGenerator. Each array child yields one
 * SQL statement per list element, joined by "@", and the inherited count keeps generated variable
 * names unique.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;

public class SDO2SQLPackerGenerator extends BasePackerGenerator implements IPackerGenerator
{
	
	/**
	 * Root of the SQL structure, set by init. _switch reads its queryname attribute and its
	 * children, so it must be set before generator runs.
	 */
	protected IMetaNode sqlRoot ;
	
	@Override
	public void init( IMetaNode sdoStruct , IMetaNode sqlStruct , String genFileName ) throws IOException
	{
		this.sdoRoot = sdoStruct ;
		this.sqlRoot = sqlStruct ;
		this.javaFileName = genFileName ;
		super.init();
	}
	
	@Override
	public boolean generator() throws GenerationException 
	{
		try 
		{
			generateCommonImportDeclare();
			generateClassDef();	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new GenerationException(e);
		}
		finally
		{
			// The writer is flushed and closed whether or not writing failed. An IOException here
			// is thrown from finally, so it replaces any GenerationException already on its way
			// out.
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		
		try {
			// Compilation is reached only when writing and closing both succeeded.
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException
	{
		super.generateCommonImportDeclare();
		writer.write("\n");
		// These imports serve the generated body: AbstractPacker as the superclass, HashMap and
		// Map for the conditions, and SQLGenerator to build the statement.
		writer.write("\n import com.dc.governance.metadata.impls.runtime.AbstractPacker;");
		writer.write("\n import java.util.HashMap;");
		writer.write("\n import java.util.Map;");
		writer.write("\n import com.dc.governance.metadata.impls.generator.SQLGenerator;");
	}
	
	protected void generateClassDef() throws IOException, GenerationException
	{
		writer.write("\n\n public class "+ javaFileName +" extends AbstractPacker implements IPacker\n {");
		// The generated pack method uses this field to turn the SQL string into bytes.
		writer.write("\n\t private String encoding = \"utf-8\";" );
		generatorPackMethod();
		writer.write("\n }" );
	}

	private void generatorPackMethod() throws IOException, GenerationException
	{
		writer.write("\n\n\t public byte[] pack( IServiceDataObject sdo ) throws PackerException\n\t {");
		writer.write("\n\t\t String sql = null;" );
		writer.write("\n\t\t try" );
		writer.write("\n\t\t {" );
		_switch();
		// In the generated code a null sql makes pack return null rather than an empty array, and
		// any exception is rethrown as a PackerException.
		writer.write("\n\t\t\t if( sql != null ) " );
		writer.write("\n\t\t\t\t return sql.getBytes( encoding );" );
		writer.write("\n\t\t }" );
		writer.write("\n\t\t catch(Exception e)" );
		writer.write("\n\t\t {" );
		writer.write("\n\t\t\t e.printStackTrace();" );
		writer.write("\n\t\t\t throw new PackerException(e);" );
		writer.write("\n\t\t }" );
		writer.write("\n" );
		writer.write("\n\t\t return null;" );
		writer.write("\n\t }" );
	}
	
	private void _switch() throws IOException, GenerationException 
	{
		String queryName = sqlRoot.getAttributes().getProperty("queryname");
		
		// A missing or blank queryname stops generation, since it is compiled in as the queryID
		// literal.
		if(queryName==null || queryName.trim().length()==0)
		{
			throw new GenerationException("pack sql exception: queryname not defined.");
		}
		
		writer.write("\n\t\t\t String queryID = \"" + queryName + "\";");
		writer.write("\n\t\t\t Map<String,String> conditions = new HashMap<String,String>();" );
		writer.write("\n" );
		
		List<IMetaNode> children = sqlRoot.getChildren();
		// Set by the first array child. Once it is true, the final single getSQL call is not
		// written, so sql comes only from the array statements.
		boolean isAllArray = false;
		// numbers the size and loop variables of each array child
		int arrayCount = 0;
		for( IMetaNode iMetaNode : children )
		{
			String key = iMetaNode.getMetaNodeName() ;
			IMetaData childMetaData = iMetaNode.getMetaData();
			if(childMetaData==null)
				continue;
			boolean isArray = isArray(childMetaData);

			if( isArray )
			{
				// The statements of every array go into the one sqls buffer.
				if( !isAllArray )
					writer.write("\n StringBuffer sqls = new StringBuffer();");
				isAllArray = true;
				int _arrayVariableIndex = arrayCount++;
				writer.write("\n int size"+_arrayVariableIndex + " = 0;");
				String xpath = "/"+childMetaData.getMetaDataID();
				// The generated code treats a missing list as size 0, so the loop below runs no
				// times.
				writer.write("\n if(sdo.getList(\""+xpath+"\") != null)");
				writer.write("\n  size"+_arrayVariableIndex+" = "+ "sdo" + ".getList(\""+xpath+"\").size();;" );
				
				writer.write("\n for (int i"+_arrayVariableIndex+" = 0; i"+_arrayVariableIndex+" < size"+_arrayVariableIndex+"; i"+_arrayVariableIndex+"++) {" );
				
				// The index is spliced into the literal. For metaDataID orders and array 0, the
				// generated paths read "/orders["+i0+"]/field", one element per pass.
				dealArray(iMetaNode,xpath+"["+"\"+i"+_arrayVariableIndex+"+\"]");
				
				writer.write("\n}");
				
				writer.write("\n\t\t\t sql = sqls.toString();" );
				
				// Drops the trailing "@" that dealArray appends after every statement. With two
				// elements sqls is "A@B@" and sql becomes "A@B".
				writer.write("\n\t\t\t if(sql!=null && sql.length()>0){sql = sql.substring(0,sql.length()-1);}" );
				
			}
			else
			{
				// Each scalar child gets its own p<count> variable. A value goes into conditions
				// only if it is non-null, non-blank and not the text null in any case.
				count++;
				
				writer.write("\n\t\t\t Object p"+count+" = ");
				
				packMetaData(iMetaNode,"sdo");
				
				writer.write( "\n\t\t\t if( p"+count+" != null && p"+count+".toString().trim().length() > 0 && !p"+count+".toString().trim().equalsIgnoreCase(\"null\"))");
					
				writer.write( "\n\t\t\t\t conditions.put( \""+ key + "\", p"+count+".toString().trim() ) ;" ) ;
				
				writer.write( "\n" );
				
				writer.write( "\n" );
			}
		}
		
		if(!isAllArray)
		{
			writer.write( "\n\t\t\t sql = SQLGenerator.getInstance().getSQL( queryID , conditions );" );
			writer.write( "\n" );
		}
	}
	
	/**
	 * Writes, inside the generated loop, one condition per child field read from the element path.
	 * It then writes one getSQL call whose result is appended to sqls with "@", and clears
	 * conditions for the next element. count is raised before and after each field and again after
	 * the call. Starting from 0 with two fields, the names are p1, p3 and tempsql4, and count ends
	 * at 5.
	 */
	protected void dealArray(IMetaNode parent,String xpath) throws IOException
	{
		List<IMetaNode> children = parent.getChildren();
		if(children!=null&& children.size()>0)
		{
			for(IMetaNode iMetaNode:children)
			{
				IMetaData metaData = iMetaNode.getMetaData();
				String key = metaData.getMetaDataID();
				String cxpath = xpath+"/"+key;
				count++;
				writer.write("\n\t\t\t Object p"+count+" = ");
				writer.write("\n  sdo"+".get(\""+cxpath+"\");");
				
				writer.write( "\n\t\t\t if( p"+count+" != null && p"+count+".toString().trim().length() > 0 && !p"+count+".toString().trim().equalsIgnoreCase(\"null\"))");
					
				writer.write( "\n\t\t\t\t conditions.put( \""+ key + "\", p"+count+".toString().trim() ) ;" ) ;
				
				writer.write( "\n" );
				
				writer.write( "\n" );
				
				count++;
			}
			
			writer.write("\n\t\t\t String tempsql"+count + " = SQLGenerator.getInstance().getSQL( queryID , conditions );");
			writer.write( "\n" );
			writer.write( "\n" );
			writer.write("\n sqls.append(tempsql"+count+"+\"@\");");
			writer.write("\n conditions.clear();");
			
			count ++;
		}
	}

	private void packMetaData( IMetaNode metaNode, String sourceName ) throws IOException
	{
		IMetaData metaData = metaNode.getMetaData() ;
		String metadataID = metaData.getMetaDataID() ;
		
		String expression = metaNode.getAttributes().getProperty("expression");
		
		// With an expression attribute, the value comes from a generated operate call. The type is
		// the node's own type attribute, falling back to the metadata type when that attribute is
		// absent or is the text null.
		if( expression != null && expression.trim().length() > 0 )
		{
			String type = metaNode.getAttributes().getProperty("type","null");
			type = type.equals("null") ? metaData.getAttribute("type") : type;
			
			writer.write( "operate(sdo,\""+type+"\",\""+expression+"\" ) ;" );
		}
		else
		{
			// Otherwise the metadata ID is mapped to an SDO xpath and read from sourceName.
			String xpath = mepToSDOXpath( metadataID );
			
			writer.write( sourceName+".get(\""+ xpath +"\" ) ;" );
		}
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {
		
	}
	
	/**
	 * IsArray
	 * 
	 * @param meta
	 *            IMetaData
	 * @return boolean true false
	 */
	protected boolean isArray(IMetaData meta)
	{
		boolean isArray = false;
		String type = meta.getAttribute("type");
		// True only when the metadata type attribute is exactly array, compared case-sensitively.
		if (type != null && "array".equals(type))
		{
			isArray = true;
		}
		return isArray;
	}
}
