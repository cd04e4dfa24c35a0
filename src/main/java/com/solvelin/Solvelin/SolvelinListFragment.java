/*
 * Base list fragment whose helper returns the host activity cast to MainActivity.
 */
package com.solvelin.Solvelin;

import android.support.v4.app.ListFragment;

public class SolvelinListFragment extends ListFragment {
	protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
	}
}
