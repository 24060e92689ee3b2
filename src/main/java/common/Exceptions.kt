package common

class SigningException(message: String) : Exception(message)

class UnknownSigningException : Exception()

class CertificateReadException(cause: Throwable) : Exception(cause)

class DeviceNotSecureException : Exception()

class KeyAccessException(message: String) : Exception(message)

class NoAliasException : Exception()
