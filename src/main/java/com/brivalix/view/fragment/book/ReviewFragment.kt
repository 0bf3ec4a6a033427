/*
 * Shows a book's review tab: a paged list of comments and, for an owned book, two rating bars and
 * a comment box. Injection happens in onCreateView. onViewCreated then shapes the layout through
 * updateUI and wires the buttons. Comment pages are fetched by offset and limit and appended to
 * the comments list that backs the adapter, while a newly posted comment is inserted at its front.
 * A user with neither first nor last name must enter both in a dialog first, and the comment is
 * posted only after that profile update succeeds. Ratings are sent per type, then written into
 * book.myRate and saved through the host BookActivity.
 */
package com.brivalix.view.fragment.book

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mikelau.magictoast.MagicToast
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.adapter.CommentsAdapter
import com.brivalix.entity.CommentItem
import com.brivalix.entity.CommentPaginationBean
import com.brivalix.entity.CommentRequestBean
import com.brivalix.entity.UpdateRateRequestBean
import com.brivalix.entity.UserBean
import com.brivalix.net.RestApi
import com.brivalix.utils.HttpUtils
import com.brivalix.utils.UserRepository
import com.brivalix.view.activity.BookActivity
import com.brivalix.view.activity.SupportActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

import javax.inject.Inject

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.toast

import retrofit2.HttpException

class ReviewFragment : BaseBookTabFragment() {
    @Inject
    lateinit var restApi: RestApi
    @Inject
    lateinit var userRepository: UserRepository
    /**
     * Set only in setupCommentsLayout, which runs when the book already has comments or when the
     * first comment is posted; onCommentAdded checks isInitialized before using it.
     */
    lateinit var commentsAdapter: RecyclerView.Adapter<*>
    private lateinit var mesdialog: Dialog
    /**
     * Index of the first comment in the next page to request; it advances by limit only when the
     * server reports a further page.
     */
    private var offset = 0
    private var limit = 10
    /**
     * The adapter is built on this same list, so adding to it and notifying the adapter is how the
     * screen updates.
     */
    private val comments = mutableListOf<CommentItem>()

    companion object {
        // Sent to the server in UpdateRateRequestBean and used to pick which field of book.myRate
        // to update; setRate treats any other value as the voice rating.
        private const val BOOK_RATE_TYPE = 1
        private const val VOICE_RATE_TYPE = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Injection must come before onViewCreated, which reads restApi and userRepository;
        // activity!! throws if the fragment is not attached.
        activity!!.application.apply {
            (this as AndroidApplication).netComponent.inject(this@ReviewFragment)
        }
        return inflater.inflate(R.layout.fragment_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateUI runs before any comment loading because it creates the adapter that
        // feedComments writes into.
        updateUI()

        requireView().findViewById<Button>(R.id.commentSubmitBtn).setOnClickListener {

            // The name dialog appears only when both names are blank; either one being present
            // lets the comment go straight out.
            if (userRepository.getUser().lastName.isNullOrBlank() && userRepository.getUser().firstName.isNullOrBlank()) {
                showConfirmedDialog()
            } else {
                postComment()
            }
        }


        // One tap submits both bars, each as its own request, using the bar's integer progress as
        // the rate.
        requireView().findViewById<Button>(R.id.rateSubmitBtn).setOnClickListener {
            requireView().findViewById<MaterialRatingBar>(R.id.bookRateBar).apply {
                this@ReviewFragment.setRate(
                    this,
                    this.progress,
                    ReviewFragment.BOOK_RATE_TYPE,
                    true
                )
            }
            requireView().findViewById<MaterialRatingBar>(R.id.voiceRateBar).apply {
                this@ReviewFragment.setRate(
                    this,
                    this.progress,
                    ReviewFragment.VOICE_RATE_TYPE,
                    true
                )
            }
        }

        requireView().findViewById<TextView>(R.id.moreCommentsBtn).setOnClickListener {
            loadNextComments()
        }

        // The first page is fetched automatically only for a book flagged as having comments;
        // later pages come from the more button.
        if (book.hasComment && isNetworkConnected(false)) {
            loadNextComments()
        }
    }

    private fun showConfirmedDialog() {
        // A new dialog is built on every tap and stored here, so validated and onSuccess always
        // read the latest one.
        mesdialog = Dialog(context, R.style.Theme_AppCompat_DayNight_NoActionBar)
        mesdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        mesdialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_getname)
        mesdialog.setCancelable(true)
        mesdialog.findViewById<Button>(R.id.loginBtnNDG).setOnClickListener {
            if (validated())
                sendName(mesdialog.findViewById<EditText>(R.id.nameNDG).text.toString(),mesdialog.findViewById<EditText>(R.id.lastnameNDG).text.toString())
        }

        // The window's current attributes are copied so that only width and height change, and
        // they are applied after show().
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(mesdialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        mesdialog.show()
        mesdialog.window!!.attributes = lp

    }
    /**
     * Both names go as text/plain request bodies through updateProfilePicture, with null in the
     * picture argument; the result is handled by onSuccess or onError.
     */
    private fun sendName(name:String,lastname:String) {
        showProgress()

        val userBean = userRepository.getUser()
        val userId = userBean.id

        val nameRB = RequestBody.create(MediaType.parse("text/plain"), name)
        val lastnameRB = RequestBody.create(MediaType.parse("text/plain"), lastname)

        restApi.updateProfilePicture(userId, null,nameRB, lastnameRB)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(RxLifecycleAndroid.bindFragment(lifecycle()))
            .subscribe ({ onSuccess(it) }, { onError(it) })

    }
    /**
     * Storing the returned user lets the next submit pass the name check, and the comment that
     * opened the dialog is then posted.
     */
    fun onSuccess(userBean: UserBean) {
        context?.apply {
            toast(this.getString(R.string.changes_submitted_successfully))
        }

        userRepository.setUser(userBean)
        mesdialog.dismiss()
        dismissProgress()
        postComment()

    }
    /**
     * Only an HttpException produces a toast, showing the parsed response body; other errors are
     * just printed, and the dialog stays open either way.
     */
    fun onError(throwable: Throwable) {
        dismissProgress()
        throwable.printStackTrace()
        if (throwable is HttpException)
            HttpUtils.httpExceptionToJsonElement(throwable).let { element ->
                context?.apply { toast(element.toString()) }
            }
    }
    /**
     * The first name is checked before the last name, so a single tap marks at most one field with
     * an error.
     */
    private fun validated(): Boolean {
        if (mesdialog.findViewById<EditText>(R.id.nameNDG).text.isNullOrBlank()) {
            mesdialog.findViewById<EditText>(R.id.nameNDG).let { editText ->
                editText.error = "لطفا نام خود را وارد نمایید"
            }
            return false
        }

        if (mesdialog.findViewById<EditText>(R.id.lastnameNDG).text.isNullOrBlank()) {
            mesdialog.findViewById<EditText>(R.id.lastnameNDG).let { editText ->
                editText.error = "لطفا نام خانوادگی خود را وارد نمایید."
            }
            return false
        }
        return true
    }
    private fun updateUI() {
        if (!book.hasComment) {
            requireView().findViewById<TextView>(R.id.moreCommentsBtn).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.commentsRecyclerView).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.noCommentsTV).visibility = View.GONE
            setupCommentsLayout()
        }

        // Rating, commenting and the support link are shown only to owners of the book.
        if (!book.owned) {
            requireView().findViewById<TableLayout>(R.id.userRatingContainer).visibility =
                View.GONE
            requireView().findViewById<EditText>(R.id.commentField).visibility = View.GONE
            requireView().findViewById<Button>(R.id.commentSubmitBtn).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.technicalIssuesText).visibility = View.GONE
        } else {
            initializeRateBoxes()

            val str: Spannable =
                SpannableString(getString(R.string.send_technical_issues_to_support))
            // Characters 22 to 29 (end exclusive at 30) become the clickable part that opens
            // SupportActivity; setSpan throws if the resource string is shorter than 30
            // characters.
            str.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    val intent = Intent(context, SupportActivity::class.java)
                    startActivity(intent)
                }
            }, 22, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.technicalIssuesText).text = str
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            requireView().findViewById<TextView>(R.id.technicalIssuesText).movementMethod =
                LinkMovementMethod.getInstance()
        }
    }

    private fun setupCommentsLayout() {
        val layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.commentsRecyclerView).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.commentsRecyclerView)
            .addItemDecoration(dividerItemDecoration)

        // The adapter holds the comments list itself rather than a copy of its current contents.
        commentsAdapter =
            CommentsAdapter(comments, R.layout.comment_item, context!!)
        requireView().findViewById<RecyclerView>(R.id.commentsRecyclerView).run {
            this.layoutManager = layoutManager
            setAdapter(commentsAdapter)
            setNestedScrollingEnabled(false)
        }
    }

    /**
     * Bars start from the user's stored ratings, which setRate also falls back to.
     */
    private fun initializeRateBoxes() {
        requireView().findViewById<MaterialRatingBar>(R.id.bookRateBar)
            .rating = book.myRate.book.toFloat()
        requireView().findViewById<MaterialRatingBar>(R.id.voiceRateBar)
            .rating = book.myRate.voice.toFloat()
    }

    private fun setRate(
        rateBar: RatingBar,
        rate: Int,
        rateType: Int,
        andSubmit: Boolean
    ) {

        // When no submit is asked for, or there is no network, the bar goes back to the stored
        // value; for example a stored book rate of 3 dragged to 5 while offline shows 3 again.
        if (andSubmit && isNetworkConnected()) {
            bindObservable(
                restApi.rate(
                    book.id,
                    UpdateRateRequestBean(rate, rateType)
                )
            ).subscribeBy (
                onNext = { },
                onError = { onRateFailed(it, rateBar) },
                onComplete = {
                    if (rateType == BOOK_RATE_TYPE) {
                        book.myRate.book = rate.toFloat()
                    } else {
                        book.myRate.voice = rate.toFloat()
                    }

                    onRateSuccess()
                    (activity as BookActivity).saveBook()
                }
            )

        } else {
            if (rateType == BOOK_RATE_TYPE) {
                rateBar.setRating(book.myRate.book.toFloat())
            } else {
                rateBar.setRating(book.myRate.voice.toFloat())
            }
        }
    }

    private fun onRateFailed(throwable: Throwable, rateBox: RatingBar) {
        // On failure the bar is set to 0 rather than to the stored rating.
        rateBox.setRating(0f)
        context?.apply {
            toast(getString(R.string.rate_not_submitted))
        }
    }

    private fun onRateSuccess() {
        context?.apply {
            toast(getString(R.string.rate_submitted))
        }
    }

    fun postComment() {
        if (!isNetworkConnected()) {
            return
        }

        val commentText = requireView().findViewById<EditText>(R.id.commentField).text.toString()
        // The text is trimmed only for this check: " a " trims to "a", length 1, and is rejected.
        if (commentText.trim().length < 2) {
            requireView().findViewById<EditText>(R.id.commentField).error =
                getString(R.string.enter_comment)
            return
        }

        showProgress()

        // The text is read from the field again, untrimmed, for the request.
        bindObservable(restApi.addComment(
            CommentRequestBean(
                book.id,
                requireView().findViewById<EditText>(R.id.commentField).text.toString()
            )
        ))
            .subscribe(
                { onCommentAdded(it) },
                { onCommentFailed(it) },
                { dismissProgress() }
            )
    }

    /**
     * The new comment goes at the head of the list. The list is set up and made visible, and the
     * "no comments" label hidden, even if the book previously had no comments.
     */
    private fun onCommentAdded(commentItem: CommentItem) {
        // A book that had no comments gets its list built here, on the first successful post.
        if (!::commentsAdapter.isInitialized) setupCommentsLayout()
        requireView().findViewById<TextView>(R.id.noCommentsTV).visibility = View.GONE
        comments.add(0, commentItem)
        commentsAdapter.notifyDataSetChanged()

        // The field is cleared only on success, so text from a failed post stays for another try.
        requireView().findViewById<EditText>(R.id.commentField).setText("")

        book.hasComment = true
        requireView().findViewById<RecyclerView>(R.id.commentsRecyclerView).visibility =
            View.VISIBLE
    }

    private fun onCommentFailed(error: Throwable) {
        error.printStackTrace()
        MagicToast.showError(
            context,
            getString(R.string.comment_not_added),
            Toast.LENGTH_LONG
        )

        dismissProgress()
    }

    /**
     * The more button stays disabled until setCommentsOffset re-enables it, which happens only
     * when the server reports a further page, or until the request fails, for another try.
     */
    fun loadNextComments() {
        requireView().findViewById<TextView>(R.id.moreCommentsBtn).setEnabled(false)
        // This bar is hidden again in feedComments or in the error branch below.
        requireView().findViewById<ProgressBar>(R.id.progressBarR).visibility = View.VISIBLE

        bindObservable(restApi.comments(book.id, limit, offset))
            .subscribe(
                { feedComments(it) },
                {
                    requireView().findViewById<ProgressBar>(R.id.progressBarR).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.moreCommentsBtn).setEnabled(true)
                }
            )
    }

    private fun feedComments(commentsPagination: CommentPaginationBean) {
        requireView().findViewById<ProgressBar>(R.id.progressBarR).visibility = View.GONE

        // The offset moves before the new items are appended, so the next tap asks for the
        // following page.
        setCommentsOffset(commentsPagination)

        // Insertion starts at the old size: with 10 comments shown and 10 new ones, the adapter is
        // told of 10 items inserted at position 10.
        val start = comments.size
        comments.addAll(commentsPagination.results)
        commentsAdapter.notifyItemRangeInserted(start, commentsPagination.results.size)
    }

    private fun setCommentsOffset(paginationBean: CommentPaginationBean) {
        // A null next marks the last page: the button is hidden and the offset is left as it is.
        // Otherwise offset 0 with limit 10 becomes 10.
        if (paginationBean.next != null) {
            requireView().findViewById<TextView>(R.id.moreCommentsBtn).visibility = View.VISIBLE
            offset += limit
            requireView().findViewById<TextView>(R.id.moreCommentsBtn).setEnabled(true)
        } else {
            requireView().findViewById<TextView>(R.id.moreCommentsBtn).visibility = View.GONE
        }
    }

    /**
     * Only delegates to the base class; there is no extra cleanup here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
