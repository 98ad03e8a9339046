/*
 * Turns an S/MIME mail into a plain MIME mail. createDecodedSmimeMailDocument parses the stored
 * mail, then takes the inner part either from the signed data or by decrypting the enveloped data
 * with the key in smimeKeyFile. It rebuilds a mail from the outer headers, minus the content ones,
 * followed by that part. The key path is a public static field read on each decryption, so it can
 * be pointed elsewhere before requests arrive.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.utils.MimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Collections;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Decodes application/pkcs7-mime mails: signed-data is unwrapped, enveloped data is decrypted
 * with the archive's private key.
 */
public class SmimeResponse {

    /**
     * The archive's S/MIME private key, a PEM file.
     */
    public static String smimeKeyFile = "/etc/benno/smime.key";

    /**
     * One provider instance is reused for every decryption.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    /**
     * These headers describe the outer S/MIME wrapper. They are dropped so that the inner part's
     * own headers describe the content.
     */
    private static final String[] CONTENT_HEADERS = {"Content-Type", "Content-Transfer-Encoding", "Content-Disposition",
            "Content-Description"};

    /**
     * The mail with the original's headers and the decoded content; its metadata is the
     * original's.
     */
    public static MailDocument createDecodedSmimeMailDocument(MailDocument myDoc) throws ParserException {
        try {
            MimeMessage message = MimeUtils.getMimeMesage(myDoc);
            MimeBodyPart content;
            // A type containing signed-data, in any letter case, takes the signed route; every
            // other type is taken as enveloped data.
            if (message.getContentType().toLowerCase().contains("signed-data")) {
                content = new SMIMESigned(message).getContent();
            } else {
                content = decrypt(new SMIMEEnveloped(message));
            }

            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            // Each kept header line is written with CRLF as ISO-8859-1, one byte per char. The
            // inner part's writeTo then adds its own headers, so both form one header block before
            // the body.
            for (String line : Collections.list(message.getNonMatchingHeaderLines(CONTENT_HEADERS))) {
                decoded.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            content.writeTo(decoded);
            return new MailDocument(decoded.toByteArray(), myDoc);
        } catch (MessagingException | IOException | CMSException | SMIMEException ex) {
            // Every parse and crypto failure ends as one ParserException that keeps the cause.
            throw new ParserException("Cannot decode S/MIME mail: " + ex.getMessage(), ex);
        }
    }

    /**
     * The key is read from the file on each call. Each recipient entry is tried with that key; a
     * CMSException only moves on to the next entry. The first entry that decrypts wins, and if
     * none does, a CMSException naming the key file is thrown.
     */
    private static MimeBodyPart decrypt(SMIMEEnveloped enveloped) throws IOException, CMSException, SMIMEException {
        PrivateKey key = readPrivateKey();
        for (RecipientInformation recipient : enveloped.getRecipientInfos().getRecipients()) {
            try {
                return SMIMEUtil.toMimeBodyPart(recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(PROVIDER)));
            } catch (CMSException ex) {
                // encrypted for another key
            }
        }
        throw new CMSException("The mail is not encrypted for the key in " + smimeKeyFile);
    }

    private static PrivateKey readPrivateKey() throws IOException {
        try (PEMParser parser = new PEMParser(new FileReader(smimeKeyFile, StandardCharsets.US_ASCII))) {
            Object pem = parser.readObject();
            // The PEM may hold a key pair or a bare private key info; for a key pair, its private
            // part is used. Any other object makes the cast throw ClassCastException, which is not
            // among the exceptions caught above.
            PrivateKeyInfo info = pem instanceof PEMKeyPair ? ((PEMKeyPair) pem).getPrivateKeyInfo() : (PrivateKeyInfo) pem;
            return new JcaPEMKeyConverter().getPrivateKey(info);
        }
    }
}
