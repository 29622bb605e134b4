/*
 * Runs one background thread that serves every registered GLStateHolder. addHolder and
 * removeHolder change the shared lists under lock and notify it. The thread loop then wakes,
 * releases the contexts of removed holders, and draws the holders that are due. The thread starts
 * on the first addHolder and ends once no holders remain and none await release.
 */
package com.tencent.xcast

import android.util.Log

/**
 * The one render thread shared by every GLStateHolder. It starts with the first holder and ends
 * when the last one goes. All holder state is guarded by lock.
 */
internal object GLThread {
    private const val TAG = "GLThread"

    var LOG_PAUSE_RESUME = false
    var LOG_SURFACE = false
    var LOG_THREADS = false
    var LOG_RENDERER = false
    var LOG_RENDERER_DRAW_FRAME = false

    val lock = Object()

    @Volatile
    var exited = true
        private set

    private val holders = ArrayList<GLStateHolder>()
    private val removed = ArrayList<GLStateHolder>()
    private var thread: Thread? = null

    fun addHolder(holder: GLStateHolder) {
        synchronized(lock) {
            // Re-adding a holder that is still waiting for release cancels that release, and the
            // contains check keeps the list free of duplicates.
            removed.remove(holder)
            if (!holders.contains(holder)) {
                holders.add(holder)
            }
            if (thread == null) {
                exited = false
                thread = Thread({ guardedRun() }, "GLThread").apply { start() }
            }
            lock.notifyAll()
        }
    }

    /**
     * The holder's context is released on this thread, where it was made current.
     */
    fun removeHolder(holder: GLStateHolder) {
        synchronized(lock) {
            // Only a registered holder is queued for release, so a second removeHolder for the
            // same holder does nothing.
            if (holders.remove(holder)) {
                removed.add(holder)
            }
            lock.notifyAll()
        }
    }

    fun isInGLThread(): Boolean {
        return Thread.currentThread() === thread
    }

    private fun guardedRun() {
        if (LOG_THREADS) {
            Log.i(TAG, "start.tid.${Thread.currentThread().id}")
        }
        try {
            run()
        } finally {
            synchronized(lock) {
                // If run's exit already cleared thread and addHolder has since started another,
                // this check leaves the newer thread alone; if run threw instead, it resets the
                // state here.
                if (thread === Thread.currentThread()) {
                    thread = null
                    exited = true
                }
                lock.notifyAll()
            }
            if (LOG_THREADS) {
                Log.i(TAG, "exit.tid.${Thread.currentThread().id}")
            }
        }
    }

    private fun run() {
        val drawing = ArrayList<GLStateHolder>()
        val releasing = ArrayList<GLStateHolder>()
        while (true) {
            drawing.clear()
            releasing.clear()
            synchronized(lock) {
                while (true) {
                    releasing.addAll(removed)
                    removed.clear()
                    // Pending releases are handled alone in a pass, before any drawing, so a
                    // removed last holder is released before the empty check below ends the
                    // thread.
                    if (releasing.isNotEmpty()) {
                        break
                    }
                    if (holders.isEmpty()) {
                        thread = null
                        exited = true
                        lock.notifyAll()
                        return
                    }
                    for (holder in holders) {
                        // A holder is drawn this pass only when handleFlags returns false, and
                        // handleFlags is called while lock is held.
                        if (!holder.handleFlags()) {
                            drawing.add(holder)
                        }
                    }
                    if (drawing.isNotEmpty()) {
                        break
                    }
                    // Gives up lock until addHolder or removeHolder notifies, then checks
                    // everything again.
                    lock.wait()
                }
            }
            // Release and draw run outside lock, so other threads can add or remove holders in the
            // meantime.
            for (holder in releasing) {
                holder.releaseContext()
            }
            for (holder in drawing) {
                holder.performDraw()
            }
        }
    }
}
