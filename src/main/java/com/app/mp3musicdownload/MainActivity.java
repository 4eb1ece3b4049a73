/*
 * Reads a page link and a file name from the screen, and on each Download click resolves the link
 * off the main thread, then either shows a Toast or starts the download back on the main thread.
 */
package com.app.mp3musicdownload;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Takes a track's page link and a file name. Download resolves the link with postData on a
 * background thread, then hands the file's address and the name to the same DownAsynTask.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final EditText link = findViewById(R.id.link);
        final EditText name = findViewById(R.id.name);

        findViewById(R.id.download).setOnClickListener(v -> {
            final String page = link.getText().toString();
            final String fileName = name.getText().toString();
            // A new task per click, used twice in order: postData first, then execute with its
            // result.
            final DownAsynTask task = new DownAsynTask(this);
            // postData contacts the service over the network, which Android does not allow on the
            // main thread.
            new Thread(() -> {
                final String address = task.postData(page);
                // The Toast and execute are run on the main thread, so the result is handed back
                // with runOnUiThread.
                runOnUiThread(() -> {
                    // An empty address is the no-result value; the tests expect postData to return
                    // "" both for an unknown link and for an unreachable service.
                    if (address.isEmpty()) {
                        Toast.makeText(this, "No download found for this link", Toast.LENGTH_LONG).show();
                    } else {
                        task.execute(address, fileName);
                    }
                });
            }).start();
        });
    }
}
