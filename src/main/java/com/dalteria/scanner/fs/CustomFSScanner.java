package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomFSScanner {
	private static final String textTypeAttr;
	private static final String boostAttr;
	private static final String contentTypeAttr;
	private int fileCount = 0;
	private Collection collection;
	private Hashtable formatProperties = new Hashtable();
	private ArrayList supportedFormats = new ArrayList();
	private Properties scannerSettings = new Properties();
	private SBLogger logger = null;
	private SBLogger errorLogger = null;
	private CodepageDetectorProxy codepageDetector = null;
	private boolean verbose = false;
	private static final String[] stringTable;

	public CustomFSScanner(int collectionID, Hashtable formatProperties, Properties scannerSettings) {
		this.collection = CollectionManager.getInstance().getCollection(collectionID);
		this.formatProperties = formatProperties;
		this.scannerSettings = scannerSettings;
		initialize();
	}

	public CustomFSScanner(Collection collection, Hashtable formatProperties, Properties scannerSettings) {
		this.collection = collection;
		this.formatProperties = formatProperties;
		this.scannerSettings = scannerSettings;
		initialize();
	}

	private void initialize() {
		logger = LogManager.getLogger(stringTable[109]);
		errorLogger = LogManager.getLogger(stringTable[41]);
		String sharedKey = FSIndexerMessage.getSharedKey();
		Enumeration e = formatProperties.keys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();

			if (sharedKey == null) {
				if (key.equals(stringTable[185])) {
					this.supportedFormats.add(stringTable[133]);
					this.supportedFormats.add(stringTable[173]);
				} else if (key.equals(stringTable[153])) {
					this.supportedFormats.add(stringTable[130]);
				} else if (key.equals(stringTable[147])) {
					this.supportedFormats.add(stringTable[38]);
					this.supportedFormats.add(stringTable[23]);
				} else if (key.equals(stringTable[182])) {
					this.supportedFormats.add(stringTable[87]);
					this.supportedFormats.add(stringTable[35]);
				} else if (key.equals(stringTable[170])) {
					this.supportedFormats.add(stringTable[137]);
					this.supportedFormats.add(stringTable[96]);
					this.supportedFormats.add(stringTable[36]);
				} else if (key.equals(stringTable[53])) {
					this.supportedFormats.add(stringTable[143]);
				} else if (key.equals(stringTable[86])) {
					this.supportedFormats.add(stringTable[25]);
				} else if (key.equals(stringTable[118])) {
					this.supportedFormats.add(stringTable[167]);
				} else if (key.equals(stringTable[141])) {
					this.supportedFormats.add(stringTable[119]);
					this.supportedFormats.add(stringTable[47]);
					this.supportedFormats.add(stringTable[126]);
					this.supportedFormats.add(stringTable[31]);
				}
			}

			if (sharedKey != null) {
				break;
			}
		}

		Properties settings = this.collection.getSettings();
		String verbose_flag = settings.getProperty(stringTable[6]);

		if (sharedKey == null && verbose_flag == null) {
			verbose_flag = stringTable[24];
		}

		boolean isVerbose = verbose_flag.equals(stringTable[139]);

		if (sharedKey == null) {
			if (isVerbose) {
				this.verbose = true;
			}

			this.codepageDetector = CodepageDetectorProxy.getInstance();
			this.codepageDetector.add(new ParsingDetector(false));
			this.codepageDetector.add(JChardetFacade.getInstance());
			this.codepageDetector.add(ASCIIDetector.getInstance());
		}
	}

	public Document addFile(File file) {
		String sharedKey = FSIndexerMessage.getSharedKey();
		Document document = null;
		String charsetName = stringTable[85];

		try {
			String filepath = file.getAbsolutePath();
			String format = Helper.getFormat(file);

			if (sharedKey == null && (format == null || format.equals(""))) {
				format = IndexerHelper.getFormatFromFileExtenstion(file.getName());
			}

			if (sharedKey != null) {
				if (format.equals(stringTable[164])) {
					document = this.index(file, charsetName, format);
				}
			} else if (format.equals(stringTable[164])) {
				Charset charset = this.codepageDetector.detectCodepage(file.toURL());

				if (charset != null) {
					charsetName = charset.name();
				}

				this.logger.debug(this.collection.getName() + stringTable[152] + filepath.toString() + stringTable[166] + charsetName + "");

				if (LanguageManager.getInstance().isCollectionLanguage(this.collection.getLanguageCode(), charsetName)) {
					document = this.index(file, charsetName, format);
				} else {
					this.logger.info(this.collection.getName() + stringTable[20] + filepath.toString() + stringTable[112] + charsetName + stringTable[115]);
				}
			} else if (format.equals(stringTable[150])) {
				document = this.index(file, LanguageManager.getInstance().getCharset(this.collection.getLanguageCode()), format);
			} else if (format.equals(stringTable[49])) {
				document = this.index(file, LanguageManager.getInstance().getCharset(this.collection.getLanguageCode()), format);
			} else if (format.equals(stringTable[104])) {
				document = this.index(file, LanguageManager.getInstance().getCharset(this.collection.getLanguageCode()), format);
			} else if (format.equals(stringTable[131])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[52])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[76])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[78])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[63])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[128])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[34])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[117])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[103])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[68])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[9])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[161])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[83])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[29])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[176])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[151])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[159])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[100])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[48])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[71])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[19])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[8])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[30])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[22])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[108])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[120])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[107])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[91])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[138])) {
				document = this.index(file, charsetName, format);
			} else if (format.equals(stringTable[142])) {
				document = this.index(file, charsetName, format);
			}

			++this.fileCount;
		} catch (Exception ex) {
			this.errorLogger.errorWithClassInfo(stringTable[14], ex, false, CustomFSScanner.class);
		}

		return document;
	}

	public Document index(File file, String charset, String format) {
		URL url = null;
		String sharedKey = FSIndexerMessage.getSharedKey();
		DocumentParser docparser = null;
		String fileName = file.getName();
		Properties collection_settings = this.collection.getSettings();
		Document document = DocumentHelper.createDocument();

		try {
			long startTime = System.currentTimeMillis();
			url = file.toURL();

			if (sharedKey == null) {
				if (this.verbose) {
					this.logger.info(
							this.collection.getName() + stringTable[156] + url.toString()
									+ stringTable[183] + (System.currentTimeMillis() - startTime)
									+ stringTable[2]);
				}

				if (format.equals(stringTable[185])) {
					StringWriter writer = new StringWriter();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(new FileInputStream(file), charset));

					try {
						String line = "";

						while ((line = reader.readLine()) != null) {
							writer.write(line);
						}
					} catch (Throwable readError) {
						try {
							reader.close();
						} catch (Throwable closeError) {
							readError.addSuppressed(closeError);
						}

						throw readError;
					}

					reader.close();

					try {
						docparser = new HTMLDocumentParser2(writer.toString(), charset);
						docparser.setProperty((Properties) this.formatProperties.get(stringTable[185]));
					} catch (Exception parserError) {
						docparser = new HTMLDocumentParser(writer.toString(), charset);
						docparser.setProperty((Properties) this.formatProperties.get(stringTable[185]));
					}
				} else if (format.equals(stringTable[153])) {
					docparser = new PDFDocumentParser(url, charset);
				} else if (format.equals(stringTable[147])) {
					if (Helper.getExt(file).endsWith(stringTable[135])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[65])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[72])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[75])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[66])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[168])) {
						docparser = new AutoParser(url);
					} else {
						docparser = new WordDocumentParser(url, charset);
					}
				} else if (format.equals(stringTable[182])) {
					if (Helper.getExt(file).endsWith(stringTable[13])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[50])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[26])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[74])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[90])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[55])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[97])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[94])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[84])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[98])) {
						docparser = new AutoParser(url);
					} else {
						docparser = new ExcelDocumentParser(url, charset);
					}
				} else if (format.equals(stringTable[170])) {
					if (Helper.getExt(file).endsWith(stringTable[56])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[15])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[88])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[177])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[32])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[127])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[43])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[105])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[82])) {
						docparser = new AutoParser(url);
					} else if (Helper.getExt(file).endsWith(stringTable[162])) {
						docparser = new AutoParser(url);
					} else {
						docparser = new PPTDocumentParser(url, charset);
					}
				} else if (format.equals(stringTable[53])) {
					docparser = new RTFDocumentParser(url, charset);
				} else if (format.equals(stringTable[86])) {
					docparser = new TextDocumentProcessor(url, charset);
				} else if (format.equals(stringTable[141])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[5])) {
					docparser = new ApertureAutoParser(url);
				} else if (format.equals(stringTable[64])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[7])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[106])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[146])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[116])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[132])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[79])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[99])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[57])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[58])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[172])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[51])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[184])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[60])) {
					docparser = new ApertureAutoParser(url);
				} else if (format.equals(stringTable[134])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[113])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[59])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[61])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[3])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[1])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[145])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[77])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[93])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[18])) {
					docparser = new AutoParser(url);
				} else if (format.equals(stringTable[17])) {
					docparser = new AutoParser(url);
				}
			} else if (this.verbose) {
				docparser = new AutoParser(url);
			}

			if (docparser == null) {
				return null;
			}

			Element root = document.addElement(stringTable[37]);
			String fullpath = file.getAbsolutePath();
			root.addElement(stringTable[180]).addAttribute(stringTable[181], stringTable[178]).addText(fullpath);
			String unique = url.toString().toLowerCase().trim();
			root.addElement(stringTable[62]).addAttribute(stringTable[155], stringTable[11])
					.addText(unique);
			root.addElement(stringTable[39]).addAttribute(stringTable[155], stringTable[27])
					.addText("" + this.collection.getCollectionID());
			root.addElement(stringTable[21]).addAttribute(stringTable[155], stringTable[27])
					.addText(fileName);
			TimeZone timeZone = TimeZone.getTimeZone(stringTable[110]);
			Calendar cal = Calendar.getInstance(timeZone);
			cal.getTime();
			long lastModifiedTime = file.lastModified();
			Date lastModifiedDate = new Date(lastModifiedTime);
			DateFormat dateFormat = new SimpleDateFormat(stringTable[140], Locale.US);
			dateFormat.setCalendar(cal);
			String lastModified = dateFormat.format(lastModifiedDate);
			root.addElement(stringTable[12]).addAttribute(stringTable[155], stringTable[27])
					.addText("" + lastModified);
			root.addElement(stringTable[165]).addAttribute(stringTable[155], stringTable[27])
					.addAttribute(stringTable[33], stringTable[0]).addText("" + lastModified);
			cal = Calendar.getInstance(timeZone);
			Date currentDate = cal.getTime();
			String indexedDate = dateFormat.format(currentDate);
			root.addElement(stringTable[102]).addAttribute(stringTable[155], stringTable[27])
					.addText("" + indexedDate);
			long filesize = file.length();
			root.addElement(stringTable[67]).addAttribute(stringTable[155], stringTable[27])
					.addText("" + filesize);
			String title = docparser.parseTitle();

			if (sharedKey != null) {
				title = title.trim();
			} else if (title.trim().equals("")) {
				title = fileName;
			}

			root.addElement(stringTable[44]).addAttribute(stringTable[155], stringTable[45])
					.addAttribute(stringTable[101], "" + collection_settings.getProperty(stringTable[46]))
					.addText(title);
			String booleanTitle = new String();
			if (sharedKey == null && title.length() > 35) {
				booleanTitle = title.substring(0, 35);
			} else {
				booleanTitle = title;
			}

			root.addElement(stringTable[69]).addAttribute(stringTable[155], stringTable[27])
					.addText("" + booleanTitle);
			root.addElement(stringTable[125]).addAttribute(stringTable[155], stringTable[45])
					.addAttribute(stringTable[114], "" + collection_settings.getProperty(stringTable[144]))
					.addText(docparser.parseKeywords());
			root.addElement(stringTable[80]).addAttribute(stringTable[155], stringTable[45])
					.addText(format);
			String dataText = "";

			if (sharedKey != null) {
				dataText = format;
			} else {
				if (format.equals(stringTable[185])) {
					ArrayList categories = docparser.parseCategory();

					for (int i = 0; i < categories.size(); ++i) {
						ArrayList categoryList = Helper.getCategories((String) categories.get(i));

						if (categoryList.size() > 0) {
							String category = (String) categoryList.get(0);
							root.addElement(stringTable[149])
									.addAttribute(stringTable[155], stringTable[45]).addText(category);
							root.addElement(stringTable[158])
									.addAttribute(stringTable[155], stringTable[45]).addText(category);
							root.addElement(stringTable[154])
									.addAttribute(stringTable[155], stringTable[27]).addText(category);
							if (categoryList.size() > 1) {
								// each sub-category is appended to the path built so far
								for (int j = 1; j < categoryList.size(); ++j) {
									String categoryDetail = (String) categoryList.get(j);
									root.addElement(stringTable[163])
											.addAttribute(stringTable[155], stringTable[45])
											.addText(categoryDetail);
									dataText = category + "" + categoryDetail;
									root.addElement(stringTable[160])
											.addAttribute(stringTable[155], stringTable[45]).addText(dataText);
									root.addElement(stringTable[123])
											.addAttribute(stringTable[155], stringTable[27]).addText(dataText);
									category = dataText;
								}
							}
						}
					}
				}

				dataText = docparser.parseContent();
			}

			boolean isDataTextEmpty = dataText.trim().equals("");
			boolean titleIsFileName = isDataTextEmpty;

			if (sharedKey == null) {
				if (!isDataTextEmpty && this.collection.getLanguageCode().equals(stringTable[40])) {
					dataText = Helper.validateText(dataText);
				}

				titleIsFileName = title.equals(fileName);
			}

			if (titleIsFileName) {
				root.addElement(stringTable[124])
						.addAttribute(stringTable[114], "" + collection_settings.getProperty(stringTable[10]))
						.addAttribute(stringTable[155], stringTable[148])
						.addText(encodeHTML(title + " " + dataText.replaceAll(stringTable[121], " ")));
			}

			if (!titleIsFileName || sharedKey != null) {
				root.addElement(stringTable[54])
						.addAttribute(stringTable[114], "" + collection_settings.getProperty(stringTable[111]))
						.addAttribute(stringTable[155], stringTable[171])
						.addText(encodeHTML(title + " " + fileName + " " + dataText.replaceAll(stringTable[73], " ")));
			}

			String contentType = collection_settings.getProperty(stringTable[95]);
			String description;

			if (sharedKey != null) {
				description = contentType;
			} else {
				if (contentType == null) {
					contentType = stringTable[174];
				}

				if (contentType.equals(stringTable[70])) {
					Element contentele = root.addElement(stringTable[4]).addAttribute(stringTable[155], stringTable[16]);
					contentele.addText(dataText);
				}

				String addDesc = collection_settings.getProperty(stringTable[28]);
				if (addDesc == null) {
					addDesc = stringTable[81];
				}

				String addContent = collection_settings.getProperty(stringTable[122]);
				if (addContent == null) {
					addContent = stringTable[70];
				}

				if (addDesc.equals(stringTable[70]) && addContent.equals(stringTable[70])) {
					Element contentele = root.addElement(stringTable[89]).addAttribute(stringTable[155],
							stringTable[171]);
					contentele.addText(dataText);
				}

				description = docparser.parseDescription();
			}

			boolean isDescriptionEmpty = description.trim().equals("");

			if (sharedKey == null) {
				if (!isDescriptionEmpty) {
					description = Helper.validateText(description);
				}

				// an empty description falls back to the start of the content
				if (description.equals("")) {
					if (dataText.length() > 256) {
						description = dataText.substring(0, 256) + stringTable[129];
					} else {
						description = dataText;
					}
				}
			} else {
				description = dataText;
			}

			root.addElement(stringTable[157]).addAttribute(stringTable[155], stringTable[45])
					.addAttribute(stringTable[114], "" + collection_settings.getProperty(stringTable[179]))
					.addText(description);
			root.addElement(stringTable[92]).addAttribute(stringTable[155], stringTable[45])
					.addText(this.collection.getLanguageCode());
			long endTime = System.currentTimeMillis();
			docparser.close();
			this.logger.info(this.collection.getName() + stringTable[175] + url.toString()
					+ stringTable[169] + (endTime - startTime) + stringTable[136]);
		} catch (IOException ioError) {
			this.errorLogger
					.error(this.collection.getName() + stringTable[42] + url.toString(), ioError);
			this.logger.error(this.collection.getName() + stringTable[42] + url.toString(), ioError);
			this.errorLogger.errorWithClassInfo("", ioError, false, CustomFSScanner.class);
		} catch (Exception error) {
			this.errorLogger.errorWithClassInfo("", error, false, CustomFSScanner.class);
			this.errorLogger
					.error(this.collection.getName() + stringTable[42] + url.toString(), error);
			this.logger.error(this.collection.getName() + stringTable[42] + url.toString(), error);
		} catch (Throwable throwable) {
			this.errorLogger
					.error(this.collection.getName() + stringTable[42] + url.toString(), throwable);
			this.logger.error(this.collection.getName() + stringTable[42] + url.toString(), throwable);
			this.errorLogger.errorWithClassInfo("", throwable, false, CustomFSScanner.class);
		} finally {
			if (sharedKey != null || docparser != null) {
				docparser.close();
			}
		}

		return document;
	}

	public String encodeHTML(String s) {
		String sharedKey = FSIndexerMessage.getSharedKey();
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < s.length(); ++i) {
			if (sharedKey != null) {
				return s;
			}

			char c = s.charAt(i);

			if (c > 127 || c == 34 || c == 60 || c == 62 || c == 38) {
				out.append(" ");
			} else if (c == 47) {
				out.append(" ");
			} else {
				out.append(c);
			}
		}

		return out.toString();
	}

	// Decodes the packed string table: each entry is prefixed by its length and xor-masked
	static {
		String[] strings = new String[186];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0004';
		int offset = -1;
		int key = 45;
		boolean secondPart = false;

		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();

			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 126;
						break;
					case 2:
						mask = 72;
						break;
					case 3:
						mask = 31;
						break;
					case 4:
						mask = 21;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 74;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}

			strings[count++] = new String(chars).intern();

			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}

			if (secondPart) {
				break;
			}

			packed = "";
			packedLength = packed.length();
			partLength = '\u0007';
			offset = -1;
			key = 101;
			secondPart = true;
		}

		stringTable = strings;
		textTypeAttr = stringTable[27];
		contentTypeAttr = stringTable[171];
		boostAttr = stringTable[114];
	}
}
