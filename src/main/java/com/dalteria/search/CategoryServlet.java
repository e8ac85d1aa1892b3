/*
 * Answers GET and POST requests by gathering collection IDs from request parameters, asking
 * CollectionManager for a category document covering them, and writing that document either as raw
 * XML or through an XSLT stylesheet. doGet and doPost both funnel into processRequest, which
 * resolves IDs from collection names and from numeric IDs, and falls back to every known
 * collection when none are collected. The stylesheet name is checked for the expected suffix and
 * for staying inside the base directory before it is prefixed and handed to applyStylesheet.
 * Parameter names and other constants come from the strings table built in the static initializer.
 */
package com.dalteria.search;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.CollectionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Servlet to return Category information given a Collection ID.
 */
public class CategoryServlet extends HttpServlet {
	/**
	 * Built once in init from this servlet and used by applyStylesheet on every request, so it
	 * stays null until init has run.
	 */
	private StylesheetTransformer transformers = null;

	@Override
	public void init() throws ServletException {
		this.transformers = new StylesheetTransformer(this);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		doGetOrPost(req, res);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		doGetOrPost(req, res);
	}

	public void doGetOrPost(HttpServletRequest req, HttpServletResponse res) {
		processRequest(req, res);
	}

	/**
	 * Any exception inside, such as the one Integer.parseInt throws for a non-numeric ID, is
	 * caught at the bottom and only printed, so the client receives whatever was written before
	 * it.
	 */
	private void processRequest(HttpServletRequest req, HttpServletResponse res) {
		try {
			try {
				// Encodings are set before any parameter is read, because the request encoding
				// only applies to parameters parsed after it is set.
				req.setCharacterEncoding(strings[0]);
				res.setCharacterEncoding(strings[0]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			CollectionManager colMgr = CollectionManager.getInstance();
			ArrayList<Integer> collectionIDs = new ArrayList<Integer>();
			String[] names = req.getParameterValues(strings[7]);

			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					// Blank or whitespace-only names are skipped rather than looked up.
					if (name == null || name.trim().equals("")) {
						continue;
					}
					int colid = colMgr.getCollectionID(names[i]);
					// A lookup result of 0 is not added, so a name giving 0 contributes nothing.
					if (colid != 0) {
						collectionIDs.add(new Integer(colid));
					}
				}
			}

			// Numeric IDs are appended after the name-resolved ones without de-duplication; names
			// resolving to 3 plus ids 3 and 5 give [3, 3, 5].
			String[] ids = req.getParameterValues(strings[6]);
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i];
					if (id == null || id.trim().equals("")) {
						continue;
					}
					int colid = Integer.parseInt(ids[i]);
					collectionIDs.add(new Integer(colid));
				}
			}

			// no collection requested: use all collections
			if (collectionIDs.isEmpty()) {
				// Runs only when both parameter lists added nothing, including when every name
				// resolved to 0.
				ArrayList<CollectionView> colList = colMgr.getCollections();
				for (int i = 0; i < colList.size(); i++) {
					CollectionView view = colList.get(i);
					collectionIDs.add(new Integer(view.getCollectionID()));
				}
			}

			Document doc = colMgr.getCategories(collectionIDs);
			// A missing stylesheet parameter selects the default strings[4]; a supplied one is
			// trimmed.
			String stylesheet = req.getParameter(strings[5]);

			if (stylesheet == null) {
				stylesheet = strings[4];
			} else {
				stylesheet = stylesheet.trim();
			}

			// A name without the strings[1] suffix, or one that normalizes to an absolute path or
			// to one starting with "..", is replaced by the default; for example "../x" with the
			// suffix falls back.
			if (!stylesheet.trim().endsWith(strings[1]) || !isWithinBase(stylesheet)) {
				stylesheet = strings[4];
			}

			// Matching strings[2] skips XSLT entirely and streams the document as XML, returning
			// before the prefix is added.
			if (stylesheet.equals(strings[2])) {
				try {
					XMLWriter writer = new XMLWriter(res.getOutputStream());
					OutputFormat format = OutputFormat.createPrettyPrint();
					format.setEncoding(strings[0]);
					writer.write(doc);
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} else {
				// The strings[3] prefix is added only after validation, so the checks above see
				// the caller's relative name.
				stylesheet = strings[3] + stylesheet;
			}
			applyStylesheet(stylesheet, res, doc);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Normalizing first makes "a/../../b" collapse to "../b", which is rejected, while "a/../b"
	 * becomes "b" and passes; names the platform cannot parse count as outside.
	 */
	private static boolean isWithinBase(String name) {
		try {
			Path path = Paths.get(name).normalize();
			return !path.isAbsolute() && path.getRoot() == null && !path.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * The content type is set before getWriter so the writer uses the response's charset;
	 * transformation errors are printed and leave the response partly written.
	 */
	private void applyStylesheet(String xsltFile, HttpServletResponse res, Document dom) {
		try {
			Transformer transformer = null;
			transformer = transformers.newTransformer(xsltFile, getServletContext());
			res.setContentType(strings[8]);

			PrintWriter out = res.getWriter();

			transformer.transform(new org.dom4j.io.DocumentSource(dom),
					new javax.xml.transform.stream.StreamResult(out));
		} catch (javax.xml.transform.TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (javax.xml.transform.TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------------------

	private static final String[] strings;
	/**
	 * Lowercase hexadecimal digits, indexed 0 to 15.
	 */
	private static char[] hexDigits;

	static {
		// Each entry becomes the constant at the same index by XORing character l with one of five
		// key characters chosen by l % 5, so the key repeats every five characters.
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int l = 0; l < chars.length; l++) {
				char cj;
				switch (l % 5) {
					case 0:
						cj = '\027';
						break;
					case 1:
						cj = 'C';
						break;
					case 2:
						cj = 'D';
						break;
					case 3:
						cj = 'J';
						break;
					default:
						cj = 'P';
						break;
				}
				chars[l] = (char) (chars[l] ^ cj);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	}

}
