/*
 * Runs PostgreSQL functions and SQL statements over JDBC, opening a fresh connection for each call
 * and closing it in a finally block. Connection settings are static and are read once from
 * db.properties on the classpath. Every public execute method follows the same order: openConn
 * sets the instance field conn, the statement is prepared on it, setInputParams binds the
 * DBParamDTO list by JDBC type code, and closeConn runs last. Array binding calls
 * conn.createArrayOf, so it only works while a call has the connection open.
 */
package com.alvetix.model;

import com.alvetix.dto.DBParamDTO;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class PGDBConn {

	/**
	 * Holds the db.properties contents; the static block below reads it once, when the class is
	 * first loaded.
	 */
	private static Properties properties = new Properties();
	/**
	 * These four static fields are shared by every instance, so any value written to them is seen
	 * by all PGDBConn objects.
	 */
	private static String DB_DRIVER;
	private static String DB_CONNECTION;
	private static String DB_USER;
	private static String DB_PASSWORD;

	/**
	 * The only per-instance state; each openConn call replaces it with a new connection.
	 */
	private Connection conn;

	static {
		
		// If loading throws IOException, the error is printed and the static block goes on, so
		// getProperty below returns null for every key that was not loaded.
		try {
			properties.load(PGDBConn.class.getClassLoader().getResourceAsStream("db.properties"));
		} catch (IOException e) {
			System.out
					.println("PGDBConn: Exception raised when getting DB Connection properties. "
							+ e.getMessage());
			e.printStackTrace();

		}

		DB_DRIVER = properties.getProperty("DB_DRIVER");
		// The properties key is DB_URL, although the field is named DB_CONNECTION.
		DB_CONNECTION = properties.getProperty("DB_URL");
		DB_USER = properties.getProperty("DB_USER");
		DB_PASSWORD = properties.getProperty("DB_PASSWORD");
	}

	public PGDBConn() {
		
	}

	/**
	 * Writes the shared static settings, so objects created earlier also connect with these values
	 * on their next call.
	 */
	public PGDBConn(String dB_DRIVER, String dB_CONNECTION, String dB_USER,
			String dB_PASSWORD) {
		DB_DRIVER = dB_DRIVER;
		DB_CONNECTION = dB_CONNECTION;
		DB_USER = dB_USER;
		DB_PASSWORD = dB_PASSWORD;
	}

	private boolean openConn() throws ClassNotFoundException, SQLException {
		
		// Loads the driver class by name before asking DriverManager for a connection; a wrong
		// name throws ClassNotFoundException.
		Class.forName(DB_DRIVER);
		conn = DriverManager.getConnection(DB_CONNECTION, DB_USER, DB_PASSWORD);

		return true;
	}

	/**
	 * Returns true or rethrows the SQLException from close unchanged.
	 */
	private boolean closeConn() throws SQLException {
		try {
			// conn is null when openConn failed before this instance ever connected.
			if (conn != null)
				conn.close();
			return true;
		} catch (SQLException se) {
			throw se;
		}
	}

	public void print() {
		// Prints the password as asterisks rather than its value.
		System.out.println(DB_DRIVER + ":" + DB_CONNECTION + ":" + DB_USER
				+ ":" + "****");

	}
    /**
     * Binds each DTO to consecutive placeholders, beginning at startIndex. For example, startIndex
     * 2 with three DTOs binds positions 2, 3 and 4. Each value is cast to the Java class matching
     * its type code, so a mismatched class throws ClassCastException. A null value for INTEGER,
     * FLOAT, BOOLEAN and the other primitive setters throws NullPointerException during unboxing.
     */
    private boolean setInputParams(PreparedStatement pstmt, ArrayList<DBParamDTO> inParamsDTOList, int startIndex) throws SQLException, Exception
    {
    	/*  
	 	  Binds each parameter according to its java.sql.Types code.
	 	  Unsupported types raise an exception; arrays are supported only
	 	  for varchar and numeric elements in 1 or 2 dimensions.
	 	*/

    	int inType = 0; 		
    	int inArrayElemType = 0; 		
    	int inArrayElemDim = 0;
    	Object objParamValue = null;

    	// Placeholder position, kept separate from i so the list index and the JDBC index can
    	// differ by the offset.
    	int k = startIndex;
    	
		for (int i = 0; i < inParamsDTOList.size(); i++)
		{
			
			inType = inParamsDTOList.get(i).getSqlType();
			inArrayElemType = inParamsDTOList.get(i).getArrayElementType();
			inArrayElemDim = inParamsDTOList.get(i).getArrayDimension();
			objParamValue = inParamsDTOList.get(i).getValueObject();

			if (inType ==Types.INTEGER)
               pstmt.setInt(k, (Integer) objParamValue); 				  

			else if	(inType ==Types.VARCHAR)
	               pstmt.setString(k, (String) objParamValue);
			
			else if	(inType ==Types.FLOAT)
				pstmt.setDouble(k, (Double) objParamValue);

			else if	(inType ==Types.BOOLEAN)
				pstmt.setBoolean(k, (Boolean) objParamValue);

			else if	(inType ==Types.DATE)
			{
				// DATE takes a java.util.Date, so a java.sql.Date subclass also works; only its
				// epoch milliseconds are carried into the new java.sql.Date.
				Date javaDate = (Date) objParamValue;
		        java.sql.Date sqlDate = new java.sql.Date(javaDate.getTime());
				pstmt.setDate(k, sqlDate);
			}
		    else if	(inType ==Types.CHAR)
               pstmt.setString(k, (String) objParamValue); 				  

		    else if	(inType ==Types.LONGVARCHAR)
               pstmt.setString(k, (String) objParamValue);
		    
		    else if	(inType ==Types.LONGNVARCHAR)
               pstmt.setString(k, (String) objParamValue); 				  
		    
		    else if	(inType ==Types.SMALLINT)
               pstmt.setShort(k, (Short) objParamValue);
		    
		    else if	(inType ==Types.TINYINT)
               pstmt.setShort(k, (Short) objParamValue); 				  
		    
		    else if	(inType ==Types.BIGINT)
               pstmt.setLong(k, (Long) objParamValue);

		    else if	(inType ==Types.REAL)
	               pstmt.setFloat(k, (Float) objParamValue);

		    else if	(inType ==Types.DOUBLE)
	               pstmt.setDouble(k, (Double) objParamValue); 				  

		    else if	(inType ==Types.DECIMAL)
               pstmt.setBigDecimal(k, (BigDecimal) objParamValue);
		    
		    else if	(inType ==Types.NUMERIC)
               pstmt.setBigDecimal(k, (BigDecimal) objParamValue); 				  
		    
		    else if	(inType ==Types.TIME)
		    {
                // TIME and TIMESTAMP values must already be java.sql.Time and java.sql.Timestamp;
                // no conversion from java.util.Date is done here.
                pstmt.setTime(k, (Time) objParamValue);
		    }
               

		    else if	(inType ==Types.TIMESTAMP)
		    { 			
                pstmt.setTimestamp(k, (Timestamp) objParamValue);
		    } 			  
		    
		    else if	(inType ==Types.ARRAY) //Arrays with limited features supported, no multi-dimensional support besides 2 (dimensions are not checked against the given Java array)
		    {
		    	// The element type code selects the PostgreSQL type name passed to createArrayOf,
		    	// and the dimension selects the Java array cast.
		    	if (inArrayElemType ==Types.VARCHAR)
		    	{ 			
			    	if (inArrayElemDim == 1){
						String[] values = (String[]) objParamValue;
			    		Array arrdata = conn.createArrayOf("varchar",values);
						pstmt.setArray(k, arrdata);
			    	}
			    	else if (inArrayElemDim == 2) { 	
						// The two-dimensional String array is passed as an Object array of rows.
						String[][] values = (String[][]) objParamValue;				    		
			    		Array arrdata = conn.createArrayOf("varchar",values);
						pstmt.setArray(k, arrdata);			    		
			    	}
			    	else
			    	{ 			
						throw new Exception(
							"Specified element parameter type and array dimension in ARRAY parameter not yet supported by pgcore library(Supported element types are varchar and numeric in 1 and 2 dimensions): " +
									inArrayElemType + ":" + inArrayElemDim);
			    	}
		    	}
		    	else if (inArrayElemType ==Types.NUMERIC)
		    	{ 			
			    	if (inArrayElemDim == 1){
						// Numeric arrays are also expected as String arrays, which leaves the
						// conversion of each element to numeric to createArrayOf and the driver.
						String[] values = (String[]) objParamValue;
			    		Array arrdata = conn.createArrayOf("numeric",values);
						pstmt.setArray(k, arrdata);
			    	}
			    	else if (inArrayElemDim == 2) { 	
						String[][] values = (String[][]) objParamValue;				    		
			    		Array arrdata = conn.createArrayOf("numeric",values);
						pstmt.setArray(k, arrdata);			    		
			    	}
			    	else
			    	{ 			
						throw new Exception(
							"Specified element parameter type and array dimension in ARRAY parameter not yet supported by pgcore library(Supported element types are varchar and numeric in 1 and 2 dimensions): " +
									inArrayElemType + ":" + inArrayElemDim);
			    	}
		    	}
		    	else
		    	{ 			
					throw new Exception(
						"Specified element parameter type and array dimension in ARRAY parameter not yet supported by pgcore library(Supported element types are varchar and numeric in 1 and 2 dimensions): " +
								inArrayElemType + ":" + inArrayElemDim);
		    	}
		    } 			  
		    else
		    { 			
				// Throws after earlier DTOs have already been bound; the caller's finally then
				// closes the connection.
				throw new Exception(
					"Specified parameter type not yet supported by pgcore library: " +
							inType);
		    }
			// Advances one position per DTO.
			k=k+1;			
		}
		
		return true;
    }

    
    //Calls a function returning a single value, not multiple rowsets.
    //No implicit JDBC casting to desired output types is done
    public Object executeCS(String ProcedureName, ArrayList<DBParamDTO> inParamsDTOList, int outParamType) throws Exception {

		// Holds the function's single return value, boxed according to outParamType.
		Object outParam = null;
		String procargs ="";
		// Builds size minus one ",?" fragments, which the leading "?" below completes. For
		// example, three DTOs give "(?,?,?)". With an empty list the loop does not run, and the
		// else branch writes "()".
		for (int j=0; j<(inParamsDTOList.size() - 1);j++){
			procargs=procargs+",?";
		}
				

		try {
			openConn();
			CallableStatement cs;

			if (inParamsDTOList.size()>0)
			{
				  // Position 1 is the registered return value, so the inputs are bound starting at
				  // 2.
				  cs = conn	.prepareCall("{? = call "	+ ProcedureName	+ "(?"+procargs+")}");
				  cs.registerOutParameter(1, outParamType);
				  setInputParams(cs, inParamsDTOList, 2);
			}
			else
			{
				  cs = conn	.prepareCall("{? = call "	+ ProcedureName	+ "()}");
					cs.registerOutParameter(1, outParamType);
				
			}

			cs.execute();
			
			// Reads position 1 with the getter that matches outParamType. For example, INTEGER
			// yields an Integer and NUMERIC yields a BigDecimal, and the caller casts the result
			// to that type.
			if ( outParamType ==Types.BOOLEAN)
			{
			   outParam = cs.getBoolean(1); 				  
			}
			   
			else if ( outParamType ==Types.VARCHAR)
			{
			   outParam = cs.getString(1); 				  
			}
			
			else  if ( outParamType ==Types.INTEGER) //Integer
			{
				outParam = cs.getInt(1); 				  	
			}
					
			else if ( outParamType ==Types.FLOAT)//Double
			{
				outParam = cs.getDouble(1); 				  	
			}
			
			else if ( outParamType ==Types.BIGINT)//Long
			{
				outParam = cs.getLong(1); 				  	
			}
			
		    else if ( outParamType ==Types.CHAR)
			{
			   outParam = cs.getString(1); 				  
			}
		    else if ( outParamType ==Types.LONGVARCHAR)
			{
			   outParam = cs.getString(1); 				  
			}
		    else if ( outParamType ==Types.LONGNVARCHAR)
			{
			   outParam = cs.getString(1); 				  
			}
		    else if ( outParamType ==Types.SMALLINT)
			{
			   outParam = cs.getShort(1); 				  
			}
		    else if ( outParamType ==Types.TINYINT)
			{
			   outParam = cs.getShort(1); 				  
			}
		    else if ( outParamType ==Types.REAL)
			{
			   outParam = cs.getFloat(1); 				  
			}
		    else if ( outParamType ==Types.DOUBLE) //Double
			{
				outParam = cs.getDouble(1); 				  	
			}
			
			else if ( outParamType ==Types.NUMERIC)
			{				
			   outParam = cs.getBigDecimal(1); 				  
			}
			else if ( outParamType ==Types.DECIMAL)
			{				
			   outParam = cs.getBigDecimal(1); 				  
			}
			else if ( outParamType ==Types.DATE)
			{				
			   outParam = cs.getDate(1); 				  
			}
			else if ( outParamType ==Types.TIME)
			{				
			   outParam = cs.getTime(1); 				  
			}
			else if ( outParamType ==Types.TIMESTAMP)
			{				
			   outParam = cs.getTimestamp(1); 				  
			}
			
			else if ( outParamType ==Types.ARRAY)
			{				
			   outParam = cs.getArray(1);	   
			} 			  

			else
			{ 			
				//Unknown type, try to continue casting to string 
				System.out.println("Casting unknown outparameter type to string: " +outParamType);
			   // Any type code not listed above is read with getString instead of failing.
			   outParam = cs.getString(1); 				  
			}
					
		} catch (Exception e) {
			System.out
					.println("PGDBConn: Exception raised when executing function "
							+ ProcedureName + ". " + e.getMessage());
			// Prints the function name with the message, then rethrows the same exception;
			// closeConn still runs in finally.
			throw e;
		} finally {
			closeConn();
		}
		return outParam;
	}

    //No multiple resultsets for now...
	public ResultSet executeCS (
						String ProcedureName, 
						ArrayList<DBParamDTO> inParamsDTOList
						) throws Exception 
	{
		//Open the connection, execute, and close
		ResultSet rs = null;
		// Builds the same placeholder list as the scalar overload; here there is no return
		// placeholder, so the inputs start at 1.
		String procargs ="";
		for (int j=0; j<(inParamsDTOList.size() - 1);j++){
			procargs=procargs+",?";
		}
				

		try {
			openConn();
			CallableStatement cs;
			
			if (inParamsDTOList.size()>0)
			{
				  // No out parameter is registered; the rows come from the statement's result set.
				  cs = conn	.prepareCall("{call "	+ ProcedureName	+ "(?"+procargs+")}");
				  setInputParams(cs, inParamsDTOList, 1);
			}
			else
			{
				  cs = conn	.prepareCall("{call "	+ ProcedureName	+ "()}");
				
			}

			cs.execute();
  		    // getResultSet returns null when the call produced an update count or no result.
  		    rs =cs.getResultSet();
		} catch (Exception e) {
			System.out
					.println("PGDBConn: Exception raised when executing function "
							+ ProcedureName + ". " + e.getMessage());
			throw e;
		} finally {
			closeConn();
		}
		return rs;
	}


	
	/**
	 * Takes SQL text containing ? placeholders and binds the DTOs from position 1; unlike
	 * executeCS, failures propagate without being printed.
	 */
	public ResultSet executePSQuery (
			String PSQLStatement, 
			ArrayList<DBParamDTO> inParamsDTOList
			) throws Exception {
			
			ResultSet rs = null;
			PreparedStatement pstmt = null;
	
			try {
				openConn();
				pstmt = conn.prepareStatement(PSQLStatement);
				setInputParams(pstmt, inParamsDTOList, 1);
				// Runs after openConn and setInputParams, which is the order array binding needs,
				// since arrays are built on conn.
				rs =pstmt.executeQuery(); 
			}
			finally {
				closeConn();
			}
	
			return rs;
	}	

	
/**
 * Same open, bind, run and close sequence as executePSQuery, but it returns the affected-row count
 * from executeUpdate.
 */
public int executePSUpdate (
			String PSQLStatement, 
			ArrayList<DBParamDTO> inParamsDTOList
			) throws Exception {
			
			int iAffectedRows = 0;
			PreparedStatement pstmt = null;
	
			try {
				openConn();
				pstmt = conn.prepareStatement(PSQLStatement);
				setInputParams(pstmt, inParamsDTOList, 1);
				iAffectedRows =pstmt.executeUpdate(); 
			}
			finally {
				closeConn();
			}
	
			return iAffectedRows;
	}	

	
	/**
	 * Runs the SQL text as given, without parameter binding.
	 */
	public ResultSet executeQuery 	(String SQLStatement
			) throws Exception {
		ResultSet rs = null;
		Statement stmt = null;

		try {
			openConn();
			stmt = conn.createStatement();
			rs=stmt.executeQuery(SQLStatement); 
		}
		finally {
			closeConn();
		}

		return rs;
	}	

/**
 * Returns the affected-row count for the given SQL text, or 0 for statements that return nothing.
 */
public int executeUpdate 	(String SQLStatement
		) throws Exception {
	int iAffectedRows = 0;
	Statement stmt = null;

	try {
		openConn();
		stmt = conn.createStatement();
		iAffectedRows=stmt.executeUpdate(SQLStatement); 
	}
	finally {
		closeConn();
	}

	return iAffectedRows;
}
	  
	/**
	 * Closes any connection still held when the object is collected; after a normal call conn is
	 * already closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (conn!=null)
			conn.close();
	}
	
	/**
	 * Manual exercise of both executeCS overloads against the version and add_tdate functions,
	 * using the connection settings from db.properties.
	 */
	public static void main(String[] args) throws Exception {
		
		ArrayList<DBParamDTO> inparams = new ArrayList<DBParamDTO>();
		PGDBConn objDB = new PGDBConn();
		
		//test entirely resultset return
		inparams.clear();
		// An empty list takes the "()" branch, so this calls version() with no arguments.
		ResultSet rs = objDB.executeCS("version", inparams);
		
		while (rs.next())
		{
			System.out.println(rs.getString(1));
			
		}

		//test single string return
		inparams.clear();
		// VARCHAR makes the scalar overload read the result with getString.
		String version = (String) objDB.executeCS("version", inparams, java.sql.Types.VARCHAR );
		System.out.println(version);

		//test date values with add_tdate
		inparams.clear();
		String sDate = "2015-08-31";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = null;
		d1 = sdf.parse(sDate);
		System.out.println("using java date " +d1);
	
		java.sql.Date d2 = new java.sql.Date(d1.getTime());
		// Passes a java.util.Date; setInputParams converts it to java.sql.Date through its
		// milliseconds.
		inparams.add(0, new DBParamDTO (Types.DATE, d1));
		java.sql.Date dTest1 = null;
		// The DATE branch returns a java.sql.Date from getDate, which makes this cast valid.
		dTest1 = (java.sql.Date) objDB.executeCS("add_tdate", inparams, Types.DATE);
		System.out.println("using java date " +dTest1);
	
		inparams.clear();
		// Passes a java.sql.Date, which also satisfies the java.util.Date cast in setInputParams,
		// so both calls bind in the same way.
		inparams.add(0, new DBParamDTO (Types.DATE, d2));
		java.sql.Date dTest2 = null;
		dTest2 = (java.sql.Date) objDB.executeCS("add_tdate", inparams, Types.DATE);
		System.out.println("using sql date " +dTest2);
	}


}
