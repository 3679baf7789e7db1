/*
 * Holds a username, port and password and compares them by all three fields, and toString prints
 * all three.
 */
package com.talvodor.talvodor

class ActiveHttpInbound(
    val username: String,
    val port: Int,
    val password: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveHttpInbound) return false
        if (port != other.port) return false
        if (username != other.username) return false
        if (password != other.password) return false
        return true
    }

    /**
     * Chains port, username and password with the usual multiply-by-31 step, over the same fields
     * that equals compares.
     */
    override fun hashCode(): Int =
        (port.hashCode() * 31 + username.hashCode()) * 31 + password.hashCode()

    override fun toString(): String =
        "ActiveHttpInbound(port=$port, username=$username, password=$password)"
}
