package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * The one media cache of the process: a SimpleCache folder may only be opened once at a time.
 * The size given to the first call bounds it; least recently used content is evicted beyond it.
 */
class SimpleCacheSingleton private constructor(context: Context, maxCacheSize: Long) {

    val simpleCache: SimpleCache = SimpleCache(
        File(context.cacheDir, CACHE_FOLDER),
        LeastRecentlyUsedCacheEvictor(maxCacheSize),
        StandaloneDatabaseProvider(context)
    )

    companion object {
        private const val CACHE_FOLDER = "ixmerio_media_cache"

        @Volatile
        private var instance: SimpleCacheSingleton? = null

        @JvmStatic
        fun getInstance(context: Context, maxCacheSize: Long): SimpleCacheSingleton =
            instance ?: synchronized(this) {
                instance ?: SimpleCacheSingleton(context.applicationContext, maxCacheSize).also { instance = it }
            }
    }
}
