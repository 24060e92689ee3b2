package common

import signererrors.SelectionCanceledException

class SigningException(message: String) : Exception(message)

class UnknownSigningException : Exception()

class CertificateReadException(cause: Throwable) : Exception(cause)

class DeviceNotSecureException : Exception()

class KeyAccessException(message: String) : Exception(message)

/** No alias came back from the chooser: the user cancelled it, or nothing is installed. */
class NoAliasException : SelectionCanceledException()
