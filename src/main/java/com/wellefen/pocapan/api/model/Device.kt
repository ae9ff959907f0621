package com.wellefen.pocapan.api.model

data class Device(
    val os: String,
    val pushToken: String,
    val deviceVersion: String,
    val appVersion: String
)
