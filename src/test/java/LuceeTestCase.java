import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;

import javax.script.ScriptEngine;

import lucee.runtime.cfx.QueryWrap;
import lucee.runtime.script.CFMLTagEngineFactoryImpl;
import lucee.runtime.type.Query;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CFML snippets as a page does, in one Lucee tag engine for the whole test JVM, and makes
 * and reads the workbooks they work on.
 */
public abstract class LuceeTestCase {

	/**
	 * Static, so every test shares one engine and its page variables. LibraryTest relies on a
	 * variable surviving from one run to the next.
	 */
	private static ScriptEngine engine;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Evaluates the snippet and returns the page variable it set. */
	protected static Object run(String cfml, String variable) throws Exception {
		// Created on first use; booting the engine is done once per JVM.
		if (engine == null)
			engine = new CFMLTagEngineFactoryImpl().getScriptEngine();
		engine.eval(cfml);
		return engine.get(variable);
	}

	/** The query the snippet set: its column names, then a line a row, cells joined by "|". */
	protected static String table(String cfml, String variable) throws Exception {
		// The variable must hold a Lucee Query, or the cast throws.
		QueryWrap query = new QueryWrap((Query) run(cfml, variable));
		StringBuilder text = new StringBuilder(String.join("|", query.getColumns()));
		// QueryWrap rows and columns count from 1.
		for (int row = 1; row <= query.getRowCount(); row++) {
			text.append('\n');
			for (int col = 1; col <= query.getColumns().length; col++)
				text.append(col > 1 ? "|" : "").append(query.getData(row, col));
		}
		return text.toString();
	}

	/** The message of the refusal the snippet meets. */
	protected static String refusal(String cfml) {
		try {
			// The variable read does not matter. Only whether eval throws counts.
			run(cfml, "x");
		} catch (Exception e) {
			return e.getMessage();
		}
		// fail throws, so the return is never reached; it only satisfies the method's type.
		fail("no refusal");
		return null;
	}

	/**
	 * Writes a workbook with a sheet for each array, named Sheet0, Sheet1...: a String is text, or
	 * a formula after "=", a Date is a date-formatted number; null leaves the cell, or the row, out.
	 */
	protected String xls(Object[][]... sheets) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle dateStyle = workbook.createCellStyle();
		// One style shared by every date cell. A date format is what lets HSSFDateUtil, and the
		// tags, see the number as a date.
		dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));
		for (int s = 0; s < sheets.length; s++) {
			HSSFSheet sheet = workbook.createSheet("Sheet" + s);
			for (int r = 0; r < sheets[s].length; r++) {
				// A null row is never created, but later rows keep their index, so the gap still
				// counts in row numbers.
				if (sheets[s][r] == null)
					continue;
				HSSFRow row = sheet.createRow(r);
				for (short c = 0; c < sheets[s][r].length; c++) {
					Object value = sheets[s][r][c];
					if (value == null)
						continue;
					HSSFCell cell = row.createCell(c);
					if (value instanceof Number)
						cell.setCellValue(((Number) value).doubleValue());
					else if (value instanceof Boolean)
						cell.setCellValue((Boolean) value);
					else if (value instanceof Date) {
						cell.setCellValue((Date) value);
						cell.setCellStyle(dateStyle);
					} else if (((String) value).startsWith("="))
						cell.setCellFormula(((String) value).substring(1));
					else
						cell.setCellValue(new HSSFRichTextString((String) value));
				}
			}
		}
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		workbook.write(out);
		out.close();
		// Forward slashes let the path go into a CFML attribute unchanged on Windows.
		return file.getPath().replace('\\', '/');
	}

	/**
	 * A sheet of a written workbook, a line a row, cells joined by "|": text as it is, numbers
	 * without a trailing ".0", "d" before a date-formatted number, "=" before a formula.
	 */
	protected static String dump(String path, int sheetNumber) throws Exception {
		FileInputStream in = new FileInputStream(path);
		// The workbook is fully read by the constructor, so the stream can be closed before the
		// sheet is used.
		HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(sheetNumber);
		in.close();
		StringBuilder text = new StringBuilder();
		for (Iterator rows = sheet.rowIterator(); rows.hasNext();) {
			text.append(text.length() > 0 ? "\n" : "");
			HSSFRow row = (HSSFRow) rows.next();
			for (Iterator cells = row.cellIterator(); cells.hasNext();) {
				HSSFCell cell = (HSSFCell) cells.next();
				// A cell missing inside a row leaves no mark: cells 0 and 2 of "a", "c" give
				// "a|c".
				text.append(cell.getCellNum() > 0 ? "|" : "");
				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_NUMERIC:
					text.append(HSSFDateUtil.isCellDateFormatted(cell) ? "d" : "")
							.append(String.valueOf(cell.getNumericCellValue()).replaceAll("\\.0$", ""));
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					text.append(cell.getBooleanCellValue());
					break;
				case HSSFCell.CELL_TYPE_FORMULA:
					text.append('=').append(cell.getCellFormula());
					break;
				default:
					text.append(cell.getRichStringCellValue().getString());
				}
			}
		}
		return text.toString();
	}
}
