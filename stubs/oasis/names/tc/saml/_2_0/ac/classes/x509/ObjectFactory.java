// Stand-in for the ObjectFactory that a JAXB compiler generates from the SAML 2.0 authentication context class schema X509
// (no registry serves it). Nothing calls its members: it only lets the JAXB context of AssertionGenerator build.
package oasis.names.tc.saml._2_0.ac.classes.x509;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
