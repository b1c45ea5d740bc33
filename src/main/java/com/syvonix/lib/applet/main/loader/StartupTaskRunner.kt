/*
 * Runs an applet's startup in two stages on a background pool. A pre task fetches the applet
 * record. Then the framework task and the package task run in parallel on that record. After both
 * finish, one combined outcome is posted to the main thread: success or a single error. Each task
 * also posts its own onSuccess or onError to the main thread independently. All three tasks must
 * be set with the with* builder calls before start, and they are cleared after each run.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @description 启动任务执行类，先执行前置任务，再并行获取框架包和小程序包信息
 */
internal class StartupTaskRunner {

    /**
     * Each run takes up to three pool threads: the outer one blocks on the latch while two inner
     * threads load.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private var preTask: LoadTask<Unit, FinApplet, ApiError>? = null
    private var frameworkTask: LoadTask<FinApplet, FrameworkInfo, ApiError>? = null
    private var appletTask: PackageLoadTask? = null

    fun withPreTask(task: LoadTask<Unit, FinApplet, ApiError>) = apply { preTask = task }

    fun withFrameworkTask(task: LoadTask<FinApplet, FrameworkInfo, ApiError>) = apply { frameworkTask = task }

    fun withAppletTask(task: PackageLoadTask) = apply { appletTask = task }

    fun start(listener: StartupListener) {
        // The check runs on the caller's thread, so the IllegalStateException reaches the caller,
        // not the pool.
        if (preTask != null && frameworkTask != null && appletTask != null) {
            executor.execute {
                // If the pre task yields no data, the onSuccess block is skipped. The listener
                // then gets no callback and the tasks stay set; only the pre task's own onError is
                // posted.
                val cget = preTask?.execute(Unit)
                cget?.onSuccess { applet ->
                    val latch = CountDownLatch(2)
                    var frameworkResult: LoadResult<FrameworkInfo, ApiError>? = null
                    var appletResult: LoadResult<MiniAppStats, ApiError>? = null
                    executor.execute {
                        try {
                            frameworkResult = frameworkTask?.execute(applet)
                        } catch (e: Throwable) {
                            // A thrown exception becomes a failure result, with its message (or ""
                            // when it has none) used for both ApiError fields.
                            frameworkResult = LoadResult(
                                null,
                                ApiError(
                                    e.localizedMessage ?: "",
                                    e.localizedMessage ?: ""
                                )
                            )
                        } finally {
                            latch.countDown()
                        }
                    }
                    executor.execute {
                        try {
                            appletResult = appletTask?.execute(applet)
                        } catch (e: Throwable) {
                            appletResult = LoadResult(
                                null,
                                ApiError.withError(e.localizedMessage ?: "")
                            )
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await()
                    // Each result is written before countDown, and countDown happens-before the
                    // return from await, so the posted block sees both results.
                    MainHandler.get().post {
                        // Both results must have data for success. Otherwise a framework failure
                        // is reported even if the package also failed; only one error callback
                        // fires per run.
                        if (frameworkResult?.hasData() == true && appletResult?.hasData() == true) {
                            listener.onSuccess(
                                applet,
                                frameworkResult!!.data!!,
                                appletResult!!.data!!
                            )
                        } else if (frameworkResult?.isFailure() == true) {
                            listener.onFrameworkError(frameworkResult?.error ?: ApiError("", ""))
                        } else if (appletResult?.isFailure() == true) {
                            listener.onAppletError(appletResult!!.error ?: ApiError("", ""))
                        }
                        // Clearing the tasks means another start throws unless all three are set
                        // again.
                        preTask = null
                        frameworkTask = null
                        appletTask = null
                    }
                }
            }
        } else {
            throw IllegalStateException("You must call setPreGetAppletInfoTask, setGetFrameworkTask and setGetAppletTask before start")
        }
    }

    interface StartupListener {

        /**
         * Called on the main thread with the applet from the pre task and both parallel results.
         */
        fun onSuccess(
            applet: FinApplet,
            frameworkInfo: FrameworkInfo,
            miniAppStats: MiniAppStats
        )

        fun onFrameworkError(error: ApiError)

        fun onAppletError(error: ApiError)

    }

    abstract class LoadTask<P, R, E> {

        /**
         * load runs on the calling thread; the task's own callback is posted to the main thread,
         * and the result is still returned to the runner. When data is null, error is dereferenced
         * with !!.
         */
        fun execute(params: P): LoadResult<R, E> {
            val result = load(params)
            if (result.hasData()) {
                MainHandler.get().post { onSuccess(result.data!!) }
            } else {
                MainHandler.get().post { onError(result.error!!) }
            }
            return result
        }

        abstract fun load(params: P): LoadResult<R, E>

        abstract fun onSuccess(result: R)

        abstract fun onError(error: E)

    }

    abstract class PackageLoadTask : LoadTask<FinApplet, MiniAppStats, ApiError>() {
        /**
         * Without packages, the file is loaded first. onResult is then posted with the success
         * flag and the error message, or "" when none. The file is wrapped as MiniAppStats with
         * isSubPackaged set to false.
         */
        override fun load(params: FinApplet): LoadResult<MiniAppStats, ApiError> {
            // With packages, this succeeds with isSubPackaged true and no file, and
            // loadPackageFile is never called.
            return if (!params.packages.isNullOrEmpty()) {
                LoadResult(MiniAppStats(isSubPackaged = true, file = null), null)
            } else {
                val fileResult = loadPackageFile(params)
                MainHandler.get()
                    .post { onResult(params, fileResult.hasData(), fileResult.error?.errorMsg ?: "") }
                if (fileResult.hasData()) {
                    LoadResult(MiniAppStats(false, fileResult.data), null)
                } else {
                    LoadResult(null, fileResult.error)
                }
            }
        }

        abstract fun loadPackageFile(params: FinApplet): LoadResult<File, ApiError>

        abstract fun onResult(params: FinApplet, isSuccess: Boolean, errorMsg: String)

    }

    /**
     * @param isSubPackaged 小程序有分包信息时为 true
     * @param file 小程序包文件
     */
    data class MiniAppStats(
        val isSubPackaged: Boolean,
        val file: File?,
    )

}
