package com.ralnovia.craigslistcheckerv2;

import androidx.fragment.app.Fragment;

/**
 * Empty fragment put into a sub container to close the panel shown there.
 */
public class FragmentDummy extends Fragment {
}
