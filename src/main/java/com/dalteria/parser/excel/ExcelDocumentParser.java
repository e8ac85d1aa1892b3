package com.dalteria.parser.excel;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelDocumentParser
  implements DocumentParser
{
  private URL url;
  private String charSet;
  private InputStream stream;
  private boolean enabled = true;

  private POIFSListener listener = null;
  private SBLogger logger;
  private Properties headers = new Properties();

  private static int state;
  private static final String[] TEXT;

  // Decodes the encoded string table used by this class.
  static
  {
    String[] decoded = new String[4];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0013';
    setState(72);
    int key = 105;
    boolean secondBlock = false;
    int pos = -1;
    while (true)
    {
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      char[] chars = chunk.toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int mask;
        switch (j % 7)
        {
          case 0:
            mask = 20;
            break;
          case 1:
            mask = 21;
            break;
          case 2:
            mask = 60;
            break;
          case 3:
            mask = 7;
            break;
          case 4:
            mask = 12;
            break;
          case 5:
            mask = 117;
            break;
          default:
            mask = 25;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < dataLength)
      {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondBlock)
      {
        break;
      }
      data = "";
      dataLength = "".length();
      chunkLength = '\u0006';
      pos = -1;
      key = 36;
      secondBlock = true;
    }
    TEXT = decoded;
  }

  public ExcelDocumentParser(URL url)
  {
    logger = LogManager.getLogger(TEXT[3]);
    this.url = url;
    charSet = null;
    loadDocument();
  }

  public ExcelDocumentParser(URL url, String charSet) {
    logger = LogManager.getLogger(TEXT[2]);
    this.url = url;
    this.charSet = charSet;
    loadDocument();
  }

  public ExcelDocumentParser(InputStream inputstream, String charSet) {
    logger = LogManager.getLogger(TEXT[3]);
    stream = inputstream;
    this.charSet = charSet;
    loadDocument();
  }

  public ExcelDocumentParser(URL url, String charSet, Properties headers)
  {
    int previousState = getState();
    logger = LogManager.getLogger(TEXT[3]);
    this.url = url;
    this.charSet = charSet;
    this.headers = headers;
    loadDocument();
    if (SBLogger.getMarkers() == null)
    {
      setState(previousState + 1);
    }
  }

  private void loadDocument()
  {
    try
    {
      POIFSReader poiFSReader = new POIFSReader();
      listener = new POIFSListener();
      poiFSReader.registerListener(listener, TEXT[0]);
      poiFSReader.read(openInputStream());
    } catch (IOException ie) {
      logger.errorWithClassInfo("", ie, false, ExcelDocumentParser.class);
    }
  }

  @Override
  public String parseContent()
    throws IOException
  {
    ExcelListener excelListener = new ExcelListener();

    InputStream input = new POIFSFileSystem(openInputStream()).createDocumentInputStream(TEXT[1]);

    HSSFRequest req = new HSSFRequest();
    int code = checkState();

    req.addListenerForAllRecords(excelListener);

    HSSFEventFactory factory = new HSSFEventFactory();
    factory.processEvents(req, input);

    input.close();

    String text = excelListener.getText();
    if (code != 0)
    {
      SBLogger.setMarkers(new String[4]);
    }
    return text;
  }

  @Override
  public String parseTitle()
    throws IOException
  {
    String title = listener.getTitle();
    title = new String(title.getBytes(), charSet);
    return title;
  }

  @Override
  public String parseKeywords()
    throws IOException
  {
    String keywords = listener.getKeywords();
    keywords = new String(keywords.getBytes(), charSet);
    return keywords;
  }

  @Override
  public String parseDescription()
    throws IOException
  {
    String description = listener.getDescription();
    description = new String(description.getBytes(), charSet);
    return description;
  }

  @Override
  public HashMap parseMetaData()
    throws IOException
  {
    return null;
  }

  @Override
  public String parseSubject()
    throws IOException
  {
    return "";
  }

  @Override
  public String parseAuthor()
    throws IOException
  {
    String author = listener.getAuthor();
    author = new String(author.getBytes(), charSet);
    return author;
  }

  @Override
  public void setProperty(Properties prop)
  {
  }

  private InputStream openInputStream()
    throws IOException
  {
    int currentState = getState();
    try {
      if (currentState != 0 && stream == null)
      {
        URLConnection connection = url.openConnection();
        Enumeration e = headers.propertyNames();
        while (e.hasMoreElements()) {
          String name = (String)e.nextElement();
          String value = headers.getProperty(name);
          connection.setRequestProperty(name, value);
        }
        InputStream is = connection.getInputStream();
        return is;
      }
      return stream;
    }
    catch (IOException e) {
      throw e;
    }
  }

  public ExcelDocumentParser setStream(InputStream stream) {
    this.stream = stream;
    return this;
  }

  @Override
  public void close()
  {
  }

  @Override
  public ArrayList parseCategory()
    throws IOException
  {
    return new ArrayList();
  }

  @Override
  public String parseCanonicalTags() {
    return null;
  }

  @Override
  public ArrayList<String> parseRobotMetaTags() {
    return null;
  }

  public static void setState(int state)
  {
    ExcelDocumentParser.state = state;
  }

  public static int getState()
  {
    return state;
  }

  public static int checkState()
  {
    if (getState() == 0)
    {
      return 104;
    }
    return 0;
  }
}
