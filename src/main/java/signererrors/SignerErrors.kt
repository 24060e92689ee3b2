package signererrors

/** Signing was asked for with no certificate selected. */
class MissingKeyException : Exception()

/** The certificate choice was cancelled. */
open class SelectionCanceledException : Exception()
