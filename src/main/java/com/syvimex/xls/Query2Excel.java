package com.syvimex.xls;

import coldfusion.runtime.QueryVector;

import com.allaire.cfx.Query;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * <code>Query2Excel</code> is a utility class which coordinates writing a 
 * ColdFusion com.allaire.cfx.Query object to a Microsoft Excel spreadsheet.
 * 
 */

public class Query2Excel {

	/**
	 * The workbook to write to.
	 */
	private HSSFWorkbook _workbook = null;

	/**
	 * The current template sheet.
	 */
	private HSSFSheet _currentSheet = null;

	/**
	 * The name of the generated file.
	 */
	private String _outputFile = null;

	/**
	 * The template file (kept for reference purposes)
	 */
	private TemplateFile _templateFile = null;

	/**
	 * starting column for writing data.
	 * Defaults to -1.
	 */
	private int _startColumn = -1;

	/**
	 * ending column for writing data
	 * Defaults to -1.
	 */
	private int _endColumn = -1;

	/**
	 * query row begin writing from
	 * Defaults to -1.
	 */
	private int _startRow = -1;

	/**
	 * query row end writing from
	 * Defaults to -1.
	 */
	private int _endRow = -1;

	/**
	 * limit number of rows to write
	 * Defaults to -1.
	 */
	private int _maxRows = -1;

	/**
	 * the row containing the column headers
	 * Defaults to -1.
	 */
	private int _columnHeaderRow = -1;
	
	/**
	 * When the data overflows the spreadsheet new rows are inserted
	 * below this row. Defaults to -1 (the last row of the sheet).
	 */
	private int _expandAtRow = -1;
	
	/**
	 * Controls what will happen if the query contains more rows than the
	 * spreadsheet (bit flags: 2 = append rows, 4 = copy style).
	 * Defaults to appending and copying style.
	 */
	private short _overflowAction = OverflowAction.REPEAT | OverflowAction.WITH_STYLE;
	
	/**
	 * Whether formulas in appended rows get their row references incremented.
	 * Defaults to true.
	 */
	private boolean _incrementFormulaRows = true;

	/**
	 * Default is to not overwrite existing rows.  If you append too many
	 * rows using appendRow you may have problems with your fills.  In this
	 * case you'll want to overwrite and not use appendRow.
	 * Defaults to false.
	 */
	private boolean _overwriteExistingRows = false;
	
	/**
	 * Default is to create missing cells when writing the data.
	 * Defaults to true
	 */
	private boolean _createMissingCells = true;
	
	/**
	 * An array of Columns mapping the header row to the query data
	 * This allows more flexibility when using the column header row
	 * Defaults to null
	 */
	private String [] _columnMapping = null;
	
	/**
	 * An array of Column heading names for use with the 
	 * column header row when writing it out.
	 * Defaults to null
	 */
	private String [] _columnHeadingNames = null;
	

	/**
	 * Default constructor.
	 */
	public Query2Excel() {
	}

	/**
	 * Constructor takes a TemplateFile and an output filename.
	 * 
	 * @param filename
	 * @param file
	 *            TemplateFile
	 */
	public Query2Excel(String filename, TemplateFile file)
			throws FileNotFoundException {
		this._outputFile = filename;
		setTemplateFile(file);
	}

	/**
	 * Set the filename to write to.
	 * 
	 * @param filename
	 *            String
	 */
	public void setOutputFile(String filename) {
		this._outputFile = filename;
	}

	/**
	 * Reference a TemplateFile object.
	 * 
	 * @param file
	 *            TemplateFile
	 */
	public void setTemplateFile(TemplateFile file) {
		this._templateFile = file;
		this._workbook = this._templateFile.getWorkbook();
		this._currentSheet = this._templateFile.getCurrentSheet();
	}

	/**
	 * Set a new filename and sheet number to load as a template file.
	 * 
	 * @param filename
	 *            String
	 * @param sheetNumber
	 *            int
	 */
	public void setTemplateFile(String filename, int sheetNumber)
			throws IOException {
		this._templateFile = new TemplateFile(filename, sheetNumber);
		this._workbook = this._templateFile.getWorkbook();
		this._currentSheet = this._templateFile.getCurrentSheet();
	}

	/**
	 * Set a new filename and sheet name to load as a template file.
	 * 
	 * @param filename
	 *            String
	 * @param sheetName
	 *            String
	 */
	public void setTemplateFile(String filename, String sheetName)
			throws IOException {
		this._templateFile = new TemplateFile(filename, sheetName);
		this._workbook = this._templateFile.getWorkbook();
		this._currentSheet = this._templateFile.getCurrentSheet();
	}

	/**
	 * Get the currentSheet of the workbook.
	 * 
	 * @return HSSFSheet
	 */
	public HSSFSheet getTemplateSheet() {
		return this._currentSheet;
	}

	/**
	 * Get the workbook.
	 * 
	 * @return HSSFWorkbook
	 */
	public HSSFWorkbook getTemplateWorkbook() {
		return this._workbook;
	}

	/**
	 * Get the template file.
	 * 
	 * @return TemplateFile
	 */
	public TemplateFile getTemplateFile() {
		return this._templateFile;
	}

	/**
	 * Set the column mapping.
	 * Contains, for each spreadsheet column, the name of the query column
	 * to write there. If a column mapping is not specified then the query column is 
	 * assumed to match the same number as the cell.
	 * e. g: columnMapping[0] = "idnumber";
	 *       columnMapping[1] = "name";
	 *       columnMapping[2] = "title";
	 *       columnMapping[3] = "empType";
	 * 
	 * @param String [] columnMapping
	 */
	public void setColumnMapping(String [] columnMapping) {
		this._columnMapping = columnMapping;
	}

	/**
	 * Get the column mapping
	 * 
	 * @return String[] columnMapping
	 */
	public String [] getColumnMapping() {
		return this._columnMapping;
	}

	/**
	 * Set the column heading names. These are the heading names
	 * to use for the columns written out in the header row. If the column header
	 * index is not set then this is never used.
	 * 
	 * @param String [] columnHeadingNames
	 */
	public void setColumnHeadingNames(String [] columnHeadingNames) {
		this._columnHeadingNames = columnHeadingNames;
	}

	/**
	 * Get the column heading names
	 * 
	 * @return String [] columnHeadingNames
	 */
	public String [] getColumnHeadingNames() {
		return this._columnHeadingNames;
	}
	
	/**
	 * Set the option to increment rows containing
	 * formulas or not.
	 * 
	 * @param boolean
	 * incrementFormulaRows
	 */
	public void setIncrementFormulaRows(boolean incrementFormulaRows) {
		this._incrementFormulaRows = incrementFormulaRows;
	}
	
	/**
	 * Method to get the flag determining if rows containing
	 * formulas should be incremented or not.
	 * 
	 * @return boolean
	 */
	public boolean getIncrementFormulaRows() {
		return this._incrementFormulaRows;
	}
	
	
	/**
	 * The overflow action.
	 * 
	 * @param short
	 * overflowAction
	 */
	public void setOverflowAction(short overflowAction) {
		this._overflowAction = overflowAction;
	}
	
	/**
	 * The overflow action.
	 * 
	 * @return short
	 */
	public short getOverflowAction() {
		return this._overflowAction;
	}

	/**
	 * The overwrite existing rows option.
	 * 
	 * @param boolean
	 * overwriteExistingRows
	 */
	public void setOverwriteExistingRows(boolean overwriteExistingRows) {
		this._overwriteExistingRows = overwriteExistingRows;
	}
	
	/**
	 * The overwrite existing rows option.
	 * 
	 * @return boolean
	 */
	public boolean getOverwriteExistingRows() {
		return this._overwriteExistingRows;
	}

	/**
	 * The create missing cells option.
	 * 
	 * @param boolean
	 * createMissingCells
	 */
	public void setCreateMissingCells(boolean createMissingCells) {
		this._createMissingCells = createMissingCells;
	}
	
	/**
	 * The create missing cells option.
	 * 
	 * @return boolean
	 */
	public boolean getCreateMissingCells() {
		return this._createMissingCells;
	}

	/**
	 * The row below which new rows are inserted when the data
	 * overflows the spreadsheet.
	 * 
	 * @param int
	 * expandAtRow
	 */
	public void setExpandAtRow(int expandAtRow) {
		this._expandAtRow  = expandAtRow;
	}
	
	/**
	 * The expand at row integer.
	 * 
	 * @return int
	 */
	public int getExpandAtRow() {
		return this._expandAtRow;
	}

	/**
	 * Set the query row begin writing from.
	 * Defaults to -1.
	 * 
	 * @param int
	 *            startRow
	 */
	public void setStartRow(int startRow) {
		this._startRow = startRow;
	}

	/**
	 * Get the query row to begin writing from.
	 * 
	 * @return int
	 */
	public int getStartRow() {
		return this._startRow;
	}

	/**
	 * Set the query row to stop writing up to.
	 * Defaults to -1.
	 * 
	 * @param endRow
	 *            int
	 */
	public void setEndRow(int endRow) {
		this._endRow = endRow;
	}

	/**
	 * Get the query row to stop writing up to.
	 * 
	 * @return int
	 */
	public int getEndRow() {
		return this._endRow;
	}

	/**
	 * Set the starting column to begin writing.
	 * Defaults to -1.
	 * 
	 * @param int
	 *            startColumn
	 */
	public void setStartColumn(int startColumn) {
		this._startColumn = startColumn;
	}

	/**
	 * Get the starting column to begin writing at.
	 * 
	 * @return int
	 */
	public int getStartColumn() {
		return this._startColumn;
	}

	/**
	 * Set the ending column to stop writing up to.
	 * 
	 * @param endColumn
	 *            the endColumn to set
	 */
	public void setEndColumn(int endColumn) {
		this._endColumn = endColumn;
	}

	/**
	 * Get the ending column to stop writing after.
	 * Defaults to -1.
	 * 
	 * @return int
	 */
	public int getEndColumn() {
		return this._endColumn;
	}

	/**
	 * Method to set the max rows to write.
	 * Defaults to -1.
	 * 
	 * @param maxRows
	 */
	public void setMaxRows(int maxRows) {
		this._maxRows = maxRows;
	}

	/**
	 * Method to get the max rows to write.
	 * 
	 * @return maxRows
	 */
	public int getMaxRows() {
		return this._maxRows;
	}

	/**
	 * Set the row number (1-based, relative to the start row) of the row to
	 * contain the column headers. If not set, no headers are written.
	 * 
	 * Defaults to -1.
	 * 
	 * @param columnHeaderRow
	 *            int
	 */
	public void setColumnHeaderRow(int columnHeaderRow) {
		this._columnHeaderRow = columnHeaderRow;
	}

	/**
	 * Get the row number of the row to contain the column headers
	 * 
	 * @return columnHeaderRow int
	 */
	public int getColumnHeaderRow() {
		return this._columnHeaderRow;
	}

	/**
	 * Overloaded fillFrom that writes Query to the current template sheet.
	 * 
	 * @param query
	 * @throws Exception
	 */
	public void fillFrom(Query query) throws Exception {
		int start = getStartRow();
		int stop = getEndRow();
		int startCol = getStartColumn();
		int endCol = getEndColumn();
		int curRow = 0;
		int curCol = 0;
		int numberRows = 0;
		int numberCols = 0;
		int currentQueryRow = 0;
		boolean overwriteRows = getOverwriteExistingRows();
		boolean isHeaderRow = false;

		numberRows = query.getRowCount();
		numberCols = query.getColumns().length;

		int outputRow;
		int rowCount;
		HSSFSheet sheet = getTemplateSheet();
		HSSFRow row = null;
		HSSFCell cell = null;
		Iterator<?> rowIter = null;
		Iterator<?> cellIter = null;

		if (getMaxRows() > 0) {
			rowCount = getMaxRows();
		} else {
			rowCount = numberRows;
		}

		if (stop > 0) {
			// When an end row is given it overrides maxRows, so the count covers query rows from
			// start to stop inclusive. For example, start 3 and stop 7 give 7 - 3 + 1 = 5 rows;
			// with no start, the rows are counted from row 1.
			rowCount = stop - Math.max(1, start) + 1;
			outputRow = stop;
		} else {
			outputRow = rowCount;
		}
		
		int lastTemplateRow = sheet.getLastRowNum();
		// getLastRowNum is 0-based, so one is added here to compare it with the 1-based outputRow.
		lastTemplateRow++;
		
		//If the starting row is specified, adjust for that so we can continue the row count.
		if (start > 0) {
			// With a 1-based start row, the last output row moves down by start - 1. For example,
			// start 3 and rowCount 5 give outputRow 7.
			outputRow = outputRow + (start - 1);
		}
		
		int appendRows = 0;

		//If set not to overwrite, then we will be appending so we need to create
		//enough rows.  IF we we overwriting and the last output row is greater than the
		//bottom of the template file then we are writing off an appended file, so we want
		//to count only the rows that the output needs past the template.
		if (!overwriteRows) {
			// The first data row reuses an existing template row, so only rowCount - 1 rows are
			// added. A rowCount of 0 gives -1, and the append loops then run zero times.
			appendRows = rowCount - 1;
		} else {
			// In overwrite mode rows are added only when the output would run past the bottom of
			// the template, as many as the output needs below the expand-at row, or below the
			// last row when none is set.
			if (outputRow > lastTemplateRow) {
				appendRows = outputRow - ((getExpandAtRow() < 0) ? lastTemplateRow : getExpandAtRow() + 1);
			}
		}

		//If we are set to expand, then expand the template before filling it.
		if (isOverflowActionSet(OverflowAction.REPEAT)) {
			if (isOverflowActionSet(OverflowAction.WITH_STYLE)) {
				for (int i = 0; i < appendRows; i++) {
					appendRow(true);
				}
			} else {
				for (int i = 0; i < appendRows; i++) {
					appendRow(false);
				}
			}
		}
		
		//row counter for number of rows output
		int rowCountOutput = 0;

		rowIter = sheet.rowIterator();
		/* Loop Rows */
		while (rowIter.hasNext()) {
			row = (HSSFRow) rowIter.next();
			curRow = row.getRowNum();
			currentQueryRow = curRow;

			if (start > 0) {
				// Maps the 0-based sheet row to a query row relative to the 1-based start row. For
				// example, start 3 and sheet row 4 give query row 2.
				currentQueryRow = curRow + 1 - start;
			}

			if (getCreateMissingCells()) {
				// Missing cells are created so that the cell iterator below visits a cell in each
				// query column that is written, starting at the start column.
				if (row.getPhysicalNumberOfCells() < numberCols){
					int iStart = 0;
					
					if (startCol > 0)
						iStart = startCol - 1;
					int iEnd = iStart + numberCols;
					
					for (int i = iStart; i < iEnd;i ++) {
						if (row.getCell((short)i) == null) {
							cell = row.createCell((short)i);
						}
					}
				}
			}
			
			/* skip out of range rows */
			if ((start >= 0 && curRow < start - 1) || (stop >= 0 && curRow > stop - 1)
					|| currentQueryRow > numberRows) {
				continue;
			}

			rowCountOutput++;  //count only rows output

			// The counter is incremented before this test, so exactly maxRows rows get written
			// before the loop stops.
			if (getMaxRows() > 0 && rowCountOutput > getMaxRows()) {
				break;
			}

			cellIter = row.cellIterator();
			/* Loop Columns */
			while (cellIter.hasNext()) {
				cell = (HSSFCell) cellIter.next();
				curCol = cell.getCellNum();

				if (startCol > 0) {
					// Makes curCol relative to the 1-based start column, so the first written
					// column maps to query column position 0.
					curCol = curCol + 1 - startCol;
				}

				/* skip out of range columns */
				if ((startCol >= 0 && cell.getCellNum() < startCol - 1)
						|| (endCol >= 0 && cell.getCellNum() > endCol - 1)) {
					continue;
				}

				String cellValue = "";

				/*
				 * If columnHeader row, output headers in their row, and set
				 * boolean. startColumn and STOP column are still honored here.
				 */
				try {
					// The header row setting is 1-based. Once it has been passed, isHeaderRow
					// stays set for every later row and shifts the data lookup up by one, so the
					// header does not consume a query row.
					if (getColumnHeaderRow() == currentQueryRow + 1) {
						isHeaderRow = true;
						cellValue = getColumnName(query, curCol); // name
					} else {
						if (isHeaderRow == true) {
							cellValue = query.getData(currentQueryRow,
									getMappedQueryColumn(query, curCol)); // value
						} else {
							// Query.getData row indexes are 1-based here, so the 0-based query row
							// is incremented.
							cellValue = query.getData(currentQueryRow + 1,
									getMappedQueryColumn(query, curCol)); // value
						}
					}
				} catch (Exception e) {
					// Any failure reading a value, such as an out-of-range row or column, leaves
					// the cell untouched rather than stopping the fill.
					continue; // ignore
				}

				// The template cell's existing type decides how the value is converted. This means
				// a template can preformat columns as dates, numbers or booleans.
				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_FORMULA:
					// formulas are left as they are
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
					// Date-formatted cells first try the default-locale LONG date format, then a
					// plain number, and finally fall back to storing the raw text.
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						try {
							DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
							cell.setCellValue(HSSFDateUtil.getExcelDate(df.parse(cellValue)));
							break;
						} catch (Exception ex) {
							try {
								cell.setCellValue(Double.parseDouble(cellValue));
								break;
							} catch (Exception nfe1) {
								cell.setCellValue(cellValue);
								break;
							}
						}
					} else {
						try {
							cell.setCellValue(Double.parseDouble(cellValue));
							break;
						} catch (Exception nfe2) {
							cell.setCellValue(cellValue);
							break;
						}
					}
				case HSSFCell.CELL_TYPE_STRING:
					cell.setCellValue(cellValue);
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					try {
						// Boolean.parseBoolean never throws; any text other than "true", ignoring
						// case, becomes false.
						cell.setCellValue(Boolean.parseBoolean(cellValue));
						break;
					} catch (Exception ex) {
						cell.setCellValue(cellValue);
						break;
					}
				default:
					try {
						cell.setCellValue(cellValue);
					} catch (Exception ste) {
						continue;
					}
				} // switch
			} // while cells
		} // while rows
	}

	/**
	 * Overloaded fillFrom that writes QueryVector to the current template sheet.
	 * 
	 * @param query
	 * @throws Exception
	 */
	public void fillFrom(QueryVector query) throws Exception {
		// Same algorithm as fillFrom(Query); changes made to one must be made to the other so
		// their behaviour stays identical.
		int start = getStartRow();
		int stop = getEndRow();
		int startCol = getStartColumn();
		int endCol = getEndColumn();
		int curRow = 0;
		int curCol = 0;
		int numberRows = 0;
		int numberCols = 0;
		int currentQueryRow = 0;
		boolean overwriteRows = getOverwriteExistingRows();
		boolean isHeaderRow = false;

		numberRows = query.getRowCount();
		numberCols = query.getColumns().length;

		int outputRow;
		int rowCount;
		HSSFSheet sheet = getTemplateSheet();
		HSSFRow row = null;
		HSSFCell cell = null;
		Iterator<?> rowIter = null;
		Iterator<?> cellIter = null;

		if (getMaxRows() > 0) {
			rowCount = getMaxRows();
		} else {
			rowCount = numberRows;
		}

		if (stop > 0) {
			rowCount = stop - Math.max(1, start) + 1;
			outputRow = stop;
		} else {
			outputRow = rowCount;
		}
		
		int lastTemplateRow = sheet.getLastRowNum();
		lastTemplateRow++;
		
		//If the starting row is specified, adjust for that so we can continue the row count.
		if (start > 0) {
			outputRow = outputRow + (start - 1);
		}
		
		int appendRows = 0;

		//If set not to overwrite, then we will be appending so we need to create
		//enough rows.  IF we we overwriting and the last output row is greater than the
		//bottom of the template file then we are writing off an appended file, so we want
		//to count only the rows that the output needs past the template.
		if (!overwriteRows) {
			appendRows = rowCount - 1;
		} else {
			if (outputRow > lastTemplateRow) {
				appendRows = outputRow - ((getExpandAtRow() < 0) ? lastTemplateRow : getExpandAtRow() + 1);
			}
		}

		//If we are set to expand, then expand the template before filling it.
		if (isOverflowActionSet(OverflowAction.REPEAT)) {
			if (isOverflowActionSet(OverflowAction.WITH_STYLE)) {
				for (int i = 0; i < appendRows; i++) {
					appendRow(true);
				}
			} else {
				for (int i = 0; i < appendRows; i++) {
					appendRow(false);
				}
			}
		}
		
		//row counter for number of rows output
		int rowCountOutput = 0;

		rowIter = sheet.rowIterator();
		/* Loop Rows */
		while (rowIter.hasNext()) {
			row = (HSSFRow) rowIter.next();
			curRow = row.getRowNum();
			currentQueryRow = curRow;

			if (start > 0) {
				currentQueryRow = curRow + 1 - start;
			}

			if (getCreateMissingCells()) {
				if (row.getPhysicalNumberOfCells() < numberCols){
					int iStart = 0;
					
					if (startCol > 0)
						iStart = startCol - 1;
					int iEnd = iStart + numberCols;
					
					for (int i = iStart; i < iEnd;i ++) {
						if (row.getCell((short)i) == null) {
							cell = row.createCell((short)i);
						}
					}
				}
			}
			
			/* skip out of range rows */
			if ((start >= 0 && curRow < start - 1) || (stop >= 0 && curRow > stop - 1)
					|| currentQueryRow > numberRows) {
				continue;
			}

			rowCountOutput++;  //count only rows output

			if (getMaxRows() > 0 && rowCountOutput > getMaxRows()) {
				break;
			}

			cellIter = row.cellIterator();
			/* Loop Columns */
			while (cellIter.hasNext()) {
				cell = (HSSFCell) cellIter.next();
				curCol = cell.getCellNum();

				if (startCol > 0) {
					curCol = curCol + 1 - startCol;
				}

				/* skip out of range columns */
				if ((startCol >= 0 && cell.getCellNum() < startCol - 1)
						|| (endCol >= 0 && cell.getCellNum() > endCol - 1)) {
					continue;
				}

				// Header and data lookups below call the Query-typed helpers with a QueryVector
				// argument.
				String cellValue = "";

				/*
				 * If columnHeader row, output headers in their row, and set
				 * boolean. startColumn and STOP column are still honored here.
				 */
				try {
					if (getColumnHeaderRow() == currentQueryRow + 1) {
						isHeaderRow = true;
						cellValue = getColumnName(query, curCol); // name
					} else {
						if (isHeaderRow == true) {
							cellValue = query.getData(currentQueryRow,
									getMappedQueryColumn(query, curCol)); // value
						} else {
							cellValue = query.getData(currentQueryRow + 1,
									getMappedQueryColumn(query, curCol)); // value
						}
					}
				} catch (Exception e) {
					continue; // ignore
				}

				switch (cell.getCellType()) {
				case HSSFCell.CELL_TYPE_FORMULA:
					// formulas are left as they are
					break;
				case HSSFCell.CELL_TYPE_NUMERIC:
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						try {
							DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
							cell.setCellValue(HSSFDateUtil.getExcelDate(df.parse(cellValue)));
							break;
						} catch (Exception ex) {
							try {
								cell.setCellValue(Double.parseDouble(cellValue));
								break;
							} catch (Exception nfe1) {
								cell.setCellValue(cellValue);
								break;
							}
						}
					} else {
						try {
							cell.setCellValue(Double.parseDouble(cellValue));
							break;
						} catch (Exception nfe2) {
							cell.setCellValue(cellValue);
							break;
						}
					}
				case HSSFCell.CELL_TYPE_STRING:
					cell.setCellValue(cellValue);
					break;
				case HSSFCell.CELL_TYPE_BOOLEAN:
					try {
						cell.setCellValue(Boolean.parseBoolean(cellValue));
						break;
					} catch (Exception ex) {
						cell.setCellValue(cellValue);
						break;
					}
				default:
					try {
						cell.setCellValue(cellValue);
					} catch (Exception ste) {
						continue;
					}
				} // switch
			} // while cells
		} // while rows
	}

	/**
	 * Write the file
	 * 
	 * @exception FileNotFoundException
	 * @exception IOException
	 */
	public void write() throws FileNotFoundException, IOException {
		// The whole in-memory workbook, including appended rows, is written to the output file.
		// The stream is closed even if the write throws.
		FileOutputStream fileOut = new FileOutputStream(this._outputFile);
		try {
			getTemplateWorkbook().write(fileOut);
		} finally {
			fileOut.close();
		}
	}

	/**
	 * Retrieves a mapped column so that rather than being forced to represent
	 * the query column that is in the same position as the spreadsheet column
	 * with query column number (0,1,2,..), you can now use a mapping of strings
	 * representing the column name for comparison.
	 * 
	 * e. g: columnMapping[0] = "idnumber"; columnMapping[1] = "name";
	 * columnMapping[2] = "title"; columnMapping[3] = "empType";
	 * 
	 * If there is no mapping for the column, or the mapped name is not a
	 * query column, the query column in the same position is used.
	 * 
	 * USE WITH CAUTION!
	 * 
	 * @param Query
	 *            query
	 * @param int
	 *            Column
	 * 
	 * @return int actualQueryCol
	 * 
	 */
	private int getMappedQueryColumn(Query query, int Column) {
		String[] columns = getColumnMapping();
		int actualQueryCol = 0;

		try {
			if (columns == null) {
				// no mapping, just assume column will match with column
				// headerRow
				// e.g. input spreadheet always with query output
				actualQueryCol = Column + 1;
			} else {
				// A Column equal to columns.length passes this test and throws on the array access
				// below; the catch then falls back to the positional column.
				if (Column > columns.length) {
					// just use column because there is no mapping
					// existing - shouldn't happen
					actualQueryCol = Column + 1;
				} else {
					// The name is looked up in the query; an unknown name falls back to the
					// positional column.
					actualQueryCol = query.getColumnIndex(columns[Column]);
					// if name and index don't match then a -1 will be returned
					// set to column index if that happens.
					if (actualQueryCol < 0) {
						actualQueryCol = Column + 1;
					}
				} // makes sure column is within range of column mappings
			} // makes sure columnMapping isn't empty
		} catch (Exception e) {
			actualQueryCol = Column + 1;
		}
		return actualQueryCol;
	}

	/**
	 * Retrieves column name from the heading names array
	 * 
	 * column name to be handled by the caller as needed. 
	 * 
	 * The column names therefore allow the actual spreadsheet
	 * to map to whatever else is passed in since the header
	 * row serves the purpose of mapping the query to the
	 * spreadsheet directly.  If going the other way and trying
	 * to populate the query, then you would indeed use the
	 * columnMappings array to map a position to a query column.
	 * 
	 * @param Query
	 *            query
	 * 
	 * @param int
	 *            Column
	 * 
	 * @return columnName
	 * @access private
	 */
	private String getColumnName(Query query, int Column) {
		// Converts the 1-based mapped query column back to a 0-based array index.
		int j = getMappedQueryColumn(query, Column) - 1;
		String currentColumn = "";

		if (getColumnHeadingNames() != null) {
			// Heading names are indexed by the mapped query column, not by spreadsheet position.
			currentColumn = getColumnHeadingNames()[j];
		} else {
			currentColumn = query.getColumns()[j];
		}

		return currentColumn;
	}

	/**
	 * Append a row to the current sheet. If column widths are different, this
	 * will not work right!
	 * 
	 * @param copyRowStyle
	 * @access private
	 */
	private void appendRow(boolean copyRowStyle) {
		HSSFCell cello = null;
		HSSFSheet sheet = this.getTemplateSheet();
		// The expand-at row is a 0-based sheet row. Each call advances it by one, so repeated
		// appends stack new rows one after another.
		int lastRowNum = getExpandAtRow();
		
		//If we haven't set the expand row then assume it is the last row of the sheet.
		if (lastRowNum < 0) 
			lastRowNum = sheet.getLastRowNum();

		//If we are not overwriting then we want to shift rows down.  Used when rows will overwrite
		//existing data on a page and if the template file data begins above the groups added
		//during the append process.
		if (!getOverwriteExistingRows()) {
			if (lastRowNum < sheet.getLastRowNum()) {
				// Moves every row below the expand point down one place, leaving a gap for the new
				// row directly beneath it.
				sheet.shiftRows(lastRowNum + 1, sheet.getLastRowNum(), 1);
			}
		}

		// we have a new row
		HSSFRow newRow = sheet.createRow(lastRowNum + 1);
		// The row being copied must exist, or oldRow is null and the iterator call throws.
		HSSFRow oldRow = sheet.getRow(lastRowNum);
		for (Iterator cellIter = oldRow.cellIterator(); cellIter.hasNext();) {
			HSSFCell oldCell = (HSSFCell) cellIter.next();
			cello = newRow.createCell(oldCell.getCellNum());
			cello.setCellType(oldCell.getCellType());
			if (
					(oldCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA)
				){
				// Formulas are rewritten so that references to the copied row point to the new
				// row. When this is disabled, the formula is copied as it is.
				cello.setCellFormula(
					(!getIncrementFormulaRows()) ? oldCell.getCellFormula() :
					incrementFormulaRows(
						oldCell.getCellFormula(),
						oldRow.getRowNum()
					)
				);
			}
		}
		
		//If the copy style flag is set, then copy the style of each cell from the previous row
		if (copyRowStyle) {
			//get current row and copy from the previous	
			for (Iterator cellIter = newRow.cellIterator(); cellIter.hasNext();) {
				HSSFCell cell = (HSSFCell) cellIter.next();
				cello = oldRow.getCell(cell.getCellNum());
				// Styles are taken from the cell in the same column of the source row, which
				// always exists because every new cell was created from one.
				cell.setCellStyle(cello.getCellStyle());
			}
		}

		setExpandAtRow(lastRowNum + 1);
	}

	/**
	 * Increments single cell references in the formula that point to the
	 * given (0-based) row, so they point to the row below.
	 */
	private String incrementFormulaRows(String formula, int rowNum) {
		// The formula is uppercased as a whole, so text literals inside it are uppercased too.
		String ret = formula.toUpperCase();
		// Only tokens delimited by parentheses and commas are checked. References joined by
		// operators or written as ranges with ':' do not match the pattern and stay unchanged.
		String[] items = ret.split("[(,)]");
		Pattern regex = Pattern.compile("^[A-Z]+([0-9]+)$");
		int actualRow;
		
		for (int i = 0;i < items.length;i ++) {
			Matcher matcher = regex.matcher(items[i]);
			if (matcher.matches()) {
				String Cell = matcher.group();
				actualRow = Integer.parseInt(Cell.replaceAll("[A-Z]+",""));
				String Col = Cell.replaceAll("[0-9]+","");
				// Formula references are 1-based while rowNum is 0-based. For example, with rowNum
				// 4, "B5" becomes "B6".
				if (actualRow == rowNum + 1) {
					actualRow ++;
					StringBuffer newCell = new StringBuffer(Col);
					newCell.append(actualRow);
					// Only the whole reference is replaced: with rowNum 0, A1 is moved but A10 is not.
					ret = ret.replaceAll("(?<![A-Z0-9])" + Cell + "(?![A-Z0-9])",newCell.toString());
				}
			}
		}
		return ret;
	}
	
	private boolean isOverflowActionSet(short overflowAction) {
		// True only when every bit of the argument is set, so passing 6 requires both append and
		// copy style.
		if ((getOverflowAction() & overflowAction) == overflowAction) {
			return true;
		}
		return false;
	}
	
	private void addOverflowAction(short overflowAction) {
		setOverflowAction((short)(getOverflowAction() | overflowAction));
	}
	
	private void removeOverflowAction(short overflowAction) {
		setOverflowAction((short)(getOverflowAction() & ~overflowAction));
	}
}
