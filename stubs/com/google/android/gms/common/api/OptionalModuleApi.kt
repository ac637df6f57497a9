// Stand-in for Play services' OptionalModuleApi (play-services-base): an API whose module is
// installed on demand through ModuleInstall.
package com.google.android.gms.common.api

interface OptionalModuleApi
