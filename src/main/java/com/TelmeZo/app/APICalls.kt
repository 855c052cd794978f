/*
 * Sends the app's events and form submissions to a backend, and loads its lists into held
 * collections. Every endpoint is dbURL plus a path, and the key and user ID come from SigDef when
 * the object is built. The post methods build JSON bodies by joining strings, send them with Fuel,
 * and either print or ignore the reply or pass the body text to a callback. The fetch methods send
 * a GET with OkHttp, parse a JSON array with Gson, and sort or filter it. They assign the result
 * only when both the parse and the HTTP status succeed.
 */
package com.TelmeZo.app

import android.content.Context
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class APICalls(context: Context) {

    /**
     * Each of these three reads from its own new SigDef instance. Paths are appended directly, as
     * in dbURL + "stats", so dbURL must end with its own separator.
     */
    val dbURL = SigDef().signalDbUrl
    val userID = SigDef().userID
    val ApiKey  = SigDef().aPIKey

    /**
     * Posts a play event with the key and user headers. The Boolean is written inside quotes, so
     * exclusive = true reaches the server as the string "true", not a JSON boolean.
     */
    fun postAPlay(uploadDate: String, type: String, exclusive: Boolean){

        Fuel.post(dbURL + "stats")
            .header("X-Api-Key", ApiKey)
            .header("userID", userID)
            .body("{ \"uploadDate\" : \"" + uploadDate + "\", \"userID\" : \"" + userID + "\", \"type\" : \"" + type + "\", \"exclusive\" : \"" + exclusive + "\" }")
            .responseString { request, response, result ->
                println(response.toString())
            }

    }

    /**
     * Records a favourite on the stats endpoint, where jsonBody sets the JSON content type. Unlike
     * postAPlay, it sends no key or user headers, and it only prints the reply.
     */
    fun postAFave(itemID: String){

        Fuel.post(dbURL + "stats")
            .jsonBody("{ \"UID\" : \"Android\", \"itemID\" : \"" + itemID + "\", \"itemType\" : \"fave\", \"device\" : \"Android\", \"iOS\" : \"Android\"  }")
            .response { request, response, result ->
                println(response)
            }
    }

    /**
     * Sends the same body as postAFave, except that itemType is "view".
     */
    fun postAView(itemID: String, itemType: String){

        Fuel.post(dbURL + "stats")
            .jsonBody("{ \"UID\" : \"Android\", \"itemID\" : \"" + itemID + "\", \"itemType\" : \"view\", \"device\" : \"Android\", \"iOS\" : \"Android\"  }")
            .response { request, response, result ->
                println(response)
            }

    }

    /**
     * Sends the same body as postAFave, except that itemType is "follow".
     */
    fun postAFollow(itemID: String){

        Fuel.post(dbURL + "stats")
            .jsonBody("{ \"UID\" : \"Android\", \"itemID\" : \"" + itemID + "\", \"itemType\" : \"follow\", \"device\" : \"Android\", \"iOS\" : \"Android\"  }")
            .response { request, response, result ->
                println(response)
            }

    }

    fun postALike(itemID: String, itemType: String){



    }

    /**
     * Posts a tip-jar purchase to the iaps endpoint and discards the response. name, message and
     * email go through jsonEscape, so quotes or newlines that the user types keep the body valid
     * JSON. The value field comes from iapValue, which is read when the call is made.
     */
    fun postATipjar(itemID: String, name: String, message: String, email: String){

        Fuel.post(dbURL + "iaps")
            .header("X-Api-Key", ApiKey)
            .header("userID", userID)
            .body("{ \"uniqueIdentifier\" : \"Android\", \"iapId\" : \"" + itemID + "\", \"value\" : \"" + iapValue + "\"  , \"message\" : \"" + jsonEscape(message) + "\", \"email\" : \"" + jsonEscape(email) + "\", \"name\" : \"" + jsonEscape(name) + "\", \"userID\" : \"" + userID + "\" }")
            .response { request, response, result ->

            }
    }

    /**
     * Asks the backend to email a download. The callback gets the reply body as text. If the
     * request fails, the destructured value is null, and bytes.toString() hands the callback the
     * string "null".
     */
    fun emailForDownload(download: String, downloadText: String, email: String, myCallback: (String) -> Unit) {

        Fuel.post(dbURL + "download")
            .header("X-Api-Key", ApiKey)
            .header("userID", userID)
            .body("{ \"uniqueIdentifier\" : \"Android\", \"stationName\" : \"" + stationName + "\", \"download\" : \"" + download + "\"  , \"downloadText\" : \"" + downloadText + "\", \"email\" : \"" + jsonEscape(email) + "\", \"userID\" : \"" + userID + "\" }")
            .responseString { request, response, result ->

                val (bytes, error) = result
                println(response.toString())

                myCallback.invoke(bytes.toString())

            }

    }

    /**
     * Signs an email address up under stationName. As in emailForDownload, the callback receives
     * the body text, or "null" on failure.
     */
    fun emailSignUp(email: String, myCallback: (String) -> Unit){

        Fuel.post(dbURL + "emailsignup")
            .header("X-Api-Key", ApiKey)
            .header("userID", userID)
            .body("{ \"uniqueIdentifier\" : \"Android\", \"stationName\" : \"" + stationName + "\", \"email\" : \"" + jsonEscape(email) + "\", \"userID\" : \"" + userID + "\" }")
            .responseString { request, response, result ->

                val (bytes, error) = result

                myCallback.invoke(bytes.toString())

            }
    }

    /**
     * Posts a shoutbox entry with the name and message escaped, and passes the reply text, or
     * "null" on failure, to the callback.
     */
    fun shoutboxAPI(name: String, message: String, myCallback: (String) -> Unit){

        Fuel.post(dbURL + "shoutbox")
            .header("X-Api-Key", ApiKey)
            .header("userID", userID)
            .body("{ \"uniqueIdentifier\" : \"Android\", \"name\" : \"" + jsonEscape(name) + "\", \"message\" : \"" + jsonEscape(message) + "\",  \"userID\" : \"" + userID + "\"  }")
            .responseString { request, response, result ->

                val (bytes, error) = result

                myCallback.invoke(bytes.toString())
            }
    }

    fun fetchShowsJson() {

        val url = dbURL + "shows/"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        // OkHttp runs these callbacks on a background thread, so the shared collections are
        // assigned off the main thread. onFailure only fires on I/O errors. Non-2xx responses
        // still arrive in onResponse; they, and answers that are not a list, leave the held
        // collection as it was.
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string()

                // A null body makes Gson return null, and toList then throws. runCatching turns
                // that, and any Gson parse error, into null, which returns early. The status check
                // runs after parsing, so an error response whose body is still an array is
                // dropped. Shows are sorted by order, so orders 3, 1, 2 become 1, 2, 3.
                val showsCollection = runCatching { GsonBuilder().create().fromJson(body, Array<Shows>::class.java).toList().sortedBy{it.order} }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                showsJSON = showsCollection

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })

    }

    fun fetchArchiveJson() {

        val url = dbURL + "episodes"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        // Uses the same guard as fetchShowsJson. The episodes are stored in the reverse of the
        // server's order, so [a, b, c] is held as [c, b, a].
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string()

                val episodesCollection = runCatching { GsonBuilder().create().fromJson(body, Array<Episodes>::class.java).toList().reversed() }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                archiveJSON = episodesCollection

                println(archiveJSON)

                println("archive loaded")
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })

    }

    fun fetchHostJson() {

        val url = dbURL + "hosts/"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                println(response)

                val body = response.body?.string()

                val hostsCollection = runCatching { GsonBuilder().create().fromJson(body, Array<Hosts>::class.java).toList() }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                // Sorting happens after the guard, and only the stored copy is sorted.
                // hostsCollection keeps the server's order, and that unsorted list is what gets
                // printed.
                hostJSON = hostsCollection.sortedBy{it.order}

                println("hosts " + hostsCollection)

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })

    }

    fun fetchMore() {

        val url = dbURL + "links/"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string()

                // Links are stored in the server's order, unsorted, under the same guard as the
                // other fetches.
                val moreCollection = runCatching { GsonBuilder().create().fromJson(body, Array<More>::class.java).toList() }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                moreJSON = moreCollection

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })
    }

    fun fetchSchedule() {

        val url = dbURL + "schedule/"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                println(response)

                val body = response.body?.string()

                // Keeps only entries whose appearInSchedule is exactly "TRUE", so "true" or "True"
                // are dropped. The rest are ordered by day and then, within one day, by hour.
                val schedule = runCatching { GsonBuilder().create().fromJson(body, Array<Schedule>::class.java).toList().filter {it.appearInSchedule == "TRUE"}.sortedWith(compareBy({it.day}, {it.hour})) }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                scheduleJSON = schedule

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })
    }

    fun fetchAccounts() {

        val url = dbURL + "accounts/"

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", ApiKey)
            .addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                println(response)

                val body = response.body?.string()

                val accountsCollection = runCatching { GsonBuilder().create().fromJson(body, Array<Accounts>::class.java).toList() }.getOrNull()?.takeIf { response.isSuccessful } ?: return

                accountsJSON = accountsCollection

                // accountsJSON has already been replaced at this point. The first account's
                // default artwork, show, host and description are then copied into
                // defaultNowPlaying[0]. This needs at least one account, non-null values in those
                // four fields, and an existing element in defaultNowPlaying; otherwise these lines
                // throw after accountsJSON is set.
                defaultNowPlaying[0].showArtworkUrl = accountsCollection[0].defaultShowArtworkUrl!!
                defaultNowPlaying[0].showName = accountsCollection[0].defaultShow!!
                defaultNowPlaying[0].hostName = accountsCollection[0].defaultHost!!
                defaultNowPlaying[0].showDescription = accountsCollection[0].defaultShowDescription!!

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        })
    }

    // Escapes user-entered text so it can sit inside a JSON string literal
    private fun jsonEscape(text: String): String {
        // JSONObject.quote wraps the text in double quotes and escapes it, and dropping the first
        // and last characters removes only the added quotes. For a"b, quote gives "a\"b" (six
        // characters), and substring(1, 5) leaves a\"b.
        val quoted = JSONObject.quote(text)
        return quoted.substring(1, quoted.length - 1)
    }

}
