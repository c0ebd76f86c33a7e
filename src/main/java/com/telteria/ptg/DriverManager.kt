/*
 * Starts and stops a local driver service and exchanges text commands with it over HTTP on the
 * loopback address. startDriver writes the XML configuration into the app files directory, then
 * starts the service with that directory as its storage path. sendCommand posts to the listener
 * that the configuration opens. Failures come back as strings, not exceptions, so callers must
 * check the text.
 */
package com.telteria.ptg

import android.content.Context
import android.content.Intent
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import www.jalvelia.aeedriverlib.AEEService

object DriverManager {

    /**
     * ListenPort and ServerPort must both stay 15000 to match the URL in sendCommand. "&amp;" is
     * XML escaping, so the driver reads the host as VID_0483&PID_5750.
     */
    private val configXml = """<?xml version="1.0"?>
<map>
    <!-- 0 => HID mód -->
    <int name="AEEConnMode">0</int>
    <!-- HIDCONN => "VID_0483&PID_5750" -->
    <string name="AEEHost">VID_0483&amp;PID_5750</string>
    <string name="AEEPort">0</string>
    <int name="ListenPort">15000</int>
    <string name="ServerHost">127.0.0.1</string>
    <int name="ServerPort">15000</int>
    <bool name="isTwoUserMode">false</bool>
</map>"""

    fun startDriver(context: Context): String {
        return try {
            // The driver reads its configuration from AEEConfig.xml in the storage path
            val configFile = File(context.filesDir, "AEEConfig.xml")
            // writeText replaces any existing file, so each start resets the configuration to
            // configXml.
            configFile.writeText(configXml)

            val intent = Intent(context, AEEService::class.java)
            // Points the service at the same directory the configuration file was just written to.
            intent.putExtra(AEEService.STORAGE_PATH, context.filesDir.absolutePath)
            context.startService(intent)

            "Driver startService OK (AEEConfig.xml manually placed)"
        } catch (e: Exception) {
            "Driver startService EXCEPTION: ${e.message}"
        }
    }

    /**
     * Unlike the other methods, this one does not catch exceptions, so they reach the caller.
     */
    fun stopDriver(context: Context) {
        context.stopService(Intent(context, AEEService::class.java))
    }

    /**
     * Any failure returns "EXCEPTION: " plus the message instead of throwing, for example a
     * refused connection when nothing is listening.
     */
    fun sendCommand(command: String): String {
        return try {
            val url = URL("http://127.0.0.1:15000/Request")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.doOutput = true

            // Closing the writer completes the body before responseCode waits for the reply. A
            // command such as a b&c is sent as command=a+b%26c.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write("command=${URLEncoder.encode(command, "UTF-8")}")
            }

            val code = connection.responseCode
            // Any status other than 200 returns text such as HTTP_ERROR_404, and the error body is
            // not read.
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            } else {
                "HTTP_ERROR_$code"
            }
        } catch (e: Exception) {
            "EXCEPTION: ${e.message}"
        }
    }
}
