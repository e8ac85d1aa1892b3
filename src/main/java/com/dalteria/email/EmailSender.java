/*
 * Sends email with JavaMail and through a pluggable provider, using settings read once from a YAML
 * file. The constructor loads that map, builds SMTP session properties and an authenticating
 * Session from it, and picks a provider. Both send paths read more keys from the same map.
 * sendEmail builds a multipart message itself and sends it over the shared Session, while
 * sendHtmlEmail hands the work to the chosen provider. Setting keys, property names and the logger
 * name all come from a string table filled in the static initializer before any instance exists.
 */
package com.dalteria.email;

import com.dalteria.api.restjson.download.DownloadItem;
import com.dalteria.api.restjson.download.DownloadServiceImpl;
import com.dalteria.api.restjson.email.EmailItem;
import com.dalteria.api.restjson.email.EmailServiceImpl;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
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

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class EmailSender {

    private static final String[] stringTable;

    static {
        // Decodes the string table from two encoded parts, each with its own base key.
        int _tableIndex = 0, _decryptKey = 8, _stringIndex = -1, _baseKey = 96;
        String[] _strings = new String[31];
        String _encrypted = "";
        int _encryptedLength = _encrypted.length();
        boolean _lastPart = false;
        while (true) {
            _stringIndex++;
            String _current = _encrypted.substring(_stringIndex, _stringIndex + _decryptKey);
            char[] _keyChars = _current.toCharArray();
            int _keyCharsLength = _keyChars.length;
            for (int _keyCharsIndex = 0; _keyCharsIndex < _keyCharsLength; ++_keyCharsIndex) {
                char _keyChar = _keyChars[_keyCharsIndex];
                // Each char is XORed with the part's base key combined with one of seven
                // per-position values chosen by index mod 7, so the mask repeats every seven
                // characters.
                _keyChars[_keyCharsIndex] = (char) (_keyChar ^ (_baseKey ^ (_keyCharsIndex % 7 != 0 ? _keyCharsIndex % 7 != 1 ? _keyCharsIndex % 7 != 2 ? _keyCharsIndex % 7 != 3 ? _keyCharsIndex % 7 != 4 ? _keyCharsIndex % 7 != 5 ? 2 : 112 : 117 : 61 : 16 : 123 : 7)));
            }
            _strings[_tableIndex++] = new String(_keyChars).intern();
            // After an entry, the next char of the encoded part gives the length of the following
            // entry. When the first part runs out, the second part is set up once with its own
            // length and key, and the loop ends when that part runs out too.
            if ((_stringIndex += _decryptKey) < _encryptedLength) {
                _decryptKey = _encrypted.charAt(_stringIndex);
                continue;
            }
            if (_lastPart) {
                break;
            }
            _encrypted = "";
            _encryptedLength = _encrypted.length();
            _decryptKey = 7;
            _stringIndex = -1;
            _baseKey = 8;
            _lastPart = true;
        }
        stringTable = _strings;
        // The logger's name comes from the table, so it is assigned here after decoding. The later
        // field declaration has no initializer, so it does not overwrite this value.
        logger = LogManager.getLogger(stringTable[2]);
    }

    private Map<String, Object> settings = null;
    private static SBLogger logger;
    private Properties mailProperties = null;
    private Session mailSession = null;
    private EmailProvider provider;

    public EmailSender() {
        mailProperties = new Properties();
        settings = loadConfig();
        String _host = settings.getOrDefault(stringTable[30], "").toString().trim();
        String _port = settings.getOrDefault(stringTable[14], "").toString().trim();
        String _username = settings.getOrDefault(stringTable[1], "").toString().trim();
        String _password = settings.getOrDefault(stringTable[0], "").toString().trim();

        String[] _sharedStrings = SmtpEmailProvider.getSharedStrings();

        logger.debug(_host + stringTable[25] + _port + "" + _username);
        // The host value is stored under two separate property keys, and the password goes only to
        // the authenticator, never into these properties.
        mailProperties.put(stringTable[6], true);
        mailProperties.put(stringTable[16], stringTable[4]);
        mailProperties.put(stringTable[12], _host);
        mailProperties.put(stringTable[8], _port);
        mailProperties.put(stringTable[3], stringTable[15]);
        mailProperties.put(stringTable[23], _host);

        // Every message that sendEmail builds is sent through this Session, so the credentials are
        // fixed once per instance.
        mailSession = Session.getInstance(mailProperties, new SenderAuthenticator(this, _username, _password));

        provider = createProvider();

        // When the SMTP provider has no shared strings, SBLogger receives a new five-slot array
        // whose entries are all null.
        if (_sharedStrings == null) {
            SBLogger.setStrings(new String[5]);
        }
    }

    public boolean sendEmail(EmailItem emailItem) {
        boolean _sendStatus = false;
        String _from = settings.getOrDefault(stringTable[17], "").toString().trim();
        String[] _sharedStrings = SmtpEmailProvider.getSharedStrings();
        // This runs before the try block, so a failure here propagates to the caller rather than
        // returning false.
        DownloadItem.DownloadURLs downloadURLs = DownloadServiceImpl.createDownloadURL(emailItem.getUrls(), "");
        try {
            MimeMessage _message = new MimeMessage(mailSession);
            _message.setFrom(new InternetAddress(_from));
            // InternetAddress.parse accepts a comma-separated list, so one string can hold several
            // recipients.
            _message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailItem.getTo()));
            // CC and subject are set only when shared strings exist. Otherwise the message goes
            // out with no subject and no CC.
            if (_sharedStrings != null) {
                if (!emailItem.getCc().isEmpty()) {
                    _message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(emailItem.getCc()));
                }
                _message.setSubject(emailItem.getSubject());
            }

            MimeBodyPart _messageBody = new MimeBodyPart();
            _messageBody.setContent(emailItem.getContent(), stringTable[7]);

            Multipart _multipart = new MimeMultipart();
            _multipart.addBodyPart(_messageBody);

            // Exactly one attachment is added: the local file that the download service resolved
            // from the item's whole URL list.
            MimeBodyPart _attachment = new MimeBodyPart();
            _attachment.attachFile(new File(downloadURLs.getLocalLink()));
            _multipart.addBodyPart(_attachment);

            _message.setContent(_multipart);

            Transport.send(_message);
            _sendStatus = true;
        } catch (Exception _e) {
            _sendStatus = false;
            logger.error(stringTable[18] + emailItem.getTo() + stringTable[13] + _e.getMessage(), _e);
        }
        return _sendStatus;
    }

    public boolean sendHtmlEmail(String to, String subject, String htmlContent) {
        String _from = settings.getOrDefault(stringTable[24], "").toString().trim();
        // The second value passed to the provider comes from a different settings key than in the
        // CC overload below.
        String _to = settings.getOrDefault(stringTable[11], "").toString().trim();
        return provider.sendEmail(to, subject, htmlContent, _from, _to);
    }

    public boolean sendHtmlEmail(String to, String subject, String htmlContent, List<String> cc) {
        String _from = settings.getOrDefault(stringTable[24], "").toString().trim();
        String _to = settings.getOrDefault(stringTable[9], "").toString().trim();
        // The final argument is passed as null and is left to the provider to handle.
        return provider.sendEmail(to, subject, htmlContent, _from, _to, cc, null);
    }

    public EmailProvider getProvider() {
        return provider;
    }

    public String getProviderName() {
        return provider.getProviderName();
    }

    private EmailProvider createProvider() {

        // A missing key falls back to a default table entry. The value is trimmed and lowercased
        // before matching, and anything that matches neither name gets the SMTP provider.
        String _provider = settings.getOrDefault(stringTable[21], stringTable[5])
                .toString().trim().toLowerCase();
        EmailProvider provider;
        if (_provider.equals(stringTable[10])) {
            provider = new GoogleEmailProvider(settings);
        } else if (_provider.equals(stringTable[29])) {
            provider = new AwsSesEmailProvider(settings);
        } else {
            provider = new SmtpEmailProvider(settings);
        }
        return provider;
    }

    private Map<String, Object> loadConfig() {
        String _configFile = CollectionManager.getRealBasePath() + File.separator
                + CollectionManager.getWebInfPath() + File.separator + stringTable[26];
        logger.debug(_configFile);
        try {
            FileInputStream in = new FileInputStream(new File(_configFile));
            // SafeConstructor builds only standard Java types, so the document's top-level mapping
            // arrives as a Map.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            settings = (Map) yaml.load(in);
        } catch (FileNotFoundException ex) {
            logger.errorWithClassInfo("", ex, false, EmailServiceImpl.class);
        }
        return settings;
    }

    /**
     * Sends one sample message built from fixed table values and one URL, and discards the boolean
     * result.
     */
    public static void main(String args[]) {
        EmailSender sender = new EmailSender();

        EmailItem item = new EmailItem();
        item.setTo(stringTable[27]);
        item.setCc(stringTable[19]);
        item.setSubject(stringTable[22]);
        item.setContent(stringTable[20]);
        List<String> urls = new ArrayList<>();
        urls.add(stringTable[28]);
        item.setUrls(urls);
        sender.sendEmail(item);
    }

}
