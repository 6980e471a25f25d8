package de.bos_bremen.gov.autent.common;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML helpers shared by the message generators.
 */
public final class XmlHelper {

    private XmlHelper() {
    }

    /**
     * Get a plain identity transformer without indentation, so a signed DOM is written as it was signed.
     *
     * @return a new identity transformer.
     * @throws TransformerConfigurationException if no transformer can be created
     */
    public static Transformer getTransfomer() throws TransformerConfigurationException {
        return TransformerFactory.newInstance().newTransformer();
    }

}
