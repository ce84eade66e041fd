package com.velvevo.essential.activity;

final class PagerDetailsActivity$3 implements Runnable {
    final PagerDetailsActivity activity;

    PagerDetailsActivity$3(PagerDetailsActivity activityPagerDetails) {
        this.activity = activityPagerDetails;
    }

    @Override
    public void run() {
        this.activity.refresh();
    }
}
