/*
 * Reads the path typed into the text field when the open button is pressed and starts LoadActivity
 * with it under the "file_path" extra.
 */
package com.galratia.phonecharts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Start screen: takes the path of a CSV file and opens LoadActivity with it.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Declared final so the click listener below can read it; its text is read at click time,
        // so whatever is typed after onCreate is what gets sent.
        final EditText pathEditText = (EditText) findViewById(R.id.pathEditText);
        Button openButton = (Button) findViewById(R.id.openButton);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loadIntent = new Intent(MainActivity.this, LoadActivity.class);
                loadIntent.putExtra("file_path", pathEditText.getText().toString());
                startActivity(loadIntent);
            }
        });
    }
}
