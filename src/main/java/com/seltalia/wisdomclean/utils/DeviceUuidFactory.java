/*
 * Reads a stored UUID string from SpUtils. Only when none exists does it build one and store it,
 * so later calls return the same value.
 */
package com.seltalia.wisdomclean.utils;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.seltalia.wisdomclean.MintsApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's UUID: made once from the Android ID (a random one when there is none) and kept.
 */
public class DeviceUuidFactory {

    private static final String PREFS_DEVICE_ID = "device_id";

    @SuppressLint("HardwareIds")
    public UUID getDeviceUuid() {
        SpUtils sp = SpUtils.get();
        String id = sp.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            // A stored value that isn't a UUID string makes fromString throw.
            return UUID.fromString(id);
        }
        String androidId = Settings.Secure.getString(MintsApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // This is a name-based UUID, so the same Android ID always yields the same UUID.
        UUID uuid = androidId != null
                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                : UUID.randomUUID();
        sp.putString(PREFS_DEVICE_ID, uuid.toString());
        return uuid;
    }
}
