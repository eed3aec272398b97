/*
 * The main screen: a toolbar with a navigation drawer whose items swap fragments in
 * fragment_container. Gallery is shown first. onResume sends the user to BirthdateActivity while
 * AppConfig holds no birthdate. The drawer toggle is kept in step with the activity through
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected. Permission results are passed on
 * to the fragment shown in the container.
 */
package com.dalnono.dalrotec;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import app.dialogs.AboutDialogFragment;
import app.dialogs.AppConfig;

public class MainActivity extends AppCompatActivity {
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private boolean onNavigationItemSelected(MenuItem item){
        // Every item is unchecked first, so only the item handled below ends up checked. The
        // privacy item leaves them all unchecked.
        for (int i = 0; i < navigationView.getMenu().size(); i++){
            navigationView.getMenu().getItem(i).setChecked(false);
        }
        final int id = item.getItemId();
        if(id == R.id.home){
            // commitNow replaces the container synchronously before the drawer closes.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, GalleryFragment.newInstance())
                    .commitNow();
            item.setChecked(true);
            navigationView.setCheckedItem(R.id.home);
        }
        else if(item.getItemId() == R.id.privacy_policy){
            // Opens the policy page in whichever app handles ACTION_VIEW for the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/md_privacy_policy.html")));
        }else if(item.getItemId() == R.id.about){
            // On phones About takes the fragment container like Home. Otherwise
            // AboutDialogFragment is shown as a dialog with the fragment manager and a tag.
            if(getResources().getBoolean(R.bool.is_phone)){
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, AboutDialogFragment.newInstance())
                        .commitNow();
                item.setChecked(true);
                navigationView.setCheckedItem(R.id.about);
            }else{
                AboutDialogFragment aboutDialogFragment = AboutDialogFragment.newInstance();
                aboutDialogFragment.show(getSupportFragmentManager(), "about_fragment_dialog_tag");
            }
        }
        // The drawer closes for every item, including those that leave this screen.
        drawerLayout.closeDrawers();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its drawer indicator in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment is added only when the container is empty, so a fragment restored after
        // recreation is kept.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = GalleryFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        //navigation view
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);
        // Passing the toolbar gives it the drawer indicator. The indicator is coloured white.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);

        navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        navigationView.getMenu().findItem(R.id.home).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press, which opens or closes the drawer.
        if(drawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery asks through this activity (StoragePermissions), and FragmentActivity hands
        // a result on only to a fragment that asked itself, so the shown fragment gets it here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the indicator match a drawer that was restored open.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no birthdate, BirthdateActivity replaces this screen. CLEAR_TASK with NEW_TASK
        // removes this activity's task, so Back does not return here.
        if(AppConfig.getBirthdate() == null){
            Intent intent = new Intent(this, BirthdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
