package com.wellefen.pocapan.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://api.sample-host.example"

    /**
     * The system property pocapan.api.url points the client at another server, such as the
     * backend stand-in on this machine.
     */
    private const val BASE_URL_PROPERTY = "pocapan.api.url"

    /**
     * Built on first use; Kotlin lazy is synchronized by default, so threads share one instance.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val deviceService: DeviceService by lazy {
        retrofit.create(DeviceService::class.java)
    }
}
