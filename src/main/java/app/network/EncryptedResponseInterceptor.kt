/*
 * Rewrites each outgoing request, retries failed calls and decrypts successful bodies. The URL is
 * rebuilt from scheme, host, port, path and query, then app, device and install-age parameters are
 * appended and the method is forced to GET. Failed calls are retried up to three times, but a
 * geo-restricted 404 on a getlist URL marks the region blocked and is returned at once. A
 * successful body is passed, with the Enciv header's bytes, to EncryptUtil.aesDecode; without that
 * header, or when decoding yields no text, the original bytes come back in a fresh body.
 */
package app.network

import android.text.TextUtils
import android.util.Base64
import com.valtetor.proxy.utils.DeviceUtil
import com.valtetor.proxy.utils.EncryptUtil
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.ReferrerTracker
import com.valtetor.proxy.utils.RegionBlocker
import java.nio.charset.Charset
import java.util.Random
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class EncryptedResponseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val originalHttpUrl = originalRequest.url()

        val builder = HttpUrl.Builder()
            .scheme(originalHttpUrl.scheme())
            .host(originalHttpUrl.host())
            .port(originalHttpUrl.port())

        originalHttpUrl.pathSegments().forEach { pathSegment ->
            builder.addEncodedPathSegments(pathSegment)
        }

        for (i in 0 until originalHttpUrl.querySize()) {
            // Names and values are read decoded and added with addQueryParameter, which encodes
            // them again.
            builder.addQueryParameter(originalHttpUrl.queryParameterName(i), originalHttpUrl.queryParameterValue(i))
        }

        builder.addEncodedQueryParameter("refer", ReferrerTracker.instance.refer)
        builder.addEncodedQueryParameter("cv", DeviceUtil.versionName)
        builder.addEncodedQueryParameter("cnl", "gp")
        builder.addEncodedQueryParameter("pkg", DeviceUtil.packageName)
        builder.addEncodedQueryParameter("did", DeviceUtil.uid)
        builder.addEncodedQueryParameter("mcc", DeviceUtil.simMcc)
        builder.addEncodedQueryParameter("mnc", DeviceUtil.mnc)
        builder.addEncodedQueryParameter("lang", DeviceUtil.oSLang)
        builder.addEncodedQueryParameter("rgn", DeviceUtil.oSCountry)
        builder.addEncodedQueryParameter("_random", Random().nextInt().toString())
        val installTime = PrefsUtil.prefs.getLong("install_time", 0)
        // isnew is 1 when install_time is at most two days (172,800,000 ms) ago; with no stored
        // value the default 0 gives a huge difference, so it is 0.
        builder.addEncodedQueryParameter("isnew", if (System.currentTimeMillis() - installTime <= 2 * 24 * 60 * 60 * 1000) "1" else "0")

        val newUrl: HttpUrl = builder.build()
        val request = originalRequest.newBuilder()
            .url(newUrl)
            .get().build()


        var response = chain.proceed(request)
        var retryCount = 0
        // One first call plus at most three retries gives up to four calls; each failed response
        // is closed before the next call.
        while (!response.isSuccessful && retryCount < 3) {
            val uri = request.url().toString()
            if (uri.contains("/getlist")) {
                val geoRestricted = "geo-restricted".equals(response.header("X-API-Service-Unavailable"), ignoreCase = true)
                if (response.code() == 404 && geoRestricted) {
                    RegionBlocker.instance.markBlocked()
                    return response
                }
            }
            retryCount++
            response.close()
            response = chain.proceed(request)
        }

        if (!response.isSuccessful) {
            return response
        }

        // bytes() consumes the body, so every path below returns a new ResponseBody built from
        // resp.
        val resp = response.body()!!.bytes()
        // This Base64 text is empty only when resp is empty, and it is used only for that check.
        val body = Base64.encodeToString(resp, Base64.NO_WRAP)
        val enciv = response.header("Enciv")
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(enciv)) {
            return response.newBuilder().body(ResponseBody.create(response.body()!!.contentType(), resp)).build()
        }

        val decryptedBytes = EncryptUtil.aesDecode(enciv!!.toByteArray(charset("UTF-8")), resp)

        // A null result becomes empty text, which sends the code back to the raw bytes.
        val decryptedText = String(decryptedBytes ?: ByteArray(0), Charset.forName("UTF-8"))
        val newBody = if (TextUtils.isEmpty(decryptedText)) {
            ResponseBody.create(response.body()!!.contentType(), resp)
        } else {
            ResponseBody.create(response.body()!!.contentType(), decryptedText)
        }

        return response.newBuilder()
            .body(newBody)
            .build()
    }

    companion object {
    }
}
