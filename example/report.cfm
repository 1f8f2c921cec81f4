<!--- Fill the template's sheet from a query, then read the written files back. --->
<cfset orders = queryNew("item,amount,due", "varchar,varchar,varchar", [
	["Paper", "12.5", "January 5, 2026"],
	["Ink", "30", "February 10, 2026"],
	["Toner", "74.25", "March 15, 2026"]])>
<cfx_Query2Excel query="orders" templateFile="example/template.xls" outputFile="target/report.xls"
	startRow="2" appendAtRow="2">

<cfx_Excel2Query file="target/report.xls" name="report" headerRow="1" evalFormulas="yes"
	columnList="columns" version="version">
<cfoutput>#version#
target/report.xls: #columns#
<cfloop query="report">#report.Item# | #report.Amount# | #report.Due_Date# | #report.Double#
</cfloop></cfoutput>

<!--- The same through the library: the sheet into a QueryVector, and that into a second file. --->
<cfsilent>
<cfset reader = createObject("java", "com.syvimex.xls.Excel2Query").init("target/report.xls", 0)>
<cfset reader.setHeaderRow(1)>
<cfset reader.setProcessFormulas(true)>
<cfset vector = createObject("java", "coldfusion.runtime.QueryVector").init("vector", reader.getColumnNames())>
<cfset reader.Fill(vector)>
<cfset template = createObject("java", "com.syvimex.xls.TemplateFile").init("example/template.xls", 0)>
<cfset writer = createObject("java", "com.syvimex.xls.Query2Excel").init("target/report2.xls", template)>
<cfset writer.setStartRow(2)>
<cfset writer.setExpandAtRow(1)>
<cfset writer.fillFrom(vector)>
<cfset writer.write()>
</cfsilent>

<cfx_Excel2Query file="target/report2.xls" name="report2" headerRow="1" evalFormulas="yes">
<cfoutput>target/report2.xls:
<cfloop query="report2">#report2.Item# | #report2.Amount# | #report2.Due_Date# | #report2.Double#
</cfloop></cfoutput>
