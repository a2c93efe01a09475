package com.elnono.spatial

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// J14: place search asks the Nominatim address of R.string.mapquest_nominatim (its host mapped to this
// machine in src/test/resources/loopback/hosts, the surefire argLine's -Djdk.net.hosts.file) and moves the map to the box found
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlaceSearchTest {

    @Test
    fun searchMovesMapToFoundPlace() {
        val activity = MapScreen.start()
        val host = URL(activity.getString(R.string.mapquest_nominatim)).host

        // a self-signed certificate for the host, trusted by this JVM's HTTPS client
        val store = File("target/j14-$host.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=$host", "-ext", "SAN=dns:$host",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)

        var query: String? = null
        // port 443 of the https address; another process of this machine may hold it for a while
        val server = HttpsServer.create()
        val end = System.currentTimeMillis() + 60000
        while (true) try {
            server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
            break
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(500)
        }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            query = exchange.requestURI.rawQuery
            val body = """[{"display_name":"Bratislava","boundingbox":["48.0","48.3","16.9","17.3"]}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.map_search).actionView as SearchView
            search.setQuery("Hlavné námestie", true)
            val map = activity.googleMap!!
            MapScreen.waitFor("camera move") { map.cameraPosition.target.longitude > 16 }
            assertEquals("format=json&limit=1&q=Hlavn%C3%A9+n%C3%A1mestie", query)
            val visible = map.projection.visibleRegion.latLngBounds
            assertEquals(17.1, visible.center.longitude, 0.01)
            assertEquals(true, visible.contains(com.google.android.gms.maps.model.LatLng(48.0, 16.9)))
        } finally {
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
        }
    }
}
