package statediagram.analysis;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import codegen.CodegenConfig;
import statediagram.model.Vertex;

/**
 * Generates a table in Excel-format representing transition routes.
 * Output is a simple Excel- table plus the constraints of the source
 * and target states.
 *
 * Implementation NOTE: The implementation uses a sheet for each test-case.
 */
public class PathCoverageExcelWriter {
    HSSFCellStyle	wrapStyle = null;

    /**
     * Writes one sheet per route to "<inputFileName>_tests.xls"; errors are only printed, and
     * after an IOException the stream stays open.
     */
    public void writeRoutes(String inputFileName, List<TransitionPath> routes)
    {
	try
	{
	    // create a new workbook
	    HSSFWorkbook wb = new HSSFWorkbook();
	    FileOutputStream fileOut =
		new FileOutputStream(inputFileName + "_tests.xls");

	    // A single wrap style is shared by every cell, because the number of styles per workbook
	    // is limited in xls.
	    wrapStyle = wb.createCellStyle();
	    wrapStyle.setWrapText(true);

	    // add a sheet
	    int i=0;
	    for (TransitionPath tp : routes)
	    {
		// Sheet names are numbered from 0 in route order.
		writeRouteSheet(tp, wb.createSheet("Test Route " + i++));
	    }
	    // save to disc ...
	    wb.write(fileOut);
	    fileOut.close();
	}
	// output file could not be opened
	catch (FileNotFoundException e)
	{
	    System.out.println("Error in PathCoverageExcelWriter (FileNotFoundException). Please send a bug report.");
	}
	// Exception thrown in write()
	catch (IOException e)
	{
	    System.out.println("Error in PathCoverageExcelWriter (IOException). Please send a bug report.");
	}
    }

	
    /**
     * A sheet is filled in which each row corresponds to a transition pair.
     *
     */
    private void writeRouteSheet(TransitionPath tp, HSSFSheet sheet)
    {
	int rowIdx = 0;

	// header-row
	HSSFRow header = sheet.createRow((short) rowIdx++);
	createStyledCell(0, header).setCellValue(new HSSFRichTextString("From"));
	createStyledCell(1, header).setCellValue(new HSSFRichTextString("To"));
	createStyledCell(2, header).setCellValue(new HSSFRichTextString("Trigger"));
	createStyledCell(3, header).setCellValue(new HSSFRichTextString("Constraints of 'From' state"));
	createStyledCell(4, header).setCellValue(new HSSFRichTextString("Constraints of 'To' state"));
	
	for (TransitionPair step : tp.getSteps())
	{
	    // A row corresponds to a transition-pair and shows all relevant
	    // information (source, target, trigger and (regex)constraints of active states.
	    HSSFRow row = sheet.createRow((short) rowIdx++);

	    createStyledCell(0, row).setCellValue(new HSSFRichTextString(step.getSourceName()));
	    createStyledCell(1, row).setCellValue(new HSSFRichTextString(step.getTargetName()));
	    createStyledCell(2, row).setCellValue(new HSSFRichTextString(step.getTrigger()));

	    // determine constraints for active states (by traversing
	    // hierarchy).
	    String cnstr1;
	    String cnstr2;
	    Vertex receiver;
	    Vertex target;

	    // Only the first element of the source and target collections is used; an empty collection
	    // throws NoSuchElementException.
	    receiver = step.getSource().iterator().next();
	    target   = step.getTarget().iterator().next();
	    cnstr1   = stateConstraints(receiver);
	    cnstr2   = stateConstraints(target);
	    // The detailed output is printed when isSilent returns true.
	    if (CodegenConfig.getInstance().isSilent())
	    {
		System.out.println("Contraints for 'from' state " + receiver.getName() + ":");
		System.out.println(cnstr1);
		System.out.println("");
		System.out.println("Contraints for 'to' state " + target.getName() + ":");
		System.out.println(cnstr2);
		System.out.println("");
	    }
	    createStyledCell(3, row).setCellValue(new HSSFRichTextString(cnstr1));
	    createStyledCell(4, row).setCellValue(new HSSFRichTextString(cnstr2));
	}
    }

    
    private String stateConstraints(Vertex v)
    {
	String result  = "";
	
	// Walks up to the container named "root" and prepends each trigger, so the outermost
	// constraint comes first; a chain with no "root" ends in a NullPointerException.
	while (v.getName().compareTo("root") != 0)
	{
	    if (v.hasTrigger())
	    {
		result = v.getTrigger() + "\n" + result;
	    }
	    v = v.getContainer();
	}

	return result;
    }

    HSSFCell createStyledCell(int i, HSSFRow row)
    {
        HSSFCell cell = row.createCell(i);

	cell.setCellStyle(wrapStyle);

	return cell;
    }
}
