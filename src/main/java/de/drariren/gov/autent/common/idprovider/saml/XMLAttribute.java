package de.drariren.gov.autent.common.idprovider.saml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An attribute value with its xsi:type, its text and XML attributes for the saml:Attribute element.
 */
public class XMLAttribute {
    private final QName qName;
    private final String value;
    private final HashMap<String, String> attributes = new HashMap<>();

    /**
     * Constructor.
     *
     * @param qName the type of the value, e.g. xsd:string or xsd:boolean
     * @param value the text of the value, may be null
     */
    public XMLAttribute(QName qName, String value) {
        this.qName = qName;
        this.value = value;
    }

    /**
     * @return the type of the value
     */
    public QName getqName() {
        return qName;
    }

    /**
     * @return the text of the value, may be null
     */
    public String getValue() {
        return value;
    }

    /**
     * The live map is returned, so changes by callers affect this object.
     *
     * @return the XML attributes for the saml:Attribute element
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
