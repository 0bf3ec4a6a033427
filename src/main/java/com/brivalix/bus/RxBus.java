package com.brivalix.bus;

import com.trello.rxlifecycle2.LifecycleProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 *  一种使用RxJava实现的总线.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    /**
     * Serialized so that post may be called from several threads at once; a PublishSubject
     * delivers only events posted after a consumer subscribed.
     */
    private final Subject<Object> mBusSubject = PublishSubject.create().toSerialized();

    /**
     * 注册事件.
     *
     * @param clazz    事件的类型
     * @param provider rx activity or fragment
     * @param onNext   消费事件的回调
     * @param <T>      事件的类型
     * @return dispose the register.
     */
    public <T> Disposable register(Class<T> clazz, final LifecycleProvider provider, final Consumer<T> onNext) {
        // The subscription is disposed when the provider's lifecycle ends, and onNext always runs
        // on the main thread, after post has returned.
        return createRegisterObservable(clazz)
                .compose(provider.bindToLifecycle())
                .subscribeOn(Schedulers.trampoline())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }

    /**
     * 创建一个可观察的总线对象，只传递类型完全相同的事件
     *
     * @param clazz clazz
     * @param <T>   the type
     * @return an observable event
     */
    private <T> Observable<T> createRegisterObservable(Class<T> clazz) {
        // The match is by exact class, so subclass instances are not delivered; this also makes
        // the unchecked cast hold.
        return mBusSubject.filter(o -> o.getClass().equals(clazz)).map(o -> (T) o);
    }

    /**
     * 发送一个事件
     *
     * @param event 事件
     */
    public void post(Object event) {
        mBusSubject.onNext(event);
    }

}
