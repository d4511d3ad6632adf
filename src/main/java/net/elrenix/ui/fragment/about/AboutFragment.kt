/*
 * Shows an About screen with a list of four actions plus rows for open-source notices, privacy
 * policy and terms. A tap on an action reaches onItemClick, which either opens a dialog or share
 * sheet from data cached in this fragment's fields, or calls loadData with a type string. loadData
 * asks the API for that type, stores the parsed result in the matching field and then opens the
 * same dialog or share sheet. So each kind of data is fetched once and reused while the fragment
 * lives, unless its cached value is still null or empty.
 */
package net.elrenix.ui.fragment.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import okhttp3.Response
import net.elrenix.R
import net.elrenix.extensions.getMessageTextView
import net.elrenix.common.network.api.ApiUrlBuilder
import net.elrenix.ui.FragmentRegistry
import net.elrenix.ui.GeneralActivity
import net.elrenix.ui.ToolbarFragment
import net.elrenix.util.ApiRequest
import net.elrenix.util.CodeUtils
import net.elrenix.util.CustomTabLauncher
import net.elrenix.util.ToastUtil
import org.json.JSONObject

class AboutFragment : ToolbarFragment(), OnItemClickListener {
    /**
     * Null until the first successful "groups" response; an empty list still counts as loaded and
     * then gives an empty dialog.
     */
    private var groups: List<GroupModel.DataBean.GroupsBean>? = null

    /**
     * Both null and an empty list count as not loaded, so an empty contributor list is fetched
     * again on every tap.
     */
    private var contributeData: List<ContributeDataModel.DataBean>? = null
    /**
     * An empty string means the contact text is not loaded yet; shareContent follows the same
     * rule.
     */
    private var contactInfo = ""
    private var shareContent = ""


    /**
     * Titles are listed in the order of the given list, so the tapped index "which" picks the
     * entry whose uri is opened with an ACTION_VIEW intent.
     */
    private fun showGroupDialog(list: List<GroupModel.DataBean.GroupsBean>) {
        val groupNames = ArrayList<CharSequence>()
        list.forEach {
            groupNames.add(it.title)
        }
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.label_add_group)
            .setItems(groupNames.toTypedArray()) { dialog, which ->
                val uri = Uri.parse(list[which].uri)
                val launchIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                }
                requireActivity().startActivity(launchIntent)
            }
            .show()

    }

    /**
     * The same type string is passed to ApiUrlBuilder and compared in the branches below, so only
     * "groups", "contact", "share_content" or "contribute" lead to a dialog or share.
     */
    private fun loadData(type: String) {
        val apiRequest = ApiRequest(ApiRequest.RequestMode.NORMAL)
        apiRequest.setUrl(ApiUrlBuilder.buildUrl(type))
        apiRequest.setCallback(object : ApiRequest.ResponseCallback {
            override fun onError(errorMessage: String) {
                // Errors are moved to the UI thread before the toast is shown.
                requireActivity().runOnUiThread { ToastUtil.show(activity, errorMessage) }
            }

            override fun onResponse(response: Response, body: String) {
                try {
                    val jsonObject = JSONObject(body)
                    // Only a body whose code field is 0 is used; any other code, or an exception
                    // caught below, leaves the caches as they were and shows nothing.
                    if (jsonObject.getInt("code") == 0) {
                        if (type == "groups") {
                            val listData = Gson().fromJson(body, GroupModel::class.java)
                            val data = listData.data.groups
                            if (data != null) {
                                groups = data
                                showGroupDialog(groups!!)
                            } else ToastUtil.show(activity, "data error")
                        } else if (type == "contact") {
                            // For contact and share_content the data field itself is the string;
                            // the contact text is HTML that showContactDialog renders.
                            contactInfo = jsonObject.getString("data")
                            showContactDialog(contactInfo)
                        } else if (type == "share_content") {
                            shareContent = jsonObject.getString("data")
                            CodeUtils.share(requireActivity(), shareContent)
                        } else if (type == "contribute") {
                            val listData = Gson().fromJson(body, ContributeDataModel::class.java)
                            // The safe call also covers Gson returning null for the whole body, so
                            // neither case reaches showContributeDialog.
                            if (listData?.data == null) {
                                ToastUtil.show(activity, "data error")
                                return
                            }
                            contributeData = listData.data
                            showContributeDialog()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })
        // The result arrives later through the callback above, not as a return value.
        apiRequest.execute()
    }

    private fun showContactDialog(contactInfo: String) {
        val dialog = MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.label_contact)
            .setMessage(
                HtmlCompat.fromHtml(
                    contactInfo,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            )
            .setPositiveButton(
                android.R.string.ok, null
            ).create()
        // The dialog is shown before the message view is looked up, because an AlertDialog builds
        // its content views on first show; the safe call allows for a missing view.
        dialog.show()
        // Makes links in the HTML message clickable
        dialog.getMessageTextView()?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * NONE is the default of ActionItem and falls into the empty else branch of onItemClick.
     */
    enum class ActionType {
        ADD_GROUP,
        SHARE,
        CONTACT,
        CONTRIBUTE,
        NONE
    }

    class ActionItem {
        @DrawableRes
        var iconRes = 0

        @StringRes
        var titleRes = 0

        /**
         * Null when the row has no summary; of the four rows, only the add-group row sets it.
         */
        @StringRes
        var summaryRes: Int? = null
        var actionType = ActionType.NONE
    }

    /**
     * Filled in onViewCreated in display order, and onItemClick indexes it by adapter position, so
     * its order must match the rows shown.
     */
    private val actions = ArrayList<ActionItem>()

    /**
     * Runs only after contributeData holds a non-null list, which the !! depends on.
     */
    private fun showContributeDialog() {
        ContributeDialog(requireActivity()).apply {
            showContributors(contributeData!!)
        }.show()
    }

    // Data for each action is requested on first use and reused afterwards
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (actions[position].actionType) {
            ActionType.ADD_GROUP -> {
                if (groups == null) {
                    loadData("groups")
                } else showGroupDialog(groups!!)
            }
            ActionType.CONTACT -> {
                if (TextUtils.isEmpty(contactInfo)) {
                    loadData("contact")
                } else
                    showContactDialog(contactInfo)
            }
            ActionType.SHARE -> {
                if (shareContent.isEmpty()) loadData("share_content")
                else CodeUtils.share(requireActivity(), shareContent)
            }
            ActionType.CONTRIBUTE -> {
                // An empty list leads to a new request here, so a server list with no contributors
                // never opens the dialog.
                if (contributeData == null || contributeData!!.isEmpty()) {
                    loadData("contribute")
                } else showContributeDialog()
            }
            else -> {
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitleRes(R.string.title_about)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            val adapter = ActionsAdapter(R.layout.list_item_about_actions)
            // Rows are added in the order add group, share, contact, contribute, which gives them
            // positions 0 to 3 in the adapter.
            actions.add(ActionItem().apply {
                iconRes = R.drawable.ic_baseline_group_add_24
                titleRes = R.string.label_add_group
                summaryRes = R.string.summary_add_group
                actionType = ActionType.ADD_GROUP
            })
            actions.add(ActionItem().apply {
                iconRes = R.drawable.ic_share_white_24
                titleRes = R.string.label_share_fusion_app
                actionType = ActionType.SHARE
            })
            actions.add(ActionItem().apply {
                iconRes = R.drawable.ic_baseline_email_24
                titleRes = R.string.label_contact
                actionType = ActionType.CONTACT
            })
            actions.add(ActionItem().apply {
                actionType = ActionType.CONTRIBUTE
                titleRes = R.string.label_contribute
                iconRes = R.drawable.ic_local_florist_24
            })
            adapter.setList(actions)
            adapter.setOnItemClickListener(this@AboutFragment)
            this.adapter = adapter
        }

        // Opens the about-detail screen in a new GeneralActivity instead of replacing this
        // fragment.
        view.findViewById<View>(R.id.open_source).setOnClickListener {
            GeneralActivity.launcher.start(requireActivity(), FragmentRegistry.getTypeAboutDetail())
        }
        view.findViewById<View>(R.id.privacy_policy).setOnClickListener {
            // The privacy policy and terms rows each build their own CustomTabLauncher on every
            // click.
            val launcher = CustomTabLauncher(requireContext())
            launcher.setUrl("http://www.appsite.example/docs/privacy.html")
            launcher.launch()
        }
        view.findViewById<View>(R.id.terms).setOnClickListener {
            val launcher = CustomTabLauncher(requireContext())
            launcher.setUrl("http://www.appsite.example/docs/terms.html")
            launcher.launch()
        }
    }

    companion object {
        fun createFragment(): AboutFragment {
            return AboutFragment()
        }
    }
}
