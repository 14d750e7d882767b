package app.http

import logging.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each call's method, URL and response code through the app logger; the request and the
 * response pass through unchanged.
 */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        try {
            val resp = chain.proceed(req)
            AppLogger.log("HTTP ${req.method} ${req.url} -> ${resp.code}")
            return resp
        } catch (e: Exception) {
            // The failure is logged and passed on, so the caller still sees it.
            AppLogger.log("HTTP ${req.method} ${req.url} failed: ${e.message}")
            throw e
        }
    }
}
