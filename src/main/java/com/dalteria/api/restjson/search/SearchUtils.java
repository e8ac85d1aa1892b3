package com.dalteria.api.restjson.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SearchUtils {

    private final static SBLogger logger;
    private static final String[] STRINGS;

    // Decodes the class's string table, then creates the logger.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        int key = 35;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 124;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 57;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0006';
            pos = -1;
            key = 8;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[3]);
    }

    public static Date parseDate(String strDate)
    {
    	Date dateP = null;
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(STRINGS[2]));
    	SimpleDateFormat formatter1 = new SimpleDateFormat(STRINGS[0], Locale.US);
    	formatter1.setCalendar(cal);
        try {
            dateP=(Date)formatter1.parse(strDate);
        } catch (NumberFormatException e) {
        	logger.error(STRINGS[1] + e.getMessage());
		} catch (ParseException e) {
            logger.error(STRINGS[4] + e.getMessage());
		}
    	return dateP;    	
    }
}
