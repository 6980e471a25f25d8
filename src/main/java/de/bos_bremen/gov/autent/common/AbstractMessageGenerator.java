package de.bos_bremen.gov.autent.common;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;

/**
 * Signing and encryption settings of a SAML message generator. Without them a message is unsigned and its
 * assertions are plain.
 */
public abstract class AbstractMessageGenerator {

    protected PrivateKey sigKey;
    protected X509Certificate sigCert;
    protected XMLSignatureHandler.SigEntryType sigType;
    protected String sigDigestAlg;
    protected boolean usePSS;
    /**
     * Encrypt with AES-256-CBC instead of AES-256-GCM.
     */
    protected boolean useCBC;
    protected Encrypter encrypter;

    /**
     * Set the data to sign the message with.
     *
     * @param key       the signing key, RSA or EC
     * @param cert      the certificate of the key
     * @param sigType   what of the certificate the signature carries
     * @param digestAlg SHA256, SHA384 or SHA512
     * @param usePSS    sign with RSA-PSS
     */
    public void setSignatureData(PrivateKey key, X509Certificate cert, XMLSignatureHandler.SigEntryType sigType,
        String digestAlg, boolean usePSS) {
        this.sigKey = key;
        this.sigCert = cert;
        this.sigType = sigType;
        this.sigDigestAlg = digestAlg;
        this.usePSS = usePSS;
    }

    /**
     * Encrypt the assertions for the receiver: AES-256-GCM, or AES-256-CBC when useCBC is set, with the key
     * transported inline with RSA-OAEP under the receiver's certificate.
     *
     * @param cert the receiver's encryption certificate
     */
    public void setEncryptionCertificate(X509Certificate cert) {
        DataEncryptionParameters dataParams = new DataEncryptionParameters();
        dataParams.setAlgorithm(useCBC ? EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256
            : EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256_GCM);
        KeyEncryptionParameters keyParams = new KeyEncryptionParameters();
        keyParams.setEncryptionCredential(new BasicX509Credential(cert));
        keyParams.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        encrypter = new Encrypter(dataParams, keyParams);
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
    }

}
