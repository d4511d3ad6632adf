/*
 * Builds the "mine" screen: an account header plus a settings-style list whose rows open tools,
 * the manual and help, or toggle night mode. The list rows come from an activity-scoped
 * MineViewModel, so a new MineAdapter is attached whenever its LiveData emits. The header shows
 * LoginRepository's current user, re-read on every onResume, and also updates from UserInfo events
 * on the EventBus. That observer is registered in onCreateView and removed in onDestroyView.
 * titleView and avatarView are set in onCreateView, so everything that touches them must run after
 * it.
 */
package net.elrenix.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.imageview.ShapeableImageView
import net.elrenix.R
import net.elrenix.common.EventBus
import net.elrenix.common.event.EventObserver
import net.elrenix.extensions.startActivityFromFragment
import net.elrenix.extensions.startIntent
import net.elrenix.core.util.IntentUtil
import net.elrenix.devutil.design.IconDesignerActivity
import net.elrenix.devutil.library.IconsLibraryActivity
import net.elrenix.ui.FragmentRegistry
import net.elrenix.ui.GeneralActivity
import net.elrenix.ui.adapter.bean.ListItemBean
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder
import net.elrenix.ui.fragment.BaseFragment
import net.elrenix.ui.fragment.manual.ManualActivity
import net.elrenix.user.data.LoginRepository
import net.elrenix.user.data.model.UserInfo
import net.elrenix.user.login.LoginActivity
import net.elrenix.util.CodeUtils
import net.elrenix.util.DensityUtil
import net.elrenix.util.ThemeHelper

class MineFragment : BaseFragment(), OnItemClickListener {

    private var viewModel: MineViewModel? = null

    private var titleView: TextView? = null
    private var avatarView: ShapeableImageView? = null
    private var accountObserver: EventObserver<UserInfo>? = null

    /**
     * Entry point for UserInfo events from the bus; it always runs on the main thread because
     * accountObserver hops there first.
     */
    private fun updateAccount(userInfo: UserInfo?) {
        showAccountState(userInfo)
    }

    /**
     * Shows the stored session and refreshes it when one exists. It runs from onResume, so it
     * repeats each time the fragment comes back into view.
     */
    private fun checkSession() {
        showAccountState(LoginRepository.currentUser())
        // A refresh starts only for a stored user; a logged-out header keeps the placeholder until
        // login.
        if (LoginRepository.currentUser() != null)
            UserRefreshTask()
                .start()
    }

    /**
     * A non-null user fills the name and loads the avatar URL through Glide; null falls back to
     * the no-login text and the generic account icon.
     */
    private fun showAccountState(userInfo: UserInfo?) {
        if (userInfo != null) {
            titleView!!.text = userInfo.account.uname
            Glide.with(this).load(userInfo.account.avatar).into(avatarView!!)
            return
        }
        titleView!!.setText(R.string.title_no_login)
        avatarView!!.setImageResource(R.drawable.ic_account_circle_black_24)
    }

    override fun initView(view: View) {}

    /**
     * Row positions are fixed: 0 icon designer, 1 icon library, 2 manual, 3 night-mode switch, 4
     * help. Any other position does nothing, so reordering the view model's list means updating
     * these cases and the margin check in MineAdapter.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (position) {
            0 -> {
                startActivityFromFragment(IconDesignerActivity::class.java, this)
            }
            1 -> {
                val intent = IconsLibraryActivity.intentFactory.createIntent(requireActivity(), false)
                startIntent(intent, requireActivity())
            }
            2 -> {
                startIntent(
                    IntentUtil.createIntent(requireActivity(), ManualActivity::class.java),
                    requireContext()
                )
            }
            4 -> {
                GeneralActivity.launcher.start(requireActivity(), FragmentRegistry.getTypeHelp())
            }
            3 -> {
                // The new mode is the opposite of what the activity is showing now, so each tap
                // flips it whatever the stored switch state says.
                val nightMode = !ThemeHelper.isNightMode(requireActivity())
                ThemeHelper.setNightMode(nightMode)
                // The switch row's isChecked is updated so the list matches the new mode; if the
                // list is shorter than four items this block is skipped.
                viewModel?.items?.value?.get(position)?.run {
                    isChecked = nightMode
                    viewModel?.setItems(viewModel?.items?.value)
                    adapter.notifyDataSetChanged()
                }
                // Recreating the activity applies the new theme; the fragment is rebuilt and
                // re-reads the items from the activity-scoped view model.
                requireActivity().recreate()
            }

        }
    }

    /**
     * Binds rows by item type: TEXT rows use the icon-and-text layout, and SWITCH rows add a
     * switch bound to isChecked.
     */
    class MineAdapter(list: MutableList<ListItemBean>) :
        BaseMultiItemQuickAdapter<ListItemBean, MyBaseViewHolder>(list) {
        init {
            addItemType(ListItemBean.TEXT, R.layout.list_item_icon_text_general)
            addItemType(ListItemBean.SWITCH, R.layout.list_item_switch)
        }

        override fun convert(
            helper: MyBaseViewHolder,
            item: ListItemBean
        ) {
            helper.setText(
                R.id.name,
                item.title
            ).setImageDrawable(
                R.id.icon,
                item.icon
            )
            // Position 3 gets an 8 dp top margin, setting the night-mode switch apart from the
            // rows above it; every other row is reset to 0 because views are recycled.
            if (helper.adapterPosition == 3) {
                helper.setItemMarginTop(DensityUtil.dp2px(context, 8f))
            } else {
                helper.setItemMarginTop(0)
            }
            if (item.itemType == ListItemBean.SWITCH)
                helper.getView<CompoundButton>(R.id.list_switch).isChecked = item.isChecked
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_mine, container, false)
        // Scoped to the activity, so the item list survives this fragment's view being destroyed
        // and rebuilt.
        viewModel = ViewModelProvider(requireActivity()).get(MineViewModel::class.java)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.run {
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(activity)
        }
        // Every emission builds a fresh adapter rather than updating the old one, and this
        // fragment handles all row clicks.
        viewModel?.items?.observe(viewLifecycleOwner, { list ->
            recyclerView.adapter = MineAdapter(list).apply {
                setOnItemClickListener(this@MineFragment)
            }
        })

        val accountHeader: View = view.findViewById(R.id.account_header_cly)

        // The current user is checked when the header is clicked, not when the view is built:
        // logged out opens LoginActivity, logged in opens the settings screen.
        accountHeader.setOnClickListener {
            if (LoginRepository.currentUser() == null) {
                val intent = Intent()
                intent.setClass(requireActivity(), LoginActivity::class.java)
                startActivity(intent)
            } else {
                GeneralActivity.launcher
                    .start(requireActivity(), FragmentRegistry.getTypeSettings())
            }
        }

        titleView = accountHeader.findViewById(R.id.account_name)
        avatarView = accountHeader.findViewById(R.id.account_avatar)

        accountObserver = object : EventObserver<UserInfo>() {
                override fun onChanged(userInfo: UserInfo) {
                    // Events may arrive on a background thread, and the header views must only be
                    // touched on the UI thread.
                    if (!CodeUtils.isMainThread()) {
                        requireActivity().runOnUiThread { updateAccount(userInfo) }
                    } else {
                        updateAccount(userInfo)
                    }
                }
            }
        EventBus.getInstance().channel(UserInfo::class.java).observe(accountObserver!!)
        return view
    }

    override fun onDestroyView() {
        // Unregisters the observer created in onCreateView, so the bus no longer holds a reference
        // to this fragment's views.
        EventBus.getInstance().channel(UserInfo::class.java).removeObserver(accountObserver!!)
        super.onDestroyView()
    }

    override fun onResume() {
        // Runs before super.onResume, so the header shows the stored user before the screen is
        // fully resumed.
        checkSession()
        super.onResume()
    }
}
