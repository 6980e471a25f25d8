package de.bos_bremen.gov.autent.common;

import java.text.MessageFormat;

/**
 * Standardized error codes with their SAML status and message template.
 */
public enum ErrorCode {

    /**
     * An encrypted request extension cannot be decrypted with any of the keys given.
     */
    CANNOT_DECRYPT("urn:oasis:names:tc:SAML:2.0:status:Requester", "Cannot decrypt the request extension: {0}"),

    /**
     * The signature of a request is missing or not made by a trusted certificate.
     */
    SIGNATURE_CHECK_FAILED("urn:oasis:names:tc:SAML:2.0:status:Requester", "The signature of the request is not valid: {0}");

    private final String samlStatus;
    private final String template;

    ErrorCode(String samlStatus, String template) {
        this.samlStatus = samlStatus;
        this.template = template;
    }

    /**
     * @return the SAML status code URN of this error
     */
    public String getSamlStatus() {
        return samlStatus;
    }

    /**
     * Fill the message template of this error.
     *
     * @param details substitutions for {0}, {1} ... of the template
     * @return the message
     */
    public String toDescription(String... details) {
        return MessageFormat.format(template, (Object[]) details);
    }

}
