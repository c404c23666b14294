// Stand-in for Expo's CodedException (Expo can't run here): an error that a promise rejects with.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
