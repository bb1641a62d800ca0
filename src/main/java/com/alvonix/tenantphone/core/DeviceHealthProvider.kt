package com.alvonix.tenantphone.core

interface DeviceHealthProvider {
    fun snapshot(): DeviceHealth
}
