package com.oplus.signal

import android.content.ComponentName
import android.os.DeadObjectException
import android.os.Looper
import com.oplus.log.SignalLog
import com.oplus.log.SignalTree
import com.oplus.signal.export.IAssistantCallback
import com.oplus.signal.export.ISignalInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignalSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records bind intents among started services, and records unbound connections and stopped
     * services.
     */
    private val host = shadowOf(app)

    /** SignalSdk is an object that outlives each test's application: start it anew. */
    @Before
    fun reset() {
        // The names must match SignalSdk's declared fields, whose static backing fields take
        // set(null, ...); a renamed field makes getDeclaredField throw and fails every test.
        mapOf("isSupport" to null, "isBind" to false, "iService" to null, "hasInit" to false, "hasBinding" to false).forEach { (name, value) ->
            SignalSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        SignalEnvironment.setAppContext(app)
        // With the switch off, info lines are dropped until a test turns it on.
        SignalTree.refreshLog(false, false)
    }

    private fun send(json: String = JSON) = runOnMain { SignalSdk.sendGameInfo(app, GAME, json) }

    @Test
    fun sendGameInfoBindsOnceAndHandsTheInfoToTheGamesApp() {
        val games = installGamesApp(app)
        send()
        send("{}")
        assertEquals(listOf(GAME to JSON, GAME to "{}"), games.received)
        // single() fails if the second send bound again.
        val bind = host.allStartedServices.single()
        assertEquals(GAMES_SERVICE, bind.component)
        assertEquals("android.intent.action.SignalSdk", bind.action)
        assertEquals(app.packageName, bind.getStringExtra("package_name"))
        // The default of 0 makes a missing extra fail instead of matching.
        assertEquals(1, bind.getIntExtra("aidl_version", 0))
    }

    @Test
    fun sendGameInfoWithoutTheGamesAppBindsNothing() {
        send()
        assertTrue(host.allStartedServices.isEmpty())
        assertFalse(SignalSdk.isBind)
    }

    @Test
    fun sendGameInfoReturnsAfterTheTimeoutWhenTheServiceNeverConnects() {
        val games = installGamesApp(app)
        // The bind never connects, so send can return only by its own timeout, with nothing
        // delivered.
        host.declareComponentUnbindable(GAMES_SERVICE)
        send()
        assertTrue(games.received.isEmpty())
        assertFalse(SignalSdk.isBind)
    }

    @Test
    fun remoteCallThatThrowsIsLoggedNotThrown() {
        installGamesApp(app)
        host.setComponentNameAndServiceForBindService(GAMES_SERVICE, object : ISignalInterface.Stub() {
            override fun getServerVersionCode() = 1
            override fun sendGameInfo(gamePkg: String, json: String) = throw DeadObjectException()
            override fun registerAssistantCallback(callback: IAssistantCallback) {}
            override fun unregisterAssistantCallback(callback: IAssistantCallback) {}
        })
        send()
        // Passes only if the exception was logged as a throwable under the SDK tag.
        assertTrue(ShadowLog.getLogsForTag(SignalSdk.TAG).any { it.throwable is DeadObjectException })
    }

    @Test
    fun logSwitchOfTheGamesAppTurnsTheSdkInfoLinesOnAndOff() {
        val games = installGamesApp(app)
        send()
        // Traced: off is dropped; the MTK flag alone turns logging on; both false turns it off
        // again; the warning is kept regardless; the first flag alone turns it on. That leaves
        // three lines, each prefixed with the app's package.
        SignalLog.i("test", "off")
        games.switchLog(false, true)
        SignalLog.i("test", "on by MTK")
        games.switchLog(false, false)
        SignalLog.i("test", "off again")
        SignalLog.w("test", "warning")
        games.switchLog(true, false)
        SignalLog.i("test", "on")
        val lines = listOf("on by MTK", "warning", "on").map { "[${app.packageName}] $it" }
        assertEquals(lines, ShadowLog.getLogsForTag("test").map { it.msg })
    }

    @Test
    fun unregisteredCallbackHearsNoLogSwitchUntilRegisteredAgain() {
        val games = installGamesApp(app)
        send()
        // After unregistering, switchLog reaches no SDK callback, so SignalTree stays off until
        // the callback is registered again.
        runOnMain { SignalSdk.unregisterAssistantCallback() }
        games.switchLog(true, true)
        assertFalse(SignalTree.isLogOn)
        runOnMain { SignalSdk.registerAssistantCallback() }
        games.switchLog(true, true)
        assertTrue(SignalTree.isLogOn)
    }

    @Test
    fun releaseUnregistersAndUnbindsButDoesNothingWhenUnbound() {
        val games = installGamesApp(app)
        runOnMain { SignalSdk.release() }
        // A release before any bind starts and unbinds nothing.
        assertTrue(host.allStartedServices.isEmpty())
        send()
        runOnMain { SignalSdk.release() }
        games.switchLog(true, false)
        assertFalse(SignalTree.isLogOn)
        assertFalse(SignalSdk.isBind)
        // The second release unregistered the callback and unbound the one connection exactly
        // once.
        assertEquals(listOf(SignalSdk.con), host.unboundServiceConnections)
    }

    @Test
    fun bindGameServiceBindsOnceAndAgainAfterDisconnectAndReleaseStillUnbinds() {
        installGamesApp(app)
        SignalSdk.unbindService()
        // Unbinding before any bind unbinds nothing.
        assertTrue(host.unboundServiceConnections.isEmpty())
        SignalSdk.bindGameService()
        // Delivers the connection, so the next bindGameService starts no second bind.
        shadowOf(Looper.getMainLooper()).idle()
        SignalSdk.bindGameService()
        assertEquals(1, host.allStartedServices.size)
        // After a disconnect, bindGameService binds again, giving two bind intents.
        SignalSdk.con.onServiceDisconnected(GAMES_SERVICE)
        SignalSdk.bindGameService()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, host.allStartedServices.size)
        SignalSdk.con.onServiceDisconnected(GAMES_SERVICE)
        runOnMain { SignalSdk.release() }
        assertFalse(SignalSdk.isBind)
        // Even after a disconnect, release still unbinds the connection once.
        assertEquals(listOf(SignalSdk.con), host.unboundServiceConnections)
    }

    @Test
    fun dockServiceIsStartedAndStopped() {
        SignalSdk.startGameDockerService()
        SignalSdk.stopGameDockerService()
        // Start and stop intents must carry the same component, action and extras, state 1
        // included.
        for (intent in listOf(host.nextStartedService, host.nextStoppedService)) {
            assertEquals(ComponentName("com.oplus.games", "com.oplus.games.gamedock.GameDockService"), intent.component)
            assertEquals("oplus.intent.action.GameDockService", intent.action)
            assertEquals(app.packageName, intent.getStringExtra("package_name"))
            assertEquals(1, intent.getIntExtra("state", 0))
        }
    }

    private companion object {
        const val GAME = "com.example.game"
        /**
         * Differs from the second send's "{}", so the received order can be checked.
         */
        const val JSON = """{"fps":60}"""
    }
}
