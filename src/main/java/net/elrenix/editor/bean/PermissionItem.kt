package net.elrenix.editor.bean

/** An Android permission (name without "android.permission.") and its system label. */
class PermissionItem {
    var name: String? = null
    var label: String? = null
}
