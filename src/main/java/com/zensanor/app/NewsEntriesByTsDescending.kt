/*
 * Orders news log entries with the largest ts first by comparing b before a.
 */
package com.zensanor.app

private class NewsEntriesByTsDescending : Comparator<NewsLog.Entry> {
    override fun compare(a: NewsLog.Entry, b: NewsLog.Entry): Int = compareValues(b.ts, a.ts)
}
