/*
 * A singleton client that binds to a service in another package over AIDL, forwards game info to
 * it and registers a callback that refreshes log state. Public suspend calls go through
 * initSupport and checkConnection: when not bound, the caller's continuation is queued in
 * continuations and bindGameService starts a bind, then onServiceConnected resumes every queued
 * waiter, or a five-second timeout gives up. isBind, hasBinding and iService are shared state set
 * by the connection callbacks and cleared by unbindService. Only sendGameInfo calls init, which
 * hands the context to SignalEnvironment, whose appContext the binding code reads.
 */
package com.oplus.signal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.oplus.log.SignalLog
import com.oplus.log.SignalTree
import com.oplus.signal.export.IAssistantCallback
import com.oplus.signal.export.ISignalInterface
import com.oplus.signal.util.runCatch
import com.oplus.signal.util.yes
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object SignalSdk {
    const val TAG = "SignalSdk"

    private const val targetPkg = "com.oplus.games"
    private const val serviceComponent = "com.oplus.signal.SignalService"
    private const val action = "android.intent.action.SignalSdk"
    private const val KEY_PKG = "package_name"
    private const val KEY_CLIENT_VERSION = "aidl_version"
    private const val VALUE_CLIENT_VERSION = 1
    private const val IPC_TIME_OUT = 5000L

    /**
     * Null until initSupport first decides; once false, every checkConnection returns null at
     * once.
     */
    private var isSupport: Boolean? = null

    /**
     * True only after onServiceConnected has set iService and registered the callback without
     * throwing; cleared on disconnect or unbind.
     */
    @Volatile
    internal var isBind = false
        private set

    // Held from bindService until unbindService, also while the service is disconnected.
    @Volatile
    private var hasBinding = false

    /**
     * Read from the service, falling back to 1 when iService is null; here it is only logged.
     */
    private var serverVersionCode: Int = 0

    internal var iService: ISignalInterface? = null
        private set

    @Volatile
    private var hasInit = false

    /**
     * Coroutines suspended in checkConnection waiting for a connection; a copy-on-write list lets
     * onServiceConnected iterate while other threads add.
     */
    internal val continuations = CopyOnWriteArrayList<CancellableContinuation<Unit?>>()

    internal val con = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // If any step throws, isBind stays false, though iService may already be set.
            val result = kotlin.runCatching {
                iService = ISignalInterface.Stub.asInterface(service)
                serverVersionCode = iService?.serverVersionCode ?: 1
                iService?.registerAssistantCallback(assistantCallback)
                isBind = true
            }
            SignalLog.i(TAG, "onServiceConnected $result, serverVersionCode: $serverVersionCode")
            for (continuation in continuations) {
                continuation.isActive.yes {
                    // Waiters resume with Unit on success and null on failure, so none waits out
                    // the timeout; checkConnection then tells the cases apart by isBind.
                    continuation.resumeWith(if (result.isSuccess) result else Result.success(null))
                }
            }
            // Emptied so a later reconnect does not resume waiters that already finished.
            continuations.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            SignalLog.i(TAG, "onServiceDisconnected")
            isBind = false
            iService = null
        }
    }

    /**
     * Binder stub the service calls back on; it only forwards the two log flags to SignalTree.
     */
    private val assistantCallback = object : IAssistantCallback.Stub() {
        override fun onLogStateChange(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
            Log.i(TAG, "onLogStateChange isQELogOn: $isQELogOn, isQELogOnMTK: $isQELogOnMTK")
            SignalTree.refreshLog(isQELogOn, isQELogOnMTK)
        }
    }

    private fun init(context: Context) {
        if (!hasInit) {
            SignalEnvironment.setAppContext(context)
            SignalLog.initLog(context.packageName)
            hasInit = true
        }
    }

    fun bindGameService() {
        Log.d(TAG, "bindGameService isBind: $isBind")
        if (isBind) {
            return
        }
        val intent = Intent()
        intent.component = ComponentName(targetPkg, serviceComponent)
        intent.action = action
        val bundle = Bundle()
        // An empty package name is sent when no app context is set.
        bundle.putString(KEY_PKG, SignalEnvironment.appContext?.packageName ?: "")
        bundle.putInt(KEY_CLIENT_VERSION, VALUE_CLIENT_VERSION)
        intent.putExtras(bundle)
        // runCatching wraps the bindService result or its exception into a Result, used only for
        // the log.
        val score = runCatching { SignalEnvironment.appContext?.bindService(intent, con, Context.BIND_AUTO_CREATE)?.also { hasBinding = true } }
        SignalLog.i(TAG, "bindGameService score: $score")
    }

    fun unbindService() {
        SignalLog.i(TAG, "unbindService isBind: $isBind")
        // Unbinding only while a binding is held; on success all connection state is cleared
        // together.
        if (hasBinding) {
            runCatch(TAG, "unbindService") {
                SignalEnvironment.appContext?.unbindService(con)
                hasBinding = false
                isBind = false
                iService = null
            }
        }
    }

    /**
     * Runs [doOnBind] once the service is bound, binding it first and waiting
     * up to [IPC_TIME_OUT] if needed. Returns null when unsupported or on timeout.
     */
    private suspend fun <T> checkConnection(doOnBind: () -> T?): T? {
        SignalLog.i(TAG, "constructConnection isBind: $isBind")

        if (isSupport == false) {
            SignalLog.w(TAG, "checkConnection isSupport is false!")
            return null
        }

        if (isBind) {
            return tryDoOnBind(doOnBind)
        }

        // If onServiceConnected does not resume within 5000 ms, withTimeoutOrNull cancels the wait
        // and yields null; the cancelled continuation is inactive, so a late connect skips it.
        val score = withTimeoutOrNull(IPC_TIME_OUT) {
            suspendCancellableCoroutine<Unit?> {
                continuations.add(it)
                bindGameService()
            }
        }
        SignalLog.i(TAG, "constructConnection score: $score, isBind: $isBind")

        // Example: the bind fails in onServiceConnected, the waiter resumes with null and isBind
        // is false, so this returns null; a successful connect gives Unit and the action runs.
        if (score == null && !isBind) {
            SignalLog.e(TAG, "bind game signal service timeout!")
            return null
        }
        return tryDoOnBind(doOnBind)
    }

    /**
     * Any exception from the remote call is logged and turned into null, so callers never see it.
     */
    private fun <T> tryDoOnBind(doOnBind: () -> T?): T? {
        return try {
            doOnBind()
        } catch (e: Exception) {
            SignalLog.e(TAG, "constructConnection tryDoOnBind error.", e)
            null
        }
    }

    /**
     * send game info to the game signal service
     *
     * @param context Context
     * @param gamePkg String
     * @param json String
     */
    suspend fun sendGameInfo(context: Context, gamePkg: String, json: String) {
        SignalLog.i(TAG, "sendGameInfo $gamePkg, json: $json")

        init(context)

        // The returned flag is ignored; checkConnection reads the cached isSupport itself.
        initSupport()

        checkConnection { iService?.sendGameInfo(gamePkg, json) }
    }

    suspend fun release() {
        SignalLog.i(TAG, "release isBind: $isBind")
        // Returning early keeps unregisterAssistantCallback from starting a new bind just to
        // unregister; a binding still held after a disconnect or failed setup is let go.
        if (!isBind) {
            unbindService()
            return
        }
        // Unregister first, while the binder is still usable, then drop the binding.
        unregisterAssistantCallback()
        unbindService()
    }

    suspend fun registerAssistantCallback() {
        checkConnection { iService?.registerAssistantCallback(assistantCallback) }
    }

    suspend fun unregisterAssistantCallback() {
        checkConnection { iService?.unregisterAssistantCallback(assistantCallback) }
    }

    fun startGameDockerService() {
        Log.d(TAG, "startGameDockerService")
        // Same target package, but a different service, started rather than bound, with a state
        // extra of 1.
        val serviceComponent = "com.oplus.games.gamedock.GameDockService"
        val action = "oplus.intent.action.GameDockService"
        val intent = Intent()
        intent.component = ComponentName(targetPkg, serviceComponent)
        intent.action = action
        val bundle = Bundle()
        bundle.putString(KEY_PKG, SignalEnvironment.appContext?.packageName ?: "")
        bundle.putInt("state", 1)
        intent.putExtras(bundle)
        val score = runCatching { SignalEnvironment.appContext?.startService(intent) }
        SignalLog.i(TAG, "bindGameService score: $score")
    }

    /**
     * Builds the same intent as startGameDockerService and passes it to stopService.
     */
    fun stopGameDockerService() {
        Log.d(TAG, "stopGameDockerService")
        val serviceComponent = "com.oplus.games.gamedock.GameDockService"
        val action = "oplus.intent.action.GameDockService"
        val intent = Intent()
        intent.component = ComponentName(targetPkg, serviceComponent)
        intent.action = action
        val bundle = Bundle()
        bundle.putString(KEY_PKG, SignalEnvironment.appContext?.packageName ?: "")
        bundle.putInt("state", 1)
        intent.putExtras(bundle)
        val score = runCatching { SignalEnvironment.appContext?.stopService(intent) }
        SignalLog.i(TAG, "bindGameService score: $score")
    }

    @Suppress("TooGenericExceptionCaught")
    private fun isInstallAssApk(context: Context?): Boolean {
        try {
            // getPackageInfo throws when the package is missing, which the catch turns into false.
            return context?.packageManager?.getPackageInfo(targetPkg, 0) != null
        } catch (e: Exception) {
            SignalLog.e(TAG, "isInstallAccApk Exception:$e")
        }
        return false
    }

    private suspend fun initSupport(): Boolean {
        if (isSupport != null) {
            return isSupport == true
        }

        val isInstallAssApk = isInstallAssApk(SignalEnvironment.appContext)

        // isSupport is still null here, so the inner checkConnection does not short-circuit; it
        // yields true once bound, or null on timeout, which leaves isSupport null and makes the
        // next call try again.
        isSupport = if (!isInstallAssApk) {
            false
        } else {
            checkConnection { iService != null }
        }
        SignalLog.i(TAG, "isSupport $isSupport, installAssApk: $isInstallAssApk")
        // Null (timed out) counts as supported here, since the check is retried later.
        return isSupport ?: true
    }
}
