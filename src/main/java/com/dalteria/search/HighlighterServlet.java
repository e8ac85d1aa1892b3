package com.dalteria.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import cpdetector.io.ASCIIDetector;
import cpdetector.io.CodepageDetectorProxy;
import cpdetector.io.JChardetFacade;
import cpdetector.io.ParsingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.regexp.RE;

/**
 * This servlet serves the content of an indexed document with
 * highlighting markup substituted into it.
 */

public class HighlighterServlet extends HttpServlet
{
    private static final long serialVersionUID = 1357650716730152646L;

    /**
     * Shared by all requests and null until init runs, so the handlers rely on the container
     * calling init first.
     */
    private CodepageDetectorProxy detector = null;


    @Override
    public void init() throws ServletException
    {
        // The proxy consults the detectors in the order they are added below.
        detector = CodepageDetectorProxy.getInstance();
        detector.add(new ParsingDetector(false));
        detector.add(JChardetFacade.getInstance());
        detector.add(ASCIIDetector.getInstance());

    }


    /**
     * GET and POST both delegate here, so they behave the same.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        doGetOrPost(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        doGetOrPost(request, response);
    }

    public void doGetOrPost(HttpServletRequest request, HttpServletResponse response)
    {
        // Fallback charset, used when detection returns null.
        String encoding = strings[31];

        try
        {

            String path = request.getParameter(strings[22]);
            String cid = request.getParameter(strings[26]);
            // A missing parameter jumps to the catch block, which forwards the request.
            if ((path == null)||(cid==null))
                throw new Exception();

            // A non-numeric cid makes parseInt throw, which also lands in the catch block.
            Collection collection = CollectionManager.getInstance().getCollection(Integer.parseInt(cid));
            if(collection ==null)
                throw new Exception();
            String docuid = collection.getDocumentUid(path);
            // An empty uid is treated as a failure.
            if(docuid.equals(""))
                throw  new Exception();
            String type = (String) collection.getDocumentStatus(docuid).get(strings[23]);
            type = toDocumentType(type);
            String documentType = type;
            // Any other mapped type returns here without writing a body or forwarding.
            if (documentType.equals(strings[7]))
            {
                response.setContentType(strings[24]);
                // From here documentType holds text taken from the path, and the first
                // substitution inserts that text.
                documentType = StringUtils.substringBeforeLast(path, "") + "";
            } else
                return;

            // Lowercasing makes the prefix test case-insensitive. A matching path is fetched as a
            // URL, and anything else is read as a file.
            if (path.toLowerCase().startsWith(strings[17]) || (path.toLowerCase().startsWith(strings[19])))
            {
                URL url = new URL(path);

                // Detection reads the resource, and openStream below reads it again.
                Charset charset = detector.detectCodepage(url);
                if (charset != null)
                    encoding = charset.name();

                InputStream in = url.openStream();
                String file = IOUtils.toString(in, encoding);
                IOUtils.closeQuietly(in);
                // The request URL, cut before the last occurrence of a fixed separator, is
                // inserted into the rewritten content.
                String server = StringUtils.substringBeforeLast(request.getRequestURL().toString(), strings[18]);
                RE re = new RE(strings[21]);
                // Flag 0 replaces every match, not only the first.
                file = re.subst(file, strings[25]+documentType+strings[20]+server + strings[29], 0);

                RE re2 = new RE(strings[27]);
                // This pattern runs on the output of the first substitution, so swapping the two
                // would change what it matches.
                file = re2.subst(file, strings[28], 0);
                PrintWriter out = response.getWriter();
                out.write(file);
                out.close();
            } else {
                // Same pipeline as the URL branch, except that the content comes from the
                // filesystem.
                File file = new File(path);

                Charset charset = detector.detectCodepage(file.toURL());
                if (charset != null)
                    encoding = charset.name();

                InputStream in = new FileInputStream(file);
                String fileStr = IOUtils.toString(in, encoding);
                IOUtils.closeQuietly(in);
                String server = StringUtils.substringBeforeLast(request.getRequestURL().toString(), strings[18]);
                RE re = new RE(strings[21]);
                fileStr = re.subst(fileStr, strings[25]+documentType+strings[20]+server + strings[29], 0);

                RE re2 = new RE(strings[27]);
                fileStr = re2.subst(fileStr, strings[28], 0);
                PrintWriter out = response.getWriter();
                out.write(fileStr);
                out.close();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // Errors from the forward are swallowed.
                request.getRequestDispatcher(strings[30]).forward(request, response);
            } catch (ServletException e) {

            } catch (IOException e) {

            }
        }
    }

/**
 * The first exact match wins. Two different inputs map to the same result, and an unmatched type
 * gives the empty string.
 */
private String toDocumentType(String type)
{
      String documentType="";
    if(type.equals(strings[1]))
        documentType=strings[7];
    else if(type.equals(strings[3]))
        documentType=strings[10];
    else if(type.equals(strings[11]))
        documentType=strings[15];
    else if(type.equals(strings[12]))
        documentType=strings[4];
    else if(type.equals(strings[0]))
        documentType=strings[15];
    else if(type.equals(strings[13]))
        documentType=strings[14];
    else if(type.equals(strings[5]))
        documentType=strings[6];
    else if(type.equals(strings[8]))
        documentType=strings[9];
    else if(type.equals(strings[16]))
        documentType=strings[2];
    return documentType;
}

	/**
	 * Holds every literal the class uses, addressed by fixed index and filled once when the class
	 * loads.
	 */
	private static final String[] strings;
	static {
		// each entry is decoded by XOR with a repeating five-value key
		String[] encoded = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		int[] key = { 121, 118, 23, 56, 62 };
		String[] temp = new String[encoded.length];

		for (int offset = 0; offset < encoded.length; offset++) {
			char[] chars = encoded[offset].toCharArray();
			for (int i=0; i<chars.length; i++) {
				// Key index i % 5 cycles, so the character at position 7 uses key[2], which is 23.
				// XOR with the same key value undoes itself.
				chars[i] ^= key[i % 5];
			}
			temp[offset] = (new String(chars)).intern();
		}
		// The field is assigned only after every entry has been decoded.
		strings = temp;
	}
}
