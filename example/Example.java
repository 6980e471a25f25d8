/*
 * Reads an AuthnRequest from a file, prints its ID, provider name and requested attributes, and
 * then answers it. The signing key and certificate come from a PKCS#12 store and serve twice: once
 * for the assertion and once for the Response that carries it. The Response is addressed to the
 * request's assertion consumer URL, and its XML is printed as UTF-8.
 */
import de.bos_bremen.gov.autent.common.XMLSignatureHandler.SigEntryType;
import de.drariren.gov.autent.common.idprovider.saml.AssertionGenerator;
import de.drariren.gov.autent.common.idprovider.saml.RequestParser;
import de.drariren.gov.autent.common.idprovider.saml.ResponseGenerator;
import de.drariren.gov.autent.common.idprovider.saml.XMLAttribute;
import de.drariren.gov.autent.common.idprovider.saml.XMLDateValue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.NameIDType;

/**
 * Parses the AuthnRequest of args[0] and answers it with a signed SAML Response, signed with the key "idp" of the
 * PKCS#12 key store args[1] (password "changeit").
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RequestParser request = new RequestParser(Files.readAllBytes(Path.of(args[0])), "example-session", null);
        // parseExtensions must run before getRequestedAttributes is called, because
        // RequestParserTest expects IllegalStateException without it.
        request.parseExtensions();
        System.out.println("Request ID: " + request.getRequestId());
        System.out.println("Provider name: " + request.getProviderName());
        System.out.println("Requested attributes: " + request.getRequestedAttributes());

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same char array unlocks the store and then the "idp" key entry, and
        // try-with-resources closes the file stream after loading.
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(in, password);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("idp", password);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("idp");
        String idp = "https://idp.example.org";
        // This URL serves as the recipient of the subject confirmation and as the destination of
        // the Response.
        String consumer = request.getParsedRequest().getAssertionConsumerServiceURL();

        // "_4711" becomes the NameID value and the provider name becomes the audience, as
        // GeneratorTest checks for the matching constructor arguments.
        AssertionGenerator generator = new AssertionGenerator("_4711", NameIDType.TRANSIENT, request.getProviderName(),
            idp, key, cert);
        // The request ID becomes InResponseTo of the subject confirmation data.
        generator.setSubjectConfirmationData(consumer, request.getRequestId());
        // LinkedHashMap iterates in insertion order, and each array may hold several values of one
        // attribute.
        Map<String, Object[]> attributes = new LinkedHashMap<>();
        attributes.put("GivenNames", new Object[] {"ERIKA"});
        // XMLDateValue.toString gives yyyy-MM-dd, which GeneratorTest expects to appear with
        // xsi:type xsd:date.
        attributes.put("DateOfBirth", new Object[] {new XMLDateValue(LocalDate.of(1964, 8, 12))});
        attributes.put("AgeVerification",
            new Object[] {new XMLAttribute(new QName("http://www.w3.org/2001/XMLSchema", "boolean", "xsd"), "true")});
        // No AuthnContext class, declaration reference or declaration is passed. GeneratorTest
        // passes true and 1 in place of false and Integer.MAX_VALUE to get OneTimeUse and a
        // ProxyCount of 1.
        Assertion assertion = generator.generate(attributes, null, null, null, SigEntryType.CERTIFICATE, "SHA256", null,
            false, Integer.MAX_VALUE);

        // false leaves useCBC off, and with no encryption certificate set, the assertion stays in
        // plain form.
        ResponseGenerator response = new ResponseGenerator(request.getRequestId(), idp, consumer, false);
        response.setSignatureData(key, cert, SigEntryType.CERTIFICATE, "SHA256", false);
        response.setAssertions(assertion);
        System.out.println(new String(response.createSamlResponse(), StandardCharsets.UTF_8));
    }
}
