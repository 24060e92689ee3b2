package model

/** Certificate usages; the name goes to Dart. */
enum class CertificateUsage {
    SIGNING,
    AUTHENTICATION,
    ENCRYPTION
}
