/*
 * Lets a fragment ask its activity to move to another flow state, passing arguments and whether to
 * add to the back stack.
 */
package nl.mividex.lib.interfaces;

import android.os.Bundle;

import nl.mividex.lib.utils.MyOrderStateEnum;

public interface OnFragmentStateChangeListener {
	public void onStateChange(MyOrderStateEnum newState,
			boolean addToBackStack, Bundle arg);

}
