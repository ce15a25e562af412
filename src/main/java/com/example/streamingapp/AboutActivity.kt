/*
 * Shows the about screen: a toolbar whose up arrow is handled as a back press, and a version label
 * filled from a fixed string instead of from package data.
 */
package com.example.streamingapp

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class AboutActivity : AppCompatActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val aboutToolbar: MaterialToolbar = findViewById(R.id.about_toolbar)
        val tvVersion = findViewById<TextView>(R.id.tv_about_app_version)
        // The SetTextI18n suppression on onCreate covers this literal, which is assigned as text
        // directly and not taken from a string resource.
        tvVersion.text = "3.5.0"

        setSupportActionBar(aboutToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

}
