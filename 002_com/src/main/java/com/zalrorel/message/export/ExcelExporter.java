package com.zalrorel.message.export;

import com.a.d.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/** Exports archive data to MS Excel. */
public class ExcelExporter {
	private final TableModel model;

	/**
	 * Creates new exporter.
	 * @param model table model
	 */
	public ExcelExporter(TableModel model) {
		this.model = model;
	}

	/**
	 * Writes the table model to an XLS file.
	 * @param output target file
	 */
	public void exportToFile(File output) {
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet("Archive");
		writeHeader(sheet.createRow(0), wb);
		fillRows(wb, sheet);
		
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(output));
			wb.write(out);
			out.close();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		} finally {
			StreamUtils.closeQuietly(new OutputStream[]{out});
		}
	}

	private void fillRows(Workbook wb, Sheet sheet) {
		int r = 1;
		for (int i = 0; i < model.getRowCount(); i++) {
			Row row = sheet.createRow(r++);
			for (int j = 0; j < model.getColumnCount(); j++) {
				Cell cell = row.createCell(j);
				cell.setCellValue(model.getValueAt(i, j).toString());
			}
		}

		for (int i = 0; i < 11; ++i) {
			sheet.autoSizeColumn(i);
		}
	}

	private void writeHeader(Row header, Workbook wb) {
		Font font = wb.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		
		CellStyle style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFont(font);

		for (int j = 0; j < model.getColumnCount(); j++) {
			Cell cell = header.createCell(j);
			cell.setCellValue(model.getColumnName(j));
			cell.setCellStyle(style);
		}
	}

	/** Rethrows a checked exception without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
