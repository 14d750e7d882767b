/*
 * One threat rule loaded from the pattern file, with its compiled, case-insensitive regex.
 */
package app.threat

import java.util.regex.Pattern

data class ThreatEntry(
    val id: String,
    val category: String,
    val severity: String,   // critical / high
    val tier: String,       // A / B
    val needsCoercion: Boolean,
    val regex: Pattern
)
