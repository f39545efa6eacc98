/*
 * Builds an .xls state table for a diagram model with Apache POI HSSF. write() first lays four
 * header rows that place each non-initial state under its parent across the columns. It then
 * writes one body row per non-initial state of the top four levels, with the name indented by
 * nesting level, followed by one cell per collected state listing the events of transitions from
 * that state into the row's state. All styles come from the shared workbook field and a colour
 * cursor that advances after each top-level state and is reset before every header row and before
 * the body. The workbook reaches the file only after all rows are built.
 */
package statediagram.analysis;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.validation.RegexValidator;

/**
 * Generates a statechart Table in Excel- format.
 * The states are written as the column headers and as the row labels.
 * 
 */

public class ExcelStateTableWriter extends StateTableWriterBase implements StateTableWriter {
	/**
	 * Row index into colorPalette for the current top-level state; nextColor and resetColor keep
	 * it between 0 and colorPalette.length - 1.
	 */
	private int													colorIndex		= 0;
	/**
	 * Workbook of the current write() call; createFillStyle and writeConstraintCells add their
	 * styles to it, so it must be set before either of them runs.
	 */
	private HSSFWorkbook								wb						= null;
	/**
	 * Four colour families, one per row; the column is the nesting level, from 0 for a top state
	 * to 3 for the fourth level, so a top state and its descendants share related shades.
	 */
	private short								colorPalette[][]	= {
		{ HSSFColor.HSSFColorPredefined.AQUA.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_CORNFLOWER_BLUE.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_BLUE.getIndex(), HSSFColor.HSSFColorPredefined.INDIGO.getIndex() },
		{ HSSFColor.HSSFColorPredefined.GREEN.getIndex(), HSSFColor.HSSFColorPredefined.BRIGHT_GREEN.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_TURQUOISE.getIndex() },
		{ HSSFColor.HSSFColorPredefined.RED.getIndex(), HSSFColor.HSSFColorPredefined.PINK.getIndex(), HSSFColor.HSSFColorPredefined.ROSE.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex() },
		{ HSSFColor.HSSFColorPredefined.GOLD.getIndex(), HSSFColor.HSSFColorPredefined.YELLOW.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_YELLOW.getIndex(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex() }
	};

	/**
	 * Creates a single-color cell-style
	 */
	private HSSFCellStyle createFillStyle(int level)
	{
		// Each call adds a new style to the workbook, so every filled cell gets its own style
		// object.
		HSSFCellStyle style = wb.createCellStyle();

		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// level must be 0 to 3, the number of columns in each palette row.
		style.setFillForegroundColor(colorPalette[colorIndex][level]);
		return style;
	}

	private void	nextColor()
	{
		// Wraps after the last palette row, so with four rows the fifth top state reuses the first
		// colours.
		if (colorIndex == colorPalette.length - 1) {
			colorIndex = 0;
		} else {
			colorIndex++;
		}
	}

	private void	resetColor()
	{
		colorIndex = 0;
	}

	@Override
	public void	write(String inputFileName, FileWriter out, DiagramModel m, StateTableLayout layout) throws Exception
	{
		int ss = 0;

		wb = new HSSFWorkbook();

		// The name is checked before any file is opened, so a null name leaves nothing on disk.
		if (inputFileName == null) {
			throw new Exception("M1: Internal error in creating xls output");
		}

		// Creating output file
		System.out.println("Creating " + inputFileName + ".xls");
		FileOutputStream fout;
		// The output name is the given name plus ".xls"; an existing file of that name is
		// truncated.
		fout = new FileOutputStream(inputFileName + ".xls");

		// Creating Framework
		collectStates(m);

		HSSFSheet sheet1 = wb.createSheet();

		// The tree depth sets how many leading label columns every row reserves; header and body
		// both start their table cells at column depth.
		int depth = m.getTreeDepth();

		// creating first row (state)
		int colNo = 0;
		int rowNo = 0;
		HSSFRow row = sheet1.createRow(rowNo++);

		// The first depth cells of the header stay unstyled above the label columns.
		colNo = fillBlankCells(row, depth, colNo, null);
		for (Vertex v : m.getRoot().getTopStates()) {
			if (v.isInitial()) {
				continue;
			}
			// A top state spans its name cell plus countDescendants(v) filler cells in its colour;
			// for example, with depth 2 and a count of 2, it takes columns 2 to 4.
			ss = m.countDescendants(v);
			HSSFCell cell = row.createCell(colNo++);

			cell.setCellValue(v.getName());
			cell.setCellStyle(createFillStyle(0));
			colNo = fillBlankCells(row, ss, colNo, createFillStyle(0));
			nextColor();
		}

		// 2 row - display of sub-states
		resetColor();
		colNo = 0;
		// Rows 1 to 3 are created even when depth is too small to fill them, so the body always
		// starts at row 4.
		row = sheet1.createRow(rowNo++);
		if (depth >= 2) {
			colNo = fillBlankCells(row, depth, colNo, null);
			for (Vertex v : m.getRoot().getTopStates()) {
				if (v.isInitial()) {
					continue;
				}
				// One level-0 cell stands under the parent's name column, then each child takes
				// its name cell plus countDescendants(child) fillers, so a child with a count of 0
				// occupies a single column.
				row.createCell(colNo++).setCellStyle(createFillStyle(0));
				for (Vertex v1 : v.getChildren()) {
					if (v1.isInitial()) {
						continue;
					}
					ss = m.countDescendants(v1);
					HSSFCell cell = row.createCell(colNo++);

					cell.setCellStyle(createFillStyle(1));
					cell.setCellValue(v1.getName());
					colNo = fillBlankCells(row, ss, colNo, createFillStyle(1));
				}
				nextColor();
			}
		}

		// 3 row - display of sub-sub-states
		colNo = 0;
		resetColor();
		row = sheet1.createRow(rowNo++);
		if (depth >= 3) {
			colNo = fillBlankCells(row, depth, colNo, null);

			for (Vertex v : m.getRoot().getTopStates()) {
				if (v.isInitial()) {
					continue;
				}
				// Parent and child columns get plain fills of their levels, leaving names only at
				// the third level in this row.
				row.createCell(colNo++).setCellStyle(createFillStyle(0));
				for (Vertex v1 : v.getChildren()) {
					if (v1.isInitial()) {
						continue;
					}
					row.createCell(colNo++).setCellStyle(createFillStyle(1));
					for (Vertex v2 : v1.getChildren()) {
						if (v2.isInitial()) {
							continue;
						}
						ss = m.countDescendants(v2);
						HSSFCell subsubState = row.createCell(colNo++);
						subsubState.setCellValue(v2.getName());
						subsubState.setCellStyle(createFillStyle(2));
						colNo = fillBlankCells(row, ss, colNo, createFillStyle(2));
					}
				}
				nextColor();
			}
		}

		colNo = 0;
		resetColor();
		row = sheet1.createRow(rowNo++);
		// Only a depth of exactly 4 fills the fourth header row; fourth-level states take one cell
		// each with no fillers.
		if (depth == 4) {
			colNo = fillBlankCells(row, depth, colNo, null);
			for (Vertex v : m.getRoot().getTopStates()) {
				if (v.isInitial()) {
					continue;
				}
				row.createCell(colNo++).setCellStyle(createFillStyle(0));
				for (Vertex v1 : v.getChildren()) {
					if (v1.isInitial()) {
						continue;
					}
					row.createCell(colNo++).setCellStyle(createFillStyle(1));
					for (Vertex v2 : v1.getChildren()) {
						if (v2.isInitial()) {
							continue;
						}
						row.createCell(colNo++).setCellStyle(createFillStyle(2));
						for (Vertex v3 : v2.getChildren()) {
							if (v3.isInitial()) {
								continue;
							}
							HSSFCell wavendindEvent = row.createCell(colNo++);
							wavendindEvent.setCellValue(v3.getName());
							wavendindEvent.setCellStyle(createFillStyle(3));
						}
					}
				}
				nextColor();
			}
		}

		// one row per state with its transition events
		resetColor();
		// InitializeConstraints
		RegexValidator rv = new RegexValidator();

		rv.initConstraints(m.getRoot().getRoot(), m);

		for (Vertex v : m.getRoot().getTopStates()) {
			if (v.isInitial()) {
				continue;
			}
			// The top state's name sits in column 0 and is followed by depth - 1 fillers, so its
			// table cells start at column depth.
			colNo = 0;
			row = sheet1.createRow(rowNo++);
			HSSFCell cell = row.createCell(colNo++);

			cell.setCellValue(v.getName());
			cell.setCellStyle(createFillStyle(0));

			// fillDefaults
			colNo = fillBlankCells(row, depth - 1, colNo, createFillStyle(0));
			// And now, filling of arrows and values ...
			writeConstraintCells(row, v, m, colNo);
			// Each child gets its own row, with a level-0 cell in column 0 and its name in column
			// 1; with depth 2 the filler count depth - 2 is zero.
			for (Vertex v1 : v.getChildren()) {
				colNo = 0;
				if (v1.isInitial()) {
					continue;
				}
				row = sheet1.createRow(rowNo++);
				row.createCell(colNo++).setCellStyle(createFillStyle(0));
				cell = row.createCell(colNo++);
				cell.setCellStyle(createFillStyle(1));
				cell.setCellValue(v1.getName());
				// fillDefaults
				colNo = fillBlankCells(row, depth - 2, colNo, createFillStyle(1));

				writeConstraintCells(row, v1, m, colNo);
				for (Vertex v2 : v1.getChildren()) {
					if (v2.isInitial()) {
						continue;
					}
					colNo = 0;
					row = sheet1.createRow(rowNo++);
					row.createCell(colNo++).setCellStyle(createFillStyle(0));
					row.createCell(colNo++).setCellStyle(createFillStyle(1));
					cell = row.createCell(colNo++);
					cell.setCellValue(v2.getName());
					cell.setCellStyle(createFillStyle(2));
					// fillDefaults
					colNo = fillBlankCells(row, depth - 3, colNo, createFillStyle(2));

					writeConstraintCells(row, v2, m, colNo);
					for (Vertex v3 : v2.getChildren()) {
						if (v3.isInitial()) {
							continue;
						}
						// Fourth-level states need no filler call: their name lands in column 3
						// and their table cells start at column 4, which equals depth when depth
						// is 4.
						colNo = 0;
						row = sheet1.createRow(rowNo++);
						row.createCell(colNo++).setCellStyle(createFillStyle(0));
						row.createCell(colNo++).setCellStyle(createFillStyle(1));
						row.createCell(colNo++).setCellStyle(createFillStyle(2));
						cell = row.createCell(colNo++);
						cell.setCellValue(v3.getName());
						cell.setCellStyle(createFillStyle(3));
						writeConstraintCells(row, v3, m, colNo);
					}
				}
			}
			// The colour advances only once per top state, so all rows of its descendants share
			// its palette row.
			nextColor();

		}

		// writing Table
		wb.write(fout);
		// The stream is closed only after the whole workbook has been written to it.
		fout.close();
	}

	// writes, for each collected state, the events of its transitions into the given state
	private int writeConstraintCells(HSSFRow row, Vertex state, DiagramModel model, int colNo) throws IOException, CodegenException
	{
		// A cellStyle that wraps the text
		HSSFCellStyle wrapStyle = wb.createCellStyle();
		// One wrapping, thin-bordered style per call is shared by every cell of this row; wrapping
		// lets the carriage-return-separated events show on separate lines.
		wrapStyle.setWrapText(true);

		wrapStyle.setBorderBottom(BorderStyle.THIN);
		wrapStyle.setBorderTop(BorderStyle.THIN);
		wrapStyle.setBorderLeft(BorderStyle.THIN);
		wrapStyle.setBorderRight(BorderStyle.THIN);

		// Resolve composite transitions
		for (Vertex in : states) {
			// For every entry of states, in list order, the model's transitions are resolved again
			// and passed with that state to getTransitionsFrom, so this work repeats once per
			// collected state and row.
			List<Transition> l = model.getTransitionsFrom(in,model.resolveNonInitTransitions(model.getTransitions().getTransitions(), DiagramModel.EscapeMode.NOT_ESCAPEESCAPE_QUOTATION_MARKS, DiagramModel.ResolveMode.RESOLVE_TRANS2_CHOICES, true));
			// A state with an empty list still gets a bordered empty cell, keeping exactly one
			// column per collected state.
			if (l.size() == 0) {
				HSSFCell cell = row.createCell(colNo++);
				cell.setCellValue("");
				cell.setCellStyle(wrapStyle);
			} else {
				// Find transition destination!

				HSSFCell cell = row.createCell(colNo++);
				String event = "";
				for (Transition t : l) {
					// Only transitions whose target id equals the row state's label contribute;
					// two matching events e1 and e2 give e1, a carriage return, e2 and another
					// carriage return.
					if (state.getLabel().equals(t.getTargetId())) {
						System.out.println("Found for state " + in.getName() + " " + t.getEvent());
						event = event + t.getEvent() + "\r";
					}
				}
				cell.setCellValue(event);
				cell.setCellStyle(wrapStyle);
			}

		}

		// The returned column is the start plus one per collected state.
		return colNo;
	}

	/**
	 * Fills a row with blank cells, applying the style if one is given.
	 * 
	 * @param row - row which will be filled
	 * @param count - number of cells to fill
	 * @param start - index to start
	 * @param style - style to use, may be null
	 * 
	 * @return index behind last filled entry (end-marker)
	 */
	private int fillBlankCells(HSSFRow row, int count, int start, HSSFCellStyle style)
	{
		int offset = 0;
		int ss;

		// A zero or negative count creates no cells and returns start unchanged, as for depth - 3
		// when depth is 2.
		for (ss = 0; ss < count; ss++) {
			HSSFCell cell = row.createCell(start + ss);

			// A null style leaves the cells with the workbook default, as in the header's leading
			// label columns.
			if (style != null) {
				cell.setCellStyle(style);
			}
		}
		return start + ss;
	}
}
