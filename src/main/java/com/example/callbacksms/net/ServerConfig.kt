package com.example.callbacksms.net

object ServerConfig {
    /**
     * Keep the trailing slash so relative paths append to the base instead of replacing its last
     * segment. The JVM system property callbacksms.server points the app at another server.
     */
    val BASE_URL: String
        get() = System.getProperty("callbacksms.server") ?: "https://server.example/"
}
