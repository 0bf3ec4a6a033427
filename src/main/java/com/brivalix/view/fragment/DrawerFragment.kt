/*
 * Builds a navigation drawer whose entries depend on whether an access token is present. Entry
 * visibility is set once when the view is created. It is set again whenever the user row observed
 * from the injected UserDao emits a non-null user while authenticated; that update also fills in
 * name, credit and picture and wires up the profile and edit clicks. itemsToHide decides which
 * entries to hide, and the observer is registered in onActivityCreated, after the synthetic views
 * exist.
 */
package com.brivalix.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer

import com.trello.rxlifecycle2.components.support.RxFragment
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.db.dao.UserDao
import com.brivalix.entity.UserBean
import com.brivalix.utils.Constants
import com.brivalix.utils.Navigator
import com.brivalix.utils.RegistrationUtils
import com.brivalix.utils.setImageBeforeDraw

import javax.inject.Inject

import kotlinx.android.synthetic.main.drawer_fragment.*

import org.jetbrains.anko.AnkoLogger

class DrawerFragment : RxFragment(), AnkoLogger {
    /**
     * Filled in onActivityCreated; the isInitialized check there skips observing the user if
     * injection left it unset.
     */
    @Inject
    lateinit var userDao: UserDao

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.drawer_fragment, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        itemsToHide().forEach {
            it.visibility = View.GONE
        }
        // The charge entry depends only on buy access, independent of login state.
        if (!RegistrationUtils.buyAccessGranted()) {
            chargeTV.visibility = View.GONE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity().application as AndroidApplication).netComponent.inject(this)

        if (::userDao.isInitialized) {
            userDao.getUserLive().observe(this, Observer { user ->
                if (user != null) {

                    // Only the picture is hidden here; the name and credit texts keep whatever
                    // they last held.
                    if (!isAuthenticated())
                        profilePictureImageView.visibility = View.GONE
                    else {
                        // Missing first or last names become empty strings before the bean is
                        // built.
                        val bean = UserBean(
                                user.userId,
                                user.email, user.credit,
                                user.firstName ?: "",
                                user.lastName ?: "",
                                user.profilePicture)
                        // With the profile screen disabled, no click handler is attached;
                        // itemsToHide also hides profileTV in that case.
                        if (!Constants.HIDE_PROFILE_ACTIVITY)
                            profileTV.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    Navigator().showProfile(context!!, bean)
                                }
                            })
                        profilePictureImageView.setImageBeforeDraw(bean.profilePicture,
                                R.drawable.avatar,
                                circular = true)
                        fullNameTV.text = bean.fullName
                        creditTV.text = String.format(resources.getString(R.string.credit_value),
                                bean.credit / 10)

                        // Both the picture and the name open the same edit dialog under one tag in
                        // the child fragment manager.
                        profilePictureImageView.setOnClickListener {
                            EditProfileFragment().show(childFragmentManager,
                                    "fragment_edit_name")
                        }
                        fullNameTV.setOnClickListener {
                            EditProfileFragment().show(childFragmentManager,
                                    "fragment_edit_name")
                        }
                        // Applied again because the token may have been granted after
                        // onViewCreated, so the hidden set can differ now.
                        itemsToHide().forEach {
                            it.visibility = View.GONE
                        }

                        if (!RegistrationUtils.buyAccessGranted()) {
                            chargeTV.visibility = View.GONE
                        }
                    }
                }
            })
        }
    }

    /**
     * Logged in means RegistrationUtils reports an access token; no user row is consulted.
     */
    internal fun isAuthenticated(): Boolean {
        return RegistrationUtils.accessTokenGranted()
    }

    /**
     * Logged in: hide login and register, plus profile when its screen is disabled. Otherwise hide
     * every account item and keep the rest, login and register among them.
     */
    fun itemsToHide(): Array<TextView> {
        if (isAuthenticated()) {
            // For example, when logged in with the profile screen disabled, three entries are
            // hidden instead of two.
            return if (Constants.HIDE_PROFILE_ACTIVITY) {
                arrayOf(loginTV, registerTV, profileTV)
            } else {
                arrayOf(loginTV, registerTV)
            }
        }
        return arrayOf(
                myBooksTV, couponTV, favoritesTV,
                exitTV, giftsTV, activateGiftTV,
                creditTV, chargeTV,
                profileTV)
    }

    /**
     * Only delegates to the superclass; the LiveData observer is tied to the fragment, not the
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
