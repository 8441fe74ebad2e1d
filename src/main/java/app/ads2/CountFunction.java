/*
 * Binds a table name and context once, so each call of apply passes only the key on to
 * AppUtils.resolveTokenId with them.
 */
package app.ads2;

import android.content.Context;

import java.util.function.Function;

/** Resolves a source key to its colour, for AppUtils.getCachedCount's cache. */
final class CountFunction implements Function<String, Integer> {
    private final String tableName;
    private final Context context;

    CountFunction(String tableName, Context context) {
        this.tableName = tableName;
        this.context = context;
    }

    @Override
    public Integer apply(String key) {
        // The result, including any null, is whatever resolveTokenId returns.
        return AppUtils.resolveTokenId(key, context, tableName);
    }
}
