/*
 * Request states: loading, success, or an error with an optional message and a token-refresh flag.
 */
package com.melvodor.nakamap.model

sealed class ApiStatus {
  data class Error(
      val message: String? = null,
      val shouldRefreshToken: Boolean = false) : ApiStatus()

  object Loading : ApiStatus()
  object Success : ApiStatus()
}
