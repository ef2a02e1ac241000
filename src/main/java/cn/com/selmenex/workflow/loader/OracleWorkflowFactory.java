/*
 * Saves workflow definitions and their diagram layouts to an Oracle table and reads them back.
 * saveWorkflow first updates the inherited workflows cache, keyed by name followed by version. It
 * then inserts or updates the WF_WORKFLOWDEFS row with EMPTY_CLOB() placeholders, and finally
 * selects that row to stream the XML and layout text into the two CLOB columns. read returns a
 * definition as bytes and resolves version -1 to the highest stored version. getWorkflowPosition
 * needs the workflow to be in the cache already.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.workflow.FactoryException;
import cn.com.selmenex.workflow.FunctionProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * Oracle的流程加载类，继承自JDBCWorkflowFactory。<br>
 * 流程定义和模式图以clob字段读写Oracle表。
 * @see JDBCWorkflowFactory
 * @see FunctionProvider
 */
public class OracleWorkflowFactory extends JDBCWorkflowFactory implements FunctionProvider{
	/**
	 * 保存流程（流程定义、和流程显示的模式图）到数据库中，
	 * @param name 流程名称
	 * @param desc 流程描述
	 * @param descriptor 流程描述器
	 * @param position 模式图
	 * @param flowVersion 流程的版本,如果输入为-1，代表需要重新生成一个版本号。
	 * 						如果为其他的版本号表示要用新的定义和模式图直接覆盖老的同名版本的定义。
	 * @return 是否保存成功
	 * @throws FactoryException
	 */
	public boolean saveWorkflow(String name, String desc, WorkflowDescriptor descriptor,
	        StringBuffer position, StringBuffer flowVersion) throws FactoryException
	{
	    // This is set only after every statement and CLOB write has finished. Any SQLException or
	    // IOException leaves through a FactoryException, so a normal return always yields true.
	    boolean succeeded = false;
	    Connection conn = null;
	    try
	    {
	        conn = this.getConnection();
	        StringBuffer sbUpdate = new StringBuffer();
	        StringBuffer sbInsert = new StringBuffer();	        
	        StringBuffer sbXml = new StringBuffer();
	        sbXml.append(WorkflowDescriptor.XML_HEADER);
	        sbXml.append(descriptor.asXML());
	        //判断这个流程的描述是否系统内已经存在了。如果存在，更新其描述。
	        String skey = new StringBuffer(String.valueOf(name)).append(flowVersion.toString()).toString();
	        // The cache key is the name followed by the version text. For example, "leave" and "3"
	        // give "leave3". With "-1" the key is "leave-1" until it is re-keyed below.
	        WfConfig c = (WfConfig) workflows.get(skey);
	        // 如果该名称的流程还没有存在，那么将其以定义状态放入到内存中。
	        boolean bNew = false;
	        // A missing entry is cached in the 定义 state. A non-numeric flowVersion throws
	        // NumberFormatException here, and that exception is not wrapped in FactoryException.
	        if (c == null){
	            WfConfig config = new WfConfig(name, desc, Integer.parseInt(flowVersion
	                    .toString()), "定义");
	            workflows.put(skey, config);  
	            bNew = true;
	        }else{
	            c.wfDesc = desc;
	            workflows.put(skey, c);
	        }

	        PreparedStatement ps = null;
	        // A new row is inserted when a new version is requested or the name/version pair was
	        // not cached. Otherwise the row for that name and version is updated.
	        if (flowVersion.toString().equals("-1") || bNew){
	            sbInsert.append("insert into ").append("WF_WORKFLOWDEFS");
	            sbInsert.append("(");
	            sbInsert.append("WF_NAME").append(",");
	            sbInsert.append("WF_DESCRIPTION").append(",");
	            sbInsert.append("WF_DEFINITION").append(",");
	            sbInsert.append("WF_VERSION").append(",");
	            sbInsert.append("WF_POSITION").append(",");
	            sbInsert.append("WF_RUN");
	            sbInsert.append(") values(?,?");
	            // The CLOB columns start as EMPTY_CLOB() so the row holds writable locators. The
	            // real text is streamed in after the select below.
	            sbInsert.append(",EMPTY_CLOB()");
	            sbInsert.append(",?");
	            sbInsert.append(",EMPTY_CLOB()");
	            sbInsert.append(",?)");
	            int version = Integer.parseInt(flowVersion.toString());

	            if (flowVersion.toString().equals("-1")){
	                // 生成新的版本号
	                version = this.getMaxFlowVersion(name,conn);
	                // flowVersion is the caller's buffer, so refilling it hands the generated
	                // version back. The select below also takes its version from this buffer.
	                flowVersion.delete(0, flowVersion.length());
	                flowVersion.append(version);	               
	                // The config cached above under the "-1" key is moved to the generated version.
	                WfConfig config = (WfConfig) workflows.remove(skey);
	                config.wfVersion = version;
	                workflows.put(new StringBuffer(String.valueOf(name)).append(version).toString(), config);
	            }	  	
	            ps = conn.prepareStatement(sbInsert.toString());         
	            ps.setString(1, name);
	            ps.setString(2,desc);            
	            ps.setInt(3, version);
	            ps.setString(4, "0"); 
	        }else{
	            // The update resets both CLOBs to empty before rewriting them, so shorter new text
	            // leaves none of the old content behind.
	            sbUpdate.append("update ").append("WF_WORKFLOWDEFS");
	            sbUpdate.append(" set ");
	            sbUpdate.append("WF_DEFINITION").append("=EMPTY_CLOB()");
	            sbUpdate.append(",").append("WF_POSITION").append("=EMPTY_CLOB()");
	            sbUpdate.append(",").append("WF_DESCRIPTION").append("=?");
	            sbUpdate.append(" WHERE ");
	            sbUpdate.append("WF_NAME").append("=?");
	            sbUpdate.append(" and ").append("WF_VERSION").append("=?");	 
	           
	            ps = conn.prepareStatement(sbUpdate.toString());
	            ps.setString(1, desc);
	            ps.setString(2, name);
	            ps.setInt(3, Integer.parseInt(flowVersion.toString()));
	        }

	        ps.executeUpdate();
	        ps.close();	        
	        // The row is read again by name and final version to get the CLOB locators. Writing
	        // through getCharacterOutputStream fills the empty values set above, and closing each
	        // writer flushes its buffered text.
	        ps = conn.prepareStatement("select WF_DEFINITION,WF_POSITION from WF_WORKFLOWDEFS where WF_NAME=? and WF_VERSION=?");
	        ps.setString(1,name);	        
	        ps.setInt(2,Integer.parseInt(flowVersion.toString()));
			ResultSet rsClob = ps.executeQuery();
			while (rsClob.next()){		
				// The cast to oracle.sql.CLOB fails with ClassCastException if the driver returns
				// another Clob class.
				CLOB clob = (CLOB)rsClob.getClob("WF_DEFINITION");			
				BufferedWriter out = new BufferedWriter(clob.getCharacterOutputStream());
				BufferedReader in = new BufferedReader(new StringReader(sbXml.toString()));
				int cc;	
				while((cc = in.read()) != -1) {  
					out.write(cc);					
				}  
				in.close();  			
				out.close();	
				
				CLOB positionClob = (CLOB)rsClob.getClob("WF_POSITION");			
				BufferedWriter positionOut = new BufferedWriter(positionClob.getCharacterOutputStream());
				BufferedReader positionIn = new BufferedReader(new StringReader(position.toString()));
				int positionChar;	
				while((positionChar = positionIn.read()) != -1) {  
					positionOut.write(positionChar);					
				}  
				positionIn.close();  			
				positionOut.close();	
			}	
			rsClob.close();
			ps.close();
	        succeeded = true;
	    }catch (SQLException e){
	        throw new FactoryException("保存流程出错: " + e.toString(), e);
	    }catch(IOException ee){
			throw new FactoryException("保存流程的clob字段出错: "+ee.toString(),ee);
		}
	    return succeeded;
	}
	/**
	 * 读取流程定义的字节内容，版本为-1时读取最大版本
	 */
	public byte[] read(String workflowname,int version) throws SQLException,UnsupportedEncodingException{		

		// The array stays empty when no row matches the name and version.
		byte[] wf = new byte[0];
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = this.getConnection();	
			String sql = "";
			// For -1, max() returns one row. If the name is unknown, the max is SQL NULL, which
			// getInt reads as 0, so the next select looks up version 0.
			if (version == -1){
				sql = "select max(WF_VERSION) max_version from WF_WORKFLOWDEFS where WF_NAME=?";
				ps = conn.prepareStatement(sql);
				ps.setString(1, workflowname);
				ResultSet rsMax = ps.executeQuery();
				version = 0;
				if (rsMax.next()){
					version = rsMax.getInt("max_version");
				}
				rsMax.close();
				ps.close();
			}
			sql = "SELECT WF_DEFINITION FROM WF_WORKFLOWDEFS WHERE WF_NAME = ? AND WF_VERSION =?";
			ps = conn.prepareStatement(sql);
			ps.setString(1,workflowname);
			ps.setInt(2,version);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				Clob myReadClob = rs.getClob("WF_DEFINITION");
		        // The whole CLOB is read as one string. getSubString is 1-based, and the int cast
		        // limits the read to Integer.MAX_VALUE characters.
		        String data = myReadClob.getSubString(1, (int) myReadClob.length());
		        // The bytes use FileAction.encoding, and an unsupported encoding raises
		        // UnsupportedEncodingException to the caller.
		        wf = data.getBytes(FileAction.encoding);
			}	
			rs.close();
			ps.close();
		}finally{
			if (ps != null) ps.close();			
		}
		return wf;	
	}
	/**
	 * 从数据库中读取流程的模式图位置信息
	 * @param flowname 流程名称
	 * @param flowversion 流程版本
	 * @return 位置信息
	 * @throws FactoryException 
	 */
	public StringBuffer getWorkflowPosition(String flowname, int flowversion) throws FactoryException {
		String sKey = new StringBuffer(String.valueOf(flowname)).append(flowversion).toString();
		WfConfig c = (WfConfig) workflows.get(sKey);
		// This is thrown before the try block, so the RuntimeException reaches callers unwrapped.
		if (c == null){
		    throw new RuntimeException("装入指定流程出错！");
		}
		StringBuffer sbRet = new StringBuffer();
		Connection conn = null;
		try{
			String data = "";
			conn = this.getConnection();
			StringBuffer sb = new StringBuffer();
			sb.append("select ").append("WF_NAME");
			sb.append(",").append("WF_POSITION");
			sb.append(" from ").append("WF_WORKFLOWDEFS");
			sb.append(" where ").append("WF_NAME").append("=?");
			// The version is the cached int, appended into the SQL text, while the name is bound
			// as a parameter. Layout text from every matching row is appended to the result.
			sb.append("      and ").append("WF_VERSION").append("=").append(c.wfVersion);
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setString(1, c.wfName);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				Clob myReadClob = rs.getClob("WF_POSITION");
		        data = myReadClob.getSubString(1, (int) myReadClob.length());		        
		        sbRet.append(data);
			}	
			rs.close();
			ps.close();
			return sbRet;
		}catch (Exception e){
		    throw new FactoryException("从数据库中读取流程的位置信息出错！", e);
		}
	}
}
