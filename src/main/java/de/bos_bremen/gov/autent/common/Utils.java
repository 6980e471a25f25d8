package de.bos_bremen.gov.autent.common;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Singleton with helpers shared by the message generators.
 */
public final class Utils {

    private static final Utils INSTANCE = new Utils();
    private final SecureRandom idSource = new SecureRandom();

    /**
     * Get the (singleton) Utils instance.
     *
     * @return The instance to use.
     */
    public static Utils getInstance() {
        return INSTANCE;
    }

    /**
     * Create a new unique ID of 40 random hex digits. Callers put '_' in front of it to form a valid xml:id.
     *
     * @return a new unique ID.
     */
    public String generateUniqueID() {
        byte[] randomValue = new byte[20];
        idSource.nextBytes(randomValue);
        return HexFormat.of().formatHex(randomValue);
    }

}
