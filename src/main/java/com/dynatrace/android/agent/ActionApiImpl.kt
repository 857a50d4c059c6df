/*
 * Bridges action calls from Flutter to native Dynatrace actions and keeps each open action in a
 * map under the caller's numeric key. Entering creates a DTXAction, nested when its parent key is
 * still open. Report and leave calls look the action up by key, and leave or cancel remove it. A
 * separate ordered set of root keys lets interceptor requests use the tag of the newest open root
 * action.
 */
package com.dynatrace.android.agent

@Suppress("GrazieInspection")
class ActionApiImpl: ActionPigeon.ActionApi {
    private val actions: MutableMap<Int, DTXAction> = mutableMapOf()
    /**
     * mutableSetOf keeps insertion order, so last() is the most recently entered root that is
     * still open. Only actions without a live parent are added.
     */
    private val rootActions: MutableSet<Int> = mutableSetOf()

    override fun reportEventInAction(key: Long, name: String, platform: Long) {
        if(platform.isAndroid()) {
            actions[key.toInt()]?.reportEvent(name)
        }
    }

    override fun enterAction(action: ActionPigeon.Action) {
        action.parent?.let {
            enterActionWithParent(action)
        } ?: run {
            enterNoParentAction(action)
        }
    }

    override fun reportErrorInAction(key: Long, errorAction: ActionPigeon.ErrorInAction) {
        if(errorAction.platform.isAndroid()) {
            // A null error code is reported as 0.
            actions[key.toInt()]?.reportError(errorAction.errorName, errorAction.errorCode?.toInt() ?: 0)
        }
    }

    override fun leaveAction(key: Long) {
        val intKey = key.toInt()
        actions.remove(intKey)?.let {
            // A DTXAutoAction gets startTimer() instead of an immediate leave. No platform check
            // applies in this method.
            when (it) {
                is DTXAutoAction -> it.startTimer()
                else -> it.leaveAction()
            }
        }
        rootActions.remove(intKey)
    }

    override fun reportStringValue(action: ActionPigeon.StringValueAction) {
        if(action.platform.isAndroid()) {
            actions[action.key.toInt()]?.reportValue(action.actionName, action.value)
        }
    }

    override fun reportIntValue(action: ActionPigeon.IntValueAction) {
        if(action.platform.isAndroid()) {
            actions[action.key.toInt()]?.reportValue(action.actionName, action.value)
        }
    }

    override fun reportDoubleValue(action: ActionPigeon.DoubleValueAction) {
        if(action.platform.isAndroid()) {
            actions[action.key.toInt()]?.reportValue(action.actionName, action.value)
        }
    }

    override fun cancelAction(key: Long) {
        // toIntExact throws ArithmeticException for keys outside the Int range, before anything is
        // removed.
        val intKey = Math.toIntExact(key)
        actions.remove(intKey)?.cancel()
        rootActions.remove(intKey)
    }

    override fun flushEvents(platform: Long) {
        if(platform.isAndroid()){
            Dynatrace.flushEvents()
        }
    }

    override fun getRequestTag(url: String?, key: Long): String {
        val actionKey = key.toInt()
        // Key 0 or a null URL gets the global tag, and an unknown key also falls back to it.
        if(actionKey == 0 || url == null) {
            return Dynatrace.getRequestTag()
        }
        return actions[actionKey]?.requestTag ?: Dynatrace.getRequestTag()
    }

    override fun getRequestTagForInterseptor(url: String?): String {
        return if(rootActions.isNotEmpty()) {
            // Example: roots 3 and then 7 are entered and 7 is left, so the tag of action 3 is
            // used. The url argument is not read.
            actions[rootActions.last()]?.requestTag ?: Dynatrace.getRequestTag()
        } else {
            Dynatrace.getRequestTag()
        }
    }

    private fun enterNoParentAction(action: ActionPigeon.Action) {
        if(action.platform.isAndroid()) {
            actions[action.newKey.toInt()] = Dynatrace.enterAction(action.actionName)
            rootActions.add(action.newKey.toInt())
        }
    }

    private fun enterActionWithParent(action: ActionPigeon.Action) {
        if(action.platform.isAndroid()) {
            // If the parent key is no longer open, the action is entered as a root instead, so
            // child actions are added to rootActions only through this fallback.
            actions[action.parent?.toInt() ?: 0]?.let {
                actions[action.newKey.toInt()] = Dynatrace.enterAction(action.actionName, it)
            } ?: enterNoParentAction(action)
        }
    }
}
