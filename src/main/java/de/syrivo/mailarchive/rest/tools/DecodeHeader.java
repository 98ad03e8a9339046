package de.syrivo.mailarchive.rest.tools;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class DecodeHeader {

    /**
     * Unfolds a header body and decodes its RFC 2047 words; on failure it stays as it was.
     */
    public static String decode(String header) {
        try {
            return MimeUtility.decodeText(MimeUtility.unfold(header));
        } catch (UnsupportedEncodingException ex) {
            return header;
        }
    }
}
