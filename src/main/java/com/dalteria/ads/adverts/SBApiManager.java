/*
 * Builds XML documents that add an advertisement to a remote index or remove one, and posts them
 * through a REST request to one of two fixed URLs. The single shared instance is created once,
 * after every string the methods need has been decoded in the static block. Both public methods
 * start from the same keyed root element, add one child element, and hand the result to the
 * sending method. That method serializes the document, sends it, reads a numeric status and a
 * message from the XML reply, and turns any failure into an ApplicationException.
 */
package com.dalteria.ads.adverts;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adapter.DalteriaRestRequest;
import com.dalteria.index.ConfigFile;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Communication API for DalteRia.
 **/
public class SBApiManager {

    private static final Logger logger;

    /**
     * Created eagerly in the static initializer; the constructor is private, so this is the only
     * instance.
     */
    private static final SBApiManager sharedInstance;

    private static final String indexUrl;
    private static final String deleteUrl;

    /**
     * Positional lookup table: every method reads entries by index, so inserting or reordering
     * entries silently changes element names, attributes and log text.
     */
    private static final String[] strings;

    // String literals are stored encoded and decoded when the class is loaded.
    static {
        deleteUrl = decode("");
        indexUrl = decode("");
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        logger = Logger.getLogger(SBApiManager.class);
        // Assigned last so that the strings and logger are already set before any instance method
        // can run.
        sharedInstance = new SBApiManager();
    }

    /**
     * XORs each character with a key that cycles through five values by position, so applying it
     * again restores the input. An empty input yields an empty result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, character index 7 gives 7 % 5 = 2 and so is XORed with 70.
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so that equal decoded values share one String instance.
        return new String(chars).intern();
    }

    public static SBApiManager getInstance() {
        return sharedInstance;
    }

    private SBApiManager() {
    }

    /**
     * Sends the advertisement to the index as an XML document.
     */
    public void indexAdvertisement(Advertisement advertisement) throws ApplicationException {

        logger.debug(strings[13] + advertisement.getTitle() + strings[20] + advertisement.getUid());
        Document d = createDocument2();
        Element doc = d.getRootElement().addElement(strings[2]);
        doc.addAttribute(strings[4], strings[1]);
        // One keyword source type sends the keywords inline as element text; any other type
        // instead sends a keywords URL, with the advert URL moved to a separate attribute and a
        // fixed marker value.
        if (advertisement.getKeywordsFieldType().equals(strings[10])) {
            doc.addAttribute(strings[8], advertisement.getUrl());
            doc.addElement(strings[15]).setText(advertisement.getKeywords());
        } else {
            doc.addAttribute(strings[8], advertisement.getKeywordsUrl());
            doc.addAttribute(strings[19], advertisement.getUrl());
            doc.addAttribute(strings[15], strings[6]);
        }
        // A new formatter is built on every call, so no formatter is shared between calls on the
        // singleton; its time zone is fixed so output does not depend on the server's default
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(strings[22]);
        dateFormat.setTimeZone(TimeZone.getTimeZone(strings[14]));
        Element dateUseElem = doc.addElement(strings[17]);
        String dateUse = strings[12];
        if (advertisement.isUseDates()) {
            dateUse = strings[24];
        }
        dateUseElem.setText(dateUse);
        // Start and expiry are epoch milliseconds, converted to Date only for formatting.
        doc.addElement(strings[23]).setText(dateFormat.format(new Date(advertisement.getStartDate())));
        doc.addElement(strings[21]).setText(dateFormat.format(new Date(advertisement.getExpiryDate())));
        // Priority is written here and again under a second element name below.
        doc.addElement(strings[16]).setText(String.valueOf(advertisement.getPriority()));
        // Round-tripping through long normalizes the uid, so "007" is sent as "7". A non-numeric
        // uid throws NumberFormatException before anything is sent.
        doc.addElement(strings[0]).setText(Long.toString(Long.parseLong(advertisement.getUid())));
        // Descriptions that are empty or only whitespace are left out entirely.
        if (!advertisement.getDescription().trim().equals("")) {
            doc.addElement(strings[9]).setText(String.valueOf(advertisement.getDescription()));
        }
        doc.addElement(strings[5]).addAttribute(strings[18], "").setText(String.valueOf(advertisement.getTitle()));
        // The image URL element is only added for one advertisement type.
        if (advertisement.getType().equals(strings[11])) {
            doc.addElement(strings[25]).setText(String.valueOf(advertisement.getImageUrl()));
        }
        doc.addElement(strings[7]).setText(String.valueOf(advertisement.getPriority()));
        sendDocument(d, indexUrl);

    }

    /**
     * Removes the an advertisement document from the index.
     */
    public void removeAdvertisement(String uid) throws ApplicationException {
        logger.debug(strings[3] + uid);
        Document d = createDocument2();
        // The uid is passed through as given here, without the numeric normalization that indexing
        // applies.
        d.getRootElement().addElement(strings[2]).addAttribute(strings[4], strings[1]).addAttribute(strings[0], uid);
        sendDocument(d, deleteUrl);
    }

    private static SAXReader createReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // External entities and external DTD loading are turned off before the server reply is
            // parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Wrapped so that the caller's existing DocumentException handling also covers reader
            // setup.
            throw new DocumentException(e.getMessage(), e);
        }
        return reader;
    }

    /**
     * Every request shares this root element, which carries the configured API key as an
     * attribute.
     */
    private Document createDocument2() throws ApplicationException {
        Document document = null;
        try {
            document = DocumentFactory.getInstance().createDocument();

            Element collection = document.addElement(strings[26]);
            collection.addAttribute(strings[27], ConfigFile.getApiKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Sends the XML document to the given URL and checks the status code in the XML response.
     *
     * @throws com.dalteria.ApplicationException
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void sendDocument(Document doc, String url) throws ApplicationException {

        try {

            OutputFormat format = new OutputFormat();
            // The encoding is set on the writer's output format, which writes it into the XML
            // declaration of the serialized string.
            format.setEncoding(strings[39]);
            StringWriter out = new StringWriter();
            XMLWriter xmlOut = new XMLWriter(out, format);
            xmlOut.write(doc);
            xmlOut.flush();
            String xml = out.toString();
            String errorPrefix = strings[34];
            try {
                DalteriaRestRequest request = new DalteriaRestRequest(url, xml);
                logger.debug(strings[36] + url + strings[29] + xml);
                try {
                    String result = request.send();
                    logger.debug(strings[30]);
                    Document parsedDoc = createReader().read(new StringReader(result));
                    // Only the first child with each name is read. A reply missing either element,
                    // or with a non-numeric status, raises an unchecked exception that is not
                    // wrapped in ApplicationException.
                    Element statusElem = (Element) parsedDoc.getRootElement().elementIterator(strings[35]).next();
                    int status = Integer.parseInt(statusElem.getText());
                    Element msgElem = (Element) parsedDoc.getRootElement().elementIterator(strings[31]).next();
                    String message = msgElem.getText();
                    // The reply is accepted only for status 100, 200 or 201. Any other code, for
                    // example 404, is logged and thrown together with the server's message.
                    if (status == 100 || status == 200 || status == 201) {
                        logger.debug(strings[32] + message);
                    } else {
                        errorPrefix += strings[38] + message;
                        logger.error(errorPrefix);
                        throw new ApplicationException(errorPrefix, message);
                    }
                } catch (IOException e) {
                    String message = strings[37] + e.getMessage();
                    logger.error(errorPrefix + strings[38] + message);
                    throw new ApplicationException(errorPrefix, message);
                }
            } catch (DocumentException e) {
                errorPrefix += strings[33];
                logger.error(errorPrefix, e);
                throw new ApplicationException(errorPrefix, e.getMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            String message = strings[28];
            logger.error(message, e);
            throw new ApplicationException(null, message);
        }
    }

}
