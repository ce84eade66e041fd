// Stand-in for the support library's Fragment, written from its callers in this project: the
// platform Fragment, whose own lifecycle callbacks and helpers the callers use, with the child
// fragment manager as the support library's FragmentManager and a flag for a destroyed view.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Fragment extends android.app.Fragment {

    /**
     * This fragment's child fragment manager, as the support library's FragmentManager (its
     * getChildFragmentManager(); the platform method of that name returns the platform manager).
     */
    public FragmentManager childFragmentManager;
    /** True once the view is destroyed or the fragment detached; false again when a view is created. */
    public boolean viewDestroyed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        childFragmentManager = new FragmentManager(getChildFragmentManager());
        viewDestroyed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewDestroyed = true;
    }
}
