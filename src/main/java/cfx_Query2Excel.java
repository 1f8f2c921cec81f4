/*
 * Writes a query from the calling page into a new spreadsheet file built from a template sheet.
 * processRequest rejects unknown attribute names and requires QUERY, a readable TEMPLATEFILE and
 * an OUTPUTFILE. It cross-checks COLUMNORDER and COLUMNHEADINGS against the query's columns before
 * anything is written. It then opens a TemplateFile on the chosen sheet, configures a Query2Excel
 * writer with the parsed options, fills it from the query and finally writes it out. The static
 * helpers are stateless: name lookup, yes/no parsing and comma-list splitting.
 */
import com.allaire.cfx.CustomTag;
import com.allaire.cfx.Query;
import com.allaire.cfx.Request;
import com.allaire.cfx.Response;
import com.syvimex.xls.OverflowAction;
import com.syvimex.xls.Query2Excel;
import com.syvimex.xls.TemplateFile;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

public class cfx_Query2Excel
  implements CustomTag
{
  private static final String TAG_NAME = "CFX_Query2Excel";
  private static final String VERSION = "1.0";
  /**
   * Matched case-insensitively. Any attribute missing from this list fails the whole call before
   * other checks run.
   */
  private static final String[] VALID_ATTRIBUTES = { "query", "templateFile", "sheetNumber", "sheetName", "outputFile", "maxRows", "startRow", "endRow", "startColumn", "endColumn", "overflowAction", "appendAtRow", "appendOverwrites", "incrementFormulas", "createMissingCells", "columnOrder", "columnHeaderRow", "columnHeadings", "version" };

  public void processRequest(Request request, Response response) throws Exception {
    int maxRows = -1;
    int startRow = -1;
    int endRow = -1;
    int startColumn = -1;
    int endColumn = -1;
    // Numeric options the caller omits stay at -1 and go to the writer unchanged. The exception is
    // appendAtRow, which is forwarded only when positive.
    int appendAtRow = -1;
    int columnHeaderRow = -1;
    int sheetNumber = 0;
    // These defaults apply only when the attribute is absent: overwriting is off, while formula
    // incrementing and missing-cell creation are on.
    boolean appendOverwrites = false;
    boolean incrementFormulas = true;
    boolean createMissingCells = true;
    // Taken from the request's QUERY attribute. Without one this is null, and the check below ends
    // the call.
    Query query = request.getQuery();
    String[] attributeList = request.getAttributeList();
    String sheetName = null;
    int index = 0;
    Query2Excel query2Excel = null;
    // Used when OVERFLOWACTION is absent; it maps to repeat-with-style below.
    String overflowAction = "appendStyle";
    String[] columnOrder = null;
    String[] columnHeadings = null;

    while (index < attributeList.length) {
      if (!isValidAttribute(attributeList[index])) {
        throw new Exception("CFX_Query2Excel: UNKNOWN ATTRIBUTE: " + attributeList[index]);
      }

      index++;
    }

    if (query == null) {
      throw new Exception("CFX_Query2Excel: The attribute QUERY is required.");
    }

    if (!request.attributeExists("templateFile")) {
      throw new Exception("CFX_Query2Excel: The attribute TEMPLATEFILE is required.  It is the " + "location of the template file");
    }
    String templateFileName = request.getAttribute("TEMPLATEFILE");
    File aFile = new File(templateFileName);

    // A directory passes exists() but fails isFile(), so each case gets its own message. The
    // output path gets no such checks.
    if (!aFile.exists()) {
      throw new Exception("CFX_Query2Excel: The file specified, " + templateFileName + ", does not exist");
    }

    if (!aFile.isFile()) {
      throw new Exception("CFX_Query2Excel: The file specified, " + templateFileName + ", is not a file");
    }

    if (!aFile.canRead()) {
      throw new Exception("CFX_Query2Excel: The file specified, " + templateFileName + ", cannot be opened for reading");
    }

    if (!request.attributeExists("outputFile")) {
      throw new Exception("CFX_Query2Excel: The attribute OUTPUTFILE is required.  It is the " + "location of the resultant XLS file.");
    }
    String outputFileName = request.getAttribute("OUTPUTFILE");

    if ((request.attributeExists("COLUMNORDER"))) {
      // Split on commas without trimming, so "a, b" yields " b". That matches no column and fails
      // the second check.
      columnOrder = listToArray(request.getAttribute("COLUMNORDER"), ",");
      String[] columns = query.getColumns();

      // Both maps key on lower-cased names, so matching ignores case. The stored "1" values are
      // never read.
      HashMap orderedColumns = new HashMap(columnOrder.length);
      HashMap queryColumns = new HashMap(columns.length);

      int i = 0;

      while (i < columnOrder.length) {
        orderedColumns.put(columnOrder[i].toLowerCase(), "1");
        i++;
      }

      i = 0;

      // Every query column must appear in COLUMNORDER. For example, columns ID,NAME with
      // COLUMNORDER "id" fails on NAME.
      while (i < columns.length) {
        queryColumns.put(columns[i].toLowerCase(), "1");

        if (!orderedColumns.containsKey(columns[i].toLowerCase())) {
          throw new Exception("CFX_Query2Excel: The attribute COLUMNORDER must list all of the " + "columns in the query. Column, " + columns[i] + ", is missing");
        }

        i++;
      }

      i = 0;

      // The reverse check: every listed name must be a query column. A repeated name collapses in
      // the map, so "id,name,id" passes both checks.
      while (i < columnOrder.length) {
        if (!queryColumns.containsKey(columnOrder[i].toLowerCase())) {
          throw new Exception("CFX_Query2Excel: The attribute COLUMNORDER contains a column that does not " + "exist in the query. Column, " + columnOrder[i] + ", does not exist.");
        }

        i++;
      }

    }

    if ((request.attributeExists("OVERFLOWACTION"))) {
      overflowAction = request.getAttribute("OVERFLOWACTION");

      // Accepts append, appendstyle or ignore in any case; anything else throws. The caller's
      // spelling is kept and compared case-insensitively again when the writer is configured.
      if (!overflowAction.equalsIgnoreCase("append")) {
        if ((!overflowAction.equalsIgnoreCase("appendstyle")) && (!overflowAction.equalsIgnoreCase("ignore")))
          throw new Exception("CFX_Query2Excel: The attribute OVERFLOWACTION must be one of " + "append, appendstyle, or ignore");
      }
    }

    if (request.attributeExists("APPENDATROW")) {
      try {
        appendAtRow = request.getIntAttribute("APPENDATROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute APPENDATROW must be numeric");
      }
    }

    if (request.attributeExists("COLUMNHEADERROW")) {
      try {
        columnHeaderRow = request.getIntAttribute("COLUMNHEADERROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute COLUMNHEADERROW must be numeric");
      }
    }

    if ((request.attributeExists("COLUMNHEADINGS"))) {
      columnHeadings = listToArray(request.getAttribute("COLUMNHEADINGS"), ",");

      // Fewer headings than columns throw, but extra headings are accepted. The tokenizer drops
      // empty items, so "A,,B" counts as two.
      if (columnHeadings.length < query.getColumns().length) {
        throw new Exception("CFX_Query2Excel: The attribute COLUMNHEADINGS must list at least " + "one column heading for each column.  Only " + columnHeadings.length + " columns accounted for.");
      }

    }

    // Only "1", "yes" or "true" turn an option on. Any other value given turns it off.
    if ((request.attributeExists("APPENDOVERWRITES")) && (isAttributeValueTrue(request.getAttribute("APPENDOVERWRITES"))))
    {
      appendOverwrites = true;
    }

    if (request.attributeExists("INCREMENTFORMULAS"))
    {
      incrementFormulas = isAttributeValueTrue(request.getAttribute("INCREMENTFORMULAS"));
    }

    if (request.attributeExists("CREATEMISSINGCELLS"))
    {
      createMissingCells = isAttributeValueTrue(request.getAttribute("CREATEMISSINGCELLS"));
    }

    if (request.attributeExists("STARTROW"))
      try {
        startRow = request.getIntAttribute("STARTROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute STARTROW must be numeric");
      }
    if (request.attributeExists("ENDROW"))
      try {
        endRow = request.getIntAttribute("ENDROW");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute ENDROW must be numeric");
      }
    if (request.attributeExists("MAXROWS"))
      try {
        maxRows = request.getIntAttribute("MAXROWS");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute MAXROWS must be numeric");
      }
    if (request.attributeExists("STARTCOLUMN"))
      try {
        startColumn = request.getIntAttribute("STARTCOLUMN");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute STARTCOLUMN must be numeric");
      }
    if (request.attributeExists("ENDCOLUMN"))
      try {
        endColumn = request.getIntAttribute("ENDCOLUMN");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute ENDCOLUMN must be numeric");
      }
    if (request.attributeExists("SHEETNUMBER"))
      try {
        sheetNumber = request.getIntAttribute("SHEETNUMBER");
      } catch (NumberFormatException e) {
        throw new Exception("CFX_Query2Excel: The attribute SHEETNUMBER must be numeric");
      }
    if (request.attributeExists("SHEETNAME")) {
      sheetName = request.getAttribute("SHEETNAME");
    }

    if (request.attributeExists("VERSION")) {
      response.setVariable(request.getAttribute("VERSION"), TAG_NAME + " v" + VERSION + " - Copyright \u00a9 2006 Alex Example / All Rights Reserved");
    }

    TemplateFile templateFile = null;

    // SHEETNAME takes priority. SHEETNUMBER, default 0, is used only when it is absent.
    if (sheetName != null)
      templateFile = new TemplateFile(templateFileName, sheetName);
    else {
      templateFile = new TemplateFile(templateFileName, sheetNumber);
    }

    query2Excel = new Query2Excel(outputFileName, templateFile);

    // The validation above guarantees exactly one of these three branches runs. "append" repeats
    // rows without style; "appendstyle" ORs the REPEAT and WITH_STYLE bits and casts the result
    // back to short.
    if (overflowAction.equalsIgnoreCase("ignore")) query2Excel.setOverflowAction(OverflowAction.IGNORE);
    if (overflowAction.equalsIgnoreCase("append")) query2Excel.setOverflowAction(OverflowAction.REPEAT);
    if (overflowAction.equalsIgnoreCase("appendstyle")) {
      query2Excel.setOverflowAction((short)(OverflowAction.REPEAT | OverflowAction.WITH_STYLE));
    }
    query2Excel.setStartRow(startRow);
    query2Excel.setEndRow(endRow);
    query2Excel.setMaxRows(maxRows);
    query2Excel.setStartColumn(startColumn);
    query2Excel.setEndColumn(endColumn);
    // APPENDATROW is 1-based
    if (appendAtRow > 0) {
      // For example, APPENDATROW=5 becomes 4. A value of 0 or below skips this call and leaves the
      // writer's own setting.
      query2Excel.setExpandAtRow(appendAtRow - 1);
    }

    query2Excel.setOverwriteExistingRows(appendOverwrites);
    query2Excel.setCreateMissingCells(createMissingCells);
    query2Excel.setIncrementFormulaRows(incrementFormulas);
    // columnOrder and columnHeadings stay null when their attributes are absent and are passed on
    // as null.
    query2Excel.setColumnMapping(columnOrder);
    query2Excel.setColumnHeadingNames(columnHeadings);
    query2Excel.setColumnHeaderRow(columnHeaderRow);
    // The fill comes after every setter, and write is called last, so all settings are in place
    // before output is produced.
    query2Excel.fillFrom(query);
    query2Excel.write();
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

  private static final boolean isAttributeValueTrue(String inVal) {
    if ((inVal.equals("1")) || (inVal.equalsIgnoreCase("YES")) || (inVal.equalsIgnoreCase("TRUE")))
    {
      return true;
    }

    return false;
  }

  /**
   * Splits on any character in inDelim and skips empty items, so "a,,b," gives {"a","b"}; tokens
   * are not trimmed. countTokens sizes the array before the loop fills it.
   */
  private static final String[] listToArray(String inList, String inDelim)
  {
    int count = 0;
    StringTokenizer tokenizer = new StringTokenizer(inList, inDelim);
    String[] tokens = new String[tokenizer.countTokens()];

    while (tokenizer.hasMoreTokens()) {
      tokens[count] = tokenizer.nextToken();
      count++;
    }

    return tokens;
  }
}
