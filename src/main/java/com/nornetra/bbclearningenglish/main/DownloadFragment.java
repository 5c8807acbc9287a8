/*
 * Gives DownloadBaseFragment the "type" list that its onCreateView reads; newInstance creates the
 * fragment with that argument set.
 */
package com.nornetra.bbclearningenglish.main;

import android.os.Bundle;

import java.util.ArrayList;

public class DownloadFragment extends DownloadBaseFragment {

    public static DownloadFragment newInstance(ArrayList<String> arrayList) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("type", arrayList);
        fragment.setArguments(bundle);

        return fragment;
    }

}
