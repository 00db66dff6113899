/*
 * Builds ExoPlayer data sources that read through one shared disk cache. Each call gets the cache
 * from SimpleCacheSingleton and pairs it with a fresh upstream source from the given factory, a
 * file reader for cached bytes, and a sink that writes fetched bytes back, split into cache files
 * of at most maxFileSize bytes.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.SimpleCache

class CacheDataSourceFactory(
    private val context: Context,
    private val defaultDatasourceFactory: DefaultDataSource.Factory,
    private val maxCacheSize: Long,
    private val maxFileSize: Long
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        val simpleCache: SimpleCache = SimpleCacheSingleton.getInstance(context, maxCacheSize).simpleCache

        return CacheDataSource(
            simpleCache,
            defaultDatasourceFactory.createDataSource(),
            FileDataSource(),
            CacheDataSink(simpleCache, maxFileSize),
            CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            null
        )
    }
}
