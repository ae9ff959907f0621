package com.wellefen.pocapan.repository

import android.content.Context
import android.os.Build
import com.wellefen.pocapan.api.RetrofitClient
import com.wellefen.pocapan.api.model.Device
import com.wellefen.pocapan.api.model.DeviceBody
import com.wellefen.pocapan.api.model.DeviceDeleteBody
import com.wellefen.pocapan.api.model.DeviceResponse
import com.wellefen.pocapan.debug.Logger
import com.wellefen.pocapan.util.PreferencesUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * FCM 토큰 서버 전송을 담당하는 Repository
 */
class DeviceRepository(private val context: Context) {

    /**
     * 새로운 FCM 토큰을 서버로 전송
     *
     * @param authToken 사용자 인증 토큰
     * @param pushToken FCM 토큰
     * @param onSuccess 성공 시 콜백
     * @param onFailure 실패 시 콜백
     */
    fun sendFcmTokenToServer(
        authToken: String,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        val deviceBody = createDeviceBody(pushToken)
        Logger.debug("sendFcmTokenToServer - deviceBody: $deviceBody")

        RetrofitClient.deviceService
            .sendTokenToServer("Bearer $authToken", deviceBody)
            .enqueue(object : Callback<DeviceResponse> {
                // On Android, Retrofit delivers these callbacks on the main thread.
                override fun onResponse(
                    call: Call<DeviceResponse>,
                    response: Response<DeviceResponse>
                ) {
                    if (response.isSuccessful) {
                        Logger.debug("sendFcmTokenToServer onResponse - SUCCESS: ${response.body()}")
                        // 전송 성공 시 토큰 저장
                        PreferencesUtil.saveSuccessfulFcmToken(context, pushToken)
                        onSuccess()
                    } else {
                        // errorBody().string() consumes the body, so it can be read only once.
                        val errorMessage = "code=${response.code()}, errorBody=${response.errorBody()?.string()}"
                        Logger.debug("sendFcmTokenToServer onResponse - FAILED: $errorMessage")
                        onFailure(errorMessage)
                    }
                }

                override fun onFailure(call: Call<DeviceResponse>, t: Throwable) {
                    // Network errors whose exception has no message are reported as "Unknown
                    // error".
                    val errorMessage = t.message ?: "Unknown error"
                    Logger.debug("sendFcmTokenToServer onFailure - error: $errorMessage")
                    onFailure(errorMessage)
                }
            })
    }

    /**
     * 현재 FCM 토큰을 서버에서 삭제
     *
     * @param authToken 사용자 인증 토큰
     * @param pushToken FCM 토큰
     * @param onSuccess 성공 시 콜백
     * @param onFailure 실패 시 콜백
     */
    fun deleteDeviceFromServer(
        authToken: String,
        pushToken: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The os value must match the "android" sent in createDeviceBody.
        val deviceDeleteBody = DeviceDeleteBody(pushToken, "android")
        Logger.debug("deleteDeviceFromServer - deviceDeleteBody: $deviceDeleteBody")

        RetrofitClient.deviceService
            .deleteDevice("Bearer $authToken", deviceDeleteBody)
            .enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    if (response.isSuccessful) {
                        Logger.debug("deleteDeviceFromServer onResponse - SUCCESS")
                        // 삭제 성공 시 저장된 토큰도 삭제
                        PreferencesUtil.clearSentFcmToken(context)
                        onSuccess()
                    } else {
                        val errorMessage = "code=${response.code()}, errorBody=${response.errorBody()?.string()}"
                        Logger.debug("deleteDeviceFromServer onResponse - FAILED: $errorMessage")
                        onFailure(errorMessage)
                    }
                }

                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    val errorMessage = t.message ?: "Unknown error"
                    Logger.debug("deleteDeviceFromServer onFailure - error: $errorMessage")
                    onFailure(errorMessage)
                }
            })
    }

    /**
     * DeviceBody 객체 생성
     *
     * @param pushToken FCM 토큰
     * @return DeviceBody 객체
     */
    private fun createDeviceBody(pushToken: String): DeviceBody {
        val deviceVersion = Build.VERSION.RELEASE
        // A fixed string sent with every registration. It does not follow the installed build's
        // version.
        val appVersion = "1.2.0"

        return DeviceBody(
            device = Device(
                os = "android",
                pushToken = pushToken,
                deviceVersion = deviceVersion,
                appVersion = appVersion
            )
        )
    }

    /**
     * 토큰이 이미 전송되었는지 확인
     *
     * @param pushToken 확인할 FCM 토큰
     * @return 이미 전송된 토큰이면 true, 아니면 false
     */
    fun isTokenAlreadySent(pushToken: String): Boolean {
        // Compares against the last token the server accepted. If nothing is stored, this is false
        // for any token.
        return PreferencesUtil.getLastSentFcmToken(context) == pushToken
    }

    /**
     * 저장된 FCM 토큰 삭제
     */
    fun clearSentFcmToken() {
        PreferencesUtil.clearSentFcmToken(context)
    }
}
