/*
 * Settings screen for PostgreSQL and FTP/SFTP export connection values, with a button that tests
 * the FTP or SFTP connection. onCreate loads the preference XML and caches the preference objects.
 * onResume writes their summaries and registers a shared-preference listener. onPause unregisters
 * it, so summaries refresh on edit only while the screen is visible. The test button either runs a
 * background task that opens and closes a plain FTP connection from the stored values, or, when
 * the SFTP switch is on, makes this fragment the FtpManager listener and reports the outcome from
 * the onConnected and onDisconnected callbacks as toasts.
 */
package com.elnono.spatial.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.elnono.spatial.R;
import com.elnono.spatial.io.imports.FtpClient;
import com.elnono.spatial.io.upload.ConnectionListener;
import com.elnono.spatial.io.upload.FtpManager;
import com.elnono.spatial.utilities.PreferenceStore;

/**
 * PreferenceFragment and AsyncTask are deprecated Android APIs; the annotation silences the
 * warnings they raise.
 */
@SuppressWarnings("deprecation")
public class RemoteExport extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, ConnectionListener {
	
	/**
	 * Each field is found by a key read from string resources, so each key must match one in
	 * remote_export_pref; the fields are then used only to read and write summaries.
	 */
	EditTextPreference pgHostPreference;
	EditTextPreference pgPortPreference;
	EditTextPreference pgUsernamePreference;
	EditTextPreference pgPasswordPreference;
	EditTextPreference pgDbNamePreference;

	EditTextPreference ftpHostPreference;
	EditTextPreference ftpPortPreference;
	EditTextPreference serverPathPreference;
	EditTextPreference ftpUsernamePreference;
	EditTextPreference ftpPasswordPreference;
	
	/**
	 * Unlike the others, this preference is looked up by the literal key "checkConnection" rather
	 * than a string resource.
	 */
	Preference checkConnectionPreference;
	/**
	 * Its checked state picks the test path: on means SFTP through FtpManager, off means the plain
	 * FTP task below.
	 */
	SwitchPreference sftpSwitchPreference;
	
	// Tests the plain FTP connection with the stored settings in the background
	private class FtpConnectionTester extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
		}


		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts false, so an exception anywhere in the try block, from parsing the port to
			// connecting, reports failure.
			boolean ok = false;

			try {
				String ftpServer = PreferenceStore.Companion.getStringPref(R.string.ftpHost,"");
				// An unset port falls back to "21". A non-numeric value such as "abc" throws
				// NumberFormatException, which the catch below turns into a false result.
				int port = Integer.parseInt(PreferenceStore.Companion.getStringPref(R.string.ftpPort,"21"));
				String userName = PreferenceStore.Companion.getStringPref(R.string.ftpUsername,"");
				String password = PreferenceStore.Companion.getStringPref(R.string.ftpPassword,"");
				FtpClient client = new FtpClient();
				client.connect(ftpServer, port, userName, password);
				// The connected state is read before disconnect, because after disconnect it would
				// no longer show whether the connection worked.
				ok = client.isConnected();
				client.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The task may finish after the fragment has left its activity; getString then throws,
			// and this catch keeps that from crashing the app.
			try {
				if(result){
					// The resource text holds a "{0}" placeholder that is replaced with the
					// protocol name. For example, a template "{0} connection OK" becomes "FTP
					// connection OK".
					String msg = getString(R.string.testConnectionSuccess).replace("{0}", "FTP");
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
				else {
					String msg = getString(R.string.testConnectionError).replace("{0}", "FTP");
					
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
	/**
	 * Returning false means the click is not marked as handled, so the preference's default click
	 * handling still runs.
	 */
	private boolean onCheckConnectionClicked(Preference inPreference) {
		if(sftpSwitchPreference.isChecked()){
			// The listener is set before connect is called, so the connect and disconnect
			// callbacks reach this fragment.
			FtpManager.getInstance(true).setConnectionListener(RemoteExport.this);
			FtpManager.getInstance().connect();
		}else {
			// A new task is created on every click, because an AsyncTask instance can be executed
			// only once.
			FtpConnectionTester tester = new FtpConnectionTester();
			tester.execute();
		}

		
		return false;
	}

    private void showSftpTestError() {
        String msg = getString(R.string.testConnectionError).replace("{0}", "SFTP");
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

	@Override
	public void onDisconnected(boolean isSuccessful) {
        Log.e("SFTP","Successfully disconnected from SFTP");
        // Clearing the listener ends this fragment's part in the test, so later FtpManager events
        // no longer call back here.
        FtpManager.getInstance().setConnectionListener(null);
        if(!isSuccessful){
            // Only failure shows a toast here; a successful test has already shown its success
            // toast in onConnected before disconnecting.
            getActivity().runOnUiThread(() -> showSftpTestError());
        }
	}

	@Override
	public void onConnected() {
        // If there is no session, neither branch runs, so no toast is shown and the listener stays
        // set.
        if(FtpManager.getInstance().getSession()!=null){
            if(FtpManager.getInstance().getSession().isConnected()) {
				Log.e("SFTP","Connected Successfully to SFTP");
				String msg = getString(R.string.testConnectionSuccess).replace("{0}", "SFTP");
				// msg is built on the callback's thread and captured by the lambda, so only the
				// toast itself runs on the UI thread.
				getActivity().runOnUiThread(() -> showToast(msg));
				try {
					// Closes the test session right after success; a failure while closing is only
					// logged and does not change the toast already shown.
					FtpManager.getInstance().disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
            }
            else {
            	// A session that exists but is not connected goes through the failure path, which
            	// clears the listener and shows the SFTP error toast.
            	onDisconnected(false);
            }
        }
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since those lookups search the hierarchy this
		// XML creates.
		addPreferencesFromResource(R.xml.remote_export_pref);
        pgHostPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pgHost));
        pgPortPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pgPort));
        pgUsernamePreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pgUsername));
        pgPasswordPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pgPassword));
        pgDbNamePreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pgDbName));

        ftpHostPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.ftpHost));
        ftpPortPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.ftpPort));
        ftpUsernamePreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.ftpUsername));
        ftpPasswordPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.ftpPassword));
        sftpSwitchPreference = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.isSFTP));
        serverPathPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.serverPath));
        checkConnectionPreference = getPreferenceScreen().findPreference("checkConnection");
        
        checkConnectionPreference.setOnPreferenceClickListener(preference -> onCheckConnectionClicked(preference));
		
	}

	@Override
	public void onPause()
	{
		// Pairs with the registration at the end of onResume, so edits made while the screen is
		// hidden do not update summaries.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Detaches from FtpManager, so a test still running cannot call back into a fragment that
		// has been destroyed.
		FtpManager.getInstance().setConnectionListener(null);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // The PostgreSQL host is the only field with a fallback summary: an empty string shows the
        // serverIPSum hint, while any other empty field keeps its existing summary.
        if(pgHostPreference.getText()!=null)
		{
            if(pgHostPreference.getText().length()>0) {
                pgHostPreference.setSummary(getString(R.string.txt_selected) + ": " + pgHostPreference.getText());
            }else {
                pgHostPreference.setSummary(getString(R.string.serverIPSum));
            }
		}
        if(pgPortPreference.getText()!=null && pgPortPreference.getText().length()>0)
        {
        	pgPortPreference.setSummary(getString(R.string.txt_selected) + ": " + pgPortPreference.getText());
        }
        if(pgUsernamePreference.getText()!=null && pgUsernamePreference.getText().length()>0)
        {
        	pgUsernamePreference.setSummary(getString(R.string.txt_selected) + ": " + pgUsernamePreference.getText());
        }
        if(pgPasswordPreference.getText()!=null && pgPasswordPreference.getText().length()>0)
		{
			// Passwords are never shown; any non-empty value appears as six asterisks.
			pgPasswordPreference.setSummary(getString(R.string.txt_selected) + ": " + "******");
		}
        if(pgDbNamePreference.getText()!=null && pgDbNamePreference.getText().length()>0)
        {
        	pgDbNamePreference.setSummary(getString(R.string.txt_selected) + ": " + pgDbNamePreference.getText());
        }

        if(ftpUsernamePreference.getText()!=null &&  ftpUsernamePreference.getText().length()>0)
        {
        	ftpUsernamePreference.setSummary(getString(R.string.txt_selected) + ": " + ftpUsernamePreference.getText());
        }
        if(ftpPasswordPreference.getText()!=null && ftpPasswordPreference.getText().length()>0)
		{
			 ftpPasswordPreference.setSummary(getString(R.string.txt_selected) + ": " + "******");
		}
        if(ftpHostPreference.getText()!=null && ftpHostPreference.getText().length()>0)
        {
        	ftpHostPreference.setSummary(getString(R.string.txt_selected) + ": " + ftpHostPreference.getText());
        }
        if(ftpPortPreference.getText()!=null && ftpPortPreference.getText().length()>0)
        {
        	ftpPortPreference.setSummary(getString(R.string.txt_selected) + ": " + ftpPortPreference.getText());
        }
        if(serverPathPreference.getText()!=null && serverPathPreference.getText().length()>0)
        {
        	// The server path uses its own setServerPath label instead of the shared txt_selected
        	// label.
        	serverPathPreference.setSummary(getString(R.string.setServerPath)+": " + serverPathPreference.getText());
        }
        
        
		// Registered after the summaries are filled, so the listener only responds to edits made
		// from here on.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
        // Each block compares the changed key with one resource key, so only the matching
        // preference's summary is rewritten. Clearing a field other than the PostgreSQL host
        // leaves its old summary in place, because empty text fails the length check.
        if(key.equals(getResources().getString(R.string.pgHost)) && pgHostPreference.getText()!=null)
        {
            if(pgHostPreference.getText().length()>0) {
                pgHostPreference.setSummary(getString(R.string.txt_selected) + ": " + pgHostPreference.getText());
            }
            else {
                pgHostPreference.setSummary(getString(R.string.serverIPSum));
            }

        }
        if(key.equals(getResources().getString(R.string.pgPort)) && pgPortPreference.getText()!=null &&  pgPortPreference.getText().length()>0)
        {
        	pgPortPreference.setSummary(getString(R.string.txt_selected) + ": " + pgPortPreference.getText());
        }
        if(key.equals(getResources().getString(R.string.serverPath)) && serverPathPreference.getText()!=null && serverPathPreference.getText().length()>0)
        {
        	serverPathPreference.setSummary(getString(R.string.setServerPath)+": " + serverPathPreference.getText());
        }
      
        if(key.equals(getResources().getString(R.string.pgUsername)) && pgUsernamePreference.getText()!=null && pgUsernamePreference.getText().length()>0)
        {
        	pgUsernamePreference.setSummary(getString(R.string.txt_selected) + ": " + pgUsernamePreference.getText());
        }
        if(key.equals(getResources().getString(R.string.pgPassword)) && pgPasswordPreference.getText()!=null && pgPasswordPreference.getText().length()>0)
		{
			pgPasswordPreference.setSummary(getString(R.string.txt_selected) + ": " + "******");
		}
        if(key.equals(getResources().getString(R.string.pgDbName)) && pgDbNamePreference.getText()!=null &&  pgDbNamePreference.getText().length()>0)
        {
        	pgDbNamePreference.setSummary(getString(R.string.txt_selected) + ": " + pgDbNamePreference.getText());
        }

        if(key.equals(getResources().getString(R.string.ftpUsername)) && ftpUsernamePreference.getText()!=null && ftpUsernamePreference.getText().length()>0)
        {
        	ftpUsernamePreference.setSummary(getString(R.string.txt_selected) + ": " + ftpUsernamePreference.getText());
        }
        if(key.equals(getResources().getString(R.string.ftpPassword)) && ftpPasswordPreference.getText()!=null && ftpPasswordPreference.getText().length()>0)
		{
			 ftpPasswordPreference.setSummary(getString(R.string.txt_selected) + ": " + "******");
		}
        if(key.equals(getResources().getString(R.string.ftpHost)) && ftpHostPreference.getText() != null && ftpHostPreference.getText().length()>0)
        {
        	ftpHostPreference.setSummary(getString(R.string.txt_selected) + ": " + ftpHostPreference.getText());
        }
        // Shows the port text as entered; it is not parsed here, so a value the FTP tester cannot
        // parse is still displayed.
        if(key.equals(getResources().getString(R.string.ftpPort)) && ftpPortPreference.getText() != null &&  ftpPortPreference.getText().length()>0)
        {
        	 ftpPortPreference.setSummary(getString(R.string.txt_selected) + ": " + ftpPortPreference.getText());
        }
		
	}
	
}
