package de.drariren.gov.autent.common.idprovider.saml;

import java.time.LocalDate;

/**
 * A date attribute value, written as xsd:date.
 */
public class XMLDateValue {
    private final LocalDate date;

    /**
     * Constructor.
     *
     * @param date the date
     */
    public XMLDateValue(LocalDate date) {
        this.date = date;
    }

    /**
     * @return the xsd:date form, yyyy-MM-dd
     */
    @Override
    public String toString() {
        return date.toString();
    }
}
