/*
 * Parses a serialized SAML AuthnRequest with OpenSAML and exposes its ID, provider name, subject,
 * scoping and, after a separate extensions pass, the attributes and parameters that the request
 * asks for through custom extension elements. The constructor runs parse() and reads the basic
 * fields at once. Callers then call enableDecryption if extensions may be encrypted, and then
 * parseExtensions; the synchronized extension getters throw IllegalStateException until that has
 * run. parseExtensions decrypts encrypted extensions with up to two key and certificate pairs,
 * then passes each child to the BSI, BOS, Claims and BDR handlers, which fill the shared maps
 * requestedAttributes and requestedAttributeParams and the QES, eIDAS and transaction attestation
 * holders. Because parsedRequest is transient, readObject re-parses the stored bytes to rebuild
 * it, and setRequestRawData separately keeps a SHA256 digest of the raw request text for
 * getRequestHash.
 */
package de.drariren.gov.autent.common.idprovider.saml;

import de.bos_bremen.gov.autent.common.AttributeNameNPA;
import de.bos_bremen.gov.autent.common.Constants;
import de.bos_bremen.gov.autent.common.ErrorCode;
import de.bos_bremen.gov.autent.common.ErrorCodeException;
import de.bos_bremen.gov.autent.common.XMLSignatureHandler;
import de.bund.bsi.eid230.IdentityFlavourType;
import de.bund.bsi.eid230.LevelOfAssuranceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.IDPEntry;
import org.opensaml.saml.saml2.core.Scoping;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.soap.wstrust.Claims;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Serializable: every field except the transient parsed request is written out, and readObject
 * restores that request from serializedRequest.
 */
public class RequestParser implements Serializable {


  private static final Logger log = LoggerFactory.getLogger(RequestParser.class);


  private static final long serialVersionUID = 1454532543L;

  @Getter
  private final String providerName;
  @Getter
  private final String subjectName;
  @Getter
  private final String requestId;
  /**
   * Used only to prefix log messages.
   */
  private final String sessionID;
  /**
   * Null when the request has no Scoping element, otherwise the Scoping's ProxyCount, which may
   * itself be null.
   */
  @Getter
  private final Integer proxyCount;
  /**
   * ProviderID of each IDPEntry in the Scoping's IDPList, in document order; stays empty when
   * there is no Scoping or no IDPList.
   */
  @Getter
  private final List<String> providerIds = new LinkedList<>();
  /**
   * Stays null until a BSI extension without RequestAllDefaults, a Claims or a QES extension is handled.
   */
  private HashMap<String, Boolean> requestedAttributes = null;

  /**
   * Created only by handleBdrExtension; null when the request has no such extension.
   */
  private QESAttributes qesAttributes;

  /**
   * Created lazily by handleBsiExtension when a UseEidas or EidasExtension attribute with child
   * elements appears; null otherwise.
   */
  private EidasAttributes eidasAttributes;

  /**
   * Set by the first parseExtensions call; it guards the extension getters and keeps the
   * extensions from being processed twice.
   */
  private boolean extensionsParsed = false;
  /**
   * Becomes false only when the first key failed to decrypt an extension and the second key
   * succeeded; stays true when nothing was encrypted.
   */
  @Getter
  private boolean firstAutentKeyUsed = true;

  /**
   * Written by checkSignature; stays true when no signature check has run.
   */
  @Getter
  @Setter
  private boolean firstSPKeyUsed = true;

  /**
   * Not serialized; parse() fills it in the constructor and again in readObject.
   */
  private transient AuthnRequest parsedRequest;

  /**
   * The raw XML bytes, kept so that the request can be re-parsed after deserialization.
   */
  private final byte[] serializedRequest;
  /**
   * When it equals CANNOT_DECRYPT, a failure of the first decryption key raises CANNOT_DECRYPT
   * even if the second key then succeeds.
   */
  private final ErrorCode demoSamlErrorCode;

  /**
   * Null unless a BSI extension requests TransactionAttestation with an AttributeValue.
   */
  private TransactionAttestation transactionAttestation;

  /**
   * Set only from a LevelOfAssurance attribute in a BSI extension; null otherwise.
   */
  @Getter
  private LevelOfAssuranceType levelOfAssuranceType;


  /**
   * Holds the text of the TransactionAttestationFormat and TransactionContext elements;
   * handleBsiExtension writes the fields directly, and either one stays null when its element is
   * missing or repeated.
   */
  public static class TransactionAttestation implements Serializable {


    private static final long serialVersionUID = 1L;

    @Getter
    private String transactionAttestationFormat;

    @Getter
    private String transactionContext;


    public TransactionAttestation(String transactionAttestationFormat, String transactionContext) {
      this.transactionAttestationFormat = transactionAttestationFormat;
      this.transactionContext = transactionContext;
    }


    /**
     * Used by handleBsiExtension, which fills the fields one by one afterwards.
     */
    private TransactionAttestation() {}
  }

  /**
   * A requested parameter value plus the name of the component it is meant for; target is
   * "eID-Service" for request version and PSK, the BOS target attribute for BOS parameters, and
   * null for community ID and age patterns.
   */
  @AllArgsConstructor
  private static final class Parameter implements Serializable {


    private static final long serialVersionUID = 1L;

    String value;

    String target;
  }

  /**
   * Keyed by parameter name; a later entry with the same name overwrites an earlier one, across
   * all extensions.
   */
  private final HashMap<String, Parameter> requestedAttributeParams = new HashMap<>();
  /**
   * Same namespace and prefix as the BSI extension, with "Encrypted" put in front of its local
   * part; parseExtensions unwraps this element by taking its first child, which is expected to be
   * the EncryptedData.
   */
  private static final QName ENC_BSIEXTENSIONS_QNAME = new QName(
                                                                 Constants.BSI_EXTENSION_NAME
                                                                   .getNamespaceURI(),
                                                                 "Encrypted"
                                                                   + Constants.BSI_EXTENSION_NAME.getLocalPart(),
                                                                 Constants.BSI_EXTENSION_NAME.getPrefix());

  /**
   * The decryption keys and certificates below are set by enableDecryption and cleared at the end
   * of a parseExtensions run that found extensions.
   */
  private PrivateKey decryptionKey;
  private PrivateKey decryptionKey2;
  private X509Certificate encryptionCert;
  private X509Certificate encryptionCert2;

  /**
   * Null until setRequestRawData runs; keyed by algorithm name without hyphens, such as "SHA256".
   */
  private HashMap<String, byte[]> requestHashes = null;


  /**
   * Registers OpenSAML's generic DEFAULT unmarshaller for the BSI, BOS and BDR extension names, so
   * that decrypted extension data unmarshals into plain XMLObjects whose children and DOM the
   * handlers can walk. The registry is global, hence static and synchronized, and the check looks
   * only at the BSI name because all three names are registered together.
   */
  private static synchronized void enableDefaultUnmarshallerForRequestedAttributes() {
    UnmarshallerFactory factory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
    if (factory.getUnmarshallers().get(Constants.BSI_EXTENSION_NAME) == null) {
      QName defaultName = new QName("http://www.opensaml.org/xmltooling-config", "DEFAULT");
      final Unmarshaller defaultUM = factory.getUnmarshallers().get(defaultName);
      factory.registerUnmarshaller(Constants.BSI_EXTENSION_NAME, defaultUM);
      factory.registerUnmarshaller(Constants.BOS_EXTENSION_NAME, defaultUM);
      factory.registerUnmarshaller(Constants.BDR_EXTENSION_NAME, defaultUM);
    }
  }

  public AuthnRequest getParsedRequest() {
    return this.parsedRequest;
  }


  /**
   * Parsing happens right away, so malformed XML or a root element other than AuthnRequest makes
   * construction fail.
   */
  public RequestParser(
      byte[] serializedRequest, String sessionID,
      ErrorCode demoSamlErrorCode) throws XMLParserException,
                            UnmarshallingException, InitializationException {
    this.serializedRequest = serializedRequest;
    this.sessionID = sessionID;
    this.demoSamlErrorCode = demoSamlErrorCode;

    parse();

    this.requestId = parsedRequest.getID();
    // The Issuer value is used only when ProviderName is missing and an Issuer exists; otherwise
    // ProviderName is taken as is, which can be null.
    if (parsedRequest.getIssuer() != null && parsedRequest.getProviderName() == null) {
      this.providerName = parsedRequest.getIssuer().getValue();
    }
    else {
      this.providerName = parsedRequest.getProviderName();
    }
    Subject sub = parsedRequest.getSubject();
    // A Subject is expected to carry a NameID; subjectName is null only when there is no Subject
    // at all.
    if (sub != null) {
      this.subjectName = sub.getNameID().getValue();
    }
    else {
      this.subjectName = null;
    }
    Scoping scoping = parsedRequest.getScoping();
    if (scoping != null) {
      this.proxyCount = scoping.getProxyCount();
      if (scoping.getIDPList() != null) {
        for (IDPEntry entry : scoping.getIDPList().getIDPEntrys()) {
          providerIds.add(entry.getProviderID());
        }
      }
    }
    else {
      this.proxyCount = null;
    }

  }


  /**
   * Fills parsedRequest from serializedRequest, initializing OpenSAML first when its parser pool
   * is not yet available.
   */
  @SuppressWarnings({ "squid:S2095",
                      "squid:S2259" })
  private void parse() throws XMLParserException,
                       UnmarshallingException, InitializationException {


    // this code does not use ParserPool in a deprecated way to be
    // able to parse before bootstrapping OpenSAML
    ParserPool tmpParserPool = null;
    try {
      tmpParserPool = XMLObjectProviderRegistrySupport.getParserPool();
    }
    catch (NullPointerException e) { //NOSONAR
      // needs bootstrap, see below
    }
    // Reached both when the registry threw and when it returned null; after initialization a still
    // missing pool is only logged, and requireNonNull below then throws NullPointerException.
    if (tmpParserPool == null) {
      try {
        InitializationService.initialize();
        tmpParserPool = XMLObjectProviderRegistrySupport.getParserPool();
        if (tmpParserPool == null) { //NOSONAR
          log.error("parse() cannot get ParserPool from OpenSAML Configuration");
        }
      }
      catch (InitializationException e) {
          log.error("parse() cannot bootstrap OpenSAML", e);
          throw e;
      }
    }
    Document doc = Objects.requireNonNull(tmpParserPool).parse(new ByteArrayInputStream(serializedRequest));


    // The unmarshaller is chosen by the root element's QName from the OpenSAML registry.
    Unmarshaller um = XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
                                                      .getUnmarshaller(doc.getDocumentElement());
    XMLObject parsed = um.unmarshall(doc.getDocumentElement());

    // Any other root type is rejected with an unchecked IllegalArgumentException, which is not in
    // the throws clause.
    if (parsed instanceof AuthnRequest) {
      parsedRequest = (AuthnRequest) parsed;
    }
    else {
      throw new IllegalArgumentException("Cannot handle class " + parsed.getClass().getName());
    }
  }


  /**
   * Returns the internal map itself, not a copy, so changes made by the caller show up in this
   * parser.
   */
  public synchronized HashMap<String, Boolean> getRequestedAttributes() {
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    return requestedAttributes;
  }


  /**
   * Null unless a BDR extension was handled.
   */
  public synchronized QESAttributes getQesAttributes() {
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    return qesAttributes;
  }


  /**
   * Null unless a BSI extension requested UseEidas or EidasExtension with a value.
   */
  public synchronized EidasAttributes getEidasAttributes() {
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    return eidasAttributes;
  }


  /*
   * you need to parse extensions first!
   */
  public synchronized String getRequestedAttributeParam(String name) {
    // Returns null for unknown names. For example, after a BSI extension with Version "2.0" the
    // name "requestVersion" yields "2".
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    Parameter param = requestedAttributeParams.get(name);
    return param == null ? null : param.value;
  }


  /*
   * you need to parse extensions first!
   */
  public synchronized Map<String, String> getRequestedAttributeParamsForTarget(String name) {
    // Builds a new map of every parameter whose target equals name. Parameters with a null target
    // never match, and a null name throws NullPointerException when at least one parameter exists.
    // For example, "eID-Service" returns requestVersion and, for version 1, psk.
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    Map<String, String> result = new HashMap<>();
    for (Map.Entry<String, Parameter> param : requestedAttributeParams.entrySet()) {
      if (name.equals(param.getValue().target)) {
        result.put(param.getKey(), param.getValue().value);
      }
    }
    return result;
  }

  /**
   * Null unless a BSI extension requested TransactionAttestation with a value.
   */
  public synchronized TransactionAttestation getTransactionAttestation() {
    if (!extensionsParsed) {
      throw new IllegalStateException("Extension were not parsed yet. Call parseExtensions() after enabling decryption.");
    }
    return transactionAttestation;
  }

  /**
   * Decrypts and dispatches each top-level extension child in document order. A second call, or a
   * request without Extensions, only sets extensionsParsed.
   */
  public void parseExtensions() throws ErrorCodeException {
    if (parsedRequest.getExtensions() != null && !extensionsParsed) {
      extensionsParsed = true;
      // Registered before any decryption, because the Decrypter unmarshals the decrypted element.
      enableDefaultUnmarshallerForRequestedAttributes();
      for (XMLObject extension : parsedRequest.getExtensions().getOrderedChildren()) {
        // An Encrypted BSI wrapper is replaced by its first child, which is then checked for
        // EncryptedData like a bare child.
        if (ENC_BSIEXTENSIONS_QNAME.equals(extension.getElementQName())) {
          // unpack BSIExtension
          extension = extension.getOrderedChildren().get(0);
        }
        // Decryption is tried only when a first certificate was set. Otherwise the EncryptedData
        // goes to the handlers unchanged, none of them matches its QName, and it is skipped.
        if (extension instanceof EncryptedData && encryptionCert != null) {
          EncryptedData encrypted = (EncryptedData) extension;
          // The certificate is paired with its private key as the key-encryption credential, and
          // the data key is taken only from an EncryptedKey inside the EncryptedData, since no
          // direct data-key resolver is given.
          Credential decryptionCredential = CredentialSupport.getSimpleCredential(encryptionCert,
                                                                                   decryptionKey);
          KeyInfoCredentialResolver kekResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
          Decrypter decr = new Decrypter(null,
                                         kekResolver,
                                         new InlineEncryptedKeyResolver());

          try {
            // The second argument makes the decrypted element the root of a new DOM document.
            extension = decr.decryptData(encrypted, true);
          } catch (DecryptionException e) {
            // try second key
            boolean success = false;
            // The second pair is tried only when a second certificate was given; on success the
            // handlers get the element decrypted with it.
            if (encryptionCert2 != null) {
              decryptionCredential = CredentialSupport.getSimpleCredential(encryptionCert2,
                                                                           decryptionKey2);
              kekResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
              decr = new Decrypter(null,
                                   kekResolver,
                                   new InlineEncryptedKeyResolver());
              try {
                extension = decr.decryptData(encrypted, true);
                success = true;
                firstAutentKeyUsed = false;
              } catch (DecryptionException e2) {
                if (log.isTraceEnabled()) {
                  log.trace(e2.getMessage(), e2);
                }
              }
            }
            // The first key's exception becomes the cause, so the log and error show why the first
            // key failed.
            if (!success || ErrorCode.CANNOT_DECRYPT.equals(demoSamlErrorCode)) {
              log.error("<unknown>: " + sessionID + ": can not decrypt all extensions for " + providerName, e);
              throw new ErrorCodeException(ErrorCode.CANNOT_DECRYPT, e);
            }
          }
        }
        // Each handler checks the element's QName and returns for other names, so at most one of
        // them acts per element. Because the BSI and Claims handlers replace requestedAttributes
        // while the BDR handler adds to it, a QES extension after a BSI one keeps its entries, and
        // one before it loses them.
        handleBsiExtension(extension);
        handleBosExtension(extension);
        handleClaimsExtension(extension);
        handleBdrExtension(extension);
      }
      // Dropping the key material here means instances serialized after parsing hold no keys.
      encryptionCert = null;
      decryptionKey = null;
      encryptionCert2 = null;
      decryptionKey2 = null;
    }
    else {
      // empty extension is okay too
      extensionsParsed = true;
    }
  }


  /**
   * Each Parameter child becomes an entry named by its name attribute, holding its value and
   * target attributes; DOM returns an empty string for missing attributes. For example, <Parameter
   * name="x" value="y" target="t"/> gives "x" mapped to ("y", "t").
   */
  private void handleBosExtension(XMLObject extension) {
    if (Constants.BOS_EXTENSION_NAME.equals(extension.getElementQName())) {
      List<XMLObject> attributeList = extractNamedChildList(extension, "Parameter");
      // extractNamedChildList returns null only for a missing parent or child list, which
      // requireNonNull turns into NullPointerException. Any child not named Parameter makes the
      // counts differ and the request fail.
      if (Objects.requireNonNull(attributeList).size() != extension.getOrderedChildren().size()) {
        throw new IllegalArgumentException("schema violation: there is at least one child attribute not with the name \"Parameter\" in " + extension.getElementQName());
      }
      for (XMLObject attribute : attributeList) {
        requestedAttributeParams.put(attribute.getDOM().getAttribute("name"),
                                 new Parameter(attribute.getDOM().getAttribute("value"),
                                               attribute.getDOM().getAttribute("target")));
      }
    }
  }

  /**
   * Fills a new QESAttributes from the QESAttribute children and requests the attributes that the
   * certificate needs.
   */
  private void handleBdrExtension(XMLObject extension) {
    if (!Constants.BDR_EXTENSION_NAME.equals(extension.getElementQName())) {
      return;
    }

    String fullVersion = extractNamedAttribute(extension, "Version",
                                               Constants.BDR_EXTENSION_NAME.getNamespaceURI());
    // Only the exact string "1" is accepted, unlike the BSI extension, which also accepts "1.0".
    if (fullVersion == null || !"1".equals(fullVersion)) {
      throw new IllegalArgumentException("unsupported extension version");
    }

    // Each BDR extension creates a fresh holder, so a second one replaces the values of the first.
    qesAttributes = new QESAttributes();
    // When no earlier BSI extension without RequestAllDefaults or Claims extension created the map,
    // it is created here and holds only the attributes that the QES request adds.
    if (requestedAttributes == null) {
      requestedAttributes = new HashMap<>();
    }
    // A QES request always asks for InstallQualifiedCertificate as required.
    requestedAttributes.put(AttributeNameNPA.InstallQualifiedCertificate.toString(), true);

    List<XMLObject> attribs = extractNamedChildList(extension, "QESAttribute");
    // Each QESAttribute is identified by its Name attribute and carries its value as text content.
    for (XMLObject attrib : attribs) {

      String attributeName = extractNamedAttribute(attrib, "Name",
                                                  SAMLConstants.SAML20_NS);
      String value = attrib.getDOM().getTextContent();
      switch (attributeName) {
      case "CertExpiry":
        // DateFormat.getInstance() uses the default locale's short date and time style; text it
        // cannot parse leaves certExpiry null.
        try {
          qesAttributes.certExpiry = DateFormat.getInstance()
                                               .parse(value);
        } catch (ParseException | NullPointerException e) {
          //ignore
          if (log.isTraceEnabled()) {
            log.trace(e.getMessage(), e);
          }
        }
        break;

      case "CertIncludeArtisticName":
        // Boolean.parseBoolean yields true only for "true" in any case, so "1" or "yes" count as
        // false. Each include flag that is true also requests the matching eID attribute as
        // required.
        qesAttributes.certIncludeArtisticName = Boolean.parseBoolean(value);
        if (qesAttributes.isCertIncludeArtisticName()) {
          requestedAttributes.put(AttributeNameNPA.ArtisticName.toString(),
                                  true);
        }
        break;

      case "CertIncludeDateOfBirth":
        qesAttributes.certIncludeDateOfBirth = Boolean.parseBoolean(value);
        if (qesAttributes.isCertIncludeDateOfBirth()) {
          requestedAttributes.put(AttributeNameNPA.DateOfBirth.toString(),
                                  true);
        }
        break;

      case "CertIncludePlaceOfBirth":
        qesAttributes.certIncludePlaceOfBirth = Boolean.parseBoolean(value);
        if (qesAttributes.isCertIncludePlaceOfBirth()) {
          requestedAttributes.put(AttributeNameNPA.PlaceOfBirth.toString(),
                                  true);
        }
        break;

      case "CertIncludePlaceOfResidence":
        qesAttributes.certIncludePlaceOfResidence = Boolean.parseBoolean(value);
        if (qesAttributes.isCertIncludePlaceOfResidence()) {
          requestedAttributes.put(AttributeNameNPA.PlaceOfResidence.toString(),
                                  true);
        }
        break;

      case "DateOfExpiry":
        qesAttributes.dateOfExpiry = Boolean.parseBoolean(value);
        if (qesAttributes.isDateOfExpiry()) {
          requestedAttributes.put(AttributeNameNPA.DateOfExpiry.toString(),
                                  true);
        }
        break;

      case "Indoctrination":
        // Indoctrination and PublishRequest are only recorded and request no extra attributes.
        qesAttributes.indoctrination = Boolean.parseBoolean(value);
        break;

      case "PublishRequest":
        qesAttributes.publishRequest = Boolean.parseBoolean(value);
        break;

      case "AdditionalData":
        qesAttributes.additionalData = value;
        break;

      case "RevocationStringHash":
        // Stores the bytes of the text in the platform default charset, without decoding it.
        qesAttributes.revocationStringHash = value.getBytes();
        break;

      // QESAttribute names not listed above are ignored.
      default:
        break;
      }
    }
  }


  /**
   * Reads version, PSK, requested attributes and their special values from a BSI extension.
   */
  @SuppressWarnings({ "squid:S3776",
                      "squid:MethodCyclomaticComplexity" })
  private void handleBsiExtension(XMLObject extension) {
    if (!Constants.BSI_EXTENSION_NAME.equals(extension.getElementQName())) {
      return;
    }

    String fullVersion = extractNamedAttribute(extension, "Version",
                                               Constants.BSI_EXTENSION_NAME.getNamespaceURI());

    // Accepts exactly "1", "1.0", "2" and "2.0"; for example "2.1" or "3" are rejected.
    if (fullVersion == null || !fullVersion.matches("^1(\\.0)?$|^2(\\.0)?$")) {
      throw new IllegalArgumentException("unsupported extension version");
    }

    // The first character is the major version, so "1.0" becomes "1"; it decides which child
    // structure is read below.
    String version = fullVersion.substring(0, 1);
    requestedAttributeParams.put("requestVersion", new Parameter(version, "eID-Service"));
    if ("1".equals(version)) {
      XMLObject presharedKey = null;
      // extractNamedChild throws for zero and for several PreSharedKey elements, and both cases
      // are treated as no PSK given.
      try {
        presharedKey = extractNamedChild(extension, "PreSharedKey");
      } catch (IllegalArgumentException e) {
        if (log.isTraceEnabled()) {
          log.trace(e.getMessage(), e);
        }
        if (log.isDebugEnabled()) {
          log.debug("<unknown>: " + sessionID + ": no psk given in SAML request, we will generate one");
        }
      }
      if (presharedKey != null) {
        // Once a PreSharedKey exists it must hold exactly one Key, otherwise the
        // IllegalArgumentException reaches the caller.
        XMLObject key = extractNamedChild(presharedKey, "Key");
        requestedAttributeParams.put("psk",
                                     new Parameter(key.getDOM().getTextContent(),
                                                   "eID-Service"));
      }
    }
    XMLObject requestedAttribsXml = extractNamedChild(extension, "RequestedAttributes");

    // RequestedAttributes must still appear exactly once, since it is extracted above even when
    // all defaults are requested. On this early return requestedAttributes stays null, so
    // getRequestedAttributes returns null unless a later QES extension creates the map.
    if ("true".equals(extension.getDOM().getAttribute("RequestAllDefaults"))) {
      return;
    }
    // Replaces any map built by an earlier BSI, Claims or BDR extension.
    requestedAttributes = new HashMap<>();
    List<XMLObject> requestedAttribs = extractNamedChildList(requestedAttribsXml, "Attribute");
    // Every child must be an Attribute, otherwise the counts differ.
    if (requestedAttribs.size() != requestedAttribsXml.getOrderedChildren().size()) {
      throw new IllegalArgumentException("schema violation: there is at least one child attribute not with the name \"Attribute\" in " + extension.getElementQName());
    }
    for (XMLObject attribute : requestedAttribs) {
      String attributeName = extractNamedAttribute(attribute, "Name",
                                                  SAMLConstants.SAML20_NS);
      // fall back to the alternative attribute name "RequiredAttribute"
      String required = extractNamedAttribute(attribute, "Required",
                                              Constants.BSI_EXTENSION_NAME.getNamespaceURI());
      if ((required == null || required.isEmpty())) {
        required = extractNamedAttribute(attribute, "RequiredAttribute",
                                         Constants.BSI_EXTENSION_NAME.getNamespaceURI());
      }
      if (required == null || required.isEmpty()) {
        // attributes without a Required flag count as required
        required = "true";
      }

      // Old names are mapped to their current form before storing, so the map uses one key per
      // attribute and the branches below match.
      if (AttributeNameNPA.CommunityIdVerification.toString().equals(attributeName)) {
        attributeName = AttributeNameNPA.PlaceVerification.toString();
      }
      if (AttributeNameNPA.RestrictedId.toString().equals(attributeName)) {
        attributeName = AttributeNameNPA.RestrictedID.toString();
      }
      // Boolean.valueOf gives true only for "true" in any case; for example Required="1" records
      // the attribute as optional.
      requestedAttributes.put(attributeName, Boolean.valueOf(required));
      // Special values are read only when the Attribute has children. Version 1 uses the
      // AttributeValue text, version 2 the text of its CommunityID child.
      if (AttributeNameNPA.PlaceVerification.toString().equals(attributeName) &&
          !attribute.getOrderedChildren().isEmpty())
      {
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        if ("1".equals(version)) {
          requestedAttributeParams.put("communityIDPattern",
                                   new Parameter(value.getDOM()
                                                      .getTextContent(),
                                                 null));
        }
        else if ("2".equals(version)) {
          XMLObject communityID = extractNamedChild(value, "CommunityID");
          requestedAttributeParams.put("communityIDPattern",
                                       new Parameter(communityID.getDOM()
                                                                .getTextContent(),
                                                     null));
        }
      }
      else if (AttributeNameNPA.AgeVerification.toString().equals(attributeName) &&
               !attribute.getOrderedChildren().isEmpty())
      {
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        if ("1".equals(version)) {
          requestedAttributeParams.put("requiredAge",
                                   new Parameter(value.getDOM()
                                                      .getTextContent(),
                                                 null));
        }
        else if ("2".equals(version)) {
          XMLObject age = extractNamedChild(value, "Age");
          requestedAttributeParams.put("requiredAge",
                                       new Parameter(age.getDOM()
                                                                .getTextContent(),
                                                     null));
        }
      }
      else if (AttributeNameNPA.UseEidas.toString().equals(attributeName) &&
               !attribute.getOrderedChildren().isEmpty())
      {
        if (eidasAttributes == null) {
          eidasAttributes = new EidasAttributes();
        }
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        eidasAttributes.useEidas = Boolean.parseBoolean(value.getDOM()
                                                             .getTextContent());
      }
      else if (AttributeNameNPA.EidasExtension.toString().equals(attributeName) &&
               !attribute.getOrderedChildren().isEmpty())
      {
        if (eidasAttributes == null) {
          eidasAttributes = new EidasAttributes();
        }
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        try {
          XMLObject level = extractNamedChild(value, "LevelOfAssurance");
          String levelString = level.getDOM().getTextContent();
          if ("test".equals(levelString)) {
            eidasAttributes.testMode = true;
          }
          eidasAttributes.levelOfAssurance = LevelOfAssuranceType.fromValue(levelString);
        } catch (IllegalArgumentException e) {}
        try {
          XMLObject state = extractNamedChild(value, "SendingMemberState");
          eidasAttributes.sendingMemberState = state.getDOM().getTextContent();
        } catch (IllegalArgumentException e) {}
      }
      else if (AttributeNameNPA.TransactionAttestation.toString().equals(attributeName)
          && !attribute.getOrderedChildren().isEmpty()) {
        if (transactionAttestation == null) {
          transactionAttestation = new TransactionAttestation();
        }
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        try {
          XMLObject format = extractNamedChild(value, "TransactionAttestationFormat");
          transactionAttestation.transactionAttestationFormat = format.getDOM().getTextContent();
        } catch (IllegalArgumentException e) {}
        try {
          XMLObject context = extractNamedChild(value, "TransactionContext");
          transactionAttestation.transactionContext = context.getDOM().getTextContent();
        } catch (IllegalArgumentException e) {}
      }
      else if (AttributeNameNPA.LevelOfAssurance.toString().equals(attributeName)
          && !attribute.getOrderedChildren().isEmpty()) {
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        this.levelOfAssuranceType = LevelOfAssuranceType.fromValue(value.getDOM().getTextContent());
      }
      else if (AttributeNameNPA.IdentityFlavour.toString().equals(attributeName)
          && !attribute.getOrderedChildren().isEmpty()) {
        XMLObject value = extractNamedChild(attribute, "AttributeValue");
        if (!IdentityFlavourType.NATURAL_PERSON.value().equals(value.getDOM().getTextContent())) {
          throw new IllegalArgumentException("Only " + IdentityFlavourType.NATURAL_PERSON.value() + " supported as IdentityFlavour");
        }
      }
    }
  }


  /**
   * Replaces requestedAttributes with one required entry per ClaimType, keyed by its Uri attribute
   * in the claim-type namespace.
   */
  private void handleClaimsExtension(XMLObject extension) {
    if (!Claims.ELEMENT_NAME.equals(extension.getElementQName())) {
      return;
    }

    requestedAttributes = new HashMap<String, Boolean>();
    List<XMLObject> attributeList = extractNamedChildList(extension, "ClaimType");
    if (Objects.requireNonNull(attributeList).size() != extension.getOrderedChildren().size()) {
      throw new IllegalArgumentException("schema violation: there is at least one child attribute not with the name \"ClaimType\" in " + extension.getElementQName());
    }
    for (XMLObject attribute : attributeList) {
      requestedAttributes.put(attribute.getDOM().getAttributeNS("urn:de:egov:names:safe:1.0:claimtype", "Uri"),
                              Boolean.TRUE);
    }
  }


  /**
   * Matches children on local name only, ignoring namespace. Returns null for a missing parent or
   * child list, otherwise a list that may be empty.
   */
  private List<XMLObject> extractNamedChildList(XMLObject parent, String localName) {
    LinkedList<XMLObject> result = new LinkedList<>();
    if (parent == null || parent.getOrderedChildren() == null) {
      return null;
    }
    for (XMLObject elem : parent.getOrderedChildren()) {
      if (localName.equals(elem.getElementQName().getLocalPart())) {
        result.add(elem);
      }
    }
    return result;
  }

  /**
   * Exactly one match is required; for example two Key children fail with "found 2", and a null
   * list reports 0.
   */
  private XMLObject extractNamedChild(XMLObject parent, String localName) {
    List<XMLObject> list = extractNamedChildList(parent, localName);
    if (list == null || list.size() != 1) {
      throw new IllegalArgumentException("schema violation: can not find 1 element "
                                         + "with name " + localName + " as the child of "
                                         + (parent == null ? "null, " : parent.getElementQName())
                                         + ", found " + (list != null ? list.size() : 0));
    }
    return list.get(0);
  }

  /**
   * The namespaced attribute is tried first, then the unqualified one; DOM returns an empty string
   * for a missing attribute.
   */
  private String extractNamedAttribute(XMLObject parent, String localName, String nameSpace) {
    String result = parent.getDOM().getAttributeNS(nameSpace, localName);
    if (result == null || result.isEmpty()) {
      result = parent.getDOM().getAttribute(localName);
    }
    return result;
  }


  /**
   * @deprecated Use {@link #checkSignature(X509Certificate, X509Certificate)}
   */
  @Deprecated
  public void checkSignature(X509Certificate trustedAnchor) throws ErrorCodeException {
    // Passes null as the second anchor.
    checkSignature(trustedAnchor, null);
  }


  /**
   * firstSPKeyUsed becomes true only when the handler returns 0, the position of trustedAnchor in
   * the array; any other return value sets it false.
   */
  public void checkSignature(X509Certificate trustedAnchor, X509Certificate trustedAnchor2) throws ErrorCodeException {

    int index = XMLSignatureHandler.checkSignature(parsedRequest.getSignature(),
        new X509Certificate[] {trustedAnchor, trustedAnchor2});
    this.firstSPKeyUsed = index == 0;
  }

  public Date getIssueInstant() {
    // The OpenSAML issue instant is converted through its epoch milliseconds.
    return new Date(parsedRequest.getIssueInstant().getMillis());
  }

  /**
   * Must be called before parseExtensions to take effect. Only the certificates decide whether
   * each key is tried, and parseExtensions clears all four values after a run that found
   * extensions.
   */
  public void enableDecryption(PrivateKey key, X509Certificate cert,
      PrivateKey key2, X509Certificate cert2) {
    this.decryptionKey = key;
    this.encryptionCert = cert;

    this.decryptionKey2 = key2;
    this.encryptionCert2 = cert2;
  }

  /**
   * Sets hashes over raw data of the SAMLRequest.
   *
   * @param requestRawData the raw data
   */
  @SuppressWarnings("squid:S2439")
  public void setRequestRawData(String requestRawData) {

    // Each call replaces the map. Every character outside A-Z, a-z, 0-9, "+", "/" and "=" is
    // removed before hashing the UTF-8 bytes, so for example "QUJD\r\nRA==" is hashed as
    // "QUJDRA==". Only SHA256 is computed.
    requestHashes = new HashMap<>();

    for (String algo : new String[] { "SHA256" }) {
      try {
        MessageDigest digest = MessageDigest.getInstance(algo);
        requestHashes.put(algo, digest.digest(requestRawData
                                              .replaceAll("[^A-Za-z0-9\\+/=]", "")
                                              .getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException e) {
        if (log.isTraceEnabled()) {
          log.trace(e.getMessage(), e);
        }
        log.warn("<unknown>: " + sessionID + ": cannot create " + algo + " digest");
      }
    }
  }

  /**
   * Returns the hash for  the raw SAMLRequest.
   *
   * @return the SAMLRequest raw data hash for the given algorithm, or null when no raw data was set
   *
   * @throws NoSuchAlgorithmException the no such algorithm exception
   */
  public byte[] getRequestHash(String algo) throws NoSuchAlgorithmException {

    if(this.requestHashes == null) {
        return null;
    }

    // Hyphens are removed, so "SHA-256" finds the "SHA256" entry, while names such as "SHA-512"
    // throw.
    byte[] result = requestHashes.get(algo.replace("-", ""));

    if (result == null) {
      throw new NoSuchAlgorithmException("unsupported as request hash: " + algo);
    }

    return result;
  }

  /**
   * Fields are restored first, so serializedRequest is available when parse() rebuilds the
   * transient request; this may also initialize OpenSAML in the receiving JVM.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException,
                                                    InitializationException {
    stream.defaultReadObject();
    try {
    parse();
    }
    catch (XMLParserException | UnmarshallingException e) {
      // caused by XMLParserException,UnmarshallingException
      throw new IOException("cannot parse data which has been parsed before", e);
    }
  }



  /**
   * Lombok generates getters only; handleBdrExtension writes the fields directly, and the private
   * constructor leaves all flags false and the other values null until set.
   */
  @Getter
  public static class QESAttributes implements Serializable {


    private static final long serialVersionUID = 1L;

    private Date certExpiry;

    private boolean certIncludeArtisticName;

    private boolean certIncludeDateOfBirth;

    private boolean certIncludePlaceOfBirth;

    private boolean certIncludePlaceOfResidence;

    private boolean dateOfExpiry;

    private boolean indoctrination;

    private boolean publishRequest;

    private String additionalData;

    private byte[] revocationStringHash;


    private QESAttributes() {}

  }


  /**
   * Filled by handleBsiExtension; useEidas and testMode stay false unless set there.
   */
  @Getter
  public static class EidasAttributes implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Kept when the EidasExtension gives no usable LevelOfAssurance.
     */
    private LevelOfAssuranceType levelOfAssurance = LevelOfAssuranceType.HTTP_EIDAS_EUROPA_EU_LO_A_HIGH;

    @Setter
    private String sendingMemberState;

    private boolean useEidas;

    private boolean testMode;

  }



}
