/*
 * Reads one sheet of a spreadsheet file into a new query on the calling page. processRequest first
 * rejects any attribute name outside VALID_ATTRIBUTES. It then checks the required FILE and NAME
 * attributes and parses the optional flags and numbers into locals. These are handed to an
 * Excel2Query reader through its setters. The reader's column names define the new query, which
 * Fill then populates. The static helpers hold no state.
 */
import com.allaire.cfx.CustomTag;
import com.allaire.cfx.Query;
import com.allaire.cfx.Request;
import com.allaire.cfx.Response;
import com.syvimex.xls.Excel2Query;

import java.io.File;
import java.text.SimpleDateFormat;

public class cfx_Excel2Query
  implements CustomTag
{
  private static final String TAG_NAME = "CFX_Excel2Query";
  private static final String VERSION = "1.2";
  /**
   * isValidAttribute matches these names case-insensitively, so "FILE" and "file" both pass.
   */
  private static final String[] VALID_ATTRIBUTES = { "file", "maxRows", "startRow", "endRow", "startColumn", "endColumn", "dateFormat", "ignoreDates", "columnList", "longNames", "sheetNumber", "sheetName", "headerRow", "name", "version", "evalFormulas" };

  public void processRequest(Request request, Response response) throws Exception {
    // Any of these numeric options the caller omits keeps -1 and is passed to the reader's setters
    // unchanged. sheetNumber instead defaults to 0.
    int maxRows = -1;
    int startRow = -1;
    int endRow = -1;
    int startColumn = -1;
    int endColumn = -1;
    int headerRow = -1;
    int sheetNumber = 0;
    short columnNameStyle = Excel2Query.COLUMN_SHORT;
    int ignoreDates = 0;
    int evalFormulas = 0;
    String[] attributeList = request.getAttributeList();
    String fileName = null;
    String queryName = null;
    String sheetName = null;
    int index = 0;
    Query query = null;
    Excel2Query excel2Query = null;
    SimpleDateFormat dateFormat = null;

    // Runs before every other check, so one misspelled attribute fails the call even when FILE and
    // NAME are valid.
    while (index < attributeList.length) {
      if (!isValidAttribute(attributeList[index])) {
        throw new Exception("CFX_Excel2Query: UNKNOWN ATTRIBUTE: " + attributeList[index]);
      }

      index++;
    }

    if (!request.attributeExists("file")) {
      throw new Exception("CFX_Excel2Query: The attribute FILE is required.  It is the location " + "of the file to convert");
    }
    fileName = request.getAttribute("FILE");
    File aFile = new File(fileName);

    // The three checks run in order, so a directory passes exists() but stops at isFile(), and
    // each case gets its own message.
    if (!aFile.exists()) {
      throw new Exception("CFX_Excel2Query: The file specified, " + fileName + ", does not exist");
    }

    if (!aFile.isFile()) {
      throw new Exception("CFX_Excel2Query: The file specified, " + fileName + ", is not a file");
    }

    if (!aFile.canRead()) {
      throw new Exception("CFX_Excel2Query: The file specified, " + fileName + ", cannot be opened for reading");
    }

    if (!request.attributeExists("name")) {
      throw new Exception("CFX_Excel2Query: The attribute NAME is required.  This is the " + "variable that the resulting query will be stored to");
    }
    queryName = request.getAttribute("NAME");

    if ((request.attributeExists("LONGNAMES")) && (isAttributeValueTrue(request.getAttribute("LONGNAMES"))))
    {
      columnNameStyle = Excel2Query.COLUMN_LONG;
    }

    if ((request.attributeExists("DATEFORMAT")))
      try {
        // If the pattern is invalid, the SimpleDateFormat constructor throws, and that is replaced
        // with one generic message.
        dateFormat = new SimpleDateFormat(request.getAttribute("DATEFORMAT"));
      } catch (Exception e) {
        throw new Exception("CFX_Excel2Query: The specified DATEFORMAT value is invalid.  Please consult the documentation.");
      }

    if ((request.attributeExists("EVALFORMULAS")) && (isAttributeValueTrue(request.getAttribute("EVALFORMULAS"))))
    {
      evalFormulas = 1;
    }

    if ((request.attributeExists("IGNOREDATES")) && (isAttributeValueTrue(request.getAttribute("IGNOREDATES"))))
    {
      ignoreDates = 1;
    }

    // Only a NumberFormatException from a non-numeric value is translated. Numbers are not
    // range-checked, so 0 or negative values reach the reader as given.
    if (request.attributeExists("HEADERROW"))
      try {
        headerRow = request.getIntAttribute("HEADERROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute HEADERROW must be numeric");
      }
    if (request.attributeExists("STARTROW"))
      try {
        startRow = request.getIntAttribute("STARTROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute STARTROW must be numeric");
      }
    if (request.attributeExists("ENDROW"))
      try {
        endRow = request.getIntAttribute("ENDROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute ENDROW must be numeric");
      }
    if (request.attributeExists("MAXROWS"))
      try {
        maxRows = request.getIntAttribute("MAXROWS");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute MAXROWS must be numeric");
      }
    if (request.attributeExists("STARTCOLUMN"))
      try {
        startColumn = request.getIntAttribute("STARTCOLUMN");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute STARTCOLUMN must be numeric");
      }
    if (request.attributeExists("ENDCOLUMN"))
      try {
        endColumn = request.getIntAttribute("ENDCOLUMN");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute ENDCOLUMN must be numeric");
      }
    if (request.attributeExists("SHEETNUMBER"))
      try {
        sheetNumber = request.getIntAttribute("SHEETNUMBER");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Excel2Query: The attribute SHEETNUMBER must be numeric");
      }
    if (request.attributeExists("SHEETNAME")) {
      sheetName = request.getAttribute("SHEETNAME");
    }

    // The VERSION value names a page variable that receives the tag name and version text. It has
    // no effect on the conversion.
    if (request.attributeExists("VERSION")) {
      response.setVariable(request.getAttribute("VERSION"), TAG_NAME + " v" + VERSION + " - Copyright \u00a9 2006 Alex Example / All Rights Reserved");
    }

    // A given SHEETNAME wins, and SHEETNUMBER is then ignored.
    if (sheetName != null)
      excel2Query = new Excel2Query(fileName, sheetName);
    else {
      excel2Query = new Excel2Query(fileName, sheetNumber);
    }

    if (dateFormat != null) {
      excel2Query.setDateFormat(dateFormat);
    }

    // The flag is inverted here: IGNOREDATES=yes gives setProcessDates(false), and omitting it
    // keeps date processing on.
    excel2Query.setProcessDates(ignoreDates == 0);
    excel2Query.setProcessFormulas(evalFormulas != 0);
    excel2Query.setMaxRows(maxRows);
    excel2Query.setStartRow(startRow);
    excel2Query.setEndRow(endRow);
    excel2Query.setStartColumn(startColumn);
    excel2Query.setEndColumn(endColumn);
    excel2Query.setHeaderRow(headerRow);

    // Read after every setter has run. The same array both names the query's columns and feeds
    // COLUMNLIST, so the two always agree.
    String[] columnNames = excel2Query.getColumnNames(columnNameStyle);

    if (request.attributeExists("COLUMNLIST")) {
      response.setVariable(request.getAttribute("COLUMNLIST"), arrayToList(columnNames, ","));
    }

    query = response.addQuery(queryName, columnNames);

    excel2Query.Fill(query);
  }

  private static final boolean isValidAttribute(String inString)
  {
    int i = 0;

    while (i < VALID_ATTRIBUTES.length) {
      if (inString.equalsIgnoreCase(VALID_ATTRIBUTES[i])) {
        return true;
      }

      i++;
    }

    return false;
  }

  /**
   * Counts only the exact "1", or "yes"/"true" in any case. Values such as "on", "y" or " true"
   * with a leading space are false. Callers check attributeExists first.
   */
  private static final boolean isAttributeValueTrue(String inVal) {
    if ((inVal.equals("1")) || (inVal.equalsIgnoreCase("YES")) || (inVal.equalsIgnoreCase("TRUE")))
    {
      return true;
    }

    return false;
  }

  /**
   * Puts the delimiter only between items, so {"A","B","C"} gives "A,B,C", one item gets no
   * delimiter, and an empty array gives "". Names that contain the delimiter are not escaped.
   */
  private static final String arrayToList(String[] inArray, String inDelim)
  {
    String str = "";
    int i = 0;

    while (i < inArray.length) {
      str = str + inArray[i];

      if (i < inArray.length - 1) {
        str = str + inDelim;
      }

      i++;
    }

    return str;
  }
}
