// Stand-in for the class that a JAXB compiler generates from the BSI eID-Server schema (no registry serves it).
package de.bund.bsi.eid230;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LevelOfAssuranceType")
@XmlEnum
public enum LevelOfAssuranceType {

    @XmlEnumValue("http://eidas.europa.eu/LoA/low")
    HTTP_EIDAS_EUROPA_EU_LO_A_LOW("http://eidas.europa.eu/LoA/low"),
    @XmlEnumValue("http://eidas.europa.eu/LoA/substantial")
    HTTP_EIDAS_EUROPA_EU_LO_A_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    @XmlEnumValue("http://eidas.europa.eu/LoA/high")
    HTTP_EIDAS_EUROPA_EU_LO_A_HIGH("http://eidas.europa.eu/LoA/high");

    private final String value;

    LevelOfAssuranceType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static LevelOfAssuranceType fromValue(String v) {
        for (LevelOfAssuranceType c : LevelOfAssuranceType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
