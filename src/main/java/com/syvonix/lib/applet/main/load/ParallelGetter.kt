/*
 * Loads an applet in two phases on a background pool: it first fetches the applet info, then
 * fetches the framework and gets the applet package at the same time, and reports the combined
 * outcome to a Listener on the main thread. The three tasks are supplied through chained setters
 * before start is called. The applet info from the first phase is passed to both second-phase
 * tasks. A latch joins the two parallel results before the listener is called.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.ext.screen.replaceApplet as withAppletText
import com.syvonix.lib.applet.utils.ThreadUtils
import com.syvonix.lib.applet.main.AppletHolder
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * Each getter needs all three setters called before start, or start throws IllegalStateException.
 */
internal class ParallelGetter {

    companion object

    /**
     * isSubPackaged is true with a null file when the applet declares packages; otherwise file
     * holds the downloaded package.
     */
    data class AppletStats(val isSubPackaged: Boolean, val file: File?)

    /**
     * The outer job blocks on the latch while the two inner jobs run, so the pool must be able to
     * start extra threads; a cached pool creates them on demand.
     */
    private val executor = Executors.newCachedThreadPool()

    private lateinit var getAppletInfoTask: Task<Unit, FinApplet, ApiError>
    private lateinit var getFrameworkTask: Task<FinApplet, FrameworkInfo, ApiError>
    private lateinit var downloadAppletTask: AppletDownloadTask

    private fun appletError(): ApiError {
        // The message is passed through withAppletText with the configured applet text before it
        // is used as both fields of the error.
        val message = "获取小程序失败".withAppletText(AppletHolder.AppRuntime.getConfig().appletText)
        return ApiError(message, message)
    }

    private fun frameworkError(): ApiError {
        val message = "获取基础库失败"
        return ApiError(message, message)
    }

    /**
     * Each setter returns this so the three calls can be chained before start.
     */
    fun setAppletInfoTask(task: Task<Unit, FinApplet, ApiError>): ParallelGetter {
        this.getAppletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: Task<FinApplet, FrameworkInfo, ApiError>): ParallelGetter {
        this.getFrameworkTask = task
        return this
    }

    fun setDownloadAppletTask(task: AppletDownloadTask): ParallelGetter {
        this.downloadAppletTask = task
        return this
    }

    fun start(listener: Listener) {
        if (!this::getAppletInfoTask.isInitialized || !this::getFrameworkTask.isInitialized || !this::downloadAppletTask.isInitialized) throw IllegalStateException("You must call setGetAppletInfoTask, setGetFrameworkTask and setDownloadAppletTask before start")
        FinAppTrace.d("ParallelGetter","getAppletInfoTask before execute")
        executor.execute {
            FinAppTrace.d("ParallelGetter","getAppletInfoTask execute")
            // The rest runs only when the info fetch has data; on failure, start posts nothing to
            // the listener and only the task's own onError is posted.
            getAppletInfoTask.execute(Unit).onSuccess { applet ->
                FinAppTrace.d("ParallelGetter","getAppletInfoTask execute success")
                // The count of 2 matches the two jobs below, and each job counts down in finally,
                // so await returns even when a task throws.
                val cd = CountDownLatch(2)
                var frameworkRet: ResultWrapper<FrameworkInfo, ApiError>? = null
                var downloadRet: ResultWrapper<AppletStats, ApiError>? = null
                FinAppTrace.d("ParallelGetter","getFrameworkTask before execute")
                executor.execute {
                    try {
                        frameworkRet = getFrameworkTask.execute(applet)
                        FinAppTrace.d("ParallelGetter","getFrameworkTask execute result $frameworkRet")
                    } catch (t: Throwable) {
                        // A thrown Throwable becomes an error-only result whose message is used
                        // twice, falling back to an empty string.
                        frameworkRet = ResultWrapper(null, ApiError(t.localizedMessage ?: "", t.localizedMessage
                                ?: ""))
                        FinAppTrace.d("ParallelGetter","getFrameworkTask execute Throwable $frameworkRet")
                    } finally {
                        FinAppTrace.d("ParallelGetter","getFrameworkTask execute cd.countDown()")
                        cd.countDown()
                    }
                }

                FinAppTrace.d("ParallelGetter","downloadAppletTask before execute")
                executor.execute {
                    try {
                        downloadRet = downloadAppletTask.execute(applet)
                        FinAppTrace.d("ParallelGetter","downloadAppletTask execute result $downloadRet")
                    } catch (t: Throwable) {
                        downloadRet = ResultWrapper(null, ApiError.withError(t.localizedMessage ?: ""))
                        FinAppTrace.d("ParallelGetter","downloadAppletTask execute Throwable $downloadRet")
                    } finally {
                        FinAppTrace.d("ParallelGetter","downloadAppletTask execute cd.countDown()")
                        cd.countDown()
                    }
                }
                cd.await()
                FinAppTrace.d("ParallelGetter","await $frameworkRet, $downloadRet")
                // Because countDown happens-before the return of await, both results are visible
                // here; the listener then runs on the main thread.
                ThreadUtils.getMainHandler().post {
                    // Exactly one callback fires: both with data gives onSuccess, only download
                    // gives onFrameworkError, only framework gives onDownloadError, and neither
                    // gives onFrameworkError.
                    val frameworkHasData = frameworkRet?.hasData() ?: false
                    val downloadHasData = downloadRet?.hasData() ?: false
                    if (frameworkHasData && downloadHasData) {
                        listener.onSuccess(applet, frameworkRet!!.data!!, downloadRet!!.data!!)
                    } else if (downloadHasData) {
                        listener.onFrameworkError(frameworkRet?.error ?: frameworkError())
                    } else if (frameworkHasData) {
                        listener.onDownloadError(downloadRet?.error ?: appletError())
                    } else {
                        listener.onFrameworkError(frameworkRet?.error ?: frameworkError())
                    }
                }
            }
        }
    }

    /**
     * Subclasses implement fetch, which execute calls on the calling thread.
     */
    abstract class Task<P, R, E> {
        abstract fun fetch(params: P): ResultWrapper<R, E>

        abstract fun onSuccess(result: R)

        abstract fun onError(error: E)

        /**
         * execute returns the fetch result unchanged and posts onSuccess or onError to the main
         * thread; a result without data must carry a non-null error, or error!! throws there.
         */
        fun execute(params: P): ResultWrapper<R, E> {
            return fetch(params)
                    .apply {
                        if (hasData()) {
                            ThreadUtils.getMainHandler().post {
                                onSuccess(data!!)
                            }
                        } else {
                            ThreadUtils.getMainHandler().post {
                                onError(error!!)
                            }
                        }
                    }
        }
    }

    abstract class AppletDownloadTask : Task<FinApplet, AppletStats, ApiError>() {
        override fun fetch(params: FinApplet): ResultWrapper<AppletStats, ApiError> {
            // A non-empty package list returns a sub-packaged result at once, with no download and
            // no onDownloadFinished call.
            return when {
                // an applet with a package list is sub-packaged
                !params.packages.isNullOrEmpty() -> ResultWrapper(AppletStats(true, null), null)
                else -> {
                    val ret = download(params)
                    ThreadUtils.getMainHandler().post {
                        // onDownloadFinished is posted for every download attempt, with an empty
                        // string when there is no error.
                        onDownloadFinished(params, ret.hasData(), ret.error?.errorMsg ?: "")
                    }
                    // The downloaded File is wrapped as a non-sub-packaged AppletStats, and a
                    // failure keeps the download's own error.
                    if (ret.hasData()) ResultWrapper(AppletStats(false, ret.data), null) else ResultWrapper(null, ret.error)
                }
            }
        }

        abstract fun download(params: FinApplet): ResultWrapper<File, ApiError>

        abstract fun onDownloadFinished(params: FinApplet, isSuccess: Boolean, error: String)
    }

    /**
     * All callbacks are posted to the main thread.
     */
    interface Listener {

        fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo, appletStats: AppletStats)

        fun onFrameworkError(error: ApiError)

        fun onDownloadError(error: ApiError)
    }
}
