/*
 * Serves a file from disk, named by a request parameter, once the collection chosen by a second
 * parameter holds a document for that path. GET and POST both run doGetOrPost. A path that starts
 * with either of two prefixes and is indexed gets a redirect. Any other path is streamed with a
 * content type mapped from the collection's document type. Failures after the encoding step are
 * logged and forwarded to a fixed target. Parameter names, prefixes, types and header texts all
 * come by index from the static strings table.
 */
package com.dalteria.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet {

	private static final long serialVersionUID = 1357650716730152646L;
    
    /*  
     Method init   
      Return void  
      Throws ServletException  
     Description  
     Initialize the servlet  
     */
	@Override
	public void init() throws ServletException {
		
	}

	/* Method doPost */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	/* Method doGet */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	/*  
	 Method doGetOrPost  
	  Params req of type HttpServletRequest  
	   Params res of type HttpServletResponse  
	    Return void  
	    Description  
	    Implementation of get method of java servlets  
	     */
	public void doGetOrPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			// The encoding must be set before any parameter is read, or the container may already
			// have decoded the parameters with its default.
			req.setCharacterEncoding(strings[17]);
			res.setCharacterEncoding(strings[17]);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			// If this parameter is absent, startsWith throws NullPointerException, which the outer
			// catch turns into the forward.
			String filepath = req.getParameter(strings[24]);
			// The redirect branch uses the trimmed path, but the streaming branch below uses the
			// path exactly as sent.
			if ((filepath.startsWith(strings[21]) || filepath.startsWith(strings[25]))
					&& isIndexed(filepath.trim(), req.getParameter(strings[22]))) {
				res.sendRedirect(filepath.trim());
				return;
			}
			String collectionstr = req.getParameter(strings[22]);

			if (filepath != null && collectionstr != null) {
				Collection collection = CollectionManager.getInstance()
						.getCollection(Integer.parseInt(collectionstr));
				if (collection != null) {
					
					String documentid =  collection.getDocumentUid(filepath);
					
					System.out.println(documentid);
					String mimetype = "";
					String filename = "";

					// A missing or empty uid throws a bare Exception, only to route control to the
					// forward, as an unknown collection does.
					if (documentid == null || documentid.equals("")) {
						throw new Exception();
					}
					mimetype = getMimeType(collection.getDocumenttype(filepath));

					if(filename.equals("") || filename == null ){
						String[] splitbyslash = (filepath.split(""));
						if (splitbyslash.length > 1) {
							filename = filepath.split("")[filepath.split("").length - 1 ];
						}	else if (filepath.split(strings[19]).length > 1) {
							filename = filepath.split(strings[19])[filepath.split(strings[19]).length - 1 ];
						}	else {
							// This table entry is the name used when neither split yields more
							// than one part.
							filename = strings[20] ;
						}  
					}
					
					System.out.println(filename);
					res.setContentType(mimetype);
					// The header value is a fixed table prefix followed directly by the derived
					// filename.
					res.addHeader(strings[26], strings[23] + filename);

					ServletOutputStream o = res.getOutputStream();
					BufferedOutputStream out = new BufferedOutputStream(o);

					BufferedInputStream in = new BufferedInputStream(new FileInputStream(filepath));

					int nextByte;
					byte[] buf = new byte[1024];
					// read returns the count actually filled, so only that many bytes are written:
					// a 2500-byte file goes out as 1024, 1024, then 452.
					while ((nextByte = in.read(buf)) != -1) {
						out.write(buf, 0, nextByte);
					}
					
					// Closing the buffered stream flushes its last partial buffer to the servlet
					// output.
					out.close();

					in.close();
				} else {
					throw new Exception();
				}
			} else {
				throw new Exception();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// Errors from the forward are ignored, so nothing more is written for this
				// request.
				req.getRequestDispatcher(strings[18]).forward(req,
						res);
			} catch (ServletException e1) {

			} catch (IOException i) {

			}

		}
	}

	/* Method isIndexed: whether the collection holds a document at the url, the only pages it redirects to */
	private boolean isIndexed(String url, String collectionstr) {
		// A null collection string gives false without a lookup, while a non-numeric one throws to
		// the caller's catch.
		Collection collection = collectionstr == null ? null
				: CollectionManager.getInstance().getCollection(Integer.parseInt(collectionstr));
		return collection != null && collection.getDocumentUid(url) != null;
	}

	/**
	 * Compares the type against table entries in order, and the first match wins. Two different
	 * entries map to the same content type, and an unmatched type yields an empty string.
	 */
	private String getMimeType(String extension) {
		String mime ="";
		if (extension.equals(strings[15])) {
			mime = strings[2];
		} else if (extension.equals(strings[8])) {
			mime = strings[4];
		} else if (extension.equals(strings[13])) {
			mime = strings[3];
		} else if (extension.equals(strings[1])) {
			mime = strings[6];
		} else if (extension.equals(strings[7])) {
			mime = strings[3];
		} else if (extension.equals(strings[0])) {
			mime = strings[16];
		} else if (extension.equals(strings[11])) {
			mime = strings[14];
		} else if (extension.equals(strings[5])) {
			mime = strings[12];
		} else if (extension.equals(strings[9])) {
			mime = strings[10];
		}
		return mime;
	}
	
	/**
	 * Holds 27 entries that every method reads by index.
	 */
	private static final String[] strings;

	// Decodes the string table with a repeating five-value XOR key
	static {
		String[] table = new String[27];
		for (int index = 0; index < table.length; index++) {
			String encoded = "";
			char[] chars = encoded.toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key depends only on the position modulo 5, so position 7 takes the case 2
				// key and position 10 the case 0 key.
				switch (pos % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 45;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes equal entries share one instance.
			table[index] = new String(chars).intern();
		}
		strings = table;
	}
}
