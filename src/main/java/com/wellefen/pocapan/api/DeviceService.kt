/*
 * A Retrofit interface with two POST calls: one registers a device from a DeviceBody and returns a
 * DeviceResponse, and one deletes a device with an empty body. Callers pass the whole
 * Authorization value, scheme included. The leading "/" makes each path resolve from the base
 * URL's host root.
 */
package com.wellefen.pocapan.api

import com.wellefen.pocapan.api.model.DeviceBody
import com.wellefen.pocapan.api.model.DeviceDeleteBody
import com.wellefen.pocapan.api.model.DeviceResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface DeviceService {
    @POST("/devices")
    fun sendTokenToServer(@Header("Authorization") authToken: String, @Body deviceBody: DeviceBody): Call<DeviceResponse>

    @POST("/api/v1/devices/delete")
    fun deleteDevice(@Header("Authorization") authToken: String, @Body deviceDeleteBody: DeviceDeleteBody): Call<Unit>
}
