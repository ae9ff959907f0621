package com.wellefen.pocapan.api.model

data class DeviceDeleteBody(val pushToken: String, val os: String)
