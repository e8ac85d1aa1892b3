package com.dalteria.scanner.storm.csv;

import java.io.Serializable;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Represents a single row from a CSV file with its parent parser
 */
public class CSVItem implements Serializable {
    private CSVRecord record;
    private transient CSVParser parser;

    public CSVRecord getRecord() {
        return record;
    }

    public void setRecord(CSVRecord record) {
        this.record = record;
    }

    public CSVParser getParser() {
        return parser;
    }

    public void setParser(CSVParser parser) {
        this.parser = parser;
    }
}
