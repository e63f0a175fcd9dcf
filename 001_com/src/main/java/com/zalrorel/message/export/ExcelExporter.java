/*
 * Exports a Swing TableModel to a legacy .xls workbook with one sheet named "Archive". Row 0 holds
 * bold, centred column names from the model. Each model row follows as text cells starting at
 * sheet row 1, and the finished workbook is then streamed to the file. The header must be written
 * before fillRows, since data rows start right below it.
 */
package com.zalrorel.message.export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.v2.util.FileUtils;

public class ExcelExporter
{
  private final TableModel model;

  public ExcelExporter(TableModel model)
  {
    this.model = model;
  }

  public void writeTo(File file) throws IOException
  {
    Workbook wb = new HSSFWorkbook();
    Sheet sheet = wb.createSheet("Archive");
    writeHeader(sheet.createRow(0), wb);
    fillRows(wb, sheet);

    BufferedOutputStream bufos = null;
    try
    {
      // Nothing touches the file until the whole workbook is built in memory, so an exception
      // while filling rows leaves the target file untouched.
      bufos = new BufferedOutputStream(new FileOutputStream(file));
      wb.write(bufos);
      // Closing here lets a failure during close reach the caller as an IOException, while the
      // finally call covers the path where write throws.
      bufos.close();
    }
    finally
    {
      FileUtils.closeQuietly(bufos);
    }
  }

  private void fillRows(Workbook wb, Sheet sheet)
  {
    // Offset by one for the header, so model row r lands on sheet row r+1; for example, model row
    // 0 becomes sheet row 1.
    int rowID = 1;
    for ( int r = 0; r<model.getRowCount() ; r++ )
    {
      Row row = sheet.createRow(rowID++);
      for ( int c =0; c<model.getColumnCount();c++)
      {
        Cell cell = row.createCell(c);
        Object value = model.getValueAt(r, c);
        // Every value is stored as text via toString, so numbers and dates become strings, and a
        // null cell value throws NullPointerException.
        cell.setCellValue(value.toString());
      }
    }

    // Only the first 11 columns are auto-sized, whatever the model's column count.
    for ( int colIdx = 0; colIdx < 11; ++colIdx )
    {
      sheet.autoSizeColumn(colIdx);
    }
  }

  private void writeHeader(Row row, Workbook wb)
  {
    // One font and one style are built once and shared by every header cell, not created per cell.
    Font font = wb.createFont();
    font.setFontHeightInPoints((short) 10);
    font.setBoldweight(Font.BOLDWEIGHT_BOLD);
    CellStyle style = wb.createCellStyle();
    style.setAlignment(CellStyle.ALIGN_CENTER);
    style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
    style.setFont(font);

    for ( int c = 0; c < model.getColumnCount(); c++ )
    {
      Cell cell = row.createCell( c );
      cell.setCellValue( model.getColumnName( c ) );
      cell.setCellStyle( style );
    }
  }

}
