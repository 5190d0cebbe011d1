/*
 * Creates Retrofit service proxies that all share one OkHttp client, so each service gets
 * 10-second read and connect timeouts and the request-rewriting, decrypting interceptor. The
 * companion createService forwards to a single nested ServiceFactory, which pairs the given base
 * URL and a Gson converter with that client.
 */
package app.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiServiceFactory {
    class ServiceFactory {
        fun <T> createService(baseUrl: String, clazz: Class<T>): T {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(clazz)
        }
    }

    companion object {
        @JvmField
        val client = OkHttpClient.Builder()
            .readTimeout(10000.toLong(), TimeUnit.MILLISECONDS)
            .connectTimeout(10000.toLong(), TimeUnit.MILLISECONDS)

            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
            .addInterceptor(EncryptedResponseInterceptor())
            .build()

        @JvmField
        val serviceFactory = ServiceFactory()

        fun <T> createService(baseUrl: String, clazz: Class<T>): T = serviceFactory.createService(baseUrl, clazz)
    }
}
