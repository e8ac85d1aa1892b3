package com.dalteria.parser.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

class ExcelListenerTest {

    @Test
    void collectsCellsByRowAndSheet() throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet first = workbook.createSheet("Prices");
            HSSFRow header = first.createRow(0);
            header.createCell(0).setCellValue("Item");
            header.createCell(1).setCellValue("Price");
            HSSFRow row = first.createRow(1);
            row.createCell(0).setCellValue("Pen");
            row.createCell(1).setCellValue(2.5);
            workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("Closed on Sunday");
            workbook.write(xls);
        }
        ExcelListener listener = new ExcelListener();
        HSSFRequest request = new HSSFRequest();
        request.addListenerForAllRecords(listener);
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(xls.toByteArray()));
                InputStream workbook = fs.createDocumentInputStream("Workbook")) {
            new HSSFEventFactory().processEvents(request, workbook);
        }
        assertEquals("Item Price\nPen 2.5\nClosed on Sunday", listener.getText().trim());
    }
}
