/*
 * Hosts a four-tab pager for choosing an import source: device storage, FTP or SFTP, Dropbox and
 * Google Drive. onCreate reads the target layer and the attribute flag from the intent's "bundle"
 * extra. The inner adapter passes both to each tab's fragment when it builds it. The activity also
 * handles activity results: a successful Google sign-in sets up the Drive service and closes the
 * activity, and request code 0 sends a local refresh broadcast. Tab labels are spannables that
 * draw an icon on one line and the source name on the next.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.projectpoint.ConfirmYesNoDialog;
import com.elnono.spatial.sync.model.DriveAuthHelper;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.PreferenceStore;
import com.elnono.spatial.widgets.SlidingTabLayout;

public class ImportActivity extends AppCompatActivity  implements ViewPager.OnPageChangeListener {

    /**
     * Target layer for the import. It stays null when the launching bundle has no "LAYER_INFO"
     * entry, and the subtitle then falls back to a generic string.
     */
    private LayerInfo layerInfo;
    /**
     * Passed unchanged to every tab fragment. It defaults to false when the bundle lacks the key.
     */
    private Boolean importWithAttributes = false;
    /**
     * Resolves the sign-in intent asynchronously. On success it initialises the Drive service with
     * this activity and finishes it. On failure it only logs, so the activity stays open.
     */
    private void handleSignInResult(Intent result){
        Task<GoogleSignInAccount> completedTask = GoogleSignIn.getSignedInAccountFromIntent(result);
        completedTask
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount acc) {
                        Log.e("Mapit Spatial GDRIVE", "Signed in as " + acc.getEmail());
                        DriveAuthHelper gDclient = new DriveAuthHelper();
                        gDclient.initDriveService(ImportActivity.this);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Mapit Spatial GDRIVE", "Unable to sign in.", e);
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on for the sign-in code; other result codes are logged and
        // ignored.
        switch (requestCode) {
            case DriveAuthHelper.REQUEST_CODE_SIGN_IN:
                Log.i("Mapit Spatial GDRIVE", "Sign in request code");
                if (resultCode == RESULT_OK) {
                    Log.e("Mapit Spatial GDRIVE", "Signed in successfully.");
                    handleSignInResult(data);
                }
                break;
            // Request code 0 broadcasts "TAG_REFRESH" whatever the result code, so receivers
            // registered locally for that action can reload.
            case 0:
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                // Send the "TAG_REFRESH" local broadcast
                localBroadcastManager.sendBroadcast(new Intent("TAG_REFRESH"));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs_pager);
        // The launching intent must carry a "bundle" extra; without it getBundleExtra yields null
        // and the next line throws.
        Bundle bundle  = getIntent().getBundleExtra("bundle");
        if(bundle.containsKey("LAYER_INFO")) {
            layerInfo = (LayerInfo) bundle.getSerializable("LAYER_INFO");
        }

        importWithAttributes = bundle.getBoolean("IMPORT_WITH_ATTRIBUTES",false);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Adapter creation must follow the reads above, because getItem captures layerInfo and
        // importWithAttributes from this activity when each tab is built.
        ImportPagerAdapter adapter = new ImportPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        // The listener callbacks below are all empty, so page changes currently have no effect
        // here.
        slidingTabLayout.setOnPageChangeListener(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setTitle(R.string.txt_import_file);
            if (layerInfo != null) {
                actionBar.setSubtitle(layerInfo.getTableName());
            } else {
                actionBar.setSubtitle(getString(R.string.importLayer));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Up navigation is routed through back handling before the default up behaviour.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return super.onNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the options menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()){
            // Item id 100 shows a yes/no confirmation dialog with the Dropbox removal prompt.
            case 100:
                ConfirmYesNoDialog.Factory.newInstance(getResources().getString(R.string.dropBoxRemoveAlert),1)
                        .show(this.getSupportFragmentManager(), "YesOrNo");
                return true;
            case android.R.id.home:
                this.finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { }

    @Override
    public void onPageScrollStateChanged(int state) { }


    @Override
    protected void onResume() {
        super.onResume();

    }




    /**
     * Supplies one fragment per import source, with tab positions fixed as 0 local, 1 FTP/SFTP, 2
     * Dropbox and 3 Google Drive.
     */
    class ImportPagerAdapter extends FragmentPagerAdapter {
        @Override
        public int getCount() {
            // Must match the four cases in getItem and the four entries of both arrays in
            // getPageTitle. A larger count makes getItem return null and getPageTitle index past
            // the arrays.
            return 4;
        }

        private ImportPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible tab's fragment reaches the resumed state;
            // off-screen tabs stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return LocalImportFragment.newInstance(layerInfo, importWithAttributes);
                case 1:
                    return RemoteImportFragment.newInstance(layerInfo, importWithAttributes);
                case 2:
                    return DropboxImportFragment.newInstance(layerInfo, importWithAttributes);
                case 3:
                    return GDriveImportFragment.newInstance(layerInfo, importWithAttributes);
            }
            return null;

        }

        @Override
        public CharSequence getPageTitle(int position) {

            int[] images = {R.drawable.sd_32 , R.drawable.ftp_48, R.drawable.dropbox_32, R.drawable.google_drive_48};
            String title = "";
            // The label for position 1 is read from the preference on each call, so it shows
            // "SFTP" or "FTP" according to the current setting.
            boolean isSFTP = PreferenceStore.Companion.getBooleanPref(R.string.isSFTP,false);
            if (isSFTP){
                title = "SFTP";
            } else {
                title = "FTP";
            }
            String [] tabTitles = {getResources().getString(R.string.deviceMemory),title,"Dropbox","GDrive"};
            Drawable image = ContextCompat.getDrawable(getApplicationContext(), images[position]);
            if (image != null) {
                // Icons are sized to a 15 dp square converted to pixels for the current density.
                image.setBounds(0, 0, (int)AppUtils.dpToPx(15.0F, getApplicationContext()), (int)AppUtils.dpToPx(15.0F, getApplicationContext()));

            }

            // Five en spaces, a newline and the title. The image span later replaces the en space
            // at index 2, so the icon sits on the first line above the title.
            String t = "\u2002\u2002\u2002\u2002\u2002"+"\n"+tabTitles[position];
            if(tabTitles[position].equals("FTP")){
                // The plain "FTP" title gets one extra en space in front of it on the second line.
                t = "\u2002\u2002\u2002\u2002\u2002"+"\n"+"\u2002"+tabTitles[position];
            }
            SpannableString sb = new SpannableString(t);
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
            // Span indices 2 to 3 cover exactly one character, the third en space, which the icon
            // is drawn over at baseline alignment.
            sb.setSpan(imageSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }
}
