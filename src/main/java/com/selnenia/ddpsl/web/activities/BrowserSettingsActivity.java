/*
 * Binds two controls to preferences stored through SuggestionSettings: a spinner that picks the
 * search engine by its position in search_engine_array, and a switch that turns search suggestions
 * on or off. Each control is set from the stored value before its listener is attached. Every
 * change is written back at once, so the screen has no save step. The action bar shows a title and
 * an Up button, and Up simply finishes.
 */
package com.selnenia.ddpsl.web.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;

public class BrowserSettingsActivity extends SecureLifecycleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_settings);

        Spinner spinner = (Spinner) findViewById(R.id.search_engine_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.search_engine_array, R.layout.browser_settings_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The stored value is an array index, so the order of search_engine_array decides which
        // engine each saved number means. The spinner may report its initial selection to the
        // listener once laid out, and that only writes the same index back.
        spinner.setSelection(SuggestionSettings.getSelectedSearchEngine());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is stored as-is. getSearchEngine later uses it directly as an index
                // into the same array.
                SuggestionSettings.setSelectedSearchEngine(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        final Switch searchSuggestionSwitch = (Switch) findViewById(R.id.search_suggestion_switch);
        // Defaults to checked when the preference has never been written.
        searchSuggestionSwitch.setChecked(SuggestionSettings.isSuggestionEnable());
        searchSuggestionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SuggestionSettings.setSuggestionState(isChecked);
            }
        });
    }

    @Override
    public void setupActionBar() {
        // mActionBar comes from the base activity and may be null, in which case no title or Up
        // button is set up.
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(R.string.browser_settings);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled by finishing, which returns to whichever screen launched this one rather
        // than to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
