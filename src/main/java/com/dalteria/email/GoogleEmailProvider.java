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
 * Google (Gmail) email provider implementation.
 * 
 * Chooses one of two connection setups depending on the configured values.
 */
public class GoogleEmailProvider implements EmailProvider {
	

    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleEmailProvider.class);
    
    private final Map<String, Object> config;
    private final Session session;
    private final String host;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[28];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\'';
        int position = -1;
        int key = 93;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 73;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 49;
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
            chunkLength = '\u0003';
            position = -1;
            key = 80;
            secondPart = true;
        }
        STRINGS = decoded;
    }
    
    public GoogleEmailProvider(Map<String, Object> config) {
        this.config = config;
        
        String username = config.getOrDefault(STRINGS[8], "").toString().trim();
        String password = config.getOrDefault(STRINGS[17], "").toString().trim();
        String accessToken = config.getOrDefault(STRINGS[2], "").toString().trim();
        
        // Determine the connection mode from the configured values
        boolean useOAuth2 = !accessToken.isEmpty() || username.contains(STRINGS[6]);
        this.host = useOAuth2 ? STRINGS[16] : STRINGS[1];
        
        Properties props = new Properties();
        props.put(STRINGS[27], STRINGS[13]);
        props.put(STRINGS[4], STRINGS[15]);
        
        if (useOAuth2) {
            props.put(STRINGS[7], STRINGS[3]);
            props.put(STRINGS[23], STRINGS[26]);
            props.put(STRINGS[21], STRINGS[14]);
        } else {
            props.put(STRINGS[19], STRINGS[22]);
            props.put(STRINGS[9], STRINGS[5]);
            props.put(STRINGS[11], STRINGS[10]);
        }
        
        // The access token value, when set, replaces the username for login
        String effectiveUsername = accessToken.isEmpty() ? username : accessToken;
        
        this.session = Session.getInstance(props, new GoogleAuthenticator(effectiveUsername, password));
    }
    
    @Override
    public boolean sendEmail(String to, String subject, String htmlContent, String fromEmail, String fromName) {
        return sendEmail(to, subject, htmlContent, fromEmail, fromName, null, null);
    }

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
            messageBodyPart.setContent(htmlContent, STRINGS[24]);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            message.setContent(multipart);

            // Send
            Transport.send(message);
            LOGGER.debug(STRINGS[25], host, to);
            return true;
        } catch (Exception e) {
            LOGGER.error(STRINGS[0], to, e.getMessage(), e);
            return false;
        }
    }
    
    @Override
    public String getProviderName() {
        return STRINGS[18];
    }
    
    @Override
    public boolean isConfigured() {
        String username = config.getOrDefault(STRINGS[12], "").toString().trim();
        String password = config.getOrDefault(STRINGS[20], "").toString().trim();
        return !username.isEmpty() && !password.isEmpty();
    }
}
