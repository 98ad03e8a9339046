package de.syrivo.mailarchive.rest.tools;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;

public class RecipientResolver {

    /**
     * The addresses of a To or Cc header body; a body that can't be parsed stays one entry.
     */
    public static JSONArray getJSONArrayFromString(String recipients) {
        JSONArray result = new JSONArray();

        try {
            for (InternetAddress address : InternetAddress.parseHeader(recipients, false)) {
                result.put(address.getAddress());
            }
        } catch (AddressException ex) {
            result.put(recipients);
        }
        return result;
    }
}
