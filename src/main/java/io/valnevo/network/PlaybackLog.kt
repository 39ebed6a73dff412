package io.valnevo.network

/**
 * The files played since the last playback report, safe to use from any thread.
 */
object PlaybackLog {

    /**
     * One play of [src] at [time] (epoch ms). Entries are equal only to themselves, so draining
     * removes exactly the ones sent.
     */
    class Entry(val src: String, val time: Long)

    private val entries = ArrayList<Entry>()

    fun addEntry(src: String) {
        synchronized(entries) { entries.add(Entry(src, System.currentTimeMillis())) }
    }

    fun getPlayedFiles(): List<Entry> = synchronized(entries) { entries.toList() }

    fun drainEntries(log: List<Entry>) {
        val sent = log.toSet()
        synchronized(entries) { entries.removeAll { it in sent } }
    }
}
