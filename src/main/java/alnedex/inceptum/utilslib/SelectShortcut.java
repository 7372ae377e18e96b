/*
 * Lets the user pick an app that offers shortcut creation and passes that app's shortcut result
 * back to the caller. Each onStart queries the activities handling ACTION_CREATE_SHORTCUT in an
 * AsyncTask behind a progress dialog. The list is then filled through AppInfoAdapter, which reads
 * the shared appList field. Tapping a row starts the chosen activity for result with request code
 * 113, and onActivityResult forwards that result and finishes.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectShortcut extends Activity
{
	private ListView listView;
	ArrayList<ResolveInfo> appList;
	private AppInfoAdapter adapter;
	private ProgressDialog progressDialog;
	private View mainView;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only request 113 is forwarded; any other code shows a toast with the result code, and
		// the activity finishes in both cases.
		if (requestCode == 113)
		{
			setResult(resultCode, data);
		} else
		{
			Toast.makeText(getApplicationContext(), "Fail: " + resultCode, Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
		this.finish();
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_app);

		mainView = findViewById(R.id.main_select_app);
		listView = (ListView) findViewById(R.id.lvApps);

		progressDialog = new ProgressDialog(SelectShortcut.this);
		progressDialog.setMessage("Please wait...");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so the list is queried again each time the activity comes back into
		// view.
		new LoadAppsTask().execute(null,null,null);
	}

	public class AppInfoAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		PackageManager packageManager;

		public AppInfoAdapter()
		{
			inflater = LayoutInflater.from(SelectShortcut.this);
			packageManager = getPackageManager();
		}

		public int getCount()
		{
			// appList is null until the task finishes; the adapter is created only after that.
			return appList.size();
		}

		public Object getItem(final int position)
		{
			return appList.get(position);
		}

		public long getItemId(final int position)
		{
			// Every row has id 0, so ids cannot tell rows apart.
			return 0;
		}

		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			ImageView iconView;
			TextView nameView;

			ResolveInfo app = (ResolveInfo) getItem(position);

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_appinfo, null);
			}

			iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
			nameView = (TextView) convertView.findViewById(R.id.tvName);

			// A failed icon load is logged and leaves whatever icon the recycled row held.
			try
			{
				iconView.setImageDrawable(app.loadIcon(packageManager));
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			nameView.setText(app.loadLabel(packageManager));

			return convertView;
		}
	}

	class LoadAppsTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(final Void... params)
		{
			final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

			// The query runs off the UI thread and writes the field that the adapter later reads
			// on the UI thread.
			appList = (ArrayList<ResolveInfo>) getPackageManager().queryIntentActivities(shortcutIntent, 0);

			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// The dialog is shown in onPreExecute and dismissed here once loading ends.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			adapter = new AppInfoAdapter();

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id)
						{
							// The item comes from the clicked list's own adapter, giving the
							// ResolveInfo whose activity builds the shortcut.
							final ActivityInfo activityInfo = ((ResolveInfo) ((AppInfoAdapter) parent.getAdapter()).getItem(position)).activityInfo;
							final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

							// The intent targets exactly that component, so only the chosen app
							// responds.
							Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
							shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
							shortcutIntent.setComponent(name);
							startActivityForResult(shortcutIntent, 113);
						}
					});

					mainView.setVisibility(View.VISIBLE);
				}
			});

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}
	}
}
