package com.pelrotia

import android.os.Process

/** True when this process runs as the platform user (uid 1000). */
val isSystemEnv: Boolean by lazy { Process.myUid() == Process.SYSTEM_UID }
