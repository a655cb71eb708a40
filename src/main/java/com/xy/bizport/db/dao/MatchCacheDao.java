/*
 * A singleton BaseDao over the match_cache table that adds no methods of its own.
 */
package com.xy.bizport.db.dao;

public class MatchCacheDao extends BaseDao {
    private static final MatchCacheDao INSTANCE = new MatchCacheDao();

    private MatchCacheDao() {
        super("match_cache");
    }

    public static MatchCacheDao getInstance() {
        return INSTANCE;
    }
}
