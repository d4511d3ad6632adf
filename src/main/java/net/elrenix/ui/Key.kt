package net.elrenix.ui

/** Intent extra keys of GeneralActivity. */
object Key {
    const val general_type = "general_type"
}
