// Stand-in for Expo's CodedException and its common Exceptions (Expo can't run here): errors that a
// promise rejects with.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  /** The module has no React context (the app is gone or not yet up). */
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
