/*
 * TestListFragment implements this to add a placeholder row and load the next page.
 */
package com.nornetra.bbclearningenglish.main;

public interface OnLoadMoreListener {
    void onLoadMore();
}
