/*
 * Collects an attachment's content type, file name, decoded size and disposition. They are read
 * either from a JavaMail part or given directly for a whole message. identifyFilename can later
 * replace the name, for calendar parts.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.rest.utils.FilenameSuffixChecker;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * Type, file name, decoded size and disposition of an attachment.
 */
public class MailAttachment {

    private String contentType;
    private String filename;
    private int size;
    private String contentDisposition;

    public MailAttachment() {
    }

    public MailAttachment(BodyPart part) throws MessagingException, IOException {
        this.contentType = part.getContentType();
        this.filename = UniversalAttachmentExtractor.extractFilename(part);
        try (InputStream is = part.getInputStream()) {
            // getInputStream yields the content with its transfer encoding undone, and draining it
            // into a null sink counts those bytes. The long count is cast to int, keeping its low
            // 32 bits.
            this.size = (int) is.transferTo(OutputStream.nullOutputStream());
        }
        this.contentDisposition = part.getDisposition();
    }

    /**
     * A whole message as attachment: its file name is the name parameter of its type.
     */
    public MailAttachment(String contentType, int size, String contentDisposition) {
        this.contentType = contentType;
        this.size = size;
        this.contentDisposition = contentDisposition;
        try {
            // The name parameter of the type becomes the file name, with RFC 2047 words decoded. A
            // type without that parameter, or one that can't be parsed, leaves filename null.
            String name = new javax.mail.internet.ContentType(contentType).getParameter("name");
            this.filename = name == null ? null : DecodeHeader.decode(name);
        } catch (MessagingException ex) {
            this.filename = null;
        }
    }

    /**
     * The file name of a calendar part named by its Content-ID.
     */
    public String identifyFilename(String contentId) {
        // For example, Content-ID invite gives invite.ics, while invite.ICS already ends with the
        // suffix and stays unchanged. The result also replaces the stored name.
        this.filename = FilenameSuffixChecker.ensureSuffix(contentId, "ics");
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }
}
