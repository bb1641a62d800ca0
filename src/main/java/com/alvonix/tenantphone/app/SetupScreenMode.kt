package com.alvonix.tenantphone.app

enum class SetupScreenMode { LOADING, NETWORK_ERROR, EMPTY, CONTENT }
