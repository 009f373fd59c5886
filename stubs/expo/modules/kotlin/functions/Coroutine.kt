// Stand-in for the host's suspend function bodies (Expo's runtime is not served here): each
// overload takes the host's argument list in the order the body declares its parameters.
@file:Suppress("UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

infix fun <P0, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) =
    register { body(it[0] as P0) }

infix fun <P0, P1, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1) -> R) =
    register { body(it[0] as P0, it[1] as P1) }

infix fun <P0, P1, P2, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2) -> R) =
    register { body(it[0] as P0, it[1] as P1, it[2] as P2) }
