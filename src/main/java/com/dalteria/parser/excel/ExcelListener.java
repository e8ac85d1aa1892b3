/*
 * Builds plain text from the records of a POI HSSF event stream. The shared string table is kept
 * when it arrives, so that later label cells can look up their text. Each worksheet starts on a
 * new line, a change of row adds a line break, and cells of the same row are separated by spaces.
 * getText returns what has been gathered so far.
 */
package com.dalteria.parser.excel;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.ss.util.NumberToTextConverter;

/** Collects the cell text of an Excel (BIFF8) workbook from the POI event stream: cells split by spaces, rows and sheets by new lines. */
class ExcelListener implements HSSFListener {
    private final StringBuilder text = new StringBuilder();
    /**
     * Set once the SST record arrives. A LabelSSTRecord seen before it is skipped.
     */
    private SSTRecord sharedStrings;
    /**
     * -1 means no cell yet in the current sheet, so the first cell of a sheet adds no extra line
     * break.
     */
    private int lastRow = -1;

    @Override
    public void processRecord(Record record) {
        if (record instanceof SSTRecord sst) {
            sharedStrings = sst;
        } else if (record instanceof BOFRecord bof && bof.getType() == BOFRecord.TYPE_WORKSHEET) {
            // A new worksheet resets the row tracking and starts a fresh line.
            lastRow = -1;
            newLine();
        } else if (record instanceof LabelSSTRecord label && sharedStrings != null) {
            append(label, sharedStrings.getString(label.getSSTIndex()).getString());
        } else if (record instanceof LabelRecord label) {
            append(label, label.getValue());
        } else if (record instanceof NumberRecord number) {
            append(number, NumberToTextConverter.toText(number.getValue()));
        } else if (record instanceof StringRecord formulaText) {
            // The formula's text result is appended without a row check, so it joins whatever line
            // is current.
            appendText(formulaText.getString());
        }
    }

    private void append(CellValueRecordInterface cell, String value) {
        // A change of row starts a new line. For example, cells "a" and "b" in row 0, then "c" in
        // row 1, give "a b\nc".
        if (cell.getRow() != lastRow && lastRow >= 0) {
            newLine();
        }
        lastRow = cell.getRow();
        appendText(value);
    }

    private void appendText(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // A space is added only when the text is not at the start of a line. Empty or null values
        // add nothing, not even a separator.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append(' ');
        }
        text.append(value);
    }

    private void newLine() {
        // The check on the last character prevents empty lines, so a sheet with no cells adds
        // nothing.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
    }

    public String getText() {
        return text.toString();
    }
}
