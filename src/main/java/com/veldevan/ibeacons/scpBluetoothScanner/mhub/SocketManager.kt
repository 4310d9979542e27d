/*
 * Keeps one TCP socket open to a server whose host and port come from app resources, but only
 * while the contract reports an mhub connected, the network is online and Bluetooth is enabled.
 * open() starts two threads on first use, and each runnable then re-posts itself to the given
 * Handler every two seconds. The state runnable checks the socket's health, delivers received
 * bytes to the contract, and opens or closes the socket. The client runnable starts a coroutine
 * loop that reads into queueRx and drains queueTx, which send() fills. Failures close the socket
 * and start a ten-second cool-down timer, which calls open() again unless closeConnection() has
 * run; socket, streams, queues and flags are shared across the handler thread and coroutines.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.util.NetworkUtil
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The contract receives every connect, disconnect, failure and received-data callback; the handler
 * runs both polling runnables after their first pass; the context serves network checks and
 * resource lookups.
 */
class SocketManager(private val socketConnectionChanges: SocketConnectionChangesContract, private val handler: Handler, private val context: Context) {

    /**
     * socket, input and output are set together in open() and nulled together in close(); the
     * client runnable runs its loop only when all three are non-null.
     */
    var socket: Socket? = null
    var input: InputStream? = null
    var output: OutputStream? = null

    /**
     * Becomes true on the timer's first tick and false in onFinish, so the client runnable does
     * not restart the timer on every two-second pass during a cool-down.
     */
    private var isCoolDownTimerRunning = false
    /**
     * Set by open() once an mhub is connected and cleared only by closeConnection(); it decides
     * whether a failure starts the cool-down and whether its end reopens the socket.
     */
    private var socketConnectionRequired = false

    /**
     * clientMutex admits one read/write loop at a time; socketStateMutex makes overlapping
     * health-check coroutines run one after another.
     */
    private val clientMutex: Mutex = Mutex()
    private val socketStateMutex: Mutex = Mutex()

    private var socketStateChangesThread: Thread? = null
    private var clientThread: Thread? = null
    /**
     * Guards socket creation in open(); lockSocket() sets it atomically, and every exit path of
     * the opening coroutine resets it.
     */
    @Volatile
    private var socketLocked = false

    /**
     * Records the server host once a socket is created and is emptied by close(); the state
     * runnable opens a new socket only while this list is empty.
     */
    private var openedSockets: ArrayList<String> = ArrayList()

    /**
     * Set by initRunnables() and cleared by close(); once it is false both runnables stop
     * re-posting themselves, so polling halts until the next open().
     */
    private var runnableInitialized = false

    /**
     * Chunks read from the socket wait here until the state runnable hands them out one per pass;
     * concurrent queues are used because coroutines and the handler thread touch them at the same
     * time.
     */
    private var queueRx: Queue<ByteArray> = ConcurrentLinkedQueue()
    private var queueTx: Queue<ByteArray> = ConcurrentLinkedQueue()

    /**
     * Updated whenever any bytes arrive and reset by close(), so a new socket gets the full
     * five-minute window before socketNotResponding() reports it.
     */
    private var lastAcknowledgementReceivedFromMProfiler = System.currentTimeMillis()

    /**
     * Runs for 10 s and ticks every 1 s; it starts after a failure and is cancelled by close() and
     * clear().
     */
    private var coolDownTimer = object : CountDownTimer(10000, 1000) {
        override fun onFinish() {
            Timber.i("Cool-down timer ended!")
            isCoolDownTimerRunning = false

            // The reopen happens only if closeConnection() has not cleared the requirement in the
            // meantime.
            if (socketConnectionRequired) {
                open()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            if (!isCoolDownTimerRunning) {
                isCoolDownTimerRunning = true
            }
        }
    }

    private val socketStateChangesRunnable: Runnable = object : Runnable {
        override fun run() {

            // A missing adapter counts as disabled; in that case run() returns without re-posting,
            // and this polling loop stops for good.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val bluetoothAvailable = bluetoothAdapter?.isEnabled ?: false

            if (runnableInitialized && bluetoothAvailable) {
                // The work runs in a coroutine while the re-post below happens at once, so a slow
                // pass waits on the mutex instead of blocking the handler.
                GlobalScope.launch {
                    socketStateMutex.withLock {
                        if (NetworkUtil.isOnline(context)) {
                            // Make sure that there's an open socket, if there isn't - open new one
                            if (isConnected()) {
                                // Only one queued chunk is handed out per pass: three chunks
                                // waiting in queueRx take three passes, about 6 s.
                                receiveServerAcks()?.let { acks ->
                                    socketConnectionChanges.onSocketWriteResponse(acks)
                                }

                                // Socket is connected, but let's judge socket health
                                if (socketNotResponding()) {
                                    Timber.i("Haven't received ACK from Server side for more than 5 minutes - manually close the socket!")
                                    close()
                                }
                            } else {
                                // A socket is opened only when none is recorded, so a pass never
                                // stacks a second socket on top of one that is already recorded.
                                if (openedSockets.isEmpty()) {
                                    open()
                                } else {
                                    Timber.i("Not opening another socket. There's at least one socket opened. Use that!")
                                }
                            }
                        } else {
                            // Losing the network tears down the socket; after close() the
                            // runnables stop re-posting until open() runs again.
                            Timber.i("Trying to open socket. No network connection - abort!")
                            close()
                        }
                    }
                }

                // The first run happens on the thread started by initRunnables(); later passes run
                // on the handler's thread every 2 s for as long as the conditions above hold.
                handler.postDelayed(this, TWO_SECONDS_THRESHOLD)
            }
        }
    }

    private val clientThreadRunnable: Runnable = object : Runnable {
        override fun run() {

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val bluetoothAvailable = bluetoothAdapter?.isEnabled ?: false

            if (runnableInitialized && bluetoothAvailable) {
                if (socket != null && !socket!!.isClosed && input != null && output != null) {
                    try {
                        // onRun() only launches a coroutine and returns; the catches below
                        // interrupt the current thread and call onCooldown(), which closes the
                        // socket and starts the timer if a connection is still required.
                        onRun()
                    } catch (e: java.net.UnknownHostException) {
                        e.printStackTrace()
                        Timber.i("Socket Exception Error 0: ${e.message}")
                        Thread.currentThread().interrupt()
                        onCooldown()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        Timber.i("Socket Exception Error 0: ${e.message}")
                        Thread.currentThread().interrupt()
                        onCooldown()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Timber.i("Socket Exception Error 1: ${e.message}")
                        Thread.currentThread().interrupt()
                        onCooldown()
                    } catch (e: NullPointerException) {
                        Timber.i("Socket Exception Error 2: ${e.message}")
                        Thread.currentThread().interrupt()
                        onCooldown()
                    }
                } else {
                    // When the streams are missing and no cool-down is ticking, the runnable
                    // closes whatever is left and, if a connection is required, starts the 10 s
                    // timer so the socket reopens later.
                    if (!isCoolDownTimerRunning) {
                        Timber.i("Socket, input or output is not init yet")
                        close()
                        if (socketConnectionRequired) {
                            coolDownTimer.start()
                        }
                    }
                }

                handler.postDelayed(this, TWO_SECONDS_THRESHOLD)
            }
        }

        // A single launched loop serves both directions: it polls available() instead of blocking
        // on read(), so it can drain the send queue between reads.
        private fun onRun() {
            GlobalScope.launch {
                // onRun is launched on every 2-s pass. Later launches return at once while the
                // mutex is held, so only one read/write loop touches the streams at a time.
                if (clientMutex.tryLock()) try {
                    try {
                        while (!Thread.currentThread().isInterrupted) {
                            if (NetworkUtil.isOnline(context)) {
                                // Read mode:
                                val available = input?.available() ?: 0

                                // The buffer is sized to the bytes already available; each
                                // non-empty read counts as an acknowledgement from the server.
                                if (available > 0) {
                                    val buffer = ByteArray(available)
                                    input!!.read(buffer)

                                    queueRx.add(buffer)

                                    // Server is on
                                    lastAcknowledgementReceivedFromMProfiler = System.currentTimeMillis()
                                    Timber.i("Received ACK from server: $available")
                                }

                                if (output != null && !queueTx.isEmpty()) {
                                    // Write mode:
                                    do {
                                        if (socket?.isConnected == true && NetworkUtil.isOnline(context) && queueTx.peek() != null) {
                                            val txBytes = queueTx.peek() as? ByteArray
                                            Timber.i("Bytes sent to server: ${txBytes?.size}")
                                            // The head is removed only after the checks pass.
                                            // send() may add to this queue from other threads
                                            // while it drains, and the loop keeps going until the
                                            // queue is empty or the socket or network is lost.
                                            output?.write(queueTx.remove())
                                        } else {
                                            Timber.i("We have data to send, but socket has been closed / network has been lost")
                                            break
                                        }
                                    } while (queueTx.size > 0)

                                    // A flush happens once per drained batch, not once per queued
                                    // array.
                                    output?.flush()
                                }
                            }
                        }
                    } catch (e: SocketException) {
                        // A socket or stream failure ends the loop, closes the socket and starts
                        // the cool-down; the finally block still releases the mutex.
                        Timber.i("Socket SocketException: ${e.message}")
                        onCooldown()
                    } catch (e: IOException) {
                        Timber.i("Socket IOException: ${e.message}")
                        onCooldown()
                    }
                } finally {
                    // Releasing the mutex lets a later two-second pass start a new loop once the
                    // socket is reopened.
                    clientMutex.unlock()
                }
            }
        }
    }

    /**
     * A test-and-set on this instance's monitor: it returns true only to the caller that changes
     * the flag from false to true.
     */
    private fun lockSocket(): Boolean = synchronized(this) {
        if (socketLocked) {
            false
        } else {
            socketLocked = true
            true
        }
    }

    /**
     * Returns false for a null socket; otherwise it follows Socket.isConnected, which stays true
     * once a connection has been made.
     */
    fun isConnected(): Boolean {
        var connected = false
        if (socket != null) {
            if (socket!!.isConnected) {
                connected = true
            } else {
                close()
            }
        }

        return connected
    }

    /**
     * The steps run in this order: check the mhub, mark the connection as required, check the
     * network, start the polling threads, then connect in a coroutine unless a recorded socket is
     * already connected.
     */
    fun open() {
        if (!socketConnectionChanges.isMHubConnected()) {
            Timber.i("Skipping socket opening - no mhub connected...")
            return
        }

        Timber.i("open(). Currently opened sockets: ${openedSockets.size}")

        socketConnectionRequired = true

        if (!NetworkUtil.isOnline(context)) {
            Timber.i("Trying to open socket while network connection is lost")
            socketConnectionChanges.onSocketConnectionFailed()
            socketLocked = false
            return
        }

        initRunnables()

        if (isConnected() && openedSockets.isNotEmpty()) {
            Timber.i("Socket already connected. No need to open a new one..")
            socketConnectionChanges.onSocketConnected()
            socketLocked = false
        } else {
            // The Socket constructor resolves the host and connects before it returns, so this
            // work is kept off the caller's thread.
            GlobalScope.launch {
                if (lockSocket()) {
                    try {
                        if (openedSockets.contains(SERVER)) {
                            Timber.i("Want to open socket, that is already opened. Did you forget to clean openedSockets list?")
                        } else {
                            socketLocked = true

                            val serverAddr: InetAddress = InetAddress.getByName(SERVER)


                            // If the connect fails, an IOException reaches the catch below and the
                            // contract gets onSocketConnectionFailed(); nothing is added to
                            // openedSockets in that case.
                            socket = Socket(serverAddr, PORT)
                            openedSockets.add(SERVER)

                            Timber.i("Opening socket: $SERVER:$PORT Socket state: ${isConnected()}. Currently opened sockets: ${openedSockets.size}")

                            if (socket != null) {
                                input = socket!!.getInputStream()
                                output = socket!!.getOutputStream()

                                if (socket!!.isConnected) {
                                    socketConnectionChanges.onSocketConnected()
                                } else {
                                    openedSockets.remove(SERVER)
                                    socketConnectionChanges.onSocketDisconnected()
                                }
                            }

                            socketLocked = false
                        }
                    } catch (e: UnknownHostException) {
                        e.printStackTrace()
                        socketConnectionChanges.onSocketConnectionFailed()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        socketConnectionChanges.onSocketConnectionFailed()
                    } finally {
                        // The lock is reset on every path, including errors, so a later open() can
                        // try again.
                        socketLocked = false
                    }
                }
            }
        }
    }

    /**
     * The data only joins the queue; it is written on a later loop pass while the socket is up,
     * and close() drops anything still waiting.
     */
    fun send(data: ByteArray) {
        queueTx.add(data)
    }

    /**
     * Clearing the requirement first keeps the cool-down timer and failures from opening the
     * socket again.
     */
    fun closeConnection() {
        socketConnectionRequired = false
        close()
    }

    /**
     * Nothing happens unless isConnected() is true. Otherwise it clears the queues and the host
     * list, cancels the timer, closes the streams and the socket, drops all references, stops the
     * runnables from re-posting, and notifies the contract.
     */
    private fun close() {
        if (isConnected()) {
            openedSockets.clear()
            queueRx.clear()
            queueTx.clear()

            coolDownTimer.cancel()

            input?.close()
            output?.close()
            socket?.close()

            socket = null
            input = null
            output = null

            lastAcknowledgementReceivedFromMProfiler = System.currentTimeMillis()

            socketStateChangesThread?.interrupt()
            socketStateChangesThread = null

            clientThread?.interrupt()
            clientThread = null

            runnableInitialized = false

            Timber.i("Closing socket. Socket : ${isConnected()}. Currently opened sockets: ${openedSockets.size}")

            socketConnectionChanges.onSocketDisconnected()
        }
    }

    /**
     * Only cancels a pending cool-down; the socket and the polling are left untouched.
     */
    fun clear() {
        coolDownTimer.cancel()
    }

    /**
     * onSocketDisconnected() is called here no matter what, so after a real close the contract
     * receives it twice.
     */
    private fun onCooldown() {
        close()
        if (socketConnectionRequired) {
            coolDownTimer.start()
        }

        socketConnectionChanges.onSocketDisconnected()
    }

    /**
     * Thread objects cannot be restarted, so close() drops them and the next open() makes fresh
     * ones; the flag means that later calls do nothing until the next close().
     */
    private fun initRunnables() {
        if (!runnableInitialized) {
            runnableInitialized = true

            if (clientThread == null) {
                clientThread = Thread(clientThreadRunnable)
            }

            if (socketStateChangesThread == null) {
                socketStateChangesThread = Thread(socketStateChangesRunnable)
            }

            // A thread is started only if it is not alive; the catch logs an attempt to start an
            // already-started thread instead of letting the exception escape.
            if (clientThread != null && !clientThread!!.isAlive) {
                try {
                    clientThread!!.start()
                } catch (e: IllegalThreadStateException) {
                    Timber.e("Trying to start a client thread even tho it's already running..")
                }
            }

            if (socketStateChangesThread != null && !socketStateChangesThread!!.isAlive) {
                try {
                    socketStateChangesThread!!.start()
                } catch (e: IllegalThreadStateException) {
                    Timber.e("Trying to start a socket thread even tho it's already running..")
                }
            }
        }
    }

    /**
     * Hands out the oldest chunk, or null when the queue is empty.
     */
    private fun receiveServerAcks(): ByteArray? {
        return if (queueRx.size > 0) {
            queueRx.remove()
        } else {
            null
        }
    }

    /**
     * Compares whole seconds against 300: a gap of 300999 ms truncates to 300 and is still
     * healthy, while 301000 ms gives 301 and counts as not responding.
     */
    private fun socketNotResponding(): Boolean {
        val diff = System.currentTimeMillis() - lastAcknowledgementReceivedFromMProfiler
        val diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff)
        Timber.i("Last ACK from server received: $lastAcknowledgementReceivedFromMProfiler. DiffInSeconds: ${diffInSeconds} (Threshold:${TimeUnit.MILLISECONDS.toSeconds(FIVE_MINUTE_THRESHOLD)}s)")
        return diffInSeconds > TimeUnit.MILLISECONDS.toSeconds(FIVE_MINUTE_THRESHOLD)
    }

    fun getHandler(): Handler {
        return handler
    }

    fun getContext(): Context {
        return context
    }

    // The mProfiler relay address is a setting (res/values/settings_ibeacons.xml).
    private val SERVER: String get() = context.getString(R.string.mhub_socket_server)
    /**
     * Host and port are read from resources on each access, so open() always uses the current
     * values.
     */
    private val PORT: Int get() = context.resources.getInteger(R.integer.mhub_socket_port)

    companion object {
        // The five-minute limit is measured by socketNotResponding(); the two-second interval is
        // the re-post delay of both runnables.
        internal val FIVE_MINUTE_THRESHOLD = TimeUnit.MINUTES.toMillis(5)
        internal val TWO_SECONDS_THRESHOLD = TimeUnit.SECONDS.toMillis(2)

    }
}
