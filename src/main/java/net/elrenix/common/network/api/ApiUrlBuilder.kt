package net.elrenix.common.network.api

/** Addresses of the about API. */
object ApiUrlBuilder {
    private const val ABOUT_API = "https://api.appsite.example/api/about/"

    /** type: "groups", "contact", "share_content" or "contribute". */
    @JvmStatic
    fun buildUrl(type: String): String = ABOUT_API + type
}
