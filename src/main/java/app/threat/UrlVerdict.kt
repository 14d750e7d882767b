package app.threat

/**
 * What UrlSafetyChecker.check returns for one URL: UrlSafe, UrlSuspicious, UrlDangerous or UrlUnknown.
 */
sealed class UrlVerdict
