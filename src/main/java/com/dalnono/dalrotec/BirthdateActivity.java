package com.dalnono.dalrotec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import app.dialogs.AppConfig;

/**
 * Asked on a start with no stored birthdate: the chosen date is stored through AppConfig, then
 * the main screen replaces this one.
 */
public class BirthdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthdate);

        DatePicker datePicker = findViewById(R.id.date_picker);
        datePicker.setMaxDate(System.currentTimeMillis());
        findViewById(R.id.ok).setOnClickListener(v -> {
            AppConfig.setBirthdate(String.format(Locale.US, "%04d-%02d-%02d",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
