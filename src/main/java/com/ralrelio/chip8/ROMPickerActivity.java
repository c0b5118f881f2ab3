package com.ralrelio.chip8;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the bundled games (assets folder "Chip-8 Games/") and then the ROM files in the app's own
 * folder on external storage. The picked game comes back as "fileName" (its name in that folder),
 * a picked file as "filePath" (its absolute path).
 */
public class ROMPickerActivity extends ListActivity {

    static final String GAMES_FOLDER = "Chip-8 Games";

    String[] games = new String[0];
    File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            games = getAssets().list(GAMES_FOLDER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        File folder = getExternalFilesDir(null);
        File[] found = (folder != null) ? folder.listFiles() : null;
        if (found != null) {
            files = found;
        }

        ArrayList<String> names = new ArrayList<>(Arrays.asList(games));
        for (File file : files) {
            names.add(file.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent data = new Intent();
        if (position < games.length) {
            data.putExtra("fileName", games[position]);
        } else {
            data.putExtra("filePath", files[position - games.length].getAbsolutePath());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
