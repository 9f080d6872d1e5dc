/*
 * Generates Java source for service classes, and a CREATE TABLE script, from a metadata tree. init
 * stores the source tree and a class-name stem. Each generator method then writes one kind of
 * service (batch save, batch update, lookup by key or paged query) through the inherited writer
 * and ends by calling the base class's generateIsStartMehod. The tree walks recurse through
 * children and act only on leaves. getIdByIMetaNode gathers the metadata IDs of leaves flagged
 * isPk into the shared list, and createSql and QueryDetailgenerator read index 0 of that list.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.parser.MetaDataImpl;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ParticipationGenerator extends BaseParticipationGenerator {

    /** 源元数据 */
    private IMetaNode interfaceMeta;

    /**
     * Stem for every generated type name: with "CustAdd" the output declares class CustAdd and
     * refers to CustAddBean, RequestCustAddBean and ResponseCustAddBean.
     */
    private String javaFileName;

    /**
     * Primary-key metadata IDs in depth-first leaf order, filled by getIdByIMetaNode; it is
     * instance state, so entries persist across calls until createSql clears it.
     */
    private List<String> list = new ArrayList<String>();

    /**
     * Emits a service whose invoke saves every row of the request inside one transaction; the
     * response error code starts at "0" and is set to "1", with the exception message, after a
     * rollback.
     */
    @Override
    public boolean Addgenerator() throws GenerationException {
        // A failed write is only printed; the method still returns true.
        try {
            // Imports the rows type nested in the request bean so the emitted code can write
            // List<rows> and for(rows row:list).
            writer.write("\n import com.dcits.saturn.runtime.impl.metadata.runtime.Request" + javaFileName
                + "Bean" + ".rows;"
                );
            writer.write("\n public class " + javaFileName + " implements IService {");

            writer.write("\n  private Logger log = Logger.getLogger(" + javaFileName
                + ".class);");
            writer.write("\n  private AtomicBoolean isStarted = new AtomicBoolean(false);");

            writer.write("\n public IServiceBean invoke(IServiceBean bean) throws Exception {");
            writer.write("\n   " + javaFileName + "Bean serviceBean = (" + javaFileName + "Bean)bean;");
            writer.write("\n   Request" + javaFileName + "Bean reqBean = serviceBean.getRequest();");
            writer.write("\n Response" + javaFileName + "Bean respBean = new Response" + javaFileName + "Bean();");
            writer.write("\n respBean.seterrorcode(\"0\");");
            writer.write("\n   boolean isSuccess = true;");
            writer.write("\n   IDbOperate db = new DbOperate();");
            writer.write("\n   try{");
            writer.write("\n  db.beginTran();");
            writer.write("\n  List<rows> list=reqBean.getrows();");
            // The emitted null-and-size guard means an empty or absent row list still commits an
            // empty transaction.
            writer.write("\n  if(list!=null&&list.size()>0){");
            writer.write("\n  for(rows row:list){");
            writer.write("\n  db.save(row);");
            writer.write("\n  }");
            writer.write("\n  }");
            writer.write("\n  db.commit();");           
            writer.write("\n  }catch (Exception e) {");
            writer.write("\n respBean.seterrorcode(\"1\");");
            writer.write("\n db.rollback();");
            writer.write("\n isSuccess=false;");
            writer.write("\n e.printStackTrace();");
            writer.write("\n respBean.seterrormsg(e.getMessage());");
            writer.write("\n }finally{");
            // The emitted finally closes the connection on both the commit and the rollback path.
            writer.write("\n db.close();");
            writer.write("\n }");
            writer.write("\n serviceBean.setResponse(respBean);");
            writer.write("\n return bean;");
            writer.write("\n }");
            // The base class writes the output that follows invoke.
            super.generateIsStartMehod();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean QueryDetailgenerator() throws GenerationException {
        // Appends to the shared list without clearing it, so any IDs gathered by an earlier call
        // stay ahead of these at index 0.
        getIdByIMetaNode(interfaceMeta);
        try {
            writer.write("\n public class " + javaFileName + " implements IService {");

            writer.write("\n  private Logger log = Logger.getLogger(" + javaFileName
                + ".class);");
            writer.write("\n  private AtomicBoolean isStarted = new AtomicBoolean(false);");

            writer.write("\n public IServiceBean invoke(IServiceBean bean) throws Exception {");
            writer.write("\n   " + javaFileName + "Bean serviceBean = (" + javaFileName + "Bean)bean;");
            writer.write("\n   Request" + javaFileName + "Bean reqBean = serviceBean.getRequest();");
            writer.write("\n Response" + javaFileName + "Bean respBean = new Response" + javaFileName + "Bean();");
            writer.write("\n   boolean isSuccess = true;");
            writer.write("\n   IDbOperate db = new DbOperate();");
            writer.write("\n   try{");
            // Builds the getter from the key ID with no case change: key "custId" yields
            // reqBean.getcustId(); list.get(0) throws IndexOutOfBoundsException when no leaf
            // carries isPk.
            writer.write("\n  respBean =(Response" + javaFileName + "Bean)db.getObjectById(reqBean.get" + list.get(0) + "(),Response" + javaFileName + "Bean.class);");
            // Unlike the save and update services, the emitted catch sets no error code, so a
            // failed lookup returns the freshly created empty response.
            writer.write("\n  }catch (Exception e) {");
            writer.write("\n isSuccess=false;");
            writer.write("\n e.printStackTrace();");
            writer.write("\n }finally{");
            writer.write("\n db.close();");
            writer.write("\n }");
            writer.write("\n serviceBean.setResponse(respBean);");
            writer.write("\n return bean;");
            writer.write("\n }");
            super.generateIsStartMehod();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Depth-first walk: a node with children only recurses, and a leaf is checked for an isPk
     * attribute, whose presence alone counts, not its value.
     */
    private void getIdByIMetaNode(IMetaNode interfaceMeta2) {
        if (interfaceMeta2.getChildren().size() > 0) {
            for (IMetaNode iMetaNode : interfaceMeta2.getChildren()) {
                getIdByIMetaNode(iMetaNode);
            }
        } else {
            Properties attributes = interfaceMeta2.getAttributes();
            if (attributes.containsKey("isPk")) {
                // The list keeps the leaf's metadata ID, not the attribute value.
                String isPk = interfaceMeta2.getMetaData().getMetaDataID();
                list.add(isPk);
            }
        }
    }

    
    @Override
    public boolean Querygenerator() throws GenerationException {
        try {
            writer.write("\n import org.apache.commons.beanutils.BeanUtils;");
            writer.write("\n import com.dcits.saturn.runtime.impl.metadata.runtime.Response" + javaFileName + "Bean" + ".rows;");
            writer.write("\n public class " + javaFileName + " implements IService {");

            writer.write("\n  private Logger log = Logger.getLogger(" + javaFileName
                + ".class);");
            writer.write("\n  private AtomicBoolean isStarted = new AtomicBoolean(false);");

            writer.write("\n public IServiceBean invoke(IServiceBean bean) throws Exception {");
            writer.write("\n   " + javaFileName + "Bean serviceBean = (" + javaFileName + "Bean)bean;");
            writer.write("\n   Request" + javaFileName + "Bean reqBean = serviceBean.getRequest();");
            writer.write("\n Response" + javaFileName + "Bean respBean = new Response" + javaFileName + "Bean();");
            writer.write("\n   IDbOperate db = new DbOperate();");
            writer.write("\n   IPagination page = null;");
            writer.write("\n   try{");
            
            // Both queries name the request bean as the entity with alias a; for "CustQuery" the
            // count query reads select count(a) from RequestCustQueryBean a.
            String countsql="select count(a) from Request" + javaFileName + "Bean a";
            String sql="select a from Request" + javaFileName + "Bean a";
            // The query strings hold no double quotes, so wrapping them in quotes yields a valid
            // Java string literal.
            writer.write("\n String countsql=\"" + countsql + "\"" + ";");
            writer.write("\n String sql=\"" + sql + "\"" + ";");
            writer.write("\n List<rows> rowlist=new ArrayList<rows>();");
            // Page index and page size come from the request bean; the empty HashMap passes no
            // query parameters.
            writer.write("\n 	page = (IPagination)db.findPagination(countsql, sql, reqBean.getPageIndex(),reqBean.pageNumber(), new HashMap<String, Object>());");
            writer.write("\n 	respBean.settotal(page.getTotal());");
            writer.write("\n 	if(page.getRows()!=null){");
            writer.write("\n 	List<Request" + javaFileName + "Bean> list=page.getRows();");
            writer.write("\n 	for(Request" + javaFileName + "Bean request:list){");
            writer.write("\n 	rows row=new rows(); ");
            // BeanUtils.copyProperties takes the destination first, so values flow from each
            // request entity into the new row.
            writer.write("\n    BeanUtils.copyProperties(row,request); ");
            writer.write("\n    rowlist.add(row); ");
            writer.write("\n 	}");
            writer.write("\n 	respBean.setrows(rowlist);");
            writer.write("\n 	}");
            // The emitted catch only prints the exception, so the response keeps whatever total
            // and rows were set before the failure.
            writer.write("\n  }catch (Exception e) {");
            writer.write("\n e.printStackTrace();");
            writer.write("\n }finally{");
            writer.write("\n }");
            writer.write("\n serviceBean.setResponse(respBean);");
            writer.write("return bean;");
            writer.write("\n }");
            super.generateIsStartMehod();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Unlike the other generators, this one returns false even after every write succeeds.
        return false;
    }

    @Override
    public boolean Updategenerator() throws GenerationException {
        try {
            writer.write("\n import com.dcits.saturn.runtime.impl.metadata.runtime.Request" + javaFileName
                + "Bean" + ".rows;"
                );
            writer.write("\n public class " + javaFileName + " implements IService {");

            writer.write("\n  private Logger log = Logger.getLogger(" + javaFileName
                + ".class);");
            writer.write("\n  private AtomicBoolean isStarted = new AtomicBoolean(false);");

            writer.write("\n public IServiceBean invoke(IServiceBean bean) throws Exception {");
            writer.write("\n   " + javaFileName + "Bean serviceBean = (" + javaFileName + "Bean)bean;");
            writer.write("\n   Request" + javaFileName + "Bean reqBean = serviceBean.getRequest();");
            writer.write("\n Response" + javaFileName + "Bean respBean = new Response" + javaFileName + "Bean();");
            writer.write("\n respBean.seterrorcode(\"0\");");
            writer.write("\n   boolean isSuccess = true;");
            writer.write("\n   IDbOperate db = new DbOperate();");
            writer.write("\n   try{");

            writer.write("\n  db.beginTran();");
            writer.write("\n  List<rows> list=reqBean.getrows();");
            writer.write("\n  if(list!=null&&list.size()>0){");
            writer.write("\n  for(rows row:list){");
            writer.write("\n  db.update(row);");
            writer.write("\n  }");
            writer.write("\n  }");
            writer.write("\n  db.commit();"); 
            writer.write("\n  }catch (Exception e) {");
            writer.write("\n respBean.seterrorcode(\"1\");");
            writer.write("\n db.rollback();");
            writer.write("\n isSuccess=false;");
            writer.write("\n e.printStackTrace();");
            writer.write("\n respBean.seterrormsg(e.getMessage());");
            
            writer.write("\n }finally{");
            writer.write("\n db.close();");
            writer.write("\n }");
            writer.write("\n serviceBean.setResponse(respBean);");
            writer.write("return bean;");
            writer.write("\n }");
            super.generateIsStartMehod();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    

    @Override
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName, String implpath)
        throws IOException {
        this.interfaceMeta = sourceStruct;
        this.javaFileName = javaFileName;
        // The stem and output path go on to the base class, which owns the writer used by the
        // generator methods.
        super.init(implpath, javaFileName);
    }

    @Override
    public boolean createSql(String path, int type, String tablename) throws Exception {
        File sourceFile = new File(path, "dbscript.sql");
        // The file is created when absent, so the first table lands in a new file.
        if (!sourceFile.exists())
            sourceFile.createNewFile();
        MySelfWriter sqlwriter = new MySelfWriter(sourceFile, true, true);
        sqlwriter.write("\n create table " + tablename + " ");
        sqlwriter.write("\n (");
        // Every column line ends with a comma, which stays valid SQL because the primary key
        // clause is always written after them.
        creatMethod(type, interfaceMeta,sqlwriter);
        String isPk = "";
        // The shared list is emptied first, so list.get(0) is the first key of the current tree.
        list.clear();
        getIdByIMetaNode(interfaceMeta);
        // Only the first isPk key enters the key clause, even when several leaves carry isPk; an
        // empty list throws here before the closing parenthesis is written, leaving sqlwriter
        // open.
        sqlwriter.write("\n  primary key (" + list.get(0) + ")");
        sqlwriter.write("\n );");
        sqlwriter.close();
        return true;
    }

    /**
     * Writes one column per leaf whose node has an action attribute and whose metadata ID is not
     * "total"; leaves whose metadata lacks a type attribute are skipped.
     */
    private void creatMethod(int type, IMetaNode interfaceMeta, MySelfWriter sqlwriter) throws IOException {
        // A null child list is treated as a leaf here, while getIdByIMetaNode calls size() on it
        // directly.
        if (interfaceMeta.getChildren() != null && interfaceMeta.getChildren().size() > 0) {
            for (IMetaNode iMetaNode : interfaceMeta.getChildren()) {
                creatMethod(type, iMetaNode,sqlwriter);
            }
        } else {
            String medaid = interfaceMeta.getMetaData().getMetaDataID();
            Properties prop = interfaceMeta.getAttributes();
            if (prop.containsKey("action") && !medaid.equals("total")) {
                // The cast throws ClassCastException if the leaf's metadata is any other
                // implementation.
                MetaDataImpl medaImpl = (MetaDataImpl)interfaceMeta.getMetaData();
                Properties attributes = medaImpl.getAttributes();
                if (attributes.containsKey("type")) {
                    String types = (String)attributes.get("type");
                    // A missing length attribute prints as null inside the parentheses, since
                    // string concatenation turns a null reference into "null".
                    String length = (String)attributes.get("length");
                    String name = getBytype(types, type);
                    // isPk is read from the node's attributes, while type and length come from its
                    // metadata's attributes.
                    if (prop.containsKey("isPk")) {
                        // With ID "custId", type "String", length "20" and mode 1 this writes
                        // custId     VARCHAR2(20) not null,
                        sqlwriter.write("\n  " + medaImpl.getMetaDataID() + "     " + name + "(" + length + ") " + "not null,");                      
                    } else {
                        sqlwriter.write("\n  " + medaImpl.getMetaDataID() + "     " + name + "(" + length + ")" + ",");
                    }

                }
            }
        }
    }

    /**
     * Maps a Java-style type name, ignoring case, to a column type; mode 1 differs from every
     * other mode only for String (VARCHAR2 against VARCHAR) and double (NUMERIC against DOUBLE).
     */
    public String getBytype(String name, int type) {
        // An unlisted name such as "float" returns this empty string, and the column is then
        // written as just (length).
        String names = "";
        if (type == 1) {
            if (name.equalsIgnoreCase("String")) {
                names = "VARCHAR2";
            } else if (name.equalsIgnoreCase("int")) {
                names = "INTEGER";
            } else if (name.equalsIgnoreCase("double")) {
                names = "NUMERIC";
            } else if (name.equalsIgnoreCase("long")) {
                names = "LONG";
            } else if (name.equalsIgnoreCase("Date")) {
                names = "DATE";
            }
        } else {
            if (name.equalsIgnoreCase("String")) {
                names = "VARCHAR";
            } else if (name.equalsIgnoreCase("int")) {
                names = "INTEGER";
            } else if (name.equalsIgnoreCase("double")) {
                names = "DOUBLE";
            } else if (name.equalsIgnoreCase("long")) {
                names = "LONG";
            } else if (name.equalsIgnoreCase("Date")) {
                names = "DATE";
            }
        }

        return names;
    }

	@Override
	public void init(IMetaNode sourceStruct) throws IOException {
		interfaceMeta = sourceStruct;      
	}
}
