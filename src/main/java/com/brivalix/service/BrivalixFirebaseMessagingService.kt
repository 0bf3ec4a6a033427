/*
 * Turns incoming push messages into system notifications and sends refreshed push tokens to the
 * server, doing both only while RegistrationUtils reports a granted access token. A notification's
 * title and body come from the message's notification block, or from the data map when there is
 * none. Tapping it opens the data "url" if present, otherwise SplashActivity. When the data
 * carries an "image", Glide loads it and then, if an "icon" is also given, loads that too, and the
 * last target to finish posts the notification. If a load fails, the notification is posted
 * without that bitmap. restApi is injected in onCreate, which has to run before a token is sent.
 */
package com.brivalix.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.FBTokenBean
import com.brivalix.net.RestApi
import com.brivalix.utils.RegistrationUtils
import com.brivalix.view.activity.SplashActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

class BrivalixFirebaseMessagingService : FirebaseMessagingService(), AnkoLogger {

    /**
     * Filled by netComponent in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var restApi: RestApi

    override fun onCreate() {
        super.onCreate()
        (application as AndroidApplication).netComponent.inject(this)
    }

    /**
     * Messages that arrive while no access token is granted are dropped without posting anything.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (RegistrationUtils.accessTokenGranted()) {
            sendNotification(remoteMessage)
        }
    }

    /**
     * Without a granted access token the new token is neither sent nor saved, because the call to
     * setFireBaseToken lives inside sendRegistrationToServer.
     */
    override fun onNewToken(token: String) {
        Log.d("BrivalixFMS", "Refreshed token: $token")
        if (RegistrationUtils.accessTokenGranted()) {
            sendRegistrationToServer(token)
        }
    }

    private fun sendNotification(message: RemoteMessage) {

        val intent = Intent(this, SplashActivity::class.java)
        // If SplashActivity already sits on top of the task, it is reused and the activities above
        // it are cleared, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with FLAG_UPDATE_CURRENT means that an equal intent reuses the existing
        // PendingIntent and does not create another one.
        val defaultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26 on. The channel id is the app_name string, which must
        // match the id passed to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.app_name),
                "Push",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The notification payload wins. For a data-only message {title: "A", message: "B"}, the
        // title is "A" and the body is "B".
        val title = if (message.notification == null) message.data["title"] else message.notification!!.title
        val body = if (message.notification == null) message.data["message"] else message.notification!!.body
        val url = message.data["url"]
        val icon = message.data["icon"]
        val image = message.data["image"]

        val notification = NotificationCompat.Builder(this, getString(R.string.app_name)).apply {
            setAutoCancel(true)
            setColor(ContextCompat.getColor(this@BrivalixFirebaseMessagingService, R.color.colorPrimary))
            setContentText(body)
            setContentTitle(title)
            setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            setShowWhen(true)
            setSmallIcon(R.drawable.ic_stat_brivalix)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setTicker(body)
            // A null or empty url falls back to SplashActivity. Any other value opens an
            // ACTION_VIEW intent on the parsed Uri.
            setContentIntent(
                if (url.isNullOrEmpty()) defaultIntent
                else PendingIntent.getActivity(this@BrivalixFirebaseMessagingService, 0, Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT)
            )

        }

        // With an image, the notification is posted from the Glide target once the image is
        // ready, or without it when the image fails to load.
        if (!image.isNullOrEmpty()) {
            // The builder is handed to the target unbuilt, so the target can still add a style
            // before posting.
            Glide.with(this)
                .asBitmap()
                .load(image)
                .into(getImageTarget(this, notificationManager, notification, icon, body))
        } else {
            // Text-only path: BigTextStyle lets a long body expand fully in the shade.
            val id = NotificationIdGenerator.id
            notification.setStyle(NotificationCompat.BigTextStyle().apply<NotificationCompat.BigTextStyle> {
                bigText(body)
            })
            notificationManager.notify(id, notification.build())
        }
    }

    /**
     * An empty token returns before setFireBaseToken, so nothing is stored. An exception thrown
     * while building or subscribing is printed and swallowed, and the token is still stored
     * afterwards.
     */
    private fun sendRegistrationToServer(token: String) {
        try {
            if (TextUtils.isEmpty(token)) {
                return
            }
            val fbTokenBean = FBTokenBean(token)
            // The four lambdas are onNext, onError, onComplete and onSubscribe. onSubscribe first
            // resets the sent flag to false, and only onComplete sets it to true, so the flag ends
            // true only after the stream completes.
            restApi.sendFireBaseToken(fbTokenBean)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        debug { "onNext: $token" }
                        RegistrationUtils.setFireBaseTokenSent(false)
                    },

                    {
                        it.printStackTrace()
                        debug { "onError: $token" }
                        RegistrationUtils.setFireBaseTokenSent(false)
                    },

                    {
                        debug { "onComplete: $token" }
                        RegistrationUtils.setFireBaseTokenSent(true)
                    },

                    {
                        debug { "onSubscribe: $token" }
                        RegistrationUtils.setFireBaseTokenSent(false)
                    }
                )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // This runs right after subscribing, not after the server answers, so the token is saved
        // locally even when the request later fails.
        RegistrationUtils.setFireBaseToken(token)
    }

    private fun getImageTarget(context: Context, manager: NotificationManager, notification: NotificationCompat.Builder,
                               iconUrl: String?, body: String?): CustomTarget<Bitmap> {
        return object : CustomTarget<Bitmap>() {

            override fun onLoadCleared(placeholder: Drawable?) {}

            /**
             * If the image fails, the notification is posted with no style, showing just its title
             * and text.
             */
            override fun onLoadFailed(errorDrawable: Drawable?) {
                manager.notify(NotificationIdGenerator.id, notification.build())
            }

            override fun onResourceReady(picture: Bitmap, transition: Transition<in Bitmap>?) {
                // With no icon URL, the picture is shown with the body as summary. Otherwise a
                // second load fetches the icon and passes the picture along to getIconTarget.
                if (iconUrl.isNullOrEmpty()) {
                    val id = NotificationIdGenerator.id
                    notification.setStyle(NotificationCompat.BigPictureStyle().apply<NotificationCompat.BigPictureStyle> {
                        bigPicture(picture)
                        setSummaryText(body)
                    })
                    manager.notify(id, notification.build())
                } else {
                    Glide.with(context)
                        .asBitmap()
                        .load(iconUrl)
                        .into(getIconTarget(manager, notification, picture, body))
                }
            }
        }
    }

    /**
     * picture is the already loaded big image. The bitmap loaded here becomes the large icon in
     * the expanded view; without it the picture is posted alone.
     */
    private fun getIconTarget(manager: NotificationManager, notification: NotificationCompat.Builder, picture: Bitmap, body: String?) =
        object : CustomTarget<Bitmap>() {

            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Same layout as the no-icon branch in getImageTarget.
                notification.setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(body))
                manager.notify(NotificationIdGenerator.id, notification.build())
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val id = NotificationIdGenerator.id
                notification.setStyle(NotificationCompat.BigPictureStyle().apply<NotificationCompat.BigPictureStyle> {
                    bigPicture(picture)
                    // bigLargeIcon affects only the expanded view. The collapsed view keeps the
                    // launcher icon set on the builder.
                    bigLargeIcon(resource)
                    setSummaryText(body)
                })

                manager.notify(id, notification.build())
            }
        }

}
