package com.example.callbacksms.net

object ServerConfig {
    /**
     * Keep the trailing slash so relative paths append to the base instead of replacing its last
     * segment.
     */
    const val BASE_URL = "https://server.example/"
}
