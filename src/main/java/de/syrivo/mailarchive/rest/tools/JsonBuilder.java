/*
 * Turns an archived mail into data for JSON responses: either a header map alone, or a MailResult
 * carrying a header map, body parts and attachments. Both paths share addCommonHeaderData. It
 * decodes selected headers, converts the Date header to a Unix timestamp and takes Bcc as the
 * envelope recipients that are missing from To and Cc. For the full result, S/MIME mail is decoded
 * first and then processed again. A multipart body is then split into body and attachment items by
 * MimePartResolver, while a plain string body becomes a single body item.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.MimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class JsonBuilder {
    
    private static final Logger LOGGER = LogManager.getLogger(JsonBuilder.class);
    
    /**
     * Header data is filled in before the S/MIME check. For S/MIME mail the recursive call on the
     * decoded document builds its own result, and the one started here is dropped.
     */
    public static MailResult createFullJsonDocument(MailDocument myDoc) throws JSONException, IOException, MessagingException, ParserException { 
		
        Map<String, Object> header = new HashMap<String, Object>();
	
        MailResult result = new MailResult();
        
        addCommonHeaderData(myDoc, header);
        result.setHeader(header);

	MimeMultipart multipart = null;
	String textPart = null;
	List<MultipartItem> attachmentList = new ArrayList<MultipartItem>();
	List<MultipartItem> bodyList = new ArrayList<MultipartItem>();
		
        // The content type is matched ignoring case anywhere in the string, so parameters after
        // the type do not matter. The decoded document goes through the whole method again and
        // recurses further if its type still names pkcs7-mime.
        if(MimeUtils.getMimeMesage(myDoc).getContentType().toLowerCase().contains("application/pkcs7-mime")) {
            myDoc = SmimeResponse.createDecodedSmimeMailDocument(myDoc);
            return JsonBuilder.createFullJsonDocument(myDoc);      
        } else {
            // Any non-String content goes to buildMimeMultipart, and a String body is kept as
            // text.
            if(!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class)) {
                multipart = buildMimeMultipart(myDoc, multipart, attachmentList);	
            } else {
                textPart = (String)MimeUtils.getMimeMesage(myDoc).getContent();
            }
        }
        
        if (multipart != null) {
            // Depth 0 starts the walk over the parts, and bodyList is then replaced by the list
            // that convertInlineImageToBase64 returns.
            MimePartResolver.resolveMimeParts(multipart, attachmentList, bodyList, 0);
            bodyList = MimePartResolver.convertInlineImageToBase64(multipart, bodyList);                
        } else {
            // Without a multipart, including when the whole message was listed as an attachment,
            // the body is one item whose data is the text, or null for non-text content.
            MultipartItem tmpFile = new MultipartItem();
            tmpFile.setContentType(MimeUtils.getMimeMesage(myDoc).getContentType());
            if(MimeUtils.getMimeMesage(myDoc).getDisposition() != null) {              	
                tmpFile.setContentDisposition(MimeUtils.getMimeMesage(myDoc).getDisposition());
            }
            tmpFile.setData(textPart);
            bodyList.add(tmpFile);
        }
        result.setAttachments(attachmentList);
        result.setBody(bodyList);

        return result;
    }

    /**
     * The multipart argument is returned unchanged unless the cast below succeeds; the caller
     * passes null.
     */
    public static MimeMultipart buildMimeMultipart(MailDocument myDoc, MimeMultipart multipart, List<MultipartItem> attachmentList) throws MessagingException, IOException {
        // Content that is neither multipart nor text is listed as a single attachment. A text type
        // whose content is not a String fails the cast below, and that message also becomes an
        // attachment.
        if(!MimeUtils.getMimeMesage(myDoc).getContentType().toLowerCase().contains("multipart/") && !MimeUtils.getMimeMesage(myDoc).getContentType().toLowerCase().contains("text/"))  {
            attachmentList.add(setAttachmentToMultipart(myDoc));
        } else {
            try {
                multipart = (MimeMultipart) MimeUtils.getMimeMesage(myDoc).getContent();
            } catch (ClassCastException ex) {
                //content is not a multipart, so the message itself is listed as attachment
                MultipartItem messageItem = setAttachmentToMultipart(myDoc);
                messageItem.setAttachmentId(0);
                attachmentList.add(messageItem);
            }
        }
        return multipart;
    }

    /**
     * Describes the whole message as attachment number 0, taking its name, type, disposition and
     * size through MailAttachment; JavaMail's getSize gives -1 when the size is unknown.
     */
    private static MultipartItem setAttachmentToMultipart(MailDocument myDoc) throws MessagingException {
            MultipartItem tmpAttach = new MultipartItem();

                MailAttachment tmpAttachment = new MailAttachment(MimeUtils.getMimeMesage(myDoc).getContentType(),
                                MimeUtils.getMimeMesage(myDoc).getSize(), MimeUtils.getMimeMesage(myDoc).getDisposition());
                tmpAttach.setName(tmpAttachment.getFilename());
                tmpAttach.setContentType(tmpAttachment.getContentType());
                if(tmpAttachment.getContentDisposition() != null) {
                    tmpAttach.setContentDisposition(tmpAttachment.getContentDisposition());
                }
                tmpAttach.setAttachmentId(0);
                tmpAttach.setSize(tmpAttachment.getSize());
            return tmpAttach;
    }

    public static Map<String, Object> createHeadersOnlyJsonDocument(MailDocument myDoc) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        addCommonHeaderData(myDoc, result);
        return result;
    }
	
    private static void addCommonHeaderData(MailDocument myDoc, Map<String, Object> result) throws JSONException {
        // Only the first non-empty To and Cc header bodies are kept, because the isEmpty checks
        // below skip later ones.
        String ccList = "";
        String toList = "";
        List<String> bccList = new ArrayList<String>();
        
        for (Header header : myDoc.getMetaData().getHeaders()) {
            
            // The known fields are matched ignoring case, but the date entry and the default
            // branch store the header name as it was written.
            switch (header.getName().toLowerCase()) {
                case "from":
                    result.put("From",DecodeHeader.decode(header.getBody()));
                    break;
                case "subject":
                    result.put("Subject",DecodeHeader.decode(header.getBody()));  
                    break;
                case "cc":
                    if(ccList.isEmpty())
                        ccList = header.getBody();    
                    break;
                case "to":
                    if(toList.isEmpty())
                        toList = header.getBody();    
                    break;
                case "date":
                    try {
                        // Example: "Thu, 1 Jan 1970 00:01:40 +0000" gives X-Benno-DateTS 100. An
                        // unparsable date adds neither key, and on a NullPointerException the
                        // timestamp is stored as the String "0" instead of a long.
                        Date mailDate = new MailDateFormat().parse(header.getBody());
                        long dateTS = mailDate.getTime() / 1000;
                        result.put("X-Benno-DateTS", dateTS);
                        result.put(header.getName(), header.getBody());
                    } catch (ParseException ex) {
                        LOGGER.info("Cannot add X-Benno-DateTS header: ", ex);
                    } catch (NullPointerException ex) {
                        result.put("X-Benno-DateTS", "0");
                        result.put(header.getName(), header.getBody());
                    }
                    break;
                default: //check if field exists otherwise add it
                    // The first occurrence of a repeated header wins. The check uses the name as
                    // written, so duplicates that differ in case each get their own entry.
                    if (result.get(header.getName()) == null) {
                        result.put(header.getName(), DecodeHeader.decode(header.getBody()));
                    }
                    break;
            }
        }
        
        String recipients[] = myDoc.getMetaData().getRecipients();
        // Recipients are matched against the To and Cc addresses whole and ignoring case.
        List<Object> visible = RecipientResolver.getJSONArrayFromString(toList).toList();
        visible.addAll(RecipientResolver.getJSONArrayFromString(ccList).toList());
        
        // Example: recipients a@x and b@x with To "A@x" and no Cc give Bcc [b@x].
        for (String aktRecipient : recipients) {
            if (visible.stream().noneMatch(address -> aktRecipient.equalsIgnoreCase((String) address))) {
                bccList.add(aktRecipient);
            }
        }
        
        // Bcc is a plain Java list, while Cc and To are JSON arrays built again from the raw
        // header text.
        result.put("Bcc", bccList);
        result.put("Cc", RecipientResolver.getJSONArrayFromString(ccList));
        result.put("To", RecipientResolver.getJSONArrayFromString(toList));
        result.put("Size",myDoc.getMetaData().getSize());
        result.put("X-Benno-HashCheckPassed",myDoc.getMetaData().hashesMatch());
    }
}
