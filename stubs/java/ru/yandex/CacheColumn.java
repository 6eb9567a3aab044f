package ru.yandex;

/**
 * Stand-in for Yandex MapKit's cache table columns (CacheDatabaseHelper): the key "_id" and the blob
 * "cache".
 */
public enum CacheColumn {
    ID("_id"),
    CACHE("cache");

    private final String column;

    CacheColumn(String column) {
        this.column = column;
    }

    @Override
    public String toString() {
        return column;
    }
}
