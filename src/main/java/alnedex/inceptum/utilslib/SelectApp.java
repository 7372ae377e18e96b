/*
 * Finds the installed applications that have a launch intent and sorts them by display label on a
 * background thread, then fills the list on the main thread. Only after the adapter and the click
 * listener are set is the main view made visible. A click returns that row's package name and
 * closes the screen.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the launchable apps; the one picked is returned with RESULT_OK, its package name in the
 * "result" extra.
 */
public class SelectApp extends Activity
{
	private ListView listView;
	private View mainView;

	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_app);

		mainView = findViewById(R.id.main_select_app);
		listView = (ListView) findViewById(R.id.lvApps);

		// Started from onCreate, so the list is loaded again each time the activity is created.
		new LoadAppsTask().execute();
	}

	class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<ApplicationInfo>>
	{
		@Override
		protected ArrayList<ApplicationInfo> doInBackground(final Void... params)
		{
			PackageManager packageManager = getPackageManager();
			ArrayList<ApplicationInfo> apps = new ArrayList<>();
			for (ApplicationInfo ai : packageManager.getInstalledApplications(0))
			{
				// Packages with no launch intent, such as libraries and services, are left out.
				if (packageManager.getLaunchIntentForPackage(ai.packageName) != null)
				{
					apps.add(ai);
				}
			}
			// Sorted by the label the package manager reports, not by package name.
			Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
			return apps;
		}

		@Override
		protected void onPostExecute(final ArrayList<ApplicationInfo> apps)
		{
			listView.setAdapter(new AppListAdapter(SelectApp.this, apps, getPackageManager()));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id)
				{
					// The position is used as an index into the same list that was given to the
					// adapter.
					setResult(RESULT_OK, new Intent().putExtra("result", apps.get(position).packageName));
					finish();
				}
			});
			mainView.setVisibility(View.VISIBLE);
		}
	}
}
