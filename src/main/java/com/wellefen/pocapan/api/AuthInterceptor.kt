/*
 * An OkHttp interceptor that sets "Authorization: Bearer <token>" on every request passing through
 * it, replacing any Authorization header the request already had.
 */
package com.wellefen.pocapan.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(private val token: String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest: Request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .build()

        return chain.proceed(newRequest)
    }
}
