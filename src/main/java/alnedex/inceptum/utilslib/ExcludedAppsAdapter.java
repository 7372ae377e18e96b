/*
 * Backs a RecyclerView with the list of excluded package names, stored as a JSON array string
 * under "excluded_apps" in the default SharedPreferences. The constructor loads the list. Adding a
 * package, tapping a row's delete icon and finding an uninstalled package each change the
 * in-memory list, notify the view, then save the whole list again with a synchronous commit. Rows
 * show the app's label, package name and icon, looked up on every bind.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ExcludedAppsAdapter extends RecyclerView.Adapter
{
	private ArrayList<String> excluded;
	private PackageManager packageManager;
	Context context;

	public ExcludedAppsAdapter(Context context)
	{
		this.context = context;
		packageManager = context.getPackageManager();
		loadExcluded();
	}

	@Override
	public int getItemCount()
	{
		return excluded.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		bindHolder(((ExcludedViewHolder) holder), position);
	}

	public void addPackage(String pkg)
	{
		// Duplicates are refused with a toast, so each package appears at most once.
		if (!excluded.contains(pkg))
		{
			excluded.add(pkg);
			// The new package was appended, so indexOf gives the last index.
			notifyItemInserted(excluded.indexOf(pkg));
			saveExcluded();
		} else
		{
			Toast.makeText(context, context.getString(R.string.app_already_excluded), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The delete listener reads the holder's adapter position at tap time rather than the bound
	 * position, so it stays correct after other rows are inserted or removed.
	 */
	public void bindHolder(final ExcludedViewHolder holder, int position)
	{

		try
		{
			// A package that is no longer installed is removed from the list and from storage just
			// after its row is bound.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(excluded.get(position), 0);

			holder.nameView.setText(appInfo.loadLabel(packageManager));
			holder.packageView.setText(appInfo.packageName);
			holder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
			holder.deleteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// A row on its way out has no position any more.
					if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
					excluded.remove(holder.getAdapterPosition());
					notifyItemRemoved(holder.getAdapterPosition());
					saveExcluded();
				}

			});
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// RecyclerView refuses changes while it binds a row, so the removal runs just after.
			holder.itemView.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Uses the holder's current adapter position, since rows may have moved
					// between the bind and this run.
					excluded.remove(holder.getAdapterPosition());
					notifyItemRemoved(holder.getAdapterPosition());
					saveExcluded();
				}
			});
		}
	}

	public ExcludedViewHolder createHolder(final ViewGroup parent, final int viewType)
	{
		CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.appinfo_item, parent, false);
		// Elevation is given in pixels, so it does not scale with screen density.
		v.setCardElevation(10);
		return new ExcludedViewHolder(v);
	}

	public static class ExcludedViewHolder extends RecyclerView.ViewHolder
	{
		public TextView nameView;
		public TextView packageView;
		public ImageView iconView;
		public ImageView deleteView;

		public ExcludedViewHolder(View v)
		{
			super(v);
			nameView = (TextView) v.findViewById(R.id.tvName);
			packageView = (TextView) v.findViewById(R.id.tvPack);
			iconView = (ImageView) v.findViewById(R.id.ivIcon);
			deleteView = (ImageView) v.findViewById(R.id.ivDeleteIcon);
		}
	}

	public void saveExcluded()
	{
		JSONArray array = new JSONArray();
		// Entries are written in list order, so the saved order matches the displayed order.
		for (int i = 0; i < getItemCount(); i++)
		{
			array.put(excluded.get(i));
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("excluded_apps", array.toString()).commit();
	}

	public void loadExcluded()
	{
		excluded = new ArrayList<>();
		JSONArray array = new JSONArray();
		try
		{
			// A missing key yields "[]" and so an empty list; unparsable text is logged and also
			// leaves the list empty.
			array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("excluded_apps", new JSONArray().toString()));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (array.length() > 0)
		{
			for (int i = 0; i < array.length(); i++)
			{
				String app = array.optString(i);
				excluded.add(app);
			}
		}
	}
}
