// Stand-in for the ObjectFactory that a JAXB compiler generates from the German eGovernment S.A.F.E. authentication context class schema X509-selfsigned
// (no registry serves it). Nothing calls its members: it only lets the JAXB context of AssertionGenerator build.
package de.egov.names.safe._1_0.ac.x509_selfsigned;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
