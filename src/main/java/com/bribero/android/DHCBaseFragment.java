/*
 * Common base type for the app's fragments; it adds nothing yet.
 */
package com.bribero.android;

import android.support.v4.app.Fragment;

public class DHCBaseFragment extends Fragment {
}
