package com.pelrotia.drivingstate

import android.content.Context
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.DrivingStateJson
import com.pelrotia.coreapi.input.DrivingStateCodec
import com.pelrotia.coreapi.input.DrivingStateConfig
import com.pelrotia.coreapi.input.DrivingStateRule

/**
 * Reads, applies, and persists driving-state rules. The live [DrivingStateController] reads
 * the rule through [loadRule] on every signal, so a rule saved mid-session takes effect on the
 * next transition.
 */
class DrivingStateRepository(
    private val readRaw: () -> String?,
    private val persistRaw: (String) -> Boolean,
) {
    /** Tolerant read: a config that does not decode is the default config, never a crash. */
    fun load(): DrivingStateConfig = when (val r = DrivingStateCodec.decode(readRaw())) {
        is DrivingStateCodec.Result.Valid -> r.value
        is DrivingStateCodec.Result.Invalid -> DrivingStateConfig()
    }

    fun loadRule(): DrivingStateRule = load().rule

    /**
     * Transforms the rule in one read-modify-write — two concurrent editors must not each
     * overwrite the other's change.
     *
     * Persists only what decodes back: a save the decoder would reject must not be confirmed
     * as "saved". Returns the config now in effect.
     */
    @Synchronized
    fun update(transform: (DrivingStateRule) -> DrivingStateRule): DrivingStateConfig {
        // Reading inside the synchronized call makes read, transform and write one step, but only
        // for callers sharing this instance.
        val current = load()
        // The first field is always written as 1 and revision goes up by one, e.g. revision 4
        // saves as 5. An undecodable stored config starts from the default.
        val next = current.copy(
            1,
            current.revision + 1,
            transform(current.rule),
        )
        val encoded = DrivingStateCodec.encode(next)
        // Round-trip check: the encoded text must decode before it is persisted. A failed write
        // also returns the unchanged config.
        return when (val decoded = DrivingStateCodec.decode(encoded)) {
            // An encoding the decoder rejects is not saved.
            is DrivingStateCodec.Result.Invalid -> current
            is DrivingStateCodec.Result.Valid -> if (persistRaw(encoded)) next else current
        }
    }

    companion object {
        fun create(context: Context): DrivingStateRepository {
            // The application context keeps the repository from holding on to an Activity.
            val app = context.applicationContext
            return DrivingStateRepository(
                { KmConfig.get(app, DrivingStateJson) },
                { KmConfig.setAndBackupBlocking(app, DrivingStateJson, it).localSaved },
            )
        }
    }
}
