/*
 * Base class for the app's fragments. It holds the host activity between attach and detach and
 * reaches the shared BusinessObject through it. It defines overridable hooks (CloseFragment,
 * IsBackPressedExecute, PrepareOptionsMenu, UpdateControls) with empty or default behaviour. On
 * each resume it asks a MainActivity host to rebuild its options menu, then calls UpdateControls
 * so subclasses refresh their views there. Most helpers return null or false rather than failing
 * when no MainActivity host is present.
 */
package info.normenix.dayplan.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Menu;

import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.core.BusinessObject;

public class BaseFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach, so getBaseActivity returns null
     * outside that window.
     */
    private FragmentActivity mActivity;
    /**
     * Cached IsSmallSize result: -1 means not yet known and 1 means small. Only the small result
     * is ever stored, so on a larger screen the field stays -1 and the display is measured again
     * on every call.
     */
    private int _isSmallSize = -1;

    /**
     * Close fragment and restore the last position.
     *
     * @return true if the main activity was available
     */
    public boolean CloseFragment() {
        boolean result = false;
        // Returns false without navigating when the host is not a MainActivity.
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.RestoreLastPosition();
            result = true;
        }
        return result;
    }

    /**
     * Whether the fragment handles the back press itself.
     *
     * @return false by default
     */
    public boolean IsBackPressedExecute() {
        return false;
    }

    /**
     * Return true if the screen orientation is landscape.
     *
     * @return
     */
    public boolean IsHorizontalOrientation() {
        Configuration config = getActivity().getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Get work space size. Return true if the screen size is at most 500 pixels.
     *
     * @return
     */
    public boolean IsSmallSize() {
        // In landscape the height is compared and in portrait the width. For example, a portrait
        // width of 480 counts as small, while a landscape height of 720 does not.
        if (_isSmallSize < 0) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            int height = display.getHeight();  // deprecated

            if (IsHorizontalOrientation()) {
                if (height <= 500) {
                    _isSmallSize = 1;
                }
            } else {
                if (width <= 500) {
                    _isSmallSize = 1;
                }
            }
        }
        return _isSmallSize == 1;
    }

    /**
     * Prepare base toolbar.
     *
     * @param menu
     */
    public void PrepareOptionsMenu(Menu menu) {

    }

    /**
     * Set controls values.
     */
    public void UpdateControls() {
    }

    public FragmentActivity getBaseActivity() {
        return mActivity;
    }

    public BusinessObject getBusinessObject() {
        return BusinessObject.get_instance(getActivity());
    }

    public MainActivity getMainActivity() {
        MainActivity mainActivity = null;
        // instanceof is false for null, so this also yields null while the fragment is detached.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        return mainActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity is rejected with a
        // ClassCastException that carries its description.
        try {
            mActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BaseActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is rebuilt first so that subclasses' PrepareOptionsMenu overrides can show
        // their items. Any failure in UpdateControls is printed and swallowed so that resume still
        // completes.
        MainActivity main = getMainActivity();
        if (main != null) {
            main.supportInvalidateOptionsMenu();
        }
        try {
            UpdateControls();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setTitle(CharSequence subTitle) {
        Activity activity = getActivity();
        // getActivity is null while detached, so the title is skipped then.
        if (activity != null) {
            activity.setTitle(subTitle);
        }
    }
}
