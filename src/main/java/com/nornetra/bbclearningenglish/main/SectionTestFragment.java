/*
 * Creates TestListFragment instances for the given sections. Both factories store the list under
 * "sections", the key onCreateView reads for the query's section filter, and they are otherwise
 * identical.
 */
package com.nornetra.bbclearningenglish.main;

import android.os.Bundle;

import java.util.ArrayList;

public class SectionTestFragment extends TestListFragment {

    public static SectionTestFragment newInstance(ArrayList<String> arrayList) {
        SectionTestFragment fragment = new SectionTestFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("sections", arrayList);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SectionTestFragment newSectionsInstance(ArrayList<String> arrayList) {
        SectionTestFragment fragment = new SectionTestFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("sections", arrayList);
        fragment.setArguments(bundle);
        return fragment;
    }
}
