package de.bos_bremen.gov.autent.common;

import javax.xml.namespace.QName;

/**
 * Names of the request extensions that the request parser reads.
 */
public final class Constants {

    /**
     * The BSI eID-Server request extension.
     */
    public static final QName BSI_EXTENSION_NAME = new QName("http://bsi.bund.de/eID/", "AuthnRequestExtension", "eid");

    /**
     * The parameter extension: Parameter children with name, value and target attributes.
     */
    public static final QName BOS_EXTENSION_NAME = new QName("urn:de:drariren:gov:autent:parameter", "RequestParameters", "param");

    /**
     * The QES extension: a Version attribute and QESAttribute children.
     */
    public static final QName BDR_EXTENSION_NAME = new QName("urn:de:drariren:gov:autent:qes", "QESRequest", "qes");

    private Constants() {
    }

}
