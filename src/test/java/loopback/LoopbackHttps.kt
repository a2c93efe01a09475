package loopback

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The HTTPS server on 127.0.0.1:443 that answers, for the tests, the fixed https hosts the app and
 * its SDKs call (mapped here by the hosts file src/test/resources/loopback/hosts, unless the JVM
 * was started with its own -Djdk.net.hosts.file). Its certificate (loopback.p12) is trusted
 * through the test trust stores: com/dropbox/core/trusted-certs.raw for the Dropbox SDK, and the
 * JVM's default https socket factory for the rest.
 */
object LoopbackHttps {
    private const val PASSWORD = "loopback"

    init {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            System.setProperty("jdk.net.hosts.file",
                File(LoopbackHttps::class.java.getResource("/loopback/hosts")!!.toURI()).path)
        }
    }

    fun start(vararg handlers: Pair<String, HttpHandler>): HttpsServer {
        check(InetAddress.getByName("cloud.gis-service.example").isLoopbackAddress) {
            "host names are not mapped: run the tests with -Djdk.net.hosts.file=src/test/resources/loopback/hosts"
        }
        val keys = KeyStore.getInstance("PKCS12")
        LoopbackHttps::class.java.getResourceAsStream("/loopback/loopback.p12")!!.use { keys.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("loopback", keys.getCertificate("loopback"))
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        for ((path, handler) in handlers) server.createContext(path, handler)
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return server
    }
}
