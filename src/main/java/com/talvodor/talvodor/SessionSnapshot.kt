/*
 * The last session saved in preferences, as snapshotStartIntent replays it.
 */
package com.talvodor.talvodor

data class SessionSnapshot(
    val backend: String,
    val tunnelMode: String,
    val config: String,
    val socksPort: Int,
    val exclude: Set<String>,
    val include: Set<String>,
    val username: String,
    val password: String,
    val serverName: String?,
    val serverId: String?,
)
