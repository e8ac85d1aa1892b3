/*
 * Collects a document's title, subject, keywords and author from the summary property stream that
 * a POI event reader passes to processPOIFSReaderEvent. The values are kept in fields for later
 * reads through the getters. Until an event parses, every field stays null. Each getter then
 * checks RecursiveMetadataParser's shared value to decide whether a null field comes back as null
 * or as an empty string.
 */
package com.dalteria.parser;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hpsf.NoPropertySetStreamException;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class POIFSListener implements POIFSReaderListener {

    private String title;
    private String description;
    private String keywords;
    private String author;
    private SBLogger logger = LogManager.getLogger(LOGGER_NAME);
    private static final String LOGGER_NAME = "".intern();

    /**
     * Each event overwrites all four fields, so the last stream that parses wins. If the stream
     * holds some other kind of property set, the cast throws ClassCastException, which the final
     * catch logs, leaving earlier values untouched.
     */
    @Override
    public void processPOIFSReaderEvent(POIFSReaderEvent event) {
		InputStream is = null;
		PropertySet ps = null;
		try {
		    is = event.getStream();
		    ps = PropertySetFactory.create(is);
		    SummaryInformation si = (SummaryInformation) ps;
		    title = si.getTitle();
		    keywords = si.getKeywords();
		    description = si.getSubject();
		    author = si.getAuthor();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, POIFSListener.class);
		} catch (NoPropertySetStreamException e) {
			logger.errorWithClassInfo("", e, false, POIFSListener.class);
		} catch(Exception ex) {
            logger.errorWithClassInfo("", ex, false, POIFSListener.class);
        }
    }

    /**
     * With a non-null shared value, a missing title comes back as a new empty String rather than
     * null. With a null shared value, the field is returned as it is, possibly null. The other
     * three getters follow the same rule.
     */
    public String getTitle() {
        String startIndex = RecursiveMetadataParser.getSharedValue();
        if(startIndex != null) {
            if(title == null)
                return new String();
            else return title;
        }
        else
            return title;
        
    }

    public String getAuthor() {
        String startIndex = RecursiveMetadataParser.getSharedValue();
        if(startIndex != null) {
            if(author == null)
                return new String();
            else return author;
        }
        else
            return author;

    }

    public String getDescription() {
        String startIndex = RecursiveMetadataParser.getSharedValue();
        if(startIndex != null) {
            if(description == null)
                return new String();
            else return description;
        }
        else
            return description;
    }

    public String getKeywords() {
        String startIndex = RecursiveMetadataParser.getSharedValue();
        if(startIndex != null) {
            if(keywords == null)
                return new String();
            else return keywords;
        }
        else
            return keywords;
    }


}
