package de.bos_bremen.gov.autent.common;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Attaches XML signatures to SAML objects and checks the signature of a request.
 */
public final class XMLSignatureHandler {

    /**
     * What of the signing certificate the KeyInfo of a signature carries.
     */
    public enum SigEntryType {
        /** the X509 certificate itself */
        CERTIFICATE,
        /** the issuer and serial number of the certificate */
        ISSUERSERIAL
    }

    private static final List<String> DIGESTS = Arrays.asList("SHA256", "SHA384", "SHA512");
    private static final String[] DIGEST_ALGORITHMS = {SignatureConstants.ALGO_ID_DIGEST_SHA256,
        SignatureConstants.ALGO_ID_DIGEST_SHA384, SignatureConstants.ALGO_ID_DIGEST_SHA512};
    private static final String[] RSA_ALGORITHMS = {SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256,
        SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA384, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA512};
    private static final String[] PSS_ALGORITHMS = {XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1,
        XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384_MGF1, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512_MGF1};
    private static final String[] EC_ALGORITHMS = {SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256,
        SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA384, SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA512};

    static {
        // The JDK has no "SHA256withRSAandMGF1" signature, which RSA-PSS signatures are made and checked with.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private XMLSignatureHandler() {
    }

    /**
     * Attach an empty signature to the object; Signer.signObject computes it after marshalling.
     * Without a key nothing is attached.
     *
     * @param object    the object to sign
     * @param key       the signing key, RSA or EC
     * @param cert      the certificate of the key
     * @param sigType   what of the certificate the KeyInfo carries
     * @param digestAlg SHA256, SHA384 or SHA512, with or without hyphen
     * @param usePSS    sign with RSA-PSS instead of RSA PKCS#1 v1.5
     * @throws CertificateEncodingException if the certificate cannot be encoded
     */
    public static void addSignature(SignableSAMLObject object, PrivateKey key, X509Certificate cert,
        SigEntryType sigType, String digestAlg, boolean usePSS) throws CertificateEncodingException {
        if (key == null) {
            return;
        }
        int digest = DIGESTS.indexOf(digestAlg.replace("-", "").toUpperCase(Locale.ROOT));
        if (digest < 0) {
            throw new IllegalArgumentException("unsupported digest algorithm: " + digestAlg);
        }
        String[] algorithms = key.getAlgorithm().startsWith("EC") ? EC_ALGORITHMS : usePSS ? PSS_ALGORITHMS : RSA_ALGORITHMS;

        Signature signature = (Signature) XMLObjectProviderRegistrySupport.getBuilderFactory()
            .getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(new BasicX509Credential(cert, key));
        signature.setSignatureAlgorithm(algorithms[digest]);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

        KeyInfo keyInfo = (KeyInfo) XMLObjectProviderRegistrySupport.getBuilderFactory()
            .getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME).buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
        if (sigType == SigEntryType.ISSUERSERIAL) {
            X509Data x509Data = (X509Data) XMLObjectProviderRegistrySupport.getBuilderFactory()
                .getBuilder(X509Data.DEFAULT_ELEMENT_NAME).buildObject(X509Data.DEFAULT_ELEMENT_NAME);
            x509Data.getX509IssuerSerials().add(KeyInfoSupport.buildX509IssuerSerial(
                cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
            keyInfo.getX509Datas().add(x509Data);
        }
        else {
            KeyInfoSupport.addCertificate(keyInfo, cert);
        }
        signature.setKeyInfo(keyInfo);

        // setSignature adds the reference to the object, which takes the digest method.
        object.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(DIGEST_ALGORITHMS[digest]);
    }

    /**
     * Check a signature against trusted certificates.
     *
     * @param signature      the signature to check, may be null
     * @param trustedAnchors the trusted certificates, null entries are skipped
     * @return the index of the first certificate that verifies the signature
     * @throws ErrorCodeException if the signature is missing, breaks the SAML profile or no certificate verifies it
     */
    public static int checkSignature(Signature signature, X509Certificate[] trustedAnchors) throws ErrorCodeException {
        if (signature == null) {
            throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, new SignatureException("the request is not signed"));
        }
        SignatureException failure = new SignatureException("no trusted certificate given");
        try {
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, e);
        }
        for (int i = 0; i < trustedAnchors.length; i++) {
            if (trustedAnchors[i] != null) {
                try {
                    SignatureValidator.validate(signature, new BasicX509Credential(trustedAnchors[i]));
                    return i;
                } catch (SignatureException e) {
                    failure = e;
                }
            }
        }
        throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, failure);
    }

}
