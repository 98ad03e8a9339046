/*
 * Writes an archived mail to an HTTP response in one of three forms: the raw message, a JSON map
 * of its headers, or a full result object built by JsonBuilder. For the raw form, detectCharset
 * first guesses the character set from its own stream of the mail. buildRawResponse then takes a
 * second stream and either copies the bytes unchanged or decodes them with the guessed charset and
 * writes them line by line through the response writer. Detection and output each ask the document
 * for their own stream, so detection does not consume the bytes that are written.
 */
package de.brametor.mailarchive.rest.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class BennoMailResponse {

	private static final Logger LOGGER = LogManager.getLogger(BennoMailResponse.class);
	
    public static void buildRawResponse(HttpServletResponse response, boolean skipUtf8Recode, MailDocument myDoc) throws MessagingException, IOException {
        
        // Detection opens and closes its own stream from the document, so mailStream below is a
        // separate stream from the one that was sampled.
        CharsetMatch cm = detectCharset(myDoc);  
        
        InputStream mailStream = myDoc.getMailStream();
        // With skipUtf8Recode the stored bytes reach the client exactly as they are, with no
        // charset decoding.
        if(skipUtf8Recode){
            IOUtils.copy(mailStream, response.getOutputStream());
        } else {
            InputStreamReader isr = null;
            if (cm != null) {
                try {
                        // Decoding uses the detected charset name; if the JVM does not support
                        // that name, the reader falls back to the platform default charset.
                        isr = new InputStreamReader(mailStream, cm.getName());
                } catch (UnsupportedEncodingException ex) {
                        isr = new InputStreamReader(mailStream);
                    }
            } else {
                    isr = new InputStreamReader(mailStream);
                }
            BufferedReader br = new BufferedReader(isr);
            String line;
            // readLine drops each terminator and println adds the writer's own line separator, so
            // line endings in the output follow the writer rather than the stored mail.
            while ((line = br.readLine()) != null) {
                    response.getWriter().println(line);
                }			
        }
        mailStream.close();
        
    }

    public static void buildHeadersOnlyJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException {
        Map<String, Object> result = JsonBuilder.createHeadersOnlyJsonDocument(myDoc);
        
     		// The content type with its charset must be set before getWriter is first called,
     		// otherwise the writer would not encode the JSON as UTF-8.
     		response.setContentType("application/json; charset=UTF-8");
                JsonUtils.write(result, response.getWriter());
    }

    /**
     * Nothing is written to the response here; the caller receives the MailResult and serialises
     * it itself.
     */
    public static MailResult buildFullJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException, MessagingException, ParserException {
    		return JsonBuilder.createFullJsonDocument(myDoc);

    }

    public static CharsetMatch detectCharset(MailDocument myDoc) throws MessagingException, IOException {
    	CharsetDetector cd = new CharsetDetector();
        CharsetMatch cm = null;
        MimeUtils.getMimeMesage(myDoc).getEncoding();
       
        try (InputStream detectStream = myDoc.getMailStream()) {
            // setText reads its sample from the stream at once, so the try-with-resources can
            // close the stream before detect runs.
            cd.setText(detectStream);
        }
        try {
               
                // Any failure in detect is logged and leaves the result null, which
                // buildRawResponse treats as "use the default charset".
                cm = cd.detect();
              
            } catch (Exception ex) {
                 LOGGER.warn("Cannot detect charset: ",ex);
            }
        return cm;
    }
    
}
