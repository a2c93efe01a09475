/*
 * Starts an HTTPS loopback server before each test, with PgExportServer handling the /pgexport/
 * path, and stops it afterwards. The test builds the export payload, encrypting each PostgreSQL
 * connection field with AesCrypto under ExportObject's public key. JwtPoster posts the payload,
 * and the test then reads the written table back over JDBC to compare rows.
 */
package com.elnono.spatial.network

import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.utilities.AesCrypto
import com.sun.net.httpserver.HttpsServer
import loopback.LoopbackHttps
import loopback.PgExportServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.postgresql.Driver
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Properties

// a GeoJSON layer posted with a JWT, as ExportTask sends it, is written into PostGIS by the export
// service stand-in (stubs/loopback) reached as cloud.gis-service.example on 127.0.0.1. PostgreSQL with
// PostGIS runs on 127.0.0.1:5432 (database, user and password "spatial"), started by .ci/run.
@RunWith(RobolectricTestRunner::class)
class PostgisPushTest {
    private lateinit var server: HttpsServer

    @Before
    fun startServer() {
        // Requests under /pgexport/ are routed to PgExportServer for this test only.
        server = LoopbackHttps.start("/pgexport/" to PgExportServer())
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun pushesALayerIntoPostgis() {
        // The same key encrypts each connection field; the table name, data and flags are sent in
        // the clear.
        val key = ExportObject.getPublicKey()
        val payload = JSONObject()
            .put("pgUser", AesCrypto.encryptString("spatial", key))
            .put("pgPassword", AesCrypto.encryptString("spatial", key))
            .put("pgHost", AesCrypto.encryptString("127.0.0.1", key))
            .put("pgPort", AesCrypto.encryptString("5432", key))
            .put("dbName", AesCrypto.encryptString("spatial", key))
            .put("geometryType", 1)
            .put("tablename", "pushed_points")
            .put("data", JSONObject("""{"type":"FeatureCollection","features":[
                {"type":"Feature","geometry":{"type":"Point","coordinates":[10.5,47.2]},"properties":{"name":"well"}},
                {"type":"Feature","geometry":{"type":"Point","coordinates":[10.6,47.3]},"properties":{"name":"gate"}}]}"""))
            .put("append", false)
            .put("includeZ", 0)
        // JwtPoster is given an activity as its context.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // postJwt must report success before the table is read.
        assertTrue(JwtPoster(activity, payload).postJwt("https://cloud.gis-service.example/pgexport/geojson2pg-spatial.php"))

        val login = Properties().apply { setProperty("user", "spatial"); setProperty("password", "spatial") }
        // Driver.connect returns null for a url it doesn't accept, hence the !!.
        Driver().connect("jdbc:postgresql://127.0.0.1:5432/spatial", login)!!.use { db ->
            db.createStatement().executeQuery("SELECT name, ST_AsText(geom) FROM pushed_points ORDER BY gid").use {
                val rows = ArrayList<String>()
                while (it.next()) rows.add(it.getString(1) + " " + it.getString(2))
                // WKT lists longitude before latitude, as the GeoJSON coordinates did.
                assertEquals(listOf("well POINT(10.5 47.2)", "gate POINT(10.6 47.3)"), rows)
            }
        }
    }
}
