/*
 * Tests RequestParser on AuthnRequests built as strings by TestSupport.request and extensions.
 * They cover the basic request fields and each extension kind: the eID AuthnRequestExtension in
 * versions 1 and 2, the parameter, claims and QES extensions. They also cover refused extensions,
 * decryption and signature checks with a first or second key, hashing of the raw request, and Java
 * serialization. Tests that read requested attributes call parseExtensions first, since without it
 * the getters throw IllegalStateException.
 */
package de.drariren.gov.autent.common.idprovider.saml;

import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.extensions;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.pair;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.parse;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.read;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.request;
import static de.drariren.gov.autent.common.idprovider.saml.TestSupport.toXml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov.autent.common.ErrorCode;
import de.bos_bremen.gov.autent.common.ErrorCodeException;
import de.bos_bremen.gov.autent.common.XMLSignatureHandler;
import de.bund.bsi.eid230.LevelOfAssuranceType;
import de.drariren.gov.autent.common.idprovider.saml.TestSupport.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.Encrypter;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.signature.support.Signer;

class RequestParserTest {

    /**
     * The tag is left open so that bsi() can append the Version attribute.
     */
    private static final String BSI = "<eid:AuthnRequestExtension xmlns:eid=\"http://bsi.bund.de/eID/\" ";

    /**
     * The children go before RequestedAttributes, and the attributes string fills the
     * RequestedAttributes element.
     */
    private static String bsi(String version, String children, String attributes) {
        return BSI + "Version=\"" + version + "\">" + children + "<eid:RequestedAttributes>" + attributes
            + "</eid:RequestedAttributes></eid:AuthnRequestExtension>";
    }

    /**
     * required is a raw XML attribute string with a leading space, or empty for none.
     */
    private static String attribute(String name, String required, String value) {
        return "<eid:Attribute Name=\"" + name + "\"" + required + "><eid:AttributeValue>" + value
            + "</eid:AttributeValue></eid:Attribute>";
    }

    private static RequestParser parseExtensions(String extensions) throws Exception {
        RequestParser parser = parse(extensions(extensions));
        parser.parseExtensions();
        return parser;
    }

    @Test
    void parsesTheRequest() throws Exception {
        // The Subject NameID, the Scoping ProxyCount and two IDPEntry elements are read back in
        // order.
        RequestParser parser = parse(request("", "<saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject>"
            + "<samlp:Scoping ProxyCount=\"2\"><samlp:IDPList><samlp:IDPEntry ProviderID=\"https://idp1\"/>"
            + "<samlp:IDPEntry ProviderID=\"https://idp2\"/></samlp:IDPList></samlp:Scoping>"));
        assertEquals("_req1", parser.getRequestId());
        assertEquals("https://sp.example.org", parser.getProviderName());
        assertEquals("alice", parser.getSubjectName());
        assertEquals(2, parser.getProxyCount());
        assertEquals(List.of("https://idp1", "https://idp2"), parser.getProviderIds());
        // The issue instant is compared through getTime as epoch milliseconds.
        assertEquals(Instant.parse("2026-12-17T12:00:00Z").toEpochMilli(), parser.getIssueInstant().getTime());
        assertEquals("_req1", parser.getParsedRequest().getID());

        // A ProviderName attribute on the request is returned in place of the value used without
        // it.
        assertEquals("Example SP", parse(request("ProviderName=\"Example SP\"", "")).getProviderName());
        // A root other than AuthnRequest is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parse("<samlp:LogoutRequest"
            + " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_l\" Version=\"2.0\""
            + " IssueInstant=\"2026-12-17T12:00:00Z\"/>"));
    }

    @Test
    void readsTheBsiExtensionVersion2() throws Exception {
        // An Attribute without Required counts as requested with true, while Required="false"
        // gives false.
        RequestParser parser = parseExtensions(bsi("2.0", "", "<eid:Attribute Name=\"GivenNames\"/>"
            + attribute("CommunityIdVerification", " Required=\"true\"", "<eid:CommunityID>0276</eid:CommunityID>")
            + attribute("AgeVerification", " Required=\"false\"", "<eid:Age>18</eid:Age>")
            + attribute("UseEidas", "", "true")
            + attribute("EidasExtension", "", "<eid:LevelOfAssurance>http://eidas.europa.eu/LoA/substantial"
                + "</eid:LevelOfAssurance><eid:SendingMemberState>AT</eid:SendingMemberState>")
            + attribute("TransactionAttestation", "", "<eid:TransactionAttestationFormat>urn:format"
                + "</eid:TransactionAttestationFormat><eid:TransactionContext>ctx</eid:TransactionContext>")
            + attribute("LevelOfAssurance", "", "http://eidas.europa.eu/LoA/substantial")
            + attribute("IdentityFlavour", "", "NaturalPerson")));

        Map<String, Boolean> requested = parser.getRequestedAttributes();
        assertEquals(true, requested.get("GivenNames"));
        // CommunityIdVerification is reported under the name PlaceVerification.
        assertEquals(true, requested.get("PlaceVerification"));
        assertEquals(false, requested.get("AgeVerification"));
        // Child element values of requested attributes become named parameters, such as
        // communityIDPattern and requiredAge.
        assertEquals("0276", parser.getRequestedAttributeParam("communityIDPattern"));
        assertEquals("18", parser.getRequestedAttributeParam("requiredAge"));
        // Version "2.0" is reported to the eID-Service target as requestVersion "2".
        assertEquals(Map.of("requestVersion", "2"), parser.getRequestedAttributeParamsForTarget("eID-Service"));
        assertTrue(parser.getEidasAttributes().isUseEidas());
        assertEquals(LevelOfAssuranceType.HTTP_EIDAS_EUROPA_EU_LO_A_SUBSTANTIAL,
            parser.getEidasAttributes().getLevelOfAssurance());
        assertEquals("AT", parser.getEidasAttributes().getSendingMemberState());
        assertEquals("urn:format", parser.getTransactionAttestation().getTransactionAttestationFormat());
        assertEquals("ctx", parser.getTransactionAttestation().getTransactionContext());
        assertEquals(LevelOfAssuranceType.HTTP_EIDAS_EUROPA_EU_LO_A_SUBSTANTIAL, parser.getLevelOfAssuranceType());
    }

    @Test
    void readsTheBsiExtensionVersion1WithItsRequiredFlagRules() throws Exception {
        // In version 1, the attribute values are plain text and the PreSharedKey Key text becomes
        // the psk parameter.
        RequestParser parser = parseExtensions(bsi("1", "<eid:PreSharedKey><eid:Key>secret</eid:Key></eid:PreSharedKey>",
            "<eid:Attribute Name=\"RestrictedId\" RequiredAttribute=\"false\"/>"
                + attribute("CommunityIdVerification", "", "0276")
                + attribute("AgeVerification", " Required=\"yes\"", "21")));
        // RestrictedId comes back as RestrictedID, and RequiredAttribute="false" gives false. A
        // missing Required gives true, while Required="yes" gives false.
        assertEquals(Map.of("RestrictedID", false, "PlaceVerification", true, "AgeVerification", false),
            parser.getRequestedAttributes());
        assertEquals("secret", parser.getRequestedAttributeParam("psk"));
        assertEquals("0276", parser.getRequestedAttributeParam("communityIDPattern"));
        assertEquals("21", parser.getRequestedAttributeParam("requiredAge"));

        String allDefaults = BSI + "Version=\"2\" RequestAllDefaults=\"true\"><eid:RequestedAttributes/>"
            + "</eid:AuthnRequestExtension>";
        // RequestAllDefaults with an empty list gives a null map, not an empty one.
        assertNull(parseExtensions(allDefaults).getRequestedAttributes());
    }

    @Test
    void refusesWhatTheExtensionsDoNotAllow() throws Exception {
        // Four cases are refused: version 3, an unknown element among the attributes,
        // IdentityFlavour LegalPerson, and a QES request with Version "1.0".
        for (String extension : new String[] {bsi("3", "", ""),
            bsi("2", "", "<eid:Attribute Name=\"GivenNames\"/><eid:Other/>"),
            bsi("2", "", attribute("IdentityFlavour", "", "LegalPerson")),
            bsi("2", "", "") + "<qes:QESRequest xmlns:qes=\"urn:de:drariren:gov:autent:qes\" Version=\"1.0\"/>"}) {
            assertThrows(IllegalArgumentException.class, () -> parseExtensions(extension), extension);
        }
        // parseExtensions is not called here, so the getters below are expected to throw
        // IllegalStateException.
        RequestParser parser = parse(extensions(bsi("2", "", "")));
        assertThrows(IllegalStateException.class, parser::getRequestedAttributes);
        assertThrows(IllegalStateException.class, () -> parser.getRequestedAttributeParam("psk"));
    }

    @Test
    void readsTheParameterExtension() throws Exception {
        RequestParser parser = parseExtensions("<param:RequestParameters xmlns:param=\"urn:de:drariren:gov:autent:parameter\">"
            + "<param:Parameter name=\"psk\" value=\"1234\" target=\"eID-Service\"/>"
            + "<param:Parameter name=\"color\" value=\"blue\" target=\"ui\"/></param:RequestParameters>");
        // getRequestedAttributeParam finds a parameter whatever its target, while the per-target
        // map for eID-Service holds only psk.
        assertEquals("blue", parser.getRequestedAttributeParam("color"));
        assertEquals(Map.of("psk", "1234"), parser.getRequestedAttributeParamsForTarget("eID-Service"));
    }

    @Test
    void readsTheClaimsExtension() throws Exception {
        // Each ClaimType Uri is reported as a requested attribute with the value true.
        RequestParser parser = parseExtensions("<wst:Claims xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\""
            + " xmlns:ct=\"urn:de:egov:names:safe:1.0:claimtype\"><ct:ClaimType ct:Uri=\"urn:claim:a\"/>"
            + "<ct:ClaimType ct:Uri=\"urn:claim:b\"/></wst:Claims>");
        assertEquals(Map.of("urn:claim:a", true, "urn:claim:b", true), parser.getRequestedAttributes());
    }

    private static final String QES = "<qes:QESRequest xmlns:qes=\"urn:de:drariren:gov:autent:qes\" Version=\"1\">"
        + "<qes:QESAttribute Name=\"CertIncludeDateOfBirth\">true</qes:QESAttribute>"
        + "<qes:QESAttribute Name=\"Indoctrination\">true</qes:QESAttribute>"
        + "<qes:QESAttribute Name=\"AdditionalData\">note</qes:QESAttribute></qes:QESRequest>";

    /**
     * The QES request adds InstallQualifiedCertificate and DateOfBirth as requested, merged with
     * the eID attributes, and it yields just those two when given alone.
     */
    @Test
    void readsTheQesExtension() throws Exception {
        RequestParser parser = parseExtensions(bsi("2", "", "<eid:Attribute Name=\"GivenNames\"/>") + QES);
        assertEquals(Map.of("GivenNames", true, "InstallQualifiedCertificate", true, "DateOfBirth", true),
            parser.getRequestedAttributes());
        assertTrue(parser.getQesAttributes().isCertIncludeDateOfBirth());
        assertTrue(parser.getQesAttributes().isIndoctrination());
        assertEquals("note", parser.getQesAttributes().getAdditionalData());

        assertEquals(Map.of("InstallQualifiedCertificate", true, "DateOfBirth", true),
            parseExtensions(QES).getRequestedAttributes());
    }

    @Test
    void decryptsTheBsiExtensionWithTheFirstOrSecondKey() throws Exception {
        Pair first = pair("RSA");
        Pair second = pair("RSA");
        // The eID extension is encrypted for the second key pair's certificate, using AES-256-GCM
        // data encryption and RSA-OAEP key transport.
        DataEncryptionParameters data = new DataEncryptionParameters();
        data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256_GCM);
        KeyEncryptionParameters kek = new KeyEncryptionParameters();
        kek.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        kek.setEncryptionCredential(new BasicX509Credential(second.cert()));
        XMLObject plain = parse(extensions(bsi("2", "", "<eid:Attribute Name=\"GivenNames\"/>")))
            .getParsedRequest().getExtensions().getUnknownXMLObjects().get(0);
        String encrypted = toXml(new Encrypter().encryptElement(plain, data, List.of(kek)));
        // Everything up to the end of the XML declaration is cut off, so the EncryptedData can be
        // embedded inside the wrapper element.
        String request = extensions("<eid:EncryptedAuthnRequestExtension xmlns:eid=\"http://bsi.bund.de/eID/\">"
            + encrypted.substring(encrypted.indexOf("?>") + 2) + "</eid:EncryptedAuthnRequestExtension>");

        // A new parser is built for each key setup because parseExtensions changes its state.
        RequestParser parser = parse(request);
        parser.enableDecryption(second.key(), second.cert(), null, null);
        parser.parseExtensions();
        assertEquals(Map.of("GivenNames", true), parser.getRequestedAttributes());
        // The matching key sits in the first slot, so the first autent key is reported as used.
        assertTrue(parser.isFirstAutentKeyUsed());

        parser = parse(request);
        parser.enableDecryption(first.key(), first.cert(), second.key(), second.cert());
        parser.parseExtensions();
        assertEquals(Map.of("GivenNames", true), parser.getRequestedAttributes());
        assertFalse(parser.isFirstAutentKeyUsed());

        RequestParser wrongKey = parse(request);
        wrongKey.enableDecryption(first.key(), first.cert(), null, null);
        // If no given key decrypts the extension, the error is CANNOT_DECRYPT.
        assertEquals(ErrorCode.CANNOT_DECRYPT,
            assertThrows(ErrorCodeException.class, wrongKey::parseExtensions).getErrorCode());
    }

    /**
     * The request is marshalled by toXml before Signer.signObject computes the signature added by
     * addSignature, and then it is serialized again.
     */
    private static String signed(Pair signer) throws Exception {
        AuthnRequest request = (AuthnRequest) read(request("", "").getBytes(StandardCharsets.UTF_8));
        XMLSignatureHandler.addSignature(request, signer.key(), signer.cert(),
            XMLSignatureHandler.SigEntryType.CERTIFICATE, "SHA256", false);
        toXml(request);
        Signer.signObject(request.getSignature());
        return toXml(request);
    }

    @Test
    void checksTheSignatureAgainstTheFirstOrSecondCertificate() throws Exception {
        Pair first = pair("RSA");
        Pair second = pair("RSA");
        RequestParser parser = parse(signed(first));
        // checkSignature takes the trusted certificates in order, and the test expects
        // isFirstSPKeyUsed to tell which one verified.
        parser.checkSignature(first.cert(), second.cert());
        assertTrue(parser.isFirstSPKeyUsed());

        parser = parse(signed(second));
        parser.checkSignature(first.cert(), second.cert());
        assertFalse(parser.isFirstSPKeyUsed());

        // The request signed by the second key is checked against the first certificate alone, so
        // no certificate verifies it.
        RequestParser untrusted = parser;
        RequestParser unsigned = parse(request("", ""));
        assertEquals(ErrorCode.SIGNATURE_CHECK_FAILED, assertThrows(ErrorCodeException.class,
            () -> untrusted.checkSignature(first.cert())).getErrorCode());
        // An unsigned request fails with the same error code, because
        // XMLSignatureHandler.checkSignature refuses a null signature.
        assertEquals(ErrorCode.SIGNATURE_CHECK_FAILED, assertThrows(ErrorCodeException.class,
            () -> unsigned.checkSignature(first.cert(), second.cert())).getErrorCode());
    }

    @Test
    void hashesTheRawRequest() throws Exception {
        RequestParser parser = parse(request("", ""));
        // Without raw data set, no hash is returned.
        assertNull(parser.getRequestHash("SHA-256"));
        parser.setRequestRawData("QUJD\r\nRA==");
        // CR and LF are expected to be dropped before hashing, and "SHA256" is accepted like
        // "SHA-256", while "SHA-1" is refused.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("QUJDRA==".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, parser.getRequestHash("SHA-256"));
        assertArrayEquals(expected, parser.getRequestHash("SHA256"));
        assertThrows(NoSuchAlgorithmException.class, () -> parser.getRequestHash("SHA-1"));
    }

    @Test
    void readsBackASerializedParser() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The parser is serialized after parseExtensions, and the request, its ID and the QES
            // attributes must survive the round trip.
            out.writeObject(parseExtensions(bsi("2", "", "<eid:Attribute Name=\"GivenNames\"/>") + QES));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            RequestParser parser = (RequestParser) in.readObject();
            assertEquals("_req1", parser.getRequestId());
            assertEquals("_req1", parser.getParsedRequest().getID());
            assertEquals("note", parser.getQesAttributes().getAdditionalData());
        }
    }
}
