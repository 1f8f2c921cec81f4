package com.syvimex.xls;

import coldfusion.runtime.QueryVector;

import com.allaire.cfx.Query;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 
 * The Excel2Query class transfers data from an xls file into a query object.
 * 
 * <pre>
 *            //Fill a query with data from an xls file
 *            xls.Fill( myQuery );
 * </pre>
 * 
 * The Excel2Query object is initialized with an input file. An Excel2Query
 * instance can be created directly from a path or from an input stream.
 * Additional methods allow the file and sheet to be changed later.
 * <p>
 * 
 * The default column names that are returned are generic: column1...columnN.
 * They can be taken from the sheet by specifying the header row. Additionally,
 * calls can select only defined columns and rows for processing.
 * <p>
 * 
 * The datatypes of each column are automatically determined by the POI excel
 * library. The class provides an additional setDateFormat method that allows
 * dates to be returned in a desired format.
 * <p>
 * 
 * Finally, the number of rows that are processed by the processor can be
 * limited by specifying a max. This is beneficial to improve performance when
 * sampling or previewing data in an xls file.
 * 
 */
public class Excel2Query {
	
	/**
	 * The workbook represented by the file. This workbook is used to pass to
	 * the formula evaluator object, in case functions are encountered.
	 */
	private HSSFWorkbook _workBook = null;
	
	/**
	 * The current sheet being processed
	 */
	private HSSFSheet _currentSheet = null;
	
	/**
	 * The filesystem of the current input file
	 */
	private POIFSFileSystem _fs = null;
	
	/**
	 * The array of column names
	 */
	private String[] _columnNames = null;
	private short _columnNamesType;
	
	/**
	 * The index of the current sheet
	 */
	private int _sheetNumber = -1;
	
	/**
	 * The name of the current sheet. If set, this value takes priority over the
	 * sheet number.
	 */
	private String _sheetName = "";
	
	/**
	 * The number of columns that will be returned to the query
	 */
	private int _numColumns = -1;
	
	/**
	 * The index of the first column to include
	 */
	private int _startColumn = -1;
	
	/**
	 * The index of the last column to include
	 */
	private int _endColumn = -1;
	
	/**
	 * The index of the first row to include
	 */
	private int _startRow = -1;
	
	/**
	 * The index of the last row to include
	 */
	private int _endRow = -1;
	
	/**
	 * The maximum number of rows
	 */
	private int _maxRows = -1;
	
	/**
	 * The index of the header row
	 */
	private int _headerRow = -1;
	
	/**
	 * Should dates be processed? If true, dates are processed else they are
	 * treated as numbers
	 */
	private boolean _processDates = true;
	
	/**
	 * Should formulas? If true, the formula is evaluated else the formula is
	 * placed in the table.
	 */
	private boolean _processFormulas = false;
	
	/**
	 * SimpleDateFormat The date format string to use, if processing dates
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");
	
	/**
	 * Short column names: column1...columnN
	 */
	public static final short COLUMN_SHORT = 1;
	
	/**
	 * Long column names: column001...columnNNN
	 */
	public static final short COLUMN_LONG = 2;
	
	/**
	 * Constructor. Create object with no attached file and sheet.
	 */
	public Excel2Query() {
		//do nothing
	}
	
	/**
	 * Constructor.
	 * 
	 * @param file
	 *        The path to the xls file
	 * @param sheetNum
	 *        The index of the sheet to process
	 * @throws FileNotFoundException
	 *         Thrown when the file cannot be located.
	 * @throws IOException
	 *         Thrown when the selected file cannot be read.
	 */
	public Excel2Query( String file, int sheetNum ) throws FileNotFoundException,
			IOException {
		this.setCurrentFile( file );
		
		// Selecting the sheet here only records the index; the sheet itself is looked up lazily by
		// getCurrentSheet.
		this.setCurrentSheet( sheetNum );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param file
	 *        The path to the xls file
	 * @param sheetName
	 *        The name of the sheet to process
	 * @throws FileNotFoundException
	 *         Thrown when the file cannot be located.
	 * @throws IOException
	 *         Thrown when the selected file cannot be read.
	 */
	public Excel2Query( String file, String sheetName )
			throws FileNotFoundException, IOException {
		this.setCurrentFile( file );
		
		this.setCurrentSheet( sheetName );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inp
	 *        InputStream to a compatible xls file, such as obtained from a
	 *        cfhttp or a fileupload
	 * @param sheetNum
	 *        The index of the sheet to process
	 * @throws IOException
	 *         Thrown when the stream cannot be read.
	 */
	public Excel2Query( InputStream inp, int sheetNum ) throws IOException {
		// The caller owns the stream; it is not closed here.
		_fs = new POIFSFileSystem( inp );
		_workBook = new HSSFWorkbook( _fs );
		this.setCurrentSheet( sheetNum );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param inp
	 *        InputStream to a compatible xls file, such as obtained from a
	 *        cfhttp or a fileupload
	 * @param sheetName
	 *        The name of the sheet to process
	 * @throws IOException
	 *         Thrown when the stream cannot be read.
	 */
	public Excel2Query( InputStream inp, String sheetName )
			throws IOException {
		_fs = new POIFSFileSystem( inp );
		_workBook = new HSSFWorkbook( _fs );
		this.setCurrentSheet( sheetName );
	}
	
	/**
	 * Returns the HSSFSheet object of the currently selected sheet.
	 * 
	 * @return The HSSFSheet object of the currently selected sheet.
	 */
	public HSSFSheet getCurrentSheet() {
		// The sheet is resolved once and cached; setCurrentSheet clears the cache so the next call
		// looks it up again. A name takes priority over an index, and with neither set this
		// returns null.
		if (_currentSheet == null) {
			if (!_sheetName.equals( "" )) {
				// An unknown sheet name yields null here, and later calls will then fail with a
				// NullPointerException.
				_currentSheet = _workBook.getSheet( _sheetName );
			}
			else if (_sheetNumber >= 0) {
				_currentSheet = _workBook.getSheetAt( _sheetNumber );
			}
		}
		return _currentSheet;
	}
	
	/**
	 * Set the current file to process.
	 * 
	 * @param file
	 *        The path to the xls file
	 * @throws FileNotFoundException
	 *         If the file cannot be found on disk.
	 * @throws IOException
	 *         If the file cannot be read.
	 */
	public void setCurrentFile( String file ) throws FileNotFoundException,
			IOException {
		// Only the workbook changes; the cached sheet, column names and column count are not
		// reset, so setCurrentSheet should be called afterwards. The stream is closed only after the
		// workbook is built, since POIFSFileSystem reads the whole file on construction; it is
		// closed too when parsing throws.
		FileInputStream fin = new FileInputStream( file );
		try {
			_fs = new POIFSFileSystem( fin );
			_workBook = new HSSFWorkbook( _fs );
		}
		finally {
			fin.close();
		}
	}
	
	/**
	 * Set the current sheet to process.
	 * 
	 * @param sheetNum
	 *        The index of the sheet to process
	 */
	public void setCurrentSheet( int sheetNum ) {
		// reset last sheet name, if set
		_sheetName = "";
		
		_sheetNumber = sheetNum;
		// Clearing these caches forces the sheet, column names and width to be recomputed for the
		// new sheet.
		_currentSheet = null;
		_columnNames = null;
		_numColumns = -1;
	}
	
	/**
	 * Set the current sheet to process.
	 * 
	 * @param sheetName
	 *        The name of the sheet to process
	 */
	public void setCurrentSheet( String sheetName ) {
		_sheetName = sheetName;
		
		// reset last sheet number, if set
		_sheetNumber = -1;
		
		_currentSheet = null;
		_columnNames = null;
		_numColumns = -1;
	}
	
	/**
	 * Returns the number of columns in the current sheet
	 * 
	 * @return The number of columns in the current sheet.
	 */
	// This does a scan of the first row and the header row, so if the other rows are wider, an
	// exception can be thrown. However because we need to know how many columns,
	// to add to a table, this scan needs to be done.
	public int getNumColumns() {
		return getNumColumns( false );
	}
	
	/**
	 * Returns the number of columns in the current sheet
	 * 
	 * @param scanAllRows
	 *        if set, scans all the rows in the current sheet to find the maximum
	 *        number of columns
	 * @return The number of columns in the current sheet.
	 */
	public int getNumColumns( boolean scanAllRows ) {
		// The result is cached, so the scanAllRows flag only has an effect on the first call after
		// a sheet change.
		if (_numColumns < 0) {
			if (scanAllRows) {
				// get the max cell number
				for (Iterator rowIterator = getCurrentSheet().rowIterator(); rowIterator
						.hasNext();) {
					// getLastCellNum is taken as the row width; starting from -1 means an empty
					// sheet gives -1 before clipping, which is later raised to 0.
					_numColumns = Math.max( _numColumns,
							((HSSFRow)rowIterator.next()).getLastCellNum() );
				}
			}
			else {
				// scan the first row only, and the header row when one is set, so that every
				// header name fits; an empty sheet has no first row and gives 0
				HSSFRow firstRow = getCurrentSheet().getRow( getCurrentSheet().getFirstRowNum() );
				_numColumns = (firstRow == null) ? 0 : firstRow.getLastCellNum();
				if (this.getHeaderRow() > 0)
					_numColumns = Math.max( _numColumns, getCurrentSheet()
							.getRow( this.getHeaderRow() - 1 ).getLastCellNum() );
			}
			
			// adjust for clipping
			if (this.getEndColumn() > 0) {
				// End column is 1-based and inclusive, so it caps the width directly, e.g. a
				// 10-column row with end 6 gives 6.
				_numColumns = Math.min( _numColumns, this.getEndColumn() );
			}
			if (this.getStartColumn() > 0) {
				// With start 3 and end 6 the width is 6 - 2 = 4, covering columns 3 to 6.
				_numColumns = _numColumns - (this.getStartColumn() - 1);
			}
			if (_numColumns < 0)
				_numColumns = 0;
		}
		return _numColumns;
	}
	
	/**
	 * Returns the value of MaxRows
	 * 
	 * @return The value of MaxRows.
	 */
	public int getMaxRows() {
		return _maxRows;
	}
	
	/**
	 * Sets the MaxRows variable
	 * 
	 * @param maxRows
	 *        The maximum number of rows to process. This value is the number
	 *        actually processed, not the row number.
	 */
	public void setMaxRows( int maxRows ) {
		// Values of zero or less are ignored, so once set, the limit cannot be cleared back to
		// unlimited.
		if (maxRows > 0)
			_maxRows = maxRows;
	}
	
	/**
	 * Returns the value of HeaderRow
	 * 
	 * @return The value of HeaderRow.
	 */
	public int getHeaderRow() {
		return _headerRow;
	}
	
	/**
	 * Sets the HeaderRow variable
	 * 
	 * @param headerRow
	 *        The row holding the column names; it is skipped when filling
	 */
	public void setHeaderRow( int headerRow ) {
		// Header rows are 1-based; zero or negative input is ignored.
		if (headerRow > 0)
			_headerRow = headerRow;
	}
	
	/**
	 * Returns the first row number
	 * 
	 * @return The first row number.
	 */
	public int getStartRow() {
		return _startRow;
	}
	
	/**
	 * Returns the last row number
	 * 
	 * @return The last row number.
	 */
	public int getEndRow() {
		return _endRow;
	}
	
	/**
	 * Sets the first row to be included in the conversion
	 * 
	 * @param startRow
	 *        The first row to include
	 */
	public void setStartRow( int startRow ) {
		if (startRow > 0)
			_startRow = startRow;
	}
	
	/**
	 * Sets the last row to be included in the conversion
	 * 
	 * @param endRow
	 *        The last row to include
	 */
	public void setEndRow( int endRow ) {
		// Unlike the start setters, any value is accepted here, so a negative value switches off
		// the end limit.
		_endRow = endRow;
	}
	
	/**
	 * Returns the first column number
	 * 
	 * @return The first column number.
	 */
	public int getStartColumn() {
		return _startColumn;
	}
	
	/**
	 * Returns the last column number
	 * 
	 * @return The last column number.
	 */
	public int getEndColumn() {
		return _endColumn;
	}
	
	/**
	 * Sets the first column to be included in the conversion.
	 * 
	 * @param startColumn
	 *        The first column to include
	 */
	public void setStartColumn( int startColumn ) {
		if (startColumn > 0)
			_startColumn = startColumn;
	}
	
	/**
	 * Sets the last column to be included in the conversion.
	 * 
	 * @param endColumn
	 *        The last column to include
	 */
	public void setEndColumn( int endColumn ) {
		_endColumn = endColumn;
	}
	
	/**
	 * Get an array of generated column names. Names are of the format COLUMNN and
	 * may be pre/appended with zeros, if there are less than 3 digits, to even
	 * out the output.
	 * 
	 * @return an array containing the column names for this file
	 */
	public String[] getLongColumnNames() {
		return getColumnNames( COLUMN_LONG );
	}
	
	/**
	 * get an array of short column names. The names are of the format COLUMNNN
	 * and do not have any zeros padding the numbers.
	 * 
	 * @return The columns in the header of the specified file/sheet.
	 */
	public String[] getColumnNames() {
		return getColumnNames( COLUMN_SHORT );
	}
	
	/**
	 * Set whether or not to process dates. If false, dates are simply treated as
	 * numbers.
	 * 
	 * @param processDates
	 *        Whether or not to process dates. If false, they will be treated as
	 *        numbers.
	 */
	public void setProcessDates( boolean processDates ) {
		_processDates = processDates;
	}
	
	/**
	 * Get the value of ProcessDates.
	 * 
	 * @return Value of ProcessDates.
	 */
	public boolean getProcessDates() {
		return _processDates;
	}
	
	/**
	 * Set whether or not to process formulas. If false, the formulas are simply
	 * added to teh table.
	 * 
	 * @param processFormulas
	 *        Whether or not process the formula. ff false, the formulas are
	 *        simply added to the table
	 */
	public void setProcessFormulas( boolean processFormulas ) {
		_processFormulas = processFormulas;
	}
	
	/**
	 * Get the value of ProcessFormulas.
	 * 
	 * @return Value of ProcessFormulas.
	 */
	public boolean getProcessFormulas() {
		return _processFormulas;
	}
	
	/**
	 * Set the pattern to use when formatting dates. The pattern should use the
	 * defines used in SimpleDateFormat.
	 * 
	 * @param pattern
	 *        The pattern to use
	 * @see java.text.SimpleDateFormat
	 */
	public void setDateFormat( String pattern ) {
		_dateFormat = new SimpleDateFormat( pattern );
	}
	
	/**
	 * Set the date format to use with dates. Allows for complete control over how
	 * dates are formatted.
	 * 
	 * @param dateFormat
	 *        The SimpleDateFormat object to use for formatting dates.
	 */
	public void setDateFormat( SimpleDateFormat dateFormat ) {
		_dateFormat = dateFormat;
	}
	
	/**
	 * Get the DateFormat object that will be used to format dates, if found in
	 * the input file.
	 * 
	 * @return The SimpleDateFormat object used by the class to format dates.
	 */
	public SimpleDateFormat getDateFormat() {
		return _dateFormat;
	}
	
	/**
	 * get an array of column names. If a header row is set, the column names of
	 * the input file are used, else generic names are generated.
	 * 
	 * @param columnType
	 *        Specifies the type of column name generated. If COLUMN_SHORT is
	 *        specified, generates names of the form COLUMNN. If COLUMN_LONG is
	 *        specified, the numbers are padded with zeros to three digits.
	 * @return an array containing the column names
	 */
	public String[] getColumnNames( short columnType ) {
		if (_columnNames == null || columnType != _columnNamesType) {
			_columnNamesType = columnType;
			HSSFRow dataRow;
			int i = 0;
			
			// Sizing uses the cached width, which comes from the first row and the header row
			// only, unless getNumColumns(true) was called first.
			_columnNames = new String[this.getNumColumns()];
			
			int headerRowIdx = this.getHeaderRow();
			int startColIdx = this.getStartColumn();
			int endColIdx = this.getEndColumn();
			
			if (headerRowIdx >= 0) {
				// The header row is 1-based, while HSSFSheet.getRow is 0-based, hence the -1.
				dataRow = this.getCurrentSheet().getRow( headerRowIdx - 1 );
			}
			else {
				dataRow = this.getCurrentSheet()
						.getRow( getCurrentSheet().getFirstRowNum() );
			}
			
			// Generic names are numbered by sheet column, so with start column 3 the names begin
			// at column3.
			int colNum = 1;
			
			// start with a default set of numbers, then overlay names from
			// the header, if present
			if (this.getStartColumn() > 0)
				colNum = this.getStartColumn();
			
			for (i = 0; i < _columnNames.length; i++) {
				if (columnType == COLUMN_LONG) {
					// Long names are padded to three digits, e.g. 7 becomes column007 and 42
					// becomes column042.
					if (colNum < 10)
						_columnNames[i] = new StringBuffer( "column00" )
								.append( colNum ).toString();
					else if (colNum < 100)
						_columnNames[i] = new StringBuffer( "column0" )
								.append( colNum ).toString();
					else
						_columnNames[i] = new StringBuffer( "column" )
								.append( colNum ).toString();
				}
				else
					_columnNames[i] = new StringBuffer( "column" ).append( colNum )
							.toString();
				
				colNum++;
			}
			
			// scan the header fields to see if we can get names from there
			// instead of just using generic names
			if (headerRowIdx >= 0) {
				// This pattern prints numbers without trailing zeros or a forced decimal point,
				// e.g. 2.0 becomes 2 and 1.5 stays 1.5.
				DecimalFormat nFormat = new DecimalFormat( "0.########################" );
				
				for (Iterator colIterator = dataRow.cellIterator(); colIterator
						.hasNext();) {
					HSSFCell aCell = (HSSFCell)colIterator.next();
					// Cell numbers are 0-based; they are shifted to 1-based to match the start and
					// end column settings.
					int cellIdx = aCell.getCellNum() + 1;
					int colIdx = cellIdx;
					
					if (startColIdx > 0)
						cellIdx = colIdx - (startColIdx - 1);
					
					// The defaults of -1 switch off these checks; a start column of 0 cannot be
					// set, because its setter rejects it.
					if (((startColIdx >= 0) && (colIdx < startColIdx))
							|| ((endColIdx >= 0) && (colIdx > endColIdx)))
						continue;
					
					switch (aCell.getCellType()) {
					case HSSFCell.CELL_TYPE_STRING:
						// Empty header text keeps the generic name for that column.
						if (aCell.getStringCellValue().length() > 0) {
							_columnNames[cellIdx - 1] = aCell.getStringCellValue()
									.replace( ' ', '_' );
						}
						break;
					case HSSFCell.CELL_TYPE_NUMERIC:
						_columnNames[cellIdx - 1] = nFormat.format( aCell
								.getNumericCellValue() );
						break;
					}
					// fix some values if needed to remove decimal points
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '#',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( ',',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '.',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( ' ',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '\\',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '/',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '-',
							'_' );
					_columnNames[cellIdx - 1] = _columnNames[cellIdx - 1].replace( '$',
							'_' );
				}
			}// endif on col header scan
		}// end check if column names set yet
		
		return _columnNames;
	}
	
	/**
	 * Fill a query with the contents of the excel worksheet
	 * 
	 * @param query
	 *        The query object to fill
	 */
	public void Fill( Query query ) {
		Iterator rIter;
		Iterator cIter;
		HSSFRow aRow;
		HSSFCell aCell;
		int rowIdx = 0;
		int cellIdx = 0;
		
		// This is the same pattern used for header names, so whole numbers are written without a
		// decimal part.
		DecimalFormat nFormat = new DecimalFormat( "0.########################" );
		
		int startColIdx = 0;
		int endColIdx = 0;
		int numRows = 0;
		boolean writeAll = true;
		boolean includeRow = false;
		int maxRows = this.getMaxRows();
		int startRow = this.getStartRow();
		int endRow = this.getEndRow();
		
		startColIdx = this.getStartColumn();
		endColIdx = this.getEndColumn();
		
		// if maxRows = -1, that means include all rows
		int rowCount = 0;
		int colIndx;
		
		boolean hasProcessedDate = false;
		
		// now send the data
		for (rIter = this.getCurrentSheet().rowIterator(); rIter.hasNext();) {
			aRow = (HSSFRow)rIter.next();
			rowIdx = aRow.getRowNum() + 1;
			
			// check the rows to see if this one should be Included
			includeRow = (startRow < 0 || rowIdx >= startRow)
					&& (endRow < 0 || rowIdx <= endRow) && (writeAll || includeRow)
					&& (rowIdx != this.getHeaderRow());
			
			if (!includeRow)
				continue;
			
			// store the current row number that's being added
			numRows = query.addRow();
			
			// pre-fill the row with empty strings as base values, so that
			// empty cells are not just dropped from the row
			for (colIndx = 1; colIndx <= this.getNumColumns(); colIndx++)
				query.setData( numRows, colIndx, "" );
			
			for (cIter = aRow.cellIterator(); cIter.hasNext();) {
				aCell = (HSSFCell)cIter.next();
				cellIdx = aCell.getCellNum() + 1;
				int colIdx = cellIdx;
				
				// The shift maps the sheet column to the query column, e.g. with start 3, sheet
				// column 5 goes to query column 3.
				if (startColIdx > 0)
					cellIdx = colIdx - (startColIdx - 1);
				
				if (((startColIdx >= 0) && (colIdx < startColIdx))
						|| ((endColIdx >= 0) && (colIdx > endColIdx)))
					continue;
				
				if ((aCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA)
						&& this.getProcessFormulas()) {
					// process the formula
					// this could result in a schema change mid-way through the
					// processing if strings and numbers are combined in the
					// same column, but that shouldn't happen normally...
					HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(
							this.getCurrentSheet(), _workBook );
					evaluator.setCurrentRow( aRow );
					HSSFFormulaEvaluator.CellValue cellVal = evaluator.evaluate( aCell );
					// Error results and other types are not written, so those cells keep the
					// pre-filled empty string.
					switch (cellVal.getCellType()) {
					case HSSFCell.CELL_TYPE_NUMERIC:
						// check if this is a date but only if it was formatted to
						// look like a date
						hasProcessedDate = HSSFDateUtil.isCellDateFormatted( aCell )
								&& this.getProcessDates();
						
						if (hasProcessedDate) {
							Date dateCell = HSSFDateUtil.getJavaDate( cellVal
									.getNumberValue() );
							query.setData( numRows, cellIdx, this.getDateFormat()
									.format( dateCell ) );
						}
						else {
							// this should handle doubles and integers
							query.setData( numRows, cellIdx, nFormat.format( cellVal
									.getNumberValue() ) );
						}
						break;
					case HSSFCell.CELL_TYPE_STRING:
						query.setData( numRows, cellIdx, cellVal.getStringValue() );
						break;
					case HSSFCell.CELL_TYPE_BOOLEAN:
						if (cellVal.getBooleanValue())
							query.setData( numRows, cellIdx, "TRUE" );
						else
							query.setData( numRows, cellIdx, "FALSE" );
						break;
					}
					
				}
				else {
					switch (aCell.getCellType()) {
					case HSSFCell.CELL_TYPE_STRING:
						query.setData( numRows, cellIdx, aCell.getStringCellValue() );
						break;
					case HSSFCell.CELL_TYPE_NUMERIC:
						// dates in the xls are stored as floating point numbers and
						// only differ from numbers by their formatting. Here, a
						// date formatted cell is written as a date, using the
						// configured date format.
						
						// check if this is a date but only if it was formatted to
						// look like a date
						hasProcessedDate = HSSFDateUtil.isCellDateFormatted( aCell )
								&& this.getProcessDates();
						
						if (hasProcessedDate) {
							Date dateCell = HSSFDateUtil.getJavaDate( aCell
									.getNumericCellValue() );
							
							query.setData( numRows, cellIdx, this.getDateFormat()
									.format( dateCell ) );
						}
						else {
							// this should handle doubles and integers
							query.setData( numRows, cellIdx, nFormat.format( aCell
									.getNumericCellValue() ) );
						}
						break;
					case HSSFCell.CELL_TYPE_BOOLEAN:
						if (aCell.getBooleanCellValue())
							query.setData( numRows, cellIdx, "TRUE" );
						else
							query.setData( numRows, cellIdx, "FALSE" );
						break;
					
					case HSSFCell.CELL_TYPE_FORMULA:
						// When formulas are not evaluated, the formula text itself is stored.
						query.setData( numRows, cellIdx, aCell.getCellFormula() );
						break;
					
					default:
						query.setData( numRows, cellIdx, "" );
						break;
					}// end switch
				}
			}// end loop on cell list
			rowCount++;
			
			// if max rows is set and we're done, stop reading
			// rowCount counts rows actually processed, while rowIdx is the
			// actual row number in the sheet
			if ((maxRows > 0) && (rowCount >= maxRows))
				break;
		}// end loop on row list
	}
	
	/**
	 * Fill a QueryVector with the contents of the excel worksheet
	 * 
	 * @param queryVect
	 *        a reference to the QueryVector to fill
	 */
	public void Fill( QueryVector queryVect ) {
		Iterator rIter;
		Iterator cIter;
		HSSFRow aRow;
		HSSFCell aCell;
		int rowIdx = 0;
		int cellIdx = 0;
		
		DecimalFormat nFormat = new DecimalFormat( "0.########################" );
		
		int startColIdx = 0;
		int endColIdx = 0;
		int numRows = 0;
		boolean writeAll = true;
		boolean includeRow = false;
		int maxRows = this.getMaxRows();
		int startRow = this.getStartRow();
		int endRow = this.getEndRow();
		
		startColIdx = this.getStartColumn();
		endColIdx = this.getEndColumn();
		
		// if maxRows = -1, that means include all rows
		int rowCount = 0;
		int colIndx;
		
		boolean hasProcessedDate = false;
		
		// now send the data
		for (rIter = this.getCurrentSheet().rowIterator(); rIter.hasNext();) {
			aRow = (HSSFRow)rIter.next();
			rowIdx = aRow.getRowNum() + 1;
			// check the rows to see if this one should be Included
			includeRow = (startRow < 0 || rowIdx >= startRow)
					&& (endRow < 0 || rowIdx <= endRow) && (writeAll || includeRow)
					&& (rowIdx != this.getHeaderRow());
			
			if (!includeRow)
				continue;
			
			// store the current row number that's being added
			numRows = queryVect.addRow();
			
			// pre-fill the row with empty strings as base values, so that
			// empty cells are not just dropped from the row
			for (colIndx = 1; colIndx <= this.getNumColumns(); colIndx++)
				queryVect.setData( numRows, colIndx, "" );
			
			for (cIter = aRow.cellIterator(); cIter.hasNext();) {
				aCell = (HSSFCell)cIter.next();
				cellIdx = aCell.getCellNum() + 1;
				int colIdx = cellIdx;
				
				if (startColIdx > 0)
					cellIdx = colIdx - (startColIdx - 1);
				
				if (((startColIdx >= 0) && (colIdx < startColIdx))
						|| ((endColIdx >= 0) && (colIdx > endColIdx)))
					continue;
				
				// Formula evaluation here matches Fill(Query), writing through the QueryVector
				// instead.
				if ((aCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA)
						&& this.getProcessFormulas()) {
					// process the formula
					// this could result in a schema change mid-way through the
					// processing if strings and numbers are combined in the
					// same column, but that shouldn't happen normally...
					HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(
							this.getCurrentSheet(), _workBook );
					evaluator.setCurrentRow( aRow );
					HSSFFormulaEvaluator.CellValue cellVal = evaluator.evaluate( aCell );
					switch (cellVal.getCellType()) {
					case HSSFCell.CELL_TYPE_NUMERIC:
						// check if this is a date but only if it was formatted to
						// look like a date
						hasProcessedDate = HSSFDateUtil.isCellDateFormatted( aCell )
								&& this.getProcessDates();
						
						if (hasProcessedDate) {
							Date dateCell = HSSFDateUtil.getJavaDate( cellVal
									.getNumberValue() );
							queryVect.setData( numRows, cellIdx, this
									.getDateFormat().format( dateCell ) );
						}
						else {
							// this should handle doubles and integers
							queryVect.setData( numRows, cellIdx, nFormat.format( cellVal
									.getNumberValue() ) );
						}
						break;
					case HSSFCell.CELL_TYPE_STRING:
						queryVect.setData( numRows, cellIdx, cellVal
								.getStringValue() );
						break;
					case HSSFCell.CELL_TYPE_BOOLEAN:
						if (cellVal.getBooleanValue())
							queryVect.setData( numRows, cellIdx, "TRUE" );
						else
							queryVect.setData( numRows, cellIdx, "FALSE" );
						break;
					}
					
				}
				else {
					switch (aCell.getCellType()) {
					case HSSFCell.CELL_TYPE_STRING:
						queryVect.setData( numRows, cellIdx, aCell
								.getStringCellValue() );
						break;
					case HSSFCell.CELL_TYPE_NUMERIC:
						// dates in the xls are stored as floating point numbers and
						// only differ from numbers by their formatting. Here, a
						// date formatted cell is written as a date, using the
						// configured date format.
						
						// check if this is a date but only if it was formatted to
						// look like a date
						hasProcessedDate = HSSFDateUtil.isCellDateFormatted( aCell )
								&& this.getProcessDates();
						
						if (hasProcessedDate) {
							Date dateCell = HSSFDateUtil.getJavaDate( aCell
									.getNumericCellValue() );
							
							queryVect.setData( numRows, cellIdx, this
									.getDateFormat().format( dateCell ) );
						}
						else {
							// this should handle doubles and integers
							queryVect.setData( numRows, cellIdx, nFormat.format( aCell
									.getNumericCellValue() ) );
						}
						break;
					case HSSFCell.CELL_TYPE_BOOLEAN:
						if (aCell.getBooleanCellValue())
							queryVect.setData( numRows, cellIdx, "TRUE" );
						else
							queryVect.setData( numRows, cellIdx, "FALSE" );
						break;
					
					case HSSFCell.CELL_TYPE_FORMULA:
						queryVect.setData( numRows, cellIdx, aCell
								.getCellFormula() );
						break;
					
					default:
						queryVect.setData( numRows, cellIdx, "" );
						break;
					}// end switch
				}
			}// end loop on cell list
			rowCount++;
			
			// if max rows is set and we're done, stop reading
			// rowCount counts rows actually processed, while rowIdx is the
			// actual row number in the sheet
			if ((maxRows > 0) && (rowCount >= maxRows))
				break;
		}// end loop on row list
	}
}
