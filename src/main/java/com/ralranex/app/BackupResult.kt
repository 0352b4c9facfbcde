/*
 * Counts from one backup pass plus its one-line summary message.
 */
package com.ralranex.app

data class BackupResult(
    val saved: Int,
    val already: Int,
    val failed: Int,
    val pending: Int,
    val message: String,
)
