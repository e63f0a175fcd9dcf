package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import com.zalrorel.message.export.ExcelExporter;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/** The archive jobs on entries stored as Run stores them, through ArchiveService as Message joins it. */
class ArchiveJobsTest {

  @TempDir
  Path dir;

  @Test
  void databaseRowsAreReadBackUpdatedAndDeleted() throws Exception {
    ArchiveService service = archiveIn(dir.toFile());
    save(service, 9, "2_2", "");
    save(service, 10, "3_3", "");

    List<ArchiveEntry> read = new EntryDatabase(dir.toString()).getEntries(service);
    assertEquals(List.of("9", "10"), numbers(read));
    ArchiveEntry ten = read.get(1);
    assertEquals("3_3", ten.getReceiverId());
    assertEquals("17.12.26 07:02", ten.uploadTime);
    assertEquals("1", ten.gwId);

    EntryDatabase db = service.message.getArchiveDatabase();
    read.get(0).getProperties().remove("UploadTime");
    db.update(read.get(0));
    ten.getProperties().setProperty("Status", "10");
    ten.getProperties().setProperty("TextInvoiceNo", "Nr 10 ü");
    db.update(ten);
    db.writeField(read.get(0), EntryDatabase.Column.STATUS, -2);
    read = service.listEntries();
    assertEquals(-2, read.get(0).status);
    assertEquals("2_2", read.get(0).getReceiverId(), "a row without upload time keeps its width");
    assertEquals(10, read.get(1).status);
    assertEquals("Nr 10 ü", read.get(1).getTextInvoiceNo());

    read.get(0).delete();
    assertEquals(List.of("10"), numbers(new EntryDatabase(dir.toString()).getEntries(service)));
    assertFalse(new File(dir.toFile(), "1_1_2_2_17.12.2026_9_v11.zip").exists());
    assertFalse(new EntryDatabase(dir.toString()).hasEntry("1_1", 9), "a deleted row is not indexed again");

    assertTrue(new File(dir.toFile(), "entries.db").delete());
    assertEquals(List.of("10"), numbers(new EntryDatabase(dir.toString()).getEntries(service)), "rebuilt from the manifests");
  }

  @Test
  void filtersShowTheMatchingEntriesOrNone() throws Exception {
    ArchiveService service = archiveIn(dir.toFile());
    save(service, 9, "2_2", "A-19");
    save(service, 10, "3_3", "A-10");
    save(service, 11, "2_2", "B-11");
    ArchivePanel panel = new ClosableDialog(null, "", true).panel;
    panel.setService(service);

    ArchiveFilter ids = new ArchiveFilter();
    ids.setArchived(true);
    ids.setLimit(10);
    ids.setOffset(11);
    panel.applyFilter(ids);
    assertEquals(List.of("10", "11"), shown(panel));

    ArchiveFilter receivers = new ArchiveFilter();
    receivers.setConfirmed(true);
    receivers.setTags(Set.of("2_2"));
    panel.applyFilter(receivers);
    assertEquals(List.of("9", "11"), shown(panel));

    ArchiveFilter dates = new ArchiveFilter();
    dates.setActive(true);
    dates.setSenderId(ArchivePanel.messages.getString("Uploaded"));
    SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    dates.setFromDate(day.parse("17.12.2026 00:00"));
    dates.setToDate(day.parse("17.12.2026 23:59"));
    panel.applyFilter(dates);
    assertEquals(3, panel.model.size());
    dates.setToDate(day.parse("16.12.2026 23:59"));
    panel.applyFilter(dates);
    assertEquals(0, panel.model.size());

    JTextField documentNo = (JTextField) ((JPanel) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.NORTH)).getComponent(1);
    documentNo.setText("A-1");
    assertEquals(List.of("9", "10"), shown(panel));
    documentNo.setText("C");
    assertEquals(0, panel.model.size(), "a filter that matches nothing shows an empty list");
    documentNo.setText("");
    assertEquals(3, panel.model.size());
  }

  @Test
  void zipExportImportedIntoAnEmptyArchiveGivesTheSameEntries() throws Exception {
    ArchiveService source = archiveIn(dir.resolve("a").toFile());
    save(source, 9, "2_2", "A-19");
    save(source, 10, "3_3", "A-10");
    File zip = dir.resolve("export.zip").toFile();
    ExportDialog.ExportOptions ids = new ExportDialog.ExportOptions(false, true, false, false, "", new Date(), new Date(), 0, 99, List.of());
    assertEquals(2, ArchiveExporter.getInstance().exportWithManifest(zip, source.listEntries(), ids));

    ArchiveService target = archiveIn(dir.resolve("b").toFile());
    ArchivePanel panel = new ClosableDialog(null, "", true).panel;
    panel.setService(target);
    assertEquals(2, panel.importZip(zip));
    assertEquals(2, panel.model.size());
    panel.applyFilter(new ArchiveFilter());
    assertEquals(2, panel.model.size(), "imported entries stay listed when the filter changes");

    List<ArchiveEntry> before = source.listEntries();
    List<ArchiveEntry> after = target.listEntries();
    assertEquals(numbers(before), numbers(after));
    for (int i = 0; i < before.size(); i++) {
      assertEquals(before.get(i).file.getName(), after.get(i).file.getName());
      assertEquals(before.get(i).getReceiverId(), after.get(i).getReceiverId());
      assertEquals(before.get(i).getTextInvoiceNo(), after.get(i).getTextInvoiceNo());
      assertEquals(before.get(i).uploadTime, after.get(i).uploadTime);
      assertArrayEquals(before.get(i).getFileContents().get(before.get(i).baseName + ".tif"), after.get(i).getFileContents().get(after.get(i).baseName + ".tif"));
    }
  }

  @Test
  void excelExportWritesTheListedRows() throws Exception {
    ArchiveService service = archiveIn(dir.toFile());
    save(service, 9, "2_2", "A-19");
    save(service, 10, "3_3", "A-10");
    ArchiveTableModel model = new ArchiveTableModel();
    model.setRows(new ArrayList<>(service.listEntries()));
    File xls = dir.resolve("list.xls").toFile();

    new ExcelExporter(model).exportToFile(xls);

    try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
      Sheet sheet = book.getSheet("Archive");
      assertEquals(2, sheet.getLastRowNum());
      for (int c = 0; c < model.getColumnCount(); c++) {
        assertEquals(model.getColumnName(c), sheet.getRow(0).getCell(c).getStringCellValue());
        for (int r = 0; r < 2; r++) {
          assertEquals(model.getValueAt(r, c), sheet.getRow(r + 1).getCell(c).getStringCellValue());
        }
      }
      assertEquals("A-10", sheet.getRow(2).getCell(3).getStringCellValue());
    }
  }

  @Test
  void aNewEntryGoesIntoAListSortedByAColumnInThatOrder() throws Exception {
    ArchiveService service = archiveIn(dir.toFile());
    save(service, 9, "2_2", "A-19");
    save(service, 10, "3_3", "A-10");
    save(service, 11, "2_2", "B-11");
    List<ArchiveEntry> entries = service.listEntries();
    ArchiveTableModel model = new ArchiveTableModel();
    model.setRows(new ArrayList<>(List.of(entries.get(0), entries.get(2))));
    model.sort(3, false);

    model.insertRow(entries.get(1));

    assertEquals(List.of("B-11", "A-19", "A-10"), List.of(model.getValueAt(0, 3), model.getValueAt(1, 3), model.getValueAt(2, 3)));
  }

  /** The program's archive store over a folder, with the settings and database Message.main gives it, without the main window. */
  private static ArchiveService archiveIn(File folder) throws Exception {
    folder.mkdirs();
    Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
    unsafe.setAccessible(true);
    Message message = (Message) ((Unsafe) unsafe.get(null)).allocateInstance(Message.class);
    message.settings = new AppConfig();
    message.settings.getArchive().setArchivePath(folder.getPath());
    Field db = Message.class.getDeclaredField("archiveDatabase");
    db.setAccessible(true);
    db.set(message, new EntryDatabase(folder.getPath()));
    return new ArchiveService(message);
  }

  /** Archives one uploaded PostScript document through Message.saveArchive, with the manifest Run writes. */
  private static void save(ArchiveService service, int id, String receiver, String documentNo) throws Exception {
    String name = "1_1_" + receiver + "_17.12.2026_" + id + "_v11";
    File zip = File.createTempFile("MSG_for_archive_", ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry(name + ".tif"));
      out.write(new byte[] {(byte) id, 42});
    }
    Properties p = new Properties();
    p.setProperty("ps", name + ".ps");
    p.setProperty("filename", name + ".ps");
    p.setProperty("ReceiverId", receiver);
    p.setProperty("gwId", "1");
    p.setProperty("senderID", "1_1");
    p.setProperty("UploadTime", "17.12.26 07:02");
    p.setProperty("invoiceNo", "" + id);
    p.setProperty("TextInvoiceNo", documentNo);
    Method saveArchive = Message.class.getDeclaredMethod("saveArchive", File.class, String.class, Properties.class, String.class);
    saveArchive.setAccessible(true);
    saveArchive.invoke(service.message, zip, name, p, service.message.getSettings().getArchive().getArchivePath());
  }

  private static List<String> numbers(List<ArchiveEntry> entries) {
    return entries.stream().map(e -> e.invoiceNo).collect(Collectors.toList());
  }

  private static List<String> shown(ArchivePanel panel) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < panel.model.size(); i++) {
      rows.add(panel.model.rowAt(i).invoiceNo);
    }
    return rows;
  }
}
