/*
 * Gives the news list the current news items and a read flag for each, matched by index.
 */
package com.velvevo.informer.activity;

import com.velvevo.informer.NewsItem;

interface NewsDataSource {
    boolean[] getReadFlags();

    NewsItem[] getNewsItems();
}
