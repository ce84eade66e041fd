package com.velvevo.essential.activity;

interface ScreenLoadListener
{
    void onLoadStarted();

    void onScreenLoaded(String s);

    void onProgressChanged();

    void onProgressHidden();

    void onLoadFinished();
}
