package app.network

import com.valtetor.proxy.bean.AdConfig
import com.valtetor.proxy.bean.V2rayServerConfig
import retrofit2.Call
import retrofit2.http.GET

/**
 * The config server's server list (getlist) and the ad server's ad config (its base URL).
 */
interface ApiService {
    @GET("getlist")
    fun getProxyConfig(): Call<V2rayServerConfig>

    @GET("/")
    fun getAdConfig(): Call<AdConfig>
}
