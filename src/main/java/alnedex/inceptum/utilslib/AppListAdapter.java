/*
 * Adapts a fixed list of ApplicationInfo entries for an AdapterView. Each row shows the app's icon
 * and label, loaded through the given PackageManager, and recycled row views are reused when
 * offered.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter
{
	private Context context;
	private List<ApplicationInfo> apps;
	private PackageManager packageManager;

	public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager)
	{
		this.context = context;
		this.apps = apps;
		this.packageManager = packageManager;
	}

	@Override
	public int getCount()
	{
		return apps.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return apps.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		// Row ids are just positions, so an item's id changes when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ApplicationInfo app = apps.get(position);

		if (convertView == null)
		{
			// Inflating with a null parent drops the layout params declared on the layout's root.
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_appinfo, null);
		}

		ImageView iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView nameView = (TextView) convertView.findViewById(R.id.tvName);

		// If the icon fails to load, a recycled row keeps the previous app's icon while the label
		// below is still updated.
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
