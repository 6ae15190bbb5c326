/*
 * Tests the fragment helpers of TActivity and TFragment on a bare TActivity whose content view
 * provides a container with id layout. Pane fills that container with the same layout, so
 * fragments can nest one level down. Each test idles the main looper after every show or remove,
 * because fragment transactions commit asynchronously. It covers adding and removing fragments for
 * every animation type, with and without a back-stack entry, where Back goes, and showing
 * fragments in a child manager or in the parent's manager.
 */
package com.daldador.fbitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** TActivity and TFragment showing, removing and nesting fragments, and routing Back. */
public class ScreenBaseTest extends AppTestCase {

    /**
     * Minimal fragment: it inflates the web browser layout, whose layout container lets another
     * Pane nest inside it, and counts the Back presses it receives.
     */
    public static class Pane extends TFragment {
        int backs;

        @Override
        protected void findViews() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return init(inflater, container, savedInstanceState, R.layout.activity_web_browser);
        }

        @Override
        public void onBackPressed() {
            backs++;
        }
    }

    private static TActivity host() {
        TActivity host = Robolectric.buildActivity(TActivity.class).setup().get();
        // Setting the content view after setup gives the bare activity the layout container that
        // the fragments go into.
        host.setContentView(R.layout.activity_web_browser);
        return host;
    }

    @Test
    public void showsWithEachAnimationWithOrWithoutBackStackAndRemoves() {
        TActivity host = host();
        FragmentManager manager = host.getSupportFragmentManager();
        int entries = 0;
        // Covers every animation type, each without and with a back-stack entry. entries counts
        // only the adds that used the back stack, because removeFragment does not pop earlier
        // entries.
        for (TActivity.ANIM_TYPE type : TActivity.ANIM_TYPE.values()) {
            for (boolean back : new boolean[]{false, true}) {
                Pane pane = new Pane();
                host.showFragment(R.id.layout, pane, "pane", back, type);
                // The transaction is committed asynchronously, so the looper is idled before
                // checking that the pane is resumed and in front.
                ShadowLooper.idleMainLooper();
                assertTrue(type + " " + back, pane.isResumed());
                assertSame(pane, manager.findFragmentById(R.id.layout));
                assertEquals(back ? ++entries : entries, manager.getBackStackEntryCount());
                host.removeFragment(pane);
                ShadowLooper.idleMainLooper();
                assertFalse(pane.isAdded());
            }
        }
    }

    @Test
    public void backGoesToTheResumedFrontFragmentElseOnBack() {
        TActivity host = host();
        Pane pane = new Pane();
        host.showFragment(R.id.layout, pane, "pane");
        ShadowLooper.idleMainLooper();
        // While a resumed fragment is in front, Back goes to that fragment and the host stays
        // open. After the fragment is removed, the count stays at 1 and Back finishes the host.
        host.onBackPressed();
        assertEquals(1, pane.backs);
        assertFalse(host.isFinishing());

        host.removeFragment(pane);
        ShadowLooper.idleMainLooper();
        host.onBackPressed();
        assertEquals(1, pane.backs);
        assertTrue(host.isFinishing());
    }

    @Test
    public void childFragmentsAndFragmentsShownInTheParentsManager() {
        TActivity host = host();
        Pane parent = new Pane();
        host.showFragment(R.id.layout, parent, "parent");
        ShadowLooper.idleMainLooper();
        Pane child = new Pane();
        parent.showChildFragment(R.id.layout, child, "child");
        ShadowLooper.idleMainLooper();
        FragmentManager children = parent.getChildFragmentManager();
        assertSame(child, children.findFragmentById(R.id.layout));
        // showChildFragment with these arguments adds no entry to the child manager's back stack.
        assertEquals(0, children.getBackStackEntryCount());

        Pane sibling = new Pane();
        // The child's parent manager is the outer pane's child manager, so sibling replaces child
        // there and adds one back-stack entry, while the host's front fragment stays the parent.
        child.showFragmentInParent(R.id.layout, sibling, "sibling", true);
        ShadowLooper.idleMainLooper();
        assertSame(sibling, children.findFragmentById(R.id.layout));
        assertEquals(1, children.getBackStackEntryCount());
        assertSame(parent, host.getSupportFragmentManager().findFragmentById(R.id.layout));

        // without a parent manager it does nothing
        parent.showFragmentInParent(R.id.layout, new Pane(), "none", true);
        ShadowLooper.idleMainLooper();
        assertSame(parent, host.getSupportFragmentManager().findFragmentById(R.id.layout));
    }
}
