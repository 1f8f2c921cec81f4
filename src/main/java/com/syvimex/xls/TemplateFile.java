package com.syvimex.xls;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * <code>TemplateFile</code> is a class which holds a template file in which
 * the query should be written to.
 * 
 * This class is used by the Query2Excel class.
 * 
 */

public class TemplateFile {

	/**
	 * The workbook to fill from.
	 */
	private HSSFWorkbook _workBook = null;

	/**
	 * The current sheet within the workbook.
	 */
	private HSSFSheet _currentSheet = null;

	/**
	 * Main class to read the InputStream.
	 */
	private POIFSFileSystem _fs = null;

	/**
	 * The number of the current sheet.
	 * Defaults to -1.
	 */
	private int _sheetNumber = -1;

	/**
	 * The name of the current sheet.
	 * Defaults to a zero-length String instance.
	 */
	private String _sheetName = "";

	/**
	 * Constructor accepts a template filename and specific sheet
	 * number reference.
	 * 
	 * @param	fileName	Path to the template file.
	 * @param	sheetNumber	The number of the sheet we want.
	 * 
	 * @throws 	FileNotFoundException	Thrown by FileInputStream()
	 * @throws 	IOException	Thrown by the POIFS framework.
	 * 
	 */
	public TemplateFile(String fileName, int sheetNumber)
			throws FileNotFoundException, IOException {
		// The stream is fully read into the POI file system before it is closed, so the workbook
		// does not depend on the file afterwards. If parsing throws, the stream is closed too.
		InputStream templateFile = new FileInputStream(fileName);
		try {
			this._fs = new POIFSFileSystem(templateFile);
			this._workBook = new HSSFWorkbook(this._fs);
		} finally {
			templateFile.close();
		}
		setCurrentSheet(sheetNumber);
	}

	/**
	 * Constructor accepts a template filename and specific sheet 
	 * name reference.
	 * 
	 * @param	fileName	Path to the template file.
	 * @param	sheetName	The name of the sheet we want.
	 * 
	 * @throws 	FileNotFoundException	Thrown by FileInputStream()
	 * @throws 	IOException	Thrown by the POIFS framework.
	 * 
	 */
	public TemplateFile(String fileName, String sheetName)
			throws FileNotFoundException, IOException {
		InputStream templateFile = new FileInputStream(fileName);
		try {
			this._fs = new POIFSFileSystem(templateFile);
			this._workBook = new HSSFWorkbook(this._fs);
		} finally {
			templateFile.close();
		}
		setCurrentSheet(sheetName);
	}

	/**
	 * Constructor accepts a template InputStream and specific sheet 
	 * number reference.
	 * 
	 * @param	templateFile	An InputStream instance pointing to the template file.
	 * @param	sheetNumber	The number of the sheet we want.
	 * 
	 * @throws 	IOException	Thrown by the POIFS framework.
	 * 
	 */
	public TemplateFile(InputStream templateFile, int sheetNumber)
			throws IOException {
		// The caller owns this stream; it is read here but not closed.
		this._fs = new POIFSFileSystem(templateFile);
		this._workBook = new HSSFWorkbook(this._fs);
		setCurrentSheet(sheetNumber);
	}

	/**
	 * Constructor accepts a template InputStream and specific sheet 
	 * name reference.
	 * 
	 * @param	templateFile	An InputStream instance pointing to the template file.
	 * @param	sheetName	The name of the sheet we want.
	 * 
	 * @throws 	IOException	Thrown by the POIFS framework.
	 * 
	 */
	public TemplateFile(InputStream templateFile, String sheetName)
			throws IOException {
		this._fs = new POIFSFileSystem(templateFile);
		this._workBook = new HSSFWorkbook(this._fs);
		setCurrentSheet(sheetName);
	}

	/**
	 * Get the workbook.
	 * 
	 * @return	HSSFWorkbook	The in-memory HSSFWorkbook object instance.
	 */
	public HSSFWorkbook getWorkbook() {
		return this._workBook;
	}

	/**
	 * Return the current sheet object. <code>setCurrentSheet(int)</code> or 
	 * <code>setCurrentSheet(String)</code> should be used prior to a call 
	 * to this method. 
	 * 
	 * @return HSSFSheet
	 * @access public
	 */
	public HSSFSheet getCurrentSheet() {
		
		if (this._currentSheet == null) {
			// A non-empty sheet name takes priority over the number. The sheet is resolved lazily
			// and cached until setCurrentSheet is called again.
			if (!this._sheetName.equals("")) {
				// An unknown name yields null here, which the fill code would then dereference.
				this._currentSheet = this._workBook.getSheet(this._sheetName);
			} else if (this._sheetNumber >= 0) {
				// getSheetAt throws for a number outside the workbook's sheet range.
				this._currentSheet = this._workBook.getSheetAt(this._sheetNumber);
			}
		}
		return this._currentSheet;
	}

	/**
	 * Set the current sheet reference by number. 
	 * 
	 * @param	sheetNumber		The 0-based sheet number in the current template workbook.
	 */
	public void setCurrentSheet(int sheetNumber) {
		// Clearing the name is what lets the number take effect, because getCurrentSheet checks
		// the name first.
		this._sheetName = "";
		this._sheetNumber = sheetNumber;
		this._currentSheet = null; // Force resolution of the object.
	}

	/**
	 * Set the current sheet reference by name. 
	 * 
	 * @param	sheetName	The case-insensitive sheet name in the current template workbook.
	 */
	public void setCurrentSheet(String sheetName) {
		this._sheetName = sheetName;
		// Resetting the number keeps the two selectors exclusive; an empty name here leaves no
		// sheet selected.
		this._sheetNumber = -1;
		this._currentSheet = null; // Force resolution of the object instance.
	}

	/**
	 * Empty entry point.
	 * 
	 * @param args
	 * @access public
	 */
	public static void main(String[] args) {
	}

}
