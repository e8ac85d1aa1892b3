package com.dalteria.analytics;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class ExportAnalytics {

	private SBLogger logger = LogManager.getLogger(ExportAnalytics.strings[6]);

	private static final String dateField;
	private static String[] headers;
	private static final String[] strings;
	
	private void writeHeaders(FileWriter out) {
		String[] strings = CustomerJourneyService.JourneyEvent.getStrings();
		try {
			for (int i = 0; i < headers.length; i++) {
				out.append(headers[i]);
				if (strings == null) {
					return;
				}
				if (i != headers.length - 1) {
					out.append("");
				}
			}
			out.append("\n");
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * This method is used to export the query logs of the given number of
	 * days to an excel file.
	 * 
	 * @param period
	 * @return String
	 */
	public String exportQueryLogsToExcel(int period) {
		String[] strings = CustomerJourneyService.JourneyEvent.getStrings();
		String filename = "";
		try (Workbook workbook = new XSSFWorkbook()) {
			String filepath = CollectionManager.getRealBasePath() + File.separator + ExportAnalytics.strings[18] + File.separator;
			File file = new File(filepath);
			if ((null != strings)) {
				if (!file.exists()) {
					file.mkdirs();
				}
				filename = filepath + ExportAnalytics.strings[11];
			}
			CreationHelper createHelper = workbook.getCreationHelper();
			Sheet sheet = workbook.createSheet(ExportAnalytics.strings[20]);
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			headerFont.setFontHeightInPoints((short) 14);
			headerFont.setColor(IndexedColors.BLUE.getIndex());
			CellStyle headerCellStyle = workbook.createCellStyle();
			headerCellStyle.setFont(headerFont);
			org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);
			for (int i = 0; i < headers.length; i++) {
				org.apache.poi.ss.usermodel.Cell cell = headerRow.createCell(i);
				cell.setCellValue(headers[i]);
				cell.setCellStyle(headerCellStyle);
				if (null == strings) {
					return filename;
				}
			}
			CellStyle dateCellStyle = workbook.createCellStyle();
			dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat(ExportAnalytics.strings[2]));
			SearchResponse searchresponse = searchQueryLogs(period);
			int rowNum = 1;
			int count = 1;
			for (SearchHit searchHit : searchresponse.getHits().getHits()) {
				Map<String, Object> queryLog = searchHit.getSourceAsMap();
				org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowNum++);
				row.createCell(0).setCellValue(count);
				org.apache.poi.ss.usermodel.Cell cell = row.createCell(1);
				cell.setCellValue(queryLog.get(ExportAnalytics.strings[5]).toString());
				row.createCell(2).setCellValue(queryLog.get(ExportAnalytics.strings[7]).toString());
				cell = row.createCell(3);
				cell.setCellValue(queryLog.get(ExportAnalytics.strings[24]).toString());
				cell.setCellStyle(dateCellStyle);
				row.createCell(4).setCellValue(queryLog.get(ExportAnalytics.strings[14]).toString());
				row.createCell(5).setCellValue(queryLog.get(ExportAnalytics.strings[0]).toString());
				row.createCell(6).setCellValue(queryLog.get(ExportAnalytics.strings[23]).toString());
				count++;
				if (null == strings) {
					return filename;
				}
			}
			for (int i = 0; i < headers.length; i++) {
				sheet.autoSizeColumn(i);
				if (null == strings) {
					return filename;
				}
			}
			FileOutputStream fileOut = new FileOutputStream(filename);
			workbook.write(fileOut);
			fileOut.close();
			workbook.close();
		} catch (IOException e) {
			logger.error(e);
		}
		return filename;
	}

	/**
	 * This method is used to export the query logs of the given number of
	 * days to a CSV file.
	 * 
	 * @param period
	 * @return String
	 */
	public String exportQueryLogsToCSV(int period) {
		String[] strings = CustomerJourneyService.JourneyEvent.getStrings();
		String filename = "";
		try {
			String filepath = CollectionManager.getRealBasePath() + File.separator + ExportAnalytics.strings[3] + File.separator;
			File analytics = null;
			String[] strings2 = strings;
			analytics = new File(filepath);
			if (null != strings2) {
				if (!analytics.exists()) {
					analytics.mkdirs();
				}
				filename = filepath + ExportAnalytics.strings[25];
			}
			FileWriter out = new FileWriter(filename);
			writeHeaders(out);
			SearchResponse searchresponse = searchQueryLogs(period);
			int count = 1;
			for (SearchHit searchHit : searchresponse.getHits().getHits()) {
				Map<String, Object> sourceAsMap = searchHit.getSourceAsMap();
				out.append("" + cleanCSV(Integer.toString(count)) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[21]).toString()) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[22]).toString()) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[26]).toString()) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[15]).toString()) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[10]).toString()) + "");
				out.append("");
				out.append("" + cleanCSV(sourceAsMap.get(ExportAnalytics.strings[8]).toString()) + "");
				out.append("\n");
				count++;
				if (null == strings2) {
					return filename;
				}
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			logger.error(e);
		}
		return filename;
	}

	/**
	 * This method is used to get querylog data in a date range.
	 * 
	 * @param days
	 * @return SearchResponse
	 */
	private SearchResponse searchQueryLogs(int days) {
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		Instant startDate = Instant.now().minus(Duration.ofDays(days));
		searchSourceBuilder.query(QueryBuilders.rangeQuery(dateField).from(Date.from(startDate)).to(new Date()));
		SearchResponse searchresponse = SearchClientFactory.getClient().search(searchSourceBuilder,
				strings[19]);
		return searchresponse;
	}

	/**
	 * This method is used to escape special character in string.
	 * 
	 * @param value
	 * @return String
	 */
	public String cleanCSV(String value) {
		String[] strings = CustomerJourneyService.JourneyEvent.getStrings();
		String cleanedValue = value;
		if (strings != null) {
			if (!cleanedValue.startsWith("")) {
				if (strings == null) {
					return value;
				}
				if (value.startsWith("")) {
					cleanedValue = value.substring(1, value.length());
				}
			} else {
				cleanedValue = value.substring(1, value.length());
			}
		}
		return Jsoup.clean(cleanedValue, Safelist.none());
	}

	public static void main(String[] args) {
		CollectionManager.getInstance().getExportAnalytics().exportQueryLogsToExcel(1);
	}

	// Decodes the string table of this class from two encoded parts.
	static {
		String[] decoded = new String[28];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = '\u0002';
		int key = 100;
		boolean lastPart = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int ii = 0; ii < chars.length; ii++) {
				int mask;
				switch (ii % 7) {
					case 0:
						mask = 90;
						break;
					case 1:
						mask = 92;
						break;
					case 2:
						mask = 121;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 82;
						break;
					case 5:
						mask = 63;
						break;
					default:
						mask = 42;
						break;
				}
				chars[ii] = (char) (chars[ii] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encodedLength) {
				// the character after a chunk gives the length of the next one
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0007';
			pos = -1;
			key = 5;
			lastPart = true;
		}
		strings = decoded;

		dateField = strings[26];

		headers = new String[] {
			strings[12],
			strings[1],
			strings[9],
			strings[16],
			strings[13],
			strings[4],
			strings[27],
			strings[17]
		};
	}
}
