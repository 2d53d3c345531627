// Stand-in for Expo's expo.modules.kotlin.exception.CodedException: an error with the code JS sees.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

/** What a JS promise is rejected with when a body throws something other than a CodedException. */
class UnexpectedException(cause: Throwable) : CodedException("ERR_UNEXPECTED", cause.toString(), cause)
