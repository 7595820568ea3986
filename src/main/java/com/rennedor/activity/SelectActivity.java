/*
 * Gathers the entries of the Photos and Videos folders under the storage root into one list and
 * sorts it newest first. It shows their names in a ListView whose row positions index straight
 * back into that same list, so a tap finds its file by position.
 */
package com.rennedor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rennedor.config.PathConfig;
import com.tony.molink.yflook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the saved photos and recordings, newest first; a tap opens one in the system viewer.
 * The WiFi button opens the system WiFi settings; back returns to a new MainActivity.
 */
public class SelectActivity extends Activity {
    /**
     * Backing list for the rows. Its order must stay the same as the names handed to the adapter,
     * because a tap's position is used as an index here.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        // A folder that is missing or unreadable makes listFiles return null. That folder is
        // skipped, so the screen shows an empty or shorter list instead of failing.
        for (String folder : new String[]{"/DCIM/Photos", "/DCIM/Videos"}) {
            File[] found = new File(PathConfig.getRootPath() + folder).listFiles();
            if (found != null) {
                files.addAll(Arrays.asList(found));
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives descending order. For example, files modified at 200
                // and 100 put the 200 one at position 0.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }
        ListView list = findViewById(R.id.select_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                // Only names ending in .avi are offered to the viewer as video; every other name
                // is offered as an image.
                String type = f.getName().endsWith(".avi") ? "video/*" : "image/*";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), type);
                startActivity(intent);
            }
        });
        findViewById(R.id.select_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh MainActivity and finishes this one, rather than only leaving this
        // screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
