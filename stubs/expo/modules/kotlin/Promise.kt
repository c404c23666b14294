// Stand-in for Expo's Promise (Expo can't run here): the host hands one to each AsyncFunction call
// and passes how it settles back to JavaScript.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
