// Stand-in for the support library's Fragment, written from its callers in this project: the
// platform Fragment with its lifecycle mapped to the callers' names (a(Bundle) create,
// a(LayoutInflater, ViewGroup) create view, h() start, r() resume, a() pause, b() stop,
// c() destroy) and the helpers and fields they use.
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class f extends Fragment {

    /** The host: starts activities for the fragment. */
    public static final class Host {
        public void a(f fragment, Intent intent) {
            fragment.startActivity(intent);
        }
    }

    /** The arguments. */
    public Bundle q;
    /** The host, non-null while attached. */
    public Host C;
    /** This fragment's child fragment manager. */
    public FragmentManager B;
    /** True once the view is destroyed or the fragment detached. */
    public boolean L;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        C = new Host();
        B = new FragmentManager(getChildFragmentManager());
        L = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (q == null) {
            q = getArguments();
        }
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L = false;
        return a(inflater, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        h();
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }

    @Override
    public void onPause() {
        super.onPause();
        a();
    }

    @Override
    public void onStop() {
        super.onStop();
        b();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        c();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        C = null;
        L = true;
    }

    /** Create. */
    public void a(Bundle savedState) {
    }

    /** Create the view. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Start. */
    public void h() {
    }

    /** Resume. */
    public void r() {
    }

    /** Pause. */
    public void a() {
    }

    /** Stop. */
    public void b() {
    }

    /** Destroy. */
    public void c() {
    }

    public final Activity m() {
        return getActivity();
    }

    public final Resources n() {
        return getResources();
    }

    public final Context l() {
        return getContext();
    }

    public final String a(int resId) {
        return getString(resId);
    }

    /** Sets the arguments. */
    public void e(Bundle args) {
        setArguments(args);
        q = args;
    }

    public final boolean p() {
        return isAdded();
    }
}
