/*
 * Builds the app's dependency graph and fills the fields of activities, fragments and the
 * messaging service from it. A Builder collects the three modules, and build() hands them to a
 * private constructor whose initialize() links module factories into providers in dependency
 * order. Application feeds the HTTP cache, the cache feeds two OkHttp clients, and each client
 * feeds its own Retrofit and RestApi; separately, Context feeds the database, its two DAOs and the
 * user repository. Every provider made from a factory is wrapped in DoubleCheck, so each value is
 * built once per component on first request and then shared. The inject overloads hand each target
 * to a per-type members injector created from those shared providers.
 */
package com.brivalix.di.components;

import android.app.Application;
import android.content.Context;

import com.brivalix.db.MyDatabase;
import com.brivalix.db.dao.GiftDao;
import com.brivalix.db.dao.UserDao;
import com.brivalix.di.modules.AppModule;
import com.brivalix.di.modules.AppModule_ProvideApplication$app_releaseFactory;
import com.brivalix.di.modules.AppModule_ProvideContextFactory;
import com.brivalix.di.modules.DatabaseModule;
import com.brivalix.di.modules.DatabaseModule_ProvideDatabaseFactory;
import com.brivalix.di.modules.DatabaseModule_ProvideGiftDaoFactory;
import com.brivalix.di.modules.DatabaseModule_ProvideUserDaoFactory;
import com.brivalix.di.modules.NetModule;
import com.brivalix.di.modules.NetModule_ProvideCachedOkHttpClient$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideCachedRestApi$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideCachedRetrofit$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideHttpCache$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideNonCachedOkHttpClient$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideRestApi$app_releaseFactory;
import com.brivalix.di.modules.NetModule_ProvideRetrofit$app_releaseFactory;
import com.brivalix.net.RestApi;
import com.brivalix.service.BrivalixFirebaseMessagingService;
import com.brivalix.utils.UserRepository;
import com.brivalix.utils.UserRepository_Factory;
import com.brivalix.view.activity.BaseActivity;
import com.brivalix.view.activity.BaseActivity_MembersInjector;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.BookActivity_MembersInjector;
import com.brivalix.view.activity.BookListActivity;
import com.brivalix.view.activity.BookListActivity_MembersInjector;
import com.brivalix.view.activity.ChargeActivity;
import com.brivalix.view.activity.ChargeActivity_MembersInjector;
import com.brivalix.view.activity.CouponActivity;
import com.brivalix.view.activity.CouponActivity_MembersInjector;
import com.brivalix.view.activity.GenreActivity;
import com.brivalix.view.activity.GenreActivity_MembersInjector;
import com.brivalix.view.activity.GiftActivationActivity;
import com.brivalix.view.activity.GiftActivationActivity_MembersInjector;
import com.brivalix.view.activity.GiftsActivity;
import com.brivalix.view.activity.GiftsActivity_MembersInjector;
import com.brivalix.view.activity.LoginActivity;
import com.brivalix.view.activity.LoginActivity_MembersInjector;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.MainActivity_MembersInjector;
import com.brivalix.view.activity.PasswordResetActivity;
import com.brivalix.view.activity.PasswordResetActivity_MembersInjector;
import com.brivalix.view.activity.ProfileActivity;
import com.brivalix.view.activity.ProfileActivity_MembersInjector;
import com.brivalix.view.activity.PurchaseActivity;
import com.brivalix.view.activity.PurchaseActivity_MembersInjector;
import com.brivalix.view.activity.RegisterActivity;
import com.brivalix.view.activity.RegisterActivity_MembersInjector;
import com.brivalix.view.activity.SplashActivity;
import com.brivalix.view.activity.SplashActivity_MembersInjector;
import com.brivalix.view.fragment.DrawerFragment;
import com.brivalix.view.fragment.DrawerFragment_MembersInjector;
import com.brivalix.view.fragment.EditProfileFragment;
import com.brivalix.view.fragment.EditProfileFragment_MembersInjector;
import com.brivalix.view.fragment.book.BookDetailFragment;
import com.brivalix.view.fragment.book.BookDetailFragment_MembersInjector;
import com.brivalix.view.fragment.book.ReviewFragment;
import com.brivalix.view.fragment.book.ReviewFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Each instance owns its own set of DoubleCheck providers, so calling build() twice gives two
 * independent graphs, each caching its own Retrofit, Cache, database and so on; callers wanting
 * one shared graph must keep one component.
 */
public final class DaggerNetComponent implements NetComponent {
  /**
   * Read by the HTTP cache and by both OkHttp client factories, so all three see the same
   * Application object.
   */
  private Provider<Application> provideApplication$app_releaseProvider;

  private Provider<Retrofit> provideRetrofit$app_releaseProvider;

  private Provider<Retrofit> provideCachedRetrofit$app_releaseProvider;

  /**
   * A single Cache instance is passed to both the non-cached and the cached client factories.
   */
  private Provider<Cache> provideHttpCache$app_releaseProvider;

  private Provider<OkHttpClient> provideNonCachedOkHttpClient$app_releaseProvider;

  private Provider<OkHttpClient> provideCachedOkHttpClient$app_releaseProvider;

  /**
   * Passed to every activity and to the BookDetail, Review and EditProfile fragments, and read
   * directly by the messaging service inject.
   */
  private Provider<RestApi> provideRestApi$app_releaseProvider;

  /**
   * Only GenreActivity and MainActivity receive this RestApi, which sits on the chain through the
   * cached Retrofit and cached OkHttp client.
   */
  private Provider<RestApi> provideCachedRestApi$app_releaseProvider;

  private Provider<Context> provideContextProvider;

  /**
   * Shared by the UserDao and GiftDao factories, so both DAOs come from the same database instance
   * within this component.
   */
  private Provider<MyDatabase> provideDatabaseProvider;

  private Provider<UserDao> provideUserDaoProvider;

  /**
   * Built from the UserDao provider and handed to every activity and to the Review and EditProfile
   * fragments.
   */
  private Provider<UserRepository> userRepositoryProvider;

  private Provider<GiftDao> provideGiftDaoProvider;

  /**
   * Each injector below is stored once in initialize() and reused for every inject call of its
   * type.
   */
  private MembersInjector<BaseActivity> baseActivityMembersInjector;

  private MembersInjector<BookActivity> bookActivityMembersInjector;

  private MembersInjector<BookListActivity> bookListActivityMembersInjector;

  private MembersInjector<ChargeActivity> chargeActivityMembersInjector;

  private MembersInjector<CouponActivity> couponActivityMembersInjector;

  private MembersInjector<GenreActivity> genreActivityMembersInjector;

  private MembersInjector<GiftsActivity> giftsActivityMembersInjector;

  private MembersInjector<GiftActivationActivity> giftActivationActivityMembersInjector;

  private MembersInjector<LoginActivity> loginActivityMembersInjector;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<PasswordResetActivity> passwordResetActivityMembersInjector;

  private MembersInjector<PurchaseActivity> purchaseActivityMembersInjector;

  private MembersInjector<RegisterActivity> registerActivityMembersInjector;

  private MembersInjector<SplashActivity> splashActivityMembersInjector;

  private MembersInjector<ProfileActivity> profileActivityMembersInjector;

  private MembersInjector<ReviewFragment> reviewFragmentMembersInjector;

  private MembersInjector<BookDetailFragment> bookDetailFragmentMembersInjector;

  private MembersInjector<EditProfileFragment> editProfileFragmentMembersInjector;

  private MembersInjector<DrawerFragment> drawerFragmentMembersInjector;

  /**
   * Reachable only through Builder.build(), which has already defaulted the optional modules, so
   * initialize() can read all three Builder fields.
   */
  private DaggerNetComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters: each factory's create() receives the current field value, so a
   * provider must be assigned before any line that passes it on, or that dependent would receive
   * null. Nothing is built here; values are produced on the first get().
   */
  private void initialize(final Builder builder) {

    // Wrapping in DoubleCheck means the first get() calls the module method and later calls return
    // that same Application.
    this.provideApplication$app_releaseProvider =
        DoubleCheck.provider(
            AppModule_ProvideApplication$app_releaseFactory.create(builder.appModule));

    // The cache depends on the Application provider assigned just above.
    this.provideHttpCache$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideHttpCache$app_releaseFactory.create(
                builder.netModule, provideApplication$app_releaseProvider));

    // Receives both the Application and the shared cache provider, the same two inputs the cached
    // client gets at the later step.
    this.provideNonCachedOkHttpClient$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideNonCachedOkHttpClient$app_releaseFactory.create(
                builder.netModule,
                provideApplication$app_releaseProvider,
                provideHttpCache$app_releaseProvider));

    this.provideRetrofit$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideRetrofit$app_releaseFactory.create(
                builder.netModule, provideNonCachedOkHttpClient$app_releaseProvider));

    // The chain Application, cache, client, Retrofit, RestApi is now complete, so the RestApi
    // provider can be handed to injectors.
    this.provideRestApi$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideRestApi$app_releaseFactory.create(
                builder.netModule, provideRetrofit$app_releaseProvider));

    // Context comes from the same AppModule as Application, but through its own DoubleCheck
    // wrapper.
    this.provideContextProvider =
        DoubleCheck.provider(AppModule_ProvideContextFactory.create(builder.appModule));

    this.provideDatabaseProvider =
        DoubleCheck.provider(
            DatabaseModule_ProvideDatabaseFactory.create(
                builder.databaseModule, provideContextProvider));

    this.provideUserDaoProvider =
        DoubleCheck.provider(
            DatabaseModule_ProvideUserDaoFactory.create(
                builder.databaseModule, provideDatabaseProvider));

    // The repository is constructed through its own factory rather than a module method, taking
    // the UserDao provider assigned just above.
    this.userRepositoryProvider =
        DoubleCheck.provider(UserRepository_Factory.create(provideUserDaoProvider));

    this.provideGiftDaoProvider =
        DoubleCheck.provider(
            DatabaseModule_ProvideGiftDaoFactory.create(
                builder.databaseModule, provideDatabaseProvider));

    // The injectors hold providers, not values, so the RestApi, repository and GiftDao are
    // resolved when injection happens; with DoubleCheck, each target receives the same instances.
    this.baseActivityMembersInjector =
        BaseActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.bookActivityMembersInjector =
        BookActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.bookListActivityMembersInjector =
        BookListActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.chargeActivityMembersInjector =
        ChargeActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.couponActivityMembersInjector =
        CouponActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    // The cached client chain is set up here, after several injectors that don't need it, but it
    // must stay before the GenreActivity and MainActivity injectors, which capture the cached
    // RestApi provider.
    this.provideCachedOkHttpClient$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideCachedOkHttpClient$app_releaseFactory.create(
                builder.netModule,
                provideApplication$app_releaseProvider,
                provideHttpCache$app_releaseProvider));

    // Uses only the cached OkHttp client, so this Retrofit and the one above never share a client.
    this.provideCachedRetrofit$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideCachedRetrofit$app_releaseFactory.create(
                builder.netModule, provideCachedOkHttpClient$app_releaseProvider));

    this.provideCachedRestApi$app_releaseProvider =
        DoubleCheck.provider(
            NetModule_ProvideCachedRestApi$app_releaseFactory.create(
                builder.netModule, provideCachedRetrofit$app_releaseProvider));

    // Receives four providers, one more than most activity injectors: the cached RestApi in
    // addition to the usual three.
    this.genreActivityMembersInjector =
        GenreActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider,
            userRepositoryProvider,
            provideGiftDaoProvider,
            provideCachedRestApi$app_releaseProvider);

    this.giftsActivityMembersInjector =
        GiftsActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.giftActivationActivityMembersInjector =
        GiftActivationActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.loginActivityMembersInjector =
        LoginActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    // Like GenreActivity, receives both the plain and the cached RestApi providers.
    this.mainActivityMembersInjector =
        MainActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider,
            userRepositoryProvider,
            provideGiftDaoProvider,
            provideCachedRestApi$app_releaseProvider);

    this.passwordResetActivityMembersInjector =
        PasswordResetActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.purchaseActivityMembersInjector =
        PurchaseActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.registerActivityMembersInjector =
        RegisterActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.splashActivityMembersInjector =
        SplashActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    this.profileActivityMembersInjector =
        ProfileActivity_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider, provideGiftDaoProvider);

    // Fragments receive smaller subsets; this one gets the RestApi and the repository but no
    // GiftDao.
    this.reviewFragmentMembersInjector =
        ReviewFragment_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider);

    // Takes only the plain RestApi provider.
    this.bookDetailFragmentMembersInjector =
        BookDetailFragment_MembersInjector.create(provideRestApi$app_releaseProvider);

    this.editProfileFragmentMembersInjector =
        EditProfileFragment_MembersInjector.create(
            provideRestApi$app_releaseProvider, userRepositoryProvider);

    // Takes the UserDao provider directly rather than the repository built on it, so the drawer
    // does not go through UserRepository.
    this.drawerFragmentMembersInjector =
        DrawerFragment_MembersInjector.create(provideUserDaoProvider);
  }

  /**
   * The messaging service has no members injector; its single field is assigned here directly.
   */
  @Override
  public void inject(BrivalixFirebaseMessagingService service) {
    // get() runs at once, so the first call builds the whole non-cached chain (Application, cache,
    // client, Retrofit, RestApi) if no earlier injection has.
    service.restApi = provideRestApi$app_releaseProvider.get();
  }

  /**
   * Fills only what BaseActivity's injector knows about; each subclass overload below uses its own
   * injector, so the overload chosen depends on the static type passed in.
   */
  @Override
  public void inject(BaseActivity activity) {
    baseActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(BookActivity activity) {
    bookActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(BookListActivity activity) {
    bookListActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ChargeActivity activity) {
    chargeActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(CouponActivity activity) {
    couponActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GenreActivity activity) {
    // Fills the plain RestApi, repository, GiftDao and cached RestApi fields.
    genreActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GiftsActivity activity) {
    giftsActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GiftActivationActivity activity) {
    giftActivationActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(LoginActivity activity) {
    loginActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PasswordResetActivity activity) {
    passwordResetActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PurchaseActivity activity) {
    purchaseActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(RegisterActivity activity) {
    registerActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SplashActivity activity) {
    splashActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ProfileActivity activity) {
    profileActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ReviewFragment fragment) {
    reviewFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BookDetailFragment fragment) {
    bookDetailFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(EditProfileFragment fragment) {
    editProfileFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(DrawerFragment fragment) {
    // Gives the fragment the shared UserDao; after the first injection of any type that uses it,
    // the database already exists and is reused.
    drawerFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Collects the modules before construction; appModule is mandatory, while netModule and
   * databaseModule fall back to no-argument instances in build().
   */
  public static final class Builder {
    private AppModule appModule;

    private NetModule netModule;

    private DatabaseModule databaseModule;

    private Builder() {}

    /**
     * Validates and defaults the modules, then constructs the component; calling it again on the
     * same Builder reuses the stored modules but creates a separate component with fresh cached
     * providers.
     */
    public NetComponent build() {
      // The AppModule cannot be defaulted here, so building without it fails fast with
      // IllegalStateException naming the module class.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      // Only a missing module is replaced; one set earlier through netModule() is kept.
      if (netModule == null) {
        this.netModule = new NetModule();
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      return new DaggerNetComponent(this);
    }

    /**
     * Null is rejected here by Preconditions.checkNotNull, which throws NullPointerException, so
     * build() only sees null when the setter was never called.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Optional: when this is never called, build() creates a default NetModule.
     */
    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }

    /**
     * Optional: when this is never called, build() creates a default DatabaseModule.
     */
    public Builder databaseModule(DatabaseModule databaseModule) {
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }
  }
}
