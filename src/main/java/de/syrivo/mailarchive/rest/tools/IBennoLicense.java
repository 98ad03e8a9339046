/*
 * Contract of the licence checker that BennoRest's filter calls on each request, plus accessors
 * for the licence status and expiry.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.search.IEmailIndex;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.ParseException;

import org.apache.lucene.index.CorruptIndexException;

/**
 * The licence and trial state of the REST service.
 */
public interface IBennoLicense {

    void bennoTestPeriodCheck(IEmailIndex index) throws CorruptIndexException, IOException, ParseException;

    /**
     * Receives the response so it can write to it itself. BennoRest treats a returned INVALID as
     * refusal and checks isCommitted before answering.
     */
    String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws CorruptIndexException, IOException, ParseException;

    String getLicenseStatus();

    void setLicenseStatus(String licenseStatus);

    String getLicenseExpires();

    /**
     * The plugin expiry is a Long and so may be null, while the licence expiry is handed out as a
     * String.
     */
    Long getPluginLicenseExpires();

    void setPluginLicenseExpires(Long pluginLicenseStatus);
}
