package de.bos_bremen.gov.autent.common;

/**
 * Names of the attributes that a service provider can request from the eID.
 */
public enum AttributeNameNPA {
    CommunityIdVerification,
    PlaceVerification,
    RestrictedId,
    RestrictedID,
    AgeVerification,
    UseEidas,
    EidasExtension,
    TransactionAttestation,
    LevelOfAssurance,
    IdentityFlavour,
    InstallQualifiedCertificate,
    ArtisticName,
    DateOfBirth,
    PlaceOfBirth,
    PlaceOfResidence,
    DateOfExpiry
}
