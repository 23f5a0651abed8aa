package com.zalsavel.android.auth

/**
 * The outcome of an auth call: [Success] with its data or [Failure] with what went wrong.
 */
sealed class Result<out T> {

    class Success<out T>(val data: T) : Result<T>()

    class Failure(val error: Throwable) : Result<Nothing>()

    fun getOrNull(): T? = (this as? Success)?.data
}

fun <T> T.asResult(): Result<T> = Result.Success(this)

fun <T> Throwable.asResult(): Result<T> = Result.Failure(this)

/** Runs [block]; an exception it throws becomes a [Result.Failure]. */
internal inline fun <T> resultOf(block: () -> Result<T>): Result<T> =
    try {
        block()
    } catch (e: Exception) {
        e.asResult()
    }

internal fun <T> Result<T>.getOrThrow(): T = when (this) {
    is Result.Success -> data
    is Result.Failure -> throw error
}
