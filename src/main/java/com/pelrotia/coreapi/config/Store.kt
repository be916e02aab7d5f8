package com.pelrotia.coreapi.config

/**
 * Storage class — governs which storage the cfg's SharedPreferences file lives in.
 *
 * - [DE] (device-encrypted): available during Direct Boot, before the user
 *   has unlocked the device.
 *
 * - [CE] (credential-encrypted): requires the user to unlock the device once
 *   after boot before the file is readable. Currently no Cfg uses CE.
 */
enum class Store {
    /**
     * Every cfg shown uses DE, so settings are readable before first unlock.
     */
    DE,
    CE,
}
