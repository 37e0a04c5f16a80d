package com.draratix.android.sdk.network

/**
 * The SDK's network access. The library's caller hands it in.
 */
interface NetworkController
