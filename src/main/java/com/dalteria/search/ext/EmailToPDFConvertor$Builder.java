package com.dalteria.search.ext;

import com.dalteria.index.SBLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.OutputStream;

@SuppressWarnings("ALL")
public class EmailToPDFConvertor$Builder implements ObjectBuilder<EmailToPDFConvertor> {
    private HttpServletRequest request;
    private OutputStream stream;

    private String attachment;
    private String emailSentDate;
    private String emailSender;
    private String emailReceiver;
    private String emailRecepientCC;
    private String emailRecepientBCC;
    private String emailSubject;
    private String emailHeader;
    private String emailContent;


    private static String strings[];

    static {
        if (EmailToPDFConvertor$Builder.getStrings() != null)
            EmailToPDFConvertor$Builder.setStrings(new String[1]);
    }

    public HttpServletRequest getRequest_() {
        return request;
    }

    public EmailToPDFConvertor$Builder setRequest_(HttpServletRequest request_) {
        this.request = request_;
        return this;
    }



    public OutputStream getStream_() {
        return stream;
    }

    public EmailToPDFConvertor$Builder setStream_(OutputStream stream_) {
        this.stream = stream_;
        return this;
    }

    public EmailToPDFConvertor$Builder addAttachment(final String value) {
         this.attachment = value;
         return this;
     }

    public String getEmailSentDate() {
        return emailSentDate;
    }

    public EmailToPDFConvertor$Builder setEmailSentDate(String emailSentDate) {
        this.emailSentDate = emailSentDate;
        return this;
    }

    public String getEmailSender() {
        return emailSender;
    }

    public EmailToPDFConvertor$Builder setEmailSender(String emailSender) {
        this.emailSender = emailSender;
        return this;
    }

    public String getEmailReceiver() {
        return emailReceiver;
    }

    public EmailToPDFConvertor$Builder setEmailReceiver(String emailReceiver) {
        this.emailReceiver = emailReceiver;
        return this;
    }

    public String getEmailRecepientCC() {
        return emailRecepientCC;
    }

    public EmailToPDFConvertor$Builder setEmailRecepientCC(String emailRecepientCC) {
        this.emailRecepientCC = emailRecepientCC;
        return this;
    }

    public String getEmailRecepientBCC() {
        return emailRecepientBCC;
    }

    public EmailToPDFConvertor$Builder setEmailRecepientBCC(String emailRecepientBCC) {
        this.emailRecepientBCC = emailRecepientBCC;
        return this;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public EmailToPDFConvertor$Builder setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
        return this;
    }

    public String getEmailHeader() {
        return emailHeader;
    }

    public EmailToPDFConvertor$Builder setEmailHeader(String emailHeader) {
        this.emailHeader = emailHeader;
        return this;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public EmailToPDFConvertor$Builder setEmailContent(String emailContent) {
        this.emailContent = emailContent;
        return this;
    }


    @Override
    public EmailToPDFConvertor build() {
        String[] strings = EmailToPDFConvertor$Builder.getStrings();

        EmailToPDFConvertor emailToPDF = new EmailToPDFConvertor(request, stream, attachment, emailSentDate, emailSender, emailReceiver,
                emailRecepientCC, emailRecepientBCC, emailSubject, emailHeader, emailContent);

        if (strings != null)
            SBLogger.setStrings(new String[5]);
        return emailToPDF;
    }

    public static void setStrings(String[] strings) {
        EmailToPDFConvertor$Builder.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }

}
