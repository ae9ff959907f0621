package com.wellefen.pocapan.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val DATA_IMAGE_PREFIX = "data:image/"

class Base64ImageHelper {
    companion object {
        /**
         * base64 이미지 여부 판단
         */
        fun isBase64Image(url: String) : Boolean {
            return url.startsWith(DATA_IMAGE_PREFIX) && url.contains("base64,")
        }

        /**
         * base64 데이터에서 mimetype 구하기
         */
        fun getMimeTypeFromBase64(base64Data: String) : String {
            // Only the header before the first comma is searched. For example,
            // "data:image/jpeg;base64,..." yields "image/jpeg". If the subtype is not followed by
            // ';', '|' or a space, the result is "image/png".
            val mediaType : MatchResult? = "[^:\\s*]\\w+/[\\w-+\\d.]+(?=[;| ])".toRegex().find(base64Data.split(",")[0])
            return mediaType?.value ?: "image/png"
        }

        /**
         * Base64 으로 Bitmap 변환
         * Returns null when the payload is not valid base64 (as when it is truncated) or the decoded
         * bytes are not an image the platform can decode.
         */
        fun convertBase64ToBitmap(url : String) : Bitmap? {
            // Throws if the string has no comma, so check isBase64Image first.
            val actualBase64 = url.split(",")[1]
            val decodedByte = try { Base64.decode(actualBase64, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
            Log.d("POCAPAN", "base64Data:$actualBase64")
            return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
        }

        /**
         * 이미지 파일명
         */
        fun generateImageName() : String =  "pocapan_"+SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    }
}
