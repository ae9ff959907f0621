package com.wellefen.pocapan

/**
 * Page loaded when no other address is supplied.
 */
internal val DEFAULT_URL = "https://app.sample-host.example"
const val DEEP_LINK_DEFAULT_ACTION = "DEEP_LINK_ACTIVITY_ACTION"
/**
 * Intent extra keys carrying a push notification's title, body and data.
 */
const val EXTRA_PUSH_TITLE = "push_title"
const val EXTRA_PUSH_BODY = "push_body"
const val EXTRA_PUSH_DATA = "push_data"
