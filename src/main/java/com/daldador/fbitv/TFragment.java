/*
 * Base for fragments that inflate a layout, keep its root view and switch fragments through one of
 * three managers: the host's own manager, or TActivity's methods when the host is one; a stored
 * parent manager; or this fragment's child manager. init inflates the layout and then calls
 * findViews. A fragment shown through showFragmentInParent or showChildFragment is handed the
 * manager it was placed in, so it can later replace itself in that same container. While
 * wrapBackEvent is true, each resume registers the fragment with a TActivity host as its front
 * fragment.
 */
package com.daldador.fbitv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daldador.fbitv.utils.LogUtils;

public abstract class TFragment extends Fragment {

    /**
     * Holds TFragment's own class name, not the subclass's, unless a subclass assigns it.
     */
    protected String TAG = TFragment.class.getName();

    /**
     * Set only through setParentFragmentManager; while it is null, showFragmentInParent does
     * nothing.
     */
    protected FragmentManager mParentManager = null;
    protected Context mContext = null;

    protected View mView = null;

    //默认是可以包装返回事件的。
    protected boolean wrapBackEvent = true;

    protected abstract void findViews();

    protected View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        try {
            // attachToRoot is false because the framework attaches the returned view itself; on
            // any failure the exception is only logged and mView, possibly null, is returned.
            mView = inflater.inflate(layoutId, container, false);
            mContext = getActivity();
            // Returning true consumes every touch that reaches the root, so touches on empty areas
            // do not fall through to views beneath this fragment.
            mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Runs after mView is assigned, so lookups through findViewById already see the
            // inflated tree.
            findViews();
        } catch (Exception e) {
            LogUtils.Error(TAG, e.getMessage(), e);
        }
        return mView;
    }

    /**
     * Unchecked cast, so a wrong target type fails with ClassCastException where the result is
     * used; returns null until init has set mView.
     */
    public <T extends View> T findViewById(int id) {
        if (mView != null) {
            return (T) mView.findViewById(id);
        }
        return null;
    }

    public void showFragment(int containerViewId, Fragment fragment, String tag, boolean addToBackStack) {
        // A TActivity host performs the transaction itself; any other host gets a plain replace,
        // with tag used only as the back-stack name.
        if (getActivity() instanceof TActivity) {
            ((TActivity) getActivity()).showFragment(containerViewId, fragment, tag, addToBackStack);
        } else {
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(containerViewId, fragment);
                if (addToBackStack) {
                    transaction.addToBackStack(tag);
                }
                transaction.commit();
            } catch (Exception e) {
                LogUtils.Error(TAG, e.getMessage(), e);
            }
        }
    }

    public void showFragment(int containerViewId, Fragment fragment, String tag) {
        // Adds to the back stack by default, unlike the short showChildFragment overload.
        showFragment(containerViewId, fragment, tag, true);
    }

    public void removeFragment(Fragment fragment) {
        if (getActivity() instanceof TActivity) {
            ((TActivity) getActivity()).removeFragment(fragment);
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    public void showFragmentInParent(int containerViewId, TFragment fragment, String tag, boolean addToBackStack) {
        if (mParentManager == null) return;
        try {
            fragment.setParentFragmentManager(mParentManager);
            FragmentTransaction transaction = mParentManager.beginTransaction();
            transaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        } catch (Exception e) {
            LogUtils.Error(TAG, e.getMessage(), e);
        }
    }

    public void setParentFragmentManager(FragmentManager fm) {
        mParentManager = fm;
    }

    public void showChildFragment(int containerViewId, TFragment fragment, String tag, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The new fragment gets this fragment's child manager as its parent manager, so its
            // showFragmentInParent replaces fragments inside this fragment's view.
            fragment.setParentFragmentManager(getChildFragmentManager());
            transaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        } catch (Exception e) {
            LogUtils.Error(TAG, e.getMessage(), e);
        }
    }

    public void showChildFragment(int containerViewId, TFragment fragment, String tag) {
        // Does not add to the back stack by default.
        showChildFragment(containerViewId, fragment, tag, false);
    }

    public void onBackPressed() {
        // Does nothing once detached, since getActivity then returns null.
        Activity activity = this.getActivity();
        if (activity != null) {
            if (activity instanceof TActivity) {
                ((TActivity) activity).onBack();
            } else {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the most recently resumed fragment is the one registered with
        // the host.
        setupBackEventWrapper();
    }

    protected void setupBackEventWrapper() {
        if (wrapBackEvent) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                if (activity instanceof TActivity) {
                    ((TActivity) activity).setFrontFragment(this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
