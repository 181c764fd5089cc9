/*
 * Sets the same User-Agent and Accept-Language headers as the basic-auth interceptor but adds no
 * Authorization header, so callers must pass their own token on each request.
 */
package com.tallerel.intercomsdk.internal.network.authInterceptor

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

internal class EmptyInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val authenticatedRequest = originalRequest.newBuilder()
            .header("User-Agent", "CaptainRider/1.0 (android)")
            .header("Accept-Language", Locale.getDefault().language)
            .build()
        return chain.proceed(authenticatedRequest)
    }
}
