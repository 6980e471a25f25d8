package de.drariren.gov.autent.common.idprovider.saml;

import de.bos_bremen.gov.autent.common.AbstractMessageGenerator;
import de.bos_bremen.gov.autent.common.ErrorCode;
import de.bos_bremen.gov.autent.common.Utils;
import de.bos_bremen.gov.autent.common.XMLSignatureHandler;
import de.bos_bremen.gov.autent.common.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.xmlsec.encryption.support.EncryptionException;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * <tt>ResponseGenerator</tt> is a builder object that can create a SAML
 * Response with a given RequestID, IdP, destination and status. In case of
 * status=success, assertions can be added before retrieving the complete SAML
 * response (XML) as byte array.
 * <p>
 * If you want to generate an error status, use
 * <tt>setError(code, details..)</tt>.
 */
public class ResponseGenerator extends AbstractMessageGenerator {

    private final String requestID;
    private final String destination;
    /**
     * Stays empty unless setAssertions is called, so an error response carries no assertions.
     */
    private Assertion[] assertions = new Assertion[0];
    private String statusCode;
    private String minorCode;
    private String statusMessage;
    private final String idpName;

    /**
     * Create a builder object.
     *
     * @param requestID
     *            the ID of the AuthRequest to respond to
     * @param idpName
     *            the ID of the IdP that is issuing the Assertion
     * @param destination
     *            the destination where the Response will be sent to
     * @param useCBC
     *            switch between GCM and old CBC encryption
     */
    public ResponseGenerator(
        final String requestID,
        final String idpName,
        final String destination,
        final boolean useCBC) {
        this.requestID = requestID;
        this.idpName = idpName;
        this.destination = destination;
        // Stored in the inherited field and read by the superclass, not by this class.
        this.useCBC = useCBC;
    }

    /**
     * Builds the SAML Response with the given assertions, signs it and encrypts
     * the assertions if an encrypter is given.
     *
     * @return the serialized, signed SAML Response
     * @throws GeneralSecurityException
     *             if signing or encrypting fails
     * @throws MarshallingException
     *             if marshalling fails for some reason
     */
    public byte[] createSamlResponse() throws MarshallingException, GeneralSecurityException {
        try {
            final Response resp = new ResponseBuilder().buildObject();
            // The leading underscore keeps the ID a valid XML ID even when the generated part
            // starts with a digit.
            resp.setID("_" + Utils.getInstance().generateUniqueID());
            resp.setInResponseTo(requestID);
            resp.setIssueInstant(new DateTime(System.currentTimeMillis()));
            resp.setDestination(destination);

            final Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(idpName);
            resp.setIssuer(issuer);

            resp.setStatus(createStatus());
            // This only attaches an empty Signature; the value is computed later by
            // Signer.signObjects, once the DOM exists.
            XMLSignatureHandler.addSignature(resp, sigKey, sigCert, sigType, sigDigestAlg, usePSS);

            final List<Signature> sigs = new ArrayList<>();

            for (final Assertion a : assertions) {
                // Detaches the assertion from any earlier parent, because OpenSAML rejects adding
                // an XMLObject that already has a different parent.
                a.setParent(null);
                // Assertion signatures are computed before the response signature: a plain
                // assertion's goes into the list ahead of it, one to encrypt is signed here.
                final Signature sig = a.getSignature();
                if (sig != null && encrypter != null) {
                    // An assertion to encrypt is signed first, so the receiver's decrypted copy
                    // carries a computed signature.
                    XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(a).marshall(a);
                    Signer.signObject(sig);
                }
                else if (sig != null)
                    sigs.add(sig);

                // With an encrypter, each assertion is sent only as an EncryptedAssertion, never
                // in plain form.
                if (encrypter == null)
                    resp.getAssertions().add(a);
                else
                    resp.getEncryptedAssertions().add(encrypter.encrypt(a));
            }

            // Add generic signature of the response, (may be inserted before e.g. the statussignature)
            if (resp.getSignature() != null)
                sigs.add(resp.getSignature());

            // Generic marshalling
            final Marshaller rm = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(resp.getElementQName());
            // Marshalling must come before signing because signatures are computed over the DOM
            // elements it creates.
            final Element all = rm.marshall(resp);

            // Add generic signature of the response, (may be inserted after e.g. the statussignature)
            if (resp.getSignature() != null)
                sigs.add(resp.getSignature());

            // Signs in list order, so the response signature is computed over assertions that are
            // already signed.
            Signer.signObjects(sigs);

            // Stream the complete Response into bytes
            final Transformer trans = XmlHelper.getTransfomer();
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Serializes the signed DOM; nothing may change the tree after signing or the
            // signatures no longer verify.
            trans.transform(new DOMSource(all), new StreamResult(bout));
            return bout.toByteArray();
        }
        catch (SignatureException | EncryptionException e) {
            // Both are reported as GeneralSecurityException so callers handle a single declared
            // type.
            throw new GeneralSecurityException(e);
        }
        catch (TransformerException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * statusCode is null if neither setAssertions nor setError was called.
     */
    private Status createStatus() {
        final Status result = new StatusBuilder().buildObject();

        final StatusCode code = new StatusCodeBuilder().buildObject();
        code.setValue(statusCode);
        result.setStatusCode(code);

        if (statusMessage != null) {
            final StatusMessage sm = new StatusMessageBuilder().buildObject();
            sm.setMessage(statusMessage);
            result.setStatusMessage(sm);
        }

        // The minor code is nested inside the top-level StatusCode, as SAML defines for
        // second-level status codes.
        if (minorCode != null) {
            final StatusCode mc = new StatusCodeBuilder().buildObject();
            mc.setValue(minorCode);
            code.setStatusCode(mc);
        }
        return result;
    }

    /**
     * Set one or more assertions and add default status "success". Any custom
     * status message must be set afterwards.
     *
     * @param assertions
     *            the assertion(s) to add
     */
    public void setAssertions(final Assertion... assertions) {
        this.assertions = assertions;
        // Drops a minor code from an earlier setError, so none stays nested under Success.
        minorCode = null;
        statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
        // Clears any earlier message, which is why a custom message must be set after this call.
        statusMessage = null;
    }

    /**
     * Set the standardized error fields, including a status message.
     *
     * @param code
     *            a standardized error code
     * @param detail
     *            substitutions for the template message of the error code
     */
    public void setError(final ErrorCode code, final String... detail) {
        statusCode = code.getSamlStatus();
        // Uses the enum constant's toString, so renaming a constant changes the emitted minor
        // code.
        minorCode = "urn:idp-vendor.example:SAML:minorCode:" + code.toString();
        statusMessage = code.toDescription(detail);
    }

    /**
     * Set custom error / status fields, including a status message.
     *
     * @param statusCode
     *            a custom status code (see oasis-tc tools for sample URNs)
     * @param minorCode
     *            a custom minor code (free format)
     * @param statusMessage
     *            a custom message describing the error
     */
    public void setError(final String statusCode, final String minorCode, final String statusMessage) {
        // A null minorCode or statusMessage leaves that element out of the Status.
        this.statusCode = statusCode;
        this.minorCode = minorCode;
        this.statusMessage = statusMessage;
    }

}
