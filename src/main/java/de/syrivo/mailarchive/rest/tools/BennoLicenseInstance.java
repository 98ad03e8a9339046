package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.utils.InstanceIdGenerationType;
import de.brametor.mailarchive.utils.LicenseException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The id of this instance that a licence is bound to.
 */
public class BennoLicenseInstance {

    private static BennoLicenseInstance instance;
    private InstanceIdGenerationType instanceIdGeneration;

    public static synchronized BennoLicenseInstance getInstance(Benno benno) {
        if (instance == null) {
            instance = new BennoLicenseInstance();
        }
        return instance;
    }

    /**
     * A stable id of this machine, from its host name or from /etc/machine-id.
     */
    public String getInstanceId(InstanceIdGenerationType type) throws LicenseException {
        String source;
        try {
            if (type == InstanceIdGenerationType.HOSTNAME) {
                source = InetAddress.getLocalHost().getCanonicalHostName();
            } else {
                source = Files.readString(Path.of("/etc/machine-id")).trim();
            }
        } catch (IOException ex) {
            throw new LicenseException("Cannot create instance id from " + type + ": " + ex.getMessage());
        }
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Keeps the type whose id validated the licence.
     */
    public void setInstanceIdGenerationFromType(InstanceIdGenerationType type) {
        this.instanceIdGeneration = type;
    }
}
