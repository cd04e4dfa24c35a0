/*
 * Base fragment whose helper returns the host activity cast to MainActivity.
 */
package com.solvelin.Solvelin;

import android.support.v4.app.Fragment;

public class SolvelinFragment extends Fragment {
	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
}
