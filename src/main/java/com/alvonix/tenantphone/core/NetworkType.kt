/*
 * Kinds of connection a device health snapshot can report; NONE means no active network.
 */
package com.alvonix.tenantphone.core

enum class NetworkType { WIFI, CELLULAR, NONE, UNKNOWN }
