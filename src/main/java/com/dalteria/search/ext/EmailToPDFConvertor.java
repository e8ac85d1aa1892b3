package com.dalteria.search.ext;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

@SuppressWarnings("ALL")
public class EmailToPDFConvertor {

    private final HttpServletRequest request;
    private final OutputStream stream;

    private final String attachment;
    private final String sentDate;
    private final String sender;
    private final String receiver;
    private final String recepientCC;
    private final String recepientBCC;
    private final String subject;
    private final String header;
    private final String content;

    private PDDocument document = null;
    private float currentY = 0;
    private PDPageContentStream contentStream = null;
    private PDPage page = null;
    private int pageNumber = 1;
    private PDRectangle mediaBox = null;


    private SBLogger logger = LogManager.getLogger(strings[27]);


    private static final String headerLabel;
    private static final String footerLabel;

    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[30];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0006';
        int index = -1;
        int key = 60;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 111;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\u0019';
            index = -1;
            key = 70;
            secondPart = true;
        }
        strings = decoded;
        footerLabel = strings[21];
        headerLabel = strings[11];
    }

    EmailToPDFConvertor(HttpServletRequest request, OutputStream stream, String attachment, String sentDate,
                        String sender, String receiver, String recepientCC, String recepientBCC, String subject, String header, String content) {
        this.request = request;
        this.stream = stream;

        this.attachment = attachment;
        this.sentDate = sentDate;
        this.sender = sender;
        this.receiver = receiver;
        this.recepientCC = recepientCC;
        this.recepientBCC = recepientBCC;
        this.subject = subject;
        this.header = header;
        this.content = content;


        try {
            this.document = new PDDocument();
        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, EmailToPDFConvertor.class);
        }
    }


    /**
     * This method generates a email document as a PDF file
     *
     */

    public void generatePDF() {

        try {

            PDPage page = new PDPage(PDRectangle.A4);
            mediaBox = page.getMediaBox();
            this.document.addPage(page);

            this.contentStream = new PDPageContentStream(document, page);

            writeTitle(contentStream);

            writePageHeader(contentStream);
            // Write sent date
            writeSentDate(contentStream);

            //write Sender
            writeSender(contentStream);

            //write receiver
            writeReceiver(contentStream);

            //write recepientCC
            this.currentY = writeRecepientCC(contentStream);


            //write BCC
            this.currentY = writeRecepientBCC(contentStream);

            //write subject
            this.currentY = writeSubject(contentStream);


            //write header
            this.currentY = writeHeaderBlock(contentStream);

            //write attachment
            this.currentY = writeAttachments(contentStream);

            //write content
            this.currentY = writeContent(contentStream);


            this.contentStream.close();

            //save the PDF
            this.document.save(this.stream);
            this.document.close();

        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, EmailToPDFConvertor.class);
        }

        if (SBLogger.getStrings() == null) {
            Builder.setStrings(new String[1]);
        }

    }

    private void writeTitle(PDPageContentStream contentStream) throws IOException {
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 11);
        contentStream.newLineAtOffset(200, 50);
        contentStream.setNonStrokingColor(Color.black);
        contentStream.showText(strings[25]);
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD), 11);
        contentStream.setNonStrokingColor(new Color(100, 149, 237));
        contentStream.newLineAtOffset(245, 35);
        contentStream.showText(strings[6]);
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD), 8);
        contentStream.setNonStrokingColor(Color.black);
        contentStream.newLineAtOffset(210, 23);
        contentStream.showText(strings[10]);
        contentStream.endText();

    }

    private void writePageHeader(PDPageContentStream contentStream) throws IOException {


        SimpleDateFormat sdf = new SimpleDateFormat(strings[22]);
        Date now = new Date();
        String strDate = sdf.format(now);

        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 8);
        contentStream.setNonStrokingColor(new Color(139, 131, 120));
        contentStream.newLineAtOffset(10, 800);
        contentStream.showText(strings[20] + strDate);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD), 17);
        contentStream.setNonStrokingColor(new Color(65, 105, 225));
        contentStream.newLineAtOffset(200, 750);
        contentStream.showText(strings[19]);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD), 8);
        contentStream.setNonStrokingColor(new Color(139, 131, 120));
        contentStream.newLineAtOffset(mediaBox.getWidth() - 40, 800);
        contentStream.showText("" + pageNumber);
        contentStream.endText();
        pageNumber++;

    }

    private void writeContinuationHeader(PDPageContentStream contentStream) throws IOException {


        SimpleDateFormat sdf = new SimpleDateFormat(strings[4]);
        Date now = new Date();
        String strDate = sdf.format(now);

        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 8);
        contentStream.setNonStrokingColor(new Color(139, 131, 120));
        contentStream.newLineAtOffset(10, 800);
        contentStream.showText(strings[29] + strDate);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD), 8);
        contentStream.setNonStrokingColor(new Color(139, 131, 120));
        contentStream.newLineAtOffset(mediaBox.getWidth() - 40, 800);
        contentStream.showText("" + pageNumber);
        contentStream.endText();
        pageNumber++;

    }

    private void writeSentDate(PDPageContentStream contentStream) throws IOException {
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, 700);
        contentStream.showText(strings[16]);
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
        contentStream.newLineAtOffset(100, 700);
        contentStream.showText(this.sentDate);
        contentStream.endText();
    }

    private void writeSender(PDPageContentStream contentStream) throws IOException {
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, 685);
        contentStream.showText(strings[7]);
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
        contentStream.newLineAtOffset(100, 685);
        contentStream.showText(this.sender.trim());
        contentStream.endText();
    }

    private void writeReceiver(PDPageContentStream contentStream) throws IOException {
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, 670);
        contentStream.showText(strings[23]);
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
        contentStream.newLineAtOffset(100, 670);
        contentStream.showText(this.receiver.trim());
        contentStream.endText();

    }

    private float writeRecepientCC(PDPageContentStream contentStream) throws IOException {
        String CC[] = this.recepientCC.split("");
        float startPosition = 655;
        boolean newPageCreated = false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[18]);

        contentStream.endText();
        for (String email : CC) {

            email = email.replaceAll(strings[24], "");

            if (startPosition <= 65) {
                if (!newPageCreated) {
                    contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    this.document.addPage(page);
                    this.contentStream = new PDPageContentStream(this.document, page);
                    contentStream = this.contentStream;
                    writeTitle(contentStream);
                    writeContinuationHeader(contentStream);
                    startPosition = 700;
                    newPageCreated = true;
                }
            }
            contentStream.beginText();
            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
            contentStream.newLineAtOffset(100, startPosition);
            if (!email.equalsIgnoreCase(strings[0]))
                contentStream.showText(email);
            else
                contentStream.showText(strings[1]);
            contentStream.endText();
            startPosition -= 15;
        }
        return startPosition;

    }

    private float writeRecepientBCC(PDPageContentStream contentStream) throws IOException {
        String BCC[] = this.recepientBCC.split("");
        float startPosition = this.currentY - 15;
        boolean newPageCreated = false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[15]);
        contentStream.endText();
        for (String email : BCC) {
            email = email.replaceAll(strings[8], "");
            if (startPosition <= 65) {
                if (!newPageCreated) {
                    contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    this.document.addPage(page);
                    this.contentStream = new PDPageContentStream(this.document, page);
                    contentStream = this.contentStream;
                    writeTitle(contentStream);
                    writeContinuationHeader(contentStream);
                    startPosition = 700;
                    newPageCreated = true;
                }
            }
            contentStream.beginText();
            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
            contentStream.setNonStrokingColor(new Color(105, 105, 105));
            contentStream.newLineAtOffset(100, startPosition);

            if (!email.equalsIgnoreCase(strings[14]))
                contentStream.showText(email);
            else
                contentStream.showText(strings[9]);
            contentStream.endText();
            startPosition = startPosition - 15;
        }
        return startPosition;

    }

    private float writeSubject(PDPageContentStream contentStream) throws IOException {
        String subjects[] = this.subject.split("\n");
        float startPosition = this.currentY - 15;
        boolean newPageCreated = false;

        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[12]);
        contentStream.endText();
        for (String subject : subjects) {

            subject = subject.replaceAll(strings[8], "");

            if (startPosition <= 65) {
                if (!newPageCreated) {
                    contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    this.document.addPage(page);
                    this.contentStream = new PDPageContentStream(this.document, page);
                    contentStream = this.contentStream;
                    writeTitle(contentStream);

                    writeContinuationHeader(contentStream);
                    startPosition = 700;
                    newPageCreated = true;
                }
            }

            contentStream.beginText();
            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
            contentStream.newLineAtOffset(100, startPosition);
            contentStream.setNonStrokingColor(new Color(105, 105, 105));
            if (!subject.equalsIgnoreCase(strings[14])) {
                contentStream.showText(subject.trim());
            } else
                contentStream.showText(strings[9]);
            contentStream.endText();
            startPosition = startPosition - 15;
        }
        return startPosition;

    }

    private float writeHeaderBlock(PDPageContentStream contentStream) throws IOException {
        String headers[] = this.header.split("\n");
        float startPosition = this.currentY - 15;
        boolean newPageCreated = false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[28]);
        contentStream.endText();
        for (String header : headers) {
            header = header.replaceAll(strings[8], "").trim();

            if (startPosition <= 65) {
                if (!newPageCreated) {
                    contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    this.document.addPage(page);
                    this.contentStream = new PDPageContentStream(this.document, page);
                    contentStream = this.contentStream;

                    writeTitle(contentStream);

                    writeContinuationHeader(contentStream);
                    startPosition = 700;
                    newPageCreated = true;
                }
            }
            contentStream.beginText();


            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
            contentStream.setNonStrokingColor(new Color(105, 105, 105));
            contentStream.newLineAtOffset(100, startPosition);
            if (!header.equalsIgnoreCase(strings[14]))
                contentStream.showText(header);
            else
                contentStream.showText(" ");
            contentStream.endText();
            startPosition = startPosition - 15;

        }
        return startPosition;
    }

    private float writeContent(PDPageContentStream contentStream) throws IOException {
        float startPosition = this.currentY - 15;
        String body[] = this.content.split("\n");
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 12);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[5]);
        contentStream.endText();


        for (String content : body) {

            startPosition -= 15;

            if (startPosition <= 65) {

                contentStream.close();
                page = new PDPage(PDRectangle.A4);
                this.document.addPage(page);
                this.contentStream = new PDPageContentStream(this.document, page);
                contentStream = this.contentStream;

                writeTitle(contentStream);

                writeContinuationHeader(contentStream);
                startPosition = 700;
            }
            contentStream.beginText();
            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 10);
            contentStream.setNonStrokingColor(new Color(105, 105, 105));

            content = content.replaceAll("\\t", " ");

            content = content.replaceAll(strings[17], " ");
            content = content.replaceAll(strings[13], " ");
            content = content.replaceAll("\r", " ");

            if (content.equalsIgnoreCase(strings[14]) && content.equalsIgnoreCase("\t") && content.equalsIgnoreCase(strings[3])
                    && content.equalsIgnoreCase("\r")) {
                if (content.equalsIgnoreCase("\r") && content.trim().equalsIgnoreCase("")
                        && content.equalsIgnoreCase("\t") && content.equalsIgnoreCase(strings[26])) {
                    contentStream.newLineAtOffset(10, startPosition);
                    contentStream.showText(" ");
                    contentStream.endText();
                }
            } else {
                contentStream.newLineAtOffset(10, startPosition);

                contentStream.showText(content.trim());
                contentStream.endText();
            }


        }
        return startPosition;
    }

    private float writeAttachments(PDPageContentStream contentStream) throws IOException {

        String attachments[] = this.attachment.split("\n");
        float startPosition = this.currentY - 15;
        boolean newPageCreated = false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105, 105, 105));
        contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD), 10);
        contentStream.newLineAtOffset(20, startPosition);
        contentStream.showText(strings[2]);
        contentStream.endText();

        for (String attachment : attachments) {
            attachment = attachment.replaceAll(strings[8], "").trim();

            if (startPosition <= 65) {
                if (!newPageCreated) {
                    contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    this.document.addPage(page);
                    this.contentStream = new PDPageContentStream(this.document, page);
                    contentStream = this.contentStream;

                    writeTitle(contentStream);

                    writeContinuationHeader(contentStream);
                    startPosition = 700;
                    newPageCreated = true;
                }
            }
            contentStream.beginText();
            contentStream.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC), 10);
            contentStream.setNonStrokingColor(new Color(105, 105, 105));
            contentStream.newLineAtOffset(100, startPosition);

            if (!attachment.equalsIgnoreCase(strings[14]))
                contentStream.showText(attachment);
            else
                contentStream.showText(strings[9]);
            contentStream.endText();
            startPosition = startPosition - 15;


        }
        return startPosition;
    }

    @SuppressWarnings("ALL")
    public static class Builder implements ObjectBuilder<EmailToPDFConvertor> {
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
            if (Builder.getStrings() != null)
                Builder.setStrings(new String[1]);
        }

        public HttpServletRequest getRequest_() {
            return request;
        }

        public Builder setRequest_(HttpServletRequest request_) {
            this.request = request_;
            return this;
        }



        public OutputStream getStream_() {
            return stream;
        }

        public Builder setStream_(OutputStream stream_) {
            this.stream = stream_;
            return this;
        }

        public Builder addAttachment(final String value) {
             this.attachment = value;
             return this;
         }

        public String getEmailSentDate() {
            return emailSentDate;
        }

        public Builder setEmailSentDate(String emailSentDate) {
            this.emailSentDate = emailSentDate;
            return this;
        }

        public String getEmailSender() {
            return emailSender;
        }

        public Builder setEmailSender(String emailSender) {
            this.emailSender = emailSender;
            return this;
        }

        public String getEmailReceiver() {
            return emailReceiver;
        }

        public Builder setEmailReceiver(String emailReceiver) {
            this.emailReceiver = emailReceiver;
            return this;
        }

        public String getEmailRecepientCC() {
            return emailRecepientCC;
        }

        public Builder setEmailRecepientCC(String emailRecepientCC) {
            this.emailRecepientCC = emailRecepientCC;
            return this;
        }

        public String getEmailRecepientBCC() {
            return emailRecepientBCC;
        }

        public Builder setEmailRecepientBCC(String emailRecepientBCC) {
            this.emailRecepientBCC = emailRecepientBCC;
            return this;
        }

        public String getEmailSubject() {
            return emailSubject;
        }

        public Builder setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        public String getEmailHeader() {
            return emailHeader;
        }

        public Builder setEmailHeader(String emailHeader) {
            this.emailHeader = emailHeader;
            return this;
        }

        public String getEmailContent() {
            return emailContent;
        }

        public Builder setEmailContent(String emailContent) {
            this.emailContent = emailContent;
            return this;
        }


        @Override
        public EmailToPDFConvertor build() {
            String[] strings = Builder.getStrings();

            EmailToPDFConvertor emailToPDF = new EmailToPDFConvertor(request, stream, attachment, emailSentDate, emailSender, emailReceiver,
                    emailRecepientCC, emailRecepientBCC, emailSubject, emailHeader, emailContent);

            if (strings != null)
                SBLogger.setStrings(new String[5]);
            return emailToPDF;
        }

        public static void setStrings(String[] strings) {
            Builder.strings = strings;
        }

        public static String[] getStrings() {
            return strings;
        }

    }
}
