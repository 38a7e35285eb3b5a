package com.ixdaren.app

/** Relay bağlantısının durumu (ekrandaki durum satırı). */
enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }
