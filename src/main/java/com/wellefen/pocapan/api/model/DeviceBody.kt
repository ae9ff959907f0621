package com.wellefen.pocapan.api.model

data class DeviceBody(val device: Device)
