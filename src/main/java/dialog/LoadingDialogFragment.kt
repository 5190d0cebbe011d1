/*
 * Shows a full-width, non-cancelable loading dialog while an interstitial ad for adCheckInfo's
 * location is requested. result and resultCallback carry the outcome back to the caller.
 * adCheckInfo survives recreation as Gson JSON under "ad_info": onSaveInstanceState writes it, and
 * onCreateView reads it back before onViewCreated uses it. Without adCheckInfo the dialog closes
 * at once and reports the current result, which is false by default.
 */
package dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.ads.interstitial.AdCheckInfo
import app.ads.interstitial.InterstitialAdManager
import app.ads.interstitial.LiveDataObserver
import com.google.gson.Gson
import com.xaitech.orange.databinding.DialogLoadingBinding

/**
 * The mode value that the click listeners treat as a plain dismiss and that SpeedTestRunnable
 * treats as running the request.
 */
const val ZERO: Int = 0

class LoadingDialogFragment : DialogFragment {

    lateinit var binding: DialogLoadingBinding
    var adCheckInfo: AdCheckInfo? = null
    var resultCallback: ((result: Boolean) -> Unit)? = null

    var result: Boolean = false

    //广告加载类
    val adLoader = InterstitialAdManager()


    /**
     * The framework recreates fragments through this no-argument constructor. That is why
     * adCheckInfo has to be restored from saved state.
     */
    constructor()

    constructor(adCheckInfo: AdCheckInfo) {
        this.adCheckInfo = adCheckInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogLoadingBinding.inflate(inflater, container, false).also {
            if (null != savedInstanceState) {
                // A missing key becomes an empty string, and Gson returns null for empty input.
                // adCheckInfo then ends up null and onViewCreated dismisses.
                val savedAd = savedInstanceState.getString("ad_info") ?: ""
                adCheckInfo = Gson().fromJson(savedAd, AdCheckInfo::class.java)
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adCheckInfo?.let {
            adLoader.observeResult(it.adLocation, this, LiveDataObserver(this, 1))
            adLoader.registerAdObserver(20000, it.adLocation, it.adid, this)
        } ?: kotlin.run {
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the state
            // has been saved.
            dismissAllowingStateLoss()
            resultCallback?.invoke(result)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adCheckInfo?.let {
            outState.putString("ad_info", Gson().toJson(it))
        }
    }

    override fun onStart() {
        super.onStart()

        val metric = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metric)
        //返回键不关闭
        dialog?.setCancelable(false)
        //外部点击不dimiss
        dialog?.setCanceledOnTouchOutside(false)
        // Width becomes the display width and height keeps the window's current value. If activity
        // is null, the metrics stay zero and the width is 0.
        dialog?.window?.setLayout(metric.widthPixels, dialog!!.window!!.attributes.height)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
    }
}
