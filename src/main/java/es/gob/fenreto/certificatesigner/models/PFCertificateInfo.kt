package es.gob.fenreto.certificatesigner.models

import model.CertificateUsage
import java.security.cert.X509Certificate
import java.util.Date

/** Class that represents a certificate. */
data class PFCertificateInfo(
    val alias: String, // Key alias.
    val certificate: X509Certificate, // Certificate.
    val ownerCommonName: String, // Owner common name.
    val issuerCommonName: String, // Issuer common name.
    val expirationDate: Date, // Expiration date.
    val usage: List<CertificateUsage> // Certificate usages.
)
