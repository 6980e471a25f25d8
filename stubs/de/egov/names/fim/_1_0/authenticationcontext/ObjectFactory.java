// Stand-in for the ObjectFactory that a JAXB compiler generates from the German eGovernment FIM authentication context schema
// (no registry serves it). Nothing calls its members: it only lets the JAXB context of AssertionGenerator build.
package de.egov.names.fim._1_0.authenticationcontext;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
