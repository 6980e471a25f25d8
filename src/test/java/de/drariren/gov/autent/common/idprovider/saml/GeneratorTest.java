/*
 * Builds assertions and Responses with AssertionGenerator and ResponseGenerator, then reads them
 * back through TestSupport.read and toXml. The read-back copies are used to check signatures,
 * encryption, status codes and the XML form of each attribute value kind. Key pairs come from
 * TestSupport.pair by key type, and signatures are validated with the pair's credential. Two small
 * tests cover the form of new session IDs and the equality of SubjectPrincipal.
 */
package de.drariren.gov.autent.common.idprovider.saml;

import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.pair;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.parse;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.read;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.toXml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov.autent.common.ErrorCode;
import de.bos_bremen.gov.autent.common.XMLSignatureHandler.SigEntryType;
import de.drariren.gov.autent.common.idprovider.Authentication;
import de.drariren.gov.autent.common.idprovider.SubjectPrincipal;
import de.drariren.gov.autent.common.idprovider.saml.TestSupport.Pair;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;

class GeneratorTest {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    /**
     * Serves as AuthnContextDecl content: its text shows up in the serialized XML and its local
     * name "Decl" is checked after generation.
     */
    private static final JAXBElement<String> DECL = new JAXBElement<>(new QName("urn:test:decl", "Decl"), String.class, "smartcard");

    /**
     * Every generator shares the subject name, the audience (third argument) and the issuer
     * (fourth argument), and only the key pair varies.
     */
    private static AssertionGenerator generator(Pair idp) {
        return new AssertionGenerator("alice", NameIDType.TRANSIENT, "https://sp.example.org", "https://idp.example.org",
            idp.key(), idp.cert());
    }

    @Test
    void generatesASignedAssertionWithEveryKindOfValue() throws Exception {
        Pair idp = pair("RSA");
        AssertionGenerator generator = generator(idp);
        generator.setSubjectConfirmationData("https://sp.example.org/acs", "_req1");
        // The authority list is live, so adding to it before generate puts the authority into the
        // AuthnContext.
        generator.getAuthenticatingAuthorities().add("https://authority.example.org");

        // The inner value keeps its own namespace prefix, so nesting it under place is expected to
        // produce an in:Address element, not a pl: one.
        SimpleStructuredXMLValue inner = new SimpleStructuredXMLValue("urn:test:inner", "InnerType", "in");
        inner.addSubtag("Street", "Main Street 1");
        SimpleStructuredXMLValue place = new SimpleStructuredXMLValue("urn:test:place", "PlaceType", "pl");
        place.setAttribute("kind", "home");
        place.addSubtag("Address", inner);
        place.addSubtag("City", "Bremen");
        XMLAttribute typedString = new XMLAttribute(new QName(XSD, "string", "xsd"), "typed");
        // Entries of getAttributes are expected on the saml:Attribute element as XML attributes,
        // here FriendlyName="Typed".
        typedString.getAttributes().put("FriendlyName", "Typed");
        Map<String, Object[]> attributes = new LinkedHashMap<>();
        // The null value is expected to become an empty element typed xsd:string.
        attributes.put("plain", new Object[] {"text", null});
        attributes.put("place", new Object[] {place});
        attributes.put("dates", new Object[] {new XMLDateValue(LocalDate.of(1964, 8, 12)),
            DatatypeFactory.newInstance().newXMLGregorianCalendar("1970-01-02")});
        // The bytes 0x0A and 0xFF are expected as hexBinary text "0AFF", which is two upper-case
        // hex digits per byte.
        attributes.put("bytes", new Object[] {new byte[] {0x0A, (byte) 0xFF}});
        attributes.put("typed", new Object[] {typedString, new XMLAttribute(new QName(XSD, "boolean", "xsd"), "true"),
            new XMLAttribute(new QName("urn:test:other", "Code", "o"), "C1")});

        // "SHA-256" is accepted because addSignature strips hyphens and upper-cases before the
        // lookup. With ISSUERSERIAL, the KeyInfo carries issuer and serial, not the certificate.
        Assertion generated = generator.generate(attributes, "urn:class", "urn:decl", DECL, SigEntryType.ISSUERSERIAL,
            "SHA-256", "192.0.2.1", true, 1);
        // The first toXml marshals the assertion to a DOM, which Signer.signObject needs before it
        // can compute the empty signature; the second toXml then writes the signed DOM.
        toXml(generated);
        Signer.signObject(generated.getSignature());
        String xml = toXml(generated);
        // Parsing the bytes again makes the signature check run on the serialized XML, not on the
        // objects that were built.
        Assertion assertion = (Assertion) read(xml.getBytes("UTF-8"));
        SignatureValidator.validate(assertion.getSignature(), idp.credential());
        assertEquals(idp.cert().getSerialNumber(), assertion.getSignature().getKeyInfo().getX509Datas().get(0)
            .getX509IssuerSerials().get(0).getX509SerialNumber().getValue());

        assertEquals("https://sp.example.org", assertion.getConditions().getAudienceRestrictions().get(0)
            .getAudiences().get(0).getAudienceURI());
        assertTrue(assertion.getConditions().getOneTimeUse() != null);
        assertEquals(1, assertion.getConditions().getProxyRestriction().getProxyCount());
        assertEquals("alice", assertion.getSubject().getNameID().getValue());
        assertEquals("urn:oasis:names:tc:SAML:2.0:cm:bearer", assertion.getSubject().getSubjectConfirmations().get(0).getMethod());
        assertEquals("_req1", assertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getInResponseTo());
        AuthnContext context = assertion.getAuthnStatements().get(0).getAuthnContext();
        assertEquals("urn:class", context.getAuthnContextClassRef().getAuthnContextClassRef());
        assertEquals("urn:decl", context.getAuthnContextDeclRef().getAuthnContextDeclRef());
        assertEquals("https://authority.example.org", context.getAuthenticatingAuthorities().get(0).getURI());
        assertTrue(xml.contains(">smartcard</"), xml);

        // Each expected fragment pairs a value with its xsi:type, using the prefixes given in the
        // QNames.
        for (String expected : new String[] {"xsi:type=\"xsd:string\">text<", "xsi:type=\"xsd:string\"/>",
            "xsi:type=\"pl:PlaceType\"", "pl:kind=\"home\"", "<in:Address", "<in:Street>Main Street 1</in:Street>",
            "<pl:City>Bremen</pl:City>", "xsi:type=\"xsd:date\">1964-08-12<", "xsi:type=\"xsd:date\">1970-01-02<",
            "xsi:type=\"xsd:hexBinary\">0AFF<", "FriendlyName=\"Typed\"", "xsi:type=\"xsd:string\">typed<", "xsi:type=\"xsd:boolean\">true<",
            "xsi:type=\"o:Code\">C1<"}) {
            assertTrue(xml.contains(expected), expected);
        }
    }

    /**
     * Only the declaration is given, with no class or declaration reference, and an EC key signs.
     */
    @Test
    void writesAnAuthnContextDeclGivenAlone() throws Exception {
        Assertion assertion = generator(pair("EC")).generate(Map.of(), null, null, DECL, SigEntryType.CERTIFICATE,
            "SHA256", null, false, Integer.MAX_VALUE);
        assertEquals("Decl", assertion.getAuthnStatements().get(0).getAuthnContext().getAuthContextDecl()
            .getUnknownXMLObjects().get(0).getElementQName().getLocalPart());
    }

    /**
     * Three cases are run: RSA unencrypted, EC with SHA-512 and AES-GCM, and RSA-PSS with SHA512
     * and AES-CBC. An empty CSV field arrives as null, meaning no encryption.
     */
    @ParameterizedTest
    @CsvSource({"RSA, false, SHA256, ", "EC, false, SHA-512, http://www.w3.org/2009/xmlenc11#aes256-gcm",
        "RSA, true, SHA512, http://www.w3.org/2001/04/xmlenc#aes256-cbc"})
    void buildsASignedResponseThatTheReceiverReads(String keyType, boolean pss, String digest, String encryption)
        throws Exception {
        Pair idp = pair(keyType);
        Pair receiver = pair("RSA");
        // This generate overload takes a tenth argument for RSA-PSS on the assertion signature.
        Assertion assertion = generator(idp).generate(Map.of("GivenNames", new Object[] {"ALICE"}), "urn:class", null,
            null, SigEntryType.CERTIFICATE, digest, null, false, Integer.MAX_VALUE, pss);
        // The constructor flag must be set before setEncryptionCertificate, which reads useCBC
        // when it picks the data algorithm.
        ResponseGenerator generator = new ResponseGenerator("_req1", "https://idp.example.org",
            "https://sp.example.org/acs", encryption != null && encryption.endsWith("cbc"));
        generator.setSignatureData(idp.key(), idp.cert(), SigEntryType.CERTIFICATE, digest, pss);
        if (encryption != null) {
            generator.setEncryptionCertificate(receiver.cert());
        }
        generator.setAssertions(assertion);

        // No Signer call is made here, yet both the Response and the assertion signature validate
        // after createSamlResponse.
        Response response = (Response) read(generator.createSamlResponse());
        assertEquals("_req1", response.getInResponseTo());
        assertEquals(StatusCode.SUCCESS, response.getStatus().getStatusCode().getValue());
        SignatureValidator.validate(response.getSignature(), idp.credential());
        Assertion received;
        if (encryption == null) {
            received = response.getAssertions().get(0);
        } else {
            // When encrypted, the assertion appears only among the encrypted assertions.
            assertTrue(response.getAssertions().isEmpty());
            EncryptedAssertion encrypted = response.getEncryptedAssertions().get(0);
            assertEquals(encryption, encrypted.getEncryptedData().getEncryptionMethod().getAlgorithm());
            // The key-encryption key is resolved inline, matching Encrypter.KeyPlacement.INLINE,
            // and the receiver's credential unwraps it.
            Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(receiver.credential()),
                new InlineEncryptedKeyResolver());
            // The decrypted assertion gets its own DOM document, and its signature is validated
            // from there.
            decrypter.setRootInNewDocument(true);
            received = decrypter.decrypt(encrypted);
        }
        // The matching ID shows that the decrypted assertion is the one passed to setAssertions.
        assertEquals(assertion.getID(), received.getID());
        SignatureValidator.validate(received.getSignature(), idp.credential());
    }

    @Test
    void buildsAnErrorResponse() throws Exception {
        RequestParser request = parse(TestSupport.request("", ""));
        // No signature data is set, so the error Response is expected to carry no signature.
        ResponseGenerator generator = new ResponseGenerator(request.getRequestId(), "https://idp.example.org", null,
            false);
        // The top code comes from getSamlStatus, the minor code is built from the enum name, and
        // the message is toDescription filled with "no key".
        generator.setError(ErrorCode.CANNOT_DECRYPT, "no key");
        Response response = (Response) read(generator.createSamlResponse());
        assertNull(response.getSignature());
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Requester", response.getStatus().getStatusCode().getValue());
        assertEquals("urn:idp-vendor.example:SAML:minorCode:CANNOT_DECRYPT",
            response.getStatus().getStatusCode().getStatusCode().getValue());
        assertEquals("Cannot decrypt the request extension: no key", response.getStatus().getStatusMessage().getMessage());

        generator.setError(StatusCode.RESPONDER, "urn:minor", "custom");
        response = (Response) read(generator.createSamlResponse());
        assertEquals(StatusCode.RESPONDER, response.getStatus().getStatusCode().getValue());
        assertEquals("urn:minor", response.getStatus().getStatusCode().getStatusCode().getValue());
        assertEquals("custom", response.getStatus().getStatusMessage().getMessage());

        // Setting assertions after an error is expected to restore Success, with no minor code and
        // no message, so the last setter wins.
        generator.setAssertions();
        response = (Response) read(generator.createSamlResponse());
        assertEquals(StatusCode.SUCCESS, response.getStatus().getStatusCode().getValue());
        assertNull(response.getStatus().getStatusCode().getStatusCode());
        assertNull(response.getStatus().getStatusMessage());
    }

    @Test
    void makesNewSessionIds() {
        String id = Authentication.getInstance().getNewSessionID();
        // The pattern allows 1 to 40 hex digits after the underscore, and two calls must differ.
        assertTrue(id.matches("_[0-9a-f]{1,40}"), id);
        assertNotEquals(id, Authentication.getInstance().getNewSessionID());
    }

    /**
     * Equality and hashCode take in both the name and the persistent flag, and isPersistent
     * reports the flag even for a null name.
     */
    @Test
    void comparesSubjectPrincipalsWithTheirFlag() {
        SubjectPrincipal principal = new SubjectPrincipal("alice", true);
        assertEquals(principal, new SubjectPrincipal("alice", true));
        assertEquals(principal.hashCode(), new SubjectPrincipal("alice", true).hashCode());
        assertNotEquals(principal, new SubjectPrincipal("alice", false));
        assertNotEquals(principal.hashCode(), new SubjectPrincipal("alice", false).hashCode());
        assertEquals(List.of(true, false), List.of(principal.isPersistent(), new SubjectPrincipal(null, false).isPersistent()));
    }
}
