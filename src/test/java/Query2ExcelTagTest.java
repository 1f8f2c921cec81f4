/*
 * Exercises the cfx_Query2Excel tag. Each test writes a template workbook with xls, fills it from
 * a CFML query through fill, and compares the output sheet as dumped text, where a leading d marks
 * a date-formatted number and = marks a formula. The cases cover how template cell types shape
 * written values and what happens when the query has more rows than the template. They also cover
 * appending at a row, shifting formula references, creating missing cells, column order and
 * headings, row and column limits, sheet choice and the refusal messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

/** The tag cfx_Query2Excel, as a page uses it. */
public class Query2ExcelTagTest extends LuceeTestCase {

	/**
	 * Three text columns, a, b and c, with three rows; each value names its column and row.
	 */
	private static final String ABC = "queryNew('a,b,c', 'varchar,varchar,varchar', "
			+ "[['a1','b1','c1'],['a2','b2','c2'],['a3','b3','c3']])";

	/**
	 * One column with three rows, for templates that have fewer data rows than the query.
	 */
	private static final String A = "queryNew('a', 'varchar', [['a1'],['a2'],['a3']])";

	/** Fills the template from the query made by the CFML expression; returns the sheet written. */
	private String fill(String template, String query, String attributes) throws Exception {
		// Every call writes the same out.xls in the temporary folder, so each fill replaces the
		// previous output.
		String out = folder.getRoot().getPath() + "/out.xls";
		run("<cfset q = " + query + "><cfx_Query2Excel query='q' templateFile='" + template
				+ "' outputFile='" + out + "' " + attributes + ">", "q");
		// Only sheet 0 is returned; tests that need another sheet call dump themselves.
		return dump(out, 0);
	}

	@Test
	public void templateCellsKeepTheirType() throws Exception {
		String template = xls(new Object[][] { { "t", 0, new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-01"), false, "=B1*2" } });
		// Each template cell's type decides the write: text stays text, and the number cell takes
		// 4.5. The date cell accepts both a written-out date and a plain day number, and the
		// boolean cell reads true and no as true and false. The formula cell keeps its own formula
		// and ignores the query value, while n/a, which parses as neither, stays text.
		assertEquals("x|4.5|d46027|true|=B1*2\nn/a|n/a|d45000|false|=B1*2", fill(template,
				"queryNew('a,b,c,d,e', 'varchar,varchar,varchar,varchar,varchar', "
						+ "[['x','4.5','January 5, 2026','true','9'],['n/a','n/a','45000','no','9']])", ""));
	}

	@Test
	public void overflowActions() throws Exception {
		String template = xls(new Object[][] { { "t", new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-01"), "=SUM(A1,C1)" } });
		// With no overflowAction, extra rows copy the template row's styles: the date cell stays
		// date-formatted holding 0, and each formula's row references shift down by one per row.
		assertEquals("a1|d36526|=SUM(A1,C1)\na2|d0|=SUM(A2,C2)\na3|d0|=SUM(A3,C3)", fill(template, A, ""));
		// append adds the rows without the date format, while the formulas still shift.
		assertEquals("a1|d36526|=SUM(A1,C1)\na2|0|=SUM(A2,C2)\na3|0|=SUM(A3,C3)",
				fill(template, A, "overflowAction='append'"));
		// ignore writes only as many rows as the template has, here one.
		assertEquals("a1|d36526|=SUM(A1,C1)", fill(template, A, "overflowAction='ignore'"));
	}

	@Test
	public void appendAtRowShiftsOrOverwritesRowsBelow() throws Exception {
		String template = xls(new Object[][] { { "head" }, { "row" }, { "foot" }, { "end" } });
		// appendAtRow inserts the extra rows at template row 2, pushing foot and end down.
		assertEquals("head\na1\na2\na3\nfoot\nend", fill(template, A, "startRow='2' appendAtRow='2'"));
		// appendOverwrites writes over the rows below instead, so a2 and a3 replace foot and end.
		assertEquals("head\na1\na2\na3", fill(template, A, "startRow='2' appendAtRow='2' appendOverwrites='yes'"));
	}

	@Test
	public void appendedRowsMoveOnlyWholeReferences() throws Exception {
		String template = xls(new Object[][] { { "head" }, { "", "=PRODUCT(B2,B20)" } });
		// B2, which points at the copied row, moves with each new row, while B20 stays fixed.
		assertEquals("head\na1|=PRODUCT(B2,B20)\na2|=PRODUCT(B3,B20)\na3|=PRODUCT(B4,B20)",
				fill(template, A, "startRow='2' appendAtRow='2'"));
		// incrementFormulas='no' copies the formula unchanged into every row.
		assertEquals("head\na1|=PRODUCT(B2,B20)\na2|=PRODUCT(B2,B20)\na3|=PRODUCT(B2,B20)",
				fill(template, A, "startRow='2' appendAtRow='2' incrementFormulas='no'"));
	}

	@Test
	public void missingCellsAreMadeForTheColumnsWritten() throws Exception {
		String template = xls(new Object[][] { { "A", "B", "C" }, { "" }, { "Total" } });
		// The template's data row has a single empty cell, yet the output rows get cells for all
		// three written columns, Total's row included.
		assertEquals("A|B|C\na1|b1|c1\na2|b2|c2\na3|b3|c3\nTotal||", fill(template, ABC, "startRow='2' appendAtRow='2'"));
		// With createMissingCells='no', only each row's existing first cell is filled.
		assertEquals("A|B|C\na1\na2\na3\nTotal", fill(template, ABC, "startRow='2' appendAtRow='2' createMissingCells='no'"));
		template = xls(new Object[][] { { "A", "B", "C", "D" }, { 0 } });
		// startColumn='2' writes the query from column B and keeps the template's 0 in column A of
		// each copied row.
		assertEquals("A|B|C|D\n0|a1|b1|c1\n0|a2|b2|c2\n0|a3|b3|c3", fill(template, ABC, "startRow='2' startColumn='2'"));
	}

	@Test
	public void columnOrderAndHeaderRow() throws Exception {
		String template = xls(new Object[][] { { "", "", "" } });
		// columnOrder maps the query columns onto template columns in the listed order.
		assertEquals("c1|a1|b1\nc2|a2|b2\nc3|a3|b3", fill(template, ABC, "columnOrder='c,a,b'"));
		template = xls(new Object[][] { { "", "", "" }, { "", "", "" } });
		String rows = "\na1|b1|c1\na2|b2|c2\na3|b3|c3";
		// columnHeaderRow='1' writes the query's column names into row 1, and the data follows on
		// the rows below.
		assertEquals("a|b|c" + rows, fill(template, ABC, "columnHeaderRow='1'"));
		// columnHeadings replaces those names with its own list.
		assertEquals("A|B|C" + rows, fill(template, ABC, "columnHeaderRow='1' columnHeadings='A,B,C'"));
	}

	@Test
	public void rowsAndColumnsAreLimited() throws Exception {
		String template = xls(new Object[][] { { "t", "t", "t", "t" }, { "t", "t", "t", "t" },
				{ "t", "t", "t", "t" }, { "t", "t", "t", "t" } });
		// endRow='3' stops at template row 3, so two query rows land in rows 2 and 3, and rows 1
		// and 4 keep t.
		assertEquals("t|t|t|t\na1|b1|c1|t\na2|b2|c2|t\nt|t|t|t",
				fill(template, ABC, "startRow='2' endRow='3' overflowAction='ignore'"));
		// maxRows='2' writes two query rows from the first row of the sheet and leaves the rest of
		// the template as it was.
		assertEquals("a1|b1|c1|t\na2|b2|c2|t\nt|t|t|t\nt|t|t|t", fill(template, ABC, "maxRows='2' overflowAction='ignore'"));
		// startColumn and endColumn confine writing to B and C, so only query columns a and b
		// appear.
		assertEquals("t|a1|b1|t\nt|a2|b2|t\nt|a3|b3|t\nt|t|t|t",
				fill(template, ABC, "startColumn='2' endColumn='3' overflowAction='ignore'"));
	}

	@Test
	public void sheetIsPickedByNameBeforeNumber() throws Exception {
		String template = xls(new Object[][] { { "t" } }, new Object[][] { { "t" } });
		String out = folder.getRoot().getPath() + "/out.xls";
		// sheetNumber is zero-based, so the fill goes to the second sheet, and version stores the
		// banner in page variable v.
		fill(template, A, "sheetNumber='1' version='v' overflowAction='ignore'");
		assertEquals("t\na1", dump(out, 0) + "\n" + dump(out, 1));
		assertTrue(((String) run("", "v")).startsWith("CFX_Query2Excel v1.0 - Copyright"));
		// sheetName overrides sheetNumber, so this time the first sheet is filled.
		fill(template, A, "sheetNumber='1' sheetName='Sheet0' overflowAction='ignore'");
		assertEquals("a1\nt", dump(out, 0) + "\n" + dump(out, 1));
	}

	@Test
	public void refusals() throws Exception {
		String template = xls(new Object[][] { { "t" } });
		String dir = folder.getRoot().getPath();
		// Both prefixes are left open; each check appends its own attributes and the closing >.
		String tag = "<cfset q = " + ABC + "><cfx_Query2Excel ";
		String all = tag + "query='q' templateFile='" + template + "' outputFile='" + dir + "/out.xls' ";
		assertTrue(refusal(all + "bogus='1'>").contains("CFX_Query2Excel: UNKNOWN ATTRIBUTE: bogus"));
		assertTrue(refusal(tag + "templateFile='" + template + "' outputFile='o.xls'>")
				.contains("CFX_Query2Excel: The attribute QUERY is required."));
		assertTrue(refusal(tag + "query='q' outputFile='o.xls'>")
				.contains("CFX_Query2Excel: The attribute TEMPLATEFILE is required."));
		assertTrue(refusal(tag + "query='q' templateFile='" + dir + "/none.xls' outputFile='o.xls'>")
				.contains("CFX_Query2Excel: The file specified, " + dir + "/none.xls, does not exist"));
		assertTrue(refusal(tag + "query='q' templateFile='" + dir + "' outputFile='o.xls'>")
				.contains("CFX_Query2Excel: The file specified, " + dir + ", is not a file"));
		assertTrue(refusal(tag + "query='q' templateFile='" + template + "'>")
				.contains("CFX_Query2Excel: The attribute OUTPUTFILE is required."));
		// columnOrder must name every query column and no others: a missing name and an extra name
		// are each refused.
		assertTrue(refusal(all + "columnOrder='a,b'>")
				.contains("CFX_Query2Excel: The attribute COLUMNORDER must list all of the columns in the query. Column, c, is missing"));
		assertTrue(refusal(all + "columnOrder='a,b,c,d'>").contains(
				"CFX_Query2Excel: The attribute COLUMNORDER contains a column that does not exist in the query. Column, d, does not exist."));
		assertTrue(refusal(all + "overflowAction='wrap'>")
				.contains("CFX_Query2Excel: The attribute OVERFLOWACTION must be one of append, appendstyle, or ignore"));
		// columnHeadings needs at least one heading per query column, so two headings for three
		// columns is refused.
		assertTrue(refusal(all + "columnHeadings='A,B'>").contains(
				"CFX_Query2Excel: The attribute COLUMNHEADINGS must list at least one column heading for each column.  Only 2 columns accounted for."));
	}
}
