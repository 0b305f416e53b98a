package com.cynotro.workout.data

import android.net.Uri

data class PairLink(
    val token: String?,
    val baseUrl: String? = null,
) {
    val isUsable: Boolean get() = !token.isNullOrBlank()

    /**
     * Falls back to the raw base string when no host can be parsed.
     */
    val host: String? get() = baseUrl?.let { runCatching { Uri.parse(it).host }.getOrNull() ?: it }

    companion object {
        const val SCHEME = "workout"
        const val HOST = "pair"

        fun isPairUri(uri: Uri?): Boolean {
            if (uri == null || !uri.scheme.equals(SCHEME, ignoreCase = true)) return false
            // For workout:pair?token=x the host is null, so the text after the colon, minus
            // leading slashes and query, is used instead.
            val host = uri.host ?: uri.schemeSpecificPart?.trimStart('/')?.substringBefore('?')
            return host.equals(HOST, ignoreCase = true)
        }

        fun parse(raw: String?): PairLink? {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return null
            val uri = try {
                Uri.parse(text)
            } catch (_: Exception) {
                return null
            }
            return fromUri(uri)
        }

        fun fromUri(uri: Uri?): PairLink? {
            if (!isPairUri(uri)) return null
            val u = uri!!.let { if (it.isHierarchical) it else Uri.parse("$SCHEME://${it.schemeSpecificPart}") }
            val link = PairLink(
                token = u.fromParam("token"),
                baseUrl = u.fromParam("base") ?: u.fromParam("base_url"),
            )
            return if (link.isUsable) link else null
        }

        private fun Uri.fromParam(name: String): String? = try {
            getQueryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
