/*
 * Shows a dialog for editing the signed-in user's first name, last name and profile picture. The
 * user is loaded from the injected repository when the view is created, and that fills the fields
 * and the avatar. Tapping the picture checks storage permission and then opens the system image
 * picker, and the picked Uri is kept until submit. Submit checks the names, builds multipart parts
 * and calls the REST API. A success stores the returned user, refreshes the host activity and
 * closes the dialog.
 */
package com.brivalix.view.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import com.trello.rxlifecycle2.components.support.RxDialogFragment
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.config.GlideApp
import com.brivalix.entity.UserBean
import com.brivalix.net.RestApi
import com.brivalix.utils.GlobalHelpers
import com.brivalix.utils.HttpUtils
import com.brivalix.utils.setImageBeforeDraw
import com.brivalix.utils.UserRepository
import com.brivalix.view.activity.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.ByteArrayOutputStream
import java.io.File

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_edit_profile.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.toast

import retrofit2.HttpException

class EditProfileFragment : RxDialogFragment() {
    @Inject
    lateinit var restApi: RestApi
    @Inject
    lateinit var userRepository: UserRepository
    lateinit var user: UserBean
    private val PHOTO_PICKER_REQUEST_CODE = 120
    private var selectedImage: Uri? = null
    private val STORAGE_PERMISSION_REQUEST_CODE = 121

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Injection has to happen here, before onViewCreated reads userRepository; activity!!
        // throws if the fragment is not attached.
        activity!!.apply {
            (application as AndroidApplication).netComponent.inject(this@EditProfileFragment)
        }
        // The no-title feature is requested before the layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return inflater.inflate(R.layout.fragment_edit_profile, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user is loaded again each time the view is created; its id is later sent with the
        // update.
        user = userRepository.getUser()

        requireView().apply {
            profilePicture.setImageBeforeDraw(user.profilePicture, R.drawable.avatar, circular = true)

            changePicture.setOnClickListener {
                selectPicture()
            }

            submitBtn.setOnClickListener {
                submit()
            }

            firstNameET.setText(user.firstName)
            lastNameET.setText(user.lastName)
        }

        dialog?.setTitle(getString(R.string.edit_info))
    }

    fun selectPicture() {

        // If permission is missing, it is only requested and the picker stays closed, so the user
        // has to tap again once permission is granted.
        if (!hasStoragePermission())
            return

        val pickImageIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
        startActivityForResult(pickImageIntent, PHOTO_PICKER_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // A cancelled pick leaves selectedImage unchanged, so an earlier pick is still the one
            // that gets uploaded.
            if (requestCode == PHOTO_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                selectedImage = data?.data
                // Glide shows only a circular preview here; the upload reads the file again in
                // submit.
                GlideApp.with(this)
                    .load(selectedImage)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.avatar)
                    .into(requireView().profilePicture)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only if permission is already granted; otherwise it starts the request through
     * the activity and returns false.
     */
    fun hasStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE)
            return false
        }
        return true
    }

    /**
     * Hiding the submit button while a request runs keeps it from being sent twice.
     */
    fun setProgress(on: Boolean) {
        requireView().progressBar.visibility = if (on) View.VISIBLE else View.GONE
        requireView().submitBtn.visibility = if (on) View.GONE else View.VISIBLE
    }

    fun submit() {
        // First name is checked before last name, so only one field error shows at a time. A value
        // of only spaces is not empty and passes.
        if (requireView().firstNameET.text.toString().isEmpty()) {
            requireView().firstNameET.error = "لطفا نام خود را وارد نمایید."
            return
        }
        if (requireView().lastNameET.text.toString().isEmpty()) {
            requireView().lastNameET.error = "لطفا نام خانوادگی خود را وارد نمایید."
            return
        }
        setProgress(true)

        // If the user selected a profile picture
        val imagePart = selectedImage?.let {
            val filePath = GlobalHelpers.getPathFromUri(it, context!!)
            var file = File(filePath)
            // The image is decoded at full size and always re-encoded as JPEG at quality 90,
            // whatever the source format. The part still uses the original file name. A picture
            // with no readable local file stops the submit with a message.
            val bitmap = BitmapFactory.decodeFile(file.path)
            if (bitmap == null) {
                setProgress(false)
                context?.toast(getString(R.string.file_missing))
                // Since let is inline, this return leaves submit itself, so no request is made.
                return
            }

            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            bitmap.recycle()
            val bitmapData = bos.toByteArray()
            bos.close()

            val reqFile = RequestBody.create(MediaType.parse("image/*"), bitmapData)

            // The server gets the image under the form field profile_picture_image.
            MultipartBody.Part.createFormData("profile_picture_image", file.name, reqFile)
        }

        // imagePart is null when no picture was picked, and the names are sent either way.
        restApi.updateProfilePicture(
            user.id,
            imagePart,
            RequestBody.create(MediaType.parse("text/plain"), requireView().firstNameET.text.toString()),
            RequestBody.create(MediaType.parse("text/plain"), requireView().lastNameET.text.toString())
        ).observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycleAndroid.bindFragment(lifecycle()))
            .subscribe({ onSuccess(it) }, { onError(it) })
    }

    /**
     * The parameter hides the user field; the server's copy is stored and shown, and the field
     * keeps the old value.
     */
    fun onSuccess(user: UserBean) {
        context?.apply {
            toast(getString(R.string.changes_submitted_successfully))
        }
        userRepository.setUser(user)
        (activity!! as BaseActivity).replaceFragment(R.id.drawerContainer, DrawerFragment(), BaseActivity.DRAWER_TAG)
        requireView().apply {
            profilePicture.setImageBeforeDraw(user.profilePicture, R.drawable.avatar, circular = true)
        }

        (activity!! as BaseActivity).setUser()

        setProgress(false)
        // Progress is reset before dismissing.
        dismiss()
    }

    fun onError(exception: Throwable) {
        // Progress is reset first so the user can try again. Only an HTTP error shows a toast,
        // with the response converted to JSON text; any other error is only printed.
        setProgress(false)
        exception.printStackTrace()
        if (exception is HttpException) {
            val jsonElement = HttpUtils.httpExceptionToJsonElement(exception)
            context?.toast(jsonElement.toString())
        }
    }

    /**
     * Only calls super.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
