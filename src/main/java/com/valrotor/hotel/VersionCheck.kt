/*
 * Asks a cloud ping endpoint whether the running app version is outdated and what the stable
 * version is, sending the OS name, OS version and config along. One shared instance keeps the last
 * reported result and notifies registered listeners after each successful ping. Until a ping
 * succeeds, stableVersion reads "unknown" and isOutdated reads false.
 */
package com.valrotor.hotel

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.get
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class VersionCheck private constructor(){

    private val httpClient = HttpClient(CIO) {
        install(JsonFeature) {
            // Unknown keys are ignored, so extra fields in the server reply do not make decoding
            // fail.
            serializer = KotlinxSerializer(Json {
                isLenient = true
                ignoreUnknownKeys = true
            })
        }
    }

    private val pingURL = Server.CLOUD_URL +"server/ping?format=json"

    private var stableVersionOrNull:String? = null
    val stableVersion:String
        get() = stableVersionOrNull ?: "unknown"

    private var outdated:Boolean? = null
    fun isOutdated() = outdated ?: false

    fun ping(){
        // Blocks the calling thread, which is the timer thread when run from startInterval, until
        // the request finishes or fails.
        runBlocking {
            try {
                var systemInfo = ""
                // Values are URL-encoded so spaces in OS names cannot break the query string.
                systemInfo += "&os.name="+URLEncoder.encode(System.getProperties().get("os.name").toString(), "UTF-8")
                systemInfo += "&os.version="+URLEncoder.encode(System.getProperties().get("os.version").toString(), "UTF-8")

                val config = URLEncoder.encode(Server.configString, "UTF-8")
                val url = pingURL+"&api_key=${Server.API_KEY}&currentVersion=${Server.APP_VERSION}&systemInfo=$systemInfo&config=$config"
                // the full url carries the api key, so only the base url is logged
                println("Ping $pingURL")
                val response = httpClient.get<PingResponse>(url)
                // Both fields change only on success, so a failed ping keeps the previous result.
                stableVersionOrNull = response.Status.stableVersion
                outdated = response.Status.outdated
                if(outdated == true){
                    println("using outdated version, stable version is ${stableVersion}")
                }

                // Listeners run only after a successful ping, on the calling thread; an exception
                // thrown by a listener is caught below and reported as a failed ping.
                for(al in listeners) al.actionPerformed(ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ping"))
            }catch (e:Exception){
                println("ping failed")
                e.printStackTrace()
            }
        }
    }

    private val listeners = mutableListOf<ActionListener>()
    fun addEventListener(actionListener: ActionListener){
        // Adding the same listener twice makes it run twice per ping.
        listeners += actionListener
    }

    fun startInterval(milliseconds:Long){
        // Each call starts its own Timer, so two calls give two independent ping schedules; the
        // first ping comes after one full interval, not at once.
        val timer = Timer()
        timer.schedule(object :TimerTask(){override fun run() {
            instance.ping()
        }}, milliseconds, milliseconds)
    }

    companion object {
        val instance = VersionCheck()
    }

    @Serializable
    data class PingResponseStatus(
            val stableVersion:String,
            val outdated:Boolean,
    )

    /**
     * Expects a body shaped like {"Status":{"stableVersion":"…","outdated":true}}; if either field
     * is missing, decoding throws and the ping counts as failed.
     */
    @Serializable
    data class PingResponse(
            val Status:PingResponseStatus
    )

}
