/*
 * Shows a page that inflates only its layout and its own options menu and, when loaded, sets the
 * host's action bar title; it holds no data of its own.
 */
package com.bravolor.mainmodel.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;

import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.RewardAdFragment;

public class ToolbarFragment extends BaseMenuFragment
{
    RewardAdFragment host;

    public ToolbarFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the menu is already enabled, setup is skipped on a later onCreate for this instance.
        if (this.getMenuEnabled())
            return;
        this.setMenuEnabled(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public int getCurrentOption()
    {
        // The value this page uses to identify itself to the host.
        return 9;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        inflater.inflate(MenuIds.MENU_TOOLBAR, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.LAYOUT_TOOLBAR, container, false);
        // Throws a ClassCastException if the hosting activity is not a RewardAdFragment.
        this.host = (RewardAdFragment) this.getActivity();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No items are handled here; every selection is passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadContent()
    {
        // The title is changed only when the host and its action bar both exist.
        if (this.host != null && this.host.getSupportActionBar() != null)
        {
            this.host.getSupportActionBar().setDisplayShowCustomEnabled(false);
            this.host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.host.setTitle(ResourceIds.TOOLBAR_TITLE);
        }

    }

    public static void noOp()
    {
    }
}
