/*
 * Calls the Java classes behind the tags directly from CFML. Excel2Query is built from a path or
 * an input stream plus a sheet name or number, and fills a Lucee QueryWrap or a QueryVector.
 * Query2Excel writes a query into a template sheet, given either by path and number or as a
 * TemplateFile. Reader and writer objects stay in the shared engine between snippets, so later
 * runs in a test reuse them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The classes of com.syvimex.xls, called from a page with createObject. */
public class LibraryTest extends LuceeTestCase {

	/**
	 * The string is left open, so each use appends the class name, a closing quote and a
	 * parenthesis.
	 */
	private static final String OBJECT = "createObject('java', 'com.syvimex.xls.";

	@Test
	public void excel2QueryFillsQueryFromPathOrStream() throws Exception {
		String first = xls(new Object[][] { { "x", 1 } }, new Object[][] { { "y" }, { "name", 2, 3 } });
		String second = xls(new Object[][] { { "z" } });
		// The query is made beforehand with matching column names, and Fill adds only the rows of
		// the named first sheet.
		assertEquals("column1|column2\nx|1", table("<cfset q = queryNew('column1,column2')>"
				+ "<cfset reader = " + OBJECT + "Excel2Query').init('" + first + "', 'Sheet0')>"
				+ "<cfset reader.Fill(createObject('java', 'lucee.runtime.cfx.QueryWrap').init(q))>", "q"));
		// Sheet number 1 picks the second sheet; on it, getNumColumns(true) gives 3, and the long
		// names pad to three digits.
		assertEquals("column001,column002,column003|3", run("<cfset reader = " + OBJECT + "Excel2Query').init("
				+ "createObject('java', 'java.io.FileInputStream').init('" + first + "'), javacast('int', 1))>"
				+ "<cfset n = reader.getNumColumns(true)><cfset x = arrayToList(reader.getLongColumnNames()) & '|' & n>", "x"));
		// On the same sheet, the no-argument getNumColumns gives 1, with a single generic name.
		assertEquals("column1|1", run("<cfset reader.setCurrentSheet(1)>"
				+ "<cfset x = arrayToList(reader.getColumnNames()) & '|' & reader.getNumColumns()>", "x"));
		// setCurrentFile moves the same reader to another workbook, and getCurrentSheet exposes
		// the POI sheet, so its first cell can be read directly.
		assertEquals("z", run("<cfset reader.setCurrentFile('" + second + "')><cfset reader.setCurrentSheet('Sheet0')>"
				+ "<cfset x = reader.getCurrentSheet().getRow(0).getCell(0).getStringCellValue()>", "x"));
	}

	@Test
	public void excel2QueryFillsQueryVector() throws Exception {
		String file = xls(new Object[][] { { "x", 1.5 }, { "y", 2 } });
		// The QueryVector takes the reader's column names, and getData is one-based in both row
		// and column.
		assertEquals("x,1.5,y,2", run("<cfset reader = " + OBJECT + "Excel2Query').init('" + file + "', 0)>"
				+ "<cfset v = createObject('java', 'coldfusion.runtime.QueryVector').init('v', reader.getColumnNames())>"
				+ "<cfset reader.Fill(v)><cfset x = v.getData(1, 1) & ',' & v.getData(1, 2) & ',' & v.getData(2, 1)"
				+ " & ',' & v.getData(2, 2)>", "x"));
	}

	@Test
	public void query2ExcelWritesFromTemplateFile() throws Exception {
		String template = xls(new Object[][] { { "head" } }, new Object[][] { { "t", 0 } });
		String out = folder.getRoot().getPath() + "/out.xls";
		// Returning q only gives run a variable to fetch; the written file is checked with dump.
		run("<cfset q = queryNew('a,b', 'varchar,varchar', [['x','1'],['y','2']])>"
				+ "<cfset writer = " + OBJECT + "Query2Excel').init()><cfset writer.setOutputFile('" + out + "')>"
				+ "<cfset writer.setTemplateFile('" + template + "', 1)><cfset writer.setOverflowAction(1)>"
				+ "<cfset writer.fillFrom(createObject('java', 'lucee.runtime.cfx.QueryWrap').init(q))><cfset writer.write()>", "q");
		// setTemplateFile's 1 picks the template sheet holding t|0, and with setOverflowAction(1)
		// only the first query row is written.
		assertEquals("x|1", dump(out, 1));
		run("<cfset template = " + OBJECT + "TemplateFile').init(createObject('java', 'java.io.FileInputStream').init('"
				+ template + "'), 'Sheet1')><cfset writer = " + OBJECT + "Query2Excel').init('" + out + "', template)>"
				+ "<cfset writer.fillFrom(createObject('java', 'lucee.runtime.cfx.QueryWrap').init(q))><cfset writer.write()>", "q");
		// Built from a TemplateFile opened on a stream by sheet name, with no overflow action set,
		// both rows are written.
		assertEquals("x|1\ny|2", dump(out, 1));
	}

	@Test
	public void query2ExcelFillsFromQueryVector() throws Exception {
		String template = xls(new Object[][] { { "t", 0 } });
		String out = folder.getRoot().getPath() + "/out.xls";
		// addRow returns the new row's index, 1, which both setData calls use.
		run("<cfset v = createObject('java', 'coldfusion.runtime.QueryVector').init('v', ['a', 'b'])>"
				+ "<cfset v.setData(v.addRow(), 1, 'x')><cfset v.setData(1, 2, '7')>"
				+ "<cfset writer = " + OBJECT + "Query2Excel').init('" + out + "', "
				+ OBJECT + "TemplateFile').init('" + template + "', 0))><cfset writer.fillFrom(v)><cfset writer.write()>", "v");
		// The vector's single row replaces the template row t|0 on sheet 0 of the output.
		assertEquals("x|7", dump(out, 0));
	}
}
