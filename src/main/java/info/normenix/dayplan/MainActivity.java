/*
 * Hosts the navigation drawer and swaps screens into the mainFragment container. A drawer click
 * goes to selectItem, which marks the entry through setSelectDrawerItem and builds a fragment by
 * the entry's tag. SetFragmentToView then replaces the container, sets the title and refreshes the
 * options menu. Other screens navigate the same way through OpenTaskFragment,
 * OpenTaskListFragment, OpenLogsFragment and RestoreLastPosition. mLastPosition is kept in the
 * instance bundle, and mCurrentPosition decides whether the back key goes to the current fragment
 * first. An ad banner is loaded or removed depending on premium status.
 */
package info.normenix.dayplan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.fragments.AboutFragment;
import info.normenix.dayplan.fragments.BaseFragment;
import info.normenix.dayplan.fragments.LogFragment;
import info.normenix.dayplan.fragments.StatisticFragment;
import info.normenix.dayplan.fragments.TaskListFragment;
import info.normenix.dayplan.fragments.TaskTemplateFragment;
import info.normenix.dayplan.objects.DrawerItem;
import info.normenix.dayplan.objects.TaskTemplateObject;

public class MainActivity extends BaseActivity {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    /**
     * Six entries, built once by FillDrawLayout. Array indexes 0 to 5 are the positions used
     * throughout, while each entry's tag (1 to 6) picks the screen in selectItem.
     */
    private DrawerItem[] mDrawerItems = null;
    /**
     * Index of the last drawer entry actually selected; the settings entry (index 4) never becomes
     * it. It is saved and restored under the leftTabPage key.
     */
    private int mLastPosition = -1;
    /**
     * Drawer index of the screen now shown, or -1 for screens opened outside the drawer, such as
     * logs; onBackPressed reads it.
     */
    private int mCurrentPosition =-1;
private AdView mAdView;

    /**
     * Builds the drawer only on the first call, since mDrawerItems stays non-null afterwards; a
     * second pass would add another header view.
     */
    private void FillDrawLayout() {
        if (mDrawerItems == null) {
            mDrawerItems = new DrawerItem[6];

            Resources res = getResources();
            mDrawerItems[0] = new DrawerItem(R.drawable.task_list, 0, res.getString(R.string.tasksText), 1);
            mDrawerItems[1] = new DrawerItem(R.drawable.add_task, 0, res.getString(R.string.newTaskText), 2);
            mDrawerItems[2] = new DrawerItem(R.drawable.statistic, 0, res.getString(R.string.statisticText), 3);
            mDrawerItems[3] = new DrawerItem(R.drawable.templates, 0, res.getString(R.string.action_templates), 4);
            mDrawerItems[4] = new DrawerItem(R.drawable.setting, 0, res.getString(R.string.action_settings), 5);
            mDrawerItems[5] = new DrawerItem(R.drawable.about_help, 0, res.getString(R.string.aboutText), 6);

            // The header is added before setAdapter, which ListView requires on older platform
            // versions. Because of the header, list click positions are one higher than drawer
            // indexes.
            mDrawerList.addHeaderView(prepareHeaderView());

            mDrawerList.setAdapter(new DrawerAdapterClass(this, mDrawerItems));
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

            // The toggle drives the menu icon and swaps the action bar title while the drawer is
            // open; onConfigurationChanged and onPostCreate rely on it being created here.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    R.drawable.ic_menu_white, /* nav drawer image to replace 'Up' caret */
                    R.string.drawer_open, /* "open drawer" description for accessibility */
                    R.string.drawer_close /* "close drawer" description for accessibility */
            ) {
                public void onDrawerClosed(View view) {
                    getSupportActionBar().setTitle(mTitle);

                    // Invalidating the menu re-runs onPrepareOptionsMenu, which hides fragment
                    // actions while the drawer is open and brings them back once it is closed.
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    getSupportActionBar().setTitle(mDrawerTitle);
                    supportInvalidateOptionsMenu();
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    private View prepareHeaderView() {
        return getLayoutInflater().inflate(R.layout.header_navigation_drawer, mDrawerList, false);
    }

    /**
     * Opens the screen for a drawer index. For example, index 2 has tag 3 and shows
     * StatisticFragment under that entry's title. Index 4 (tag 5) matches no branch here, because
     * setSelectDrawerItem has already opened settings.
     */
    private void selectItem(int position) {
        DrawerItem item = setSelectDrawerItem(position);
        // An out-of-range position falls back to entry 0, as setSelectDrawerItem records it.
        if (position < 0 || position >= mDrawerItems.length) position = 0;
        // A task template held by the business object wins over the drawer entry and reopens that
        // task in the editor; drawer clicks clear it first so they go by tag.
        if (getBusinessObject().getCurrentTaskTemplate() != null)
            OpenTaskFragment(getBusinessObject().getCurrentTaskTemplate(), false);
        else if (item.getTag() == 2)
            OpenTaskFragment(TaskTemplateObject.CreateNew(), false);
        else if (item.getTag() == 1) {
            BaseFragment fragment = new TaskListFragment();
            Bundle args = new Bundle();
            // IsTemplates 0 lists ordinary tasks; SelDayId is passed only when a current day is
            // set.
            args.putInt("IsTemplates", 0);
            if (getBusinessObject().getCurrentDayOfWeek() != null)
                args.putInt("SelDayId", getBusinessObject().getCurrentDayOfWeek().OriginalIndex);
            fragment.setArguments(args);
            SetFragmentToView(position, fragment, null);
        } else if (item.getTag() == 3)
            SetFragmentToView(position, new StatisticFragment(), null);
        else if (item.getTag() == 4) {
            BaseFragment fragment = new TaskListFragment();
            Bundle args = new Bundle();
            args.putInt("IsTemplates", 1);
            fragment.setArguments(args);
            SetFragmentToView(position, fragment, null);
        } else if (item.getTag() == 6)
            SetFragmentToView(position, new AboutFragment(), null);
    }

    /**
     * Clears every entry's selected flag, then marks the entry at position, or entry 0 when
     * position is out of range, and records it in mLastPosition. Index 4 shows the settings form
     * instead and leaves mLastPosition unchanged.
     */
    private DrawerItem setSelectDrawerItem(int position) {
        DrawerItem item = position >= 0 && position < mDrawerItems.length ? mDrawerItems[position] : null;
        for (DrawerItem i : mDrawerItems) {
            i.setIsSelected(false);
        }
        if (item == null) {
            position = 0;
            item = mDrawerItems[0];
        }
        // The settings entry opens a separate screen instead of being selected
        if (item != null && position == 4)
            showSettingsForm();
        else {
            item.setIsSelected(true);
            mLastPosition = position;
        }
        return item;
    }

    /**
     * Position -1 leaves the drawer untouched and lets the back key reach the log fragment first.
     */
    public void OpenLogsFragment() {
        SetFragmentToView(-1, new LogFragment(), getResources().getString(R.string.logs));
    }

    /**
     * Highlights the new-task entry (index 1) and shows the editor under it, so the back key is
     * offered to the editor before leaving.
     */
    public void OpenTaskFragment(TaskTemplateObject taskItem, boolean isTemplate) {
        setSelectDrawerItem(1);
        SetFragmentToView(1, TaskTemplateFragment.CreateInstance(this, taskItem, isTemplate), null);
    }

    /**
     * Index 3 is the templates entry (tag 4) and index 0 the task list (tag 1).
     */
    public void OpenTaskListFragment(boolean isTemplate) {
        if (isTemplate)
            selectItem(3);
        else
            selectItem(0);
    }

    /**
     * Reopens the last selected entry; a current task template in the business object still takes
     * priority through selectItem.
     */
    public void RestoreLastPosition() {
        selectItem(mLastPosition);
    }

    /**
     * mCurrentPosition is stored even when fragment is null. For position 0 or above, the list
     * item is checked, the drawer is closed and, without an explicit Title, the entry's title is
     * used. Any exception is only logged.
     */
    public void SetFragmentToView(int position, BaseFragment fragment, String Title) {
        mCurrentPosition=position;
        try {
            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.mainFragment, fragment).commit();
                if (position >= 0) {
                    mDrawerList.setItemChecked(position, true);
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
                if (Title != null && Title.length() > 0)
                    setTitle(Title);
                else if (position >= 0)
                    setTitle(mDrawerItems[position].getTitle());
                supportInvalidateOptionsMenu();
            }
        } catch (Exception ex) {
            LogTo.debug(this, ex.getMessage());
        }
    }


    @Override
    public void onBackPressed() {
        // Only the editor (index 1) and non-drawer screens (-1) let the fragment consume back,
        // first through IsBackPressedExecute and then CloseFragment; otherwise the default
        // handling runs.
        if(mCurrentPosition<0||mCurrentPosition==1) {

            BaseFragment fragment = getCurrentFragment();
            if (fragment != null) {
                if (fragment.IsBackPressedExecute())
                    return;
                if (fragment.CloseFragment())
                    return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both titles start as the activity title. setTitle later replaces mTitle, while
        // mDrawerTitle stays as the title shown with the drawer open.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mAdView = (AdView) findViewById(R.id.adView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);

        // When the application's IsFirstRun flag is set, index 5 (About) is shown and the flag is
        // cleared, so later creations read the saved index, which defaults to 0.
        if (((DayPlanApplication) getApplicationContext()).IsFirstRun) {
            mLastPosition = 5;
            ((DayPlanApplication) getApplicationContext()).IsFirstRun = false;
        } else mLastPosition = AppPreferences.GetIntSettingFromBundle(this, false, savedInstanceState, "leftTabPage", 0);
        // The drawer must exist before selectItem, which indexes mDrawerItems.
        FillDrawLayout();
        selectItem(mLastPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current fragment gets the item first, then the drawer toggle handles the home
        // button, and only then the superclass.
        BaseFragment fragment = getCurrentFragment();
        // The action bar home/up action should open or close the drawer.
        return (fragment != null && fragment.onOptionsItemSelected(item)) || mDrawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerItems != null && savedInstanceState != null) mDrawerToggle.syncState();

    }

    public void updateHeaderView() {
        if (mDrawerList != null && mDrawerItems != null && mDrawerItems.length < 3) return;
    }

    public class DrawerAdapterClass extends BaseAdapter {
        private LayoutInflater mInflater;

        private DrawerItem[] Values;

        public DrawerAdapterClass(Context context, DrawerItem[] values) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Values = values;
        }

        @Override
        public int getCount() {
            return Values.length;
        }

        @Override
        public Object getItem(int position) {
            return Values[position];
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the entries' tags, not their indexes.
            return Values[position].getTag();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The view holder caches the title and icon views on each recycled row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.drawerTextItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.drawerImageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            // Here we put the data
            DrawerItem drawer_item = Values[position];
            holder.title.setText(drawer_item.getTitle());
            // Selected entries get the accent colour. The icon uses the selected icon, falling
            // back to the normal one when it is 0, as it is in every entry built here.
            holder.title.setTextColor(getResources().getColor(drawer_item.getIsSelected() ? R.color.main_color_500 : R.color.text));
            int icon = drawer_item.getIsSelected() ? drawer_item.getSelIcon() : drawer_item.getIcon();
            if (icon == 0 && drawer_item.getIsSelected()) icon = drawer_item.getIcon();
            if (icon != 0) holder.icon.setImageDrawable(getResources().getDrawable(icon));

            return convertView;
        }

        private class ViewHolder {
            public TextView title;
            public ImageView icon;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Five actions are hidden on every pass; the current fragment may show its own again, but
        // only while the drawer is closed.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.action_save).setVisible(false);
        menu.findItem(R.id.action_remove).setVisible(false);
        menu.findItem(R.id.action_open_logs).setVisible(false);
        menu.findItem(R.id.action_clearlog).setVisible(false);
        menu.findItem(R.id.action_clear_db).setVisible(false);
        if (!drawerOpen) {
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.PrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has already selected an entry, so the restored index only
        // affects later RestoreLastPosition calls and the next save.
        mLastPosition = AppPreferences.GetIntSettingFromBundle(this, false, savedInstanceState, "leftTabPage", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppPreferences.SetIntSettingToBundle(this, false, outState, "leftTabPage", mLastPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Storing mTitle lets onDrawerClosed restore the screen title after the drawer title was
        // shown.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clearing the current template and day makes selectItem pick the screen by the
            // clicked entry's tag. A click on the header gives -1 and so opens entry 0.
            getBusinessObject().setCurrentTaskTemplate(null);
            getBusinessObject().setCurrentDayOfWeek(null);
            // The list starts with a header view
            selectItem(position - 1);

        }
    }

    @Override
    protected void updateBuyUi(boolean isPremium) {
        // Returns once the banner has been removed, because mAdView is null from then on.
        if (isFinishing() || mAdView == null) return;
        if (isPremium) {
            // For premium users the banner is taken out of the layout for good.
            LinearLayout root = (LinearLayout) findViewById(R.id.layout_main);
            root.removeView(mAdView);
            mAdView = null;
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The banner is shown only after an ad loads and hidden when loading fails; the null
            // checks cover a removal that happens later.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    if (mAdView != null)
                        mAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    if (mAdView != null)
                        mAdView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
