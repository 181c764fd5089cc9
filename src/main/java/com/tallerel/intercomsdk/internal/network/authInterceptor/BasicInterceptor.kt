/*
 * Adds HTTP Basic credentials and fixed User-Agent and Accept-Language headers to every request
 * that passes through an OkHttp client using this interceptor.
 */
package com.tallerel.intercomsdk.internal.network.authInterceptor

import java.util.Locale

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

internal class BasicInterceptor(user: String, pass: String) : Interceptor {

    /**
     * Encoded once at construction, so different credentials need a new interceptor.
     */
    private val credentials: String = Credentials.basic(username = user, password = pass)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val authenticatedRequest = originalRequest.newBuilder()
            .header("Authorization", credentials)
            .header("User-Agent", "CaptainRider/1.0 (android)")
            .header("Accept-Language", Locale.getDefault().language)
            .build()
        return chain.proceed(authenticatedRequest)
    }
}
