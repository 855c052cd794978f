/*
 * Runs the app's main screen, where a bottom navigation bar swaps fragments into one container and
 * a mini player strip shows and controls the current audio. onCreate sets things up in order: push
 * notifications, RadioManager, API fetches, billing and the storage permission request. The
 * miniPlayer thread polls every 500 ms and, on the UI thread, copies playback state and the shared
 * plEpisodeTitle and plShowName values into the strip. The play button either starts RadioService
 * or toggles RadioManager, and billing records whether the subscription SKU is owned in the
 * paidSubscription preference.
 */
package com.TelmeZo.app

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.util.BillingHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.onesignal.OneSignal

class MainActivity : AppCompatActivity() {
    lateinit var preferenceProvider: PreferenceProvider
    lateinit var APICall: APICalls
    @Suppress("DEPRECATION")
    lateinit var builder: Notification.Builder
    lateinit var radioManager: RadioManager
    lateinit var billingHelper: BillingHelper

    /**
     * Builds the key by joining day and hour as text, so day 3 and hour 14 give "314", and matches
     * it against timeOfDay. Exactly one match shows that entry's host, subtitle and show. Zero or
     * several matches fall back to the stored defaultHost and defaultShow, passing the first
     * defaultNowPlaying entry as the default.
     */
    fun updateMiniPlayerWhenLive() {
        val nowPlaying = scheduleJSON.filter { it.day.toString() + it.hour.toString() == timeOfDay }
        // This is called from the miniPlayer's UI-thread block, so runOnUiThread runs the block at
        // once rather than queueing it.
        runOnUiThread{
            if (nowPlaying.size == 1) {
                val subtitle: String
                if (nowPlaying[0].subtitle != null) {
                    subtitle = nowPlaying[0].subtitle!!
                } else {
                    subtitle = ""
                }
                // A missing subtitle still leaves the joining space, for example "Host " for
                // hostName "Host".
                plEpisodeTitle = nowPlaying[0].hostName + " " + subtitle
                plShowName = nowPlaying[0].showName
            } else {
                plEpisodeTitle = preferenceProvider.getStrDef("defaultHost", defaultNowPlaying[0].hostName)
                plShowName = preferenceProvider.getStrDef("defaultShow", defaultNowPlaying[0].showName)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // initialise push notifications
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        radioManager = RadioManager.with(this)

        //initialise API calls and billing helper
        APICall = APICalls(this)
        billingHelper = BillingHelper()

        // setup view and listeners
        loadFragment(LiveFragment())
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Returning true marks the tapped item as selected, while false leaves the selection
        // unchanged; currentPage is later read by onBackPressed.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.live -> {
                    loadFragment(LiveFragment())
                    currentPage = "live"
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.archive -> {
                    loadFragment(ArchiveMenuFragment())
                    currentPage = "archive"
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.schedule -> {
                    loadFragment(ScheduleFragment())
                    currentPage = "schedule"
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.more -> {
                    loadFragment(MoreFragment())
                    currentPage = "more"
                    return@setOnNavigationItemSelectedListener true
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
        }

        // start mini player thread
        miniPlayer().start()
        preferenceProvider = PreferenceProvider(this.applicationContext)
        findViewById<ProgressBar>(R.id.activityMonitorSmall).visibility = View.GONE

        // display most recent player information
        val episode = preferenceProvider.getString("last played episode")
        val host = preferenceProvider.getString("last played host")
        val show = preferenceProvider.getString("last played show")
        val art = preferenceProvider.getString("last played artwork")
        val desc = preferenceProvider.getString("last played description")

        // An empty stored episode means nothing has been played yet, so the strip shows the
        // station name and tag line instead.
        if(episode != ""){
            // The episode goes into the showName view here, but within one poll the miniPlayer
            // writes plEpisodeTitle into hostName and plShowName into showName.
            findViewById<TextView>(R.id.showName).text = episode
            plEpisodeTitle = episode
            findViewById<TextView>(R.id.hostName).text= host
            plShowName = show
            plArtworkURL = art
            plEpisodeDescription = desc

        } else {
            findViewById<TextView>(R.id.showName).text = stationName
            findViewById<TextView>(R.id.hostName).text = tagLine
        }

        val playpause = findViewById<ImageButton>(R.id.playpause)
        playpause.setOnClickListener {
            // On the first tap after launch there is no player yet, so the progress bar replaces
            // the button while RadioService starts the last played audio, or the live stream if
            // none is stored.
            if (justOpened){
                findViewById<ImageButton>(R.id.playpause).visibility = View.GONE
                findViewById<ProgressBar>(R.id.activityMonitorSmall).visibility = View.VISIBLE
                // if there is no existing audio player start the radio service
                lastPlayedTime = preferenceProvider.getInt(preferenceProvider.getString("last played audio"))
                val serviceIntent = Intent(this, RadioService::class.java)
                if (preferenceProvider.getString("last played audio") != ""){
                    serviceIntent.putExtra("audioUrl", preferenceProvider.getString("last played audio"))
                    nowPlayingURL = preferenceProvider.getString("last played audio")
                } else {
                    serviceIntent.putExtra("audioUrl", liveStream)
                    nowPlayingURL = liveStream
                }
                serviceIntent.action = RadioService.ACTION_PLAY
                startService(serviceIntent)
                @Suppress("DEPRECATION")
                startService(intent)
            } else {
                // Once audio has started, the tap only toggles the existing player, and the icon
                // is set to the action the next tap will perform.
                if (audioHasStarted) {
                    //pause audio
                    if (radioManager.isPlaying()) {
                        findViewById<ImageButton>(R.id.playpause).setImageResource(R.drawable.playbutton2)
                        System.out.println("pausing")
                        radioManager.pause()
                    } else {
                        findViewById<ImageButton>(R.id.playpause).setImageResource(R.drawable.pausebutton2)
                        radioManager.play()
                    }
                } else {
                    // if there is no existing audio player start the radio service
                    val serviceIntent = Intent(this, RadioService::class.java)
                    serviceIntent.putExtra("audioUrl", nowPlayingURL)
                    serviceIntent.action = RadioService.ACTION_PLAY
                    startService(serviceIntent)
                }
            }

            justOpened = false
        }

        val viewDivider = findViewById<View>(R.id.viewDivider)
        viewDivider.setOnClickListener {
            // The bottom sheet opens only for non-live audio that has started; taps during live
            // playback or before playback do nothing.
            if (audioHasStarted && nowPlayingURL != liveStream){
                val bottomSheetDialogFragment = BottomSheetFragment()
                bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
            }
        }

        APICall.fetchArchiveJson()
        APICall.fetchHostJson()
        APICall.fetchShowsJson()
        APICall.fetchSchedule()
        APICall.fetchMore()

        // setupBilling must run first because startConnection uses the lateinit billingClient it
        // assigns. queryPurchases then runs only if setup reports OK.
        setupBilling(this)
        startConnection {
            queryPurchases()
        }

        // see what permissions we do and don't have
        requestPermissions()

    }

    lateinit var billingClient: BillingClient
    fun setupBilling(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(PurchasesUpdatedListener { responseCode, purchases ->
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (purchase in purchases) {
                        verifyValidSignature(purchase.originalJson, purchase.signature)
                    }
                }

            })
            .build()
    }

    fun startConnection(run: () -> Unit){
        billingClient.startConnection(object : BillingClientStateListener {
            // Any other response code drops run without retrying, and a later disconnect is
            // ignored.
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    run()
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }


    /**
     * Merges in-app and subscription purchases into one list before deciding paidSubscription.
     */
    private fun queryPurchases() {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // If subscriptions are not supported, the empty-list reset is skipped, so with no in-app
        // purchases paidSubscription keeps its previous value.
        if (billingClient.isFeatureSupported("subscriptions") == BillingClient.BillingResponse.OK) {
            val subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (subscriptionResult.responseCode == BillingClient.BillingResponse.OK) {
                // addAll adds to the in-app result's own list, which the loop below then walks.
                purchasesResult.purchasesList.addAll(subscriptionResult.purchasesList)
            }
            if (purchasesResult.purchasesList.size == 0) {
                preferenceProvider.putBool("paidSubscription", false)
                System.out.println("NO SUBSCRIPTION HERE")
            }
        }

        // Each purchase overwrites paidSubscription, so the value left is set by the last purchase
        // in the list. For example, [subscription SKU, other SKU] ends as false.
        for (purchase in purchasesResult.purchasesList) {
            if (verifyValidSignature(purchase.originalJson, purchase.signature)) {
                System.out.println(purchase.toString())
                System.out.println("sku: " + purchase.sku)
            }

            //Give access to data based on your sku
            if(purchase.sku == SigDef().subID){
                System.out.println("There is an active subscriptions")
                preferenceProvider.putBool("paidSubscription", true)
            } else {
                preferenceProvider.putBool("paidSubscription", false)
                System.out.println("There is NOT active subscriptions")
            }
        }
        System.out.println("The paid subscription variable is: " + preferenceProvider.getBool("paidSubscription"))
    }


    override fun onStart() {
        super.onStart()
    }

    public override fun onBackPressed() {
        // Only a page other than live reloads LiveFragment; on the live page, back does nothing
        // because super is not called.
        if (currentPage != "live") {
            loadFragment(LiveFragment())
        }
    }


    //thread to update the mini player until the activity is destroyed
    inner class miniPlayer: Thread() {
        /**
         * The loop ends once the activity is destroyed. An interrupted sleep is swallowed and the
         * loop simply polls again.
         */
        override fun run() {

            while (!isDestroyed){
                @Suppress("EmptyCatchBlock")
                try {
                    sleep(500)
                } catch (e: Exception) { }
                runOnUiThread{

                    // While audio is playing, the progress bar is hidden, the pause icon is shown
                    // and the current position is saved under the URL so a later launch can resume
                    // there.
                    if (audioHasStarted){
                        if (radioManager.isPlaying()){
                            loadingAudio = false
                            findViewById<ProgressBar>(R.id.activityMonitorSmall).visibility = View.INVISIBLE
                            findViewById<ImageButton>(R.id.playpause).visibility = View.VISIBLE
                            findViewById<ImageButton>(R.id.playpause).setImageResource(R.drawable.pausebutton2)
                            preferenceProvider.putInt(nowPlayingURL, radioManager.progress().toInt())
                            // Only the live stream refreshes the title from the schedule; archive
                            // audio keeps the text set when it was chosen.
                            if (nowPlayingURL == liveStream){
                                updateMiniPlayerWhenLive()
                            }
                        } else {
                            findViewById<ImageButton>(R.id.playpause).setImageResource(R.drawable.playbutton2)
                        }
                    } else {
                        findViewById<ImageButton>(R.id.playpause).setImageResource(R.drawable.playbutton2)
                    }

                    // This runs after the playback branch, so a pending load overrides it and
                    // shows the progress bar instead of the button.
                    if (loadingAudio){
                        findViewById<ProgressBar>(R.id.activityMonitorSmall).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.playpause).visibility = View.GONE
                    }

                    // The text is rewritten on every poll, so any text set directly on these views
                    // lasts at most 500 ms.
                    findViewById<TextView>(R.id.hostName).text = plEpisodeTitle
                    findViewById<TextView>(R.id.showName).text = plShowName
                }
            }
        }
    }


    //Following code requests permission to download audio to external storage
    private fun requestPermissions() {
        // Only a denied write permission triggers the request, and both read and write are then
        // asked for together.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            methodWithPermissions()
        }
    }

    /**
     * runWithPermissions runs the lambda only after both permissions are granted; the toast is its
     * only effect.
     */
    fun methodWithPermissions(): Any? = runWithPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
        Toast.makeText(this, "Audio Downloads permission granted.", Toast.LENGTH_SHORT).show()
    }

    /**
     * replace removes whatever fragment is in the container, so each navigation creates a fresh
     * fragment with no back stack entry.
     */
    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }

    //doesn't check anything at the minute; every purchase is accepted.
    fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return true
    }

}
