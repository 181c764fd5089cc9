/*
 * Contract for storing and reading ConfigBuildable values under string keys, with changes
 * replaying its latest value to new subscribers.
 */
package com.tallerel.toolssdk.open.configurationmanager

import com.tallerel.toolssdk.open.model.ConfigBuildable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

interface ConfigurationManagerIO {

    val changes: BehaviorSubject<ConfigBuildable>

    fun <Config : ConfigBuildable> store(config: Config, key: String) : Single<Config>

    fun <Config : ConfigBuildable> read(cls: Class<Config>, key: String): Config?

}
