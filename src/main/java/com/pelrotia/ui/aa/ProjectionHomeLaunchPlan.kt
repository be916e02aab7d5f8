package com.pelrotia.ui.aa

/**
 * Plans the steps that bring the Home package forward on the projection.
 *
 * The cached task is trusted only if its top or base package is [homePackage].
 * Otherwise the first task whose top package, then the first whose base package,
 * is [homePackage] is used. A found task is brought to the front, and the Home
 * root is started in every case.
 */
fun projectionHomeLaunchPlan(
    cachedTaskId: Int?,
    homePackage: String,
    tasksOnProjection: List<ProjectionTaskSnapshot>,
): List<ProjectionHomeLaunchStep> {
    fun belongsToHome(task: ProjectionTaskSnapshot) =
        task.topPackage == homePackage || task.basePackage == homePackage

    // A cached id whose task now belongs to another package is ignored. Top-package matches win
    // over base-package matches, and the earliest task in list order wins among equals.
    val target = tasksOnProjection.firstOrNull { task ->
        cachedTaskId != null && task.taskId == cachedTaskId && belongsToHome(task)
    } ?: tasksOnProjection.firstOrNull { it.topPackage == homePackage }
        ?: tasksOnProjection.firstOrNull { it.basePackage == homePackage }

    return buildList {
        target?.let { add(ProjectionHomeLaunchStep.BringTaskToFront(it.taskId)) }
        // Starting the Home root is always the last step.
        add(ProjectionHomeLaunchStep.StartHomeRoot)
    }
}

/**
 * CLEAR_TOP with SINGLE_TOP reuses an existing Home instance instead of stacking another.
 */
fun projectionHomeLaunchSpec() = ProjectionActivityLaunchSpec(
    action = android.content.Intent.ACTION_MAIN,
    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP,
)
