package com.dalteria.email;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMTP email provider implementation.
 */
public class SmtpEmailProvider implements EmailProvider {
	

    private static final Logger LOGGER = LoggerFactory.getLogger(SmtpEmailProvider.class);
    private final Map<String, Object> config;
    private final Session session;
    private static String[] sharedStrings = null;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[15];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\u0004';
        setSharedStrings(new String[2]);
        int position = -1;
        int key = 33;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\b';
            position = -1;
            key = 2;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public SmtpEmailProvider(Map<String, Object> config) {
        this.config = config;
        
        String smtpHost = config.getOrDefault(STRINGS[0], "").toString().trim();
        String smtpPassword = config.getOrDefault(STRINGS[12], "").toString().trim();
        String smtpUsername = config.getOrDefault(STRINGS[13], "").toString().trim();
        String smtpSenderEmail = config.getOrDefault(STRINGS[7], "").toString().trim();
        
        Properties props = new Properties();
        
        props.put(STRINGS[1], true);
        props.put(STRINGS[8], STRINGS[6]);
        props.put(STRINGS[9], smtpHost);
        props.put(STRINGS[4], smtpPassword);
        props.put(STRINGS[2], smtpHost);
        
        this.session = Session.getInstance(props, new SmtpAuthenticator(smtpUsername, smtpSenderEmail));
    }
    
    /**
     * Send email
     * @param to Recipient email
     * @param subject Email subject
     * @param htmlContent Email content
     * @param fromEmail Sender email
     * @param fromName Sender name
     * @return true if successful, false otherwise
     */
    @Override
    public boolean sendEmail(String to, String subject, String htmlContent, String fromEmail, String fromName) {
        return sendEmail(to, subject, htmlContent, fromEmail, fromName, null, null);
    }

    /**
     * Send email with CC recipients
     */
    @Override
    public boolean sendEmail(String to, String subject, String htmlContent, String fromEmail, String fromName,
                             List<String> cc, List<String> attachmentUrls) {
        try {
            Message message = new MimeMessage(session);
            
            // Set from
            if (fromName != null && !fromName.isEmpty()) {
                message.setFrom(new InternetAddress(fromEmail, fromName));
            } else {
                message.setFrom(new InternetAddress(fromEmail));
            }
            
            // Set recipients
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null && !cc.isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", cc)));
            }
            message.setSubject(subject);

            // Set content
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(htmlContent, STRINGS[11]);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            message.setContent(multipart);

            // Send
            Transport.send(message);
            LOGGER.debug(STRINGS[5], to);
            return true;
        } catch (Exception e) {
            LOGGER.error(STRINGS[10], to, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String getProviderName() {
        return STRINGS[14];
    }

    @Override
    public boolean isConfigured() {
        String smtpHost = config.getOrDefault(STRINGS[3], "").toString().trim();
        return !smtpHost.isEmpty();
    }

	public static void setSharedStrings(String[] SSP) {
		sharedStrings = SSP;
	}

	public static String[] getSharedStrings() {
		return sharedStrings;
	}
}
