// Stand-in for the host's coded error (Expo's runtime is not served here): the code is what the
// app's JavaScript reads beside the message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
