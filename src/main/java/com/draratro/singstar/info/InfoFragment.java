package com.draratro.singstar.info;

import android.app.Fragment;

/**
 * The info screen's fragment. The main menu's info cell opens the help screens instead, so it
 * shows nothing of its own.
 */
public class InfoFragment extends Fragment {
}
