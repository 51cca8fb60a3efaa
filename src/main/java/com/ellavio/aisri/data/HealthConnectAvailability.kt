package com.ellavio.aisri.data

/** Whether Health Connect can be used on this device. */
enum class HealthConnectAvailability {
    /**
     * Health Connect can be used only in this state.
     */
    AVAILABLE,
    NOT_INSTALLED,
    UNSUPPORTED,
}
