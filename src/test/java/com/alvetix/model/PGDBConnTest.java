/*
 * Integration tests drive PGDBConn against a live PostgreSQL server: each test builds a connection
 * object, runs plain SQL, prepared SQL or a server function through one of its execute methods
 * with DBParamDTO parameters, and checks the values or rows that come back. Connection settings
 * are shared static state, so tests that pass settings to the constructor rely on the @After
 * method to reload db.properties before the next test. Tests that create tables drop them first,
 * so reruns start from empty tables.
 */
package com.alvetix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alvetix.dto.DBParamDTO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Runs each job against the PostgreSQL named in db.properties, which must hold add_tdate
 * (src/main/sql/add_tdate.sql). The other functions called are PostgreSQL's own.
 */
public class PGDBConnTest
{

	/**
	 * Wraps the varargs in a mutable ArrayList, the list type the execute methods take; with no
	 * arguments it gives an empty list, used for functions that have no inputs.
	 */
	private static ArrayList<DBParamDTO> params(DBParamDTO... list)
	{
		return new ArrayList<DBParamDTO>(Arrays.asList(list));
	}

	// The settings are static: put back those of db.properties after a test changes them.
	@After
	public void restoreSettings() throws Exception
	{
		Properties p = new Properties();
		// Reads db.properties from the test classpath; if the resource is absent,
		// getResourceAsStream returns null and load throws, so every test fails at teardown.
		p.load(getClass().getClassLoader().getResourceAsStream("db.properties"));
		// The object is thrown away: the constructor is called only so its four arguments replace
		// whatever settings a test left behind.
		new PGDBConn(p.getProperty("DB_DRIVER"), p.getProperty("DB_URL"),
				p.getProperty("DB_USER"), p.getProperty("DB_PASSWORD"));
	}

	@Test
	public void executeCSReturnsTheFunctionValue() throws Exception
	{
		PGDBConn db = new PGDBConn();
		// An empty parameter list with a VARCHAR return type calls version() with no inputs and
		// reads its result as text.
		String version = (String) db.executeCS("version", params(), Types.VARCHAR);
		assertTrue(version, version.startsWith("PostgreSQL"));
		// add_tdate should return the day after its input: 2015-08-31 goes in and 2015-09-01 comes
		// back, crossing a month end.
		assertEquals(java.sql.Date.valueOf("2015-09-01"), db.executeCS("add_tdate",
				params(new DBParamDTO(Types.DATE, java.sql.Date.valueOf("2015-08-31"))), Types.DATE));
		// Three inputs of two types: they follow the return value's placeholder in order.
		assertEquals("bcd", db.executeCS("substr", params(new DBParamDTO(Types.VARCHAR, "abcdef"),
				new DBParamDTO(Types.INTEGER, 2), new DBParamDTO(Types.INTEGER, 3)), Types.VARCHAR));
	}

	@Test
	public void executeCSReturnsTheFunctionRows() throws Exception
	{
		PGDBConn db = new PGDBConn();
		// Without a return type, executeCS hands back a ResultSet, here one row for each value of
		// generate_series(1, 3).
		ResultSet rs = db.executeCS("generate_series",
				params(new DBParamDTO(Types.INTEGER, 1), new DBParamDTO(Types.INTEGER, 3)));
		List<Integer> values = new ArrayList<Integer>();
		while (rs.next())
			values.add(rs.getInt(1));
		assertEquals(Arrays.asList(1, 2, 3), values);

		// pg_get_keywords takes no inputs; its column is read by the name word, so the ResultSet
		// keeps the function's own column names.
		rs = db.executeCS("pg_get_keywords", params());
		List<String> words = new ArrayList<String>();
		while (rs.next())
			words.add(rs.getString("word"));
		assertTrue(words.contains("select"));
	}

	// TIME and TIMESTAMP have tests of their own below.
	@Test
	public void executePSUpdateWritesEachTypeThatExecutePSQueryReads() throws Exception
	{
		PGDBConn db = new PGDBConn();
		db.executeUpdate("DROP TABLE IF EXISTS pgdbconn_types");
		// There is one column per DBParamDTO type under test, in the same order as the nineteen
		// placeholders below; the TINYINT value goes into a smallint column.
		db.executeUpdate("CREATE TABLE pgdbconn_types (i integer, v varchar, f float8, b boolean, d date,"
				+ " c char(1), lv text, lnv text, si smallint, ti smallint, bi bigint, r real,"
				+ " db double precision, de numeric, nu numeric,"
				+ " va1 varchar[], va2 varchar[][], na1 numeric[], na2 numeric[][])");
		// Array parameters carry the Java array, its dimension count and the element type, 1 with
		// String[] and 2 with String[][]; the numeric arrays pass their elements as strings.
		int rows = db.executePSUpdate("INSERT INTO pgdbconn_types VALUES"
				+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params(
				new DBParamDTO(Types.INTEGER, 7),
				new DBParamDTO(Types.VARCHAR, "v"),
				new DBParamDTO(Types.FLOAT, 1.5),
				new DBParamDTO(Types.BOOLEAN, true),
				new DBParamDTO(Types.DATE, java.sql.Date.valueOf("2015-08-31")),
				new DBParamDTO(Types.CHAR, "c"),
				new DBParamDTO(Types.LONGVARCHAR, "lv"),
				new DBParamDTO(Types.LONGNVARCHAR, "lnv"),
				new DBParamDTO(Types.SMALLINT, (short) 3),
				new DBParamDTO(Types.TINYINT, (short) 4),
				new DBParamDTO(Types.BIGINT, 5L),
				new DBParamDTO(Types.REAL, 2.5f),
				new DBParamDTO(Types.DOUBLE, 3.25),
				new DBParamDTO(Types.DECIMAL, new BigDecimal("1.23")),
				new DBParamDTO(Types.NUMERIC, new BigDecimal("4.56")),
				new DBParamDTO(Types.ARRAY, new String[] {"a", "b"}, 1, Types.VARCHAR),
				new DBParamDTO(Types.ARRAY, new String[][] {{"a", "b"}, {"c", "d"}}, 2, Types.VARCHAR),
				new DBParamDTO(Types.ARRAY, new String[] {"1.5", "2"}, 1, Types.NUMERIC),
				new DBParamDTO(Types.ARRAY, new String[][] {{"1", "2"}, {"3", "4.5"}}, 2, Types.NUMERIC)));
		assertEquals(1, rows);

		// Casting the whole row to text gives one string, so every column is checked at once in
		// PostgreSQL's row literal format, where array values are quoted because they hold commas.
		ResultSet rs = db.executePSQuery("SELECT t::text FROM pgdbconn_types t WHERE bi = ?",
				params(new DBParamDTO(Types.BIGINT, 5L)));
		assertTrue(rs.next());
		// Boolean true shows as t; 1.5, 2.5 and 3.25 are exact binary fractions, so the FLOAT,
		// REAL and DOUBLE columns print without rounding noise.
		assertEquals("(7,v,1.5,t,2015-08-31,c,lv,lnv,3,4,5,2.5,3.25,1.23,4.56,\"{a,b}\","
				+ "\"{{a,b},{c,d}}\",\"{1.5,2}\",\"{{1,2},{3,4.5}}\")", rs.getString(1));
	}

	@Test
	public void executeUpdateAndExecuteQueryRunPlainSQL() throws Exception
	{
		PGDBConn db = new PGDBConn();
		db.executeUpdate("DROP TABLE IF EXISTS pgdbconn_plain");
		// A serial column lets DEFAULT VALUES insert a row with no parameters, and executeUpdate
		// reports the one affected row.
		db.executeUpdate("CREATE TABLE pgdbconn_plain (id serial)");
		assertEquals(1, db.executeUpdate("INSERT INTO pgdbconn_plain DEFAULT VALUES"));
		ResultSet rs = db.executeQuery("SELECT count(*) FROM pgdbconn_plain");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
	}

	@Test
	public void constructorSettingsReachTheServer() throws Exception
	{
		// The assertion on current_database() shows that the database named in the URL is the one
		// actually connected to.
		PGDBConn db = new PGDBConn("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/postgres",
				"postgres", "postgres");
		ResultSet rs = db.executeQuery("SELECT current_database()");
		assertTrue(rs.next());
		assertEquals("postgres", rs.getString(1));
	}

	@Test
	public void failedConnectionRaisesItsCause() throws Exception
	{
		// Construction with an unknown driver class does not throw; the ClassNotFoundException
		// comes at the first query.
		PGDBConn db = new PGDBConn("no.such.Driver", "jdbc:postgresql://localhost:5432/test",
				"postgres", "postgres");
		assertThrows(ClassNotFoundException.class, () -> db.executeQuery("SELECT 1"));

		PGDBConn other = new PGDBConn("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/nosuchdb",
				"postgres", "postgres");
		// A known driver with a missing database gives the server's SQLException, whose message
		// names that database.
		SQLException e = assertThrows(SQLException.class, () -> other.executeQuery("SELECT 1"));
		assertTrue(e.getMessage(), e.getMessage().contains("nosuchdb"));
	}

	@Test
	public void unsupportedParametersRaiseTheLibraryException() throws Exception
	{
		PGDBConn db = new PGDBConn();
		// The exact-class check requires a plain Exception, not a subclass such as SQLException.
		Exception e = assertThrows(Exception.class,
				() -> db.executePSQuery("SELECT ?", params(new DBParamDTO(Types.BLOB, new byte[0]))));
		assertEquals(Exception.class, e.getClass());
		assertTrue(e.getMessage(), e.getMessage().contains("not yet supported"));

		// A three-dimensional array meets the same rejection; only one and two dimensions are
		// bound successfully above.
		e = assertThrows(Exception.class, () -> db.executePSQuery("SELECT ?", params(
				new DBParamDTO(Types.ARRAY, new String[][][] {{{"1"}}}, 3, Types.NUMERIC))));
		assertEquals(Exception.class, e.getClass());
		assertTrue(e.getMessage(), e.getMessage().contains("not yet supported"));
	}

	@Test
	public void timeParameterArrivesAsThatTime() throws Exception
	{
		// The cast gives the placeholder a type, and the test checks that 10:11:12 comes back
		// unchanged.
		ResultSet rs = new PGDBConn().executePSQuery("SELECT ?::time",
				params(new DBParamDTO(Types.TIME, Time.valueOf("10:11:12"))));
		assertTrue(rs.next());
		assertEquals(Time.valueOf("10:11:12"), rs.getTime(1));
	}

	@Test
	public void timestampParameterArrivesAsThatTimestamp() throws Exception
	{
		// Half a second is included so the round trip also checks fractional seconds.
		Timestamp ts = Timestamp.valueOf("2020-01-02 10:11:12.5");
		ResultSet rs = new PGDBConn().executePSQuery("SELECT ?::timestamp",
				params(new DBParamDTO(Types.TIMESTAMP, ts)));
		assertTrue(rs.next());
		assertEquals(ts, rs.getTimestamp(1));
	}

	@Test
	public void executeCSReturnsTimeAndTimestamp() throws Exception
	{
		PGDBConn db = new PGDBConn();
		// make_time takes its seconds as a double, so 12.0 is bound as DOUBLE; make_timestamp
		// likewise takes 12.5 to give the .5 fraction.
		assertEquals(Time.valueOf("10:11:12"), db.executeCS("make_time", params(
				new DBParamDTO(Types.INTEGER, 10), new DBParamDTO(Types.INTEGER, 11),
				new DBParamDTO(Types.DOUBLE, 12.0)), Types.TIME));
		assertEquals(Timestamp.valueOf("2020-01-02 10:11:12.5"), db.executeCS("make_timestamp", params(
				new DBParamDTO(Types.INTEGER, 2020), new DBParamDTO(Types.INTEGER, 1),
				new DBParamDTO(Types.INTEGER, 2), new DBParamDTO(Types.INTEGER, 10),
				new DBParamDTO(Types.INTEGER, 11), new DBParamDTO(Types.DOUBLE, 12.5)), Types.TIMESTAMP));
	}

	@Test
	public void mainPrintsTheVersionAndTheNextDay() throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is captured in a buffer, and the finally block puts System.out back even if main
		// throws.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			PGDBConn.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\\R");
		assertTrue(lines[0], lines[0].startsWith("PostgreSQL"));
		assertEquals(lines[0], lines[1]);
		assertTrue(lines[2], lines[2].startsWith("using java date Mon Aug 31 00:00:00 "));
		assertTrue(lines[2], lines[2].endsWith(" 2015"));
		assertEquals("using java date 2015-09-01", lines[3]);
		assertEquals("using sql date 2015-09-01", lines[4]);
	}

}
