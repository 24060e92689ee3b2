package app.keychain

/** Signature algorithms: (name the caller passes, java.security.Signature algorithm). */
object SignatureAlgorithms {
    fun all(): List<Pair<String, String>> = listOf(
        "SHA256withRSA", "SHA384withRSA", "SHA512withRSA",
        "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"
    ).map { it to it }
}
