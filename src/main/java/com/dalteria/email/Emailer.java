/*
 * Sends one email per instance and, once the message is accepted, deletes matching documents from
 * a search index. The constructor loads credentials, a sender address and four session properties
 * from a JSON file under CollectionManager's base path. Callers then set to, subject and body
 * before calling send directly or starting the thread. The thread's run sends and then calls
 * deleteByPercolator with percolatorname. Every key, file name, content type and header used here
 * comes from the strings table built in the static block, and class initialisation runs that block
 * before any constructor.
 */
package com.dalteria.email;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.CollectionManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class Emailer extends Thread {

	/**
	 * Term value matched by deleteByPercolator; documents whose field strings[1] equals it are
	 * deleted after a successful send.
	 */
	public String percolatorname = "";
	String username = "";
	String password = "";
	public String to = "";
	private String fromAddress = "";
	public String subject = "";
	public String body = "";
	/**
	 * Session properties for send; stays null if reading the config file fails, since the
	 * constructor assigns it only at the end of the try block.
	 */
	public Properties props;

	public Emailer() {
		try {
			String content = "";
			synchronized (body) {
				content = FileUtils.readFileToString(new File(CollectionManager
						.getRealBasePath()
						+ File.separator
						+ strings[6]
						+ File.separator + strings[10]));
			}
			// Each value is read as a JSON element and trimmed of its outer characters, so every
			// key used must exist and hold a JSON string. A missing key makes get return null and
			// the following toString throw NullPointerException, which the IOException handler
			// does not catch.
			JsonObject data = (JsonObject) new JsonParser().parse(content);
			username = jsonquotetrimmer(data.get(strings[4]).toString());
			password = jsonquotetrimmer(data.get(strings[3]).toString());
			fromAddress = jsonquotetrimmer(data.get(strings[5]).toString());
			Properties props = new Properties();
			props.put(strings[9], jsonquotetrimmer(data.get(strings[9])
					.toString()));
			props.put(strings[2], jsonquotetrimmer(data.get(strings[2])
					.toString()));
			props.put(strings[8], jsonquotetrimmer(data.get(strings[8])
					.toString()));
			props.put(strings[7], jsonquotetrimmer(data.get(strings[7])
					.toString()));
			this.props = props;
		} catch (IOException e) {
			// On a read failure only the stack trace is printed; the object is still built, with
			// empty credentials and null props.
			e.printStackTrace();
		}

	}

	/**
	 * Strips the first and last character, turning a quoted JSON string such as "abc" (five
	 * characters) into abc via substring(1, 4); input shorter than two characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String jsonquotetrimmer(String str) {
		String result = str.substring(1, str.length() - 1);

		return result;
	}

	public boolean send() {

		try {
			// EmailAuthenticator is given this instance; the package-level getUsername and
			// getPassword below read its credential fields.
			Session emailSession = Session.getInstance(props,
					new EmailAuthenticator(this));

			Message msg = new MimeMessage(emailSession);
			msg.setFrom(new InternetAddress(fromAddress));
			// The to field is parsed as an address list with strict checking off; an unparsable
			// value throws an exception that the catch below turns into false.
			msg.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(to, false));

			msg.setSubject(subject);

			msg.setContent(body, strings[12]);
			msg.setHeader(strings[13], strings[11]);
			msg.setSentDate(new Date());

			// Transport.send connects, sends and closes in one call; any failure from building or
			// sending the message lands in the catch and makes the result false.
			Transport.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void run() {

		// Deletion runs only when send returns true, so a failed message leaves the matching
		// documents in place.
		if (send())
			deleteByPercolator();
	}

	private void deleteByPercolator() {
		// actionGet blocks until the delete-by-query over index strings[0] finishes; exceptions
		// from it propagate out of run and end the thread.
		Client client = CollectionManager.getInstance().getNode().client();
		TermQueryBuilder query = QueryBuilders.termQuery(strings[1],
				percolatorname);
		client.prepareDeleteByQuery(new String[] { strings[0] }).setQuery(query)
				.execute().actionGet();
	}
	private static final String[] strings;
	public static int sendState;
	// Decodes the string table used by this class.
	static {
		// Each pass XORs the current encoded text with a key that repeats every five positions,
		// interns the result and stores it in the next slot. State walks from -1 through 12,
		// filling slots 0 to 13, and the final case publishes the table to strings and leaves the
		// loop.
		String[] table = new String[14];
		String encoded = "";
		int state = -1;
		String target[] = table;
		int index = 0;
		do {
			String decoded = encoded;
			char chars[] = decoded.toCharArray();
			int length;
			int limit = length = chars.length;
			for (int pos = 0; limit > pos; pos++) {
				char ch = chars[pos];
				char key;
				switch (pos % 5) {
				case 0:
					key = 'e';
					break;

				case 1:
					key = '\b';
					break;

				case 2:
					key = '<';
					break;

				case 3:
					key = 'b';
					break;

				default:
					key = '\n';
					break;
				}
				chars[pos] = (char) (key ^ ch);
				limit = length;
			}

			decoded = (new String(chars)).intern();
			switch (state) {
			default:
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 1;
				state = 0;
				continue;

			case 0: // '\0'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 2;
				state = 1;
				continue;

			case 1: // '\001'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 3;
				state = 2;
				continue;

			case 2: // '\002'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 4;
				state = 3;
				continue;

			case 3: // '\003'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 5;
				state = 4;
				continue;

			case 4: // '\004'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 6;
				state = 5;
				continue;

			case 5: // '\005'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 7;
				state = 6;
				continue;

			case 6: // '\006'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 8;
				state = 7;
				continue;

			case 7: // '\007'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 9;
				state = 8;
				continue;

			case 8: // '\b'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 10;
				state = 9;
				continue;

			case 9: // '\t'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 11;
				state = 10;
				continue;

			case 10: // '\n'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 12;
				state = 11;
				continue;

			case 11: // '\013'
				table[index] = decoded;
				encoded = "";
				target = table;
				index = 13;
				state = 12;
				continue;

			case 12: // '\f'
				table[index] = decoded;
				strings = target;
				break;
			}
			break;
		} while (true);
	}

	/**
	 * Static accessors for the credentials loaded by the constructor, taking the instance as an
	 * explicit argument.
	 */
	static String getUsername(Emailer emailer) {
		return emailer.username;
	}

	static String getPassword(Emailer emailer) {
		return emailer.password;
	}
}
