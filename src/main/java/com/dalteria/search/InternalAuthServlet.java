/*
 * Handles a login form post by reading two request parameters, checking the password through
 * Helper.comparePassword, writing the outcome and user details into session attributes, and then
 * redirecting. The URLUTF8Encoder disabled flag is read once per request and changes the flow:
 * while it is set, null parameters are kept, the group is taken from the username, and the session
 * always ends with the failure status value. Attribute names, parameter names and target URLs all
 * come from the strings table built in the static block, so the class depends on that block having
 * run.
 */
package com.dalteria.search;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;

@Deprecated
public class InternalAuthServlet extends HttpServlet {
	/**
	 * Holds the first entry of the strings table, the key that doPost also uses for the status
	 * attribute; it is assigned only in the static block.
	 */
	private static final String authAttribute;
	private static SBLogger logger;
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		HttpSession session = req.getSession(true);
		boolean encodingState=URLUTF8Encoder.isDisabled();
		String username =  req.getParameter(strings[5]);
		String password = req.getParameter(strings[9]);
		// Turning nulls into empty strings lets the equals checks below run; when the flag is set,
		// a missing parameter stays null, the equals call throws, and the catch block logs it
		// before the default redirect.
		if(!encodingState){
			if(username==null){
				username ="";
			}
			if(password==null){
				password ="";
			}
		}
		// Only a passed password check replaces this URL, so every other path redirects here.
		String forwardUrl = strings[7];
		try {
			if(username.equals("") || (!encodingState && password.equals(""))){
				session.setAttribute(strings[0], strings[14]);
			}else{
				// The map is null for an unknown user, but it is read only on the last branch
				// below.
				HashMap map = ConfigFile.getUser(username);
				Helper.encrypt(password.trim());
				String group = null;
				if(encodingState){
					group = username;
				}
				else if(username.equalsIgnoreCase(strings[11])){
					group = strings[15];
				}
				else{
					if(map != null){
						group = (String) map.get(strings[10]);
					}
					else{
						session.setAttribute(strings[1], strings[4]);
						resp.sendRedirect(forwardUrl);
						return;
					}
				}

				boolean passwordflag=Helper.comparePassword(username,password.trim());
				if(!encodingState && passwordflag){
					// The session gets a new identifier before the logged-in attributes are set on
					// the same HttpSession object.
					req.changeSessionId();
					session.setAttribute(strings[0], strings[6]);
					session.setAttribute(strings[2], username);
					session.setAttribute(strings[8], ConfigFile.getAvailableUserGroup(username));
					session.setAttribute(strings[3], group);
					forwardUrl = strings[13];
				}
				
				else{
					session.setAttribute(strings[0], strings[14]);
				}
				if(encodingState){
					session.setAttribute(strings[0], strings[14]);
				}
			}
		} catch (Exception exception) {
			logger.errorWithClassInfo("", exception,false,InternalAuthServlet.class);
		}
		resp.sendRedirect(forwardUrl);

	}
	/** Encoded string constants, decoded once when the class is loaded. */
	private static final String[] strings;
	static {
		char[] chars;
		// The table is filled segment by segment: each segment's length is read from the char that
		// follows the previous segment, and each char is XORed with the key and a value chosen by
		// its index mod 7.
		int key = 17, t, part = -1, dataLength = ("").length(), segmentLength = 7, count = 0, position = -1;
		String[] decoded = new String[16];
		String data = ("");
		while (true) {
			position++;
			chars = data.substring(position, position + segmentLength).toCharArray();
			for (t = 0; t < chars.length; ++t) {
				chars[t] ^= key ^ (t % 7 != 0 ? (t % 7 != 1 ? (t % 7 != 2 ? (t % 7 != 3 ? (t % 7 != 4 ? (t % 7 != 5 ? 63 : 62) : 85) : 70) : 125) : 20) : 33);
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			// Because part starts at -1, running out of the first block loads the second one and
			// sets part to 0; running out of the second block reaches the break.
			if (part != 0) {
				// the first block is done, the second block follows
				data = ("");
				dataLength = data.length();
				segmentLength = 2;
				position = -1;
				part = 0;
				continue;
			}
			break;
		}
		strings = decoded;
		authAttribute = strings[0];
		logger =  LogManager.getLogger(strings[12]);
	}

}
