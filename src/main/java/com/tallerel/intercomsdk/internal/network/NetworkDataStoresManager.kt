/*
 * Builds a Retrofit instance on an OkHttp client that logs and then applies the given interceptor,
 * and creates implementations of Retrofit service interfaces. All three objects are lazy, so
 * nothing is built until store is first called; that call builds retrofit, which builds client,
 * which builds logInterceptor. The base URL is read from IntercomSDK.serverType only once, on that
 * first call, so a later change of server type does not reach a manager that already exists.
 */
package com.tallerel.intercomsdk.internal.network

import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.model.baseURL

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class NetworkDataStoresManager(private val authenticator: Interceptor,
                                        logLevel: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.NONE) {

    // a logging interceptor
    private val logInterceptor: HttpLoggingInterceptor by lazy {
        // The level defaults to NONE, so nothing is logged unless a caller passes another level.
        HttpLoggingInterceptor().apply { this.level = logLevel }
    }

    // okHttpClient
    private val client: OkHttpClient by lazy {
        // Interceptors run in the order they are added, so logging sees each request before the
        // authenticator changes it.
        OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .addInterceptor(authenticator)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    // retrofit object
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(IntercomSDK.serverType.baseURL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    /**
     * Each call returns a new service proxy, but all proxies share this manager's client and
     * Retrofit instance.
     */
    fun <T> store(service: Class<T>) = retrofit.create(service)
}
