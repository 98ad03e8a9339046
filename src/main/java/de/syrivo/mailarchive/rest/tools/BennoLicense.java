/*
 * Decides at construction whether the installation holds a valid license and keeps the outcome as
 * a status string, which later calls refine for a test period and a plugin test period. The
 * constructors take the license either from a file path or from a stream paired with a document
 * id, both held in static fields shared by every instance. bennoLicenseCheck then checks the
 * license type, its expiry or build, and finally the host or instance identity. When the status is
 * not LICENSE_VALID, bennoTestPeriodCheck grants a trial of TESTTIME days from the first index
 * date. bennoPluginTestPeriodCheck then applies the plugin expiry time and writes an HTML error to
 * the response when that check fails.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.InstanceIdGenerationType;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.LicenseException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;

/**
 * Benno License
 */
public class BennoLicense implements IBennoLicense{
	
	/**
	 * Static, so each constructor that takes a path replaces the path seen by every instance and
	 * by getBennoLicenseFile.
	 */
	public static String defaultBennoLicenseFile = "/etc/benno/benno.lic"; 
	/**
	 * Also static; set by the stream constructor and read only when a document id other than
	 * notset is passed.
	 */
	public static InputStream bennoMailLicense = null;
	/**
	 * Length of the trial in days, added to the first index date in endOfTestPeriod.
	 */
	public static Integer TESTTIME = 60;
    
    private static final Logger LOGGER = LogManager.getLogger(BennoRest.class);
    /**
     * The other methods test this for LICENSE_VALID, LICENSE_VALID_TESTPERIOD and INVALID; the
     * check may also store a license type or an exception message here.
     */
    private String licenseStatus = "LICENSE_NO_STATUS";
    /**
     * Plugin expiry in Unix seconds; 0 means no plugin limit, and negative values are rejected by
     * calcLicensePluginStatus.
     */
    private Long pluginTesttime = 0L;
    
    private ILicense bennoLicense;
    
    private Benno benno;
    
    public BennoLicense(String bennoLicenseFile, Benno benno) {
        BennoLicense.defaultBennoLicenseFile = bennoLicenseFile;
        this.benno = benno;
        // The literal notset tells bennoLicenseCheck to read the license from the file path
        // instead of the stream.
        bennoLicenseCheck("notset");
    }

    public BennoLicense(InputStream is, String documentId, Benno benno) {
        BennoLicense.bennoMailLicense = is;
        this.benno = benno;
        bennoLicenseCheck(documentId);
    }
    
    /**
     * Nothing escapes this method: exceptions other than UnknownHostException and LicenseException
     * are only logged and leave licenseStatus at its previous value, which is LICENSE_NO_STATUS on
     * first use.
     */
    private void bennoLicenseCheck(String documentId) {
        try {

            try {
                if (!documentId.equals("notset")) {
                    bennoLicense = new License(bennoMailLicense, documentId);
                } else {
                    bennoLicense = new License(BennoLicense.getBennoLicenseFile());
                }
            } catch (Exception ex) {
                // If loading from the stream fails for any reason, the file at the configured path
                // is tried instead; a failure there goes to the outer catch.
                bennoLicense = new License(BennoLicense.getBennoLicenseFile());
            }

            try {
                String licenseType = bennoLicense.getType();
                // LICENSE_NOT_AVAILABLE is stored as the status itself, and no expiry, build or
                // host checks run.
                if (licenseType.equals("LICENSE_NOT_AVAILABLE")) {
                    LOGGER.warn("License not available.");
                    licenseStatus = licenseType;
                } else {
                    // Evaluation licenses are checked for expiry and all other types against the
                    // build; if either throws LicenseException, its message becomes the status.
                    if (bennoLicense.getType().equals("Evaluation")) {
                        bennoLicense.checkExpire();
                    } else {
                        bennoLicense.checkBuild();
                    }
                    
                    String hostInfo = bennoLicense.getHostInfo();
                    InetAddress iaddr = InetAddress.getLocalHost();
                    String hostname = iaddr.getCanonicalHostName();
                    String address = iaddr.getHostAddress();
                    
                    boolean valid = false;
                    // When the license carries host details, the host info and the local address
                    // must match it; otherwise the license is matched against an instance id
                    // instead.
                    if(bennoLicense.getHostLicenseInfo() != null && !bennoLicense.getHostLicenseInfo().isEmpty()) {
                        valid = bennoLicense.checkValid(hostInfo, address);
                        if (!valid) {
                            throw new LicenseException("LICENSE_FILE_INVALID");
                        }
                        if (hostname.indexOf(".") == -1) {
                            new LicenseException("Hostname \"" + hostname + "\" not fully qualified");
                        }
                        if (address.startsWith("127.")) {
                            new LicenseException("Loopback address detected for hostname \"" + hostname + "\": " + address);
                        }
                    } else {
                        BennoLicenseInstance bennoLicenseInstance = BennoLicenseInstance.getInstance(this.benno);
                        // Each instance id generation type is tried in enum order. A
                        // LicenseException for one type just moves on to the next, and the first
                        // type that validates is stored on the instance so that later id lookups
                        // use it.
                        for(InstanceIdGenerationType idGenerationType : InstanceIdGenerationType.values()) {
                            try {
                                valid = bennoLicense.checkValid(bennoLicenseInstance.getInstanceId(idGenerationType), hostname, iaddr.getHostAddress());
                            } catch (LicenseException ex) {
                                valid = false;
                                continue;
                            }
                            if (valid) {
                                if (documentId.equals("notset")) {
                                    LOGGER.debug("License file is valid");
                                } else {
                                    LOGGER.debug("License mail is valid");
                                }
                                bennoLicenseInstance.setInstanceIdGenerationFromType(idGenerationType);
                                break;
                            } else {
                                if (documentId.equals("notset")) {
                                    LOGGER.info("LICENSE_FILE_INVALID");
                                } else {
                                    LOGGER.info("LICENSE_MAIL_INVALID");
                                }
                            }
                        }
                    }
                    // Both branches end here, so a failed match of either kind becomes a
                    // LicenseException that the catch below turns into the status.
                    if(!valid) {
                        throw new LicenseException("No valid license found");
                    }
                    if (documentId.equals("notset")) {
                        LOGGER.info("License in " + BennoLicense.getBennoLicenseFile() + " is valid");
                    } else {
                        LOGGER.info("License in mail " + documentId + " is valid");
                    }

                    licenseStatus = "LICENSE_VALID";
                }            	
            } catch (UnknownHostException ex) {
                LOGGER.error("Cannot get hostname",ex);
                // The status is set before the rethrow. The new LicenseException is not caught by
                // the sibling catch but by the outer one, so LICENSE_HOSTINFO_ERROR stays as the
                // status.
                licenseStatus ="LICENSE_HOSTINFO_ERROR";
                throw new LicenseException("LICENSE_HOSTINFO_ERROR");
            } catch (LicenseException ex) {
                LOGGER.error("Benno MailArchive build "+BennoBuildTime.coreBuildTime());
                LOGGER.error("License error: " + ex.getMessage());
                // The exception message becomes the status, for example LICENSE_FILE_INVALID or
                // "No valid license found".
                licenseStatus = ex.getMessage();
            }
        } catch (Exception ex) {
            LOGGER.error("Cannot check license file: " + ex.getMessage());
        }
    }
    
    public static String getBennoLicenseFile() {
        
        return BennoLicense.defaultBennoLicenseFile;    
    }

    @Override
    public void bennoTestPeriodCheck(IEmailIndex index) throws CorruptIndexException, IOException, ParseException {
        // A trial is computed only when the license check did not give LICENSE_VALID; a valid
        // license is left untouched.
        if (!this.licenseStatus.equals("LICENSE_VALID")) {
            Calendar endOfTestPeriod = endOfTestPeriod(index);
            
            // Example: with a first index date of 1 March and TESTTIME 60, the trial ends on 30
            // April. Before then the status becomes LICENSE_VALID_TESTPERIOD and "yyyy-MM-dd" of
            // the end date is stored as the license expiry.
            if(endOfTestPeriod.after(Clock.getProvider().getCalendarInstance())) {
                String expireDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(endOfTestPeriod.getTime());
                this.setLicenseExpires(expireDate);
                this.setLicenseStatus("LICENSE_VALID_TESTPERIOD");
            } else {
                // A trial end whose toString text equals this exact string is logged as an empty
                // index rather than as an expired trial.
                if(endOfTestPeriod.getTime().toString().equals("Wed Mar 01 00:00:00 CET 2000")) {
                    LOGGER.warn("No index entries found. Please import some emails.");                
                } else {
                    LOGGER.warn("The test period has expired at " + endOfTestPeriod.getTime().toString());
                    LOGGER.warn("LICENSE NOT VALID");
                }
                // Both the empty-index case and the expired case end as INVALID.
                this.setLicenseStatus("INVALID");
            }
        }
    }

    @Override
    public String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws CorruptIndexException, IOException, ParseException {
        
        // INVALID returns at once without looking at the plugin time; any other status goes on to
        // the plugin check.
        if(!this.getLicenseStatus().equals("LICENSE_VALID")) {
            if(this.getLicenseStatus().equals("LICENSE_VALID_TESTPERIOD")) {
                this.setLicenseExpires(this.getLicenseStatus());
            } else if(this.getLicenseStatus().equals("INVALID")) {
                LOGGER.warn("The test period has expired at " + this.getLicenseStatus());
                LOGGER.warn("LICENSE NOT VALID");
                return this.getLicenseStatus();
            }
        }
        
        // A plugin time of 0 means no plugin limit, so the current status is returned unchanged.
        if(pluginTesttime != 0) {
            return calcLicensePluginStatus(response);
        } else {
            return this.getLicenseStatus();
        }

    }

    /**
     * The result is only returned; licenseStatus is not changed. Example: for pluginTesttime
     * 1700000000, a clock past that second gives a 405 page and INVALID, an earlier clock gives
     * LICENSE_VALID_TESTPERIOD, and a negative value gives a 406 page.
     */
    private String calcLicensePluginStatus(HttpServletResponse response) throws CorruptIndexException, IOException, ParseException {
        // Date takes milliseconds, so the stored seconds are multiplied by 1000.
        Date date = new Date(this.pluginTesttime * 1000);
        if(this.pluginTesttime > 0) {
            Long UnixTimeNow = System.currentTimeMillis() / 1000;
            if(UnixTimeNow > this.pluginTesttime) {
                LOGGER.error("The test period (plugin) has expired at " + date.toString());
                LOGGER.error("LICENSE NOT VALID");
                BennoLicense.badRequest(response,"The test period (plugin) has expired at " + date.toString(),"The test period (plugin) has expired at " + date.toString(), 405);
                return "INVALID";
            }
        } else if(this.pluginTesttime <= 0) {
                LOGGER.error("The test period (plugin) is incorrect");
                LOGGER.error("LICENSE NOT VALID");
                BennoLicense.badRequest(response,"The test period (plugin) is incorrect!","The test period (plugin) is incorrect", 406);
                return "INVALID";
        }
        return "LICENSE_VALID_TESTPERIOD";
    }

    /**
     * Calendar.add carries over months and years in the default time zone, so 60 days from 15
     * December lands on 13 February.
     */
    private Calendar endOfTestPeriod(IEmailIndex index) throws CorruptIndexException, IOException, ParseException {
        Date indexStart = index.getFirstIndexDate();
        Calendar endOfTestTime = Calendar.getInstance();
        endOfTestTime.setTime(indexStart);
        endOfTestTime.add(Calendar.DATE, TESTTIME);
        
        return endOfTestTime;
    }

    public static void badRequest(HttpServletResponse response, String title, String content, Integer errorCode) throws IOException {
        response.setStatus(errorCode); 
        response.getWriter().print("<html><head>");
        response.getWriter().print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
        response.getWriter().print("<title>"+title+"</title>");
        response.getWriter().print("<h2>HTTP ERROR: "+errorCode+"</h2>");
        response.getWriter().print("<p>"+content+"</p>");
        // flushBuffer commits the status and the body, so the caller can no longer change the
        // status afterwards.
        response.flushBuffer();
    }
    
    @Override
    public String getLicenseStatus() {
        return licenseStatus;
    }

    @Override
    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    @Override
    public String getLicenseExpires(){
    	return bennoLicense.getExpires();
    }

    @Override
    public Long getPluginLicenseExpires() {
    	return this.pluginTesttime;
    }
    @Override
    public void setPluginLicenseExpires(Long pluginLicenseStatus) {
    	this.pluginTesttime = pluginLicenseStatus;
    }
    public void setLicenseExpires(String expireDate) {
        
        // Does nothing when no license object was loaded.
        if(bennoLicense != null) {
            bennoLicense.setExpires(expireDate);
        }

    }
}
