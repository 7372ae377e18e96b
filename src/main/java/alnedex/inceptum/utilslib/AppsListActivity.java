/*
 * Screen for managing the list of excluded apps: a RecyclerView backed by ExcludedAppsAdapter
 * shows the entries, and the add button opens SelectApp for a result. When SelectApp returns
 * RESULT_OK with a non-empty "result" string extra, that package name goes to adapter.addPackage.
 * Cancelled or empty results leave the list unchanged.
 */
package alnedex.inceptum.utilslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class AppsListActivity extends Activity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ExcludedAppsAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 555 must match the request code passed to startActivityForResult in the add button's
        // listener; results for other codes only reach the superclass.
        if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                // Starts as "" so a missing bundle and a missing "result" key both end at the
                // isEmpty check and add nothing.
                String packageName = "";
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    packageName = bundle.getString("result", "");
                }
                if (!packageName.isEmpty()) {
                    adapter.addPackage(packageName);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("log", "AppsListActivity");

        setContentView(R.layout.activity_apps_list);

        recyclerView = (RecyclerView) findViewById(R.id.apps_recyclerview);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so item
        // changes need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ExcludedAppsAdapter(this);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("log", "button_add");
                Intent in = new Intent(AppsListActivity.this, SelectApp.class);
                // The "exclusion_app" string goes to SelectApp as its "action" extra with the
                // request.
                in.putExtra("action", "exclusion_app");
                startActivityForResult(in, 555);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
