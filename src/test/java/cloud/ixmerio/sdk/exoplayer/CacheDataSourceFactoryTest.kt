/*
 * Reads a 4,000-byte file twice through CacheDataSourceFactory under Robolectric. It checks that
 * the second read returns the cached bytes rather than the rewritten file. It also checks that
 * reading a second clip evicts the first, which keeps the cache within its bound.
 */
package cloud.ixmerio.sdk.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheDataSourceFactoryTest {

    @Test
    fun secondReadComesFromTheCacheWhichKeepsItsSize() {
        val context = RuntimeEnvironment.getApplication()
        val maxCacheSize = 6_000L
        val factory = CacheDataSourceFactory(context, DefaultDataSource.Factory(context), maxCacheSize, 1_000)
        fun read(file: File): ByteArray {
            val source = factory.createDataSource()
            source.open(DataSpec(Uri.fromFile(file)))
            return try { DataSourceUtil.readToEnd(source) } finally { source.close() }
        }
        val clip = File(context.filesDir, "clip.bin").apply { writeBytes(ByteArray(4_000) { it.toByte() }) }
        // This is the process-wide cache; only the first getInstance call's size sets its bound,
        // and sizes passed later are ignored.
        val cache = SimpleCacheSingleton.getInstance(context, maxCacheSize).simpleCache

        val first = read(clip)
        assertEquals(4_000, first.size)
        assertEquals(4_000L, cache.cacheSpace)
        // The file is overwritten with zeros, so getting the first bytes back proves the second
        // read was served from the cache.
        clip.writeBytes(ByteArray(4_000))
        assertArrayEquals(first, read(clip))

        // A second clip pushes the total past maxCacheSize: the least recently used one goes.
        read(File(context.filesDir, "other.bin").apply { writeBytes(ByteArray(4_000) { 7 }) })
        // 4,000 + 4,000 is more than 6,000, so one clip must go; clip was last touched before
        // other.bin, which makes it the least recently used.
        assertTrue(cache.cacheSpace <= maxCacheSize)
        assertTrue(cache.getCachedSpans(Uri.fromFile(clip).toString()).isEmpty())
    }
}
