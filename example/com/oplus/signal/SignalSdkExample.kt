// The example: a game app's calls into the SDK, with Robolectric as the Android host and the
// games app's stand-in (stubs/) on the other end. The README gives the command that runs it.
package com.oplus.signal

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.oplus.signal.SignalSdk.TAG
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignalSdkExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val games = installGamesApp(app)
        runOnMain { SignalSdk.sendGameInfo(app, System.getProperty("game", "com.example.game"), System.getProperty("json", "{}")) }
        println("games app received: ${games.received}")
        println("bound with: ${describe(shadowOf(app).nextStartedService)}")
        println("SDK log before the switch: ${sdkLog()}")
        ShadowLog.clear()
        games.switchLog(true, false)
        SignalSdk.startGameDockerService()
        SignalSdk.stopGameDockerService()
        println("dock service started: ${describe(shadowOf(app).nextStartedService)}")
        println("dock service stopped: ${describe(shadowOf(app).nextStoppedService)}")
        runOnMain { SignalSdk.release() }
        println("SDK log after the switch: ${sdkLog()}")
        println("bound after release: ${SignalSdk.isBind}")
    }

    private fun sdkLog() = ShadowLog.getLogsForTag(TAG).joinToString("") { "\n    ${it.msg}" }

    private fun describe(intent: Intent?) = intent?.run {
        "${component?.flattenToShortString()} $action ${extras?.run { keySet().associateWith { get(it) } }}"
    }
}

val GAMES_SERVICE = ComponentName("com.oplus.games", "com.oplus.signal.SignalService")

/** The host's part: the games app is installed and binding its signal service reaches the stand-in. */
fun installGamesApp(app: Application): SignalService {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = GAMES_SERVICE.packageName })
    val games = Robolectric.setupService(SignalService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(GAMES_SERVICE, games.binder)
    return games
}

/** Runs [block] in a coroutine while the main looper runs, which delivers onServiceConnected. */
fun <T> runOnMain(block: suspend () -> T): T = runBlocking {
    val call = async { block() }
    while (call.isActive) {
        shadowOf(Looper.getMainLooper()).idle()
        delay(10)
    }
    call.await()
}
