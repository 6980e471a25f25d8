// Stand-in for the class that a JAXB compiler generates from the BSI eID-Server schema (no registry serves it).
package de.bund.bsi.eid230;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IdentityFlavourType")
@XmlEnum
public enum IdentityFlavourType {

    @XmlEnumValue("NaturalPerson")
    NATURAL_PERSON("NaturalPerson");

    private final String value;

    IdentityFlavourType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
