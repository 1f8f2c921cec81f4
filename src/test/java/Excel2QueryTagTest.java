/*
 * Drives the cfx_Excel2Query tag through CFML snippets. Each test builds a workbook with xls,
 * reads it into query q and compares the query's text form: first a line of column names, then one
 * line per row with cells joined by "|". The tests cover generic and header-derived column names,
 * sheet choice, row and column cuts, dates, formulas, the version variable and the messages raised
 * for bad attributes. The engine is shared, so a later empty snippet can read back variables an
 * earlier tag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

/** The tag cfx_Excel2Query, as a page uses it. */
public class Excel2QueryTagTest extends LuceeTestCase {

	/**
	 * The attributes are appended raw, so they must be empty or space-separated name='value'
	 * pairs; the result is the table text of query q.
	 */
	private String read(String file, String attributes) throws Exception {
		return table("<cfx_Excel2Query file='" + file + "' name='q' " + attributes + ">", "q");
	}

	@Test
	public void readsSheetWithGenericNames() throws Exception {
		String file = xls(new Object[][] { { "a", 1, true }, { "b", 2.5, false } });
		// Without headerRow, columns are named column1 to column3 and every sheet row is data;
		// booleans come back as TRUE/FALSE and the number 1 as 1, not 1.0.
		assertEquals("column1|column2|column3\na|1|TRUE\nb|2.5|FALSE", read(file, ""));
	}

	@Test
	public void headerRowGivesCleanedNamesAndIsLeftOut() throws Exception {
		String file = xls(new Object[][] { { "first name", "no#", "a,b", "x.y", "p\\q", "r/s", "t-u", "$v", 3, "" },
				{ "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" } });
		// Each space, #, comma, dot, backslash, slash, dash and $ in a header becomes one
		// underscore; the number 3 stays 3, and the empty tenth header falls back to column10, its
		// position.
		assertEquals("first_name|no_|a_b|x_y|p_q|r_s|t_u|_v|3|column10\n1|2|3|4|5|6|7|8|9|10",
				read(file, "headerRow='1'"));
		// The header row is taken out, but the Title row above it stays as the first data row,
		// padded with an empty cell.
		assertEquals("a|b\nTitle|\nx|1", read(xls(new Object[][] { { "Title" }, { "a", "b" }, { "x", 1 } }), "headerRow='2'"));
	}

	@Test
	public void longNamesGoToColumnList() throws Exception {
		String file = xls(new Object[][] { { "a", "b" } });
		// longNames pads generic names to three digits, and columnList names a page variable that
		// receives the names joined by commas.
		assertEquals("column001|column002\na|b", read(file, "longNames='yes' columnList='names'"));
		// The empty snippet only reads the variable the previous run left in the shared engine.
		assertEquals("column001,column002", run("", "names"));
	}

	@Test
	public void sheetIsPickedByNameBeforeNumber() throws Exception {
		String file = xls(new Object[][] { { "first" } }, new Object[][] { { "second" } });
		// sheetNumber counts from zero, so 1 picks Sheet1, which holds "second".
		assertEquals("column1\nsecond", read(file, "sheetNumber='1'"));
		// When both are given, sheetName wins, so Sheet0 is read despite sheetNumber='1'.
		assertEquals("column1\nfirst", read(file, "sheetNumber='1' sheetName='Sheet0'"));
	}

	@Test
	public void rowsAndColumnsAreCut() throws Exception {
		Object[][] rows = new Object[5][];
		for (int r = 0; r < 5; r++)
			rows[r] = new Object[] { "a" + r, "b" + r, "c" + r, "d" + r };
		String file = xls(rows);
		// Row and column bounds are one-based and inclusive: rows 2 to 4 are the b and c cells of
		// a1 to a3, and the names keep their sheet positions, column2 and column3.
		assertEquals("column2|column3\nb1|c1\nb2|c2\nb3|c3",
				read(file, "startRow='2' endRow='4' startColumn='2' endColumn='3'"));
		// maxRows counts from the first row, so only a0 and a1 come back.
		assertEquals("column1|column2|column3|column4\na0|b0|c0|d0\na1|b1|c1|d1", read(file, "maxRows='2'"));
	}

	@Test
	public void rowSettingsCountSheetRowsPastAnEmptyRow() throws Exception {
		// The null second row leaves sheet row 2 absent, so row settings must count across that
		// gap.
		String file = xls(new Object[][] { { "Title", "" }, null, { "a", "b" }, { "x", 1 }, { "y", 2 } });
		// headerRow='3' still finds the a|b row three sheet rows down, and the Title row above it
		// stays as data.
		assertEquals("a|b\nTitle|\nx|1\ny|2", read(file, "headerRow='3'"));
		// startRow='4' begins at x, again counting the absent row.
		assertEquals("column1|column2\nx|1\ny|2", read(file, "startRow='4'"));
	}

	@Test
	public void datesFollowDateFormatOrStayNumbers() throws Exception {
		String file = xls(new Object[][] { { new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 12:00") } });
		// A date-formatted cell defaults to month/day/year with a 24-hour time.
		assertEquals("column1\n03/05/2024 12:00:00", read(file, ""));
		// dateFormat replaces that default pattern.
		assertEquals("column1\n2024-03-05", read(file, "dateFormat='yyyy-MM-dd'"));
		// ignoreDates returns the stored day number, where .5 is the noon time.
		assertEquals("column1\n45356.5", read(file, "ignoreDates='true'"));
	}

	@Test
	public void formulasGiveTextOrValue() throws Exception {
		String file = xls(new Object[][] { { 3, "=A1*2", "=A1>2", "=\"x\"&A1" } });
		// By default a formula cell yields its formula text without the leading =.
		assertEquals("column1|column2|column3|column4\n3|A1*2|A1>2|\"x\"&A1", read(file, ""));
		// evalFormulas gives computed values: with A1 = 3, A1*2 is 6, A1>2 is TRUE and the
		// concatenation is x3.
		assertEquals("column1|column2|column3|column4\n3|6|TRUE|x3", read(file, "evalFormulas='1'"));
	}

	@Test
	public void versionIsSet() throws Exception {
		String file = xls(new Object[][] { { "a" } });
		// version names a page variable that the tag fills with its banner.
		read(file, "version='v'");
		assertTrue(((String) run("", "v")).startsWith("CFX_Excel2Query v1.2 - Copyright"));
	}

	@Test
	public void refusals() throws Exception {
		String file = xls(new Object[][] { { "a" } });
		String dir = folder.getRoot().getPath();
		// Each check covers one rule: no unknown attributes, FILE required, a path that exists and
		// is a file, NAME required, and an accepted DATEFORMAT pattern.
		assertTrue(refusal("<cfx_Excel2Query file='" + file + "' name='q' bogus='1'>")
				.contains("CFX_Excel2Query: UNKNOWN ATTRIBUTE: bogus"));
		assertTrue(refusal("<cfx_Excel2Query name='q'>")
				.contains("CFX_Excel2Query: The attribute FILE is required."));
		// dir is the temporary folder, so none.xls under it does not exist, while dir itself
		// exists but is a directory.
		assertTrue(refusal("<cfx_Excel2Query file='" + dir + "/none.xls' name='q'>")
				.contains("CFX_Excel2Query: The file specified, " + dir + "/none.xls, does not exist"));
		assertTrue(refusal("<cfx_Excel2Query file='" + dir + "' name='q'>")
				.contains("CFX_Excel2Query: The file specified, " + dir + ", is not a file"));
		assertTrue(refusal("<cfx_Excel2Query file='" + file + "'>")
				.contains("CFX_Excel2Query: The attribute NAME is required."));
		assertTrue(refusal("<cfx_Excel2Query file='" + file + "' name='q' dateFormat='qq'>")
				.contains("CFX_Excel2Query: The specified DATEFORMAT value is invalid."));
	}
}
