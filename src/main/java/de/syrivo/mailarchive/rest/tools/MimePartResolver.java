/*
 * Walks a MIME multipart tree depth first and sorts its leaf parts into bodies and attachments,
 * each wrapped in a MultipartItem. resolveMimeParts keeps the first text/plain and first text/html
 * leaf at each multipart level as bodies and sends other leaves to the attachment list. It numbers
 * named attachments through the static attachmentCounter, which is why the working overload is
 * synchronized. decodeContent turns a part's content into a string for both body extraction and
 * inline image lookup. getInlineAttachment maps Content-IDs to decoded content, and
 * convertInlineImageToBase64 uses that map to rewrite cid: image sources in the bodies as data
 * URIs.
 */
package de.syrivo.mailarchive.rest.tools;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.FilenameSuffixChecker;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MimePartResolver {

    private static final Logger LOGGER = LogManager.getLogger(MimePartResolver.class);
    /**
     * Holds the id that the next named attachment receives, shared by all calls within one
     * resolveMimeParts tree.
     */
    private static int attachmentCounter = 0;

    /**
     * Starts with fresh body counters. The recursive call at each nested multipart also comes
     * through here, so a nested multipart counts its own first text/plain and text/html leaves
     * anew.
     */
    public static void resolveMimeParts(MimeMultipart multipart,
            List<MultipartItem> attachments, List<MultipartItem> bodies, int attachmentCounter) throws MessagingException, IOException {
        // Index 0 counts text/plain leaves already seen at this level, and index 1 counts
        // text/html leaves.
        int[] bodyPartCount = {0, 0};
        resolveMimeParts(multipart, attachments, bodies, bodyPartCount, attachmentCounter);
    }

    public static synchronized void resolveMimeParts(MimeMultipart multipart,
            List<MultipartItem> attachments, List<MultipartItem> bodies, int[] bodyPartCount, int aCounter) throws MessagingException, IOException {
        // The static field takes the caller's value. The recursive call below passes the
        // current field value, and its increments stay in the field after it returns, so numbering
        // continues across nested parts. The method is synchronized, so requests on other threads
        // wait and don't share the field.
        attachmentCounter = aCounter;
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            boolean isMultiPart = false;

            try {
                // The exact class is compared, so only a plain MimeMultipart recurses; any other
                // content, including a subclass, is handled as a leaf.
                if (part.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                // After a charset failure, the Content-Type header is replaced by the value of
                // ContentType.bareType and the part is handled as a leaf; the log call reads the
                // header again after the change.
                part.setHeader("Content-Type", ContentType.bareType(part));
                LOGGER.info("Detected unsupported charset in Content-Type-Header."
                        + " Force Content-Type to: " + ContentType.bareType(part));
            } catch (MessagingException ex) {
                // Other content failures are handled the same way instead of being rethrown, so
                // the loop goes on to the next part.
                isMultiPart = false;
                part.setHeader("Content-Type", ContentType.bareType(part));
                LOGGER.info("Missing start boundary in mailfile");
            }

            if (isMultiPart) {
                resolveMimeParts((MimeMultipart) part.getContent(), attachments, bodies, attachmentCounter);
            } else {
                MultipartItem file = new MultipartItem();
                // A non-empty extracted filename decides below whether the part is a named
                // attachment.
                String fileName = UniversalAttachmentExtractor.extractFilename(part);

                // getHeader returns null when the header is absent, so indexing it throws
                // NullPointerException and the catch tries the other spelling; if both fail, this
                // step leaves the name unset.
                try {
                    file.setName(setNameToUnknownFile(
                            part,
                            attachmentCounter,
                            part.getHeader("Content-ID")[0]
                    ));
                } catch (NullPointerException e) {
                    try {
                        file.setName(setNameToUnknownFile(
                                part,
                                attachmentCounter,
                                part.getHeader("Content-Id")[0]
                        ));
                    } catch (NullPointerException ex) {
                        // no Content-ID header present
                    }
                }

                // For named parts, the filename from MailAttachment, or else the extracted one,
                // replaces any name derived from the Content-ID.
                if (fileName != null && !fileName.isEmpty()) {
                    MailAttachment tmpAttachment = new MailAttachment(part);
                    file.setContentType(tmpAttachment.getContentType());


                    if (tmpAttachment.getFilename() == null) {
                        file.setName(fileName);
                    } else {
                        file.setName(tmpAttachment.getFilename());
                    }
                    file.setContentType(ContentType.bareType(part));
                    try {
                        // A null disposition leaves the field untouched, and a failure to read it
                        // marks the item as an attachment.
                        if (part.getDisposition() != null) {
                            file.setContentDisposition(part.getDisposition());
                        }
                    } catch (MessagingException ex) {
                        file.setContentDisposition("attachment");
                    }
                    file.setSize(tmpAttachment.getSize());
                    // Only named attachments take and advance the counter. Example: a caller
                    // passing 0 gives ids 0 and 1 to two named parts, and a later named part in a
                    // nested multipart gets 2, because the nested call reads the field.
                    file.setAttachmentId(attachmentCounter);
                    attachments.add(file);
                    attachmentCounter++;
                } else {
                    // Unnamed parts carry their decoded content as data but get no attachment id,
                    // even when they end up in the attachment list.
                    file.setContentType(ContentType.bareType(part));
                    try {
                        if (part.getDisposition() != null) {
                            file.setContentDisposition(part.getDisposition());
                        }
                    } catch (MessagingException ex) {
                        file.setContentDisposition("attachment");

                    }
                    file.setData(decodeContent(part));
                    // The type is lower-cased here, so TEXT/HTML still counts as a body;
                    // setNameToUnknownFile compares types case-sensitively.
                    switch (ContentType.bareType(part).toLowerCase()) {
                        case "text/plain":
                            // Post-increment: the first text/plain leaf sees 0 and becomes a body,
                            // and the second sees 1 and goes to attachments.
                            if (bodyPartCount[0]++ < 1) {
                                bodies.add(file);
                            } else {
                                attachments.add(file);
                            }
                            break;
                        case "text/html":
                            if (bodyPartCount[1]++ < 1) {
                                bodies.add(file);
                            } else {
                                attachments.add(file);
                            }
                            break;
                        default:
                            // The size is the decoded byte count, as for named attachments.
                            file.setSize(new MailAttachment(part).getSize());
                            attachments.add(file);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the content as text and never null. Decoded base64 streams are re-encoded to base64,
     * shared byte streams are read as UTF-8, anything else uses toString, and any exception gives
     * an empty string after logging.
     */
    public static String decodeContent(BodyPart part) {
        String returnContent;
        try {
            Object content = part.getContent();
            
            if (content instanceof BASE64DecoderStream) {
                BASE64DecoderStream contentBase64DecoderStream = (BASE64DecoderStream) content;
                ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
                // Re-encoding yields the base64 text that convertInlineImageToBase64 puts into a
                // data URI; the encoder's output carries CRLF line breaks, which
                // getInlineAttachment strips.
                BASE64EncoderStream base64Stream = new BASE64EncoderStream(contentOutputStream);
                contentBase64DecoderStream.transferTo(base64Stream);
                // flush encodes the bytes still buffered in the encoder, so the last group reaches
                // contentOutputStream before it is read.
                base64Stream.flush();
                returnContent = contentOutputStream.toString();
            } else if (content instanceof SharedByteArrayInputStream) {
                SharedByteArrayInputStream contentStream = (SharedByteArrayInputStream) content;
                // available() gives the bytes left in the stream, so the remaining content is read
                // in one call and decoded as UTF-8 whatever charset the part declares.
                int contentLength = contentStream.available();
                byte[] contentBytes = new byte[contentLength];
                contentStream.read(contentBytes, 0, contentLength);
                returnContent = new String(contentBytes, StandardCharsets.UTF_8);
            } else {
                returnContent = content.toString();
            }
            
        } catch (Exception ex) {
            LOGGER.fatal("Error decode body content: ", ex);
            returnContent = "";
        }

        return returnContent;
    }

    /**
     * Adds one entry per leaf part that has a Content-ID, keyed by the ID without angle brackets;
     * a later part with the same ID replaces the earlier entry. Example: Content-ID <logo1>
     * becomes key logo1.
     */
    public static void getInlineAttachment(MimeMultipart multipart, HashMap<String, String> base64Value) throws MessagingException, IOException {
        boolean isMultiPart = false;

        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);

            try {
                if (part.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                part.setHeader("Content-Type", ContentType.bareType(part));
                LOGGER.info("Detected unsupported charset in Content-Type-Header."
                        + " Force Content-Type to: " + ContentType.bareType(part));
            }

            if (isMultiPart) {
                try {
                    getInlineAttachment((MimeMultipart) part.getContent(), base64Value);
                } catch (Exception e) {
                    // If the nested walk throws, this part goes through the Content-ID handling
                    // below as a leaf, and entries the nested walk already added stay in the map.
                    isMultiPart = false;
                }
            }

            if (!isMultiPart) {
                String contentId;
                try {
                    contentId = part.getHeader("Content-ID")[0];
                } catch (NullPointerException es) {
                    try {
                        contentId = part.getHeader("Content-Id")[0];
                    } catch (NullPointerException ex) {
                        // The "empty" sentinel marks a missing Content-ID.
                        contentId = "empty";
                    }
                }

                if (!contentId.equals("empty")) {
                    contentId = contentId.replaceAll("[<>]", "");
                    // Line breaks are removed so the base64 text fits into a single src attribute
                    // value.
                    base64Value.put(contentId, decodeContent(part).replaceAll("\\r\\n", ""));
                }
            }
        }
    }

    /**
     * For each body item, rebuilds the Content-ID map from the whole message and replaces each
     * cid: src value that has a matching entry with a data URI; items are changed in place and the
     * same list is returned.
     */
    public static List<MultipartItem> convertInlineImageToBase64(MimeMultipart mimePart, List<MultipartItem> body) throws MessagingException, IOException {
        Integer counter = 0;
        for (MultipartItem bodyPart : body) {
            Pattern pattern = Pattern.compile("<img\\b[^>]*src\\s*=\\s*\"(cid[^\"]*)\"[^>]*>");
            // [^>]* and \s* also match line breaks, so an img tag split across lines matches and
            // the stored data keeps its line breaks.
            String bodyData = bodyPart.getData();
            Matcher matcher = pattern.matcher(bodyData);
            HashMap<String, String> base64Value = new HashMap<>();
            getInlineAttachment(mimePart, base64Value);
            matcher.matches();
            // A successful matches() would make find() start after the whole body.
            matcher.reset();
            // The matcher keeps scanning the original text while bodyData collects the
            // replacements, so earlier replacements do not shift later matches.
            while (matcher.find()) {
                if (matcher.group(1).contains("cid:")) {
                    try {
                        // substring(4) drops the first four characters, the cid: prefix when the
                        // value starts with it; for example, src cid:logo1 looks up key logo1.
                        // Sources without a map entry stay unchanged.
                        if (base64Value.containsKey(matcher.group(1).substring(4))) {
                            // The data URI always declares image/png, whatever the part's actual
                            // type.
                            String base64Data = "data:image/png;base64," + base64Value.get(matcher.group(1).substring(4));
                            // replace changes every occurrence of this src value, so an image
                            // referenced twice is converted on its first match.
                            bodyData = bodyData.replace(matcher.group(1), base64Data);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Convert inline image \"" + matcher.group(1).substring(4) + "\"");
                            }

                            // counter is the index of bodyPart in body, so this stores into the
                            // item being scanned.
                            body.get(counter).setData(bodyData);
                        }
                    } catch (Exception e) {
                        // A failure for one image is logged by message only, and scanning goes on
                        // with the next match.
                        LOGGER.error(e.getMessage());
                    }
                }
            }
            counter++;
        }
        return body;
    }

    public static String setNameToUnknownFile(BodyPart part, Integer fileNumber, String contentId) {
        contentId = contentId.replaceAll("[<>]", "");

        // An ID that already looks like a filename wins before any type check: word characters,
        // commas, spaces or hyphens, then a dot and at least three letters. Example:
        // <report-1.pdf> returns report-1.pdf, while img.png@abc fails because of the @ and falls
        // to the type branches.
        if (contentId.matches("[\\w,\\s-]+\\.[A-Za-z]{3,}")) {
            return contentId;
        } else if (ContentType.bareType(part).equals("message/rfc822")) {
            // Example: a forwarded message with fileNumber 3 is named ForwardedMail_3.eml.
            return "ForwardedMail_" + fileNumber + ".eml";
        } else if (ContentType.bareType(part).equals("image/png")) {
            // The placeholder ID empty produces a generated image_<n> name; any other ID is passed
            // to FilenameSuffixChecker with the type's suffix.
            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".png";
            } else {
                return FilenameSuffixChecker.ensureSuffix(contentId, "png");
            }
        } else if (ContentType.bareType(part).equals("image/jpeg") ||
                ContentType.bareType(part).equals("image/jpg")) {
            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".jpeg";
            } else {
                return FilenameSuffixChecker.ensureSuffix(contentId, "jpeg");
            }
        } else if (ContentType.bareType(part).equals("image/tiff")) {
            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".tiff";
            } else {
                return FilenameSuffixChecker.ensureSuffix(contentId, "tiff");
            }
        } else if (ContentType.bareType(part).equals("image/gif")) {
            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".gif";
            } else {
                return FilenameSuffixChecker.ensureSuffix(contentId, "gif");
            }
        } else if (ContentType.bareType(part).equals("text/calendar")) {
            MailAttachment mailAttachment = new MailAttachment();
            return mailAttachment.identifyFilename(contentId);
        } else {
            // Other types keep the cleaned ID as it is, even without a suffix.
            return contentId;
        }

    }

    /**
     * Appends leaf parts to bodyParts in document order, descending into nested multiparts.
     */
    public static void getBodyPartList(MimeMultipart multipart, ArrayList<BodyPart> bodyParts) throws MessagingException, IOException {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            boolean isMultiPart = false;

            try {
                if (part.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                // A charset failure rewrites the header and adds the part as a leaf; other
                // exceptions from getContent here propagate to the caller.
                isMultiPart = false;
                part.setHeader("Content-Type", ContentType.bareType(part));
                LOGGER.info("Detected unsupported charset in Content-Type-Header."
                        + " Force Content-Type to: " + part.getContentType());
            }

            if (isMultiPart) {
                try {
                    getBodyPartList((MimeMultipart) part.getContent(), bodyParts);
                } catch (MessagingException ex) {
                    // A MessagingException in the nested walk is swallowed: this part is not
                    // added, and leaves appended before the failure stay in the list.
                    isMultiPart = false;
                }
            } else {
                bodyParts.add(part);
            }
        }
    }

}
