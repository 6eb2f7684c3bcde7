/*
 * First step of the diagnosis picker, listing the category names from AppConfig.configCheckMap.
 * Tapping a category opens DiagnosisItemSelectActivity for result with request code 1. When that
 * screen returns RESULT_OK, the category and item index are passed on unchanged to this screen's
 * caller and this screen closes too. The key strings match DiagnosisItemSelectActivity's, so a
 * caller can read the result with either class's constants.
 */
package com.telvitra.kongdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.adapters.CommonAdapter;
import com.telvitra.kongdoctor.adapters.ViewHolder;

import java.util.ArrayList;

public class DiagnosisSelectActivity extends Activity {
    public static final String KEY_DIAGNOSIS = "DIAGNOSIS";
    public static final String KEY_DIAGNOSIS_INDEX = "DIAGNOSIS_INDEX";
    public static final String KEY_CODE = "CODE";
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_select);
        View titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setText(R.string.airissue_type);
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The keys are copied into a list once, so a row position maps to a fixed category; their
        // order is whatever order the HashMap iterates in.
        final ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(AppConfig.configCheckMap.keySet());

        listView = (ListView)findViewById(R.id.select_listview);
        listView.setAdapter(new CommonAdapter<String>(this, keys, R.layout.diagnosis_class) {
            @Override
            public void convert(ViewHolder helper, String item) {
                helper.setText(R.id.title,item);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String itemKey =  keys.get(position);
                Intent intent = new Intent(DiagnosisSelectActivity.this, DiagnosisItemSelectActivity.class);
                intent.putExtra(DiagnosisItemSelectActivity.KEY_DIAGNOSIS, itemKey);
                // Request code 1 is the value onActivityResult checks for below.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled item screen falls through here, leaving the user on the category list.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Intent result= new Intent();
                result.putExtra(KEY_DIAGNOSIS, data.getStringExtra(DiagnosisItemSelectActivity.KEY_DIAGNOSIS));
                // When the index extra is missing it defaults to 0, which is the first item of the
                // category.
                result.putExtra(KEY_DIAGNOSIS_INDEX, data.getIntExtra(DiagnosisItemSelectActivity.KEY_DIAGNOSIS_INDEX, 0));
                setResult(Activity.RESULT_OK,result);
                // Finishing here closes both picker screens in one step and hands the selection
                // back to whoever opened this one.
                finish();
            }
        }
    }
}
