/*
 * Callbacks that AppDetailsFragment supplies to follow screenshot loading and download progress.
 */
package com.velvevo.essential.activity;

interface ScreenLoadListener
{
    void onLoadStarted();

    void onScreenLoaded(String path);

    void onProgressChanged();

    void onProgressHidden();

    void onLoadFinished();
}
