package com.wellefen.pocapan.api.model

/**
 * The backend's answer to a registration: the device it recorded.
 */
data class DeviceResponse(val device: Device)
