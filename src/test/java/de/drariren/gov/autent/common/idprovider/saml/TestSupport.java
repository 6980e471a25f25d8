/*
 * Supplies fixtures for the SAML tests: signing keys with self-signed certificates, AuthnRequest
 * XML built from text fragments, and conversion between XML and OpenSAML objects. The static
 * initializer runs on first use of the class and fills the global OpenSAML registry. read and
 * toXml take their parser pool, unmarshallers and marshallers from that registry, so they only
 * work after it has run. The request and extensions strings are usually handed to parse, which
 * feeds them to RequestParser.
 */
package de.drariren.gov.autent.common.idprovider.saml;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.w3c.dom.Element;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

/** Keys, requests and XML round trips for the tests. */
final class TestSupport {

    /** A key with its self-signed certificate. */
    record Pair(PrivateKey key, X509Certificate cert) {
        BasicX509Credential credential() {
            return new BasicX509Credential(cert, key);
        }
    }

    static {
        try {
            // This registers OpenSAML's builders, marshallers and parser pool. A failure is
            // rethrown as ExceptionInInitializerError, so the class fails to load and each later
            // use of it throws NoClassDefFoundError.
            InitializationService.initialize();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Pair pair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // "EC" gets a 256-bit key and any other name, such as "RSA", gets 2048 bits. The name goes
        // straight to KeyPairGenerator, so an unsupported one throws NoSuchAlgorithmException.
        generator.initialize("EC".equals(algorithm) ? 256 : 2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=test");
        // Issuer and subject are the same name, which makes the certificate self-signed. Its
        // serial is fixed at 10 and it is valid from now for 86400000 ms, which is 24 hours.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(),
            new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        // The signature algorithm has to match the key type, or building the content signer fails.
        String sigAlg = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
        return new Pair(keys.getPrivate(), new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).build(keys.getPrivate()))));
    }

    /** An AuthnRequest with the given attributes of its root and children after its Issuer. */
    static String request(String attributes, String children) {
        // The attributes text is inserted inside the root tag after IssueInstant, so it must be
        // empty or well-formed attribute syntax. The children are placed after the Issuer element.
        return "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_req1\" Version=\"2.0\""
            + " IssueInstant=\"2026-12-17T12:00:00Z\" " + attributes
            + "><saml:Issuer>https://sp.example.org</saml:Issuer>" + children + "</samlp:AuthnRequest>";
    }

    static String extensions(String extensions) {
        return request("", "<samlp:Extensions>" + extensions + "</samlp:Extensions>");
    }

    static RequestParser parse(String xml) throws Exception {
        return new RequestParser(xml.getBytes(StandardCharsets.UTF_8), "session", null);
    }

    /**
     * The unmarshaller is chosen by the name of the parsed root element.
     */
    static XMLObject read(byte[] xml) throws Exception {
        Element element = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(xml))
            .getDocumentElement();
        return XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    static String toXml(XMLObject object) throws Exception {
        return SerializeSupport.nodeToString(
            XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object));
    }

    private TestSupport() {
    }
}
