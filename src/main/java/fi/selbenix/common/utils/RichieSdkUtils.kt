/*
 * Returns the first ten characters of the embedded commit hash, or fewer if it is shorter, or
 * empty when blank.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.extensions.ifNotNullOrBlank

fun richieSdkGitCommitHash(): String {
    val gitCommitHash = "ea2fe8c4cf23cb507e12d2f9d8e1e40f24660780".ifNotNullOrBlank()
    return gitCommitHash?.substring(0, if (gitCommitHash.length < 10) gitCommitHash.length else 10) ?: ""
}
