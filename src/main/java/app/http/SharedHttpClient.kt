package app.http

import okhttp3.OkHttpClient

/**
 * One client for the whole app, so connection pool and threads are shared; callers derive their
 * own timeouts and interceptors with newBuilder().
 */
private val shared: OkHttpClient by lazy { OkHttpClient() }

fun sharedHttpClient(): OkHttpClient = shared
