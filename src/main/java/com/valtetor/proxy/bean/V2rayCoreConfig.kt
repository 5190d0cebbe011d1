/*
 * Builds a v2ray core JSON configuration as a tree of Kotlin objects that Gson serializes by
 * reflection, so property names become JSON keys. Construction seeds a SOCKS inbound on 10808, an
 * HTTP inbound on 10809, and the "direct" and "block" outbounds. updateConfig then adds a
 * shadowsocks "proxy" outbound, and toJson renders the result. Routing rules, inbounds and policy
 * refer to each other through string tags and level 8, so those values must stay consistent across
 * the beans. Calling updateConfig twice adds a second proxy outbound rather than replacing the
 * first.
 */
package com.valtetor.proxy.bean

import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken

class V2rayCoreConfig {
    val dns = DnsBean()
    val log = LogBean()
    val routing = RoutingBean()
    val outbounds: MutableList<OutboundBean> = ArrayList()
    val inbounds: MutableList<InboundBean> = ArrayList()
    /**
     * Serialized as an empty object, so the stats section is present for the uplink and downlink
     * flags under policy.system.
     */
    val stats: Map<String, Any> = mutableMapOf()
    /**
     * The key "8" matches the userLevel 8 of both inbounds and the server level set in
     * updateConfig, so those connections get these limits.
     */
    val policy = PolicyBean(
        mutableMapOf("8" to PolicyBean.LevelBean(300, 1, 4, 1)),
        mutableMapOf("statsOutboundUplink" to true, "statsOutboundDownlink" to true)
    )

    init {
        inbounds.add(
            InboundBean(
                "127.0.0.1",
                10808,
                "socks",
                mutableMapOf("auth" to "noauth", "udp" to true, "userLevel" to 8),
                InboundBean.SniffingBean(true, mutableListOf("http", "tls")),
                "socks"
            )
        )
        // Sniffing is null here, and Gson leaves out null fields by default, so this inbound has
        // no sniffing key.
        inbounds.add(
            InboundBean(
                "127.0.0.1",
                10809,
                "http",
                mutableMapOf("userLevel" to 8),
                null,
                "http"
            )
        )
        outbounds.add(
            OutboundBean(
                protocol = "freedom",
                tag = "direct",
                settings = OutboundBean.OutSettingsBean()
            )
        )
        outbounds.add(
            OutboundBean(
                protocol = "blackhole",
                tag = "block",
                settings = OutboundBean.OutSettingsBean(OutboundBean.OutSettingsBean.Response("http"))
            )
        )
    }

    fun toJson(): String {
        // Boxed Double values are written as integers via toInt, so 2.7 becomes 2, and HTML
        // escaping is off so characters such as = stay literal.
        return GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeAdapter(
                object : TypeToken<Double>() {}.type,
                JsonSerializer<Double> { src, _, _ -> JsonPrimitive(src?.toInt()) }).create().toJson(this)
    }

    fun updateConfig(v2rayConfig: V2rayConfig): V2rayCoreConfig {
        // Index 0 puts the proxy ahead of direct and block, since v2ray uses the first outbound
        // when no routing rule matches.
        outbounds.add(
            0, OutboundBean(
                protocol = "shadowsocks",
                tag = "proxy",
                settings = OutboundBean.OutSettingsBean(
                    servers = mutableListOf(
                        OutboundBean.OutSettingsBean.ServersBean(
                            address = v2rayConfig.server,
                            level = 8,
                            method = "aes-256-gcm",
                            ota = false,
                            password = v2rayConfig.password,
                            port = v2rayConfig.serverPort
                        )
                    )),
                mux = mutableMapOf("concurrency" to 8, "enabled" to false),
                streamSettings = mutableMapOf("network" to "tcp", "security" to "")
            )
        )
        // Returning this lets callers chain, as in V2rayCoreConfig().updateConfig(cfg).toJson().
        return this
    }

    class DnsBean {
        val servers: List<String> = mutableListOf("1.1.1.1")
        /**
         * Queries for googleapis.cn and its subdomains are answered as if for googleapis.com.
         */
        val hosts: Map<String, String> = mutableMapOf("domain:googleapis.cn" to "googleapis.com")
    }

    class LogBean {
        val loglevel: String = "warning"
    }

    class RoutingBean {
        val domainMatcher = "mph"
        /**
         * IPIfNonMatch resolves a domain to an IP and matches the rules again when no domain rule
         * matches.
         */
        var domainStrategy = "IPIfNonMatch"
        var rules: List<RulesBean> = mutableListOf(RulesBean())

        data class RulesBean(
            var ip: List<String> = mutableListOf("1.1.1.1"),
            var outboundTag: String = "proxy",
            var port: String = "53",
            var type: String = "field"
        )
    }

    data class OutboundBean(
        val protocol: String,
        val tag: String,
        val settings: OutSettingsBean? = null,
        val mux: Map<String, Any>? = null,
        val streamSettings: Map<String, Any>? = null
    ) {
        data class OutSettingsBean(
            val response: Response? = null,
            val servers: List<ServersBean>? = null
        ) {
            data class Response(
                var type: String
            )

            data class ServersBean(
                val address: String,
                val level: Int,
                val method: String,
                val ota: Boolean,
                val password: String,
                val port: Int
            )
        }
    }

    data class InboundBean(
        val listen: String,
        var port: Int,
        var protocol: String,
        val settings: Map<String, Any>,
        val sniffing: SniffingBean?,
        var tag: String
    ) {
        data class SniffingBean(
            val enabled: Boolean,
            val destOverride: List<String>
        )
    }

    data class PolicyBean(
        var levels: MutableMap<String, LevelBean>,
        var system: Map<String, Any>
    ) {
        data class LevelBean(
            val connIdle: Int,
            val downlinkOnly: Int,
            val handshake: Int,
            val uplinkOnly: Int
        )
    }
}
