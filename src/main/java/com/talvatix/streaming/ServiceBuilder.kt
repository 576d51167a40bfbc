/*
 * Creates Retrofit service implementations for one base URL. It uses Gson to convert bodies and an
 * OkHttp client with 30-second connect, read and write timeouts.
 */
package com.talvatix.streaming

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceBuilder(
    baseUrl: String
) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit
        .Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build()

    /**
     * Each call returns a new proxy for the interface, backed by this instance's single client and
     * converter.
     */
    fun<T> buildService(service: Class<T>) : T {
        return retrofit.create(service)
    }

}
