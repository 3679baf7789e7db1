/*
 * Holds proxy login and password; isComplete is true only when both are non-empty.
 */
package com.talvodor.talvodor

/** Логин и пароль прокси. */
data class ProxyCredentials(val username: String, val password: String) {
    val isComplete: Boolean get() = username.isNotEmpty() && password.isNotEmpty()
}
