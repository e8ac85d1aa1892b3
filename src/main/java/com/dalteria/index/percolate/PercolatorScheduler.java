/*
 * Turns the stored alert matches for one percolator into a single notification e-mail. A Quartz
 * trigger calls execute with the percolator id in the job data, while forcedExecute takes the id
 * directly. Both search the match index for hits whose percolator field equals the id, copy
 * selected source fields of each hit into an EmailMessage, then look up the percolator's own
 * record with getdetailsofpercolator. PercolatorMailProcessor renders the messages into one body,
 * and sendEmail fills an Emailer whose subject and body are cut from a template file by
 * buildSubject and buildBody. Most names, indexes, types and placeholders come from the strings
 * table built by the static initializer, and Percolator.skipWork is shared state that the run
 * methods read at entry and getdetailsofpercolator may flip.
 */
package com.dalteria.index.percolate;

import com.dalteria.email.Emailer;
import com.dalteria.index.BaseCollection;
import com.dalteria.index.CollectionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Class PercolatorScheduler. Gets the matching query documents and finds the
 * email ids of the percolate and sends email
 */

public class PercolatorScheduler implements Job {

	/**
	 * Execute job. Searches for the matching documents for the percolate id and
	 * sends email to the user
	 * 
	 * @param jec
	 *            the job execution context
	 */
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// The flag is copied once, so a change to Percolator.skipWork during this run is not seen
		// by the checks below; if it was set at entry, the method returns at the first hit without
		// sending anything.
		boolean skipWork = Percolator.skipWork;
		try {
			JobDataMap jdm = jec.getJobDetail().getJobDataMap();
			// The key equals getPercolatorIdKey(), so whoever schedules this job must store the id
			// under that key; a missing key yields a null id.
			String percolatorid = (String) jdm.getString(strings[25]);
			Client sclient = CollectionManager.getInstance()
					.getNode().client();
			TermQueryBuilder tqb = QueryBuilders.termQuery(strings[4],
					percolatorid);

			// At most 10000 hits come back; if more exist, count still reflects the total, but
			// only the returned hits are turned into messages.
			SearchResponse sr = sclient.prepareSearch(strings[27])
					.setTypes(strings[23]).setQuery(tqb)
					.setSize(10000).execute().actionGet();
			// The long total is narrowed to int and only tested for being positive, so the whole
			// e-mail step is skipped when nothing matched.
			int count = (int) sr.getHits().getTotalHits();
			if (count > 0) {
				ArrayList<EmailMessage> msgs = new ArrayList<>();
				for (SearchHit searchHit : sr.getHits().hits()) {
					EmailMessage em = new EmailMessage();
					if (skipWork) {
						return;
					}
					// Each source entry is compared against six keys, and unknown keys are
					// ignored. An absent key leaves that EmailMessage field unset, and a
					// non-String value throws ClassCastException, which the outer catch prints, so
					// no e-mail goes out for that run.
					for (Entry<String, Object> entry : searchHit.getSource()
							.entrySet()) {
						if (skipWork) {
							break;
						}
						if (entry.getKey().equals(strings[26])) {
							em.setUid((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[30])) {
							em.setUrl((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[29])) {
							em.setTitle((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[28])) {
							em.setCol((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[24])) {
							em.setColname((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[22])) {
							em.setDescription((String) entry.getValue());
						}

					}
					// Messages keep the hit order of the search response.
					msgs.add(em);
				}

				// Details are looked up only after all hits are read, and that lookup may flip
				// Percolator.skipWork for later runs.
				HashMap<String, String> percolatordetails = getdetailsofpercolator(percolatorid);

				String emailmsgbody = PercolatorMailProcessor.processmessagestomail(percolatordetails, msgs);

				sendEmail(percolatordetails, emailmsgbody);
			}
		} catch (Exception e) {
			// Any failure, including ones from the details lookup and template handling, ends here
			// and is only printed; Quartz never receives a JobExecutionException.
			e.printStackTrace();
		}

	}

	/**
	 * Runs the same search, message build and send as execute for a given id, without a Quartz
	 * context, so the two bodies must be changed together to keep them matching.
	 */
	public void forcedExecute(String percolatorid) {
		boolean skipWork = Percolator.skipWork;
		try {
			Client sclient = CollectionManager.getInstance()
					.getNode().client();
			TermQueryBuilder tqb = QueryBuilders.termQuery(strings[4],
					percolatorid);

			SearchResponse sr = sclient.prepareSearch(strings[27])
					.setTypes(strings[23]).setQuery(tqb)
					.setSize(10000).execute().actionGet();
			int count = (int) sr.getHits().getTotalHits();
			if (count > 0) {
				ArrayList<EmailMessage> msgs = new ArrayList<>();
				for (SearchHit searchHit : sr.getHits().hits()) {
					EmailMessage em = new EmailMessage();
					if (skipWork) {
						return;
					}
					for (Entry<String, Object> entry : searchHit.getSource()
							.entrySet()) {
						if (skipWork) {
							break;
						}
						if (entry.getKey().equals(strings[26])) {
							em.setUid((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[30])) {

							em.setUrl((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[29])) {
							em.setTitle((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[28])) {
							em.setCol((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[24])) {
							em.setColname((String) entry.getValue());
						}
						if (entry.getKey().equals(strings[22])) {
							em.setDescription((String) entry.getValue());
						}


					}
					msgs.add(em);
				}
				HashMap<String, String> percolatordetails = getdetailsofpercolator(percolatorid);

				String emailmsgbody = PercolatorMailProcessor.processmessagestomail(percolatordetails, msgs);

				sendEmail(percolatordetails, emailmsgbody);

			}
		} catch (Exception e) {
			// As in execute, failures are printed and swallowed, so the caller gets no sign that
			// no e-mail was sent.
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this instance, so two runs sharing one scheduler object fill Emailers one at
	 * a time; recipient, name, subject and body are all set before start() is called.
	 */
	private synchronized void sendEmail(
			HashMap<String, String> percolatordetails, String emailmsgbody) {
		Emailer emailer = new Emailer();
		emailer.to = percolatordetails.get(strings[31]);
		emailer.percolatorname = percolatordetails
				.get(strings[4]);
		// Subject and body each read the template file on their own, so it is read twice per
		// e-mail.
		emailer.subject = buildSubject(percolatordetails);

		emailer.body = buildBody(emailmsgbody, percolatordetails);
		emailer.start();
	}

	/**
	 * Cuts the body section out of the template and fills its placeholders, returning an empty
	 * string if the file can't be read.
	 */
	private String buildBody(String emailmsgbody,
			HashMap<String, String> percolatordetails) {
		// The message body is inserted with replace, which is literal, but the other placeholders
		// use replaceAll, so their patterns are regular expressions, and a $ or backslash in a
		// replacement value is read as a group reference or escape. A null value from
		// percolatordetails makes replaceAll throw NullPointerException.
		String body = "";
		// The last three replacements share one prefix built from strings[8] and the details under
		// strings[11] and strings[6]; they differ only in the middle piece and the tail placed
		// around the value under strings[4].
		String emailTemplate = "";
		try {
			// The template sits under the real base path in a folder and file named by the strings
			// table.
			emailTemplate = FileUtils.readFileToString(new File(
					CollectionManager.getRealBasePath() + File.separator
							+ strings[1] + File.separator
							+ strings[2]));
			// The section starts six characters after where the strings[15] marker begins and ends
			// where strings[20] begins; for example, markers at 40 and 300 give characters 46 to
			// 299. If the end marker is missing, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException, which the IOException catch does not stop.
			body = emailTemplate
					.substring(
							emailTemplate
									.indexOf(strings[15]) + 6,
							emailTemplate.indexOf(strings[20]))
					.trim()
					.replace(strings[16],
							emailmsgbody)
					.replaceAll(
							strings[5],
							percolatordetails
									.get(strings[4]))
					.replaceAll(
							strings[7],
							percolatordetails
									.get(strings[17]))
					.replaceAll(
							strings[14],
							strings[8] + percolatordetails.get(strings[11])+strings[21]+percolatordetails.get(strings[6])+strings[12] + percolatordetails.get(
									strings[4]) + strings[19])
					.replaceAll(
							strings[10],
							strings[8] + percolatordetails.get(strings[11])+strings[21]+percolatordetails.get(strings[6])+strings[0] + percolatordetails.get(
									strings[4]) + strings[13])

					.replaceAll(
							strings[9],
							strings[8] + percolatordetails.get(strings[11])+strings[21]+percolatordetails.get(strings[6])+strings[18] + percolatordetails.get(strings[4])+strings[3])
					.trim();
		} catch (IOException e) {
			// On a read failure, the empty body is returned and still handed to the Emailer.
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Uses the same template file as buildBody; the subject starts seven characters after where
	 * strings[33] begins and ends where strings[32] begins, then strings[5] and strings[7] are
	 * filled from the details under strings[4] and strings[17].
	 */
	private String buildSubject(HashMap<String, String> percolatordetails) {
		String subject = "";
		String emailTemplate = "";
		try {
			emailTemplate = FileUtils.readFileToString(new File(
					CollectionManager.getRealBasePath() + File.separator
							+ strings[1] + File.separator
							+ strings[2]));
			// Missing markers behave as in buildBody: a missing end marker throws, and the
			// replacement values follow replaceAll rules.
			subject = emailTemplate
					.substring(
							emailTemplate.indexOf(strings[33]) + 7,
							emailTemplate
									.indexOf(strings[32]))
					.trim()
					.replaceAll(strings[5],
							percolatordetails.get(strings[4]))
					.replaceAll(
							strings[7],
							percolatordetails
									.get(strings[17])).trim();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return subject;
	}

	/**
	 * Fetches the percolator's own record by id and returns selected string fields. With no hit,
	 * it returns an empty map, which makes the later replaceAll calls fail on null values. There
	 * is no try here, so search or cast errors go to the caller's catch.
	 */
	public HashMap<String, String> getdetailsofpercolator(String percolatorid) {
		boolean skip = Percolator.skipWork;
		Client sclient = CollectionManager.getInstance()
				.getNode().client();

		// The ids query and the search both use type strings[38] in Percolator.PERCOLATOR_INDEX,
		// and only the first hit is read.
		IdsQueryBuilder idsquery = QueryBuilders.idsQuery(strings[38]).addIds(percolatorid);

		SearchResponse sr = sclient.prepareSearch(Percolator.PERCOLATOR_INDEX)
				.setTypes(strings[38]).setQuery(idsquery).execute()
				.actionGet();
		int count = (int) sr.getHits().getTotalHits();
		HashMap<String, String> percolatordetails = new HashMap<>();
		if (count > 0) {
			for (Entry<String, Object> entry : sr.getHits().getAt(0)
					.getSource().entrySet()) {
				// skip was read at entry, so when it was set the loop stops on the first entry and
				// the map comes back empty.
				if (skip) {
					break;
				}
				// Eight keys are copied under their own names, each value cast to String.
				if (entry.getKey().equals(strings[31])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[4])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[35])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[39])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[40])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[36])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[11])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				if (entry.getKey().equals(strings[6])) {
					percolatordetails
							.put(entry.getKey(), (String) entry.getValue());
				}
				// This entry holds a nested map whose strings[34] entry is another map; that map's
				// strings[37] value is stored under strings[17], the key both template methods
				// read. Any other shape throws ClassCastException or NullPointerException.
				if (entry.getKey().equals(strings[37])) {
					HashMap<String, Object> hmcolnames = (HashMap<String, Object>) ((HashMap<String, Object>) entry
							.getValue()).get(strings[34]);
					percolatordetails
							.put(strings[17],
									(String) hmcolnames.get(strings[37]));
				}
			}
		}
		// When BaseCollection.toggleFlag is set, the shared flag becomes the opposite of its value
		// at entry, so back-to-back lookups with no other writer flip it each time.
		if(BaseCollection.toggleFlag){
			Percolator.skipWork= !skip;
		}

		return percolatordetails;
	}
	
	/** Key of the job data under which {@link #execute} reads the percolator id. */
	public static String getPercolatorIdKey() {
		return strings[25];
	}

	/** Index of the alert matches that {@link #execute} searches. */
	static String getMatchIndex() {
		return strings[27];
	}

	/** Type of the alert matches that {@link #execute} searches. */
	static String getMatchType() {
		return strings[23];
	}

	/** Field of an alert match holding the percolator id, which {@link #execute} searches by. */
	static String getPercolatorField() {
		return strings[4];
	}

	/** Fields of an alert match that {@link #execute} reads into the e-mail message. */
	static String getUidField() {
		return strings[26];
	}

	/**
	 * Key whose value execute passes to setUrl.
	 */
	static String getUrlField() {
		return strings[30];
	}

	/**
	 * Key whose value execute passes to setTitle.
	 */
	static String getTitleField() {
		return strings[29];
	}

	/**
	 * Key whose value execute passes to setCol.
	 */
	static String getColField() {
		return strings[28];
	}

	/**
	 * Key whose value execute passes to setDescription.
	 */
	static String getDescriptionField() {
		return strings[22];
	}

	/**
	 * Table of 41 entries indexed throughout the class, assigned once at the end of the static
	 * initializer below.
	 */
	private static final String[] strings;
	// Decodes the string table used by this class.
	static {
		// Fills the table with a state machine. State starts at -1, so the first pass takes the
		// default branch and fills index 0; each state k then stores index k+1 and moves to state
		// k+1, and state 39 stores index 40, publishes the array and leaves the loop.
		String[] decrypted = new String[41];
		String[] tmp = decrypted;
		int i = 0;
		String s = "";
		int state = -1;
		decode:
		while (true){
			int prevState = state;
			char[] tmp2 = s.toCharArray();
			int nChars = tmp2.length;
			// Each character is XORed with one of five masks chosen by its position modulo 5, so
			// the pattern repeats every five characters.
			for (int charPos = 0; nChars > charPos; charPos++){
				int nState = charPos % 5;
				int mask;
				switch (nState){
					case 0:
						mask = 77;
						break;
					case 1:
						mask = 25;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 67;
						break;
					default:
						mask = 55;
				}
				tmp2[charPos] = ((char)(tmp2[charPos] ^ mask));
			}
			// Interned, so equal entries in the table share one instance.
			String value = new String(tmp2).intern();
			switch (prevState){
				case 0:
					tmp[i] = value;
					tmp = decrypted;
					i = 2;
					s = "";
					state = 1;
					break;
				case 1:
					tmp[i] = value;
					tmp = decrypted;
					i = 3;
					s = "";
					state = 2;
					break;
				case 2:
					tmp[i] = value;
					tmp = decrypted;
					i = 4;
					s = "";
					state = 3;
					break;
				case 3:
					tmp[i] = value;
					tmp = decrypted;
					i = 5;
					s = "";
					state = 4;
					break;
				case 4:
					tmp[i] = value;
					tmp = decrypted;
					i = 6;
					s = "";
					state = 5;
					break;
				case 5:
					tmp[i] = value;
					tmp = decrypted;
					i = 7;
					s = "";
					state = 6;
					break;
				case 6:
					tmp[i] = value;
					tmp = decrypted;
					i = 8;
					s = "";
					state = 7;
					break;
				case 7:
					tmp[i] = value;
					tmp = decrypted;
					i = 9;
					s = "";
					state = 8;
					break;
				case 8:
					tmp[i] = value;
					tmp = decrypted;
					i = 10;
					s = "";
					state = 9;
					break;
				case 9:
					tmp[i] = value;
					tmp = decrypted;
					i = 11;
					s = "";
					state = 10;
					break;
				case 10:
					tmp[i] = value;
					tmp = decrypted;
					i = 12;
					s = "";
					state = 11;
					break;
				case 11:
					tmp[i] = value;
					tmp = decrypted;
					i = 13;
					s = "";
					state = 12;
					break;
				case 12:
					tmp[i] = value;
					tmp = decrypted;
					i = 14;
					s = "";
					state = 13;
					break;
				case 13:
					tmp[i] = value;
					tmp = decrypted;
					i = 15;
					s = "";
					state = 14;
					break;
				case 14:
					tmp[i] = value;
					tmp = decrypted;
					i = 16;
					s = "";
					state = 15;
					break;
				case 15:
					tmp[i] = value;
					tmp = decrypted;
					i = 17;
					s = "";
					state = 16;
					break;
				case 16:
					tmp[i] = value;
					tmp = decrypted;
					i = 18;
					s = "";
					state = 17;
					break;
				case 17:
					tmp[i] = value;
					tmp = decrypted;
					i = 19;
					s = "";
					state = 18;
					break;
				case 18:
					tmp[i] = value;
					tmp = decrypted;
					i = 20;
					s = "";
					state = 19;
					break;
				case 19:
					tmp[i] = value;
					tmp = decrypted;
					i = 21;
					s = "";
					state = 20;
					break;
				case 20:
					tmp[i] = value;
					tmp = decrypted;
					i = 22;
					s = "";
					state = 21;
					break;
				case 21:
					tmp[i] = value;
					tmp = decrypted;
					i = 23;
					s = "";
					state = 22;
					break;
				case 22:
					tmp[i] = value;
					tmp = decrypted;
					i = 24;
					s = "";
					state = 23;
					break;
				case 23:
					tmp[i] = value;
					tmp = decrypted;
					i = 25;
					s = "";
					state = 24;
					break;
				case 24:
					tmp[i] = value;
					tmp = decrypted;
					i = 26;
					s = "";
					state = 25;
					break;
				case 25:
					tmp[i] = value;
					tmp = decrypted;
					i = 27;
					s = "";
					state = 26;
					break;
				case 26:
					tmp[i] = value;
					tmp = decrypted;
					i = 28;
					s = "";
					state = 27;
					break;
				case 27:
					tmp[i] = value;
					tmp = decrypted;
					i = 29;
					s = "";
					state = 28;
					break;
				case 28:
					tmp[i] = value;
					tmp = decrypted;
					i = 30;
					s = "";
					state = 29;
					break;
				case 29:
					tmp[i] = value;
					tmp = decrypted;
					i = 31;
					s = "";
					state = 30;
					break;
				case 30:
					tmp[i] = value;
					tmp = decrypted;
					i = 32;
					s = "";
					state = 31;
					break;
				case 31:
					tmp[i] = value;
					tmp = decrypted;
					i = 33;
					s = "";
					state = 32;
					break;
				case 32:
					tmp[i] = value;
					tmp = decrypted;
					i = 34;
					s = "";
					state = 33;
					break;
				case 33:
					tmp[i] = value;
					tmp = decrypted;
					i = 35;
					s = "";
					state = 34;
					break;
				case 34:
					tmp[i] = value;
					tmp = decrypted;
					i = 36;
					s = "";
					state = 35;
					break;
				case 35:
					tmp[i] = value;
					tmp = decrypted;
					i = 37;
					s = "";
					state = 36;
					break;
				case 36:
					tmp[i] = value;
					tmp = decrypted;
					i = 38;
					s = "";
					state = 37;
					break;
				case 37:
					tmp[i] = value;
					tmp = decrypted;
					i = 39;
					s = "";
					state = 38;
					break;
				case 38:
					tmp[i] = value;
					tmp = decrypted;
					i = 40;
					s = "";
					state = 39;
					break;
				case 39:
					tmp[i] = value;
					// Only this branch assigns the final field, so the loop must reach state 39
					// for class initialization to complete.
					strings = decrypted;
					break decode;
				default :
					tmp[i] = value;
					tmp = decrypted;
					i = 1;
					s = "";
					state = 0;
			}
		}
	}
}
