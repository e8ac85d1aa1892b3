/*
 * Extracts plain text and document properties from a binary PowerPoint file read from a URL or an
 * open stream. A constructor stores the source and calls load, which runs a POIFSReader over it to
 * fill a POIFSListener; that listener later answers the title, keywords, description and author
 * methods. parseContent gets a stream through openStream, and extractText walks one named POIFS
 * document byte by byte. It decodes record headers, calls handleRecordType for container records
 * and calls appendByte for body bytes, which in turn may call appendString. These methods share
 * their parse state through instance fields, and stream names, charsets and log text come from
 * stringTable, built in the static initializer.
 */
package com.dalteria.parser.ppt;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;
import com.dalteria.util.PPTUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.HexDump;

public class PPTDocumentParser implements DocumentParser
{
	/**
	 * Capacity of byteBuffer; appendByte stops collecting once byteCount reaches it, so a text
	 * record body longer than 8192 bytes is cut off.
	 */
	private final static int BUFFER_SIZE = 8192;
	private char[] charBuffer = new char[128];
	/**
	 * Holds the body bytes of the current text record and is cleared at each record's first body
	 * byte.
	 */
	private byte[] byteBuffer = new byte[BUFFER_SIZE];
	private int byteCount = 0;
	/**
	 * Set by handleRecordType to 1 after type 0xFF0, or after type 13 unless the previous handled
	 * type was 17, and to 0 otherwise; appendByte ignores bytes while it is 0.
	 */
	private int state = 0;
	/**
	 * Stays 0 until the first record of type 1006; from then on each further 1006 record adds a
	 * newline.
	 */
	private int newlineState = 0;
	private int lastRecordType = 0;
	/**
	 * Output buffer; extractText replaces it on each call, and handleRecordType, appendByte and
	 * appendString append to it.
	 */
	private StringBuffer text = new StringBuffer();
	private URL url;
	private String charSet;
	private boolean ready = true;
	static boolean debug = false;
	private POIFSListener listener = null;
	private Properties headers = new Properties();
	/**
	 * When set, openStream returns this stream instead of opening the URL.
	 */
	private InputStream input;

	private static SBLogger logger;

	/**
	 * Constructor.Sets the URL and loads the document.
	 * 
	 * @param in URL
	 */
	public PPTDocumentParser(final URL in)
	{
		try
		{
			url = in;
			charSet = null;
			// url must be set before load, because load reads through openStream.
			load();
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Constructor.Sets the URL and loads the document.
	 * 
	 * @param in URL
	 * @param charSet String
	 */
	public PPTDocumentParser(final URL in, final String charSet)
	{
		try
		{
			url = in;
			this.charSet = charSet;
			load();
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Reads from an already open stream, so neither load nor openStream opens a URL.
	 */
	public PPTDocumentParser(final InputStream inputStream, final String charSet)
	{
		try
		{
			input = inputStream;
			this.charSet = charSet;
			load();
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Constructor.Sets the URL and loads the document.
	 * 
	 * @param in URL
	 * @param charSet String
	 */
	public PPTDocumentParser(final URL in, final String charSet, final Properties headers)
	{
		try
		{
			url = in;
			this.charSet = charSet;
			// These headers replace the empty default and are sent as request properties by
			// openStream.
			this.headers = headers;
			load();
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Returns the text content of the document.
	 * 
	 * @return String
	 * @throws IOException
	 */
	@Override
	public String parseContent() throws IOException
	{
		String s = "";
		try
		{
			// Any failure while opening or parsing leaves s empty, so callers get an empty string
			// instead of an exception.
			s = extractText(openStream());
		}
		catch(Exception e)
		{
		}
		s = s.trim(); // remove unwanted white spaces at the end
		return s;
	}

	/**
	 * Returns the title of the document.
	 * 
	 * @return title String
	 * @throws IOException If there is an error.
	 */
	@Override
	public String parseTitle() throws IOException
	{
		final String name = listener.getTitle();
		// The listener's title is turned into bytes with the platform default charset and decoded
		// again with charSet, so the result depends on both.
		final String nameText = new String(name.getBytes(),charSet);
		return nameText;
	}

	@Override
	public String parseKeywords() throws IOException
	{
		final String name = listener.getKeywords();
		final String nameText = new String(name.getBytes(),charSet);
		return nameText;
	}

	/**
	 * Returns the description of the document.
	 * 
	 * @return description String
	 * @throws IOException If there is an error.
	 */
	@Override
	public String parseDescription() throws IOException
	{
		final String name = listener.getDescription();
		final String text = new String(name.getBytes(),charSet);
		return text;
	}

	private String extractText(final InputStream stream) throws Exception
	{
		final byte[] record = new byte[16];
		text = new StringBuffer();
		int version = 0, type = 0, checkType = 0, size = 0, recordLength = 0, counter = 0;

		final POIFSFileSystem poiFileSystem = new POIFSFileSystem(stream);
		// Text is read only from the POIFS document named by stringTable[6]; try-with-resources
		// closes it.
		try (final DocumentInputStream inputStream = poiFileSystem.createDocumentInputStream(stringTable[6]))
		{
			// One byte per iteration; counter is the byte's position in the current record, 0 to 7
			// for the header and 8 upward for the body.
			while(inputStream.read(record,0,1) > 0)
			{
				if(debug)
				{
					if(counter == 0)
					{
						logger.info(stringTable[10]);
						logger.info(stringTable[15]+ counter);
					}
				}
				// Record header: 2 bytes version/instance, 2 bytes type, 4 bytes length
				if(counter == 0)
				{
					type = PPTUtils.getU8(record,0);
					checkType = 0;
					size = 0;
					// Placeholder until the real size is known at counter 7; with 80, the end
					// check needs counter 87, so it can't fire while the header is read.
					recordLength = 80;
					if(debug)
					{
						final String typeStr = HexDump.toHex(type);
						logger.info(stringTable[8]+ typeStr);
					}
				}
				else if(counter == 1)
				{
					// Bytes 0 and 1 combine low byte first; the low 4 bits become version and the
					// rest stays in type. Example: bytes 0x0F, 0x00 give 0x000F, so version 0xF
					// and type 0.
					type |= record[0] << 8;
					if(debug)
					{
						final String typeStr = HexDump.toHex(type);
						logger.info(stringTable[13]+ typeStr);
					}

					version = type & 0x0000000F;
					if(debug)
					{
						final String typeStr = HexDump.toHex(version);
						logger.info(stringTable[17]+ typeStr);
					}

					type >>= 4;
					if(debug)
					{
						final String typeStr = HexDump.toHex(type);
						logger.info(stringTable[13]+ typeStr);
					}
				}
				else if(counter == 2)
				{
					checkType = PPTUtils.getU8(record,0);
					if(debug)
					{
						final String typeStr = HexDump.toHex(checkType);
						logger.info(stringTable[5]+ typeStr);
					}
				}
				else if(counter == 3)
				{
					// Bytes 2 and 3 form the record type, low byte first; bytes 0xA0, 0x0F give
					// 0x0FA0, which is 4000, a type that appendByte collects.
					checkType = (int)(checkType | (record[0] << 8) & 0x00000FFF);
					if(debug)
					{
						final String typeStr = HexDump.toHex(checkType);
						logger.info(stringTable[7]+ typeStr);
					}
				}
				else if(counter == 4)
				{
					size = PPTUtils.getU8(record,0);
					if(debug)
					{
						final String typeStr = HexDump.toHex(size);
						logger.info(stringTable[1]+ typeStr);
					}
				}
				else if(counter == 5)
				{
					// size is built low byte first from bytes 4 to 7; for example 0x10, 0, 0, 0
					// gives 16.
					size |= record[0] << 8;
					if(debug)
					{
						final String typeStr = HexDump.toHex(size);
						logger.info(stringTable[11]+ typeStr);
					}
				}
				else if(counter == 6)
				{
					size |= record[0] << 16;
					if(debug)
					{
						final String typeStr = HexDump.toHex(size);
						logger.info(stringTable[11]+ typeStr);
					}
				}
				else if(counter == 7)
				{
					size |= record[0] << 24;
					recordLength = size;
					if(debug)
					{
						final String typeStr = HexDump.toHex(size);
						logger.info(stringTable[11]+ typeStr);
					}

					if(debug)
					{
						final String typeStr = HexDump.toHex(recordLength);
						logger.info(stringTable[14]+ typeStr);
					}

					// A container record: handle its type and read on into its children
					if(version == 0xF)
					{
						if(debug)
						{
							logger.info(stringTable[0]);
						}
						handleRecordType(checkType);
						// With -1, the counter++ below starts the next header at 0, so a
						// container's body is parsed as its children's headers and bodies instead
						// of being skipped.
						counter = -1;
					}
				}

				if(counter > 7)
				{
					// Passes the record type, this byte's zero-based body offset and the last body
					// offset; appendByte finishes a string at the last offset.
					appendByte(checkType,counter - 8,recordLength - 1,record[0]);
					// A space follows every body byte, whatever appendByte did with it.
					text.append(" ");
				}

				// Last byte of the record body: the next byte starts a new header
				if(counter == recordLength + 7)
				{
					// A record with size 0 ends right at counter 7, so the next byte is read as a
					// new header.
					counter = 0;
					continue;
				}

				counter++;
			}
		}
		return text.toString();

	}

	private void load()
	{
		try
		{
			// The listener is assigned before reading, so a failed read still leaves a listener
			// for the property getters.
			listener = new POIFSListener();
			final POIFSReader reader = new POIFSReader();
			// Only the POIFS document named by stringTable[19] is passed to the listener.
			reader.registerListener(listener,stringTable[19]);
			// openStream keeps the stream it returns in input, so parseContent later gets this
			// same stream object back.
			reader.read(openStream());
		}
		catch(Exception e)
		{
			return;
		}

	}

	/**
	 * Called only for container records; the state and lastRecordType it sets decide whether
	 * appendByte keeps the bytes of the child records that follow.
	 */
	void handleRecordType(int type)
	{
		if(debug)
		{
			logger.info(stringTable[4]);
			final String typeStr = HexDump.toHex(type);
			logger.info(stringTable[12]+ typeStr);
		}
		if(type == 1006)
		{
			// Example: the first 1006 record only sets newlineState to 1; the second and every
			// later one appends a newline to text.
			if(this.newlineState > 0)
			{
				text.append("\n");
				this.newlineState = 1;
			}
			else
			{
				this.newlineState = 1;
			}
		}

		switch(type)
		{
			case 13:
				if(this.lastRecordType == 17)
				{
					this.state = 0;
					this.lastRecordType = type;
					return;
				}
				this.state = 1;
				this.lastRecordType = type;
				return;
			case (int)0xFF0:
				this.state = 1;
				this.lastRecordType = type;
				return;
			default:
				this.state = 0;
				this.lastRecordType = type;
				return;
		}
	}

	/**
	 * By position, the parameters are the record type, this byte's body offset, the last body
	 * offset and the byte itself.
	 */
	void appendByte(final int length, final int read, final int firstByte, final byte secondByte)
	{
		if(byteCount >= BUFFER_SIZE)
		{
			return;
		}

		if(state == 0)
		{
			return;
		}

		if(read == 0)
		{
			// Body offset 0 starts a new record, so the buffer is zeroed and byteCount reset,
			// dropping bytes left from an earlier record.
			for(int i = 0; i < byteBuffer.length; i++)
			{
				byteBuffer[i] = 0;
				byteCount = 0;
			}
		}

		switch(length)
		{
			// Bodies of types 4000 and 4026 are buffered and passed to appendString at their last
			// body byte. Example: a 4-byte body has offsets 0 to 3, and appendString runs at
			// offset 3 with count 4.
			case 4000:
				byteBuffer[byteCount++] = secondByte;
				if(read != firstByte)
				{
					return;
				}
				appendString(byteBuffer,byteCount);
				return;
			case 4008:
				byteBuffer[byteCount++] = secondByte;
				if(read != firstByte)
				{
					return;
				}
				try
				{
					// Type 4008 bodies are decoded with the charset named by stringTable[22] and,
					// when not empty, written after a newline and followed by stringTable[18].
					final String str = new String(byteBuffer,0,byteCount,stringTable[22]);
					if(str.length() > 0)
					{
						text.append("\n");
						text.append(str);
						text.append(stringTable[18]);
						if(debug)
						{
							logger.info(stringTable[16]+ str);
						}
					}
				}
				catch(UnsupportedEncodingException uee)
				{
					logger.errorWithClassInfo("",uee,false,PPTDocumentParser.class);
				}
				return;
			case 4026:
				byteBuffer[byteCount++] = secondByte;
				if(read != firstByte)
				{
					return;
				}
				appendString(byteBuffer,byteCount);
				return;
			default:
				return;
		}
	}

	/**
	 * Decodes count * 2 bytes from the start of stringBytes with the charset named by
	 * stringTable[20] and adds the result on its own line; an unsupported charset or an
	 * all-whitespace result adds nothing.
	 */
	void appendString(final byte[] stringBytes, final int count)
	{
		String paragraph = null;
		try
		{
			paragraph = new String(stringBytes,0,count * 2,stringTable[20]);
		}
		catch(UnsupportedEncodingException uee)
		{
		}
		if(debug)
		{
			logger.info(stringTable[21]+ paragraph);
		}
		if(paragraph == null)
		{
			return;
		}
		if(paragraph.trim().length() > 0)
		{
			text.append("\n");
			text.append(paragraph);
			text.append("\n");
		}
	}

	private InputStream openStream() throws IOException
	{
		if(input == null)
		{
			// Opens the URL only when no stream is set, copying every header as a request
			// property; input keeps the stream, so later calls return it.
			final URLConnection connection = url.openConnection();
			final Enumeration e = headers.propertyNames();
			while(e.hasMoreElements())
			{
				final String key = (String)e.nextElement();
				connection.setRequestProperty(key,headers.getProperty(key));
			}
			input = connection.getInputStream();
		}
		return input;
	}

	public static void main(final String args[])
	{
		try
		{

			final URL lUrl = new URL(stringTable[2]);
			final PPTDocumentParser lPPTParser = new PPTDocumentParser(lUrl,stringTable[9]);
			// debug is switched on only after construction, so logging starts with the parse calls
			// below.
			debug = true;
			logger.info(lPPTParser.parseTitle());
			logger.info(lPPTParser.parseDescription());
			logger.info(lPPTParser.parseContent());
		}
		catch(Exception e)
		{
			logger.errorWithClassInfo("",e,false,PPTDocumentParser.class);
		}
	}

	/** Do nothing */
	@Override
	public void setProperty(final Properties prop)
	{
		return;
	}

	@Override
	public ArrayList parseCategory() throws IOException
	{
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException
	{
		return null;
	}

	@Override
	public String parseAuthor() throws IOException
	{
		return this.listener.getAuthor();
	}

	@Override
	public String parseSubject() throws IOException
	{
		// The subject reuses the listener's description.
		return this.listener.getDescription();
	}

	@Override
	public void close()
	{
	}
	
	@Override
	public String parseCanonicalTags() {
		return null;
	}
	
	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}


/**
 * Kept and returned by the two static accessors; the static initializer only resets it to null.
 */
private static String[] cachedStrings = null;
public static void setCachedStrings(String[] cache) { cachedStrings = cache; }
public static String[] getCachedStrings() { return cachedStrings; }
private static final String[] stringTable;
/**
 * Builds stringTable in two passes over length-prefixed data, XORing each character with dx ^ i,
 * where i cycles through seven constants by position in the entry. The first pass uses dx 73 and a
 * first length of 9, the second dx 34 and a first length of 7, and each entry is interned.
 */
static
{
	final String[] strings = new String[23];
	int count = 0;
	String s = "";
	int sLength = "".length();
	int opad = '\t';
	int sx = -1;
	int dx = 73;
	boolean lastPart = false;
	setCachedStrings(null);
	while(true)
	{
		sx++;
		final char[] destarray = s.substring(sx,sx + opad).toCharArray();
		for(int j = 0; j < destarray.length; j++)
		{
			int i;
			switch(j % 7)
			{
				case 0: i = 0x38; break;
				case 1: i = 0x36; break;
				case 2: i = 0x27; break;
				case 3: i = 0x13; break;
				case 4: i = 0x48; break;
				case 5: i = 0x7a; break;
				default: i = 3;
			}
			destarray[j] = (char)(destarray[j] ^ (dx ^ i));
		}
		strings[count++] = new String(destarray).intern();

		// each entry is preceded by its length
		sx += opad;
		if(sx < sLength)
		{
			opad = s.charAt(sx);
			continue;
		}
		if(lastPart)
		{
			break;
		}

		// the table is stored in two parts with different keys
		s = "";
		sLength = "".length();
		opad = 7;
		sx = -1;
		dx = 34;
		lastPart = true;
	}
	stringTable = strings;
	// The logger is created last because its name comes from stringTable[3].
	logger = LogManager.getLogger(stringTable[3]);
}
}
