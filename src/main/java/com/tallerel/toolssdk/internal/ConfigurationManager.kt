/*
 * Saves configuration objects as encoded strings in encrypted preferences and reads them back by
 * key. Each stored config is also pushed to a subject that replays the latest value.
 */
package com.tallerel.toolssdk.internal

import android.content.Context
import com.tallerel.toolssdk.open.configurationmanager.ConfigurationManagerIO
import com.tallerel.toolssdk.open.constants.GenericDataException
import com.tallerel.toolssdk.open.model.ConfigBuildable
import com.securepreferences.SecurePreferences
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

internal class ConfigurationManager(context: Context) : ConfigurationManagerIO {

    private val securePrefs by lazy { SecurePreferences(context) }
    /**
     * Subscribers get the most recent stored config first; nothing is emitted before the first
     * store.
     */
    override val changes = BehaviorSubject.create<ConfigBuildable>()

    override fun <Config : ConfigBuildable> read(cls: Class<Config>, key: String): Config? {
        val data = securePrefs.getString(key, "") ?: return null
        // Absent keys get the empty default, so both absent and empty entries return null.
        if(data.isEmpty()) return null
        // cls needs a public no-argument constructor to create the instance that decodes the
        // string.
        return cls.newInstance().decode(data) as Config
    }

    override fun <Config: ConfigBuildable> store(config: Config, key: String): Single<Config> {
        return Single.create { 
            if(key.isEmpty()) { it.onError(GenericDataException()) ; return@create }
            securePrefs.edit().putString(key, config.encoded).commit()
            it.onSuccess(config)
            changes.onNext(config)
        }
    }
}
