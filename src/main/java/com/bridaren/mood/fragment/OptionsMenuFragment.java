package com.bridaren.mood.fragment;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A page whose host activity builds the options menu from the page shown (PasscodeActivity's
 * onPrepareOptionsMenu).
 */
public abstract class OptionsMenuFragment extends Fragment {

    public abstract void inflateMenu(MenuInflater inflater, Menu menu);
}
