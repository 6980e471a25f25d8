package de.drariren.gov.autent.common.idprovider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Singleton that creates new random session IDs.
 */
public final class Authentication {

    private static final Authentication INSTANCE = new Authentication();
    private final SecureRandom sessionIdSource = new SecureRandom();

    /**
     * Get the (singleton) Authentication singleton instance.
     *
     * @return The instance to use.
     */
    public static Authentication getInstance() {
        return INSTANCE;
    }

    /**
     * Create new unique session ID.
     * Note: the session ID is limited to 160 bits of randomness and prefixed by '_' to form an valid xml:id.
     * @return a new unique session ID.
     */
    public String getNewSessionID() {
        byte[] randomValue = new byte[20];
        sessionIdSource.nextBytes(randomValue);
        // The bytes are read as a signed number, so abs() keeps a minus sign out; leading zero
        // digits are dropped, giving at most 40 hex digits after '_'.
        return "_" + new BigInteger(randomValue).abs().toString(16);
    }

}
