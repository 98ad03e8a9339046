package de.syrivo.mailarchive.rest.tools;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

public class ContentType {

    /**
     * The type without its parameters, e.g. "text/plain" of "text/plain; charset=UTF-8".
     */
    public static String bareType(String contentType) {
        return contentType.split(";", 2)[0].trim();
    }

    /**
     * A part whose type can't be read counts as text/plain, the MIME default.
     */
    public static String bareType(BodyPart part) {
        try {
            return bareType(part.getContentType());
        } catch (MessagingException ex) {
            return "text/plain";
        }
    }
}
