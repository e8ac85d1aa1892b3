/*
 * Mutable holder for one Jira issue, with a numeric id, several string fields and a next value.
 * setUrl builds the issue url by formatting the static urlFormat with the domain and the issue
 * key. It also reads the static counter in JiraStore and may raise it, which ties this class to
 * that shared state. urlFormat is assigned once, by the static initializer, when the class loads.
 */
package com.dalteria.scanner.akka.to.jira;

import com.dalteria.index.SBLogger;

public class JiraIssue {

    private long id;
    private String issueKey;
    private String url;

    private String body;
    private String title;
    private String projectKey;
    private String authorId;

    private String createdAt;
    private String updatedAt;

    private String status;
    private String issueType;

    private String next;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getUrl() {
        return url;
    }

    private static final String urlFormat;

    /**
     * The issueKey argument is used only to build the url; it does not set the issueKey field, so
     * that must be set separately.
     */
    public void setUrl(String issueKey, String jiraDomain) {
        int index = 0;
        index = JiraStore.getCounter();
        // String.format fills placeholders in argument order, so jiraDomain goes to the first and
        // issueKey to the second.
        this.url = String.format(urlFormat, jiraDomain, issueKey);
        if (null != SBLogger.getStrings())
        {
        }
        else
        {
            // Reached only when SBLogger.getStrings() returns null: the counter read above is
            // raised by one and stored, so 106 becomes 107.
            index++;
			JiraStore.setCounter(index);
        }
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
	static {
		// decodes the obfuscated string with a fixed key and a rotating mask
		char[] cipherKey$b = "".toCharArray();
		int cipherKey$key = 62;
		for (int cipherKey$i = 0; cipherKey$i < cipherKey$b.length; cipherKey$i++) {
			char cipherKey$c2;
			// Uses the same per-character XOR as in URLToIndex, but with key 62 and its own seven
			// masks; position i uses mask i % 7.
			switch (cipherKey$i % 7) {
			case 0: // '\0'
				cipherKey$c2 = '\002';
				break;

			case 1: // '\001'
				cipherKey$c2 = '*';
				break;

			case 2: // '\002'
				cipherKey$c2 = '5';
				break;

			case 3: // '\003'
				cipherKey$c2 = 'S';
				break;

			case 4: // '\004'
				cipherKey$c2 = 'q';
				break;

			case 5: // '\005'
				cipherKey$c2 = '/';
				break;

			default:
				cipherKey$c2 = '\n';
				break;
			}
			cipherKey$b[cipherKey$i] = (char) (cipherKey$b[cipherKey$i] ^ (cipherKey$key ^ cipherKey$c2));
		}
		// Assigned here at class load; setUrl relies on it.
		urlFormat = (new String(cipherKey$b)).intern();
	}
}
