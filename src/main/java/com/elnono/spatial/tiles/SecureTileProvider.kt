package com.elnono.spatial.tiles

import android.util.Base64
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.elnono.spatial.utilities.AesCrypto
import com.elnono.spatial.utilities.MapUtils
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * XYZ tiles (base/zoom/x/y.png) of a service behind HTTP basic authentication. The security key
 * holds the encrypted user name and password separated by "$$$".
 */
class SecureTileProvider(private val baseUrl: String, securityKey: String?) : TileProvider {
    private var authorization: String? = null

    init {
        val tokens = securityKey?.split("\$\$\$") ?: emptyList()
        if (tokens.size == 2) {
            val user = AesCrypto.decryptString(tokens[0], MapUtils.getPublicKey())
            val password = AesCrypto.decryptString(tokens[1], MapUtils.getPublicKey())
            if (user != null && password != null) {
                authorization = "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
            }
        }
    }

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val url = String.format(Locale.US, "%s/%d/%d/%d.png", baseUrl, zoom, x, y)
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization)
            }
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return TileProvider.NO_TILE
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { it.copyTo(output) }
            connection.disconnect()
            return Tile(256, 256, output.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
