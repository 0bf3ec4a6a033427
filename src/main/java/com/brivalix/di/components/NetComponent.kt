/*
 * Dagger component that builds one singleton graph from AppModule and NetModule and fills the
 * @Inject members of the listed activities, fragments and messaging service. It is created with an
 * AppModule holding the Application, and each target calls its own inject overload; the target's
 * injected fields stay unset until that call returns. Singletons live per component instance, so
 * sharing them needs one shared component.
 */
package com.brivalix.di.components

import com.brivalix.service.BrivalixFirebaseMessagingService
import com.brivalix.di.modules.AppModule
import com.brivalix.di.modules.NetModule
import com.brivalix.view.activity.BaseActivity
import com.brivalix.view.activity.BookActivity
import com.brivalix.view.activity.BookListActivity
import com.brivalix.view.activity.ChargeActivity
import com.brivalix.view.activity.CouponActivity
import com.brivalix.view.activity.GenreActivity
import com.brivalix.view.activity.GiftActivationActivity
import com.brivalix.view.activity.GiftsActivity
import com.brivalix.view.activity.LoginActivity
import com.brivalix.view.activity.MainActivity
import com.brivalix.view.activity.PasswordResetActivity
import com.brivalix.view.activity.ProfileActivity
import com.brivalix.view.activity.PurchaseActivity
import com.brivalix.view.activity.RegisterActivity
import com.brivalix.view.activity.SplashActivity
import com.brivalix.view.fragment.DrawerFragment
import com.brivalix.view.fragment.EditProfileFragment
import com.brivalix.view.fragment.book.BookDetailFragment
import com.brivalix.view.fragment.book.ReviewFragment
import dagger.Component
import javax.inject.Singleton

/**
 * NetComponent providing injection from AppModule and NetModule
 */
@Singleton
@Component(modules = [(AppModule::class), (NetModule::class)])
interface NetComponent {

    fun inject(target: BaseActivity)

    fun inject(target: RegisterActivity)

    fun inject(target: LoginActivity)

    fun inject(target: GiftActivationActivity)

    fun inject(target: PurchaseActivity)

    fun inject(target: GiftsActivity)

    fun inject(target: PasswordResetActivity)

    fun inject(target: SplashActivity)

    fun inject(target: MainActivity)

    fun inject(target: CouponActivity)

    fun inject(target: ChargeActivity)

    fun inject(target: ProfileActivity)

    fun inject(target: BookListActivity)

    fun inject(target: BookActivity)

    fun inject(target: GenreActivity)

    fun inject(drawerFragment: DrawerFragment)

    fun inject(editProfileFragment: EditProfileFragment)

    fun inject(bookDetailFragment: BookDetailFragment)

    fun inject(reviewFragment: ReviewFragment)

    /**
     * The service receives the same singleton instances as the activities and fragments, such as
     * both named RestApi clients.
     */
    fun inject(service: BrivalixFirebaseMessagingService)

}
