/*
 * Holds one recent task's id and label with its logo and snapshot bitmaps; every field is mutable
 * and nullable except the id.
 */
package com.pelrotia.ui.aa

import android.graphics.Bitmap

data class RecentTaskInfo(var logo: Bitmap?, var taskId: Int, var label: String?, var snapshot: Bitmap?)
