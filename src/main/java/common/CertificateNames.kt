package common

object CertificateNames {
    private val commonNamePattern = Regex("""(?:^|,)\s*CN=((?:\\.|[^,\\])*)""", RegexOption.IGNORE_CASE)

    // The CN value of a distinguished name such as "CN=Ana Ruiz, O=Org, C=ES", or null without one
    fun commonName(distinguishedName: String): String? =
        commonNamePattern.find(distinguishedName)?.groupValues?.get(1)?.trim()
}
