/*
 * Sets the activity's isInitialized flag to true and nothing else.
 */
package xmkj.ciyuanximusic.ciyuanximeng

fun markInitialized(activity: MainActivity) {
    activity.isInitialized = true
}
