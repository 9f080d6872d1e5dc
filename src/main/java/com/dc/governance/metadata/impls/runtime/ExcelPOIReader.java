/*
 * Wraps an Apache POI workbook, opened once from the constructor's stream, and reads single cells
 * as text by sheet, row and column index. Any error while the workbook is being created is wrapped
 * in ParserException, and the sheet count is cached right after.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.governance.metadata.interfaces.exception.ParserException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelPOIReader {
	private Workbook wb;
	private int numberOfSheet;

	public ExcelPOIReader(InputStream in) throws ParserException {
		try {
			wb = WorkbookFactory.create(in);
		} catch (Exception e) {
			throw new ParserException(e);
		}
		numberOfSheet = wb.getNumberOfSheets();
	}

	/**
	 * True for any index below the cached count, negative ones included.
	 */
	public boolean isContainerCurrentSheet(int sheetIndex) {
		return sheetIndex < numberOfSheet ? true : false;
	}

	/**
	 * index starts from 0
	 * 
	 * @param sheetIndex
	 * @return
	 */
	public Sheet getExcelSheet(int sheetIndex) {
		return wb.getSheetAt(sheetIndex);
	}

	/**
	 * POI's getLastRowNum is the zero-based index of the last row, so a sheet with rows 0 to 9
	 * returns 9.
	 */
	public int getExcelSheetRowCount(int sheetIndex) {
		return getExcelSheet(sheetIndex).getLastRowNum();
	}

	/**
	 * Returns null when the cell index is past the row end or the cell is missing inside the row;
	 * a missing row throws.
	 */
	public String getCellContent(int sheetIndex, int rowIndex, int cellIndex) {
		Sheet sheet = getExcelSheet(sheetIndex);
		String result = null;
		Row row = sheet.getRow(rowIndex);
		int totalCellNum = row.getLastCellNum();
		// getLastCellNum is one past the last cell index
		if (totalCellNum > cellIndex && row.getCell(cellIndex) != null) {
			result = getCellFormatValue(row.getCell(cellIndex));
		}
		return result;
	}

	/**
	 * Numeric cells lose trailing zeros and never use exponent form, so 12.50 gives "12.5" and
	 * 100.0 gives "100". Blank cells give POI's string value. Formula, error and other types give
	 * a fixed error text.
	 */
	private String getCellFormatValue(Cell cell) {
		int cellType = cell.getCellType();
		String cellValue = null;
		switch (cellType) {
		// 如果当前单元格内容为数值类型
		case Cell.CELL_TYPE_NUMERIC:
			// 取得当前Cell的数值
			cellValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();

			break;

		case Cell.CELL_TYPE_STRING:
			cellValue = cell.getStringCellValue();
			break;

		case Cell.CELL_TYPE_BLANK:
			cellValue = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			cellValue = String.valueOf(cell.getBooleanCellValue());
			break;
		default:
			cellValue = "错误的数据类型";
		}

		return cellValue;
	}

	/**
	 * Reads the cell at row 5, column 21 of the first sheet of a local workbook and prints it.
	 */
	public static void main(String[] args) throws Exception {

		ExcelPOIReader poiReader = new ExcelPOIReader(new FileInputStream(
				"F:\\资料\\poi\\EXCEL录入模板.xlsx"));
		poiReader.getExcelSheet(0);
		String cellContent = poiReader.getCellContent(0, 5, 21);
		System.out.println(cellContent);
	}

}
