// Stand-in for Play services' on-demand module install (play-services-base), whose client talks to
// Google Play services on a device. A module counts as unavailable until installModules has
// installed it in this process.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

object ModuleInstall {
  @JvmStatic
  fun getClient(context: Context) = ModuleInstallClient
}

object ModuleInstallClient {
  private val installed = Collections.synchronizedSet(HashSet<Class<*>>())

  fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
    Tasks.forResult(ModuleAvailabilityResponse(apis.all { it.javaClass in installed }))

  fun installModules(request: ModuleInstallRequest): Task<Void?> {
    request.apis.mapTo(installed) { it.javaClass }
    return Tasks.forResult(null)
  }
}

class ModuleAvailabilityResponse internal constructor(private val available: Boolean) {
  fun areModulesAvailable() = available
}

class ModuleInstallRequest private constructor(internal val apis: List<OptionalModuleApi>) {
  class Builder internal constructor() {
    private val apis = mutableListOf<OptionalModuleApi>()

    fun addApi(api: OptionalModuleApi) = apply { apis += api }

    fun build() = ModuleInstallRequest(apis.toList())
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
